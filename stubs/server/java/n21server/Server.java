/*
 * Replacement of the app's own REST backend, which cannot be had: a small HTTP server for the tests and
 * the start command. JDK com.sun.net.httpserver + Gson, bound to 127.0.0.1, state in memory, loaded
 * from a JSON data file (stubs/server/data.json for the start; tests pass their own). JSON keys are the
 * Java field names of the app's model classes; dates are epoch seconds as text; money is integer cents.
 * An error is a non-2xx answer with one {"code","msg"} object; "nothing" is 204.
 * Areas: Accounts (users, bonus, app status), Shop (catalogue, carts, addresses, cards, billing),
 * Events (events, tickets, opens, news, leaders, videos, forms, files, pages), Library (albums, seeks,
 * playlists, shares). This class holds the routing, JSON/state helpers, auth and binary content.
 */
package n21server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Routes are built from path templates whose "{name}" parts become "[^/]*" groups, and they are
 * tried in the order they were registered; the first one whose method and whole path match fills
 * Req.params from its groups. Each handler and load run while holding the server's lock, so the
 * in-memory db and the id counter serve one request at a time. A handler's result is sent as JSON,
 * or as a Raw body with its own status, type and headers, or as 204 when it is null; an ApiError
 * becomes its own status with a code/msg object, and any other exception becomes a 500. start
 * calls load before the HttpServer starts, so handlers always find db set. load turns relative
 * dates into epoch seconds, gives missing ids values counting up from above the largest id found
 * (at least 1000), and gives each user without one an apitoken made from that user's id and email.
 */
public class Server {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** The app's User.AMWAY_LEVEL_MAP. */
    static final Map<String, Integer> LEVELS = Map.of("distribuzione selettiva", 1000, "diamante", 100, "smeraldo", 90,
            "platino fondatori", 85, "platino", 80, "argento", 70, "leaders", 50, "nq", 0);
    /** A data-file date like "+7d" or "-2h" becomes now plus that much, in epoch seconds. */
    private static final Pattern REL_DATE = Pattern.compile("([+-]\\d+)([dhms])");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    interface Handler { Object handle(Req r) throws Exception; }

    record Route(String method, Pattern pattern, List<String> names, Handler handler) {}

    /** A non-JSON answer (image, audio, file, page). */
    record Raw(int status, String type, byte[] bytes, Map<String, String> headers) {
        Raw(int status, String type, byte[] bytes) { this(status, type, bytes, Map.of()); }
    }

    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String msg) { super(msg); this.status = status; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final String base;
    private JsonObject db;
    private int seq;
    Random rnd;
    private volatile boolean billingPaid;

    private Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "n21server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        Accounts.register(this);
        Shop.register(this);
        Events.register(this);
        Library.register(this);
        registerContent();
    }

    // ---- API for tests and the start command ----

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with the given data set. */
    public static Server start(int port, String dataJson) {
        try {
            Server s = new Server(port);
            s.load(dataJson);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() { return base; }

    /** Replaces the whole state with the given data set. */
    public synchronized void load(String dataJson) {
        JsonElement parsed = JsonParser.parseString(dataJson == null || dataJson.isBlank() ? "{}" : dataJson);
        JsonObject d = parsed.getAsJsonObject();
        int[] max = {999};
        walk(d, now(), max);
        db = d;
        seq = max[0] + 1;
        rnd = new Random(21);
        for (Map.Entry<String, JsonElement> e : db.entrySet())
            if (e.getValue().isJsonArray())
                for (JsonElement x : e.getValue().getAsJsonArray())
                    if (x.isJsonObject() && !has(x.getAsJsonObject(), "id")) x.getAsJsonObject().addProperty("id", nextId());
        for (JsonObject u : list("users")) {
            if (!has(u, "apitoken")) u.addProperty("apitoken", md5("n21-" + s(u, "id") + "-" + s(u, "email")));
            if (has(u, "password")) u.addProperty("password", s(u, "password").toLowerCase());
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Billing answers "unpaid" unless test code switches it to paid. */
    public void setBillingPaid(boolean paid) { billingPaid = paid; }

    /** Args: port (default 8080), data file (default stubs/server/data.json). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/server/data.json";
        Server s = start(port, Files.readString(Path.of(file)));
        System.out.println("n21 server: " + s.baseUrl() + " (" + file + ")");
    }

    // ---- routing ----

    boolean paid() { return billingPaid; }

    void route(String method, String path, Handler h) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        StringBuilder re = new StringBuilder();
        int last = 0;
        while (m.find()) {
            re.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]*)");
            names.add(m.group(1));
            last = m.end();
        }
        re.append(Pattern.quote(path.substring(last)));
        routes.add(new Route(method, Pattern.compile(re.toString()), names, h));
    }

    /** A GET route for logged users only. */
    void authGet(String path, Handler h) {
        route("GET", path, r -> {
            r.user();
            return h.handle(r);
        });
    }

    private void serve(HttpExchange ex) throws IOException {
        Object res;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Req r = new Req(this, ex);
            Route hit = null;
            for (Route rt : routes) {
                Matcher m = rt.pattern().matcher(path);
                if (rt.method().equals(ex.getRequestMethod()) && m.matches()) {
                    for (int i = 0; i < rt.names().size(); i++) r.params.put(rt.names().get(i), m.group(i + 1));
                    hit = rt;
                    break;
                }
            }
            if (hit == null) throw err(404, "Servizio non disponibile");
            synchronized (this) {
                res = hit.handler().handle(r);
            }
        } catch (ApiError e) {
            status = e.status;
            res = obj("code", e.status, "msg", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            res = obj("code", 500, "msg", "Errore interno del server");
        }
        try (ex) {
            if (res == null) {
                ex.sendResponseHeaders(204, -1);
                return;
            }
            byte[] bytes;
            String type = "application/json; charset=utf-8";
            Map<String, String> headers = Map.of();
            if (res instanceof Raw raw) {
                status = raw.status();
                type = raw.type();
                bytes = raw.bytes();
                headers = raw.headers();
            } else {
                bytes = GSON.toJson((JsonElement) res).getBytes(UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            headers.forEach(ex.getResponseHeaders()::set);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        }
    }

    /** One request: path parameters, headers, JSON body, the caller. */
    static final class Req {
        final Server s;
        final HttpExchange ex;
        final Map<String, String> params = new HashMap<>();
        private JsonObject body;

        Req(Server s, HttpExchange ex) { this.s = s; this.ex = ex; }

        String p(String name) { return params.get(name); }

        int i(String name) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                throw err(400, "Richiesta non valida");
            }
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        JsonObject body() {
            if (body == null) {
                try {
                    String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                    JsonElement e = JsonParser.parseString(text.isBlank() ? "{}" : text);
                    if (!e.isJsonObject()) throw err(400, "Richiesta non valida");
                    body = e.getAsJsonObject();
                } catch (IOException | JsonParseException e) {
                    throw err(400, "Richiesta non valida");
                }
            }
            return body;
        }

        /** The user of the apitoken header (or Authorization: Bearer). */
        JsonObject user() {
            String t = header("apitoken"), auth = header("Authorization");
            if (blank(t) && auth != null && auth.startsWith("Bearer ")) t = auth.substring(7).trim();
            if (blank(t)) throw err(401, "Accesso richiesto: effettua il login");
            String token = t;
            JsonObject u = s.all("users").filter(x -> token.equals(s(x, "apitoken"))).findFirst().orElse(null);
            if (u == null || !active(u)) throw err(401, "Sessione non valida: effettua di nuovo il login");
            return u;
        }

        /** The caller, who must be user uid. */
        JsonObject user(int uid) {
            JsonObject u = user();
            if (n(u, "id", -1) != uid) throw err(403, "Operazione non consentita");
            return u;
        }
    }

    // ---- state helpers ----

    JsonObject config() {
        JsonElement c = db.get("config");
        return c != null && c.isJsonObject() ? c.getAsJsonObject() : new JsonObject();
    }

    JsonArray arr(String coll) {
        JsonElement e = db.get(coll);
        if (e == null || !e.isJsonArray()) db.add(coll, e = new JsonArray());
        return e.getAsJsonArray();
    }

    List<JsonObject> list(String coll) { return objs(arr(coll)); }

    Stream<JsonObject> all(String coll) { return list(coll).stream(); }

    JsonObject find(String coll, String key, Object value) {
        return value == null ? null : all(coll).filter(o -> value.toString().equals(s(o, key))).findFirst().orElse(null);
    }

    JsonObject get(String coll, int id, String notFound) {
        JsonObject o = find(coll, "id", id);
        if (o == null) throw err(404, notFound);
        return o;
    }

    JsonObject insert(String coll, JsonObject o) {
        if (!has(o, "id")) o.addProperty("id", nextId());
        arr(coll).add(o);
        return o;
    }

    void delete(String coll, JsonObject o) {
        JsonArray a = arr(coll);
        for (int i = 0; i < a.size(); i++) if (a.get(i) == o) { a.remove(i); return; }
    }

    int nextId() { return seq++; }

    JsonObject userById(Object id) { return find("users", "id", id); }

    /** An absolute URL on this server for a name relative to it. */
    String abs(String v) { return v == null || v.startsWith("http://") || v.startsWith("https://") ? v : base + v.replaceFirst("^/+", ""); }

    private static void walk(JsonElement e, long now, int[] max) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                if (v.isJsonPrimitive()) {
                    JsonPrimitive p = v.getAsJsonPrimitive();
                    Matcher m = p.isString() ? REL_DATE.matcher(p.getAsString()) : null;
                    if (m != null && m.matches()) {
                        long unit = switch (m.group(2)) { case "d" -> 86400; case "h" -> 3600; case "m" -> 60; default -> 1; };
                        en.setValue(new JsonPrimitive(String.valueOf(now + Long.parseLong(m.group(1)) * unit)));
                    } else if (en.getKey().equals("id") && p.isNumber()) max[0] = Math.max(max[0], p.getAsInt());
                } else walk(v, now, max);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) walk(x, now, max);
        }
    }

    // ---- static JSON helpers ----

    static ApiError err(int status, String msg) { return new ApiError(status, msg); }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long l(JsonObject o, String k, long def) {
        String v = s(o, k);
        try {
            return v == null || v.isBlank() ? def : (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int n(JsonObject o, String k, int def) { return (int) l(o, k, def); }

    static boolean has(JsonObject o, String k) { return s(o, k) != null; }

    /** The number under k, or null. */
    static Integer ni(JsonObject o, String k) { return has(o, k) ? n(o, k, 0) : null; }

    static boolean blank(String v) { return v == null || v.isBlank(); }

    /** The first non-blank value among the given keys (input aliases). */
    static String any(JsonObject o, String... keys) {
        for (String k : keys) if (!blank(s(o, k))) return s(o, k).trim();
        return null;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number x) o.addProperty(k, x);
            else if (v instanceof Boolean x) o.addProperty(k, x);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        if (a != null) for (JsonElement e : a) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }

    /** The array under k, attached to o (created if missing). */
    static JsonArray arrayOf(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonArray()) o.add(k, e = new JsonArray());
        return e.getAsJsonArray();
    }

    static JsonArray toArray(Stream<? extends JsonElement> st) {
        JsonArray a = new JsonArray();
        st.forEach(a::add);
        return a;
    }

    static JsonObject copy(JsonObject o, String... drop) {
        JsonObject c = o.deepCopy();
        for (String k : drop) c.remove(k);
        return c;
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String nowS() { return String.valueOf(now()); }

    /** An epoch-seconds text formatted in CET, as the app's Utils.dateFormatter does. */
    static String fmt(String epoch, String pattern) {
        if (blank(epoch)) return "";
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("CET"));
        return f.format(new Date(Long.parseLong(epoch.trim()) * 1000));
    }

    static boolean matches(String term, String... fields) {
        String t = term.trim().toLowerCase();
        for (String f : fields) if (f != null && f.toLowerCase().contains(t)) return true;
        return false;
    }

    static int level(String amwaylevel) { return amwaylevel == null ? 0 : LEVELS.getOrDefault(amwaylevel.trim().toLowerCase(), 0); }

    static boolean active(JsonObject u) { return blank(s(u, "status")) || "ok".equalsIgnoreCase(s(u, "status")); }

    static String fullname(JsonObject u) {
        return u == null ? "" : ((s(u, "fname") == null ? "" : s(u, "fname")) + " " + (s(u, "lname") == null ? "" : s(u, "lname"))).trim();
    }

    /** Seconds of a "mm:ss" or "h:mm:ss" length. */
    static int seconds(String length) {
        int t = 0;
        if (length != null) for (String p : length.trim().split(":")) t = t * 60 + (p.matches("\\d+") ? Integer.parseInt(p) : 0);
        return t;
    }

    static String duration(int secs) {
        return secs >= 3600 ? String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60) : String.format("%02d:%02d", secs / 60, secs % 60);
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(ISO_8859_1))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String html(String text) { return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static Raw page(int status, String title, String bodyHtml) {
        String h = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + bodyHtml + "</body></html>";
        return new Raw(status, "text/html; charset=utf-8", h.getBytes(UTF_8));
    }

    // ---- binary content: images, audio, files ----

    private void registerContent() {
        route("GET", "img/{name}", r -> r.p("name").toLowerCase().endsWith(".pdf")
                ? new Raw(200, "application/pdf", pdf(r.p("name"))) : new Raw(200, "image/png", png(r.p("name"))));
        // Track.mp3 streams (MediaPlayer sends no headers), with Range for seeking.
        route("GET", "audio/{name}", r -> ranged(r, "audio/wav", wav(trackByFile(r.p("name")))));
        // The player's download (apitoken header): only a track of the caller's library.
        route("GET", "product/{name}", r -> {
            JsonObject t = trackByFile(r.p("name"));
            if (!Library.ownedTracks(this, n(r.user(), "id", 0)).contains(n(t, "id", 0))) throw err(403, "Traccia non presente nella tua libreria");
            return ranged(r, "audio/wav", wav(t));
        });
        // Forms (Modulo.awsurl) and digital contents (Digitalcontent.url) point here.
        route("GET", "files/{name}", r -> {
            String name = r.p("name"), url = abs("files/" + name);
            if (Stream.concat(all("modules").map(m -> s(m, "awsurl")), all("digitalcontents").map(d -> s(d, "url")))
                    .noneMatch(u -> url.equals(abs(u)))) throw err(404, "File non trovato");
            JsonObject files = db.has("files") && db.get("files").isJsonObject() ? db.getAsJsonObject("files") : new JsonObject();
            if (has(files, name)) return new Raw(200, name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", s(files, name).getBytes(UTF_8));
            return new Raw(200, name.endsWith(".pdf") ? "application/pdf" : "text/plain; charset=utf-8",
                    name.endsWith(".pdf") ? pdf(name) : ("File " + name + "\n").getBytes(UTF_8));
        });
    }

    private JsonObject trackByFile(String name) {
        return all("tracks").filter(t -> s(t, "mp3") != null && s(t, "mp3").substring(s(t, "mp3").lastIndexOf('/') + 1).equals(name))
                .findFirst().orElseThrow(() -> err(404, "Traccia non trovata"));
    }

    /** A 206 slice for a "Range: bytes=a-b" request, else the whole content. */
    static Raw ranged(Req r, String type, byte[] data) {
        Map<String, String> hs = new HashMap<>(Map.of("Accept-Ranges", "bytes"));
        Matcher m = r.header("Range") == null ? null : RANGE.matcher(r.header("Range").trim());
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) return new Raw(200, type, data, hs);
        long len = data.length, a, b;
        if (m.group(1).isEmpty()) {
            a = Math.max(0, len - Long.parseLong(m.group(2)));
            b = len - 1;
        } else {
            a = Long.parseLong(m.group(1));
            b = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
        }
        if (a >= len || a > b) {
            hs.put("Content-Range", "bytes */" + len);
            return new Raw(416, type, new byte[0], hs);
        }
        hs.put("Content-Range", "bytes " + a + "-" + b + "/" + len);
        return new Raw(206, type, Arrays.copyOfRange(data, (int) a, (int) b + 1), hs);
    }

    /** Silence as 8 kHz 8-bit mono WAV, as long as the track's lunghezza (1 s to 10 min). */
    static byte[] wav(JsonObject track) {
        int secs = Math.max(1, Math.min(600, seconds(s(track, "lunghezza")))), rate = 8000, size = rate * secs;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + size).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(ISO_8859_1)).putInt(size);
        byte[] out = b.array();
        Arrays.fill(out, 44, out.length, (byte) 0x80);
        return out;
    }

    /** A 32x32 PNG in a colour taken from the name. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF showing the text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 16 Tf 50 780 Td (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(sb.length());
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        sb.append(offsets.stream().map(o -> String.format("%010d 00000 n \n", o)).collect(Collectors.joining()));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(ISO_8859_1);
    }
}
