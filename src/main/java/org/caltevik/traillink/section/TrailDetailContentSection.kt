/*
 * Renders one trail-detail row showing the trail's length, surface and category, plus its uses as
 * a set of chips. The section only passes the Trail to its holder on bind. The holder fills the
 * three text views and rebuilds the chip group from scratch each time. With hasContent false, no
 * row is produced at all.
 */
package org.caltevik.traillink.section

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import java.util.Locale
import org.caltevik.traillink.R
import org.caltevik.traillink.extensions.styleChipView
import org.caltevik.traillink.realm.Trail

class TrailDetailContentSection(
    private val hasContent: Boolean,
    private val trail: Trail
) : BaseSection(
    SectionParameters.builder()
        .itemResourceId(R.layout.item_trail_detail_content)
        .build()
) {
    override fun setupSection() {}

    override fun getContentItemsTotal(): Int = if (hasContent) 1 else 0

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder =
        TrailDetailContentViewHolder(view)

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        (holder as TrailDetailContentViewHolder).bind(trail)

    private class TrailDetailContentViewHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(trail: Trail) {
            itemView.findViewById<AppCompatTextView>(R.id.trail_detail_content_length_value)
                .text = String.format(Locale.getDefault(), "%.1f mi", trail.lengthInMiles)
            itemView.findViewById<AppCompatTextView>(R.id.trail_detail_content_surface_value)
                .text = trail.surfaces
            itemView.findViewById<AppCompatTextView>(R.id.trail_detail_content_type_value)
                .text = trail.category
            // The listener is detached and the old chips are removed first, so a recycled holder
            // that is bound again does not pile chips from an earlier trail on top of the new
            // ones.
            itemView.findViewById<ChipGroup>(R.id.trail_detail_content_chip_group)
                .setOnCheckedChangeListener(null)
            itemView.findViewById<ChipGroup>(R.id.trail_detail_content_chip_group)
                .removeAllViews()
            // uses is split on a comma followed by a space, so "Walking, Biking" yields two chips
            // and a null value yields none. Items separated by commas without spaces stay together
            // as one chip.
            val trailUses = trail.uses?.split(", ") ?: listOf()
            // Each chip is inflated against the group without being attached, so its style, text,
            // id and state are set before addView appends it.
            trailUses.forEachIndexed { index, uses ->
                LayoutInflater.from(itemView.context)
                    .inflate(
                        R.layout.view_chip,
                        itemView.findViewById(R.id.trail_detail_content_chip_group),
                        false
                    )
                    .let { it as Chip}
                    .apply {
                        this.styleChipView()
                        text = uses
                        // Each chip's id is its position in the split list, starting at 0.
                        id = index
                        // The chips are display-only: each is set unchecked and then made
                        // non-checkable.
                        isChecked = false
                    }
                    .apply { isCheckable = false }
                    .apply { itemView.findViewById<ChipGroup>(R.id.trail_detail_content_chip_group).addView(this) }
            }
        }
    }

    companion object {
        val TAG: String = TrailDetailContentSection::class.java.simpleName
    }
}
