/*
 * Detail row linked through idlav, with nullable article, quantity, price and amount.
 */
package it.garritro.prenotofacile

data class DettLav (
    val id: Int,
    val idlav: Int,
    val cod_art: String?,
    val descrizione: String?,
    val qta: Double?,
    val prezzo: Double?,
    val importo: Double?,
    val aliq: Int?,
    val ore: String?
)
