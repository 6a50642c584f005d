package com.draritia.pppbase;

/**
 * A screen shown in one of the main screen's tabs. showMessage hands it the tab's tag.
 */
public interface PdfFragmentListener {
    void showMessage(String tag);
    boolean isReady();
    void dismiss();
}
