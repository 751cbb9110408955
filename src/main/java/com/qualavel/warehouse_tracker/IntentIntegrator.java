package com.qualavel.warehouse_tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.List;

/**
 * Finds the barcode scanner app that the screens hand their SCAN intents to, and offers to
 * install it when it is missing.
 */
public class IntentIntegrator {
    static final String SCANNER_PACKAGE = "com.google.zxing.client.android";
    private final Activity activity;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    /**
     * The scanner app's package when it is installed and answers the intent, else null.
     */
    public String findTargetAppPackage(Intent intent) {
        List<ResolveInfo> answering = activity.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : answering) {
            if (SCANNER_PACKAGE.equals(info.activityInfo.packageName)) {
                return SCANNER_PACKAGE;
            }
        }
        return null;
    }

    /**
     * Asks whether to install the scanner app; yes opens its page in the app store.
     */
    public AlertDialog showDownloadDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Scanner app missing");
        dialog.setMessage("Scanning needs the barcode scanner app. Install it now?");
        dialog.setPositiveButton("Install", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SCANNER_PACKAGE));
                try {
                    activity.startActivity(store);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "No app store found", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.setNegativeButton("Cancel", null);
        return dialog.show();
    }
}
