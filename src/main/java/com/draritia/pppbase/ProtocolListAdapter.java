/*
 * Presents protocol sets in category sections for a fast-scroll list. The constructor filters the
 * sets by download state, buckets them by category title, drops empty categories and sorts each
 * bucket, then records where each section starts. Positions are flat across all sections:
 * getProtocolAt maps a position to its section through the sectionStarts prefix sums, and
 * getCount, getItem, getPosition and getView all go through that mapping instead of the
 * superclass's own list.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.draritia.paramedicprotocolprovider.R;

import java.util.ArrayList;
import java.util.Collections;

public class ProtocolListAdapter extends ArrayAdapter implements SectionIndexer {
    /**
     * Chooses which sets the constructor keeps: all of them, only downloaded ones, or only ones
     * neither downloaded nor inaccessible.
     */
    public enum FilterMode {
        SHOW_ALL,
        SHOW_DOWNLOADED,
        SHOW_NOT_DOWNLOADED
    }

    @Override
    public Object getItem(int i) {
        return getProtocolAt(i);
    }

    @Override
    public int getPosition(Object item) {
        return findPosition((ProtocolSet)item);
    }

 
    /**
     * One list per non-empty category, kept in the order of the given category titles and sorted
     * within.
     */
    private ArrayList<ArrayList<ProtocolSet>> sectionItems;
    private String[] sectionTitles;
    /**
     * Prefix sums of section sizes with one extra slot: entry i is the first position of section i
     * and the last entry is the total count, so sizes 3 and 2 give {0, 3, 5}.
     */
    private int[] sectionStarts;

    ProtocolListAdapter(Context context,
                        int itemLayoutResourceId,
                        ArrayList<ProtocolSet> items,
                        ArrayList<String> categoryTitles,
                        ArrayList<String> categoryTitlesLong,
                        FilterMode mode) {
        super(context, itemLayoutResourceId, items);

        // The title lists are copied because empty categories are removed from them below, which
        // leaves the caller's lists unchanged.
        categoryTitles = new ArrayList<>(categoryTitles);
        categoryTitlesLong = new ArrayList<>(categoryTitlesLong);
        sectionItems = new ArrayList<>();
        for (int i = 0; i < categoryTitles.size(); i++) {
            sectionItems.add(new ArrayList<ProtocolSet>());
        }

        for (int i = 0; i < items.size(); i++) {
            ProtocolSet p = items.get(i);
            if (mode == FilterMode.SHOW_NOT_DOWNLOADED &&
                    (p.downloaded || !p.isAccessible()))
                continue;
            if (mode == FilterMode.SHOW_DOWNLOADED && !p.downloaded)
                continue;
            // A set whose category is not among the titles is logged and placed in the first
            // category.
            int catIndex = categoryTitles.indexOf(p.category);
            if (catIndex == -1) {
                AppUtils.logError("Invalid category for protocol ID " + p.protocolId);
                catIndex = 0;
            }
            sectionItems.get(catIndex).add(p);
        }

        // Walking backwards keeps the remaining indices valid while empty sections are removed
        // from all three lists in step.
        for (int i = categoryTitles.size() - 1; i >= 0; i--) {
            if (sectionItems.get(i).size() == 0) {
                sectionItems.remove(i);
                categoryTitles.remove(i);
                categoryTitlesLong.remove(i);
            } else {
                Collections.sort(sectionItems.get(i));
            }
        }

        sectionTitles = new String[categoryTitles.size()];
        sectionStarts = new int[sectionItems.size() + 1];
        sectionStarts[0] = 0;

        categoryTitles.toArray(sectionTitles);
        for (int i = 0; i < sectionItems.size(); i++) {
            sectionStarts[i + 1] = sectionStarts[i] + sectionItems.get(i).size();
        }
    }

    @Override
    public int getPositionForSection(int i) {
        if (i >= sectionItems.size()) {
            AppUtils.reportFatalError("section " + i + "is out of bounds (" + sectionItems.size() + ")");
        }

        return sectionStarts[i];
    }

    @Override
    public int getSectionForPosition(int i) {
        for (int s = 0; s < sectionItems.size(); s++) {
            // Linear scan for the first section whose end lies past the position; with {0, 3, 5},
            // position 4 gives section 1 since 3 <= 4 < 5.
            if (sectionStarts[s + 1] > i)
                return s;
        }

        // Reached for a position at or beyond getCount; 0 comes back only if the report returns.
        AppUtils.reportFatalError("position " + i + " is out of bounds");

        return 0;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    public ProtocolSet getProtocolAt(int position) {
        int section = getSectionForPosition(position);
        int sectionStart = getPositionForSection(section);
        // Position 4 with starts {0, 3, 5} is section 1, start 3, so item 1 of that section.
        return sectionItems.get(section).get(position - sectionStart);
    }

    public int findPosition(ProtocolSet protocol) {
        if (protocol == null) {
            return -1;
        }

        // Compares by protocolId, so a different instance of the same set still matches; gives -1
        // for null or absent sets.
        for (int i = 0; i < getCount(); i++) {
            if (getProtocolAt(i).protocolId == protocol.protocolId) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getCount() {
        return sectionStarts[sectionStarts.length - 1];
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // super.getView fills the text through the overridden getItem, so it follows the sectioned
        // order; the cast needs the item layout to be a TextView.
        TextView view = (TextView)super.getView(pos, convertView, parent);
        ProtocolSet p = getProtocolAt(pos);
        if (p.updateAvailable) {
            view.setBackground(AppUtils.getAppContext().getResources().getDrawable(R.drawable.list_item_red_background));
        } else {
            view.setBackground(AppUtils.getAppContext().getResources().getDrawable(R.drawable.list_item_white_background));
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
