/*
 * Robolectric tests for how MainActivity's WebView clients handle navigation and how the
 * activity's controls act on the current page. Each test starts the activity through TestSupport
 * and stores it in the shared field that every helper reads. The helpers look at Robolectric
 * shadows of activity.web to find the WebViewClient and WebChromeClient, the last loaded URL and
 * the intents started for links. The tests cover link handling, new windows, page start and finish
 * state, load errors that reach the error panel, the toolbar and popup menu, and back navigation,
 * which first asks the page through JavaScript.
 */
package app.ximei.rent;

import static app.ximei.rent.TestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;

import app.bundle.MainWebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.Feature.class, TestSupport.Compat.class})
public class NavigationTest {
    // OTHER is on a foreign origin and PAGE on the app's origin; the tests compare them to tell
    // in-place loads from external opens.
    private static final String OTHER = "https://example.com/x";
    private static final String PAGE = MainActivity.ORIGIN + "/orders";
    // Set at the start of each test; the helpers throw NullPointerException if they are called
    // before it is set.
    private MainActivity activity;

    // Read fresh from the current activity.web on each call, so after the WebView is replaced this
    // returns the new view's client.
    private WebViewClient client() {
        return shadowOf(activity.web).getWebViewClient();
    }

    /** The URL of the next ACTION_VIEW started, or null when nothing was started. */
    private String opened() {
        // getNextStartedActivity takes the intent off the queue, so each call consumes one started
        // activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** The error panel's text while it shows, else null. */
    private String panel() {
        return activity.errorPanel.getVisibility() == View.VISIBLE ? activity.errorPanel.getText().toString() : null;
    }

    private String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void linksLoadInPlaceOpenExternallyOrAreDropped() throws Exception {
        activity = TestSupport.start();
        WebView web = activity.web;
        // false means the WebView loads the same-origin page in place.
        assertFalse(client().shouldOverrideUrlLoading(web, request(PAGE, true, false)));
        assertTrue(client().shouldOverrideUrlLoading(web, request(OTHER, true, true)));
        // Only the first foreign request with these flags starts an intent; the two after it are
        // swallowed without one, which the null check further down confirms because this call
        // already consumed that intent.
        assertEquals(OTHER, opened());
        assertTrue(client().shouldOverrideUrlLoading(web, request(OTHER, true, false)));
        assertTrue(client().shouldOverrideUrlLoading(web, request(OTHER, false, true)));
        // Another port is another origin, though the host matches.
        assertTrue(client().shouldOverrideUrlLoading(web, request(MainActivity.ORIGIN + ":8443/", false, false)));
        assertNull(opened());
    }

    private WebView newWindow(String url) {
        // The transport is an inner class of WebView, so it is created through the main view.
        WebView.WebViewTransport transport = activity.web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // onCreateWindow must return true and put a fresh popup WebView into the transport.
        assertTrue(shadowOf(activity.web).getWebChromeClient().onCreateWindow(activity.web, false, true, message));
        WebView popup = transport.getWebView();
        // The popup never shows content: its client overrides the first URL, hands it to the main
        // view or to the browser, and destroys the popup.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url, true, false)));
        assertTrue(shadowOf(popup).wasDestroyCalled());
        return popup;
    }

    @Test
    public void newWindowsGoToTheAppOrTheBrowser() throws Exception {
        activity = TestSupport.start();
        newWindow(PAGE);
        // A same-origin URL from a new window loads in the main WebView and starts no intent.
        assertEquals(PAGE, shadowOf(activity.web).getLastLoadedUrl());
        assertNull(opened());
        newWindow(OTHER);
        // A foreign URL goes to the browser, and the main WebView keeps the page it had.
        assertEquals(OTHER, opened());
        assertEquals(PAGE, shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test
    public void pageStartResetsThePageStateAndFinishHidesProgress() throws Exception {
        activity = TestSupport.start();
        // Error and bundle state are set first so the test can see onPageStarted reset them.
        activity.showError("x");
        activity.bundleReady = true;
        long generation = activity.loadGeneration;
        client().onPageStarted(activity.web, PAGE, null);
        assertNull(panel());
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        // Each page start raises loadGeneration by exactly one.
        assertEquals(generation + 1, activity.loadGeneration);
        assertFalse(activity.bundleReady);
        assertEquals(PAGE, activity.currentUrl);
        client().onPageFinished(activity.web, PAGE);
        // INVISIBLE, not GONE, so the progress bar keeps its layout space.
        assertEquals(View.INVISIBLE, activity.progress.getVisibility());
    }

    @Test
    public void loadFailuresShowInTheErrorPanel() throws Exception {
        activity = TestSupport.start();
        WebView web = activity.web;
        MainWebViewClient client = (MainWebViewClient) client();
        String failed = text(R.string.load_failed_hint);

        // A 200, and a 404 for an image built with both flags false, leave the panel hidden; only
        // the 400 on the page itself shows load_failed_hint.
        client.onReceivedHttpError(web, request(PAGE, true, false), response(200));
        client.onReceivedHttpError(web, request(PAGE + ".png", false, false), response(404));
        assertNull(panel());
        client.onReceivedHttpError(web, request(PAGE, true, false), response(400));
        assertEquals(failed, panel());

        // Each case starts a fresh page first, because onPageStarted hides the panel the case
        // before left showing.
        client.onPageStarted(web, MainActivity.START_URL, null);
        boolean[] cancelled = {false};
        // Only cancel is overridden; the assertion shows the client refuses the certificate rather
        // than proceeding.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, MainActivity.START_URL));
        assertTrue(cancelled[0]);
        assertEquals(text(R.string.certificate_error), panel());

        client.onPageStarted(web, MainActivity.START_URL, null);
        // A foreign URL starting in the main WebView is treated as a failed load.
        client.onPageStarted(web, OTHER, null);
        assertEquals(failed, panel());

        client.onPageStarted(web, MainActivity.START_URL, null);
        // Returning true tells the WebView the app handled the dead renderer; Android ends the app
        // when this returns false.
        assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        }));
        // The activity swaps in a new WebView and destroys the old one.
        assertNotSame(web, activity.web);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(failed, panel());
        // The replaced WebView's callbacks no longer count.
        client.onPageStarted(web, MainActivity.START_URL, null);
        // Without that, this page start on the old view would hide the panel, as it does for a
        // live view.
        assertEquals(failed, panel());
    }

    private static WebResourceResponse response(int status) {
        // Headers and data are null; only the status code matters to the client.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", null, null);
    }

    @Test
    public void toolbarAndMenuActOnTheCurrentPage() throws Exception {
        activity = TestSupport.start();
        // Sets the current URL that the refresh and browser buttons act on.
        client().onPageStarted(activity.web, PAGE, null);
        activity.findViewById(R.id.refresh_button).performClick();
        assertEquals(PAGE, shadowOf(activity.web).getLastLoadedUrl());
        activity.findViewById(R.id.browser_button).performClick();
        assertEquals(PAGE, opened());

        activity.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        // The menu indexes used below depend on this order: refresh, open in browser, check
        // updates, check web updates, about.
        assertEquals(Arrays.asList(text(R.string.refresh), text(R.string.open_browser), text(R.string.check_updates),
                text(R.string.check_web_updates), text(R.string.about)), titles);
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        String bills = MainActivity.ORIGIN + "/bills";
        // The page moves on after the menu was built, so the menu must act on the URL current at
        // click time.
        client().onPageStarted(activity.web, bills, null);
        listener.onMenuItemClick(menu.getItem(0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.refresh_confirm), shadowOf(confirm).getMessage().toString());
        // The menu refresh asks for confirmation first and loads nothing until the positive button
        // is pressed.
        assertEquals(PAGE, shadowOf(activity.web).getLastLoadedUrl());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reload runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bills, shadowOf(activity.web).getLastLoadedUrl());

        listener.onMenuItemClick(menu.getItem(1));
        assertEquals(bills, opened());
        listener.onMenuItemClick(menu.getItem(4));
        // The about dialog carries the app version.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0.2"));
        listener.onMenuItemClick(menu.getItem(3));
        assertEquals(text(R.string.web_update_checking), ShadowToast.getTextOfLatestToast());
        // The web update check runs in the background, so the test waits for it to end before
        // finishing.
        TestSupport.await(() -> !activity.bundleManager.checking);
    }

    private void back(String reply) {
        // A back press sends JavaScript to the page, and the reply string passed to the recorded
        // callback is the page's answer.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue(reply);
    }

    @Test
    public void backAsksThePageThenGoesBackOrFinishes() throws Exception {
        activity = TestSupport.start();
        shadowOf(activity.web).setCanGoBack(true);
        // "true" means the page handled back itself, so the WebView does not go back.
        back("true");
        assertEquals(0, shadowOf(activity.web).getGoBackInvocations());
        back("false");
        // With "false" and history present, the WebView goes back one step and the activity stays
        // open.
        assertEquals(1, shadowOf(activity.web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.web).setCanGoBack(false);
        back("false");
        // With "false" and no history, back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
