/*
 * Checks the client list screen against the backend data: search by name, e-mail or phone, the
 * required fields of a new client, editing, the booking history dialog, and the invite and
 * credentials actions. Rows are read from the RecyclerView's laid-out children, which is why the
 * tall screen and the layout wait are needed.
 */
package it.garritro.prenotofacile

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@Config(qualifiers = "h1200dp") // room for every row
class ClientiActivityTest : AppTest() {

    /**
     * Waits until the three clients from the backend are in the adapter.
     */
    private fun start() = Robolectric.buildActivity(ClientiActivity::class.java, Intent().putExtra("piva", PIVA)).setup().get()
        .also { a -> waitFor("clients") { a.rv().adapter!!.itemCount == 3 } }

    private fun ClientiActivity.rv() = findViewById<RecyclerView>(R.id.rvClienti)

    /** Types [query] into the search field and returns the names listed. */
    private fun ClientiActivity.search(query: String): List<String> {
        findViewById<EditText>(R.id.etRicercaCliente).setText(query)
        // search reads the child views, not the adapter, so it waits until every matching item is
        // laid out.
        waitFor("layout") { rv().childCount == rv().adapter!!.itemCount }
        return (0 until rv().childCount).map { rv().getChildAt(it).findViewById<TextView>(R.id.tvNomeCliente).text.toString() }
    }

    /** Clicks [button] on the single row that matches [query]. */
    private fun ClientiActivity.rowClick(query: String, button: Int) {
        assertEquals(1, search(query).size)
        rv().getChildAt(0).findViewById<View>(button).performClick()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Dialog> latest() = (ShadowDialog.getLatestDialog() as T).also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Every TextView text in the dialog, EditTexts included, in layout order.
     */
    private fun Dialog.texts() = window!!.decorView.all(TextView::class.java).map { it.text.toString() }

    @Test
    fun listAndSearch() {
        val a = start()
        // An empty query lists every client in backend order, surname first.
        assertEquals(listOf("Rossi Mario", "Bianchi Laura", "Verdi Giuseppe"), a.search(""))
        // Matching ignores case.
        assertEquals(listOf("Rossi Mario"), a.search("ROS"))
        // Matches on the e-mail address too.
        assertEquals(listOf("Rossi Mario", "Verdi Giuseppe"), a.search("example.com"))
        // And on part of the phone number.
        assertEquals(listOf("Bianchi Laura"), a.search("3479"))
    }

    @Test
    fun newClientNeedsNameSurnamePhoneAndEditSaves() {
        val a = start()
        a.click(R.id.fabNuovoCliente)
        val d = latest<AlertDialog>()
        val f = d.window!!.decorView.all(EditText::class.java)
        val salva = d.getButton(AlertDialog.BUTTON_POSITIVE)
        // Fields 0, 1 and 6 are required: each click with the next one empty flags it with "Campo
        // obbligatorio" and keeps the dialog open.
        for ((i, value) in listOf(0 to "Anna", 1 to "Neri", 6 to "3330000000")) {
            salva.performClick()
            waitFor("error on field $i") { f[i].error == "Campo obbligatorio" }
            assertTrue(d.isShowing)
            f[i].setText(value)
        }
        // With the backend unreachable the save shows a toast and the dialog stays open for a
        // retry.
        backend.unreachable = true
        salva.performClick()
        waitForToast("Errore salvataggio")
        assertTrue(d.isShowing)
        backend.unreachable = false
        salva.performClick()
        waitForToast("Cliente salvato!")
        // A successful save closes the dialog and reloads the list with the new client.
        waitFor("reload") { !d.isShowing && a.rv().adapter!!.itemCount == 4 }
        // Field 6 is stored as "telefono".
        assertEquals("3330000000", backend.clienti(PIVA)[3]["telefono"])
        assertEquals(listOf("Neri Anna"), a.search("neri"))

        a.rowClick("Rossi", R.id.btnModifica)
        val e = latest<AlertDialog>()
        val g = e.window!!.decorView.all(EditText::class.java)
        assertEquals("Mario", g[0].text.toString())
        g[0].setText("Marco")
        e.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The edit is saved to the first client's "Nome".
        waitFor("saved") { backend.clienti(PIVA)[0]["Nome"] == "Marco" }
        waitFor("reload") { a.search("Rossi") == listOf("Rossi Marco") }
    }

    @Test
    fun historyShowsBookingsOrNone() {
        val a = start()
        a.rowClick("Rossi", R.id.btnStorico)
        val d = latest<android.app.AlertDialog>()
        // Each history entry shows date and time, resource and services.
        waitFor("history") { "Data: 15/01/2025 09:00:00\nRisorsa: Anna\nServizi: Taglio" in d.texts() }
        a.rowClick("Bianchi", R.id.btnStorico)
        val e = latest<android.app.AlertDialog>()
        // A client with no bookings gets the empty-history message.
        waitFor("empty history") { "Nessuna prenotazione trovata." in e.texts() }
    }

    @Test
    fun inviteAndCredentials() {
        val a = start()
        a.rowClick("Rossi", R.id.btnInvita)
        // The invite starts an activity whose data URI carries the phone and a text ending in the
        // booking page for this piva.
        val uri = shadowOf(a).nextStartedActivity.data!!
        assertEquals("whatsapp", uri.scheme)
        assertEquals("3331234567", uri.getQueryParameter("phone"))
        assertTrue(uri.getQueryParameter("text")!!.endsWith("page-listing-large.php?piva=$PIVA&prenotazione=1"))
        a.rowClick("Verdi", R.id.btnInvita)
        // A client without a phone gets a toast instead.
        waitForToast("Nessun numero di telefono per questo cliente")
        a.rowClick("Rossi", R.id.btnCredenziali)
        // The credentials toast names the client's e-mail.
        waitForToast("Invia credenziali a mario.rossi@example.com")
    }
}
