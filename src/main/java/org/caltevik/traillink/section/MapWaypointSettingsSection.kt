/*
 * Lists waypoint types as rows in a sectioned recycler view, styles each row by whether the trail
 * has that type and whether the user saved it, and relays row taps as the type string. Rows are
 * reported only when hasContent is true. Each bind reads the trail's waypoint types and
 * TrailLinkPreferences.savedWaypointTypes afresh, so a rebind shows the current saved selection.
 * Taps are mapped to the string at the bound position and pushed into a PublishSubject exposed by
 * waypointItemClickEvent.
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
import org.caltevik.traillink.realm.Trail
import org.caltevik.traillink.realm.Waypoint
import org.caltevik.traillink.utility.TrailLinkPreferences

class MapWaypointSettingsSection(
    private val hasContent: Boolean,
    private val allWaypoints: List<String>,
    private val trail: Trail
) : BaseSection(
    SectionParameters.builder()
        .itemResourceId(R.layout.item_map_settings)
        .build()
) {

    /**
     * The subject does not replay, so taps before a caller subscribes are lost to that caller.
     */
    private val waypointItemClickSubject = PublishSubject.create<String>()
    fun waypointItemClickEvent(): Observable<String> = waypointItemClickSubject

    /**
     * If hasContent is false, the count is 0 whatever the list size, and allWaypoints is never
     * indexed.
     */
    override fun getContentItemsTotal() = if (hasContent) allWaypoints.size else 0

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder =
        MapWaypointSettingsViewHolder(view)

    /**
     * The position indexes allWaypoints directly, so the list order is the row order.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as MapWaypointSettingsViewHolder
        viewHolder.bind(
            allWaypoints[position], trail
        )
        // The lambda reads allWaypoints at the position captured by this bind and emits that
        // string on the main thread.
        viewHolder.itemView
            .clicks()
            .map { allWaypoints[position] }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(waypointItemClickSubject)
    }

    override fun setupSection() {

    }

    private class MapWaypointSettingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            waypoint: String,
            trail: Trail
        ) {

            // The saved types are read on every bind, so toggling a preference shows only after
            // the row is bound again.
            val savedWaypointsForUser = TrailLinkPreferences.savedWaypointTypes
            // A row gets active styling only when its string is among the types derived from
            // trail.waypoints.
            if (Waypoint.typesForWaypoints(trail.waypoints).contains(waypoint)) {
                // type exists on this trail: styling follows the user's saved selection
                itemView.map_setting_check_item_icon.setImageResource(
                    Waypoint.iconForWaypoint(
                        waypoint
                    )
                )
                itemView.map_setting_check_image_view.visibility =
                    if (savedWaypointsForUser.contains(waypoint)) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
                // A saved type draws its check at full opacity and an unsaved one at half.
                itemView.map_setting_check_image_view.alpha =
                    if (savedWaypointsForUser.contains(waypoint)) {
                        1.0f
                    } else {
                        0.5f
                    }
                itemView.map_setting_check_image_view.visibility = View.VISIBLE

                itemView.map_setting_check_item_text.alpha =
                    if (savedWaypointsForUser.contains(waypoint)) {
                        1.0f
                    } else {
                        0.5f
                    }

                // A saved type's label is bold and an unsaved one's is regular.
                itemView.map_setting_check_item_text.typeface =
                    if (savedWaypointsForUser.contains(waypoint)) {
                        itemView.context.getFontX(R.font.font_family_open_sans_bold)
                    } else {
                        itemView.context.getFontX(R.font.font_family_open_sans_regular)
                    }
            } else {
                // A type absent from the trail keeps its icon but hides the check and fades the
                // label to 0.2, below the 0.5 used for an unsaved type that is present.
                itemView.map_setting_check_item_icon.setImageResource(Waypoint.iconForWaypoint(waypoint))
                itemView.map_setting_check_image_view.visibility = View.INVISIBLE
                itemView.map_setting_check_item_text.alpha = 0.2f
                itemView.map_setting_check_item_text.typeface =
                    itemView.context.getFontX(R.font.font_family_open_sans_regular)
            }

            // The label is the raw type string, with no description lookup.
            itemView.map_setting_check_item_text.text = waypoint
        }
    }

    companion object {
        val TAG = MapWaypointSettingsSection::class.java.simpleName
    }
}
