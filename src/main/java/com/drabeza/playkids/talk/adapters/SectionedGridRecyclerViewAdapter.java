/*
 * Maps between two position spaces: rows of this adapter, which include header rows, and item
 * positions of the wrapped adapter. setSections sorts the sections and stores each under its
 * header row in a SparseArray, which every other method consults to decide whether a row is a
 * header. Item view types are shifted up by one to stay apart from SECTION_TYPE, and the span
 * lookup set in the constructor gives header rows the full grid width. A full change in the
 * wrapped adapter is forwarded as a full refresh, but sections stay as last set until setSections
 * is called again.
 */
package com.drabeza.playkids.talk.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabeza.playkids.talk.utils.PKTLayoutUtils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a grid adapter and puts a full-width title row before each section; the title views are
 * tagged "section_tag" for GridSpacingItemDecoration. Sections are given by the position of their
 * first item in the wrapped adapter.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type for header rows; wrapped types are stored shifted by +1.
     */
    private static final int SECTION_TYPE = -1;

    public static class Section {
        /**
         * Position of the section's first item in the wrapped adapter.
         */
        int firstPosition;
        /**
         * Row index of the header in this adapter, written by setSections.
         */
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    private final Context context;
    private final RecyclerView.Adapter baseAdapter;
    /**
     * Keyed by header row; keys are appended in ascending order, which sectionedPositionToPosition
     * relies on when it counts headers above a row.
     */
    private final SparseArray<Section> sections = new SparseArray<Section>();

    public SectionedGridRecyclerViewAdapter(Context context, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        this.context = context;
        this.baseAdapter = baseAdapter;
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        // The RecyclerView must already use a GridLayoutManager; any other manager makes this cast
        // throw.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header rows take every span, so they sit on a line of their own.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public void setSections(Section[] newSections) {
        sections.clear();
        // Sorts a copy so the caller's array order is untouched; the Section objects are shared
        // and get their sectionedPosition written.
        Section[] sorted = newSections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section one, Section other) {
                return one.firstPosition - other.firstPosition;
            }
        });
        // Each earlier header pushes later rows down by one. Example: firstPositions 0 and 3 put
        // headers at rows 0 and 4, items 0-2 at rows 1-3 and item 3 at row 5.
        int offset = 0;
        for (Section section : sorted) {
            section.sectionedPosition = section.firstPosition + offset;
            sections.append(section.sectionedPosition, section);
            offset++;
        }
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        return sections.get(position) != null;
    }

    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            // A header row has no item in the wrapped adapter.
            return RecyclerView.NO_POSITION;
        }
        int offset = 0;
        // Subtracts one for each header above this row. With headers at rows 0 and 4, row 5 gives
        // 5 - 2 = item 3 and row 2 gives 2 - 1 = item 1.
        for (int i = 0; i < sections.size() && sections.valueAt(i).sectionedPosition < sectionedPosition; i++) {
            offset--;
        }
        return sectionedPosition + offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            TextView title = new TextView(context);
            title.setTag("section_tag");
            title.setTypeface(PKTLayoutUtils.getTitleFont());
            title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(title) { };
        }
        // Undoes the +1 shift from getItemViewType before the wrapped adapter sees the type.
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((TextView) holder.itemView).setText(sections.get(position).title);
        } else {
            // The wrapped adapter binds with its own item position, not this adapter's row.
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position) ? SECTION_TYPE : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // One extra row for each section header.
        return baseAdapter.getItemCount() + sections.size();
    }
}
