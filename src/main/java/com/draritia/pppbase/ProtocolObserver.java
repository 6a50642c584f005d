package com.draritia.pppbase;

/**
 * Told by DataManager.selectProtocol when a protocol set is selected (null clears it).
 */
public interface ProtocolObserver {
    void onProtocolSelected(ProtocolSet protocol);
}
