/*
 * Renders a single header row with the place's name and a directions button. The button's icon
 * follows the stored direction type preference. Taps on that button, and not on the rest of the
 * row, are republished as view holders through placesDirectionsClickEvent.
 */
package org.caltevik.traillink.section

import android.view.View

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.Place
import com.jakewharton.rxbinding3.view.clicks

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import org.caltevik.traillink.R
import org.caltevik.traillink.dialogFragment.PlacesDialogFragment
import org.caltevik.traillink.utility.TrailLinkPreferences

class PlacesHeaderSection(private val hasContent: Boolean,
                          private val place: Place) : BaseSection(SectionParameters.builder()
    .itemResourceId(R.layout.item_places_header)
    .build()) {

    companion object {

        val TAG = PlacesHeaderSection::class.java.getSimpleName()
    }

    /**
     * This emits only when the directions image button in the header is tapped.
     */
    private val placesDirectionsClickSubject = PublishSubject.create<RecyclerView.ViewHolder>();

    fun placesDirectionsClickEvent(): Observable<RecyclerView.ViewHolder> {
        return placesDirectionsClickSubject;
    }

    override fun setupSection() {
    }

    override fun getContentItemsTotal(): Int {
        // The header is one row when there is content and absent otherwise.
        return if (hasContent) 1 else 0
    }

    private inner class PlacesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(place: Place) {
            // The preference is read on every bind, so a change shows only after the row is
            // rebound. A value that from cannot map falls back to Bike.
            val type = PlacesDialogFragment.DirectionType.from(TrailLinkPreferences.getDirectionType()) ?: PlacesDialogFragment.DirectionType.Bike;

            // A place with no name shows empty text rather than keeping a recycled title.
            itemView!!.findViewById<AppCompatTextView>(R.id.item_places_header_title).setText(place.name ?: "");
            // The icon resource comes from the chosen direction type and is resolved against the
            // current theme.
            itemView!!.findViewById<AppCompatImageButton>(R.id.item_places_header_directions_image_button)
                .setImageDrawable(ResourcesCompat.getDrawable(itemView!!.resources, type.iconForType(), itemView!!.context.theme));
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return PlacesViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewHolder = holder as PlacesViewHolder
        viewHolder?.bind(place);

        // The subscription is tied to the button found in this row, and the click is mapped to the
        // holder before it is forwarded on the main thread.
        viewHolder?.itemView?.findViewById<AppCompatImageButton>(R.id.item_places_header_directions_image_button)?.let { button ->
            button.clicks()
                .map({ viewHolder })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(placesDirectionsClickSubject)
        }
    }
}
