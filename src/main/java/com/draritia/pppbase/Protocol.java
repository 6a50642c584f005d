/*
 * One protocol document parsed from a map, holding its display names, file name, uid, restricted
 * flag and text colour; ChapterFragment opens its file and searches its title and keywords.
 */
package com.draritia.pppbase;

import com.draritia.paramedicprotocolprovider.R;

import java.util.HashMap;

class Protocol {
    String title;
    String icon;
    String shortName;
    String file;
    int uid;
    String keywords;
    boolean restricted;
    int textColor = AppUtils.getColor(R.color.chapter_text);

    Protocol(HashMap<String, Object> o) {
        this.title = (String) o.get("long");
        this.icon = (String) o.get("icon");
        this.shortName = (String) o.get("short");
        this.file = (String) o.get("file");
        // keywords starts as an empty string and is not read from the map here.
        this.keywords = "";
        if (o.get("UID") != null) {
            this.uid = (Integer) o.get("UID");
        } else {
            // A missing "UID" leaves uid at 0 after the error is logged.
            AppUtils.logError("Protocol without UID: " + title);
        }
        if (o.get("restricted") != null)
            this.restricted = (Boolean) o.get("restricted");
        if (o.get("textColor") != null)
            this.textColor = (Integer) o.get("textColor");
    }
}
