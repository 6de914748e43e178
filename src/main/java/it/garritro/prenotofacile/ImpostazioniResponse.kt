package it.garritro.prenotofacile

/**
 * Risposta di get_impostazioni_api.php: nome_risorsa is the label used for the resources.
 */
data class ImpostazioniResponse(
    val nome_risorsa: String
)
