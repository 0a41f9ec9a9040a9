/*
 * Robolectric tests of the launch flow through SplashActivity: the notice dialog, the permission
 * screen, the retry and settings prompts after refusals, and the hand-off to MainWeb with the URL
 * it loads, including deep links. The three static helpers carry the flow between screens.
 * answerPermissions needs the splash to have a pending start-for-result, which it consumes. It
 * plays the PermissionActivity itself and returns that screen's result to the splash. loadedUrl
 * builds MainWeb from the intent the splash started and reads the WebView's last loaded URL, so
 * each test ends by checking the address the site is opened at.
 */
package net.valdemex.s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppUtil;
import net.valdemex.s.browser.MainWeb;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /** Answers the permission prompt of a started PermissionActivity and hands its result back to the splash. */
    static void answerPermissions(SplashActivity splash, boolean grant) {
        // Takes and consumes the splash's pending start-for-result, so each call answers the next
        // permission screen the splash opens.
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, request.intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(permission).getLastRequestedPermission();
        // One result per requested permission, all granted or all denied, in the array shape
        // onRequestPermissionsResult expects.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the application shadow makes later permission checks see the grant; on
        // refusal nothing is granted, so the checks still fail.
        if (grant) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        permission.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Hands PermissionActivity's result code and intent to the splash as its activity result,
        // which is what moves the splash on to the next step.
        shadowOf(splash).receiveResult(request.intent, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());
    }

    static SplashActivity startSplash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Runs anything the splash posts with a delay of up to 3 s, so its delayed steps have
        // happened before the caller looks for dialogs or started activities.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return splash;
    }

    static String loadedUrl(Intent mainIntent) {
        // Only create() runs, so the URL read here is the one MainWeb loads while being created.
        MainWeb main = Robolectric.buildActivity(MainWeb.class, mainIntent).create().get();
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void firstRunGoesThroughNoticeAndPermissionsToTheSite() {
        Application app = RuntimeEnvironment.getApplication();
        // The "app_" plus app number preference holds "ref=app", which the final assertion expects
        // to see appended to the site URL as the query "?ref=app".
        AppUtil.SetSharedPreferences(app, "app_" + app.getString(R.string.app_number), "ref=app");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        splash.findViewById(R.id.ivSplash).performClick();
        // The tap on the splash image shows no notice yet; it appears only after the main looper
        // is idled for 3 s.
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        notice.getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting the notice stores ExplicitFlag as "1".
        assertEquals("1", AppUtil.GetSharedPreferences(app, "ExplicitFlag"));

        answerPermissions(splash, true);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainWeb.class.getName(), main.getComponent().getClassName());
        assertEquals(AppUtil.getSiteUrl(app) + "?ref=app", loadedUrl(main));
    }

    @Test
    public void refusalsOfferRetryThenSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // With ExplicitFlag and first_dialog already set, the splash goes straight to the
        // permission screen, so answerPermissions can follow without waiting for the notice.
        AppUtil.SetSharedPreferences(app, "ExplicitFlag", "1");
        AppUtil.SetSharedPreferences(app, "first_dialog", "1");
        SplashActivity splash = startSplash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        answerPermissions(splash, false);
        MaterialDialog retry = (MaterialDialog) ShadowDialog.getLatestDialog();
        // After the first refusal the dialog offers a retry, and its negative button carries
        // permission_negative.
        assertEquals(app.getString(R.string.permission_negative), retry.getActionButton(DialogAction.NEGATIVE).getText().toString());
        retry.getActionButton(DialogAction.POSITIVE).performClick();

        // The retry started the permission screen again; a second refusal brings up the settings
        // dialog instead.
        answerPermissions(splash, false);
        MaterialDialog settings = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_setup), settings.getActionButton(DialogAction.POSITIVE).getText().toString());
        settings.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
        // The negative button of the same settings dialog gives up and finishes the splash.
        settings.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void deepLinkPathOpensThatPageOfTheSite() {
        Application app = RuntimeEnvironment.getApplication();
        // The web_url parameter holds a path relative to the site, which is appended to the site
        // URL.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("valdemex://open?web_url=board/list"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
        // No looper idling is needed here: with a view intent the splash starts MainWeb during
        // setup itself.
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppUtil.getSiteUrl(app) + "board/list", loadedUrl(main));

        // a link to another site opens the site itself
        view.setData(Uri.parse("valdemex://open?web_url=http://other.example/page"));
        // A fresh splash is built because the changed data is only read when an activity is
        // created from the intent.
        splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
        assertEquals(AppUtil.getSiteUrl(app), loadedUrl(shadowOf(splash).getNextStartedActivity()));
    }
}
