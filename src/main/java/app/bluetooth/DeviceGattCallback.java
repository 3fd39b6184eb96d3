/*
 * Keeps one BLE device's record in UserStore in step with its GATT connection. Connecting swaps in
 * the stored record or adds a new one, saves, and starts service discovery. Discovery then writes
 * the handshake value, and the handshake write's callback turns on notifications for the notify
 * characteristic. Each notification or read goes through handleCharacteristic, which updates
 * battery, presence or firmware. Changes are posted on EventBus as DeviceChangeDataEvent, with
 * AlarmEvent, HandshakeEvent and MessageEvent for other stages. The device, lastBattery,
 * babyPresent and absentCount fields are shared by all these callbacks.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import app.events.AlarmEvent;
import app.events.DeviceChangeDataEvent;
import app.events.HandshakeEvent;
import app.events.MessageEvent;
import app.repo.MyMiDevice;
import app.repo.UserStore;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public final class DeviceGattCallback extends BluetoothGattCallback {

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        handleCharacteristic(characteristic);
        // Counts consecutive notifications with presence false; any notification with presence
        // true resets it to 0.
        absentCount = device.getBabyPresence() ? 0 : absentCount + 1;
        // Uses == rather than >=, so the handshake is rewritten once per run of absences: the
        // sixth absent notification writes it, and the seventh and later do not until presence
        // returns and the count restarts. The write then reaches onCharacteristicWrite, which
        // re-enables notifications.
        if (absentCount == 6) {
            BluetoothGattService service = gatt.getService(MyMiDevice.HANDSHAKE_SERVICE_UUID);
            BluetoothGattCharacteristic handshakeChar = service.getCharacteristic(MyMiDevice.HANDSHAKE_CHAR_UUID);
            String tryAgainCode = "0";
            handshakeChar.setValue(tryAgainCode);
            gatt.writeCharacteristic(handshakeChar);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Swaps in the stored instance so later setters change the object inside the user's
            // device list; a device not yet stored is added to that list.
            MyMiDevice savedDevice = UserStore.findDeviceByAddress(device.getAddress());
            if (savedDevice == null) {
                UserStore.user.getDevices().add(device);
            } else {
                this.device = savedDevice;
            }
            device.setConnected(true);
            notifySubscribers();
            UserStore.save();
            // Discovery result arrives in onServicesDiscovered, which starts the handshake.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // These checks run before setConnected(false), so only the first disconnect after a
            // connection can raise the alarm, and only if presence was last reported true.
            if (device.getBabyPresence()
                    && Objects.equals(gatt.getDevice().getAddress(), device.getAddress())
                    && device.getConnected()) {
                EventBus.getDefault().post(new AlarmEvent(device, 1));
            }

            device.setConnected(false);
            notifySubscribers();
            UserStore.save();
            EventBus.getDefault().post(new MessageEvent(0));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The handshake is written only if the handshake service is among the discovered
            // services; otherwise no HandshakeEvent is posted.
            for (BluetoothGattService service : gatt.getServices()) {
                if (Objects.equals(service.getUuid(), MyMiDevice.HANDSHAKE_SERVICE_UUID)) {
                    BluetoothGattService handshakeService = gatt.getService(MyMiDevice.HANDSHAKE_SERVICE_UUID);
                    BluetoothGattCharacteristic handshakeChar = handshakeService != null
                            ? handshakeService.getCharacteristic(MyMiDevice.HANDSHAKE_CHAR_UUID)
                            : null;
                    int result;
                    // A matching service without the handshake characteristic is dropped: the
                    // connection is closed and result 2 is reported; a sent write reports 1.
                    if (handshakeChar == null) {
                        gatt.disconnect();
                        gatt.close();
                        result = 2;
                    } else {
                        handshakeChar.setValue("2512");
                        gatt.writeCharacteristic(handshakeChar);
                        result = 1;
                    }
                    EventBus.getDefault().post(new HandshakeEvent(gatt.getDevice(), result));
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        handleCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Any write to the handshake characteristic, at any status, leads here. This covers both
        // the first handshake and the retry in onCharacteristicChanged.
        if (Objects.equals(characteristic.getUuid(), MyMiDevice.HANDSHAKE_CHAR_UUID)) {
            BluetoothGattService service = gatt.getService(MyMiDevice.NOTIFY_SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristicPayload =
                        service.getCharacteristic(MyMiDevice.NOTIFY_CHAR_UUID);
                if (characteristicPayload != null) {
                    BluetoothGattDescriptor descriptor =
                            characteristicPayload.getDescriptor(MyMiDevice.NOTIFY_DESCRIPTOR_UUID);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Android needs both steps: the local flag routes notifications to
                        // onCharacteristicChanged, and the descriptor write tells the device to
                        // send them.
                        gatt.setCharacteristicNotification(characteristicPayload, true);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }
    }

    public final void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Reloads the stored record each time, so the device must already be in UserStore;
        // requireNonNull throws otherwise.
        device = Objects.requireNonNull(UserStore.findDeviceByAddress(device.getAddress()));
        UUID uuid = characteristic.getUuid();
        if (Objects.equals(uuid, MyMiDevice.FIRMWARE_CHAR_UUID)) {
            device.setFirmware(characteristic.getStringValue(0));
        } else if (Objects.equals(uuid, MyMiDevice.NOTIFY_CHAR_UUID)) {
            byte value = characteristic.getValue()[0];
            // Low 7 bits are the battery level and the top bit is presence. Example: byte 0xB2
            // gives battery 0x32 = 50, and as a signed byte (-78) shifted right by 7 it gives -1,
            // so presence is true. Byte 0x32 gives 50 and false.
            device.setBattery(value & 0x7f);
            device.setBabyPresence((value >> 7) != 0);
            // Notify subscribers only about the things that they care about
            Integer battery = device.getBattery();
            // Compares against the values kept from the previous notification. Both fields start
            // at 0 and false, so the first reading posts unless it reports battery 0 with presence
            // false.
            if (battery == null || battery.intValue() != lastBattery || device.getBabyPresence() != babyPresent) {
                notifySubscribers();
            }
            Integer newBattery = device.getBattery();
            // Falls back to 100 when the device reports no battery.
            lastBattery = newBattery != null ? newBattery.intValue() : 100;
            babyPresent = device.getBabyPresence();
            UserStore.save();
        }
    }

    public final void notifySubscribers() {
        // Posting is skipped when no subscriber is registered for DeviceChangeDataEvent.
        if (EventBus.getDefault().hasSubscriberForEvent(DeviceChangeDataEvent.class)) {
            EventBus.getDefault().post(new DeviceChangeDataEvent(device));
        }
    }

    /**
     * Battery and presence from the previous notify update, used to decide whether to post.
     */
    public int lastBattery;
    public boolean babyPresent;
    public final String tag = DeviceGattCallback.class.getSimpleName();
    /**
     * Consecutive absent notifications counted in onCharacteristicChanged.
     */
    public int absentCount;
    /**
     * Replaced by the stored instance on connect and on each handleCharacteristic call.
     */
    public MyMiDevice device;

    public DeviceGattCallback(String address) {
        super();
        MyMiDevice savedDevice = UserStore.findDeviceByAddress(address);
        // A device not yet stored starts as a new record holding only the address, an empty list,
        // and both flags false.
        device = savedDevice == null
                ? new MyMiDevice(null, null, null, address, null, null, false, false, null, null, null, null, null,
                new ArrayList<>(), false)
                : savedDevice;
    }
}
