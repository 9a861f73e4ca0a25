/*
 * Image details for a trail; only imageId is non-null and defaults to 0.
 */
package org.caltevik.traillink.model.dto

class TrailImageDto {
    var imageId: Long = 0
    var trailId: Long? = null
    var title: String? = null
    var caption: String? = null
    var displayName: String? = null
}
