/*
 * Prints, rather than asserts, what a launcher start of MainActivity shows: the URL last loaded
 * into its WebView and the title and message of the first-run dialog. It finds the WebView as the
 * first child of the content frame and reads the dialog through ShadowDialog, so it runs under
 * Robolectric like the tests.
 */
package com.alrario.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Not a test: the README's start example. Launches MainActivity as the launcher does and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Página: " + shadowOf(page).getLastLoadedUrl());
        // getLatestDialog returns null when the coordinator skips the dialog, as it does when both
        // permissions are already held.
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        System.out.println("Diálogo: " + dialog.getTitle() + "\n" + dialog.getMessage());
    }
}
