/*
 * Drives the activity's main WebView. It serves bundle files for the app-asset origin, keeps page
 * state on the activity up to date, and routes errors and navigations. onPageStarted invalidates
 * bridge sessions, bumps loadGeneration and shows the progress view; onPageFinished hides progress
 * after a successful load and injects scripts; main-frame errors go to
 * MainActivity.handleMainFrameError. Bundle files are served only while the bundle manager is
 * unreleased and its sessionId equals the document this client was built with, so a client left
 * over from an older document gets notFound responses.
 */
package app.bundle;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ximei.rent.MainActivity;
import app.ximei.rent.R;
import app.relay.RelayClient;

import androidx.webkit.WebViewFeature;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final String document;
    public final String startScript;
    public final WebView webView;

    public MainWebViewClient(MainActivity activity, String document, String startScript, WebView webView) {
        this.activity = activity;
        this.document = document;
        this.startScript = startScript;
        this.webView = webView;
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(dontResend, "dontResend");
        Intrinsics.checkNotNullParameter(resend, "resend");
        // Sending dontResend declines the browser's form-resubmission prompt, so reloading a page
        // that was reached by a POST never posts again.
        dontResend.sendToTarget();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        // Callbacks are ignored after the activity is released, and so are callbacks from any
        // WebView other than the current activity.web, such as one replaced by recreateWebView.
        if (activity.released) {
            return;
        }
        WebView web = activity.web;
        if (web == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        if (view != web) {
            return;
        }

        // The progress view is hidden only after a successful load. After a
        // failure it is left as it is.
        if (!activity.loadFailed) {
            View progress = activity.progress;
            if (progress == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progress");
                throw null;
            }
            progress.setVisibility(View.INVISIBLE);
        }
        // Cookies are flushed to persistent storage after every finished load of the main view,
        // whether it failed or not.
        CookieManager.getInstance().flush();

        if (activity.loadFailed) {
            return;
        }
        // Scripts are injected only into pages served from the app-asset origin.
        if (view != web || !UrlChecks.isOnOrigin(url, "https://appassets.androidplatform.net")) {
            return;
        }

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Without document-start script support, the start script runs here after the page
            // finishes instead, and DocumentIdCallback receives its result along with the
            // activity, the view and this client's document.
            view.evaluateJavascript(startScript, new DocumentIdCallback(activity, webView, document));
        }

        // Runs at most once per page, because of the window.__ximeiCsvExport guard, and only when
        // the page exposes window.XimeiExport. It tracks blob URLs and intercepts anchor clicks on
        // .csv downloads whose blob type is text/csv, sending the name, MIME type and base64
        // contents through XimeiExport.postMessage. Blobs over 8 * 1024 * 1024 = 8388608 bytes
        // show an alert instead, and every other click keeps its original behaviour.
        view.evaluateJavascript(
            "(() => {\n  if (!window.XimeiExport || window.__ximeiCsvExport) return;\n  window.__ximeiCsvExport = true;\n  const blobs = new Map(), create = URL.createObjectURL, revoke = URL.revokeObjectURL;\n  URL.createObjectURL = function(blob) { const url = create.call(this, blob); blobs.set(url, blob); return url; };\n  URL.revokeObjectURL = function(url) { blobs.delete(url); return revoke.call(this, url); };\n  const originalClick = HTMLAnchorElement.prototype.click;\n  HTMLAnchorElement.prototype.click = function() {\n    const blob = blobs.get(this.href);\n    if (!blob || !this.download.toLowerCase().endsWith('.csv') || blob.type.split(';')[0] !== 'text/csv')\n      return originalClick.call(this);\n    if (blob.size > 8 * 1024 * 1024) { alert('导出文件过大，请通过浏览器下载。'); return; }\n    const name = this.download, reader = new FileReader();\n    reader.onload = () => XimeiExport.postMessage(JSON.stringify({name, mime:blob.type, base64:reader.result.split(',')[1]}));\n    reader.onerror = () => alert('导出失败，请重试。');\n    reader.readAsDataURL(blob);\n  };\n})()",
            null
        );
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        if (activity.released) return;
        WebView web = activity.web;
        if (web == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        if (view != web) return;

        if (!UrlChecks.isOnOrigin(url, "https://appassets.androidplatform.net")) {
            // A main-view page start off the app-asset origin is halted here, before any state
            // changes, and the error hint is shown.
            view.stopLoading();
            activity.showError(activity.getString(R.string.load_failed_hint));
            return;
        }

        RelayClient nativeBridge = activity.nativeBridge;
        if (nativeBridge == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nativeBridge");
            throw null;
        }
        // Sessions from the previous page are invalidated under the bridge's lock, before the new
        // page can reach the bridge.
        synchronized (nativeBridge.lock) {
            nativeBridge.invalidateSessions();
        }
        // The bundle counts as not ready again until it is marked ready later for this load.
        activity.bundleReady = false;
        // loadGeneration goes up by exactly 1 for every page start that gets this far.
        activity.loadGeneration += 1L;
        if (activity.bridgesReady) {
            // Bridges are reset only if they were marked ready, so a page start right after a
            // reset does no extra work.
            activity.resetBridges();
        }

        activity.currentUrl = url;
        // loadFailed is cleared at each accepted start, so onPageFinished treats the load as
        // successful unless a failure is recorded before it finishes.
        activity.loadFailed = false;

        View errorPanel = activity.errorPanel;
        if (errorPanel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorPanel");
            throw null;
        }
        // The error panel goes and the progress view shows.
        errorPanel.setVisibility(View.GONE);

        View progress = activity.progress;
        if (progress == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
            throw null;
        }
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        if (activity.released) return;
        WebView web = activity.web;
        if (web == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        // Only main-frame failures in the main view count; failed images or scripts do not replace
        // the page with an error.
        if (view != web || !request.isForMainFrame()) return;

        MainActivity.handleMainFrameError(activity, this.document);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(response, "response");
        if (activity.released) return;
        WebView web = activity.web;
        if (web == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        if (view != web || !request.isForMainFrame()) return;

        // Statuses below 400 are ignored. For example, 304 passes through, while 404 or 500 is
        // handled as a main-frame failure.
        if (response.getStatusCode() < 400) return;
        MainActivity.handleMainFrameError(activity, this.document);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(handler, "handler");
        Intrinsics.checkNotNullParameter(error, "error");
        // Every certificate error cancels the request; no path proceeds past it.
        handler.cancel();
        String text = activity.getString(R.string.certificate_error);
        Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
        activity.showError(text);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        WebView web = activity.web;
        if (web == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        // A crashed renderer belonging to some other WebView is just destroyed. Returning true in
        // either branch tells WebView the crash was handled, so the app process is not killed.
        if (view != web) {
            view.destroy();
            return true;
        }
        BundleManager bundleManager = activity.bundleManager;
        if (bundleManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bundleManager");
            throw null;
        }
        // reportFailure decides the recovery path. On false the view is rebuilt and the error hint
        // shown; on true the view is rebuilt and currentUrl is reloaded.
        if (!bundleManager.reportFailure(this.document, "main_document_failed")) {
            activity.recreateWebView(false);
            activity.showError(activity.getString(R.string.load_failed_hint));
            return true;
        }
        activity.recreateWebView(false);
        // recreateWebView replaces activity.web, so the field is read again rather than reusing
        // the crashed view.
        WebView recreated = activity.web;
        if (recreated != null) {
            recreated.loadUrl(this.activity.currentUrl);
            return true;
        }
        Intrinsics.throwUninitializedPropertyAccessException("web");
        throw null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        if (!UrlChecks.isOnOrigin(url, "https://appassets.androidplatform.net")) {
            // Requests to any other origin get WebView's default handling.
            return super.shouldInterceptRequest(view, request);
        }

        BundleManager bundleManager = activity.bundleManager;
        if (bundleManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bundleManager");
            throw null;
        }
        String path = request.getUrl().getPath();
        // A URL with no path is treated as the root, which gives an empty relativePath.
        if (path == null) path = "/";
        boolean forMainFrame = request.isForMainFrame();

        if (bundleManager.released || !document.equals(bundleManager.sessionId)) {
            // A released manager, or a session that has moved on to another document, means this
            // client's requests are stale.
            return BundleManager.notFound();
        }
        String relativePath = StringsKt.removePrefix(path, "/");
        // Only an empty path, the root, skips the path-safety check; every other path must pass it
        // before reaching the router.
        if (relativePath.length() > 0 && !BundleFiles.isSafeRelativePath(relativePath)) {
            return BundleManager.notFound();
        }
        if (StringsKt.startsWith(relativePath, "api/", false)) {
            // Paths under api/ are never served from the bundle, even when a matching file exists.
            return BundleManager.notFound();
        }

        // Serve from the first path handler that matches and returns a response
        // uri is rebuilt on the https scheme, so the loader's scheme test passes. Matching then
        // depends on authority and path prefix.
        Uri uri = Uri.parse("https://appassets.androidplatform.net/".concat(relativePath));
        WebResourceResponse response = bundleManager.router.shouldInterceptRequest(uri);
        // The router returns null when no handler produces a response.
        if (response != null) {
            return response;
        }
        // Main-frame navigations to extensionless routes fall back to index.html
        if (forMainFrame && !StringsKt.startsWith(relativePath, "assets/", false) && !StringsKt.contains(StringsKt.substringAfterLast(relativePath, '/', relativePath), '.', false)) {
            // For example, a main-frame request for orders/42 has the last segment "42", which has
            // no dot, so it gets index.html. A request for logo.png or assets/app has a dot or the
            // assets/ prefix and gets notFound.
            WebResourceResponse index = bundleManager.loadResponse("index.html");
            return index == null ? BundleManager.notFound() : index;
        }
        return BundleManager.notFound();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        String url = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(url, "toString(...)");

        if (UrlChecks.isOnOrigin(url, "https://appassets.androidplatform.net")) {
            // Returning false lets the main view load app-asset URLs itself, and
            // shouldInterceptRequest then serves them.
            return false;
        }

        // Every other navigation is cancelled. It is opened externally only when it is a
        // main-frame navigation started by a user gesture, so script-driven redirects are dropped
        // without opening anything.
        if (request.isForMainFrame() && request.hasGesture()) {
            activity.openExternal(url);
        }
        return true;
    }
}
