// Working replacement for io.github.luizgrp.sectionedrecyclerviewadapter: the library is not
// served by the registry reachable here (not served), so this small adapter stands in for it.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A RecyclerView adapter whose rows are the rows of its sections, in the order the sections were
 * added. Each section gets its own view types for header, item and empty rows, so each row is
 * inflated from its own section's layout and made and bound by that section.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_QTY = 3;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final LinkedHashMap<String, Integer> sectionViewTypeNumbers = new LinkedHashMap<>();
    private int viewTypeCount = 0;

    /** A section added under a tag already in use replaces that section in its place. */
    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        sectionViewTypeNumbers.put(tag, viewTypeCount);
        viewTypeCount += VIEW_TYPE_QTY;
    }

    public void removeAllSections() {
        sections.clear();
        sectionViewTypeNumbers.clear();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int sectionStart = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            int sectionTotal = section.getSectionItemsTotal();
            if (position < sectionStart + sectionTotal) {
                int base = sectionViewTypeNumbers.get(entry.getKey());
                if (section.hasHeader() && position == sectionStart) {
                    return base + VIEW_TYPE_HEADER;
                }
                return base + (section.getState() == Section.State.EMPTY ? VIEW_TYPE_EMPTY : VIEW_TYPE_ITEM);
            }
            sectionStart += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        for (Map.Entry<String, Integer> entry : sectionViewTypeNumbers.entrySet()) {
            int base = entry.getValue();
            if (viewType >= base && viewType < base + VIEW_TYPE_QTY) {
                Section section = sections.get(entry.getKey());
                switch (viewType - base) {
                    case VIEW_TYPE_HEADER:
                        return section.getHeaderViewHolder(inflate(section.getHeaderResourceId(), "header", parent));
                    case VIEW_TYPE_EMPTY:
                        return section.getEmptyViewHolder(inflate(section.getEmptyResourceId(), "empty", parent));
                    default:
                        return section.getItemViewHolder(inflate(section.getItemResourceId(), "item", parent));
                }
            }
        }
        throw new IllegalArgumentException("Invalid viewType " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int sectionStart = 0;
        for (Section section : sections.values()) {
            int sectionTotal = section.getSectionItemsTotal();
            if (position < sectionStart + sectionTotal) {
                if (section.hasHeader() && position == sectionStart) {
                    section.onBindHeaderViewHolder(holder);
                } else if (section.getState() == Section.State.EMPTY) {
                    section.onBindEmptyViewHolder(holder);
                } else {
                    section.onBindItemViewHolder(holder, getPositionInSection(position));
                }
                return;
            }
            sectionStart += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    /**
     * The index of the adapter row among its section's items: 0 for the first item, -1 for the
     * section's header.
     */
    public int getPositionInSection(int position) {
        int sectionStart = 0;
        for (Section section : sections.values()) {
            int sectionTotal = section.getSectionItemsTotal();
            if (position < sectionStart + sectionTotal) {
                return position - sectionStart - (section.hasHeader() ? 1 : 0);
            }
            sectionStart += sectionTotal;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    private static View inflate(Integer layoutResourceId, String row, ViewGroup parent) {
        if (layoutResourceId == null) {
            throw new IllegalStateException("Missing '" + row + "' resource id");
        }
        return LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
    }

    /** The holder for header and empty rows whose section makes none of its own. */
    static final class PlainViewHolder extends RecyclerView.ViewHolder {
        PlainViewHolder(View itemView) {
            super(itemView);
        }
    }
}
