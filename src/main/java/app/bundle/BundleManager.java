/*
 * Keeps the web bundle state for the WebView and drives bundle updates. The constructor loads the
 * stored JSON under store.lock, gives a running trial a missing trialId, and caches the active
 * version, a document token and the trial id in volatile fields. requestUpdateCheck merges callers
 * onto a single-thread executor, where checkForUpdate fetches the manifest, checks the zip URL,
 * downloads and hashes the zip, and hands a temp file to store.stage. promotePending and
 * reportFailure move versions between the stored pending, trial, active and previous keys, always
 * under store.lock, and replace sessionId so reports from older documents are ignored.
 * loadResponse serves requests from the active version's directory or from app assets.
 */
package app.bundle;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import app.relay.RequestValidator;
import app.ximei.rent.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the web bundle store, checks for and stages bundle updates over HTTPS,
 * and serves bundle files to the WebView.
 */
public final class BundleManager {

    /**
     * The manifest is capped at 16 * 1024 = 16384 bytes, and download enforces this limit.
     */
    private static final int MAX_MANIFEST_BYTES = 16 * 1024;
    /**
     * The zip is capped at 64 * 1024 * 1024 = 67108864 bytes and is held fully in memory.
     */
    private static final int MAX_ZIP_BYTES = 64 * 1024 * 1024;

    /**
     * True from the moment a check is queued until it finishes; read and written only under the
     * callbacks lock.
     */
    public boolean checking;

    /**
     * ORed over every caller that joins a check, and reset to false when the check ends; guarded
     * by the callbacks lock.
     */
    public boolean manualCheck;

    /**
     * Set once by release under connectionLock; download checks it under the same lock, so no
     * connection is tracked after release.
     */
    public volatile boolean released;

    /**
     * The connection of the download in flight, guarded by connectionLock so release can
     * disconnect it.
     */
    public HttpURLConnection activeConnection;

    /** Stage of the check currently in flight, for diagnostics. */
    public volatile FailureStage phase;

    public final MainActivity activity;

    public final String publicKey;

    public final String baseUrl;

    /**
     * Called with a URL in download; its result is cast to HttpURLConnection.
     */
    public final Function1 connectionFactory;

    /**
     * Holds the temporary download files and is the directory handed to BundleStore.
     */
    public final File bundlesDir;

    public final BundleStore store;

    /** The version the WebView is currently serving; null when on the asset bundle. */
    public volatile String activeVersion;

    /**
     * Token of the current main document; only the current one may confirm or
     * reject a trial. A new one is issued after a trial is rejected.
     */
    public volatile String sessionId;

    /** Identity of the running trial; null when there is none. */
    public volatile String trialId;

    /**
     * A single thread, so update checks run one after another.
     */
    public final ExecutorService executor;

    /**
     * Guards released and activeConnection together.
     */
    public final Object connectionLock;

    /**
     * Callbacks waiting for the current check; the list also serves as the lock for checking and
     * manualCheck.
     */
    public final ArrayList callbacks;

    /**
     * Routes every path under "/" to AssetRequestHandler built with kind 2 and this manager.
     */
    public final WebViewAssetLoader router;

    /** State of the latest update check. */
    public volatile UpdateState state = UpdateState.IDLE;

    public BundleManager(MainActivity activity) {
        try {
            this.activity = activity;
            publicKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEYCaQsTt0T9Ux4TgW9qgfWlidk/UVIlY+IxEVPwp3VWfOqR8eHku7Gsh+M4dXkH7oeod/b0zctHqIvqB8MGs3Og==";
            baseUrl = MainActivity.baseUrl();
            connectionFactory = new OpenConnectionFunction(0);
            bundlesDir = new File(activity.getFilesDir(), "web-bundles");
            store = new BundleStore(bundlesDir, publicKey);
            String active;
            // The load, edit and save happen under store.lock so they do not interleave with
            // promotion, rejection or confirmation.
            synchronized (store.lock) {
                JSONObject object = store.load();
                // A trial without an identity gets a fresh one.
                if (store.readVersion("trial", object) != null) {
                    String trial = object.optString("trialId");
                    if (StringsKt.isBlank(trial)) {
                        object.put("trialId", UUID.randomUUID().toString());
                    }
                }
                // The object is normalized and saved before active is read, so the cached version
                // matches what is stored.
                store.normalize(object);
                store.save(object);
                active = store.readVersion("active", object);
            }
            activeVersion = active;
            // Each manager starts with a fresh document token.
            sessionId = UUID.randomUUID().toString();
            // Read back after the save, so this includes a trialId that was just generated.
            trialId = store.snapshot().trialId;
            executor = Executors.newSingleThreadExecutor();
            connectionLock = new Object();
            callbacks = new ArrayList<>();
            router = new WebViewAssetLoader.Builder()
                    .addPathHandler("/", new AssetRequestHandler(2, this)).build();
        } catch (JSONException e) {
            // sneakyThrow rethrows the JSONException unchecked; the throw statement only satisfies
            // the compiler.
            throw sneakyThrow(e);
        }
    }

    /** Current bundle state for display. */
    public Diagnostics snapshot() {
        // In-memory fields (activeVersion, state, phase) are combined with stored ones; both
        // failure fields are null when nothing has been rejected.
        BundleSnapshot stored = store.snapshot();
        InstallFailure failure = stored.lastFailure;
        return new Diagnostics(
                activeVersion,
                stored.active,
                stored.pending,
                stored.trial,
                state,
                phase,
                failure != null ? failure.version : null,
                failure != null ? failure.reason : null);
    }

    // ─── 更新检查 ─────────────────────────────

    /**
     * Runs one check at a time on executor. A caller arriving while a check runs is joined to it,
     * and every joined callback gets snapshot() when that check ends.
     */
    public void requestUpdateCheck(boolean manual, Function1 callback) {
        // Registering and joining happen under one lock, so a caller either joins the running
        // check or starts a new one.
        synchronized (callbacks) {
            callbacks.add(callback);
            manualCheck |= manual;
            if (checking) return;
            checking = true;
            state = UpdateState.CHECKING;
        }
        // Queued outside the lock; only the caller that flipped checking to true gets here.
        executor.execute(this::runUpdateCheck);
    }

    /** One update check; a failure leaves phase at the step it hit. */
    private void runUpdateCheck() {
        // The manual flag is read once, under the lock, at the start of the run.
        boolean manual;
        synchronized (callbacks) {
            manual = manualCheck;
        }
        try {
            phase = FailureStage.CONFIGURATION;
            // Without a usable server origin updates are off, not failed.
            if (!RequestValidator.isSafeOrigin(baseUrl)) {
                // phase is left at CONFIGURATION here, and state becomes DISABLED rather than
                // FAILED.
                state = UpdateState.DISABLED;
            } else {
                checkForUpdate(manual);
                // phase is cleared only on success, so after a throw it names the step that
                // failed.
                phase = null;
            }
        } catch (Throwable thrown) {
            // Any throwable, runtime ones included, ends as FAILED; on success checkForUpdate has
            // already set ALREADY_KNOWN or STAGED.
            state = UpdateState.FAILED;
        }
        ArrayList waiting;
        // The callbacks are copied and cleared and both flags reset atomically, so a caller
        // arriving after this point starts a new check.
        synchronized (callbacks) {
            waiting = new ArrayList(callbacks);
            callbacks.clear();
            checking = false;
            manualCheck = false;
        }
        // One Diagnostics is built and passed to every waiting callback, on the executor thread
        // and outside the lock.
        Diagnostics result = snapshot();
        for (Object callback : waiting) {
            ((Function1) callback).invoke(result);
        }
    }

    /**
     * Makes the pending version the running trial, keeping the last confirmed version as previous.
     * A new document token keeps earlier documents from confirming or rejecting it. Returns
     * whether a version was promoted.
     */
    public boolean promotePending() {
        try {
            String pending;
            synchronized (store.lock) {
                JSONObject object = store.load();
                pending = store.readVersion("pending", object);
                // After release, or with nothing pending, it returns false without writing
                // anything.
                if (released || pending == null) return false;
                // previous is recorded only when no trial is running, so it stays the last
                // confirmed version. Example: with active 1.0 and pending 1.1, previous becomes
                // 1.0 and active/trial become 1.1; if 1.2 is then promoted before 1.1 is
                // confirmed, previous stays 1.0. When nothing was active, previous is stored as an
                // empty string.
                if (store.readVersion("trial", object) == null) {
                    String active = store.readVersion("active", object);
                    object.put("previous", active == null ? "" : active);
                }
                String trial = UUID.randomUUID().toString();
                object.put("active", pending).put("trial", pending).put("trialId", trial);
                object.remove("pending");
                store.save(object);
                // trialId is updated inside the lock, together with the saved trialId.
                trialId = trial;
            }
            activeVersion = pending;
            // The new token makes documents loaded before the switch unable to confirm or reject
            // this trial.
            sessionId = UUID.randomUUID().toString();
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stops update work for good: no download starts or is tracked afterwards, the one in flight
     * is disconnected, and the executor stops.
     */
    public void release() {
        HttpURLConnection connection;
        // Setting released and taking the connection under one lock means a download either sees
        // released or has already registered its connection here.
        synchronized (connectionLock) {
            released = true;
            connection = activeConnection;
            activeConnection = null;
        }
        // The disconnect runs outside the lock and stops the transfer in flight.
        if (connection != null) connection.disconnect();
        // shutdownNow interrupts the running check and drops any queued ones.
        executor.shutdownNow();
    }

    public void checkForUpdate(boolean manual) throws IOException,
            URISyntaxException, InvalidKeyException,
            NoSuchAlgorithmException,
            SignatureException,
            InvalidKeySpecException,
            JSONException {
        // phase is set before each step so that a failure records which step it hit.
        phase = FailureStage.METADATA;
        byte[] manifestBytes = download(new URL(baseUrl.concat("/downloads/android/web/version.json")),
                MAX_MANIFEST_BYTES);
        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        String version = manifest.getString("version");
        // The early return leaves state as ALREADY_KNOWN and downloads no zip.
        if (store.isKnown(version, manual)) {
            state = UpdateState.ALREADY_KNOWN;
            return;
        }
        URI downloadUri = new URI(manifest.getString("downloadUrl"));
        if (!"https".equals(downloadUri.getScheme())
                || !new URI(baseUrl).getAuthority().equals(downloadUri.getAuthority())
                || downloadUri.getRawUserInfo() != null
                || downloadUri.getRawQuery() != null
                || downloadUri.getRawFragment() != null
                || !downloadUri.getPath().startsWith("/downloads/android/web/")
                || !BundleFiles.isSafeRelativePath(downloadUri.getPath().substring(downloadUri.getPath().lastIndexOf('/') + 1))
                || !downloadUri.getPath().endsWith(".zip")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        phase = FailureStage.DOWNLOAD;
        // The whole zip is read into memory, up to MAX_ZIP_BYTES.
        byte[] zipBytes = download(downloadUri.toURL(), MAX_ZIP_BYTES);
        phase = FailureStage.CHECKSUM;
        // This is an exact string comparison, so the manifest's sha256 must match the case of
        // sha256Hex's output.
        if (!BundleFiles.sha256Hex(zipBytes).equals(manifest.getString("sha256"))) {
            throw new IllegalArgumentException("Failed requirement."); // SHA-256 mismatch
        }
        phase = FailureStage.VERIFY_INSTALL;
        // The temp file is created inside bundlesDir.
        File temp = File.createTempFile("download-", ".zip", bundlesDir);
        try {
            // released is checked after the temp file exists, so the finally block still removes
            // it.
            if (released) throw new IllegalStateException("Check failed."); // shut down
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(zipBytes);
            }
            // The zip is staged together with its version, the manual flag and a DeferredAction
            // bound to this manager.
            store.stage(temp, version, manual, new DeferredAction(0, this));
            state = UpdateState.STAGED;
        } finally {
            // The temp file is deleted whether staging succeeds or throws.
            temp.delete();
        }
    }

    // ─── 失败上报 / 加载 ─────────────

    /**
     * Rejects the running trial version after the current document reported
     * readiness_timeout or main_document_failed, falling back to the previous
     * version. Only the served trial under the current document counts; returns
     * whether a trial was rejected.
     */
    public boolean reportFailure(String sessionId, String reason) {
        try {
            // The parameter shadows the field. A stale token, or a call after release, returns
            // false.
            if (!released && sessionId.equals(this.sessionId)) {
                // Each volatile field is read once, before taking the lock.
                String version = this.activeVersion;
                String trial = this.trialId;
                boolean rejectedTrial;
                synchronized (store.lock) {
                    // The reason is checked only after the token matches; any other reason throws
                    // IllegalArgumentException.
                    if (!Arrays.asList("readiness_timeout", "main_document_failed").contains(reason)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    JSONObject object;
                    // It acts only when the served version is both the stored trial and the stored
                    // active version and the trialIds match, so a report about a trial that was
                    // already confirmed or replaced changes nothing.
                    if (version != null && trial != null
                            && version.equals((object = store.load()).optString("trial"))
                            && version.equals(object.optString("active"))
                            && trial.equals(object.optString("trialId"))) {
                        JSONArray rejected = object.optJSONArray("rejected");
                        if (rejected == null) {
                            rejected = new JSONArray();
                        }
                        // A version is added only if missing, so the list never holds duplicates.
                        boolean listed = false;
                        for (int index = 0; index < rejected.length(); index++) {
                            if (version.equals(rejected.optString(index))) {
                                listed = true;
                                break;
                            }
                        }
                        if (!listed) {
                            rejected.put(version);
                        }
                        // The same duplicate check is applied to confirmedRejected.
                        JSONArray confirmedRejected = object.optJSONArray("confirmedRejected");
                        if (confirmedRejected == null) {
                            confirmedRejected = new JSONArray();
                        }
                        boolean confirmedListed = false;
                        for (int index = 0; index < confirmedRejected.length(); index++) {
                            if (version.equals(confirmedRejected.optString(index))) {
                                confirmedListed = true;
                                break;
                            }
                        }
                        if (!confirmedListed) {
                            confirmedRejected.put(version);
                        }
                        object.put("rejected", rejected).put("confirmedRejected", confirmedRejected);
                        // The version falls back to previous; active becomes an empty string when
                        // there is none.
                        String previous = store.readVersion("previous", object);
                        object.put("active", previous == null ? "" : previous);
                        object.remove("trial");
                        object.remove("trialId");
                        // One failure record is both appended to rejectionHistory and stored as
                        // lastFailure.
                        JSONObject failure = new JSONObject().put("version", version).put("reason", reason)
                                .put("trialId", trial);
                        JSONArray history = object.optJSONArray("rejectionHistory");
                        if (history == null) {
                            history = new JSONArray();
                        }
                        history.put(failure);
                        object.put("rejectionHistory", history).put("lastFailure", failure);
                        store.save(object);
                        rejectedTrial = true;
                    } else {
                        rejectedTrial = false;
                    }
                }
                if (rejectedTrial) {
                    // Serve the fallback version from now on, under a new document token.
                    this.activeVersion = this.store.snapshot().active;
                    this.trialId = null;
                    this.sessionId = UUID.randomUUID().toString();
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Serves a request path from the active bundle, or from the app assets when
     * no bundle is active; null when the path is unsafe or the file is missing.
     */
    public WebResourceResponse loadResponse(String component) {
        try {
            // The request path is checked before any asset or file lookup.
            if (!BundleFiles.isSafeRelativePath(component)) return null;
            String version = this.activeVersion;
            InputStream stream = null;
            // A null version means no bundle is active, so the file comes from the app assets.
            if (version == null) {
                try {
                    stream = activity.getAssets().open(component);
                } catch (Throwable ignored) {
                    stream = null;
                }
            } else {
                String relative = "web/".concat(component);
                File file = null;
                // The version must match VERSION_PATTERN before it is used as a directory name.
                if (BundleStore.VERSION_PATTERN.matcher(version).matches() && BundleFiles.isSafeRelativePath(relative)) {
                    File versionDir = new File(store.dir, version);
                    File candidate = new File(versionDir, relative);
                    // Only regular files that really lie inside the version directory.
                    if (candidate.isFile() && !Files.isSymbolicLink(candidate.toPath())
                            && candidate.getCanonicalPath().startsWith(
                                    versionDir.getCanonicalPath() + File.separator)) {
                        file = candidate;
                    }
                }
                if (file != null) {
                    try {
                        stream = new FileInputStream(file);
                    } catch (Throwable ignored) {
                        stream = null;
                    }
                }
            }
            // A missing asset or file, or an unopenable one, yields null.
            if (stream == null) return null;
            // The extension is the text after the last dot, in lower case; with no dot it is the
            // whole path. Example: app.JS gives js, which maps to application/javascript.
            String ext = component.substring(component.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mime = switch (ext) {
                case "html" -> "text/html";
                case "js", "mjs" -> "application/javascript";
                case "css" -> "text/css";
                case "json" -> "application/json";
                case "svg" -> "image/svg+xml";
                case "woff2" -> "font/woff2";
                default -> {
                    // MimeTypeMap is asked with the extension in its original case.
                    String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            component.substring(component.lastIndexOf('.') + 1));
                    yield guessed != null ? guessed : "application/octet-stream";
                }
            };
            Map<String, String> headers = new LinkedHashMap<>();
            // no-store keeps the WebView from reusing files from another version, and nosniff
            // keeps it from guessing a different type.
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            // UTF-8 is declared as the encoding for every type, binary files included.
            return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, stream);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /** A 404 reply for unsafe/missing resources. */
    public static WebResourceResponse notFound() {
        // The body is an empty stream.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Fetches a URL without redirects or caching; only a 200 response of at most
     * maximumLength bytes is accepted. The connection is tracked while open so a
     * shutdown can reach it.
     */
    public byte[] download(URL url, int maximumLength)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) connectionFactory.invoke(url);
        // With redirects off, a 3xx reply is not followed and fails the 200 check.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // The connection is registered under the lock; after release it throws
        // IllegalStateException before any request is sent.
        synchronized (connectionLock) {
            if (released) throw new IllegalStateException("Check failed.");
            activeConnection = connection;
        }
        try {
            // An unknown length (-1) passes this check; readAtMost still limits the bytes actually
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLengthLong() > maximumLength) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            try (InputStream input = connection.getInputStream()) {
                return BundleFiles.readAtMost(input, maximumLength);
            }
        } finally {
            synchronized (connectionLock) {
                // It is cleared only if it is still this connection, since release may already
                // have taken it.
                if (activeConnection == connection) activeConnection = null;
            }
            // The connection is disconnected on success and on failure alike.
            connection.disconnect();
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so a checked exception passes through undeclared; the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
