package com.draritia.pppbase;

import com.draritia.paramedicprotocolprovider.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list of child uids, each of which may name a group or a protocol.
 */
class Group {
    boolean main;
    String title, icon;
    ArrayList<Integer> uids;
    int uid;
    /**
     * Default colour, read when the object is built. A "textColor" entry in the map replaces it.
     */
    int textColor = AppUtils.getColor(R.color.chapter_text);
    boolean restricted;



    /**
     * Used for groups built in code, such as search results.
     */
    Group(String title, int uid, ArrayList<Integer> uids) {
        this.title = title;
        this.uid = uid;
        this.uids = uids;
    }

    /**
     * Built from a parsed map. A missing "UID" leaves uid at 0, and the problem is only logged.
     */
    Group(HashMap<String, Object> ZGroup) {
        title = (String) ZGroup.get("long");
        icon = (String) ZGroup.get("icon");
        this.uids = (ArrayList<Integer>) ZGroup.get("list");
        if (ZGroup.get("UID") != null) {
            this.uid = (Integer) (ZGroup.get("UID"));
        } else {
            AppUtils.logError("Group without UID: " + title);
        }
        if (ZGroup.get("isMain") != null)
            this.main = (Boolean) ZGroup.get("isMain");
        if (ZGroup.get("restricted") != null)
            this.restricted = (Boolean) ZGroup.get("restricted");
        if (ZGroup.get("textColor") != null) {
            this.textColor = (Integer) ZGroup.get("textColor");        }
    }

}
