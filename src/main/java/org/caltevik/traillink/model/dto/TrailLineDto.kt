/*
 * One trail line point with its lineNum; every field defaults to zero.
 */
package org.caltevik.traillink.model.dto

class TrailLineDto {
    var latitude: Float = 0f
    var longitude: Float = 0f
    var lineNum: Int = 0
}
