package app.bundle;

import java.net.URI;

/**
 * URL checks shared by the navigation, message and download code.
 */
public final class UrlChecks {

    /**
     * Whether url lies on exactly the given origin: same scheme, host and port, with the default
     * port of the scheme filled in. A null or unparsable URL lies on no origin.
     */
    public static boolean isOnOrigin(String url, String origin) {
        try {
            URI uri = new URI(url);
            URI expected = new URI(origin);
            return uri.getScheme() != null && uri.getHost() != null
                    && uri.getScheme().equalsIgnoreCase(expected.getScheme())
                    && uri.getHost().equalsIgnoreCase(expected.getHost())
                    && port(uri) == port(expected);
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the save flow can fetch url: an https URL with a host. */
    public static boolean isDownloadable(String url) {
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }
}
