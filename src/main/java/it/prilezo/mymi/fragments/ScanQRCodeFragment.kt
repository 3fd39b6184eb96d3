/*
 * Scans a QR code with the camera and sends its text to the API as an invite id, together with the
 * stored user's id, to associate a device. When a code is decoded, the scanner is swapped for a
 * progress bar while the request runs. A response with a body adds the device to the user's list,
 * saves the store and opens the success screen with that device. A missing body or a network
 * failure brings the scanner back and shows a toast. Camera permission is requested when the view
 * is created, and a denial leaves the screen.
 */
package it.prilezo.mymi.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController

import app.api.ApiClient
import app.repo.MyMiDevice
import app.repo.UserStore

import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import it.prilezo.mymi.R

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScanQRCodeFragment : Fragment() {

    /**
     * Assigned in onCreateView, which the fragment lifecycle runs before onResume and onPause use
     * it.
     */
    lateinit var barcodeView: DecoratedBarcodeView
    lateinit var progressBar: ProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_scan_qrcode, container, false)

        progressBar = rootView.findViewById(R.id.progressBar)

        barcodeView = rootView.findViewById(R.id.barcodeView)
        // The Intent is never started: it only carries scanner settings for initializeFromIntent,
        // here scan type 1, no beep and an empty prompt.
        val intent = Intent()
        intent.putExtra("SCAN_TYPE", 1)
        intent.putExtra("BEEP_ENABLED", false)
        intent.putExtra("PROMPT_MESSAGE", "")
        barcodeView.initializeFromIntent(intent)
        // Continuous decoding calls barcodeResult for each code it reads, not just the first one.
        barcodeView.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                barcodeView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                // A user with a null id sends an empty string as the phone number.
                ApiClient.service.associateInvite(
                    inviteId = result.text,
                    phoneNumber = UserStore.user.id ?: ""
                ).enqueue(object : Callback<MyMiDevice> {
                    override fun onResponse(call: Call<MyMiDevice>, response: Response<MyMiDevice>) {
                        // A response without a body, such as an error status, is sent to onFailure
                        // with a bare RuntimeException, so it gets the same scanner reset and
                        // toast as a network error.
                        response.body()?.let { fetchedDevice ->
                            UserStore.user.associated_devices.add(fetchedDevice)
                            // Saving and navigating are skipped if the fragment has already been
                            // detached, but the device is still added in memory.
                            context?.let {
                                UserStore.save()
                            }
                            val bundle = bundleOf(
                                "EXTRA_MYMI_DEVICE" to fetchedDevice
                            )
                            // Navigation only runs while the fragment is still attached to its
                            // activity.
                            if (isAdded) findNavController().navigate(
                                R.id.successScanQRCodeFragment,
                                bundle
                            )
                        } ?: onFailure(call, RuntimeException())
                    }

                    override fun onFailure(call: Call<MyMiDevice>, t: Throwable) {
                        // The spinner gives way to the scanner again, so another code can be scanned.
                        progressBar.visibility = View.GONE
                        barcodeView.visibility = View.VISIBLE
                        // Every failure shows the no-connection message, including a reply that
                        // came back without a body.
                        context?.let {
                            Toast.makeText(it, R.string.no_internet_connection, Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                })
            }

            override fun possibleResultPoints(list: MutableList<ResultPoint>) {}
        })

        activity?.window?.navigationBarColor =
            ContextCompat.getColor(requireContext(), R.color.colorPrimary)

        // Request code 1 must match the case handled in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }

        return rootView
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                // An empty result, from an interrupted request, leaves the screen as it is; only
                // an explicit denial navigates up.
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    val navController = NavHostFragment.findNavController(this)
                    navController.navigateUp()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The camera preview runs only while the fragment is resumed.
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }
}
