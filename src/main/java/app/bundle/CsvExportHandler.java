/*
 * Accepts one CSV export posted by the page and starts a create-document flow to save it. A
 * message counts only if the activity and relay session are still open, it comes from the
 * activity's own WebView in the main frame on the asset origin, and the bundle's session id
 * matches this handler's document id. Nothing may already be pending. The JSON body's type, size
 * and file name are checked, and the decoded bytes are stored in the activity's pendingExport
 * before the picker opens. ActivityResultHandler later reads and clears that field. Any failure
 * along the way clears pendingExport and shows the download-failed message.
 */
package app.bundle;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import app.ximei.rent.MainActivity;
import app.ximei.rent.R;
import app.relay.RelayClient;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Receives one base64 CSV export from the active bundle document
 * and starts the SAF save flow.
 */
public final class CsvExportHandler implements WebViewCompat.WebMessageListener {
    public final MainActivity activity;
    public final RelayClient session;
    public final String documentId;

    public CsvExportHandler(MainActivity activity, RelayClient session, String documentId) {
        this.activity = activity;
        this.session = session;
        this.documentId = documentId;
    }

    @Override
    public final void onPostMessage(WebView view, WebMessageCompat message, Uri url, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        if (activity.released || session.closed) {
            return;
        }
        WebView web = activity.web;
        // An unset web field makes the helper throw, so the handler cannot run before the WebView
        // exists.
        if (web == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        if (view != web) {
            return;
        }
        BundleManager bundleManager = activity.bundleManager;
        if (bundleManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bundleManager");
            throw null;
        }
        // The pending checks allow only one save flow at a time; a second export sent while the
        // picker is open is dropped with no message.
        if (!Intrinsics.areEqual(bundleManager.sessionId, documentId) || !isMainFrame
                || !UrlChecks.isOnOrigin(url.toString(), "https://appassets.androidplatform.net")
                || activity.pendingDownload != null || activity.pendingExport != null) {
            return;
        }
        Object outcome;
        try {
            String body = message.getData();
            if (body == null) {
                throw new IllegalStateException("Missing export");
            }
            // The raw message is capped at 12 MiB of characters before parsing, which leaves room
            // for the JSON around base64 of up to 8 MiB.
            if (body.length() > 12582912) {
                throw new IllegalStateException("Check failed.");
            }
            JSONObject json = new JSONObject(body);
            String mime = json.getString("mime");
            // Drop any parameters such as "; charset=..." before comparing the type.
            int separator = StringsKt.indexOf(mime, ';', 0, false);
            if (separator != -1) {
                mime = mime.substring(0, separator);
            }
            // For example "text/csv; charset=utf-8" becomes "text/csv" and passes, while
            // "text/plain" fails; the comparison is case-sensitive.
            if (!mime.equals("text/csv")) {
                throw new IllegalStateException("Check failed.");
            }
            // Malformed input throws and is caught below.
            byte[] bytes = Base64.decode(json.getString("base64"), Base64.DEFAULT);
            // The decoded content is capped at 8 MiB.
            if (bytes.length > 8388608) {
                throw new IllegalStateException("Check failed.");
            }
            // Slashes, backslashes and control characters each become "_", so "a/b.csv" is offered
            // as "a_b.csv".
            String safeName = Pattern.compile("[\\\\/\\p{Cntrl}]").matcher(json.getString("name"))
                    .replaceAll("_");
            // The name is cut to 120 characters before the suffix test, so a longer name whose
            // ".csv" falls past that point is rejected.
            safeName = StringsKt.take(safeName, 120);
            if (!StringsKt.endsWith(safeName, ".csv", true)) {
                throw new IllegalStateException("Check failed.");
            }
            // The bytes are stored before launching so the result handler finds them; if launching
            // throws, the catch below clears them again.
            activity.pendingExport = bytes;
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, safeName);
            activity.createDocumentLauncher.launch(intent);
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            outcome = new Result.Failure(e);
        }
        // Only the failure path acts here; success leaves the pending export in place for the
        // picker result.
        if (outcome instanceof Result.Failure) {
            activity.pendingExport = null;
            activity.showMessage(R.string.download_failed);
        }
    }
}
