/*
 * One trail review with its submitter's name, account and image. Everything except reviewId may be
 * null, and reviewDate is a java.util.Date.
 */
package org.caltevik.traillink.model.dto

import java.util.Date

class TrailReviewDto {
    var reviewId: Long = 0
    var trailId: Long? = null
    var title: String? = null
    var reviewText: String? = null
    var reviewDate: Date? = null
    var rating: Int? = null
    var submitterName: String? = null
    var submitterAcctId: Long? = null
    var submitterImageId: Long? = null
}
