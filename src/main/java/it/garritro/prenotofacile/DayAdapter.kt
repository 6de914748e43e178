/*
 * Shows a list of days as clickable items, with one of them highlighted. The selected position
 * starts at the day matching a yyyy-MM-dd string, or today if none is given. Each click moves that
 * position and rebinds the affected rows so they show the selected state. The click also passes
 * the chosen Date to the callback.
 */
package it.garritro.prenotofacile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DayAdapter(
    private val days: List<Date>,
    private val initialSelectedDateStr: String?,
    private val onDaySelected: (Date) -> Unit
) : RecyclerView.Adapter<DayAdapter.DayViewHolder>() {

    // Cerca la posizione della data selezionata per lo stato iniziale
    private var selectedPos: Int = run {
        val targetDate = initialSelectedDateStr ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Dates are compared as yyyy-MM-dd strings, so the time of day is ignored. If no day
        // matches, position 0 is used.
        days.indexOfFirst { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it) == targetDate }.takeIf { it >= 0 } ?: 0
    }

    inner class DayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDayName: TextView = itemView.findViewById(R.id.tvDayName)
        val tvDayNumber: TextView = itemView.findViewById(R.id.tvDayNumber)

        init {
            itemView.setOnClickListener {
                val oldPos = selectedPos
                selectedPos = adapterPosition
                // Rebinding both the old and the new row leaves only the clicked day marked as
                // selected.
                notifyItemChanged(oldPos)
                notifyItemChanged(selectedPos)
                onDaySelected(days[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_day, parent, false)
        return DayViewHolder(view)
    }

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        val date = days[position]
        val nameFormat = SimpleDateFormat("EEE", Locale.ITALIAN)
        val numFormat = SimpleDateFormat("dd", Locale.getDefault())

        // Day names are Italian abbreviations in upper case.
        holder.tvDayName.text = nameFormat.format(date).uppercase(Locale.getDefault())
        holder.tvDayNumber.text = numFormat.format(date)

        holder.itemView.isSelected = (position == selectedPos)
    }

    override fun getItemCount(): Int = days.size

    /**
     * Throws when days is empty, because selectedPos then stays 0.
     */
    val selectedDate: Date get() = days[selectedPos]
}
