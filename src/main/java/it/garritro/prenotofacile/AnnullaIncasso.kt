/*
 * Asks the server to cancel the payment for this booking and, when the reply reports success, puts
 * the cash-in button back in its enabled orange "INCASSA" state.
 */
package it.garritro.prenotofacile

import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.Button
import android.widget.Toast

suspend fun DettagliPrenotazioneActivity.annullaIncasso() {
    try {
        val response = NetworkClient.apiService.annullaIncasso(piva, idLav.toString())
        if (response.isSuccessful) {
            val bodyString = response.body()?.string() ?: ""
            // Success is read by substring match on the raw body, so only these two spacings
            // count; a null body becomes empty and ends in the error toast.
            if (bodyString.contains("\"success\":true") || bodyString.contains("\"success\": true")) {
                Toast.makeText(this, "Incasso annullato!", Toast.LENGTH_SHORT).show()
                val btnIncassa = findViewById<Button>(R.id.btnIncassa)
                btnIncassa.text = "INCASSA"
                btnIncassa.isEnabled = true
                btnIncassa.backgroundTintList =
                    ColorStateList.valueOf(Color.parseColor("#FF9800"))
            } else {
                Toast.makeText(this, "Errore: $bodyString", Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) { Toast.makeText(this, "Errore connessione", Toast.LENGTH_SHORT).show() }
}
