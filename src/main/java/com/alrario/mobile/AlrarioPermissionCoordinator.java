/*
 * Runs a one-time permission onboarding. A dialog explains why location and notifications are
 * needed, and on confirmation the code asks for location and then for notifications in turn. The
 * activity must forward its permission results to onRequestPermissionsResult, which reports each
 * outcome to the listener and moves the chain on until finishOnboarding. dialogVisible and
 * onboardingRunning stop a second dialog from opening mid-flow. The "alrario_native" preferences
 * remember that the dialog was seen and that setup finished, so later calls return early.
 */
package com.alrario.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

final class AlrarioPermissionCoordinator {
    interface Listener { void onLocationResolved(boolean granted); void onNotificationResolved(boolean granted); }
    static final String PREF_LOCATION_REQUESTED = "location_permission_requested_once";
    static final String PREF_NOTIFICATION_REQUESTED = "notification_permission_requested_once";
    /**
     * Set however the dialog is answered or dismissed, or when both permissions are already held;
     * once true, the dialog is not shown again.
     */
    static final String PREF_ONBOARDING_SEEN = "permission_onboarding_seen_v1";
    /**
     * Set only when the request chain completes or nothing was missing, which tells a finished
     * setup apart from a postponed one.
     */
    static final String PREF_ONBOARDING_CONFIGURED = "permission_onboarding_configured_v1";
    static final int REQUEST_ONBOARDING_LOCATION = 2101;
    static final int REQUEST_ONBOARDING_NOTIFICATIONS = 2102;

    private final Activity activity;
    private final SharedPreferences prefs;
    private final boolean fcmConfigured;
    private final boolean riderRole;
    private final Listener listener;
    private boolean dialogVisible = false;
    private boolean onboardingRunning = false;

    AlrarioPermissionCoordinator(Activity activity, String role, boolean fcmConfigured, Listener listener) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("alrario_native", Activity.MODE_PRIVATE);
        this.fcmConfigured = fcmConfigured;
        // Only picks the dialog wording; any role other than "Rider" (compared case-insensitively)
        // gets the client text.
        this.riderRole = "Rider".equalsIgnoreCase(role);
        this.listener = listener;
    }

    void maybeShowFirstRunOnboarding() {
        if (activity.isFinishing() || dialogVisible || onboardingRunning) return;
        if (prefs.getBoolean(PREF_ONBOARDING_SEEN, false)) return;
        boolean locationReady = hasLocation();
        boolean notificationsReady = hasNotifications();
        // There is nothing to ask, so the onboarding is marked seen and configured without showing
        // anything.
        if (locationReady && notificationsReady) {
            prefs.edit().putBoolean(PREF_ONBOARDING_SEEN, true).putBoolean(PREF_ONBOARDING_CONFIGURED, true).apply();
            return;
        }

        dialogVisible = true;
        String message = riderRole
            ? "Para trabajar correctamente, MOTO YA Rider necesita:\n\n• Ubicación: mostrarte en el mapa, calcular cercanía y acompañar servicios activos.\n• Notificaciones: avisarte de solicitudes, mensajes y cambios importantes.\n\nAndroid te permitirá decidir ubicación aproximada o precisa. No pedimos cámara, micrófono ni acceso general a tus archivos."
            : "Para aprovechar MOTO YA desde el primer uso, configura:\n\n• Ubicación: usar tu posición en recojo/destino y funciones de seguridad del servicio.\n• Notificaciones: avisarte de Rider asignado, mensajes y cambios importantes.\n\nPuedes continuar usando direcciones manuales. No pedimos cámara, micrófono ni acceso general a tus archivos.";

        new AlertDialog.Builder(activity)
            .setTitle("Configura los permisos de MOTO YA")
            .setMessage(message)
            .setNegativeButton("Más tarde", (dialog, which) -> {
                // Postponing still marks the dialog as seen but leaves configured false.
                prefs.edit().putBoolean(PREF_ONBOARDING_SEEN, true).apply();
                dialogVisible = false;
            })
            .setPositiveButton("Configurar", (dialog, which) -> {
                prefs.edit().putBoolean(PREF_ONBOARDING_SEEN, true).apply();
                dialogVisible = false;
                onboardingRunning = true;
                requestNextPermission(true);
            })
            .setOnCancelListener(dialog -> {
                prefs.edit().putBoolean(PREF_ONBOARDING_SEEN, true).apply();
                dialogVisible = false;
            })
            .show();
    }

    /**
     * Returns false for request codes it does not own, so the activity can handle them itself.
     * Outcomes come from the current permission state, not from the result arrays.
     */
    boolean onRequestPermissionsResult(int requestCode) {
        if (requestCode == REQUEST_ONBOARDING_LOCATION) {
            boolean granted = hasLocation();
            if (listener != null) listener.onLocationResolved(granted);
            requestNextPermission(false);
            return true;
        }
        if (requestCode == REQUEST_ONBOARDING_NOTIFICATIONS) {
            boolean granted = hasNotifications();
            if (listener != null) listener.onNotificationResolved(granted);
            // Notifications are the last step, so the chain ends here whatever the answer.
            finishOnboarding();
            return true;
        }
        return false;
    }

    boolean hasLocation() {
        // Either grant is enough, so a user who allowed only approximate location counts as ready.
        return activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    boolean hasNotifications() {
        // Counts as granted when push is not configured, or before Android 13, where posting
        // notifications needs no runtime permission.
        if (!fcmConfigured || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each request's result re-enters through onRequestPermissionsResult, which continues the
     * chain; once location has been answered it is not asked again.
     */
    private void requestNextPermission(boolean askLocation) {
        if (askLocation && !hasLocation()) {
            prefs.edit().putBoolean(PREF_LOCATION_REQUESTED, true).apply();
            activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, REQUEST_ONBOARDING_LOCATION);
            return;
        }
        if (!hasNotifications()) {
            // The flags are written before the system prompt opens, so they are kept even if no
            // result comes back.
            prefs.edit().putBoolean(PREF_NOTIFICATION_REQUESTED, true).putBoolean("push_prompt_seen", true).apply();
            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQUEST_ONBOARDING_NOTIFICATIONS);
            return;
        }
        finishOnboarding();
    }

    private void finishOnboarding() {
        // Clears the running flag that blocks maybeShowFirstRunOnboarding; that method still
        // returns early afterward because the seen flag is already set.
        onboardingRunning = false;
        prefs.edit().putBoolean(PREF_ONBOARDING_CONFIGURED, true).apply();
    }
}
