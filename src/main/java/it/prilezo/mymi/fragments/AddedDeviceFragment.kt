package it.prilezo.mymi.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import j.b.c.j_2
import j.l.b.m_2
import it.prilezo.mymi.R

/**
 * A simple [m_2] subclass.
 */
class AddedDeviceFragment : m_2() {

    override fun X() {
        super.X()
    }

    override fun V(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_added_device, container, false)

        view.findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            // Pops every screen above main while keeping main itself, ending the add-device flow.
            NavHostFragment.findNavController(this).popBackStack(R.id.mainFragment, false)
        }

        // Update the action bar with an empty text.
        with((k() as j_2?)?.u()) {
            this?.n("")
        }

        return view
    }
}
