/*
 * Static checks for relayed requests: a header allow-list, an origin test, and validateRequest,
 * which throws IllegalArgumentException for any path, method or body outside its rules. The path
 * is checked both raw and after URI decoding, so a separator or dot segment is rejected whether it
 * is written literally or percent-encoded.
 */
package app.relay;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.SetsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class RequestValidator {
   public static final Set ALLOWED_HEADERS = SetsKt.setOf(new String[]{"accept", "content-type", "idempotency-key", "last-event-id"});
   public static final Set ALLOWED_METHODS = SetsKt.setOf(new String[]{"GET", "HEAD", "POST", "PUT", "PATCH", "DELETE"});

   /**
    * Matching ignores case, so "Content-Type" passes.
    */
   public static boolean isAllowedHeader(String name) {
      String normalized = name.toLowerCase(Locale.ROOT);
      return ALLOWED_HEADERS.contains(normalized);
   }

   // An origin is safe when it is a plain https origin with a host and no user info, path, query or fragment.
   public static boolean isSafeOrigin(String origin) {
      boolean safe;
      try {
         URI uri = new URI(origin);
         if (Objects.equals(uri.getScheme(), "https")) {
            String host = uri.getHost();
            if (host != null && !StringsKt.isBlank(host) && uri.getRawUserInfo() == null && uri.getRawQuery() == null
                  && uri.getRawFragment() == null) {
               String rawPath = uri.getRawPath();
               // An origin ending in "/" fails because its raw path is "/"; only an empty or
               // absent path passes.
               safe = rawPath == null || rawPath.length() == 0;
            } else {
               safe = false;
            }
         } else {
            safe = false;
         }
      } catch (Throwable e) {
         safe = false;
      }

      return safe;
   }

   // Checks a relayed API request and returns its upper-cased method.
   public static String validateRequest(String path, String method, String body, boolean stream) throws URISyntaxException {
      // The raw path must start with "/api/" in exactly that case and be at most 8192 characters
      // long.
      if (path.length() > 8192 || !StringsKt.startsWith(path, "/api/", false)) {
         throw new IllegalArgumentException("Failed requirement.");
      }

      for (int i = 0; i < path.length(); i++) {
         char ch = path.charAt(i);
         // Space, control characters, DEL and backslash are refused before parsing.
         if (Integer.compare(ch, 32) <= 0 || ch == 127 || ch == '\\') {
            throw new IllegalArgumentException("Failed requirement.");
         }
      }

      // A path that is not valid URI syntax throws URISyntaxException here, not
      // IllegalArgumentException.
      URI uri = new URI(path);
      String decodedPath = uri.getPath();
      if (uri.getScheme() != null || uri.getHost() != null || uri.getFragment() != null) {
         throw new IllegalArgumentException("Failed requirement.");
      }

      // Decoding can expose characters hidden in the raw form: "%25" decodes to "%" and "%5C" to a
      // backslash, and both are rejected here.
      if (!StringsKt.startsWith(decodedPath, "/api/", false) || StringsKt.contains(decodedPath, '%', false) || StringsKt.contains(decodedPath, '\\', false)) {
         throw new IllegalArgumentException("Failed requirement.");
      }

      for (int i = 0; i < decodedPath.length(); i++) {
         char ch = decodedPath.charAt(i);
         if (Integer.compare(ch, 32) <= 0 || ch == 127) {
            throw new IllegalArgumentException("Failed requirement.");
         }
      }

      // Reject encoded slashes and backslashes.
      Pattern encodedSeparator = Pattern.compile("%2f|%5c", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      String rawPath = uri.getRawPath();
      if (encodedSeparator.matcher(rawPath).find()) {
         throw new IllegalArgumentException("Failed requirement.");
      }

      // For "/api/a//b", dropping the leading slash and splitting gives "api", "a", "", "b". The
      // empty segment fails, as do "." and "..". A trailing slash also fails, because it leaves an
      // empty last segment.
      List segments = StringsKt.split(StringsKt.removePrefix(decodedPath, "/"), new char[]{'/'}, false, 0);
      if (!segments.isEmpty()) {
         for (Object item : segments) {
            String segment = (String) item;
            if (segment.length() == 0 || segment.equals(".") || segment.equals("..")) {
               throw new IllegalArgumentException("Failed requirement.");
            }
         }
      }

      // Blocks /api/edge, /api/admin and anything under them, in any case. "/api/admins" passes
      // because "admin" must be followed by "/" or the end of the path.
      Pattern blockedArea = Pattern.compile("^/api/(edge|admin)(/|$)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      if (blockedArea.matcher(decodedPath).find()) {
         throw new IllegalArgumentException("Failed requirement.");
      }

      String upperMethod = method.toUpperCase(Locale.ROOT);
      if (!ALLOWED_METHODS.contains(upperMethod)) {
         throw new IllegalArgumentException("Failed requirement.");
      }

      if (body != null) {
         // The 1 MiB limit counts UTF-8 bytes, not characters.
         byte[] bodyBytes = body.getBytes(Charsets.UTF_8);
         if (bodyBytes.length > 1048576) {
            throw new IllegalArgumentException("Failed requirement.");
         }
      }

      // GET and HEAD must carry no body at all; even an empty string counts as a body and is
      // rejected.
      if (SetsKt.setOf(new String[]{"GET", "HEAD"}).contains(upperMethod) && body != null) {
         throw new IllegalArgumentException("Failed requirement.");
      }

      // A streamed request may only be a GET of the command events path.
      if (stream && (!upperMethod.equals("GET") || !decodedPath.equals("/api/commands/events"))) {
         throw new IllegalArgumentException("Failed requirement.");
      }

      // The method is returned upper-cased, so "post" yields "POST".
      return upperMethod;
   }
}
