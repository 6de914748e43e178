/*
 * Shows a short toast confirming the receipt was sent to print.
 */
package it.garritro.prenotofacile

import android.widget.Toast

fun DettagliPrenotazioneActivity.mostraScontrinoInviato() {
    Toast.makeText(this, "Stampa scontrino inviata al RT Fiscale LAN", Toast.LENGTH_SHORT).show()
}
