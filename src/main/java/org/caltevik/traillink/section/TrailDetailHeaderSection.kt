/*
 * Draws the one-row header of a trail detail screen from a Trail and an optional User, and turns
 * taps on its eight controls into one event stream per control. The adapter counts the row, builds
 * the holder and binds it. The holder fills in the title, rating, review count, location,
 * completion, download and favorite state, and the background image. The section subscribes each
 * control's clicks to its own PublishSubject. Callers get those subjects through the
 * trailHeaderDidTap methods, and with a null user every per-user flag shows as off.
 */
package org.caltevik.traillink.section

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding3.view.clicks
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.caltevik.traillink.R
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailImage
import org.caltevik.traillink.realm.User

/**
 * Section that presents trail details header
 */
class TrailDetailHeaderSection (private val hasContent: Boolean, private val trail: Trail, private var currentUser: User?) : BaseSection(SectionParameters.builder()
        .itemResourceId(R.layout.item_trail_detail_header)
        .build()) {

    companion object {
        val TAG: String = TrailDetailHeaderSection::class.java.simpleName
    }

    /**
     * There is one subject per control. Each is fed from onBindItemViewHolder and handed out by
     * the matching trailHeaderDidTap method, so the screen subscribes to the section rather than
     * to the views.
     */
    private val backClickSubject = PublishSubject.create<Unit>()
    private val shareClickSubject = PublishSubject.create<Unit>()
    private val favoriteClickSubject = PublishSubject.create<Unit>()
    private val photoClickSubject = PublishSubject.create<Unit>()
    private val mapClickSubject = PublishSubject.create<Unit>()
    private val reviewsClickSubject = PublishSubject.create<Unit>()
    private val completeClickSubject = PublishSubject.create<Unit>()
    private val downloadClickSubject = PublishSubject.create<Unit>()

    override fun setupSection() {

    }

    override fun getContentItemsTotal(): Int {
        // Zero rows hides the header entirely when there is no content.
        return if (hasContent) { 1 } else { 0 }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TrailDetailHeaderViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast relies on getItemViewHolder creating this holder type for the section's items.
        val headerViewHolder = holder as TrailDetailHeaderViewHolder
        // Views are filled in first, then each control's clicks are subscribed into its subject.
        // Every click stream is mapped to Unit and observed on the main thread.
        headerViewHolder.bind(trail, currentUser)

        // Wire back button
        headerViewHolder.itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_back_button).clicks()
                .map { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(backClickSubject)

        // Wire share button
        headerViewHolder.itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_share_button).clicks()
                .map { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(shareClickSubject)

        // Wire favorite button
        headerViewHolder.itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_favorite_button).clicks()
                .map { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(favoriteClickSubject)

        // Wire photo button
        headerViewHolder.itemView.findViewById<AppCompatButton>(R.id.trail_detail_header_photo_button).clicks()
                .map { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(photoClickSubject)

        // Wire view reviews
        val mergedReviewsClicks = Observable.merge(
                headerViewHolder.itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_view_reviews_button).clicks().map { },
                headerViewHolder.itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_review_count_label).clicks().map { })

        // The view reviews button and the review count label feed one merged stream, so a tap on
        // either one reaches reviews subscribers as the same event.
        mergedReviewsClicks
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(reviewsClickSubject)

        // Wire view map
        headerViewHolder.itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_view_map_button).clicks()
                .map { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mapClickSubject)

        // Wire complete
        headerViewHolder.itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_view_complete_button).clicks()
                .map { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(completeClickSubject)

        // Wire download
        headerViewHolder.itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_view_download_button).clicks()
                .map { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(downloadClickSubject)
    }

    /**
     * Observe taps on back button
     */
    fun trailHeaderDidTapBack(): Observable<Unit> {
        // It is returned as Observable so callers can only subscribe, and as a PublishSubject it
        // delivers only the taps made after subscription.
        return backClickSubject
    }

    /**
     * Observe taps on share button
     */
    fun trailHeaderDidTapShare(): Observable<Unit> {
        return shareClickSubject
    }

    /**
     * Observe taps on favorite button
     */
    fun trailHeaderDidTapFavorite(): Observable<Unit> {
        return favoriteClickSubject
    }

    /**
     * Observe taps on photo button
     */
    fun trailHeaderDidTapPhoto(): Observable<Unit> {
        return photoClickSubject
    }

    /**
     * Observe taps on view map
     */
    fun trailHeaderDidTapMap(): Observable<Unit> {
        return mapClickSubject
    }

    /**
     * Observe taps on view reviews
     */
    fun trailHeaderDidTapReviews(): Observable<Unit> {
        return reviewsClickSubject
    }

    /**
     * Observe taps on complete button
     */
    fun trailHeaderDidTapComplete(): Observable<Unit> {
        return completeClickSubject
    }

    /**
     * Observe taps on download button
     */
    fun trailHeaderDidTapDownload(): Observable<Unit> {
        return downloadClickSubject
    }

    private class TrailDetailHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Reads the shown values from trail and currentUser as they are when this row is bound.
         */
        fun bind(trail: Trail, currentUser: User?) {
            // Name
            itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_title_label).text = trail.title

            // Rating
            itemView.findViewById<MaterialRatingBar>(R.id.item_trail_detail_header_review_star).rating = trail.ratingAverage ?: 0.0f

            // Meta
            when (val reviewCount = trail.reviewCount) {
                // The review count picks the label: 0 gives No Reviews, 1 gives 1 Review, and any
                // other value, such as 7, gives 7 Reviews.
                0 -> itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_review_count_label).text = "No Reviews"
                1 -> itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_review_count_label).text = reviewCount.toString() + " Review"
                else -> itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_review_count_label).text = reviewCount.toString() + " Reviews"
            }

            // Location label
            itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_location_label).text = trail.states

            // Complete button
            val isComplete = currentUser?.isTrailCompleted(trail.id)?: false
            // isComplete is false when there is no user or the user has not completed this trail,
            // and the label then reads Complete.
            if (isComplete) {
                itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_view_complete_label).text = "Completed"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_view_complete_label).text = "Complete"
            }

            // The label and the button share the same selected flag, so their selected styling
            // follows the completion state together.
            itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_view_complete_label).isSelected = isComplete

            itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_view_complete_button).isSelected = isComplete

            // Download button
            itemView.findViewById<FrameLayout>(R.id.trail_detail_header_view_download_container).visibility = if (!trail.isTooLargeToDownload) { View.VISIBLE } else { View.GONE }

            // The download flag is computed whether or not the container above was hidden. GONE
            // also removes that container from the layout, not just from view.
            val isDownload = currentUser?.isTrailDownloaded(trail.id) ?: false
            if (isDownload) {
                itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_view_download_label).text = "Downloaded"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_view_download_label).text = "Download"
            }
            itemView.findViewById<AppCompatTextView>(R.id.trail_detail_header_view_download_label).isSelected = isDownload
            itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_view_download_button).isSelected = isDownload

            // Favorite button
            val isFavorite = currentUser?.isTrailFavorited(trail.id) ?: false
            // Favorite state is shown only through the button's selected flag, which is false when
            // there is no user.
            itemView.findViewById<AppCompatImageButton>(R.id.trail_detail_header_favorite_button).isSelected = isFavorite

            // Photos button & Image
            if (trail.imageId != null) {
                // A non-null imageId counts as having images, and the photo button then shows the
                // size of trail.trailImages, so 12 images show 12. Otherwise the placeholder image
                // and 0 are shown.
                setImage(trail)
                itemView.findViewById<AppCompatButton>(R.id.trail_detail_header_photo_button).text = trail.trailImages.size.toString()
            } else {
                setEmptyImage()
                itemView.findViewById<AppCompatButton>(R.id.trail_detail_header_photo_button).text = "0"
            }
        }

        /**
         * Set the image from the Trail
         * @param trail Trail of this section
         */
        private fun setImage(trail: Trail) {
            // Prefers heroId and falls back to imageId when heroId is null or 0. For example,
            // heroId 0 and imageId 42 give 42. If both are null or 0, 0L is passed to urlForImage.
            val heroID = trail.heroId?.takeIf { it != 0L } ?: trail.imageId?.takeIf { it != 0L }
            val url = TrailImage.urlForImage(trail.title, heroID ?: 0L, "640")

            // A null or empty URL falls back to the placeholder instead of asking Glide to load
            // nothing.
            if (url == null || url.isEmpty()) {
                setEmptyImage()
            } else {
                // Glide loads asynchronously with the item view's context, so the image may appear
                // after the row is already shown.
                Glide.with(itemView.context)
                        .load(url)
                        .into(itemView.findViewById<AppCompatImageView>(R.id.trail_detail_header_background_image))
            }
        }

        private fun setEmptyImage() {
            // This placeholder is used when the trail has no imageId or no usable URL. It also
            // replaces whatever drawable the image view was showing before.
            itemView.findViewById<AppCompatImageView>(R.id.trail_detail_header_background_image).setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.img_splash))
        }
    }
}
