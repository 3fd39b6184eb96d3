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
 * The tutorial page shown only on Huawei phones: it tells the user to let the app run in the
 * background.
 */
class HuaweiHelpFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view itself.
        val rootView = inflater.inflate(R.layout.fragment_huawei_help, container, false)

        // With no activity the click does nothing; a host other than TutorialActivity throws
        // ClassCastException.
        rootView.findViewById<Button>(R.id.huaweiHelpButton)
            .setOnClickListener {
                (activity as TutorialActivity?)?.advanceToNextPage()
            }

        return rootView
    }
}
