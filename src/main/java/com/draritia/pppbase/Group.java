/*
 * A node in a protocol set's tree that holds a title, icon, text colour, restricted flag and an
 * ordered list of child uids, each naming a group or a protocol. It is built either from a parsed
 * map or directly, as search results are.
 */
package com.draritia.pppbase;

import com.draritia.paramedicprotocolprovider.R;

import java.util.ArrayList;
import java.util.HashMap;

class Group {
    boolean main;
    String title, icon;
    ArrayList<Integer> uids;
    int uid;
    /**
     * Defaults to the chapter_text colour and is replaced when the map supplies "textColor".
     */
    int textColor = AppUtils.getColor(R.color.chapter_text);
    boolean restricted;



    /**
     * Used for synthetic groups; main and restricted stay false and icon stays null.
     */
    Group(String title, int uid, ArrayList<Integer> uids) {
        this.title = title;
        this.uid = uid;
        this.uids = uids;
    }

    Group(HashMap<String, Object> groupData) {
        title = (String) groupData.get("long");
        icon = (String) groupData.get("icon");
        this.uids = (ArrayList<Integer>) groupData.get("list");
        // Without "UID" the uid stays 0 and an error is logged.
        if (groupData.get("UID") != null) {
            this.uid = (Integer) (groupData.get("UID"));
        } else {
            AppUtils.logError("Group without UID: " + title);
        }
        if (groupData.get("isMain") != null)
            this.main = (Boolean) groupData.get("isMain");
        if (groupData.get("restricted") != null)
            this.restricted = (Boolean) groupData.get("restricted");
        if (groupData.get("textColor") != null) {
            this.textColor = (Integer) groupData.get("textColor");        }
    }

}
