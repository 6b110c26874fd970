package app.relay;

import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

import app.ximei.rent.MainActivity;

/**
 * The reply channel to one page: messages go back through the proxy of the listener call that
 * asked, and only while that page's WebView is still the activity's current one.
 */
public final class ReplyChannel {
    public final WebView webView;
    public final MainActivity activity;
    public final JavaScriptReplyProxy proxy;

    public ReplyChannel(WebView webView, MainActivity activity, JavaScriptReplyProxy proxy) {
        this.webView = webView;
        this.activity = activity;
        this.proxy = proxy;
    }

    /**
     * Posts one message. A released activity or a replaced WebView gets nothing, so a reply never
     * reaches a page other than the one that asked.
     */
    public final void deliver(String message) {
        if (!activity.released && activity.web == webView) {
            proxy.postMessage(message);
        }
    }
}
