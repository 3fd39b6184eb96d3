/*
 * Shows the alarm warning for one device and lets the user stop the alarms. The scheduled time,
 * the alarm phase and the device address are read from the arguments, and the device is looked up
 * in UserStore. In phase 6, or when the device has no associated people, a static warning is shown
 * without a countdown. A missing device outside phase 6 goes straight back to the main screen.
 * Otherwise a Handler runnable updates the remaining seconds once a second until they reach zero.
 */
package it.prilezo.mymi.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController

import app.events.AlarmEvent
import app.repo.MyMiDevice
import app.repo.UserStore

import it.prilezo.mymi.R

import kotlin.math.max

import org.greenrobot.eventbus.EventBus

class StopAlarmsFragment : Fragment() {

    /**
     * Set from the arguments, where getLong returns 0 for a missing key, so the countdown treats
     * that case as already past.
     */
    var scheduledExecutionTime: Long? = null
    /**
     * Only the values 2 and 6 change behaviour here.
     */
    var alarmsPhase = 0
    var device: MyMiDevice? = null
    lateinit var secondsRemainingTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_stop_alarms, container, false)

        scheduledExecutionTime = requireArguments().getLong("EXTRA_SCHEDULED_EXECUTION_TIME")
        alarmsPhase = requireArguments().getInt("EXTRA_ALARMS_PHASE")
        // A missing address is looked up as an empty string.
        device = UserStore.findDeviceByAddress(requireArguments().getString("EXTRA_MYMI_DEVICE_ADDRESS") ?: "")

        rootView.findViewById<Button>(R.id.stopAlarmsButton).setOnClickListener {
            // The stop request goes out as an event on the default EventBus. The back stack is
            // then popped to the main screen, which itself is kept.
            EventBus.getDefault().post(AlarmEvent(null, 0))
            findNavController().popBackStack(R.id.mainFragment, false)
        }

        secondsRemainingTextView = rootView.findViewById(R.id.secondsRemainingTextView)
        // Runs its posts on the looper of the thread that creates the view.
        val handler = Handler()
        val updateRunnable = object : Runnable {
            override fun run() {
                val executionTimestamp = scheduledExecutionTime
                // A destroyed view needs no more updates.
                if (view == null) return
                try {
                    if (executionTimestamp == null) {
                        val navController = NavHostFragment.findNavController(this@StopAlarmsFragment)
                        navController.popBackStack(R.id.mainFragment, false)
                    } else {
                        // Whole seconds, truncated and clamped at zero. For example, 4500 ms left
                        // shows 4, while 800 ms left gives 0 and shows the sent message.
                        val delay =
                            max((executionTimestamp - System.currentTimeMillis()) / 1000, 0)
                        if (delay <= 0) {
                            // The countdown is over, so nothing is rescheduled.
                            secondsRemainingTextView.text = getString(R.string.alarm_sent)
                            return
                        } else {
                            secondsRemainingTextView.text = getString(R.string.n_seconds, delay)

                            // Both branches set the same subtitle and button text; phase 2 differs
                            // only in showing the all-ok image.
                            if (alarmsPhase == 2) {
                                rootView.findViewById<AppCompatTextView>(R.id.warningSubtitle)
                                    .setText(R.string.lightWarningText)
                                rootView.findViewById<Button>(R.id.stopAlarmsButton)
                                    .setText(R.string.stop_alarns_button_text)
                                rootView.findViewById<ImageView>(R.id.imageView2)
                                    .setImageResource(R.drawable.ic_baby_all_ok)
                            } else {
                                rootView.findViewById<AppCompatTextView>(R.id.warningSubtitle)
                                    .setText(R.string.lightWarningText)
                                rootView.findViewById<Button>(R.id.stopAlarmsButton)
                                    .setText(R.string.stop_alarns_button_text)
                                rootView.findViewById<ImageView>(R.id.imageView2)
                                    .setImageResource(R.drawable.ic_baby_left_on_board)
                            }
                        }
                    }
                } catch (e: java.lang.IllegalStateException) {
                    // getString and findNavController throw this once the fragment is detached, so
                    // the loop stops here.
                    handler.removeCallbacks(this)
                    return
                }

                // Reschedules itself every second until the countdown ends, the view is destroyed or
                // the fragment is detached.
                handler.postDelayed(this, 1000)
            }
        }

        // The static screen is used in phase 6 whatever the device, and otherwise when the device
        // is missing or has nobody associated.
        if (alarmsPhase == 6 || (device == null || (device?.associatedPeople.isNullOrEmpty()))) {
            // In phase 6 a missing device still gets the static warning instead of leaving the
            // screen.
            if (device == null && alarmsPhase != 6) {
                val navController = NavHostFragment.findNavController(this)
                navController.popBackStack(R.id.mainFragment, false)
            } else {
                if (alarmsPhase == 2) {
                    rootView.findViewById<AppCompatTextView>(R.id.warningSubtitle)
                        .setText(R.string.lightWarningText)
                    rootView.findViewById<AppCompatTextView>(R.id.secondsRemainingTextView)
                        .visibility = View.GONE
                    rootView.findViewById<Button>(R.id.stopAlarmsButton)
                        .setText(R.string.stop_alarns_button_text)
                    rootView.findViewById<ImageView>(R.id.imageView2)
                        .setImageResource(R.drawable.ic_baby_all_ok)
                } else {
                    rootView.findViewById<AppCompatTextView>(R.id.warningSubtitle)
                        .setText(R.string.lightWarningText)
                    rootView.findViewById<AppCompatTextView>(R.id.secondsRemainingTextView)
                        .visibility = View.GONE
                    rootView.findViewById<Button>(R.id.stopAlarmsButton)
                        .setText(R.string.stop_alarns_button_text)
                    rootView.findViewById<ImageView>(R.id.imageView2)
                        .setImageResource(R.drawable.ic_baby_left_on_board)
                }
            }
        } else {
            // The first tick runs on the next pass of the looper, after the view has been
            // returned.
            handler.post(updateRunnable)
        }

        activity?.window?.navigationBarColor =
            ContextCompat.getColor(
                requireContext(),
                R.color.colorPrimary
            )
        return rootView
    }
}
