/*
 * Collects the user's email under the privacy policy text and enables the accept button only for a
 * valid address. Accepting writes the email, a device description and the locale language into
 * UserStore.user and syncs without waiting. It then either moves TutorialActivity to its next page
 * or navigates back. The newsletter checkbox mirrors UserStore.user.newsletter and syncs on each
 * user toggle. When an email is already stored, the entry form is hidden.
 */
package it.prilezo.mymi.fragments

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import it.prilezo.mymi.R
import it.prilezo.mymi.activities.MainActivity
import it.prilezo.mymi.activities.TutorialActivity
import app.repo.UserStore
import java.util.Locale

class PrivacyPolicyFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_privacy_policy, container, false)

        // navigation Bar
        activity?.window?.navigationBarColor = ContextCompat.getColor(requireContext(), R.color.colorAccent)
        // Panning keeps the focused email field visible above the soft keyboard instead of
        // resizing the layout.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        view.findViewById<EditText>(R.id.editText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                view.findViewById<Button>(R.id.acceptButton).isEnabled = if (view.findViewById<EditText>(R.id.editText).text != null)
                        !TextUtils.isEmpty(view.findViewById<EditText>(R.id.editText).text)
                        && Patterns.EMAIL_ADDRESS.matcher(view.findViewById<EditText>(R.id.editText).text).matches()
                        else
                            false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        view.findViewById<Button>(R.id.acceptButton).setOnClickListener {
            // Send mymi device note
            UserStore.user.email = view.findViewById<EditText>(R.id.editText).text.toString()
            // Six build properties joined by ", ", so the note reads as manufacturer, brand,
            // model, device, product, display in that order.
            UserStore.user.note = arrayOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT, Build.DISPLAY).joinToString(separator = ", ")
            UserStore.user.lang = Locale.getDefault().language
            // A null callback means nothing waits on the sync; navigation below happens
            // immediately.
            UserStore.sync(null)

            if (activity is TutorialActivity)
                (activity as TutorialActivity).advanceToNextPage()
            else
                this.findNavController().navigateUp()
        }

        // Set switch value
        if (UserStore.user.newsletter) {
            view.findViewById<CheckBox>(R.id.switchNewsletter).isChecked = true
        }
        view.findViewById<CheckBox>(R.id.switchNewsletter).setOnCheckedChangeListener { button, isChecked ->
            if (button.isPressed) {
                UserStore.appContext = requireContext()
                UserStore.user.newsletter = isChecked
                UserStore.sync(null)
            }
        }

        // Inter-word justification is applied only on Android 10 (Q) and later; older versions
        // keep the default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            view.findViewById<AppCompatTextView>(R.id.privacyPolicyText).justificationMode = JUSTIFICATION_MODE_INTER_WORD

        // Inside MainActivity the title is hidden; in any other host, such as the tutorial, it
        // stays visible.
        if (activity is MainActivity)
            view.findViewById<AppCompatTextView>(R.id.privacyPolicyTitle).visibility = View.GONE

        // Any stored email hides the entry field, the accept button and the accompanying text.
        if (UserStore.user.email != null) {
            view.findViewById<Button>(R.id.acceptButton).visibility = View.GONE
            view.findViewById<EditText>(R.id.editText).visibility = View.GONE
            view.findViewById<AppCompatTextView>(R.id.appCompatTextView).visibility = View.GONE
        }

        return view
    }

    companion object {
            const val DEFAULT_VALUE = 0
    }
}
