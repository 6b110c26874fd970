/*
 * JUnit checks for RequestValidator, the gate between page requests and the server.
 * validateRequest either returns the method in upper case or throws. The refused helper turns a
 * throw of any Exception into a pass and a normal return into a failure. isSafeOrigin and
 * isAllowedHeader are checked as plain yes/no predicates on strings.
 */
package app.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RequestValidatorTest {

    /**
     * Any Exception counts as a refusal, so a NullPointerException from the validator would pass
     * here as well; fail sits outside the try so its AssertionError is never swallowed.
     */
    private static void refused(String path, String method, String body, boolean stream) {
        try {
            RequestValidator.validateRequest(path, method, body, stream);
        } catch (Exception expected) {
            return;
        }
        fail(method + " " + path + " was let through");
    }

    @Test
    public void requestsOutsideThePublicApiAreRefused() throws Exception {
        // The method comes back upper-cased ("patch" gives "PATCH"), and a query string with a
        // percent-encoded space is still accepted.
        assertEquals("PATCH", RequestValidator.validateRequest("/api/items/1?x=%20y", "patch", "{}", false));
        // "/api/edgex" passes while "/api/Edge/x" in the list below is refused, so case and the
        // exact segment matter.
        assertEquals("GET", RequestValidator.validateRequest("/api/edgex", "get", null, false));
        // Streaming is accepted for a GET on the events path.
        assertEquals("GET", RequestValidator.validateRequest("/api/commands/events", "GET", null, true));
        // Refused shapes: a prefix without a slash, a relative path, bare "/api", a fragment,
        // encoded slash or backslash, a raw backslash or space, an encoded line feed, an encoded
        // percent, an empty segment, dot segments (plain or encoded), upper case, and the admin
        // segment.
        for (String path : new String[] {"/apix", "api/me", "/api", "/api/me#f",
                "/api/a%2Fb", "/api/a%5cb", "/api/a\\b", "/api/a b", "/api/a%0ab", "/api/a%25b",
                "/api//x", "/api/./x", "/api/x/..", "/api/%2e%2e/admin", "/api/ADMIN", "/api/Edge/x", "/api/admin"}) {
            refused(path, "GET", null, false);
        }
        refused("/api/me", "TRACE", null, false);
        // A GET must carry a null body; even an empty string is refused.
        refused("/api/me", "GET", "", false);
        refused("/api/me", "HEAD", "{}", false);
        // A stream is refused when the method is not GET, and below when the path is not the
        // events path.
        refused("/api/commands/events", "POST", "{}", true);
        refused("/api/me", "GET", null, true);
        // The cap counts UTF-8 bytes: this is half a MiB of characters but more than a MiB of bytes.
        refused("/api/me", "POST", "é".repeat(524289), false);
        // 524289 two-byte characters make 1048578 bytes; 1048577 one-byte characters are one over
        // the cap, and exactly 1048576 (one MiB) passes, so the limit is inclusive.
        refused("/api/me", "POST", "a".repeat(1048577), false);
        RequestValidator.validateRequest("/api/me", "POST", "a".repeat(1048576), false);
    }

    @Test
    public void onlyPlainHttpsOriginsAndListedHeadersPass() {
        // An https origin with a numeric port passes.
        assertTrue(RequestValidator.isSafeOrigin("https://127.0.0.1:8443"));
        // Each of these fails for one reason: a non-https scheme, an empty host, user info, any
        // path (even "/"), a query, a fragment, no scheme, or a non-numeric port.
        for (String origin : new String[] {"http://h", "https://", "https://u@h", "https://h/", "https://h/api",
                "https://h?q", "https://h#f", "h", "https://h:x"}) {
            assertFalse(origin, RequestValidator.isSafeOrigin(origin));
        }
        // Header names match without regard to case, and cookie, authorization and host headers
        // are kept out.
        assertTrue(RequestValidator.isAllowedHeader("Content-Type"));
        assertTrue(RequestValidator.isAllowedHeader("LAST-EVENT-ID"));
        assertTrue(RequestValidator.isAllowedHeader("idempotency-key"));
        assertFalse(RequestValidator.isAllowedHeader("Cookie"));
        assertFalse(RequestValidator.isAllowedHeader("Authorization"));
        assertFalse(RequestValidator.isAllowedHeader("Host"));
    }
}
