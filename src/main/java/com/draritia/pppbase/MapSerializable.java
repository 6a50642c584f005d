package com.draritia.pppbase;

/**
 * An object that PListWriter writes as the plist value returned by toMap().
 */
public interface MapSerializable {
    Object toMap();
}
