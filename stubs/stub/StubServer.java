// A stand-in for the app's server, for tests and local runs only: it is not the real server.
// It keeps users and sessions in memory and computes every reply from the request and that state.
package stub;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private static final String COOKIE = "xm_access";
    private static final String DOWNLOADS = "/downloads/android/";
    private static final Duration SESSION_LIFETIME = Duration.ofHours(1);
    private static final int EVENTS_PER_STREAM = 5;
    // Cookie dates must be RFC 1123 in GMT with English names, whatever the default locale is.
    private static final DateTimeFormatter COOKIE_DATE = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private record Session(String username, Instant expires) {}

    private final HttpsServer server;
    // Several threads, so that a long event stream does not hold up other requests.
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final Path filesDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public StubServer(int port, File filesDir, File keyStore, String password) throws Exception {
        this.filesDir = filesDir.toPath().toAbsolutePath().normalize();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            throw new IllegalArgumentException("usage: StubServer <port> <filesDir> <keystore.p12> <password>");
        }
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3]);
        System.out.println(stub.baseUrl());
    }

    private void handle(HttpExchange ex) {
        try {
            route(ex, ex.getRequestURI().getPath());
        } catch (IOException e) {
            // Almost always the client went away mid-reply, so there is nobody left to answer.
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                json(ex, 500, error("internal error"));
            } catch (IOException | RuntimeException headersAlreadySent) {
                // Closing the exchange below is all that is left to do.
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path) throws IOException {
        switch (path) {
            case "/api/auth/register" -> { if (allow(ex, "POST")) signIn(ex, true); }
            case "/api/auth/login" -> { if (allow(ex, "POST")) signIn(ex, false); }
            case "/api/auth/logout" -> { if (allow(ex, "POST")) logout(ex); }
            case "/api/me" -> { if (allow(ex, "GET")) me(ex); }
            case "/api/commands/events" -> { if (allow(ex, "GET")) events(ex); }
            default -> {
                if (path.startsWith(DOWNLOADS)) {
                    if (allow(ex, "GET")) download(ex, path.substring(DOWNLOADS.length()));
                } else {
                    json(ex, 404, error("not found"));
                }
            }
        }
    }

    private void signIn(HttpExchange ex, boolean register) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
        String username = field(body, "username");
        String password = field(body, "password");
        if (!body.startsWith("{") || !body.endsWith("}") || username == null || password == null
                || username.isEmpty() || password.isEmpty()) {
            json(ex, 400, error("username and password are required"));
        } else if (register && passwords.putIfAbsent(username, password) != null) {
            json(ex, 409, error("username already taken"));
        } else if (!register && !password.equals(passwords.get(username))) {
            json(ex, 401, error("invalid username or password"));
        } else {
            String token = token();
            Instant expires = Instant.now().plus(SESSION_LIFETIME);
            sessions.put(token, new Session(username, expires));
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Expires="
                    + COOKIE_DATE.format(expires) + "; Secure; HttpOnly");
            json(ex, 200, "{\"user\":{\"username\":" + quote(username) + "},\"accessToken\":" + quote(token)
                    + ",\"refreshToken\":" + quote(token()) + "}");
        }
    }

    private void logout(HttpExchange ex) throws IOException {
        String token = cookieToken(ex);
        if (token != null) sessions.remove(token);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; "
                + "Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; HttpOnly");
        json(ex, 200, "{\"ok\":true}");
    }

    private void me(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) json(ex, 401, error("unauthorized"));
        else json(ex, 200, "{\"username\":" + quote(s.username()) + "}");
    }

    // Streams a few numbered events so that clients can test reading, reconnecting and resuming.
    private void events(HttpExchange ex) throws IOException {
        Session s = session(ex);
        if (s == null) { json(ex, 401, error("unauthorized")); return; }
        // A missing or unreadable id means the client has seen nothing it can resume from.
        String header = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Last-Event-ID"), "").trim();
        long last = header.matches("\\d{1,18}") ? Long.parseLong(header) : 0;
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            for (long n = last + 1; n <= last + EVENTS_PER_STREAM; n++) {
                if (n > last + 1) Thread.sleep(200);
                String data = "{\"n\":" + n + ",\"user\":" + quote(s.username()) + "}";
                out.write(("id: " + n + "\ndata: " + data + "\n\n").getBytes(UTF_8));
                out.flush();
            }
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        }
        // If the client goes away, write() throws and handle() drops the exchange quietly.
    }

    private void download(HttpExchange ex, String rel) throws IOException {
        if (rel.equals("web/version.json")) { webVersion(ex); return; }
        Path file = resolve(rel);
        if (file == null) {
            json(ex, 400, error("bad path"));
        } else if (!Files.isRegularFile(file)) {
            json(ex, 404, error("not found"));
        } else {
            String name = file.getFileName().toString();
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".zip") ? "application/zip"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : "application/octet-stream");
            long size = Files.size(file);
            // A length of -1 tells HttpServer "empty body", whereas 0 would mean "chunked".
            ex.sendResponseHeaders(200, size == 0 ? -1 : size);
            Files.copy(file, ex.getResponseBody());
        }
    }

    // Describes the newest web bundle, so that tests only have to drop zip files into filesDir/web.
    private void webVersion(HttpExchange ex) throws IOException {
        File[] zips = filesDir.resolve("web").toFile().listFiles(f -> f.isFile() && f.getName().endsWith(".zip"));
        if (zips == null || zips.length == 0) { json(ex, 404, error("no web bundle")); return; }
        File newest = Arrays.stream(zips).max(Comparator.comparingLong(File::lastModified)
                .thenComparing(File::getName)).orElseThrow();
        String name = newest.getName();
        json(ex, 200, "{\"version\":" + quote(name.substring(0, name.length() - ".zip".length()))
                + ",\"downloadUrl\":" + quote(baseUrl() + DOWNLOADS + "web/" + name)
                + ",\"sha256\":" + quote(sha256(newest.toPath())) + "}");
    }

    // Only plain relative paths are served, so that no request can reach outside filesDir.
    private Path resolve(String rel) {
        if (rel.startsWith("/") || rel.contains("\\") || rel.indexOf('\0') >= 0) return null;
        for (String segment : rel.split("/")) if (segment.equals("..")) return null;
        Path p = filesDir.resolve(rel).normalize();
        return p.startsWith(filesDir) ? p : null;
    }

    private Session session(HttpExchange ex) {
        String token = cookieToken(ex);
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expires().isAfter(Instant.now())) return s;
        sessions.remove(token);
        return null;
    }

    private static String cookieToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && !kv[1].isEmpty()) return kv[1];
            }
        return null;
    }

    private static boolean allow(HttpExchange ex, String method) throws IOException {
        if (ex.getRequestMethod().equals(method)) return true;
        ex.getResponseHeaders().set("Allow", method);
        json(ex, 405, error("method not allowed"));
        return false;
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256(Path file) throws IOException {
        try (InputStream raw = Files.newInputStream(file);
             DigestInputStream in = new DigestInputStream(raw, MessageDigest.getInstance("SHA-256"))) {
            in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    // Reads one string member of a flat JSON object; the bodies here are too small to need a parser.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String s = m.group(1);
        StringBuilder out = new StringBuilder();
        try {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\\') { out.append(c); continue; }
                char e = s.charAt(++i);
                if (e == 'u') {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(switch (e) {
                        case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; case 'b' -> '\b'; case 'f' -> '\f';
                        default -> e;
                    });
                }
            }
        } catch (RuntimeException badEscape) {
            return null;
        }
        return out.toString();
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
