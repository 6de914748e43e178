/*
 * An immutable value that pairs an integer id with a gruppo_risorsa string.
 */
package it.garritro.prenotofacile

data class Reparto(
    val id: Int,
    val gruppo_risorsa: String
)
