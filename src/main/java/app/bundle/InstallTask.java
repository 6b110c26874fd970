/*
 * Places an unpacked bundle directory at store.dir/<version> and marks it pending. An existing
 * directory for that version is kept only if its manifest.sha256 text equals the source's;
 * otherwise the source is moved in atomically. Afterwards pending is written unless store.isKnown
 * reports the version for the given replace flag. Checked IO and JSON exceptions are rethrown
 * unchecked.
 */
package app.bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstallTask implements Function0 {
    public final BundleStore store;
    public final String version;
    public final File sourceFile;
    /**
     * Passed as the second argument to store.isKnown.
     */
    public final boolean replace;

    public InstallTask(BundleStore store, String version, File sourceFile, boolean replace) {
        this.store = store;
        this.version = version;
        this.sourceFile = sourceFile;
        this.replace = replace;
    }

    @Override
    public Object invoke() {
        try {
            File destination = new File(store.dir, version);
            // A version directory that already exists is reused only if its manifest.sha256 text
            // is identical to the source's.
            if (destination.exists()) {
                if (!FilesKt.readText(new File(destination, "manifest.sha256"), Charsets.UTF_8)
                        .equals(FilesKt.readText(new File(sourceFile, "manifest.sha256"), Charsets.UTF_8))) {
                    throw new IllegalArgumentException("version is immutable"); // same version, different bytes
                }
            } else {
                // ATOMIC_MOVE throws AtomicMoveNotSupportedException rather than falling back to a
                // copy.
                Files.move(
                        sourceFile.toPath(),
                        destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
            }
            // Only the pending key is written; all other stored keys are saved back unchanged.
            if (!store.isKnown(version, replace)) {
                JSONObject meta = store.load();
                meta.put("pending", version);
                store.save(meta);
            }
            return Unit.INSTANCE;
        } catch (IOException | JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
