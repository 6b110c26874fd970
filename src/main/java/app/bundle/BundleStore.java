package app.bundle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The downloaded web bundles and their metadata, all in one directory.
 *
 * <p>dir/bundles.json is the metadata: a UTF-8 JSON object with the version strings active,
 * pending, trial and previous ("" or absent means none), trialId, the arrays rejected and
 * confirmedRejected, rejectionHistory (objects {version, reason, trialId}) and lastFailure (the
 * newest of those). dir/&lt;version&gt;/ is an installed version: manifest.sha256, manifest.sig and
 * the served tree web/. A version is also a directory name, so it must match VERSION_PATTERN.
 *
 * <p>A bundle zip holds exactly manifest.sha256, manifest.sig and files under web/, which must
 * include web/index.html. manifest.sha256 has one line per file under web/, as sha256sum prints
 * it: 64 lower-case hex digits, two spaces, then web/&lt;path&gt;, each line ending in "\n".
 * manifest.sig is the raw DER-encoded ECDSA signature (SHA256withECDSA) over the exact bytes of
 * manifest.sha256, made with the private key whose public half is given to the constructor.
 */
public final class BundleStore {
    /** A single safe path segment that can never be "." or "..", matched in full. */
    public static final Pattern VERSION_PATTERN = Pattern.compile("[0-9A-Za-z][0-9A-Za-z._-]{0,63}");

    /** Caps on the unpacked zip, so a small download can't fill the disk. */
    private static final long MAX_UNPACKED_BYTES = 256L * 1024 * 1024;
    private static final int MAX_ENTRIES = 10_000;
    private static final long MAX_MANIFEST_BYTES = 4L * 1024 * 1024;
    private static final long MAX_SIGNATURE_BYTES = 1024;

    private static final Pattern HASH_PATTERN = Pattern.compile("[0-9a-f]{64}");

    public final File dir;

    /** Held by callers around every load, change and save of the metadata. */
    public final Object lock = new Object();

    /** Base64 of the X.509 SubjectPublicKeyInfo of the EC P-256 key that signs bundles. */
    public final String publicKey;

    public BundleStore(File dir, String publicKey) {
        Intrinsics.checkNotNullParameter(dir, "dir");
        Intrinsics.checkNotNullParameter(publicKey, "publicKey");
        this.dir = dir;
        this.publicKey = publicKey;
        // A directory that can't be made shows up as a failure at the first save.
        dir.mkdirs();
    }

    /** The metadata, or an empty object when the file is missing or unreadable. */
    public JSONObject load() {
        synchronized (lock) {
            File file = new File(dir, "bundles.json");
            try {
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                // Damaged metadata falls back to the asset bundle rather than stopping the app.
                return new JSONObject();
            }
        }
    }

    /**
     * Writes the metadata to a temporary file and renames it over bundles.json, so a crash leaves
     * either the old or the new file, never half of one.
     */
    public void save(JSONObject object) {
        Intrinsics.checkNotNullParameter(object, "object");
        synchronized (lock) {
            // The leading dot keeps the name out of VERSION_PATTERN, so no version can collide with it.
            File temp = new File(dir, ".bundles.json.tmp");
            try {
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                    out.getFD().sync();
                }
                Files.move(temp.toPath(), new File(dir, "bundles.json").toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    /** The version stored under key, or null when it is absent, not a string or not a valid version. */
    public String readVersion(String key, JSONObject object) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(object, "object");
        // opt, not optString: optString turns a JSON null into the string "null", a valid version.
        Object value = object.opt(key);
        if (value instanceof String && VERSION_PATTERN.matcher((String) value).matches()) {
            return (String) value;
        }
        return null;
    }

    /**
     * Repairs metadata in place, so every version it names can be served: versions that are invalid
     * or have no web directory go, as does a trial that is not the active version, a trialId
     * without a trial, and a pending version that is already active or was rejected.
     */
    public void normalize(JSONObject object) throws JSONException {
        Intrinsics.checkNotNullParameter(object, "object");
        for (String key : new String[]{"active", "pending", "trial", "previous"}) {
            String version = readVersion(key, object);
            if (version == null || !new File(new File(dir, version), "web").isDirectory()) {
                object.remove(key);
            }
        }
        if (object.optJSONArray("rejected") == null) {
            object.put("rejected", new JSONArray());
        }
        if (object.optJSONArray("confirmedRejected") == null) {
            object.put("confirmedRejected", new JSONArray());
        }
        String active = readVersion("active", object);
        String trial = readVersion("trial", object);
        if (trial != null && !trial.equals(active)) {
            object.remove("trial");
            trial = null;
        }
        if (trial == null) {
            object.remove("trialId");
        }
        String pending = readVersion("pending", object);
        if (pending != null && (pending.equals(active) || strings(object.optJSONArray("rejected")).contains(pending))) {
            object.remove("pending");
        }
    }

    /** The current metadata as a value; versions are null when there is none. */
    public BundleSnapshot snapshot() {
        synchronized (lock) {
            JSONObject object = load();
            String trial = readVersion("trial", object);
            String trialId = object.optString("trialId");
            JSONObject failure = object.optJSONObject("lastFailure");
            return new BundleSnapshot(
                    readVersion("active", object),
                    readVersion("pending", object),
                    trial,
                    readVersion("previous", object),
                    trial != null && !trialId.isEmpty() ? trialId : null,
                    failure == null ? null : new InstallFailure(readVersion("version", failure), failure.optString("reason")),
                    strings(object.optJSONArray("rejected")),
                    strings(object.optJSONArray("confirmedRejected")));
        }
    }

    /**
     * Whether a version needs no download: it is the active, trial or pending one, or it was
     * rejected. A background check skips every rejected version; a manual check skips only those in
     * confirmedRejected.
     */
    public boolean isKnown(String version, boolean manual) {
        Intrinsics.checkNotNullParameter(version, "version");
        synchronized (lock) {
            JSONObject object = load();
            if (version.equals(readVersion("active", object)) || version.equals(readVersion("trial", object))
                    || version.equals(readVersion("pending", object))) {
                return true;
            }
            return strings(object.optJSONArray(manual ? "confirmedRejected" : "rejected")).contains(version);
        }
    }

    /**
     * Unpacks and verifies a bundle zip in a fresh staging directory inside dir, then hands an
     * InstallTask for it to commit. A malformed zip or manifest, an unsafe or duplicate entry, a
     * size or count over the caps, or a file that is missing, unlisted or has the wrong hash throws
     * IllegalArgumentException; a signature that does not verify throws SecurityException. Nothing
     * is installed unless every check passed, and the staging directory is always removed after.
     */
    @SuppressWarnings("unchecked")
    public void stage(File zipFile, String version, boolean manual, Function1 commit) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        Intrinsics.checkNotNullParameter(zipFile, "zipFile");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(commit, "commit");
        if (!VERSION_PATTERN.matcher(version).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Inside dir, so InstallTask's atomic rename stays on one file system. The leading dot keeps
        // the name out of VERSION_PATTERN.
        File staging = new File(dir, ".staging-" + UUID.randomUUID());
        if (!staging.mkdir()) {
            throw new IOException("cannot create " + staging);
        }
        try {
            Map<String, String> hashes = unpack(zipFile, staging);
            verify(staging, hashes);
            // store.lock is taken before the commit takes BundleManager's connectionLock, and
            // InstallTask's isKnown, load and save then run as one step against DocumentCallback and
            // reportFailure. No code may take these two locks in the other order.
            synchronized (lock) {
                commit.invoke(new InstallTask(this, version, staging, manual));
            }
        } finally {
            // After an install the directory has been moved away; otherwise it is garbage. A failed
            // delete only wastes space, so it must not hide how staging itself ended.
            if (staging.exists()) {
                try {
                    deleteTree(staging.toPath());
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Unpacks the zip into staging and returns the SHA-256 of every file written, by entry name. Only
     * manifest.sha256, manifest.sig and names under web/ are accepted.
     */
    private static Map<String, String> unpack(File zipFile, File staging) throws IOException {
        String root = staging.getCanonicalPath() + File.separator;
        Map<String, String> hashes = new HashMap<>();
        Set<String> names = new HashSet<>();
        long total = 0;
        int count = 0;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                boolean directory = name.endsWith("/");
                if (directory) {
                    name = name.substring(0, name.length() - 1);
                }
                boolean allowed = directory
                        ? name.equals("web") || name.startsWith("web/")
                        : name.equals("manifest.sha256") || name.equals("manifest.sig") || name.startsWith("web/");
                if (++count > MAX_ENTRIES || !BundleFiles.isSafeRelativePath(name) || !allowed || !names.add(name)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                File target = new File(staging, name);
                // isSafeRelativePath already refuses "..", so this only fails if something in staging is
                // a link.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (directory) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("cannot create " + target);
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                // CREATE_NEW never overwrites, so a file can't replace a directory or another file.
                try (OutputStream out = Files.newOutputStream(target.toPath(), StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE)) {
                    int read;
                    while ((read = zip.read(buffer)) > 0) {
                        total += read;
                        if (total > MAX_UNPACKED_BYTES) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                hashes.put(name, BundleFiles.sha256Hex(Files.readAllBytes(target.toPath())));
            }
        }
        return hashes;
    }

    /**
     * Checks the signature over manifest.sha256 with the constructor's key, then that the manifest
     * lists exactly the files under web/ with their hashes, web/index.html among them.
     */
    private void verify(File staging, Map<String, String> hashes) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        File manifestFile = new File(staging, "manifest.sha256");
        File signatureFile = new File(staging, "manifest.sig");
        if (!hashes.containsKey("manifest.sha256") || !hashes.containsKey("manifest.sig")
                || manifestFile.length() > MAX_MANIFEST_BYTES || signatureFile.length() > MAX_SIGNATURE_BYTES) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] manifest = Files.readAllBytes(manifestFile.toPath());
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update(manifest);
        if (!signature.verify(Files.readAllBytes(signatureFile.toPath()))) {
            throw new SecurityException("bundle signature does not verify");
        }
        // Only now, with the manifest known to be signed, are its lines trusted.
        String text = new String(manifest, StandardCharsets.UTF_8);
        if (!text.endsWith("\n")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Set<String> listed = new HashSet<>();
        for (String line : text.substring(0, text.length() - 1).split("\n", -1)) {
            if (line.length() <= 66 || !line.startsWith("  ", 64)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String hash = line.substring(0, 64);
            String path = line.substring(66);
            if (!HASH_PATTERN.matcher(hash).matches() || !BundleFiles.isSafeRelativePath(path) || !path.startsWith("web/")
                    || !listed.add(path) || !hash.equals(hashes.get(path))) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        for (String name : hashes.keySet()) {
            if (name.startsWith("web/") && !listed.contains(name)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        if (!listed.contains("web/index.html")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /** The strings of a JSON array, skipping anything else; empty for null. */
    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                Object value = array.opt(index);
                if (value instanceof String) {
                    list.add((String) value);
                }
            }
        }
        return list;
    }

    /** Deletes a tree without following links, so a link inside can't lead the deletion elsewhere. */
    private static void deleteTree(Path root) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException {
                if (failure != null) {
                    throw failure;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
