package it.garritro.prenotofacile

import android.widget.Toast
import kotlinx.coroutines.CancellationException

suspend fun DettagliPrenotazioneActivity.ripetiPrenotazione(g: String, r: String) {
    try {
        // The screen closes only after a successful response. Otherwise it stays open, with a
        // message only when the call itself fails.
        val res = NetworkClient.apiService.ripetiPrenotazione(piva, idLav.toString(), g, r)
        if (res.isSuccessful) {
            Toast.makeText(this, "Prenotazioni generate!", Toast.LENGTH_SHORT).show()
            finish()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { Toast.makeText(this, "Errore connessione", Toast.LENGTH_SHORT).show() }
}
