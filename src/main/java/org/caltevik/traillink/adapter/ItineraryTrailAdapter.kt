/*
 * Binds a list of itinerary trails into RecyclerView cards that show a title over a banner image.
 * Each card is sized either to the full list width or to a fixed narrow width. Card taps are
 * forwarded into a PublishSubject as the adapter position, and callers observe them through
 * itemClickEvent. When hasContent is false the adapter reports no items, however many trails it
 * holds.
 */
package org.caltevik.traillink.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import org.caltevik.traillink.R
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.TrailImage
import org.caltevik.traillink.utility.image.TrailLinkImageUtility

class ItineraryTrailAdapter(private val hasContent: Boolean,
                            private val trails: List<Trail>,
                            private val isFullWidth: Boolean): RecyclerView.Adapter<ItineraryTrailAdapter.ItineraryTrailViewHolder>() {

    /**
     * A PublishSubject delivers only taps that happen after a subscriber attaches and replays
     * nothing from before.
     */
    private val itemClickSubject: PublishSubject<Int> = PublishSubject.create()
    fun itemClickEvent(): Observable<Int> {
        return itemClickSubject
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItineraryTrailAdapter.ItineraryTrailViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val view = layoutInflater.inflate(R.layout.item_itinerary, viewGroup, false)
        return ItineraryTrailViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItineraryTrailAdapter.ItineraryTrailViewHolder, position: Int) {
        val trail = trails[position]

        val itemViewLayoutParams = holder.itemView.layoutParams
        // The width is set on every bind because a recycled view keeps whatever layout params it
        // had before, and assigning the params back makes the view apply the change.
        if (isFullWidth) {
            itemViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            itemViewLayoutParams.width = holder.itemView.resources.getDimensionPixelSize(R.dimen.trail_width_narrow)
        }
        holder.itemView.layoutParams = itemViewLayoutParams

        // The emitted value is the position captured when this holder was bound, delivered on the
        // main thread; for example, tapping the third card emits 2.
        holder.itemView.clicks()
                .map {
                    position
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(itemClickSubject)

        holder.bind(trail)
    }

    override fun getItemCount(): Int {
        // An adapter built with hasContent false and five trails still shows an empty list.
        if (!hasContent) {
            return 0
        }
        return trails.size
    }

    inner class ItineraryTrailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(trail: Trail) {
            itemView.findViewById<AppCompatTextView>(R.id.item_itinerary_trail_name).text = trail.title

            // Both a missing banner id and a URL that comes back null or empty fall back to the
            // img_trail_empty placeholder, so every bind replaces whatever image the recycled view
            // showed before.
            val bannerImageId = trail.itinerary?.bannerImageId

            if (bannerImageId != null) {
                val imageUrl = TrailImage.urlForItineraryImage(trail.detailUrl, TrailLinkImageUtility.imageIdFromString(bannerImageId), "trlc")
                if (imageUrl.isNullOrEmpty()) {
                    itemView.findViewById<AppCompatImageView>(R.id.item_itinerary_trail_background_image).setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.img_trail_empty))
                } else {
                    Glide
                            .with(itemView.context)
                            .load(imageUrl)
                            .into(itemView.findViewById<AppCompatImageView>(R.id.item_itinerary_trail_background_image))
                }
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.item_itinerary_trail_background_image).setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.img_trail_empty))
            }
        }
    }
}
