/*
 * Drives MainWeb's web view directly: it calls the WebViewClient and WebChromeClient that
 * Robolectric recorded on it, and sends touch and back-key events, with no server answering. Each
 * test of MainWeb first calls start(), which signs the package and builds the activity through
 * setup, then reads views by id. Most assertions read what the shadow web view last loaded or what
 * the activity last started. The last test checks PlayYoutube on its own.
 */
package net.valdemex.s.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.util.AppUtil;
import net.valdemex.s.R;
import net.valdemex.s.tool.PlayYoutube;

/** MainWeb's web view as the page, the user and the system drive it (the app's server is not up: its calls only log). */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * Set by start(). The tests that use it call start() before touching it.
     */
    private MainWeb main;
    private MyWebView web;

    private void start() {
        // a device's package is signed (MainWeb's store check, 5 to 14 s after start, reads the signature)
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("00")};
        main = Robolectric.buildActivity(MainWeb.class).setup().get();
        web = main.findViewById(R.id.webView);
    }

    private Intent started(String url) {
        // Asserts that the client takes the URL away from the web view, then returns the intent it
        // started, or null if it started none.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Sends a down event, four moves at 10 ms steps evenly spaced between the two y values, and an
     * up event 50 ms after the down. From 400 to 100, the moves fall at y 325, 250, 175 and 100,
     * with x fixed at 100.
     */
    private static void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /** Robolectric's activity reports as focused the view it is told (on a device: the web view the user touched). */
    private void pressBack(View focused) {
        // Only ACTION_DOWN is sent; the test expects MainWeb to act on the key-down event.
        shadowOf(main).setCurrentFocus(focused);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void webViewClientShowsProgressSavesThePageAndHandsOtherLinksToTheSystem() {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        ProgressBar bar = main.findViewById(R.id.pro);
        String page = AppUtil.getSiteUrl(main) + "board/list";
        // Starting a page shows the progress bar, finishing hides it, and starting again shows it
        // again.
        client.onPageStarted(web, page, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        client.onPageFinished(web, page);
        assertEquals(View.GONE, bar.getVisibility());
        client.onPageStarted(web, page, null);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // the finished page is what "add bookmark" stores (after the first-time Home entry)
        main.openBookmark();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("Board");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        // Home took the first slot, so the finished page is saved in the second slot.
        assertEquals(page, AppUtil.GetSharedPreferences(main, "bm_url_2"));

        // A page on the site stays in the web view, and no other app is started.
        assertFalse(client.shouldOverrideUrlLoading(web, page));
        assertNull(shadowOf(main).getNextStartedActivity());
        // tel:, mailto: and market: links each go to the system with the matching action.
        assertEquals(Intent.ACTION_DIAL, started("tel:01012345678").getAction());
        assertEquals(Intent.ACTION_SENDTO, started("mailto:help@customer.example").getAction());
        assertEquals(Intent.ACTION_VIEW, started("market://details?id=com.example.pay").getAction());
        // An intent: URI is parsed, so its action and package reach the started intent.
        Intent app = started("intent://pay#Intent;scheme=pay;action=com.example.pay.OPEN;package=com.example.pay;end");
        assertEquals("com.example.pay.OPEN", app.getAction());
        assertEquals("com.example.pay", app.getPackage());
    }

    @Test
    public void chromeClientShowsProgressOpensAndClosesWindowsAndAnswersTheFileChooser() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onProgressChanged(web, 40);
        assertEquals(40, ((ProgressBar) main.findViewById(R.id.pro)).getProgress());

        // onCreateWindow puts the new view into the transport carried by the message, and the test
        // reads it back from there.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        MyWebView popup = (MyWebView) transport.getWebView();
        // a second window of the same page goes on top; closing it leaves the first one listed
        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        MyWebView top = (MyWebView) transport.getWebView();
        // Windows are tagged with their place in the stack: 1 for the first popup and 2 for the
        // one above it.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(popup.getTag(), top.getTag()));
        shadowOf(top).getWebChromeClient().onCloseWindow(top);
        // Closing the top window leaves the main view and the first popup.
        assertEquals(2, main.getCountMyWebView());
        assertSame(popup, main.getMyWebView(1));
        assertSame(web.getParent(), popup.getParent());
        pressBack(popup);
        // Back on a popup asks the page to close itself by script, rather than removing the view
        // directly.
        assertEquals("javascript:self.close()", shadowOf(popup).getLastLoadedUrl());
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        assertEquals(1, main.getCountMyWebView());
        // The window's own close callback is what detaches it and drops the count back to 1.
        assertNull(popup.getParent());

        Uri photo = Uri.parse("file:///sdcard/Download/photo.jpg");
        // A chosen file comes back to the page as file:/ with the path only, not in the
        // triple-slash form it was picked as.
        assertEquals(Uri.parse("file:/sdcard/Download/photo.jpg"), choose(chrome, Activity.RESULT_OK, new Intent().setData(photo))[0]);
        // With no data in the answer, the page gets the file the camera was told to write, and
        // that file must already exist.
        Uri camera = choose(chrome, Activity.RESULT_OK, null)[0];
        assertTrue(new File(camera.getPath()).exists());
        // a camera that answers with an empty intent
        assertTrue(new File(choose(chrome, Activity.RESULT_OK, new Intent())[0].getPath()).exists());
        // A cancelled chooser answers the page with null.
        assertNull(choose(chrome, Activity.RESULT_CANCELED, null));
    }

    /** The page's file input (image/*) opens the chooser; the chooser's answer comes back to the page. */
    private Uri[] choose(WebChromeClient chrome, int resultCode, Intent result) {
        // The holder starts with an empty array rather than null. So a null result proves the page
        // callback was called, with null.
        Uri[][] chosen = {{}};
        chrome.onShowFileChooser(web, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        assertEquals("image/*", ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) request.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        // Feeds the answer back through the activity's result path, which the web view's
        // file-chooser handling receives.
        shadowOf(main).receiveResult(request.intent, resultCode, result);
        return chosen[0];
    }

    @Test
    public void backKeyBottomNavigationPopupBarAndPullToRefresh() {
        start();
        String site = AppUtil.getSiteUrl(main);
        // Two history entries let the web view go back, so the back key goes back instead of
        // asking to exit.
        shadowOf(web).pushEntryToHistory(site);
        shadowOf(web).pushEntryToHistory(site + "board/list");
        pressBack(web);
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        main.findViewById(R.id.navigation_menu2).performClick();
        // The second tab loads the site root; the next three load fixed portal pages chosen by
        // pageType.
        assertEquals(site, shadowOf(web).getLastLoadedUrl());
        main.findViewById(R.id.navigation_menu3).performClick();
        assertEquals("http://portal.customer.example/?pageType=board", shadowOf(web).getLastLoadedUrl());
        main.findViewById(R.id.navigation_menu4).performClick();
        assertEquals("http://portal.customer.example/?pageType=notice", shadowOf(web).getLastLoadedUrl());
        main.findViewById(R.id.navigation_menu5).performClick();
        assertEquals("http://portal.customer.example/?pageType=setup", shadowOf(web).getLastLoadedUrl());

        View popupBar = main.findViewById(R.id.layerPopup);
        swipe(web, 400, 100);
        // An upward swipe shows the popup bar. It is still there after 4 s and gone by 5 s.
        assertEquals(View.VISIBLE, popupBar.getVisibility());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, popupBar.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, popupBar.getVisibility());
        swipe(web, 400, 100);
        swipe(web, 100, 400);
        // A downward swipe right after an upward one leaves the bar hidden.
        assertEquals(View.GONE, popupBar.getVisibility());

        SwipeRefreshLayout pull = main.findViewById(R.id.swipeRefreshLayout);
        // Pulling down from near the top starts the refresh spinner.
        swipe(pull, 10, 400);
        assertTrue(pull.isRefreshing());
        // the spinner's animation, which ends in the refresh call, runs only when drawn: the library's call
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertFalse(pull.isRefreshing());
        // The refresh reloads the page by script and stops the spinner.
        assertEquals("javascript:document.location.reload();", shadowOf(web).getLastLoadedUrl());

        pressBack(web);
        // This time back shows the exit dialog, whose positive button closes the activity.
        MaterialDialog exit = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.message_finish),
                ((TextView) exit.getCustomView().findViewById(R.id.dialog_message)).getText().toString());
        exit.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void playYoutubeLoadsTheGivenCodeOrTheDefault() {
        Intent withCode = new Intent().putExtra("code", "abcDEF12345");
        PlayYoutube player = Robolectric.buildActivity(PlayYoutube.class, withCode).setup().get();
        // The code extra is shown in the player view.
        assertEquals("abcDEF12345", ((TextView) player.findViewById(R.id.youtubeView)).getText().toString());
        player = Robolectric.buildActivity(PlayYoutube.class).setup().get();
        // Without the extra, a fixed default code is shown.
        assertEquals("JDKhD-QNcvM", ((TextView) player.findViewById(R.id.youtubeView)).getText().toString());
    }
}
