/*
 * An itinerary page's HTML body with up to three image id and caption pairs, all nullable.
 */
package org.caltevik.traillink.model.dto

class ItineraryDetailDto {
    var contentHtml: String? = null
    var bannerImgId: String? = null
    var bannerImgCaption: String? = null
    var bodyImgId: String? = null
    var bodyImgCaption: String? = null
    var bodyImg2Id: String? = null
    var bodyImg2Caption: String? = null
}
