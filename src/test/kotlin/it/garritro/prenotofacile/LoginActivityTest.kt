package it.garritro.prenotofacile

import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {

    /**
     * ricorda defaults to false, so a call without it is a login that asks to forget the stored
     * credentials.
     */
    private fun login(piva: String, password: String, ricorda: Boolean = false) =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.etPartitaIva).setText(piva)
            findViewById<EditText>(R.id.etPassword).setText(password)
            findViewById<CheckBox>(R.id.cbRicordaCredenziali).isChecked = ricorda
            click(R.id.btnEntra)
        }

    @Test
    fun creaAccountOpensTheBrowser() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.click(R.id.tvCreaAccount)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.booking-portal.example/request/richiedi.php", intent.dataString)
    }

    @Test
    fun loginOpensMainWithPivaAndRemembersCredentials() {
        val activity = login(PIVA, "demo", ricorda = true)
        // The next activity starts only after the backend replies. peekNextStartedActivity leaves
        // the intent in place, so nextStartedActivity below can still take it.
        waitFor("MainActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertEquals(PIVA, intent.getStringExtra("piva"))
        assertTrue(activity.isFinishing)

        // A new LoginActivity must come up filled from prefs, with the box still checked.
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(PIVA, next.text(R.id.etPartitaIva))
        assertEquals("demo", next.text(R.id.etPassword))
        assertTrue(next.findViewById<CheckBox>(R.id.cbRicordaCredenziali).isChecked)

        // unchecked, the credentials are forgotten and the other settings stay
        prefs.edit().putString("rt_ip", "10.0.0.5").commit()
        val forget = login(PIVA, "demo")
        waitFor("MainActivity") { shadowOf(forget).peekNextStartedActivity() != null }
        // Forgetting removes only the credential keys; rt_ip must survive.
        assertEquals(listOf(false, false, "10.0.0.5"), listOf(prefs.contains("partitaIva"), prefs.contains("password"), prefs.getString("rt_ip", null)))
    }

    @Test
    fun wrongPasswordAndExpiredAccountAreRefused() {
        val activity = login(PIVA, "sbagliata")
        waitForToast("Credenziali errate o account non trovato")
        assertNull(shadowOf(activity).nextStartedActivity)
        // The second piva is expected to be a seeded account whose password is scaduto and whose
        // expiry date has passed.
        val expired = login("09876543210", "scaduto")
        waitForToast("Account scaduto")
        assertNull(shadowOf(expired).nextStartedActivity)
    }

    @Test
    fun emptyFieldSendsNothing() {
        // The box is checked, yet with an empty password nothing must be stored or sent.
        val activity = login(PIVA, "", ricorda = true)
        // The toast is read at once, without waiting, so it has to be shown synchronously on the
        // click.
        assertEquals("Inserisci Partita Iva e Password", ShadowToast.getTextOfLatestToast())
        // Idling for about half a second gives any network reply time to show a second toast; the
        // count below must stay at one.
        repeat(25) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(activity.findViewById<android.view.View>(R.id.btnEntra).isEnabled && !prefs.contains("ricorda"))
    }
}
