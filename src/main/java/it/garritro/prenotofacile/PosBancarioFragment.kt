/*
 * Shows the POS terminal settings screen only after a remote licence check. On view creation the
 * settings form is hidden and the activation panel shows a disabled button. The server is then
 * asked for the activation status of the VAT number, and its reply decides which panel is shown
 * and whether the button may request activation. Pressing the button sends the VAT number with the
 * device's Android ID and reports the outcome in a dialog. The form reads from and writes to the
 * same preferences file, and both Confirm and Cancel close the hosting activity.
 */
package it.garritro.prenotofacile

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Keeps no fields: all state lives in the views, the shared preferences and the coroutines started
 * in onCreateView.
 */
class PosBancarioFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Passes false for attachToRoot because the fragment manager attaches the returned view
        // itself.
        val view = inflater.inflate(R.layout.fragment_pos, container, false)

        val etIpPos = view.findViewById<TextInputEditText>(R.id.etIpPos)
        val etPorta = view.findViewById<TextInputEditText>(R.id.etPorta)
        val etTml = view.findViewById<TextInputEditText>(R.id.etTml)
        val etIdCassa = view.findViewById<TextInputEditText>(R.id.etIdCassa)
        val btnConferma = view.findViewById<Button>(R.id.btnConferma)
        val btnAnnulla = view.findViewById<Button>(R.id.btnAnnulla)
        
        val rlSettingsContainer = view.findViewById<View>(R.id.rlSettingsContainer)
        val llActivationContainer = view.findViewById<View>(R.id.llActivationContainer)
        val btnRichiediAttivazione = view.findViewById<Button>(R.id.btnRichiediAttivazione)

        val prefs = requireActivity().getSharedPreferences("PrenotoFacilePrefs", Context.MODE_PRIVATE)
        // The intent extra "piva" is used first, then the saved "partitaIva". If both are missing
        // the value is an empty string, and that empty string is still sent to the server.
        val authPiva = requireActivity().intent.getStringExtra("piva") ?: prefs.getString("partitaIva", "") ?: ""

        // ── Controlla Licenza ───────────────────────────────────────────
        rlSettingsContainer.visibility = View.GONE
        // The screen starts locked, with settings hidden and the button disabled, until the status
        // reply arrives.
        llActivationContainer.visibility = View.VISIBLE
        btnRichiediAttivazione.text = "VERIFICA STATO..."
        btnRichiediAttivazione.isEnabled = false

        val tvScadenzaModulo = view.findViewById<android.widget.TextView>(R.id.tvScadenzaModulo)

        // lifecycleScope runs on the main thread, so the views can be updated directly after the
        // suspend call. The job is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = NetworkClient.apiService.verificaAttivazionePos(authPiva)
                // Only a successful reply with a body reaches the status switch. Any other reply
                // leaves the form hidden and enables the button with a server-error label.
                if (res.isSuccessful && res.body() != null) {
                    val body = res.body()!!
                    // ACTIVATED unlocks the form. EXPIRED and PENDING keep it hidden with the
                    // button disabled. Any other status string, including an unknown one, lets the
                    // user send a new request.
                    when (body.status) {
                        "ACTIVATED" -> {
                            rlSettingsContainer.visibility = View.VISIBLE
                            llActivationContainer.visibility = View.GONE
                            
                            // Mostra data scadenza se presente
                            val scadenza = body.data_scad
                            // The expiry label is shown only when data_scad is non-null and
                            // non-empty. Otherwise tvScadenzaModulo keeps its layout visibility.
                            if (!scadenza.isNullOrEmpty()) {
                                tvScadenzaModulo.visibility = View.VISIBLE
                                tvScadenzaModulo.text = "Modulo attivo fino a $scadenza"
                            }
                        }
                        "EXPIRED" -> {
                            rlSettingsContainer.visibility = View.GONE
                            llActivationContainer.visibility = View.VISIBLE
                            btnRichiediAttivazione.text = "ACCOUNT SCADUTO"
                            btnRichiediAttivazione.isEnabled = false
                        }
                        "PENDING" -> {
                            rlSettingsContainer.visibility = View.GONE
                            llActivationContainer.visibility = View.VISIBLE
                            btnRichiediAttivazione.text = "RICHIESTA INVIATA E IN ATTESA DI ATTIVAZIONE"
                            btnRichiediAttivazione.isEnabled = false
                        }
                        else -> {
                            rlSettingsContainer.visibility = View.GONE
                            llActivationContainer.visibility = View.VISIBLE
                            btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE"
                            btnRichiediAttivazione.isEnabled = true
                        }
                    }
                } else {
                    btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE (Errore server)"
                    btnRichiediAttivazione.isEnabled = true
                }
            } catch (e: Exception) {
                btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE (Offline)"
                btnRichiediAttivazione.isEnabled = true
            }
        }

        btnRichiediAttivazione.setOnClickListener {
            // ANDROID_ID is read on each click and sent as the installation code together with the
            // VAT number.
            val codInst = android.provider.Settings.Secure.getString(requireContext().contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            // The button is disabled before the request starts, so a second request cannot be sent
            // while one is in flight.
            btnRichiediAttivazione.isEnabled = false
            btnRichiediAttivazione.text = "ATTESA..."
            
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val response = NetworkClient.apiService.richiediAttivazionePos(authPiva, codInst!!)
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        // On success the button stays disabled with "ATTIVAZIONE INVIATA", so only
                        // one request is sent per opening of the screen. Every failure path below
                        // re-enables the button.
                        if (body.success) {
                            AlertDialog.Builder(requireContext())
                                .setTitle("Attivazione")
                                .setMessage(body.message ?: "Attivazione richiesta con successo!")
                                .setPositiveButton("OK", null)
                                .show()
                            btnRichiediAttivazione.text = "ATTIVAZIONE INVIATA"
                        } else {
                            AlertDialog.Builder(requireContext())
                                .setTitle("Errore Attivazione")
                                .setMessage(body.message ?: "Errore durante l'attivazione")
                                .setPositiveButton("OK", null)
                                .show()
                            btnRichiediAttivazione.isEnabled = true
                            btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE"
                        }
                    } else {
                        AlertDialog.Builder(requireContext())
                            .setTitle("Errore")
                            .setMessage("Errore di connessione col server: " + response.code())
                            .setPositiveButton("OK", null)
                            .show()
                        btnRichiediAttivazione.isEnabled = true
                        btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE"
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Errore di Rete")
                        .setMessage(e.message ?: "Errore sconosciuto")
                        .setPositiveButton("OK", null)
                        .show()
                    btnRichiediAttivazione.isEnabled = true
                    btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE"
                }
            }
        }

        // Carica i valori già salvati
        etIpPos.setText(prefs.getString("pos_ip", ""))
        // Fields are filled whatever the licence status. A key that was never saved fills its
        // field with an empty string.
        etPorta.setText(prefs.getString("pos_porta", ""))
        etTml.setText(prefs.getString("pos_tml", ""))
        etIdCassa.setText(prefs.getString("pos_id_cassa", ""))

        // Cancel closes the whole activity without saving, so any edits are discarded.
        btnAnnulla.setOnClickListener {
            requireActivity().finish()
        }

        btnConferma.setOnClickListener {
            // Values are only trimmed, not validated. For example, " 8080 " is stored as "8080",
            // and an empty field is stored as an empty string.
            val ip = etIpPos.text.toString().trim()
            val porta = etPorta.text.toString().trim()
            val tml = etTml.text.toString().trim()
            val idCassa = etIdCassa.text.toString().trim()

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so finish does not wait for the disk write.
            prefs.edit()
                .putString("pos_ip", ip)
                .putString("pos_porta", porta)
                .putString("pos_tml", tml)
                .putString("pos_id_cassa", idCassa)
                .apply()

            requireActivity().finish()
        }

        return view
    }
}
