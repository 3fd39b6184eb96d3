/*
 * Shows a QR code for an invite to a device, reading the device and the invite from the fragment's
 * arguments. When the invite already carries a code, it is encoded locally into a 512×512 bitmap.
 * Otherwise the user is synced first and a QR code is requested from the server, with the response
 * handed to QrCodeCallback. A failed sync goes through navigateToNoConnection, which the
 * navigationDone flag limits to one navigation per fragment instance.
 */
package it.prilezo.mymi.fragments

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import it.prilezo.mymi.R
import app.ui.helpers.QrCodeCallback
import app.ui.helpers.QrCodeRequest
import app.repo.Invite
import app.repo.MyMiDevice
import app.repo.UserStore
import app.api.ApiClient

class GenerateQRCodeFragment: Fragment() {
    /**
     * Set once the fragment has navigated to the no-connection screen, so later calls to
     * navigateToNoConnection do nothing.
     */
    private var navigationDone = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_generate_qrcode, container, false)

        // Both arguments are required; a missing or differently typed value fails its cast and
        // view creation throws.
        val dev: MyMiDevice = requireArguments().get("EXTRA_MYMI_DEVICE") as MyMiDevice
        val invite: Invite = arguments?.get("EXTRA_INVITE") as Invite

        val textView = view.findViewById<AppCompatTextView>(R.id.invitePeopleDescription)
        textView.text = getString(R.string.invite_people_description, invite.personName ?: "")

        // A blank code means the server must issue one; the request only runs after UserStore.sync
        // reports success, and QrCodeRequest hands the fragment, device and view to the callback.
        if (invite.inviteCode.isBlank()) {
            UserStore.sync() { success ->
                if (success) {
                    ApiClient.service
                        .generateQRCode(dev.id ?: -1, UserStore.user.id ?: "")
                        .enqueue(
                            QrCodeCallback(
                                QrCodeRequest(this, dev, view),
                            )
                        )
                } else {
                    // Error code 3 travels under ERROR_STRING, the key NoConnectionFragment reads
                    // and renders as three dots.
                    GenerateQRCodeFragment.navigateToNoConnection(
                        this,
                        dev,
                        3
                    )
                }
            }
        } else {
            // With a code already present there is nothing to wait for, so the spinner is swapped
            // for the image straight away.
            view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            view.findViewById<ImageView>(R.id.qrCodeImageView).visibility = View.VISIBLE

            val code = invite.inviteCode
            if (!code.isBlank()) {
                val imageView = view.findViewById<ImageView>(R.id.qrCodeImageView)

                val bitMatrix = MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null)
                // Dimensions are read from the returned matrix rather than taken from WIDTH and
                // HEIGHT.
                val width = bitMatrix.width
                val height = bitMatrix.height
                val pixels = IntArray(width * height)
                // Set modules are drawn white, the rest stays transparent
                for (y in 0 until height) {
                    // Row-major index: with width 512, module (x=5, y=2) lands at 2*512+5 = 1029.
                    val offset = y * width
                    for (x in 0 until width) {
                        pixels[offset + x] = if (bitMatrix[x, y]) Color.WHITE else Color.TRANSPARENT
                    }
                }
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                    it.setPixels(pixels, 0, WIDTH, 0, 0, width, height)
                }
                imageView.setImageBitmap(bitmap)
            }
        }

        // navigation Bar
        activity?.window?.navigationBarColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Requested size of the QR bitmap in pixels.
         */
        private val WIDTH = 512
        private val HEIGHT = 512

        @JvmStatic fun navigateToNoConnection(fragment: GenerateQRCodeFragment, device: MyMiDevice, errorCode: Int) {
            if (!fragment.navigationDone) {
                fragment.navigationDone = true
                fragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                // Drops the last entry of the device's associatedPeople before leaving, so the
                // list must not be empty here.
                device.associatedPeople.removeAt(device.associatedPeople.size - 1)
                val bundle = bundleOf(
                    "ERROR_STRING" to errorCode,
                )
                fragment.findNavController().navigate(R.id.noConnectionFragmentBackAction, bundle)
            }
        }
    }
}
