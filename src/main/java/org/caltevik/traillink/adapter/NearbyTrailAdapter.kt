/*
 * Binds nearby trails into RecyclerView cards built by TrailViewHolder and sizes each card to full
 * or narrow width, as the itinerary list does. It exposes two event streams: card taps as the
 * adapter position, and favorite-button taps as the trail id, both pushed through PublishSubjects
 * on the main thread. Binding always passes MyTrailsType.Favorites, the current user (which may be
 * null) and two false flags to the holder.
 */
package org.caltevik.traillink.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import org.caltevik.traillink.R
import org.caltevik.traillink.fragment.MyTrailsType
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.User
import org.caltevik.traillink.viewholder.TrailViewHolder

class NearbyTrailAdapter(private val hasContent: Boolean,
                         private val trails: List<Trail>,
                         private val isFullWidth: Boolean,
                         private val currentUser: User?): RecyclerView.Adapter<TrailViewHolder>() {

    private val itemClickSubject: PublishSubject<Int> = PublishSubject.create()
    fun itemClickEvent(): Observable<Int> {
        return itemClickSubject
    }

    /**
     * Carries the trail id rather than the list position, so subscribers receive the identity of
     * the tapped trail directly.
     */
    private val favoriteItemClickSubject: PublishSubject<Long> = PublishSubject.create()
    fun favoriteItemClickEvent(): Observable<Long> {
        return favoriteItemClickSubject
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TrailViewHolder {
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val view = layoutInflater.inflate(R.layout.item_trail, viewGroup, false)
        return TrailViewHolder(view)
    }

    override fun onBindViewHolder(holder: TrailViewHolder, position: Int) {
        val trail = trails[position]

        val itemViewLayoutParams = holder.itemView.layoutParams
        if (isFullWidth) {
            itemViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            itemViewLayoutParams.width = holder.itemView.resources.getDimensionPixelSize(R.dimen.trail_width_narrow)
        }
        holder.itemView.layoutParams = itemViewLayoutParams

        holder.itemView.clicks()
                .map {
                    position
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(itemClickSubject)

        val favoriteButton = holder.itemView.findViewById<AppCompatImageButton>(R.id.item_trail_action_button)
        // The button sits inside the card, and its taps go to this stream; the id is read from the
        // trail captured when this holder was bound.
        favoriteButton.clicks()
                .map {
                    trail.id
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(favoriteItemClickSubject)

        holder.bind(trail, MyTrailsType.Favorites, currentUser, false, false)
    }

    override fun getItemCount(): Int {
        // With hasContent false the list is empty even when trails is not.
        if (!hasContent) {
            return 0
        }
        return trails.size
    }
}
