/*
 * Binds a list of integer UIDs to chapter list rows. Each row looks its UID up first among the
 * active protocol set's groups, then among its protocols, and shows that entry's title, text color
 * and optional leading icon. A notes icon is added at the trailing edge when the active set's
 * store has notes for the UID. Rows reuse their views through a ViewHolder kept in the view's tag,
 * and getItem returns the UID itself rather than a row object.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.draritia.paramedicprotocolprovider.R;

import java.util.ArrayList;

/*************************************************
 * ChapterListAdapter: Array adapter for chapter
 * list view.
 *************************************************
 */
public class ChapterListAdapter extends ArrayAdapter {

    /**
     * Hands back the UID at the position, so callers of getItem receive an Integer from the uids
     * list.
     */
    @Override
    public Object getItem(int i) {
        return getProtocolId(i);
    }

    /**
     * The same list given to the ArrayAdapter superclass; list positions index it directly.
     */
    private ArrayList<Integer> uids;



    ChapterListAdapter(Context context, int resource, ArrayList<Integer> uids) {
        super(context, resource, uids);
        this.uids = uids;
    }

    public Integer getProtocolId(int i) {
        return uids.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row already carries its ViewHolder in the tag, so only a freshly inflated row
        // needs findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater)AppUtils.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            convertView = inflater.inflate(R.layout.chapter_list_item, parent, false);
            holder.label = convertView.findViewById(R.id.listItemTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Icons are scaled to the label's minimum height less 32 pixels; for example, a minimum
        // height of 96 gives 64.
        int drawableResize = holder.label.getMinHeight() - 32;
        Drawable texticon = null;
        Drawable trailicon = null;
        // Stays 0 when the UID matches neither a group nor a protocol, so the label is then drawn
        // with color 0.
        int textcolor = 0;

        // The UID is resolved against groups before protocols, so a UID present in both maps is
        // shown as the group.
        int uid = getProtocolId(position);

        // draw icons

        if (AppUtils.getActiveProtocolOrThrow().data.groups.get(uid) != null) {
            Group g = AppUtils.getActiveProtocolOrThrow().data.groups.get(uid);
            holder.label.setText(g.title);
            textcolor = g.textColor;
            if (g.icon != null) {
                texticon = AppUtils.loadScaledDrawable(g.icon, drawableResize);
            }
        } else if (AppUtils.getActiveProtocolOrThrow().data.protocols.get(uid) != null) {
            Protocol p = AppUtils.getActiveProtocolOrThrow().data.protocols.get(uid);
            holder.label.setText(p.title);
            textcolor = p.textColor;
            if (p.icon != null) {
                texticon = AppUtils.loadScaledDrawable(p.icon, drawableResize);
            }
        } else {
            // No setText happens on this path, so a recycled row keeps the text of the entry it
            // showed before.
            AppUtils.logError("No group or protocol entry for UID " + uid);
        }
        holder.label.setTextColor(textcolor);

        if (AppUtils.getActiveProtocolOrThrow().store.notes.containsKey(uid)) {
            trailicon = AppUtils.getAppResources().getDrawable(R.drawable.ic_notes);
            // Bounds must be set because setCompoundDrawables draws with each drawable's own
            // bounds, unlike the intrinsic-bounds variant.
            trailicon.setBounds(0, 0, trailicon.getIntrinsicWidth(), trailicon.getIntrinsicHeight());
            // Only icons taller than the target shrink: a 48x48 icon with drawableResize 32 gets
            // ratio 0.667 and becomes 32x32, while smaller icons keep their intrinsic size.
            if (trailicon.getIntrinsicHeight() > drawableResize) {
                // shrink icon
                float ratio = (float)drawableResize / (float)trailicon.getIntrinsicHeight();
                trailicon.setBounds(0, 0,
                        (int)(trailicon.getIntrinsicWidth() * ratio),
                        (int)(trailicon.getIntrinsicHeight() * ratio));
            }
        }

        // Both slots are set on every bind, so a recycled row drops icons that no longer apply to
        // its new UID.
        holder.label.setCompoundDrawables(texticon, null, trailicon, null);
        holder.label.setCompoundDrawablePadding(16);

        return convertView;
    }

    /**
     * Caches the row's TextView in the view tag so recycled rows skip the lookup.
     */
    static class ViewHolder {
        TextView label;
    }
}
