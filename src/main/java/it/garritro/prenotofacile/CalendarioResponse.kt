package it.garritro.prenotofacile

/**
 * Contenitore completo per la risposta di get_calendario_api.php.
 */
data class CalendarioResponse(
    val risorse: List<Risorsa>,
    val orari: List<String>,
    val prenotazioni: List<Lavorazione>
)
