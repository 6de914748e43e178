/*
 * Shows and returns a dialog saying the receipt could not print and the booking was not cashed in.
 */
package it.garritro.prenotofacile

import android.app.AlertDialog

fun DettagliPrenotazioneActivity.mostraErroreStampante(): AlertDialog {
    return AlertDialog.Builder(this)
        .setTitle("Errore Stampante RT")
        .setMessage("Impossibile stampare lo scontrino sul RT LAN.\nLa prenotazione NON è stata incassata.")
        .setPositiveButton("OK", null)
        .show()
}
