/*
 * Shows cash takings for the business identified by piva over a chosen date range, optionally
 * limited to one resource. onCreate sets both dates to today, wires the date pickers and the
 * search button, then calls fetchFormDati. That call fills the resource spinner and then runs the
 * first fetchCassa. fetchCassa sends the current dates and selected resource to the server and
 * passes the JSON array it gets back to renderCassa, which rebuilds the rows and the grand total.
 * Each date is kept as a yyyy-MM-dd string for requests and shown as dd/MM/yyyy on its button.
 */
package it.garritro.prenotofacile

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray

class CassaActivity : AppCompatActivity() {

    private lateinit var btnDal: Button
    private lateinit var btnAl: Button
    private lateinit var spinRisorsa: Spinner
    private lateinit var btnCerca: Button
    private lateinit var tvTotaleCassa: TextView
    private lateinit var llCassaContainer: LinearLayout

    private lateinit var piva: String
    /**
     * Request-format date bounds, empty until onCreate sets both to today.
     */
    private var dataDal: String = ""
    private var dataAl: String = ""
    private var allRisorse: List<Risorsa> = emptyList()
    private var risorsaLabel: String = "Risorsa"

    /**
     * Locale.US keeps request dates in ASCII digits whatever the device locale, while
     * displayFormat follows the device locale.
     */
    private val dbDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val displayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cassa)

        val prefs = getSharedPreferences("PrenotoFacilePrefs", MODE_PRIVATE)
        // The intent extra takes precedence, then the saved partitaIva, then an empty string.
        piva = intent.getStringExtra("piva") ?: prefs.getString("partitaIva", "") ?: ""
        risorsaLabel = prefs.getString("nome_risorsa_label", "Risorsa") ?: "Risorsa"

        // Aggancia UI
        btnDal = findViewById(R.id.btnDal)
        btnAl = findViewById(R.id.btnAl)
        spinRisorsa = findViewById(R.id.spinRisorsa)
        btnCerca = findViewById(R.id.btnCerca)
        tvTotaleCassa = findViewById(R.id.tvTotaleCassa)
        llCassaContainer = findViewById(R.id.llCassaContainer)

        // Imposta data odierna di default
        val cal = Calendar.getInstance()
        dataDal = dbDateFormat.format(cal.time)
        dataAl = dbDateFormat.format(cal.time)
        btnDal.text = "Dal: ${displayFormat.format(cal.time)}"
        btnAl.text = "Al: ${displayFormat.format(cal.time)}"

        // Each picker updates only its own bound and label, and the search runs only when btnCerca
        // is pressed.
        btnDal.setOnClickListener { showDatePicker { dbDate, displayDate -> dataDal = dbDate; btnDal.text = "Dal: $displayDate" } }
        btnAl.setOnClickListener { showDatePicker { dbDate, displayDate -> dataAl = dbDate; btnAl.text = "Al: $displayDate" } }

        btnCerca.setOnClickListener { fetchCassa() }

        fetchFormDati()
    }

    /**
     * The dialog always opens on today's date. DatePickerDialog months are zero-based like
     * Calendar.MONTH, so cal.set takes them unchanged before both formats are produced.
     */
    private fun showDatePicker(onDateSet: (String, String) -> Unit) {
        val cal = Calendar.getInstance()
        DatePickerDialog(this, { _, y, m, d ->
            cal.set(y, m, d)
            val dbDate = dbDateFormat.format(cal.time)
            val displayDate = displayFormat.format(cal.time)
            onDateSet(dbDate, displayDate)
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun fetchFormDati() {
        lifecycleScope.launch {
            try {
                // Usiamo l'endpoint calendario per scaricare le Risorse della ditta
                val r = NetworkClient.apiService.getCalendario(dataDal, piva)
                if (r.isSuccessful && r.body() != null) {
                    allRisorse = r.body()!!.risorse ?: emptyList()
                    // "Tutti" sits at position 0 as the no-filter choice, so real resources start
                    // at index 1, which fetchCassa relies on.
                    val risorseNames = mutableListOf("Tutti")
                    risorseNames.addAll(allRisorse.map { it.nome })
                    val adapterRisorse = ArrayAdapter(this@CassaActivity, android.R.layout.simple_spinner_dropdown_item, risorseNames)
                    spinRisorsa.adapter = adapterRisorse
                    // The first cash load runs only once the spinner has an adapter. If the
                    // resource request fails or returns no body, nothing loads until the user
                    // presses search.
                    fetchCassa() // Caricamento iniziale
                }
            } catch (e: Exception) {
                Toast.makeText(this@CassaActivity, "Errore caricamento risorse", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun fetchCassa() {
        // Position 0 ("Tutti") or -1 (no adapter yet) gives an empty name, meaning all resources.
        val nomeRisorsa = if (spinRisorsa.selectedItemPosition > 0) {
            spinRisorsa.selectedItem.toString()
        } else { "" }

        lifecycleScope.launch {
            try {
                val response = NetworkClient.apiService.getCassa(piva, dataDal, dataAl, nomeRisorsa)
                // A non-success status leaves the screen unchanged and shows no message.
                if (response.isSuccessful) {
                    // An empty or non-array body makes JSONArray throw, which the inner catch
                    // handles by clearing the rows and showing a zero total.
                    val raw = response.body()?.string() ?: ""
                    try {
                        renderCassa(JSONArray(raw))
                    } catch (e: Exception) {
                        Toast.makeText(this@CassaActivity, "Nessun incasso", Toast.LENGTH_SHORT).show()
                        llCassaContainer.removeAllViews()
                        tvTotaleCassa.text = "TOTALE: € 0.00"
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown by the network call itself end up here.
                Toast.makeText(this@CassaActivity, "Errore connessione", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun renderCassa(array: JSONArray) {
        // Clearing first makes each search replace the rows instead of appending to them.
        llCassaContainer.removeAllViews()
        var totaleAssoluto = 0.0

        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            val desc = obj.optString("servizio")
            // Missing or non-numeric fields count as 0.0. For example, importo values 12.5 and 7.5
            // give a total of 20.00.
            val qta = obj.optDouble("qta_totale", 0.0)
            val importo = obj.optDouble("importo_totale", 0.0)
            totaleAssoluto += importo

            // Stampa riga
            val tv = TextView(this)
            // qta is printed with Double's default formatting, so 3 shows as 3.0. Amounts use
            // Locale.US, so they always have a dot and two decimals.
            tv.text = "- $desc\n  Qta: $qta  |  Incasso: € ${String.format(Locale.US, "%.2f", importo)}"
            tv.setPadding(0, 16, 0, 16)
            tv.textSize = 16f
            tv.setTextColor(Color.DKGRAY)
            llCassaContainer.addView(tv)

            // Divisore
            val div = View(this)
            // The divider is a full-width line one pixel high.
            div.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
            div.setBackgroundColor(Color.LTGRAY)
            llCassaContainer.addView(div)
        }

        // The sum of the rows is formatted the same way as each row amount.
        tvTotaleCassa.text = "TOTALE INCASSO: € ${String.format(Locale.US, "%.2f", totaleAssoluto)}"
    }
}
