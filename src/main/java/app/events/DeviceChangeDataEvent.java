/*
 * Signals that a MyMiDevice's data changed, as a value object whose equality, hash and text all
 * come from that one device.
 */
package app.events;

import app.repo.MyMiDevice;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceChangeDataEvent {
    public MyMiDevice myMiDevice;

    public DeviceChangeDataEvent(MyMiDevice myMiDevice) {
        // Null is rejected only at construction; the public field can still be reassigned later,
        // even to null, which hashCode treats as 0.
        Intrinsics.checkNotNullParameter(myMiDevice, "myMiDevice");
        this.myMiDevice = myMiDevice;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DeviceChangeDataEvent) {
                DeviceChangeDataEvent deviceChangeDataEvent = (DeviceChangeDataEvent) obj;
                if (Intrinsics.areEqual(this.myMiDevice, deviceChangeDataEvent.myMiDevice)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        MyMiDevice device = this.myMiDevice;
        if (device != null) {
            return device.hashCode();
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DeviceChangeDataEvent(myMiDevice=");
        sb.append(this.myMiDevice);
        sb.append(")");
        return sb.toString();
    }
}
