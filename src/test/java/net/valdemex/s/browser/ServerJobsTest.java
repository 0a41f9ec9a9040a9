/*
 * Runs MainWeb and its jobs against a MockWebServer from TestServers, whose dispatcher logs each
 * request as its path plus query and body, then answers from the per-path `answers` map, or with a
 * "N" result when the path is not in it. Each test puts its answers in before starting the
 * activity, because the jobs start during setup. It then polls with TestServers.await until a
 * stored preference, dialog or request appears, and reads the posted fields back through `sent`.
 * Setup gives the package a certificate signature and an installer name, because the app-check
 * request reports both.
 */
package net.valdemex.s.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.FirebaseMessaging;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppUtil;
import net.valdemex.s.R;
import net.valdemex.s.SplashActivity;
import net.valdemex.s.TestServers;

/** The jobs MainWeb starts against the app's server, answered by a local server as that server would. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by encoded path, so a query string never changes which answer is picked. It is
     * concurrent because the dispatcher reads it on the server's thread.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Each entry is {path, query + "\n" + body}. A request without a query starts with "null\n",
     * because string concatenation turns a null query into that text. The list is copy-on-write,
     * so `sent` can iterate while the dispatcher appends.
     */
    private final List<String[]> asked = new CopyOnWriteArrayList<>();
    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        // The host's package has no installer and no signature of its own: a store and a real certificate sign it.
        KeyStore trusted = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
        // Robolectric's package info has no signatures of its own, and the check that posts
        // log_signinfo reads this array.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(trusted.getCertificate(trusted.aliases().nextElement()).getEncoded())};
        // checkNewVersionAndCloses asserts that this name is what arrives as log_market.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        server = TestServers.start(app);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                // The body buffer is read here, while the request is still at hand; `sent` only
                // ever sees this recorded text.
                asked.add(new String[]{path, request.getRequestUrl().query() + "\n" + request.getBody().readUtf8()});
                MockResponse answer = answers.get(path);
                // Any path the test did not prepare gets a refusal, so jobs the test does not care
                // about end quietly.
                return answer != null ? answer : json("{\"result\":\"N\",\"info\":[]}");
            }
        });
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** The field (multipart part or query value) of each request to path, in order. */
    private List<String> sent(String path, String field) {
        List<String> values = new CopyOnWriteArrayList<>();
        // The first alternative reads a multipart part: after name="field" it skips lazily to the
        // first blank line and captures up to the next CRLF. For example,
        // `name="token"\r\n\r\nfcm\r\n` gives "fcm". The second alternative reads field=value at
        // the start of the text or after an &. The field is not quoted, so it must contain no
        // regex characters.
        Pattern p = Pattern.compile("name=\"" + field + "\"[\\s\\S]*?\r\n\r\n(.*?)\r\n|(?:^|&)" + field + "=([^&\n]*)");
        for (String[] r : asked) {
            Matcher m = p.matcher(r[1]);
            // Only the first match in each request counts. Values come in arrival order, and
            // requests to other paths are skipped.
            if (r[0].equals(path) && m.find()) values.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return values;
    }

    /**
     * Returns null rather than failing when no dialog matches, so TestServers.await can poll it
     * until the job's answer has been shown.
     */
    private static MaterialDialog dialogSaying(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && ((MaterialDialog) d).getContentView() != null
                    && text.equals(((MaterialDialog) d).getContentView().getText().toString())) return (MaterialDialog) d;
        }
        return null;
    }

    private MainWeb startMain(Intent intent) {
        // setup() runs create, start and resume, and the server jobs are started along that path.
        return Robolectric.buildActivity(MainWeb.class, intent).setup().get();
    }

    @Test
    public void pushTokenIsSavedRefreshedAndChangedWhenOld() throws Exception {
        answers.put("/Push/SaveDeviceInfo", json("{\"result\":\"Y\",\"info\":[]}"));
        // new_token is the token MainWeb sends. my_token is only written after the server answers
        // "Y", which is what the await waits for.
        AppUtil.SetSharedPreferences(app, "new_token", "stored-token");
        startMain(new Intent(app, MainWeb.class));
        TestServers.await(() -> "stored-token".equals(AppUtil.GetSharedPreferences(app, "my_token")));
        // Exactly one save so far, which shows the startup sent the stored token only once.
        assertEquals(List.of("stored-token"), sent("/Push/SaveDeviceInfo", "token"));

        // An explicit package makes the broadcast reach the app's own receiver. The receiver must
        // send "fcm" and, once it is accepted, store it, which is the second save.
        app.sendBroadcast(new Intent("net.valdemex.s.token_refresh").setPackage(app.getPackageName()).putExtra("token", "fcm"));
        TestServers.await(() -> "fcm".equals(AppUtil.GetSharedPreferences(app, "my_token")));

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The refresh job's id is the app number parsed as an int. The test expects it to run
        // ChangeNewToken once a day.
        JobInfo job = scheduler.getPendingJob(Integer.parseInt(app.getString(R.string.app_number)));
        assertEquals(ChangeNewToken.class.getName(), job.getService().getClassName());
        assertEquals(TimeUnit.DAYS.toMillis(1), job.getIntervalMillis());
        // Dating the last refresh 15 days back makes the job treat the token as old and fetch a
        // new one.
        AppUtil.SetSharedPreferences(app, "refresh_token_date", String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)));
        // No Play services here to make a new token: Firebase's token store (one per process) holds the one it hands out.
        Method getStore = FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class);
        getStore.setAccessible(true);
        Object store = getStore.invoke(null, app);
        Method save = store.getClass().getMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        // The entry uses the same sender id and versionCode the app runs with, so the job's lookup
        // is answered with "fcm" from this store.
        save.invoke(store, "", app.getString(R.string.gcm_defaultSenderId), "fcm",
                String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
        ChangeNewToken tokenJob = Robolectric.buildService(ChangeNewToken.class).create().get();
        // The job gets null parameters, so it must not depend on them before it calls jobFinished.
        tokenJob.onStartJob(null);
        // The third save is the job's; the earlier two were the startup save and the broadcast
        // save.
        TestServers.await(() -> sent("/Push/SaveDeviceInfo", "token").size() == 3);
        assertTrue(shadowOf(tokenJob).getIsJobFinished());
        assertEquals("fcm", AppUtil.GetSharedPreferences(app, "new_token"));
        assertEquals("fcm", sent("/Push/SaveDeviceInfo", "token").get(2));
    }

    @Test
    public void missedPushesBecomeQuietNotificationsAndAreConfirmed() throws Exception {
        // Each info entry is pipe-separated: the first two fields become the notification's title
        // and text, and the third is the sequence number that gets confirmed.
        answers.put("/Push/getMissingPushMessage", json("{\"result\":\"Y\",\"info\":[\"Sale|Half price|11||/sale|0\","
                + "\"News|New shop|12||/news|1\"]}"));
        startMain(new Intent(app, MainWeb.class));
        TestServers.await(() -> sent("/Push/receivePushMessage", "msg_sq").size() == 2);
        // Compared as a set because the two confirmations may reach the server in either order.
        assertEquals(Set.of("11", "12"), Set.copyOf(sent("/Push/receivePushMessage", "msg_sq")));
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
        // The install time is sent formatted as yyyyMMddHHmmss, and only once.
        assertEquals(List.of(AppUtil.GetDateTime(installed, "yyyyMMddHHmmss")), sent("/Push/getMissingPushMessage", "install_date"));

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Set<String> texts = new HashSet<>();
        for (Notification n : shown) {
            // No default sound, light or vibration. Together with GROUP_ALERT_SUMMARY, this keeps
            // each missed message from alerting on its own.
            assertEquals(0, n.defaults);
            assertEquals(Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior());
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals(Set.of("Sale: Half price", "News: New shop"), texts);
    }

    @Test
    public void newerVersionOffersUpdateAndAnotherCopyOfTheAppCloses() throws Exception {
        // The fifth info entry is the code that the download link below is built from.
        answers.put("/PushClient/checkNewVersion", json("{\"result\":\"Y\",\"info\":[\"N\",\"FREE\",\"9.0\",\"900\",\"VDX9\"]}"));
        answers.put("/Push/checkAppV4", json("{\"result\":\"complete\",\"action\":\"Y\",\"message\":\"Not the registered app\"}"));
        MainWeb main = startMain(new Intent(app, MainWeb.class));
        // The update dialog appears as soon as the version answer arrives, before the store check
        // has run.
        TestServers.await(() -> dialogSaying(app.getString(R.string.update_version)) != null);
        dialogSaying(app.getString(R.string.update_version)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://www.builder.example/share/android_download/VDX9/" + app.getString(R.string.app_number),
                shadowOf(main).getNextStartedActivity().getDataString());
        // No checkAppV4 request has gone out yet, because the store check runs after a delay.
        assertTrue(sent("/Push/checkAppV4", "log_market").isEmpty());

        // Advancing the main looper 15 s covers the delayed store check.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestServers.await(() -> dialogSaying("Not the registered app") != null);
        String installed = AppUtil.GetDateTime(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime, "yyyyMMddHHmmss");
        assertEquals(List.of(installed), sent("/Push/checkAppV4", "log_install_date"));
        assertEquals(List.of("com.android.vending"), sent("/Push/checkAppV4", "log_market"));
        // The signature is sent as a distinguished name, so it starts with one of these attribute
        // names.
        assertTrue(sent("/Push/checkAppV4", "log_signinfo").get(0).matches("(CN|O|OU)=.+"));
        dialogSaying("Not the registered app").getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());
    }

    /**
     * Encodes a blank RGB image of the given size, so each downloaded file can be told apart by
     * its width.
     */
    private static MockResponse png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
    }

    @Test
    public void adminDeviceAndLatestImagesOnResumeThenWebsiteCheckCloses() throws Exception {
        answers.put("/PushClient/checkAdminDevice", json("{\"result\":\"Y\",\"message\":\"admin1\"}"));
        // The path is lower-case here, and answer keys must match the request path exactly. The
        // info list holds the splash image, then the banner image, then an empty entry.
        answers.put("/push/selectLatestImage", json("{\"result\":\"Y\",\"info\":[\"/images/s.png\",\"/images/b.png\",\"\"]}"));
        answers.put("/images/s.png", png(37, 53));
        answers.put("/images/b.png", png(40, 10));
        answers.put("/Push/checkWebsiteUrl", json("{\"result\":\"N\",\"info\":[\"Only the shop's site\"]}"));
        MainWeb main = startMain(new Intent(app, MainWeb.class));
        // Runs the main-looper work due in the first second, which starts the image downloads.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The banner is downloaded last of the two images; once its file has bytes, both
        // preferences have been written.
        TestServers.await(() -> new File(app.getFilesDir(), "b.png").length() > 0);
        assertEquals("Y", AppUtil.GetSharedPreferences(app, "IsClientAdmin"));
        assertEquals("admin1", AppUtil.GetSharedPreferences(app, "ClientAdminID"));
        // Each image is saved in the files directory under the last segment of its path, and that
        // file path is what gets stored.
        assertEquals(new File(app.getFilesDir(), "s.png").getPath(), AppUtil.GetSharedPreferences(app, "Splash"));
        assertEquals(new File(app.getFilesDir(), "b.png").getPath(), AppUtil.GetSharedPreferences(app, "Banner"));

        // The website check is due later, so the looper is advanced 30 s before waiting for its
        // refusal dialog.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        TestServers.await(() -> dialogSaying("Only the shop's site") != null);
        dialogSaying("Only the shop's site").getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(main.isFinishing());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView shown = splash.findViewById(R.id.ivSplash);
        // A width of 37 proves the splash screen loaded s.png and not the 40-wide banner.
        assertEquals(37, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void startCommandReportsTheScheduleAndKeepsTheServersCookie() throws Exception {
        // The schedule answer carries a cookie, which the app must copy into the web view's cookie
        // store for the site URL.
        answers.put("/Push/updateItSchdule", json("{\"result\":\"Y\",\"info\":[\"1\"]}").addHeader("Set-Cookie", "live=77; Path=/"));
        startMain(new Intent(app, MainWeb.class).putExtra("CmdType", "start")
                .putExtra("CmdContents", AppUtil.getSiteUrl(app) + "live").putExtra("CmdSwno", "77"));
        // The cookie appears only after the schedule request has been answered, so this wait also
        // covers that request.
        TestServers.await(() -> CookieManager.getInstance().getCookie(AppUtil.getSiteUrl(app)) != null);
        assertEquals(List.of("77"), sent("/Push/updateItSchdule", "sw_no"));
        assertEquals("live=77", CookieManager.getInstance().getCookie(AppUtil.getSiteUrl(app)));
    }
}
