/*
 * Checks the takings screen against the backend data. pickDate sets a January 2025 day through the
 * date picker and waits for the button to show it. One test filters by date range and resource and
 * checks the rows and total; the other checks that an error object from the backend gives a toast
 * and leaves the total untouched.
 */
package it.garritro.prenotofacile

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class CassaActivityTest : AppTest() {

    private fun start(piva: String) =
        Robolectric.buildActivity(CassaActivity::class.java, Intent().putExtra("piva", piva)).setup().get()

    private fun CassaActivity.pickDate(button: Int, day: Int) {
        // Month 0 is January; the wait expects the button text to end in day/01/2025.
        click(button)
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        d.updateDate(2025, 0, day)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("date") { text(button).endsWith("$day/01/2025") }
    }

    @Test
    fun collectedTakingsPerServiceAndTotal() {
        // Marks the first booking as collected so it counts as takings.
        backend.prenotazioni(PIVA)[0]["stato"] = "incassato"
        val a = start(PIVA)
        val spin = a.findViewById<Spinner>(R.id.spinRisorsa)
        waitFor("first load") { a.text(R.id.tvTotaleCassa) == "TOTALE INCASSO: € 0.00" }
        // The resource filter starts with "Tutti", then the resources in backend order.
        assertEquals(listOf("Tutti", "Anna", "Marco", "Giulia"), (0 until spin.count).map { spin.getItemAtPosition(it) })

        a.pickDate(R.id.btnDal, 14)
        a.pickDate(R.id.btnAl, 16)
        // Position 1 is the first resource after "Tutti".
        spin.setSelection(1)
        a.click(R.id.btnCerca)
        waitFor("takings") { a.text(R.id.tvTotaleCassa) == "TOTALE INCASSO: € 25.00" }
        val rows = a.findViewById<LinearLayout>(R.id.llCassaContainer)
        assertEquals(2, rows.childCount) // one row and its divider
        assertEquals("- Taglio\n  Qta: 1.0  |  Incasso: € 25.00", (rows.getChildAt(0) as TextView).text.toString())

        spin.setSelection(2)
        a.click(R.id.btnCerca)
        // Another resource has no takings in the range, so the rows are cleared and the total
        // drops to 0.00.
        waitFor("other resource") { a.text(R.id.tvTotaleCassa) == "TOTALE INCASSO: € 0.00" && rows.childCount == 0 }
    }

    @Test
    fun answerThatIsNoArrayShowsNoTakings() {
        // for an unknown account the backend answers get_cassa_api with an error object
        val a = start("99999999999")
        waitForToast("Nessun incasso")
        // The label without "INCASSO" shows the total line was never rewritten.
        assertEquals("TOTALE: € 0.00", a.text(R.id.tvTotaleCassa))
    }
}
