/*
 * Builds a protocol set's contents from one parsed top-level map: version numbers, the restricted
 * hash, file and icon entries, protocol and group maps keyed by uid, contacts, alerts and receipt
 * info. It also picks the main group from the parsed groups, and reports a fatal error when none
 * is flagged.
 */
package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

public class ProtocolData {
    int versionCode;
    String restrictedHash;
    HashMap<String, FileEntry> files;
    HashMap<String, FileEntry> icons;
    HashMap<Integer, Protocol> protocols;
    HashMap<Integer, Group> groups;
    Group mainGroup;
    ArrayList<ProtocolInfo> contacts;
    ArrayList<String> alerts;
    int osVersion;

    ArrayList<HashMap<String, Object>> receiptInfo;


    ProtocolData(HashMap<String, Object> proto) {
        if(proto.get("versionCodeAndroid") != null)
            versionCode = (Integer) proto.get("versionCodeAndroid");
        if(proto.get("OSAndroid") != null)
            osVersion = (Integer) proto.get("OSAndroid");

        if(proto.get("restrictedMD5") != null)
            restrictedHash = (String) proto.get("restrictedMD5");
        // files and icons fall back to empty maps when the builder returns null.
        files = AppUtils.buildPagesMap((HashMap<String, HashMap<String, Object>>) proto.get("files"));
        if(files == null){
            files = new HashMap<String,FileEntry>();
        }
        icons = AppUtils.buildPagesMap((HashMap<String, HashMap<String, Object>>) proto.get("icons"));
        if(icons == null){
            icons = new HashMap<String,FileEntry>();
        }
        protocols = AppUtils.buildProtocolMap((HashMap<String, HashMap<String, Object>>) proto.get("protocols"));
        groups = AppUtils.buildGroupMap((HashMap<String, HashMap<String, Object>>) proto.get("groups"));

        // When more than one group is flagged main, the last one in the map's iteration wins.
        for (Group g : groups.values())
            if (g.main)
                mainGroup = g;

        if(mainGroup == null)
            AppUtils.reportFatalError("null main group");

        contacts = AppUtils.buildSortableList((HashMap<String, HashMap<String, Object>>) proto.get("contacts"));
        // alerts and receiptInfo are cast directly from the map and stay null when their keys are
        // absent.
        alerts = (ArrayList<String>) proto.get("alerts");

        receiptInfo =  (ArrayList<HashMap<String, Object>>) proto.get("receiptAcknowledgementInfo");
    }
}
