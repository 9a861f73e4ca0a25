/*
 * Supplies at most one header row to a sectioned adapter and forwards the raw touch events on that
 * row through the subject behind rowItemClickEvent. The row appears only when hasContent is set
 * and trails is non-empty. The trails themselves are never bound to the view. Subscribers receive
 * copied MotionEvents on the main thread rather than click signals.
 */
package org.caltevik.traillink.section

import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding3.view.touches

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import org.caltevik.traillink.R
import org.caltevik.traillink.realm.Trail

class TrailsNearMeHeaderSection(
        private val hasContent: Boolean,
        private val trails: List<Trail>)
    : BaseSection((SectionParameters.builder()
        .itemResourceId(R.layout.item_trails_near_me_header)
        .build())) {

    companion object {
        val TAG: String = TrailsNearMeHeaderSection::class.java.simpleName
    }

    /** Observables for custom events */
    private val rowItemClickSubject: PublishSubject<MotionEvent> = PublishSubject.create()
    /**
     * Despite the name, this emits every touch action on the row (down, move, up and others), so
     * subscribers must filter for the actions they need.
     */
    fun rowItemClickEvent(): Observable<MotionEvent> = rowItemClickSubject

    override fun setupSection() { }

    /**
     * For example, hasContent true with 3 trails gives 1 row. With 0 trails, or with hasContent
     * false, the count is 0.
     */
    override fun getContentItemsTotal(): Int {
        return when {
            hasContent -> when {
                trails.isEmpty() -> 0
                else -> 1
            }
            else -> {
                0
            }
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TrailsNearMeHeaderViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val headerViewHolder = holder as TrailsNearMeHeaderViewHolder

        // Item view touch event, copied before the hop: the framework recycles the event after
        // dispatch.
        headerViewHolder.itemView.touches().map { MotionEvent.obtain(it) }.observeOn(AndroidSchedulers.mainThread()).subscribe(rowItemClickSubject)
    }

    /**
     * Holds only the itemView, which onBindItemViewHolder uses as the touch source.
     */
    private inner class TrailsNearMeHeaderViewHolder(view: View): RecyclerView.ViewHolder(view)

}
