/*
 * A list screen that shows one Group of a ProtocolSet, where each row is a uid that opens either a
 * nested group or a protocol document. onStart reads the "group" argument, takes the active set
 * from AppUtils and calls setGroup, which builds the ChapterListAdapter and header text. onResume
 * then restores the scroll position that onPause stored in the arguments Bundle, and applies the
 * header colours. Row taps go through openEntry, long presses go through the context menu that
 * manages favorites and notes, and a submitted search builds a new ChapterFragment around a
 * synthetic Group. Every screen opened from here is shown through AppContext.showFragment under
 * the same tabTag.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.draritia.paramedicprotocolprovider.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ChapterFragment extends ListFragment implements View.OnFocusChangeListener, SearchView.OnQueryTextListener, TabScreen {

    /**
     * Shared with fragments opened from this one: onQueryTextSubmit assigns it directly on the
     * search fragment, while onStart loads it from AppUtils.getActiveProtocol() when a "group"
     * argument is present.
     */
    public ProtocolSet protocolSet;
    /**
     * The group whose uids list backs the adapter; context menu positions index straight into
     * group.uids.
     */
    public Group group;
    protected SearchView searchView;
    /**
     * Passed to every child fragment so that AppContext.showFragment keeps them in the same tab.
     */
    private String tabTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.logCallerLocation();
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chapter, container, false);
        searchView = view.findViewById(R.id.chapterSearch);
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);

        return view;
    }

    /**
     * Saves the list's scroll state into the arguments Bundle so that onResume can restore it
     * after the fragment comes back.
     */
    @Override
    public void onPause() {
        clearSearch();
        try{
            ListView lv = getListView();
            Bundle b = getArguments();

            int index = lv.getFirstVisiblePosition();

            View v = lv.getChildAt(0);

            // This is the pixel offset of the first visible row below the list's top padding; for
            // example, a row top of 40 with padding 10 gives 30, which setSelectionFromTop later
            // reapplies.
            int top = (v == null) ? 0 : (v.getTop() - lv.getPaddingTop());

            // The state is saved only when a row is laid out, so an empty list keeps any earlier
            // saved position.
            if(v !=null) {
                b.putInt("selectedIndex", index);
                b.putInt("selectedTop", top);
            }

        }catch(java.lang.IllegalStateException ise){}

        super.onPause();
    }

    @Override
    public void setTabTag(String tag) {
        tabTag = tag;
    }


    /**
     * A uid is looked up in both maps, and a matching group takes precedence over a matching
     * protocol.
     */
    private void openEntry(int position) {
        Integer uid = (Integer) getListAdapter().getItem(position);

        Group newGroup = protocolSet.data.groups.get(uid);
        Protocol newProtocol = protocolSet.data.protocols.get(uid);

        boolean restricted = (newGroup != null ? newGroup.restricted : (newProtocol != null ? newProtocol.restricted : false));

        // Restricted entries, whether groups or protocols, need a successful password prompt
        // before anything opens.
        if (restricted && !AppUtils.promptForPassword(R.string.restrictedContentPrompt))
            return;

        if (newGroup != null) {
            Bundle args = new Bundle();
            args.putInt("group", uid);

            // The child is created from this.getClass(), so a subclass opens more of its own type,
            // and its "group" argument is read in the child's onStart.
            ChapterFragment newFragment = (ChapterFragment) instantiate(getActivity().getApplicationContext(), this.getClass().getName(), args);
            newFragment.setTabTag(tabTag);
            clearSearch();
            ((AppContext) getActivity()).showFragment(newFragment, tabTag);

        } else if (newProtocol != null) {
            // When AppUtils.isUnrestricted() holds, the protocol is shown in PdfFragment;
            // otherwise the file is handed to an external viewer through openPdf.
            if(AppUtils.isUnrestricted()){
                Bundle args = new Bundle();
                args.putInt("protocol", uid);

                PdfFragment pdfFragment = (PdfFragment) PdfFragment.instantiate(getActivity().getApplicationContext(), PdfFragment.class.getName(), args);
                pdfFragment.setTabTag(tabTag);
                clearSearch();
                ((AppContext) getActivity()).showFragment(pdfFragment, tabTag);
            } else
                openPdf(newProtocol.file);

        } else {
            AppUtils.logError("UID " + uid + " not found in groups or protocols.");
        }
    }

    /**
     * Copies the protocol file into the cache, exposes it through FileProvider and starts an
     * ACTION_VIEW intent for application/pdf; each failure step logs and returns before any intent
     * is sent.
     */
    public void openPdf(String filename) {
        // Only sets stored outside Internal storage depend on external storage being readable.
        if (protocolSet.storageLocation != AppUtils.StorageLocation.Internal && !AppUtils.externalStorageReadable) {
            AppUtils.showToast("External storage is unavailable.", Toast.LENGTH_LONG);
            return;
        }

        AppUtils.clearCache();

        String sourceFilename = protocolSet.directoryPath() + filename;

        File tmpFile;
        try {
            tmpFile = AppUtils.copyToCache(sourceFilename, protocolSet.storageLocation, filename);
        } catch (IOException e) {
            String msg = "The protocol is corrupted (" + filename + "): " + e.getMessage() + ". Please tap \"E-Mail\" to send notification.";
            AppUtils.logError(msg);
            return;
        }

        if (tmpFile == null || !tmpFile.exists()) {
            AppUtils.logError("The protocol is corrupted (tmp file doesn't exist). Please tap \"E-Mail\" to send notification.");
            return;
        }

        Uri file = null;
        try {
            // The authority is the package name plus ".fileprovider", and getUriForFile needs it
            // to match the provider declared for the app.
            String authority = AppUtils.getAppContext().getPackageName() + ".fileprovider";
            file = FileProvider.getUriForFile(AppUtils.getAppContext(), authority, tmpFile);
        } catch (Exception e2) {
            AppUtils.logException(e2);
            return;
        }

        AppUtils.logVerbose("Trying to open file " + tmpFile);

        if (file == null) {
            String msg = "The protocol is corrupted (tmp file uri is null). Please tap \"E-Mail\" to send notification.";
            AppUtils.logError(msg);
            return;
        }

        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(file, "application/pdf");
        target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The viewer is another app, so it needs this read grant on the content URI to open the
        // cached copy.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ComponentName comp = target.resolveActivity(AppUtils.getAppContext().getPackageManager());
        if (comp != null) {
            AppUtils.logVerbose("componentName: " + comp.getPackageName());
            // When the resolved handler is neither the reader package checked here nor "android",
            // which resolves when a chooser would appear, a recommendation message is shown before
            // launching.
            if (!comp.getPackageName().equals("com.adobe.reader") && !comp.getPackageName().equals("android")) {
                AppUtils.showMessageById(R.string.adobeReaderRecommendedSubject,R.string.adobeReaderRecommended, null, false, false, true, false);
            }

        }

        try {
            this.startActivity(target);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.getActivity(), "No Application Available to View PDF", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        // The favorites and notes menu is built only for the list itself; other registered views
        // get just the superclass menu.
        if(v == getListView()) {
            inflater.inflate(R.menu.chapter_context, menu);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int itemUid = group.uids.get(info.position);

            // Only one of the two favorite items is added, depending on whether the row's uid is
            // already a favorite.
            if(protocolSet.store.favorites.contains(itemUid))
                menu.add(0, R.id.context_chapter_removeFromFavorites, 0, R.string.RemoveFromFavorites);
            else
                menu.add(0, R.id.context_chapter_addToFavorites, 0, R.string.AddToFavorites);
        }

    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemUid = group.uids.get(info.position);

        if (item.getItemId() == R.id.context_chapter_addToFavorites) {
            protocolSet.store.favorites.add(itemUid);
        }
        else if (item.getItemId() == R.id.context_chapter_removeFromFavorites) {
            // Integer.valueOf turns the argument into an object, so on a List this removes the
            // value rather than the element at that index.
            protocolSet.store.favorites.remove(Integer.valueOf(itemUid));
            ((ChapterListAdapter) getListAdapter()).notifyDataSetChanged();
        }
        else if (item.getItemId() == R.id.context_chapter_notes) {
            Intent notesIntent = new Intent(AppUtils.getAppContext(), NotesActivity.class);
            notesIntent.putExtra("UID", itemUid);
            notesIntent.putExtra("text", protocolSet.store.notes.get(itemUid));
            // Request code 0 is the value that onActivityResult checks before it saves the
            // returned note.
            startActivityForResult(notesIntent, 0);
        } else {
            return super.onContextItemSelected(item);
        }

        // This runs after every handled item, including the notes launch, which returns before any
        // note has been saved.
        protocolSet.loadStorage();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the notes launch. A missing UID extra arrives as -1.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            saveNote(data.getStringExtra("note"), data.getIntExtra("UID", -1));
        }
    }

    /**
     * An empty note deletes the uid's entry instead of storing an empty string; it edits the
     * active protocol set from AppUtils, not this.protocolSet.
     */
    private void saveNote(String note, Integer UID) {
        HashMap<Integer, String> notes = AppUtils.getActiveProtocol().store.notes;

        if (note.length() > 0)
            notes.put(UID, note);
        else
            notes.remove(UID);

        AppUtils.getActiveProtocol().loadStorage();

        ((ChapterListAdapter) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        ListView lv = getListView();

        // Registering here lets onCreateContextMenu see the list view as v.
        registerForContextMenu(lv);

        lv.setTextFilterEnabled(false);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openEntry(position);
            }
        });

        Bundle extras = getArguments();

        // Search fragments are built with empty arguments, so they skip this branch and keep the
        // protocolSet and group assigned before they were shown.
        if (extras != null && extras.containsKey("group")) {
            int groupUID = extras.getInt("group");
            AppUtils.logVerbose("group in extras is " + groupUID);

            protocolSet = AppUtils.getActiveProtocol();
            if (protocolSet == null)
                AppUtils.reportFatalError("ProtocolSet is null");

            Group newGroup = protocolSet.data.groups.get(groupUID);
            if (newGroup == null) {
                AppUtils.reportFatalError("Passed group UID " + groupUID + " to new ChapterFragment but there is no such group.");
            }

            setGroup(protocolSet.data.groups.get(groupUID));
        }

        // Without a protocol set there is nothing to list, so the user is sent to the Settings
        // screen.
        if(protocolSet == null) {
            ((AppContext) getActivity()).openScreen("Settings");
            return;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting the existing adapter again re-binds it to the list view.
        if (group != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter != null)
                setListAdapter(adapter);
        }

        Bundle b = getArguments();
        // The keys are written by onPause, so this applies only after the fragment has been paused
        // once with rows visible.
        if (b != null && b.containsKey("selectedIndex")) {
            int index = b.getInt("selectedIndex");
            int top = b.getInt("selectedTop");
            ListView lv = getListView();
            lv.setSelectionFromTop(index, top);
        }

        applyHeaderColors();

        if(getListAdapter() == null){
            AppUtils.logDebug("Null list adapter.");
        } else {
            ((ChapterListAdapter)getListAdapter()).notifyDataSetChanged();
        }

        updateHeader();
    }

    private void applyHeaderColors() {
        // Without a set there is nothing to tint; onStart has sent the user to Settings.
        if(getView() == null || protocolSet == null)
            return;

        LinearLayout v = getView().findViewById(R.id.chapterHeaderLinearLayout);
        TextView header = getView().findViewById(R.id.chapterHeader);
        TextView footer = getView().findViewById(R.id.chapterFooter);

        // A discontinued, updatable or outdated set tints the header, footer and list red as a
        // warning.
        if (protocolSet.discontinued || protocolSet.updateAvailable || protocolSet.isOutdated()) {
            footer.setBackgroundResource(R.color.lightred);
            v.setBackgroundResource(R.color.lightred);
            getListView().setBackgroundResource(R.color.lighterred);
            getListView().setDivider(new ColorDrawable(AppUtils.getColor(R.color.black)));
        } else {
            footer.setBackgroundResource(0);
            v.setBackgroundResource(0);
            getListView().setBackgroundResource(R.color.chapter_background);
            getListView().setDivider(new ColorDrawable(AppUtils.getColor(R.color.chapter_divider)));

        }
        getListView().setDividerHeight(1);

        // Optional colour overrides defined as app resources

        int headerBackgroundId = AppUtils.getAppResources().getIdentifier("header_background", "color", AppUtils.getAppContext().getPackageName());
        // getIdentifier returns 0 when no colour with that name exists, so each override applies
        // only if defined, and because it runs after the base colours above, it wins.
        if (headerBackgroundId != 0)
            v.setBackgroundColor(AppUtils.getColor(headerBackgroundId));

        int headerTextColorId = AppUtils.getAppResources().getIdentifier("header_text", "color", AppUtils.getAppContext().getPackageName());
        if (headerTextColorId != 0)
            header.setTextColor(AppUtils.getColor(headerTextColorId));

        int footerBackgroundId = AppUtils.getAppResources().getIdentifier("footer_background", "color", AppUtils.getAppContext().getPackageName());
        if (footerBackgroundId != 0)
            footer.setBackgroundColor(AppUtils.getColor(footerBackgroundId));

        int footerTextColorId = AppUtils.getAppResources().getIdentifier("footer_text", "color", AppUtils.getAppContext().getPackageName());
        if (footerTextColorId != 0)
            footer.setTextColor(AppUtils.getColor(footerTextColorId));

    }

    /**
     * Part of TabScreen: the tab reports that it is not ready, and shows a toast, until both a set
     * and a group are in place.
     */
    @Override
    public boolean isReady() {
        if (protocolSet == null || group == null) {
            Toast.makeText(AppUtils.getAppContext(), "No protocol selected.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Context activity) {
        AppUtils.logVerbose("context = " + (activity == null ? "null" : "not null"));
        super.onAttach(activity);
        // A group set before attachment, as on the search fragment, gets its adapter rebuilt here
        // with the attaching context.
        if (group != null)
            setListAdapter(new ChapterListAdapter(activity, R.id.listItemTextView, group.uids));
    }

    /**
     * The adapter needs an app context, and updateHeader does nothing until the view exists, so
     * onResume refreshes the header again later.
     */
    protected void setGroup(Group group) {
        this.group = group;
        if(AppUtils.getAppContext() != null)
            setListAdapter(new ChapterListAdapter(AppUtils.getAppContext(), R.id.listItemTextView, this.group.uids));

        updateHeader();
    }

    public void updateHeader() {
        if(getView() == null)
            return;

        String headerString = "NO PROTOCOL";
        String footerString = "NO PROTOCOL";

        if (protocolSet != null) {
            if (group != null) {
                headerString = group.title;
                // The main group shows the set's update date instead of its own title.
                if (protocolSet.data.mainGroup == group)
                    headerString = "Last updated " + protocolSet.date;
            }

            footerString = protocolSet.displayName + " (Updated " + protocolSet.date + ")";

        }


        TextView header = getView().findViewById(R.id.chapterHeader);
        header.setText(headerString);

        TextView footer = getView().findViewById(R.id.chapterFooter);
        footer.setText(footerString);

    }

    protected void setProtocolSet(ProtocolSet protocolSet) {
        // The base activity is told about the change for this tab before the new set is stored,
        // even when the new set is null.
        if (AppUtils.getBaseActivity() != null)
            AppUtils.getBaseActivity().onProtocolSetChanged(tabTag);
        this.protocolSet = protocolSet;

        if(this.protocolSet == null){
            return;
        }

        // Only loaded sets are accepted; an unloaded one is reported as a fatal error.
        if (!this.protocolSet.loaded) {
            AppUtils.reportFatalError("Attempted to set unloaded protocol.");
        }

        applyHeaderColors();
    }

    void clearSearch() {
        if (searchView != null) {
            // Passing false clears the text without submitting it, and setIconified(true) then
            // collapses the field.
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view != searchView || getView() == null)
            return;

        TextView header = getView().findViewById(R.id.chapterHeader);

        // The header is hidden while the search field has focus; losing focus brings it back and
        // clears the query.
        if (hasFocus)
            header.setVisibility(View.GONE);
        else {
            header.setVisibility(View.VISIBLE);
            clearSearch();
        }

    }

    /**
     * Builds a synthetic result group from every protocol that matches the lowercased query and
     * opens it in a new ChapterFragment; it always returns true, so the SearchView does no default
     * handling.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {

        // Searching waits until the set has extracted text, and the user is asked to retry
        // meanwhile.
        if (!protocolSet.hasExtractedText()) {
            AppUtils.showToast("Search is still indexing. Please try again.", Toast.LENGTH_SHORT);
            return true;
        }


        Bundle args = new Bundle();

        ArrayList<Integer> UIDs = new ArrayList<Integer>();
        s = s.toLowerCase();

        Group searchGroup;

        for (Protocol p : protocolSet.data.protocols.values()) {
            // Restricted protocols are skipped unless the stored hash equals the data's
            // restrictedHash, ignoring case.
            if (p.restricted && !protocolSet.store.restrictedMD5.equalsIgnoreCase(protocolSet.data.restrictedHash))
                continue;

            // Keywords are compared without lowercasing, while titles are lowercased first; for
            // example, "Chest" becomes "chest" and matches the title "Chest Pain". Each protocol
            // is added at most once, in the map's iteration order.
            if (p.keywords.contains(s)) {
                UIDs.add(p.uid);
                continue;
            }
            if (p.title.toLowerCase().contains(s)) {
                UIDs.add(p.uid);
                continue;
            }
        }


        if (UIDs.size() == 0) {
            AppUtils.showToast("No results found.", Toast.LENGTH_SHORT);
            return true;
        }

        ChapterFragment searchFragment = (ChapterFragment) instantiate(getActivity().getApplicationContext(), ChapterFragment.class.getName(), args);
        // The uid is Integer.MIN_VALUE + 536870912 = -1610612736. This group is never placed in
        // data.groups.
        searchGroup = new Group("Search: " + s, Integer.MIN_VALUE + 536870912, UIDs);

        searchFragment.setTabTag(tabTag);
        // The set is assigned directly because args has no "group" key, so onStart will neither
        // load it nor redirect to Settings.
        searchFragment.protocolSet = protocolSet;

        searchFragment.setGroup(searchGroup);
        clearSearch();

        ((AppContext) getActivity()).showFragment(searchFragment, tabTag);


        return true;

    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves typing to the SearchView's default behaviour; results appear only
        // on submit.
        return false;
    }

    @Override
    public void dismiss(){}

}
