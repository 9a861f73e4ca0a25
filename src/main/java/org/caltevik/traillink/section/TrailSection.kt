/*
 * Supplies one row per trail to a sectioned RecyclerView adapter and turns taps on those rows into
 * events that callers observe through the *Event() methods. The adapter reads the row count from
 * getContentItemsTotal, creates a TrailViewHolder in getItemViewHolder, and then calls
 * onBindItemViewHolder with a position into trails. Taps on the row and on the add-photo container
 * are wired for every trail. The shared action button feeds a different subject depending on
 * trailsType, and subscribers receive the holder itself rather than a trail.
 */
package org.caltevik.traillink.section

import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding3.view.clicks

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import org.caltevik.traillink.R
import org.caltevik.traillink.fragment.MyTrailsType
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.viewholder.TrailViewHolder

/**
 * hasContent gates the whole section. The other constructor values are passed unchanged to every
 * TrailViewHolder.bind call.
 */
class TrailSection(
        private val hasContent: Boolean,
        private val currentUser: User?,
        private val trails: List<Trail>,
        private var trailsType: MyTrailsType,
        private var isAddPhotoAvailable: Boolean = false,
        private var showLengthPrefix: Boolean = false)
    : BaseSection((SectionParameters.builder()
        .itemResourceId(R.layout.item_trail)
        .build())) {

    companion object {
        val TAG: String = TrailSection::class.java.simpleName
    }

    /** Observables for custom events */
    private val rowItemClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()
    /**
     * Callers get these subjects only as Observables, so they can listen but not emit. A
     * PublishSubject delivers only the taps that happen after a caller subscribes.
     */
    fun rowItemClickEvent(): Observable<RecyclerView.ViewHolder> = rowItemClickSubject
    private val favoriteClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()
    fun favoriteClickEvent(): Observable<RecyclerView.ViewHolder> = favoriteClickSubject
    private val completeClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()
    fun completeClickEvent(): Observable<RecyclerView.ViewHolder> = completeClickSubject
    private val downloadClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()
    fun downloadClickEvent(): Observable<RecyclerView.ViewHolder> = downloadClickSubject
    private val addPhotoClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()
    fun addPhotoClickEvent(): Observable<RecyclerView.ViewHolder> = addPhotoClickSubject

    override fun setupSection() { }

    /**
     * For example, hasContent true with 5 trails gives 5 rows. hasContent false gives 0 rows even
     * with 5 trails, so nothing is bound and no events fire.
     */
    override fun getContentItemsTotal(): Int {
        return when {
            hasContent -> trails.size
            else -> {
                0
            }
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return TrailViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val trailViewHolder = holder as TrailViewHolder
        // The library passes a position within this section, so it indexes trails directly. It
        // stays in range only while trails has the size reported by getContentItemsTotal.
        trailViewHolder.bind(trails[position], trailsType, currentUser, isAddPhotoAvailable, showLengthPrefix)

        // Item view click event
        trailViewHolder.itemView.clicks().map { trailViewHolder }.observeOn(AndroidSchedulers.mainThread()).subscribe(rowItemClickSubject)

        // This is wired for every trailsType, whatever the value of isAddPhotoAvailable.
        val addPhotoView: LinearLayout = trailViewHolder.itemView.findViewById(R.id.item_trail_add_photo_container)
        addPhotoView.clicks().map { trailViewHolder }.observeOn(AndroidSchedulers.mainThread()).subscribe(addPhotoClickSubject)

        // Each case looks up the same item_trail_action_button, and only the target subject
        // differs. For example, a subscriber to favoriteClickEvent hears nothing while trailsType
        // is Completed, and any other type leaves the button unwired.
        when (trailsType) {
            MyTrailsType.Favorites -> {
                // Favourite click event
                val actionView: AppCompatImageButton = trailViewHolder.itemView.findViewById(R.id.item_trail_action_button)
                actionView.clicks().map { trailViewHolder }.observeOn(AndroidSchedulers.mainThread()).subscribe(favoriteClickSubject)
            }
            MyTrailsType.Completed -> {
                // Complete click event
                val actionView: AppCompatImageButton = trailViewHolder.itemView.findViewById(R.id.item_trail_action_button)
                actionView.clicks().map { trailViewHolder }.observeOn(AndroidSchedulers.mainThread()).subscribe(completeClickSubject)
            }
            MyTrailsType.Downloaded -> {
                // Download click event
                val actionView: AppCompatImageButton = trailViewHolder.itemView.findViewById(R.id.item_trail_action_button)
                actionView.clicks().map { trailViewHolder }.observeOn(AndroidSchedulers.mainThread()).subscribe(downloadClickSubject)
            }
            else -> {}
        }
    }
}
