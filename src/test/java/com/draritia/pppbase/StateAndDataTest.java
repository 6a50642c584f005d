/*
 * Tests of what DataManager saves and restores, how a table of contents and messages are read, and
 * the PListParser and PListWriter round trip. The persistence tests change favourites, notes or
 * ignored messages, save, destroy the activity, relaunch and then read the restored objects. Some
 * tests call DataManager.initialize on an activity that is only built, not set up, so storage
 * paths and parsing work without a launch.
 */
package com.draritia.pppbase;

import com.draritia.paramedicprotocolprovider.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StateAndDataTest extends AppTestBase {

    @Test
    public void stateIsSavedAndReadBackWithTheChosenSet() {
        launch();
        ProtocolSet set = addSet("ALS: Sample County");
        // Favourites and notes are changed directly on the store. saveState then writes them
        // together with an ignored message for version 7.
        set.store.favorites.add(12);
        set.store.notes.put(11, "Epi first");
        set.loadStorage();
        DataManager.getInstance().setIgnored(7, "notice", true, false);
        DataManager.getInstance().saveState();

        controller.pause().stop().destroy();
        launch();
        DataManager dataManager = DataManager.getInstance();
        ProtocolSet chosen = AppUtils.getActiveProtocol();
        // After the relaunch the active set is restored by id from internal storage, fully loaded,
        // while set 102 stays not downloaded.
        assertEquals(101, chosen.protocolId);
        assertTrue(chosen.loaded && chosen.downloaded && chosen.downloadedToc);
        assertEquals(AppUtils.StorageLocation.Internal, chosen.storageLocation);
        assertEquals("[12]", chosen.store.favorites.toString());
        assertEquals("Epi first", chosen.store.notes.get(11));
        assertEquals("[ALS, BLS]", dataManager.categories.toString());
        assertEquals("2026-01-01", dataManager.acceptedTOSVersion);
        assertTrue(dataManager.isIgnored(7, "notice"));
        assertFalse(AppUtils.getProtocolById(102).downloaded);
    }

    @Test
    public void targetBuildTakesOverTheChosenSet() {
        launch();
        addSet("ALS: Sample County");
        controller.pause().stop().destroy();
        // A targetId makes the next launch select set 102 even though the saved state chose 101.
        // The switch raises no corruption dialog and keeps both sets.
        AppUtils.targetId = 102;
        launch();
        assertFalse(dialogTexts().contains("State is corrupted"));
        assertEquals(102, AppUtils.getActiveProtocol().protocolId);
        assertEquals(2, DataManager.getInstance().getProtocolList().size());
    }

    @Test
    public void corruptStateIsReset() throws Exception {
        // get() only builds the activity. initialize lets getStorageFile resolve the state file
        // before any launch.
        TabsFragmentActivityLicensed activity = Robolectric.buildActivity(TabsFragmentActivityLicensed.class).get();
        DataManager.initialize(activity);
        File state = AppUtils.getStorageFile("state.plist", AppUtils.StorageLocation.Internal);
        // Writes a truncated plist. The launch then starts with no active set and leaves
        // state.plist parseable again, as parseFile shows.
        FileUtils.writeStringToFile(state, "<plist><dict><key>broken", StandardCharsets.UTF_8);
        launch();
        assertNull(AppUtils.getActiveProtocol());
        PListParser parser = new PListParser(null);
        assertTrue(parser.parseFile(state));
    }

    @Test
    public void tableOfContentsBecomesProtocolData() {
        DataManager.initialize(Robolectric.buildActivity(TabsFragmentActivityLicensed.class).get());
        PListParser parser = new PListParser(null);
        assertTrue(parser.parseFile(new File("stubs/data/sets/101/toc.plist")));
        // parser.root holds the top-level dictionary. ProtocolData keys groups and protocols by
        // uid, and the main group has uid 1 with children 2, 10 and 11.
        ProtocolData data = new ProtocolData((HashMap<String, Object>) parser.root);
        assertEquals(1, data.mainGroup.uid);
        assertEquals(Arrays.asList(2, 10, 11), data.mainGroup.uids);
        assertEquals("Cardiac", data.groups.get(2).title);
        assertEquals("cardiac_arrest.pdf", data.protocols.get(12).file);
        assertEquals("[Protocols updated for 2026.]", data.alerts.toString());
        // This table of contents carries no restricted hash, so the field is null.
        assertNull(data.restrictedHash);
    }

    @Test
    public void propertyListTypesGoBothWays() {
        HashMap<String, Object> map = new HashMap<>();
        // The < and & check that text is escaped when written and restored when read.
        map.put("text", "a < b & c");
        map.put("count", 42);
        map.put("ratio", 2.5);
        map.put("yes", true);
        map.put("no", false);
        map.put("when", new Date(1700000000000L));
        map.put("bytes", new byte[] {0, 1, 2, (byte) 255});
        HashMap<String, Object> inner = new HashMap<>();
        inner.put("list", new ArrayList<>(Arrays.asList(1, "two")));
        map.put("inner", inner);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(PListWriter.writePlist(map, out));
        PListParser parser = new PListParser(null);
        assertTrue(parser.parse(new ByteArrayInputStream(out.toByteArray())));
        HashMap<String, Object> read = (HashMap<String, Object>) parser.root;
        // HashMap.equals compares arrays by identity, so the byte arrays are removed from both
        // maps and compared by content before the rest are compared.
        assertArrayEquals((byte[]) map.remove("bytes"), (byte[]) read.remove("bytes"));
        assertEquals(map, read);

        // A key with no value after it makes parse return false.
        assertFalse(new PListParser(null).parse(new ByteArrayInputStream("<plist><dict><key>a</key></dict></plist>".getBytes())));
    }

    /**
     * Builds one message dictionary with the keys that showMessages reads. min and max may be
     * null, as several cases pass.
     */
    private static HashMap<String, Object> message(String text, String date, String expires, boolean android, Integer min, Integer max) {
        HashMap<String, Object> message = new HashMap<>();
        message.put("message", text);
        message.put("date", date);
        message.put("expiredate", expires);
        message.put("android", android);
        message.put("minVersionCodeForAndroid", min);
        message.put("maxVersionCodeForAndroid", max);
        return message;
    }

    @Test
    public void messagesShowOnlyWithinTheirDatesPlatformAndVersions() {
        TabsFragmentActivityLicensed activity = launch();
        DataManager dataManager = DataManager.getInstance();
        int version = dataManager.appVersionCode;
        String today = AppUtils.getCurrentDate();
        // Only shown passes. The others fail on a later start date, an expiry of today, another
        // platform, a minimum above the app version and a maximum below it.
        dataManager.messages = new ArrayList<>(Arrays.asList(
                message("shown", today, "2999-01-01", true, version, version),
                message("future", "2999-01-01", "2999-02-01", true, null, null),
                message("expired", "2000-01-01", today, true, null, null),
                message("other platform", "2000-01-01", "2999-01-01", false, null, null),
                message("too old", "2000-01-01", "2999-01-01", true, version + 1, null),
                message("too new", "2000-01-01", "2999-01-01", true, null, version - 1)));
        // reset clears the dialogs from launch, so dialogTexts sees only this one: its title, text
        // and two buttons, plus the newline added after each dialog.
        ShadowDialog.reset();
        dataManager.showMessages();
        assertEquals("Message\nshown\nDon't Show Again\nOK\n\n", dialogTexts());
    }

    @Test
    public void ignoredMessagesStayHiddenUnlessHigh() {
        launch();
        ShadowDialog.reset();
        // Once Don't Show Again is pressed, the same message is not shown again, except when the
        // last argument is true.
        AppUtils.showMessage(R.string.alertSubject, "Road closed", null, false, false, true, false);
        clickDialogButton("Don't Show Again");
        assertTrue(DataManager.getInstance().isIgnored(DataManager.getInstance().appVersionCode, "Road closed"));
        ShadowDialog.reset();
        AppUtils.showMessage(R.string.alertSubject, "Road closed", null, false, false, true, false);
        assertEquals("", dialogTexts());
        AppUtils.showMessage(R.string.alertSubject, "Road closed", null, false, false, true, true);
        assertTrue(dialogTexts().contains("Road closed"));

        // A set's messages are ignored in that set's own list.
        ProtocolSet set = AppUtils.getProtocolById(101);
        // Passing 101 files the ignore under that set, not in the global list.
        AppUtils.showMessage(R.string.alertSubject, "Set notice", 101, false, false, true, false);
        clickDialogButton("Don't Show Again");
        assertTrue(set.isMessageIgnored(DataManager.getInstance().appVersionCode, "Set notice"));
        assertFalse(DataManager.getInstance().isIgnored(DataManager.getInstance().appVersionCode, "Set notice"));
    }

    @Test
    public void storageChooserAnswersNoneWhenNothingFits() {
        launch();
        // Long.MAX_VALUE bytes fit in no storage location, so the chooser answers None.
        assertEquals(AppUtils.StorageLocation.Internal, AppUtils.chooseStorageLocation(1000));
        assertEquals(AppUtils.StorageLocation.None, AppUtils.chooseStorageLocation(Long.MAX_VALUE));
    }
}
