/*
 * Account profile exchanged with the server: identity, credentials and the auth token pair, postal
 * and phone contact, subscription expiry, and per-category counts. acctId and availableTokenCount
 * are the only non-null fields and start at 0.
 */
package org.caltevik.traillink.model.dto

class UserDto {
    var acctId: Long = 0
    var userName: String? = null
    var password: String? = null
    var email: String? = null
    var authToken: String? = null
    var authTokenSecret: String? = null
    var firstName: String? = null
    var middleName: String? = null
    var lastName: String? = null
    var suffix: String? = null
    var fullName: String? = null
    var aboutMe: String? = null
    var street: String? = null
    var altLine1: String? = null
    var altLine2: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var country: String? = null
    var phone: String? = null
    var mobileNumber: String? = null
    var imageId: Long? = null
    var availableTokenCount: Int = 0
    /**
     * Kept as text rather than a Date, so callers parse it themselves.
     */
    var subscriptionExpireDate: String? = null
    var photoCount: Int? = null
    var routeCount: Int? = null
    var reviewCount: Int? = null
    var guidebookCount: Int? = null
    var favoriteTrailCount: Int? = null
    var completedTrailCount: Int? = null
    var submittedTrailCount: Int? = null
    var subscriptionTrailCount: Int? = null
    var tokenTrailCount: Int? = null
}
