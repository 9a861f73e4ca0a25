/*
 * Shows a profile header row for a User with the name, the location and a round photo. Glide loads
 * the photo from the user's image URL, or a placeholder drawable is shown when there is no URL.
 * The section has its one row only when hasContent is true and user is not null. After each bind,
 * taps on the photo alone are forwarded into imageClickSubject and read through imageClickEvent as
 * Unit events.
 */
package org.caltevik.traillink.section

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jakewharton.rxbinding3.view.clicks
import de.hdodenhof.circleimageview.CircleImageView
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import org.caltevik.traillink.R
import org.caltevik.traillink.realm.User

class ProfileHeaderSection(
        private val hasContent: Boolean,
        private val user: User?
) : BaseSection(
        SectionParameters.builder()
                .itemResourceId(R.layout.item_profile_header)
                .build()
) {

    /**
     * Carries no data; subscribers learn only that the photo was tapped.
     */
    private val imageClickSubject: PublishSubject<Unit> = PublishSubject.create()

    fun imageClickEvent(): Observable<Unit> {
        return imageClickSubject
    }

    override fun getContentItemsTotal(): Int {
        // With a null user there is nothing to bind, so the row is dropped even when hasContent is
        // true.
        return if (hasContent && user != null) 1 else 0
    }

    override fun setupSection() {}

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ProfileHeaderViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewHolder = holder as ProfileHeaderViewHolder
        itemViewHolder.bind(user)
        // Only the photo view is wired to clicks; taps elsewhere in the row are not published.
        val imageView: CircleImageView = holder.itemView.findViewById(R.id.profile_header_profile_image)
        imageView.clicks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(imageClickSubject)
    }

    private class ProfileHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * A null user leaves every view as it was.
         */
        fun bind(item: User?) {
            item?.let {
                itemView.findViewById<AppCompatTextView>(R.id.profile_header_name).text = it.displayName()
                itemView.findViewById<AppCompatTextView>(R.id.profile_header_location).text = it.displayLocation()
                val profileUrl = it.profileImageUrl()
                // With no URL, img_empty_photo is set on the photo view instead of starting a
                // Glide load.
                profileUrl?.let {
                    Glide.with(itemView.context)
                            .load(profileUrl)
                            .into(itemView.findViewById<CircleImageView>(R.id.profile_header_profile_image))
                } ?: run {
                    itemView.findViewById<CircleImageView>(R.id.profile_header_profile_image).setImageResource(R.drawable.img_empty_photo)
                }
            }
        }
    }

    companion object {

        val TAG: String = ProfileHeaderSection::class.java.simpleName
    }
}
