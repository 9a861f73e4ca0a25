/*
 * Builds custom Google Maps info windows whose layout and text depend on what is stored in the
 * marker's tag: a trail, an attraction, a waypoint or an upsell trail wrapping a trail.
 * getInfoWindow inflates one layout per type and fills it, taking distance text from the trail
 * itself or from the last known device location. Attraction images load asynchronously through
 * Picasso, and MarkerCallback re-shows the open window once the image arrives. The context is kept
 * until onDestroy clears it, and after that no custom window is built.
 */
package org.caltevik.traillink.adapter.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.SphericalUtil
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.Locale
import org.caltevik.traillink.R
import org.caltevik.traillink.model.location.TrailLinkLocationManager
import org.caltevik.traillink.realm.Attraction
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailImage
import org.caltevik.traillink.realm.Waypoint
import org.caltevik.traillink.viewmodel.UpsellTrail

class RTCInfoWindowAdapter(private var context: Context?) : GoogleMap.InfoWindowAdapter {
    override fun getInfoWindow(marker: Marker?): View? {
        // Once onDestroy has cleared the context, this returns null, so the map falls back to
        // getInfoContents and then to its default window.
        if (context == null) return null

        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        var view: View? = null
        // If the inflater service cannot be obtained, view stays null and the same fallback
        // applies.
        inflater?.let { inflater ->
            when (marker?.tag) {
                is Trail -> {
                    // The layout is inflated with no parent, because the map renders the returned
                    // view itself rather than adding it to a hierarchy.
                    view = inflater.inflate(R.layout.view_mountain_info_window, null)
                    view?.findViewById<AppCompatTextView>(R.id.item_mountain_info_window_name)?.apply {
                        text = (marker?.tag as? Trail)?.title
                    }

                    view?.findViewById<AppCompatTextView>(R.id.item_mountain_info_window_state)?.apply {
                        text = trailDistanceString((marker?.tag as? Trail)!!)
                    }
                }
                is Attraction -> {
                    val attraction = marker?.tag as? Attraction
                    view = inflater.inflate(R.layout.view_attraction_info_window, null)
                    view?.findViewById<AppCompatTextView>(R.id.item_attraction_info_window_name)?.apply {
                        text = attraction?.displayTitle()
                    }
                    view?.findViewById<AppCompatImageView>(R.id.item_attraction_info_window_image)?.apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }

                    // Only positive image ids are loaded. A zero, negative or null id hides the
                    // image view, so the window shows just the title.
                    attraction?.imageId?.takeIf { it > 0 }?.let { imageId ->
                        view?.findViewById<AppCompatImageView>(R.id.item_attraction_info_window_image)?.apply {
                            // The load is asynchronous, so the window drawn now may lack the
                            // image. MarkerCallback refreshes the window when Picasso finishes.
                            Picasso.get().load(TrailImage.urlForImage(attraction?.name, imageId, "320")).into(this, MarkerCallback(marker))
                        }

                        view?.findViewById<AppCompatImageView>(R.id.item_attraction_info_window_image)?.apply {
                            visibility = View.VISIBLE
                        }
                    } ?: run {
                        view?.findViewById<AppCompatImageView>(R.id.item_attraction_info_window_image)?.apply {
                            visibility = View.GONE
                        }
                    }
                }
                is Waypoint -> {
                    val waypoint = marker?.tag as? Waypoint
                    view = inflater.inflate(R.layout.view_waypoint_info_window, null)
                    view?.findViewById<AppCompatTextView>(R.id.item_waypoint_info_window_name)?.apply {
                        text = waypoint?.description
                    }
                    view?.findViewById<AppCompatTextView>(R.id.item_waypoint_info_window_distance)?.apply {
                        text = waypointDistanceString(marker)
                    }
                    view?.findViewById<AppCompatImageView>(R.id.item_waypoint_info_window_image)?.apply {
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    }

                    // The driving-directions icon is shown only for waypoint types that report it.
                    // Otherwise the image view is removed from the layout.
                    if (waypoint?.shouldShowDirectionsForWaypointType() == true) {
                        context?.let { context ->
                            view?.findViewById<AppCompatImageView>(R.id.item_waypoint_info_window_image)?.apply {
                                setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_driving_directions, context.theme))
                            }
                        }
                        view?.findViewById<AppCompatImageView>(R.id.item_waypoint_info_window_image)?.apply {
                            visibility = View.VISIBLE
                        }
                    } else {
                        view?.findViewById<AppCompatImageView>(R.id.item_waypoint_info_window_image)?.apply {
                            visibility = View.GONE
                        }
                    }
                }
                is UpsellTrail -> {
                    val upsellTrail = marker?.tag as? UpsellTrail
                    // An upsell trail reuses the trail layout and fills it from the trail it
                    // wraps.
                    view = inflater.inflate(R.layout.view_mountain_info_window, null)
                    view?.findViewById<AppCompatTextView>(R.id.item_mountain_info_window_name)?.apply {
                        text = upsellTrail?.trail?.title
                    }

                    view?.findViewById<AppCompatTextView>(R.id.item_mountain_info_window_state)?.apply {
                        text = trailDistanceString(upsellTrail?.trail!!)
                    }
                }
                else -> {}
            }
        }
        // Stays null for markers with no tag or with another tag type, which leaves the map's
        // default window.
        return view
    }

    /**
     * Returning null here means that whenever getInfoWindow also returns null, the map uses its
     * built-in window.
     */
    override fun getInfoContents(marker: Marker?): View? {
        return null
    }

    /**
     * Returns an empty string when the marker has no position or no last location is known.
     * Otherwise the distance in metres is converted to miles, and results up to 1000 feet are
     * shown in feet. For example, 250 m is about 0.155 miles, or 820.2 feet, giving "820.2 feet
     * from current location". 500 m is about 1640 feet, so it gives "0.3 miles from current
     * location".
     */
    private fun waypointDistanceString(marker: Marker?): String {
        marker?.position?.let { mark ->
            TrailLinkLocationManager.lastLocation?.let { lastLocation ->
                SphericalUtil.computeDistanceBetween(LatLng(lastLocation.latitude, lastLocation.longitude), mark).let { distance ->
                    // metres to miles
                    (distance / 1609.344).let { returnDouble ->
                        return if ((returnDouble * 5280) <= 1000.0) {
                            "%.1f feet from current location".format(Locale.getDefault(), returnDouble * 5280)
                        } else {
                            "%.1f miles from current location".format(Locale.getDefault(), returnDouble)
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * Joins the non-empty states text and the non-empty distance text with " - ", adding " miles
     * away" after the distance. For example, states "PA" with distance "3.2" give "PA - 3.2 miles
     * away", a distance alone gives "3.2 miles away", and neither gives an empty string.
     */
    private fun trailDistanceString(trail: Trail): String {
        var builderString = ""

        val distanceString = trail?.displayDistanceFromCurrentLocation()?.takeIf { it.isNotEmpty() }
        val stateString = trail?.states?.takeIf { it.isNotEmpty() }

        stateString?.let {
            builderString += stateString
        }

        distanceString?.let { distanceString ->
            stateString?.let {
                builderString += " - "
            }
            builderString += distanceString
            builderString += " miles away"
        }

        return builderString
    }

    /**
     * Drops the context reference; from then on getInfoWindow returns null for every marker.
     */
    fun onDestroy() {
        context = null
    }

    class MarkerCallback(private var marker: Marker?) : Callback {
        override fun onSuccess() {
            // Hiding and then showing the window makes the map draw it again with the loaded
            // image. This is skipped if the window has closed in the meantime, so a closed window
            // is not reopened.
            if (marker != null && marker!!.isInfoWindowShown) {
                marker?.hideInfoWindow()
                marker?.showInfoWindow()
            }
        }

        override fun onError(e: java.lang.Exception?) {
        }
    }
}
