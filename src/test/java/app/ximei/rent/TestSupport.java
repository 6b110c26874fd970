package app.ximei.rent;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stub.StubServer;

/**
 * What the tests share: the server stand-in (started once, with the app's base URL pointed at it),
 * the WebView's part that Robolectric doesn't play (message listeners), and waiting for the app.
 */
public final class TestSupport {
    public static StubServer server;
    /** The folder the stand-in serves /downloads/android/ from. */
    public static File files;

    /** Starts the stand-in once per JVM and points the app's one base-URL setting at it. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            files = Files.createTempDirectory("stub-files").toFile();
            server = new StubServer(0, files, new File("target/stub.p12"), "changeit");
            System.setProperty("app.baseUrl", server.baseUrl());
        }
        return server;
    }

    /** Starts MainActivity as the app starts, against the stand-in, and lets its start checks end. */
    public static MainActivity start() throws Exception {
        server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !activity.updateCheckRunning && !activity.bundleManager.checking);
        return activity;
    }

    /** Runs the main looper until the condition holds; work on other threads goes on meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Posts a message from the page to the listener MainActivity registered under name. */
    public static void post(MainActivity activity, String name, String data, Page page) {
        WebView web = activity.web;
        Compat.listeners.get(web).get(name).onPostMessage(
                web, new WebMessageCompat(data), Uri.parse(MainActivity.START_URL), true, page);
    }

    /** A request as the WebView hands it to its client. */
    public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The page's end of the reply channel: records what the app posts back. */
    public static final class Page extends JavaScriptReplyProxy {
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();

        @Override
        public void postMessage(String message) {
            try {
                messages.add(new JSONObject(message));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void postMessage(byte[] message) {
            throw new AssertionError("binary reply");
        }

        /** Waits for the first message of the given type and returns it. */
        public JSONObject await(String type) throws InterruptedException {
            TestSupport.await(() -> messages.stream().anyMatch(m -> type.equals(m.optString("type"))));
            return messages.stream().filter(m -> type.equals(m.optString("type"))).findFirst().get();
        }
    }

    /** A device whose WebView has message listeners; document-start scripts it lacks. */
    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    /** Records the listeners MainActivity registers, per WebView, so tests can post to them. */
    @Implements(WebViewCompat.class)
    public static class Compat {
        public static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> listeners = new HashMap<>();

        @Implementation
        public static void addWebMessageListener(WebView webView, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            listeners.computeIfAbsent(webView, key -> new HashMap<>()).put(name, listener);
        }
    }
}
