/*
 * Login reply body; the login screen reads only success and cod_errore.
 */
package it.garritro.prenotofacile

data class LoginResponse(
    val success: Boolean,
    val cod_errore: Int? = null,
    val message: String? = null,
    val status: String? = null,
    val data_scad: String? = null
)
