/*
 * A described map point whose coordinates default to 0.
 */
package org.caltevik.traillink.model.dto

class WaypointDto {
    var description: String? = null
    var latitude: Float = 0f
    var longitude: Float = 0f
}
