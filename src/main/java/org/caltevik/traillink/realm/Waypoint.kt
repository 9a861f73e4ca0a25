/*
 * Stores trail waypoints in Realm and maps their description strings to a fixed set of seven
 * types, to drawable icons and to a directions flag. Descriptions are matched exactly and
 * case-sensitively against the private constants, and any other text falls back to the default
 * mm_traillink drawable. The map overloads create one new row per DTO and need an open write
 * transaction.
 */
package org.caltevik.traillink.realm

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import org.caltevik.traillink.R
import org.caltevik.traillink.model.dto.WaypointDto

open class Waypoint : RealmObject() {

    var trailId: Long = 0
    var description: String = ""
    var latitude: Float = 0.toFloat()
    var longitude: Float = 0.toFloat()

    /**
     * A zero in either coordinate counts as no location, e.g. (40.1, 0.0) returns false.
     */
    fun hasValidLocation(): Boolean {
        return latitude != 0f && longitude != 0f
    }

    fun shouldShowDirectionsForWaypointType(): Boolean {
        // Only Trailhead, Parking and Endpoint return true; "parking" in lower case does not match
        // and returns false.
        return when (description) {
            WAYPOINT_TRAILHEAD, WAYPOINT_PARKING, WAYPOINT_ENDPOINT -> true
            else -> false
        }
    }

    companion object {

        private const val WAYPOINT_PARKING = "Parking"
        private const val WAYPOINT_TRAILHEAD = "Trailhead"
        private const val WAYPOINT_TUNNEL = "Tunnel"
        private const val WAYPOINT_RESTROOM = "Restroom"
        private const val WAYPOINT_ENDPOINT = "Endpoint"
        private const val WAYPOINT_FOUNTAIN = "Drinking Fountain"
        private const val WAYPOINT_PHOTO_POINT = "Photopoint"

        @JvmStatic fun waypointTypes(): List<String> {
            // A new list is built on each call, so callers may modify it; the order follows the
            // constants.
            val types = ArrayList<String>()
            types.add(WAYPOINT_PARKING)
            types.add(WAYPOINT_TRAILHEAD)
            types.add(WAYPOINT_TUNNEL)
            types.add(WAYPOINT_RESTROOM)
            types.add(WAYPOINT_ENDPOINT)
            types.add(WAYPOINT_FOUNTAIN)
            types.add(WAYPOINT_PHOTO_POINT)
            return types
        }

        fun iconForWaypoint(waypoint: String): Int {
            return when (waypoint) {
                WAYPOINT_PARKING -> R.drawable.mm_parking
                WAYPOINT_TRAILHEAD -> R.drawable.mm_trailhead
                WAYPOINT_TUNNEL -> R.drawable.mm_tunnel
                WAYPOINT_RESTROOM -> R.drawable.mm_restrooms
                WAYPOINT_ENDPOINT -> R.drawable.mm_endpoint
                WAYPOINT_FOUNTAIN -> R.drawable.mm_water_fountain
                WAYPOINT_PHOTO_POINT -> R.drawable.mm_photopoint
                else -> R.drawable.mm_traillink
            }
        }

        /**
         * Same mapping as iconForWaypoint, but it accepts null, which falls to the default
         * drawable.
         */
        fun markerForWaypoint(waypoint: String?): Int {
            return when (waypoint) {
                WAYPOINT_PARKING -> R.drawable.mm_parking
                WAYPOINT_TRAILHEAD -> R.drawable.mm_trailhead
                WAYPOINT_TUNNEL -> R.drawable.mm_tunnel
                WAYPOINT_RESTROOM -> R.drawable.mm_restrooms
                WAYPOINT_ENDPOINT -> R.drawable.mm_endpoint
                WAYPOINT_FOUNTAIN -> R.drawable.mm_water_fountain
                WAYPOINT_PHOTO_POINT -> R.drawable.mm_photopoint
                else -> R.drawable.mm_traillink
            }
        }

        fun typesForWaypoints(waypoints: List<Waypoint>): List<String> {
            // One entry per waypoint in input order, with duplicates kept.
            val types = ArrayList<String>(waypoints.size)
            waypoints.forEach { w->
                    types.add(w.description)
            }
            return types
        }

        fun map(realm: Realm, responses: List<WaypointDto>) : RealmList<Waypoint> {
            val waypoints = RealmList<Waypoint>()
            responses.forEach { r->
                waypoints.add(map(realm, r))
            }
            return waypoints
        }

        fun map(realm: Realm, response: WaypointDto) : Waypoint {
            // No primary key, so each call inserts a new row; trailId stays at 0 and a null
            // description becomes an empty string.
            val waypoint = realm.createObject(Waypoint::class.java)
            waypoint.description = (response.description ?: "")
            waypoint.latitude = response.latitude
            waypoint.longitude = response.longitude
            return waypoint
        }
    }

}
