/*
 * Renders one map row in a trail detail list: a "View Trail Map" button with an inline map icon
 * and, unless reviews are hidden, the trail's average rating. The row exists only when hasContent
 * is true. Each bind fills the row's views from the trail, then sends button clicks, mapped to
 * Unit and observed on the main thread, into a shared subject that trailDetailMapDidTapMap
 * returns.
 */
package org.caltevik.traillink.section

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import kotlin.Unit
import kotlinx.android.synthetic.main.item_trail_detail_map.view.*
import org.caltevik.traillink.R
import org.caltevik.traillink.realm.Trail

class TrailDetailMapSection(
        private val hasContent: Boolean,
        private val trail: Trail,
        private val hideReviews: Boolean = false)
    : BaseSection(SectionParameters.builder()
        .itemResourceId(R.layout.item_trail_detail_map)
        .build()) {

    companion object {
        val TAG = TrailDetailMapSection::class.java.simpleName
    }

    /**
     * This subject is shared across binds, so one subscriber through trailDetailMapDidTapMap sees
     * taps from whichever view holder is currently bound.
     */
    private val mapClickSubject = PublishSubject.create<Unit>()

    override fun setupSection() {
    }

    override fun getContentItemsTotal(): Int {
        return if (hasContent) {
            1
        } else {
            0
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TrailDetailMapViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mapViewHolder = holder as TrailDetailMapViewHolder
        mapViewHolder.bind(trail, hideReviews)

        mapViewHolder.itemView.trail_detail_map_button.clicks()
                .map { Unit }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mapClickSubject)
    }

    private class TrailDetailMapViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(trail: Trail, hideReviews: Boolean) {
            // The leading spaces give the icon a character to replace and leave a gap before the
            // label, because the span below turns index 0 into the image.
            val  string = SpannableString("   View Trail Map")
            val drawable = AppCompatResources.getDrawable(itemView.context, R.drawable.ic_view_map)
            drawable?.let { nonNull ->
                nonNull.setBounds(0, 0, nonNull.intrinsicWidth, nonNull.intrinsicHeight)
                string.setSpan(ImageSpan(nonNull, ImageSpan.ALIGN_CENTER), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                itemView.trail_detail_map_button.text = string
            } ?: run {
                itemView.trail_detail_map_button.text = "View Trail Map"
            }

            if (hideReviews) {
                itemView.trail_detail_map_review_label.text = ""
                itemView.trail_detail_map_review_container.visibility = View.GONE
            } else {
                // Zero or negative averages count as a missing rating, so a trail whose average is
                // 0 hides the rating container instead of showing a zero.
                val userRating = trail.ratingAverage?.takeIf { rating -> rating > 0 }
                userRating?.let { nonNull ->
                    itemView.trail_detail_map_review_label.text = nonNull.toString()
                    itemView.trail_detail_map_review_container.visibility = View.VISIBLE
                } ?: run {
                    itemView.trail_detail_map_review_label.text = ""
                    itemView.trail_detail_map_review_container.visibility = View.GONE
                }
            }
        }
    }

    fun trailDetailMapDidTapMap(): Observable<Unit> {
        return mapClickSubject
    }
}
