/*
 * Shows a no-connection warning with a button that opens the system wireless settings. Its
 * subtitle carries as many dots as the ERROR_STRING argument, so 3 gives three dots.
 */
package it.prilezo.mymi.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import it.prilezo.mymi.R

class NoConnectionFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_no_connection, container, false)

        // ERROR_STRING is required and must be an Int; without it the cast fails.
        val errorCode = arguments?.get("ERROR_STRING") as Int

        view.findViewById<Button>(R.id.goToSettings).setOnClickListener {
            // Opens the platform's wireless settings screen outside the app.
            val intent = Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
            startActivity(intent)
        }

        // The error code is shown as a number of dots
        view.findViewById<AppCompatTextView>(R.id.warningSubtitle).text =
            getString(R.string.turn_on_internet, ".".repeat(errorCode))

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
