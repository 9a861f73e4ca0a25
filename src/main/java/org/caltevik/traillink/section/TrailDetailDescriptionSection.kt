/*
 * Shows a trail's description as one tappable row and reports taps to callers through
 * trailHeaderDescriptionDidTapDescription. The subject lives on the section, while each bind
 * connects the current row view's clicks to it on the main thread.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import org.caltevik.traillink.R
import org.caltevik.traillink.realm.Trail

class TrailDetailDescriptionSection(
    private val hasContent: Boolean,
    private val trail: Trail
) : BaseSection(
    SectionParameters.builder()
        .itemResourceId(R.layout.item_trail_detail_description)
        .build()
) {

    /**
     * Shared across binds, so a subscriber taken once keeps getting taps from whichever view
     * currently shows the row.
     */
    private val descriptionClickSubject = PublishSubject.create<Unit>()

    fun trailHeaderDescriptionDidTapDescription(): Observable<Unit> = descriptionClickSubject

    override fun setupSection() {}

    /**
     * With hasContent false there is no row, so no tap events can ever be produced.
     */
    override fun getContentItemsTotal(): Int = if (hasContent) 1 else 0

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder =
        TrailDetailDescriptionViewHolder(view)

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TrailDetailDescriptionViewHolder).bind(trail)
        holder.itemView.clicks()
            .map { Unit }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(descriptionClickSubject)
    }

    private class TrailDetailDescriptionViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Only the description text is bound here; the rest of the Trail is not read.
         */
        fun bind(trail: Trail) {
            itemView.findViewById<AppCompatTextView>(R.id.trail_detail_description_label)
                .text = trail.trailDescription
        }
    }

    companion object {
        val TAG: String = TrailDetailDescriptionSection::class.java.simpleName
    }
}
