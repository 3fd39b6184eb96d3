/*
 * Asks for the name of a person to invite to a cushion and passes it on to the invite code screen.
 * The device arrives as a serializable argument. Submitting, through the keyboard's send action or
 * the continue button, validates the name, records an invite on the device, closes the keyboard
 * and navigates with the device and a new invite in the bundle.
 */
package it.prilezo.mymi.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment

import app.repo.Invite
import app.repo.MyMiDevice
import it.prilezo.mymi.R

import androidx.fragment.app.Fragment

class AddPersonNameFragment : Fragment() {

    lateinit var editText: EditText
    lateinit var device: MyMiDevice

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment.
        val v = inflater.inflate(R.layout.fragment_add_person_name, container, false)
        // requireArguments throws if the fragment was opened without arguments, and the cast fails
        // if the device entry is missing.
        device = this.requireArguments().getSerializable("EXTRA_MYMI_DEVICE") as MyMiDevice
        // Pan the window so the focused field stays visible above the keyboard.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        editText = v.findViewById(R.id.editText)
        // Only the send action is consumed; returning false for other actions leaves the editor's
        // default handling in place.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                submitName()
                true
            } else {
                false
            }
        }
        v.findViewById<Button>(R.id.continueButton)
            .setOnClickListener {
                submitName()
            }

        return v
    }

    fun submitName() {
        val name: String = editText.text.toString()

        // Error handling.
        if (name.isBlank()) {
            editText.error = getString(R.string.missing_name)
            editText.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.shake))
        } else {
            // The name is stored as typed, without trimming, and this Invite is a separate
            // instance from the one put in the bundle below.
            device.associatedPeople.add(Invite("", name))

            // Close keyboard and navigate to Generate Invite Code fragment.
            val imm =
                activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                activity?.currentFocus?.windowToken,
                0
            )
            with(Invite("", name)) {
                // The device passed on already includes the new entry in associatedPeople.
                val bundle = bundleOf(
                    "EXTRA_MYMI_DEVICE" to device,
                    "EXTRA_INVITE" to this,
                )
                NavHostFragment.findNavController(this@AddPersonNameFragment)
                    .navigate(R.id.goToGenerateQRCodeFragment, bundle)
            }
        }
    }
}
