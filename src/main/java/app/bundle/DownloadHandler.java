/*
 * Starts saving a WebView download through the system create-document picker. It allows only one
 * download at a time and none while a file chooser is open. It stores a DownloadRequest on the
 * activity holding the URL, the user agent and, for URLs under the bridge's base URL, that
 * session's cookie. If no app can handle the picker, the pending request is cleared and a message
 * is shown.
 */
package app.bundle;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import app.relay.RelayClient;
import app.ximei.rent.MainActivity;
import app.ximei.rent.R;

import okhttp3.HttpUrl;

/**
 * Saves a supported download through a create-document request; same-origin
 * downloads carry the bridge session's cookie header along.
 */
public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onDownloadStart(
            String url, String userAgent, String contentDisposition, String mime, long length) {
        // An unsupported URL, a download already pending, or an open file chooser all show the
        // same message.
        if (!UrlChecks.isDownloadable(url) || activity.pendingDownload != null || activity.fileChooserCallback != null) {
            activity.showMessage(R.string.unsupported_download);
            return;
        }
        RelayClient bridge = activity.nativeBridge;
        if (bridge == null) {
            throw new IllegalStateException("lateinit property nativeBridge has not been initialized");
        }
        // Only URLs under the bridge's base URL get the session cookie; any failure sends none.
        String cookieHeader;
        try {
            // HttpUrl.get throws on a malformed URL, which the catch turns into no cookie.
            HttpUrl parsed = HttpUrl.get(url);
            if (!url.startsWith(bridge.baseUrl + "/")) {
                cookieHeader = "";
            } else {
                cookieHeader = bridge.store.snapshot(parsed).cookie;
            }
        } catch (Throwable t) {
            cookieHeader = "";
        }
        // Set before launching, so the picker's result can find the request.
        activity.pendingDownload = new DownloadRequest(url, cookieHeader, userAgent);
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_OPENABLE);
        // A MIME type without "/" falls back to application/octet-stream.
        String type = (mime != null && mime.indexOf('/') >= 0)
                ? mime : "application/octet-stream";
        create.setType(type);
        // The suggested file name is guessed from the URL, the content disposition and the MIME
        // type.
        create.putExtra(Intent.EXTRA_TITLE,
                URLUtil.guessFileName(url, contentDisposition, mime));
        try {
            activity.createDocumentLauncher.launch(create);
        } catch (ActivityNotFoundException e) {
            activity.pendingDownload = null;
            activity.showMessage(R.string.external_app_missing);
        }
    }
}
