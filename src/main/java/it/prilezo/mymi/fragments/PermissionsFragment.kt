/*
 * Takes the user through the permission step of setup. A tap on the button goes straight on when
 * every required permission is already granted, and otherwise asks for them. Once all are granted,
 * onGranted starts the location settings check and the battery optimisation prompt. moveOn then
 * leaves the page after the user answers the prompt, or at once when no prompt is needed. The
 * location check completes on its own, so the page can move on before its answer arrives.
 */
package it.prilezo.mymi.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import app.shared.core.permissions.PermissionsChecker
import app.ui.helpers.ResolutionResultListener
import app.ui.helpers.StartActivityOnClick

import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

import it.prilezo.mymi.R
import it.prilezo.mymi.activities.TutorialActivity

/**
 * Asks for the runtime permissions, then checks the location settings and offers to lift the
 * battery optimisation before moving on.
 */
class PermissionsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_permissions, container, false)

        rootView.findViewById<Button>(R.id.grantPermissionsButton).setOnClickListener {
            if (PermissionsChecker.hasRequiredPermissions(requireContext())) {
                onGranted()
            } else {
                // Uses request code 1, but the result handler below rechecks the permissions
                // rather than this code.
                requestPermissions(PermissionsChecker.requiredPermissions, 1)
            }
        }

        return rootView
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Rechecks the real state, so a partial grant or a denial leaves the page where it is and
        // the button can be tapped again.
        if (PermissionsChecker.hasRequiredPermissions(requireContext())) {
            onGranted()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the battery optimisation screen, whatever the user chose there.
        if (requestCode == 2) {
            moveOn()
        }
    }

    private fun onGranted() {
        val locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val settingsRequest = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()
        // A settings change the system can resolve is shown by the listener with request code 100.
        LocationServices.getSettingsClient(requireActivity()).checkLocationSettings(settingsRequest)
            .addOnCompleteListener(ResolutionResultListener(this))

        val packageName = requireContext().packageName
        val powerManager = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        // Below API 23 there is no battery optimisation, and an app already exempt needs no
        // prompt; both cases go straight on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName"))
            // Yes opens the system request screen with request code 2, the code onActivityResult
            // waits for; No moves on at once.
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.battery_optimization_title)
                .setMessage(R.string.battery_optimization_message)
                .setPositiveButton(R.string.yes, StartActivityOnClick(this, intent, 2))
                .setNegativeButton(R.string.no) { _, _ -> moveOn() }
                .show()
        } else {
            moveOn()
        }
    }

    private fun moveOn() {
        val activity = activity
        // Outside the tutorial the page closes its activity instead. A detached fragment has no
        // activity, so nothing happens.
        if (activity is TutorialActivity) {
            activity.advanceToNextPage()
        } else {
            activity?.finish()
        }
    }
}
