/*
 * Callbacks a download task uses to report progress, cancellation, log lines and alerts, and to
 * hand back each finished download step so its owner can start the next one.
 */
package com.draritia.pppbase;

import java.io.ByteArrayOutputStream;

public interface UpdateListener {
    void setProgressMax(int maxValue);  // maxValue <= 0 : indeterminate size
    void updateProgress(Integer... progress);
    void onAborted();
    void logInfo(String message);
    void logError(String message);
    void logException(Exception e);
    void showAlertResource(int subjectResId, int messageResId, boolean sendLog, boolean showSource);
    void showAlertMessage(int subjectResId, String message, boolean sendLog, boolean showSource);
    void onDownloadStep(ByteArrayOutputStream tocData);
}
