/*
 * Attraction is a Realm-stored point on a map, such as a bike shop or lodging. Its type text
 * selects an icon and a description; unknown types fall back to a default icon and to the text as
 * written. The companion's map functions turn server DTOs into Realm objects, one per DTO.
 */
package org.caltevik.traillink.realm

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import org.caltevik.traillink.R
import org.caltevik.traillink.model.dto.AttractionDto

open class Attraction : RealmObject() {

    var name: String = ""
    var imageId: Long = 0
    /**
     * Holds one of the four codes below, or "" when the response gave no type; any other text is
     * kept unchanged.
     */
    var type: String = ""
    var latitude: Float = 0f
    var longitude: Float = 0f

    /**
     * The attraction's name, or the description of its type when it has none.
     */
    fun displayTitle(): String {
        // For example, an empty name with type "Food" gives "Food & Drink".
        return if (name.isNotEmpty()) name else descForAttractionType(type)
    }

    companion object {

        private const val ATTRACTION_BIKE_SHOP = "BikeShop"
        private const val ATTRACTION_FOOD = "Food"
        private const val ATTRACTION_LODGING = "Lodging"
        private const val ATTRACTION_POINT_OF_INTEREST = "PointOfInterest"

        fun attractionTypes(): List<String> {
            return listOf(
                ATTRACTION_BIKE_SHOP,
                ATTRACTION_FOOD,
                ATTRACTION_LODGING,
                ATTRACTION_POINT_OF_INTEREST
            )
        }

        /**
         * There is one entry per attraction, in input order, so repeated types stay repeated.
         */
        fun typesForAttractions(attractions: List<Attraction>): List<String> {
            return attractions.map { it.type }
        }

        /**
         * Any unknown type falls back to mm_traillink.
         */
        fun iconForAttractionType(type: String): Int {
            return when (type) {
                ATTRACTION_BIKE_SHOP -> R.drawable.mm_bike_shop
                ATTRACTION_FOOD -> R.drawable.mm_food
                ATTRACTION_LODGING -> R.drawable.mm_lodging
                ATTRACTION_POINT_OF_INTEREST -> R.drawable.mm_point_of_interest
                else -> R.drawable.mm_traillink
            }
        }

        /**
         * Any unknown type is shown as written.
         */
        fun descForAttractionType(type: String): String {
            return when (type) {
                ATTRACTION_BIKE_SHOP -> "Bike Shops"
                ATTRACTION_FOOD -> "Food & Drink"
                ATTRACTION_LODGING -> "Lodging"
                ATTRACTION_POINT_OF_INTEREST -> "Points of Interest"
                else -> type
            }
        }

        /**
         * The list follows the order of responses. Duplicate DTOs become separate stored objects.
         */
        fun map(realm: Realm, responses: List<AttractionDto>): RealmList<Attraction> {
            val attractions = RealmList<Attraction>()
            responses.forEach { r ->
                attractions.add(map(realm, r))
            }
            return attractions
        }

        fun map(realm: Realm, response: AttractionDto): Attraction {
            // createObject needs realm to be in a write transaction, so callers must run both map
            // functions inside one. The object is managed from the start and is filled in place.
            val attraction = realm.createObject(Attraction::class.java)
            attraction.name = response.name ?: ""
            attraction.imageId = response.imageId ?: 0L
            attraction.type = response.type ?: ""
            attraction.latitude = response.latitude
            attraction.longitude = response.longitude
            return attraction
        }
    }
}
