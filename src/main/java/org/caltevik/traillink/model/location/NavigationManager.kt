package org.caltevik.traillink.model.location

import java.net.URLEncoder
import org.caltevik.traillink.dialogFragment.PlacesDialogFragment

/**
 * Builds a Google Maps directions link to address, travelling by the chosen direction type.
 */
class NavigationManager(private val address: String, private val type: PlacesDialogFragment.DirectionType) {

    fun buildUrl(): String {
        val destination = URLEncoder.encode(address, "UTF-8")
        return "https://www.google.com/maps/dir/?api=1&destination=$destination&travelmode=${type.googleMapsType()}"
    }
}
