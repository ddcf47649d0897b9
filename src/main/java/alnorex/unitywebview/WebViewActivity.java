/*
 * Shows a web page from the launching intent's "Url" extra in a WebView, reports its start,
 * finish, error and close events to one static WebViewCallback, and closes the screen when a page
 * starts loading at a URL or path matching any "CloseUrl" pattern. A caller registers the callback
 * with addCallback before launch. onCreate builds a WebViewClient that captures the intent, close
 * patterns and view. That client hands non-web schemes to other apps, re-syncs cookies after each
 * page and runs the close checks. finish notifies the callback once and clears it, which also
 * turns isShown false.
 */
package alnorex.unitywebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class WebViewActivity extends Activity {
    /**
     * Static, so one listener is shared by every instance; a later addCallback replaces the
     * earlier one.
     */
    private static WebViewCallback sCallbacks;
    private WebViewClient mWebViewClient;

    public static void addCallback(WebViewCallback callbacks) {
        sCallbacks = callbacks;
    }

    /**
     * True from addCallback until finish clears the listener, so it tracks registration rather
     * than whether the view is visible.
     */
    public static boolean isShown() {
        return null != sCallbacks;
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        final String url = intent.getStringExtra("Url");
        // May be absent, leaving closeUrls null, in which case onPageStarted skips every close
        // check.
        final String[] closeUrls = intent.getStringArrayExtra("CloseUrl");
        Log.d("UnityWebView", "WebViewActivity.onCreate. Url: " + url + ", Close URL: " + closeUrls);
        this.setContentView(R.layout.layout);
        final WebView webView = this.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Forces software rendering from API 19 up; older versions keep the default layer
            // type.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        this.syncCookies(webView);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        // A fresh activity instance has no client yet, so each onCreate builds one bound to this
        // launch's intent, patterns and view.
        if (mWebViewClient == null) {
            this.mWebViewClient = new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String lowerUrl = url.toLowerCase(Locale.ROOT);

                    // Lowercased first, so "HTTPS:" still counts as a web link; any other scheme
                    // goes to an ACTION_VIEW intent instead of being loaded here.
                    if (!lowerUrl.startsWith("http:") && !lowerUrl.startsWith("https:")) {
                        Log.i("WebViewActivity", "Should override custom url scheme");
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        try {
                            // checking if there any app to open the url(deeplink)
                            viewIntent.setData(Uri.parse(url));
                            startActivity(viewIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.i("WebViewActivity", url + " ActivityWasNotFound");

                            // Reached only when no app handles the scheme. For this one scheme the
                            // screen is relaunched with its own intent and a failure page opens
                            // with bankInvoiceId as orderId; a missing parameter becomes the text
                            // "null" through concatenation. Other schemes fall back to the default
                            // handling.
                            if (lowerUrl.startsWith("sberpay:")) {
                                Uri uri = Uri.parse(url);
                                String bankInvoiceId = uri.getQueryParameter("bankInvoiceId");
                                // reopen this screen with its original intent
                                WebViewActivity.this.startActivity(intent);
                                Intent failureIntent = new Intent(Intent.ACTION_VIEW);
                                failureIntent.setData(Uri.parse("https://yoomoney.ru/checkout/payments/v2/failure?orderId=" + bankInvoiceId));
                                startActivity(failureIntent);
                            } else {
                                // let webview handle the url
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        }

                        // True tells the WebView not to load the URL itself.
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }


                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Pushes cookies set by the finished page, matching the sync done before the
                    // first load.
                    WebViewActivity.this.syncCookies(webView);
                    Log.d("UnityWebView", "onPageFinished. Url: " + url);
                    if (sCallbacks != null) {
                        sCallbacks.onPageFinished(url);
                    }

                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.d("UnityWebView", "onPageStarted. Url: " + url);
                    // Stays null for a malformed URL, so then only the full-URL rules below can
                    // close the screen.
                    String path = null;

                    try {
                        URL urlInfo = new URL(url);
                        path = urlInfo.getPath();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if (sCallbacks != null) {
                        sCallbacks.onPageStarted(url);
                    }

                    if (closeUrls != null) {
                        for(int i = 0; i < closeUrls.length; ++i) {
                            boolean shouldClose = false;
                            if (closeUrls[i] != null) {
                                if (url.startsWith(closeUrls[i]) || closeUrls[i].endsWith("*") && url.startsWith(closeUrls[i].substring(0, closeUrls[i].length() - 1))) {
                                    shouldClose = true;
                                } else if (path != null) {
                                    if (closeUrls[i].startsWith("/") && closeUrls[i].equals(path)) {
                                        shouldClose = true;
                                    } else if (closeUrls[i].startsWith("*") && path.endsWith(closeUrls[i].substring(1))) {
                                        shouldClose = true;
                                    } else if (closeUrls[i].endsWith("*") && path.startsWith(closeUrls[i].substring(0, closeUrls[i].length() - 1))) {
                                        shouldClose = true;
                                    } else if (closeUrls[i].startsWith("*") && closeUrls[i].endsWith("*") && path.contains(closeUrls[i].substring(1, closeUrls[i].length() - 1))) {
                                        shouldClose = true;
                                    }
                                }

                                if (shouldClose) {
                                    Log.d("UnityWebView", "onPageStarted: close url detected. Closing");
                                    // finish also notifies and clears the callback; break stops
                                    // after the first matching pattern.
                                    WebViewActivity.this.finish();
                                    break;
                                }
                            }
                        }
                    }

                }

                // Older error overload; it reports the failing URL, code and description to the
                // callback.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.d("UnityWebView", "onReceivedError. Url: " + failingUrl + ". Error : " + description);
                    if (sCallbacks != null) {
                        sCallbacks.onErrorReceived(failingUrl, errorCode, description);
                    }

                }

                // Overload used from API 23, reporting the failed request's URL.
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Log.d("UnityWebView", "onReceivedError. Url: " + request.getUrl().toString() + ". Error : " + error.getDescription().toString());
                    if (sCallbacks != null) {
                        sCallbacks.onErrorReceived(request.getUrl().toString(), error.getErrorCode(), error.getDescription().toString());
                    }

                }
            };
        }

        webView.setWebViewClient(this.mWebViewClient);
        // Loaded only after the client is attached, so even the first page passes through the
        // close checks.
        webView.loadUrl(url);
    }

    /**
     * createInstance returns the process-wide manager; startSync then sync flush cookies between
     * memory and storage.
     */
    private void syncCookies(WebView webView) {
        @SuppressWarnings("deprecation")
        CookieSyncManager cookie_sync_mngr = CookieSyncManager.createInstance(webView.getContext());
        Log.d("UnityWebView", "constructor: create cookie sync manager = " + cookie_sync_mngr);
        cookie_sync_mngr.startSync();
        cookie_sync_mngr.sync();
    }

    public void onDestroy() {
        Log.d("UnityWebView", "WebViewActivity.onDestroy");
        super.onDestroy();
    }

    /**
     * Clearing the callback here means a second finish call does not report onClosed again.
     */
    public void finish() {
        if (sCallbacks != null) {
            sCallbacks.onClosed();
            sCallbacks = null;
        }

        super.finish();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
