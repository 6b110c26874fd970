package app.ximei.rent;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import app.bundle.ActivityCallbacks;
import app.bundle.ActivityResultHandler;
import app.bundle.BackNavigationCallback;
import app.bundle.BundleManager;
import app.bundle.CsvExportHandler;
import app.bundle.Diagnostics;
import app.bundle.DocumentMessageHandler;
import app.bundle.DownloadHandler;
import app.bundle.DownloadRequest;
import app.bundle.ExternalLinkClient;
import app.bundle.MainWebViewClient;
import app.bundle.ResultPoster;
import app.bundle.ToolbarClickListener;
import app.bundle.UpdateCheckCallback;
import app.relay.RelayClient;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's one screen: a toolbar over the WebView that shows the web bundle. It creates the
 * bundle manager and the API relay, joins them to the WebView, and releases them when destroyed.
 */
public final class MainActivity extends ComponentActivity {
    /** The page's origin; only it loads in place, and only it may talk to the app. */
    public static final String ORIGIN = "https://appassets.androidplatform.net";
    public static final String START_URL = ORIGIN + "/";
    /** How long a page start may go without proving ready before a trial it runs is rolled back. */
    public static final long READINESS_TIMEOUT_MS = 15_000L;
    /** Background app-update checks run at most once a day after a successful one. */
    public static final long APP_UPDATE_INTERVAL_MS = 24L * 60 * 60 * 1000;

    public WebView web;
    public View progress;
    public TextView errorPanel;
    public FrameLayout webContainer;
    public String currentUrl = START_URL;
    /** The document id the current WebView was made for. */
    public String webDocument;
    public boolean loadFailed;
    public volatile boolean released;
    public long loadGeneration;
    public boolean bundleReady;
    public boolean readinessPending;
    public boolean bridgesReady;
    public boolean bundleReloaded;
    public boolean updateCheckRunning;
    public BundleManager bundleManager;
    public RelayClient nativeBridge;
    public Handler mainHandler;
    public ExecutorService executor;
    public ActivityCallbacks activityCallbacks;
    public DownloadRequest pendingDownload;
    public byte[] pendingExport;
    public ValueCallback<Uri[]> fileChooserCallback;
    public ActivityResultLauncher<Intent> createDocumentLauncher;
    public ActivityResultLauncher<Intent> fileChooserLauncher;

    /**
     * The app's server, one setting for the whole app: the system property app.baseUrl, so that a
     * run or test on this machine points it at its own server; the production address otherwise.
     */
    public static String baseUrl() {
        return System.getProperty("app.baseUrl", "https://203.0.113.10:58080");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        progress = findViewById(R.id.progress);
        errorPanel = findViewById(R.id.error_panel);
        webContainer = findViewById(R.id.web_container);
        findViewById(R.id.menu_button).setOnClickListener(new ToolbarClickListener(this, 0));
        findViewById(R.id.refresh_button).setOnClickListener(new ToolbarClickListener(this, 1));
        findViewById(R.id.browser_button).setOnClickListener(new ToolbarClickListener(this, 2));
        createDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(1, this)::handleResult);
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(0, this)::handleResult);
        bundleManager = new BundleManager(this);
        // A version staged by an earlier check starts its trial now, before the first page loads.
        bundleReloaded = bundleManager.promotePending();
        nativeBridge = new RelayClient(this);
        activityCallbacks = new ActivityCallbacks(this);
        activityCallbacks.backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The page may take the press itself; BackNavigationCallback goes back in history
                // or finishes when it doesn't.
                web.evaluateJavascript(
                        "(() => { try { return !!(window.__ximeiBack && window.__ximeiBack()); } catch (e) { return false; } })()",
                        new BackNavigationCallback(MainActivity.this));
            }
        };
        getOnBackPressedDispatcher().addCallback(this, activityCallbacks.backCallback);
        recreateWebView(true);
        checkForAppUpdate(false);
        checkForWebUpdate(false);
    }

    @Override
    protected void onDestroy() {
        released = true;
        bundleManager.release();
        nativeBridge.shutdown();
        // A save that is being written may finish; nothing new starts.
        executor.shutdown();
        webContainer.removeView(web);
        web.destroy();
        super.onDestroy();
    }

    /**
     * Replaces the WebView with a fresh one bound to the bundle's current document id, and loads
     * the start page when asked. Callbacks of the old one stop counting once web is replaced.
     */
    public void recreateWebView(boolean load) {
        WebView old = web;
        WebView view = new WebView(this);
        String document = bundleManager.sessionId;
        web = view;
        webDocument = document;
        if (old != null) {
            webContainer.removeView(old);
            old.destroy();
        }
        webContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // New windows come to onCreateWindow, where ExternalLinkClient routes them.
        settings.setSupportMultipleWindows(true);
        String startScript = "window.__ximeiDocumentId = " + JSONObject.quote(document) + ";";
        view.setWebViewClient(new MainWebViewClient(this, document, startScript, view));
        view.setWebChromeClient(new ChromeClient());
        view.setDownloadListener(new DownloadHandler(this));
        Set<String> origins = Collections.singleton(ORIGIN);
        // Without message listeners the page can't prove ready, so no readiness wait is begun.
        bridgesReady = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        if (bridgesReady) {
            WebViewCompat.addWebMessageListener(view, "XimeiBridge", origins,
                    new DocumentMessageHandler(this, nativeBridge, document, view));
            WebViewCompat.addWebMessageListener(view, "XimeiExport", origins,
                    new CsvExportHandler(this, nativeBridge, document));
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(view, startScript, origins);
        }
        if (load) {
            view.loadUrl(START_URL);
        }
    }

    /**
     * Begins the readiness wait of a page start: the page must prove ready through the bridge in
     * time, or a trial it runs is rolled back.
     */
    public void resetBridges() {
        readinessPending = true;
        long generation = loadGeneration;
        String document = webDocument;
        mainHandler.postDelayed(() -> {
            if (released || generation != loadGeneration || !readinessPending) return;
            readinessPending = false;
            if (bundleManager.reportFailure(document, "readiness_timeout")) {
                recreateWebView(true);
            }
        }, READINESS_TIMEOUT_MS);
    }

    /**
     * A failed main document: a trial it ran is rolled back and the fallback loads in a fresh
     * WebView; otherwise the load-failed hint shows.
     */
    public static void handleMainFrameError(MainActivity activity, String document) {
        if (activity.bundleManager.reportFailure(document, "main_document_failed")) {
            activity.recreateWebView(true);
        } else {
            activity.showError(activity.getString(R.string.load_failed_hint));
        }
    }

    public void showError(String text) {
        loadFailed = true;
        errorPanel.setText(text);
        errorPanel.setVisibility(View.VISIBLE);
    }

    public void showMessage(int text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void presentDialog(AlertDialog.Builder builder) {
        if (!isFinishing() && !isDestroyed()) {
            builder.show();
        }
    }

    public void openExternal(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            showMessage(R.string.external_app_missing);
        }
    }

    public void onTrialConfirmed() {
        showMessage(R.string.web_update_applied);
    }

    /** Whether the version served now is still the stored active one, not rolled back. */
    public boolean isBundleCurrent() {
        return Intrinsics.areEqual(bundleManager.activeVersion, bundleManager.snapshot().active);
    }

    public String aboutDetails() {
        return "网页版本：" + orNone(bundleManager.snapshot().selected, "内置");
    }

    public String webUpdateDetails() {
        Diagnostics d = bundleManager.snapshot();
        String text = "正在使用：" + orNone(d.selected, "内置") + "\n待启用：" + orNone(d.pending, "无")
                + "\n试用中：" + orNone(d.trial, "无") + "\n检查结果：" + d.updateStatus;
        if (d.failureStage != null) text += "（" + d.failureStage + "）";
        if (d.failedVersion != null) text += "\n已回退：" + d.failedVersion + "（" + d.lastFailure + "）";
        return text;
    }

    private static String orNone(String value, String none) {
        return value == null ? none : value;
    }

    public void checkForWebUpdate(boolean manual) {
        bundleManager.requestUpdateCheck(manual, new ResultPoster(this, manual));
    }

    /**
     * Fetches the app-update metadata beside the web bundle's and posts the result, or the
     * failure, as UpdateCheckCallback.
     */
    public void checkForAppUpdate(boolean manual) {
        SharedPreferences prefs = getSharedPreferences("app_update", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (updateCheckRunning
                || !manual && now - prefs.getLong("lastSuccessfulCheck", 0L) < APP_UPDATE_INTERVAL_MS) {
            return;
        }
        updateCheckRunning = true;
        executor.execute(() -> {
            Object result;
            try {
                byte[] bytes = bundleManager.download(new URL(baseUrl() + "/downloads/android/version.json"), 16 * 1024);
                result = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (Throwable thrown) {
                result = new Result.Failure(thrown);
            }
            mainHandler.post(new UpdateCheckCallback(this, result, manual, prefs, now));
        });
    }

    /** The app-update file goes through the same save flow as a page download. */
    public void startDownload(String url) {
        new DownloadHandler(this).onDownloadStart(url, web.getSettings().getUserAgentString(), null,
                "application/vnd.android.package-archive", -1L);
    }

    /** Opens a download's URL with its Cookie, when it has one, and its User-Agent. */
    public static HttpURLConnection openConnection(DownloadRequest download) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(download.url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        if (download.cookie.length() > 0) {
            connection.setRequestProperty("Cookie", download.cookie);
        }
        connection.setRequestProperty("User-Agent", download.userAgent);
        return connection;
    }

    /** File choosing and new windows for the page. */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // An earlier chooser still open is settled empty, so the page never waits forever.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
            }
            fileChooserCallback = callback;
            try {
                fileChooserLauncher.launch(params.createIntent());
            } catch (ActivityNotFoundException e) {
                fileChooserCallback = null;
                callback.onReceiveValue(null);
                showMessage(R.string.external_app_missing);
            }
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView popup = new WebView(MainActivity.this);
            popup.setWebViewClient(new ExternalLinkClient(MainActivity.this, popup));
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }
    }
}
