package org.caltevik.traillink.model.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.location.LocationManagerCompat
import io.reactivex.Observable

/**
 * Location fixes from the platform's LocationManager, shared by every screen.
 */
object TrailLinkLocationManager {

    private const val UPDATE_INTERVAL_MS = 5000L
    private const val UPDATE_DISTANCE_M = 25f

    /**
     * The latest fix seen by any subscription (or set by a caller); null until one is known.
     */
    var lastLocation: Location? = null

    /**
     * Each registered listener with the context that subscribed, so stopLocation ends only that
     * screen's updates.
     */
    private val listeners = HashMap<LocationListener, Context>()

    private fun locationManager(context: Context?): LocationManager? =
        context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * True when the device has a GPS or network provider at all, enabled or not.
     */
    fun isAnyProviderAvailable(context: Context?): Boolean {
        val providers = locationManager(context)?.allProviders ?: return false
        return providers.contains(LocationManager.GPS_PROVIDER) || providers.contains(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * False while the device's location setting is off.
     */
    fun locationServicesEnabled(context: Context?): Boolean {
        val manager = locationManager(context) ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /**
     * Nothing is requested until subscription, so the stream can be built before permission is
     * granted. A subscriber first gets the newest last-known fix, if any, then every update from
     * the enabled providers until it is disposed or stopLocation runs. Without permission the
     * stream ends with the SecurityException.
     */
    @SuppressLint("MissingPermission")
    fun subscribeLocation(context: Context?): Observable<Location> {
        return Observable.create<Location> { emitter ->
            val owner = context ?: throw IllegalStateException("Location is not available")
            val manager = locationManager(owner) ?: throw IllegalStateException("Location is not available")
            val listener = LocationListener { location ->
                lastLocation = location
                emitter.onNext(location)
            }
            val providers = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
            providers.mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { listener.onLocationChanged(it) }
            providers.forEach {
                manager.requestLocationUpdates(it, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, listener, Looper.getMainLooper())
            }
            listeners[listener] = owner
            emitter.setCancellable {
                manager.removeUpdates(listener)
                listeners.remove(listener)
            }
        }
    }

    /**
     * Ends the updates of every subscription made with this context.
     */
    fun stopLocation(context: Context?) {
        val manager = locationManager(context) ?: return
        listeners.filterValues { it === context }.keys.forEach {
            manager.removeUpdates(it)
            listeners.remove(it)
        }
    }
}
