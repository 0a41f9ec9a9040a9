/*
 * Shows a splash image for a configured time, then walks the user through a notice dialog and a
 * permission request before opening MainWeb. startCountdown posts goNext after R.string.Duration
 * seconds. goNext shows the notice if it has not been presented, or, once it is accepted, calls
 * intentActivity, which counts the attempt and launches PermissionActivity. A full grant opens
 * MainWeb. A first denial offers another try, and later denials offer the system app settings
 * screen, whose return runs the request again. Firebase Dynamic Links and VIEW intents carrying
 * web_url or type hand off to MainWeb directly. State kept across launches lives in shared
 * preferences: first_dialog, ExplicitFlag, TryCount, StartSplash and Splash.
 */
package net.valdemex.s;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtil;
import app.util.DialogHelper;

import androidx.core.splashscreen.SplashScreen;

import java.io.File;

import net.valdemex.s.browser.MainWeb;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class SplashActivity extends AppCompatActivity
{

    private ImageView splashImage;
    private Handler handler;
    private Runnable pendingRunnable;
    private boolean timerElapsed;
    private DialogHelper dialogs;
    private boolean screenTapped;
    private String firstPermission;
    private String secondPermission;
    private String thirdPermission;
    private long startTime;
    private MaterialDialog explicitDialogRef = null;
    private boolean explicitAccepted = false;
    private int tryCount = 0;
    private String startSplashFlag = null;
    private String appMakeTag = "appmake33";

    /**
     * Both launchers are field initializers, so they are registered before the activity starts, as
     * the Activity Result API requires.
     */
    private ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result){
            // The app settings screen answers RESULT_CANCELED: the permission step runs again, and goes
            // on to the main screen once everything is granted.
            if (result.getResultCode() != RESULT_OK) {
                intentActivity();
            }
        }
    });
    /**
     * Handles PermissionActivity's reply, whose "AllGrant" extra says whether every permission was
     * granted. intentActivity has already raised tryCount, so it counts this attempt. At 1 the
     * user is offered another try; at 2 or more the dialog leads to the app settings screen. A
     * result other than RESULT_OK closes the splash.
     */
    private ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result){
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                String AllGrant = data.getStringExtra("AllGrant");
                if("Y".equals(AllGrant)){
                    moveNext();
                }else{
                    // Stored so the count survives a restart, since onCreate reads it back. For
                    // example, a user who denied once and later relaunches starts at 1, is raised
                    // to 2 by intentActivity, and a further denial goes straight to setupDialog.
                    AppUtil.SetSharedPreferences(SplashActivity.this, "TryCount", String.valueOf(tryCount));
                    if(tryCount == 1){
                        MaterialDialog.SingleButtonCallback NoClickListener = new MaterialDialog.SingleButtonCallback(){
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                finish();
                            }
                        };
                        MaterialDialog.SingleButtonCallback YesClickListener = new MaterialDialog.SingleButtonCallback(){
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                intentActivity();
                            }
                        };
                        dialogs.alertMessage_cancelable(R.string.notice_title, getString(R.string.message_permission_finish), R.string.permission_positive, R.string.permission_negative, NoClickListener, YesClickListener);
                    }else if(tryCount >= 2){
                        setupDialog();
                    }
                }
            }else{
                finish();
            }
        }
    });

    /**
     * A Duration of "3" seconds posts after 3000 ms. timerElapsed is set before goNext
     * so that its guard lets the call through.
     */
    private void startCountdown(long seconds)
    {
        this.pendingRunnable = new Runnable(){
            @Override
            public void run(){
                timerElapsed = true;
                goNext();
            }
        };
        this.handler.postDelayed(this.pendingRunnable, (seconds * 1000));
    }

    /**
     * Shows the notice dialog, whose confirm button records acceptance in ExplicitFlag and starts
     * the permission flow. first_dialog is set to "1" before showing, which tells goNext the
     * notice has been presented.
     */
    public void explicitDialog() {
        AppUtil.SetSharedPreferences(this, "first_dialog",  "1");
        final View.OnClickListener OkClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AppUtil.SetSharedPreferences(SplashActivity.this, "ExplicitFlag",  "1");
                explicitAccepted = true;
                intentActivity();
                // explicitDialogRef is assigned below, synchronously, before the dialog can be
                // clicked, so it refers to the dialog this listener belongs to.
                explicitDialogRef.dismiss();
            }
        };
        // Dismisses a dialog left from an earlier call, so repeated calls such as from
        // onConfigurationChanged leave only one on screen.
        if(this.explicitDialogRef != null) {
            this.explicitDialogRef.dismiss();
        }
        this.explicitDialogRef = this.dialogs.alertMessageWitheExplicit(R.string.notice_title, getString(R.string.message_finish), OkClickListener, R.layout.explicit_dialog);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the splash outright, skipping any dialog or permission step.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        // Picks the starting theme from the night-mode bits. An undefined mode matches neither
        // case and keeps the base theme.
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                theme.applyStyle(R.style.Theme_App_Starting_white, true);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.Theme_App_Starting_black);
                theme.applyStyle(R.style.Theme_App_Starting_black, true);
                break;
        }
        return theme;
    }

    /**
     * Finishing here keeps the splash out of the back stack behind MainWeb.
     */
    public void goMain() {
        Intent mainIntent = new Intent(this, MainWeb.class);
        startActivity(mainIntent);
        this.finish();
    }

    public void goNext() {
        // Nothing happens until the countdown has run, so taps on the splash image before then are
        // ignored.
        if(!this.timerElapsed) return;
        String first_dialog = AppUtil.GetSharedPreferences(this, "first_dialog");
        if ("".equals(first_dialog)) {
            explicitDialog();
        }
        else if(explicitAccepted){
            intentActivity();
        }else {
            AppUtil.SetSharedPreferences(this, "first_dialog",  "");
            this.pendingRunnable = new Runnable(){
                @Override
                public void run(){
                    goNext();
                }
            };
            this.handler.postDelayed(this.pendingRunnable, 300L);
        }
    }

    public void intentActivity(){
        // Raised before each launch, so in a run with no stored count the permission callback sees
        // 1 after the first attempt.
        tryCount++;
        Intent i = new Intent(SplashActivity.this, PermissionActivity.class);
        i.putExtra("TryCount", tryCount);
        permissionLauncher.launch(i);
    }

    public void moveNext(){
        goMain();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Called only for configuration changes the activity handles itself. While the notice is
        // unaccepted, it is rebuilt for the new configuration.
        if(!explicitAccepted) {explicitDialog();}

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen has to come before super.onCreate, as the SplashScreen library
        // requires.
        SplashScreen.installSplashScreen(this);
        // Keeps the value from before this launch, then sets the flag to "Y" for later launches.
        startSplashFlag = AppUtil.GetSharedPreferences(this, "StartSplash");
        AppUtil.SetSharedPreferences(this, "StartSplash",  "Y");
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        String ExplicitFlag = AppUtil.GetSharedPreferences(this, "ExplicitFlag");
        if("1".equals(ExplicitFlag)) {
            explicitAccepted = true;
        }

        String TryCount = AppUtil.GetSharedPreferences(this, "TryCount");
        if (TryCount == null || "".equals(TryCount)) {
            tryCount = 0;
        }else{
            // Values written by this class come from String.valueOf(int), so they parse; any other
            // stored text would throw NumberFormatException here.
            tryCount = Integer.parseInt(TryCount);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.web_splash);
        // The lookup completes asynchronously, with listeners tied to this activity. When a link
        // is found, the splash hands off to MainWeb even if the countdown or a dialog is already
        // under way.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                if (pendingDynamicLinkData != null) {
                    String targetUrl = pendingDynamicLinkData.getLink().toString();
                    // The part after "web_url=" becomes the target. For a link ending in
                    // "?web_url=/board" the split gives two parts and the target is "/board".
                    // Without that marker, or with it twice, the full link is passed on.
                    String[] s = targetUrl.split("web_url=");
                    if(s.length == 2){
                        targetUrl = s[1];
                        // A value that does not start with "http" is taken as a path. For example,
                        // "/board" becomes the site URL followed by "/board".
                        if(!targetUrl.startsWith("http")){
                            targetUrl = AppUtil.getSiteUrl(SplashActivity.this) + targetUrl;
                        }
                    }
                    AppUtil.SetSharedPreferences(SplashActivity.this, "isDynamicLink",  "Y");
                    Intent mainIntent = new Intent(SplashActivity.this, MainWeb.class);
                    mainIntent.putExtra("target_url", targetUrl);
                    startActivity(mainIntent);
                    finish();
                }
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppUtil.PrintLogInfo("getDynamicLink:onFailure" + e.getMessage());
            }
        });

        Intent intent = getIntent();
        // A VIEW intent with a non-empty web_url or type query parameter is forwarded to MainWeb
        // with its whole URI. finish() does not end onCreate, so setControl and startLogin below
        // still run; the countdown they post is removed in onDestroy.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            boolean bUri = false;
            if (uri != null) {
                String web_url = uri.getQueryParameter("web_url");
                String type = uri.getQueryParameter("type");
                if (web_url != null && !"".equals(web_url)) {
                    bUri = true;
                }else if(type != null && !"".equals(type)) {
                    bUri = true;
                }
                if(bUri){
                    Intent mainIntent = new Intent(SplashActivity.this, MainWeb.class);
                    mainIntent.setData(uri);
                    startActivity(mainIntent);
                    finish();
                }
            }
        }

        this.screenTapped = false;
        // PushYn is set to "Y" only when AppUtil reports a first execution.
        if(AppUtil.CheckAppFirstExecute(this)) AppUtil.SetSharedPreferences(this, "PushYn",  "Y");
        // setControl creates the handler that startLogin and onDestroy rely on, so it has to run
        // first.
        this.setControl();
        this.startLogin();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes only the runnable last stored in pendingRunnable, which both startCountdown and
        // goNext overwrite.
        this.handler.removeCallbacks(this.pendingRunnable);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The same deep-link forwarding as in onCreate, for a VIEW intent delivered to an instance
        // that is already running.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            boolean bUri = false;
            if (uri != null) {
                String web_url = uri.getQueryParameter("web_url");
                String type = uri.getQueryParameter("type");
                if (web_url != null && !"".equals(web_url)) {
                    bUri = true;
                }else if(type != null && !"".equals(type)) {
                    bUri = true;
                }
                if(bUri){
                    Intent mainIntent = new Intent(SplashActivity.this, MainWeb.class);
                    mainIntent.setData(uri);
                    startActivity(mainIntent);
                    finish();
                }
            }
        }
    }

    public void rotateImage() {

        // Clears the stored custom splash path, so later launches use the bundled image.
        AppUtil.SetSharedPreferences(this, "Splash",  "");
        final int orientation = this.getResources().getConfiguration().orientation;
        // In landscape, the bundled splash is decoded and turned 90 degrees into a new bitmap; in
        // portrait, the resource is set as is.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            // Load the bitmap
            Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash);
            // Create the new rotate Bitmap
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // Set new bitmap to imageview
            this.splashImage.setImageBitmap(rotatedBitmap);
        }else{
            this.splashImage.setImageResource(R.drawable.splash);
        }
    }

    public void setControl()
    {
        // Created here, so no delayed work can be posted before setControl runs.
        this.handler = new Handler();
        this.timerElapsed = false;
        this.dialogs = new DialogHelper(SplashActivity.this);
        String LocationGps = AppUtil.getMyData(this, "LocationGps");
        if("Y".equals(LocationGps)){
            this.firstPermission = Manifest.permission.ACCESS_FINE_LOCATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.secondPermission = Manifest.permission.POST_NOTIFICATIONS;
            }else{
                this.secondPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }
            this.thirdPermission = Manifest.permission.CAMERA;
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.firstPermission = Manifest.permission.POST_NOTIFICATIONS;
            }else{
                this.firstPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            }
            this.secondPermission = Manifest.permission.CAMERA;
        }
        this.splashImage = findViewById(R.id.ivSplash);
        String Splash = AppUtil.GetSharedPreferences(this, "Splash");
        // A stored Splash value is taken as a file path. When the file exists, it is decoded at
        // about screen size in place of the bundled image.
        if(Splash != null && !"".equals(Splash)){
            File pFile = new File(Splash);
            if(pFile.exists()){
                Display display = getWindowManager().getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);
                int width = screenSize.x;
                int height= screenSize.y;
                int orientation = this.getResources().getConfiguration().orientation;
                Bitmap bitmap = null;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The decode width is scaled by width/height. On a 1920 × 1080 landscape
                    // screen, newWidth is 1920 × 1920 / 1080 = 3413 in integer division, so the
                    // request is 3413 × 1920.
                    int newWidth = (width * width) / height;
                    bitmap = AppUtil.decodeSampledBitmapFile(Splash, newWidth, width);
                }else{
                    bitmap = AppUtil.decodeSampledBitmapFile(Splash, width, height);
                }
                splashImage.setImageBitmap(bitmap);
            }else{
                // A stored path whose file is gone falls back to the bundled image, and
                // rotateImage clears the path.
                rotateImage();
            }
        }else{
            rotateImage();
        }

        this.splashImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // A tap takes effect only once timerElapsed is true, through the guard in goNext.
                screenTapped = true;
                goNext();
            }
        });
        String VersionCode = AppUtil.GetSharedPreferences(this, "VersionCode");
        // The version code and name are saved only while no VersionCode is stored.
        if (VersionCode == null || "".equals(VersionCode)) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            AppUtil.SetSharedPreferences(this, "VersionCode",  String.valueOf(packageInfo.versionCode));
            AppUtil.SetSharedPreferences(this, "VersionName",  packageInfo.versionName);

        }
    }

    @Override
    public void setRequestedOrientation (int requestedOrientation) {
        // Orientation requests are ignored on Android O (API 26)
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * The confirm button opens this app's system details screen through settingsLauncher, whose
     * callback restarts the permission step on return. The other button closes the splash.
     */
    public void setupDialog() {

        MaterialDialog.SingleButtonCallback NoClickListener = new MaterialDialog.SingleButtonCallback(){
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                finish();
            }
        };
        MaterialDialog.SingleButtonCallback YesClickListener = new MaterialDialog.SingleButtonCallback(){
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                Intent in = new Intent();
                in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                in.addCategory(Intent.CATEGORY_DEFAULT);
                in.setData(Uri.parse("package:" + getPackageName()));
                settingsLauncher.launch(in);
            }
        };
        this.dialogs.alertMessage_cancelable(R.string.notice_title, getString(R.string.message_permission_finish), R.string.permission_setup, R.string.permission_negative, NoClickListener, YesClickListener);
    }

    public void startLogin()
    {
        // R.string.Duration must hold a whole number of seconds, because parseInt throws on
        // anything else. goNext can proceed only after this countdown has fired.
        startCountdown(Integer.parseInt(getResources().getString(R.string.Duration)));
    }
}
