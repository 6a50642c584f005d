package com.draritia.pppbase;

import java.util.HashMap;

/**
 * One contact entry of a protocol set, ordered by name.
 */
class ProtocolInfo implements Comparable<ProtocolInfo> {
    String name;
    HashMap<String, Object> fields;

    ProtocolInfo(String name, HashMap<String, Object> fields) {
        this.name = name;
        this.fields = fields;
    }

    @Override
    public int compareTo(ProtocolInfo o) {
        return name.compareToIgnoreCase(o.name);
    }
}
