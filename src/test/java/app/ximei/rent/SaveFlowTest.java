package app.ximei.rent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import app.bundle.OverflowMenuListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.Feature.class, TestSupport.Compat.class, SaveFlowTest.Picks.class})
public class SaveFlowTest {
    private static final Uri TARGET = Uri.parse("content://docs/target");

    /** The WebView's part that Robolectric lacks: reading the picks out of a chooser's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Picks {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            ClipData clip = data.getClipData();
            if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
    }

    /** The create-document screen the app started, checked to be one. */
    private static IntentForResult created(MainActivity activity) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
        return started;
    }

    /** Picks TARGET on the create-document screen and returns what the app wrote there. */
    private static byte[] save(MainActivity activity, IntentForResult started) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(TARGET, out);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(TARGET));
        awaitToast(activity, R.string.download_saved);
        return out.toByteArray();
    }

    private static void awaitToast(MainActivity activity, int text) throws InterruptedException {
        TestSupport.await(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSignedInDownloadIsSavedWithTheSessionCookie() throws Exception {
        MainActivity activity = TestSupport.start();
        TestSupport.Page page = new TestSupport.Page();
        String user = "save" + System.nanoTime();
        TestSupport.post(activity, "XimeiBridge", "{\"v\":1,\"id\":\"r1\",\"op\":\"request\",\"method\":\"POST\","
                + "\"path\":\"/api/auth/register\",\"body\":\"{\\\"username\\\":\\\"" + user
                + "\\\",\\\"password\\\":\\\"pw\\\"}\"}", page);
        page.await("end");
        // The session cookie goes with same-origin API downloads; the stand-in answers 401 without it.
        String url = MainActivity.baseUrl() + "/api/me";
        DownloadListener listener = shadowOf(activity.web).getDownloadListener();

        listener.onDownloadStart(url, "UA", null, "application/json", -1);
        String cookie = activity.pendingDownload.cookie;
        assertTrue(cookie, cookie.startsWith("xm_access=") && cookie.length() > 20);
        HttpURLConnection connection = MainActivity.openConnection(activity.pendingDownload);
        assertEquals(cookie, connection.getRequestProperty("Cookie"));
        assertEquals("UA", connection.getRequestProperty("User-Agent"));
        Object pending = activity.pendingDownload;
        listener.onDownloadStart(url, "UA", null, "application/json", -1);
        awaitToast(activity, R.string.unsupported_download);
        assertSame(pending, activity.pendingDownload);
        assertTrue(new String(save(activity, created(activity)), StandardCharsets.UTF_8).contains(user));
        assertNull(activity.pendingDownload);

        listener.onDownloadStart("http://127.0.0.1/x.bin", "UA", null, null, 1);
        awaitToast(activity, R.string.unsupported_download);
        assertNull(activity.pendingDownload);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        listener.onDownloadStart(url, "UA", null, null, 1);
        shadowOf(activity).receiveResult(created(activity).intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.pendingDownload);
    }

    @Test
    public void aCsvExportIsSavedUnderItsCleanedName() throws Exception {
        MainActivity activity = TestSupport.start();
        byte[] csv = "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8);
        String base64 = Base64.encodeToString(csv, Base64.NO_WRAP);
        TestSupport.post(activity, "XimeiExport", "{\"name\":\"a/b\\u0001c.csv\",\"mime\":\"text/csv; charset=utf-8\","
                + "\"base64\":\"" + base64 + "\"}", new TestSupport.Page());
        IntentForResult started = created(activity);
        assertEquals("a_b_c.csv", started.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/csv", started.intent.getType());
        assertArrayEquals(csv, save(activity, started));
        assertNull(activity.pendingExport);
    }

    @Test
    public void refusedExportsShowDownloadFailed() throws Exception {
        MainActivity activity = TestSupport.start();
        String[] refused = {
            "{\"name\":\"a.csv\",\"mime\":\"text/plain\",\"base64\":\"YQ==\"}",
            "{\"name\":\"a.txt\",\"mime\":\"text/csv\",\"base64\":\"YQ==\"}",
            "{\"name\":\"a.csv\",\"mime\":\"text/csv\",\"base64\":\"YQ=Y\"}",
        };
        for (String message : refused) {
            ShadowToast.reset();
            TestSupport.post(activity, "XimeiExport", message, new TestSupport.Page());
            assertEquals(message, activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
            assertNull(activity.pendingExport);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void onlyContentPicksReachThePage() throws Exception {
        MainActivity activity = TestSupport.start();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        assertTrue(shadowOf(activity.web).getWebChromeClient().onShowFileChooser(activity.web, callback, params));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        Intent picked = new Intent();
        picked.setClipData(new ClipData("picks", new String[] {"*/*"}, new ClipData.Item(Uri.parse("content://docs/a"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("file:///data/secret")));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[] {Uri.parse("content://docs/a")}, received.get(0));
        assertNull(activity.fileChooserCallback);
    }

    @Test
    public void aManualAppUpdateCheckOffersTheNewVersion() throws Exception {
        MainActivity activity = TestSupport.start();
        File version = new File(TestSupport.files, "version.json");
        OverflowMenuListener menu = new OverflowMenuListener(activity);
        try {
            Files.deleteIfExists(version.toPath());
            menu.onMenuItemClick(new RoboMenuItem(3));
            awaitToast(activity, R.string.update_failed);

            String url = MainActivity.baseUrl() + "/downloads/android/app.apk";
            String json = "{\"versionCode\":%d,\"versionName\":\"1.0.3\",\"downloadUrl\":\"" + url + "\"}";
            Files.writeString(version.toPath(), String.format(json, 3));
            menu.onMenuItemClick(new RoboMenuItem(3));
            awaitToast(activity, R.string.up_to_date);

            Files.writeString(version.toPath(), String.format(json, 4));
            menu.onMenuItemClick(new RoboMenuItem(3));
            TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(dialog).getTitle().toString().contains("1.0.3"));
            assertEquals(activity.getString(R.string.download_update),
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(url, activity.pendingDownload.url);
            created(activity);
        } finally {
            Files.deleteIfExists(version.toPath());
        }
    }
}
