/*
 * A foreground service that keeps GATT connections to the saved devices whose names match a
 * configured pattern, shows their state in a persistent status notification, and runs a
 * step-by-step alarm when a device is dropped while presence is reported. Everything is driven by
 * EventBus events: ConnectedEvent opens connections, MessageEvent and DeleteDeviceEvent close
 * them, and HandshakeEvent and AlarmEvent start, advance or stop the alarm. connectedDevices and
 * gattConnections change together, so each callback in the list has its BluetoothGatt in the map.
 * Each alarm phase shows a notification and passes the next phase number to
 * myMiAlarmManager.scheduleAlarm.
 */
package it.prilezo.mymi.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.content.ContextCompat

import app.api.ApiClient
import app.events.AlarmEvent
import app.events.ConnectedEvent
import app.events.DeleteDeviceEvent
import app.events.DeviceChangeDataEvent
import app.events.HandshakeEvent
import app.events.MessageEvent
import app.image.NotificationHelper
import app.bluetooth.DeviceGattCallback
import app.image.callback.AlarmManagerHelper
import app.location.DeviceLocationListener
import app.repo.MyMiDevice
import app.repo.MyMiLocation
import app.repo.UserStore

import com.google.firebase.crashlytics.FirebaseCrashlytics

import it.prilezo.mymi.MainBroadcastReceiver
import it.prilezo.mymi.R

import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("WeakerAccess")
class ForegroundService : Service() {

    /**
     * Device the alarm is about. It is set by any AlarmEvent that carries a device, and cleared by
     * phase 0 or when phase 3 or 4 finds presence gone.
     */
    var currentDevice: MyMiDevice? = null
    /**
     * Holds the eventType of the last AlarmEvent handled, stored before the phase runs.
     */
    var alarmPhase: Int = 0
    /**
     * Set to the acquire time plus the 200000 ms wake-lock timeout in phase 1, and reset to null
     * whenever the alarm stops.
     */
    var wakeLockDeadline: Long? = null
    /**
     * Keyed by the callback passed to connectGatt. Entries are added only in onConnectedEvent,
     * together with connectedDevices.
     */
    private val gattConnections = linkedMapOf<BluetoothGattCallback, BluetoothGatt>()
    private val binder = LocalBinder()
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * A callback is added as soon as connectGatt is called, before any link exists, so readers
     * check device.connected.
     */
    private val connectedDevices = arrayListOf<DeviceGattCallback>()
    private lateinit var notificationHelper: NotificationHelper
    private lateinit var myMiAlarmManager: AlarmManagerHelper
    private lateinit var locationManager: LocationManager

    /**
     * Last title passed to buildNotification. A call with the same title builds nothing.
     */
    private var lastNotificationTitle = ""

    /**
     * The title is one entry per connected device, lower-cased and joined with ", ". For example,
     * a device named "Anna" with presence gives "anna " followed by the baby_is_on_board text, and
     * a device with no name uses your_child. A missing or disabled adapter replaces the title with
     * the Bluetooth-off text unless overrideBluetoothOn is true. The returned notification is not
     * used here.
     */
    @SuppressLint("DefaultLocale") private fun refreshStatusNotification(overrideBluetoothOn: Boolean) {
        val on = getString(R.string.baby_is_on_board)
        val notOn = getString(R.string.baby_is_not_on_board)
        val babyNames = arrayListOf<String>()

        connectedDevices.filter { it.device.connected }.forEach {
            val name = (it.device.name?: getString(R.string.your_child)).toLowerCase()
            babyNames.add("$name ${if (it.device.babyPresence) on else notOn}")
        }

        val title = (if (babyNames.isEmpty()) getString(R.string.no_baby_on_board) else babyNames.joinToString()).trim()

        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if ((bluetoothAdapter == null || !bluetoothAdapter.isEnabled) && !overrideBluetoothOn) {
            val btOff = getString(R.string.you_turned_off_bluetooth)
            buildNotification(btOff, getString(R.string.bluetooth_off_notification))
        } else {
            buildNotification(title, null)
        }
    }

    /**
     * Uses ALERT_NOTIFICATION_ID, the same id the alarm phases post under through
     * showAlertNotification.
     */
    private fun cancelNotification() {
        // Only the alert notification goes. The foreground status notification is not touched.
        notificationHelper.manager.cancel(NotificationHelper.ALERT_NOTIFICATION_ID)
    }

    private fun showAlertNotification(title: String, text: String?) {
        notificationHelper.createNotification(true, title, text, true)
    }

    /**
     * Returns null when the title matches the cached one, so a change of text alone under the same
     * title is never shown.
     */
    private fun buildNotification(title: String, text: String?): Notification? {
        var n: Notification? = null
        if (lastNotificationTitle != title) {
            lastNotificationTitle = title
            n = notificationHelper.createNotification(false, title, text, false)
        }
        return n
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Undoes onCreate: the receiver and the EventBus subscription go, every GATT is disconnected
     * and closed, and a wake lock left by an unfinished alarm is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        EventBus.getDefault().unregister(this)
        gattConnections.values.forEach {
            it.disconnect()
            it.close()
        }
        myMiAlarmManager.wakeLock?.let { if (it.isHeld) it.release() }
    }

    override fun onCreate() {

        super.onCreate()

        // The receiver is registered at runtime for this service's lifetime, with the Bluetooth,
        // location-provider, boot and notification-policy actions below.
        broadcastReceiver = MainBroadcastReceiver()
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(Intent.ACTION_BOOT_COMPLETED)

            //quick boot
            addAction("android.intent.action.QUICKBOOT_POWERON")
            addAction("com.htc.intent.action.QUICKBOOT_POWERON")
            // The notification-policy action exists only from API 23 (M).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED)
            }
            priority = 999
        }

        registerReceiver(broadcastReceiver, filter)

        notificationHelper = NotificationHelper(this)

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        myMiAlarmManager = AlarmManagerHelper(this)

        // The status notification is posted under STATUS_NOTIFICATION_ID as the foreground
        // notification, before any device is connected.
        startForeground(NotificationHelper.STATUS_NOTIFICATION_ID, buildNotification(getString(R.string.no_baby_on_board), null))

        // The context is set before load and before any handler below reads UserStore.user.
        UserStore.appContext = this
        UserStore.load()
        // Registering first means this service's own onConnectedEvent receives the null-device
        // ConnectedEvent, which connects every saved device. With the default posting mode it runs
        // synchronously inside post.
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(ConnectedEvent(null))
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. onCreate then
     * reconnects the saved devices.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }


    @Subscribe
    fun onHandshakeEvent(handshakeEvent: HandshakeEvent) {

        // Only type 1 is handled. For each saved device whose address matches the handshaking
        // device, a phase-0 AlarmEvent is posted, which stops any running alarm and clears its
        // notification.
        if (handshakeEvent.type == 1) {
            refreshStatusNotification(false)
            UserStore.user.devices.forEach { device ->
                if (device.address == handshakeEvent.bluetoothDevice.address) {
                    EventBus.getDefault().post(AlarmEvent(null, 0))
                }
            }
        }
    }

    @Subscribe
    fun onDeviceChange(event: DeviceChangeDataEvent) {
        // Runs for every device data change. The title cache in buildNotification keeps repeated
        // refreshes cheap.
        refreshStatusNotification(false)
    }

    @Subscribe
    fun onDeleteDeviceEvent(deleteDeviceEvent: DeleteDeviceEvent) {

        // Matching uses equality on the MyMiDevice objects, not the address. If nothing matches,
        // the GATT step is skipped but unpairing and removal still happen.
        val callback = connectedDevices.firstOrNull {
            it.device == deleteDeviceEvent.device
        }
        if (callback != null) {
            gattConnections[callback]!!.disconnect()
            gattConnections[callback]!!.close()
            gattConnections.remove(callback)
            connectedDevices.remove(callback)
        }


        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // removeBond is looked up by reflection because BluetoothDevice does not expose it
        // publicly. Only the first bonded device with the same address is unpaired.
        for (pairedDevice in bluetoothAdapter.bondedDevices) {
            if (pairedDevice.address == deleteDeviceEvent.device.address) {
                //unpair from system
                val m = pairedDevice.javaClass.getMethod("removeBond")
                m.invoke(pairedDevice)
                break
            }
        }

        //remove from saved devices
        UserStore.user.devices.remove(deleteDeviceEvent.device)
        // The device is removed from the saved list and synced before the notification refresh, so
        // the refresh reflects the removal.
        UserStore.sync(null)
        refreshStatusNotification(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {

        // Runs on the main thread. Types other than 0, 2 and 3 are ignored.
        when (messageEvent.type) {

            // refresh regardless of the bluetooth state
            3 -> {
                refreshStatusNotification(true)
            }
            // drop the callbacks of devices no longer connected
            0 -> {

                refreshStatusNotification(false)

                // The iterator's remove keeps connectedDevices in step with gattConnections while
                // looping.
                val it = connectedDevices.iterator()
                while (it.hasNext()) {
                    val item = it.next()
                    if (!item.device.connected) {
                        gattConnections[item]!!.disconnect()
                        gattConnections[item]!!.close()
                        gattConnections.remove(item)
                        it.remove()
                    }
                }
            }
            // disconnect every device
            2 -> {

                refreshStatusNotification(false)

                // This loop only marks devices. The GATT objects are closed after it.
                val it = connectedDevices.iterator()
                while (it.hasNext()) {
                    val item = it.next()
                    val device = item.device
                    // A device dropped while still connected and reporting presence starts phase 1
                    // of the alarm. Because both handlers run on the main thread, that phase runs
                    // before connected is cleared. With several such devices, the last one posted
                    // becomes currentDevice.
                    if (device.babyPresence && device.connected) {
                        EventBus.getDefault().post(AlarmEvent(device, 1))
                    }

                    device.connected = false
                    EventBus.getDefault().post(DeviceChangeDataEvent(device))
                }

                // The state is saved after every device is marked disconnected. The final refresh
                // below then sees an empty list and shows the no-baby title.
                UserStore.save()
                connectedDevices.forEach {
                    gattConnections[it]?.disconnect()
                    gattConnections[it]?.close()
                    gattConnections.remove(it)
                }

                connectedDevices.clear()
                refreshStatusNotification(false)
            }
        }
    }

    @Subscribe
    fun onConnectedEvent(connectedEvent: ConnectedEvent) {

        // A ConnectedEvent that carries a device connects just that one. One without a device
        // connects every saved address through getRemoteDevice.
        val devices = arrayListOf<BluetoothDevice>()
        if (connectedEvent.bluetoothDevice != null) {
            devices.add(connectedEvent.bluetoothDevice)
        } else {

            //saved devices
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            UserStore.user.devices.forEach {
                devices.add(bluetoothAdapter.getRemoteDevice(it.address))
            }
        }

        //filter devices
        devices.removeAll { device ->

            val deviceName = device.name
            if (deviceName != null) {
                // matches() needs the whole name to fit devices_regex. A device with a null name
                // is always removed.
                val matcher = Pattern.compile(getString(R.string.devices_regex)).matcher(deviceName)
                return@removeAll !matcher.matches()
            }
            true
        }


        devices.forEach {
            val deviceToConnect = it
            // A device whose address already has a callback is skipped, so repeated events do not
            // open a second GATT.
            val inList = connectedDevices.find { it -> it.device.address == deviceToConnect.address }
            if (inList == null) {

                val name = deviceToConnect.address
                val callback = DeviceGattCallback(name)

                connectedDevices.add(callback)
                // autoConnect is false, so this is a direct connection attempt. The callback is
                // stored before connecting, under the device address.
                gattConnections[callback] = deviceToConnect.connectGatt(this, false, callback)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAlarmEvent(alarmEvent: AlarmEvent) {

        // An event without a device keeps the current one, so later phases act on the device named
        // when phase 1 started.
        if (alarmEvent.myMiDevice != null) {
            currentDevice = alarmEvent.myMiDevice
        }

        // Starting without a device is only reported to Crashlytics. The phases still run, using
        // the your_child text as the name.
        if (alarmEvent.eventType == 1 &&
            currentDevice == null) {
            FirebaseCrashlytics.getInstance().recordException(IllegalArgumentException("device null"))
        }

        val name = currentDevice?.name?: getString(R.string.your_child)
        alarmPhase = alarmEvent.eventType

        when(alarmPhase) {

            // stop the alarm
            0 -> {
                // Phase 0 stops everything: the device, the deadline, the helper's alarms and the
                // alert notification.
                currentDevice = null
                wakeLockDeadline = null
                myMiAlarmManager.stop()
                cancelNotification()
            }
            // start: keep the cpu awake and schedule the first check
            1 -> {

                // Any wake lock held from an earlier start is released before it is replaced, so
                // it is not lost while still held.
                val wakeLock = myMiAlarmManager.wakeLock
                if (wakeLock!= null && wakeLock.isHeld) {
                    wakeLock.release()
                }

                val newWakeLock = (myMiAlarmManager.context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mymi:mainWakeLock")
                myMiAlarmManager.wakeLock = newWakeLock
                // The 200000 ms timeout (200 s) makes the lock release itself even if phase 5 is
                // never reached.
                newWakeLock?.acquire(200000L)
                wakeLockDeadline = System.currentTimeMillis() + 200000

                if (myMiAlarmManager.listenersActive) {
                    myMiAlarmManager.listeners.forEach {
                        it.onStop()
                    }
                    myMiAlarmManager.listenersActive = false
                }

                // Cancels broadcasts with the actions "1" to "6" and request code 1. PendingIntent
                // matching includes the action, so each cancel targets one of them.
                listOf(1, 2, 3, 4, 5, 6).forEach {
                    val intent = Intent(myMiAlarmManager.context, MainBroadcastReceiver::class.java)
                    intent.action = it.toString()
                    val p = PendingIntent.getBroadcast(myMiAlarmManager.context, 1,
                            intent, 0)
                    myMiAlarmManager.systemAlarmManager.cancel(p)
                }

                // Schedules phase 2, with 20 as the second argument.
                myMiAlarmManager.scheduleAlarm(2, 20)
            }

            // ask the user and store the last known location
            2 -> {

                val title = getString(R.string.all_good_questionmark)
                showAlertNotification(title, getString(R.string.notification_text_phase1, name))

                // The location is stored only for a current device, set by an earlier AlarmEvent
                // carrying one.
                val address = currentDevice?.address
                // Without permission or a current device, only the alert and the phase-3 schedule
                // happen.
                if (address != null && ContextCompat.checkSelfPermission(this,
                                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    val device = UserStore.findDeviceByAddress(address)!!

                    val locations  = arrayOf(
                            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
                            locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER))

                    // Missing fixes count as time 0. A fix is kept only if it is at most 1800000
                    // ms (30 min) old: one 25 minutes old updates the device, while one 31 minutes
                    // old leaves the stored position.
                    val mostRecent = locations.maxByOrNull { it?.time ?: 0L }
                    if (mostRecent != null &&
                            mostRecent.time + (30 * 60 * 1000) >= System.currentTimeMillis()) {
                        device.dateTime = mostRecent.time
                        device.lat = mostRecent.latitude
                        device.lng = mostRecent.longitude
                        device.locality = null
                    }

                    val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    val passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)

                    // Provider preference is GPS, then network, then passive. If none is enabled,
                    // no update is requested.
                    var provider: String? = null
                    if (gpsEnabled) {
                        provider = LocationManager.GPS_PROVIDER
                    } else if (networkEnabled) {
                        provider = LocationManager.NETWORK_PROVIDER
                    } else if (passiveEnabled) {
                        provider = LocationManager.PASSIVE_PROVIDER
                    }

                    if (provider != null) {
                        locationManager.requestSingleUpdate(provider, DeviceLocationListener(this, device), null)
                    }
                }

                myMiAlarmManager.scheduleAlarm(3, 60)
            }

            3 -> {

                // A device whose presence ended ends the alarm the same way phase 0 does.
                if (currentDevice == null || !currentDevice!!.babyPresence) {
                    currentDevice = null
                    wakeLockDeadline = null
                    myMiAlarmManager.stop()
                    cancelNotification()
                    return
                }

                myMiAlarmManager.cancelAlarms()
                showAlertNotification(getString(R.string.notification_text_phase2, name), null)
                // Escalation to phase 4 happens only when the device has associated people.
                // Otherwise the alarm waits at this alert.
                if (currentDevice!!.associatedPeople.isNotEmpty()) {
                    myMiAlarmManager.scheduleAlarm(4, 60)
                }
            }

            4 -> {

                // The same presence check as phase 3, repeated because presence can change during
                // the wait.
                if (currentDevice == null || !currentDevice!!.babyPresence) {
                    currentDevice = null
                    wakeLockDeadline = null
                    myMiAlarmManager.stop()
                    cancelNotification()
                    return
                }

                showAlertNotification(getString(R.string.notification_title_phase3, name),
                        getString(R.string.notification_text_phase3))

                myMiAlarmManager.scheduleAlarm(5, 60)
            }

            // send the device location to the server
            5 -> {

                // Unlike phases 3 and 4, presence is not checked here. A missing device is
                // reported and nothing is sent.
                val device = currentDevice
                if (device == null) {
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("deviceId null"))
                    return
                }

                showAlertNotification(getString(R.string.notification_title_phase4),
                        getString(R.string.notification_text_phase4, name))

                // Falls back to the current time when no fix was stored. The coordinates and
                // locality are sent as stored on the device.
                val myMiLocation = MyMiLocation(device.dateTime?: System.currentTimeMillis(),
                        device.lat, device.lng, device.locality)

                // The upload happens only when the device has an id. Both callbacks ignore the
                // result, so failures are not retried.
                device.id?.let {
                    ApiClient.service.updateDeviceLocation(it, myMiLocation, UserStore.user.id ?: "")
                            .enqueue(object: Callback<Void> {
                                override fun onResponse(call: Call<Void>, response: Response<Void>) {}
                                override fun onFailure(call: Call<Void>, t: Throwable) {}
                            })
                }

                // Phase 5 releases the wake lock but leaves currentDevice and the alert
                // notification in place.
                val wakeLock = myMiAlarmManager.wakeLock
                if (wakeLock!= null && wakeLock.isHeld) {
                    wakeLock.release()
                }
            }

            6 -> {
                // Phase 6 cancels the helper's alarms and changes nothing else.
                myMiAlarmManager.cancelAlarms()
            }
        }
    }

    /**
     * Lets clients that bind in the same process call this service instance directly.
     */
    inner class LocalBinder : Binder() { val service: ForegroundService get() = this@ForegroundService }
}
