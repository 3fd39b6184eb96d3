/*
 * Tests ForegroundService under Robolectric with shadowed Bluetooth, notifications, location and
 * alarms. A saved device gets a GATT connection, and a notify characteristic then updates its
 * battery, presence and the status notification. Turning Bluetooth off closes the link. A
 * disconnect while the child is present starts an alarm chain that is stepped by firing
 * AlarmManager PendingIntents. A push message from the messaging service puts the service into
 * phase 6. Notification 1 carries the connection status and notification 2 the alarm prompt.
 */
package it.prilezo.mymi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import app.events.AlarmEvent;
import app.repo.Invite;
import app.repo.MyMiDevice;
import app.repo.UserStore;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import it.prilezo.mymi.services.ForegroundService;
import it.prilezo.mymi.services.MyMiFirebaseMessagingService;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The foreground service: the cushion connection, the alarm chain and the push message. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    static final String A1 = "00:11:22:33:44:01", A2 = "00:11:22:33:44:02";
    /**
     * Returned by reset, and used to reach system services and strings.
     */
    Application app;

    @Before
    public void setUp() {
        app = TestSupport.reset();
        TestSupport.grantAll();
        // Enabled before the service starts, so it tries to connect its saved devices straight
        // away.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        TestSupport.closeAll();
    }

    /** A saved device named by the user, its Bluetooth name set on the shadow. */
    static BluetoothDevice saved(String address, String btName) {
        // The stored name is the one the user gave. The first test expects a connection for only
        // one of two saved devices, which differ only in their Bluetooth name.
        MyMiDevice d = new MyMiDevice(null, "Luca", 'm', address, null, null, false, false, null, null, null, null,
                null, new ArrayList<>(), false);
        UserStore.user.getDevices().add(d);
        UserStore.save();
        BluetoothDevice bt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(bt).setName(btName);
        return bt;
    }

    static BluetoothGattCharacteristic notifyValue(int value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(MyMiDevice.NOTIFY_CHAR_UUID, 16, 1);
        // The cast keeps the low eight bits, so 0x85 becomes the negative byte -123.
        c.setValue(new byte[] {(byte) value});
        return c;
    }

    static BluetoothGattService handshakeService(boolean withCharacteristic) {
        BluetoothGattService s = new BluetoothGattService(MyMiDevice.HANDSHAKE_SERVICE_UUID, 0);
        if (withCharacteristic) s.addCharacteristic(new BluetoothGattCharacteristic(MyMiDevice.HANDSHAKE_CHAR_UUID, 8, 16));
        return s;
    }

    CharSequence title(int id) {
        // Null when no notification with that id is posted, so a cancelled notification reads as
        // null.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    static BluetoothGatt gatt(BluetoothDevice bt) {
        List<BluetoothGatt> gatts = shadowOf(bt).getBluetoothGatts();
        // Takes the most recent GATT object for the device; an empty list would throw here.
        return gatts.get(gatts.size() - 1);
    }

    /** Connects through the GATT callback that the service gave connectGatt. */
    static BluetoothGattCallback connect(BluetoothDevice bt) {
        BluetoothGattCallback cb = shadowOf(gatt(bt)).getGattCallback();
        // Status 0 is GATT_SUCCESS; the callback is invoked directly, on the test thread.
        cb.onConnectionStateChange(gatt(bt), 0, BluetoothProfile.STATE_CONNECTED);
        return cb;
    }

    @Test
    public void connectsSavedDevicesAndShowsStatus() {
        BluetoothDevice cushion = saved(A1, "MyMi 01");
        BluetoothDevice other = saved(A2, "Headphones");
        TestSupport.startService();
        assertEquals(app.getString(R.string.no_baby_on_board), title(1));
        assertEquals(1, shadowOf(cushion).getBluetoothGatts().size());
        assertEquals(0, shadowOf(other).getBluetoothGatts().size());

        BluetoothGatt gatt = gatt(cushion);
        // Offered before connecting, so the service's discovery finds it and writes to its
        // characteristic.
        shadowOf(gatt).addDiscoverableService(handshakeService(true));
        BluetoothGattCallback cb = connect(cushion);
        MyMiDevice device = UserStore.findDeviceByAddress(A1);
        assertTrue(device.getConnected());
        assertEquals(1, gatt.getServices().size());
        // The service must have written exactly this text after discovery.
        assertEquals("2512", new String(shadowOf(gatt).getLatestWrittenBytes()));

        // This byte must set battery 5 and presence true, and it puts the lowercased device name
        // in front of the on-board title.
        cb.onCharacteristicChanged(gatt, notifyValue(0x85));
        TestSupport.idle();
        assertEquals(Integer.valueOf(5), device.getBattery());
        assertTrue(device.getBabyPresence());
        assertEquals("luca " + app.getString(R.string.baby_is_on_board), title(1));

        // Both the adapter state and the broadcast say off; the service must drop the connection,
        // close the GATT and change the title.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestSupport.idle();
        assertFalse(device.getConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(app.getString(R.string.you_turned_off_bluetooth), title(1));
    }

    @Test
    public void alarmChainRunsToTheServerAndStops() {
        BluetoothDevice cushion = saved(A1, "MyMi 01");
        ForegroundService service = TestSupport.startService();
        MyMiDevice device = UserStore.findDeviceByAddress(A1);
        // An associated person makes the device shared; the sync gives it the server id that the
        // location check polls.
        device.getAssociatedPeople().add(new Invite("CODE", "Anna"));
        UserStore.sync(null);
        TestSupport.waitUntil(() -> device.getId() != null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(9.2);
        // A fix from a minute ago, set as the last known GPS location for phase 2 to read.
        fix.setTime(System.currentTimeMillis() - 60_000);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // Connect, report presence with the same byte as before, then disconnect: losing the link
        // while present starts phase 1.
        BluetoothGattCallback cb = connect(cushion);
        cb.onCharacteristicChanged(gatt(cushion), notifyValue(0x85));
        cb.onConnectionStateChange(gatt(cushion), 0, BluetoothProfile.STATE_DISCONNECTED);
        TestSupport.idle();
        assertEquals(1, service.getAlarmPhase());
        // Each phase leaves exactly one scheduled alarm whose intent action is the next phase
        // number, and firing it moves the service to that phase. At phase 2 the prompt appears and
        // the device takes the fix's latitude.
        for (int phase = 2; phase <= 5; phase++) {
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            assertEquals(1, alarms.getScheduledAlarms().size());
            ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
            assertEquals(String.valueOf(phase), shadowOf(next.operation).getSavedIntent().getAction());
            try {
                next.operation.send();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            TestSupport.idle();
            assertEquals(phase, service.getAlarmPhase());
            if (phase == 2) {
                assertEquals(app.getString(R.string.all_good_questionmark), title(2));
                assertEquals(45.5, device.getLat(), 0);
            }
        }
        // The location reaches the server asynchronously, so the test polls until the record has
        // both coordinates.
        TestSupport.waitUntil(() -> {
            JsonObject d = TestSupport.SERVER.getDevice(device.getId());
            return d.has("lat") && d.get("lat").getAsDouble() == 45.5 && d.get("lng").getAsDouble() == 9.2;
        });

        // Phase 1 and then phase 0 stop the chain: no alarm stays scheduled, the prompt is
        // cancelled and the service has no current device.
        EventBus.getDefault().post(new AlarmEvent(device, 1));
        EventBus.getDefault().post(new AlarmEvent(null, 0));
        TestSupport.idle();
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNull(title(2));
        assertNull(service.getCurrentDevice());

        // phase 2 once the service has no device: no location, but the chain goes on to phase 3
        EventBus.getDefault().post(new AlarmEvent(null, 2));
        TestSupport.idle();
        // Even without a device, phase 2 schedules the alarm for phase 3.
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals("3", shadowOf(next.operation).getSavedIntent().getAction());
    }

    @Test
    public void pushMessageAlertsAndNewTokenSyncs() {
        // Its id 7 is what the push message's deviceId refers to.
        MyMiDevice joined = new MyMiDevice(7, "Sara", 'f', A2, null, null, false, false, null, null, null, null,
                null, new ArrayList<>(), true);
        UserStore.user.getAssociated_devices().add(joined);
        UserStore.save();
        ForegroundService service = TestSupport.startService();
        ServiceController<MyMiFirebaseMessagingService> push =
                Robolectric.buildService(MyMiFirebaseMessagingService.class).create();
        // The data gives coordinates and a locality, which must be copied onto the device; the
        // message must also raise the verify prompt, set phase 6 and make this the current device.
        push.get().onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").addData("deviceId", "7")
                .addData("lat", "45.1").addData("lng", "9.3").addData("locality", "Milano").build());
        TestSupport.idle();
        MyMiDevice device = UserStore.findAssociatedDevice(7);
        assertEquals(45.1, device.getLat(), 0);
        assertEquals(9.3, device.getLng(), 0);
        assertEquals("Milano", device.getLocality());
        assertEquals(app.getString(R.string.verify_all_good), title(2));
        assertEquals(6, service.getAlarmPhase());
        assertSame(device, service.getCurrentDevice());

        // Without an email, the token is stored but no sync starts. Once an email is set, the next
        // token is synced and reaches the server.
        push.get().onNewToken("t1");
        assertEquals("t1", UserStore.user.getAndroid_token());
        assertFalse(UserStore.isSyncing);
        UserStore.user.setEmail("a@b.it");
        push.get().onNewToken("t2");
        TestSupport.waitUntil(() -> UserStore.user.getId() != null && !UserStore.isSyncing);
        assertEquals("t2", TestSupport.SERVER.getUser(UserStore.user.getId()).get("android_token").getAsString());
        // Destroys the messaging service, which was built only with create.
        push.destroy();
    }
}
