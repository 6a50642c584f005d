package com.draritia.pppbase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One file of a protocol set's table of contents, keyed by its file name.
 */
class FileEntry {
    String fileName;
    String url;
    String md5;
    int size;
    /** Per page, zero-based: the link maps with "rect", "targetUID", "targetUIDPage", "targetURI". */
    ArrayList<ArrayList<HashMap<String, Object>>> hyperlinks;

    FileEntry(String fileName, HashMap<String, Object> o) {
        this.fileName = fileName;
        this.url = (String) o.get("url");
        this.md5 = (String) o.get("md5");
        if (o.get("size") != null)
            this.size = (Integer) o.get("size");
        this.hyperlinks = (ArrayList<ArrayList<HashMap<String, Object>>>) o.get("hyperlinks");
    }
}
