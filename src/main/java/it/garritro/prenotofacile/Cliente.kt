/*
 * Customer record read by Gson, with capitalized JSON keys for surname and name.
 */
package it.garritro.prenotofacile

import com.google.gson.annotations.SerializedName

data class Cliente(
    val id: Int,
    @SerializedName("Cognome")
    val cognome: String?,
    @SerializedName("Nome")
    val nome: String?,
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
     * Null parts become empty and trim drops the space: cognome "Rossi" with nome null gives
     * "Rossi".
     */
    val nomeCompleto: String
        get() = "${cognome ?: ""} ${nome ?: ""}".trim()
}
