/*
 * Runs one first start from the host's side and prints each screen reached, followed by the URL
 * MainWeb loads. The order is the one FirstRunTest checks: splash, notice dialog,
 * PermissionActivity, MainWeb. Here the splash waits out its own configured duration before the
 * notice appears, and every requested permission is granted. Nothing is asserted.
 */
package net.valdemex.s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import net.valdemex.s.browser.MainWeb;

/** The README's start command: the host's part of a first start, printing each screen and MainWeb's URL. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        System.out.println("screen: " + splash.getClass().getName());
        // Idles the main looper for the number of seconds in the Duration string resource, after
        // which the notice dialog has been shown.
        ShadowLooper.idleMainLooper(Integer.parseInt(app.getString(R.string.Duration)), TimeUnit.SECONDS);
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        System.out.println("screen: notice dialog");
        notice.getActionButton(DialogAction.POSITIVE).performClick();

        // The notice's positive button made the splash start PermissionActivity for result; its
        // intent is reused to build that screen.
        Intent permissionIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, permissionIntent).setup().get();
        System.out.println("screen: " + permission.getClass().getName());
        String[] asked = shadowOf(permission).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        permission.onRequestPermissionsResult(shadowOf(permission).getLastRequestedPermission().requestCode,
                asked, new int[asked.length]);
        // Passing PermissionActivity's result back is what makes the splash start MainWeb.
        shadowOf(splash).receiveResult(permissionIntent, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());

        Intent mainIntent = shadowOf(splash).getNextStartedActivity();
        System.out.println("screen: " + mainIntent.getComponent().getClassName());
        MainWeb main = Robolectric.buildActivity(MainWeb.class, mainIntent).create().get();
        System.out.println("MainWeb loads: " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
