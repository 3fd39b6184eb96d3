package it.prilezo.mymi.fragments

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.repo.MyMiDevice
import app.repo.UserStore
import app.events.DeviceChangeDataEvent
import it.prilezo.mymi.R

import org.greenrobot.eventbus.EventBus

class AddChildFragment : Fragment() {

    lateinit var deviceAddress: String
    lateinit var device: MyMiDevice
    lateinit var nameEditText: EditText
    var returnToMain = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_child, container, false)

        // Throws if the fragment was opened without an "EXTRA_DEVICE_ADDRESS" argument; the caller
        // must always supply one.
        deviceAddress = arguments?.getString("EXTRA_DEVICE_ADDRESS")!!

        // Throws if the address is no longer in UserStore, so the device must be stored before
        // this screen is shown.
        device = UserStore.findDeviceByAddress(deviceAddress)!!

        // Init.
        nameEditText = view.findViewById(R.id.nameEditText)
        view.findViewById<ImageView>(R.id.maleFab)
            .setOnClickListener { submitName(this, 'm', nameEditText.text.toString()) }
        view.findViewById<ImageView>(R.id.femaleFab)
            .setOnClickListener { submitName(this, 'f', nameEditText.text.toString()) }

        // If there is a name already, we return to main instead of going to addedDevice.
        // submitName will check this.
        if (device.name.isNullOrBlank().not()) {
            nameEditText.setText(device.name)
            // A device that already has a name is being edited rather than added, so submitting
            // pops back to main instead of going to the added-device screen.
            returnToMain = true
        }
        if (device.sex != null) {
            if (device.sex == 'm') {
            } else if (device.sex == 'f') {
            }
        }

        // TODO implement saving child's name whilst not submitted!

        // Pan the window so the focused field stays visible above the keyboard.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Save [name] and [sex] for child, putting them in the [MyMiDevice].
         * If [name] is blank, show a shaking error to user.
         */
        fun submitName(fragment: AddChildFragment, sex: Char, name: String) {
            if (name.isBlank()) {
                fragment.nameEditText.error = fragment.getString(R.string.missing_name)
                fragment.nameEditText.startAnimation(
                    AnimationUtils.loadAnimation(fragment.requireContext(), R.anim.shake)
                )
            } else {
                val imm =
                    fragment.activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    fragment.activity?.currentFocus?.windowToken,
                    0
                )

                with(fragment) {
                    // Names longer than 32 characters are cut down, so the stored name never
                    // exceeds that length.
                    device.name = name.trim().take(32)
                    device.sex = sex

                    // Post the changed device.
                    EventBus.getDefault().post(DeviceChangeDataEvent(device))

                    // Syncs only after the event is posted and the device fields are set, so
                    // listeners and the sync both see the new name and sex.
                    UserStore.sync(null)

                    // Return to main fragment.
                    if (returnToMain) {
                        // Pop the fragment stack back on Main.
                        NavHostFragment.findNavController(fragment).popBackStack(
                            R.id.mainFragment,
                            false
                        )
                        // Stops here so the forward navigation below is never also run after
                        // popping back.
                        return
                    }

                    // Otherwise proceed to next screen.
                    fragment.apply {
                        NavHostFragment.findNavController(this)
                            .navigate(R.id.addedDevice, null)
                    }

                }
            }
        }
    }
}
