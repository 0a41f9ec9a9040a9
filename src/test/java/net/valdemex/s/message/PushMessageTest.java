/*
 * Hands data messages to MyFirebaseMessagingService through push(), then checks what follows:
 * notifications, started activities, broadcasts and requests to a MockWebServer. The dispatcher
 * logs each request as "path body". It accepts SaveDeviceInfo only when the body holds "tok-new",
 * and reports its answer in a token_answer cookie; every other path gets a "N" result.
 * awaitRequest polls that log for a request whose multipart fields hold given values. Several
 * tests also build MainWeb, so that the service's work reaches a live activity.
 */
package net.valdemex.s.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import app.util.AppUtil;
import net.valdemex.s.R;
import net.valdemex.s.TestServers;
import net.valdemex.s.browser.MainWeb;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Copy-on-write because the dispatcher appends on the server's thread while awaitRequest
     * streams over the list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServers.start(app);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The body can be read only once, so it is kept both for the log and for the token
                // test below.
                String body = request.getBody().readUtf8();
                requests.add(request.getPath() + " " + body);
                if (request.getPath().equals("/Push/SaveDeviceInfo")) {
                    // takes only the token "tok-new", and says in a cookie which answer it gave
                    boolean taken = body.contains("tok-new");
                    // The cookie lets a test see a refusal through the cookie store, without
                    // reading the response.
                    return new MockResponse().addHeader("Set-Cookie", "token_answer=" + (taken ? "Y" : "N"))
                            .setBody("{\"result\":\"" + (taken ? "Y" : "N") + "\",\"info\":[]}");
                }
                return new MockResponse().setBody("{\"result\":\"N\",\"info\":[]}");
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The host's delivery of a data message with the given key/value pairs. */
    private static void push(String... data) {
        Bundle bundle = new Bundle();
        // Arguments come in key/value pairs. An odd count throws at data[i + 1].
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // Each message gets a newly created service, and idling the main looper then runs whatever
        // the service posted.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a request to path whose multipart fields hold the given name/value pairs. */
    private void awaitRequest(String path, String... fields) throws InterruptedException {
        // Matches the path exactly by requiring a space right after it, so "/Push/X" never matches
        // "/Push/XY".
        TestServers.await(() -> requests.stream().anyMatch(r -> r.startsWith(path + " ") && hasFields(r, fields)));
    }

    private static boolean hasFields(String body, String... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            int at = body.indexOf("name=\"" + fields[i] + "\"");
            // The first blank line after name="x" must be the one followed by the value and a
            // CRLF, so the part's content must equal the value exactly. For
            // `name="sw_no"\r\n\r\n22\r\n`, both searches find the same index and the field
            // matches; with the value "2", the second search finds a different index and the field
            // fails. Only the first part with that name is checked.
            if (at < 0 || body.indexOf("\r\n\r\n", at) != body.indexOf("\r\n\r\n" + fields[i + 1] + "\r\n", at)) return false;
        }
        return true;
    }

    private List<Notification> notifications() {
        return shadowOf(manager).getAllNotifications();
    }

    private static String lastUrl(MainWeb main) {
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void droppedWhenNotificationsOffOrPushOff() {
        shadowOf(manager).setNotificationsEnabled(false);
        // Sent while notifications are off. They are switched back on before the second push, so
        // that the PushYn switch is tested alone.
        push("contentTitle", "T", "message", "M", "pushType", "1", "cmd_type", "start");
        shadowOf(manager).setNotificationsEnabled(true);
        AppUtil.SetSharedPreferences(app, "PushYn", "N");
        push("contentTitle", "T", "message", "M", "pushType", "1", "cmd_type", "start");
        // Neither message shows a notification or starts anything, even though both carry a start
        // command.
        assertTrue(notifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backgroundUpdateOnlyConfirmsLiveOK() throws Exception {
        // Low priority plus the background push type marks a silent update. The title, text and
        // command in it must then be ignored.
        push("apns-priority", "5", "apns-push-type", "background", "sm_srno", "11", "sw_no", "22",
                "contentTitle", "T", "message", "M", "pushType", "1", "cmd_type", "start");
        awaitRequest("/Push/updateLiveOK", "sm_srno", "11", "sw_no", "22", "app_srno", app.getString(R.string.app_number));
        // Exactly one request, so the live-OK confirmation is all that this message sent.
        assertEquals(1, requests.size());
        assertTrue(notifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void commandsDriveMainWebWithoutNotification() throws Exception {
        push("cmd_type", "url", "cmd_contents", "http://127.0.0.1/u", "contentTitle", "T", "message", "M");
        Intent url = shadowOf(app).getNextStartedActivity();
        assertEquals(MainWeb.class.getName(), url.getComponent().getClassName());
        assertEquals(Arrays.asList("url", "http://127.0.0.1/u"), Arrays.asList(url.getStringExtra("CmdType"), url.getStringExtra("CmdContents")));
        // Creating MainWeb with the forwarded intent is enough for it to load the command's URL.
        assertEquals("http://127.0.0.1/u", lastUrl(Robolectric.buildActivity(MainWeb.class, url).create().get()));

        push("cmd_type", "start", "cmd_contents", "http://127.0.0.1/live", "sw_no", "9");
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(Arrays.asList("start", "http://127.0.0.1/live"), Arrays.asList(start.getStringExtra("CmdType"), start.getStringExtra("CmdContents")));
        // SINGLE_TOP makes a running MainWeb receive the command through onNewIntent instead of
        // being started again.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // A running MainWeb (singleTop) gets the command through onNewIntent, as the system delivers it.
        ActivityController<MainWeb> running = Robolectric.buildActivity(MainWeb.class).setup().pause();
        // The activity is paused, as when it sits in the background while the command arrives.
        running.newIntent(start);
        assertEquals("http://127.0.0.1/live", lastUrl(running.get()));
        // A start command also reports its schedule number to the server.
        awaitRequest("/Push/updateItSchdule", "sw_no", "9");
        running.resume();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // While a start command is live, resuming holds a wake lock and pausing releases it.
        assertTrue(lock.isHeld());
        running.pause();
        assertFalse(lock.isHeld());

        push("cmd_type", "finish");
        // The finish command closes the running activity, and no command shows a notification.
        assertTrue(running.get().isFinishing());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void typeFilterPassesOnlyTheSumsBits() {
        // Each pair is a stored type sum and a message's type number; a message shows when the two
        // share a bit. 5 and 1 (101 and 001) pass, 5 and 2 (101 and 010) do not, 5 and 3 share bit
        // 1, 2 and 1 share none, and 6 and 2 share bit 2. An empty sum or an empty type lets the
        // message through.
        String[][] cases = {{"", "3"}, {"5", "1"}, {"5", ""}, {"5", "2"}, {"5", "3"}, {"2", "1"}, {"6", "2"}};
        List<Boolean> shown = new ArrayList<>();
        for (String[] c : cases) {
            // Counts notifications before each push, because earlier cases leave theirs in place.
            int before = notifications().size();
            AppUtil.SetSharedPreferences(app, "NotiTypeSum", c[0]);
            push("contentTitle", "T", "message", "M", "notiTypeNo", c[1]);
            shown.add(notifications().size() > before);
        }
        assertEquals(Arrays.asList(true, true, true, false, true, false, true), shown);
    }

    @Test
    public void messageIsNotifiedToldToThePageAlertedAndConfirmed() throws Exception {
        // Created but not resumed, so the page can receive the notice script call.
        MainWeb main = Robolectric.buildActivity(MainWeb.class).create().get();
        // Drops whatever MainWeb started while being created, so the next started activity is the
        // alert.
        shadowOf(app).clearNextStartedActivities();
        push("contentTitle", "Sale", "message", "Today only", "seqNo", "41", "msgPath", "http://127.0.0.1/sale",
                "pushType", "1", "messageType", "1", "customNo", "c7");
        Notification n = notifications().get(0);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainWeb.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens MainWeb with the message's link and sequence number.
        assertEquals(Arrays.asList("message", "http://127.0.0.1/sale", "41"), Arrays.asList(
                tap.getStringExtra("from"), tap.getStringExtra("target_url"), tap.getStringExtra("seq_no")));
        // The page is told the custom number only if it defines checkOnNotice.
        assertEquals("javascript:if (typeof checkOnNotice === 'function') checkOnNotice('c7');", lastUrl(main));
        assertEquals(MessageAlert.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        awaitRequest("/Push/receivePushMessage", "msg_sq", "41");

        // With a chat open, a chat message only refreshes it.
        AppUtil.SetSharedPreferences(app, "IsChatting", "Y");
        shadowOf(app).clearBroadcastIntents();
        push("contentTitle", "Kim", "message", "Hi", "seqNo", "42", "pushType", "1", "messageType", "1", "isChat", "Y");
        assertEquals(1, notifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Arrays.asList("net.valdemex.s.chat_refresh", "Hi"), Arrays.asList(refresh.getAction(), refresh.getStringExtra("Message")));
    }

    @Test
    public void alertViewOpensTheLinkAndCancelsItsNotification() {
        push("contentTitle", "Sale", "message", "Today only", "seqNo", "41", "msgPath", "http://127.0.0.1/sale", "pushType", "1");
        Intent alertIntent = shadowOf(app).getNextStartedActivity();
        MessageAlert alert = Robolectric.buildActivity(MessageAlert.class, alertIntent).setup().get();
        // The alert shows the message's title and text, and its notification is still up.
        assertEquals("Sale", ((android.widget.TextView) alert.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Today only", ((android.widget.TextView) alert.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(1, notifications().size());
        alert.findViewById(R.id.btnView).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(MainWeb.class.getName(), web.getComponent().getClassName());
        assertEquals(Arrays.asList("message", "http://127.0.0.1/sale", "41"), Arrays.asList(
                web.getStringExtra("from"), web.getStringExtra("target_url"), web.getStringExtra("seq_no")));
        // The view button opens the link in MainWeb, cancels the message's notification and closes
        // the alert.
        assertTrue(notifications().isEmpty());
        assertTrue(alert.isFinishing());

        // A second alert for the same message, whose close button only closes it.
        MessageAlert closed = Robolectric.buildActivity(MessageAlert.class, alertIntent).setup().get();
        closed.findViewById(R.id.btnClose).performClick();
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newTokenIsStoredAndSavedByMainWeb() throws Exception {
        // MainWeb is created so it is running when the new token has to be sent.
        Robolectric.buildActivity(MainWeb.class).create();
        long before = System.currentTimeMillis();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("tok-new");
        assertEquals("tok-new", AppUtil.GetSharedPreferences(app, "new_token"));
        // The refresh date is taken when the token arrives, so it is at least the time read before
        // the call.
        assertTrue(Long.parseLong(AppUtil.GetSharedPreferences(app, "refresh_token_date")) >= before);
        // Idling runs the posted work, which sends the new token. The server accepts it, so
        // my_token becomes tok-new.
        shadowOf(Looper.getMainLooper()).idle();
        awaitRequest("/Push/SaveDeviceInfo", "token", "tok-new");
        TestServers.await(() -> "tok-new".equals(AppUtil.GetSharedPreferences(app, "my_token")));

        // a token the server refuses is not kept as my_token
        AppUtil.saveToken(app, "tok-refused", 0);
        // The N cookie appears only once the refusal has arrived. After that, my_token must still
        // hold the accepted token.
        TestServers.await(() -> "token_answer=N".equals(CookieManager.getInstance().getCookie(AppUtil.getServerUrl(app))));
        assertEquals("tok-new", AppUtil.GetSharedPreferences(app, "my_token"));
    }
}
