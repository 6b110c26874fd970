/*
 * WebViewClient for a secondary WebView, such as one opened by a page for a popup, that never
 * loads anything itself. Each navigation it is asked about is handed on: URLs on the app-asset
 * origin load in the activity's main WebView, and any other URL goes to activity.openExternal.
 */
package app.bundle;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ximei.rent.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ExternalLinkClient extends WebViewClient {
    public final MainActivity activity;
    public final WebView webView;

    public ExternalLinkClient(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");
        
        if (UrlChecks.isOnOrigin(url, "https://appassets.androidplatform.net")) {
            WebView web = this.activity.web;
            if (web != null) {
                web.loadUrl(url);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
        } else {
            this.activity.openExternal(url);
        }
        
        // The secondary view is destroyed once the URL has been handed off, and returning true
        // cancels the load in it.
        this.webView.destroy();
        return true;
    }
}
