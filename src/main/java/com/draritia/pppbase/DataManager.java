package com.draritia.pppbase;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.util.AtomicFile;
import android.util.Pair;

import com.draritia.paramedicprotocolprovider.R;
import com.draritia.pppbase.AppUtils.StorageLocation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Singleton for holding the main app state. 
 */
public class DataManager {
	
	/** The root. */
	private static DataManager root = null;

	/** The licence check, started by the main screen. */
	static LicenseChecker listener;

	/** Draws a grid over rendered PDF pages. */
	boolean showDebugGrid = false;
	
	/** The observer. */
	ProtocolObserver observer;
	
	/** The favorites view. */
	FavoritesFragment favoritesView;
	
	/** The settings view. */
	SettingsFragment settingsView;
	
	/** The protocol view. */
	ChapterFragment protocolView;
	
	/** The activity. */
	Activity activity;
	
	/** The last refresh. */
	private Calendar lastRefresh;
	
	/** The app version code. */
	int appVersionCode;
	
	/** The min global android version code. */
	int minGlobalAndroidVersionCode;
	
	boolean reportedOS;
	/**
	 * Each entry is a map with "date", "expiredate", "android", optional min/max version codes,
	 * optional "targetSet" and "message", as read by showMessages.
	 */
	ArrayList<HashMap<String, Object>> messages;

	/** Whether PDFs are opened in an external activity. */
	boolean useExternalPDFActivity = false;

	/** For pixel ratio calculations. */
	int screenDensity = 0;

	/** The protocol list. */
	private ArrayList<ProtocolSet> protocolList;


	/**
	 * Written by saveState and restored by loadState. sessionIgnored is never saved, so it lasts
	 * only for the running process.
	 */
	private ArrayList<String> ignoredMessages;

	/** The session ignored. */
	private ArrayList<String> sessionIgnored;

	/** The categories long. */
	ArrayList<String> categories, categoriesLong;

	/** The accepted tos version. */
	String acceptedTOSVersion;

	/** The TOS text. */
	String tosText;
	
	/** The TOS version. */
	String tosVersion;

	boolean loaded = false;


	/** The context. */
	AppContext context;


	/**
	 * Instantiates a new root.
	 *
	 * @param context the app context
	 */
	protected DataManager(AppContext context) {
        this.context = context;
		protocolList = new ArrayList<>();
		ignoredMessages = new ArrayList<>();
		sessionIgnored = new ArrayList<>();
		categories = new ArrayList<>();
		categoriesLong = new ArrayList<>();
        try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			AppUtils.logException(e);
			this.appVersionCode = 0;
		}
		this.minGlobalAndroidVersionCode = 1;
		// Placeholder accepted version. The version migration in loadState restores the same
		// value.
		this.acceptedTOSVersion = "0001-01-01";
		this.screenDensity = this.context.getResources().getDisplayMetrics().densityDpi;
	}
	
	
	
	
	/**
	 * Show messages.
	 */
	void showMessages() {
		if (messages == null || messages.size() == 0) return;
		for (HashMap<String, Object> message : messages) {
			// Dates are compared as strings, so they need a format that sorts the same way as
			// AppUtils.getCurrentDate. A message shows when date <= today < expiredate.
			if (((String) message.get("date")).compareTo(AppUtils.getCurrentDate()) > 0
					|| ((String) message.get("expiredate")).compareTo(AppUtils.getCurrentDate()) <= 0
					|| !AppUtils.readBooleanValue(message, "android")) continue;
			Integer minCode = (Integer)message.get("minVersionCodeForAndroid");
			Integer maxCode = (Integer)message.get("maxVersionCodeForAndroid");
			// Both bounds are inclusive and either may be absent. && binds tighter than ||, so
			// each bound is tested on its own.
			if (minCode != null && this.appVersionCode < minCode.intValue() 
					|| maxCode != null && this.appVersionCode > maxCode.intValue()) continue;
			// A message aimed at a protocol set shows only once that set is listed and downloaded.
			Integer targetSet = (Integer)message.get("targetSet");
			if (targetSet != null && (AppUtils.getProtocolById(targetSet) == null || !AppUtils.getProtocolById(targetSet).downloaded)) continue;
			AppUtils.showMessage(R.string.appMessageSubject, (String)message.get("message"), null, false, false, true, false);
		}
	}
	
	/**
	 * Sets the ignored.
	 *
	 * @param set the set
	 * @param key the key
	 * @param value the value
	 */
	void setIgnored(int set, String key, boolean value, boolean sessionOnly) {
		ArrayList<String> targetList = sessionOnly ? sessionIgnored : ignoredMessages;
		if (value) {
			// Entries are key and set concatenated, e.g. "tos" and 12 give "tos12". add does not
			// check for duplicates, and remove drops only the first match.
			targetList.add(key + set);
		} else {
			targetList.remove(key + set);
		}
	}
	
	/**
	 * Checks if is ignored.
	 *
	 * @param set the set
	 * @param key the key
	 * @return true, if is ignored
	 */
	boolean isIgnored(int set, String key) {
		String target = key + set;
		return ignoredMessages.contains(target) || sessionIgnored.contains(target);
	}
	
	/**
	 * Clear ignored.
	 */
	void clearIgnored() {
		ignoredMessages.clear();
		sessionIgnored.clear();
	}


	/**
	 * Clear session ignored.
	 */
	void clearSessionIgnored() {
		sessionIgnored.clear();
	}


	/**
	 * Sets the protocol list.
	 *
	 * @param protocols the new protocol list
	 */
	private void setProtocolList(ArrayList<ProtocolSet> protocols) {
		this.protocolList = protocols;
	}


	/**
	 * Records the time of the last refresh.
	 */
	void markRefreshed() {this.lastRefresh = Calendar.getInstance();}
	
	/**
	 * Gets the protocol list.
	 *
	 * @return the protocol list
	 */
	ArrayList<ProtocolSet> getProtocolList() {return this.protocolList;}
	
	/**
	 * Needs refresh.
	 *
	 * @return true, if successful
	 */
	boolean needsRefresh() {
		if (this.lastRefresh == null) { 
			return true;
			}
		// 1000 * 60 * 5 = 300000 ms.
		return Calendar.getInstance().getTimeInMillis() - this.lastRefresh.getTimeInMillis() > 1000 * 60 * 5; //5 minutes 
	}
	
	/**
	 * Save state.
	 */
	void saveState() {
		AppUtils.logCallerLocation();
		HashMap<String, Object> data = new HashMap<>();
		data.put("protocolList", this.protocolList);
		data.put("categories", this.categories);
		data.put("categoriesLong", this.categoriesLong);
		data.put("ignoredMessages", this.ignoredMessages);
		data.put("reportedOS", this.reportedOS);
		data.put("useExternalPDFActivity", this.useExternalPDFActivity);
		data.put("appVersionCode", this.appVersionCode);
		data.put("acceptedTOSVersion", this.acceptedTOSVersion);
		data.put("minGlobalAndroidVersionCode", this.minGlobalAndroidVersionCode);
		if (this.tosVersion != null) {data.put("TOSVersion", this.tosVersion);}
		if (this.tosText != null) {data.put("TOS", this.tosText);}
		if (this.messages != null) {data.put("messages", this.messages);}
		// -1 marks "nothing chosen", and loadState treats it that way.
		if (this.protocolView != null && this.protocolView.protocolSet != null) {
			data.put("chosen", this.protocolView.protocolSet.protocolId);
		} else {
			data.put("chosen", -1);
		}
		
		
		AtomicFile atomicStore = new AtomicFile(AppUtils.getStorageFile("state.plist", StorageLocation.Internal));
		FileOutputStream out = null;
		try {
			AppUtils.logVerbose("Starting write for state AtomicFile");
	        out = atomicStore.startWrite();
		} catch (IOException e) {
			AppUtils.logVerbose("FAILED write for state AtomicFile");
			AppUtils.logException(e);
			return;
		}
		PListWriter.writePlist(data, out);
		atomicStore.finishWrite(out);
		AppUtils.logVerbose("Finished write for state AtomicFile");
	}


	/**
	 * Merge protocol lists.
	 * 
	 * @param newProtocols New list of values returned 
	 * @param categoriesSections Category names.
	 * @param current Protocol currently viewed.
	 */
	void mergeProtocols(ArrayList<ProtocolSet> newProtocols, ArrayList<Pair<String, String>> categoriesSections, ProtocolSet current) {
		
		// newProtocols is the caller's list, and it is changed in place.
		
		for (int index = 0; index < newProtocols.size(); index++) {
			ProtocolSet newProtocol = newProtocols.get(index);
			ProtocolSet existingProtocol = AppUtils.getProtocolById(newProtocol.protocolId); 
			
			// A protocol whose TOC was never downloaded is taken as new, as is.
			if (existingProtocol == null  || !existingProtocol.downloadedToc) { //No toc info yet
				continue;
			}

			// The protocol being viewed keeps its new object, and its old storage is dropped only
			// when the directory changed. Any other known protocol is updated in place, and that
			// existing object goes back into the same index.
			if (newProtocol == current) {
				if (!newProtocol.directoryPath().equals(existingProtocol.directoryPath())) {
					existingProtocol.removeStorage(false);
				}
			} else {
				existingProtocol.updateFrom(newProtocol);
				newProtocol = existingProtocol;
				newProtocols.remove(index);
				newProtocols.add(index, newProtocol);
			}
		}
		
		//Now to a verification that all the downloaded protocols are still present, if not, flag them as discontinued and add to array
		
		ArrayList<ProtocolSet> oldProtocols = getProtocolList();
		for (int index = 0; index < oldProtocols.size(); index++) {
			ProtocolSet protocol = oldProtocols.get(index);
			ProtocolSet newProtocol = AppUtils.findProtocol(protocol.protocolId, newProtocols);
			if (newProtocol == null && protocol.downloaded) {
				protocol.notifyDiscontinued(false);
				protocol.discontinued = true;
				newProtocols.add(protocol);
			}
		}
		
		// New lists replace the old ones rather than being cleared. first and second of each pair
		// go to matching indices.
		this.categories = new ArrayList<>();
		this.categoriesLong = new ArrayList<>();

		for (Pair<String, String> section : categoriesSections) {
			this.categories.add(section.first);
			this.categoriesLong.add(section.second);
		}
		
		this.setProtocolList(newProtocols);
		this.saveState();
		
	}


	/**
	 * The root singleton method.
	 *
	 * @return the root
	 */
	public static DataManager getInstance() {
		// initialize must run before any call here.
		if (root == null) {
			throw new IllegalStateException("No root set for DataManager");
		} else { 
			return root;
		}
	}
	
	/**
	 * The root initializer.
	 *
	 * @param context AppContext reference (which should be the app context)
	 * @return Value of root
	 */
	public static DataManager initialize(AppContext context) {
		// Each call replaces the singleton.
		root = new DataManager(context);
		return root;
	}
	
	/**
	 * Read the local state from our internal storage.
	 */
	private void loadState() {
		PListParser parser = new PListParser(null);
		boolean reset = false;
		
		if (!parser.parseAtomicFile(new AtomicFile(AppUtils.getStorageFile("state.plist", StorageLocation.Internal)))) {
			AppUtils.logError("State is corrupted. Resetting app data.");
			reset = true;
		}
		
		// On a parse failure the in-memory state is written over the file and read back. A second
		// failure is fatal and stops loading.
		if (reset) {
			root.saveState();
			AtomicFile atomicStore = new AtomicFile(AppUtils.getStorageFile("state.plist", StorageLocation.Internal));
			parser = new PListParser(null);
			
			if (!parser.parseAtomicFile(atomicStore)) {
				AppUtils.reportFatalError("Unable to reset app state. Please reinstall app.");
				return;
			}
		}
		@SuppressWarnings("unchecked")
		HashMap<String, Object> data = ((HashMap<String, Object>)parser.root);
		this.protocolList = AppUtils.parseProtocols(parser);

		if (data.get("categories") != null) {
			this.categories = (ArrayList<String>)data.get("categories");
		}
		if (data.get("categoriesLong") != null) {
			this.categoriesLong = (ArrayList<String>)data.get("categoriesLong");
		}		

		// Missing flags default to false.
		this.reportedOS = (data.get("reportedOS") != null) ? (Boolean)data.get("reportedOS") : false;
		this.useExternalPDFActivity = (data.get("useExternalPDFActivity") != null) ? (Boolean)data.get("useExternalPDFActivity") : false;

		if (data.get("ignoredMessages") != null) {
			this.ignoredMessages = (ArrayList<String>)data.get("ignoredMessages");
		}
		if (data.get("messages") != null) {
			this.messages = (ArrayList<HashMap<String, Object>>)data.get("messages");
		}
		if (data.get("TOSVersion") != null) {
			this.tosVersion = (String)data.get("TOSVersion");
		}
		if (data.get("TOS") != null) {
			this.tosText = (String)data.get("TOS");
		}
		if (data.get("acceptedTOSVersion") != null) {
			this.acceptedTOSVersion = (String)data.get("acceptedTOSVersion");
		}

		if (data.get("appVersionCode") != null) {
			this.appVersionCode = (Integer)data.get("appVersionCode");
		} //Read before the version migration below.
		if (data.get("minGlobalAndroidVersionCode") != null) {
			this.minGlobalAndroidVersionCode = (Integer)data.get("minGlobalAndroidVersionCode");
		}


		// saveState always writes "chosen", -1 when nothing was selected.
		int chosen = (Integer)data.get("chosen");
		
		// If the target id's protocol is missing or the chosen one fails to load, the selection is
		// cleared.
		if (AppUtils.hasTargetId() && AppUtils.getTargetId() != chosen && chosen != -1) {
			ProtocolSet currentProtocol = AppUtils.getProtocolById(chosen);
			ProtocolSet targetProtocol = AppUtils.getProtocolById(AppUtils.getTargetId());
			if (targetProtocol == null || !currentProtocol.ensureLoaded()) {
				chosen = -1;
			} else {
				currentProtocol.protocolId = AppUtils.getTargetId();
				chosen = currentProtocol.protocolId;
				currentProtocol.loadStorage();
				currentProtocol.unload();
				DataManager.root.protocolList.remove(currentProtocol);
				DataManager.root.protocolList.set(DataManager.root.protocolList.indexOf(targetProtocol), currentProtocol);
				this.saveState();
			}
		}

		// Presence of the older "appVersion" key sets the code to 20 so the acceptance reset below
		// runs. Only 10000–10301 had downloads in legacy external storage. Other versions outside
		// the listed ones skip the restricted-hash move.
		if (data.get("appVersion") != null) {
			this.appVersionCode = 20;
			int oldVersion = (Integer)data.get("appVersion");
			boolean migrateRestricted = true;
			switch (oldVersion) {
			case 10000:
			case 10100:
			case 10300:
			case 10301:
				for (ProtocolSet protocol : getProtocolList()) {
					if (protocol.downloaded) {
						protocol.storageLocation = StorageLocation.LegacyExternal;
					}
				} 
				break;
			case 10400:
			case 10500:
			case 10600:
				break;
			default:
				migrateRestricted = false;
				break;
			}
			
			// The global restricted hash moves into the chosen protocol's own store.
			if (migrateRestricted && chosen > -1) {
				ProtocolSet targetProtocol = AppUtils.findProtocol(chosen, DataManager.root.protocolList);
				if (data.get("restrictedMD5") != null && targetProtocol != null  && targetProtocol.ensureLoaded()) {
						targetProtocol.store.restrictedMD5 = (String)data.get("restrictedMD5"); 
						targetProtocol.loadStorage();
						targetProtocol.unload();
				}
			}
		}

		boolean versionChanged = this.appVersionCode != AppUtils.getPackageInfo().versionCode;
		if (versionChanged) {
			// Upgrading from codes 20–25 clears the accepted version.
			switch (this.appVersionCode) {

			case 20:
				this.acceptedTOSVersion = "0001-01-01";
			case 22:
			case 23:
			case 24:
			case 25:
				this.acceptedTOSVersion = "0001-01-01";
				break;
			}
			// The stored code is brought up to date so this runs once per upgrade.
			this.appVersionCode = AppUtils.getPackageInfo().versionCode;
			this.saveState();
		}


		if (chosen > -1) {
			ProtocolSet targetProtocol = AppUtils.findProtocol(chosen, DataManager.root.protocolList);
			// Saved before selection so the migrated chosen id is persisted even if loading fails.
			this.saveState();
			if (targetProtocol != null && targetProtocol.ensureLoaded()) {
				targetProtocol.showAlerts();
				this.selectProtocol(targetProtocol, false);
				this.saveState();
			}
		}

		this.showMessages();
	}
	
	/**
	 * Select and display the specified protocol
	 * 
	 * @param protocol Protocol object to select
	 * @param isUpdate Is this an update, or simply a switch within the app?
	 */
	void selectProtocol(ProtocolSet protocol, boolean isUpdate) {
		// The views are updated even for null, which clears them. protocolView, favoritesView and
		// observer must already be set.
		this.protocolView.setProtocolSet(protocol);
		this.favoritesView.setProtocolSet(protocol);
		this.observer.onProtocolSelected(protocol);
		
		if (protocol == null) { return; }
		
		this.protocolView.setGroup(protocol.data.mainGroup);

		if (protocol.discontinued) {
			protocol.notifyDiscontinued(false);
		}

		if (protocol.updateAvailable && !isUpdate) {
			protocol.notifyUpdateAvailable(false);
		}
		
		if (protocol.isOutdated()) {
			protocol.notifyOutdated(false);
		}
	}
	
	/**
	 * Initialize the entry point
	 */
	void startUp() {
		AppUtils.logCallerLocation();
		
		boolean fileExists = false;
		if (AppUtils.fileExists("state.plist", StorageLocation.Internal)) {
			fileExists = true;
		}
			
		if (fileExists) {
			// In debug mode exceptions from loadState propagate. Otherwise the file is overwritten
			// with the in-memory state and a fatal error is reported.
			if (AppUtils.getOriginalDebugMode() == AppUtils.getDebugModeDebug()) {
				loadState();
			} else {
				try {
					loadState();
				} catch (Exception e) {
					root.saveState();
					AppUtils.logException(e);
					AppUtils.reportFatalError("State is corrupted. Resetting app data. Please re-launch.");
				}
			}
		}

		AppUtils.setDebugMode(AppUtils.getOriginalDebugMode());
	}
	
}
