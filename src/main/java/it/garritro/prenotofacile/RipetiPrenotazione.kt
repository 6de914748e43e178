package it.garritro.prenotofacile

import android.widget.Toast

suspend fun DettagliPrenotazioneActivity.ripetiPrenotazione(g: String, r: String) {
    try {
        // The screen closes only after a successful response. Otherwise it stays open with no
        // message.
        val res = NetworkClient.apiService.ripetiPrenotazione(piva, idLav.toString(), g, r)
        if (res.isSuccessful) {
            Toast.makeText(this, "Prenotazioni generate!", Toast.LENGTH_SHORT).show()
            finish()
        }
    } catch (e: Exception) {}
}
