package it.garritro.prenotofacile

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {

    @Test
    fun creaAccountOpensTheBrowser() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.click(R.id.tvCreaAccount)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.booking-portal.example/request/richiedi.php", intent.dataString)
    }
}
