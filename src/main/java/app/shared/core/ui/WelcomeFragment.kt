/*
 * Inflates the tutorial's first page and makes its button ask the hosting TutorialActivity to go
 * on to the next page.
 */
package app.shared.core.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import it.prilezo.mymi.R
import it.prilezo.mymi.activities.TutorialActivity

/**
 * The tutorial's first page.
 */
class WelcomeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_welcome, container, false)

        // The nullable cast makes a click that arrives after the fragment is detached do nothing.
        rootView.findViewById<Button>(R.id.welcomeButton)
            .setOnClickListener {
                (activity as TutorialActivity?)?.advanceToNextPage()
            }

        return rootView
    }
}
