/*
 * Renders one row of action buttons for a Places Place: phone, website and directions. Each
 * button's container is shown only when the place has the matching data. Binding first sets these
 * visibilities and then subscribes each button's clicks to its own subject. Callers pick which
 * action to handle by subscribing to phoneClickEvent, websiteClickEvent or directionsClickEvent.
 */
package org.caltevik.traillink.section

import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.google.android.libraries.places.api.model.Place
import com.jakewharton.rxbinding3.view.clicks

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import org.caltevik.traillink.R

class PlacesActionSection(private val hasContent: Boolean,
                          private val place: Place) : BaseSection(SectionParameters.builder()
    .itemResourceId(R.layout.item_places_action)
    .build()) {

    companion object {

        val TAG = PlacesActionSection::class.java.getSimpleName()
    }

    /**
     * Emits the holder when the phone button is tapped. Each of the three subjects only receives
     * taps from its own button.
     */
    private val phoneClickSubject = PublishSubject.create<RecyclerView.ViewHolder>();

    fun phoneClickEvent(): Observable<RecyclerView.ViewHolder> {
        return phoneClickSubject;
    }

    private val websiteClickSubject = PublishSubject.create<RecyclerView.ViewHolder>();

    fun websiteClickEvent(): Observable<RecyclerView.ViewHolder> {
        return websiteClickSubject;
    }

    private val directionsClickSubject = PublishSubject.create<RecyclerView.ViewHolder>();

    fun directionsClickEvent(): Observable<RecyclerView.ViewHolder> {
        return directionsClickSubject;
    }

    override fun setupSection() {
    }

    override fun getContentItemsTotal(): Int {
        // This is at most one row, so position is always 0 whenever binding happens.
        return if (hasContent) 1 else 0
    }

    private inner class PlacesActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(place: Place) {
            // If there is a phone number we can show this section
            val hasPhone = (place.phoneNumber ?: "").length > 0
            itemView!!.findViewById<FrameLayout>(R.id.item_places_action_view_phone_container).setVisibility(if (hasPhone) View.VISIBLE else View.GONE)

            // If there is a website we can show this section
            val hasWebsite = (place.websiteUri?.toString() ?: "").length > 0
            itemView!!.findViewById<FrameLayout>(R.id.item_places_action_view_website_container).setVisibility(if (hasWebsite) View.VISIBLE else View.GONE)

            // If there is a address we can show this section
            val hasAddress = (place.address ?: "").length > 0
            itemView!!.findViewById<FrameLayout>(R.id.item_places_action_view_directions_container).setVisibility(if (hasAddress) View.VISIBLE else View.GONE)

            // Asks the flex layout to redraw after its children's visibility may have changed.
            itemView!!.findViewById<FlexboxLayout>(R.id.item_places_action_flex_layout).invalidate()
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return PlacesActionViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewHolder = holder as PlacesActionViewHolder
        viewHolder?.bind(place);

        // A button is subscribed even when its container is GONE, but a GONE view cannot be
        // tapped, so no event comes from it.
        viewHolder?.itemView?.findViewById<AppCompatImageButton>(R.id.item_places_action_view_phone_button)?.let { imageButton ->
            imageButton.clicks()
                .map({ viewHolder })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(phoneClickSubject)
        }

        // Website taps are routed to their own subject, separate from the phone and directions
        // taps.
        viewHolder?.itemView?.findViewById<AppCompatImageButton>(R.id.item_places_action_view_website_button)?.let { imageButton ->
            imageButton.clicks()
                .map({ viewHolder })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(websiteClickSubject)
        }

        // Directions taps go to directionsClickSubject, which is distinct from the header
        // section's directions subject.
        viewHolder?.itemView?.findViewById<AppCompatImageButton>(R.id.item_places_action_view_directions_button)?.let { imageButton ->
            imageButton.clicks()
                .map({ viewHolder })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(directionsClickSubject)
        }
    }
}
