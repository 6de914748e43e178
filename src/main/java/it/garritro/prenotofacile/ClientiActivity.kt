/*
 * Lists a business's clients, filters them in memory as the user types, and opens dialogs to
 * create or edit a client, to show a client's booking history and to send a booking link through a
 * messaging app. Every network call reads the "piva" extra from the launching intent: loading the
 * list, loading history and saving. fetchClienti stores the server's list in allClienti, and
 * filterClienti searches that list without another request. The inner ClientiAdapter only displays
 * the list it was last given. Dialog views are built in code, and each request runs in
 * lifecycleScope, so it is cancelled when the activity is destroyed.
 */
package it.garritro.prenotofacile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

class ClientiActivity : AppCompatActivity() {

    /**
     * Holds the full list from the last successful load. Each search starts from this list, so a
     * new query never narrows an already filtered result.
     */
    private var allClienti: List<Cliente> = emptyList()
    /**
     * Created with the activity, before any view exists; onCreate attaches it to rvClienti once
     * the layout is set.
     */
    private val adapter = ClientiAdapter()
    private lateinit var rvClienti: RecyclerView
    private lateinit var etRicerca: EditText
    private lateinit var btnRicerca: ImageButton
    private lateinit var fabNuovo: com.google.android.material.floatingactionbutton.FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clienti)

        supportActionBar?.title = "Clienti"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        rvClienti = findViewById(R.id.rvClienti)
        etRicerca = findViewById(R.id.etRicercaCliente)
        btnRicerca = findViewById(R.id.btnRicerca)
        fabNuovo = findViewById(R.id.fabNuovoCliente)

        rvClienti.layoutManager = LinearLayoutManager(this)
        rvClienti.adapter = adapter

        // Loading starts before the search watcher is attached. Until the request returns,
        // allClienti is empty, so any search shows nothing.
        fetchClienti()

        etRicerca.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke. Filtering works only on allClienti, so typing never
                // makes a network call.
                filterClienti(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        fabNuovo.setOnClickListener {
            // Passing null puts the form in create mode, with empty fields and an empty id sent to
            // the server.
            showClienteDialog(null)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the up arrow enabled in onCreate by closing this activity.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads the whole client list for the business in the "piva" extra, using an empty string
     * when the extra is absent. A non-successful response or a null body leaves the current list
     * unchanged and shows no message; only a thrown exception shows a toast. After a save this
     * also replaces whatever the adapter showed, including a filtered view, with the full list.
     */
    private fun fetchClienti() {
        val piva = intent.getStringExtra("piva") ?: ""

        lifecycleScope.launch {
            try {
                val response = NetworkClient.apiService.getFormDati(piva)
                if (response.isSuccessful && response.body() != null) {
                    // The body was checked for null just above, so the !! here cannot throw.
                    allClienti = response.body()!!.clienti
                    adapter.submitList(allClienti)
                }
            } catch (e: Exception) {
                Toast.makeText(this@ClientiActivity, "Errore caricamento", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Matches the query as a case-insensitive substring of the full name, email or phone. A null
     * email or phone counts as no match. For example, "33" keeps every client whose phone contains
     * 33. An empty query restores the full list.
     */
    private fun filterClienti(query: String) {
        if (query.isEmpty()) {
            adapter.submitList(allClienti)
        } else {
            val list = allClienti.filter {
                it.nomeCompleto.contains(query, ignoreCase = true) ||
                        it.email?.contains(query, ignoreCase = true) == true ||
                        it.telefono?.contains(query, ignoreCase = true) == true
            }
            adapter.submitList(list)
        }
    }

    /**
     * Opens the dialog at once with a spinner and fills the same contentLayout when the request
     * finishes. The coroutine writes into that layout directly because the dialog is not kept in a
     * variable. History is looked up by nome and cognome, with null parts sent as empty strings,
     * not by id.
     */
    private fun showStoricoDialog(cliente: Cliente) {
        val scrollView = ScrollView(this)
        val contentLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }
        scrollView.addView(contentLayout)

        val progressBar = ProgressBar(this).apply { isIndeterminate = true }
        contentLayout.addView(progressBar)

        android.app.AlertDialog.Builder(this)
            .setTitle("Storico Prenotazioni: ${cliente.nomeCompleto}")
            .setView(scrollView)
            .setPositiveButton("Chiudi", null)
            .show()

        val piva = intent.getStringExtra("piva") ?: ""

        lifecycleScope.launch {
            try {
                val response = NetworkClient.apiService.getStoricoCliente(piva, cliente.nome ?: "", cliente.cognome ?: "")
                // The spinner is removed for a success and for an HTTP error alike. On a
                // non-successful status nothing else is added, so the dialog stays empty.
                contentLayout.removeView(progressBar)

                if (response.isSuccessful) {
                    // The body is parsed with org.json. A null body becomes "", which the
                    // JSONArray constructor rejects, so it lands in the "no data" branch below.
                    val bodyString = response.body()?.string() ?: ""
                    try {
                        val arr = org.json.JSONArray(bodyString)
                        if (arr.length() == 0) {
                            val tv = TextView(this@ClientiActivity).apply { text = "Nessuna prenotazione trovata." }
                            contentLayout.addView(tv)
                        } else {
                            for (i in 0 until arr.length()) {
                                val obj = arr.getJSONObject(i)
                                val data = obj.optString("data_cons", "")
                                val ora = obj.optString("ore", "")
                                val servizio = obj.optString("servizi", "")
                                val nota = obj.optString("nota", "")
                                val risorsa = obj.optString("risorsa", "")
                                // recupero etichetta risorsa
                                val prefs = getSharedPreferences("PrenotoFacilePrefs", Context.MODE_PRIVATE)
                                // The label shown before the resource name comes from a preference
                                // and defaults to "Risorsa" when unset. It is read again for every
                                // row.
                                val risorsaLabel = prefs.getString("nome_risorsa_label", "Risorsa") ?: "Risorsa"
                                
                                // Formattazione data (YYYY-MM-DD -> DD/MM/YYYY)
                                var dataToDisplay = data
                                // Only values containing a dash are reformatted. If parsing fails,
                                // the empty catch keeps the raw text.
                                if (data.contains("-")) {
                                    try {
                                        val d = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).parse(data)
                                        dataToDisplay = SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(d!!)
                                    } catch (e: Exception) {
                                    }
                                }

                                // Each row has three lines, plus a Note line only when nota is
                                // non-empty. A missing JSON key shows as empty text because of the
                                // optString defaults.
                                val infoText = "Data: $dataToDisplay $ora\n$risorsaLabel: $risorsa\nServizi: $servizio" + (if(nota.isNotEmpty()) "\nNote: $nota" else "")

                                val tvItem = TextView(this@ClientiActivity).apply {
                                    text = infoText
                                    setPadding(0, 16, 0, 16)
                                    textSize = 15f
                                    setTextColor(android.graphics.Color.DKGRAY)
                                }
                                contentLayout.addView(tvItem)

                                val line = View(this@ClientiActivity).apply {
                                    // A full-width separator one pixel high follows every row,
                                    // including the last.
                                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                                    setBackgroundColor(android.graphics.Color.LTGRAY)
                                }
                                contentLayout.addView(line)
                            }
                        }
                    } catch (e: Exception) {
                        // Se la risposta non è un JSON array
                        val tv = TextView(this@ClientiActivity).apply { text = "Nessun dato trovato." }
                        // Also reached when reading an element fails partway through the loop, so
                        // rows already added stay above this message.
                        contentLayout.addView(tv)
                    }
                }
            } catch (e: Exception) {
                // removeView does nothing if the spinner was already removed before the exception.
                contentLayout.removeView(progressBar)
                val tv = TextView(this@ClientiActivity).apply { text = "Errore di connessione." }
                contentLayout.addView(tv)
            }
        }
    }

    /**
     * Builds one form for both create (cliente null) and edit, prefilled from the client's fields.
     * The password field is never prefilled, and its text is sent as typed, even when blank.
     */
    private fun showClienteDialog(cliente: Cliente?) {
        val isNew = (cliente == null)

        val scrollView = ScrollView(this)
        val linearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 40, 50, 40)
        }
        scrollView.addView(linearLayout)

        // Campi di input
        linearLayout.addView(createLabel("Nome"))
        val etNome = EditText(this).apply { setText(cliente?.nome ?: "") }
        linearLayout.addView(etNome)

        linearLayout.addView(createLabel("Cognome"))
        val etCognome = EditText(this).apply { setText(cliente?.cognome ?: "") }
        linearLayout.addView(etCognome)

        linearLayout.addView(createLabel("Indirizzo"))
        val etIndirizzo = EditText(this).apply { setText(cliente?.indirizzo ?: "") }
        linearLayout.addView(etIndirizzo)

        linearLayout.addView(createLabel("Cap"))
        val etCap = EditText(this).apply { setText(cliente?.cap ?: "") }
        linearLayout.addView(etCap)

        linearLayout.addView(createLabel("Località"))
        val etLoc = EditText(this).apply { setText(cliente?.loc ?: "") }
        linearLayout.addView(etLoc)

        linearLayout.addView(createLabel("Provincia (es. RM)"))
        val etProv = EditText(this).apply { setText(cliente?.prov ?: "") }
        linearLayout.addView(etProv)

        linearLayout.addView(createLabel("Telefono"))
        val etTel = EditText(this).apply { setText(cliente?.telefono ?: "") }
        linearLayout.addView(etTel)

        linearLayout.addView(createLabel("Email"))
        val etEmail = EditText(this).apply { setText(cliente?.email ?: "") }
        linearLayout.addView(etEmail)

        linearLayout.addView(createLabel("Nota (Es. Citofono, Scala D, ecc..)"))
        val etNota = EditText(this).apply { setText(cliente?.nota ?: "") }
        linearLayout.addView(etNota)

        linearLayout.addView(createLabel("Password"))
        val etPassword = EditText(this).apply { hint = "Nuova password..." }
        linearLayout.addView(etPassword)

        // Il listener di "Salva" viene impostato in onShow, così il dialog non si chiude da solo
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(if (isNew) "Nuovo Cliente" else "Modifica Cliente")
            .setView(scrollView)
            .setPositiveButton("Salva", null)
            .setNegativeButton("Annulla", null)

        val dialog = builder.create()

        dialog.setOnShowListener {
            // getButton returns the button only once the dialog has been shown, which is why this
            // lookup happens in the show listener.
            val btnSalva = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
            btnSalva.setOnClickListener {
                // Only these three fields are trimmed; the other fields go to the server exactly
                // as typed.
                val nomeStr = etNome.text.toString().trim()
                val cognomeStr = etCognome.text.toString().trim()
                val telStr = etTel.text.toString().trim()

                // Validazione dei campi obbligatori
                if (nomeStr.isEmpty()) {
                    etNome.error = "Campo obbligatorio"
                    return@setOnClickListener
                }
                // The checks run in order and return at the first empty field, so each tap sets at
                // most one error marker.
                if (cognomeStr.isEmpty()) {
                    etCognome.error = "Campo obbligatorio"
                    return@setOnClickListener
                }
                if (telStr.isEmpty()) {
                    etTel.error = "Campo obbligatorio"
                    return@setOnClickListener
                }

                // Se arriviamo qui, i dati sono validi: procedi con il salvataggio via Rete
                val piva = intent.getStringExtra("piva") ?: ""
                // An empty id marks a new client. In edit mode the client's id is sent in its
                // string form.
                val idStr = if (!isNew) cliente?.id.toString() else ""

                lifecycleScope.launch {
                    try {
                        val response = NetworkClient.apiService.salvaCliente(
                            piva, idStr, nomeStr, cognomeStr,
                            etIndirizzo.text.toString(),
                            etCap.text.toString(),
                            etLoc.text.toString(),
                            etProv.text.toString(),
                            etTel.text.toString(),
                            etEmail.text.toString(),
                            etNota.text.toString(),
                            etPassword.text.toString()
                        )
                        if (response.isSuccessful) {
                            Toast.makeText(this@ClientiActivity, "Cliente salvato!", Toast.LENGTH_SHORT).show()
                            // Reloads from the server instead of adding the saved client locally,
                            // then closes the form only after a confirmed success.
                            fetchClienti() // Aggiorna la RecyclerView
                            dialog.dismiss() // Chiude il Dialog
                        } else {
                            Toast.makeText(this@ClientiActivity, "Errore salvataggio", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // In caso di eccezione il salvataggio non è confermato: il dialog resta aperto con i dati
                        Toast.makeText(this@ClientiActivity, "Errore salvataggio", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Showing the dialog triggers the show listener above, which wires the Salva button.
        dialog.show()
    }

    /**
     * Gives every form label in showClienteDialog the same style.
     */
    private fun createLabel(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(android.graphics.Color.DKGRAY)
            setPadding(0, 20, 0, 5)
        }
    }

    /**
     * An inner class, so its click handlers can open this activity's dialogs and read its intent.
     */
    inner class ClientiAdapter : RecyclerView.Adapter<ClientiAdapter.ViewHolder>() {
        private var list: List<Cliente> = emptyList()

        fun submitList(newList: List<Cliente>) {
            list = newList
            // Refreshes the whole list, so every search keystroke and every reload rebinds all
            // visible rows.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cliente, parent, false)
            return ViewHolder(view)
        }

        /**
         * Click listeners are reassigned on every bind, so a recycled row always acts on the
         * client now at its position.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val c = list[position]
            holder.tvNome.text = c.nomeCompleto

            val details = mutableListOf<String>()
            if (!c.loc.isNullOrEmpty()) details.add("Città: ${c.loc}")
            if (!c.telefono.isNullOrEmpty()) details.add("Tel: ${c.telefono}")
            if (!c.email.isNullOrEmpty()) details.add("Email: ${c.email}")
            // Only non-empty details are listed; a client with none shows an empty details line.
            holder.tvDettagli.text = details.joinToString("\n")

            holder.btnModifica.setOnClickListener {
                showClienteDialog(c)
            }

            holder.btnCredenziali.setOnClickListener {
                // Only shows a toast naming the email, or "N/D" when it is null; nothing is sent.
                Toast.makeText(this@ClientiActivity, "Invia credenziali a ${c.email ?: "N/D"}", Toast.LENGTH_SHORT).show()
            }

            holder.btnStorico.setOnClickListener {
                showStoricoDialog(c)
            }

            holder.btnInvita.setOnClickListener {
                // piva is read from the activity's intent here, before the local intent declared
                // below hides that name.
                val piva = intent.getStringExtra("piva") ?: ""
                val tel = c.telefono ?: ""
                if (tel.isNotEmpty()) {
                    try {
                        val testo = "Ciao ${c.nomeCompleto}, questo è il link da usare per prenotare i nostri servizi https://booking.example/app/page-listing-large.php?piva=$piva&prenotazione=1"
                        // The phone goes into the URI unchanged, and only the message text is
                        // URL-encoded. The link in the message carries this business's piva.
                        val uri = android.net.Uri.parse("whatsapp://send?phone=$tel&text=${java.net.URLEncoder.encode(testo, "UTF-8")}")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } catch (e: Exception) {
                        // Any failure to start the view intent, such as no app handling the
                        // scheme, shows this same not-installed message.
                        Toast.makeText(this@ClientiActivity, "WhatsApp non installato", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@ClientiActivity, "Nessun numero di telefono per questo cliente", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Counts the last submitted list, which may be the filtered one.
         */
        override fun getItemCount() = list.size

        /**
         * Looks up the row's views once per holder, and they are reused across binds.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNome: TextView = view.findViewById(R.id.tvNomeCliente)
            val tvDettagli: TextView = view.findViewById(R.id.tvDettagliCliente)
            val btnModifica: View = view.findViewById(R.id.btnModifica)
            val btnCredenziali: View = view.findViewById(R.id.btnCredenziali)
            val btnStorico: View = view.findViewById(R.id.btnStorico)
            val btnInvita: View = view.findViewById(R.id.btnInvita)
        }
    }
}
