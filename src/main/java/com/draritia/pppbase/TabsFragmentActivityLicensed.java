/*
 * Sets up the data layer and a license checker on creation, and turns every status the checker
 * reports into a non-cancelable dialog on whichever activity AppUtils marks as current. Status 291
 * offers retry, which restarts the same checker, or quit. Any other status offers purchase, which
 * opens the store page for this package and then exits, or quit. The checker lives in the static
 * DataManager.listener so that the retry button and onDestroy can reach it.
 */
package com.draritia.pppbase;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.draritia.paramedicprotocolprovider.R;

@SuppressLint("Registered")
public class TabsFragmentActivityLicensed extends AppContext {

    void showLicenseError(int reason) {
        AppUtils.logVerbose("reason = " + reason);

        // With no current activity there is nothing to attach the dialog to, so the process ends.
        if (AppUtils.getCurrentActivity() == null) {
            // XXX - This not ideal.
            System.exit(0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getCurrentActivity());
        if (reason == 291) {
            builder.setMessage(AppUtils.getFormattedString(R.string.retryLicenseMessage))
                    .setTitle(
                            AppUtils.getFormattedString(R.string.retryLicenseSubject)).setCancelable(false)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Runs the check again on the shared checker, and its next status
                            // comes back through showLicenseError.
                            DataManager.listener.start();
                            dialog.dismiss();
                        }
                    }).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // XXX - This not ideal.
                    System.exit(0);
                    dialog.dismiss();
                }
            });
        } else {
            builder.setMessage(AppUtils.getFormattedString(R.string.noLicenseMessage))
                    .setTitle(
                            AppUtils.getFormattedString(R.string.noLicenseSubject)).setCancelable(false)
                    .setPositiveButton("Purchase", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);

                            // XXX - This not ideal.
                            System.exit(0);

                            dialog.dismiss();
                        }
                    }).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // XXX - This not ideal.
                    System.exit(0);
                    dialog.dismiss();
                }
            });
        }
        // In debug mode on an emulator product, the method returns before creating the dialog, so
        // no dialog appears; on a device the dialog gains a Debug Allow button that only dismisses
        // it.
        if (AppUtils.getOriginalDebugMode() == AppUtils.getDebugModeDebug()) {
            if (Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.contains("sdk_google")) {
                // XXX - Auto-confirm on emulator.
                return;
            } else {
                builder.setNeutralButton("Debug Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }
        }
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before anything else here, since other screens bounce out when
        // DataManager.getInstance throws IllegalStateException.
        DataManager.initialize(this);

        AppUtils.logCallerLocation();

        DataManager.listener = new LicenseChecker(AppUtils.getAppContext(), null, new LicenseChecker.StatusListener() {

            @Override
            public void onStatus(int status) {
                // Each status is passed on without filtering.
                showLicenseError(status);
            }
        });
        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        AppUtils.logCallerLocation();
        // The static checker is stopped only if one was created.
        if (DataManager.listener != null) {
            DataManager.listener.stop();
        }
        super.onDestroy();

    }

}
