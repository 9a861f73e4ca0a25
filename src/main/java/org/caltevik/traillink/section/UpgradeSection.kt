/*
 * Shows a single upgrade row to a known user who is not a subscriber and reports taps on it
 * through rowItemClickEvent. The adapter reads the count, builds an UpgradeViewHolder from the
 * inflated layout, and then binds it. Binding attaches a click stream that emits the holder on the
 * main thread.
 */
package org.caltevik.traillink.section

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding3.view.clicks

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import org.caltevik.traillink.R
import org.caltevik.traillink.realm.User

class UpgradeSection(
        private val hasContent: Boolean,
        private val user: User?)
    : BaseSection((SectionParameters.builder()
        .itemResourceId(R.layout.item_upgrade)
        .build())) {

    companion object {
        val TAG: String = UpgradeSection::class.java.simpleName
    }

    /** Observables for custom events */
    private val rowItemClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()
    /**
     * Emits the holder for each tap on the row that happens after a caller subscribes.
     */
    fun rowItemClickEvent(): Observable<RecyclerView.ViewHolder> = rowItemClickSubject

    override fun setupSection() { }

    override fun getContentItemsTotal(): Int {
        return when {
            hasContent -> when {
                // For example, a null user gives 0, a subscriber gives 0, and a non-subscriber
                // gives 1. When hasContent is false the count is always 0.
                user == null || user.isSubscriber -> 0
                else -> 1
            }
            else -> {
                0
            }
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return UpgradeViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val upgradeViewHolder = holder as UpgradeViewHolder
        upgradeViewHolder.bind()

        // Item view click event
        upgradeViewHolder.itemView.clicks().map { upgradeViewHolder }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(rowItemClickSubject)

    }

    /**
     * Private to this section, so getItemViewHolder is the only place that creates it and the cast
     * in onBindItemViewHolder always matches.
     */
    private class UpgradeViewHolder(view: View): RecyclerView.ViewHolder(view) {

        fun bind() {

        }
    }

}
