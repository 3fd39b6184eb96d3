/*
 * Carries a MyMiDevice and an int eventType as a value object, so equality, hashing and text all
 * come from exactly these two fields.
 */
package app.events;

import app.repo.MyMiDevice;

import kotlin.jvm.internal.Intrinsics;

public final class AlarmEvent {
    /**
     * Both fields are public and mutable, so changing one after the event is used as a map key
     * changes its hash.
     */
    public MyMiDevice myMiDevice;
    public int eventType;

    public AlarmEvent(MyMiDevice myMiDevice, int eventType) {
        this.myMiDevice = myMiDevice;
        this.eventType = eventType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof AlarmEvent) {
                AlarmEvent alarmEvent = (AlarmEvent) obj;
                if (Intrinsics.areEqual(this.myMiDevice, alarmEvent.myMiDevice) && this.eventType == alarmEvent.eventType) {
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
        // The hash is the device hash times 31 plus eventType, and a null device counts as 0, so a
        // null device with type 3 hashes to 3.
        return ((device != null ? device.hashCode() : 0) * 31) + this.eventType;
    }

    @Override
    public String toString() {
        return "AlarmEvent(myMiDevice=" + this.myMiDevice + ", eventType=" + this.eventType + ")";
    }
}
