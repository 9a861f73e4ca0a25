/*
 * Shows one detail of a Place as a single row with an icon for its type, and publishes taps on
 * that row. The PlacesMetaType passed in picks which detail is shown: address, website, phone or
 * today's opening state. onBindItemViewHolder hands the place and type to the inner view holder,
 * which writes the text and icon. It then forwards the row's click stream into itemClickSubject,
 * which callers read through itemClickEvent. For Hours the text is worked out from the device's
 * current time and the first opening period that starts today.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.api.model.Place
import com.jakewharton.rxbinding3.view.clicks
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.Calendar
import org.caltevik.traillink.R
import org.caltevik.traillink.dialogFragment.PlacesDialogFragment.PlacesMetaType

class PlacesMetaSection(
    private val hasContent: Boolean,
    private val place: Place,
    private val placesMetaType: PlacesMetaType
) : BaseSection(
    SectionParameters.builder()
        .itemResourceId(R.layout.item_places_meta)
        .build()
) {

    /**
     * Receives clicks from the bound row; as a PublishSubject it passes on only the taps made
     * after a caller subscribes.
     */
    private val itemClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()

    override fun setupSection() {}

    fun itemClickEvent(): Observable<RecyclerView.ViewHolder> {
        return itemClickSubject
    }

    override fun getContentItemsTotal(): Int {
        // The detail is a single value, so the section has at most one row, and none while
        // hasContent is false.
        return if (hasContent) 1 else 0
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return PlacesMetaViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder = holder as PlacesMetaViewHolder
        itemHolder.bind(place, placesMetaType)
        // Each tap is mapped to the holder itself, so subscribers get the row's view holder rather
        // than the click value.
        holder.itemView.clicks()
                .map { itemHolder }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(itemClickSubject)
    }

    private inner class PlacesMetaViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Writes the text for the chosen type first and then the icon; for Address, Website and
         * Phone a missing value becomes an empty string.
         */
        fun bind(place: Place, metaType: PlacesMetaType) {
            when (metaType) {
                PlacesMetaType.Address -> {
                    itemView.findViewById<AppCompatTextView>(R.id.item_places_meta_text).text = place.address ?: ""
                }
                PlacesMetaType.Website -> {
                    itemView.findViewById<AppCompatTextView>(R.id.item_places_meta_text).text = place.websiteUri?.toString() ?: ""
                }
                PlacesMetaType.Phone -> {
                    itemView.findViewById<AppCompatTextView>(R.id.item_places_meta_text).text = place.phoneNumber ?: ""
                }
                PlacesMetaType.Hours -> {
                    // With no opening periods nothing is written for Hours, and only the icon
                    // below is set.
                    place.openingHours?.periods?.let { openinghours ->
                        val date = Calendar.getInstance()
                        val day = date.get(Calendar.DAY_OF_WEEK)
                        print(day)
                        // DayOfWeek starts at SUNDAY = 0 and Calendar at SUNDAY = 1.
                        val todayopen = openinghours.filter { it.open?.day?.ordinal?.plus(1) == day }
                        print(todayopen)
                        // Only the first period opening today is used, so for split hours such as
                        // 9:00–12:00 and 14:00–18:00 the result depends on which of them comes
                        // first in periods.
                        todayopen.firstOrNull()?.let { firstOpeninghours ->
                            print(firstOpeninghours)
                            // Without a closing time the period goes to the run block below, and
                            // the place is shown as open.
                            firstOpeninghours.close?.let { close ->
                                val openat : Int = firstOpeninghours.open?.time?.hours ?: 0
                                val openmin : Int = firstOpeninghours.open?.time?.minutes ?: 0
                                val closeat = close.time.hours
                                val closemin = close.time.minutes
                                val currentmin = date.get(Calendar.MINUTE)
                                val currenthour = date.get(Calendar.HOUR_OF_DAY)
                                // Minutes are compared only when the hours match: with opening at
                                // 9:30, 9:29 gives false and 9:30 gives true.
                                val isAfterOpening = currenthour > openat || (currenthour == openat && currentmin >= openmin)
                                // Closing minutes count too: for 9:30–17:30 this shows open at 17:29
                                // and closed at 17:30. A period that closes on a later day, such as
                                // 18:00–02:00, is open for the rest of today.
                                val isBeforeClosing = close.day != firstOpeninghours.open?.day ||
                                        currenthour < closeat || (currenthour == closeat && currentmin < closemin)
                                if (isAfterOpening && isBeforeClosing) {
                                    itemView.findViewById<AppCompatTextView>(R.id.item_places_meta_text).text = "Open Now"
                                } else if (!isAfterOpening) {
                                    val openingtime = String.format("%02d", openat) + ":" + String.format("%02d", openmin)
                                    itemView.findViewById<AppCompatTextView>(R.id.item_places_meta_text).text = "Closed. Opens at $openingtime"
                                } else {
                                    itemView.findViewById<AppCompatTextView>(R.id.item_places_meta_text).text = "Closed"
                                }
                            } ?: run {
                                // a period without a closing time is shown as open
                                itemView.findViewById<AppCompatTextView>(R.id.item_places_meta_text).text = "Open Now"
                            }
                        }
                    }
                }
            }
            // The icon is set for every type, including when no text was written.
            val iconResId = metaType.iconForType()
            itemView.findViewById<AppCompatImageView>(R.id.item_places_meta_image).setImageDrawable(
                    ResourcesCompat.getDrawable(itemView.resources, iconResId, itemView.context.theme)
            )
        }
    }

    companion object {

        val TAG: String = PlacesMetaSection::class.java.simpleName
    }
}
