/*
 * Handles the status broadcast from a self-update install session. A status that needs
 * confirmation opens the system prompt. Success records the installed version and restarts the
 * app. Any other status reports the failure. Both final outcomes go through clearPending, which
 * deletes the downloaded file and wipes the in-progress keys from the shared "alrario_self_update"
 * preferences.
 */
package com.alrario.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import java.io.File;

/** Recibe el resultado de PackageInstaller. */
public class AlrarioInstallResultReceiver extends BroadcastReceiver {
    private static final String PREFS = "alrario_self_update";

    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read before clearPending runs, because clearPending removes this key and the failure
        // branch needs it to decide whether to relaunch.
        boolean immediate = prefs.getBoolean("immediate", false);
        long targetVersion = intent.getLongExtra("update_version_code", 0L);
        // A broadcast without a status is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The install has not finished yet, so nothing is cleared here.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver context has no task of its own, so the prompt needs NEW_TASK to
                // start.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            clearPending(context, intent, true, targetVersion);
            Toast.makeText(context, "MOTOYAA actualizada correctamente", Toast.LENGTH_LONG).show();
            relaunchUpdatedApp(context);
            return;
        }
        clearPending(context, intent, false, targetVersion);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Toast.makeText(context, "No se pudo instalar la actualización" + (message == null ? "" : ": " + message), Toast.LENGTH_LONG).show();
        if (immediate) relaunchUpdatedApp(context);
    }

    private static void relaunchUpdatedApp(Context context) {
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                // CLEAR_TASK with NEW_TASK discards the existing task so the app starts fresh; any
                // launch failure is ignored.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(launch);
            }
        } catch (Exception ignored) {}
    }

    private static void clearPending(Context context, Intent intent, boolean installed, long targetVersion) {
        String path = intent.getStringExtra("update_file");
        if (path != null) {
            try { new File(path).delete(); } catch (Exception ignored) {}
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit()
            .remove("download_id").remove("download_file")
            .remove("artifact_json").remove("immediate")
            .remove("installing_version").remove("installing_since");
        // A missing version extra reads as 0 and records nothing. A deferral is dropped once the
        // install reaches it: deferred 900560 with installed 900570 clears it, while deferred
        // 900600 keeps it.
        if (installed && targetVersion > 0L) {
            editor.putLong("last_installed_version", targetVersion);
            if (prefs.getLong("deferred_version", 0L) <= targetVersion) editor.remove("deferred_version").remove("deferred_until");
        }
        editor.apply();
    }
}
