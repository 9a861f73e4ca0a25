/*
 * Maps each My Trails tab (favorites, completed, purchased, downloaded) to its integer code,
 * display text, icon resource and a count taken from a Realm User. Callers convert a stored
 * integer back to a tab with from, then query the per-tab helpers. Each helper is an exhaustive
 * when over the four constants, so a new constant must be handled in every one of them.
 */
package org.caltevik.traillink.fragment

import org.caltevik.traillink.R
import org.caltevik.traillink.realm.User

enum class MyTrailsType(val value: Int) {
    Favorites(0),
    Completed(1),
    Purchased(2),
    Downloaded(3);

    companion object {
        /**
         * The lookup is keyed by the value field rather than ordinal, so from returns null for any
         * integer that matches no constant, for example from(4).
         */
        private val map = MyTrailsType.values().associateBy(MyTrailsType::value)
        fun from(type: Int) = map[type]
    }

    fun countForType(user: User): String {
        return when (this) {
            Favorites -> user.favoriteTrailCount.toString()
            Completed -> user.completedTrailCount.toString()
            // The Purchased count adds both sources, for example 3 subscription trails plus 2
            // token trails gives "5".
            Purchased -> user.subscriptionTrailCount.plus(user.tokenTrailCount).toString()
            Downloaded -> user.downloadedTrails.size.toString()
        }
    }

    fun textForType(): String {
        return when (this) {
            Favorites -> "Favorites"
            Completed -> "Completed"
            Purchased -> "Purchased"
            Downloaded -> "Downloaded"
        }
    }

    fun emptyTextForType(): String {
        return when (this) {
            Favorites   -> "You have no favorite trails"
            Completed   -> "You have no Completed trails"
            Purchased   -> "You have no Purchased trails"
            Downloaded  -> "You have no Downloaded trails"
        }
    }

    fun subTextForType(): String {
        return when (this) {
            Favorites   -> "Save all of your favorite trails"
            Completed   -> "How many different trails have you done?"
            Purchased   -> "Trails you have redeemed or purchased "
            Downloaded  -> "Bring trails with you when you're offline"
        }
    }

    /**
     * Returns a drawable resource id, choosing the green icon when enabled is true and the
     * disabled variant otherwise.
     */
    fun imageForType(enabled: Boolean): Int {
        return when (this) {
            Favorites -> if (enabled) {
                    R.drawable.ic_favorite_green
                } else {
                    R.drawable.ic_favorite_disabled_green
                }
            Completed -> if (enabled) {
                R.drawable.ic_completed_green
            } else {
                R.drawable.ic_completed_disabled_green
            }
            Purchased -> if (enabled) {
                R.drawable.ic_purchased_green
            } else {
                R.drawable.ic_purchased_disabled_green
            }
            Downloaded -> if (enabled) {
                R.drawable.ic_download_green
            } else {
                R.drawable.ic_download_disabled_green
            }
        }
    }

    /**
     * Only Downloaded depends on the user, enabled just when isSubscriber is true; the other three
     * always return true.
     */
    fun enabledForType(user: User) : Boolean {
        return when (this) {
            Favorites -> true
            Completed   -> true
            Purchased   -> true
            Downloaded  -> user.isSubscriber
        }
    }

    /**
     * Every constant currently returns false.
     */
    fun navigatesToWebsite() : Boolean {
        return when (this) {
            Favorites -> false
            Completed -> false
            Purchased -> false
            Downloaded -> false
        }
    }

    /**
     * Every constant currently returns null.
     */
    fun websiteUrl() : String? {
        return when (this) {
            Favorites -> null
            Completed -> null
            Purchased -> null
            Downloaded -> null
        }
    }
}
