/*
 * Stores a trail as a Realm object and fills it from network TrailDto records. The companion's map
 * functions find a stored Trail by id or create one, then copy the DTO fields in, stripping HTML
 * and expanding state codes through cleanseStates. map fills every field and may start an
 * itinerary download, while mapNearby refreshes only a subset. Instance methods build display
 * values from the stored fields, such as distance from the device's last known location and state
 * codes from stored names. The stateList and stateAbbrevList maps convert between codes and names
 * in both directions.
 */
package org.caltevik.traillink.realm

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.Locale
import org.apache.commons.collections4.MapUtils
import org.caltevik.traillink.model.dto.TrailDto
import org.caltevik.traillink.model.location.TrailLinkLocationManager
import org.caltevik.traillink.network.factory.ClientFactory
import org.caltevik.traillink.utility.string.StringHelper

/**
 * Each Trail is keyed by id, so the map functions update a stored row in place rather than adding
 * a second copy.
 */
open class Trail : RealmObject() {

    @PrimaryKey var id = 0L
    var title = ""
    var trailDescription = ""
    var trailStatus: String? = null
    var lengthInMiles = 0.0
    var ratingAverage: Float? = null
    var states = ""
    var surfaces: String? = null
    var category: String? = null
    var imageId: Long? = null
    var heroId: Long? = null
    var detailUrl: String? = null
    /**
     * A latitude or longitude of 0 is treated as no location by hasLocation and
     * displayDistanceFromCurrentLocation.
     */
    var latitude: Float = 0F
    var longitude: Float = 0F
    var counties: String? = null
    var reviewCount = 0
    var uses: String? = null
    var tokenCost = 0
    var distanceFromSearch = 0F
    var isTopTrail = false
    var hasSpatialData = false
    var lastUpdated: Date? = null
    var parking: String = ""
    /**
     * Lists of related Realm objects; the map functions here never change them, so earlier
     * contents are kept.
     */
    var nearbyTrails = RealmList<Trail>()
    var trailImages = RealmList<TrailImage>()
    var trailTiles = RealmList<TrailTile>()
    var trailReviews = RealmList<Review>()
    var waypoints = RealmList<Waypoint>()
    var trailLines = RealmList<TrailLine>()
    var trailAttractions = RealmList<Attraction>()
    var trailDetail: String? = null
    var hasItinerary = false
    var userId: Long? = null

    var itinerary: Itinerary? = null
    var isPreviewed: Boolean = false

    /**
     * Opens its own transaction, so the realm must not already be in one. copyToRealmOrUpdate also
     * accepts a Trail that is not yet stored. Any Throwable cancels the transaction and is
     * swallowed, so the caller never sees a failure.
     */
    fun togglePreviewWithTransaction(realm: Realm, isPreviewed: Boolean) {
        try {
            realm.beginTransaction()
            this.isPreviewed = isPreviewed
            realm.copyToRealmOrUpdate(this)
            realm.commitTransaction()
        } catch (e: Throwable) {
            realm.cancelTransaction()
        }
    }

    val isTooLargeToDownload: Boolean get() {
        // Lengths above 500 miles count as too large; exactly 500 does not.
        return lengthInMiles > 500
    }

    fun hasLocation(): Boolean {
        // Both coordinates must be non-zero. A trail exactly on the equator or prime meridian
        // therefore reports no location.
        return this.latitude != 0f && this.longitude != 0f
    }

    fun centerCoordinate(): LatLng {
        return LatLng(this.latitude.toDouble(), this.longitude.toDouble())
    }

    fun displayDistanceFromCurrentLocation(): String? {
        // Returns null when the location manager has no fix yet.
        val lastLocation = TrailLinkLocationManager.lastLocation ?: return null
        val userLocationCoordinates = LatLng(lastLocation.latitude, lastLocation.longitude)
        val coordinate = centerCoordinate()

        // This check returns null when either coordinate is zero, matching hasLocation.
        if (coordinate.latitude == 0.0 || coordinate.longitude == 0.0) { return null }
        // computeDistanceBetween returns metres, and dividing by 1609.344 converts to miles. For
        // example, 16093.44 m becomes 10.0, formatted to one decimal place in the device locale.
        val distance = SphericalUtil.computeDistanceBetween(userLocationCoordinates, coordinate)/1609.344
        return String.format(Locale.getDefault(), "%.1f", distance)
    }

    fun stateCodes(): String {
        // Stored states holds full names, so this looks each one up in the inverted map. For
        // example, "Ohio, Indiana" gives "OH, IN". Names not in the map are dropped, and if none
        // match the result is "".
        val stateCodes = states.split(", ").mapNotNull { stateAbbrevList[it] }
        return if (stateCodes.isNotEmpty()) { stateCodes.joinToString(", ") } else { "" }
    }

    companion object {
        /**
         * Short relation codes used as string constants.
         */
        const val RELATION_FREEBIE = "FRE"
        const val RELATION_TOKEN = "TKN"
        const val RELATION_COMPLETE = "CMP"
        const val RELATION_FAVORITE = "FAV"
        const val RELATION_SUBSCRIPTION = "SBS"

        val stateList = mapOf(
                "AL" to "Alabama",
                "AK" to "Alaska",
                "AB" to "Alberta",
                "AZ" to "Arizona",
                "AR" to "Arkansas",
                "BC" to "British Columbia",
                "CA" to "California",
                "CO" to "Colorado",
                "CT" to "Connecticut",
                "DE" to "Delaware",
                "DC" to "District of Columbia",
                "FL" to "Florida",
                "GA" to "Georgia",
                "GU" to "Guam",
                "HI" to "Hawaii",
                "ID" to "Idaho",
                "IL" to "Illinois",
                "IN" to "Indiana",
                "IA" to "Iowa",
                "KS" to "Kansas",
                "KY" to "Kentucky",
                "LA" to "Louisiana",
                "ME" to "Maine",
                "MB" to "Manitoba",
                "MD" to "Maryland",
                "MA" to "Massachusetts",
                "MI" to "Michigan",
                "MN" to "Minnesota",
                "MS" to "Mississippi",
                "MO" to "Missouri",
                "MT" to "Montana",
                "NE" to "Nebraska",
                "NV" to "Nevada",
                "NB" to "New Brunswick",
                "NH" to "New Hampshire",
                "NJ" to "New Jersey",
                "NM" to "New Mexico",
                "NY" to "New York",
                "NF" to "Newfoundland",
                "NC" to "North Carolina",
                "ND" to "North Dakota",
                "NT" to "Northwest Territories",
                "NS" to "Nova Scotia",
                "NU" to "Nunavut",
                "OH" to "Ohio",
                "OK" to "Oklahoma",
                "ON" to "Ontario",
                "OR" to "Oregon",
                "PA" to "Pennsylvania",
                "PE" to "Prince Edward Island",
                "PR" to "Puerto Rico",
                "QC" to "Quebec",
                "RI" to "Rhode Island",
                "SK" to "Saskatchewan",
                "SC" to "South Carolina",
                "SD" to "South Dakota",
                "TN" to "Tennessee",
                "TX" to "Texas",
                "UT" to "Utah",
                "VT" to "Vermont",
                "VI" to "Virgin Islands",
                "VA" to "Virginia",
                "WA" to "Washington",
                "WV" to "West Virginia",
                "WI" to "Wisconsin",
                "WY" to "Wyoming",
                "YT" to "Yukon Territory"
        )

        /**
         * Maps each full name back to its code so stateCodes can reverse cleanseStates.
         */
        val stateAbbrevList = MapUtils.invertMap(stateList)
        const val NEARBY_LIMIT = 60
        const val NEARBY_DISTANCE = 50

        // Expands two-letter state codes to full names; unknown codes are dropped
        fun cleanseStates(rawStates: String): String {
            // The trimmed copy is used only for the empty and "null" checks. The split below uses
            // the untrimmed input.
            val states = rawStates.trim { it <= ' ' }
            return if (states != "") {
                val rawStateArray = rawStates.split(", ")
                val mappedStates = mutableListOf<String>()
                if (rawStateArray.isNotEmpty()) {
                    for (state in rawStateArray) {
                        // Entries of two characters or fewer are treated as codes, and longer
                        // entries are kept as written. For example, "OH, Pennsylvania, ZZ" gives
                        // "Ohio, Pennsylvania".
                        if (state.length <= 2) {
                            stateList[state]?.let {
                                mappedStates.add(it)
                            }
                        }
                        else {
                            mappedStates.add(state)
                        }
                    }
                }
                // An input that is the literal text "null" yields "" instead of a name list.
                if (states != "null") { mappedStates.joinToString(", ")} else { "" }
            }
            else { "" }
        }

        /**
         * Keeps the order of responses. Each element goes through the single-DTO map, so the same
         * transaction rules apply.
         */
        fun map(realm: Realm, responses: List<TrailDto>): RealmList<Trail> {
            val trailList = RealmList<Trail>()
            responses.forEach { trailList.add(this.map(realm, it)) }
            return trailList
        }

        fun map(realm: Realm, trailDto: TrailDto): Trail {
            // Looks up by primary key and creates the row only if missing. Both steps and the
            // field writes below need an open write transaction on realm.
            var trail = realm.where(Trail::class.java).equalTo("id", trailDto.trailId).findFirst()
            if (trail == null) {
                trail = realm.createObject(Trail::class.java, trailDto.trailId)
            }

            // Only acts when the DTO states hasItinerary. The fetch starts only if no itinerary is
            // stored yet. It is subscribed without handlers, so the result is not awaited here.
            // trailId must not be null here or the !! throws.
            trailDto.hasItinerary?.let {
                trail.hasItinerary = trailDto.hasItinerary ?: false
                if (trail.hasItinerary && trail.itinerary == null) {
                    val itineraryClient = ClientFactory.itinerary
                    itineraryClient.getItineraryDetail(realm, trailId = trailDto.trailId!!).subscribe()
                }
            }

            trail.title = StringHelper.stringWithoutHtmlAndNewline(trailDto.trailName) ?: ""
            trail.trailDescription = StringHelper.stringWithoutHtml(trailDto.description) ?: ""
            trail.trailStatus = trailDto.acctStatus
            trail.lengthInMiles = trailDto.length ?: 0.0
            trail.ratingAverage = trailDto.ratingAverage ?: 0f
            trail.states = cleanseStates(trailDto.states ?: "")
            trail.surfaces = trailDto.surfaces ?: ""
            trail.imageId = trailDto.imageThumb
            trail.heroId = trailDto.heroThumb
            trail.detailUrl = trailDto.detailUrl ?: ""
            trail.latitude = trailDto.lat ?: 0f
            trail.longitude = trailDto.lon ?: 0f
            trail.counties = trailDto.counties
            trail.reviewCount = trailDto.reviewCount ?: 0
            trail.uses = trailDto.activities ?: ""
            trail.tokenCost = trailDto.tokenCost ?: 0
            trail.category = trailDto.category ?: ""
            trail.distanceFromSearch = trailDto.distanceFromSearch ?: 0.0f
            trail.isTopTrail = trailDto.isTopTrail ?: false
            trail.hasSpatialData = trailDto.hasSpatial ?: false
            val parking = trailDto.parking ?: ""
            // Parking is overwritten only when the DTO has a non-empty value, so a previously
            // stored parking text survives a response without one.
            if (parking.isNotEmpty()) {
                trail.parking = StringHelper.stringWithoutHtml(parking) ?: ""
            }
            // Stamped with the current time on every full map, not on mapNearby.
            trail.lastUpdated = Date()

            return trail
        }

        fun mapNearby(realm: Realm, responses: List<TrailDto>): RealmList<Trail> {
            val trailList = RealmList<Trail>()
            responses.forEach {  trailList.add(this.mapNearby(realm, it)) }
            return trailList
        }

        /**
         * Same lookup-or-create as map, but only the fields below are written. Rating, counts,
         * itinerary and other fields keep whatever a previous full map stored. Unlike map,
         * detailUrl is copied as-is, so it may be null.
         */
        fun mapNearby(realm: Realm, trailDto: TrailDto): Trail {
            var trail = realm.where(Trail::class.java).equalTo("id", trailDto.trailId).findFirst()
            if (trail == null) {
                trail = realm.createObject(Trail::class.java, trailDto.trailId)
            }

            trail.title = StringHelper.stringWithoutHtmlAndNewline(trailDto.trailName) ?: ""
            trail.trailDescription = StringHelper.stringWithoutHtml(trailDto.description) ?: ""
            trail.detailUrl = trailDto.detailUrl
            trail.trailStatus = trailDto.acctStatus
            trail.lengthInMiles = trailDto.length ?: 0.0
            trail.states = cleanseStates(trailDto.states ?: "")
            trail.surfaces = trailDto.surfaces ?: ""
            trail.imageId = trailDto.imageThumb
            trail.latitude = trailDto.lat ?: 0f
            trail.longitude = trailDto.lon ?: 0f

            return trail
        }
    }
}
