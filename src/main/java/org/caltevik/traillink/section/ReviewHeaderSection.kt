/*
 * Shows a single header row titled with a review count, or nothing when hasContent is false. The
 * count is fixed at construction, so showing a changed number takes a new section.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import org.caltevik.traillink.R

class ReviewHeaderSection internal constructor(
    private val hasContent: Boolean,
    private val count: Int
) :
    BaseSection(
        SectionParameters.builder()
            .itemResourceId(R.layout.item_review_header)
            .build()
    ) {

    companion object {
        val TAG: String = ReviewHeaderSection::class.java.simpleName
    }

    override fun setupSection() {
        // nothing here
    }

    /* Base */
    override fun getContentItemsTotal(): Int {
        // The section has one row or none, and count plays no part in whether the header appears.
        return if (hasContent) {
            1
        } else 0
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ReviewHeaderViewHolder(view)
    }

    /* View Holders */


    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        (holder as ReviewHeaderViewHolder).bind(count)
    }

    private class ReviewHeaderViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        fun bind(count: Int) {
            // Zero gives the bare title instead of "Reviews (0)", while a count of 4 gives
            // "Reviews (4)".
            if (count != 0) {
                itemView.findViewById<AppCompatTextView>(R.id.item_review_header_title).text = "Reviews ($count)"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.item_review_header_title).text = "Reviews"
            }

        }
    }
}
