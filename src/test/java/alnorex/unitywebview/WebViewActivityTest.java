/*
 * Checks WebViewActivity under Robolectric by calling its web view's client directly and recording
 * what reaches the callback. Each test calls open, which registers a recording callback that
 * appends to events, starts the activity with URL and the given CloseUrl patterns, and keeps the
 * activity and web view in fields for later asserts. The tests cover the first load, close-pattern
 * matching, forwarding of page and error reports, and sending links of other schemes to other
 * apps.
 */
package alnorex.unitywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String URL = "https://example.org/shop";
    /**
     * Holds one line per callback event in arrival order, shared by every callback this test
     * instance registers.
     */
    private final List<String> events = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private WebViewActivity activity;
    private WebView webView;

    /** Registers a recording callback and starts the screen with the game's intent. */
    private WebViewClient open(String... closeUrls) {
        WebViewActivity.addCallback(new WebViewCallback() {
            public void onPageStarted(String url) { events.add("started " + url); }
            public void onPageFinished(String url) { events.add("finished " + url); }
            public void onErrorReceived(String url, int errorCode, String description) {
                events.add("error " + url + " " + errorCode + " " + description);
            }
            public void onClosed() { events.add("closed"); }
        });
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("Url", URL).putExtra("CloseUrl", closeUrls);
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void opensTheUrlWithJavaScript() {
        open();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(WebViewActivity.isShown());
    }

    @Test
    public void closeRules() {
        // Each row pairs a close pattern with a URL it must close on: a full URL also matching
        // with a query added, a trailing star, a path without host matching any host, a leading
        // star, a path prefix with star over plain http, and stars on both sides.
        String[][] closing = {
            {"https://example.org/shop/done", "https://example.org/shop/done?id=1"},
            {"https://example.org/pay*", "https://example.org/payment"},
            {"/shop/done", "https://other.org/shop/done"},
            {"*/done", "https://example.org/a/done"},
            {"/shop/ok*", "http://other.org/shop/ok/1"},
            {"*part*", "https://example.org/a/part/b"},
        };
        for (String[] rule : closing) {
            open(rule[0]).onPageStarted(webView, rule[1], null);
            assertTrue(rule[0], activity.isFinishing());
        }

        events.clear();
        // The null entry sits among real patterns and must not stop them from working; the cart
        // URL matches none, so the screen stays open.
        WebViewClient client = open(null, "/shop/done", "*/done", "https://example.org/pay*");
        client.onPageStarted(webView, "https://example.org/shop/cart", null);
        assertFalse(activity.isFinishing());
        assertTrue(WebViewActivity.isShown());
        client.onPageStarted(webView, "https://example.org/shop/done", null);
        // This report comes after the screen is already finishing, and the expected list shows it
        // must add neither a start event nor a second close.
        client.onPageStarted(webView, "https://example.org/a/done", null);
        assertTrue(activity.isFinishing());
        assertFalse(WebViewActivity.isShown());
        // The closing URL is still reported as started before closed.
        assertEquals(List.of("started https://example.org/shop/cart", "started https://example.org/shop/done", "closed"), events);
    }

    @Test
    public void pageEventsReachTheCallbackOnce() {
        WebViewClient client = open();
        client.onPageStarted(webView, URL, null);
        client.onPageFinished(webView, URL);
        // The older four-argument error report and the newer request-and-error form must both
        // reach the callback as URL, code and description.
        client.onReceivedError(webView, -2, "host lookup", URL + "/old");
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL + "/new"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "refused"; }
        });
        assertEquals(List.of("started " + URL, "finished " + URL, "error " + URL + "/old -2 host lookup",
                "error " + URL + "/new -6 refused"), events);
    }

    @Test
    public void linksOfOtherSchemesGoToOtherApps() throws Exception {
        WebViewClient client = open();
        // A tel link is taken from the web view and started as an ACTION_VIEW intent with the same
        // data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:123", view.getDataString());
        // The scheme check ignores case, so HTTPS stays in the web view like http.
        assertFalse(client.shouldOverrideUrlLoading(webView, "HTTPS://example.org/x"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.org/x"));

        // From here a started intent must resolve to an installed activity, so the package manager
        // is given one that views https.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("browser", "browser.Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, https);
        // The payment link is answered with an https failure page whose orderId comes from
        // bankInvoiceId, 42 giving orderId=42, followed by the screen's own intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "sberpay://invoicing/v2?bankInvoiceId=42"));
        assertEquals("https://yoomoney.ru/checkout/payments/v2/failure?orderId=42",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(activity.getIntent(), shadowOf(app).getNextStartedActivity());
        // A scheme that no installed activity handles is left to the web view.
        assertFalse(client.shouldOverrideUrlLoading(webView, "unknown:123"));
    }
}
