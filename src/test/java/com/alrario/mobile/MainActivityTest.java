/*
 * Drives MainActivity through Robolectric launches to check the start page, the notification
 * channels it creates, the first-run permission dialog, and the order of the permission requests
 * handled by AlrarioPermissionCoordinator. Progress lives in the "alrario_native" preferences:
 * PREF_ONBOARDING_SEEN records that the dialog was answered, and PREF_ONBOARDING_CONFIGURED
 * records that the flow finished. The tests read both flags after clicks, answered requests and
 * relaunches. Permission outcomes are checked on the page side through the JavaScript that
 * dispatchPermission evaluates in the WebView.
 */
package com.alrario.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both location permissions are asked in one request. The tests grant a single entry (fine at
     * 356, coarse at 365), and in both cases the coordinator treats location as already held.
     */
    private static final String[] LOCATION = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    private static final String[] NOTIFICATIONS = {"android.permission.POST_NOTIFICATIONS"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("alrario_native", Application.MODE_PRIVATE);

    /** Starts MainActivity as the launcher does, or with the given intent. */
    private ActivityController<MainActivity> launch(Intent intent) {
        // Null means the package's launcher intent, which carries no "alrario_path", so the start
        // page loads.
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView webView(MainActivity activity) {
        // MainActivity passes its WebView straight to setContentView, so it is the first child of
        // the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the click posted before the test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the pending permission request as Android does once the user has answered. */
    private static void answerPermissionRequest(MainActivity activity) {
        // Returning a result for the started permission request makes the activity's
        // onRequestPermissionsResult run with the recorded code. The coordinator is given only
        // that code, so the grant state it acts on is whatever the application holds at that
        // moment.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    @Test public void launchShowsStartPageChannelsAndRoleDialog() {
        MainActivity activity = launch(null).get();
        assertEquals(BuildConfig.BASE_URL + BuildConfig.START_PATH, shadowOf(webView(activity)).getLastLoadedUrl());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(AlrarioMessagingService.CHANNEL_SERVICES).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(AlrarioMessagingService.CHANNEL_MESSAGES).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(AlrarioMessagingService.CHANNEL_COMMUNICATIONS).getImportance());
        ShadowAlertDialog dialog = shadowOf(latestDialog());
        assertEquals("Configura los permisos de MOTO YA", dialog.getTitle().toString());
        // ROLE_NAME "Cliente" gets the client text, not the Rider one.
        assertTrue(dialog.getMessage().toString().startsWith("Para aprovechar MOTO YA desde el primer uso"));
    }

    @Test public void configureAsksLocationThenNotificationsAndEndsConfiguredWhenDenied() {
        MainActivity activity = launch(null).get();
        // The positive button marks the dialog seen at once, before any answer arrives, and asks
        // for location first with request code 2101.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(AlrarioPermissionCoordinator.PREF_ONBOARDING_SEEN, false));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2101, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // A code not its own goes past the coordinator: the flow stays where it was.
        activity.onRequestPermissionsResult(7, LOCATION, new int[]{-1, -1});
        assertEquals(2101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(webView(activity)).getLastEvaluatedJavascript());
        // A location denial still moves on to notifications.
        answerPermissionRequest(activity);
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2102, request.requestCode);
        assertArrayEquals(NOTIFICATIONS, request.requestedPermissions);
        assertFalse(prefs.getBoolean(AlrarioPermissionCoordinator.PREF_ONBOARDING_CONFIGURED, false));
        answerPermissionRequest(activity);
        // The flow is marked configured once the last request is answered, even though both
        // permissions were denied.
        assertTrue(prefs.getBoolean(AlrarioPermissionCoordinator.PREF_ONBOARDING_CONFIGURED, false));
    }

    @Test public void laterOrBackOnlyMarksSeenAndTheDialogNeverReturns() {
        MainActivity activity = launch(null).get();
        // The negative button marks the dialog seen but not configured. The relaunch that follows
        // shows no second dialog, so the count stays at 1.
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean(AlrarioPermissionCoordinator.PREF_ONBOARDING_CONFIGURED, false));
        launch(null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Clearing the preferences lets the dialog show again. Back then counts the same as the
        // negative button, and the next launch shows nothing, so the total is 2.
        prefs.edit().clear().apply();
        launch(null);
        latestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        launch(null);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(prefs.getBoolean(AlrarioPermissionCoordinator.PREF_ONBOARDING_SEEN, false));
        assertFalse(prefs.getBoolean(AlrarioPermissionCoordinator.PREF_ONBOARDING_CONFIGURED, false));
        // The first activity never made a permission request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void bothPermissionsHeldShowNoDialogAndMarkConfigured() {
        // With both held, the coordinator skips the dialog and sets both flags itself.
        shadowOf(app).grantPermissions(LOCATION[1], NOTIFICATIONS[0]);
        launch(null);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(prefs.getBoolean(AlrarioPermissionCoordinator.PREF_ONBOARDING_SEEN, false));
        assertTrue(prefs.getBoolean(AlrarioPermissionCoordinator.PREF_ONBOARDING_CONFIGURED, false));
    }

    @Test public void permissionOutcomeReachesThePage() {
        // Location already held: "Configurar" goes straight to notifications.
        shadowOf(app).grantPermissions(LOCATION[0]);
        MainActivity activity = launch(null).get();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2102, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting before answering makes the coordinator resolve notifications as granted.
        // onNotificationResolved(true) then reaches the page as the event detail.
        shadowOf(app).grantPermissions(NOTIFICATIONS);
        answerPermissionRequest(activity);
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript().contains("{permission:'notifications',granted:true}"));
    }

    @Test public void pushPathOpensOnColdStartAndInARunningActivity() {
        // A cold start reads the path through getIntent; a running activity gets it through
        // onNewIntent.
        Intent push = new Intent(app, MainActivity.class).putExtra("alrario_path", "/rides/42");
        assertEquals(BuildConfig.BASE_URL + "/rides/42", shadowOf(webView(launch(push).get())).getLastLoadedUrl());
        ActivityController<MainActivity> running = launch(null);
        running.newIntent(new Intent(app, MainActivity.class).putExtra("alrario_path", "/chat/7"));
        assertEquals(BuildConfig.BASE_URL + "/chat/7", shadowOf(webView(running.get())).getLastLoadedUrl());
    }
}
