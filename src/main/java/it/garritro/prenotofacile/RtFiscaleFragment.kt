/*
 * Shows a settings screen for the fiscal RT device, with protocol and brand spinners plus an IP
 * field prefilled from the "PrenotoFacilePrefs" shared preferences. Confirm writes the three
 * values back under the same keys and closes the host activity. Cancel closes it without saving.
 */
package it.garritro.prenotofacile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText

/**
 * Fragment for configuring the fiscal RT device.
 */
class RtFiscaleFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_rt_fiscale, container, false)
        // The keys read below must match those written by the confirm handler, or saved choices
        // will not reload.
        val prefs = requireActivity().getSharedPreferences("PrenotoFacilePrefs", Context.MODE_PRIVATE)

        val spinProtocollo = root.findViewById<Spinner>(R.id.spinProtocollo)
        val etRtIp = root.findViewById<TextInputEditText>(R.id.etRtIp)
        val spinMarca = root.findViewById<Spinner>(R.id.spinMarca)
        val btnConferma = root.findViewById<Button>(R.id.btnConferma)
        val btnAnnulla = root.findViewById<Button>(R.id.btnAnnulla)

        // Protocollo spinner
        val protocolloOptions = listOf("XonXoff", "Micrelec")
        spinProtocollo.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, protocolloOptions)

        // Marca RT spinner
        val marcaOptions = listOf("Custom", "Epson", "3I")
        spinMarca.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, marcaOptions)

        // Load saved values
        val savedProtocollo = prefs.getString("rt_protocollo", "XonXoff")
        // A stored value missing from the list makes indexOf return -1, which falls back to index
        // 0. For example, "Micrelec" selects 1, while an unknown string selects "XonXoff".
        val protocolloIndex = protocolloOptions.indexOf(savedProtocollo).takeIf { it >= 0 } ?: 0
        spinProtocollo.setSelection(protocolloIndex)

        // Leaves the field empty when no IP has been saved yet.
        etRtIp.setText(prefs.getString("rt_ip", ""))

        val savedMarca = prefs.getString("rt_marca", "Custom")
        val marcaIndex = marcaOptions.indexOf(savedMarca).takeIf { it >= 0 } ?: 0
        spinMarca.setSelection(marcaIndex)

        btnAnnulla.setOnClickListener {
            requireActivity().finish()
        }

        btnConferma.setOnClickListener {
            // Stores the spinners' displayed labels, so reloading can match them with indexOf.
            // apply() commits asynchronously, so it does not block finish().
            prefs.edit()
                .putString("rt_protocollo", spinProtocollo.selectedItem.toString())
                .putString("rt_ip", etRtIp.text.toString().trim())
                .putString("rt_marca", spinMarca.selectedItem.toString())
                .apply()
            requireActivity().finish()
        }

        return root
    }
}
