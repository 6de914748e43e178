/*
 * Shared Robolectric base for the screen tests. Stubs starts the local backend, POS terminal and
 * RT printer servers once per JVM, and AppTest resets the backend data before every test. The
 * screens' coroutines resume on the main looper while the servers answer on other threads, so
 * waitFor alternates idling the looper with short sleeps until a condition holds.
 */
package it.garritro.prenotofacile

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.BackendStub
import stubs.PosTerminalStub
import stubs.RtPrinterStub

/** The stand-ins, started once per run; NetworkClient is pointed at the backend before its first use. */
object Stubs {
    val backend: BackendStub by lazy {
        // Setting the property inside the lazy block makes the first touch of backend, which
        // resetData does before every test, precede NetworkClient's first use.
        BackendStub.start().also { System.setProperty("prenotofacile.baseUrl", it.baseUrl()) }
    }
    val pos: PosTerminalStub by lazy { PosTerminalStub.start() }
    val rt: RtPrinterStub by lazy { RtPrinterStub.start() }
}

const val PIVA = "01234567890"

/** Starts screens against the stand-ins with fresh data, and idles the main looper until the UI changes. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val backend get() = Stubs.backend
    /**
     * The same preferences file the activities open, so values written here reach the screens.
     */
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("PrenotoFacilePrefs", Context.MODE_PRIVATE)

    @Before
    fun resetData() {
        backend.reset()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // At most 500 rounds of idle and 20 ms sleep, about ten seconds, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun waitForToast(text: String) = waitFor("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    /** Runs [open] and gives the dialog that it shows. */
    fun <T : Dialog> dialog(open: () -> Unit): T {
        // Compared against the dialog shown before, so a dialog left open earlier is not taken for
        // the new one.
        val before = ShadowDialog.getLatestDialog()
        open()
        waitFor("dialog") { ShadowDialog.getLatestDialog().let { it != null && it != before && it.isShowing } }
        @Suppress("UNCHECKED_CAST")
        return ShadowDialog.getLatestDialog() as T
    }

    /** The view and its descendants of class [c], in layout order. */
    fun <T : View> View.all(c: Class<T>): List<T> = listOfNotNull(if (c.isInstance(this)) c.cast(this) else null) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(c) } } ?: emptyList())

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
