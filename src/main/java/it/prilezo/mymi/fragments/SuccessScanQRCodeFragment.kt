/*
 * Confirms that a device was associated: the device passed by the scan screen under
 * EXTRA_MYMI_DEVICE gives its name to the subtitle, and the button pops the back stack to the main
 * screen.
 */
package it.prilezo.mymi.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import app.repo.MyMiDevice

import com.google.android.material.floatingactionbutton.FloatingActionButton

import it.prilezo.mymi.R

class SuccessScanQRCodeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_success_scan_qrcode, container, false)

        rootView.findViewById<FloatingActionButton>(R.id.nextButton)
            .setOnClickListener {
                findNavController().popBackStack(R.id.mainFragment, false)
            }

        // Both the cast and the non-null name assertion throw if the argument or the name is
        // missing.
        val device = requireArguments()["EXTRA_MYMI_DEVICE"] as MyMiDevice
        val subtitle: TextView = rootView.findViewById(R.id.subtitle)
        subtitle.text = getString(R.string.well_done_subtitle, device.name!!)

        return rootView
    }
}
