/*
 * Collects static helpers that the rest of the app calls without an instance. Most reach Android
 * through the AppContext held by DataManager: getAppContext returns null before that exists, and
 * helpers that call methods on it then throw. Dialogs are posted to the main thread and attach to
 * the activity registered by setCurrentActivity, falling back to that AppContext. Files are
 * addressed by a relative path plus a StorageLocation that chooses the root folder. Build identity
 * is read from resources looked up by name in the app's own package, so a resource the build lacks
 * reads as absent.
 */
package com.draritia.pppbase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.draritia.paramedicprotocolprovider.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by every part of the app: logging, context, protocol lookups, storage,
 * dialogs and build identity.
 */
public class AppUtils {

    private static final String TAG = "PPP";
    /**
     * Only these two values are tested; setDebugMode stores whatever int it is given.
     */
    private static final int DEBUG_MODE_OFF = 0;
    private static final int DEBUG_MODE_DEBUG = 1;

    /** Whether external storage can be read; sets stored there cannot be opened otherwise. */
    static boolean externalStorageReadable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());

    /** The target set of a custom build (integer resource "targetId"); -1 in the base app. */
    static Integer targetId;

    private static int debugMode = DEBUG_MODE_OFF;
    /**
     * Set by AppContext in onResume and cleared to null in onPause; dialogs prefer it over the
     * base activity.
     */
    private static Activity currentActivity;

    /**
     * Chooses the root folder in getStorageRoot: the app files folder, the app's external files
     * folder, a package-named folder in shared external storage, or no folder for None.
     */
    enum StorageLocation {
        None,
        Internal,
        External,
        LegacyExternal
    }

    // Logging

    static void logVerbose(String message) {
        Log.v(TAG, message);
    }

    static void logDebug(String message) {
        Log.d(TAG, message);
    }

    static void logError(String message) {
        Log.e(TAG, message);
    }

    static void logException(Exception e) {
        // The exception is passed as the throwable too, so its stack trace is logged with the
        // message.
        Log.e(TAG, "Exception: " + e, e);
    }

    /** Logs the method that called this one. */
    static void logCallerLocation() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }

    /** Logs the error and shows it; the caller goes on. */
    static void reportFatalError(String message) {
        logError(message);
        // No protocol id and not ignorable, so the dialog is never suppressed; the e-mail button
        // lets the user send the text.
        showMessage(R.string.errorSubject, message, null, true, false, false, false);
    }

    static void reportError(String message, int protocolId) {
        logError(message);
        // The id is passed on but only matters for ignorable messages, and this one is not
        // ignorable, so it is always shown.
        showMessage(R.string.protocolErrorSubject, message, protocolId, true, false, false, false);
    }

    // Context

    /** The AppContext that DataManager was initialized with, or null before that. */
    static AppContext getBaseActivity() {
        // An IllegalStateException from getInstance, raised before DataManager is set up, is read
        // as no activity yet.
        try {
            return DataManager.getInstance().context;
        } catch (IllegalStateException e) {
            return null;
        }
    }

    static Context getAppContext() {
        AppContext base = getBaseActivity();
        return base == null ? null : base.getApplicationContext();
    }

    static Resources getAppResources() {
        return getAppContext().getResources();
    }

    static int getColor(int resId) {
        return ContextCompat.getColor(getAppContext(), resId);
    }

    static String getFormattedString(int resId, Object... args) {
        return getAppResources().getString(resId, args);
    }

    static PackageInfo getPackageInfo() {
        try {
            // Flags 0 asks only for the basic package fields; any failure, including a missing
            // context, is logged and yields null.
            return getAppContext().getPackageManager().getPackageInfo(getAppName(), 0);
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    static ActivityManager getActivityManager() {
        return (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    static int getScreenMinDimension() {
        DisplayMetrics metrics = getAppResources().getDisplayMetrics();
        // A 1080x1920 screen gives 1080 both in portrait and landscape, so values derived from it
        // do not change on rotation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    static int getScreenMaxDimension() {
        DisplayMetrics metrics = getAppResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    static Activity getCurrentActivity() {
        return currentActivity;
    }

    static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** The view and every view below it. */
    static ArrayList<View> collectViews(View view) {
        // Depth-first with each parent before its children: a layout holding a label and a list
        // with one row yields layout, label, list, row.
        ArrayList<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views.addAll(collectViews(group.getChildAt(i)));
            }
        }
        return views;
    }

    private static void runOnUiThread(Runnable action) {
        // On the main thread the action runs at once, before this returns; from any other thread
        // it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    static void showToast(final String text, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getAppContext(), text, duration).show();
            }
        });
    }

    static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the application context, not an activity, starts the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("No application can open " + url, Toast.LENGTH_LONG);
        }
    }

    static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network; a null manager or info
        // counts as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Protocols

    /** The set shown by DataManager's protocol view, or null. */
    static ProtocolSet getActiveProtocol() {
        ChapterFragment view = DataManager.getInstance().protocolView;
        return view == null ? null : view.protocolSet;
    }

    static ProtocolSet getActiveProtocolOrThrow() {
        ProtocolSet protocol = getActiveProtocol();
        if (protocol == null) {
            throw new IllegalStateException("No active protocol");
        }
        return protocol;
    }

    static ProtocolSet getProtocolById(int protocolId) {
        return findProtocol(protocolId, DataManager.getInstance().getProtocolList());
    }

    static ProtocolSet findProtocol(int protocolId, ArrayList<ProtocolSet> protocols) {
        // Linear scan in list order: the first set with the id wins, and null means none matched.
        for (ProtocolSet protocol : protocols) {
            if (protocol.protocolId == protocolId) {
                return protocol;
            }
        }
        return null;
    }

    /** The root's "protocolList", or null when absent. */
    static ArrayList<ProtocolSet> parseProtocols(PListParser parser) {
        // The casts are unchecked: a root that is not a dictionary, or list entries that are not
        // dictionaries, throw ClassCastException.
        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) ((HashMap<String, Object>) parser.root).get("protocolList");
        if (list == null) return null;
        ArrayList<ProtocolSet> protocols = new ArrayList<>();
        for (HashMap<String, Object> entry : list) {
            protocols.add(new ProtocolSet(entry));
        }
        return protocols;
    }

    /** Pairs of the root's "categories" and "categoriesLong", or null when absent. */
    static ArrayList<Pair<String, String>> parseCategories(PListParser parser) {
        HashMap<String, Object> root = (HashMap<String, Object>) parser.root;
        ArrayList<String> categories = (ArrayList<String>) root.get("categories");
        ArrayList<String> categoriesLong = (ArrayList<String>) root.get("categoriesLong");
        // Pairs are built by index: categories [A, B] with categoriesLong [Alpha, Beta] gives (A,
        // Alpha), (B, Beta); a shorter categoriesLong throws IndexOutOfBoundsException.
        if (categories == null || categoriesLong == null) return null;
        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            pairs.add(new Pair<>(categories.get(i), categoriesLong.get(i)));
        }
        return pairs;
    }

    static HashMap<Integer, Protocol> buildProtocolMap(HashMap<String, HashMap<String, Object>> entries) {
        HashMap<Integer, Protocol> map = new HashMap<>();
        if (entries != null) {
            // The input keys are ignored and each entry is keyed by its own uid, so with duplicate
            // uids the one later in the map's iteration order remains.
            for (HashMap<String, Object> entry : entries.values()) {
                Protocol protocol = new Protocol(entry);
                map.put(protocol.uid, protocol);
            }
        }
        return map;
    }

    static HashMap<Integer, Group> buildGroupMap(HashMap<String, HashMap<String, Object>> entries) {
        HashMap<Integer, Group> map = new HashMap<>();
        if (entries != null) {
            for (HashMap<String, Object> entry : entries.values()) {
                // As in buildProtocolMap, the group's own uid is the key and a duplicate uid keeps
                // the later entry.
                Group group = new Group(entry);
                map.put(group.uid, group);
            }
        }
        return map;
    }

    /** File name to FileEntry; null for null. */
    static HashMap<String, FileEntry> buildPagesMap(HashMap<String, HashMap<String, Object>> entries) {
        // Unlike the other builders, which return an empty collection for null input, this one
        // passes null through.
        if (entries == null) return null;
        HashMap<String, FileEntry> map = new HashMap<>();
        for (Map.Entry<String, HashMap<String, Object>> entry : entries.entrySet()) {
            map.put(entry.getKey(), new FileEntry(entry.getKey(), entry.getValue()));
        }
        return map;
    }

    static ArrayList<ProtocolInfo> buildSortableList(HashMap<String, HashMap<String, Object>> contacts) {
        ArrayList<ProtocolInfo> list = new ArrayList<>();
        if (contacts != null) {
            for (Map.Entry<String, HashMap<String, Object>> entry : contacts.entrySet()) {
                list.add(new ProtocolInfo(entry.getKey(), entry.getValue()));
            }
            // Collections.sort uses ProtocolInfo's natural ordering, so the list order depends on
            // its compareTo.
            Collections.sort(list);
        }
        return list;
    }

    /** An absent value reads as false. */
    static boolean readBooleanValue(HashMap<String, ?> map, String key) {
        Object value = map.get(key);
        // A value present but not a Boolean throws ClassCastException.
        return value != null && (Boolean) value;
    }

    /** Today as yyyy-MM-dd, which sorts as a string like the dates in the data. */
    static String getCurrentDate() {
        // The pattern pads month and day to two digits and Locale.US keeps ASCII digits, so string
        // order matches date order.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** An icon file from the active set's folder, scaled to the given height; null when missing. */
    static Drawable loadScaledDrawable(String icon, int size) {
        ProtocolSet protocol = getActiveProtocol();
        if (protocol == null || size <= 0) return null;
        File file = getStorageFile(protocol.directoryPath() + icon, protocol.storageLocation);
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            logError("Unable to load icon " + icon);
            return null;
        }
        // Keeps the aspect ratio: a 200x100 bitmap at size 50 gets width 100, and a 1x100 bitmap
        // would give 0, which Math.max raises to 1.
        int width = Math.max(1, bitmap.getWidth() * size / bitmap.getHeight());
        Drawable drawable = new BitmapDrawable(getAppResources(), Bitmap.createScaledBitmap(bitmap, width, size, true));
        drawable.setBounds(0, 0, width, size);
        return drawable;
    }

    // Storage

    private static File getStorageRoot(StorageLocation location) {
        Context context = getAppContext();
        // getExternalFilesDir can return null when shared storage is unavailable, and None falls
        // to the default; callers treat a null root as an unavailable location.
        switch (location) {
            case Internal:
                return context.getFilesDir();
            case External:
                return context.getExternalFilesDir(null);
            case LegacyExternal:
                return new File(Environment.getExternalStorageDirectory(), getAppName());
            default:
                return null;
        }
    }

    /** The file at path in that location; null for None or an unavailable location. */
    static File getStorageFile(String path, StorageLocation location) {
        File root = getStorageRoot(location);
        // The path is relative to the root, so a path such as "set/icon.png" resolves inside the
        // chosen folder.
        return root == null ? null : new File(root, path);
    }

    static FileInputStream openInputFile(String path, StorageLocation location) {
        File file = getStorageFile(path, location);
        return file == null ? null : openInputStream(file);
    }

    static FileOutputStream openOutputFile(String path, StorageLocation location) {
        File file = getStorageFile(path, location);
        if (file == null) return null;
        try {
            return openOutputStream(file);
        } catch (IOException e) {
            // Open failures are logged and turned into null, so callers check the result instead
            // of catching.
            logError("Unable to open " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** Null when the file is missing. */
    static FileInputStream openInputStream(File file) {
        try {
            // isFile rejects folders and missing paths before opening; the catch covers a file
            // that vanishes or cannot be opened after the check.
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** Makes the parent folders as needed. */
    static FileOutputStream openOutputStream(File file) throws IOException {
        File parent = file.getParentFile();
        // An existing folder passes; a failed mkdirs is reported with the folder's name instead of
        // the less specific error FileOutputStream would give.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        return new FileOutputStream(file);
    }

    static boolean fileExists(String path, StorageLocation location) {
        File file = getStorageFile(path, location);
        return file != null && file.exists();
    }

    /** Deletes a file or a folder with its contents. Failures are logged unless quiet. */
    static boolean deleteFile(String path, StorageLocation location, boolean quiet) {
        File file = getStorageFile(path, location);
        // The result reflects only the top file: a child that fails leaves its folder non-empty,
        // so the folder's delete and the result are false.
        boolean deleted = file != null && deleteRecursively(file);
        if (!deleted && !quiet) {
            logError("Unable to delete " + path + " in " + location);
        }
        return deleted;
    }

    private static boolean deleteRecursively(File file) {
        // listFiles gives null for a plain file, so files are deleted directly while folders are
        // emptied first.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    static boolean renameFile(String oldPath, StorageLocation oldLocation, String newPath, StorageLocation newLocation) {
        File from = getStorageFile(oldPath, oldLocation);
        File to = getStorageFile(newPath, newLocation);
        // File.renameTo is platform-dependent and can fail when the two roots are on different
        // file systems; the result reports that.
        return from != null && to != null && from.renameTo(to);
    }

    /** Internal storage when the size fits there, else external storage; None when nothing fits. */
    static StorageLocation chooseStorageLocation(long size) {
        File internal = getStorageRoot(StorageLocation.Internal);
        // The test is strict: a size equal to the free space does not fit. With 500 MB free
        // internally and size 600 MB, External is chosen only if it has more than 600 MB free.
        if (internal != null && internal.getUsableSpace() > size) {
            return StorageLocation.Internal;
        }
        // External storage is considered only when mounted writable; read-only media is skipped.
        File external = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? getStorageRoot(StorageLocation.External) : null;
        if (external != null && external.getUsableSpace() > size) {
            return StorageLocation.External;
        }
        return StorageLocation.None;
    }

    /** Copies a stored file into the cache folder under the given name. */
    static File copyToCache(String sourcePath, StorageLocation location, String fileName) throws IOException {
        File source = getStorageFile(sourcePath, location);
        if (source == null || !source.isFile()) {
            throw new FileNotFoundException(sourcePath);
        }
        File target = new File(getAppContext().getCacheDir(), fileName);
        // REPLACE_EXISTING lets a repeated copy under the same name overwrite the earlier one.
        java.nio.file.Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    static void clearCache() {
        // Empties the cache folder but keeps the folder itself; a null listing means nothing to
        // delete.
        File[] files = getAppContext().getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    // Dialogs

    private static Activity dialogActivity() {
        // Prefers the foreground activity; while none is registered, dialogs use the base
        // activity.
        return currentActivity != null ? currentActivity : getBaseActivity();
    }

    private static boolean isMessageIgnored(Integer protocolId, String text) {
        DataManager dataManager = DataManager.getInstance();
        // An id with no matching set in the list falls back to the app-wide ignore list; both
        // lists are keyed by app version code and text.
        ProtocolSet protocol = protocolId == null ? null : getProtocolById(protocolId);
        if (protocol != null) {
            return protocol.isMessageIgnored(dataManager.appVersionCode, text);
        }
        return dataManager.isIgnored(dataManager.appVersionCode, text);
    }

    private static void setMessageIgnored(Integer protocolId, String text) {
        DataManager dataManager = DataManager.getInstance();
        ProtocolSet protocol = protocolId == null ? null : getProtocolById(protocolId);
        if (protocol != null) {
            protocol.setMessageIgnored(dataManager.appVersionCode, text, true, false);
        } else {
            dataManager.setIgnored(dataManager.appVersionCode, text, true, false);
        }
        dataManager.saveState();
    }

    /**
     * Shows a message dialog. email offers to send the text by e-mail; ignorable offers not to
     * show it again (for the protocol set when an id is given, else app-wide); high shows it even
     * when it was set to be ignored. The fifth flag is unused.
     */
    static void showMessage(final int subject, final String text, final Integer protocolId, final boolean email,
                            boolean unused, final boolean ignorable, boolean high) {
        // This check runs on the calling thread before posting: an ignorable message marked Don't
        // Show Again is dropped unless high is set, and non-ignorable messages are never looked
        // up.
        if (ignorable && !high && isMessageIgnored(protocolId, text)) {
            logVerbose("Ignored message: " + text);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = dialogActivity();
                // With no activity at all, the text still reaches the log.
                if (activity == null) {
                    logError(text);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(subject).setMessage(text).setPositiveButton("OK", null);
                if (email) {
                    // The buttons go in separate slots: OK is positive and only dismisses, E-Mail
                    // is negative, and Don't Show Again is neutral.
                    builder.setNegativeButton("E-Mail", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            // The subject resource is resolved to text for the e-mail subject
                            // line.
                            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subject));
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            try {
                                // The chooser lets the user pick a mail app; when none can handle
                                // the intent, a toast is shown instead.
                                activity.startActivity(Intent.createChooser(intent, "E-Mail"));
                            } catch (ActivityNotFoundException e) {
                                showToast("No e-mail application available.", Toast.LENGTH_LONG);
                            }
                        }
                    });
                }
                if (ignorable) {
                    builder.setNeutralButton("Don't Show Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setMessageIgnored(protocolId, text);
                        }
                    });
                }
                builder.show();
            }
        });
    }

    static void showMessageById(int subject, int messageId, Integer protocolId, boolean email,
                                boolean unused, boolean ignorable, boolean high) {
        showMessage(subject, getFormattedString(messageId), protocolId, email, unused, ignorable, high);
    }

    /** Accepting records the shown version as accepted and saves; declining calls decline. */
    static void showTermsOfService(final DialogInterface.OnClickListener accept, final DialogInterface.OnClickListener decline) {
        final DataManager dataManager = DataManager.getInstance();
        // Not cancelable, so Back and outside taps do nothing and the user must choose Accept or
        // Decline.
        new AlertDialog.Builder(dialogActivity())
                .setTitle(R.string.termsOfServiceSubject)
                .setMessage(dataManager.tosText)
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The accepted version is recorded and saved before the caller's accept
                        // runs, so that callback already sees it.
                        dataManager.acceptedTOSVersion = dataManager.tosVersion;
                        dataManager.saveState();
                        accept.onClick(dialog, id);
                    }
                })
                .setNegativeButton("Decline", decline)
                .show();
    }

    static void showPlayStoreDialog(int subject, String text, final String url) {
        new AlertDialog.Builder(dialogActivity())
                .setTitle(subject)
                .setMessage(text)
                .setPositiveButton("Open Store", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openUrl(url);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the digest as positive, and %032x restores leading
            // zeros, giving 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this path is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the active set's entered password already matches its restricted hash. Otherwise
     * asks for the password, stores it for the set when its MD5 matches, and returns false.
     */
    static boolean promptForPassword(int promptId) {
        final ProtocolSet protocol = getActiveProtocol();
        if (protocol == null) return false;
        // Case is ignored in both comparisons, so an upper-case stored hash still matches md5's
        // lowercase output.
        if (protocol.store.restrictedMD5.equalsIgnoreCase(protocol.data.restrictedHash)) return true;

        final EditText input = new EditText(dialogActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(dialogActivity())
                .setTitle(R.string.passwordSubject)
                .setMessage(promptId)
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String hash = md5(input.getText().toString());
                        if (hash.equalsIgnoreCase(protocol.data.restrictedHash)) {
                            protocol.store.restrictedMD5 = hash;
                            // loadStorage runs only after the matching hash has been stored for
                            // the set.
                            protocol.loadStorage();
                        } else {
                            showToast(getFormattedString(R.string.wrongPassword), Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        // The dialog does not block, so this returns before the user answers; a correct password
        // makes the next call return true.
        return false;
    }

    // Build identity: a custom build names these as resources; the base app has none.

    private static int optionalResource(String name, String type) {
        // getIdentifier returns 0 when the package has no resource of that name and type, which
        // the callers read as absent.
        return getAppResources().getIdentifier(name, type, getAppName());
    }

    private static String optionalString(String name) {
        int id = optionalResource(name, "string");
        return id == 0 ? null : getAppResources().getString(id);
    }

    private static boolean optionalBoolean(String name) {
        int id = optionalResource(name, "bool");
        return id != 0 && getAppResources().getBoolean(id);
    }

    static String getAppName() {
        return getAppContext().getPackageName();
    }

    static String getAppFriendlyName() {
        return getFormattedString(R.string.app_name);
    }

    static String getTosLocation() {
        String location = optionalString("tosLocation");
        // Falls back to the app's display name when the build names no location.
        return location != null ? location : getAppFriendlyName();
    }

    static String getTosPreface() {
        return optionalString("tosPreface");
    }

    static String getTosOverride() {
        return optionalString("tosOverride");
    }

    static int getTargetId() {
        // Looked up once and cached in the static field; a missing resource is stored as -1, so
        // hasTargetId is false for it.
        if (targetId == null) {
            int id = optionalResource("targetId", "integer");
            targetId = id == 0 ? -1 : getAppResources().getInteger(id);
        }
        return targetId;
    }

    static boolean hasTargetId() {
        return getTargetId() != -1;
    }

    static boolean isAgency() {
        return optionalBoolean("isAgency");
    }

    static boolean isEnterprise() {
        return optionalBoolean("isEnterprise");
    }

    // Debug mode

    /** Debug when the app is built debuggable, else off. */
    static int getOriginalDebugMode() {
        ApplicationInfo info = getAppContext().getApplicationInfo();
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? DEBUG_MODE_DEBUG : DEBUG_MODE_OFF;
    }

    static int getDebugModeDebug() {
        return DEBUG_MODE_DEBUG;
    }

    static void setDebugMode(int mode) {
        // Any int is stored; only DEBUG_MODE_DEBUG makes isDebugModeActive true.
        debugMode = mode;
    }

    static boolean isDebugModeActive() {
        return debugMode == DEBUG_MODE_DEBUG;
    }

    /** PDFs open in the in-app viewer unless the user chose another app for them. */
    static boolean isUnrestricted() {
        return !DataManager.getInstance().useExternalPDFActivity;
    }

    // Server addresses: runs and tests point them at the stub server with system properties.

    static String getProtocolServer() {
        // The property is read on every call, and the second argument is used when it is unset.
        return System.getProperty("protocolServer", "https://www.protocol-server.example");
    }

    static String getReceiptServer() {
        return System.getProperty("receiptServer", "https://receipts.example");
    }
}
