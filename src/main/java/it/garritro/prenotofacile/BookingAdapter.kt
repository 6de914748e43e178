/*
 * Shows each Lavorazione as a row of the platform two-line list layout. The first line holds first
 * and last name, and the second holds a configurable resource label, the resource name and the
 * state. Tapping a row passes its item to onItemClick. updateData swaps the whole list and redraws
 * every row.
 */
package it.garritro.prenotofacile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter per visualizzare le prenotazioni in una lista semplice.
 */
class BookingAdapter(
    private var bookings: List<Lavorazione>,
    private val onItemClick: (Lavorazione) -> Unit
) : RecyclerView.Adapter<BookingAdapter.BookingViewHolder>() {

    /**
     * text1 and text2 are the view ids defined by simple_list_item_2.
     */
    class BookingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textNome: TextView = view.findViewById(android.R.id.text1)
        val textInfo: TextView = view.findViewById(android.R.id.text2)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return BookingViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookingViewHolder, position: Int) {
        val booking = bookings[position]
        holder.textNome.text = "${booking.nome} ${booking.cognome}"
        // Preferences are read on every bind. A missing key falls back to "Risorsa", and the elvis
        // also covers a null result.
        val sharedPrefs = holder.itemView.context.getSharedPreferences("PrenotoFacilePrefs", android.content.Context.MODE_PRIVATE)
        val resourceLabel = sharedPrefs.getString("nome_risorsa_label", "Risorsa") ?: "Risorsa"
        holder.textInfo.text = "$resourceLabel: ${booking.nome_risorsa} - Stato: ${booking.stato}"
        // The listener is set again on each bind, so a recycled row reports its current booking.
        holder.itemView.setOnClickListener { onItemClick(booking) }
    }

    override fun getItemCount() = bookings.size

    fun updateData(newBookings: List<Lavorazione>) {
        this.bookings = newBookings
        // This redraws all rows without diffing.
        notifyDataSetChanged()
    }
}
