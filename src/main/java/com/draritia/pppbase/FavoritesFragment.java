/*
 * Specializes ChapterFragment to show favorites. The search view is hidden after the parent builds
 * the view, and each time a non-null protocol set is assigned, a Group is built on the fly from
 * that set's stored favorites and passed to setGroup; a null set gets no group from here.
 */
package com.draritia.pppbase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*************************************************
 * FavoritesFragment: ChapterFragment subclass for
 * the Favorites chapter.
 *************************************************
 */
public class FavoritesFragment extends ChapterFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.logCallerLocation();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        searchView.setVisibility(View.GONE);
        return v;
    }

    @Override
    protected void setProtocolSet(ProtocolSet activeProtocol) {
        super.setProtocolSet(activeProtocol);

        if (activeProtocol != null) {
            Group favoritesGroup = new Group("Favorites", 0xA0000000, activeProtocol.store.favorites);
            setGroup(favoritesGroup);
        }
    }
}
