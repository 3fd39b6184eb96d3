/*
 * Receives the bound service's local binder, keeps the service it exposes and reports the
 * connection through the caller's callbacks.
 */
package app.shared.core.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import it.prilezo.mymi.services.ForegroundService

/**
 * Binds to the foreground service: service is usable from the onConnected callback on.
 */
class ForegroundServiceConnection(
    private val onConnected: (ForegroundServiceConnection) -> Unit,
    private val onDisconnected: (() -> Unit)?
) : ServiceConnection {

    lateinit var service: ForegroundService

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The cast expects the service's LocalBinder; any other binder throws ClassCastException
        // here.
        service = (binder as ForegroundService.LocalBinder).service
        onConnected(this)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        onDisconnected?.invoke()
    }
}
