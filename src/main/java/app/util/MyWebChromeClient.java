/*
 * Connects a MyWebView's chrome events to MainWeb. Page progress moves one shared progress bar. A
 * page's window.open creates a new MyWebView with its own copies of these clients, stacks it
 * full-size in the opener's parent and registers it with MainWeb under its list index. That index
 * is kept in the view's tag so window.close can remove the view again. A file input stores the
 * page's callback and accepted types in MainWeb, then launches a system chooser, with an optional
 * camera intent, through the launcher MainWeb owns.
 */
package app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.valdemex.s.R;
import net.valdemex.s.browser.MainWeb;
import net.valdemex.s.browser.MyWebView;

import app.web.MainUtils;
import app.web.WebGestureListener;

/**
 * WebChromeClient of MainWeb's web views: page progress, window.open / window.close as web views
 * stacked over the main one, and the page's file chooser (camera photo or video, or files).
 */
public class MyWebChromeClient extends WebChromeClient {
    private final MainWeb mainWeb;
    /**
     * The view this client serves; windows opened from it are added to its parent.
     */
    private final MyWebView webView;
    private final ProgressBar progressBar;
    /**
     * Passed on to every client made for a new window, so all choosers report through the same
     * result callback.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher;

    public MyWebChromeClient(MainWeb mainWeb, MyWebView webView, ProgressBar progressBar, int index,
                             ActivityResultLauncher<Intent> fileChooserLauncher) {
        this.mainWeb = mainWeb;
        this.webView = webView;
        this.progressBar = progressBar;
        this.fileChooserLauncher = fileChooserLauncher;
    }

    public MyWebView getMainWebView() {
        return webView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Every web view's client shares this bar, so whichever page reports last sets its value.
        progressBar.setProgress(newProgress);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // the new window's place in MainWeb's list is its tag
        int newIndex = mainWeb.getCountMyWebView();
        // The new view is configured from scratch. Only the user agent is copied from the opener,
        // so the site sees the same browser string.
        MyWebView newView = new MyWebView(mainWeb);
        WebSettings settings = newView.getSettings();
        settings.setUserAgentString(view.getSettings().getUserAgentString());
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowContentAccess(true);
        settings.setTextZoom(100);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Third-party cookies are a per-WebView setting, so each new view must enable them itself.
        CookieManager.getInstance().setAcceptThirdPartyCookies(newView, true);
        newView.setHorizontalScrollBarEnabled(false);
        newView.setVerticalScrollBarEnabled(false);
        newView.setHapticFeedbackEnabled(false);

        // The new view gets fresh client instances built from the same MainWeb, bar and launcher,
        // so it can itself open windows and file choosers.
        newView.setWebViewClient(new MyWebViewClient(mainWeb, progressBar));
        newView.addJavascriptInterface(new MainUtils(mainWeb, newView), "android");
        newView.setWebChromeClient(new MyWebChromeClient(mainWeb, newView, progressBar, newIndex, fileChooserLauncher));
        // MyWebView reads its detector on every touch while GestureUI is on
        newView.setGestureDetector(new GestureDetector(mainWeb, new WebGestureListener(mainWeb)));

        // onCloseWindow parses this tag back to remove the right entry from MainWeb's list.
        newView.setTag(newIndex);
        // stacked over the opener in the frame that holds MainWeb's web views (main_web.xml)
        ViewGroup container = (ViewGroup) webView.getParent();
        // MATCH_PARENT makes the new view cover the opener completely.
        container.addView(newView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainWeb.setMyWebView(newView);
        if ("Y".equals(mainWeb.getAnimation())) {
            newView.startAnimation(AnimationUtils.loadAnimation(mainWeb, R.anim.bottom_up));
        }
        // MainWeb.goBack works on the focused web view
        newView.requestFocus();

        // The WebView passes a transport in resultMsg. Setting the view and sending the message
        // attaches the popup's content to it, and returning true reports the window as created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        ViewGroup parent = (ViewGroup) window.getParent();
        // The parent check lets a view that is already out of the layout still be unregistered and
        // destroyed.
        if (parent != null) {
            parent.removeView(window);
        }
        // The tag set in onCreateWindow picks the entry to remove. destroy comes last, after the
        // view has left the layout and the list.
        mainWeb.delMyWebView(Integer.parseInt(window.getTag().toString()));
        window.destroy();
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // a chooser still open gets its answer (none) before the new one
        if (mainWeb.getFilePathCallback() != null) {
            mainWeb.setFilePathCallbackNull();
        }
        // Kept in MainWeb, where the chooser's result can reach it.
        mainWeb.setFilePathCallback(filePathCallback);

        // the page's MIME types (extensions like ".pdf" give no type)
        List<String> mimeTypes = new ArrayList<>();
        boolean video = false;
        if (fileChooserParams.getAcceptTypes() != null) {
            for (String type : fileChooserParams.getAcceptTypes()) {
                if (type.contains("/")) mimeTypes.add(type.trim());
            }
        }
        if (mimeTypes.isEmpty()) {
            mimeTypes.add("*/*");
        } else {
            // one camera offer: a video for pages that take video only, else a photo
            video = true;
            for (String type : mimeTypes) {
                if (!type.startsWith("video/")) video = false;
            }
        }
        mainWeb.setFileType(TextUtils.join(",", mimeTypes));
        // 1 for video and 0 for photo, matching the camera intent made below.
        mainWeb.setCaptureType(video ? 1 : 0);

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes.size() == 1) {
            contentIntent.setType(mimeTypes.get(0));
        } else {
            contentIntent.setType("*/*");
            contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        Intent chooser = Intent.createChooser(contentIntent, mainWeb.getString(R.string.file_chooser_title));
        Intent cameraIntent = createCameraIntent(video);
        if (cameraIntent != null) {
            // The camera is an extra entry in the chooser. When its file can't be made, it is left
            // out and only the file picker is offered.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        fileChooserLauncher.launch(chooser);
        // True tells the WebView that the app will answer filePathCallback.
        return true;
    }

    private Intent createCameraIntent(boolean video) {
        try {
            // App-specific external storage. createTempFile adds a unique part to the name, so
            // earlier captures aren't overwritten.
            File dir = mainWeb.getExternalFilesDir(video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
            File file = File.createTempFile((video ? "VID_" : "IMG_") + System.currentTimeMillis() + "_", video ? ".mp4" : ".jpg", dir);
            // The authority must match the FileProvider declared as package + ".fileprovider". The
            // camera app writes through this content URI.
            Uri uri = FileProvider.getUriForFile(mainWeb, mainWeb.getPackageName() + ".fileprovider", file);
            // getChosenFileUri hands this path to the page when the camera answers without data
            if (video) {
                mainWeb.setVideoPhotoPath("file:" + file.getAbsolutePath());
            } else {
                mainWeb.setCameraPhotoPath("file:" + file.getAbsolutePath());
            }
            Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Grants the camera app read and write access to the URI for this intent.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } catch (Exception e) {
            AppUtil.PrintLogInfo("camera file: " + e.getMessage());
            return null;
        }
    }
}
