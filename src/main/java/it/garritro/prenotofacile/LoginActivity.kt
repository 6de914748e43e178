/*
 * Shows a login form for a partita IVA and password, restores them from private preferences when
 * remembered, and sends them to the login API in a coroutine tied to the activity lifecycle. On
 * HTTP success with a body whose success is true, it opens MainActivity with the partita IVA under
 * "piva" and finishes itself. Otherwise it shows a toast picked from the error code or HTTP
 * status. The button is off while the request runs. The account link only opens a browser page.
 */
package it.garritro.prenotofacile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import android.content.SharedPreferences

class LoginActivity : AppCompatActivity() {

    private lateinit var etPartitaIva: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var cbRicordaCredenziali: CheckBox
    lateinit var btnEntra: Button
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.title = "Autenticazione Utente"
        etPartitaIva = findViewById(R.id.etPartitaIva)
        etPassword = findViewById(R.id.etPassword)
        cbRicordaCredenziali = findViewById(R.id.cbRicordaCredenziali)
        btnEntra = findViewById(R.id.btnEntra)

        //CREA un account
        val tvCreaAccount = findViewById<TextView>(R.id.tvCreaAccount)
        tvCreaAccount.setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.booking-portal.example/request/richiedi.php")
            )
            startActivity(browserIntent)
        }

        // The same preferences are read at startup and rewritten on every attempt that passes the
        // empty check.
        sharedPreferences = getSharedPreferences("PrenotoFacilePrefs", Context.MODE_PRIVATE)

        // Fields are refilled only if an earlier attempt saved the "ricorda" flag with the box
        // ticked.
        if (sharedPreferences.getBoolean("ricorda", false)) {
            etPartitaIva.setText(sharedPreferences.getString("partitaIva", ""))
            etPassword.setText(sharedPreferences.getString("password", ""))
            cbRicordaCredenziali.isChecked = true
        }

        btnEntra.setOnClickListener {
            val partitaIva = etPartitaIva.text.toString().trim()
            val password = etPassword.text.toString().trim()

            // The check comes after trimming, so input of only spaces counts as empty, and nothing
            // is saved or sent.
            if (partitaIva.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Inserisci Partita Iva e Password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Preferences are written before the request, so they change even when the login later
            // fails.
            if (cbRicordaCredenziali.isChecked) {
                sharedPreferences.edit().putBoolean("ricorda", true).putString("partitaIva", partitaIva).putString("password", password).apply()
            } else {
                // Unticking removes all three keys, so the next launch starts with empty fields.
                sharedPreferences.edit().remove("ricorda").remove("partitaIva").remove("password").apply()
            }

            btnEntra.isEnabled = false // Disabilita il pulsante durante la richiesta

            lifecycleScope.launch {
                try {
                    val response = NetworkClient.apiService.login(partitaIva, password)

                    // A 2xx reply with a null body goes to the error branch, where cod_errore is
                    // null and "Errore sconosciuto" is shown.
                    if (response.isSuccessful) {
                        if (response.body()?.success == true) {
                            // Login avvenuto con successo
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            intent.putExtra("piva", partitaIva)
                            startActivity(intent)
                            finish()
                        } else {
                            // Gestisci i codici di errore specifici
                            val errorBody = response.body()
                            val errorMessage: String
                            val cod_errore: Int? = errorBody?.cod_errore

                            // For example, cod_errore 2 gives "Account scaduto". Any other value,
                            // including null, gives the fallback message.
                            errorMessage = when (cod_errore) {
                                1 -> "Credenziali errate o account non trovato"
                                2 -> "Account scaduto"
                                else -> "Errore sconosciuto"
                            }
                            Toast.makeText(this@LoginActivity, errorMessage, Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // A non-2xx reply such as 500 shows "Errore server: 500".
                        Toast.makeText(this@LoginActivity, "Errore server: ${response.code()}", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@LoginActivity, "Errore di rete: ${e.message}", Toast.LENGTH_LONG).show()
                } finally {
                    // This runs on every path, including after finish(), so the button never stays
                    // disabled.
                    btnEntra.isEnabled = true // Riabilita il pulsante
                }
            }
        }
    }
}
