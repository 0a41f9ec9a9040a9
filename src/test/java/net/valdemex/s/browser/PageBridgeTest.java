/*
 * Tests of MainWeb as the page in its WebView drives it through the JavaScript object registered
 * as "android", and of the downloads MainWeb starts. Each test gets a new MainWeb from open, along
 * with its WebView shadow, the bridge object and the site URL. Bridge calls answer the page by
 * loading "javascript:" URLs into the WebView, so most checks compare loaded() against the exact
 * script. Other calls open dialogs, which dialog() reads after idling the looper, or start
 * activities, which shadowOf(main) records. Downloads go either to DownloadManager, read back
 * through lastRequest and completed with downloadComplete, or are written straight into the public
 * Download folder that open creates.
 */
package net.valdemex.s.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import app.menu.MoreMenuBottomSheet;
import app.util.AppUtil;
import app.web.MainUtils;
import net.valdemex.app.notice.NoticeMain;
import net.valdemex.s.R;
import net.valdemex.s.TestServers;
import net.valdemex.s.tool.PlayYoutube;

/** MainWeb as its page drives it through the "android" bridge, and its downloads. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private String site;
    private MainWeb main;
    private ShadowWebView web;
    private MainUtils page;

    @Before
    public void open() {
        // setup() takes MainWeb through create, start and resume, so the bridge object is
        // registered and the WebView is ready before any test calls into it.
        main = Robolectric.buildActivity(MainWeb.class).setup().get();
        web = shadowOf((WebView) main.findViewById(R.id.webView));
        page = (MainUtils) web.getJavascriptInterface("android");
        site = AppUtil.getSiteUrl(main);
        // On a device the public Download folder exists and lies in external storage (FileProvider's external-path).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Creates the Download folder so the blob and data downloads can write files into it and
        // the test can list them.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // Robolectric numbers downloads from 0, which MainWeb's unset downloadId matches; a device numbers them from 1.
        main.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse(site + "earlier")));
    }

    private MaterialDialog dialog() {
        // Idles first, because some bridge calls show their dialog through a posted step.
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String loaded() {
        return web.getLastLoadedUrl();
    }

    private String forResult() {
        // Consumes the pending start-for-result, so a second call sees only starts made after this
        // one.
        return shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    private DownloadManager.Request lastRequest() {
        ShadowDownloadManager downloads = shadowOf(main.getSystemService(DownloadManager.class));
        // The newest request sits at the last index, count minus one.
        return downloads.getRequest(downloads.getRequestCount() - 1);
    }

    private void downloadComplete(long id) {
        // Sends the completion broadcast as DownloadManager would for this id, then idles so
        // MainWeb's receiver runs.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pageGetsTokenPushResultLoginFailureVideoAndDialogs() throws Exception {
        // The server sits on the port of the app's server setting, so the bridge's push call
        // reaches it.
        MockWebServer server = TestServers.start(main);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only a sendPush4ClientFromJS request whose body carries the message text gets a
                // result; every other request gets 404.
                return request.getPath().endsWith("sendPush4ClientFromJS") && request.getBody().readUtf8().contains("Sale today")
                        ? new MockResponse().setBody("{\"result\":\"Y\",\"message\":\"sent 3\"}") : new MockResponse().setResponseCode(404);
            }
        });
        try {
            AppUtil.SetSharedPreferences(main, "my_token", "tok-1");
            page.transToken();
            // transToken passes the stored my_token and the device model to the page's set_token,
            // and only if the page defines that function.
            assertEquals("javascript:if (typeof set_token === 'function') set_token('tok-1', '" + Build.MODEL + "');", loaded());
            page.callSendPush(7, "Shop", "Sale today", "", site, 1, "a", "b", "c");
            TestServers.await(() -> loaded().contains("sendPush_result"));
            // The server's result and message are handed to the page as one object, together with
            // the number 7 given to callSendPush.
            assertTrue(loaded().contains("{ 'no' : '7' , 'result' : 'Y' , 'msg' : 'sent 3' }"));
        } finally {
            server.shutdown();
        }
        page.kakaotalkLogin();
        // The page learns of the failed in-app login through a script ending in failLoginInApp().
        assertTrue(loaded().endsWith("failLoginInApp();"));
        page.PlayYoutube("vid42");
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayYoutube.class.getName(), video.getComponent().getClassName());
        // The video id is passed to PlayYoutube in the "code" extra.
        assertEquals("vid42", video.getStringExtra("code"));

        page.resultAttendance("3", "20261216", "R1", "C1");
        // The first value reaches the page unquoted as a number; the other three are passed as
        // quoted strings.
        assertEquals("javascript: if (typeof resultAttendance === 'function') resultAttendance(3, '20261216', 'R1', 'C1')", loaded());
        page.popupMessage("Hello");
        assertEquals("Hello", dialog().getContentView().getText().toString());
        page.AppFinish();
        MaterialDialog exit = dialog();
        assertEquals(main.getString(R.string.message_finish), ((TextView) exit.getCustomView().findViewById(R.id.dialog_message)).getText());
        exit.getActionButton(DialogAction.NEGATIVE).performClick();
        // Declining the exit dialog keeps MainWeb open, while alertMessage with true finishes it
        // once its positive button is pressed.
        assertFalse(main.isFinishing());
        page.alertMessage("Bye", true);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationSettingsOpenNoticeMainOrThePushSwitchAndALinkComesBack() throws Exception {
        page.appSetting();
        // peek leaves the start in place, so forResult can still consume it on the next line.
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(NoticeMain.class.getName(), forResult());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("link", site + "notice/3"));
        // A "link" extra in the result of the notice screen is loaded into the WebView.
        assertEquals(site + "notice/3", loaded());

        Field field = AppUtil.class.getDeclaredField("settings");
        field.setAccessible(true);
        // AppUtil keeps its settings in a static Properties object, changed here through
        // reflection and put back in finally, since static state carries over to the later tests
        // in the same process.
        Properties settings = (Properties) field.get(null);
        String kept = settings.getProperty("AllPushReceiveList");
        settings.setProperty("AllPushReceiveList", "N");
        try {
            page.appSetting();
            // With AllPushReceiveList at "N", appSetting starts no activity and shows the push
            // dialog instead.
            assertNull(shadowOf(main).getNextStartedActivityForResult());
            MaterialDialog push = dialog();
            assertEquals(main.getString(R.string.message_alert_positive) + "\r\n" + main.getString(R.string.message_alert_push),
                    push.getContentView().getText().toString());
            push.getActionButton(DialogAction.NEGATIVE).performClick();
            // The negative button stores PushYn as "N", while appSettingGo opens NoticeMain
            // regardless.
            assertEquals("N", AppUtil.GetSharedPreferences(main, "PushYn"));
            page.appSettingGo();
            assertEquals(NoticeMain.class.getName(), forResult());
        } finally {
            settings.setProperty("AllPushReceiveList", kept);
        }
    }

    @Test
    public void bookmarksStartWithHomeAddTheCurrentPageAndOpenOnTap() {
        page.openBookmark();
        MaterialDialog list = dialog();
        // A new bookmark list holds only the Home row at position 0.
        assertEquals("Home", ((TextView) list.getRecyclerView().findViewHolderForAdapterPosition(0).itemView).getText().toString());
        // The saved page info supplies the URL and title that become the new bookmark's defaults.
        main.savePageInfo(site + "shop/1", "Shop");
        list.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog input = dialog();
        assertEquals("Shop", input.getInputEditText().getText().toString());
        input.getInputEditText().setText("My shop");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        // The bookmark is stored under the "_2" keys, with the title typed into the input
        // replacing the default one.
        assertEquals("My shop", AppUtil.GetSharedPreferences(main, "bm_title_2"));
        assertEquals(site + "shop/1", AppUtil.GetSharedPreferences(main, "bm_url_2"));

        page.openBookmark();
        MaterialDialog again = dialog();
        TextView shop = (TextView) again.getRecyclerView().findViewHolderForAdapterPosition(1).itemView;
        assertEquals("My shop", shop.getText().toString());
        // Tapping a row loads its URL and dismisses the list.
        shop.performClick();
        assertEquals(site + "shop/1", loaded());
        assertFalse(again.isShowing());
    }

    @Test
    public void shareListsTextAppsAndTheFirstRowCopiesThePageUrl() throws Exception {
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Share");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        text.addCategory(Intent.CATEGORY_DEFAULT);
        // The fake app, labelled Notes, declares a plain-text ACTION_SEND filter in the default
        // category, so it appears among the share targets.
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(notes, text);
        main.loadUrl(site + "shop/1");

        page.openShareDialog();
        AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Two rows: the first copies the page URL, the second is the Notes app found for the share
        // intent.
        assertEquals(2, share.getListView().getAdapter().getCount());
        assertEquals("Notes", share.getListView().getAdapter().getItem(1));
        shadowOf(share).clickOnItem(0);
        assertEquals(site + "shop/1", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    private void tapMoreMenu(int row) {
        page.viewMoreMenu();
        ShadowLooper.idleMainLooper();
        // The bottom sheet is expected to be the only fragment in MainWeb.
        MoreMenuBottomSheet sheet = (MoreMenuBottomSheet) main.getSupportFragmentManager().getFragments().get(0);
        sheet.requireView().findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        // Each row must also close the sheet after running its action.
        assertFalse(sheet.isAdded());
    }

    @Test
    public void moreMenuRowsRunTheirActionAndCloseTheSheet() {
        tapMoreMenu(R.id.menu_bookmark);
        assertEquals(main.getString(R.string.bookmark_title), dialog().getTitleView().getText().toString());
        tapMoreMenu(R.id.menu_share);
        assertEquals(main.getString(R.string.share_current_webpage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        tapMoreMenu(R.id.menu_setting);
        assertEquals(NoticeMain.class.getName(), forResult());
        tapMoreMenu(R.id.menu_reload);
        assertEquals("javascript:document.location.reload();", loaded());
    }

    @Test
    public void webDownloadCarriesThePageCookiesAndTheFinishedFileOpens() {
        CookieManager.getInstance().setCookie(site, "sid=42");
        String url = site + "files/get?id=5";
        // The Content-Disposition name is percent-encoded; the title and file name are expected
        // decoded, as "report 1.pdf".
        web.getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=\"report%201.pdf\"", "application/pdf", 10);
        DownloadManager.Request request = lastRequest();
        // The request carries the site's cookies for that URL, so a download needing the page
        // session can be fetched.
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("cookie", "sid=42")));
        assertEquals("report 1.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report 1.pdf"));

        // Registers an app that views application/pdf, so there is an activity to open the
        // finished file.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), new ResolveInfo());
        downloadComplete(shadowOf(request).getId());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is opened through the app's own FileProvider authority rather than as a plain
        // file path.
        assertEquals(main.getPackageName() + ".fileprovider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith("/Download/report 1.pdf"));

        // a name given with a folder is saved under its own name in Download
        web.getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=\"2024/plan.pdf\"", "application/pdf", 10);
        assertTrue(shadowOf(lastRequest()).getDestination().getPath().endsWith("/Download/plan.pdf"));
    }

    @Test
    public void blobAndDataDownloadsAreSavedIntoDownloadsWithANotification() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        DownloadListener listener = web.getDownloadListener();
        listener.onDownloadStart("blob:" + site + "b1", "UA/1", "", "application/pdf", 0);
        // A blob URL starts no download; MainWeb instead asks the page to send the blob through
        // app_send.
        assertEquals("javascript: app_send('blob:" + site + "b1')", loaded());
        page.createAndSaveFileFromBase64Url("data:application/pdf;base64,JVBERi0x");
        File pdf = downloads.listFiles()[0];
        assertTrue(pdf.getName().endsWith(".pdf"));
        // The base64 part is decoded and written as is; the file holds exactly the bytes "%PDF-1".
        assertEquals("%PDF-1", new String(Files.readAllBytes(pdf.toPath()), "UTF-8"));
        Notification done = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification's title is the saved file's path, and tapping it opens the file through
        // the FileProvider.
        assertEquals(pdf.getPath(), done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.getPackageName() + ".fileprovider", shadowOf(done.contentIntent).getSavedIntent().getData().getAuthority());

        listener.onDownloadStart("data:image/png;base64,iVBORw==", "UA/1", "", "image/png", 0);
        // A data URL given to the download listener is saved the same way, as a second file.
        assertEquals(2, downloads.list().length);
    }

    @Test
    public void apkAndLongPressedImageDownloads() {
        page.DownloadApk(site + "app/update.apk");
        DownloadManager.Request apk = lastRequest();
        // The APK file name is the last segment of its URL.
        assertTrue(shadowOf(apk).getDestination().getPath().endsWith("/Download/update.apk"));
        downloadComplete(shadowOf(apk).getId());
        // When the APK download finishes, the system downloads list is opened rather than the file
        // itself.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(main).getNextStartedActivity().getAction());

        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, site + "img/cat.png"));
        // WebView's Chromium provider calls the long-click listener; Robolectric has no provider.
        View view = main.findViewById(R.id.webView);
        // The long click is reported as handled, and it enqueues a download of the image under the
        // hit test.
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
        assertEquals(Uri.parse(site + "img/cat.png"), shadowOf(lastRequest()).getUri());
        // The saved image takes its name from the URL's last segment.
        assertTrue(shadowOf(lastRequest()).getDestination().getPath().endsWith("/Download/cat.png"));
    }
}
