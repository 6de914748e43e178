/*
 * Shows one booking and lets the user edit and collect it. onCreate reads the booking from the
 * intent extras, wires the buttons, loads the active services and calls loadData, whose answer
 * mostraRighe turns into clickable rows and the total. Each dialog gathers its input on the main
 * thread and then launches a suspend call on lifecycleScope, so work stops when the activity is
 * destroyed. The collection state is held only in btnIncassa's text, which mostraStatoIncasso
 * sets, and righe keeps the shown rows for the receipt that eseguiIncasso prints.
 */
package it.garritro.prenotofacile

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Details of one booking, opened from the calendar: its service rows and total, the note, adding a
 * service, changing a row's price, moving and repeating the booking, and collecting it in cash or
 * through the POS, with the receipt printed on the RT printer.
 */
class DettagliPrenotazioneActivity : AppCompatActivity() {

    /**
     * Read from the "piva" extra, empty when absent; it keys the services request and the
     * collection call.
     */
    var piva = ""
    /**
     * The booking id from the "idlav" extra, 0 when absent; getDettagli and impostaIncassato are
     * sent it.
     */
    var idLav = 0
    /**
     * The booking's time as the calendar's slots write it, HH:mm.
     */
    var oreCons = ""
    /**
     * Null when the extra is absent, and the header's third line is then empty.
     */
    var risorsaNome: String? = null
    /**
     * Sum of the rows' importo, recomputed by every mostraRighe; a row with null importo counts as
     * 0.
     */
    var totaleIncasso = 0.0

    /**
     * Date in yyyy-MM-dd, for example "2025-01-15"; the move dialog starts from it and parses it
     * with dbDateFormat.
     */
    private var dataCons = ""
    /**
     * Holds only services with attivo == 1 and stays empty until getFormDati answers, so the add
     * dialog offers no names before then.
     */
    private var servizi = listOf<Servizio>()
    /**
     * The rows last shown, handed to stampaXonXoff for the receipt.
     */
    private var righe = listOf<DettLav>()
    private lateinit var llServiziContainer: LinearLayout
    private lateinit var tvRiepilogo: TextView
    private lateinit var btnIncassa: Button
    private lateinit var prefs: SharedPreferences
    /**
     * Locale.US keeps the digits ASCII whatever the device locale, matching the dates the backend
     * stores.
     */
    private val dbDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dettagli_prenotazione)

        supportActionBar?.title = "Dettagli Prenotazione"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The same preferences file the settings and the tests write the RT and POS values into;
        // pref reads from it.
        prefs = getSharedPreferences("PrenotoFacilePrefs", Context.MODE_PRIVATE)
        piva = intent.getStringExtra("piva") ?: ""
        idLav = intent.getIntExtra("idlav", 0)
        dataCons = intent.getStringExtra("data_cons") ?: ""
        // The calendar hands on "HH:mm:ss".
        oreCons = (intent.getStringExtra("ore_cons") ?: "").take(5)
        risorsaNome = intent.getStringExtra("risorsa_nome")

        // Three lines: client name, date with "ore" and the time, resource; "2025-01-15" and
        // "09:00:00" give "2025-01-15 ore 09:00".
        findViewById<TextView>(R.id.tvIntestazione).text =
            "${intent.getStringExtra("nome_cliente") ?: ""}\n$dataCons ore $oreCons\n${risorsaNome ?: ""}"
        llServiziContainer = findViewById(R.id.llServiziContainer)
        tvRiepilogo = findViewById(R.id.tvRiepilogo)
        btnIncassa = findViewById(R.id.btnIncassa)
        val etNota = findViewById<EditText>(R.id.etNota)
        etNota.setText(intent.getStringExtra("nota") ?: "")

        // Must come after btnIncassa is found, since mostraStatoIncasso writes to it; the match
        // ignores case, and a missing "stato" extra compares as false, so the button starts as
        // "INCASSA".
        mostraStatoIncasso(intent.getStringExtra("stato").equals("incassato", true))

        findViewById<Button>(R.id.btnSalvaNota).setOnClickListener {
            // The note sent is the field's text at click time.
            lifecycleScope.launch { aggiornaNota(etNota.text.toString()) }
        }
        findViewById<Button>(R.id.btnAggiungiServizio).setOnClickListener { showAggiungiServizioDialog() }
        findViewById<Button>(R.id.btnSposta).setOnClickListener { showSpostaDialog() }
        findViewById<Button>(R.id.btnRipeti).setOnClickListener { showRipetiDialog() }
        // The button's text is the collection state: annullaIncasso puts "INCASSA" back.
        btnIncassa.setOnClickListener {
            if (btnIncassa.text.toString() == "INCASSA") impostaIncassato()
            else lifecycleScope.launch { annullaIncasso() }
        }

        // Runs alongside loadData; any failure leaves servizi empty, so every name typed in the
        // add dialog is then refused.
        lifecycleScope.launch {
            try {
                val res = NetworkClient.apiService.getFormDati(piva)
                if (res.isSuccessful) res.body()?.let { servizi = it.servizi.filter { s -> s.attivo == 1 } }
            } catch (e: Exception) {}
        }
        loadData()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A non-successful HTTP status leaves the rows as they are; only a thrown exception shows
     * "Errore caricamento".
     */
    fun loadData() {
        lifecycleScope.launch {
            try {
                val res = NetworkClient.apiService.getDettagli(idLav)
                if (res.isSuccessful) mostraRighe(res.body() ?: emptyList())
            } catch (e: Exception) {
                Toast.makeText(this@DettagliPrenotazioneActivity, "Errore caricamento", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Replaces every row view; clicking a row opens the price dialog for that row.
     */
    private fun mostraRighe(lista: List<DettLav>) {
        righe = lista
        llServiziContainer.removeAllViews()
        for (d in lista) {
            llServiziContainer.addView(TextView(this).apply {
                // A null qta shows 1.0, null prices 0.00: descrizione "Taglio", prezzo 25 and
                // importo 25 give "Taglio  x 1.0  € 25.00 = € 25.00".
                text = "${d.descrizione ?: ""}  x ${d.qta ?: 1.0}  € ${euro(d.prezzo ?: 0.0)} = € ${euro(d.importo ?: 0.0)}"
                textSize = 16f
                setPadding(0, 16, 0, 16)
                setOnClickListener { showPrezzoDialog(d) }
            })
        }
        totaleIncasso = lista.sumOf { it.importo ?: 0.0 }
        tvRiepilogo.text = "TOTALE: € ${euro(totaleIncasso)}"
    }

    /**
     * Two decimals with a dot whatever the device locale: 37.5 gives "37.50".
     */
    private fun euro(valore: Double) = String.format(Locale.US, "%.2f", valore)

    private fun showPrezzoDialog(d: DettLav) {
        val etPrezzo = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText(euro(d.prezzo ?: 0.0))
        }
        AlertDialog.Builder(this)
            .setTitle("Prezzo: ${d.descrizione ?: ""}")
            .setView(etPrezzo)
            .setPositiveButton("Salva") { _, _ ->
                val prezzo = etPrezzo.text.toString().replace(',', '.').toDoubleOrNull() ?: return@setPositiveButton
                // The new importo is price times quantity, with a null qta counting as 1: 12.5 × 3
                // = 37.5.
                lifecycleScope.launch { modificaPrezzo(d, prezzo, prezzo * (d.qta ?: 1.0)) }
            }
            .setNegativeButton("Annulla", null).show()
    }

    private fun showAggiungiServizioDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_aggiungi_servizio, null)
        val actvServizio = view.findViewById<AutoCompleteTextView>(R.id.actvServizio)
        val etQuantita = view.findViewById<EditText>(R.id.etQuantita)
        // The suggestions are the service names as servizi holds them when the dialog opens.
        actvServizio.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, servizi.map { it.nome }))
        AlertDialog.Builder(this)
            .setTitle("Aggiungi servizio")
            .setView(view)
            .setPositiveButton("Aggiungi") { _, _ ->
                val servizio = servizi.find { it.nome == actvServizio.text.toString().trim() }
                if (servizio == null) {
                    Toast.makeText(this, "Seleziona un servizio valido", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The quantity goes on as trimmed text, unparsed.
                lifecycleScope.launch { aggiungiServizio(servizio, etQuantita.text.toString().trim()) }
            }
            .setNegativeButton("Annulla", null).show()
    }

    private fun showRipetiDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_ripeti_prenotazione, null)
        AlertDialog.Builder(this)
            .setTitle("Ripeti prenotazione")
            .setView(view)
            .setPositiveButton("Conferma") { _, _ ->
                val giorni = view.findViewById<EditText>(R.id.etGiorni).text.toString()
                val ripetizioni = view.findViewById<EditText>(R.id.etRipetizioni).text.toString()
                // Both fields go on as raw text, unparsed.
                lifecycleScope.launch { ripetiPrenotazione(giorni, ripetizioni) }
            }
            .setNegativeButton("Annulla", null).show()
    }

    private fun showSpostaDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_sposta_prenotazione, null)
        val tvDataSposta = view.findViewById<TextView>(R.id.tvDataSposta)
        val spinOraSposta = view.findViewById<Spinner>(R.id.spinOraSposta)
        val spinRisorsaSposta = view.findViewById<Spinner>(R.id.spinRisorsaSposta)
        // A mutable box shared by the spinner loader and the Sposta button, so the selected
        // position maps back to a Risorsa with its id and nome.
        val risorse = Ref.ObjectRef<List<Risorsa>>().apply { element = emptyList() }
        // Captured by the lambdas below; the date picker changes it, and the Sposta button sends
        // the latest value.
        var data = dataCons
        tvDataSposta.text = data
        // Fills the time and resource spinners for the chosen date.
        val riempiSpinner = { lifecycleScope.launch { updateSpinners(data, this@DettagliPrenotazioneActivity, risorse, spinOraSposta, spinRisorsaSposta) } }
        riempiSpinner()

        tvDataSposta.setOnClickListener {
            val cal = Calendar.getInstance()
            // An unparsable date leaves the picker on today.
            try { cal.time = dbDateFormat.parse(data)!! } catch (e: Exception) {}
            DatePickerDialog(this, { _, y, m, d ->
                cal.set(y, m, d)
                data = dbDateFormat.format(cal.time)
                tvDataSposta.text = data
                riempiSpinner()
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        AlertDialog.Builder(this)
            .setTitle("Sposta prenotazione")
            .setView(view)
            .setPositiveButton("Sposta") { _, _ ->
                val ora = spinOraSposta.selectedItem?.toString() ?: return@setPositiveButton
                // Null, so nothing is sent, while the resources are still loading or no position
                // is selected.
                val risorsa = risorse.element.getOrNull(spinRisorsaSposta.selectedItemPosition) ?: return@setPositiveButton
                lifecycleScope.launch { spostaPrenotazione(ora, data, risorsa.id.toString(), risorsa.nome) }
            }
            .setNegativeButton("Annulla", null).show()
    }

    /**
     * Asks how the booking is paid. By card with the POS set up, the terminal is asked first.
     */
    fun impostaIncassato() {
        AlertDialog.Builder(this)
            .setTitle("Metodo di pagamento")
            .setItems(arrayOf("Contanti", "Carta")) { _, which ->
                val metodo = if (which == 0) "contanti" else "carta"
                val posIp = pref("pos_ip")
                // A port that is empty or not an integer gives null, and the card payment then
                // skips the POS.
                val posPorta = pref("pos_porta").toIntOrNull()
                // Card without a complete POS setup goes straight to eseguiIncasso with "carta".
                if (which == 1 && posIp.isNotEmpty() && posPorta != null) {
                    // Not cancelable, so the user waits for the terminal; it is handed on with the
                    // POS settings.
                    val pd = ProgressDialog(this).apply {
                        setMessage("Pagamento POS in corso...")
                        setCancelable(false)
                        show()
                    }
                    lifecycleScope.launch {
                        completaPagamentoPos(posIp, posPorta, pref("pos_tml"), pref("pos_id_cassa"), pd, metodo)
                    }
                } else {
                    // Whether a receipt is issued comes from "modalita_fiscalizzata", true when
                    // unset.
                    lifecycleScope.launch { eseguiIncasso(metodo, prefs.getBoolean("modalita_fiscalizzata", true)) }
                }
            }
            .setNegativeButton("Annulla", null).show()
    }

    /**
     * With a receipt to issue and an RT printer set, the receipt is printed first; a failed print
     * collects nothing.
     */
    suspend fun eseguiIncasso(metodo: String, emettiScontrino: Boolean) {
        val rtIp = pref("rt_ip")
        // Only the XonXoff protocol, also the default when unset, prints here; with another
        // protocol or no RT address the backend call comes straight away.
        if (emettiScontrino && rtIp.isNotEmpty() && pref("rt_protocollo", "XonXoff") == "XonXoff") {
            // Returning before the backend call keeps the booking uncollected when the print
            // fails.
            if (!stampaXonXoff(rtIp, righe, metodo)) {
                mostraErroreStampante()
                return
            }
            mostraScontrinoInviato()
        }
        try {
            // Sends the ade_* settings, the method and "1" or "0" for the receipt.
            val response = NetworkClient.apiService.impostaIncassato(
                piva, idLav.toString(),
                pref("ade_username"),
                pref("ade_password"),
                pref("ade_pin"),
                pref("ade_operante_per", "Me Stesso"),
                pref("ade_partita_iva"),
                metodo, if (emettiScontrino) "1" else "0"
            )
            if (response.isSuccessful) {
                // Success is found by a substring check on the raw body, with or without a space
                // after the colon; a non-successful HTTP status shows nothing.
                val bodyString = response.body()?.string() ?: ""
                if (bodyString.contains("\"success\":true") || bodyString.contains("\"success\": true")) {
                    Toast.makeText(this, "Incasso registrato!", Toast.LENGTH_SHORT).show()
                    mostraStatoIncasso(true)
                } else {
                    Toast.makeText(this, "Errore: $bodyString", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) { Toast.makeText(this, "Errore connessione", Toast.LENGTH_SHORT).show() }
    }

    /**
     * getString's null is replaced by the default.
     */
    private fun pref(key: String, default: String = "") = prefs.getString(key, default) ?: default

    /**
     * Since the click handler reads this text, setting it also switches what the next click does.
     */
    private fun mostraStatoIncasso(incassato: Boolean) {
        btnIncassa.text = if (incassato) "INCASSATO" else "INCASSA"
        btnIncassa.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor(if (incassato) "#388E3C" else "#FF9800"))
    }

    /**
     * posProtocol17Payment blocks on its socket, so it runs off the main thread.
     */
    suspend fun sendToPosProtocol17(ip: String, port: Int, amount: Double, tml: String, idCassa: String): Boolean =
        withContext(Dispatchers.IO) { posProtocol17Payment(ip, port, amount, tml, idCassa) }
}
