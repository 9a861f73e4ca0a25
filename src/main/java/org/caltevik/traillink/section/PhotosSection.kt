/*
 * Shows trail photos, one per row, and republishes photo taps. Each row loads its image with Glide
 * from a URL built from the photo's id, and the way the URL is built depends on isUserPhoto. Taps
 * on any row are forwarded into one subject that photoClickEvent exposes.
 */
package org.caltevik.traillink.section

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jakewharton.rxbinding3.view.clicks

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import org.caltevik.traillink.R
import org.caltevik.traillink.network.factory.RequestServiceFactory
import org.caltevik.traillink.realm.TrailImage

class PhotosSection(private val hasContent: Boolean,
                    private val photos: List<TrailImage>,
                    private val isUserPhoto: Boolean) : BaseSection(SectionParameters.builder()
    .itemResourceId(R.layout.item_photo)
    .build()) {

    companion object {

        val TAG = PhotosSection::class.java.getSimpleName()
    }

    /**
     * This is shared by all photo rows and emits the view holder of the tapped photo to observers
     * subscribed at that moment.
     */
    private val rowItemClickSubject = PublishSubject.create<RecyclerView.ViewHolder>();

    fun photoClickEvent(): Observable<RecyclerView.ViewHolder> {
        return rowItemClickSubject;
    }

    override fun setupSection() {
    }

    override fun getContentItemsTotal(): Int {
        // The row count matches the list, which keeps the photos[position] lookup in
        // onBindItemViewHolder within bounds.
        return if (hasContent) photos.size else 0
    }

    private class PhotosViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(photo:TrailImage, isUserPhoto: Boolean) {

            // User photos get a URL formatted with the photo id and passed through
            // RequestServiceFactory.hostedUrl. Other photos get their URL from
            // TrailImage.urlForImage, which uses the trail title.
            if (isUserPhoto) {
                val imageUrl = RequestServiceFactory.hostedUrl(String.format("https://www.photo-host.example/ImageHandler.ashx?id=%d&t=%s", photo.id, "320"))
                Glide.with(itemView!!.context).load(imageUrl).into(itemView!!.findViewById<AppCompatImageView>(R.id.item_photo_photo))
            } else {
                // A missing trail or title is passed on as an empty string rather than null.
                val imageUrl = TrailImage.urlForImage(photo.trail?.title ?: "", photo.id, "320");
                Glide.with(itemView!!.context).load(imageUrl).into(itemView!!.findViewById<AppCompatImageView>(R.id.item_photo_photo))
            }

        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return PhotosViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewHolder = holder as PhotosViewHolder
        // The position here is relative to this section, so it indexes the photos list directly.
        viewHolder?.bind(photos[position], isUserPhoto);

        viewHolder?.itemView?.let {
            // The whole row is the tap target, and the tap is mapped to its holder on the main
            // thread.
            it.clicks()
                .map({ viewHolder })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rowItemClickSubject)
        }
    }
}
