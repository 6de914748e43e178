/*
 * Fetches the calendar for a date and refills the time and resource spinners from it. It stores
 * the resource list in currentRisorse and preselects the booking's current time and resource.
 */
package it.garritro.prenotofacile

import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import kotlin.jvm.internal.Ref

suspend fun updateSpinners(
    date: String,
    activity: DettagliPrenotazioneActivity,
    currentRisorse: Ref.ObjectRef<List<Risorsa>>,
    spinOra: Spinner,
    spinRis: Spinner
) {
    try {
        val res = NetworkClient.apiService.getCalendario(date, activity.piva)
        // A failed or empty response leaves the spinners and currentRisorse unchanged and shows no
        // message; only exceptions show a toast.
        if (res.isSuccessful && res.body() != null) {
            val calResp = res.body()!!
            currentRisorse.element = calResp.risorse
            spinOra.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, calResp.orari)
            val nomiRis = currentRisorse.element.map { it.nome }
            spinRis.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, nomiRis)
            // A value missing from the new list gives index -1, so no selection is set and the
            // spinner keeps its default.
            val idxOra = calResp.orari.indexOf(activity.oreCons); if (idxOra >= 0) spinOra.setSelection(idxOra)
            val idxRis = nomiRis.indexOf(activity.risorsaNome); if (idxRis >= 0) spinRis.setSelection(idxRis)
        }
    } catch (e: Exception) { Toast.makeText(activity, "Errore caricamento", Toast.LENGTH_SHORT).show() }
}
