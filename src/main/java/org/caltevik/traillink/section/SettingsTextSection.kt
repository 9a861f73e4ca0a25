/*
 * Shows one settings row with a title, an optional subtitle and an optional disclosure indicator,
 * with an optional header above it, inside a sectioned RecyclerView adapter. Both the row count
 * and the header's visibility depend on hasContent, so a section built with hasContent false adds
 * nothing to the list. Each time the row is bound, taps on its view are forwarded into a shared
 * subject. Callers listen through itemClickEvent rather than to the views themselves.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import org.caltevik.traillink.R

class SettingsTextSection(
    private val hasContent: Boolean,
    private val text: String,
    private val isDisclosureShown: Boolean,
    private val subText: String = "",
    private val headerText: String = ""
) : BaseSection(
    SectionParameters.builder()
        .itemResourceId(R.layout.item_settings_text)
        .headerResourceId(R.layout.item_header)
        .build()
) {

    /**
     * Belongs to the section rather than to a view holder, so a subscriber taken once keeps
     * getting taps even after rows are recycled and bound again.
     */
    private val rowItemClickSubject = PublishSubject.create<Unit>()

    override fun setupSection() {
        // A header needs both content and a non-empty headerText. With the default empty
        // headerText, the row appears with no header above it.
        setHasHeader(hasContent && headerText.isNotEmpty())
    }

    fun itemClickEvent(): Observable<Unit> = rowItemClickSubject

    /**
     * The section has a single row or none; text and subText always share that one row.
     */
    override fun getContentItemsTotal(): Int = if (hasContent) 1 else 0

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder =
        SettingsTextViewHolder(view)

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SettingsTextViewHolder).bind(text, subText, isDisclosureShown)
        // Each click on the row view is relayed as a Unit event on the main thread into
        // rowItemClickSubject, which is what itemClickEvent exposes.
        holder.itemView.clicks()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(rowItemClickSubject)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder =
        HeaderViewHolder(view)

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        (holder as HeaderViewHolder).bind(headerText)
    }

    private class SettingsTextViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up by id on every bind. The indicator is hidden unless
         * isDisclosureShown is true, and the subtitle view gets the empty default when no subText
         * was given.
         */
        fun bind(text: String, subText: String, isDisclosureShown: Boolean = false) {
            itemView.findViewById<AppCompatTextView>(R.id.item_settings_text_title)
                .text = text
            itemView.findViewById<AppCompatTextView>(R.id.item_settings_text_sub_title)
                .text = subText
            itemView.findViewById<AppCompatImageView>(R.id.item_settings_text_disclosure_indicator)
                .isVisible = isDisclosureShown
        }
    }

    private class HeaderViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(text: String = "") {
            itemView.findViewById<AppCompatTextView>(R.id.item_header_title)
                .text = text
        }
    }

    companion object {
        val TAG: String = SettingsTextSection::class.java.simpleName
    }
}
