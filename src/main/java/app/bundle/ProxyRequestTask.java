/*
 * A Runnable that does one of three jobs chosen by the constructor's mode: copying a download or
 * byte array into a document, proxying a JSON-described HTTP request through OkHttp to the relay
 * client's base URL, or delivering a reply to a relay request. The relay paths share client.lock
 * and re-check request.isActive() under it before building, before executing and before reporting,
 * so a request cancelled elsewhere stops at the next check. Session cookies come from
 * client.store: a snapshot is taken before the call, and a later mismatch turns the result into a
 * session_changed error. Results reach the caller through request.send as headers, base64 chunks
 * and end messages, or as a single error message.
 */
package app.bundle;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import app.ximei.rent.MainActivity;
import app.relay.CachedResponse;
import app.relay.NativeSessionManager;
import app.relay.RelayClient;
import app.relay.RelayRequest;
import app.relay.RequestValidator;
import app.relay.Snapshot;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One Runnable for three jobs selected by mode. Mode 0 writes a download or an in-memory export to a
 * document URI. Mode 1 forwards a relay request. Any other mode delivers a reply. The field types
 * differ per mode.
 */
public final class ProxyRequestTask implements Runnable {
    /**
     * Selects the branch in run: 0, 1 or any other value.
     */
    public final int mode;
    /**
     * A MainActivity for mode 0, a RelayClient for the other modes.
     */
    public final Object session;
    /**
     * A DownloadRequest, which may be null, for mode 0, and a RelayRequest for the other modes.
     */
    public final Object channel;
    /**
     * The target Uri for mode 0, the request JSON for mode 1, and the reply type string otherwise.
     */
    public final Object params;
    /**
     * The export bytes, which may be null, for mode 0, the request id for mode 1, and the reply
     * message otherwise.
     */
    public final Serializable key;

    /**
     * Proxies one request described by the JSON in params. It casts every field to the mode 1
     * types. Whatever the outcome, the finally block unregisters the request from client.sessions.
     */
    private final void handleRequest() {
        try {
            final RelayClient client = (RelayClient) this.session;
            final RelayRequest request = (RelayRequest) this.channel;
            final JSONObject json = (JSONObject) this.params;
            String requestId = (String) this.key;
            try {
                try {
                    // Returns with no message when the client is shut down or the request is
                    // already cancelled. The finally block still unregisters it.
                    if (client.closed || request.cancelled.get()) {
                        return;
                    }
                    // This throws an Exception, so a rejected base URL ends as the network_error
                    // reply below.
                    if (!RequestValidator.isSafeOrigin(client.baseUrl)) {
                        throw new IllegalStateException("Check failed.");
                    }
                    String urlPath = json.getString("path");
                    String body;
                    // A missing body and an explicit JSON null both become null, which later
                    // becomes an empty byte array.
                    if (json.has("body") && !json.isNull("body")) {
                        body = json.getString("body");
                    } else {
                        body = null;
                    }
                    boolean shouldStream = json.optBoolean("stream");
                    String method = json.getString("method");
                    // The validator receives path, method, body and stream flag and returns the
                    // method used from here on. Any exception it throws also becomes
                    // network_error.
                    method = RequestValidator.validateRequest(urlPath, method, body, shouldStream);
                    JSONObject headers = json.optJSONObject("headers");
                    if (headers == null) {
                        headers = new JSONObject();
                    }
                    // At most 8 header entries are accepted. A ninth fails the whole request as
                    // network_error.
                    if (headers.length() > 8) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // HttpUrl.get throws IllegalArgumentException for a URL that does not parse,
                    // and that is caught below as network_error.
                    final String url = client.baseUrl + urlPath;
                    HttpUrl httpUrl = HttpUrl.get(url);
                    int isAuth;
                    // POSTs to login or register are auth calls: they start from a reset session
                    // and may store cookies from a successful reply. Matching uses only the
                    // encoded path, so a query string does not change it.
                    if (SetsKt.setOf(new String[]{"/api/auth/login", "/api/auth/register"}).contains(httpUrl.encodedPath())
                            && method.equals("POST")) {
                        isAuth = 1;
                    } else {
                        isAuth = 0;
                    }
                    int isLogout;
                    // A logout POST also resets the session before the call. Unlike auth, it never
                    // passes Set-Cookie values to the store.
                    if (httpUrl.encodedPath().equals("/api/auth/logout") && method.equals("POST")) {
                        isLogout = 1;
                    } else {
                        isLogout = 0;
                    }
                    Request.Builder builder = new Request.Builder();
                    builder.url(httpUrl);
                    Iterator<String> iterator = headers.keys();
                    while (iterator.hasNext()) {
                        String name = iterator.next();
                        String value = headers.getString(name);
                        // Each header must be on the validator's allow list, at most 8192
                        // characters long, and free of CR and LF, which would otherwise split the
                        // value into extra header lines. One bad header rejects the whole request.
                        boolean valid = RequestValidator.isAllowedHeader(name) && value.length() <= 8192;
                        if (valid) {
                            for (int index = 0; index < value.length(); index++) {
                                char c = value.charAt(index);
                                if (c == '\r' || c == '\n') {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        if (!valid) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        builder.header(name, value);
                    }
                    byte[] bodyBytes;
                    if (body != null) {
                        bodyBytes = body.getBytes(Charsets.UTF_8);
                    } else {
                        bodyBytes = new byte[0];
                    }
                    // Lowercase content-type wins over Content-Type, and application/json is used
                    // when neither is given. An unparsable type leaves the media type null instead
                    // of failing.
                    String type = headers.optString("content-type", headers.optString("Content-Type", "application/json"));
                    MediaType parsedMediaType = null;
                    try {
                        parsedMediaType = MediaType.get(type);
                    } catch (IllegalArgumentException unused) {
                    }
                    CachedResponse requestBody;
                    // GET and HEAD get no body, since OkHttp refuses one for them. Every other
                    // method gets a body, which is empty when none was given.
                    if (SetsKt.setOf(new String[]{"GET", "HEAD"}).contains(method)) {
                        requestBody = null;
                    } else {
                        requestBody = new CachedResponse(parsedMediaType, bodyBytes);
                    }
                    Snapshot sessionSnapshot;
                    // The session is read or reset under the lock, and its URL and snapshot are
                    // recorded on the request for the reply path to compare against the store.
                    synchronized (client.lock) {
                        if (!request.isActive()) {
                            return;
                        }
                        if (isAuth == 0 && isLogout == 0) {
                            sessionSnapshot = client.store.snapshot(httpUrl);
                        } else {
                            sessionSnapshot = client.store.resetSession(httpUrl);
                        }
                        request.session = httpUrl;
                        request.snapshot = sessionSnapshot;
                    }
                    // Only a non-empty cookie string is attached. It replaces any Cookie value set
                    // from the caller's headers.
                    if (sessionSnapshot.cookie.length() > 0) {
                        builder.header("Cookie", sessionSnapshot.cookie);
                    }
                    builder.method(method, requestBody);
                    Request httpRequest = builder.build();
                    Call call = client.httpClient.newCall(httpRequest);
                    // The Call is stored on the request under the lock. If the request went
                    // inactive since the last check, the unstarted call is cancelled and nothing
                    // is sent.
                    synchronized (client.lock) {
                        if (!request.isActive()) {
                            call.cancel();
                            return;
                        }
                        request.call = call;
                    }
                    // Blocks until the response headers arrive. An IOException here becomes
                    // network_error.
                    Response response = call.execute();
                    try {
                        respond: {
                            synchronized (client.lock) {
                                if (!request.isActive()) {
                                    break respond;
                                }
                                // The store receives whether the status was 401, plus the value
                                // of the Set-Cookie headers for 2xx auth responses only. A null result
                                // means the session changed meanwhile, and the caller gets
                                // session_changed with no headers or body.
                                int status = response.code();
                                Snapshot updatedSession = client.store.update(httpUrl, sessionSnapshot, status == 401,
                                        isAuth != 0 && 200 <= status && status < 300 ? response.headers("Set-Cookie") : null);
                                if (updatedSession == null) {
                                    JSONObject error = new JSONObject().put("code", "session_changed")
                                            .put("message",
                                            "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u67e5\u8be2\u64cd\u4f5c\u7ed3\u679c");
                                    request.send("error", error);
                                    break respond;
                                }
                                request.snapshot = updatedSession;
                            }
                            // Only these four response headers are forwarded. Others, including
                            // Set-Cookie, are never sent on.
                            JSONObject responseHeaders = new JSONObject();
                            for (String name : CollectionsKt.listOf(new String[]{"Content-Type",
                                    "Cache-Control", "ETag", "Last-Event-ID"})) {
                                String value = response.header(name);
                                if (value != null) {
                                    responseHeaders.put(name, value);
                                }
                            }
                            request.closed = shouldStream;
                            JSONObject head = new JSONObject().put("status", response.code())
                                    .put("headers", responseHeaders);
                            request.send("headers", head);
                            ResponseBody responseBody = response.body();
                            InputStream stream;
                            if (responseBody != null) {
                                stream = responseBody.byteStream();
                            } else {
                                stream = null;
                            }
                            // Streams chunk by chunk only for a streaming request with a body and
                            // a status that can carry one. 204, 205 and 304 fall to the buffered
                            // branch, which sends no data for them.
                            if (shouldStream && stream != null
                                    && !SetsKt.setOf(new Integer[]{204, 205, 304}).contains(response.code())) {
                                byte[] buffer = new byte[32768];
                                // Each chunk waits for the consumer to hand out a permit.
                                while (!request.cancelled.get()) {
                                    // Waits up to 90 seconds for each permit. On a timeout the
                                    // caller gets network_error after whatever chunks were already
                                    // sent.
                                    if (!request.gate.tryAcquire(90L, TimeUnit.SECONDS)) {
                                        throw new IllegalStateException("consumer timeout");
                                    }
                                    request.started.set(false);
                                    // Each read returns up to 32768 bytes. End of stream leaves
                                    // the loop, and so does cancellation, and end is still passed
                                    // to send afterwards.
                                    int read = stream.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    JSONObject chunk = new JSONObject()
                                            .put("base64", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
                                    request.send("chunk", chunk);
                                }
                            } else {
                                byte[] data;
                                // HEAD requests and bodiless statuses send no chunks. Otherwise
                                // the whole body is read into memory first.
                                if (!method.equals("HEAD")
                                        && !SetsKt.setOf(new Integer[]{204, 205, 304}).contains(response.code())) {
                                    if (stream != null) {
                                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                                        byte[] buffer = new byte[32768];
                                        while (true) {
                                            int read = stream.read(buffer);
                                            if (read < 0) {
                                                break;
                                            }
                                            // Caps the buffered body at 16777216 bytes. A body of
                                            // exactly that size passes, and one more byte fails as
                                            // network_error.
                                            if (output.size() + read > 16777216) {
                                                throw new IllegalArgumentException("Failed requirement.");
                                            }
                                            output.write(buffer, 0, read);
                                        }
                                        data = output.toByteArray();
                                    } else {
                                        data = new byte[0];
                                    }
                                } else {
                                    data = new byte[0];
                                }
                                // For a successful login or register, the body must parse as a
                                // JSON object. Otherwise JSONException turns into network_error
                                // after the headers message has already gone out.
                                if (isAuth != 0) {
                                    int status = response.code();
                                    if (200 <= status && status < 300) {
                                        // Remove auth tokens from the forwarded body.
                                        Charset charset = Charsets.UTF_8;
                                        JSONObject payload = new JSONObject(new String(data, charset));
                                        payload.remove("accessToken");
                                        payload.remove("refreshToken");
                                        data = payload.toString().getBytes(charset);
                                    }
                                }
                                int length;
                                // Sends the buffer in slices of 32768 bytes, so 70000 bytes go out
                                // as 32768, 32768 and 4464. An empty body sends only end, and
                                // cancellation stops the slicing early.
                                for (int offset = 0; offset < data.length && !request.cancelled.get(); offset += length) {
                                    length = Math.min(32768, data.length - offset);
                                    JSONObject chunk = new JSONObject()
                                            .put("base64", Base64.encodeToString(data, offset, length, Base64.NO_WRAP));
                                    request.send("chunk", chunk);
                                }
                            }
                            // Reached after both branches, cancelled streams included. A break out
                            // of respond skips it.
                            request.send("end", new JSONObject());
                        }
                    } catch (Throwable t) {
                        // On failure the response is closed, keeping the throwable, before
                        // rethrowing. On success it is closed below.
                        CloseableKt.closeFinally(response, t);
                        throw t;
                    }
                    response.close();
                } catch (Exception e) {
                    // Any Exception from validation, the network or reading ends in one
                    // network_error message. Throwables that are not Exceptions reach the outer
                    // catch and are rethrown.
                    JSONObject error = new JSONObject().put("code", "network_error")
                            .put("message",
                            "\u7f51\u7edc\u8bf7\u6c42\u672a\u5b8c\u6210\uff0c\u8bf7\u67e5\u8be2\u64cd\u4f5c\u7ed3\u679c");
                    request.send("error", error);
                }
            } finally {
                // The two-argument remove drops the entry only while the id still maps to this
                // request, so a different request registered under the same id stays.
                client.sessions.remove(requestId, request);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Mode 0 always posts a success flag back to the activity, mode 1 proxies a request, and any
     * other mode delivers a reply.
     */
    @Override
    public final void run() {
        boolean success;
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.session;
                DownloadRequest download = (DownloadRequest) this.channel;
                Uri uri = (Uri) this.params;
                byte[] exportBytes = (byte[]) this.key;
                try {
                    HttpURLConnection connection = null;
                    // With no DownloadRequest no connection is opened, so exportBytes must be set
                    // or the copy fails.
                    if (download != null) {
                        connection = MainActivity.openConnection(download);
                    }
                    try {
                        // The "wt" mode truncates the target, so a shorter write leaves no old
                        // bytes behind it.
                        OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt");
                        try {
                            if (out == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            InputStream input;
                            // In-memory export bytes take priority over the connection when both
                            // are present.
                            if (exportBytes != null) {
                                input = new ByteArrayInputStream(exportBytes);
                            } else {
                                if (connection == null) {
                                    throw new IllegalStateException("Required value was null.");
                                }
                                input = connection.getInputStream();
                            }
                            try {
                                byte[] buffer = new byte[32768];
                                long total = 0L;
                                int read;
                                while ((read = input.read(buffer)) >= 0) {
                                    total += (long) read;
                                    // Stops at 104857600 bytes. The check runs before writing, so
                                    // the chunk that crosses the limit is never written.
                                    if (total > 104857600L) {
                                        throw new IllegalStateException("File too large");
                                    }
                                    out.write(buffer, 0, read);
                                }
                            } catch (Throwable t) {
                                CloseableKt.closeFinally(input, t);
                                throw t;
                            }
                            input.close();
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(out, t);
                            throw t;
                        }
                        out.close();
                    } finally {
                        // The connection is disconnected whether the copy succeeded or threw.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    success = true;
                } catch (Throwable t) {
                    // Any throwable, errors included, becomes success = false instead of
                    // propagating.
                    success = false;
                }
                if (!success) {
                    try {
                        // A failed copy deletes the target document so no partial file remains. A
                        // failure to delete is ignored.
                        DocumentsContract.deleteDocument(activity.getContentResolver(), uri);
                    } catch (Throwable t) {
                    }
                }
                // The result goes through mainHandler, so the activity handles it there and not on
                // the thread running this task.
                activity.mainHandler.post(new DownloadResultRunnable(activity, success));
                break;
            }
            case 1: {
                this.handleRequest();
                break;
            }
            default: {
                // Handles a reply only while the request is active, under client.lock. An "error"
                // type cancels the request first. Otherwise the message is delivered only if the
                // store still holds the snapshot taken when the request was sent.
                final RelayClient relayClient = (RelayClient) this.session;
                final RelayRequest relayRequest = (RelayRequest) this.channel;
                final String type = (String) this.params;
                final String message = (String) this.key;
                synchronized (relayClient.lock) {
                    deliver: {
                        if (relayRequest.isActive()) {
                            if (type.equals("error")) {
                                relayRequest.cancel();
                                try {
                                    // Exceptions from deliver are swallowed here and in each
                                    // branch below, so none escapes the synchronized block.
                                    relayRequest.reply.deliver(message);
                                } catch (Throwable t) {}
                            } else {
                                final HttpUrl session = relayRequest.session;
                                final Snapshot snapshot = relayRequest.snapshot;
                                // If no URL or snapshot has been recorded yet, the message is
                                // delivered without any session check.
                                if (session == null || snapshot == null) {
                                    try {
                                        relayRequest.reply.deliver(message);
                                    } catch (Throwable t) {}
                                } else {
                                    final NativeSessionManager store = relayClient.store;
                                    // Holding the store's monitor as well as client.lock keeps the
                                    // comparison and the delivery on one store state.
                                    synchronized (store) {
                                        if (store.snapshot(session).equals(snapshot)) {
                                            try {
                                                relayRequest.reply.deliver(message);
                                            } catch (Throwable t) {}
                                            break deliver;
                                        }
                                    }
                                    // The session changed since the request was sent.
                                    relayRequest.cancel();
                                    try {
                                        // The caller receives the error built by
                                        // sessionChangedError in place of the original message.
                                        relayRequest.reply.deliver(relayRequest.sessionChangedError());
                                    } catch (Throwable t) {}
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The objects passed must match the types the chosen mode casts to, or run throws
     * ClassCastException.
     */
    public ProxyRequestTask(Object session, Object channel, Object params, Serializable key, int mode) {
        this.mode = mode;
        this.session = session;
        this.channel = channel;
        this.params = params;
        this.key = key;
    }
}
