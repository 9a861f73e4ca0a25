/*
 * Shows a horizontal strip of nearby trails as at most one row, which exists only when content is
 * enabled and the list is non-empty. Binding builds a NearbyTrailAdapter over the whole list and
 * the current user, who may be null. It then forwards that adapter's row clicks and favorite
 * clicks, each observed on the main thread, into two section-level subjects. Callers subscribe
 * through favoriteItemClickEvent and rowItemClickEvent, and these keep working across rebinds
 * because the subjects belong to the section rather than the view holder.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.item_trail_detail_nearby_parent.view.*
import org.caltevik.traillink.R
import org.caltevik.traillink.adapter.NearbyTrailAdapter
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.User

class TrailDetailNearbySection(
        private val hasContent: Boolean,
        private val nearbyTrails: List<Trail>,
        private val currentUser: User?)
    : BaseSection(SectionParameters.builder()
        .itemResourceId(R.layout.item_trail_detail_nearby_parent)
        .build()) {

    companion object {
        val TAG = TrailDetailNearbySection::class.java.simpleName
    }

    /**
     * Favorite clicks from the nested adapter arrive as Long values and row clicks as Int, and the
     * section forwards both without reading them.
     */
    private val favoriteItemClickSubject = PublishSubject.create<Long>()
    private val rowItemClickSubject = PublishSubject.create<Int>()

    override fun setupSection() {
    }

    override fun getContentItemsTotal(): Int {
        return if (hasContent && nearbyTrails.isNotEmpty()) {
            1
        } else {
            0
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TrailDetailNearbyViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val nearbyViewHolder = holder as TrailDetailNearbyViewHolder
        nearbyViewHolder.bind(hasContent, nearbyTrails, currentUser)
    }

    /**
     * The class is declared inner so that bind can reach the enclosing section's subjects.
     */
    private inner class TrailDetailNearbyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(hasContent: Boolean, nearbyTrails: List<Trail>, currentUser: User?) {
            val nearbyTrailAdapter = NearbyTrailAdapter(hasContent, nearbyTrails, false, currentUser)
            // Every bind attaches a fresh adapter and layout manager, replacing whatever a
            // recycled holder had before.
            itemView.item_trail_detail_nearby_parent_recycler.setHasFixedSize(true)
            itemView.item_trail_detail_nearby_parent_recycler.layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            itemView.item_trail_detail_nearby_parent_recycler.adapter = nearbyTrailAdapter

            nearbyTrailAdapter.itemClickEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rowItemClickSubject)

            nearbyTrailAdapter.favoriteItemClickEvent()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(favoriteItemClickSubject)
        }
    }

    fun favoriteItemClickEvent(): Observable<Long> {
        return favoriteItemClickSubject
    }

    fun rowItemClickEvent(): Observable<Int> {
        return rowItemClickSubject
    }
}
