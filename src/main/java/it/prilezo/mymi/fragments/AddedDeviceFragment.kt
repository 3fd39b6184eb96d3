/*
 * Final screen of the add-device flow: it clears the action bar title and offers a button that
 * returns to the main screen.
 */
package it.prilezo.mymi.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import it.prilezo.mymi.R

/**
 * A simple [Fragment] subclass.
 */
class AddedDeviceFragment : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_added_device, container, false)

        view.findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            // Passing false keeps mainFragment on the back stack and pops only the screens above
            // it.
            NavHostFragment.findNavController(this).popBackStack(R.id.mainFragment, false)
        }

        // Update the action bar with an empty text.
        with((activity as AppCompatActivity?)?.supportActionBar) {
            // The safe call skips this when there is no activity or no support action bar.
            this?.title = ""
        }

        return view
    }
}
