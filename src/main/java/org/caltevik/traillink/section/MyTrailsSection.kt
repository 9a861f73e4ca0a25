/*
 * Fills a sectioned RecyclerView with a fixed set of rows, one per MyTrailsType picked by adapter
 * position, and styles each row from the current user's data. The row count is four only when
 * hasContent is true and a user is present, and zero otherwise, so in that case no row is bound.
 * onBindItemViewHolder maps the position to a type and lets the holder fill the row. It then
 * routes that row's click stream into one shared subject, which callers reach through
 * rowItemClickEvent.
 */
package org.caltevik.traillink.section

import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding3.view.clicks

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import org.caltevik.traillink.R
import org.caltevik.traillink.fragment.MyTrailsType
import org.caltevik.traillink.realm.User

class MyTrailsSection(private val hasContent: Boolean,
                      private val user: User?) : BaseSection(SectionParameters.builder()
    .itemResourceId(R.layout.item_favorites_row)
    .build()) {

    companion object {

        val TAG = MyTrailsSection::class.java.getSimpleName()
    }

    /**
     * One subject serves all rows and emits the view holder of the tapped row. A PublishSubject
     * only delivers to observers that are subscribed when the tap happens, so earlier taps are not
     * replayed.
     */
    private val rowItemClickSubject = PublishSubject.create<RecyclerView.ViewHolder>();

    fun rowItemClickEvent(): Observable<RecyclerView.ViewHolder> {
        return rowItemClickSubject;
    }

    override fun setupSection() {
    }

    override fun getContentItemsTotal(): Int {
        // Both conditions are needed: for example, hasContent true with a null user gives 0 rows,
        // not 4.
        return if (hasContent && user != null) 4 else 0
    }

    private class FavoritesRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * With a null user nothing is touched, so a recycled view keeps whatever it showed before;
         * otherwise enabledForType picks one of two styles.
         */
        fun bind(user: User?, trailType: MyTrailsType) {
            user?.let {

                val enabled = trailType.enabledForType(user);
                // Enabled rows use the TextDark colour and show the count, and they hide the
                // unlimited container.
                if (enabled) {

                    val color = ResourcesCompat.getColor(itemView!!.resources, org.caltevik.traillink.R.color.TextDark, itemView!!.context.theme)
                    itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_title).setTextColor(color)
                    itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_sub_title).setTextColor(color)

                    itemView!!.findViewById<LinearLayout>(R.id.item_favorites_unlimited_container).setVisibility(View.GONE)
                    itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_count).setVisibility(View.VISIBLE)

                    itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_count).setText(trailType.countForType(user))

                } else {
                    // Disabled rows use the TextDark50 colour, and they swap the count for the
                    // unlimited container.
                    val color = ResourcesCompat.getColor(itemView!!.resources, org.caltevik.traillink.R.color.TextDark50, itemView!!.context.theme)
                    itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_title).setTextColor(color)
                    itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_sub_title).setTextColor(color)

                    itemView!!.findViewById<LinearLayout>(R.id.item_favorites_unlimited_container).setVisibility(View.VISIBLE)
                    itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_count).setVisibility(View.GONE)

                    // The hidden count is also emptied, so a recycled row does not keep a stale
                    // value if it is later shown.
                    itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_count).setText("")
                }



                // Title, subtitle and image are set in both branches, and only the image depends
                // on enabled.
                itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_title).setText(trailType.textForType())
                itemView!!.findViewById<AppCompatTextView>(R.id.item_favorites_row_sub_title).setText(trailType.subTextForType())
                itemView!!.findViewById<AppCompatImageView>(R.id.item_favorites_row_image).setImageDrawable(ContextCompat.getDrawable(itemView!!.context, trailType.imageForType(enabled)))
            }
        }
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return FavoritesRowViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val viewHolder = holder as FavoritesRowViewHolder
        // from can return null, so a position with no matching type falls back to Favorites.
        val trailType = MyTrailsType.from(position);
        viewHolder?.bind(user, trailType ?: MyTrailsType.Favorites);

        viewHolder?.itemView?.let {
            // Each click is turned into this holder and delivered on the main thread, then pushed
            // into the shared subject.
            it.clicks()
                .map({ viewHolder })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rowItemClickSubject)
        }
    }
}
