package org.caltevik.traillink.fragment

import java.util.Locale
import org.caltevik.traillink.realm.Trail

/**
 * The sort orders offered on the search screen. Search results are sorted on the device, after
 * they are stored.
 */
enum class SearchSortType {
    Name,
    Distance,
    Length,
    Rating;

    fun nameForType(): String {
        return when (this) {
            Name -> "Name"
            Distance -> "Distance"
            Length -> "Length"
            Rating -> "Rating"
        }
    }

    /**
     * Name A to Z ignoring case, nearest first, shortest first, best rated first (unrated last).
     */
    fun sortedTrails(trails: List<Trail>): List<Trail> {
        return when (this) {
            Name -> trails.sortedBy { it.title.lowercase(Locale.getDefault()) }
            Distance -> trails.sortedBy { it.distanceFromSearch }
            Length -> trails.sortedBy { it.lengthInMiles }
            Rating -> trails.sortedByDescending { it.ratingAverage ?: 0f }
        }
    }

    companion object {
        /**
         * The inverse of nameForType; an unknown title gives Name.
         */
        fun typeForTitle(title: String): SearchSortType {
            return values().firstOrNull { it.nameForType() == title } ?: Name
        }
    }
}
