package com.draritia.pppbase;

/**
 * A screen shown in one of the main screen's tabs. setTabTag hands it the tab's tag.
 */
public interface TabScreen {
    void setTabTag(String tag);
    boolean isReady();
    void dismiss();
}
