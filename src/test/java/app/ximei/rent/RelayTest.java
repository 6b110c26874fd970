/*
 * Robolectric tests for the JSON relay between the page and the server through the "XimeiBridge"
 * message channel. The page posts v:1 messages with an id and an op ("request", "pull", "cancel"),
 * and each answer arrives in a TestSupport.Page as headers, chunk and end messages or as a single
 * error. The app keeps the login cookie in nativeBridge.store and tracks in-flight requests in
 * nativeBridge.sessions, which settle waits to empty. The tests also reach the server directly
 * with OkHttp to set up users or to check server state without the app.
 */
package app.ximei.rent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.webkit.WebMessageCompat;

import app.relay.Snapshot;

import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.Feature.class, TestSupport.Compat.class})
public class RelayTest {
    // Filled in with String.format; the %s is the request id.
    private static final String EVENTS = "{\"v\":1,\"id\":\"%s\",\"op\":\"request\",\"method\":\"GET\","
            + "\"path\":\"/api/commands/events\",\"stream\":true}";

    // putOpt leaves out a null body, so GET messages carry no body key, which the validator
    // requires.
    private static String request(String id, String method, String path, String body) throws Exception {
        return new JSONObject().put("v", 1).put("id", id).put("op", "request").put("method", method)
                .put("path", path).putOpt("body", body).toString();
    }

    private static String op(String id, String op) {
        // The id is inserted without JSON escaping, so it must not contain quotes or backslashes.
        return "{\"v\":1,\"id\":\"" + id + "\",\"op\":\"" + op + "\"}";
    }

    private static TestSupport.Page relay(MainActivity activity, String message) {
        // A fresh Page per message keeps each reply stream apart.
        TestSupport.Page page = new TestSupport.Page();
        TestSupport.post(activity, "XimeiBridge", message, page);
        return page;
    }

    private static List<String> types(TestSupport.Page page) {
        // Reply types in arrival order, so the tests can assert the exact sequence.
        return page.messages.stream().map(m -> m.optString("type")).collect(Collectors.toList());
    }

    /** The body the page rebuilds from the chunks of a finished reply. */
    private static String body(TestSupport.Page page) throws Exception {
        // Waiting for "end" first ensures every chunk of the reply has arrived before the body is
        // rebuilt.
        page.await("end");
        StringBuilder text = new StringBuilder();
        for (JSONObject m : page.messages) {
            if (m.optString("type").equals("chunk")) {
                text.append(new String(Base64.getDecoder().decode(m.getString("base64")), UTF_8));
            }
        }
        return text.toString();
    }

    /** Calls the stand-in straight, not through the app. */
    private static int direct(String path, String body, String cookie) throws Exception {
        // This request skips the app's cookie store, so it carries a cookie only when one is
        // passed.
        Request.Builder builder = new Request.Builder().url(TestSupport.server.baseUrl() + path)
                .post(RequestBody.create(body, MediaType.get("application/json")));
        if (cookie != null) builder.header("Cookie", cookie);
        try (Response response = new OkHttpClient().newCall(builder.build()).execute()) {
            return response.code();
        }
    }

    /** Waits until no relayed request is left, then lets the replies they posted arrive. */
    private static void settle(MainActivity activity) throws Exception {
        TestSupport.await(() -> activity.nativeBridge.sessions.isEmpty());
        TestSupport.await(() -> true);
    }

    private static String cookie(MainActivity activity) {
        // The cookie header the app would send to /api/me; an empty string means no session is
        // stored.
        return activity.nativeBridge.store.snapshot(HttpUrl.get(MainActivity.baseUrl() + "/api/me")).cookie;
    }

    /** Registers a new user at the stand-in and signs in through the app; returns the login reply. */
    private static TestSupport.Page signIn(MainActivity activity, String user) throws Exception {
        String credentials = new JSONObject().put("username", user).put("password", "pw").toString();
        // Registration goes straight to the server, and only the login passes through the app so
        // that the app stores the cookie.
        assertEquals(200, direct("/api/auth/register", credentials, null));
        TestSupport.Page login = relay(activity, request("login", "POST", "/api/auth/login", credentials));
        login.await("end");
        return login;
    }

    @Test
    public void getIsRelayedAndAnsweredWithHeadersChunksAndEnd() throws Exception {
        MainActivity activity = TestSupport.start();
        // A lower-case method is accepted and relayed.
        TestSupport.Page page = relay(activity, request("me1", "get", "/api/me", null));
        assertEquals("{\"error\":\"unauthorized\"}", body(page));
        // A short body comes back as exactly one chunk between headers and end.
        assertEquals(List.of("headers", "chunk", "end"), types(page));
        JSONObject headers = page.messages.get(0);
        assertEquals("me1", headers.getString("id"));
        assertEquals(1, headers.getInt("v"));
        assertEquals(401, headers.getInt("status"));
        assertEquals("application/json", headers.getJSONObject("headers").getString("Content-Type"));
    }

    @Test
    public void loginKeepsTheCookieSendsItNextAndStripsTheTokens() throws Exception {
        MainActivity activity = TestSupport.start();
        // The nanoTime suffix keeps user names unique across tests that share one server.
        String user = "login" + System.nanoTime();
        JSONObject answer = new JSONObject(body(signIn(activity, user)));
        assertEquals(user, answer.getJSONObject("user").getString("username"));
        // The app removes both tokens from the login body before the page sees it.
        assertFalse(answer.has("accessToken"));
        assertFalse(answer.has("refreshToken"));
        TestSupport.Page me = relay(activity, request("me2", "GET", "/api/me", null));
        // The stored cookie goes with this request, so the server now answers 200.
        assertEquals(200, me.await("headers").getInt("status"));
        assertEquals(user, new JSONObject(body(me)).getString("username"));
        // A snapshot without a cookie is a valid value: it hashes as it compares.
        assertEquals(new Snapshot(1L, null).hashCode(), new Snapshot(1L, null).hashCode());
    }

    @Test
    public void streamGoesChunkByChunkOnPullAndStopsOnCancel() throws Exception {
        MainActivity activity = TestSupport.start();
        signIn(activity, "stream" + System.nanoTime());
        TestSupport.Page page = relay(activity, String.format(EVENTS, "ev"));
        // Headers reach the page without any pull.
        assertEquals(200, page.await("headers").getInt("status"));
        // The stand-in writes its first event at once, so only the missing pull holds it back.
        Thread.sleep(300);
        // An await on an always-true condition lets pending replies arrive before the check.
        TestSupport.await(() -> true);
        assertEquals(List.of("headers"), types(page));
        // One pull releases exactly one chunk.
        TestSupport.post(activity, "XimeiBridge", op("ev", "pull"), page);
        String first = new String(Base64.getDecoder().decode(page.await("chunk").getString("base64")), UTF_8);
        assertTrue(first, first.startsWith("id: 1\n"));
        // The next event comes 200 ms later; it must wait for the next pull.
        Thread.sleep(400);
        TestSupport.await(() -> true);
        assertEquals(List.of("headers", "chunk"), types(page));
        TestSupport.post(activity, "XimeiBridge", op("ev", "cancel"), page);
        // After a cancel no end or error follows; the session simply closes.
        settle(activity);
        assertEquals(List.of("headers", "chunk"), types(page));
    }

    @Test
    public void unauthorizedAnswerClearsTheStoredSession() throws Exception {
        MainActivity activity = TestSupport.start();
        signIn(activity, "expired" + System.nanoTime());
        String cookie = cookie(activity);
        // The stored cookie holds the access cookie set at login.
        assertTrue(cookie, cookie.startsWith("xm_access="));
        // A direct logout ends the session on the server while the app still holds the cookie.
        assertEquals(200, direct("/api/auth/logout", "{}", cookie));
        TestSupport.Page me = relay(activity, request("me4", "GET", "/api/me", null));
        assertEquals(401, me.await("headers").getInt("status"));
        me.await("end");
        // A 401 answer makes the app drop its stored cookie.
        assertEquals("", cookie(activity));
    }

    @Test
    public void refusedPathIsAnsweredWithNetworkError() throws Exception {
        MainActivity activity = TestSupport.start();
        // The upper-case segment fails validation, so the page gets one network_error and no
        // headers.
        TestSupport.Page page = relay(activity, request("adm", "GET", "/api/Admin/users", null));
        assertEquals("network_error", page.await("error").getString("code"));
        assertEquals(List.of("error"), types(page));
    }

    @Test
    public void messagesOutsideTheProtocolOrFromElsewhereAreIgnored() throws Exception {
        MainActivity activity = TestSupport.start();
        TestSupport.Page ignored = new TestSupport.Page();
        String good = request("ok", "GET", "/api/me", null);
        // Ignored in turn: protocol version 2, an id containing a space, an unknown op, and text
        // that is not JSON.
        TestSupport.post(activity, "XimeiBridge", good.replace("\"v\":1", "\"v\":2"), ignored);
        TestSupport.post(activity, "XimeiBridge", request("bad id", "GET", "/api/me", null), ignored);
        TestSupport.post(activity, "XimeiBridge", good.replace("request", "fetch"), ignored);
        TestSupport.post(activity, "XimeiBridge", "not json", ignored);
        // The listener is called directly so the source can be varied: a message from a frame
        // other than the main one is ignored.
        TestSupport.Compat.listeners.get(activity.web).get("XimeiBridge").onPostMessage(activity.web,
                new WebMessageCompat(good), Uri.parse(MainActivity.START_URL), false, ignored);
        // A main-frame message from another origin is ignored as well.
        TestSupport.Compat.listeners.get(activity.web).get("XimeiBridge").onPostMessage(activity.web,
                new WebMessageCompat(good), Uri.parse("https://example.com/"), true, ignored);
        // A valid request is relayed and settled, so any reply the ignored messages would have
        // caused has had time to arrive.
        body(relay(activity, good));
        settle(activity);
        assertEquals(List.of(), types(ignored));
        // Once the activity is marked released, a valid message starts no session.
        activity.released = true;
        TestSupport.post(activity, "XimeiBridge", good, ignored);
        assertTrue(activity.nativeBridge.sessions.isEmpty());
    }

    @Test
    public void logoutGoesWithoutTheCookieAndStreamsOfTheOldSessionAnswerSessionChanged() throws Exception {
        MainActivity activity = TestSupport.start();
        signIn(activity, "logout" + System.nanoTime());
        String cookie = cookie(activity);
        // The stream opens under the session that the logout below ends.
        TestSupport.Page stream = relay(activity, String.format(EVENTS, "old"));
        stream.await("headers");
        TestSupport.Page logout = relay(activity, request("out", "POST", "/api/auth/logout", "{}"));
        assertEquals(200, logout.await("headers").getInt("status"));
        logout.await("end");
        assertEquals("", cookie(activity));
        // The stored cookie was dropped before the call, so the server session it named lives on.
        Request me = new Request.Builder().url(MainActivity.baseUrl() + "/api/me").header("Cookie", cookie).build();
        try (Response response = new OkHttpClient().newCall(me).execute()) {
            assertEquals(200, response.code());
        }
        // The pull is answered with session_changed instead of data from the old session.
        TestSupport.post(activity, "XimeiBridge", op("old", "pull"), stream);
        assertEquals("session_changed", stream.await("error").getString("code"));
        // No event from the old session reaches the page.
        assertFalse(types(stream).contains("chunk"));
    }

    @Test
    public void seventeenthRequestInFlightIsAnsweredBusy() throws Exception {
        MainActivity activity = TestSupport.start();
        signIn(activity, "busy" + System.nanoTime());
        TestSupport.Page streams = new TestSupport.Page();
        // Event streams wait for pulls, so all sixteen stay in flight.
        for (int i = 0; i < 16; i++) {
            // Sixteen requests in flight is the limit; they share one Page because only the extra
            // request's replies are checked.
            TestSupport.post(activity, "XimeiBridge", String.format(EVENTS, "s" + i), streams);
        }
        TestSupport.Page extra = relay(activity, request("s16", "GET", "/api/me", null));
        JSONObject busy = extra.await("error");
        assertEquals("busy", busy.getString("code"));
        // The busy error carries the id of the refused request.
        assertEquals("s16", busy.getString("id"));
        for (int i = 0; i < 16; i++) {
            // Cancelling every stream empties sessions, so settle can return.
            TestSupport.post(activity, "XimeiBridge", op("s" + i, "cancel"), streams);
        }
        settle(activity);
        // The refused request gets nothing after its busy error.
        assertEquals(List.of("error"), types(extra));
    }
}
