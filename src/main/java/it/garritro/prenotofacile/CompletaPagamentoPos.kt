/*
 * Runs the POS transaction for the booking total, closes the progress dialog, then either records
 * the payment or offers a retry dialog.
 */
package it.garritro.prenotofacile

import android.app.AlertDialog
import android.app.ProgressDialog

suspend fun DettagliPrenotazioneActivity.completaPagamentoPos(posIp: String, posPorta: Int, posTml: String, posIdCassa: String, pd: ProgressDialog, metodo: String) {
    val posSuccess = sendToPosProtocol17(posIp, posPorta, totaleIncasso, posTml, posIdCassa)
    // The progress dialog is dismissed before the outcome is checked, so it closes on both paths.
    pd.dismiss()
    if (posSuccess) {
        // Transazione POS riuscita: si procede con l'incasso
        eseguiIncasso(metodo, true)
    } else {
        AlertDialog.Builder(this)
            .setTitle("Errore POS")
            .setMessage("Transazione POS non andata a buon fine. Ripetere?")
            .setPositiveButton("Riprova") { _, _ -> impostaIncassato() }
            .setNegativeButton("Annulla", null)
            .show()
    }
}
