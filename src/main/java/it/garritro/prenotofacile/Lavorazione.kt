package it.garritro.prenotofacile

/**
 * One booking of the calendar. ore is "HH:mm:ss"; nunita is the number of time slots it covers.
 */
data class Lavorazione(
    val id: Int,
    val data_cons: String?,
    val ore: String?,
    val nunita: Int?,
    val nome_risorsa: String?,
    val cod_art: String?,
    val descrizione: String?,
    val nome: String?,
    val cognome: String?,
    val tel: String?,
    val nota: String?,
    val stato: String?
)
