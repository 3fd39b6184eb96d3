package app.shared.core.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

/**
 * The runtime permissions the app needs to watch the cushion.
 */
object PermissionsChecker {

    // Bluetooth connect and scan are runtime permissions from Android 12.
    val requiredPermissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Fine location is asked for at every level; the Bluetooth pair is added only from
            // Android 12.
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * True only when every permission is granted; rechecked on each call, so a permission revoked
     * in settings is noticed.
     */
    fun hasRequiredPermissions(context: Context): Boolean {
        return requiredPermissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
