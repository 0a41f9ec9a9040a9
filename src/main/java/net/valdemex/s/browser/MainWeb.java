/*
 * Runs the app's main screen: one WebView that shows the site, plus the native features around it.
 * Startup sets up the FCM token, broadcast receivers, controls and WebView settings, then picks a
 * start URL from a push command, a deep link, a "target_url" extra or the site URL. Background
 * calls through ServiceAPI check the version, the install, the admin device, missed pushes and
 * banner images; their responses write SharedPreferences and cookies. Page code reaches the
 * activity through the "android" bridge and the web clients, and the activity answers by loading
 * "javascript:" URLs. The handler must exist before setControl runs, and setControl must run
 * before setWebView, because setControl looks up webView and posts tasks on the handler.
 */
package net.valdemex.s.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import kotlin.Unit;

import net.valdemex.s.R;
import net.valdemex.s.Util.ServiceAPI;
import net.valdemex.s.data.ReceiveData;
import net.valdemex.s.data.ReceiveDataMessage;
import net.valdemex.s.data.checkAppData;
import net.valdemex.app.notice.NoticeMain;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.menu.MoreMenuBottomSheet;
import app.model.Bookmark;
import app.notification.IdGenerator;
import app.util.ApiClient;
import app.util.AppUtil;
import app.util.BookmarkAdapter;
import app.util.DeviceInfo;
import app.util.DialogHelper;
import app.util.MyWebChromeClient;
import app.util.MyWebViewClient;
import app.util.RealPathUtil;
import app.util.WakeLockUtil;
import app.web.MainUtils;
import app.web.WebGestureListener;

public class MainWeb extends AppCompatActivity {
    /**
     * Main web view, found in setControl, tagged 0 and stored as the first entry of webViews.
     * Every "javascript:" callback and loadUrl call targets this view, not the focused one.
     */
    private MyWebView webView;
    private DialogHelper dialogHelper;
    private MyWebViewClient webViewClient;
    private MyWebChromeClient chromeClient;
    private FloatingActionsMenu fabMenu;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout dimLayout;
    private ImageView prevButton, nextButton;
    private ViewGroup popupLayer;
    private ProgressBar progressBar;
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending file-chooser answer from the chrome client. It is answered and then set to null by
     * fileChooserLauncher or setFilePathCallbackNull, so each request gets exactly one reply.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Web views tracked by tag; index 0 is the main view. goBack reads the tag of the focused
     * view: tag 0 exits the app, and any other tag makes the page close itself.
     */
    private List<MyWebView> webViews = new ArrayList<>();
    /**
     * Id returned by DownloadManager in DownloadApk. downloadReceiver compares finished download
     * ids with it to open the system downloads list.
     */
    private long downloadId;
    /**
     * Delay before checkAppInstall runs. setControl replaces the default with a random whole
     * number of seconds from 5 to 14, in milliseconds, before it calls scheduleStoreCheck.
     */
    private int delayTime = 10000;
    private String targetUrl;
    private Runnable runnable;
    private MoreMenuBottomSheet myPage;
    /**
     * PackageInfo.versionCode stored as a string. checkAppVersion and handleUpdateInfo parse it
     * back with Integer.parseInt when comparing versions.
     */
    private String versionCode;
    private String versionName;
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;

    /**
     * Capture targets set by the chrome client before it launches the camera. getChosenFileUri
     * parses one of them when the picker returns no data.
     */
    private String cameraPhotoPath;
    private String videoPhotoPath;
    private final int requestCode = 101;
    private final int requestCodeB = 11;
    private final int requestCodeC = 12;
    private final int requestCodeD = 13;
    private final int requestCodeE = 14;
    private String acceptType = "*/*";//카메라에서 받고 싶은 파일 타입(동영상,이미지)
    /**
     * Selects which capture path getChosenFileUri uses: 0 means cameraPhotoPath, 1 means
     * videoPhotoPath, and any other value gives a null URI.
     */
    private int captureType = 0; //카메라로 시작한 동영상, 이미지 캡처

    private String animationType = "N";
    private MaterialDialog alertDialog = null;
    /**
     * True until the first onResume, so the admin-device check is posted only once for each
     * activity instance.
     */
    private boolean firstResume = true;

    private ActivityResultLauncher<Intent> appSettingLauncher;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private MaterialDialog bookmarkDialog;
    private List<Bookmark> bookmarks = new ArrayList<>();
    /**
     * Current page as set by savePageInfo: slot 0 is the title and slot 1 is the URL. addBookmark
     * saves slot 1, and the bookmark "add" button pre-fills slot 0.
     */
    private String[] pageInfo = new String[2];
    private BroadcastReceiver receiver = null;
    /**
     * Downloads started by the web view's listener. Each entry holds the download id as its result
     * string, plus info [url, fileName, mimeType]. It is removed once downloadReceiver opens the
     * finished file.
     */
    private List<ReceiveData> downloadItems = new ArrayList<>();
    private FirebaseAnalytics firebaseAnalytics;
    private String pageId;
    private Handler handler;
    private BookmarkAdapter bookmarkAdapter;
    /**
     * Holds the most recent one-second task posted on handler: first the push-permission check
     * from onCreate, then the admin-device check from the first onResume.
     */
    private Runnable deferredTask;
    private BroadcastReceiver downloadReceiver = null;
    /**
     * Push command type from the "CmdType" extra. While it is non-empty, onResume wakes the device
     * and onPause releases the wake lock.
     */
    private String cmdType = null;
    private final long shortDelay = 500;
    private long pendingDownloadId;
    private Runnable hideBannerTask;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * Posted 30 seconds after setControl and removed in onDestroy, so the site URL check cannot
     * run on a destroyed activity.
     */
    private Runnable websiteCheckTask;

    public MainWeb() {
        // Activity-result launchers must be registered before the activity is started, so both are
        // created in the constructor. This one receives the result of the settings/notice screen.
        this.appSettingLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // On success the launched screen returns a "link" extra, which is loaded through
                // loadUrl and so gets the same site-URL query handling.
                if (result.getResultCode() == RESULT_OK) {
                    final String link = result.getData().getStringExtra("link");
                    loadUrl(link);
                }
            }
        });

        // Passed to MyWebChromeClient in setWebView. The result it gets back goes to the page
        // through filePathCallback.
        this.fileChooserLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {

                    Intent resultIntent = result.getData();

                    // With no pending WebView request there is no one to answer, so the result is
                    // dropped.
                    if (null == filePathCallback) return;
                    // Parsed as "no intent, or (no data and no clip data)". That is the
                    // camera-capture case, so getChosenFileUri falls back to the stored photo or
                    // video path.
                    if (null == resultIntent || null == resultIntent.getData() && null == resultIntent.getClipData()) {
                        Uri results[] = new Uri[]{getChosenFileUri(resultIntent)};
                        filePathCallback.onReceiveValue(results);
                        filePathCallback = null;
                    } else {
                        // A single picked item arrives in getData; its path is resolved through
                        // RealPathUtil inside getChosenFileUri.
                        if (null != resultIntent.getData()) {
                            Uri results[] = new Uri[]{getChosenFileUri(resultIntent)};
                            filePathCallback.onReceiveValue(results);
                            filePathCallback = null;
                        } else if (null != resultIntent.getClipData()) {
                            ClipData clip = resultIntent.getClipData();
                            int count = clip.getItemCount();
                            Uri results[] = new Uri[count];
                            for (int i = 0; i < count; i++) {
                                results[i] = clip.getItemAt(i).getUri();
                            }

                            filePathCallback.onReceiveValue(results);
                            filePathCallback = null;
                        }
                    }
                } else {
                    // On cancel the page is answered with null, meaning no file was chosen. The
                    // callback is then cleared so a later request starts fresh.
                    if (null == filePathCallback) return;
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        setContentView(R.layout.main_web);
        getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_bgcolor));
        // Token setup and broadcast receivers come first. The receivers only touch webView when a
        // broadcast arrives, which is after setup has finished.
        setMain();
        registerReceivers();
        // Created before setControl, which posts websiteCheckTask on it. Moving this line below
        // setControl would cause a null dereference.
        handler = new Handler();
        // The folder check only runs on Android 9 (API 28) and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            AppUtil.CheckFolder(this);
        }
        // Order matters here: setControl finds webView and reads the version, setWebView
        // configures that same view, and setupFabVisibility attaches a layout listener to it.
        setControl();
        setWebView();
        setupFabVisibility();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        AppUtil.visitCount(this);
        // Gives "isDynamicLink" an explicit "N" the first time, when the stored value is still
        // empty.
        if ("".equals(AppUtil.GetSharedPreferences(this, "isDynamicLink"))) {
            AppUtil.SetSharedPreferences(this, "isDynamicLink", "N");
        }

        Intent intent = getIntent();
        // Push command: "start" and "url" both load CmdContents. "start" also reports CmdSwno to
        // the server through sendUpdateSchedule. Other types load nothing here.
        cmdType = intent.getStringExtra("CmdType");
        if (cmdType != null && !"".equals(cmdType)) {
            String cmdContents = intent.getStringExtra("CmdContents");
            String cmdSwno = intent.getStringExtra("CmdSwno");
            if ("start".equals(cmdType) || "url".equals(cmdType)) {
                loadUrl(cmdContents);
                if ("start".equals(cmdType)) sendUpdateSchedule(cmdSwno);
            }
        }

        // Deep-link handling; it builds targetUrl from the "web_url" and optional "type" query
        // parameters.
        Uri data = intent.getData();
        if (data != null) {
            String webUrl = data.getQueryParameter("web_url");
            String type = data.getQueryParameter("type");
            if (webUrl != null && !"".equals(webUrl)) {
                // Takes the raw text after "web_url=" instead of the decoded parameter, so an
                // embedded query survives. Example: "...?web_url=/a?b=1&c=2" gives "/a?b=1&c=2",
                // while getQueryParameter gives only "/a?b=1". The raw text is used only when the
                // split gives exactly two parts.
                String[] urlParts = data.toString().split("web_url=");
                if (urlParts.length == 2) {
                    webUrl = urlParts[1];
                }
                // An absolute http(s) value is used as is. Otherwise the value is taken as a path
                // and prefixed with the site URL: "<site>" + "/p?x=1" becomes "<site>/p?x=1". A
                // non-null "type" is always appended with "&".
                if (webUrl.startsWith("http")) {
                    if (type != null) {
                        targetUrl = webUrl + "&type=" + type;
                    } else {
                        targetUrl = webUrl;
                    }
                } else if (type != null) {
                    targetUrl = AppUtil.getSiteUrl(this) + webUrl + "&type=" + type;
                } else {
                    targetUrl = AppUtil.getSiteUrl(this) + webUrl;
                }
                // A link opens only pages of the site: the page gets the app's bridge.
                if (!Uri.parse(AppUtil.getSiteUrl(this)).getHost().equals(Uri.parse(targetUrl).getHost())) {
                    targetUrl = AppUtil.getSiteUrl(this);
                }
                // Writes the built URL back into the intent, so the single "target_url" read below
                // covers deep links and callers that pass the extra directly.
                intent.putExtra("target_url", targetUrl);
            }
        }

        targetUrl = intent.getStringExtra("target_url");
        if (targetUrl != null && !"".equals(targetUrl)) {
            loadUrl(targetUrl);
        } else if (cmdType == null || "".equals(cmdType)) {
            loadUrl(AppUtil.getSiteUrl(this));
        }
        // Fetches pushes missed while the app was not receiving them and shows them as
        // notifications.
        checkMyNotification(this);

        deferredTask = new Runnable() {
            @Override
            public void run() {
                checkSystemPush();
            }
        };
        // The push-permission prompt waits one second, so it shows after the first page load has
        // begun.
        handler.postDelayed(deferredTask, 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The daily token job is scheduled only on Android 8.0 (API 26) and above.
            scheduleTokenJob();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A tap on an app notification: it loads the message's target (or the site home) and
            // reports receipt of the message by its seq_no. It then also goes through the command
            // check below.
            if ("message".equals(intent.getStringExtra("from"))) {
                targetUrl = intent.getStringExtra("target_url");
                if (targetUrl != null && !"".equals(targetUrl)) {
                    loadUrl(targetUrl);
                } else {
                    loadUrl(AppUtil.getSiteUrl(this));
                }
                String seqNo = intent.getStringExtra("seq_no");
                if (seqNo != null && !"".equals(seqNo)) {
                    AppUtil.sendReceiveInfo(this, seqNo);
                }
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                AppUtil.PrintLogInfo("================uri" + data.toString());
                String webUrl = data.getQueryParameter("web_url");
                String type = data.getQueryParameter("type");
                if (webUrl != null && !"".equals(webUrl)) {
                    String[] urlParts = data.toString().split("web_url=");
                    if (urlParts.length == 2) {
                        webUrl = urlParts[1];
                    }
                    if (webUrl.startsWith("http")) {
                        if (type != null) {
                            targetUrl = webUrl + "&type=" + type;
                        } else {
                            targetUrl = webUrl;
                        }
                    } else if (type != null) {
                        targetUrl = AppUtil.getSiteUrl(this) + webUrl + "&type=" + type;
                    } else {
                        targetUrl = AppUtil.getSiteUrl(this) + webUrl;
                    }
                    if (!Uri.parse(AppUtil.getSiteUrl(this)).getHost().equals(Uri.parse(targetUrl).getHost())) {
                        targetUrl = AppUtil.getSiteUrl(this);
                    }
                    loadUrl(targetUrl);
                    return;
                }
            }

            cmdType = intent.getStringExtra("CmdType");
            if (cmdType != null && !"".equals(cmdType)) {
                String cmdContents = intent.getStringExtra("CmdContents");
                String cmdSwno = intent.getStringExtra("CmdSwno");
                if ("start".equals(cmdType) || "url".equals(cmdType)) {
                    loadUrl(cmdContents);
                    if ("start".equals(cmdType)) sendUpdateSchedule(cmdSwno);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cmdType != null && !"".equals(cmdType)) {
            // Only a push-command launch keeps the screen awake; the wake lock is released in
            // onPause.
            WakeLockUtil.WakeUp(this);
        }
        try {
            // Calls WebView.onResume through reflection, so the view resumes the work paused in
            // onPause. Any failure is printed and ignored.
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class<?>[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Notifies the page only if it defines checkOnResume; the typeof guard makes this a no-op
        // on pages without it.
        webView.loadUrl("javascript:if (typeof checkOnResume === 'function') checkOnResume('" + pageId + "');");

        // The admin-device check starts only on the first resume. Its response then chains to
        // loadLatestImages.
        if (firstResume) {
            firstResume = false;
            deferredTask = new Runnable() {
                @Override
                public void run() {
                    checkAdminDevice();
                }
            };
            handler.postDelayed(deferredTask, 1000);
        }

        // The two permission checks run as a chain. checkFullScreenPermission stores "N" before it
        // prompts, so every later resume goes straight to the overlay check, which also stores "N"
        // the first time it runs. Each prompt therefore appears at most once per install.
        if ("N".equals(AppUtil.GetSharedPreferences(this, "FullScreenPermission"))) {
            checkOverlayPermission();
        } else {
            checkFullScreenPermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page is told before the WebView is paused, so the script is issued while the view is
        // still active.
        webView.loadUrl("javascript:if (typeof checkOnPause === 'function') checkOnPause('" + pageId + "');");
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class<?>[]) null).invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cmdType != null && !"".equals(cmdType)) {
            WakeLockUtil.releaseWakeLock();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes tasks posted on handler, so none of them runs against views after destruction.
        handler.removeCallbacks(hideBannerTask);
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(websiteCheckTask);
        super.onDestroy();
        unregisterReceivers();
        // The listener was added in setControl and is removed from the same observer here.
        swipeRefresh.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        // appUpdateManager exists only when checkMarketVersion has run for a "PAY" update.
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        }
        // Closes the exit dialog from AppFinish if it is still showing.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. goBack decides whether to go back in history, close a child
        // window or show the exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleInstallState(InstallState installState) {
        // Finishes a Play in-app update once its download has completed; other install states are
        // ignored.
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            appUpdateManager.completeUpdate();
        }
    }

    private void handleUpdateInfo(String updateLink, AppUpdateInfo appUpdateInfo) {
        // Shows the store update dialog only when Play reports an update and its version code is
        // higher than the installed one. Example: installed "12" and available 13 opens the
        // dialog; installed 13 does not.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            int availableVersionCode = appUpdateInfo.availableVersionCode();
            System.out.println("Available Version Code: " + availableVersionCode);

            if (Integer.parseInt(versionCode) < availableVersionCode) {
                this.showUpdateDialog(updateLink, getString(R.string.update_version), "Y", "");
            }
        }
    }

    /**
     * Kakao SDK callback. An error tells the page the login failed; a token sends its refresh
     * token to the page. Neither value set means nothing is sent.
     */
    private Unit onKakaoTalkLoginResult(OAuthToken oAuthToken, Throwable throwable) {
        if (throwable != null) {
            setFailLoginInApp();
        } else if (oAuthToken != null) {
            setRefreshTokenToWeb(oAuthToken.getRefreshToken());
        }
        return null;
    }

    private Unit onKakaoAccountLoginResult(OAuthToken oAuthToken, Throwable throwable) {
        if (throwable != null) {
            setFailLoginInApp();
        } else if (oAuthToken != null) {
            setRefreshTokenToWeb(oAuthToken.getRefreshToken());
        }
        return null;
    }

    /**
     * Saves a non-empty FCM token through AppUtil.saveToken with 0 as its third argument. On
     * failure it only logs the exception.
     */
    private void onFcmTokenResult(Task<String> task) {
        if (!task.isSuccessful()) {
            AppUtil.PrintLogInfo("Fetching FCM registration token failed" + task.getException());
            return;
        }
        String fcmToken = task.getResult();
        if (fcmToken != null && !"".equals(fcmToken)) {
            AppUtil.saveToken(this, fcmToken, 0);
        }
    }

    /**
     * The app-internal receiver handles three actions: token refresh (saves the new token), finish
     * (closes this activity) and send_web (passes CustomNo to the page's checkOnNotice).
     */
    private void registerReceivers() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                String action = intent.getAction();
                if ("net.valdemex.s.token_refresh".equals(action)) {
                    String token = intent.getStringExtra("token");
                    if (token != null && !"".equals(token)) {
                        AppUtil.saveToken(MainWeb.this, token, 0);
                    }
                } else if ("net.valdemex.s.finish".equals(action)) {
                    finish();
                } else if ("net.valdemex.s.send_web".equals(action)) {
                    String CustomNo = intent.getStringExtra("CustomNo");
                    webView.loadUrl("javascript:if (typeof checkOnNotice === 'function') checkOnNotice('" + CustomNo + "');");
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("net.valdemex.s.token_refresh");
        filter.addAction("net.valdemex.s.send_web");
        filter.addAction("net.valdemex.s.finish");

        // Registered as not exported, so only broadcasts from this app reach these actions.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter(filter), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Runs for every DownloadManager completion, so it matches the completed id against both
        // download paths this activity starts.
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                long completedDownloadedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

                // Downloads started by DownloadApk open the system downloads list and show a
                // toast.
                if (downloadId == completedDownloadedID) {
                    startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
                    AppUtil.showToast(MainWeb.this, getString(R.string.move_to_download_folder));
                }
                String directory_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();

                // Downloads started by the web view's listener open the finished file with a
                // viewer. The entry is removed by openDownloadedFile, and the loop stops at the
                // first match.
                for (int i = 0; i < downloadItems.size(); i++) {
                    ReceiveData item = downloadItems.get(i);
                    String filename = item.getInfo(1);
                    String mimeType = item.getInfo(2);
                    long id = Long.parseLong(item.getResult());
                    if (id == completedDownloadedID) {
                        openDownloadedFile(directory_path, filename, mimeType, i);
                        break;
                    }
                }
            }

        };

        // Exported because ACTION_DOWNLOAD_COMPLETE is sent by the system download service, not by
        // this app.
        ContextCompat.registerReceiver(this, downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * "link" equal to "Y" makes the update mandatory: the dialog cannot be cancelled, closing it
     * finishes the activity, and so does the update button. "type" equal to "Y" opens the store
     * listing; any other value opens a share-download page built from "code" and app_number.
     */
    private void showUpdateDialog(String link, String message, String type, String code) {
        MaterialDialog.SingleButtonCallback callbackOk = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if ("Y".equals(type)) {
                    String strMarketUrl = "market://details?id=" + getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strMarketUrl));
                    startActivity(intent);
                } else {
                    String app_id = getString(R.string.app_number);
                    String url = "https://www.builder.example/share/android_download/" + code + "/" + app_id;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                if ("Y".equals(link)) finish();
            }
        };

        MaterialDialog.SingleButtonCallback callbackCancel = null;
        boolean isCancel = false;
        int iconClose = 0;
        if ("Y".equals(link)) {
            isCancel = false;
            iconClose = R.string.permission_positive;
            callbackCancel = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    finish();
                }
            };
        } else {
            isCancel = true;
            iconClose = R.string.notice_close;
            callbackCancel = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            };
        }
        dialogHelper.alertMessage(R.string.notice_title, message, R.string.notice_update, iconClose, callbackOk, callbackCancel, isCancel);
    }

    private void scheduleTokenJob() {
        // The job id is app_number parsed as an int, so it must be numeric. Scheduling again with
        // the same id replaces the earlier job instead of adding a new one.
        int jobId = Integer.parseInt(getResources().getString(R.string.app_number));
        // The period is 24 × 3,600,000 = 86,400,000 ms (one day). setPersisted keeps the job
        // across reboots.
        JobInfo token_job = new JobInfo.Builder(jobId, new ComponentName(this, ChangeNewToken.class))
                .setPeriodic(24 * (1000 * 60 * 60))
                .setPersisted(true)
                .build();
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(token_job);
    }

    private void setupFabVisibility() {
        if ("Y".equals(AppUtil.getMyData(this, "FabMenu"))) {
            // Attached only when the FAB menu is enabled. It hides the menu while the soft
            // keyboard takes up the screen.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    webView.getWindowVisibleDisplayFrame(r);

                    int screenHeight = webView.getRootView().getHeight();
                    // The keyboard height is the root view's height minus the visible frame's
                    // height. Example: root 2000, frame top 0 and bottom 1200 gives 800. That
                    // hides the FAB when 800 is above the AppUtil.GetPx(…, 100) threshold.
                    int keypadHeight = screenHeight - (r.bottom - r.top);

                    if (keypadHeight > AppUtil.GetPx(MainWeb.this, 100)) {
                        fabMenu.setVisibility(View.GONE);
                    } else {
                        fabMenu.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void openDownloadedFile(String directory_path, String filename, String mimeType, int index) {
        File file = new File(directory_path, filename);

        PackageManager pm = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // A file name containing "hwp" gets a fixed MIME type, because the type the server sent
        // may not match a viewer.
        if (filename.indexOf("hwp") >= 0) mimeType = "application/x-hwp";
        intent.setType(mimeType);
        // Builds the FileProvider URI only if some activity handles the MIME type. Otherwise
        // nothing opens, but the entry is still removed below.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // The authority is package name + ".fileprovider" and must match the provider declared
            // for the app. The read grant lets the viewer open the content URI.
            Uri photoURI = FileProvider.getUriForFile(MainWeb.this, getPackageName() + ".fileprovider", file);
            intent.setDataAndType(photoURI, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }

        // Removes the entry by index, so downloadItems only holds downloads that have not finished
        // yet.
        downloadItems.remove(index);
    }

    private void unregisterReceivers() {
        if (receiver != null)
            unregisterReceiver(receiver);

        if (downloadReceiver != null)
            unregisterReceiver(downloadReceiver);
    }

    /**
     * Reports a push command's CmdSwno to the server. Only the response cookies are used.
     */
    private void sendUpdateSchedule(String swNo) {
        ServiceAPI apiService = new ApiClient(MainWeb.this).createService(ServiceAPI.class);

        RequestBody inputSwNo = RequestBody.create(MediaType.parse("multipart/form-data"), swNo);

        Call<ReceiveData> response = apiService.updateItSchedule(inputSwNo);

        response.enqueue(new Callback<ReceiveData>() {

            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                AppUtil.PrintLogInfo("updateItShedule error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> res) {
                // Response Cookie List 추출 (필요시 저장)
                if (res.headers().get("Set-Cookie") != null && !res.headers().get("Set-Cookie").isEmpty()) {
                    List<String> cookieList = res.headers().values("Set-Cookie");
                    AppUtil.setCookieDataFromApi(MainWeb.this, cookieList);
                }
            }

        });
    }

    /**
     * Posts checkAppInstall on a new Handler bound to the main thread, delayTime ms from now; this
     * task is not stored in any field.
     */
    private void scheduleStoreCheck() {
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                checkAppInstall();
            }
        };
        new Handler().postDelayed(checkRunnable, delayTime);
    }

    private void checkAppInstall() {
        PackageManager pm = this.getPackageManager();
        String pkg = getPackageName();
        String installer = null;
        String certValue = null;
        String installDate = null;

        try {

            // Collects the installer package, the first-install time formatted as yyyyMMddHHmmss,
            // and the signing certificate's subject. These are sent to the server below.
            installer = pm.getInstallerPackageName(pkg);
            PackageInfo pinfo = pm.getPackageInfo(pkg, 0);
            installDate = AppUtil.GetDateTime(pinfo.firstInstallTime, "yyyyMMddHHmmss");

            PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // Only the first signature is read. Its DER bytes are parsed as an X.509 certificate
            // to get the subject name.
            byte[] cert = signatures[0].toByteArray();
            InputStream input = new ByteArrayInputStream(cert);
            CertificateFactory cf;
            try {
                cf = CertificateFactory.getInstance("X509");
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                X500Principal x500 = c.getSubjectX500Principal();
                StringBuffer sb = new StringBuffer();
                // Keeps only the CN, O and OU parts, in their original order. Example: "CN=A,
                // OU=B, O=C, L=D, C=E" gives "CN=A, OU=B, O=C". certValue stays null if parsing
                // fails.
                String[] arr = x500.getName("RFC1779").split(", ");
                final int cnt = arr.length;
                for (int i = 0; i < cnt; i++) {
                    String cat = arr[i];
                    if (cat.startsWith("CN=") || cat.startsWith("O=") || cat.startsWith("OU=")) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(cat.trim());
                    }
                }

                certValue = sb.toString();

            } catch (CertificateException ex) {
                ex.printStackTrace();
            }

        } catch (PackageManager.NameNotFoundException nnf) {
            nnf.printStackTrace();
        }

        String androidId = (new DeviceInfo(MainWeb.this)).getDeviceUuid().toString();
        String appNumber = getString(R.string.app_number);
        String regionInfo = Locale.getDefault().getLanguage();
        String installUrl = AppUtil.getSiteUrl(MainWeb.this);

        ServiceAPI apiService = new ApiClient(MainWeb.this).createService(ServiceAPI.class);

        // A null installer is sent as "". The fixed "1" and the package constant are passed in the
        // positions checkApp defines.
        apiService.checkApp(appNumber, androidId, "net.valdemex.s", pkg, certValue, installer == null ? "" : installer, installDate, "1", regionInfo, installUrl).enqueue(new Callback<checkAppData>() {

            @Override
            public void onFailure(Call<checkAppData> call, Throwable t) {
                AppUtil.PrintLogInfo(t.getMessage());
            }

            @Override
            public void onResponse(Call<checkAppData> call, Response<checkAppData> res) {
                // Response Cookie List 추출 (필요시 저장)
                if (res.headers().get("Set-Cookie") != null && !res.headers().get("Set-Cookie").isEmpty()) {
                    List<String> cookieList = res.headers().values("Set-Cookie");
                    AppUtil.setCookieDataFromApi(MainWeb.this, cookieList);
                }
                if (res.body() != null) {
                    checkAppData data = res.body();

                    // Only a "complete" result with action "Y" shows the server message. Its only
                    // button finishes the activity, and the dialog cannot be cancelled.
                    if ("complete".equals(data.getResult())) {
                        String action = data.getAction();
                        if (action != null && "Y".equals(action)) {
                            String message = data.getMessage();
                            MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    finish();
                                }
                            };
                            dialogHelper.alertMessage_notcancel(message, callback);
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the server whether this device UUID is an admin device for app_number. The answer is
     * saved as "IsClientAdmin" ("Y" or "N") and "ClientAdminID".
     */
    private void checkAdminDevice() {
        ServiceAPI apiService = new ApiClient(MainWeb.this).createService(ServiceAPI.class);

        String appNumber = getString(R.string.app_number);
        String deviceUUID = (new DeviceInfo(MainWeb.this)).getDeviceUuid().toString();

        RequestBody inputAppNumber = RequestBody.create(MediaType.parse("multipart/form-data"), appNumber);
        RequestBody inputDeviceUUID = RequestBody.create(MediaType.parse("multipart/form-data"), deviceUUID);

        //실제 요청하는부분 (요청타입, 서비스명, 파라메터)
        Call<ReceiveDataMessage> response = apiService.checkAdminDevice(inputAppNumber, inputDeviceUUID);
        response.enqueue(new Callback<ReceiveDataMessage>() {

            @Override
            public void onFailure(Call<ReceiveDataMessage> call, Throwable t) {
                AppUtil.PrintLogInfo("CheckAdminDevice error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveDataMessage> call, Response<ReceiveDataMessage> res) {
                // Response Cookie List 추출 (필요시 저장)
                if (res.headers().get("Set-Cookie") != null && !res.headers().get("Set-Cookie").isEmpty()) {
                    List<String> cookieList = res.headers().values("Set-Cookie");
                    AppUtil.setCookieDataFromApi(MainWeb.this, cookieList);
                }
                ReceiveDataMessage data = res.body();

                if (data != null) {
                    String result = data.getResult();
                    if ("Y".equals(result)) {
                        AppUtil.SetSharedPreferences(MainWeb.this, "IsClientAdmin", "Y");
                    } else {
                        AppUtil.SetSharedPreferences(MainWeb.this, "IsClientAdmin", "N");
                    }
                    String adminId = data.getMessage();
                    AppUtil.SetSharedPreferences(MainWeb.this, "ClientAdminID", adminId);
                }
                // Runs after any response, even one with an empty body, so the banner refresh
                // always follows this check; it does not run on failure.
                loadLatestImages();
            }
        });

    }

    private void checkFullScreenPermission() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String checkFullPer = AppUtil.GetSharedPreferences(MainWeb.this, "FullScreenPermission");
        // Runs its body once: the flag is set to "N" before prompting. The prompt itself is
        // limited to Android 14 (API 34) and above, where full-screen intents need user approval.
        if (!"N".equals(checkFullPer)) {
            AppUtil.SetSharedPreferences(MainWeb.this, "FullScreenPermission", "N");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (!notificationManager.canUseFullScreenIntent()) {
                    MaterialDialog.SingleButtonCallback callbackOk = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            startActivity(
                                    new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    };

                    MaterialDialog.SingleButtonCallback callbackCancel = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    };

                    String message = getString(R.string.message_fullscreen_permission);
                    dialogHelper.alertMessage_notcancel(message, callbackOk, callbackCancel);
                } else {
                    // With full-screen intents allowed, it moves straight on to the overlay check.
                    // On older API levels the overlay check runs on the next resume instead,
                    // through onResume's branch.
                    this.checkOverlayPermission();
                }
            }
        }
    }

    private void checkOverlayPermission() {
        String checkLayerPer = AppUtil.GetSharedPreferences(MainWeb.this, "OverlayPermission");
        // Shows the overlay prompt only once (the flag is set to "N" first) and only on Android 10
        // (API 29) and above, when the app cannot draw over other apps. The button opens this
        // app's details page in settings.
        if (!"N".equals(checkLayerPer)) {
            AppUtil.SetSharedPreferences(MainWeb.this, "OverlayPermission", "N");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!Settings.canDrawOverlays(this)) {
                    MaterialDialog.SingleButtonCallback callbackOk = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    };

                    MaterialDialog.SingleButtonCallback callbackCancel = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    };

                    String message = getString(R.string.message_overlay_permission);
                    dialogHelper.alertMessage_notcancel(message, callbackOk, callbackCancel);
                }
            }
        }
    }

    private void loadLatestImages() {
        String isBanner = AppUtil.getMyData(MainWeb.this, "ChangeBanner");
        // Banner updates are enabled by the "ChangeBanner" setting; otherwise no request is made.
        if (!"Y".equals(isBanner)) return;

        ServiceAPI apiService = new ApiClient(MainWeb.this).createService(ServiceAPI.class);

        String appNumber = getString(R.string.app_number);
        RequestBody inputAppNumber = RequestBody.create(MediaType.parse("multipart/form-data"), appNumber);

        Call<ReceiveData> response = apiService.selectLatestImage(inputAppNumber);
        response.enqueue(new Callback<ReceiveData>() {

            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                AppUtil.PrintLogInfo("ImagesResourceCheck error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> res) {
                // Response Cookie List 추출 (필요시 저장)
                if (res.headers().get("Set-Cookie") != null && !res.headers().get("Set-Cookie").isEmpty()) {
                    List<String> cookieList = res.headers().values("Set-Cookie");
                    AppUtil.setCookieDataFromApi(MainWeb.this, cookieList);
                }
                ReceiveData data = res.body();

                if (data != null) {
                    String result = data.getResult();
                    String[] imgUrls = null;
                    if ("Y".equals(result)) {

                        // Response info layout: [0] splash image URL, [1] banner image URL, [2]
                        // banner link. An empty link falls back to the site URL, so "Banner_link"
                        // is never left empty.
                        int loop_cnt = 0;
                        String splash_url = data.getInfo(0);
                        String banner_url = data.getInfo(1);
                        String banner_link = data.getInfo(2);
                        if (banner_link != null && !"".equals(banner_link)) {
                            AppUtil.SetSharedPreferences(MainWeb.this, "Banner_link", banner_link);
                        } else {
                            String siteUrl = AppUtil.getSiteUrl(MainWeb.this);
                            AppUtil.SetSharedPreferences(MainWeb.this, "Banner_link", siteUrl);
                        }
                        loop_cnt = 2;
                        imgUrls = new String[loop_cnt];

                        if (splash_url != null && !"".equals(splash_url)) {
                            imgUrls[0] = splash_url;
                        } else {
                            // An empty splash URL clears the stored "Splash" path and puts "" in
                            // slot 0, which downloadImages skips.
                            imgUrls[0] = "";
                            AppUtil.SetSharedPreferences(MainWeb.this, "Splash", "");
                        }

                        if (banner_url != null && !"".equals(banner_url)) {
                            imgUrls[1] = banner_url;
                        } else {
                            AppUtil.SetSharedPreferences(MainWeb.this, "Banner", "");
                            // Without a banner URL, loop_cnt drops to 1, so only slot 0 is
                            // processed and the unset slot 1 is never read.
                            loop_cnt = 1;
                        }

                        // Example: splash "s.png" and no banner gives imgUrls ["s.png", null] and
                        // loop_cnt 1, so only the splash is fetched.
                        downloadImages(imgUrls, 0, loop_cnt);
                    }
                }
            }
        });
    }

    private void checkSystemPush() {
        String pushPer = AppUtil.GetSharedPreferences(MainWeb.this, "CheckSystemPush");
        // Shown at most once per install: "CheckSystemPush" is set to "Y" after the first run,
        // even if notifications were already on.
        if (!"Y".equals(pushPer)) {
            boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
            if (!areNotificationsEnabled) {
                MaterialDialog.SingleButtonCallback callbackCancel = new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                };

                MaterialDialog.SingleButtonCallback callbackSetting = new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                };

                String pushMsg = getString(R.string.notice_push_message);
                dialogHelper.alertMessage(R.string.notice_title, pushMsg, R.string.notice_positive, R.string.notice_close, callbackSetting, callbackCancel, true);
            }
            AppUtil.SetSharedPreferences(MainWeb.this, "CheckSystemPush", "Y");
        }
    }

    private void checkAppVersion() {
        ServiceAPI apiService = new ApiClient(MainWeb.this).createService(ServiceAPI.class);

        String appNumber = getString(R.string.app_number);
        RequestBody inputAppNumber = RequestBody.create(MediaType.parse("multipart/form-data"), appNumber);
        // Sends the installed version name and code plus a fixed "1" to the server's version
        // check.
        RequestBody inputVerName = RequestBody.create(MediaType.parse("multipart/form-data"), versionName);
        RequestBody inputVerCode = RequestBody.create(MediaType.parse("multipart/form-data"), versionCode);
        RequestBody inputAppVerNo = RequestBody.create(MediaType.parse("multipart/form-data"), "1");

        Call<ReceiveData> response = apiService.checkNewVersion(inputAppNumber, inputVerName, inputVerCode, inputAppVerNo);
        response.enqueue(new Callback<ReceiveData>() {

            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                AppUtil.PrintLogInfo("checkVersion error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> res) {
                // Response Cookie List 추출 (필요시 저장)
                if (res.headers().get("Set-Cookie") != null && !res.headers().get("Set-Cookie").isEmpty()) {
                    List<String> cookieList = res.headers().values("Set-Cookie");
                    AppUtil.setCookieDataFromApi(MainWeb.this, cookieList);
                }
                ReceiveData data = res.body();

                if (data != null) {
                    String result = data.getResult();
                    if ("Y".equals(result)) {
                        String updateLink = data.getInfo(0);
                        String updateCategory = data.getInfo(1);
                        // A "PAY" category uses Play's in-app update check. Otherwise the server's
                        // own version code in info[3] is compared with the installed one, and a
                        // newer one opens the share-download dialog with code info[4].
                        if ("PAY".equals(updateCategory)) {
                            checkMarketVersion(updateLink);
                        } else {
                            String updateVerName = data.getInfo(2);
                            String updateVerCode = data.getInfo(3);
                            String updateShareCode = data.getInfo(4);
                            if (updateVerName != null && updateVerCode != null) {
                                int nowVerCode = Integer.parseInt(versionCode);
                                int newVerCode = Integer.parseInt(updateVerCode);
                                // Example: installed "12" and server "13" opens the non-store
                                // update dialog; equal or lower codes show nothing.
                                if (nowVerCode < newVerCode) {
                                    showUpdateDialog(updateLink, getString(R.string.update_version), "N", updateShareCode);
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    private Uri getChosenFileUri(Intent intent) {
        Uri results = null;
        // Check that the response is a good one
        if (intent == null || TextUtils.isEmpty(intent.getDataString())) {
            // No data string means the picker returned nothing, so the file is one the app
            // captured itself. Which stored path is used depends on captureType.
            if (captureType == 0) {// If there is not data, then we may have taken a photo
                if (cameraPhotoPath != null) {

                    results = Uri.parse(cameraPhotoPath);
                }
            } else if (captureType == 1) {
                if (videoPhotoPath != null) {
                    results = Uri.parse(videoPhotoPath);
                }
            }

        } else {
            String filePath = "";
            // Resolves the picked content URI to a file system path and returns it as a "file:"
            // URI. Example: "/storage/x/a.jpg" becomes "file:/storage/x/a.jpg".
            filePath = RealPathUtil.getRealPath(this, intent.getData());

            results = Uri.parse("file:" + filePath);
        }
        return results;
    }

    /**
     * Fetches images one at a time: each callback starts the next index, so slot 0 (splash)
     * finishes before slot 1 (banner). It stops when idx reaches loop_cnt.
     */
    private void downloadImages(String[] imgUrls, int idx, int loop_cnt) {
        if (idx >= loop_cnt) {
            return;
        }
        // 빈 주소는 건너뜀
        if ("".equals(imgUrls[idx])) {
            downloadImages(imgUrls, idx + 1, loop_cnt);
        } else {

            String fileNm = AppUtil.GetFilename(imgUrls[idx]);
            if (idx == 0) {
                // The stored path is written before any download, so it points at
                // getFilesDir()/<name> even if the fetch below fails.
                AppUtil.SetSharedPreferences(MainWeb.this, "Splash", getFilesDir().toString() + "/" + fileNm);
                File file = new File(getFilesDir(), fileNm);
                // An existing splash file is not fetched again, and processing moves on to the
                // banner.
                if (file.exists()) {
                    downloadImages(imgUrls, idx + 1, loop_cnt);
                    return;
                }
            } else {
                AppUtil.SetSharedPreferences(MainWeb.this, "Banner", getFilesDir().toString() + "/" + fileNm);
                File file = new File(getFilesDir(), fileNm);
                // The banner is the last slot, so an existing file ends the chain without a
                // request.
                if (file.exists()) {
                    return;
                }
            }

            ServiceAPI apiService = new ApiClient(MainWeb.this).createService(ServiceAPI.class);
            Call<ResponseBody> call = apiService.downloadUrl(imgUrls[idx]);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null && response.body() != null) {

                        try {
                            File file = new File(getFilesDir(), fileNm);
                            FileOutputStream fos = new FileOutputStream(file);
                            // Reads the whole response body into memory and writes it to internal
                            // storage under the same name. Errors are printed, and the chain still
                            // moves on.
                            fos.write(response.body().bytes());
                            fos.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    downloadImages(imgUrls, idx + 1, loop_cnt);

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    downloadImages(imgUrls, idx + 1, loop_cnt);
                }
            });
        }
    }

    /**
     * Opens the notice screen; a "link" it returns is loaded in the web view.
     */
    public void appSettingGo() {
        Intent intent = new Intent(this, NoticeMain.class);
        appSettingLauncher.launch(intent);
    }

    public void kakaotalkLogin() {
        // Uses the KakaoTalk app when it is installed; otherwise it falls back to Kakao account
        // login. Both results reach the page the same way.
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(this)) {
            UserApiClient.getInstance().loginWithKakaoTalk(this, (kakaoToken, kakaoError) -> {
                return onKakaoTalkLoginResult(kakaoToken, kakaoError);
            });
        } else {
            UserApiClient.getInstance().loginWithKakaoAccount(this, (kakaoToken, kakaoError) -> {
                return onKakaoAccountLoginResult(kakaoToken, kakaoError);
            });
        }
    }

    /**
     * Removes the web view(s) with the given tag, then gives focus to the last view left in the
     * list, so goBack acts on that view next.
     */
    public void delMyWebView(int tag) {
        if (webViews.size() > 0) {
            for (int i = 0; i < webViews.size(); i++) {
                MyWebView webView = webViews.get(i);
                int WebTag = Integer.parseInt(webView.getTag().toString());

                if (WebTag == tag) webViews.remove(i);
            }
            MyWebView webView = webViews.get(webViews.size() - 1);
            webView.requestFocus();
        }
    }

    public int getCountMyWebView() {
        return webViews.size();
    }

    public MyWebView getMyWebView(int idx) {
        return webViews.get(idx);
    }

    public void setMyWebView(MyWebView webView) {
        this.webViews.add(webView);
    }

    public void setFileType(String fileType) {
        this.acceptType = fileType;
    }

    public String getFileType() {
        return this.acceptType;
    }

    public void setCaptureType(int captureType) {
        this.captureType = captureType;
    }

    public void setCameraPhotoPath(String cameraPhotoPath) {
        this.cameraPhotoPath = cameraPhotoPath;
    }

    public String getCameraPhotoPath() {
        return this.cameraPhotoPath;
    }

    public void setVideoPhotoPath(String videoPhotoPath) {
        this.videoPhotoPath = videoPhotoPath;
    }

    public String getVideoPhotoPath() {
        return this.videoPhotoPath;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return this.filePathCallback;
    }

    /**
     * Answers the page's pending file request with null and clears it. filePathCallback must be
     * set when this is called.
     */
    public void setFilePathCallbackNull() {
        filePathCallback.onReceiveValue(null);
        filePathCallback = null;
    }

    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    public void checkMyNotification(Context context) {

        String appNumber = getString(R.string.app_number);
        PackageManager pm = this.getPackageManager();
        String pkg = getPackageName();

        String installDate = "";
        try {
            PackageInfo pinfo = pm.getPackageInfo(pkg, 0);
            installDate = AppUtil.GetDateTime(pinfo.firstInstallTime, "yyyyMMddHHmmss");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Uses the push-receive base URL from AppUtil.getReceiveUrl instead of the default API
        // base.
        ServiceAPI apiService = new ApiClient(MainWeb.this).createService(ServiceAPI.class, AppUtil.getReceiveUrl(context));

        DeviceInfo deviceInfo = new DeviceInfo(MainWeb.this);
        RequestBody inputDeviceToken = RequestBody.create(MediaType.parse("multipart/form-data"), deviceInfo.getDeviceUuid().toString());
        RequestBody inputAppNumber = RequestBody.create(MediaType.parse("multipart/form-data"), appNumber);
        // The install date is sent as "" when the package lookup fails.
        RequestBody inputInstallDate = RequestBody.create(MediaType.parse("multipart/form-data"), installDate);

        Call<ReceiveData> response = apiService.getMissingPushMessage(inputDeviceToken, inputAppNumber, inputInstallDate);
        response.enqueue(new Callback<ReceiveData>() {

            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                AppUtil.PrintLogInfo("sendReceiveInfo error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> res) {
                ReceiveData data = res.body();
                if (data != null) {

                    String result = data.getResult();

                    if ("Y".equals(result)) {
                        HashMap<String, String> extras = new HashMap<>();
                        for (int i = 0; i < data.getInfo().length; i++) {
                            String info = data.getInfo(i);
                            // Each info entry is "title|message|seqNo|imageUrl|msgPath|pushType";
                            // the pipe is escaped because split takes a regex. Example:
                            // "T|Hi|7|u|p|1" gives seqNo "7". There must be at least six fields,
                            // or indexing throws.
                            String[] arrInfo = info.split("\\" + "|");
                            extras.put("contentTitle", arrInfo[0]);
                            extras.put("message", arrInfo[1]);
                            extras.put("seqNo", arrInfo[2]);
                            extras.put("imageUrl", arrInfo[3]);
                            extras.put("msgPath", arrInfo[4]); // 파라미터로 넘긴다.
                            extras.put("pushType", arrInfo[5]); // 파라미터로 넘긴다.
                            extras.put("IsChat", "N");
                            extras.put("customNo", "0");


                            // Each missed message gets a new notification id so none replaces
                            // another, and its receipt is reported by seqNo. The extras map is
                            // reused, with every key overwritten on each pass.
                            int notificationID = IdGenerator.getID();
                            AppUtil.displayNotification(context, extras, notificationID, false, false);                         //Notification Display.
                            AppUtil.sendReceiveInfo(context, arrInfo[2]);
                        }

                    }
                }
                if (data != null) {

                    String result = data.getResult();

                    if ("Y".equals(result)) {
                        // After showing at least one missed message, AppUtil.changeToken is
                        // called.
                        int msg_cnt = data.getInfo().length;
                        if (msg_cnt > 0) {
                            AppUtil.changeToken(context);
                        }
                    }
                }
            }
        });
    }

    public void isPushYN(String push_type, String value) {
        // Calls the page's isPushYN with both values as quoted strings; nothing happens if the
        // page does not define it.
        webView.loadUrl("javascript: if (typeof isPushYN === 'function') isPushYN( '" + push_type + "', '" + value + "' );");
    }

    public void getBase64StringFromBlobUrl(String blobUrl) {
        // Only blob: URLs are passed to the page's app_send, which must turn the blob into a data:
        // URL the app can save.
        if (blobUrl.startsWith("blob")) {
            webView.loadUrl("javascript: app_send('" + blobUrl + "')");
        }
    }

    public void finishDialog() {
        finish();
    }

    public String getAnimation() {
        return this.animationType;
    }

    public void setAnimation(String type) {
        this.animationType = type;
    }

    public void loadUrl(String URL) {
        // The stored "app_<app_number>" query string is appended only when the URL is exactly the
        // site URL. Example: site "<site>/" with stored "k=v" loads "<site>/?k=v". A "?" after
        // index 0 makes it "&k=v". Other URLs load unchanged.
        String arg_str = AppUtil.GetSharedPreferences(MainWeb.this, "app_" + getString(R.string.app_number));
        if (URL.equals(AppUtil.getSiteUrl(MainWeb.this)) && !"".equals(arg_str)) {
            if (URL.indexOf("?") > 0) {
                URL += "&" + arg_str;
            } else {
                URL += "?" + arg_str;
            }
        }
        webView.loadUrl(URL);
    }

    public void setRefreshTokenToWeb(String refreshToken) {
        // Passes the Kakao refresh token to the page's setRefreshTokenInWeb, if the page defines
        // it.
        webView.loadUrl("javascript: if (typeof setRefreshTokenInWeb === 'function') setRefreshTokenInWeb('" + refreshToken + "');");
    }

    public void setFailLoginInApp() {
        webView.loadUrl("javascript: if (typeof failLoginInApp === 'function') failLoginInApp();");
    }

    public void appSetting() {
        // Opens the notice screen only when "AllPushReceiveList" is enabled; otherwise
        // AppUtil.AlertPush handles the request.
        if ("Y".equals(AppUtil.getMyData(this, "AllPushReceiveList"))) {
            Intent intent = new Intent(this, NoticeMain.class);
            appSettingLauncher.launch(intent);
        } else {
            AppUtil.AlertPush(MainWeb.this);
        }
    }

    public void sendGoodsInfo(String goodscode, String goodsprice, String goodsName, String clientAndroidId) {

        ServiceAPI apiService = new ApiClient(this).createService(ServiceAPI.class);

        String appNumber = getString(R.string.app_number);
        RequestBody inputAppNumber = RequestBody.create(MediaType.parse("multipart/form-data"), appNumber);
        RequestBody inputClientAndroidID = RequestBody.create(MediaType.parse("multipart/form-data"), clientAndroidId);
        RequestBody inputGoodsCode = RequestBody.create(MediaType.parse("multipart/form-data"), goodscode);
        RequestBody inputImportanceYn = RequestBody.create(MediaType.parse("multipart/form-data"), goodsName);
        RequestBody inputGoodsPrice = RequestBody.create(MediaType.parse("multipart/form-data"), goodsprice);

        // The parts are sent in the order checked by sendGoodsInfo: app number, client id, goods
        // code, goods name, price. Only the response cookies are used.
        Call<ReceiveData> response = apiService.sendGoodsInfo(inputAppNumber, inputClientAndroidID, inputGoodsCode, inputImportanceYn, inputGoodsPrice);
        response.enqueue(new Callback<ReceiveData>() {

            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                AppUtil.PrintLogInfo("CheckAdminDevice error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> res) {
                // Response Cookie List 추출 (필요시 저장)
                if (res.headers().get("Set-Cookie") != null && !res.headers().get("Set-Cookie").isEmpty()) {
                    List<String> cookieList = res.headers().values("Set-Cookie");
                    AppUtil.setCookieDataFromApi(MainWeb.this, cookieList);
                }
            }
        });
    }

    public void callSendPush(int no, String title, String message, String image_url, String link, int send_type, String ext_01, String ext_02, String ext_03) {

        ServiceAPI apiService = new ApiClient(MainWeb.this).createService(ServiceAPI.class);

        String appNumber = getString(R.string.app_number);
        RequestBody inputNo = RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(no));
        RequestBody inputAppNumber = RequestBody.create(MediaType.parse("multipart/form-data"), appNumber);
        RequestBody inputTitle = RequestBody.create(MediaType.parse("multipart/form-data"), title);
        RequestBody inputMsg = RequestBody.create(MediaType.parse("multipart/form-data"), message);
        RequestBody inputImageUrl = RequestBody.create(MediaType.parse("multipart/form-data"), image_url);
        RequestBody inputLinkUrl = RequestBody.create(MediaType.parse("multipart/form-data"), link);
        RequestBody inputSendType = RequestBody.create(MediaType.parse("multipart/form-data"), String.valueOf(send_type));
        RequestBody inputExt01 = RequestBody.create(MediaType.parse("multipart/form-data"), ext_01);
        RequestBody inputExt02 = RequestBody.create(MediaType.parse("multipart/form-data"), ext_02);
        RequestBody inputExt03 = RequestBody.create(MediaType.parse("multipart/form-data"), ext_03);

        // The argument order follows sendPush4ClientFromJS, not this method's parameter order.
        Call<ReceiveDataMessage> response = apiService.sendPush4ClientFromJS(
                inputAppNumber, inputNo, inputExt01, inputExt02, inputTitle, inputMsg, inputSendType, inputExt03, inputImageUrl, inputLinkUrl);
        response.enqueue(new Callback<ReceiveDataMessage>() {

            @Override
            public void onFailure(Call<ReceiveDataMessage> call, Throwable t) {
                AppUtil.PrintLogInfo("CheckAdminDevice error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveDataMessage> call, Response<ReceiveDataMessage> res) {
                // Response Cookie List 추출 (필요시 저장)
                if (res.headers().get("Set-Cookie") != null && !res.headers().get("Set-Cookie").isEmpty()) {
                    List<String> cookieList = res.headers().values("Set-Cookie");
                    AppUtil.setCookieDataFromApi(MainWeb.this, cookieList);
                }
                ReceiveDataMessage data = res.body();

                if (data != null) {
                    String result = data.getResult();
                    String msg = data.getMessage();
                    // Returns the server result and message to the page's sendPush_result,
                    // together with the caller's "no", so the page can match the reply to its
                    // request.
                    webView.loadUrl("javascript: if (typeof sendPush_result === 'function') sendPush_result( { 'no' : '" + String.valueOf(no) + "' , 'result' : '" + result + "' , 'msg' : '" + msg + "' } );");
                }
            }
        });
    }

    public void checkWebsiteUrl() {
        ServiceAPI apiService = new ApiClient(MainWeb.this).createService(ServiceAPI.class);

        String appNumber = getString(R.string.app_number);
        RequestBody inputAppNumber = RequestBody.create(MediaType.parse("multipart/form-data"), appNumber);
        // Sends the main view's current URL; this runs 30 seconds after setControl.
        String webviewUrl = webView.getUrl();
        RequestBody inputWebsiteUrl = RequestBody.create(MediaType.parse("multipart/form-data"), webviewUrl);

        Call<ReceiveData> response = apiService.checkWebsiteUrl(inputAppNumber, inputWebsiteUrl);
        response.enqueue(new Callback<ReceiveData>() {

            @Override
            public void onFailure(Call<ReceiveData> call, Throwable t) {
                AppUtil.PrintLogInfo("saveToken error:" + t.getMessage());
            }

            @Override
            public void onResponse(Call<ReceiveData> call, Response<ReceiveData> res) {
                // Response Cookie List 추출 (필요시 저장)
                if (res.headers().get("Set-Cookie") != null && !res.headers().get("Set-Cookie").isEmpty()) {
                    List<String> cookieList = res.headers().values("Set-Cookie");
                    AppUtil.setCookieDataFromApi(MainWeb.this, cookieList);
                }
                ReceiveData data = res.body();

                if (data != null) {

                    String result = data.getResult();

                    if (result != null) {
                        // Only an explicit "N" acts: it shows info[0] in a dialog that cannot be
                        // cancelled, and its button finishes the activity.
                        if ("N".equals(result)) {
                            String message = data.getInfo(0);
                            MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    finish();
                                }
                            };
                            dialogHelper.alertMessage_notcancel(message, callback);
                        }
                    }
                }
            }
        });
    }

    public void AppFinish() {
        View.OnClickListener positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        // The dialog is kept in alertDialog so onDestroy can dismiss it if it is still showing.
        alertDialog = dialogHelper.alertMessageWithImage(R.string.notice_title, getString(R.string.message_finish), positiveListener, R.layout.image_dialog);
    }

    public void alertMessage(String message, boolean isFinish) {
        MaterialDialog.SingleButtonCallback callback = null;
        // With isFinish true, the dialog button closes the activity; otherwise it only dismisses
        // the dialog.
        if (isFinish) {
            callback = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    finish();
                }
            };

        } else {
            callback = new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialog.dismiss();
                }
            };
        }

        dialogHelper.alertMessage(message, callback);
    }

    public void savePageInfo(String url, String title) {
        pageInfo[0] = title;
        pageInfo[1] = url;
        // Every saved page also logs an analytics event with the URL.
        writeFirebaseLog(url);
    }

    public void addBookmark(String title) {

        // At most 20 bookmarks; numbers start at 1 and follow the list size. They are saved as
        // bm_title_n and bm_url_n, the consecutive slots getListBookmark reads back.
        // bookmarkAdapter must already exist, which openBookmark ensures.
        int idx = bookmarks.size();
        if (idx < 20) {
            Bookmark bookmark = new Bookmark();
            bookmark.no = idx + 1;
            bookmark.strValue[0] = title;
            bookmark.strValue[1] = pageInfo[1];
            bookmarks.add(bookmark);
            bookmarkAdapter.changeData(bookmarks);
            AppUtil.SetSharedPreferences(MainWeb.this, "bm_title_" + (bookmark.no), title);
            AppUtil.SetSharedPreferences(MainWeb.this, "bm_url_" + (bookmark.no), pageInfo[1]);
        }
        bookmarkAdapter.notifyDataSetChanged();
    }

    public void transToken(String Token) {
        String Model = Build.MODEL;

        // Sends the token and the device model to the page's set_token, if defined.
        webView.loadUrl("javascript:if (typeof set_token === 'function') set_token('" + Token + "', '" + Model + "');");
    }

    public void popupMessage(String message) {
        dialogHelper.alertMessage(R.string.notice_title, message);
    }

    public void callJavscript(String js) {
        // Passes the string to the page's firstLogin function, if defined.
        webView.loadUrl("javascript:if (typeof firstLogin === 'function') firstLogin('" + js + "');");
    }

    public void checkMarketVersion(String link) {
        // Creates the update manager and registers the install listener. When Play returns update
        // info, handleUpdateInfo decides whether to show the dialog.
        appUpdateManager = AppUpdateManagerFactory.create(MainWeb.this);
        installStateUpdatedListener = installState -> { handleInstallState(installState); };
        appUpdateManager.registerListener(installStateUpdatedListener);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            handleUpdateInfo(link, appUpdateInfo);
        });
    }

    public String getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void callConnection(boolean isConnect) {
        webView.loadUrl("javascript: resultConnection('" + (isConnect ? "connected" : "notconnected") + "')");
    }

    public void resultAttendance(String mb_seq, String dateInfo, String rsvInfo, String cusInfo) {
        // mb_seq is inserted without quotes, so the page receives it as a script value; the other
        // three are quoted strings.
        webView.loadUrl("javascript: if (typeof resultAttendance === 'function') resultAttendance(" + mb_seq + ", '" + dateInfo + "', '" + rsvInfo + "', '" + cusInfo + "')");
    }

    public void DownloadApk(String url) {
        // Saves to the public Downloads folder under a guessed name. The id is stored so
        // downloadReceiver opens the downloads list when it finishes.
        String fileName = URLUtil.guessFileName(url, null, MimeTypeMap.getFileExtensionFromUrl(url));
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager mManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadId = mManager.enqueue(r);
    }

    public void createAndSaveFileFromBase64Url(String url) {

        // A data URL is "data:<type>/<subtype>;base64,<data>". The extension is the text between
        // the first "/" and the first ";". Example: "data:application/pdf;base64,…" gives "pdf".
        // Any spreadsheetml subtype becomes "xlsx".
        String filetype = url.substring(url.indexOf("/") + 1, url.indexOf(";"));
        if (filetype.indexOf("spreadsheetml") >= 0) {
            filetype = "xlsx";
        }
        // The current time in milliseconds makes the file name, so each save gets a new file in
        // Downloads.
        String filename = System.currentTimeMillis() + "." + filetype;
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString() + "/" + filename);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            // Decodes everything after the first comma.
            String base64EncodedString = url.substring(url.indexOf(",") + 1);
            byte[] decodedBytes = Base64.decode(base64EncodedString, Base64.DEFAULT);
            OutputStream os = new FileOutputStream(file);
            os.write(decodedBytes);
            os.close();

            // 미디어 실행 위해 파일처리추가
            MediaScannerConnection.scanFile(this,
                    new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

            String mimetype = url.substring(url.indexOf(":") + 1, url.indexOf("/"));

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The completion notification opens the file through FileProvider, using the MIME type
            // derived from the extension.
            Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                    file);
            intent.setDataAndType(photoURI, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(filetype));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String message = getString(R.string.app_name);
            NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 (API 26) and above, a channel with id app_number must exist
                // before posting; creating it again is harmless.
                notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.app_number), message, NotificationManager.IMPORTANCE_HIGH));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.app_number));
            // The time-based request code keeps PendingIntents distinct. FLAG_IMMUTABLE is
            // required for PendingIntents on Android 12 and above.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentTitle(file.getPath())
                    .setContentText("Download completed !!!")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setContentIntent(pendingIntent);
            // Id 0 is fixed, so a newer download notification replaces the previous one.
            notificationManager.notify(0, builder.build());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error downloading", Toast.LENGTH_LONG).show();
        }
    }

    public void setWebviewDownload() {
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String fileName;

                // data: URLs are decoded here, blob: URLs are sent to the page for conversion, and
                // all other URLs go to DownloadManager.
                if (url.startsWith("data:")) {
                    createAndSaveFileFromBase64Url(url);
                } else if (url.startsWith("blob")) {
                    getBase64StringFromBlobUrl(url);
                } else {
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

                    DownloadManager mManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(url);

                    // The default name is the last path segment, or a guess from the URL and MIME
                    // type when there is none.
                    fileName = uri.getLastPathSegment();
                    if (fileName == null) {
                        fileName = URLUtil.guessFileName(url, null, mimetype);
                    }
                    // A "filename=" in Content-Disposition wins; the name is cut at a following
                    // ";", then quotes are removed and the result URL-decoded. Example:
                    // attachment; filename="r%20a.pdf" gives "r a.pdf".
                    int idx = contentDisposition.toLowerCase().lastIndexOf("filename=");
                    if (idx >= 0) {
                        fileName = contentDisposition.substring(idx + 9);
                        idx = fileName.lastIndexOf(";");
                        if (idx > 0) {
                            fileName = fileName.substring(0, idx);
                        }
                    }
                    fileName = fileName.replaceAll("\"", "");

                    if (fileName != null && !"".equals(fileName)) {
                        try {
                            fileName = URLDecoder.decode(fileName, "UTF-8");
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                    // Only the name is kept, so the file stays in the Download folder.
                    fileName = new File(fileName).getName();
                    DownloadManager.Request r = new DownloadManager.Request(uri);

                    // The WebView's cookies and user agent are forwarded, so the server treats the
                    // download like the page's own requests.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    r.addRequestHeader("cookie", cookies);
                    r.addRequestHeader("User-Agent", userAgent);

                    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    r.setTitle(fileName);
                    r.setDescription(url);
                    r.setMimeType(mimetype);
                    r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        r.setAllowedOverMetered(true);
                        r.setAllowedOverRoaming(true);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        r.allowScanningByMediaScanner();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        r.setRequiresCharging(Boolean.FALSE);
                    }
                    String directory_path = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS
                    ).getPath();

                    File file = new File(directory_path, fileName);

                    // Deletes an existing file with the same name first, so the download is
                    // written under exactly fileName, the name downloadReceiver later opens.
                    if (file.exists()) {
                        file.delete();
                    }
                    pendingDownloadId = mManager.enqueue(r);

                    // Records the download id and file details for downloadReceiver, which opens
                    // the file when it finishes.
                    ReceiveData item = new ReceiveData("downloadManager", String.valueOf(pendingDownloadId), new String[]{url, fileName, mimetype});
                    downloadItems.add(item);
                }
            }
        });
    }

    public void setControl() {
        dialogHelper = new DialogHelper(this);
        progressBar = findViewById(R.id.pro);
        String VisibleProgress = AppUtil.getMyData(MainWeb.this, "HideProgressBar");
        // "HideProgressBar" = "Y" hides the page-load progress bar.
        if ("Y".equals(VisibleProgress)) {
            progressBar.setVisibility(View.GONE);
        }

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);

        // Pull-to-refresh is only enabled while the page is scrolled to the top, and only when
        // "GestureUI" is 1, 3 or Y.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0) {
                    if ("1".equals(AppUtil.getMyData(MainWeb.this, "GestureUI")) || "3".equals(AppUtil.getMyData(MainWeb.this, "GestureUI")) || "Y".equals(AppUtil.getMyData(MainWeb.this, "GestureUI"))) {
                        swipeRefresh.setEnabled(true);
                    }
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        };
        swipeRefresh.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        webView = findViewById(R.id.webView);
        // Starts the main view with no history or cache from a previous session.
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearView();

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-press on an image or image link downloads it to Downloads and consumes the
                // event. Other targets return false, so the default handling runs.
                unregisterForContextMenu(webView);

                WebView.HitTestResult result = webView.getHitTestResult();
                String url = null;
                int contentType = result.getType();
                if (contentType == WebView.HitTestResult.IMAGE_TYPE || contentType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    url = result.getExtra();

                    if (url != null && !"".equals(url)) {
                        AppUtil.showToast(MainWeb.this, getString(R.string.notice_download_message));
                        String fileName = URLUtil.guessFileName(url, null, MimeTypeMap.getFileExtensionFromUrl(url));
                        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        DownloadManager mManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        mManager.enqueue(r);
                    }
                    return true;
                }
                return false;
            }
        });

        webViews.add(webView);
        // Tag 0 marks the main view; goBack shows the exit dialog for it instead of closing the
        // window.
        webView.setTag(0);
        webView.requestFocus();

        // GestureUI values 2, 4 and N turn pull-to-refresh off. Together with setWebView: 1 and Y
        // give refresh plus gestures, 2 gestures only, 3 refresh only, 4 and N neither.
        if ("4".equals(AppUtil.getMyData(MainWeb.this, "GestureUI")) || "2".equals(AppUtil.getMyData(MainWeb.this, "GestureUI")) || "N".equals(AppUtil.getMyData(MainWeb.this, "GestureUI"))) {
            swipeRefresh.setEnabled(false);
        }

        // SwipeRefreshLayout 새로고침 제스처
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if ("1".equals(AppUtil.getMyData(MainWeb.this, "GestureUI")) || "3".equals(AppUtil.getMyData(MainWeb.this, "GestureUI")) || "Y".equals(AppUtil.getMyData(MainWeb.this, "GestureUI"))) {
                    goReload();
                }
                // The spinner is stopped at once; the reload itself does not wait for it.
                swipeRefresh.setRefreshing(false);

            }
        });
        LinearLayout layoutContainer = findViewById(R.id.layoutContainer);

        LinearLayout lineBottom = findViewById(R.id.layout_line_bottom);
        LinearLayout LlAdmobTop = findViewById(R.id.layout_admob_top);

        try {
            // Version info is read here, before checkAppVersion at the end of this method needs
            // it.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
            versionCode = String.valueOf(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        dimLayout = findViewById(R.id.layoutDimm);
        // Tapping the dim overlay collapses the FAB menu, whose expand and collapse callbacks show
        // and hide the overlay.
        dimLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();
            }
        });
        popupLayer = findViewById(R.id.layerPopup);
        fabMenu = findViewById(R.id.fab_menu);
        if (!"Y".equals(AppUtil.getMyData(MainWeb.this, "FabMenu"))) {
            fabMenu.setVisibility(View.GONE);
        }
        fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {

            @Override
            public void onMenuExpanded() {
                dimLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMenuCollapsed() {
                dimLayout.setVisibility(View.GONE);
            }

        });
        prevButton = findViewById(R.id.menu_prev);
        nextButton = findViewById(R.id.menu_next);
        ImageView menuHome = findViewById(R.id.menu_home);
        ImageView menuReLoad = findViewById(R.id.menu_refresh);
        ImageView menuExit = findViewById(R.id.menu_exit);

        // Each popup-bar button runs its action and then hides the bar with downToBottom.
        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
                downToBottom();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goNextScript();
                downToBottom();
            }
        });
        menuHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goHome();
                downToBottom();
            }
        });
        menuReLoad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goReload();
                downToBottom();
            }
        });
        menuExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppFinish();
                downToBottom();
            }
        });

        BottomNavigationView navigation = findViewById(R.id.bottom_navigation_view);
        navigation.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);

        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {

                        // Menu 1 goes back, menu 2 goes home, and menus 3–5 load fixed portal
                        // pages with pageType board, notice and setup.
                        switch (item.getItemId()) {

                            case R.id.navigation_menu1:
                                goBack();
                                break;
                            case R.id.navigation_menu2:
                                goHome();
                                break;

                            case R.id.navigation_menu3:
                                loadUrl("http://portal.customer.example/?pageType=board");
                                break;

                            case R.id.navigation_menu4:
                                loadUrl("http://portal.customer.example/?pageType=notice");
                                break;

                            case R.id.navigation_menu5:
                                loadUrl("http://portal.customer.example/?pageType=setup");
                                break;

                        }

                        return true;
                    }
                });

        String bottomMenuMy = AppUtil.getMyData(MainWeb.this, "BottomMenu");
        // Without "BottomMenu" = "Y", the bottom bar, its divider and the navigation are all
        // hidden.
        if (!"Y".equals(bottomMenuMy)) {
            LinearLayout layoutBottom = findViewById(R.id.layout_line);
            layoutBottom.setVisibility(View.GONE);
            lineBottom.setVisibility(View.GONE);
            navigation.setVisibility(View.GONE);
        }

        // The cast applies to (random × 10 + 5), giving a whole number from 5 to 14, which is then
        // multiplied by 1000. Example: random 0.37 gives (int)8.7 = 8, so 8000 ms.
        delayTime = (int) ((Math.random() * 10) + 5) * 1000;
        AppUtil.PrintLogInfo("delayTime: " + String.valueOf(delayTime));

        scheduleStoreCheck();

        websiteCheckTask = new Runnable() {
            @Override
            public void run() {
                 checkWebsiteUrl();
            }
        };
        handler.postDelayed(websiteCheckTask, 30 * 1000);

        // Runs last, once versionName and versionCode are set.
        checkAppVersion();

    }

    public void openShareDialog() {
        final List<String> titles = new ArrayList<>();
        final List<Drawable> icons = new ArrayList<>();
        final List<String> packages = new ArrayList<>();
        final List<String> activities = new ArrayList<>();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        PackageManager pm = getPackageManager();

        // Slot 0 is always the clipboard entry, so app entries in titles are one ahead of packages
        // and activities.
        titles.add("Copy to Clipboard");
        icons.add(getResources().getDrawable(R.drawable.ic_copy));
        for (int i = 0; i < list.size(); i++) {
            // Skips share targets whose class name contains "clipboard", so the fixed copy entry
            // is not shown twice and the lists stay aligned.
            if (list.get(i).activityInfo.name.indexOf("clipboard") >= 0) {
                continue;
            }
            titles.add(list.get(i).loadLabel(pm).toString());
            icons.add(list.get(i).loadIcon(pm));
            packages.add(list.get(i).activityInfo.applicationInfo.packageName);
            activities.add(list.get(i).activityInfo.name);

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_share, titles) {
            ViewHolder holder;

            class ViewHolder {
                ImageView icon;
                TextView title;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                final Context context = getApplicationContext();
                LayoutInflater Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflates a row only when there is no view to reuse; the holder on the row's tag
                // avoids repeated findViewById calls.
                if (convertView == null) {
                    convertView = Inflater.inflate(R.layout.list_share, null);

                    holder = new ViewHolder();

                    holder.icon = convertView.findViewById(R.id.ivIcon);
                    holder.title = convertView.findViewById(R.id.tvTitle);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();

                }
                holder.title.setText(titles.get(position));
                holder.icon.setImageDrawable(icons.get(position));

                return convertView;

            }

        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.share_current_webpage));

        builder.setPositiveButton(getString(R.string.notice_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                String shareURL = webView.getUrl();

                // Item 0 copies the current URL to the clipboard. Any other item sends the URL to
                // the chosen app, using index item − 1 into packages and activities.
                if (item == 0) {
                    ClipData clip = ClipData.newPlainText("Title", shareURL);
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(clip);
                    AppUtil.showToast(MainWeb.this, getResources().getString(R.string.alert_copy_clipboard));
                } else {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setComponent(new ComponentName(packages.get(item - 1), activities.get(item - 1)));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareURL);
                    shareIntent.setType("text/plain");
                    startActivity(shareIntent);
                }
                dialog.dismiss();

            }
        });

        Dialog d = builder.create();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(d.getWindow().getAttributes());
        params.width = AppUtil.GetPx(MainWeb.this, 400);
        params.height = AppUtil.GetPx(MainWeb.this, 480);

        // The width and height are applied after show(), once the dialog window exists.
        d.show();
        d.getWindow().setAttributes(params);
    }

    public void closeFab() {
        if (fabMenu.isExpanded()) {
            fabMenu.collapse();
        }
    }

    public void viewMoreMenu() {
        myPage = new MoreMenuBottomSheet();
        myPage.show(getSupportFragmentManager(), myPage.getTag());
    }

    /**
     * viewMoreMenu must have run first, because myPage is only set there.
     */
    public void closeBottomView() {
        myPage.dismiss();
    }

    public void setMain() {

        String push_token = AppUtil.GetSharedPreferences(MainWeb.this, "new_token");
        // Without a stored "new_token", a token is requested from FCM and saved when it arrives;
        // otherwise the stored token is saved again.
        if (push_token == null || "".equals(push_token)) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                onFcmTokenResult(task);
            });
        } else {
            AppUtil.saveToken(MainWeb.this, push_token, 0);
        }
        AppUtil.PrintLogInfo("=================> Firebase Token: " + push_token);
        AppUtil.PrintLogInfo("setMain token refresh date: " + AppUtil.GetSharedPreferences(MainWeb.this, "refresh_token_date"));

    }

    public List<Bookmark> getListBookmark() {
        List<Bookmark> bookmarks = new ArrayList<>();
        int idx = 0;
        String title = "";
        String url = "";
        // Reads slots 1 to 20 in order and stops at the first empty URL. Example: slots 1 and 2
        // set and slot 3 empty gives two bookmarks; slot 4 is never read.
        while (idx < 20) {
            Bookmark b = null;
            idx++;
            url = AppUtil.GetSharedPreferences(MainWeb.this, "bm_url_" + (idx));
            if ("".equals(url)) break;
            title = AppUtil.GetSharedPreferences(MainWeb.this, "bm_title_" + (idx));
            b = new Bookmark();
            b.no = idx;
            b.strValue[0] = title;
            b.strValue[1] = url;
            bookmarks.add(b);
        }

        return bookmarks;
    }

    public void openBookmark() {
        bookmarks = getListBookmark();
        // An empty list is seeded with a "Home" bookmark for the site URL, and it is also saved to
        // slot 1, so it shows up on later reads.
        if (bookmarks.size() == 0) {
            Bookmark bookmark = new Bookmark();
            bookmark.no = 1;
            bookmark.strValue[0] = "Home";
            bookmark.strValue[1] = AppUtil.getSiteUrl(MainWeb.this);
            bookmarks.add(bookmark);

            AppUtil.SetSharedPreferences(MainWeb.this, "bm_title_" + (bookmark.no), "Home");
            AppUtil.SetSharedPreferences(MainWeb.this, "bm_url_" + (bookmark.no), bookmark.strValue[1]);

        }
        bookmarkAdapter = new BookmarkAdapter(
                MainWeb.this,
                bookmarks, new BookmarkAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Bookmark bookmark) {
                // Loads the bookmark straight into the main view, so loadUrl's site-URL query is
                // not appended.
                webView.loadUrl(bookmark.strValue[1]);
                bookmarkDialog.dismiss();
            }
        });
        MaterialDialog.SingleButtonCallback callbackAdd = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Opens the title input dialog, pre-filled with the current page title from
                // savePageInfo.
                dialogHelper.alertMessage_input(getString(R.string.bookmark_title), pageInfo[0]);
            }
        };

        MaterialDialog.SingleButtonCallback callbackCancel = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        };
        bookmarkDialog = dialogHelper.alertMessage(bookmarkAdapter, callbackAdd, callbackCancel);
    }

    public void setWebView() {
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends a marker to the user agent, so the site can tell page loads from this app.
        webView.getSettings().setUserAgentString(userAgent + " BUILDER-ANDROID");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are set per WebView and must be enabled for this view explicitly.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        if (AppUtil.isWebviewDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        } else {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        webView.getSettings().setAllowFileAccess(true);
        // 새 창 띄우기 허용여부
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 새 창 띄우기 허용여부
        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setDefaultTextEncodingName("utf-8"); // 인코딩
        webView.getSettings().setJavaScriptEnabled(true); // 자바스크립트 허용
        webView.getSettings().setUseWideViewPort(true); // wide viewport 허용
        webView.getSettings().setLoadWithOverviewMode(true); // html 내부 view비율에 맞춰 줄어들게(페이지 보여질때 처음 숏컷이 썸네일)
        webView.getSettings().setBuiltInZoomControls(true); // 안드로이드 줌핸들러 사용여부
        webView.getSettings().setDisplayZoomControls(false); // 안드로이드 줌핸들러 사용여부
        webView.getSettings().setSupportZoom(true); // 안드로이드 줌기능 지원여부
        webView.getSettings().setPluginState(WebSettings.PluginState.ON); // flash 허용
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        File cacheFileDir = getCacheDir();
        if (!cacheFileDir.exists()) {
            cacheFileDir.mkdirs();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowContentAccess(true);
        }

        webView.getSettings().setTextZoom(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webViewClient = new MyWebViewClient(this, progressBar);
        webView.setWebViewClient(webViewClient);

        // Exposes MainUtils to page scripts as window.android; the bridge calls back into this
        // activity's public methods.
        webView.addJavascriptInterface(new MainUtils(this, webView), "android");

        // The chrome client gets fileChooserLauncher, so file requests come back through the
        // launcher set up in the constructor.
        chromeClient = new MyWebChromeClient(this, webView, progressBar, 0, fileChooserLauncher);
        webView.setWebChromeClient(chromeClient);

        setWebviewDownload();
        webView.setHapticFeedbackEnabled(false);

        String gestureUIMy = AppUtil.getMyData(MainWeb.this, "GestureUI");
        // The custom gesture detector is attached only for GestureUI 1, 2 or Y.
        if ("1".equals(gestureUIMy) || "2".equals(gestureUIMy) || "Y".equals(gestureUIMy)) {
            WebGestureListener gestureListener = new WebGestureListener(this);
            final GestureDetector detector = new GestureDetector(this, gestureListener);
            webView.setGestureDetector(detector);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Shows the popup bar. Arrow icons are set from the history: at index 0 of 3 entries, "prev"
     * is disabled and "next" enabled. The bar hides itself after 5 seconds.
     */
    public void upToBottom() {
        WebBackForwardList historyList = webView.copyBackForwardList();
        int currentIndex = historyList.getCurrentIndex();

        if (currentIndex > 0) {
            prevButton.setImageDrawable(getResources().getDrawable(R.drawable.mnu_prev));
        } else {
            prevButton.setImageDrawable(getResources().getDrawable(R.drawable.mnu_prev_un));
        }

        if (currentIndex < (historyList.getSize() - 1)) {
            nextButton.setImageDrawable(getResources().getDrawable(R.drawable.mnu_next));
        } else {
            nextButton.setImageDrawable(getResources().getDrawable(R.drawable.mnu_next_un));
        }

        Animation slide_up = AnimationUtils.loadAnimation(MainWeb.this, R.anim.bottom_up);
        popupLayer.startAnimation(slide_up);
        popupLayer.setVisibility(View.VISIBLE);

        hideBannerTask = new Runnable() {
            @Override
            public void run() {
                downToBottom();
            }
        };
        handler.postDelayed(hideBannerTask, 5000);

    }

    public void downToBottom() {
        Animation slide_down = AnimationUtils.loadAnimation(MainWeb.this, R.anim.bottom_down);
        popupLayer.startAnimation(slide_down);
        popupLayer.setVisibility(View.GONE);
        // Cancels the pending auto-hide, so a later upToBottom is not cut short by an old timer.
        handler.removeCallbacks(hideBannerTask);
    }

    public void writeFirebaseLog(String url) {
        DeviceInfo deviceInfo = new DeviceInfo(MainWeb.this);
        String androidId = deviceInfo.getDeviceUuid().toString();
        Bundle params = new Bundle();
        // Logs a SELECT_CONTENT event with the device UUID as item id and the URL as item name.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, androidId);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, url);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "URL");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    public boolean checkLogin() {
        // Always false, so goBack and goBackScript always navigate back.
        return false;
    }

    /**
     * Acts only on the focused MyWebView. It goes back in history if possible; otherwise the main
     * view (tag 0) shows the exit dialog and a child view runs self.close(). It does nothing when
     * focus is elsewhere and always returns true.
     */
    public boolean goBack() {
        View myView = getCurrentFocus();

        if (myView != null) {
            if (myView instanceof MyWebView) {
                MyWebView webView = (MyWebView) this.getCurrentFocus();
                int idx = Integer.parseInt(webView.getTag().toString());
                if (webView.canGoBack()) {
                    if (!checkLogin()) {
                        webView.goBack();
                    }
                } else {
                    if (idx > 0) {
                        webView.loadUrl("javascript:self.close()");
                    } else {
                        AppFinish();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Goes back only in the main view (tag 0), and only when it has history.
     */
    public void goBackScript(final int status) {
        View myView = getCurrentFocus();

        if (myView != null) {
            if (myView instanceof MyWebView) {
                MyWebView webView = (MyWebView) this.getCurrentFocus();
                int idx = Integer.parseInt(webView.getTag().toString());
                if (idx == 0) {
                    if (webView.canGoBack()) {
                        if (!checkLogin()) {
                            webView.goBack();
                        }
                    }
                }
            }
        }
    }

    public void goNextScript() {

        // Goes forward in the view returned by the chrome client, not in the focused one.
        WebView webView = chromeClient.getMainWebView();
        if (webView.canGoForward()) {
            webView.goForward();
        }

    }

    public void goHome() {
        // Loads the site URL directly, without the stored query that loadUrl adds.
        String sUrl = AppUtil.getSiteUrl(MainWeb.this);
        webView.loadUrl(sUrl);
    }

    public void goReload() {
        // Reloads through script, so the page's own location.reload runs.
        webView.loadUrl("javascript:document.location.reload();");
    }
}
