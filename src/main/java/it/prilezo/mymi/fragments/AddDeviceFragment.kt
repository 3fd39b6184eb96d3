/*
 * Shows the first step of adding a cushion: an image that cycles through three drawables once a
 * second while the view exists, and a button that moves on to the next step. A java.util.Timer
 * does the cycling on its own thread, keeps the count in the image view's tag and hands each
 * chosen drawable to the UI thread, and onDestroyView cancels that timer.
 */
package it.prilezo.mymi.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import androidx.fragment.app.Fragment

import java.util.Timer
import java.util.TimerTask

import app.ui.helpers.ImageResourceRunnable
import it.prilezo.mymi.R

/**
 * A simple [Fragment] subclass.
 */
class AddDeviceFragment : Fragment() {
    private lateinit var timer: Timer

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_add_device, container, false)
        // This timer fires every second until the view is destroyed, and each tick looks the image
        // view up again.
        timer = Timer("imageSwitcher", false)
        // Starts after a one-second delay and repeats every second; the Timer was created as a
        // non-daemon thread, so only the cancel in onDestroyView stops it.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Switch image.
                val imageView: ImageView = view.findViewById(R.id.imageView)
                val images = listOf(
                    R.drawable.ic_cushion,
                    R.drawable.ic_cushion_hand,
                    R.drawable.ic_cushion_hand_sparkles,
                )
                // The tag counts the switches done so far.
                if (imageView.tag == null) {
                    imageView.tag = 0
                }
                // The index is the tag plus one modulo three: tag 0 picks ic_cushion_hand, tag 1
                // picks ic_cushion_hand_sparkles, and tag 2 wraps to ic_cushion.
                val image = images[((imageView.tag as Int) + 1) % images.size]
                imageView.tag = (imageView.tag as Int) + 1
                this@AddDeviceFragment.activity?.runOnUiThread(ImageResourceRunnable(imageView, image))
            }
        }, 1_000, 1_000)

        view.findViewById<FloatingActionButton>(R.id.next).setOnClickListener {
            NavHostFragment.findNavController(this)
                .navigate(
                    R.id.addDevicePart2,
                    null
                )
        }

        return view
    }

    companion object {
        private val startIndex = 0
    }

    override fun onDestroyView() {
        super.onDestroyView()
        timer.cancel()
    }
}
