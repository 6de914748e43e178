/*
 * An immutable value holding id and nome; colore and id_tiporisorsa default to null when omitted.
 */
package it.garritro.prenotofacile

data class Risorsa(
    val id: Int,
    val nome: String,
    val colore: String? = null,
    val id_tiporisorsa: String? = null
)
