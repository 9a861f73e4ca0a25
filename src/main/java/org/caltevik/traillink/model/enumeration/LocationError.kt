/*
 * Lists the reasons a location request can fail and maps each reason to the message shown to the
 * user.
 */
package org.caltevik.traillink.model.enumeration

/**
 * Why a location request could not go ahead, in the order the base classes check them.
 */
enum class LocationError {
    PlayServicesUnavailable,
    NoProvidersAvailable,
    LocationServicesUnavailable,
    /**
     * Differs from LocationDenied in its message: this one explains why permission is needed,
     * while LocationDenied points to the app's settings.
     */
    LocationDeniedShowRationale,
    LocationDenied,
    Unknown;

    /**
     * The when has no else branch, so a new constant will not compile until it gets a message.
     */
    fun displayError(): String {
        return when (this) {
            PlayServicesUnavailable -> "Google Play Services is required to use your location."
            NoProvidersAvailable -> "This device has no way to find its location."
            LocationServicesUnavailable -> "Location services are turned off. Turn them on in Settings to use your location."
            LocationDeniedShowRationale -> "TrailLink needs location permission to find trails near you."
            LocationDenied -> "Location permission was denied. You can allow it in the app's settings."
            Unknown -> "Unable to find your location."
        }
    }
}
