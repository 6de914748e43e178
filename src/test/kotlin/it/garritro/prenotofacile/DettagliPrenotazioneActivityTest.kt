/*
 * Drives the booking details screen against the backend data and the local POS and RT servers.
 * Each test opens the screen with intent extras, acts through its buttons and dialogs, and then
 * checks the text on screen and the booking as the backend stores it. The tests cover the header
 * and total, note, adding a service, changing a price, moving, repeating, cash and card
 * collection, a failed print, a refused payment and cancelling.
 */
package it.garritro.prenotofacile

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DettagliPrenotazioneActivityTest : AppTest() {

    /** The booking as MainActivity.showBookingDetails hands it on, with its rows loaded. */
    private fun start(stato: String = "prenotato", ore: String = "09:00:00", ris: String = "Anna"): DettagliPrenotazioneActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), DettagliPrenotazioneActivity::class.java)
            .putExtra("piva", PIVA).putExtra("idlav", 1).putExtra("nome_cliente", "Mario Rossi")
            .putExtra("data_cons", "2025-01-15").putExtra("ore_cons", ore).putExtra("risorsa_nome", ris)
            .putExtra("nota", "Prima visita").putExtra("stato", stato).putExtra("telefono", "3331234567")
        val a = Robolectric.buildActivity(DettagliPrenotazioneActivity::class.java, intent).setup().get()
        // The screen only counts as started once getDettagli has answered and the rows are shown.
        waitFor("rows") { rows(a).childCount > 0 }
        return a
    }

    private fun rows(a: DettagliPrenotazioneActivity) = a.findViewById<LinearLayout>(R.id.llServiziContainer)

    /**
     * Compares ids as text, since the backend maps may hold the number as another type.
     */
    private fun booking(id: Int = 1) = backend.prenotazioni(PIVA).first { "${it["id"]}" == "$id" }

    @Suppress("UNCHECKED_CAST")
    private fun righe() = booking()["righe"] as List<MutableMap<String, Any?>>

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The printer and POS error dialogs are platform AlertDialogs; for an appcompat dialog this
     * gives null.
     */
    private fun platformTitle() = (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.let { shadowOf(it).title?.toString() }

    /** btnIncassa, then "Contanti" (0) or "Carta" (1) in the payment method dialog. */
    private fun DettagliPrenotazioneActivity.incassa(which: Int) {
        click(R.id.btnIncassa)
        // Picks the item in the payment method list as a user tap would.
        dialog().listView.performItemClick(null, which, which.toLong())
    }

    @Test
    fun showsTheBookingItsRowsAndTotal() {
        val a = start()
        // The "HH:mm:ss" extra shows as "09:00".
        assertEquals("Mario Rossi\n2025-01-15 ore 09:00\nAnna", a.text(R.id.tvIntestazione))
        assertEquals("Prima visita", a.text(R.id.etNota))
        assertEquals(1, rows(a).childCount)
        assertEquals("Taglio  x 1.0  € 25.00 = € 25.00", (rows(a).getChildAt(0) as android.widget.TextView).text.toString())
        assertEquals("TOTALE: € 25.00", a.text(R.id.tvRiepilogo))
        assertEquals("INCASSA", a.text(R.id.btnIncassa))
    }

    @Test
    fun savesTheNote() {
        val a = start()
        a.findViewById<EditText>(R.id.etNota).setText("Porta il cane")
        a.click(R.id.btnSalvaNota)
        waitForToast("Nota salvata")
        assertEquals("Porta il cane", booking()["nota"])
    }

    @Test
    fun addsAnActiveServiceAndRefusesAnOtherName() {
        val a = start()
        // Reads the private servizi by reflection until the active services have arrived; before
        // then every name is refused.
        waitFor("services") {
            (DettagliPrenotazioneActivity::class.java.getDeclaredField("servizi").apply { isAccessible = true }.get(a) as List<*>).isNotEmpty()
        }
        a.click(R.id.btnAggiungiServizio)
        dialog().findViewById<AutoCompleteTextView>(R.id.actvServizio)!!.setText("Piega")
        dialog().findViewById<EditText>(R.id.etQuantita)!!.setText("2")
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor("reload") { rows(a).childCount == 2 }
        assertEquals("TOTALE: € 50.00", a.text(R.id.tvRiepilogo))
        val r = righe()[1]
        // The new row has an upper-case cod_art, price 12.5, importo 12.5 × 2 = 25 and the
        // booking's time.
        assertEquals(listOf("PIEGA", "Piega", 2, 12.5, 25.0, "09:00"),
            listOf(r["cod_art"], r["descrizione"], r["qta"], r["prezzo"], r["importo"], r["ore"]))

        // "Colore" is stored but not active, so it is no valid choice either.
        a.click(R.id.btnAggiungiServizio)
        dialog().findViewById<AutoCompleteTextView>(R.id.actvServizio)!!.setText("Colore")
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitForToast("Seleziona un servizio valido")
        assertEquals(2, righe().size)
    }

    @Test
    fun changingARowPriceStoresPriceTimesQuantity() {
        // Quantity 3, so "12,50" gives importo 37.5 and a total of 37.50.
        righe()[0]["qta"] = 3
        val a = start()
        rows(a).getChildAt(0).performClick()
        dialog().window!!.decorView.all(EditText::class.java).first().setText("12,50")
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor("reload") { a.text(R.id.tvRiepilogo) == "TOTALE: € 37.50" }
        assertEquals(12.5, righe()[0]["prezzo"])
        assertEquals(37.5, righe()[0]["importo"])
    }

    @Test
    fun movesTheBookingToTheChosenTimeAndResource() {
        booking().putAll(mapOf("ore" to "10:30:00", "risorsa" to "Giulia", "id_risorsa" to 3))
        val a = start(ore = "10:30:00", ris = "Giulia")
        a.click(R.id.btnSposta)
        val d = dialog()
        val ora = d.findViewById<Spinner>(R.id.spinOraSposta)!!
        val ris = d.findViewById<Spinner>(R.id.spinRisorsaSposta)!!
        waitFor("spinners") { ris.adapter?.count == 3 }
        // The spinners start on the booking's current time and resource.
        assertEquals(listOf("10:30", "Giulia"), listOf(ora.selectedItem, ris.selectedItem))
        // The time at position 4 is stored as "10:00:00", and resource position 1 gives id 2.
        ora.setSelection(4)
        ris.setSelection(1)
        d.getButton(BUTTON_POSITIVE).performClick()
        // A successful move closes the screen.
        waitFor("finish") { a.isFinishing }
        val b = booking()
        assertEquals(listOf("2025-01-15", "10:00:00", "Marco", 2), listOf(b["data_cons"], b["ore"], b["risorsa"], b["id_risorsa"]))
    }

    @Test
    fun repeatsTheBooking() {
        val a = start()
        a.click(R.id.btnRipeti)
        dialog().findViewById<EditText>(R.id.etGiorni)!!.setText("7")
        dialog().findViewById<EditText>(R.id.etRipetizioni)!!.setText("2")
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor("finish") { a.isFinishing }
        // Every 7 days, 2 repetitions: two new bookings on the 22nd and the 29th.
        assertEquals(listOf("2025-01-15", "2025-01-22", "2025-01-29"), backend.prenotazioni(PIVA).map { it["data_cons"] })
    }

    @Test
    fun failedMoveOrRepeatIsToldAndTheScreenStays() {
        val a = start()
        a.click(R.id.btnSposta)
        waitFor("spinners") { dialog().findViewById<Spinner>(R.id.spinRisorsaSposta)!!.adapter?.count == 3 }
        backend.unreachable = true
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitForToast("Errore connessione")
        a.click(R.id.btnRipeti)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // The second toast is counted separately, since its text is the same as the first.
        waitFor("second error") { ShadowToast.shownToastCount() == 2 && ShadowToast.getTextOfLatestToast() == "Errore connessione" }
        // A failed move or repeat keeps the screen open.
        assertFalse(a.isFinishing)
    }

    @Test
    fun cashCollectionPrintsTheReceiptFirst() {
        // rt_ip carries host and port in one string.
        prefs.edit().putString("rt_ip", "127.0.0.1:${Stubs.rt.port()}").putString("rt_protocollo", "XonXoff").commit()
        val before = Stubs.rt.receipts().size
        val a = start()
        a.incassa(0)
        waitFor("collected") { a.text(R.id.btnIncassa) == "INCASSATO" && Stubs.rt.receipts().size > before }
        assertTrue(ShadowToast.showedToast("Stampa scontrino inviata al RT Fiscale LAN"))
        val r = Stubs.rt.receipts().last()
        // The receipt has one line with upper-case description, quantity and price, a total of
        // 2500 cents, and the payment method.
        assertEquals(listOf(listOf("TAGLIO 1 x 25.00"), 2500L, "contanti"), listOf(r.lines, r.totalCents, r.payment))
        val b = booking()
        assertEquals(listOf("incassato", "contanti", "1"), listOf(b["stato"], b["metodo_pagamento"], b["emetti_scontrino"]))
    }

    @Test
    fun failedPrintCollectsNothing() {
        // The port comes from a socket that is closed again, so the print connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        // rt_protocollo is unset, so the XonXoff default applies.
        prefs.edit().putString("rt_ip", "127.0.0.1:$closed").commit()
        val a = start()
        a.incassa(0)
        waitFor("printer error") { platformTitle() == "Errore Stampante RT" }
        assertEquals("INCASSA", a.text(R.id.btnIncassa))
        assertEquals("prenotato", booking()["stato"])
    }

    @Test
    fun cardCollectionGoesThroughThePos() {
        prefs.edit().putString("pos_ip", "127.0.0.1").putString("pos_porta", "${Stubs.pos.port()}")
            .putString("pos_tml", "TERM0001").putString("pos_id_cassa", "7").commit()
        val before = Stubs.pos.payments().size
        val a = start()
        a.incassa(1)
        waitFor("collected") { a.text(R.id.btnIncassa) == "INCASSATO" }
        // The terminal is asked for the total in cents: 25.00 gives 2500.
        assertEquals(listOf(2500L), Stubs.pos.payments().drop(before))
        val b = booking()
        assertEquals(listOf("incassato", "carta", "1"), listOf(b["stato"], b["metodo_pagamento"], b["emetti_scontrino"]))
    }

    @Test
    fun refusedPosPaymentOffersRetryAndCollectsNothing() {
        // A zero total; the test expects the terminal payment to fail, no payment to be recorded
        // and the booking to stay uncollected.
        righe()[0]["importo"] = 0.0
        prefs.edit().putString("pos_ip", "127.0.0.1").putString("pos_porta", "${Stubs.pos.port()}").commit()
        val before = Stubs.pos.payments().size
        val a = start()
        a.incassa(1)
        waitFor("POS error") { platformTitle() == "Errore POS" }
        val err = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Riprova", err.getButton(BUTTON_POSITIVE).text.toString())
        assertEquals("INCASSA", a.text(R.id.btnIncassa))
        assertEquals("prenotato", booking()["stato"])
        assertEquals(before, Stubs.pos.payments().size)
        err.getButton(BUTTON_POSITIVE).performClick()
        // "Riprova" shows the payment method dialog again, with its two choices.
        waitFor("payment method asked again") { ShadowDialog.getLatestDialog() is AlertDialog }
        assertEquals(2, dialog().listView.adapter.count)
    }

    @Test
    fun cancelsACollection() {
        booking()["stato"] = "incassato"
        val a = start("incassato")
        assertEquals("INCASSATO", a.text(R.id.btnIncassa))
        a.click(R.id.btnIncassa)
        waitFor("cancelled") { a.text(R.id.btnIncassa) == "INCASSA" }
        // The tint is back to the uncollected colour.
        assertEquals(Color.parseColor("#FF9800"), a.findViewById<View>(R.id.btnIncassa).backgroundTintList!!.defaultColor)
        assertEquals("prenotato", booking()["stato"])
    }
}
