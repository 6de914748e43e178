/*
 * Shows a settings screen for the receipt module's credentials and mode, but only once a server
 * check on the partita IVA reports the module as activated; until then an activation panel is
 * shown instead. The view starts with the settings hidden and a disabled waiting button. A
 * coroutine tied to the view lifecycle then asks the API for the status of authPiva and swaps the
 * two panels to match. The activation button sends the same authPiva with the device's ANDROID_ID
 * and reports the outcome in a dialog. Stored values are loaded into the fields when the view is
 * built, the confirm button writes them all back to the same preference file, and the cancel
 * button finishes the host activity.
 */
package it.garritro.prenotofacile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class DocCommercialeFragment : Fragment() {

    /**
     * Everything is wired here: the view lookups are local vals captured by the listeners and
     * coroutines, so no state outlives the inflated view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_doc_commerciale, container, false)
        
        val switchModalita = view.findViewById<Switch>(R.id.switchModalitaFiscalizzata)
        val etUsername = view.findViewById<TextInputEditText>(R.id.etUsername)
        val etPassword = view.findViewById<TextInputEditText>(R.id.etPassword)
        val etPin = view.findViewById<TextInputEditText>(R.id.etPin)
        val rgOperante = view.findViewById<RadioGroup>(R.id.rgOperantePer)
        val rbMeStesso = view.findViewById<RadioButton>(R.id.rbMeStesso)
        val rbIncaricato = view.findViewById<RadioButton>(R.id.rbIncaricato)
        val etPartitaIva = view.findViewById<TextInputEditText>(R.id.etPartitaIva)
        val btnConferma = view.findViewById<Button>(R.id.btnConferma)
        val btnAnnulla = view.findViewById<Button>(R.id.btnAnnulla)

        val rlSettingsContainer = view.findViewById<View>(R.id.rlSettingsContainer)
        val llActivationContainer = view.findViewById<View>(R.id.llActivationContainer)
        val btnRichiediAttivazione = view.findViewById<Button>(R.id.btnRichiediAttivazione)

        // Values saved here are only seen by code that opens this same preference file name with
        // the same keys.
        val prefs = requireActivity().getSharedPreferences("PrenotoFacilePrefs", Context.MODE_PRIVATE)
        // The intent extra "piva" wins over the stored "partitaIva" key, not "ade_partita_iva"
        // which the form edits. An empty string is the last fallback, so both API calls always
        // receive a non-null value.
        val authPiva = requireActivity().intent.getStringExtra("piva") ?: prefs.getString("partitaIva", "") ?: ""

        // Check Attivazione SF
        rlSettingsContainer.visibility = View.GONE
        // The settings stay hidden and the button disabled until the check answers, so nothing is
        // editable or requestable while the status is unknown.
        llActivationContainer.visibility = View.VISIBLE
        btnRichiediAttivazione.text = "VERIFICA STATO..."
        btnRichiediAttivazione.isEnabled = false
        
        val tvScadenzaModulo = view.findViewById<TextView>(R.id.tvScadenzaModulo)
        
        // The coroutine runs in the view lifecycle scope, so it is cancelled when the view is
        // destroyed rather than touching released views.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = NetworkClient.apiService.verificaAttivazioneSf(authPiva)
                if (res.isSuccessful && res.body() != null) {
                    val status = res.body()!!.status
                    val scadenza = res.body()!!.data_scad
                    // Statuses are compared as exact strings. Only "ACTIVATED" reveals the
                    // settings, and any other value, including null or a different case, falls
                    // through to the final branch that offers a new request.
                    if (status == "ACTIVATED") {
                        rlSettingsContainer.visibility = View.VISIBLE
                        llActivationContainer.visibility = View.GONE
                        // When data_scad is null or empty the expiry label is left untouched.
                        if (!scadenza.isNullOrEmpty()) {
                            tvScadenzaModulo.visibility = View.VISIBLE
                            tvScadenzaModulo.text = "Modulo attivo fino a $scadenza"
                        }
                    } else if (status == "EXPIRED") {
                        // EXPIRED and PENDING both keep the button disabled, so the user cannot
                        // send another request from these states.
                        rlSettingsContainer.visibility = View.GONE
                        llActivationContainer.visibility = View.VISIBLE
                        btnRichiediAttivazione.text = "ACCOUNT SCADUTO"
                        btnRichiediAttivazione.isEnabled = false
                    } else if (status == "PENDING") {
                        rlSettingsContainer.visibility = View.GONE
                        llActivationContainer.visibility = View.VISIBLE
                        btnRichiediAttivazione.text = "RICHIESTA INVIATA E IN ATTESA DI ATTIVAZIONE"
                        btnRichiediAttivazione.isEnabled = false
                    } else {
                        rlSettingsContainer.visibility = View.GONE
                        llActivationContainer.visibility = View.VISIBLE
                        btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE"
                        btnRichiediAttivazione.isEnabled = true
                    }
                } else {
                    // On a non-2xx reply or an empty body the settings stay hidden, but the button
                    // is enabled so a request can still be tried.
                    btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE (Errore server)"
                    btnRichiediAttivazione.isEnabled = true
                }
            } catch (e: Exception) {
                // Any thrown exception, such as no network, leaves the settings hidden and the
                // button enabled with an offline label.
                btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE (Offline)"
                btnRichiediAttivazione.isEnabled = true
            }
        }

        btnRichiediAttivazione.setOnClickListener {
            // The ANDROID_ID goes to the server together with the partita IVA to identify this
            // installation.
            val codInst = android.provider.Settings.Secure.getString(requireContext().contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            // The button is disabled before launching, so repeated taps cannot send duplicate
            // requests while one is in flight.
            btnRichiediAttivazione.isEnabled = false
            btnRichiediAttivazione.text = "ATTESA..."
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val response = NetworkClient.apiService.richiediAttivazioneSf(authPiva, codInst)
                    if (response.isSuccessful && response.body() != null) {
                        val body = response.body()!!
                        if (body.success) {
                            android.app.AlertDialog.Builder(requireContext())
                                .setTitle("Attivazione")
                                .setMessage(body.message ?: "Attivazione richiesta con successo!")
                                .setPositiveButton("OK", null)
                                .show()
                            // On success the button stays disabled. The request can only be
                            // repeated once the view is rebuilt and the status check runs again.
                            btnRichiediAttivazione.text = "ATTIVAZIONE INVIATA"
                        } else {
                            android.app.AlertDialog.Builder(requireContext())
                                .setTitle("Errore Attivazione")
                                .setMessage(body.message ?: "Errore durante l'attivazione")
                                .setPositiveButton("OK", null)
                                .show()
                            btnRichiediAttivazione.isEnabled = true
                            btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE"
                        }
                    } else {
                        android.app.AlertDialog.Builder(requireContext())
                            .setTitle("Errore")
                            .setMessage("Errore di connessione col server: ${response.code()}")
                            .setPositiveButton("OK", null)
                            .show()
                        btnRichiediAttivazione.isEnabled = true
                        btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE"
                    }
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets the coroutine stop when the view is destroyed,
                    // instead of building a dialog with requireContext, which throws once the
                    // fragment is detached.
                    throw e
                } catch (e: Exception) {
                    android.app.AlertDialog.Builder(requireContext())
                        .setTitle("Errore di Rete")
                        .setMessage(e.message ?: "Errore sconosciuto")
                        .setPositiveButton("OK", null)
                        .show()
                    btnRichiediAttivazione.isEnabled = true
                    btnRichiediAttivazione.text = "RICHIEDI ATTIVAZIONE"
                }
            }
        }
        
        // Carica valori esistenti
        switchModalita.isChecked = prefs.getBoolean("modalita_fiscalizzata", true)
        // Missing keys load as empty fields, and "modalita_fiscalizzata" defaults to true when it
        // was never saved.
        etUsername.setText(prefs.getString("ade_username", ""))
        etPassword.setText(prefs.getString("ade_password", ""))
        etPin.setText(prefs.getString("ade_pin", ""))
        
        // Anything other than the exact string "Incaricato", including a missing key, selects Me
        // Stesso.
        val operante = prefs.getString("ade_operante_per", "Me Stesso")
        if (operante == "Incaricato") {
            rbIncaricato.isChecked = true
        } else {
            rbMeStesso.isChecked = true
        }
        
        etPartitaIva.setText(prefs.getString("ade_partita_iva", ""))

        // All fields go through one editor. apply() updates the in-memory preferences at once and
        // writes to disk in the background, so a read right after the toast already sees the new
        // values.
        btnConferma.setOnClickListener {
            with (prefs.edit()) {
                putBoolean("modalita_fiscalizzata", switchModalita.isChecked)
                putString("ade_username", etUsername.text.toString())
                putString("ade_password", etPassword.text.toString())
                putString("ade_pin", etPin.text.toString())
                // The same two strings are written here as the loader compares against, so the
                // radio selection survives a save and reload.
                putString("ade_operante_per", if (rbIncaricato.isChecked) "Incaricato" else "Me Stesso")
                putString("ade_partita_iva", etPartitaIva.text.toString())
                apply()
            }
            Toast.makeText(context, "Impostazioni salvate", Toast.LENGTH_SHORT).show()
        }

        btnAnnulla.setOnClickListener {
            // Cancel discards unsaved edits by finishing the whole host activity, not only this
            // fragment.
            requireActivity().finish()
        }

        return view
    }
}
