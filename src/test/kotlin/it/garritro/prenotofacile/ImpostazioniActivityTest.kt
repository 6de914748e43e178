/*
 * Drives the settings screen in Robolectric tab by tab and checks what each tab writes to prefs.
 * Each test starts the activity with the piva extra. It then moves the ViewPager2 to a tab through
 * page(), fills that fragment's fields and presses confirm or cancel. The document and POS tabs
 * first go through refusedLicence(), which expects the settings container hidden and a refusal
 * dialog after the activation request. leaveBeforeTheActivationReply() instead destroys the screen
 * while the backend is held, and expects no dialog.
 */
package it.garritro.prenotofacile

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ImpostazioniActivityTest : AppTest() {

    /**
     * Each call builds a new activity, so a second start() in the same test shows whatever the
     * first one saved to prefs.
     */
    private fun start() = Robolectric.buildActivity(ImpostazioniActivity::class.java, Intent().putExtra("piva", PIVA)).setup().get()

    /** Shows tab [tab] and returns the root view of its fragment. */
    private inline fun <reified F> ImpostazioniActivity.page(tab: Int): View {
        // The page's fragment may not exist yet right after the page changes. So the lookup below
        // runs only once waitFor sees an F with a view; requireView() would throw before that.
        findViewById<ViewPager2>(R.id.viewPager).currentItem = tab
        waitFor("tab $tab") { supportFragmentManager.fragments.any { it is F && it.view != null } }
        return supportFragmentManager.fragments.first { it is F }.requireView()
    }

    /**
     * setText replaces the whole content, so padding in the value reaches the fragment as typed.
     */
    private fun View.edit(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    private fun View.text(id: Int) = findViewById<EditText>(id).text.toString()

    @Test
    fun rtFiscaleSavesAndReloadsAnnullaDrops() {
        val a = start()
        var v = a.page<RtFiscaleFragment>(0)
        // The assertion below expects index 1 of the protocol spinner and index 2 of the brand
        // spinner to be stored as their item strings.
        v.findViewById<Spinner>(R.id.spinProtocollo).setSelection(1)
        v.findViewById<Spinner>(R.id.spinMarca).setSelection(2)
        v.edit(R.id.etRtIp, " 10.0.0.5:9100 ")
        v.findViewById<View>(R.id.btnConferma).performClick()
        assertTrue(a.isFinishing)
        // The keys are read in the order protocollo, ip, marca, and the expected list follows that
        // order. The padded address must come back trimmed.
        assertEquals(listOf("Micrelec", "10.0.0.5:9100", "3I"), listOf("rt_protocollo", "rt_ip", "rt_marca").map { prefs.getString(it, null) })

        // A fresh activity must show the stored values, so the fragment has to read prefs when it
        // is created.
        val b = start()
        v = b.page<RtFiscaleFragment>(0)
        assertEquals("Micrelec", v.findViewById<Spinner>(R.id.spinProtocollo).selectedItem)
        assertEquals("3I", v.findViewById<Spinner>(R.id.spinMarca).selectedItem)
        assertEquals("10.0.0.5:9100", v.text(R.id.etRtIp))
        v.edit(R.id.etRtIp, "1.2.3.4")
        // Annulla finishes the screen without writing: the edited address is dropped and the
        // earlier value stays in prefs.
        v.findViewById<View>(R.id.btnAnnulla).performClick()
        assertTrue(b.isFinishing)
        assertEquals("10.0.0.5:9100", prefs.getString("rt_ip", null))
    }

    /** The stand-in refuses the licence: settings stay hidden, the request shows the refusal. */
    private fun ImpostazioniActivity.refusedLicence(v: View) {
        val richiedi = v.findViewById<Button>(R.id.btnRichiediAttivazione)
        // The wait needs both the button's text and its enabled state, so the click below happens
        // only after the licence check has settled.
        waitFor("licence check") { richiedi.text == "RICHIEDI ATTIVAZIONE" && richiedi.isEnabled }
        assertEquals(View.GONE, v.findViewById<View>(R.id.rlSettingsContainer).visibility)
        // a device always has an ANDROID_ID (the installation code sent); Robolectric has none
        android.provider.Settings.Secure.putString(contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3")
        richiedi.performClick()
        waitFor("refusal") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Errore Attivazione: Attivazione non disponibile", "${d.title}: ${d.message}")
    }

    @Test
    fun documentoCommercialeBehindLicenceSavesAdeSettings() {
        val a = start()
        val v = a.page<DocCommercialeFragment>(1)
        a.refusedLicence(v)
        // Even with the licence refused, the fields are still filled and confirm still has to save
        // them.
        v.findViewById<Switch>(R.id.switchModalitaFiscalizzata).isChecked = false
        v.edit(R.id.etUsername, "utente")
        v.edit(R.id.etPassword, "segreta")
        v.edit(R.id.etPin, "1234")
        v.findViewById<RadioButton>(R.id.rbIncaricato).isChecked = true
        v.edit(R.id.etPartitaIva, "09876543210")
        v.findViewById<View>(R.id.btnConferma).performClick()
        // Prefs are read only after the toast appears, because the save is observed through it.
        waitForToast("Impostazioni salvate")
        // The default true makes this fail if nothing was written for the switch.
        assertFalse(prefs.getBoolean("modalita_fiscalizzata", true))
        // Every key carries the ade_ prefix, and the checked radio button is stored as its label,
        // Incaricato.
        assertEquals(listOf("utente", "segreta", "1234", "Incaricato", "09876543210"),
            listOf("username", "password", "pin", "operante_per", "partita_iva").map { prefs.getString("ade_$it", null) })
    }

    /** Leaves the screen right after asking for activation on tab [tab]: no error is shown. */
    private inline fun <reified F> leaveBeforeTheActivationReply(tab: Int) {
        // A controller is kept here, unlike start(), because the test has to pause, stop and
        // destroy the activity itself.
        val c = Robolectric.buildActivity(ImpostazioniActivity::class.java, Intent().putExtra("piva", PIVA)).setup()
        val richiedi = c.get().page<F>(tab).findViewById<Button>(R.id.btnRichiediAttivazione)
        waitFor("licence check") { richiedi.isEnabled }
        android.provider.Settings.Secure.putString(c.get().contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3")
        synchronized(backend) { // the stand-in answers under its lock: no reply until the screen is gone
            richiedi.performClick()
            // The activity is destroyed while the lock is still held. The loop then idles the main
            // looper 25 times with 20 ms pauses, about half a second, so queued callbacks run
            // before the check.
            c.pause().stop().destroy()
            repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        // Null means no alert dialog was shown at all, neither a refusal nor any other error.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun leavingBeforeTheActivationReplyShowsNoError() {
        leaveBeforeTheActivationReply<DocCommercialeFragment>(1)
        // Each call builds its own activity, so the second tab starts clean.
        leaveBeforeTheActivationReply<PosBancarioFragment>(2)
    }

    @Test
    fun posBancarioBehindLicenceSavesPosSettings() {
        val a = start()
        val v = a.page<PosBancarioFragment>(2)
        a.refusedLicence(v)
        v.edit(R.id.etIpPos, "192.168.1.50")
        v.edit(R.id.etPorta, "1234")
        v.edit(R.id.etTml, "TML00001")
        v.edit(R.id.etIdCassa, " 7 ")
        v.findViewById<View>(R.id.btnConferma).performClick()
        // Like the RT tab, confirm on the POS tab closes the screen, and the padded cash-desk id
        // must be stored trimmed.
        assertTrue(a.isFinishing)
        assertEquals(listOf("192.168.1.50", "1234", "TML00001", "7"),
            listOf("ip", "porta", "tml", "id_cassa").map { prefs.getString("pos_$it", null) })
    }
}
