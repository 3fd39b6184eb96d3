/*
 * Lets the user pick how to add a cushion: set up a new one through the add-device flow, or scan a
 * QR code to join an existing one. Each button navigates with a null bundle, so the target screens
 * receive no arguments from here.
 */
package it.prilezo.mymi.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.NavHostFragment

import androidx.fragment.app.Fragment
import it.prilezo.mymi.R

/**
 * A simple [Fragment] subclass.
 */
class ChooseAddMethodFragment : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates and wires click listeners; nothing is restored from savedInstanceState.
        val view = inflater.inflate(R.layout.fragment_choose_add_method, container, false)

        // Set up a new cushion.
        view.findViewById<Button>(R.id.newCushion)
            .setOnClickListener {
                NavHostFragment.findNavController(this)
                    .navigate(R.id.addDeviceFragment, null)
            }
        // Scan a QR code to join someone else's cushion.
        view.findViewById<Button>(R.id.someoneElseCushion)
            .setOnClickListener {
                NavHostFragment.findNavController(this)
                    .navigate(R.id.scanQRCodeFragment, null)
            }

        return view
    }
}
