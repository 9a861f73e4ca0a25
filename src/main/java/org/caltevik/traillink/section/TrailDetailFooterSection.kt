/*
 * Shows a single footer row with the given text when hasContent is true, and passes taps on that
 * row to subscribers. The adapter asks for the item count, creates the holder, then binds it.
 * Binding sets the text and routes row clicks into a shared subject, which trailDetailFooterDidTap
 * exposes.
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

/**
 * Section that presents the trail detail footer text
 */
class TrailDetailFooterSection constructor(private val hasContent: Boolean, private val text: String) : BaseSection(SectionParameters.builder()
        .itemResourceId(R.layout.item_trail_detail_footer)
        .build()) {

    companion object {
        val TAG: String = TrailDetailFooterSection::class.java.simpleName
    }

    private val footerClickSubject = PublishSubject.create<Unit>()

    override fun setupSection() {
    }

    override fun getContentItemsTotal(): Int {
        // One row when there is content and none otherwise, so an empty footer takes no space in
        // the list.
        return if (hasContent) { 1 } else { 0 }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TrailDetailFooterViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val footerViewHolder = holder as TrailDetailFooterViewHolder
        footerViewHolder.bind(text)

        // Wire footer
        footerViewHolder.itemView.clicks()
                .map { }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(footerClickSubject)
    }

    /**
     * Observe taps on footer
     */
    fun trailDetailFooterDidTap(): Observable<Unit> {
        // This is a PublishSubject, so subscribers get only the taps made after they subscribe. It
        // is typed as Observable, so callers see only the receiving side.
        return footerClickSubject
    }

    private class TrailDetailFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(text: String) {
            itemView.findViewById<AppCompatTextView>(R.id.trail_detail_footer_description_label).text = text
        }
    }
}
