/*
 * Second step of adding a cushion: it cycles a two-image hint, opens the system Bluetooth settings
 * on request, and waits for a HandshakeEvent from the EventBus. The event stores the device
 * address and triggers navigation to AddChildFragment with that address, and onResume calls the
 * same navigation, so an address received while the fragment was not resumed is still acted on.
 * EventBus registration spans onCreate to onDestroy, while the image timer spans only the view's
 * lifetime.
 */
package it.prilezo.mymi.fragments

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import app.events.HandshakeEvent
import app.ui.helpers.ImageResourceUpdater
import it.prilezo.mymi.R

import androidx.fragment.app.Fragment

import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * A simple [Fragment] subclass.
 */
class AddDevicePart2Fragment : Fragment() {
    var deviceAddress: String? = null
    private lateinit var timer: Timer

    companion object {
        private val startIndex = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_add_device_part2, container, false)

        view.findViewById<FloatingActionButton>(R.id.goToBluetoothSettings)
            .setOnClickListener {
                val intent = Intent()
                // Opens the system Bluetooth settings screen as a separate activity; when the user
                // comes back, onResume runs again.
                intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
                startActivity(intent)
            }

        timer = Timer("imageSwitcher", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                val imageView = view.findViewById<ImageView>(R.id.imageView)
                val images = listOf(
                    R.drawable.ic_cushion_hand,
                    R.drawable.ic_cushion_hand_sparkles,
                )
                // The tag counts the switches done so far.
                if (imageView.tag == null) {
                    imageView.tag = 0
                }
                // With two images the index alternates: tag 0 gives ic_cushion_hand_sparkles, tag
                // 1 gives ic_cushion_hand, and so on.
                val image = images[((imageView.tag as Int) + 1) % images.size]
                imageView.tag = (imageView.tag as Int) + 1
                this@AddDevicePart2Fragment.activity?.runOnUiThread(ImageResourceUpdater(imageView, image))
            }
        }, 1_000, 1_000)

        return view
    }

    /**
     * Unregistering in this callback pairs with registering in onCreate, so handshake events stop
     * arriving once this callback has run.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Stop receiving events.
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        timer.cancel()
    }

    override fun onResume() {
        super.onResume()
        navigateToAddChild()
    }

    /**
     * Navigate to [AddChildFragment] once a device address is known.
     */
    fun navigateToAddChild() {
        // Does nothing until a handshake has set deviceAddress; the bundle key matches the one
        // AddChildFragment reads, and the navigation is posted to the UI thread because the event
        // handler may run on the posting thread.
        deviceAddress?.let { deviceAddress ->
            val bundle =
                Bundle(1).apply {
                    putString(
                        "EXTRA_DEVICE_ADDRESS",
                        deviceAddress
                    )
                }
            activity?.runOnUiThread {
                NavHostFragment.findNavController(this@AddDevicePart2Fragment)
                    .navigate(R.id.addChildFragment, bundle)
            }
        }
    }

    /**
     * Without a thread mode, EventBus calls this on whichever thread posted the event.
     */
    @Subscribe
    fun onHandshakeEvent(handshakeEvent: HandshakeEvent) {
        // Keeps the address so a later onResume call can still navigate if this navigation attempt
        // does not take effect.
        deviceAddress = handshakeEvent.bluetoothDevice.address
        navigateToAddChild()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }
}
