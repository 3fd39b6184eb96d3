package app.location

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.os.Bundle

import app.repo.MyMiDevice
import app.repo.UserStore

import java.io.IOException

/**
 * Stores a location fix, with its locality when the geocoder knows it, on the device and saves
 * the store.
 */
class DeviceLocationListener(private val context: Context, private val device: MyMiDevice) : LocationListener {

    override fun onLocationChanged(location: Location) {
        // Location.time is milliseconds since the epoch, in UTC.
        device.dateTime = location.time
        device.lat = location.latitude
        device.lng = location.longitude

        // The geocoder may throw IOException when it cannot be reached; the fix is then still
        // saved, with no locality.
        device.locality = try {
            Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)
                    ?.firstOrNull()?.locality
        } catch (e: IOException) {
            null
        }

        // Saves the whole store after every fix.
        UserStore.save()
    }

    // Abstract before API 30, so they are kept for older devices.
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
