/*
 * Receives bridge messages from the page and applies the same sender checks as the export handler:
 * open activity and session, the activity's WebView, main frame, asset origin and a matching
 * document id. Short messages are first tried as a ready handshake, which sets bundleReady and
 * starts an in-page document-id check through DocumentCallback. Other messages are parsed as
 * versioned commands with an id. Under the session lock they submit a relay request, release a
 * waiting request's gate on pull, or remove and cancel a request.
 */
package app.bundle;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import app.ximei.rent.MainActivity;
import app.relay.RelayClient;
import app.relay.RelayRequest;
import app.relay.ReplyChannel;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Handles bridge messages from the active bundle document: the ready handshake and the
 * relay request, pull and cancel operations.
 */
public final class DocumentMessageHandler implements WebViewCompat.WebMessageListener {
    public final MainActivity activity;
    public final RelayClient session;
    public final String documentId;
    public final WebView webView;

    public DocumentMessageHandler(MainActivity activity, RelayClient session, String documentId, WebView webView) {
        this.activity = activity;
        this.session = session;
        this.documentId = documentId;
        this.webView = webView;
    }

    @Override
    public final void onPostMessage(WebView view, WebMessageCompat message, Uri url, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        if (activity.released || session.closed) {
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
        BundleManager bundleManager = activity.bundleManager;
        if (bundleManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bundleManager");
            throw null;
        }
        if (!Intrinsics.areEqual(bundleManager.sessionId, documentId) || !isMainFrame || !UrlChecks.isOnOrigin(url.toString(), "https://appassets.androidplatform.net")) {
            return;
        }
        String data = message.getData();
        JSONObject handshake;
        // Only short messages are parsed as a possible ready handshake.
        if ((data != null ? data.length() : 0) < 1024) {
            Object parsed;
            try {
                parsed = new JSONObject(data == null ? "" : data);
            } catch (Throwable e) {
                parsed = new Result.Failure(e);
            }
            handshake = (JSONObject) (parsed instanceof Result.Failure ? null : parsed);
        } else {
            handshake = null;
        }
        // A message whose op is "ready" never falls through to command handling, even when its
        // version, id or document id is rejected.
        if (Intrinsics.areEqual(handshake != null ? handshake.optString("op") : null, "ready")) {
            if (handshake.optInt("v") == 1 && Intrinsics.areEqual(handshake.optString("id"), "bundle-ready")) {
                // The documentId key is optional, but when present it must equal this handler's
                // id.
                if (!handshake.has("documentId") || Intrinsics.areEqual(handshake.optString("documentId"), documentId)) {
                    activity.bundleReady = true;
                    long generation = activity.loadGeneration;
                    String quotedId = JSONObject.quote(documentId);
                    webView.evaluateJavascript("window.__ximeiDocumentId === " + quotedId, new DocumentCallback(activity, webView, generation, documentId));
                    return;
                }
                return;
            }
            return;
        }
        // A reply channel is built for every non-handshake message, though it is only passed on
        // for "request".
        ReplyChannel reply = new ReplyChannel(webView, activity, replyProxy);
        // Commands are capped at 2 MiB of characters; text that is not a JSON object is ignored
        // without reply.
        if (!session.closed && data != null && data.length() <= 2097152) {
            Object parsedCommand;
            try {
                parsedCommand = new JSONObject(data);
            } catch (Throwable e) {
                parsedCommand = new Result.Failure(e);
            }
            JSONObject command = (JSONObject) (parsedCommand instanceof Result.Failure ? null : parsedCommand);
            if (command == null) {
                return;
            }
            String messageId = command.optString("id");
            int version = command.optInt("v");
            Pattern idPattern = Pattern.compile("[A-Za-z0-9_-]{1,80}");
            Intrinsics.checkNotNullExpressionValue(idPattern, "compile(...)");
            // optString gives "" for a missing id, and "" fails the pattern, which needs 1 to 80
            // letters, digits, "_" or "-".
            Intrinsics.checkNotNull(messageId);
            if (version != 1 || !idPattern.matcher(messageId).matches()) {
                return;
            }
            // closed is read again inside the lock because the session may have closed after the
            // unlocked check above.
            synchronized (session.lock) {
                if (session.closed) {
                    return;
                }
                String op = command.optString("op");
                if (op == null) {
                    return;
                }
                // The hash comparison narrows the op to one candidate, and equals confirms it, so
                // a colliding string is still ignored.
                int hashCode = op.hashCode();
                if (hashCode != -1367724422) {
                    if (hashCode != 3452485) {
                        if (hashCode == 1095692943 && op.equals("request")) {
                            session.submit(messageId, command, reply);
                            return;
                        }
                        return;
                    } else if (!op.equals("pull")) {
                        return;
                    } else {
                        RelayRequest relayRequest = (RelayRequest) session.sessions.get(messageId);
                        // A pull acts only on a known, closed and uncancelled request, and
                        // compareAndSet lets just the first pull release the gate; repeats do
                        // nothing.
                        if (relayRequest == null || !relayRequest.closed || relayRequest.cancelled.get() || !relayRequest.started.compareAndSet(false, true)) {
                            return;
                        }
                        relayRequest.gate.release();
                        return;
                    }
                } else if (!op.equals("cancel")) {
                    return;
                } else {
                    // The request is removed from the map before it is cancelled, and an unknown
                    // id is ignored.
                    RelayRequest removed = (RelayRequest) session.sessions.remove(messageId);
                    if (removed != null) {
                        removed.cancel();
                        return;
                    }
                    return;
                }
            }
        }
    }
}
