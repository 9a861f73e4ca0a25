/*
 * Attraction record from the server; Attraction.map turns a null name, type or imageId into an
 * empty string or zero.
 */
package org.caltevik.traillink.model.dto

class AttractionDto {
    var name: String? = null
    var imageId: Long? = null
    var type: String? = null
    var latitude: Float = 0f
    var longitude: Float = 0f
}
