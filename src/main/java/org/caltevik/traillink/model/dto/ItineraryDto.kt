/*
 * Summary of one itinerary trail as the server sends it. Only apiId and isTopTrail are non-null,
 * starting as 0 and false until set.
 */
package org.caltevik.traillink.model.dto

class ItineraryDto {
    var apiId: Long = 0
    var trailName: String? = null
    var description: String? = null
    var activities: String? = null
    var acctStatus: String? = null
    var counties: String? = null
    var length: Double? = null
    var ratingAverage: Float? = null
    var states: String? = null
    var reviewCount: Int? = null
    var isTopTrail: Boolean = false
    var surfaces: String? = null
    var detailurl: String? = null
    var imagethumb: String? = null
}
