/*
 * Robolectric tests of the app's network work, run against ProtocolServer serving a temporary copy
 * of the set data. They cover index refresh, terms and messages, downloading and updating sets,
 * discontinued sets, the md5 check in DownloadFilesTask, and the receipt form. Several tests edit
 * the served files between launches, through setServerField or by deleting a set folder, and then
 * relaunch so that the next refresh sees the change. Recorder collects what a DownloadFilesTask
 * reports, so the md5 and failure cases are checked without any UI. One test starts its own
 * HttpServer to serve different bytes on successive requests.
 */
package com.draritia.pppbase;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.draritia.paramedicprotocolprovider.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends AppTestBase {

    /**
     * Opens Settings and Add Protocols as a user would, then builds AddProtocolActivity from the
     * intent the main activity started. The controller must already have been launched.
     */
    private ActivityController<AddProtocolActivity> openAddScreen() {
        controller.get().findViewById(R.id.settingsTabButton).performClick();
        controller.get().findViewById(R.id.addProtocolButton).performClick();
        return Robolectric.buildActivity(AddProtocolActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
    }

    /**
     * Edits set.plist of one set in the served copy. A date key has its current string value
     * replaced by regex. Any other key is added as a new key and string pair just before
     * <key>ID</key>, so nothing is added when that key is missing. For example, key outdated with
     * value v becomes <key>outdated</key><string>v</string><key>ID</key>.
     */
    private void setServerField(String set, String key, String value) throws Exception {
        File file = new File(data, "sets/" + set + "/set.plist");
        String plist = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        if (key.equals("date")) {
            plist = plist.replaceFirst("<key>date</key>\\s*<string>[^<]*</string>", "<key>date</key><string>" + value + "</string>");
        } else {
            plist = plist.replace("<key>ID</key>", "<key>" + key + "</key><string>" + value + "</string><key>ID</key>");
        }
        FileUtils.writeStringToFile(file, plist, StandardCharsets.UTF_8);
    }

    /**
     * Destroys the current activity before launching, so the new one goes through startup and a
     * fresh index refresh.
     */
    private void relaunch() {
        controller.pause().stop().destroy();
        launch();
    }

    @Test
    public void refreshMergesTheIndexAsksForTermsAndShowsMessages() {
        launch();
        DataManager dataManager = DataManager.getInstance();
        // The categories come from the merged index, in this order.
        assertEquals("[ALS, BLS]", dataManager.categories.toString());
        assertTrue(dialogTexts().contains("By using Paramedic Protocol Provider you agree"));
        // Accepting stores the terms version in DataManager, and the index welcome message is
        // shown next.
        clickDialogButton("Accept");
        assertEquals("2026-01-01", dataManager.acceptedTOSVersion);
        assertTrue(dialogTexts().contains("Welcome to the protocol library."));

        ActivityController<AddProtocolActivity> add = openAddScreen();
        String list = texts(add.get().getListView());
        // The add screen lists each set prefixed by its category.
        assertTrue(list, list.contains("ALS: Sample County\nBLS: Other County"));

        // The accepted version is kept: the next start asks no more.
        relaunch();
        assertFalse(dialogTexts().contains("Terms of Service"));
    }

    @Test
    public void addDownloadsTheFilesAndShallowAddOnlyFetches() throws Exception {
        launch();
        ProtocolSet set = addSet("ALS: Sample County");
        // Files are saved in the set's directory in internal storage. The PDF must match the
        // served one byte for byte.
        File folder = AppUtils.getStorageFile(set.directoryPath(), AppUtils.StorageLocation.Internal);
        assertArrayEquals(FileUtils.readFileToByteArray(new File(data, "sets/101/files/cardiac_arrest.pdf")),
                FileUtils.readFileToByteArray(new File(folder, "cardiac_arrest.pdf")));
        assertTrue(new File(folder, "heart.png").isFile());
        assertTrue(set.downloaded);

        // Debug mode is set before the shallow add is chosen. The shallow add fetches set 102 and
        // its table of contents while the active set stays 101.
        AppUtils.setDebugMode(AppUtils.getDebugModeDebug());
        ActivityController<AddProtocolActivity> add = openAddScreen();
        int position = position(add.get().getListView(), "BLS: Other County");
        add.get().onContextItemSelected(contextItem(R.id.context_add_shallow, position));
        waitFor(() -> AppUtils.getProtocolById(102).downloaded);
        assertEquals(101, AppUtils.getActiveProtocol().protocolId);
        assertTrue(AppUtils.getProtocolById(102).downloadedToc);
        add.pause().stop().destroy();
        // Once destroyed, the add screen must leave no content observer on the accelerometer
        // rotation setting.
        assertTrue(shadowOf(add.get().getContentResolver())
                .getContentObservers(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION)).isEmpty());
    }

    /** Records what a download reports. */
    private static class Recorder implements UpdateListener {
        /**
         * Gets the message text from both alert methods; resource ids are resolved through
         * AppUtils.getFormattedString.
         */
        final ArrayList<String> alerts = new ArrayList<>();
        boolean aborted;
        /**
         * Stays null until onDownloadStep hands over the downloaded bytes, which is what waitFor
         * polls.
         */
        ByteArrayOutputStream done;

        public void setProgressMax(int maxValue) {}
        public void updateProgress(Integer... progress) {}
        public void onAborted() { aborted = true; }
        public void logInfo(String message) {}
        public void logError(String message) {}
        public void logException(Exception e) {}
        public void showAlertResource(int subjectResId, int messageResId, boolean sendLog, boolean showSource) {
            alerts.add(AppUtils.getFormattedString(messageResId));
        }
        public void showAlertMessage(int subjectResId, String message, boolean sendLog, boolean showSource) {
            alerts.add(message);
        }
        public void onDownloadStep(ByteArrayOutputStream tocData) { done = tocData; }
    }

    @Test
    public void downloadsCheckTheirMd5AndReportAMissingServerOrNetwork() throws Exception {
        launch();
        // This UpdateManager is only needed to build DownloadRequest inner instances.
        UpdateManager manager = new UpdateManager(controller.get(), null, null);
        String url = server.getUrl() + "/files/101/airway.pdf";

        Recorder recorder = new Recorder();
        // Across the three requests in this test the fourth argument is the expected md5. Here the
        // served airway.pdf does not match it, so the task alerts and aborts.
        new DownloadFilesTask(recorder, AppUtils.StorageLocation.Internal, null)
                .execute(manager.new DownloadRequest(url, "check/", "airway.pdf", "00000000000000000000000000000000", null, 0));
        waitFor(() -> recorder.aborted);
        assertTrue(recorder.alerts.toString(), recorder.alerts.get(0).contains("Bad md5 for filename airway.pdf"));

        // The first answer fails its md5; the retry's bytes alone are returned.
        byte[] good = "protocol".getBytes(StandardCharsets.UTF_8);
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger answers = new AtomicInteger();
        flaky.createContext("/", exchange -> {
            // The first request gets a short body and every later one gets good. The AtomicInteger
            // counts the requests, because the handler runs on the server's own thread.
            byte[] body = answers.getAndIncrement() == 0 ? "proto".getBytes(StandardCharsets.UTF_8) : good;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        flaky.start();
        // %032x pads the hex digest to 32 digits, since BigInteger drops leading zero bytes. The
        // signum 1 keeps the value positive.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(good)));
        Recorder memory = new Recorder();
        // StorageLocation.None with a null file name keeps the download in memory and returns it
        // through onDownloadStep.
        new DownloadFilesTask(memory, AppUtils.StorageLocation.None, null).execute(manager.new DownloadRequest(
                "http://127.0.0.1:" + flaky.getAddress().getPort() + "/text", "", null, md5, null, 0));
        waitFor(() -> memory.done != null || memory.aborted);
        flaky.stop(0);
        // Equality with good shows that the body which failed the md5 was dropped and the retry's
        // bytes were not appended to it.
        assertArrayEquals(good, memory.done.toByteArray());

        // With the server stopped the request cannot connect. The md5 is null here, so the alert
        // comes from the failed download itself.
        server.stop();
        Recorder offline = new Recorder();
        new DownloadFilesTask(offline, AppUtils.StorageLocation.Internal, null)
                .execute(manager.new DownloadRequest(url, "check/", "airway.pdf", null, null, 0));
        waitFor(() -> offline.aborted);
        assertTrue(offline.alerts.toString(), offline.alerts.get(0).startsWith("The download failed."));

        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                controller.get().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes startIndexDownload show the no-network alert instead of
        // sending a request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new UpdateManager(controller.get(), (um, protocol) -> { }, null).startIndexDownload();
        assertTrue(dialogTexts().contains("No network connection is available."));
    }

    @Test
    public void newerSetIsFlaggedAndUpdatedReusingUnchangedFiles() throws Exception {
        launch();
        ProtocolSet old = addSet("ALS: Sample County");
        File oldFolder = AppUtils.getStorageFile(old.directoryPath(), AppUtils.StorageLocation.Internal);
        // Appends text to the local airway.pdf, so a reused copy can be told apart from a fresh
        // download.
        FileUtils.writeStringToFile(new File(oldFolder, "airway.pdf"), "\n%kept", StandardCharsets.UTF_8, true);
        // Changes the served heart.png, so the update must fetch it again.
        FileUtils.writeStringToFile(new File(data, "sets/101/files/heart.png"), "changed", StandardCharsets.UTF_8, true);
        // A later date marks an update as available, and the added outdated key marks the set as
        // outdated.
        setServerField("101", "date", "2026-12-01");
        setServerField("101", "outdated", "2026-01-01");

        relaunch();
        String dialogs = dialogTexts();
        assertTrue(dialogs, dialogs.contains("Update Available") && dialogs.contains("Protocol Outdated"));
        controller.pause().resume();
        ChapterFragment chapters = (ChapterFragment) top(R.id.protocolsTab);
        ColorDrawable header = (ColorDrawable) chapters.getView().findViewById(R.id.chapterHeaderLinearLayout).getBackground();
        // The outdated set turns the chapter header light red and gives its settings row the red
        // background.
        assertEquals(AppUtils.getColor(R.color.lightred), header.getColor());
        ListView settings = ((SettingsFragment) top(R.id.settingsTab)).getListView();
        View item = settings.getAdapter().getView(0, null, settings);
        assertEquals(R.drawable.list_item_red_background, shadowOf(item.getBackground()).getCreatedFromResId());

        // Tapping the set in settings starts the update. The test waits until the active set
        // carries the new date.
        tapItem(settings, "ALS: Sample County");
        waitFor(() -> "2026-12-01".equals(AppUtils.getActiveProtocol().date));
        ProtocolSet updated = AppUtils.getActiveProtocol();
        File folder = AppUtils.getStorageFile(updated.directoryPath(), AppUtils.StorageLocation.Internal);
        // airway.pdf did not change on the server, so the local copy with its appended text is
        // kept. ISO_8859_1 decodes any byte, so reading the binary file cannot fail.
        assertTrue(FileUtils.readFileToString(new File(folder, "airway.pdf"), StandardCharsets.ISO_8859_1).endsWith("%kept"));
        assertArrayEquals(FileUtils.readFileToByteArray(new File(data, "sets/101/files/heart.png")),
                FileUtils.readFileToByteArray(new File(folder, "heart.png")));
        // The old set's folder is deleted once the update is done.
        assertFalse(oldFolder.exists());
        assertFalse(updated.updateAvailable);
    }

    @Test
    public void setGoneFromTheServerIsDiscontinued() throws Exception {
        launch();
        addSet("ALS: Sample County");
        // Removing the set from the served data makes the next refresh flag it as discontinued.
        FileUtils.deleteDirectory(new File(data, "sets/101"));
        relaunch();
        assertTrue(dialogTexts().contains("Protocol Discontinued"));
        assertTrue(AppUtils.getProtocolById(101).discontinued);

        // A set that leaves the server while the add screen lists it is reported, not added.
        ActivityController<AddProtocolActivity> add = openAddScreen();
        // The folder is deleted after the list was fetched, so the tap asks for a set the server
        // no longer has.
        FileUtils.deleteDirectory(new File(data, "sets/102"));
        tapItem(add.get().getListView(), "BLS: Other County");
        clickDialogButton("Accept");
        waitFor(() -> dialogTexts().contains("Protocol Unavailable"));
        assertFalse(AppUtils.getProtocolById(102).downloaded);
    }

    /**
     * Finds a receipt form field by its view tag in the newest AlertDialog.
     */
    private View formField(String tag) {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag(tag);
    }

    private ProtocolSet showReceiptForm() {
        launch();
        ProtocolSet set = addSet("BLS: Other County");
        clickDialogButton("Cancel");
        // With targetId set to this set's id, selecting the set shows the receipt form.
        AppUtils.targetId = 102;
        DataManager.getInstance().selectProtocol(set, false);
        assertTrue(dialogTexts().contains("Confirm receipt of these protocols"));
        return set;
    }

    @Test
    public void receiptIsAcknowledgedOnceTheFormIsValid() {
        ProtocolSet set = showReceiptForm();
        Button submit = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        // Submit stays disabled until every field is valid.
        assertFalse(submit.isEnabled());
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) formField("name")).getInputType());
        ((EditText) formField("name")).setText("Pat Medic");
        ((EditText) formField("employeeId")).setText("12");
        ((Spinner) formField("role")).setSelection(2);
        // Idling lets the spinner's selection callback run before the button state is checked.
        ShadowLooper.idleMainLooper();
        // A two-digit employee id keeps the form invalid, even with a name and a role.
        assertFalse(submit.isEnabled());
        ((EditText) formField("employeeId")).setText("1234");
        // A four-digit id enables submit at once, so validation runs on each text change.
        assertTrue(submit.isEnabled());

        submit.performClick();
        waitFor(() -> dialogTexts().contains("Your receipt has been acknowledged."));
        assertEquals("2026-10-15", set.receiptAcknowledgedDate);
        // Spinner position 2 is sent as the role Paramedic, and the server keeps each accepted
        // receipt.
        assertEquals("Paramedic", server.getAcceptedReceipts().get(0).get("role"));
    }

    @Test
    public void receiptErrorsAndLaterLeaveItUnacknowledged() throws Exception {
        ProtocolSet set = showReceiptForm();
        // Later closes the form without sending anything, and no acknowledged date is stored.
        clickDialogButton("Later");
        assertTrue(dialogTexts().contains("Your receipt was not acknowledged."));
        assertNull(set.receiptAcknowledgedDate);

        // Changing the served date after the set was added makes the server refuse the receipt
        // with Wrong dateVersion.
        setServerField("102", "date", "2026-12-01");
        // Shows the form directly instead of going through selectProtocol again.
        new ReceiptAckForm(set).show();
        ((EditText) formField("name")).setText("Pat Medic");
        ((EditText) formField("employeeId")).setText("1234");
        ((Spinner) formField("role")).setSelection(1);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogTexts().contains("Wrong dateVersion"));
        assertNull(set.receiptAcknowledgedDate);
        assertTrue(server.getAcceptedReceipts().isEmpty());
    }
}
