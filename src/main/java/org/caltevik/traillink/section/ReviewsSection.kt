/*
 * Lists reviews, one row per entry in the list. Each row shows the rating, an optional title, the
 * text from reviewText(), the body with an optional line limit and the reviewer's avatar, loaded
 * with Glide. Clicks on any row go into one shared subject as view holders. A subscriber of
 * reviewClickEvent maps the holder's position back into reviews.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding3.view.clicks
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.caltevik.traillink.R
import org.caltevik.traillink.realm.Review

class ReviewsSection internal constructor(
    private val hasContent: Boolean,
    private val reviews: List<Review>,
    private val maxLines: Int = -1
) :
    BaseSection(
        SectionParameters.builder()
            .itemResourceId(R.layout.item_review)
            .build()
    ) {

    companion object {
        val TAG: String = ReviewsSection::class.java.simpleName
    }

    /**
     * Shared by every bound row, so one subscription covers clicks on all reviews.
     */
    private val rowItemClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()

    override fun setupSection() {
        // nothing here
    }

    fun reviewClickEvent(): Observable<RecyclerView.ViewHolder> = rowItemClickSubject

    /* Base */
    override fun getContentItemsTotal(): Int {
        return if (hasContent) {
            // The row count equals the list size, so position in onBindItemViewHolder indexes
            // reviews directly; an empty list gives an empty section even when hasContent is true.
            reviews.size
        } else 0
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ReviewsViewHolder(view)
    }

    /* View Holders */


    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as ReviewsViewHolder).let { reviewsViewHolder ->
            reviewsViewHolder.bind(reviews[position], maxLines)

            // Emits the holder rather than the review, and observeOn delivers each click on the
            // main thread.
            reviewsViewHolder.itemView.clicks()
                .map { reviewsViewHolder }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rowItemClickSubject)
        }
    }

    private class ReviewsViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        fun bind(trailReview: Review, maxLines: Int) {

            // -1 means no limit
            if (maxLines == -1) {
                // A limit is set in both branches so that a recycled holder never keeps the limit
                // from an earlier binding; 999 serves as an unlimited value.
                itemView.findViewById<AppCompatTextView>(R.id.item_review_review).setMaxLines(999)
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.item_review_review).setMaxLines(maxLines)
            }

            // A null rating shows zero stars.
            val rating = trailReview.rating ?: 0
            itemView.findViewById<MaterialRatingBar>(R.id.item_review_rating).rating = rating.toFloat()
            // The title shows only when it has a character above a space; a title of "  " makes
            // the view GONE, so it takes no room in the row.
            if (trailReview.title != null && (trailReview.title ?: "").trim { it <= ' ' }.isNotEmpty()) {
                itemView.findViewById<AppCompatTextView>(R.id.item_review_title).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.item_review_title).text = trailReview.title
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.item_review_title).visibility = View.GONE
            }
            itemView.findViewById<AppCompatTextView>(R.id.item_review_user_date).text = trailReview.reviewText()
            // A null or blank body is replaced by a placeholder string resource, so the row never
            // shows an empty review.
            if (trailReview.body != null && (trailReview.body ?: "").trim { it <= ' ' }.isNotEmpty()) {
                itemView.findViewById<AppCompatTextView>(R.id.item_review_review).text = trailReview.body
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.item_review_review).text =
                    itemView.context.getString(R.string.empty_view_text_review)
            }

            // The avatar is loaded from the URL that urlForReviewer returns for "150". When that
            // is null the default avatar is set instead, which also replaces any image left on a
            // recycled holder.
            trailReview.urlForReviewer("150")?.let { urlString ->
                Glide.with(itemView.context)
                    .load(urlString)
                    .into(itemView.findViewById<AppCompatImageView>(R.id.activity_itinerary_detail_image_view))
            } ?: itemView.findViewById<AppCompatImageView>(R.id.activity_itinerary_detail_image_view)
                .setImageResource(R.drawable.img_avatar)
        }
    }
}
