/*
 * A serializable snapshot of a position: a timestamp, an optional latitude and longitude, and an
 * optional place name, all four of which take part in equality, hashing and toString.
 */
package app.repo;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class MyMiLocation implements Serializable {
    public long dateTime;
    /**
     * Boxed Doubles let a missing coordinate be null; Double.equals compares bit patterns, so NaN
     * equals NaN but 0.0 differs from -0.0.
     */
    public Double lat;
    public String locality;
    public Double lng;

    /**
     * The constructor takes dateTime, lat, lng, locality in that order, which differs from the
     * field declaration order.
     */
    public MyMiLocation(long dateTime, Double lat, Double lng, String locality) {
        this.dateTime = dateTime;
        this.lat = lat;
        this.lng = lng;
        this.locality = locality;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof MyMiLocation) {
                MyMiLocation myMiLocation = (MyMiLocation) obj;
                if (this.dateTime != myMiLocation.dateTime || !Intrinsics.areEqual(this.lat, myMiLocation.lat) || !Intrinsics.areEqual(this.lng, myMiLocation.lng) || !Intrinsics.areEqual(this.locality, myMiLocation.locality)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Fields are folded in the order dateTime, lat, lng, locality as
        // ((h*31+lat)*31+lng)*31+locality, with null fields as 0; Long.hashCode mixes the high and
        // low 32 bits of dateTime.
        int hashCode = Long.hashCode(this.dateTime);
        Double latitude = this.lat;
        int i = 0;
        int hashCode2 = ((hashCode * 31) + (latitude != null ? latitude.hashCode() : 0)) * 31;
        Double longitude = this.lng;
        int hashCode3 = (hashCode2 + (longitude != null ? longitude.hashCode() : 0)) * 31;
        String place = this.locality;
        if (place != null) {
            i = place.hashCode();
        }
        return hashCode3 + i;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MyMiLocation(dateTime=");
        sb.append(this.dateTime);
        sb.append(", lat=");
        sb.append(this.lat);
        sb.append(", lng=");
        sb.append(this.lng);
        sb.append(", locality=");
        sb.append(this.locality);
        sb.append(")");
        return sb.toString();
    }
}
