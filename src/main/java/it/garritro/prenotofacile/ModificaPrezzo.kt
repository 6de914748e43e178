/*
 * Sends a new unit price and amount for one booking line, then reloads the screen data on success.
 */
package it.garritro.prenotofacile

import android.widget.Toast

suspend fun DettagliPrenotazioneActivity.modificaPrezzo(dettaglio: DettLav, nuovoPrezzo: Double, nuovoImporto: Double) {
    try {
        // Both values are sent as Double.toString text, so 10.0 goes as "10.0".
        val res = NetworkClient.apiService.modificaPrezzoDettaglio(piva, dettaglio.id, nuovoPrezzo.toString(), nuovoImporto.toString())
        if (res.isSuccessful) {
            Toast.makeText(this, "Prezzo aggiornato", Toast.LENGTH_SHORT).show()
            loadData()
        }
    } catch (e: Exception) { Toast.makeText(this, "Errore: ${e.message}", Toast.LENGTH_SHORT).show() }
}
