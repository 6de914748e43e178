package it.garritro.prenotofacile

import android.widget.Toast
import kotlinx.coroutines.CancellationException

suspend fun DettagliPrenotazioneActivity.spostaPrenotazione(newOra: String, selectedDate: String, newRisId: String, newRis: String) {
    try {
        // finish() runs only on a successful move. A failed response or an exception leaves the
        // activity open; only the exception is reported.
        val res = NetworkClient.apiService.spostaPrenotazione(
            piva, idLav.toString(), newOra, selectedDate, newRisId, newRis
        )
        if (res.isSuccessful) {
            Toast.makeText(this@spostaPrenotazione, "Prenotazione spostata!", Toast.LENGTH_SHORT).show()
            finish()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { Toast.makeText(this, "Errore connessione", Toast.LENGTH_SHORT).show() }
}
