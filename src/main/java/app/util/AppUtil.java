/*
 * Static helpers shared by the app's screens and its push code. Builder options come from a raw
 * properties file, loaded once into a static field. App state such as the push flag, tokens, visit
 * count and banner paths lives as strings in the "app_pref" preferences, where an empty string
 * means unset. Server calls build a service through ApiClient, send every field as a multipart
 * part and answer through ApiCallback, which stores any Set-Cookie headers in the WebView cookie
 * store before the call-specific handling. Notifications are posted at once and reposted with a
 * picture when one downloads.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.FirebaseMessaging;

import net.valdemex.app.notice.NoticeMain;
import net.valdemex.s.R;
import net.valdemex.s.Util.ServiceAPI;
import net.valdemex.s.browser.MainWeb;
import net.valdemex.s.data.ReceiveData;
import net.valdemex.s.data.ReceiveDataMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUtil {

    private static final String TAG = "AppUtil";
    private static final String PREFS_NAME = "app_pref";

    // The builder options of res/raw/app_settings.properties, read once.
    private static Properties settings;

    /**
     * The first call loads the file. If loading fails, the partly filled or empty Properties is
     * still kept, so later calls don't retry and missing keys answer "" rather than null.
     */
    public static String getMyData(Context context, String key) {
        if (settings == null) {
            Properties p = new Properties();
            try (InputStream in = context.getResources().openRawResource(R.raw.app_settings)) {
                p.load(in);
            } catch (IOException e) {
                PrintLogInfo("app_settings error:" + e.getMessage());
            }
            settings = p;
        }
        return settings.getProperty(key, "");
    }

    /**
     * Each of the three URL getters returns "" when its key is absent from app_settings.
     */
    public static String getSiteUrl(Context context) {
        return getMyData(context, "SiteUrl");
    }

    public static String getServerUrl(Context context) {
        return getMyData(context, "ServerUrl");
    }

    public static String getReceiveUrl(Context context) {
        return getMyData(context, "ReceiveUrl");
    }

    public static String GetSharedPreferences(Context context, String key) {
        // Absent keys read as "", which the methods below treat as unset.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void SetSharedPreferences(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // an immediate GetSharedPreferences already sees the new value.
        editor.apply();
    }

    public static void PrintLogInfo(String message) {
        // String.valueOf turns a null message into "null" before logging.
        Log.i(TAG, String.valueOf(message));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static int GetPx(Context context, float dp) {
        // Rounded rather than truncated: 16dp at density 2.75 gives 44px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static String GetDateTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    // The last path segment of a URL, without its query.
    public static String GetFilename(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        return name.substring(name.lastIndexOf('/') + 1);
    }

    // Decodes the file at about the given size: the largest power-of-two reduction that keeps both sides at
    // least as large as asked.
    public static Bitmap decodeSampledBitmapFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 4000x3000 file asked at 1000x700 tries 2 (2000x1500 fits), then 4 (1000x750
        // fits), then 8 (500 is below 1000). It stops at 4 and decodes at 1000x750.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    // Counts the starts of the main screen.
    public static void visitCount(Context context) {
        String count = GetSharedPreferences(context, "VisitCount");
        // The count is kept as a string: unset gives 1, and "5" gives 6.
        SetSharedPreferences(context, "VisitCount", String.valueOf("".equals(count) ? 1 : Integer.parseInt(count) + 1));
    }

    // True only on the first run of the app.
    public static boolean CheckAppFirstExecute(Context context) {
        // Any non-empty value means the app ran before. The first call writes "N" and returns
        // true; every later call returns false.
        if (!"".equals(GetSharedPreferences(context, "FirstExecute"))) return false;
        SetSharedPreferences(context, "FirstExecute", "N");
        return true;
    }

    // Makes sure the public download folder exists.
    public static void CheckFolder(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs is tried only when the folder is missing, and a failure is just logged.
        if (!dir.exists() && !dir.mkdirs()) {
            PrintLogInfo("CheckFolder failed: " + dir);
        }
    }

    // WebView remote debugging is off in the shipped app.
    public static boolean isWebviewDebug() {
        return false;
    }

    // Wakes the screen for a few seconds when it is off; returns whether it was on.
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isInteractive();
        if (!screenOn) {
            // The lock turns the screen on and releases itself after 3000 ms. ON_AFTER_RELEASE
            // lets the screen stay lit briefly after that.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "app:push");
            wakeLock.acquire(3000);
        }
        // The result is the state before any waking, so the caller gets false even though the
        // screen has just been turned on.
        return screenOn;
    }

    // Keeps the server's Set-Cookie values in the WebView's cookie store, for the site and the server.
    public static void setCookieDataFromApi(Context context, List<String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        String siteUrl = getSiteUrl(context);
        String serverUrl = getServerUrl(context);
        // Each cookie is stored for the site URL, and also for the server URL when that differs,
        // so both the pages and the API calls carry it.
        for (String cookie : cookies) {
            cookieManager.setCookie(siteUrl, cookie);
            if (!serverUrl.equals(siteUrl)) cookieManager.setCookie(serverUrl, cookie);
        }
        // flush writes the cookies to persistent storage now.
        cookieManager.flush();
    }

    // Registers the push token of this device; the token is remembered as "my_token" once the server took it.
    public static void saveToken(Context context, String token, int n) {
        ServiceAPI api = new ApiClient(context).createService(ServiceAPI.class);
        // The parts, in order, are the install's UUID, the token, n, a fixed "1" and the app
        // number.
        api.saveToken(part(new DeviceInfo(context).getDeviceUuid().toString()), part(token), part(String.valueOf(n)),
                part("1"), part(context.getString(R.string.app_number))).enqueue(new ApiCallback<ReceiveData>(context, "saveToken") {
            @Override
            void onAnswer(Response<ReceiveData> res) {
                // Only an HTTP success whose body reports result "Y" stores the token; any other
                // answer leaves "my_token" as it was.
                if (res.isSuccessful() && res.body() != null && "Y".equals(res.body().getResult())) {
                    SetSharedPreferences(context, "my_token", token);
                }
            }
        });
    }

    // Replaces the FCM token by a new one and registers it.
    public static void changeToken(Context context) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // getToken runs once the deletion finishes, whether or not it succeeded.
        messaging.deleteToken().addOnCompleteListener(deleted -> messaging.getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                PrintLogInfo("changeToken failed" + task.getException());
                return;
            }
            // "new_token" is written before the server answers, while "my_token" changes only
            // after saveToken's reply confirms it. Here n is 0.
            SetSharedPreferences(context, "new_token", task.getResult());
            saveToken(context, task.getResult(), 0);
        }));
    }

    // Seconds since the token was refreshed (refresh_token_date holds epoch milliseconds); 0 when unknown.
    public static int checkTokenPeriod(Context context) {
        try {
            // Example: a stored 1000000 with now at 4600000 gives 3600 seconds. An empty or
            // non-numeric value makes parseLong throw, and the answer is 0.
            return (int) ((System.currentTimeMillis() - Long.parseLong(GetSharedPreferences(context, "refresh_token_date"))) / 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Confirms the receipt of a push message.
    public static void sendReceiveInfo(Context context, String seqNo) {
        // This call goes to ReceiveUrl, not ServerUrl. Nothing but cookie storage and failure
        // logging follows its answer.
        ServiceAPI api = new ApiClient(context).createService(ServiceAPI.class, getReceiveUrl(context));
        api.receivePushMessage(part(new DeviceInfo(context).getDeviceUuid().toString()), part(seqNo))
                .enqueue(new ApiCallback<ReceiveData>(context, "sendReceiveInfo"));
    }

    // Turns pushes on ("Y") or off ("N") here and on the server, and redraws the switch of an open NoticeMain.
    public static void savePush(Context context, String pushYn) {
        // The local flag and the open list change before the server is asked. A failed server call
        // is only logged, so the local value stays changed even then.
        SetSharedPreferences(context, "PushYn", pushYn);
        if (context instanceof NoticeMain) {
            ((NoticeMain) context).callAdapter();
        }
        ServiceAPI api = new ApiClient(context).createService(ServiceAPI.class);
        api.savePush(part(context.getString(R.string.app_number)), part(new DeviceInfo(context).getDeviceUuid().toString()), part(pushYn))
                .enqueue(new ApiCallback<ReceiveDataMessage>(context, "savePush"));
    }

    // Confirms a live update received in the background.
    public static void updateLiveOK(Context context, String smSrno, String swNo) {
        ServiceAPI api = new ApiClient(context).createService(ServiceAPI.class);
        // The reply is not checked beyond storing its cookies.
        api.updateLiveOK(part(context.getString(R.string.app_number)), part(new DeviceInfo(context).getDeviceUuid().toString()),
                part(smSrno), part(swNo)).enqueue(new ApiCallback<ReceiveData>(context, "updateLiveOK"));
    }

    // The push on/off dialog: the positive button turns pushes on, the negative one off.
    public static void AlertPush(Context context) {
        // The flag is read once, when the dialog is built. A button calls savePush only when its
        // value differs, and an unset flag ("") differs from both, so either choice is saved the
        // first time.
        String pushFlag = GetSharedPreferences(context, "PushYn");
        MaterialDialog.SingleButtonCallback listenerPositive = (dialog, which) -> {
            if (!"Y".equals(pushFlag)) savePush(context, "Y");
        };
        MaterialDialog.SingleButtonCallback listenerNegative = (dialog, which) -> {
            if (!"N".equals(pushFlag)) savePush(context, "N");
        };
        // An "N" flag picks the negative wording; any other value, including unset, picks the
        // positive one.
        String message = context.getString("N".equals(pushFlag) ? R.string.message_alert_negative : R.string.message_alert_positive)
                + "\r\n" + context.getString(R.string.message_alert_push);
        new DialogHelper(context).alertMessage(R.string.notice_title, message, R.string.notice_push_positive,
                R.string.notice_push_negative, listenerPositive, listenerNegative);
    }

    /**
     * Posts a push message (contentTitle, message, imageUrl, msgPath, seqNo) as a notification whose tap opens
     * MainWeb on msgPath. Live pushes alert with sound and vibration; missed ones are posted silently. An image
     * is loaded off the main thread and then shown as a big picture.
     */
    public static void displayNotification(Context context, Map<String, String> data, int id, boolean sound, boolean vibrate) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.app_number);
        // The channel id is the app number. The channel is created only on Android O and later and
        // only when missing, so its importance is set once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH));
        }

        Intent intent = new Intent(context, MainWeb.class);
        intent.putExtra("from", "message");
        intent.putExtra("target_url", data.get("msgPath"));
        intent.putExtra("seq_no", data.get("seqNo"));
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainWeb on top instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from Android M and is required from Android S. FLAG_UPDATE_CURRENT
        // refreshes the extras of a PendingIntent with the same request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        // The notification id doubles as the PendingIntent request code, so each notification
        // keeps its own target_url and seq_no. With neither sound nor vibrate, the priority is
        // default and the notification is silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(data.get("contentTitle"))
                .setContentText(data.get("message"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("message")))
                .setContentIntent(PendingIntent.getActivity(context, id, intent, flags))
                .setAutoCancel(true)
                .setPriority(sound || vibrate ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults((sound ? NotificationCompat.DEFAULT_SOUND : 0) | (vibrate ? NotificationCompat.DEFAULT_VIBRATE : 0))
                .setSilent(!sound && !vibrate);
        // Posted first without the image, so the text appears without waiting for the download.
        manager.notify(id, builder.build());

        String imageUrl = data.get("imageUrl");
        if (imageUrl == null || "".equals(imageUrl)) return;
        // A path not starting with "http" (which also covers https) is taken as relative to the
        // server URL, e.g. "/img/a.jpg" becomes ServerUrl + "/img/a.jpg".
        String url = imageUrl.startsWith("http") ? imageUrl : getServerUrl(context) + imageUrl;
        // The download runs on a new thread because Android refuses network access on the main
        // thread.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream that doesn't decode leaves the text notification as it was.
                if (bitmap != null) {
                    // Reposting under the same id replaces the notification, and setOnlyAlertOnce
                    // keeps the update from sounding or vibrating again.
                    builder.setLargeIcon(bitmap)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                            .setOnlyAlertOnce(true);
                    manager.notify(id, builder.build());
                }
            } catch (IOException e) {
                PrintLogInfo("notification image error:" + e.getMessage());
            }
        }).start();
    }

    private static RequestBody part(String value) {
        // A null value is sent as an empty string part.
        return RequestBody.create(MediaType.parse("multipart/form-data"), value == null ? "" : value);
    }

    // Keeps the answer's cookies and logs a failure, as every server call does.
    private static class ApiCallback<T> implements Callback<T> {
        private final Context context;
        private final String name;

        ApiCallback(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        /**
         * Does nothing by default; saveToken overrides it to read the reply.
         */
        void onAnswer(Response<T> res) {
        }

        @Override
        public void onResponse(Call<T> call, Response<T> res) {
            // Runs for every HTTP answer, error statuses included. Cookies are stored before
            // onAnswer, so an override already finds them in the cookie store.
            List<String> cookies = res.headers().values("Set-Cookie");
            if (!cookies.isEmpty()) setCookieDataFromApi(context, cookies);
            onAnswer(res);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Reached on network or conversion failures, which are only logged under the call's
            // name.
            PrintLogInfo(name + " error:" + t.getMessage());
        }
    }
}
