/*
 * Lists attraction types as rows in a sectioned recycler view, styles each row by whether the
 * trail has that type and whether the user saved it, and relays row taps as the type string. The
 * section reports rows only when hasContent is true. Each bind reads the trail's attraction types
 * and TrailLinkPreferences.savedAttractionTypes afresh, so a rebind reflects the current saved
 * selection. Taps are mapped to the string at the bound position and pushed into a PublishSubject
 * that callers reach through attractionItemClickEvent.
 */
package org.caltevik.traillink.section

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding3.view.clicks

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import kotlinx.android.synthetic.main.item_map_settings.view.*

import org.caltevik.traillink.R
import org.caltevik.traillink.extensions.getFontX
import org.caltevik.traillink.realm.Attraction
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.utility.TrailLinkPreferences

class MapAttractionSettingsSection(
    private val hasContent: Boolean,
    private val allAttractions: List<String>,
    private val trail: Trail
) : BaseSection(
    SectionParameters.builder()
        .itemResourceId(R.layout.item_map_settings)
        .build()
) {

    /**
     * A PublishSubject has no replay, so a caller must subscribe before a tap to receive it.
     */
    private val attractionItemClickSubject = PublishSubject.create<String>()
    fun attractionItemClickEvent(): Observable<String> = attractionItemClickSubject

    /**
     * With hasContent false and five attractions the count is 0, so no row binds and
     * allAttractions is never indexed.
     */
    override fun getContentItemsTotal() = if (hasContent) allAttractions.size else 0
    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder =
        MapAttractionSettingsViewHolder(view)

    /**
     * The position indexes allAttractions directly, so the list order is the row order.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MapAttractionSettingsViewHolder
        viewHolder.bind(
            allAttractions[position], trail
        )
        // The lambda reads allAttractions at the position captured by this bind and emits that
        // string on the main thread into the shared subject.
        viewHolder.itemView
            .clicks()
            .map { allAttractions[position] }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(attractionItemClickSubject)
    }

    override fun setupSection() {

    }

    private class MapAttractionSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            attraction: String,
            trail: Trail
        ) {

            // A row gets active styling only when its string equals one of the types derived from
            // trail.trailAttractions.
            val attractionsForTrail = Attraction.typesForAttractions(trail.trailAttractions)
            val savedAttractionsForUser = TrailLinkPreferences.savedAttractionTypes

            if (attractionsForTrail.contains(attraction)) {
                // type exists on this trail: styling follows the user's saved selection
                itemView.map_setting_check_item_icon.setImageResource(
                    Attraction.iconForAttractionType(
                        attraction
                    )
                )
                itemView.map_setting_check_image_view.visibility =
                    if (savedAttractionsForUser.contains(attraction)) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
                // A saved type draws its check at full opacity and an unsaved one at half.
                itemView.map_setting_check_image_view.alpha =
                    if (savedAttractionsForUser.contains(attraction)) {
                        1.0f
                    } else {
                        0.5f
                    }
                itemView.map_setting_check_image_view.visibility = View.VISIBLE

                itemView.map_setting_check_item_text.alpha =
                    if (savedAttractionsForUser.contains(attraction)) {
                        1.0f
                    } else {
                        0.5f
                    }

                // A saved type's label is bold and an unsaved one's is regular.
                itemView.map_setting_check_item_text.typeface =
                    if (savedAttractionsForUser.contains(attraction)) {
                        itemView.context.getFontX(R.font.font_family_open_sans_bold)
                    } else {
                        itemView.context.getFontX(R.font.font_family_open_sans_regular)
                    }
            } else {
                // A type absent from the trail keeps its icon but hides the check and fades the
                // label to 0.2, dimmer than an unsaved type that is present at 0.5.
                itemView.map_setting_check_item_icon.setImageResource(Attraction.iconForAttractionType(attraction))
                itemView.map_setting_check_image_view.visibility = View.INVISIBLE
                itemView.map_setting_check_item_text.alpha = 0.2f
                itemView.map_setting_check_item_text.typeface =
                    itemView.context.getFontX(R.font.font_family_open_sans_regular)
            }

            // The label is the description from descForAttractionType, not the raw type string.
            itemView.map_setting_check_item_text.text = Attraction.descForAttractionType(attraction)
        }
    }

    companion object {
        val TAG = MapAttractionSettingsSection::class.java.simpleName
    }
}
