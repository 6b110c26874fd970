/*
 * Checks a cold start: MainActivity loads its start URL, its WebView client answers that URL with
 * an HTML page from the app's assets, and the page bridge listener is registered by the time start
 * returns.
 */
package app.ximei.rent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.Feature.class, TestSupport.Compat.class})
public class StartTest {

    @Test
    public void startLoadsTheStartPageFromTheAppAssets() throws Exception {
        MainActivity activity = TestSupport.start();
        assertEquals(MainActivity.START_URL, shadowOf(activity.web).getLastLoadedUrl());
        // The client is asked directly, as a main-frame request without a gesture, because
        // Robolectric's WebView fetches no pages itself.
        WebResourceResponse page = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(
                activity.web, TestSupport.request(MainActivity.START_URL, true, false));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("bundle-ready"));
        assertTrue(TestSupport.Compat.listeners.get(activity.web).containsKey("XimeiBridge"));
    }
}
