package it.garritro.prenotofacile

data class Cliente(
    val id: Int,
    val Cognome: String?,
    val Nome: String?,
    val indirizzo: String? = null,
    val cap: String? = null,
    val loc: String? = null,
    val prov: String? = null,
    val telefono: String?,
    val email: String?,
    val nota: String? = null,
    val credito: Double? = 0.0,
) {
    /**
     * Null parts become empty and trim drops the extra space; both null gives an empty string.
     */
    val nomeCompleto: String
        get() = "${Cognome ?: ""} ${Nome ?: ""}".trim()
}
