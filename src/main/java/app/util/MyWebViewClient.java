/*
 * Connects MainWeb's web views to the system during navigation. onPageStarted and onPageFinished
 * toggle the shared progress bar, and the finished page's URL and title go to
 * MainWeb.savePageInfo. shouldOverrideUrlLoading sorts each link by scheme: the WebView loads
 * web-type schemes itself, and every other scheme becomes an Intent started from MainWeb. intent:
 * links go through openIntentUrl, which has its own fallbacks when no app accepts them.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.valdemex.s.browser.MainWeb;

/**
 * WebViewClient of MainWeb's web views: shows the progress bar while a page loads, tells MainWeb
 * the finished page, and hands links that are not web pages (tel:, mailto:, intent:, market:, ...)
 * to the system.
 */
public class MyWebViewClient extends WebViewClient {
    private final MainWeb mainWeb;
    private final ProgressBar progressBar;

    public MyWebViewClient(MainWeb mainWeb, ProgressBar progressBar) {
        this.mainWeb = mainWeb;
        this.progressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // HideProgressBar "Y": MainWeb hid the bar for good
        if (!"Y".equals(AppUtil.getMyData(mainWeb, "HideProgressBar"))) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
        mainWeb.savePageInfo(url, view.getTitle());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL with no scheme gives null and is left to the WebView to load.
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null) return false;
        // Lower-casing lets "TEL:" or "Mailto:" match the cases below.
        scheme = scheme.toLowerCase();
        switch (scheme) {
            case "http":
            case "https":
            case "about":
            case "data":
            case "blob":
            case "javascript":
            case "file":
                // false lets the WebView load these in place; true in the other branches means the
                // app took the link and the page stays as it is.
                return false;
            case "intent":
                openIntentUrl(view, url);
                return true;
            case "tel":
                startSystem(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            case "mailto":
                startSystem(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                return true;
            default:
                // market: and app links of other apps
                startSystem(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
        }
    }

    private void openIntentUrl(WebView view, String url) {
        Intent intent;
        try {
            // URI_INTENT_SCHEME reads the action, package and extras such as browser_fallback_url
            // out of the intent: URL; a URL that does not parse is logged and dropped.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            AppUtil.PrintLogInfo("intent url: " + e.getMessage());
            return;
        }
        // BROWSABLE plus a cleared component means only activities that accept browsable links can
        // take it, never a class named in the URL.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        try {
            mainWeb.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app takes the intent, a non-empty browser_fallback_url loads in this same
            // view; otherwise, if the URL named a package, that package's market: details page is
            // opened; otherwise nothing happens.
            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
            if (fallbackUrl != null && !"".equals(fallbackUrl)) {
                view.loadUrl(fallbackUrl);
            } else if (intent.getPackage() != null) {
                startSystem(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));
            }
        }
    }

    private void startSystem(Intent intent) {
        try {
            mainWeb.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler is only logged, so tapping such a link shows nothing to the user.
            AppUtil.PrintLogInfo("no app for " + intent.getData());
        }
    }
}
