/*
 * Stores a signed-in account as a Realm object, holding login credentials, subscription state,
 * profile fields, activity counts and lists of related trails, images and reviews. The companion
 * mapping turns network DTOs into managed User rows. It reuses the row whose primary key matches
 * the DTO's account id, so repeated fetches update that row instead of adding another. Read-only
 * helpers answer membership and display questions from the stored fields, while the single setter
 * wraps its change in its own Realm transaction. The mapping functions write to managed objects
 * and call createObject, so they must run inside an already open write transaction.
 */
package org.caltevik.traillink.realm

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.caltevik.traillink.model.dto.UserDto
import org.caltevik.traillink.network.factory.RequestServiceFactory

open class User: RealmObject() {

    // region Properties

    // Authentication properties
    var email: String = ""
    var firstName: String = ""
    var lastName: String = ""
    /**
     * id is the primary key: map both looks users up and creates them by it, and
     * copyToRealmOrUpdate uses it to choose between insert and update.
     */
    @PrimaryKey
    var id: Long = 0
    var username: String = ""
    var authToken: String = ""
    var authTokenSecret: String = ""

    // Subscription properties
    var expirationDate: Date? = null
    var availableTokenCount: Int = 0
    var hasFreeTrail: Boolean = false

    // Extended User Dto profile properties
    var aboutMe: String = ""
    var city: String = ""
    var state: String = ""
    var country: String? = null
    var gender: String? = null
    var phone: String? = null
    var mobileNumber: String? = null
    var birthDate: Date? = null
    var fullName: String = ""
    var street: String? = null
    var zip: String = ""
    var imageId: Long = 0

    // Other User Dto extended properties
    var photoCount: Int = 0
    var routeCount: Int = 0
    var reviewCount: Int = 0
    var guidebookCount: Int = 0
    var favoriteTrailCount: Int = 0
    var completedTrailCount: Int = 0
    var submittedTrailCount: Int = 0
    var subscriptionTrailCount: Int = 0
    var tokenTrailCount: Int = 0

    // endregion

    // region Relationships

    var favoriteTrails = RealmList<Trail>()
    var completedTrails = RealmList<Trail>()
    var trailImages = RealmList<TrailImage>()
    var redeemedTrails = RealmList<Trail>()
    var downloadedTrails = RealmList<Trail>()
    var subscribedTrails = RealmList<Trail>()
    var reviews = RealmList<Review>()

    // endregion

    // region Getters

    fun isTrailFavorited(trailId: Long): Boolean {
        // Builds a list of every favorite's id and scans it, so the cost grows with the list size;
        // the four methods below follow the same pattern on their own lists.
        val trailIds = favoriteTrails.map { it.id }
        return trailIds.contains(trailId)
    }

    fun isTrailRedeemed(trailId: Long): Boolean {
        val trailIds = redeemedTrails.map { it.id }
        return trailIds.contains(trailId)
    }

    fun isTrailCompleted(trailId: Long): Boolean {
        val trailIds = completedTrails.map { it.id }
        return trailIds.contains(trailId)
    }

    fun isTrailDownloaded(trailId: Long): Boolean {
        val trailIds = downloadedTrails.map { it.id }
        return trailIds.contains(trailId)
    }

    fun isTrailSubscribed(trailId: Long): Boolean {
        val trailIds = subscribedTrails.map { it.id }
        return trailIds.contains(trailId)
    }

    /**
     * True only while the expiration lies strictly in the future: an expiration one hour from now
     * gives true, while the current moment or any past one gives false, and a null expiration
     * never counts as a subscriber.
     */
    val isSubscriber: Boolean get() {
        if (expirationDate != null && Date().before(expirationDate))
            return true
        return false
    }

    /**
     * Joins whichever of city and state are non-empty; for example city "Boise" with an empty
     * state returns "Boise", and both empty returns the fixed fallback text.
     */
    fun displayLocation(): String {
        if (city.isNotEmpty() && state.isNotEmpty()) {
            return "$city, $state"
        } else if (city.isNotEmpty()) {
            return city
        } else if (state.isNotEmpty()) {
            return state
        } else {
            return "Unknown Location"
        }
    }

    /**
     * Same shape as displayLocation, but it falls back to an empty string, so callers get ""
     * rather than null when no name is stored.
     */
    fun displayName(): String {
        if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
            return "$firstName $lastName"
        } else if (firstName.isNotEmpty()) {
            return firstName
        } else if (lastName.isNotEmpty()) {
            return lastName
        } else {
            return ""
        }
    }

    fun profileImageUrl(): String? {
        // An id of zero or below means no profile image, and the method returns null instead of a
        // URL.
        if (imageId > 0) {
            return RequestServiceFactory.hostedUrl("https://images.example/ImageHandler.ashx?id=$imageId&t=sm")
        } else {
            return null
        }
    }

    // endregion

    // region Setters

    // Any failure cancels the transaction and is otherwise ignored
    fun toggleFreeTrailWithTransaction(realm: Realm, hasFreeTrail: Boolean) {
        try {
            // The transaction opens before the assignment because changing a field on a managed
            // object outside a write transaction throws; for an unmanaged instance,
            // copyToRealmOrUpdate stores the change by primary key.
            realm.beginTransaction()
            this.hasFreeTrail = hasFreeTrail
            realm.copyToRealmOrUpdate(this)
            realm.commitTransaction()
        } catch (e: Throwable) {
            // Cancelling rolls back the field change and any partial write, so after a failure the
            // stored row keeps its previous value.
            realm.cancelTransaction()
        }
    }

    // endregion

    // region Static Mapping

    companion object {
        @Throws(Exception::class)
        fun map(realm: Realm, responses: List<UserDto>): RealmList<User> {
            // Results keep the order of responses. Two DTOs with the same account id add the same
            // row twice, holding the later DTO's values. An exception from any entry stops the
            // loop and propagates to the caller.
            val users = RealmList<User>()
            responses.forEach {
                users.add(map(realm, it))
            }
            return users
        }

        @Throws(Exception::class)
        fun map(realm: Realm, userDto: UserDto): User {
            // Check Realm for Existing User object...if it exists, edit data
            var user = realm.where(User::class.java).equalTo("id", userDto.acctId).findFirst()
            // A missing row is created with the account id as its primary key, so the id is set
            // once at creation and never assigned afterwards.
            if (user == null) {
                user = realm.createObject(User::class.java, userDto.acctId)
            }
            // These seven fields are always overwritten, with a null DTO value becoming an empty
            // string. The guarded fields below keep their stored value when the DTO omits them, so
            // a DTO with a null city leaves an earlier city in place.
            user.authToken = userDto.authToken ?: ""
            user.authTokenSecret = userDto.authTokenSecret ?: ""
            user.email = userDto.email ?: ""
            user.firstName = userDto.firstName ?: ""
            user.lastName = userDto.lastName ?: ""
            user.username = userDto.userName ?: ""
            user.availableTokenCount = userDto.availableTokenCount
            if (userDto.fullName != null)
                user.fullName = userDto.fullName ?: ""
            if (userDto.aboutMe != null)
                user.aboutMe = userDto.aboutMe ?: ""
            if (userDto.street != null)
                user.street = userDto.street ?: ""
            if (userDto.city != null)
                user.city = userDto.city ?: ""
            if (userDto.state != null)
                user.state = userDto.state ?: ""
            if (userDto.zip != null)
                user.zip = userDto.zip ?: ""
            if (userDto.country != null)
                user.country = userDto.country ?: ""
            if (userDto.phone != null)
                user.phone = userDto.phone ?: ""
            if (userDto.mobileNumber != null)
                user.mobileNumber = userDto.mobileNumber ?: ""
            if (userDto.imageId != null)
                user.imageId = userDto.imageId ?: 0L
            if (userDto.photoCount != null)
                user.photoCount = userDto.photoCount ?: 0
            if (userDto.routeCount != null)
                user.routeCount = userDto.routeCount ?: 0
            if (userDto.reviewCount != null)
                user.reviewCount = userDto.reviewCount ?: 0
            if (userDto.guidebookCount != null)
                user.guidebookCount = userDto.guidebookCount ?: 0
            if (userDto.favoriteTrailCount != null)
                user.favoriteTrailCount = userDto.favoriteTrailCount ?: 0
            if (userDto.completedTrailCount != null)
                user.completedTrailCount = userDto.completedTrailCount ?: 0
            if (userDto.submittedTrailCount != null)
                user.submittedTrailCount = userDto.submittedTrailCount ?: 0
            if (userDto.subscriptionTrailCount != null)
                user.subscriptionTrailCount = userDto.subscriptionTrailCount ?: 0
            if (userDto.tokenTrailCount != null)
                user.tokenTrailCount = userDto.tokenTrailCount ?: 0
            // An empty expiry string is treated the same as a missing one.
            val dateString = userDto.subscriptionExpireDate?.let { expire ->
                if (expire.length > 0) {
                    expire
                } else {
                    null
                }
            }
            // The let block yields null only when parsing fails, because the catch branch ends in
            // null while a successful assignment yields Unit; the run block then clears the date.
            // So expirationDate ends null when the expiry is missing, empty or unparsable, and
            // otherwise holds the parsed instant.
            dateString?.let { date ->
                // A 24-hour UTC time: the trailing Z is Zulu.
                val simpleDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'")
                // Setting UTC makes the clock time in the string be read as UTC rather than in the
                // device's own zone.
                simpleDate.timeZone = TimeZone.getTimeZone("UTC")
                try {
                    user.expirationDate = simpleDate.parse(date)
                } catch (e: ParseException) {
                    e.printStackTrace()
                    null
                }
            } ?: run { user.expirationDate = null }
            return user
        }
    }

    // endregion
  
}
