/*
 * Trail record from the server. Every field is nullable, so a missing value stays distinct from
 * zero or false. imageThumb and heroThumb are numbers here, while ItineraryDto holds imagethumb as
 * a string.
 */
package org.caltevik.traillink.model.dto

class TrailDto {
    var trailId: Long? = null
    var trailName: String? = null
    var description: String? = null
    var acctStatus: String? = null
    var length: Double? = null
    var ratingAverage: Float? = null
    var states: String? = null
    var surfaces: String? = null
    var imageThumb: Long? = null
    var heroThumb: Long? = null
    var detailUrl: String? = null
    var lat: Float? = null
    var lon: Float? = null
    var counties: String? = null
    var reviewCount: Int? = null
    var activities: String? = null
    var tokenCost: Int? = null
    var category: String? = null
    var distanceFromSearch: Float? = null
    var isTopTrail: Boolean? = null
    var hasSpatial: Boolean? = null
    var hasItinerary: Boolean? = null
    var parking: String? = null
}
