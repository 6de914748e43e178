package it.garritro.prenotofacile

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {
    private val today = LocalDate.now()
    /** The live seed booking: Mario Rossi, Taglio, Anna, 09:00, 2 slots; tests move it to the day they need. */
    private val seed get() = backend.prenotazioni(PIVA)[0]

    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("piva", PIVA)).setup().also { c ->
            val a = c.get()
            // formClienti is private, so it is read by reflection.
            val form = MainActivity::class.java.getDeclaredField("formClienti").apply { isAccessible = true }
            // 16 rows are the quarter-hour slots from 09:00 to 12:45: 09:00 plus 15 steps of 15
            // minutes.
            waitFor("calendar and form data") { a.grid.childCount == 16 && (form.get(a) as List<*>).isNotEmpty() }
        }


    private val MainActivity.grid get() = findViewById<LinearLayout>(R.id.llGridRows)
    private fun MainActivity.cell(row: Int, col: Int) = (grid.getChildAt(row) as ViewGroup).getChildAt(col) as ViewGroup
    /**
     * Null when the cell holds no booking; label() then gives an empty string.
     */
    private fun MainActivity.booking(row: Int, col: Int) = cell(row, col).getChildAt(0) as TextView?
    private fun MainActivity.label(row: Int, col: Int) = booking(row, col)?.text?.toString() ?: ""
    private fun MainActivity.heads() = findViewById<View>(R.id.llResourceHeaders).all(TextView::class.java)
    /**
     * Works only on views whose background is a ColorDrawable; anything else throws
     * ClassCastException.
     */
    private fun View.color() = (background as ColorDrawable).color
    private fun LocalDate.shown() = format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    /** Opens the new-booking dialog, fills it, saves; gives the prefilled time and resource. */
    private fun MainActivity.book(serv: String, cli: String = "", cogn: String = "", nome: String = ""): List<String> {
        // The EditTexts come in layout order: service, client, surname, name, phone. setText(…,
        // false) on the two AutoCompleteTextViews sets the text without filtering, so no drop-down
        // opens.
        val d = dialog<AlertDialog> { click(R.id.fabAdd) }
        val e = d.window!!.decorView.all(EditText::class.java)
        (e[0] as AutoCompleteTextView).setText(serv, false)
        (e[1] as AutoCompleteTextView).setText(cli, false)
        e[2].setText(cogn); e[3].setText(nome); e[4].setText("3330000000")
        // Read before saving, the spinners show the time and resource the dialog prefilled, from
        // the tapped cell or its own default.
        val prefill = d.window!!.decorView.all(Spinner::class.java).map { it.selectedItem.toString() }
        d.getButton(BUTTON_POSITIVE).performClick()
        return prefill
    }

    @Test
    fun dayCalendarDrawsResourcesTimesAndBookings() {
        val c = start(); val a = c.get()
        // The seed booking is not on today yet, so the first load is expected to report an empty
        // day.
        waitForToast("Nessuna prenotazione")
        assertEquals(listOf("Anna", "Marco", "Giulia"), a.heads().map { it.text.toString() })
        assertEquals(listOf("#1976D2", "#388E3C", "#D32F2F").map(Color::parseColor), a.heads().map { it.color() })
        val times = a.findViewById<View>(R.id.llTimeColumn).all(TextView::class.java).map { it.text.toString() }
        assertEquals(listOf("09:00", "09:15", "12:45"), listOf(times[0], times[1], times.last()))
        // One cell per resource in each row.
        assertEquals(3, (a.grid.getChildAt(0) as ViewGroup).childCount)

        seed["data_cons"] = today.toString()
        c.pause().resume()
        waitFor("booking drawn") { a.label(0, 0).startsWith("Mario Rossi\nTaglio") }
        // The booking has 2 slots, so rows 0 and 1 of Anna's column carry the same label; row 2
        // and Marco's column stay empty.
        assertEquals(a.label(0, 0), a.label(1, 0))
        assertEquals("", a.label(2, 0) + a.label(0, 1))
        assertEquals(Color.parseColor("#a8d8ea"), a.booking(1, 0)!!.color())

        seed["stato"] = "incassato"
        c.pause().resume()
        // Changing stato to incassato must turn the same booking grey after a reload.
        waitFor("collected booking grey") { a.booking(0, 0)?.color() == Color.parseColor("#D3D3D3") }
    }

    @Test
    fun pickingADayInTheStripOrThePickerLoadsIt() {
        seed["data_cons"] = today.plusDays(1).toString()
        val a = start().get()
        assertEquals("", a.label(0, 0))
        // The assertions below show that adapter position 16 of the day strip holds tomorrow.
        a.findViewById<RecyclerView>(R.id.rvDays).findViewHolderForAdapterPosition(16)!!.itemView.performClick()
        waitFor("tomorrow loaded") { a.label(0, 0).startsWith("Mario Rossi") }
        assertEquals(today.plusDays(1).shown(), a.text(R.id.tvSelectedDateHeader))

        seed["data_cons"] = "2025-01-15"
        val picker = dialog<DatePickerDialog> { a.click(R.id.tvSelectedDateHeader) }
        // updateDate takes a 0-based month, so (2025, 0, 15) is 15 January, the date just written
        // into the seed.
        picker.updateDate(2025, 0, 15)
        picker.getButton(BUTTON_POSITIVE).performClick()
        waitFor("picked day loaded") { a.text(R.id.tvSelectedDateHeader) == "15/01/2025" && a.label(1, 0).startsWith("Mario Rossi") }
    }

    @Test
    fun weeklyViewShowsSevenDaysWithDateRowOverResources() {
        seed["data_cons"] = today.plusDays(1).toString()
        val a = start().get()
        a.click(R.id.btnViewMode)
        waitForToast("Vista Settimanale")
        // 21 columns are 7 days times 3 resources.
        waitFor("week drawn") { (a.grid.getChildAt(0) as ViewGroup).childCount == 21 }
        val rows = (a.findViewById<ViewGroup>(R.id.llResourceHeaders).getChildAt(0) as ViewGroup)
        val dates = (rows.getChildAt(0) as ViewGroup).all(TextView::class.java).map { it.text.toString() }
        // Only the last two characters are compared, i.e. the zero-padded day of month of today
        // and the next six days.
        assertEquals((0L..6L).map { "%02d".format(today.plusDays(it).dayOfMonth) }, dates.map { it.takeLast(2) })
        val res = (rows.getChildAt(1) as ViewGroup).all(TextView::class.java).map { it.text.toString() }
        assertEquals(List(7) { listOf("Anna", "Marco", "Giulia") }.flatten(), res)
        assertEquals("", a.label(0, 0))
        // Column 3 is the first resource of the second day (3 resources per day), which is where
        // tomorrow's Anna booking must show.
        assertTrue(a.label(1, 3).startsWith("Mario Rossi"))
    }

    @Test
    fun resourceFilterShowsOnlyThatColumn() {
        seed["data_cons"] = today.toString()
        val a = start().get()
        fun filter(i: Int) {
            // The assertions below show that list item 0 restores all resources and items 1 and 2
            // are Anna and Marco, in header order.
            dialog<AlertDialog> { a.onOptionsItemSelected(RoboMenuItem(R.id.action_filter)) }.listView.performItemClick(null, i, i.toLong())
        }
        filter(2)
        waitFor("Marco only") { a.heads().map { it.text.toString() } == listOf("Marco") }
        assertEquals(1, (a.grid.getChildAt(0) as ViewGroup).childCount)
        // Only Marco's column is left, so the seed booking, which belongs to Anna, is not drawn.
        assertEquals("", a.label(0, 0))
        filter(1)
        waitFor("Anna only") { a.label(0, 0).startsWith("Mario Rossi") }
        filter(0)
        waitFor("all resources") { a.heads().size == 3 }
    }

    @Test
    fun newBookingForAnExistingAndANewClientShowsAfterReload() {
        val a = start().get()
        a.cell(2, 1).performClick()
        // Tapping row 2 of column 1 prefills 09:30 (09:00 plus two quarter hours) and Marco.
        assertEquals(listOf("09:30", "Marco"), a.book("Taglio", "Rossi Mario"))
        waitFor("booking drawn") { a.label(3, 1).startsWith("Mario Rossi\nTaglio") }
        // The new booking takes 2 slots, so rows 2 and 3 (09:30 and 09:45) carry the same label.
        assertEquals(a.label(3, 1), a.label(2, 1))
        val b = backend.prenotazioni(PIVA).last()
        // The stored time has seconds appended, and cliente is the id of the existing client
        // picked by name.
        assertEquals("$today 09:30:00 2 Marco 1", listOf("data_cons", "ore", "nunita", "risorsa", "cliente").joinToString(" ") { "${b[it]}" })

        // With an empty client field, the surname and name create a new client; the returned
        // prefill is the first slot and first resource.
        assertEquals(listOf("09:00", "Anna"), a.book("Piega", "", "Neri", "Paolo"))
        waitFor("new client's booking drawn") { a.label(0, 0).startsWith("Paolo Neri\nPiega") }
        val cl = backend.clienti(PIVA).last()
        // The backend keeps Nome and Cognome as separate fields, so the test checks both along
        // with the phone.
        assertEquals("Paolo Neri 3330000000", "${cl["Nome"]} ${cl["Cognome"]} ${cl["telefono"]}")
    }

    @Test
    fun newBookingNeedsAKnownServiceAndNewClientData() {
        val a = start().get()
        // Tinta is not one of the offered services, so the dialog refuses it.
        a.book("Tinta", "Rossi Mario")
        waitForToast("Seleziona un servizio valido")
        a.book("Piega")
        waitForToast("Inserisci i dati del cliente")
        // From here the stub closes every connection unanswered. The last booking must fail, and
        // with the two refusals above only the seed booking remains.
        backend.unreachable = true
        a.book("Taglio", "Rossi Mario")
        waitForToast("Errore salvataggio")
        assertEquals(1, backend.prenotazioni(PIVA).size)
    }

    @Test
    fun blockTimeRangeAddsNonDisponibleAndRefusesABadEnd() {
        val a = start().get()
        fun block(vararg sel: Int) {
            val d = dialog<AlertDialog> { a.click(R.id.btnBlockTime) }
            // The spinners are zipped with sel in order: start time, end time, resource.
            d.window!!.decorView.all(Spinner::class.java).zip(sel.toList()).forEach { (s, i) -> s.setSelection(i) }
            d.getButton(BUTTON_POSITIVE).performClick()
        }
        // Start and end at the same index give an end that is not after the start, so the block is
        // refused.
        block(2, 2, 0)
        waitForToast("L'ora di fine deve essere successiva a quella di inizio")
        assertEquals(1, backend.prenotazioni(PIVA).size)

        block(1, 3, 2)
        // Starting at 09:15 with 3 slots, the block covers rows 1 to 3 of Giulia's column, leaving
        // row 0 empty.
        waitFor("block drawn") { a.label(3, 2).startsWith("Non Disponibile") }
        assertEquals("", a.label(0, 2))
        assertEquals(Color.parseColor("#A9A9A9"), a.booking(1, 2)!!.color())
        val b = backend.prenotazioni(PIVA).last()
        assertEquals("$today 09:15:00 3 Giulia", listOf("data_cons", "ore", "nunita", "risorsa").joinToString(" ") { "${b[it]}" })
    }

    @Test
    fun longPressDeletesTheBooking() {
        seed["data_cons"] = today.toString()
        val a = start().get()
        // The long press opens a confirmation; only its positive button deletes.
        dialog<AlertDialog> { a.booking(0, 0)!!.performLongClick() }.getButton(BUTTON_POSITIVE).performClick()
        waitFor("booking gone") { a.label(0, 0) == "" }
        // The seed was the only booking, so the list must now be empty.
        assertTrue(backend.prenotazioni(PIVA).isEmpty())
    }

    @Test
    fun whatsAppRemindersListTheDayAndOpenTheLink() {
        val c = start(); val a = c.get()
        a.click(R.id.btnWhatsApp)
        // Before the seed is moved to today there is nobody to remind, so only a toast appears.
        waitForToast("Nessuna prenotazione da avvisare oggi")

        seed["data_cons"] = today.toString()
        c.pause().resume()
        waitFor("booking drawn") { a.label(0, 0).isNotEmpty() }
        val v = dialog<AlertDialog> { a.click(R.id.btnWhatsApp) }.window!!.decorView
        // Each entry shows name and surname, the time without seconds and the phone.
        assertTrue(v.all(TextView::class.java).any { it.text.toString() == "Mario Rossi\nOre: 09:00\n3331234567" })
        v.all(Button::class.java).single { it.text == "Invia" }.performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        val msg = "Ciao Mario, ti ricordiamo il tuo appuntamento per il $today alle ore 09:00."
        // The message is percent-encoded into the text parameter, and the date appears in
        // LocalDate's ISO form.
        assertEquals("https://api.whatsapp.com/send?phone=3331234567&text=${Uri.encode(msg)}", i.dataString)
    }

    @Test
    fun drawerOpensScreensWithThePivaAndTheAdminSite() {
        val a = start().get()
        val menu = a.findViewById<NavigationView>(R.id.nav_view).menu
        // Each drawer item must start its screen and pass the piva on.
        mapOf(R.id.nav_clienti to ClientiActivity::class.java, R.id.nav_cassa to CassaActivity::class.java,
            R.id.nav_impostazioni to ImpostazioniActivity::class.java).forEach { (id, cls) ->
            menu.performIdentifierAction(id, 0)
            val i = shadowOf(a).nextStartedActivity
            assertEquals(cls.name, i.component!!.className)
            assertEquals(PIVA, i.getStringExtra("piva"))
        }
        // The administration item opens a browser view of a fixed page instead of an activity.
        menu.performIdentifierAction(R.id.nav_amministrazione, 0)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://www.booking-portal.example/portal/Amministrazione/page-user-login.php", i.dataString)
    }
}
