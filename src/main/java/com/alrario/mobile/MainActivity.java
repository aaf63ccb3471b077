package com.alrario.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/** Muestra la web de Alrario y lleva el flujo de permisos del primer uso. */
public class MainActivity extends Activity implements AlrarioPermissionCoordinator.Listener {
    private WebView webView;
    private AlrarioPermissionCoordinator permissionCoordinator;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // The page runs on JavaScript, and permission outcomes reach it as JavaScript events.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        AlrarioMessagingService.ensureServiceChannel(this);
        openPath(getIntent());
        permissionCoordinator = new AlrarioPermissionCoordinator(this, BuildConfig.ROLE_NAME, BuildConfig.FCM_CONFIGURED, this);
        permissionCoordinator.maybeShowFirstRunOnboarding();
    }

    /** A push tap on a running activity arrives here (singleTop). */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openPath(intent);
    }

    /** Loads the push's "alrario_path", or the start page when there is none. */
    private void openPath(Intent intent) {
        String path = intent.getStringExtra("alrario_path");
        webView.loadUrl(BuildConfig.BASE_URL + (path == null || path.isEmpty() ? BuildConfig.START_PATH : path));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!permissionCoordinator.onRequestPermissionsResult(requestCode)) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override public void onLocationResolved(boolean granted) { dispatchPermission("location", granted); }

    @Override public void onNotificationResolved(boolean granted) { dispatchPermission("notifications", granted); }

    /** Tells the page as a window event "alrario-permission" with detail {permission, granted}. */
    private void dispatchPermission(String permission, boolean granted) {
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('alrario-permission',{detail:{permission:'"
            + permission + "',granted:" + granted + "}}));", null);
    }
}
