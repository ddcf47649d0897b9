/*
 * Drives the web view screen by hand under Robolectric and prints each step, so URLs and close
 * patterns can be tried from the command line. It registers a printing callback and starts the
 * activity with the Url and CloseUrl extras. It then takes the WebViewClient the screen installed
 * and feeds it start and finish reports for the first page and for each visit URL. Last it prints
 * the intents the screen started and whether it closed.
 */
package alnorex.unitywebview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the Unity game's part and the device web view's page reports, for running the screen here
 * under Robolectric: mvn -q test -Dtest=UnityExample -Durl=... -DcloseUrl=a,b -Dvisit=c,d
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Splits a comma-separated system property, so -Dvisit=c,d gives {"c", "d"}; an unset property
     * gives an empty array, which sends no CloseUrl patterns or skips the visit loop.
     */
    private static String[] list(String property) {
        String value = System.getProperty(property);
        return value == null ? new String[0] : value.split(",");
    }

    @Test
    public void run() {
        WebViewActivity.addCallback(new WebViewCallback() {
            public void onPageStarted(String url) { System.out.println("callback onPageStarted " + url); }
            public void onPageFinished(String url) { System.out.println("callback onPageFinished " + url); }
            public void onErrorReceived(String url, int errorCode, String description) {
                System.out.println("callback onErrorReceived " + url + " " + errorCode + " " + description);
            }
            public void onClosed() { System.out.println("callback onClosed"); }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("Url", System.getProperty("url")).putExtra("CloseUrl", list("closeUrl"));
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Calling this client's methods directly plays the page reports a device web view would
        // make, since Robolectric loads no real pages.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("web view loads " + loaded);

        // The favicon argument is null because nothing here has one.
        client.onPageStarted(webView, loaded, null);
        client.onPageFinished(webView, loaded);
        for (String url : list("visit")) {
            // A close pattern matched by an earlier report has already finished the activity, so
            // the remaining visits are not fed to it.
            if (activity.isFinishing()) {
                break;
            }
            System.out.println("link " + url);
            // True means the client took the link itself, for example by handing it to another
            // app, so no page load follows.
            if (!client.shouldOverrideUrlLoading(webView, url)) {
                client.onPageStarted(webView, url, null);
                client.onPageFinished(webView, url);
            }
        }

        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        LinkedList<Intent> started = new LinkedList<>();
        // Each call removes one recorded intent and null ends the loop; addFirst reverses the
        // order in which they are handed back.
        for (Intent next; (next = application.getNextStartedActivity()) != null; ) {
            started.addFirst(next);
        }
        for (Intent next : started) {
            System.out.println("started " + next.toUri(0));
        }
        System.out.println("screen closed: " + activity.isFinishing());
    }
}
