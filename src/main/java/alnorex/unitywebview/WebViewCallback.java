/*
 * Receives the screen's page-start, page-finish, load-error and close events, each with its page
 * URL where one applies.
 */
package alnorex.unitywebview;

/**
 * The events of WebViewActivity. The Unity game that loads this plug-in implements it and
 * registers it with WebViewActivity.addCallback.
 */
public interface WebViewCallback {
    void onPageStarted(String url);

    void onPageFinished(String url);

    void onErrorReceived(String url, int errorCode, String description);

    void onClosed();
}
