/*
 * Shows up to two summary rows for a user, one with the count of their reviews and one with the
 * count of their photos, and forwards row clicks to whoever subscribes. getContentItemsTotal
 * decides whether the rows appear at all. onBindItemViewHolder fills each row by its position and
 * pipes that row's clicks into one shared subject. Callers subscribe through rowItemClickEvent and
 * receive the clicked view holder, whose position tells them which row was tapped.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding3.view.clicks
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import org.caltevik.traillink.R
import org.caltevik.traillink.realm.User

class ProfileRowSection internal constructor(
    private val hasContent: Boolean,
    private val user: User?
) :
    BaseSection(
        SectionParameters.builder()
            .itemResourceId(R.layout.item_profile_row)
            .build()
    ) {

    companion object {
        val TAG: String = ProfileRowSection::class.java.simpleName
    }

    /**
     * Every bound row feeds its clicks into this one subject, so a single subscriber sees clicks
     * from both rows; being a PublishSubject, it delivers only clicks made after the subscription.
     */
    private val rowItemClickSubject: PublishSubject<RecyclerView.ViewHolder> = PublishSubject.create()

    override fun setupSection() {
        // nothing here
    }

    /**
     * Exposed as a plain Observable so callers can listen but cannot push events of their own.
     */
    fun rowItemClickEvent(): Observable<RecyclerView.ViewHolder> = rowItemClickSubject

    /* Base */

    override fun getContentItemsTotal(): Int {
        // Both conditions are required: with hasContent true but no user the section is empty
        // rather than showing two blank rows, while a present user gives two rows at positions 0
        // and 1.
        return if (hasContent && user != null) { 2 } else 0
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ProfileRowViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ProfileRowViewHolder).let { profileRowViewHolder ->
            profileRowViewHolder.bind(user, position)

            // Each click emits the holder itself rather than an index, so the subscriber reads the
            // position from it; observeOn keeps delivery on the main thread.
            profileRowViewHolder.itemView.clicks()
                .map { profileRowViewHolder }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rowItemClickSubject)
        }
    }

    /* View Holders */

    private class ProfileRowViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        fun bind(user: User?, position: Int) {
            user?.let {
                // Position selects the row: 0 is reviews and 1 is photos, and the two-item count
                // keeps any other position from arriving here.
                when (position) {
                    0 -> {
                        itemView.findViewById<AppCompatImageView>(R.id.profile_row_image).setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_review_green
                            )
                        )
                        itemView.findViewById<AppCompatTextView>(R.id.profile_row_title).text = "My Reviews"
                        // The count is the size of the user's reviews collection as text, so three
                        // reviews show "3".
                        itemView.findViewById<AppCompatTextView>(R.id.profile_row_count).text = user.reviews.size.toString()
                    }
                    1 -> {
                        itemView.findViewById<AppCompatImageView>(R.id.profile_row_image).setImageDrawable(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.ic_camera_green
                            )
                        )
                        itemView.findViewById<AppCompatTextView>(R.id.profile_row_title).text = "My Photos"
                        itemView.findViewById<AppCompatTextView>(R.id.profile_row_count).text = user.trailImages.size.toString()
                    }
                }
            }
        }
    }
}
