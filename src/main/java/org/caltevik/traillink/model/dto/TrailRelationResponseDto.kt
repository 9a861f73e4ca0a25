/*
 * Reply for a trail relation: a trail id defaulting to 0 and a nullable relation code.
 */
package org.caltevik.traillink.model.dto

class TrailRelationResponseDto {
    var trailId: Long = 0
    var relation: String? = null
}
