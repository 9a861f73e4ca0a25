/*
 * Saves trail reviews from network DTOs into Realm and builds display text for them. The
 * companion's map methods find or create a Review by reviewId and fill it, so they need the
 * caller's write transaction. reviewText and urlForReviewer only read stored fields.
 */
package org.caltevik.traillink.realm

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.caltevik.traillink.R
import org.caltevik.traillink.base.TrailLinkApplication
import org.caltevik.traillink.model.dto.TrailReviewDto
import org.caltevik.traillink.network.factory.RequestServiceFactory
import org.caltevik.traillink.utility.string.StringHelper

open class Review : RealmObject() {
    @PrimaryKey var id: Long = 0
    var userImageId: Long? = null
    var username: String? = null
    var rating: Int? = null
    var date: Date? = null
    var title: String? = null
    var body: String? = null
    var userId: Long? = null
    var trailId: Long? = null

    /**
     * Builds "By <username> in <date>", using the date pattern from string resources in the
     * default locale. With no username the prefix is left out. With no date, "unknown" takes the
     * date's place, for example "By X in unknown".
     */
    fun reviewText():String {
        var value = when (username.isNullOrEmpty()) {
            true -> ""
            false -> String.format("By %s in ", username)
        }

        date?.let {
            val dateFormatter = SimpleDateFormat(TrailLinkApplication.appContext.getString(R.string.rtc_review_format), Locale.getDefault())
            return String.format("%s%s", value, dateFormatter.format(it))
        }

        return String.format("%s%s", value, "unknown")
    }

    /**
     * Only a positive userImageId gives a URL. Id 42 with size "s" puts id=42&t=s into the image
     * handler address, which is then passed through hostedUrl. A null, 0 or negative id gives
     * null.
     */
    fun urlForReviewer(imageSize: String): String? = userImageId?.let {
            when(it > 0L) {
                true -> RequestServiceFactory.hostedUrl(String.format(Locale.getDefault(), "https://images.example/ImageHandler.ashx?id=%d&t=%s", it, imageSize))
                false -> null
            }
        }

    companion object {
        /**
         * Maps the DTOs in iteration order. An empty list gives an empty RealmList.
         */
        fun map(realm: Realm, responses: List<TrailReviewDto>): RealmList<Review> {
            val reviews = RealmList<Review>()
            responses.iterator().forEach {
                reviews.add(Review.map(realm, it))
            }
            return reviews
        }

        fun map(realm: Realm, trailReviewDto: TrailReviewDto): Review {
            // The DTO's reviewId is the key, so a repeated response updates the same row rather
            // than adding another.
            val primaryKey = trailReviewDto.reviewId
            val review = realm.where(Review::class.java)
                    .equalTo("id", primaryKey)
                    .findFirst() ?: realm.createObject(Review::class.java, primaryKey)

            // Body, date, rating and title are always replaced with whatever the DTO holds.
            // Submitter and trail fields change only when the DTO has them.
            review.body = StringHelper.stringWithoutHtmlAndNewline(trailReviewDto.reviewText)
            review.date = trailReviewDto.reviewDate
            review.rating = trailReviewDto.rating
            review.title = trailReviewDto.title
            trailReviewDto.submitterName?.let { review.username = it }
            trailReviewDto.submitterAcctId?.let { review.userId = it }
            trailReviewDto.submitterImageId?.let { review.userImageId = it }
            trailReviewDto.trailId?.let { review.trailId = it }
            return review
        }
    }
}
