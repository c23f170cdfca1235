// Stand-in for the Kool sign-in and config server: in-memory users, tokens, owner tools and APK files.
package koolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KoolServer {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String DISCORD_URL = "https://invite.example/community";

    private final HttpServer server;
    private final ExecutorService executor;
    private final String ownerSecret;
    private final File filesDir;
    private final int trialDays;
    // Key: appId + "\n" + lowercased email; insertion order = creation order.
    private final Map<String, User> users = new LinkedHashMap<>();
    // Token -> {appId, lowercased email}; email is null for the owner of appId.
    private final Map<String, String[]> tokens = new HashMap<>();

    private static final class User {
        String appId;
        String email;
        String password;
        String status;
        long trialEndsAt;
        long createdAt;
        boolean revoked;
    }

    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private KoolServer(int port, String ownerSecret, File filesDir, int trialDays) throws IOException {
        this.ownerSecret = ownerSecret;
        this.filesDir = filesDir;
        this.trialDays = trialDays;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "kool-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static KoolServer start(int port, String ownerSecret, File filesDir, int trialDays) throws IOException {
        KoolServer s = new KoolServer(port, ownerSecret, filesDir, trialDays);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: KoolServer <port> <filesDir> [ownerSecret]");
            System.exit(2);
        }
        String secret = args.length > 2 ? args[2] : null;
        KoolServer s = start(Integer.parseInt(args[0]), secret, new File(args[1]), 7);
        System.out.println(s.url());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/apks/")) {
                requireMethod(method, "GET");
                serveFile(ex, path.substring("/apks/".length()));
                return;
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            JSONObject reply;
            switch (path) {
                case "/auth/register":
                    requireMethod(method, "POST");
                    reply = register(readBody(ex));
                    break;
                case "/auth/login":
                    requireMethod(method, "POST");
                    reply = login(readBody(ex));
                    break;
                case "/auth/owner-magic":
                    requireMethod(method, "POST");
                    reply = ownerMagic(readBody(ex));
                    break;
                case "/auth/me":
                    requireMethod(method, "GET");
                    reply = me(query.get("appId"), bearer(ex));
                    break;
                case "/owner/users":
                    requireMethod(method, "GET");
                    reply = listUsers(query.get("appId"), bearer(ex));
                    break;
                case "/owner/set-status":
                    requireMethod(method, "POST");
                    reply = setStatus(readBody(ex), bearer(ex));
                    break;
                default:
                    throw new Refusal(404, "No encontrado");
            }
            sendJson(ex, 200, reply);
        } catch (Refusal r) {
            sendJson(ex, r.code, error(r.getMessage()));
        } catch (RuntimeException e) {
            sendJson(ex, 500, error("Error interno"));
        } finally {
            ex.close();
        }
    }

    private static void requireMethod(String actual, String expected) throws Refusal {
        if (!expected.equals(actual)) {
            throw new Refusal(405, "Método no permitido");
        }
    }

    private static JSONObject error(String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static JSONObject readBody(HttpExchange ex) throws IOException, Refusal {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Refusal(400, "JSON no válido");
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String t = h.substring(7).trim();
        return t.isEmpty() ? null : t;
    }

    private void serveFile(HttpExchange ex, String name) throws IOException, Refusal {
        if (filesDir == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.contains("..")) {
            throw new Refusal(404, "No encontrado");
        }
        File f = new File(filesDir, name);
        if (!f.isFile()) {
            throw new Refusal(404, "No encontrado");
        }
        String type = name.endsWith(".json") ? "application/json; charset=utf-8"
                : "application/vnd.android.package-archive";
        byte[] bytes = Files.readAllBytes(f.toPath());
        send(ex, 200, type, bytes);
    }

    // ---- API ----

    private static String key(String appId, String email) {
        return appId + "\n" + email.toLowerCase();
    }

    private static String field(JSONObject body, String name) {
        return body.optString(name, "").trim();
    }

    private synchronized JSONObject register(JSONObject body) throws Refusal {
        String appId = field(body, "appId");
        String email = field(body, "email").toLowerCase();
        String password = body.optString("password", "");
        if (appId.isEmpty() || email.isEmpty() || password.isEmpty()) {
            throw new Refusal(400, "Rellena correo y contraseña");
        }
        if (users.containsKey(key(appId, email))) {
            throw new Refusal(409, "Ese correo ya está registrado");
        }
        long now = System.currentTimeMillis();
        User u = new User();
        u.appId = appId;
        u.email = email;
        u.password = password;
        u.status = "TRIAL";
        u.trialEndsAt = now + trialDays * DAY_MS;
        u.createdAt = now;
        users.put(key(appId, email), u);
        return userSession(newToken(appId, email), u);
    }

    private synchronized JSONObject login(JSONObject body) throws Refusal {
        String appId = field(body, "appId");
        String email = field(body, "email").toLowerCase();
        String password = body.optString("password", "");
        if (appId.isEmpty() || email.isEmpty() || password.isEmpty()) {
            throw new Refusal(400, "Rellena correo y contraseña");
        }
        User u = users.get(key(appId, email));
        if (u == null) {
            throw new Refusal(404, "Usuario no encontrado");
        }
        if (!u.password.equals(password)) {
            throw new Refusal(401, "Contraseña incorrecta");
        }
        return userSession(newToken(appId, email), u);
    }

    private synchronized JSONObject ownerMagic(JSONObject body) throws Refusal {
        String appId = field(body, "appId");
        String secret = body.optString("secret", "");
        if (ownerSecret == null || ownerSecret.isEmpty() || !ownerSecret.equals(secret)) {
            throw new Refusal(403, "Clave de propietario incorrecta");
        }
        return ownerSession(newToken(appId, null), appId);
    }

    private synchronized JSONObject me(String appId, String token) throws Refusal {
        String[] t = token == null ? null : tokens.get(token);
        if (t == null || (appId != null && !appId.isEmpty() && !appId.equals(t[0]))) {
            throw new Refusal(401, "Sesión no válida");
        }
        if (t[1] == null) {
            return ownerSession(token, t[0]);
        }
        User u = users.get(key(t[0], t[1]));
        if (u == null) {
            throw new Refusal(401, "Sesión no válida");
        }
        return userSession(token, u);
    }

    private void requireOwner(String appId, String token) throws Refusal {
        String[] t = token == null ? null : tokens.get(token);
        if (appId == null || t == null || t[1] != null || !t[0].equals(appId)) {
            throw new Refusal(403, "Solo el propietario");
        }
    }

    private synchronized JSONObject listUsers(String appId, String token) throws Refusal {
        requireOwner(appId, token);
        JSONArray list = new JSONArray();
        list.put(userRow("owner@" + appId, "OWNER", 0, 0));
        for (User u : users.values()) {
            if (u.appId.equals(appId)) {
                list.put(userRow(u.email, u.status, u.trialEndsAt, u.createdAt));
            }
        }
        return object("users", list);
    }

    private synchronized JSONObject setStatus(JSONObject body, String token) throws Refusal {
        String appId = field(body, "appId");
        requireOwner(appId, token);
        String email = field(body, "email").toLowerCase();
        User u = users.get(key(appId, email));
        if (u == null) {
            throw new Refusal(404, "Usuario no encontrado");
        }
        String action = field(body, "action").toUpperCase();
        switch (action) {
            case "VIP":
                u.status = "VIP";
                u.revoked = false;
                break;
            case "DAYS":
                int days = body.optInt("days", 0);
                u.revoked = false;
                u.trialEndsAt = Math.max(System.currentTimeMillis(), u.trialEndsAt) + days * DAY_MS;
                u.status = days + "d";
                break;
            case "REVOKE":
                u.revoked = true;
                u.status = "REVOKED";
                break;
            case "DELETE":
                users.remove(key(appId, email));
                Iterator<String[]> it = tokens.values().iterator();
                while (it.hasNext()) {
                    String[] t = it.next();
                    if (t[0].equals(appId) && email.equals(t[1])) {
                        it.remove();
                    }
                }
                break;
            default:
                throw new Refusal(400, "Acción desconocida");
        }
        return object("ok", true);
    }

    // ---- JSON helpers ----

    private String newToken(String appId, String email) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[] {appId, email});
        return token;
    }

    private static JSONObject userSession(String token, User u) {
        boolean access = !u.revoked && ("VIP".equals(u.status) || "OWNER".equals(u.status)
                || u.trialEndsAt > System.currentTimeMillis());
        return session(token, u.email, access, false, u.status, u.trialEndsAt);
    }

    private static JSONObject ownerSession(String token, String appId) {
        return session(token, "owner@" + appId, true, true, "OWNER", 0);
    }

    private static JSONObject session(String token, String email, boolean hasAccess, boolean isOwner,
            String status, long trialEndsAt) {
        try {
            return new JSONObject()
                    .put("token", token)
                    .put("email", email)
                    .put("hasAccess", hasAccess)
                    .put("isOwner", isOwner)
                    .put("subscriptionStatus", status)
                    .put("trialEndsAt", trialEndsAt)
                    .put("discordUrl", DISCORD_URL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject userRow(String email, String status, long trialEndsAt, long createdAt) {
        try {
            return new JSONObject()
                    .put("email", email)
                    .put("status", status)
                    .put("trial_ends_at", trialEndsAt)
                    .put("created_at", createdAt);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject object(String name, Object value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
