/*
 * Holds one protocol bundle's metadata, read from a stored or server map, and handles access
 * checks, loading, search-text indexing and on-disk storage for it. The constructor and readFields
 * read the map and toMap writes the same keys back, while updateFrom merges a newer copy and
 * raises update, outdated and discontinued notices. ensureLoaded calls loadToc, which builds data
 * from toc.dat or toc.xml, starts loadExtractedText and opens the custom-properties store, then
 * calls moveStorage and checks app and OS versions. The data field and the downloaded flag are
 * read by the background extraction thread, so unload and removeStorage are how a running
 * extraction learns to stop.
 */
package com.draritia.pppbase;

import android.os.Build;
import android.widget.Toast;

import com.draritia.paramedicprotocolprovider.R;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the raw Comparable, so compareTo casts its argument and throws ClassCastException for
 * anything that is not a ProtocolSet.
 */
public class ProtocolSet implements MapSerializable, Comparable {

    /**
     * Parsed table of contents, set by loadToc and cleared by unload; it is null whenever the set
     * is not loaded, and the extraction thread reads it to decide whether to run.
     */
    public ProtocolData data;
    int protocolId;
    String category;
    String county;
    boolean loaded;
    boolean discontinued;
    boolean downloaded;
    boolean downloadedToc;
    boolean updateAvailable;
    String date;
    String receiptAcknowledgedDate; // null if not acknowledged
    private String effectiveDate;
    private String directory;
    private String outdated;
    /**
     * Falls back to "county, category" when the map has no "display" entry.
     */
    String displayName;
    String updateInformation;
    private boolean offline;
    String offlineReason;
    private boolean agency;
    private boolean enterprise;
    private String customBundleID;
    private boolean invisible;
    /**
     * None means no files on disk. It is persisted as an ordinal and read back with values()[n],
     * so reordering the enum constants would misread saved state.
     */
    AppUtils.StorageLocation storageLocation = AppUtils.StorageLocation.None;
    /**
     * Entries are the alert text with the app version code appended, so ignoring an alert lasts
     * only for that app version. Only this list is written by toMap.
     */
    private ArrayList<String> ignoredMessages;
    /**
     * Session-only ignores: the constructor always starts this empty, and toMap never saves it.
     */
    private ArrayList<String> tempIgnoredMessages;
    /**
     * User data bound to the custom.dat path. loadToc creates it on internal storage, and
     * moveStorage replaces it with the legacy external file.
     */
    CustomProperties store;

    /**
     * Allowlist checked by openObjectInput. "[B" is the JVM name for byte[]. java.lang.Number is
     * listed because deserializing an Integer, Long or Double also resolves its superclass
     * descriptor.
     */
    private static final List<String> STORED_DATA_CLASSES = Arrays.asList(
            "java.util.HashMap", "java.util.ArrayList", "java.lang.String",
            "java.lang.Number", "java.lang.Integer", "java.lang.Long",
            "java.lang.Double", "java.lang.Boolean", "java.util.Date", "[B");

    /**
     * resolveClass runs for every class descriptor in the stream, superclasses included. A single
     * unlisted class anywhere in the object graph makes readObject throw InvalidClassException,
     * and nothing is returned.
     */
    private static ObjectInputStream openObjectInput(InputStream input) throws IOException {
        return new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!STORED_DATA_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stored data");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public int compareTo(Object o) {
        return compareToProtocol((ProtocolSet)o);
    }

    /**
     * Requires an Integer "ID", since unboxing null throws NullPointerException, and a non-empty
     * "date" list, of which only the first entry is used. The ignoredMessages list is kept by
     * reference, so later changes also show up in the source map.
     */
    ProtocolSet(HashMap<String, Object> protocolData) {
        this.protocolId = (Integer)protocolData.get("ID");
        this.loaded = false;
        this.county = (String)protocolData.get("county");
        this.category = (String)protocolData.get("category");
        ArrayList<HashMap<String, String>> dates = (ArrayList<HashMap<String, String>>)protocolData.get("date");
        this.date = dates.get(0).get("date");
        this.effectiveDate = dates.get(0).get("effectiveDate");
        this.directory = dates.get(0).get("directory");
        this.outdated = (String)protocolData.get("outdated");
        this.discontinued = AppUtils.readBooleanValue(protocolData, "discontinued");
        this.downloaded = AppUtils.readBooleanValue(protocolData, "downloaded");
        this.downloadedToc = AppUtils.readBooleanValue(protocolData, "downloadedToc");
        this.updateAvailable = AppUtils.readBooleanValue(protocolData, "updateAvailable");
        this.receiptAcknowledgedDate = (String)protocolData.get("receiptAcknowledgedDate");
        this.ignoredMessages = (ArrayList<String>)protocolData.get("ignoredMessages");
        if (this.ignoredMessages == null) this.ignoredMessages = new ArrayList<>();
        this.tempIgnoredMessages = new ArrayList<>();
        // readFields sets the display and access fields. updateFrom copies those same fields from
        // another instance instead of re-reading a map.
        readFields(protocolData);
    }

    /**
     * An explicit directory is used unchanged. Otherwise the name is built from date, county and
     * category with spaces, commas, colons, dashes, slashes and pipes turned into underscores.
     * Example: date "A-1", county "North, East", category "X|Y" gives "A-1_North, East__X|Y",
     * which becomes "A_1_North__East__X_Y/".
     */
    String directoryPath() {
        if (directory != null) {
            return directory + "/";
        }
        String path = (date + "_" + county + "__" + category).replace(" ", "_");
        path = path.replace(",", "_");
        path = path.replace(":","_");
        path = path.replace("-", "_");
        path = path.replace("/", "_");
        path = path.replace("|", "_");
        return path + "/";
    }

    @Override
    public String toString() {
        return category + ": " + county;
    }

    /**
     * The checks run in order: discontinued always blocks, a target-id build then allows
     * everything, invisible sets are hidden unless debug mode is on, and otherwise the set is
     * accessible only when no other app is required.
     */
    boolean isAccessible() {
        if (discontinued) return false;
        if (AppUtils.hasTargetId()) return true;
        if (invisible && !AppUtils.isDebugModeActive()) return false;
        return getStoreUrl() == null;
    }

    /**
     * Returns null when the running app variant may open this set, otherwise the store link for
     * the variant that can. requirePPP is true only for the standard build, with no target id and
     * neither agency nor enterprise. Example: in the standard build, a set with a customBundleID
     * and no agency flag matches no null case, so outside debug mode the custom-app link is
     * returned.
     */
    private String getStoreUrl() {
        boolean requireAgency = agency || enterprise;
        boolean requirePPP = !AppUtils.hasTargetId() && !AppUtils.isAgency() && !AppUtils.isEnterprise();
        if ((AppUtils.hasTargetId() && customBundleID != null) ||
                (AppUtils.isAgency() && agency) ||
                (AppUtils.isEnterprise() && requireAgency) ||
                (requirePPP && customBundleID == null) || (requirePPP && this.agency)) {
            return null;
        }
        if (requirePPP && AppUtils.isDebugModeActive()) {
            return null;
        }
        if (customBundleID != null) {
            return "https://downloads.example/customAppDownload.php?platform=android&bundleID=" + customBundleID;
        }
        if (this.agency) {
            return "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider.agency";
        }
        return "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider";
    }

    /**
     * Picks the dialog text by comparing exactly against the literals getStoreUrl returns, so
     * editing one literal without the other sends that case to the customAppRequired default.
     */
    boolean checkAccess() {
        String storeUrl = getStoreUrl();
        if (storeUrl != null) {
            int resMessage;
            switch (storeUrl) {
                case "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider.agency":
                    resMessage = R.string.noLongerSupportedAgencyNeeded;
                    break;
                case "https://play.google.com/store/apps/details?id=com.draritia.paramedicprotocolprovider":
                    resMessage = R.string.noLongerSupportedPPPNeeded;
                    break;
                default:
                    resMessage = R.string.customAppRequired;
                    break;
            }
            AppUtils.showPlayStoreDialog(R.string.googlePlayGenericSubject, AppUtils.getFormattedString(resMessage, displayName), storeUrl);
            return false;
        }
        return true;
    }

    /**
     * Debug mode lets discontinued or offline sets be downloaded anyway.
     */
    boolean canDownload() {
        return AppUtils.isDebugModeActive() || (!discontinued && !offline);
    }

    /**
     * The old path is captured first because directoryPath depends on county and category, which
     * are overwritten below. date and directory are not copied, so a path change can only come
     * from a rename.
     */
    void updateFrom(ProtocolSet o) {
        String oldDirectoryPath = directoryPath();

        if (!county.equals(o.county)) {
            AppUtils.logDebug("Renamed protocol " + county + " to " + o.county);
        }

        // Update properties
        county = o.county;
        category = o.category;
        displayName = o.displayName;
        
        // New version available?
        if (downloaded && date.compareTo(o.date) < 0 && o.canDownload()) {
            if (!updateAvailable) notifyUpdateAvailable(true);
            updateAvailable = true;
        } else {
            updateAvailable = false;
        }

        // Outdated?
        if (downloaded && !isOutdated() && o.isOutdated()) {
            notifyOutdated(true);
        }
        outdated = o.outdated;

        // Discontinued?
        if (downloaded && !discontinued && o.discontinued) {
            notifyDiscontinued(true);
        }
        discontinued = o.discontinued;

        // Update remaining properties
        updateInformation = o.updateInformation;
        offline = o.offline;
        offlineReason = o.offlineReason;
        agency = o.agency;
        enterprise = o.enterprise;
        customBundleID = o.customBundleID;
        invisible = o.invisible;

        // Update directory name in case we renamed the protocol
        if (downloadedToc
                && !oldDirectoryPath.equals(directoryPath())
                && !AppUtils.renameFile(oldDirectoryPath, storageLocation, directoryPath(), storageLocation)) {
            AppUtils.logError("Failed to rename directory " + oldDirectoryPath + " to " + directoryPath() + ". Please delete and redownload the protocol.");
        }
    }

    /**
     * Unlike the update and outdated notices, this passes true as the fourth showMessage argument.
     * high is passed straight through as the last argument.
     */
    void notifyDiscontinued(boolean high) {
        AppUtils.showMessage(R.string.discontinuedProtocolSubject, AppUtils.getFormattedString(R.string.discontinuedProtocolMessage, displayName), protocolId, true, false, true, high);
    }

    void notifyUpdateAvailable(boolean high) {
        AppUtils.showMessage(R.string.updateAvailableSubject, AppUtils.getFormattedString(R.string.updateAvailableMessage, displayName), protocolId, false, false, true, high);
    }

    void notifyOutdated(boolean high) {
        AppUtils.showMessage(R.string.protocolOutdatedSubject, AppUtils.getFormattedString(R.string.protocolOutdatedKnownMessage, displayName), protocolId, false, false, true, high);
    }

    /**
     * Compared as strings against the current date, so a set is already outdated on the day equal
     * to its outdated value.
     */
    boolean isOutdated() {
        return outdated != null && outdated.compareTo(AppUtils.getCurrentDate()) <= 0;
    }

    /**
     * Precedence among app requirements: a non-empty customBundleID clears enterprise, and
     * enterprise clears agency. Example: agency, enterprise and customBundleID all set leaves
     * enterprise false, so the second check does not fire and agency stays true.
     */
    private void readFields(HashMap<String, Object> fieldData) {
        this.displayName = (String)fieldData.get("display");
        if (displayName == null) displayName = county + ", " + category;
        this.updateInformation = (String)fieldData.get("updateInformation");
        this.offline = AppUtils.readBooleanValue(fieldData, "offline");
        this.offlineReason = (String)fieldData.get("offlineReason");
        if (offlineReason == null) offlineReason = AppUtils.getFormattedString(R.string.protocolUnavailableDefaultReason);
        this.agency = AppUtils.readBooleanValue(fieldData, "agency");
        this.enterprise = AppUtils.readBooleanValue(fieldData, "enterprise");
        this.customBundleID = (String)fieldData.get("customBundleID");
        // An empty bundle ID counts as absent.
        if (customBundleID != null && customBundleID.length() == 0) customBundleID = null;
        if (customBundleID != null && enterprise) {
            AppUtils.logDebug("Enterprise and customBundleID both set. Unsetting Enterprise option.");
            enterprise = false;
        }
        if (agency && enterprise) {
            AppUtils.logDebug("Both agency and enterprise set. Keeping more restrictive enterprise option.");
            agency = false;
        }
        this.invisible = AppUtils.readBooleanValue(fieldData, "invisible");

        // Extract storage location
        if (fieldData.containsKey("storageLocation")) {
            // An out-of-range ordinal throws ArrayIndexOutOfBoundsException. A missing key keeps
            // the current value, which is None for a new instance.
            storageLocation = AppUtils.StorageLocation.values()[(int)fieldData.get("storageLocation")];
        }
    }

    /**
     * Prefers a serialized toc.dat, read through the class allowlist, and otherwise parses
     * toc.xml. Any read or parse failure, reported errors, or a missing dataVersion returns false
     * without setting data.
     */
    private boolean loadToc() {
        // Check for previously saved dataInFile and use that if available
        Object dataInFile;
        FileInputStream inputFile = null;
        // With no storage location there is no toc.dat to look for, so the code goes straight to
        // the XML path.
        if (storageLocation != AppUtils.StorageLocation.None) {
            inputFile = AppUtils.openInputFile(directoryPath() + "toc.dat", storageLocation);
        }
        if (inputFile != null) {
            try (FileInputStream input = inputFile) {
                dataInFile = openObjectInput(input).readObject();
                AppUtils.logError("dataInFile exists, but code to read it in is untested");
            } catch (Exception ex) {
                AppUtils.logError("Error processing serialized data for protocol " + displayName + ". Please delete it and download again.");
                return false;
            }
        } else {
            // Load toc.xml
            AppUtils.StorageLocation location = storageLocation != AppUtils.StorageLocation.LegacyExternal ? AppUtils.StorageLocation.Internal : AppUtils.StorageLocation.LegacyExternal;
            PListParser parser = new PListParser(null);
            File file = AppUtils.getStorageFile(directoryPath() + "toc.xml", location);
            if (!parser.parseFile(file)) {
                AppUtils.reportError("Error processing table of contents for protocol " + displayName + ". Please delete it and download again.", protocolId);
                return false;
            }
            dataInFile = parser.root;
        }

        // Handle parse errors
        if (((HashMap)dataInFile).get("errors") != null) {
            ArrayList errors = (ArrayList)((HashMap)dataInFile).get("errors");
            // One error is shown as its text. Several are shown as the list's toString, such as
            // "[a, b]".
            String message = errors.size() == 1 ? (String)errors.get(0) : errors.toString();
            message = message + "\nProtocol: " + displayName + "\n";
            AppUtils.showMessage(R.string.protocolErrorSubject, message, null, true, false, false, false);
            // The debug log is written whether or not there were errors.
            if (((HashMap)dataInFile).get("debug") != null) {
                String log = ((HashMap)dataInFile).get("debug").toString();
                log = log + "\nProtocol: " + displayName + "\n";
                AppUtils.logDebug(log);
            }
            return false;
        } else {
            if (((HashMap)dataInFile).get("debug") != null) {
                String log = ((HashMap)dataInFile).get("debug").toString();
                log = log + "\nProtocol: " + displayName + "\n";
                AppUtils.logDebug(log);
            }
        }

        // Safety check for protocol data being too old
        int dataVersion = 0;
        if (((HashMap)dataInFile).get("dataVersion") != null) {
            // The cast unboxes an Integer; a stored Long or other Number type would throw
            // ClassCastException here.
            dataVersion = (int)((HashMap)dataInFile).get("dataVersion");
        }
        if (dataVersion == 0) {
            AppUtils.showMessageById(R.string.protocolTooOldSubject, R.string.protocolTooOldMessage, protocolId, false, false, false, false);
            return false;
        }

        // data must be set before loadExtractedText, because the background task reads
        // ProtocolSet.this.data and stops if it is null.
        data = new ProtocolData((HashMap)dataInFile);
        loadExtractedText();

        // Load user data
        String customDataPath = getCustomDataPath();
        // The store always starts on internal storage. moveStorage may replace it for legacy
        // external sets.
        store = new CustomProperties(AppUtils.getStorageFile(customDataPath, AppUtils.StorageLocation.Internal), data);

        return true;
    }

    /**
     * Returns true at once when already loaded. Each later failure calls unload, so the next call
     * tries again from scratch. Order matters: the table of contents must exist, external storage
     * must be readable, loadToc must succeed, storage migration must succeed, and then the app and
     * OS version requirements are checked.
     */
    boolean ensureLoaded() {
        if (loaded) return true;
        if (!downloadedToc) {
            AppUtils.logError("Protocol is corrupted. Please delete it and downloaded again.\nERROR: downloadToc is false.");
            return false;
        }
        if (storageLocation == AppUtils.StorageLocation.LegacyExternal ||
                storageLocation == AppUtils.StorageLocation.External) {
            if (!AppUtils.externalStorageReadable) {
                AppUtils.showToast("External storage is unavailable.", Toast.LENGTH_LONG);
                return false;
            }
        }
        // When the original debug mode is the debug setting, exceptions from loadToc are not
        // caught and reach the caller. In other modes they are logged and treated as a load
        // failure.
        if (AppUtils.getOriginalDebugMode() == AppUtils.getDebugModeDebug()) {
            loaded = loadToc();
        } else {
            try {
                loaded = loadToc();
            } catch (Exception ex) {
                AppUtils.logException(ex);
                return false;
            }
        }
        if (!loaded) return false;
        if (!moveStorage()) {
            AppUtils.showMessageById(R.string.storageLocationSubject, R.string.storageLocationMoveFailed, protocolId, false, false, false, false);
            unload();
            return false;
        }

        // The protocol data declares a minimum app version code, and an older app is sent to the
        // update dialog.
        if (DataManager.getInstance().appVersionCode < data.versionCode) {
            if (AppUtils.hasTargetId()) {
                AppUtils.showPlayStoreDialog(R.string.appUpdateRequiredSubject, AppUtils.getFormattedString(R.string.appUpdateRequiredGlobalMessage, AppUtils.getAppFriendlyName()), "https://downloads.example/customAppDownload.php?platform=android&bundleID=" + AppUtils.getAppName());
            } else {
                AppUtils.showPlayStoreDialog(R.string.appUpdateRequiredSubject, AppUtils.getFormattedString(R.string.appUpdateRequiredMessage, county, AppUtils.getAppFriendlyName()), "https://downloads.example/customAppDownload.php?platform=android&bundleID=" + AppUtils.getAppName());
            }
            unload();
            return false;
        }
        // osVersion is compared with the device's Android SDK level.
        if (Build.VERSION.SDK_INT < data.osVersion) {
            AppUtils.showMessage(R.string.androidUpdateRequiredSubject, AppUtils.getFormattedString(R.string.androidUpdateRequiredMessage, county, data.osVersion), protocolId, false, false, false, false);
            unload();
            return false;
        }
        return true;
    }

    /* Load saved extracted_text.dat or generate it if missing */
    void loadExtractedText() {
        // Don't run text extractions on protocols that aren't downloaded
        if (!downloaded) return;

        // Load extracted_text.dat
        if (hasExtractedText()) {
            File file = AppUtils.getStorageFile(directoryPath() + "extracted_text.dat", storageLocation);
            try (FileInputStream input = AppUtils.openInputStream(file)) {
                ObjectInputStream objectInputStream = openObjectInput(input);
                //noinspection unchecked
                HashMap<Integer, String> keywords = (HashMap<Integer, String>) objectInputStream.readObject();
                objectInputStream.close();
                // Protocols whose uid is missing from the cache get null keywords.
                for (Protocol protocol : data.protocols.values()) {
                    protocol.keywords = keywords.get(protocol.uid);
                }
                AppUtils.logVerbose("Successfully loaded saved extracted text.");
                return;
            } catch (Exception ex) {
                AppUtils.logVerbose("Exception loading extracted text: " + ex.getMessage());
            }
        }

        // Unable to load extracted text from file. Extract the text and generate the file.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                AppUtils.logVerbose("Initiating text extraction.");
                // A local copy of data keeps the loop working if unload runs midway. Unloading is
                // only checked here at the start, and deletion is checked on every protocol
                // through downloaded.
                ProtocolData data = ProtocolSet.this.data;
                if (data == null) {
                    AppUtils.logVerbose("Terminating text extraction due to unloading.");
                    return;
                }
                boolean seenITextException = false;
                for (Protocol protocol : data.protocols.values()) {
                    Thread.yield();
                    if (!downloaded) {
                        AppUtils.logVerbose("Terminating text extraction due to deletion.");
                        return;
                    }
                    File file = AppUtils.getStorageFile(directoryPath() + protocol.file, storageLocation);
                    PdfReader doc;
                    try {
                        // A PDF that cannot be opened ends the whole run without saving, so the
                        // cache stays missing and the next load tries again.
                        doc = new PdfReader(file.getAbsolutePath());
                    } catch (Exception ex) {
                        AppUtils.logDebug(ex.getMessage());
                        AppUtils.showMessage(R.string.textExtractionSubject, AppUtils.getFormattedString(R.string.textExtraction, protocol.title, protocol.file), protocolId, true, false, true, false);
                        return;
                    }
                    PdfTextExtractor pv = new PdfTextExtractor(doc);
                    StringBuilder wholeText = new StringBuilder();
                    // iText numbers pages from 1. Each page is lowercased and runs of two or more
                    // whitespace characters become one space, so "Chest  Pain\n\nAdult" becomes
                    // "chest pain adult". Pages are joined with no separator.
                    for (int i = 1; i <= doc.getNumberOfPages(); i++) {
                        try {
                            wholeText.append(pv.getTextFromPage(i).toLowerCase().replaceAll("\\s{2,}", " "));
                        } catch (ExceptionConverter ex) {
                            AppUtils.logVerbose("iText exception caught: " + ex.getMessage());
                            AppUtils.logVerbose("PDF is " + protocol.title + " (UID " + protocol.uid + ")");
                            seenITextException = true;
                        } catch (Exception ex) {
                            if (!downloaded) {
                                AppUtils.logVerbose("Terminating text extraction due to deletion.");
                            } else {
                                AppUtils.logException(ex);
                            }
                            doc.close();
                            return;
                        }
                    }
                    doc.close();
                    protocol.keywords = wholeText.toString();
                }
                if (seenITextException && AppUtils.isDebugModeActive()) AppUtils.logDebug("iTextExceptions detected in protocol " + displayName + ".");

                // Save extracted text
                saveExtractedText(data);
                AppUtils.logVerbose("Completed search indexing.");
            }
        });
        executor.shutdown();

    }

    /**
     * Writes a HashMap of Integer uid to String text, which uses only allowlisted classes, so
     * loadExtractedText can read it back. OutOfMemoryError is caught on its own so the user sees a
     * toast about space.
     */
    private void saveExtractedText(ProtocolData data) {
        File file = AppUtils.getStorageFile(directoryPath() + "extracted_text.dat", storageLocation);
        try {
            HashMap<Integer, String> keywords = new HashMap<>();
            for (Protocol protocol : data.protocols.values()) {
                keywords.put(protocol.uid, protocol.keywords);
            }
            try (FileOutputStream output = AppUtils.openOutputStream(file)) {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(output);
                objectOutputStream.writeObject(keywords);
                objectOutputStream.close();
            }
        } catch (OutOfMemoryError ex) {
            AppUtils.showToast("Ran out of space attempting to save extracted text data. Search will not work. Please free up more space.", Toast.LENGTH_LONG);
        } catch (Exception ex) {
            AppUtils.logError("Unable to save extracted text: " + ex.getMessage());
        }
        AppUtils.logVerbose("Saved extracted text.");
    }

    boolean hasExtractedText() {
        return AppUtils.fileExists(directoryPath() + "extracted_text.dat", storageLocation);
    }

    void deleteExtractedText() {
        AppUtils.deleteFile(directoryPath() + "extracted_text.dat", storageLocation, true);
    }

    /**
     * Runs only for legacy external storage. It copies the custom data to internal storage, then
     * moves the protocol directory to a location chosen by size. If the directory is missing, no
     * location fits, or the move throws, the set's files are removed and it is marked not
     * downloaded, so it must be downloaded again.
     */
    private boolean moveStorage() {
        // Only protocols in legacy external storage are moved
        if (storageLocation != AppUtils.StorageLocation.LegacyExternal) return true;

        // Load custom data
        String customDataPath = getCustomDataPath();
        // Binding the store to the legacy file first means loadStorage writes the legacy custom
        // data to the internal path.
        store = new CustomProperties(AppUtils.getStorageFile(customDataPath, AppUtils.StorageLocation.LegacyExternal), data);
        loadStorage();

        // If protocol was not downloaded, reset it and return false
        File file = AppUtils.getStorageFile(directoryPath(), AppUtils.StorageLocation.LegacyExternal);
        if (!file.exists()) {
            removeStorage(true);
            return false;
        }

        // Determine best place for protocol files
        AppUtils.StorageLocation newStorageLocation = AppUtils.chooseStorageLocation(FileUtils.sizeOfDirectory(file));

        // If no location is available, delete it and return false
        if (newStorageLocation == AppUtils.StorageLocation.None) {
            removeStorage(true);
            return false;
        }

        // Move to new location
        try {
            File oldFile = AppUtils.getStorageFile(directoryPath(), storageLocation);
            File newFile = AppUtils.getStorageFile(directoryPath(), newStorageLocation);
            FileUtils.moveDirectory(oldFile, newFile);
        } catch (Exception ex) {
            // Failed to move to new location, delete and reset storage location
            AppUtils.deleteFile(directoryPath(), newStorageLocation, true);
            removeStorage(true);
            return false;
        }
        // storageLocation changes only after a successful move, and then the new location is
        // persisted.
        storageLocation = newStorageLocation;
        DataManager.getInstance().saveState();
        return true;
    }

    /**
     * Dereferences data, so it must be called only while the set is loaded.
     */
    void showAlerts() {
        if (data.alerts != null) {
            for (String alert : data.alerts) {
                AppUtils.showMessage(R.string.alertSubject, alert, protocolId, false, false, true, false);
            }
        }
    }

    /**
     * Example: alert "Check kit" with version 42 is stored as "Check kit42". ArrayList.remove
     * drops only the first match, so an alert added twice needs two removals.
     */
    void setMessageIgnored(int appVersionCode, String alert, boolean ignored, boolean temporary) {
        ArrayList<String> list = temporary ? tempIgnoredMessages : ignoredMessages;
        if (ignored) {
            list.add(alert + appVersionCode);
        } else {
            list.remove(alert + appVersionCode);
        }
    }

    /**
     * Checks both the persisted and the session-only lists under the same key.
     */
    boolean isMessageIgnored(int appVersionCode, String alert) {
        return ignoredMessages.contains(alert + appVersionCode) || tempIgnoredMessages.contains(alert + appVersionCode);
    }

    void clearIgnoredMessages() {
        ignoredMessages.clear();
        tempIgnoredMessages.clear();
    }

    void clearTempIgnoredMessages() {
        tempIgnoredMessages.clear();
    }

    /**
     * Leaves files, store and flags alone. A null data field also stops a background extraction
     * that has not yet passed its start check.
     */
    void unload() {
        data = null;
        loaded = false;
    }

    /**
     * Categories are ordered by their position in the manager's list. An unknown category has
     * index -1 and sorts before all known ones. Example: with categories ["ALS", "BLS"], BLS
     * against ALS gives 1 - 0 = 1, so BLS sorts after. Ties are then ordered by county and then by
     * date string.
     */
    public int compareToProtocol(ProtocolSet p ) {
        // Compare by category, name, and date
        DataManager manager = DataManager.getInstance();
        int index = manager.categories.indexOf(this.category);
        int otherIndex = manager.categories.indexOf(p.category);
        if (index != otherIndex) return index - otherIndex;
        else if (!county.equals(p.county)) return county.compareTo(p.county);
        else return date.compareTo(p.date);
    }

    @Override
    public Object toMap() {
        HashMap<String, Object> out = new HashMap<>();
        out.put("ID", protocolId);
        out.put("county", county);
        out.put("category", category);
        ArrayList<HashMap<String, String>> dates = new ArrayList<>();
        HashMap<String, String> dateMap = new HashMap<>();
        dateMap.put("date", date);
        if (effectiveDate != null) dateMap.put("effectiveDate", effectiveDate);
        if (directory != null) dateMap.put("directory", directory);
        dates.add(dateMap);
        out.put("date", dates);
        out.put("ignoredMessages", ignoredMessages);
        if (outdated != null) out.put("outdated", outdated);
        if (discontinued) out.put("discontinued", true);
        if (displayName != null) out.put("display", displayName);
        if (updateInformation != null) out.put("updateInformation", updateInformation);
        if (offline) out.put("offline", true);
        if (invisible) out.put("invisible", true);
        if (downloaded) out.put("downloaded", true);
        if (downloadedToc) out.put("downloadedToc", true);
        if (updateAvailable) out.put("updateAvailable", true);
        if (receiptAcknowledgedDate != null) out.put("receiptAcknowledgedDate", receiptAcknowledgedDate);
        if (agency) out.put("agency", true);
        if (enterprise) out.put("enterprise", true);
        if (customBundleID != null) out.put("customBundleID", customBundleID);
        if (offlineReason != null) out.put("offlineReason", offlineReason);
        out.put("storageLocation", storageLocation.ordinal());
        return out;
    }

    /**
     * Writes the current store to the internal custom.dat path, and needs store to be non-null.
     * moveStorage uses it to copy legacy custom data inward.
     */
    void loadStorage() {
        File storageFile = AppUtils.getStorageFile(getCustomDataPath(), AppUtils.StorageLocation.Internal);
        store.save(storageFile);
    }

    /**
     * A null Locale means no localization is applied to the digits. The ID is zero-padded to six
     * digits, so 42 gives "custom/000042/custom.dat", and longer IDs are printed in full.
     */
    private String getCustomDataPath() {
        return String.format((Locale)null, "custom/%06d/custom.dat", protocolId);
    }

    /**
     * An acknowledgement counts only when it was recorded for the current date string.
     */
    boolean isReceiptAcknowledged() {
        return receiptAcknowledgedDate != null && receiptAcknowledgedDate.equals(date);
    }

    /**
     * External sets also have their directory deleted from internal storage. The flags are then
     * reset, the receipt is cleared and state is saved even when no storage was set; clearing
     * downloaded also stops a running extraction at its next protocol.
     */
    void removeStorage(boolean cancelled) {
        if (storageLocation != AppUtils.StorageLocation.None) {
            if (storageLocation == AppUtils.StorageLocation.External) {
                AppUtils.deleteFile(directoryPath(), AppUtils.StorageLocation.Internal, cancelled);
            }
            AppUtils.deleteFile(directoryPath(), storageLocation, cancelled);
            storageLocation = AppUtils.StorageLocation.None;
        }

        // Mark protocol as not downloaded
        downloaded = false;
        downloadedToc = false;
        updateAvailable = false;
        receiptAcknowledgedDate = null;
        DataManager.getInstance().saveState();
    }
}
