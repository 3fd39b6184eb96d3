/*
 * Wraps one BluetoothDevice as an immutable value object whose equality, hash and text all come
 * from that device, compared null-safely.
 */
package app.events;

import android.bluetooth.BluetoothDevice;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectedEvent {
    public final BluetoothDevice bluetoothDevice;

    /**
     * There is no null check here, so bluetoothDevice may be null; two such events are equal and
     * both hash to 0.
     */
    public ConnectedEvent(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ConnectedEvent) {
                ConnectedEvent connectedEvent = (ConnectedEvent) obj;
                if (Intrinsics.areEqual(this.bluetoothDevice, connectedEvent.bluetoothDevice)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        BluetoothDevice device = this.bluetoothDevice;
        if (device != null) {
            // Delegating to the device's own hash keeps equal events hashing alike.
            return device.hashCode();
        }
        return 0;
    }

    @Override
    public String toString() {
        return "ConnectedEvent(bluetoothDevice=" + this.bluetoothDevice + ")";
    }
}
