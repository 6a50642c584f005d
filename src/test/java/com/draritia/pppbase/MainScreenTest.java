/*
 * Robolectric tests that drive the main tabbed activity through AppTestBase. Each test launches
 * it, usually adds a set the way a user does, and then checks what the protocols, favourites and
 * settings tabs show after taps, context menu choices, back presses and searches. Chapter screens
 * are pushed onto the protocols tab, so chapters() reads whichever one is on top, and back presses
 * pop to the earlier instance. Note editing runs in its own activity, and the test passes that
 * activity's result back to the fragment by hand. Favourites and the external PDF choice are
 * checked again after the activity is destroyed and launched anew.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.draritia.paramedicprotocolprovider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * Casts whatever fragment currently sits in the protocols tab container. A ClassCastException
     * here means some other kind of screen is on top.
     */
    private ChapterFragment chapters() {
        return (ChapterFragment) top(R.id.protocolsTab);
    }

    @Test
    public void startChecksLicenceAndSendsToSettingsWithoutSet() {
        // Without a set, the launch shows only the settings tab and hides the protocols tab, yet
        // the index refresh still fills the protocol list with both served sets.
        TabsFragmentActivityLicensed main = launch();
        DataManager dataManager = DataManager.getInstance();
        assertSame(main, dataManager.observer);
        assertTrue(dataManager.protocolView.isAdded() && dataManager.favoritesView.isAdded() && dataManager.settingsView.isAdded());
        assertEquals(View.VISIBLE, main.findViewById(R.id.settingsTab).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.protocolsTab).getVisibility());
        assertEquals(2, dataManager.getProtocolList().size());

        // The refresh drops the check in flight, which asks to retry; a retry is refused.
        assertTrue(dialogTexts().contains("License Check Failed"));
        clickDialogButton("Retry");
        // waitFor keeps idling the main looper so that the retried check can finish and replace
        // the dialog.
        waitFor(() -> dialogTexts().contains("Not Licensed"));
        assertTrue(dialogTexts().contains("Purchase"));
    }

    @Test
    public void browseOpensGroupsInTheTabAndBackReturns() {
        launch();
        addSet("ALS: Sample County");
        ChapterFragment main = chapters();
        // texts() joins the root list into one newline-separated string, so this single contains()
        // checks the header, the groups, the protocols and the footer in their shown order.
        assertTrue(texts(main.getView()).contains("Last updated 2026-11-01\nCardiac\nAirway Management\nAnaphylaxis\nSample County, ALS (Updated 2026-11-01)"));

        // Tapping a group pushes a new ChapterFragment rather than refilling the list, so
        // chapters() now returns a different instance.
        tapItem(main.getListView(), "Cardiac");
        ChapterFragment group = chapters();
        assertTrue(texts(group.getView()).contains("Cardiac\nCardiac Arrest\nChest Pain"));

        // assertSame proves that back pops to the very fragment object that was shown before, not
        // a rebuilt copy.
        controller.get().onBackPressed();
        assertSame(main, chapters());
        assertTrue(texts(main.getView()).contains("Airway Management"));
    }

    @Test
    public void favouritesAreAddedListedKeptAndRemoved() {
        launch();
        ProtocolSet set = addSet("ALS: Sample County");
        ChapterFragment main = chapters();
        // The row is found by its text, so the test does not depend on row order. The favourite
        // and note assertions show that this row's uid is 10.
        int airway = position(main.getListView(), "Airway Management");

        // ContextMenuBuilder gives the fragment a real menu to fill, so the presence of the add
        // item is checked before the choice is simulated through contextItem, whose menu info
        // carries the row position.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        main.onCreateContextMenu(menu, main.getListView(), new AdapterView.AdapterContextMenuInfo(null, airway, 0));
        assertNotNull(menu.findItem(R.id.context_chapter_addToFavorites));
        main.onContextItemSelected(contextItem(R.id.context_chapter_addToFavorites, airway));
        // Favourites are kept as protocol uids, here 10, and not as list positions.
        assertTrue(set.store.favorites.contains(10));

        controller.get().findViewById(R.id.favoritesTabButton).performClick();
        FavoritesFragment favorites = (FavoritesFragment) top(R.id.favoritesTab);
        assertEquals(View.GONE, favorites.searchView.getVisibility());
        assertTrue(texts(favorites.getListView()).contains("Airway Management"));

        // A new launch reads the favourites back from the set's custom data.
        controller.pause().stop().destroy();
        launch();
        favorites = (FavoritesFragment) top(R.id.favoritesTab);
        assertTrue(texts(favorites.getListView()).contains("Airway Management"));

        menu = new ContextMenuBuilder(controller.get());
        // After the relaunch the one favourite is the only row, so position 0 addresses it.
        favorites.onCreateContextMenu(menu, favorites.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertNotNull(menu.findItem(R.id.context_chapter_removeFromFavorites));
        favorites.onContextItemSelected(contextItem(R.id.context_chapter_removeFromFavorites, 0));
        // The active set is read again because the relaunch may hold a different ProtocolSet
        // object than the set variable.
        assertFalse(AppUtils.getActiveProtocol().store.favorites.contains(10));
    }

    @Test
    public void notesAreEditedSavedMarkedAndRemoved() {
        launch();
        ProtocolSet set = addSet("ALS: Sample County");
        ChapterFragment main = chapters();
        int airway = position(main.getListView(), "Airway Management");
        // Choosing notes starts NotesActivity with the row's uid in the UID extra. The test builds
        // that activity itself from the recorded intent.
        main.onContextItemSelected(contextItem(R.id.context_chapter_notes, airway));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(10, intent.getIntExtra("UID", -1));

        ActivityController<NotesActivity> notes = Robolectric.buildActivity(NotesActivity.class, intent).setup();
        ((EditText) notes.get().findViewById(R.id.editView)).setText("Check tube placement");
        // Back with changed text asks before leaving. Cancel keeps the activity open, and Yes
        // finishes it with a result intent.
        notes.get().onBackPressed();
        clickDialogButton("Cancel");
        assertFalse(notes.get().isFinishing());
        notes.get().onBackPressed();
        clickDialogButton("Yes");
        assertTrue(notes.get().isFinishing());
        // The result intent that NotesActivity set is handed to the fragment directly, which
        // stores the note under uid 10.
        main.onActivityResult(0, Activity.RESULT_OK, shadowOf(notes.get()).getResultIntent());
        assertEquals("Check tube placement", set.store.notes.get(10));
        TextView item = (TextView) main.getListView().getAdapter().getView(airway, null, main.getListView());
        // Index 2 of getCompoundDrawables() is the right-hand drawable, the marker on a row that
        // has a note.
        assertNotNull(item.getCompoundDrawables()[2]);

        // "No" leaves without a result; an emptied note is removed.
        intent.putExtra("text", "Check tube placement");
        notes = Robolectric.buildActivity(NotesActivity.class, intent).setup();
        ((EditText) notes.get().findViewById(R.id.editView)).setText("");
        notes.pause().resume();
        notes.get().onBackPressed();
        clickDialogButton("No");
        // No leaves with RESULT_CANCELED and no note, so the test sends an empty note itself to
        // check removal.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(notes.get()).getResultCode());
        // An empty note for uid 10 removes the entry instead of storing an empty string, and the
        // row loses its marker drawable.
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("note", "").putExtra("UID", 10));
        assertNull(set.store.notes.get(10));
        item = (TextView) main.getListView().getAdapter().getView(airway, null, main.getListView());
        assertNull(item.getCompoundDrawables()[2]);
    }

    @Test
    public void searchFindsTitlesAndTextAfterIndexing() {
        launch();
        ProtocolSet set = addSet("ALS: Sample County");
        // Search needs the set's extracted text, which is built after the add, so the test waits
        // for it first.
        waitFor(set::hasExtractedText);
        ChapterFragment main = chapters();

        // The results header shows the query in lower case, as the expected "Search: compressions"
        // line proves.
        main.onQueryTextSubmit("Compressions");
        ChapterFragment results = chapters();
        assertTrue(texts(results.getView()), texts(results.getView()).contains("Search: compressions\nCardiac Arrest\n"));
        controller.get().onBackPressed();

        main.onQueryTextSubmit("chest pain");
        assertTrue(texts(chapters().getView()).contains("Chest Pain"));
        controller.get().onBackPressed();

        // A query with no hits shows a toast and pushes no results screen, so the main list stays
        // on top.
        main.onQueryTextSubmit("no such words");
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
        assertSame(main, chapters());

        // Deleting the extracted text puts search back into its indexing state, which is answered
        // with a toast.
        set.deleteExtractedText();
        main.onQueryTextSubmit("chest");
        assertEquals("Search is still indexing. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restrictedContentNeedsThePassword() {
        launch();
        ProtocolSet set = addSet("BLS: Other County");
        // Adding this set opens a further dialog, which Cancel dismisses before the test goes on.
        clickDialogButton("Cancel");
        waitFor(set::hasExtractedText);
        ChapterFragment main = chapters();

        // While the set is locked, restricted content is left out of search results.
        main.onQueryTextSubmit("controlled");
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());

        tapItem(main.getListView(), "Restricted");
        // A wrong password leaves restrictedMD5 empty and keeps the main list on top.
        typePassword("wrong");
        assertEquals("Wrong password.", ShadowToast.getTextOfLatestToast());
        assertEquals("", set.store.restrictedMD5);
        assertSame(main, chapters());

        tapItem(main.getListView(), "Restricted");
        // The right password copies the set's restrictedHash into the store, and only then does
        // the next tap open the group.
        typePassword("medic123");
        assertEquals(set.data.restrictedHash, set.store.restrictedMD5);
        tapItem(main.getListView(), "Restricted");
        assertTrue(texts(chapters().getView()).contains("Controlled Substances"));

        controller.get().onBackPressed();
        // Once the set is unlocked, search also finds the restricted protocols.
        main.onQueryTextSubmit("controlled");
        assertTrue(texts(chapters().getView()).contains("Controlled Substances"));
    }

    /**
     * Fills every EditText in the newest dialog and presses OK. It relies on the password prompt
     * being the latest dialog shown.
     */
    private void typePassword(String password) {
        for (View v : AppUtils.collectViews(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof EditText) ((EditText) v).setText(password);
        }
        clickDialogButton("OK");
    }

    @Test
    public void otherAppOpensPdfsWhenChosen() {
        TabsFragmentActivityLicensed activity = launch();
        addSet("ALS: Sample County");
        activity.findViewById(R.id.settingsTabButton).performClick();
        // The checkbox sits in the settings tab, and clicking it sets the useExternalPDFActivity
        // flag on DataManager.
        activity.findViewById(R.id.externalPdfCheckBox).performClick();
        assertTrue(DataManager.getInstance().useExternalPDFActivity);

        ChapterFragment main = chapters();
        tapItem(main.getListView(), "Airway Management");
        // With the flag on, tapping a protocol starts an ACTION_VIEW intent for the PDF through a
        // content URI.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().toString().endsWith("airway.pdf"));

        // The choice is saved with the state.
        controller.pause().stop().destroy();
        launch();
        // The flag comes back after a fresh launch, so it is read from the saved state.
        assertTrue(DataManager.getInstance().useExternalPDFActivity);
    }
}
