/*
 * Each request runs on a daemon thread from a cached pool. handle logs "METHOD uri" and wraps the
 * exchange in Req, which reads the whole body and decodes the query and any Basic credentials. It
 * then hands /media/ paths to Media and the rest to route, and closes the exchange in every case.
 * route treats the caller as a known account or else GUEST, looks up the vendors that user and the
 * x-device-id header unlock, and dispatches on method and path, answering a 404 JSON error when
 * nothing matches. setVersion replaces the version object whole, while setConfig edits config in
 * place under the instance lock that /config also takes when copying it. Analytics keep every
 * batch but only the first event per client_id; an event without an id is keyed "n" plus the map
 * size. An IOException from the client is dropped, and any other throwable is printed and answered
 * with an attempted 500 JSON error. send gives HEAD an explicit Content-Length and no body, and
 * passes -1 for an empty body.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server API (specs/server.md): content (/version, /config, /promoted/contents,
 * /channels, /contents, /push), accounts (/account, /users), analytics (/analytics) and the media the
 * catalogue names (/media). Works from the data files in stubs/server/data and keeps its state in
 * memory; the public getters let a test read that state back. Listens on 127.0.0.1 only; every
 * "{base}" in the data is replaced by {@link #getBaseUrl()} on the way out.
 * Small admin endpoints: GET /admin/link-regcode/&lt;code&gt;, /admin/verify/&lt;email&gt;, /admin/state.
 */
public class StubServer {
    public static final String GUEST = "guest2";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final File root, data;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final String base;
    private final Catalogue catalogue;
    private final Accounts accounts;
    private final Media media;
    private volatile JsonObject version;
    private final JsonArray config;
    private final List<JsonArray> analyticsBatches = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JsonObject> analyticsEvents = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> gcmTokens = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Starts on 127.0.0.1:port (0 = a free port) with the project root found from user.dir or -Dstub.root. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(findRoot(), port);
    }

    public StubServer(File projectRoot, int port) throws IOException {
        root = projectRoot;
        data = new File(root, "stubs/server/data");
        version = read("version.json").getAsJsonObject();
        config = read("config.json").getAsJsonArray();
        catalogue = new Catalogue(read("catalogue.json").getAsJsonObject());
        accounts = new Accounts(read("users.json").getAsJsonObject());
        // TCP_NODELAY: else each answer stalls ~40 ms on loopback (delayed ACK), which the app measures as a slow link
        System.setProperty("sun.net.httpserver.nodelay", "true");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        media = new Media(this);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    static File findRoot() {
        String p = System.getProperty("stub.root");
        File dir = new File(p != null ? p : System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/server/data/catalogue.json").isFile()) return d;
        }
        return dir;
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    public String getBaseUrl() { return base; }
    public int getPort() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    public Catalogue getCatalogue() { return catalogue; }
    public Accounts getAccounts() { return accounts; }
    /** Each POST /analytics body as received (a Volley retry shows up twice here). */
    public List<JsonArray> getAnalyticsBatches() { synchronized (analyticsBatches) { return new ArrayList<>(analyticsBatches); } }
    /** Analytics events received, one per client_id, in arrival order. */
    public List<JsonObject> getAnalyticsEvents() { synchronized (analyticsEvents) { return new ArrayList<>(analyticsEvents.values()); } }
    public Set<String> getGcmTokens() { synchronized (gcmTokens) { return new LinkedHashSet<>(gcmTokens); } }
    /** "METHOD /path?query" of every request, in arrival order. */
    public List<String> getRequests() { synchronized (requests) { return new ArrayList<>(requests); } }
    public void setVersion(boolean update, boolean required, String message) {
        JsonObject v = version.deepCopy();
        v.addProperty("update", update);
        v.addProperty("required", required);
        v.addProperty("message", message);
        version = v;
    }
    /** Sets (or adds) one /config entry, e.g. setConfig("force_login", new JsonPrimitive("true")). */
    public synchronized void setConfig(String name, JsonElement value) {
        for (JsonElement e : config) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) { e.getAsJsonObject().add("value", value); return; }
        }
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.add("value", value);
        config.add(o);
    }

    /** The request as the handlers see it. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, body;
        final Map<String, String> query = new LinkedHashMap<>();
        String authUser, authPass;
        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath();
            body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                query.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                try {
                    String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                    int i = up.indexOf(':');
                    authUser = i < 0 ? up : up.substring(0, i);
                    authPass = i < 0 ? "" : up.substring(i + 1);
                } catch (IllegalArgumentException ignored) { }
            }
        }
        String q(String k) { return query.get(k); }
        int qInt(String k, int dflt) {
            try { return Integer.parseInt(query.get(k)); } catch (RuntimeException e) { return dflt; }
        }
        String device() { String d = ex.getRequestHeaders().getFirst("x-device-id"); return d == null ? "" : d; }
        JsonObject json() {
            try { return JsonParser.parseString(body).getAsJsonObject(); } catch (RuntimeException e) { return new JsonObject(); }
        }
        static String dec(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String uri = ex.getRequestURI().toString();
            requests.add(r.method + " " + uri);
            if (r.path.startsWith("/media/")) media.serve(r);
            else route(r);
        } catch (IOException gone) {
            // the client closed the connection (e.g. the app was shut down)
        } catch (Throwable t) {
            t.printStackTrace();
            try { json(ex, 500, Accounts.error(500, "server_error", "Server error", String.valueOf(t))); } catch (Throwable ignored) { }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String p = r.path, m = r.method;
        // content endpoints never answer 401: unknown or mismatched credentials are the guest (§2)
        String user = accounts.has(r.authUser) ? r.authUser : GUEST;
        Set<String> vendors = accounts.vendorsOf(user, r.device());
        if (m.equals("GET") && p.equals("/version")) json(r.ex, 200, version);
        else if (m.equals("GET") && p.equals("/config")) { synchronized (this) { json(r.ex, 200, config.deepCopy()); } }
        else if (m.equals("GET") && p.equals("/promoted/contents")) json(r.ex, 200, catalogue.promoted(vendors));
        else if (m.equals("GET") && p.startsWith("/channels/")) {
            String c = Req.dec(p.substring("/channels/".length()));
            JsonObject page = catalogue.page(c, r.qInt("start", 0), r.qInt("count", 20), r.q("load") == null ? "" : r.q("load"),
                    !"0".equals(r.q("skipEmptyChannel")), r.q("slug"), vendors);
            if (page == null) notFound(r, "Channel not found");
            else json(r.ex, 200, page);
        } else if (m.equals("GET") && p.startsWith("/contents/")) {
            JsonObject e = catalogue.content(Req.dec(p.substring("/contents/".length())), vendors);
            if (e == null) notFound(r, "Content not found");
            else json(r.ex, 200, e);
        } else if (m.equals("GET") && p.equals("/contents-search")) json(r.ex, 200, catalogue.search(r.q("query"), vendors));
        else if (m.equals("POST") && (p.equals("/push/register") || p.equals("/push/unregister"))) {
            JsonElement t = r.json().get("gcm_token");
            if (t != null && t.isJsonPrimitive()) {
                if (p.endsWith("/register")) gcmTokens.add(t.getAsString()); else gcmTokens.remove(t.getAsString());
            }
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.addProperty("status", "OK");
            json(r.ex, 200, o);
        } else if (m.equals("POST") && p.equals("/analytics")) analytics(r);
        else if (p.startsWith("/account/") || p.startsWith("/users/")) accounts.handle(this, r, user);
        else if (m.equals("GET") && p.startsWith("/admin/")) admin(r);
        else notFound(r, "No such endpoint");
    }

    private void analytics(Req r) throws IOException {
        JsonArray batch;
        try {
            batch = JsonParser.parseString(r.body).getAsJsonArray();
        } catch (RuntimeException e) {
            json(r.ex, 400, Accounts.error(400, "bad_request", "Bad request", "The body must be a JSON array."));
            return;
        }
        analyticsBatches.add(batch);
        for (JsonElement e : batch) {
            if (!e.isJsonObject()) continue;
            JsonElement id = e.getAsJsonObject().get("client_id");
            String key = id != null && id.isJsonPrimitive() ? id.getAsString() : "n" + analyticsEvents.size();
            analyticsEvents.putIfAbsent(key, e.getAsJsonObject());
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.addProperty("received", batch.size());
        json(r.ex, 200, o);
    }

    private void admin(Req r) throws IOException {
        String[] s = r.path.split("/", 4);
        String arg = s.length > 3 ? Req.dec(s[3]) : "";
        boolean ok;
        switch (s.length > 2 ? s[2] : "") {
            case "link-regcode": ok = accounts.linkRegCode(arg); break;
            case "verify": ok = accounts.verify(arg); break;
            case "state": {
                JsonObject o = accounts.state();
                o.add("gcmTokens", GSON.toJsonTree(getGcmTokens()));
                o.addProperty("analyticsEvents", analyticsEvents.size());
                json(r.ex, 200, o);
                return;
            }
            default: ok = false;
        }
        if (ok) json(r.ex, 200, Accounts.ok()); else notFound(r, "Unknown");
    }

    void notFound(Req r, String msg) throws IOException {
        json(r.ex, 404, Accounts.error(404, "not_found", "Not found", msg));
    }

    /** JSON out, utf-8, "{base}" replaced, no validators or cache headers. */
    void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
    }
}
