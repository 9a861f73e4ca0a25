// Working replacement for io.github.luizgrp.sectionedrecyclerviewadapter: the library is not
// served by the registry reachable here (not served), so this small adapter stands in for it.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One block of rows in a SectionedRecyclerViewAdapter: an optional header, then either the
 * content items (State.LOADED) or a single empty row (State.EMPTY).
 */
public abstract class Section {

    public enum State { LOADED, EMPTY }

    private final SectionParameters sectionParameters;
    private State state = State.LOADED;
    private boolean hasHeader;

    /**
     * A section has a header when its parameters name a header layout, until setHasHeader says
     * otherwise.
     */
    public Section(SectionParameters sectionParameters) {
        this.sectionParameters = sectionParameters;
        this.hasHeader = sectionParameters.headerResourceId != null;
    }

    public final State getState() {
        return state;
    }

    public final void setState(State state) {
        this.state = state;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    /** Rows this section takes in the adapter: the header, then the items or the empty row. */
    public final int getSectionItemsTotal() {
        int contentTotal = state == State.EMPTY ? 1 : getContentItemsTotal();
        return (hasHeader ? 1 : 0) + contentTotal;
    }

    final Integer getItemResourceId() {
        return sectionParameters.itemResourceId;
    }

    final Integer getHeaderResourceId() {
        return sectionParameters.headerResourceId;
    }

    final Integer getEmptyResourceId() {
        return sectionParameters.emptyResourceId;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position is the row's index among this section's items. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /** A section with a header but no holder of its own gets a plain one with nothing to bind. */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.PlainViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        // A header layout that needs no data is shown as inflated.
    }

    /** Likewise for the empty row: its layout is shown as inflated. */
    public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.PlainViewHolder(view);
    }

    public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder) {
        // An empty row that needs no data is shown as inflated.
    }
}
