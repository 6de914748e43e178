package it.garritro.prenotofacile

/**
 * Risposta di get_form_dati_api.php: the services and the clients of the business.
 */
data class FormDatiResponse(
    val servizi: List<Servizio>,
    val clienti: List<Cliente>
)
