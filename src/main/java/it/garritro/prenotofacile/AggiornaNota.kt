/*
 * Sends the edited booking note to the server; success shows a toast, an exception shows an error
 * toast, and an unsuccessful HTTP status shows nothing.
 */
package it.garritro.prenotofacile

import android.widget.Toast

suspend fun DettagliPrenotazioneActivity.aggiornaNota(nuovaNota: String) {
    try {
        val res = NetworkClient.apiService.aggiornaNota(piva, idLav, nuovaNota)
        if (res.isSuccessful) Toast.makeText(this, "Nota salvata", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) { Toast.makeText(this, "Errore nota", Toast.LENGTH_SHORT).show() }
}
