package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the server's account API (part of the server API stand-in, specs/server.md §4):
 * users with passwords from stubs/server/data/users.json, signups, verification, profiles, vendor
 * links (league-pass logins and TV registration codes) and the vendor accounts they check against.
 * A vendor link is held by a user, or by the device (x-device-id) when the request came as the guest.
 * A registration code becomes linked on its regCodeAutoLinkPolls-th check (users.json; 0 = never),
 * or at once through GET /admin/link-regcode/&lt;code&gt; or {@link #linkRegCode}.
 */
public class Accounts {
    /** One account, as stored. */
    public static final class User {
        public final String username;
        public volatile String password, nickname;
        public volatile boolean notifyOnEvents, marketingEmails, verified, passwordSet;
        User(String username) { this.username = username; }
    }

    /** One TV registration code. */
    public static final class RegCode {
        public final String code, vendor, user, device;
        public final long expires;
        public volatile int polls;
        public volatile boolean linked;
        RegCode(String code, String vendor, String user, String device, long expires) {
            this.code = code; this.vendor = vendor; this.user = user; this.device = device; this.expires = expires;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> links = new LinkedHashMap<>();
    private final Map<String, RegCode> regCodes = new LinkedHashMap<>();
    private final List<JsonObject> vendorAccounts = new ArrayList<>();
    private final List<String> activationsSent = new ArrayList<>(), resetsSent = new ArrayList<>();
    private final Random random = new Random();
    private volatile boolean signupVerified;
    private volatile int autoLinkPolls;

    Accounts(JsonObject data) {
        signupVerified = !data.has("signupVerified") || data.get("signupVerified").getAsBoolean();
        autoLinkPolls = data.has("regCodeAutoLinkPolls") ? data.get("regCodeAutoLinkPolls").getAsInt() : 3;
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User(o.get("username").getAsString());
            u.password = str(o, "password", "");
            u.nickname = str(o, "nickname", "");
            u.notifyOnEvents = o.has("notifyOnEvents") && o.get("notifyOnEvents").getAsBoolean();
            u.marketingEmails = o.has("marketingEmails") && o.get("marketingEmails").getAsBoolean();
            u.verified = o.has("verified") && o.get("verified").getAsBoolean();
            u.passwordSet = !"not_set".equals(str(o, "passwordType", "set"));
            users.put(key(u.username), u);
            if (o.has("vendors")) for (JsonElement v : o.getAsJsonArray("vendors")) holder("user:" + key(u.username)).add(v.getAsString());
        }
        for (JsonElement e : data.getAsJsonArray("vendorAccounts")) vendorAccounts.add(e.getAsJsonObject());
    }

    private static String str(JsonObject o, String k, String d) { return o.has(k) ? o.get(k).getAsString() : d; }
    private static String key(String user) { return user.toLowerCase(Locale.ROOT); }
    private Set<String> holder(String k) { return links.computeIfAbsent(k, x -> new LinkedHashSet<>()); }
    private static String vendorOf(String method) { int i = method.indexOf('_'); return i < 0 ? method : method.substring(0, i); }

    public synchronized boolean has(String username) { return username != null && users.containsKey(key(username)); }
    public synchronized User getUser(String username) { return username == null ? null : users.get(key(username)); }
    public synchronized List<String> getUsernames() { List<String> l = new ArrayList<>(); for (User u : users.values()) l.add(u.username); return l; }
    public synchronized List<String> getActivationsSent() { return new ArrayList<>(activationsSent); }
    public synchronized List<String> getResetsSent() { return new ArrayList<>(resetsSent); }
    public synchronized Map<String, RegCode> getRegCodes() { return new LinkedHashMap<>(regCodes); }
    public void setSignupVerified(boolean verified) { signupVerified = verified; }
    /** Checks after which a pending code links by itself; 0 = only through linkRegCode. */
    public void setRegCodeAutoLinkPolls(int polls) { autoLinkPolls = polls; }

    /** The vendor link methods (nba_web, nba_tve, ...) a user holds, with the device's if given. */
    public synchronized Set<String> linksOf(String username, String device) {
        Set<String> s = new LinkedHashSet<>();
        if (username != null && links.containsKey("user:" + key(username))) s.addAll(links.get("user:" + key(username)));
        if (device != null && links.containsKey("device:" + device)) s.addAll(links.get("device:" + device));
        return s;
    }

    /** The vendor ids (e.g. "nba") for which the content endpoints report accessStatus "granted". */
    public Set<String> vendorsOf(String username, String device) {
        Set<String> s = new LinkedHashSet<>();
        for (String m : linksOf(username, device)) s.add(vendorOf(m));
        return s;
    }

    /** Adds a vendor link to a user, or to the device when the user is the guest or unknown. */
    public synchronized void link(String username, String device, String method) {
        holder(has(username) && !StubServer.GUEST.equals(username) ? "user:" + key(username) : "device:" + device).add(method);
    }

    private synchronized void unlink(String username, String device, String vendor, String method) {
        for (String k : new String[]{"user:" + key(String.valueOf(username)), "device:" + device}) {
            Set<String> s = links.get(k);
            if (s != null) s.removeIf(m -> method != null && !method.isEmpty() ? m.equals(method) : vendorOf(m).equals(vendor));
        }
    }

    public synchronized boolean linkRegCode(String code) {
        RegCode c = regCodes.get(code);
        if (c == null) return false;
        if (!c.linked) link(c.user, c.device, c.vendor + "_tve");
        c.linked = true;
        return true;
    }

    public synchronized boolean verify(String username) {
        User u = getUser(username);
        if (u != null) u.verified = true;
        return u != null;
    }

    synchronized JsonObject state() {
        JsonObject o = new JsonObject();
        JsonArray us = new JsonArray();
        for (User u : users.values()) {
            JsonObject j = profile(u);
            j.addProperty("verified", u.verified);
            j.addProperty("password_type", u.passwordSet ? "set" : "not_set");
            us.add(j);
        }
        o.add("users", us);
        o.add("links", StubServer.GSON.toJsonTree(links));
        JsonArray rc = new JsonArray();
        for (RegCode c : regCodes.values()) rc.add(StubServer.GSON.toJsonTree(c));
        o.add("regCodes", rc);
        return o;
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        return o;
    }

    /** A token object (read by parseToken); status 200 means authenticated. */
    static JsonObject token(int status, String id, String title, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("id", id);
        o.addProperty("title", title);
        o.addProperty("message", message);
        o.addProperty("detail", message);
        return o;
    }

    /** An error body readable both as a token object (parseToken) and as {"errors":[...]} (parseError). */
    static JsonObject error(int status, String id, String title, String detail) {
        JsonObject o = token(status, id, title, detail);
        JsonArray errors = new JsonArray();
        errors.add(token(status, id, title, detail));
        o.add("errors", errors);
        return o;
    }

    private static JsonObject signedIn(User u) {
        JsonObject t = token(200, "authenticated", "Signed in", "Welcome, " + u.username + ".");
        t.addProperty("username", u.username);
        return t;
    }

    private static JsonObject profile(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("nickname", u.nickname == null ? "" : u.nickname);
        o.addProperty("username", u.username);
        o.addProperty("notifyOnEvents", u.notifyOnEvents);
        o.addProperty("marketingEmails", u.marketingEmails);
        return o;
    }

    private boolean passwordOk(String user, String pass) {
        User u = getUser(user);
        return u != null && u.passwordSet && u.password.equals(pass);
    }

    /** /account/... and /users/...; contentUser is the known Basic-auth user or the guest. */
    void handle(StubServer s, StubServer.Req r, String contentUser) throws IOException {
        String p = r.path, m = r.method;
        if (m.equals("POST") && "PATCH".equalsIgnoreCase(r.ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) m = "PATCH";
        String[] seg = p.split("/");
        String device = r.device();
        if (m.equals("GET") && p.equals("/account/lookup")) {
            User u = getUser(r.q("email"));
            if (u == null) { s.json(r.ex, 404, error(404, "not_found", "Account not found", "No account uses this email.")); return; }
            JsonObject o = new JsonObject();
            o.addProperty("verified", u.verified);
            o.addProperty("password_type", u.passwordSet ? "set" : "not_set");
            s.json(r.ex, 200, o);
        } else if (m.equals("GET") && p.equals("/account/oid/token")) {
            if (passwordOk(r.q("username"), r.q("password"))) s.json(r.ex, 200, signedIn(getUser(r.q("username"))));
            else s.json(r.ex, 401, error(401, "invalid_grant", "Login not found", "The email or password is not correct."));
        } else if (m.equals("POST") && p.equals("/account/user/signup")) {
            JsonObject b = r.json();
            String name = str(b, "username", ""), pass = str(b, "password", "");
            if (name.isEmpty() || pass.isEmpty()) { s.json(r.ex, 400, error(400, "invalid_request", "Missing details", "An email and a password are required.")); return; }
            User u;
            synchronized (this) {
                u = getUser(name);
                if (u == null) {
                    u = new User(name);
                    u.password = pass;
                    u.passwordSet = true;
                    u.verified = signupVerified;
                    u.nickname = str(b, "nickname", "");
                    u.notifyOnEvents = b.has("notifyOnEvents") && b.get("notifyOnEvents").getAsBoolean();
                    users.put(key(name), u);
                } else if (!passwordOk(name, pass)) u = null;
            }
            if (u != null) s.json(r.ex, 200, signedIn(u));
            else s.json(r.ex, 409, error(409, "user_exists", "Account already exists", "An account with this email already exists. Please sign in."));
        } else if (m.equals("POST") && p.equals("/account/user/change-password-legacy")) {
            JsonObject b = r.json();
            User u = getUser(str(b, "username", ""));
            String pass = str(b, "password", "");
            if (u != null && !pass.isEmpty() && (!u.passwordSet || u.password.equals(pass))) {
                synchronized (this) {
                    u.password = pass;
                    u.passwordSet = true;
                    if (b.has("notifyOnEvents")) u.notifyOnEvents = b.get("notifyOnEvents").getAsBoolean();
                }
                s.json(r.ex, 200, signedIn(u));
            } else s.json(r.ex, 401, error(401, "invalid_grant", "Login not found", "This account cannot be updated."));
        } else if (m.equals("GET") && (p.startsWith("/account/user/send-activation/") || p.startsWith("/account/user/send-reset/"))) {
            String who = StubServer.Req.dec(seg[seg.length - 1]);
            synchronized (this) { (p.contains("activation") ? activationsSent : resetsSent).add(who); }
            s.json(r.ex, 200, ok());
        } else if (m.equals("GET") && p.equals("/account/logout")) {
            if (passwordOk(r.authUser, r.authPass)) s.json(r.ex, 200, ok());
            else s.json(r.ex, 401, error(401, "unauthorized", "Not signed in", "These credentials are not valid."));
        } else if (m.equals("GET") && seg.length == 4 && p.startsWith("/account/logout/")) {
            unlink(contentUser, device, seg[3], r.q("method"));
            s.json(r.ex, 200, ok());
        } else if (m.equals("GET") && p.equals("/account/vendor/detach-user")) {
            unlink(r.q("username"), device, r.q("vendor"), null);
            s.json(r.ex, 200, ok());
        } else if (p.equals("/account/profile") && (m.equals("GET") || m.equals("PATCH"))) {
            User u = getUser(contentUser);
            if (u == null) { s.json(r.ex, 401, error(401, "unauthorized", "Not signed in", "Sign in to see your profile.")); return; }
            if (m.equals("PATCH")) {
                JsonObject b = r.json();
                synchronized (this) {
                    if (b.has("nickname")) u.nickname = b.get("nickname").getAsString();
                    if (b.has("notifyOnEvents")) u.notifyOnEvents = b.get("notifyOnEvents").getAsBoolean();
                    if (b.has("marketingEmails")) u.marketingEmails = b.get("marketingEmails").getAsBoolean();
                }
            }
            s.json(r.ex, 200, profile(u));
        } else if (m.equals("GET") && p.equals("/account/login/status")) {
            JsonArray a = new JsonArray();
            for (String l : linksOf(contentUser, device)) {
                JsonObject o = new JsonObject();
                o.addProperty("event", l);
                o.addProperty("status", "authenticated");
                o.addProperty("mark_for_delete", "false");
                a.add(o);
            }
            s.json(r.ex, 200, a);
        } else if (m.equals("GET") && seg.length == 4 && p.startsWith("/account/login/")) {
            String vendor = seg[3], user = r.q("username"), pass = r.q("password");
            for (JsonObject va : vendorAccounts) {
                if (vendor.equals(str(va, "vendor", "")) && str(va, "username", "").equalsIgnoreCase(user) && str(va, "password", "").equals(pass)) {
                    link(contentUser, device, str(va, "method", vendor + "_web"));
                    s.json(r.ex, 200, token(200, "authenticated", "Pass linked", "Your league pass is now linked."));
                    return;
                }
            }
            s.json(r.ex, 200, token(401, "invalid_credentials", "Login failed", "The league pass email or password is not correct."));
        } else if (m.equals("GET") && seg.length == 5 && p.startsWith("/account/vendor/") && seg[4].equals("regCode")) {
            RegCode c;
            synchronized (this) {
                String code;
                do {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < 6; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                    code = b.toString();
                } while (regCodes.containsKey(code));
                c = new RegCode(code, seg[3], contentUser, device, System.currentTimeMillis() + 15 * 60_000L);
                regCodes.put(code, c);
            }
            JsonObject o = new JsonObject();
            o.addProperty("regCode", c.code);
            o.addProperty("expirationTimestamp", c.expires);
            o.addProperty("providerUrl", "{base}/activate");
            s.json(r.ex, 200, o);
        } else if (m.equals("GET") && seg.length == 6 && p.startsWith("/account/vendor/") && seg[4].equals("regCode-check")) {
            RegCode c;
            boolean linked;
            synchronized (this) {
                c = regCodes.get(seg[5]);
                if (c != null && !c.linked) {
                    c.polls++;
                    if (autoLinkPolls > 0 && c.polls >= autoLinkPolls) linkRegCode(c.code);
                }
                linked = c != null && c.linked;
                if (linked && r.q("username") != null && has(r.q("username"))) link(r.q("username"), device, seg[3] + "_tve");
            }
            if (c == null || (!linked && c.expires < System.currentTimeMillis())) s.json(r.ex, 404, token(404, "invalid_code", "Code expired", "Please request a new activation code."));
            else if (linked) s.json(r.ex, 200, token(200, "authenticated", "TV provider linked", "Your TV provider is now linked."));
            else s.json(r.ex, 424, token(424, "pending", "Waiting for activation", "Enter the code on the provider's site."));
        } else if (m.equals("GET") && p.equals("/users/logged-in-vendors")) {
            String who = r.q("username");
            JsonObject o = new JsonObject();
            o.add("vendors", StubServer.GSON.toJsonTree(linksOf(who == null ? contentUser : who, device)));
            s.json(r.ex, 200, o);
        } else s.notFound(r, "No such endpoint");
    }
}
