/*
 * Extends the sectioned adapter so that each BaseSection has setupSection called as it is added,
 * and converts a view holder into its position within its section.
 */
package org.caltevik.traillink.section

import androidx.recyclerview.widget.RecyclerView
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

class TrailLinkSectionedAdapter : SectionedRecyclerViewAdapter() {

    fun resolvedPosition(viewHolder: RecyclerView.ViewHolder): Int {
        val adapterPosition = viewHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
        adapterPosition?.let { position ->
            return getPositionInSection(position)
        } ?: run {
            // Returns -1 when the holder is not currently bound to an adapter position.
            return -1
        }
    }

    override fun addSection(tag: String, section: Section) {
        if (section is BaseSection) {
            section.setupSection()
        }
        super.addSection(tag, section)
    }
}
