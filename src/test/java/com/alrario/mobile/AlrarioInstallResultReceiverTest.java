/*
 * Checks how AlrarioInstallResultReceiver reacts to the status broadcast of a package install
 * session, under Robolectric. Each test starts from a pending install recorded in the
 * "alrario_self_update" preferences plus a real temporary APK file. It then delivers one broadcast
 * and inspects the file, the preference keys, the latest toast and any started activity. A
 * pending-user-action status must keep everything and open the confirmation screen. Success and
 * failure must both delete the file and the pending keys; they differ in what they record and in
 * whether MainActivity is brought back.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlrarioInstallResultReceiverTest {
    /**
     * The keys that make up a pending install. assertPendingCleared requires every one to be gone,
     * and pendingInstall writes all of them except "immediate".
     */
    private static final String[] PENDING_KEYS = {"download_id", "download_file", "artifact_json", "immediate", "installing_version", "installing_since"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("alrario_self_update", Application.MODE_PRIVATE);
    private File apk;

    /**
     * Runs before each test. "immediate" is removed right after being written, so the default case
     * is a non-immediate install. "deferred_version" is set to 900600, the same version the
     * broadcast reports, so the success path can be seen dropping it.
     */
    @Before public void pendingInstall() throws IOException {
        apk = File.createTempFile("update", ".apk");
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : PENDING_KEYS) editor.putString(key, "x");
        editor.remove("immediate").putLong("deferred_version", 900600L).apply();
    }

    /** Sends the status broadcast as PackageInstaller does; a null status leaves the extra out. */
    private void deliver(Integer status, String message, Intent confirm) {
        Intent intent = new Intent(app, AlrarioInstallResultReceiver.class)
            .putExtra("update_version_code", 900600L)
            .putExtra("update_file", apk.getPath())
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
            .putExtra(Intent.EXTRA_INTENT, confirm);
        // The status is only put when given, so deliver(null, ...) sends a broadcast with no
        // status extra at all.
        if (status != null) intent.putExtra(PackageInstaller.EXTRA_STATUS, status);
        app.sendBroadcast(intent);
        // The broadcast is handled on the main looper. Idling it runs the receiver before the
        // assertions look at its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertPendingCleared() {
        assertFalse(apk.exists());
        for (String key : PENDING_KEYS) assertFalse(key, prefs.contains(key));
    }

    /**
     * True only for a started MainActivity carrying FLAG_ACTIVITY_CLEAR_TASK.
     * getNextStartedActivity also takes the entry off the recorded list, so a later call sees the
     * next started activity.
     */
    private boolean relaunched() {
        Intent started = shadowOf(app).getNextStartedActivity();
        return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName())
            && (started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
    }

    @Test public void pendingUserActionStartsTheConfirmationAndKeepsPendingKeys() {
        deliver(PackageInstaller.STATUS_PENDING_USER_ACTION, null, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // The confirmation is started from a receiver's context rather than an activity, which
        // needs FLAG_ACTIVITY_NEW_TASK; the test checks that flag was added.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The user has not answered yet, so the APK and the pending keys must survive for the
        // install to go on.
        assertTrue(apk.exists());
        assertTrue(prefs.contains("download_id"));
    }

    @Test public void successClearsRecordsDropsOlderDeferralAndRelaunches() throws IOException {
        deliver(PackageInstaller.STATUS_SUCCESS, null, null);
        assertPendingCleared();
        assertEquals(900600L, prefs.getLong("last_installed_version", 0L));
        assertFalse(prefs.contains("deferred_version"));
        assertEquals("MOTOYAA actualizada correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(relaunched());
        // A deferral newer than the installed version stays.
        prefs.edit().putLong("deferred_version", 900700L).apply();
        // The first delivery deleted the APK, so a new temp file gives the second delivery a file
        // to remove. The stored deferral, 900700, is newer than the reported 900600, so it must be
        // kept.
        apk = File.createTempFile("update", ".apk");
        deliver(PackageInstaller.STATUS_SUCCESS, null, null);
        assertEquals(900700L, prefs.getLong("deferred_version", 0L));
    }

    @Test public void failureClearsReportsAndRelaunchesOnlyWhenImmediate() throws IOException {
        // In a conflict failure, the message "conflicto" is appended after a colon in the toast.
        // Nothing is recorded as installed, and unlike success, the deferral of 900600 is left
        // alone.
        deliver(PackageInstaller.STATUS_FAILURE_CONFLICT, "conflicto", null);
        assertPendingCleared();
        assertFalse(prefs.contains("last_installed_version"));
        assertEquals(900600L, prefs.getLong("deferred_version", 0L));
        assertEquals("No se pudo instalar la actualización: conflicto", ShadowToast.getTextOfLatestToast());
        // Without "immediate", no activity is started after a failure.
        assertNull(shadowOf(app).getNextStartedActivity());
        // No status at all takes the same failure path; "immediate" brings the app back.
        prefs.edit().putBoolean("immediate", true).apply();
        apk = File.createTempFile("update", ".apk");
        // With neither a status nor a message, the toast ends without the colon suffix.
        deliver(null, null, null);
        assertPendingCleared();
        assertEquals("No se pudo instalar la actualización", ShadowToast.getTextOfLatestToast());
        assertTrue(relaunched());
    }
}
