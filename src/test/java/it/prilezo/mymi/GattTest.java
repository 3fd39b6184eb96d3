/*
 * Robolectric tests of DeviceGattCallback on a shadow GATT connection, plus one run through the
 * started service. connect builds a saved device, opens a GATT with the callback, offers one
 * discoverable service and reports STATE_CONNECTED by hand. read feeds a notify value and checks
 * the battery and presence that the callback stores.
 */
package it.prilezo.mymi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import app.bluetooth.DeviceGattCallback;
import app.events.ConnectedEvent;
import app.events.HandshakeEvent;
import app.repo.MyMiDevice;
import app.repo.UserStore;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceGattCallback's rules, and the service's pruning of disconnected devices. */
@RunWith(RobolectricTestRunner.class)
public class GattTest {
    /**
     * Filled through the EventBus subscription, which is registered in setUp and removed in
     * tearDown, so it records each handshake outcome in order.
     */
    final List<HandshakeEvent> handshakes = new ArrayList<>();
    DeviceGattCallback cb;
    BluetoothGatt gatt;

    @Subscribe
    public void on(HandshakeEvent e) {
        handshakes.add(e);
    }

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantAll();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        TestSupport.closeAll();
    }

    /** A saved cushion connected as the service connects it. */
    MyMiDevice connect(BluetoothGattService service) {
        BluetoothDevice bt = ServiceTest.saved(ServiceTest.A1, "MyMi 01");
        cb = new DeviceGattCallback(ServiceTest.A1);
        gatt = bt.connectGatt(RuntimeEnvironment.getApplication(), false, cb);
        shadowOf(gatt).addDiscoverableService(service);
        cb.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        return cb.device;
    }

    void read(int value, int battery, boolean presence) {
        cb.onCharacteristicChanged(gatt, ServiceTest.notifyValue(value));
        assertEquals(Integer.valueOf(battery), cb.device.getBattery());
        assertEquals(presence, cb.device.getBabyPresence());
    }

    @Test
    public void byteCarriesBatteryAndPresence() {
        connect(ServiceTest.handshakeService(true));
        // The high bit carries presence and the low seven bits the battery. 0x85 is 128 + 5, so it
        // gives battery 5 with presence; 0x05 gives 5 without presence, and 0x7f gives 127
        // without.
        read(0x85, 5, true);
        read(0x05, 5, false);
        read(0x7f, 127, false);
    }

    @Test
    public void retryWrittenOnSixthAbsentReadingOnly() {
        connect(ServiceTest.handshakeService(true));
        BluetoothGattCharacteristic handshake = gatt.getService(MyMiDevice.HANDSHAKE_SERVICE_UUID)
                .getCharacteristic(MyMiDevice.HANDSHAKE_CHAR_UUID);
        // Connecting writes this handshake value and posts a handshake event of type 1.
        assertEquals("2512", handshake.getStringValue(0));
        assertEquals(1, handshakes.get(0).type);
        // Five absent readings leave the characteristic untouched; the sixth one writes "0".
        for (int i = 1; i <= 5; i++) read(0x05, 5, false);
        assertEquals("2512", handshake.getStringValue(0));
        read(0x05, 5, false);
        assertEquals("0", new String(shadowOf(gatt).getLatestWrittenBytes()));
        // After the value is overwritten, a seventh absent reading writes nothing, so the retry
        // happens only at the sixth.
        handshake.setValue("-");
        read(0x05, 5, false);
        assertEquals("-", handshake.getStringValue(0));
    }

    @Test
    public void handshakeServiceWithoutCharacteristicIsDropped() {
        connect(ServiceTest.handshakeService(false));
        // A handshake service without its characteristic closes the GATT and posts a single
        // handshake event of type 2.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(1, handshakes.size());
        assertEquals(2, handshakes.get(0).type);
    }

    @Test
    public void disconnectedDevicesArePrunedAndReconnected() {
        BluetoothDevice one = ServiceTest.saved(ServiceTest.A1, "MyMi 01");
        BluetoothDevice two = ServiceTest.saved(ServiceTest.A2, "MyMi 02");
        TestSupport.startService();
        ServiceTest.connect(one);
        // The second device reports a disconnect on its callback; after idling, its GATT is closed
        // while the first one's stays open.
        ServiceTest.connect(two).onConnectionStateChange(ServiceTest.gatt(two), 0, BluetoothProfile.STATE_DISCONNECTED);
        TestSupport.idle();
        assertFalse(shadowOf(ServiceTest.gatt(one)).isClosed());
        assertTrue(shadowOf(ServiceTest.gatt(two)).isClosed());

        // A ConnectedEvent with no device makes the service reconnect the disconnected device,
        // giving it a second GATT. The device that is still connected keeps its first GATT.
        EventBus.getDefault().post(new ConnectedEvent(null));
        assertEquals(1, shadowOf(one).getBluetoothGatts().size());
        assertEquals(2, shadowOf(two).getBluetoothGatts().size());
    }
}
