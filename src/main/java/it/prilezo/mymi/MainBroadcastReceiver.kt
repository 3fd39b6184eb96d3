/*
 * Maps each incoming broadcast action to an EventBus post, or on boot to a start of
 * ForegroundService; any action not listed is ignored. The receiver keeps no state, so each
 * broadcast is handled on its own.
 */
package it.prilezo.mymi

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

import androidx.core.content.ContextCompat

import app.events.AlarmEvent
import app.events.ConnectedEvent
import app.events.MessageEvent

import it.prilezo.mymi.services.ForegroundService

import org.greenrobot.eventbus.EventBus

/**
 * Turns the alarm broadcasts and the system's Bluetooth, location and boot broadcasts into events
 * for the foreground service.
 */
class MainBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        when (val action = intent.action) {

            // alarm phases scheduled by AlarmManagerHelper
            "2", "3", "4", "5", "6" -> {
                // The phase number is parsed back from the action, so action "4" posts
                // AlarmEvent(null, 4). Phase 1 is not among the matched actions.
                EventBus.getDefault().post(AlarmEvent(null, action.toInt()))
            }

            BluetoothDevice.ACTION_ACL_CONNECTED -> {
                // When the intent has no device extra, the event carries null.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                EventBus.getDefault().post(ConnectedEvent(device))
            }

            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // ERROR as the default means a broadcast without the extra matches neither branch
                // and posts nothing.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    // disconnect every device
                    BluetoothAdapter.STATE_OFF -> {
                        EventBus.getDefault().post(MessageEvent(2))
                    }
                    // refresh and reconnect the saved devices
                    BluetoothAdapter.STATE_ON -> {
                        EventBus.getDefault().post(MessageEvent(3))
                        EventBus.getDefault().post(ConnectedEvent(null))
                    }
                }
            }

            BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
            LocationManager.PROVIDERS_CHANGED_ACTION,
            NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED -> {
                EventBus.getDefault().post(MessageEvent(3))
            }

            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                // ContextCompat uses startForegroundService from API 26 and startService before
                // it. The same start serves the standard boot action and the two vendor quick-boot
                // actions.
                ContextCompat.startForegroundService(context, Intent(context, ForegroundService::class.java))
            }
        }
    }
}
