/*
 * Sends one service as a new detail line of the current booking and reloads the screen data on
 * success.
 */
package it.garritro.prenotofacile

import android.widget.Toast
import kotlinx.coroutines.CancellationException

suspend fun DettagliPrenotazioneActivity.aggiungiServizio(servizio: Servizio, qtaStr: String) {
    try {
        // An empty quantity is sent as "1". A failed HTTP response shows nothing; only exceptions
        // show a toast.
        val res = NetworkClient.apiService.aggiungiDettaglio(
            piva, idLav, servizio.codice, servizio.nome, if (qtaStr.isEmpty()) "1" else qtaStr,
            servizio.prezzo.toString(), oreCons
        )
        if (res.isSuccessful) {
            Toast.makeText(this@aggiungiServizio, "Servizio aggiunto!", Toast.LENGTH_SHORT).show()
            loadData()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { Toast.makeText(this, "Errore connessione", Toast.LENGTH_SHORT).show() }
}
