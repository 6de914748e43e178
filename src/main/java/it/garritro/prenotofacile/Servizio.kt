/*
 * Holds one service record mapped by Gson; the unit count also accepts two alternate JSON key
 * spellings.
 */
package it.garritro.prenotofacile

import com.google.gson.annotations.SerializedName

data class Servizio(
    val id: Int? = null,
    val codice: String,
    val nome: String,
    @SerializedName(value = "nunita", alternate = ["n_unita", "n_unitas"])
    val nunita: Int = 1,
    val classe_merce: String? = null,
    val prezzo: Double? = 0.0,
    val attivo: Int? = 1,
    val descr_agg: String? = null,
    val id_grupporisorse: String? = null
)
