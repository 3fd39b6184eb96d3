/*
 * Shows the terms of service both inside the tutorial and from the main screen. Its button
 * advances the tutorial, and the button is hidden when EXTRA_IN_TUTORIAL is explicitly false.
 * Under MainActivity the title is hidden and another subtitle is shown.
 */
package it.prilezo.mymi.fragments

import android.graphics.text.LineBreaker
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import it.prilezo.mymi.R
import it.prilezo.mymi.activities.MainActivity
import it.prilezo.mymi.activities.TutorialActivity

class TermsOfServiceFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_terms_of_service, container, false)

        // The button hands control to the host tutorial's advanceToNextPage.
        rootView.findViewById<Button>(R.id.button)
            .setOnClickListener {
                (activity as TutorialActivity?)?.advanceToNextPage()
            }
        // Missing arguments, or a missing key, count as being inside the tutorial, because the key
        // defaults to true and null is not equal to false.
        if (arguments?.getBoolean("EXTRA_IN_TUTORIAL", true) == false) {
            rootView.findViewById<Button>(R.id.button).visibility = View.GONE
        }

        // Text justification exists only from API 26 on, so older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rootView.findViewById<TextView>(R.id.tosFull).justificationMode =
                LineBreaker.JUSTIFICATION_MODE_INTER_WORD
        }
        // We're in home screen
        if (activity is MainActivity) {
            // Hide title & show other subtitle
            rootView.findViewById<AppCompatTextView>(R.id.tos_title).visibility = View.GONE
            rootView.findViewById<AppCompatTextView>(R.id.tosSubtitle)
                .setText(R.string.tos_subtitle_2)
        }

        // The accent colour is used here, unlike the other screens, which set colorPrimary.
        activity?.window?.navigationBarColor = ContextCompat.getColor(requireContext(), R.color.colorAccent)
        return rootView
    }
}
