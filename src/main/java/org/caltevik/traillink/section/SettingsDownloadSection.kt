/*
 * Shows one settings row holding an on/off switch, with an optional header above it, and reports
 * each user toggle as a Boolean. setupSection turns the header on only when there is content and
 * headerText is not empty. onBindItemViewHolder first sets the switch from the fixed isChecked
 * value and then subscribes to its changes. A subscriber of itemClickEvent receives true when the
 * switch is turned on and false when it is turned off.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.widget.checkedChanges
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import org.caltevik.traillink.R

class SettingsDownloadSection internal constructor(
    private val hasContent: Boolean,
    private val isChecked: Boolean,
    private val headerText: String = ""
) :
    BaseSection(
        SectionParameters.builder()
            .itemResourceId(R.layout.item_settings_download)
            .headerResourceId(R.layout.item_header)
            .build()
    ) {

    companion object {
        val TAG: String = SettingsDownloadSection::class.java.simpleName
    }

    /**
     * Carries the new switch state on each toggle made by the user.
     */
    private val rowItemClickSubject: PublishSubject<Boolean> = PublishSubject.create()

    override fun setupSection() {
        // Leaving headerText at its empty default, or having no content, keeps the header off, so
        // the header view holder methods run only when both conditions hold.
        setHasHeader(hasContent && headerText.length > 0)
    }

    fun itemClickEvent(): Observable<Boolean> {
        return rowItemClickSubject
    }

    /* Base */
    override fun getContentItemsTotal(): Int {
        return if (hasContent) {
            // At most one row, since the section holds a single switch.
            1
        } else 0
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return SettingsDownloadViewHolder(view)
    }

    /* View Holders */


    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SettingsDownloadViewHolder).let { settingsDownloadViewHolder ->
            settingsDownloadViewHolder.bind(isChecked)

            // skipInitialValue drops the value that checkedChanges emits on subscribing, so the
            // state that bind has just set is not reported as a toggle and only later user changes
            // reach the subject.
            settingsDownloadViewHolder.itemView.findViewById<SwitchCompat>(R.id.item_settings_download_switch)
                .checkedChanges()
                .skipInitialValue()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rowItemClickSubject)
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    /**
     * Binds headerText, which is not empty whenever setupSection has turned the header on.
     */
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        (holder as HeaderViewHolder).bind(headerText)
    }

    private class SettingsDownloadViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        /**
         * The switch always starts from the section's fixed isChecked value, not from any state
         * toggled since. The listener of an earlier binding is taken off first, so setting the
         * switch here reports no change.
         */
        fun bind(isChecked: Boolean) {
            itemView.findViewById<SwitchCompat>(R.id.item_settings_download_switch).setOnCheckedChangeListener(null)
            itemView.findViewById<SwitchCompat>(R.id.item_settings_download_switch).isChecked = isChecked
        }
    }

    private class HeaderViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        fun bind(header: String = "") {
            itemView.findViewById<AppCompatTextView>(R.id.item_header_title).text = header
        }
    }
}
