/*
 * Asks for one MyMiDevice to be removed, carried as an immutable value object whose equality, hash
 * and text depend only on that device.
 */
package app.events;

import app.repo.MyMiDevice;

import kotlin.jvm.internal.Intrinsics;

public final class DeleteDeviceEvent {
    public final MyMiDevice device;

    public DeleteDeviceEvent(MyMiDevice device) {
        // A null device is rejected by throwing, so device is never null after construction and
        // the null branch in hashCode is not reached.
        Intrinsics.checkNotNullParameter(device, "device");
        this.device = device;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DeleteDeviceEvent) {
                DeleteDeviceEvent deleteDeviceEvent = (DeleteDeviceEvent) obj;
                if (Intrinsics.areEqual(this.device, deleteDeviceEvent.device)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        MyMiDevice myMiDevice = this.device;
        if (myMiDevice != null) {
            return myMiDevice.hashCode();
        }
        return 0;
    }

    @Override
    public String toString() {
        // Produces DeleteDeviceEvent(device=...) using the device's own toString.
        StringBuilder sb = new StringBuilder("DeleteDeviceEvent(device=");
        sb.append(this.device);
        sb.append(")");
        return sb.toString();
    }
}
