package app.ximei.rent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import app.bundle.BundleManager;
import app.bundle.BundleStore;
import app.bundle.DeferredAction;
import app.bundle.OverflowMenuListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.Feature.class, TestSupport.Compat.class})
public class WebUpdateTest {
    // Each name pairs by index with the expected type in the serving test. The last has an
    // extension with no known type, so it should come back as octet-stream. Every file's content
    // is its own name.
    private static final String[] FILES = {"index.html", "app.js", "app.css", "data.json", "logo.svg", "x.qqq"};
    private static final String START = MainActivity.START_URL;
    private KeyPair key;

    @Before
    public void makeKey() throws Exception {
        // The zip helper signs with this key's private half, and stage trusts its public half.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        key = generator.generateKeyPair();
    }

    // The served folder outlives the test, and a zip left there would reach every later check.
    @After
    public void removeServedZips() {
        // listFiles returns null when no test has created the web folder yet, hence the null
        // check.
        File[] zips = new File(TestSupport.files, "web").listFiles();
        if (zips != null) for (File zip : zips) zip.delete();
    }

    @Test
    public void aVerifiedBundleIsStagedAsPending() throws Exception {
        MainActivity activity = TestSupport.start();
        stage(activity, "v2", zip(null));
        // Staging only records the version as pending and unpacks it under the store's directory;
        // nothing becomes active until a later start.
        assertEquals("v2", activity.bundleManager.store.snapshot().pending);
        assertTrue(new File(activity.bundleManager.store.dir, "v2/web/index.html").isFile());
        assertNull(activity.bundleManager.activeVersion);
    }

    @Test
    public void theManualCheckRefusesABadChecksumAndAWrongSignature() throws Exception {
        MainActivity activity = TestSupport.start();
        // The stand-in hashes the zip honestly, but it decodes the path the app sends raw, so the
        // zip version.json names (%61.zip) is not the one downloaded (a.zip).
        serve("a.zip", zip(null));
        serve("%61.zip", new byte[]{1}).setLastModified(System.currentTimeMillis() + 60_000);
        checkFails(activity, "CHECKSUM");
        // Clears both zips so the next check sees only v9.zip.
        removeServedZips();
        // Signed, but not with the key the app trusts.
        serve("v9.zip", zip(null));
        // This zip is signed with the test key, which the check does not trust. It gets past the
        // checksum, fails at install verification, and leaves nothing pending.
        checkFails(activity, "VERIFY_INSTALL");
        assertNull(activity.bundleManager.store.snapshot().pending);
    }

    @Test
    public void thePendingVersionBecomesTheTrialAtTheNextStart() throws Exception {
        // The second start inside trial turns the staged pending version into the running trial,
        // so the start URL is served from the bundle's index.html.
        MainActivity activity = trial("v2");
        assertEquals("v2", activity.bundleManager.activeVersion);
        assertEquals("v2", activity.bundleManager.snapshot().trial);
        assertEquals("index.html", body(activity, START));
    }

    @Test
    public void aReadyPageConfirmsTheTrial() throws Exception {
        MainActivity activity = trial("v2");
        // Starting the page load is what sets the readiness timer running, as the rollback test
        // shows.
        client(activity).onPageStarted(activity.web, START, null);
        TestSupport.post(activity, "XimeiBridge", "{\"v\":1,\"id\":\"bundle-ready\",\"op\":\"ready\"}",
                new TestSupport.Page());
        // The ready message makes the app evaluate script in the page; a "false" answer leaves the
        // trial in place, and only "true" confirms it.
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("v2", activity.bundleManager.snapshot().trial);
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(activity.bundleManager.snapshot().trial);
        // Running past the full timeout shows that the confirmed version stays active instead of
        // being rolled back.
        idle(MainActivity.READINESS_TIMEOUT_MS);
        assertEquals("v2", activity.bundleManager.snapshot().active);
    }

    @Test
    public void aTrialThatNeverGetsReadyOrFailsToLoadIsRolledBack() throws Exception {
        MainActivity activity = trial("v2");
        WebViewClient old = client(activity);
        old.onPageStarted(activity.web, START, null);
        // One millisecond short of the timeout the trial is still active; the next millisecond
        // triggers the rollback.
        idle(MainActivity.READINESS_TIMEOUT_MS - 1);
        assertEquals("v2", activity.bundleManager.activeVersion);
        idle(1);
        assertRolledBack(activity, "v2", "readiness_timeout");
        // The client captured before the rollback now answers 404 for the start page.
        assertEquals(404, old.shouldInterceptRequest(activity.web, TestSupport.request(START, true, false))
                .getStatusCode());

        activity = trial("v3");
        // A load error on the main-frame start request rolls the v3 trial back with no idling, so
        // the timer plays no part.
        client(activity).onReceivedError(activity.web, TestSupport.request(START, true, false),
                new WebResourceError() {
                    public int getErrorCode() { return -6; }
                    public CharSequence getDescription() { return "down"; }
                });
        assertRolledBack(activity, "v3", "main_document_failed");
    }

    @Test
    public void bundleFilesAreServedWithTheirTypeAndUnsafePathsRefused() throws Exception {
        MainActivity activity = trial("v2");
        BundleManager manager = activity.bundleManager;
        String[] types = {"text/html", "application/javascript", "text/css", "application/json",
                "image/svg+xml", "application/octet-stream"};
        for (int i = 0; i < FILES.length; i++) {
            // The type follows the file extension, and the body is the file's bytes, here its own
            // name.
            WebResourceResponse response = manager.loadResponse(FILES[i]);
            assertEquals(types[i], response.getMimeType());
            assertEquals(FILES[i], new String(response.getData().readAllBytes(), UTF_8));
        }
        // The first three would reach a file of the version if resolved as given.
        for (String unsafe : List.of("../manifest.sha256", "index.html/", "/index.html", "..\\manifest.sha256", "")) {
            // Each unsafe path, the empty one included, gets null, so nothing is served for it.
            assertNull(unsafe, manager.loadResponse(unsafe));
        }
        WebViewClient client = client(activity);
        // An api path on the start origin is not answered from the bundle; the client returns 404.
        assertEquals(404, client.shouldInterceptRequest(activity.web, TestSupport.request(START + "api/me", true, false))
                .getStatusCode());
        // An unknown route such as orders/42 gets index.html, whereas a missing file with an
        // extension, gone.js, gets 404.
        assertEquals("index.html", body(activity, START + "orders/42"));
        assertEquals(404, client.shouldInterceptRequest(activity.web, TestSupport.request(START + "gone.js", true, false))
                .getStatusCode());
    }

    @Test
    public void stagingRefusesAnEscapingEntryAndAnUnlistedFile() throws Exception {
        MainActivity activity = TestSupport.start();
        for (String entry : List.of("../x", "web/unlisted.js")) {
            byte[] bundle = zip(entry);
            // Apart from the one extra entry each zip is fully listed and signed, so the refusal
            // comes from that entry alone.
            assertThrows(entry, IllegalArgumentException.class, () -> stage(activity, "v2", bundle));
        }
        // Nothing installed, nothing written outside the staging directory, and that one removed.
        assertEquals(List.of("bundles.json"), List.of(activity.bundleManager.store.dir.list()));
        assertNull(activity.bundleManager.store.snapshot().pending);
    }

    private static void assertRolledBack(MainActivity activity, String version, String reason) throws Exception {
        // A rollback clears the active version, records the version and reason, and adds the
        // version to the store's rejected list. It then reloads the start URL, which serves the
        // built-in page again.
        assertNull(activity.bundleManager.activeVersion);
        assertEquals(version, activity.bundleManager.snapshot().failedVersion);
        assertEquals(reason, activity.bundleManager.snapshot().lastFailure);
        assertTrue(activity.bundleManager.store.snapshot().rejected.contains(version));
        assertEquals(START, shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(body(activity, START).contains("bundle-ready"));
    }

    /** A start after a bundle was staged, as a check would stage it. */
    private MainActivity trial(String version) throws Exception {
        // The first start owns the store the bundle is staged into; the second reads it at startup
        // as an app restart would.
        stage(TestSupport.start(), version, zip(null));
        return TestSupport.start();
    }

    /** Stages as BundleManager does, but trusting the test's key in place of the fixed one. */
    private void stage(MainActivity activity, String version, byte[] bundle) throws Exception {
        // The staging call takes a file, so the in-memory zip is written to a temp file first.
        File file = File.createTempFile("bundle", ".zip");
        file.deleteOnExit();
        Files.write(file.toPath(), bundle);
        // A BundleStore over the same directory, built with the test key's encoded public key in
        // Base64, so the signature made by zip verifies.
        new BundleStore(activity.bundleManager.store.dir, Base64.getEncoder().encodeToString(key.getPublic().getEncoded()))
                .stage(file, version, true, new DeferredAction(0, activity.bundleManager));
    }

    private static void checkFails(MainActivity activity, String phase) throws Exception {
        // Remembering the latest dialog lets the wait below react only to a new one, even when an
        // earlier check left a dialog showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Item id 5 is the id this test sends to the overflow listener to start the web bundle
        // check.
        MenuItem item = new PopupMenu(activity, activity.web).getMenu().add(0, 5, 0, "");
        new OverflowMenuListener(activity).onMenuItemClick(item);
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.web_update_failed), dialog.getTitle().toString());
        // The message must name the failing phase inside the app's fixed check-result line.
        assertTrue(dialog.getMessage().toString().contains("检查结果：FAILED（" + phase + "）"));
    }

    private static File serve(String name, byte[] bytes) throws Exception {
        File file = new File(TestSupport.files, "web/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due; this is
        // how the readiness timer is driven.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.web).getWebViewClient();
    }

    private static String body(MainActivity activity, String url) throws Exception {
        // Fetches the URL as a main-frame GET through the current client; a null response would
        // throw here.
        WebResourceResponse response = client(activity).shouldInterceptRequest(activity.web, TestSupport.request(url, true, false));
        return new String(response.getData().readAllBytes(), UTF_8);
    }

    /** A bundle as BundleStore's comment describes it, each file holding its own name, plus one unlisted entry. */
    private byte[] zip(String unlisted) throws Exception {
        StringBuilder manifest = new StringBuilder();
        for (String name : FILES) {
            // Manifest lines take the sha256sum form: hex digest, two spaces, then the path inside
            // the zip. Each digest is of the file's name, matching the content written below.
            manifest.append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(name.getBytes(UTF_8))))
                    .append("  web/").append(name).append('\n');
        }
        // Signs exactly the manifest bytes stored in the zip, so any later change to the manifest
        // breaks verification.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key.getPrivate());
        signature.update(manifest.toString().getBytes(UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            entry(zip, "manifest.sha256", manifest.toString().getBytes(UTF_8));
            entry(zip, "manifest.sig", signature.sign());
            for (String name : FILES) entry(zip, "web/" + name, name.getBytes(UTF_8));
            // The extra entry gets no manifest line, so staging must treat it as unlisted or
            // escaping.
            if (unlisted != null) entry(zip, unlisted, new byte[1]);
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
