/*
 * Loads the user's favorites, notes, contact notes and an MD5 string from a file holding one
 * Java-serialized HashMap, and writes them back under the same four keys. The constructor reads
 * the map, then replaces anything missing with an empty default and drops favorites that no longer
 * match a group or protocol in the given data. save() rebuilds the map from the fields, so a file
 * written by save() is read back by the constructor.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Class CustomProperties.
 */
class CustomProperties {
	
	/** The contact notes. */
	HashMap<String, String> contactNotes;
	
	/** The notes. */
	HashMap<Integer, String> notes;
	
	/** The restricted md5. */
	String restrictedMD5;
	
	/** The favorites. */
	ArrayList<Integer> favorites;

	
	
	/**
	 * Instantiates a new custom properties.
	 *
	 * @param file the file
	 * @param data the data
	 */
	@SuppressLint("UseSparseArrays")
	CustomProperties(File file, ProtocolData data) {
		// A null stream is skipped by the check below, so every field stays null and is given a
		// default further down.
		try (FileInputStream inputStream = AppUtils.openInputStream(file)) {
			if (inputStream != null) { 
				ObjectInputStream objectIn = new ObjectInputStream(inputStream);
				// A map of the wrong shape throws here. The catch below only logs it, so the
				// object still ends up usable with defaults.
				HashMap<String, Object> readMap = (HashMap<String, Object>) objectIn.readObject();
				favorites = (ArrayList<Integer>)readMap.get("favorites");
				notes = (HashMap<Integer, String>)readMap.get("notes");
				contactNotes = (HashMap<String, String>)readMap.get("contactNotes");
				restrictedMD5 = (String)readMap.get("restrictedMD5entered");
				objectIn.close();
			}
		} catch (Exception e) { //Unreadable file, so the collections are filled with defaults below
			AppUtils.logError("Unable to load custom properties: " + e.getMessage());	
		} 
		if (favorites == null) {
			favorites = new ArrayList<>();
		} else { //We clean out any mention of deleted favorites
			// The loop walks backwards so that removing an entry does not shift entries not yet
			// checked. Because ii is an int, remove(ii) removes by index rather than looking for
			// an Integer value.
			for (int ii = favorites.size() - 1; ii >= 0; ii--)
				if (data.groups.get(favorites.get(ii)) == null && data.protocols.get(favorites.get(ii)) == null) {
					AppUtils.logVerbose("No group or protocol entry for favorite " + favorites.get(ii) + ". Removing."); 
					favorites.remove(ii);
				}
		}
		if (notes == null) {
			notes = new HashMap<>();
		}
		if (contactNotes == null) {
			contactNotes = new HashMap<>();
		}
		if (restrictedMD5 == null) {
			restrictedMD5 = "";
		}
	}
	
	
	/**
	 * Save.
	 *
	 * @param file the file
	 */
	void save(File file) {
		HashMap<String, Object> writeMap = new HashMap<>();
		writeMap.put("favorites", this.favorites);
		writeMap.put("notes", this.notes);
		writeMap.put("contactNotes", this.contactNotes);
		writeMap.put("restrictedMD5entered", this.restrictedMD5);
		try (FileOutputStream out = AppUtils.openOutputStream(file)) {
			ObjectOutputStream objectOut = new ObjectOutputStream(out);
			objectOut.writeObject(writeMap);
			objectOut.close();
		} catch (Exception e) {
			// A failure to save is reported as fatal, while a failure to load is only logged.
			AppUtils.reportFatalError("Unable to save custom properties: " + e.getMessage());
		}
	}
}
