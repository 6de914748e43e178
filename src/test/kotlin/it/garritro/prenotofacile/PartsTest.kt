package it.garritro.prenotofacile

import android.widget.TextView
import android.widget.FrameLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class PartsTest : AppTest() {

    @Test
    fun bookingAdapterShowsBookingsWithResourceLabel() {
        // The adapter's second line takes its resource label from this prefs key.
        prefs.edit().putString("nome_risorsa_label", "Operatore").commit()
        val b = Lavorazione(1, "2025-01-15", "09:00:00", 2, "Anna", "TAGLIO", "Taglio", "Mario", "Rossi", "333", "", "prenotato")
        var clicked: Lavorazione? = null
        val adapter = BookingAdapter(emptyList()) { clicked = it }
        adapter.updateData(listOf(b))
        // The FrameLayout only supplies a parent for inflation; the holder is bound by hand and
        // never attached.
        val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.bindViewHolder(holder, 0)
        assertEquals(1, adapter.itemCount)
        assertEquals("Mario Rossi", holder.itemView.findViewById<TextView>(android.R.id.text1).text.toString())
        assertEquals("Operatore: Anna - Stato: prenotato", holder.itemView.findViewById<TextView>(android.R.id.text2).text.toString())
        holder.itemView.performClick()
        assertEquals(b, clicked)
    }

    @Test
    fun stampaXonXoffPrintsReceiptOnRtPrinter() {
        val rt = Stubs.rt
        val before = rt.receipts().size
        val righe = listOf(
            DettLav(1, 1, "TAGLIO", "Taglio \"uomo\" e barba lunga", 2.0, 12.5, 25.0, 22, null),
            DettLav(2, 1, "OMAGGIO", "Omaggio", 1.0, 0.0, 0.0, 22, null),
            DettLav(3, 1, "PIEGA", null, null, 8.0, 8.0, 22, null))
        // runBlocking is needed because stampaXonXoff is a suspend function; the address is host
        // and port in one string.
        assertTrue(runBlocking { stampaXonXoff("127.0.0.1:${rt.port()}", righe, "contanti") })
        waitFor("receipt") { rt.receipts().size > before }
        val r = rt.receipts().last()
        // The first description is upper-cased, loses its quote marks and is cut to 16 characters.
        // The zero-price line prints nothing, and the line without description or quantity prints
        // as REPARTO with quantity 1.
        assertEquals(listOf("TAGLIO UOMO E BA 2 x 12.50", "REPARTO 1 x 8.00"), r.lines)
        // 25.00 plus 8.00 gives 33.00, which is 3300 cents.
        assertEquals(3300L, r.totalCents)
        assertEquals("contanti", r.payment)
    }

    @Test
    fun posProtocol17ApprovesPositiveAmountsOnly() {
        val pos = Stubs.pos
        // 16.90 reaches the terminal as 1690 cents.
        assertTrue(runBlocking { posProtocol17Payment("127.0.0.1", pos.port(), 16.90, "TML1", "7") })
        assertEquals(1690L, pos.payments().last())
        val count = pos.payments().size
        // A zero amount is refused before anything reaches the terminal, so its count stays the
        // same.
        assertFalse(runBlocking { posProtocol17Payment("127.0.0.1", pos.port(), 0.0, "TML1", "7") })
        assertEquals(count, pos.payments().size)
    }
}
