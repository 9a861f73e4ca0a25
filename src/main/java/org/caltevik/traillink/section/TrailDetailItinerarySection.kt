/*
 * Shows a trail's itinerary as at most one row in a sectioned list, and that row holds a
 * horizontal nested list built by ItineraryTrailAdapter from a one-trail list. The section reports
 * an item only when content is enabled and the trail has an itinerary, so binding happens only in
 * that case. On each bind, the view holder sends the nested adapter's item clicks, observed on the
 * main thread, into a shared subject that rowItemClickEvent hands to callers.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import kotlin.collections.listOf
import kotlinx.android.synthetic.main.item_trail_detail_itinerary_parent.view.*
import org.caltevik.traillink.R
import org.caltevik.traillink.adapter.ItineraryTrailAdapter
import org.caltevik.traillink.realm.Trail

class TrailDetailItinerarySection(
        private val hasContent: Boolean,
        private val trail: Trail)
    : BaseSection(SectionParameters.builder()
        .itemResourceId(R.layout.item_trail_detail_itinerary_parent)
        .build()) {

    companion object {
        val TAG = TrailDetailItinerarySection::class.java.simpleName
    }

    /**
     * This subject outlives individual view holders, so callers can subscribe once through
     * rowItemClickEvent and still receive clicks from nested adapters created on later binds.
     */
    private val rowItemClickSubject = PublishSubject.create<Int>()

    override fun setupSection() {
    }

    override fun getContentItemsTotal(): Int {
        // Returns zero items when either condition fails, so no row is bound. For example,
        // hasContent true with no itinerary yields 0.
        return if (hasContent && trail.itinerary != null) {
            1
        } else {
            0
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TrailDetailItineraryViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itineraryViewHolder = holder as TrailDetailItineraryViewHolder
        itineraryViewHolder.bind(hasContent, trail)
    }

    private inner class TrailDetailItineraryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(hasContent: Boolean, trail: Trail) {
            val adapter = ItineraryTrailAdapter(hasContent, listOf(trail), true)
            itemView.item_trail_detail_itinerary_parent_recycler.setHasFixedSize(true)
            itemView.item_trail_detail_itinerary_parent_recycler.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            itemView.item_trail_detail_itinerary_parent_recycler.adapter = adapter

            adapter.itemClickEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rowItemClickSubject)
        }
    }

    fun rowItemClickEvent(): Observable<Int> {
        return rowItemClickSubject
    }
}
