/*
 * Schedules wake-up alarms for numbered phases and cancels them all on stop, while telling the
 * registered StateListeners when the chain starts and ends. listenersActive makes onStop fire only
 * after a scheduleAlarm, and only once per start.
 */
package app.image.callback

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock

import it.prilezo.mymi.MainBroadcastReceiver

/**
 * Schedules the alarm chain's phases as broadcasts to MainBroadcastReceiver, the action being the
 * phase number and the request code 1.
 */
class AlarmManagerHelper(val context: Context) {

    val systemAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    var wakeLock: PowerManager.WakeLock? = null
    val listeners = arrayListOf<StateListener>()
    var listenersActive = false

    /**
     * The same phase always gives an equal PendingIntent (same component, action and request
     * code). So rescheduling a phase replaces its pending alarm, and cancelAlarms can match it
     * with a freshly built one.
     */
    private fun phaseIntent(phase: Int): PendingIntent {
        val intent = Intent(context, MainBroadcastReceiver::class.java)
        intent.action = phase.toString()
        return PendingIntent.getBroadcast(context, 1, intent, 0)
    }

    fun scheduleAlarm(phase: Int, seconds: Int) {
        // Multiplying by 1000L keeps the sum in Long. For example, 30 seconds fires 30000 ms after
        // now on the boot clock, which changes to the wall-clock time don't move.
        val triggerAt = SystemClock.elapsedRealtime() + seconds * 1000L
        // The alarm must fire on time and wake the device, even in doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            systemAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAt, phaseIntent(phase))
        } else {
            systemAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, phaseIntent(phase))
        }

        listeners.forEach {
            it.onStart()
        }
        listenersActive = true
    }

    fun cancelAlarms() {
        listOf(1, 2, 3, 4, 5, 6).forEach {
            systemAlarmManager.cancel(phaseIntent(it))
        }
    }

    fun stop() {
        cancelAlarms()

        val lock = wakeLock
        if (lock != null && lock.isHeld) {
            lock.release()
        }

        if (listenersActive) {
            listeners.forEach {
                it.onStop()
            }
            listenersActive = false
        }
    }
}
