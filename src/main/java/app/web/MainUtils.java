/*
 * Exposes MainWeb actions to page JavaScript. Most methods take the page's arguments and post the
 * matching MainWeb call with runOnUiThread, so the script's call returns before the action runs
 * and gets no result. The two version getters instead call MainWeb directly on the bridge thread
 * and hand their string back to the script. transToken reads the stored token on the bridge thread
 * and posts only its delivery. PlayYoutube starts its activity itself rather than through a
 * MainWeb method.
 */
package app.web;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import app.util.AppUtil;
import net.valdemex.s.browser.MainWeb;
import net.valdemex.s.browser.MyWebView;
import net.valdemex.s.tool.PlayYoutube;

/**
 * The page's JavaScript bridge, added to each web view as "android": every call runs the MainWeb
 * action of the same name on the UI thread (JavaScript calls arrive on a WebView thread).
 */
public class MainUtils {
    private final MainWeb mainWeb;

    public MainUtils(MainWeb mainWeb, MyWebView webView) {
        this.mainWeb = mainWeb;
    }

    @JavascriptInterface
    public void appSetting() {
        // runOnUiThread runs the lambda at once if already on the UI thread and posts it
        // otherwise; view and dialog work inside MainWeb needs the UI thread.
        mainWeb.runOnUiThread(() -> mainWeb.appSetting());
    }

    @JavascriptInterface
    public void appSettingGo() {
        mainWeb.runOnUiThread(() -> mainWeb.appSettingGo());
    }

    @JavascriptInterface
    public void kakaotalkLogin() {
        mainWeb.runOnUiThread(() -> mainWeb.kakaotalkLogin());
    }

    @JavascriptInterface
    public void callSendPush(int no, String title, String message, String image_url, String link, int send_type,
                             String ext_01, String ext_02, String ext_03) {
        // All nine values are captured by the lambda and forwarded in the same order.
        mainWeb.runOnUiThread(() -> mainWeb.callSendPush(no, title, message, image_url, link, send_type, ext_01, ext_02, ext_03));
    }

    @JavascriptInterface
    public void sendGoodsInfo(String goodscode, String goodsprice, String goodsName, String clientAndroidId) {
        mainWeb.runOnUiThread(() -> mainWeb.sendGoodsInfo(goodscode, goodsprice, goodsName, clientAndroidId));
    }

    /** Gives the page the push token this device saved on the server (AppUtil.saveToken keeps it). */
    @JavascriptInterface
    public void transToken() {
        // Read on the bridge thread, so the token posted is the one stored at the moment of the
        // call.
        String token = AppUtil.GetSharedPreferences(mainWeb, "my_token");
        mainWeb.runOnUiThread(() -> mainWeb.transToken(token));
    }

    @JavascriptInterface
    public void popupMessage(String message) {
        mainWeb.runOnUiThread(() -> mainWeb.popupMessage(message));
    }

    @JavascriptInterface
    public void alertMessage(String message, boolean isFinish) {
        mainWeb.runOnUiThread(() -> mainWeb.alertMessage(message, isFinish));
    }

    @JavascriptInterface
    public void openBookmark() {
        mainWeb.runOnUiThread(() -> mainWeb.openBookmark());
    }

    @JavascriptInterface
    public void openShareDialog() {
        mainWeb.runOnUiThread(() -> mainWeb.openShareDialog());
    }

    @JavascriptInterface
    public void viewMoreMenu() {
        mainWeb.runOnUiThread(() -> mainWeb.viewMoreMenu());
    }

    @JavascriptInterface
    public void DownloadApk(String url) {
        mainWeb.runOnUiThread(() -> mainWeb.DownloadApk(url));
    }

    @JavascriptInterface
    public void AppFinish() {
        mainWeb.runOnUiThread(() -> mainWeb.AppFinish());
    }

    @JavascriptInterface
    public void finishDialog() {
        mainWeb.runOnUiThread(() -> mainWeb.finishDialog());
    }

    @JavascriptInterface
    public void setAnimation(String type) {
        mainWeb.runOnUiThread(() -> mainWeb.setAnimation(type));
    }

    @JavascriptInterface
    public String getVersionCode() {
        // The script receives this return value synchronously, so the call runs on the bridge
        // thread rather than the UI thread.
        return mainWeb.getVersionCode();
    }

    @JavascriptInterface
    public String getVersionName() {
        // Same synchronous path as getVersionCode.
        return mainWeb.getVersionName();
    }

    @JavascriptInterface
    public void goBackScript(int status) {
        mainWeb.runOnUiThread(() -> mainWeb.goBackScript(status));
    }

    @JavascriptInterface
    public void callJavscript(String js) {
        mainWeb.runOnUiThread(() -> mainWeb.callJavscript(js));
    }

    @JavascriptInterface
    public void isPushYN(String push_type, String value) {
        mainWeb.runOnUiThread(() -> mainWeb.isPushYN(push_type, value));
    }

    @JavascriptInterface
    public void callConnection(boolean isConnect) {
        mainWeb.runOnUiThread(() -> mainWeb.callConnection(isConnect));
    }

    @JavascriptInterface
    public void resultAttendance(String mb_seq, String dateInfo, String rsvInfo, String cusInfo) {
        mainWeb.runOnUiThread(() -> mainWeb.resultAttendance(mb_seq, dateInfo, rsvInfo, cusInfo));
    }

    /** The page's app_send (started by MainWeb.getBase64StringFromBlobUrl) returns the blob here as a data: URL. */
    @JavascriptInterface
    public void createAndSaveFileFromBase64Url(String url) {
        // url is the whole data: URL string, base64 payload included, passed on unchanged.
        mainWeb.runOnUiThread(() -> mainWeb.createAndSaveFileFromBase64Url(url));
    }

    @JavascriptInterface
    public void PlayYoutube(String code) {
        mainWeb.runOnUiThread(() -> {
            // The code string reaches PlayYoutube as the "code" extra; with mainWeb as both
            // context and starter, the new activity opens above MainWeb.
            Intent intent = new Intent(mainWeb, PlayYoutube.class);
            intent.putExtra("code", code);
            mainWeb.startActivity(intent);
        });
    }
}
