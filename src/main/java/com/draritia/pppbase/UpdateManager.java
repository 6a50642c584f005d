/*
 * Drives an add, update or index refresh as a state machine on taskState. startIndexDownload
 * fetches the server index, onDownloadStep parses it with a PListLoadTask, and onIndexLoaded
 * either merges the index into DataManager or, when addId or updateId is set, picks that set and
 * fetches its table of contents; the next step requests every listed file and icon, and the final
 * step marks the set downloaded and notifies the listener. Log lines and alerts from the tasks
 * wait in pendingMessages until flushMessages, which runs when a run finishes or when resetState
 * tears it down. resetState also tells the done listener and deletes storage left by an unfinished
 * attempt, while cancel stops a running task and clears both listeners so later resets return
 * early.
 */
package com.draritia.pppbase;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.draritia.paramedicprotocolprovider.R;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/*************************************************
 * UpdateManager: Manages downloads from the PPP
 * web server.
 *************************************************
 */
public class UpdateManager extends Handler implements UpdateListener {

    /**
     * Told with a null set once a plain index refresh is merged, and with the set once it has
     * finished downloading.
     */
    public interface OnProtocolReadyListener {
        void onProtocolReady(UpdateManager um, ProtocolSet protocolSet);
    }

    /**
     * Told only from resetState, which runs on abort, failure or cancel; successful finishes do
     * not reach it.
     */
    public interface OnDoneListener {
        void onDone(UpdateManager um);
    }

    /**
     * DownloadRequest: Holds download request info.
     */
    class DownloadRequest {
        /**
         * Stays null when the URL string is malformed, in which case the constructor resets the
         * whole manager.
         */
        URL url;
        String directory;
        String fileName;
        /**
         * Expected checksum from the file entry; null for the index and TOC requests.
         */
        String hash;
        /**
         * Expected size in bytes; 0 for the index and TOC requests.
         */
        int size;
        /**
         * Entry of the same file name in the older set, if one was given, handed to
         * DownloadFilesTask along with that set.
         */
        FileEntry oldEntry;

        DownloadRequest(String url, String directory, String fileName, String hash, FileEntry oldEntry, int size) {
            this.directory = directory;
            this.fileName = fileName;
            this.hash = hash;
            this.size = size;
            this.oldEntry = oldEntry;
            try {
                this.url = new URL(url);
            } catch (MalformedURLException e) {
                AppUtils.logError("MalformedURLException for: " + url);
                // This reset runs while the request is still being built, before any task receives
                // it.
                resetState();
            }
        }
    }

    private OnDoneListener doneListener;

    private OnProtocolReadyListener listener;
    private DownloadFilesTask downloadTask;
    private PListLoadTask indexTask;
    private ProgressDialog progressDialog;
    /**
     * Records which style the current dialog was built with, so updateProgress swaps the spinner
     * for a bar only once.
     */
    private int progressStyle;
    private Context context;

    private ArrayList<ProtocolSet> protocolList;
    /**
     * Category pairs parsed from the index, kept with protocolList until the final merge into
     * DataManager.
     */
    private ArrayList<Pair<String, String>> protocolPairs;

    /**
     * Id of the set being added, or -1; it takes priority over updateId when both are set.
     */
    private int addId;
    /**
     * Id of the set being updated, or -1.
     */
    private int updateId;

    private TaskState taskState;
    private ProtocolSet currentProtocol;
    /**
     * When true, the terms dialog is skipped and the file step starts a task with no requests, no
     * storage location and no space check.
     */
    private boolean skipConfirm;

    // progressStyle values
    private final int STYLE_SPINNER = 0;
    private final int STYLE_HORIZONTAL = 1;
    private final int STYLE_NONE = 2;

    /**
     * Holds what the tasks report until flushMessages drains it; what is 0 for alerts, 1 for info
     * and 2 for errors.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<>();

    UpdateManager(Context context, OnProtocolReadyListener protocolReadyListener, OnDoneListener doneListener) {
        setListener(protocolReadyListener);
        setDoneListener(doneListener);

        // May be null when neither an activity nor a context exists; showProgressDialog tries
        // again later.
        progressDialog = createProgressDialog(STYLE_SPINNER, context);
        // With both ids at -1, onIndexLoaded only merges the index instead of going on to a TOC.
        addId = -1;
        updateId = -1;
        currentProtocol = null;
        setContext(context);
    }

    private ProgressDialog createProgressDialog(int style, Context context) {
        // The current activity is preferred over the passed context, since a dialog needs an
        // activity window to show.
        if (AppUtils.getCurrentActivity() != null) {
            context = AppUtils.getCurrentActivity();
        }
        if (context == null) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        progressStyle = style;
        dialog.setProgressStyle(style);
        dialog.setCancelable(true);
        dialog.setMessage("Downloading...");
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog with the back key cancels the whole run, not just the dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppUtils.logCallerLocation();
                cancel();
            }
        });
        return dialog;
    }

    void setListener(OnProtocolReadyListener protocolListener) {
        listener = protocolListener;
    }

    void setDoneListener(OnDoneListener doneListener) {
        this.doneListener = doneListener;
    }

    void cancel() {
        AppUtils.logCallerLocation();
        // At most one task is cancelled: the download task if it is running, otherwise the index
        // parse.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
        } else if (indexTask != null && indexTask.getStatus() == AsyncTask.Status.RUNNING) {
            indexTask.cancel(true);
        }
        // resetState runs while the listeners are still set, so the done listener hears about the
        // cancel before both are cleared.
        resetState();
        setListener(null);
        setDoneListener(null);
    }

    private void resetState() {
        // With both listeners cleared, as cancel leaves them, a reset does nothing, so a second
        // reset cannot notify or delete twice.
        if (doneListener == null && listener == null) {
            // already reset
            return;
        }

        AppUtils.logCallerLocation();

        downloadTask = null;
        indexTask = null;
        // The done listener is told before queued messages are shown and the dialog is dismissed.
        notifyDone(this);
        flushMessages();
        progressDialog.dismiss();
        if (currentProtocol != null) {
            ProtocolSet p = AppUtils.getProtocolById(currentProtocol.protocolId);

            // The partial storage is deleted unless the installed set is downloaded and lives in
            // the same directory, so an attempt sharing the installed set's directory keeps those
            // files.
            if (!p.downloaded || !p.directoryPath().equals(currentProtocol.directoryPath())) {
                // clean up old attempt
                currentProtocol.removeStorage(true);
            }
            currentProtocol = null;
        }
    }

    void startIndexDownload() {
        // DataManager's active listener is cancelled before this run begins.
        if (DataManager.listener != null) {
            DataManager.listener.cancel();
        }

        if (!AppUtils.isNetworkConnected()) {
            showAlertResource(R.string.noNetworkConnectionSubject, R.string.noNetworkConnectionMessage, false, false);
            resetState();
            return;
        }

        // Set before the task starts, so the first onDownloadStep treats its result as the index.
        taskState = TaskState.TaskStateIndex;
        String indexUrl;
        indexUrl = AppUtils.getProtocolServer() + "/getIndex.php";
        indexUrl += "?device=android&os=" + Build.VERSION.SDK_INT;
        // new stays true until onDownloadStep sets reportedOS after the first index download, so
        // the OS is flagged as new only once.
        indexUrl += "&new=" + (!DataManager.getInstance().reportedOS);
        indexUrl += "&debug=" + (AppUtils.getOriginalDebugMode() == AppUtils.getDebugModeDebug());
        indexUrl += "&file=" + AppUtils.getFormattedString(R.string.indexFile);

        downloadTask = new DownloadFilesTask(this, AppUtils.StorageLocation.Internal, null);
        // Saved as index.plist at the root of internal storage, where onDownloadStep reads it back
        // for parsing.
        DownloadRequest req = new DownloadRequest(indexUrl, "", "index.plist", null, null, 0);
        downloadTask.execute(req);
        showProgressDialog();
    }

    /**
     * Records the set to update; the index download starts at once when skip is true, otherwise
     * only after the terms are accepted, and declining them resets the run.
     */
    void confirmUpdate(int uid, boolean skip) {
        updateId = uid;
        skipConfirm = skip;
        if (skipConfirm) {
            startIndexDownload();
        } else {
            AppUtils.showTermsOfService(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            startIndexDownload();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            resetState();
                        }
                    }
            );
        }
    }

    /**
     * Adding runs the same index download; onIndexLoaded then sees addId and goes on to the TOC.
     */
    void startAdd(int id) {
        setAddId(id);
        startIndexDownload();
    }

    void setAddId(int id) {
        addId = id;
    }

    private void startTocDownload() {
        taskState = TaskState.TaskStateToc;
        String indexUrl;
        indexUrl = AppUtils.getProtocolServer() + "/getToc.php?op=replacefiles";
        indexUrl += "&protocol=" + currentProtocol.protocolId;
        indexUrl += "&indexFile=" + AppUtils.getFormattedString(R.string.indexFile);
        indexUrl += "&debug=" + AppUtils.isDebugModeActive();
        // updating is sent as true exactly when updateId is -1, which is the add path.
        indexUrl += "&updating=" + (updateId == -1);

        downloadTask = new DownloadFilesTask(this, AppUtils.StorageLocation.Internal, null);
        // The TOC is written into the set's own directory as toc.xml.
        DownloadRequest req = new DownloadRequest(indexUrl, currentProtocol.directoryPath(), "toc.xml", null, null, 0);
        downloadTask.execute(req);
    }

    private void startFileUpdate(ProtocolSet protocol, ProtocolSet oldProtocol) {
        taskState = TaskState.TaskStateFiles;

        protocol.downloadedToc = true;
        // Both the new set and any older set must load, since the older one supplies the entries
        // matched by file name below.
        if (!protocol.ensureLoaded() || (oldProtocol != null && !oldProtocol.ensureLoaded())) {
            AppUtils.logVerbose("Failed to load sets");
            resetState();
            return;
        }

        HashMap<String, FileEntry> files;
        HashMap<String, FileEntry> otherFiles;
        files = protocol.data.files;
        otherFiles = protocol.data.icons;
        long totalSize = 0;
        ArrayList<DownloadRequest> requests = new ArrayList<>();
        FileEntry oldFile;
        // Each file, and then each icon, becomes a request carrying the older entry of the same
        // name, if any, and its size adds to totalSize for the space check.
        for (FileEntry entry : files.values()) {
            AppUtils.logVerbose("Setting up for update: " + entry.fileName);
            oldFile = null;
            if (oldProtocol != null) {
                oldFile = oldProtocol.data.files.get(entry.fileName);
            }
            requests.add(
                    new DownloadRequest(entry.url, protocol.directoryPath(), entry.fileName, entry.md5, oldFile,
                            entry.size));
            totalSize += entry.size;
        }
        for (FileEntry entry : otherFiles.values()) {
            AppUtils.logVerbose("Setting up for update: " + entry.fileName);
            oldFile = null;
            if (oldProtocol != null) {
                oldFile = oldProtocol.data.icons.get(entry.fileName);
            }
            requests.add(
                    new DownloadRequest(entry.url, protocol.directoryPath(), entry.fileName, entry.md5, oldFile,
                            entry.size));
            totalSize += entry.size;
        }

        progressDialog.setMessage("Copying old files...");
        // In skip mode the space check and the storage choice are bypassed entirely.
        if (skipConfirm) {
            downloadTask = new DownloadFilesTask(this, AppUtils.StorageLocation.None, null);
            downloadTask.execute();
            return;
        } else {
            AppUtils.StorageLocation location = AppUtils.chooseStorageLocation(totalSize);
            if (location == AppUtils.StorageLocation.None) {
                // The shortfall is shown in whole megabytes rounded up: 5,500,000 bytes gives
                // 5,500,000 / 1,048,576 + 1 = 6.
                AppUtils.showMessage(R.string.outOfSpaceSubject,
                        AppUtils.getFormattedString(R.string.notEnoughSpaceMessage, (totalSize / (1024 * 1024) + 1)), null,
                        false, false, false, false);
                resetState();
                return;
            }
            // The chosen location is recorded on the set before its files are downloaded.
            protocol.storageLocation = location;

            DownloadRequest[] requestArray = requests.toArray(new DownloadRequest[0]);
            downloadTask = new DownloadFilesTask(this, location, oldProtocol);
            downloadTask.execute(requestArray);
        }
    }

    @Override
    public void setProgressMax(int progressMax) {
        // Sizes arrive in bytes and the bar counts kilobytes, so 2,097,152 bytes gives a max of
        // 2048; an unknown size of 0 or less uses 100.
        if (progressMax <= 0) {
            progressDialog.setMax(100);
        } else {
            progressDialog.setMax(progressMax / 1024);
        }
    }

    @Override
    public void updateProgress(Integer... updateArgs) {
        // The arguments are bytes so far, the current file index and the file count; only runs
        // with more than one file get per-file text.
        if (updateArgs.length > 2 && updateArgs[2] > 1) {
            // The first multi-file update replaces the spinner with a horizontal bar that keeps
            // the old max; later updates see STYLE_HORIZONTAL and skip this.
            if (progressStyle == STYLE_SPINNER) {
                // convert to a horizontal progress bar
                ProgressDialog oldDialog = progressDialog;
                // Without an activity the swap is skipped, and so is this progress update.
                if (AppUtils.getCurrentActivity() == null) {
                    return;
                }
                progressDialog = createProgressDialog(STYLE_HORIZONTAL, context);
                progressDialog.setMax(oldDialog.getMax());
                progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
                showProgressDialog();
                oldDialog.dismiss();
            }
            progressDialog.setMessage("Downloading " + (updateArgs[1] + 1) +
                    " of " + updateArgs[2] + "...");
        }

        // Bytes are shown as kilobytes, so 51,200 bytes shows as 50.
        progressDialog.setProgress(updateArgs[0] / 1024);
    }

    @Override
    public void onAborted() {
        AppUtils.logCallerLocation();
        resetState();
    }

    /**
     * Queued messages are drained in order: alerts are shown one by one, errors are logged, and
     * info lines are joined into one debug entry. Without a context the queue is kept for a later
     * flush.
     */
    private void flushMessages() {
        DataManager.getInstance().showMessages();

        if (context == null) {
            return;
        }

        StringBuilder fullMessage = new StringBuilder();

        do {
            if (pendingMessages.size() == 0) {
                break;
            }
            Message m = pendingMessages.remove(0);
            Bundle b = m.getData();
            switch (m.what) {
                case 0: // alert
                    AppUtils.showMessage(b.getInt("subjectResId"), b.getString("messageString"), null, b.getBoolean("email"),
                            false, false, false);
                    break;
                case 1: // info
                    fullMessage.append(b.getString("messageString"));
                    fullMessage.append("\n");
                    break;
                case 2: // error
                    AppUtils.logError(b.getString("messageString"));
                    break;
            }
        } while (true);

        if (fullMessage.length() == 0) {
            return;
        }

        AppUtils.logDebug(fullMessage.toString());
    }

    @Override
    public void logInfo(String message) {
        Bundle b = new Bundle();
        b.putString("messageString", message);
        Message m = Message.obtain();
        m.setData(b);
        m.what = 1;
        pendingMessages.add(m);
        AppUtils.logVerbose("DEBUG: " + message);
    }

    @Override
    public void logError(String message) {
        // The set's name is appended so the report shows which download it came from.
        if (currentProtocol != null) {
            message += "\n\nDownloading protocol: " + currentProtocol.displayName + "\n";
        }

        Bundle b = new Bundle();
        b.putString("messageString", message);
        Message m = Message.obtain();
        m.setData(b);
        m.what = 2;
        pendingMessages.add(m);
        AppUtils.logVerbose("ERROR: " + message);
    }

    @Override
    public void logException(Exception e) {
        logError("Unexpected exception at " + Thread.currentThread().getStackTrace()[3].toString() +
                ":\n" + e.toString());
    }

    @Override
    public void showAlertResource(int subjectResId, int messageResId, boolean sendLog, boolean showSource) {
        showAlertMessage(subjectResId, AppUtils.getFormattedString(messageResId), sendLog, showSource);
    }

    @Override
    public void showAlertMessage(int subjectResId, String message, boolean sendLog, boolean showSource) {
        // The set's name is added only when asked, unlike logError, which adds it whenever a set
        // is active.
        if (showSource && currentProtocol != null) {
            message += "\n\nDownloading protocol: " + currentProtocol.displayName + "\n";
        }

        Bundle b = new Bundle();
        b.putString("messageString", message);
        b.putInt("subjectResId", subjectResId);
        b.putBoolean("email", sendLog);

        Message m = Message.obtain();

        m.setData(b);
        m.what = 0;
        pendingMessages.add(m);
        AppUtils.logVerbose("ALERT: " + message);
    }

    /**
     * A non-null context shows the dialog again if a download or index task is still running.
     */
    void setContext(Context context) {
        this.context = context;

        if (this.context == null) {
            return;
        }

        if ((downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) ||
                (indexTask != null && indexTask.getStatus() == AsyncTask.Status.RUNNING)
                ) {
            showProgressDialog();
        }
    }

    private void showProgressDialog() {
        // Nothing is shown before a download task exists or while there is no context.
        if (downloadTask == null || context == null) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = createProgressDialog(STYLE_SPINNER, context);
        }
        // Without any context for a dialog the run is cancelled rather than going on out of sight.
        if (progressDialog == null) {
            // no context available to show the dialog
            cancel();
            return;
        }
        progressDialog.show();
    }

    private void onIndexLoaded(PListParser parser) {
        final DataManager dataManager = DataManager.getInstance();
        // A null parser means the index could not be read, which is reported as the server being
        // unavailable.
        if (parser == null) {
            showAlertResource(R.string.serverUnavailableSubject, R.string.serverUnavailableMessage, false, false);
            resetState();
            return;
        }

        protocolList = AppUtils.parseProtocols(parser);
        protocolPairs = AppUtils.parseCategories(parser);

        if (protocolList == null || protocolPairs == null) {
            logError("Index contains no information. Please try again momentarily.");
            resetState();
            return;
        }

        @SuppressWarnings("unchecked")
        HashMap<String, Object> rootDict = (HashMap<String, Object>) parser.root;
        AppUtils.logVerbose("Checking online: " + rootDict.get("online"));
        // An offline server ends the run unless the original debug mode is the debug value, in
        // which case the run goes on after the alert.
        if (!((boolean) rootDict.get("online"))) {
            showAlertResource(R.string.serverUnavailableSubject, R.string.serverUnavailableMessage, false, false);
            if (AppUtils.getOriginalDebugMode() != AppUtils.getDebugModeDebug()) {
                resetState();
                return;
            }
        }
        dataManager.tosText = (String) rootDict.get("TermsOfService");
        // The server terms get their placeholders filled; then a preface is put in front, and an
        // override replaces the whole text.
        dataManager.tosText = dataManager.tosText.replace("{location}", AppUtils.getTosLocation());
        dataManager.tosText = dataManager.tosText.replace("{name}", AppUtils.getAppFriendlyName());
        if (AppUtils.getTosPreface() != null) {
            // this is just text at the beginning
            dataManager.tosText = AppUtils.getTosPreface() + "\n\n" + dataManager.tosText;
        }
        if (AppUtils.getTosOverride() != null)
            dataManager.tosText = AppUtils.getTosOverride();
        dataManager.tosVersion = (String) rootDict.get("TOSVersion");

        dataManager.messages = new ArrayList<>();
        ArrayList<HashMap<String, Object>> indexMessages = (ArrayList<HashMap<String, Object>>) rootDict.get("messages");
        if (indexMessages != null) {
            dataManager.messages.addAll(indexMessages);
        }

        dataManager.minGlobalAndroidVersionCode = (int) rootDict.get("minGlobalAndroidVersionCode");

        // Only an add or update goes on to the TOC; a plain refresh merges the index in the branch
        // below.
        if (addId > -1 || updateId > -1) {
            if (dataManager.appVersionCode < dataManager.minGlobalAndroidVersionCode) {
                AppUtils.showPlayStoreDialog(R.string.appUpdateRequiredSubject,
                        AppUtils.getFormattedString(R.string.appUpdateRequiredGlobalMessage, AppUtils.getAppFriendlyName()),
                        "https://protocol-server.example/customAppDownload.php?platform=android&bundleID=" + AppUtils.getAppName());
                resetState();
                return;
            }
            // addId takes priority, and updateId is used only when no add is pending.
            int id = addId;
            if (id == -1) {
                id = updateId;
            }
            currentProtocol = AppUtils.findProtocol(id, protocolList);
            if (currentProtocol == null) {
                // The server no longer lists the set.
                showAlertMessage(R.string.protocolUnavailableSubject, AppUtils.getFormattedString(R.string.protocolUnavailableMessage,
                        AppUtils.getFormattedString(R.string.protocolUnavailableDefaultReason)), false, false);
                resetState();
                return;
            }
            // Debug mode lets through a set the server marks as not downloadable.
            if (!currentProtocol.canDownload() && !AppUtils.isDebugModeActive()) {
                showAlertMessage(R.string.protocolUnavailableSubject,
                        AppUtils.getFormattedString(R.string.protocolUnavailableMessage, currentProtocol.offlineReason),
                        false, false);
                resetState();
                return;
            }
            // When checkAccess fails the run ends here with no alert from this class.
            if (!currentProtocol.checkAccess()) {
                resetState();
                return;
            }

            ProtocolSet p = AppUtils.getProtocolById(id);
            // Storage at the new path is cleared for every update, and for an add whose installed
            // copy lives in another directory.
            if (updateId > -1 || !p.directoryPath().equals(currentProtocol.directoryPath())) {
                currentProtocol.removeStorage(true);
            }
            startTocDownload();
        } else {
            dataManager.mergeProtocols(protocolList, protocolPairs, null);
            // A new terms version is shown first, and the listener, the messages and the refresh
            // mark wait until it is accepted, while the dialog is dismissed at once.
            if (!dataManager.tosVersion.equals(dataManager.acceptedTOSVersion)) {
                AppUtils.showTermsOfService(
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                notifyListener(UpdateManager.this, null);
                                flushMessages();
                                dataManager.markRefreshed();
                            }
                        },
                        null);
                progressDialog.dismiss();
            } else {
                notifyListener(this, null);
                flushMessages();
                progressDialog.dismiss();
                dataManager.markRefreshed();
            }
        }
    }

    private void notifyListener(UpdateManager um, ProtocolSet protocolSet) {
        if (listener != null) {
            listener.onProtocolReady(um, protocolSet);
        }
    }

    private void notifyDone(UpdateManager um) {
        if (doneListener != null) {
            doneListener.onDone(um);
        }
    }

    @Override
    public void onDownloadStep(ByteArrayOutputStream tocData) {
        AppUtils.logVerbose("state = " + taskState);
        final DataManager dataManager = DataManager.getInstance();
        // Each finished task advances from the state that was set when it started.
        switch (taskState) {
            case TaskStateIndex:
                // The reported flag is set and saved after the first successful index download,
                // which ends the new flag in later index URLs.
                if (!dataManager.reportedOS) {
                    dataManager.reportedOS = true;
                    dataManager.saveState();
                }
                indexTask = new PListLoadTask(new PListLoadTask.PListLoadListener() {
                    @Override
                    public void onPlistLoaded(PListLoadTask task, PListParser parser) {
                        onIndexLoaded(parser);
                    }

                });
                // Parses the index.plist saved by startIndexDownload, and onIndexLoaded runs once
                // parsing ends.
                indexTask.execute(AppUtils.getStorageFile("index.plist", AppUtils.StorageLocation.Internal));
                break;
            case TaskStateToc:
                // An add passes the installed set as the older set so its entries are matched by
                // file name, while an update passes none.
                if (addId > -1) {
                    startFileUpdate(currentProtocol, AppUtils.getProtocolById(addId));
                } else if (updateId > -1) {
                    startFileUpdate(currentProtocol, null);
                } else {
                    logError("TaskStateToc with _adding and _update both -1");
                    resetState();
                }
                break;
            case TaskStateFiles:
                // Final step: the set is marked downloaded and merged into DataManager before the
                // listener hears of it.
                currentProtocol.downloaded = true;
                currentProtocol.loadExtractedText();
                currentProtocol.clearIgnoredMessages();
                dataManager.mergeProtocols(protocolList, protocolPairs, currentProtocol);
                currentProtocol.showAlerts();
                notifyListener(this, currentProtocol);
                flushMessages();
                progressDialog.dismiss();
                dataManager.markRefreshed();
                break;
            case TaskStateDone:
                break;
        }
    }

    // private types
    enum TaskState {
        /**
         * Within one add or update the index, TOC and file steps run in this order.
         */
        TaskStateIndex,
        TaskStateToc,
        TaskStateFiles,
        TaskStateDone,
    }

}
