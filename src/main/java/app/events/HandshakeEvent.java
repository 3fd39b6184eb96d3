/*
 * Pairs a BluetoothDevice with an int handshake type as a value object; two events are equal only
 * when both the device and the type match.
 */
package app.events;

import android.bluetooth.BluetoothDevice;

import kotlin.jvm.internal.Intrinsics;

public final class HandshakeEvent {
    public BluetoothDevice bluetoothDevice;
    public int type;

    public HandshakeEvent(BluetoothDevice bluetoothDevice, int type) {
        // The device must be non-null at construction, but both public fields can be reassigned
        // afterwards.
        Intrinsics.checkNotNullParameter(bluetoothDevice, "bluetoothDevice");
        this.bluetoothDevice = bluetoothDevice;
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof HandshakeEvent) {
                HandshakeEvent handshakeEvent = (HandshakeEvent) obj;
                if (Intrinsics.areEqual(this.bluetoothDevice, handshakeEvent.bluetoothDevice) && this.type == handshakeEvent.type) {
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
        // The hash is the device hash times 31 plus type, so a device hash of 10 with type 2 gives
        // 312.
        return ((device != null ? device.hashCode() : 0) * 31) + this.type;
    }

    @Override
    public String toString() {
        return "HandshakeEvent(bluetoothDevice=" + this.bluetoothDevice + ", type=" + this.type + ")";
    }
}
