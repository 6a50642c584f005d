package com.draritia.pppbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import licensing.LicensingService;

/**
 * Asks the licensing service whether this copy is licensed and reports a refusal to the listener:
 * 561 when not licensed, 291 when the check has to be retried. A licensed copy is not reported.
 */
public class LicenseChecker {

    static final int NOT_LICENSED = 561;
    static final int RETRY = 291;

    public interface StatusListener {
        void onStatus(int status);
    }

    private final Context context;
    private final StatusListener listener;
    /** Counts checks; a reply for an older check is dropped. */
    private int checkId;
    private boolean checking;
    private boolean stopped;

    /** The key is not used: the service answers in-process. */
    LicenseChecker(Context context, String publicKey, StatusListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void start() {
        stopped = false;
        checking = true;
        final int id = ++checkId;
        LicensingService.checkLicense(context.getPackageName(), new LicensingService.ResultListener() {
            @Override
            public void verifyLicense(int responseCode) {
                if (id != checkId) return;
                checking = false;
                if (responseCode != LicensingService.LICENSED) report(NOT_LICENSED);
            }
        });
    }

    /** No more reports until the next start. */
    void stop() {
        stopped = true;
        checking = false;
        checkId++;
    }

    /** Drops a check in flight and reports it as one to retry. */
    void cancel() {
        if (!checking) return;
        checking = false;
        checkId++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                report(RETRY);
            }
        });
    }

    private void report(int status) {
        if (!stopped) listener.onStatus(status);
    }
}
