package app.bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Small helpers shared by the bundle store and the WebView file serving: the relative path check,
 * SHA-256 in hex, and a bounded read of a stream.
 */
public final class BundleFiles {

    private BundleFiles() {
    }

    /**
     * Whether a relative path is safe to resolve below a served directory. It must be non-empty
     * and relative, and every '/'-separated segment must be a plain name: an empty, "." or ".."
     * segment could reach outside the directory or name it twice. Backslashes are refused because
     * some layers read them as separators, and control characters because no served file needs
     * them and they can split log lines and headers.
     */
    public static boolean isSafeRelativePath(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        if (path.isEmpty() || path.charAt(0) == '/') {
            return false;
        }
        for (int index = 0; index < path.length(); index++) {
            char c = path.charAt(index);
            if (c == '\\' || c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        // The limit of -1 keeps trailing empty segments, so "a/" is refused like "a//b".
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /** SHA-256 of the data as 64 lower-case hex digits, the form sha256sum prints. */
    public static String sha256Hex(byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime must provide SHA-256, so this cannot happen in practice.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the whole stream, throwing IllegalArgumentException as soon as more than maximum bytes
     * have arrived. The stream is read no further than one byte past the limit, so a server that
     * sends too much cannot make the app buffer it first. The caller closes the stream.
     */
    public static byte[] readAtMost(InputStream in, int maximum) throws IOException {
        Intrinsics.checkNotNullParameter(in, "in");
        if (maximum < 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        while (true) {
            // A long, because maximum + 1 overflows an int when maximum is Integer.MAX_VALUE.
            int wanted = (int) Math.min(buffer.length, (long) maximum + 1 - total);
            int read = in.read(buffer, 0, wanted);
            if (read < 0) {
                return out.toByteArray();
            }
            total += read;
            if (total > maximum) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            out.write(buffer, 0, read);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
