// Stand-in for the app's backend server (the real one cannot be had): serves the endpoints of
// com.renraria.android3.RenraRiaRestService over HTTP on 127.0.0.1, working on the data kept by Store
// (seeded from stubs/backend/seed.json). JSON uses the app's model field names.
// Run: java -cp <classes>:<deps> standin.backend.Backend [port=8080] [dataDir=target/backend-data] [seed=stubs/backend/seed.json]
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    /** Sensor and log upload paths; each stores its rows under its own name. */
    private static final String[] UPLOAD_KINDS = {"activity", "passivelocation", "accelerometer", "activitytypes",
            "ambient", "gravity", "gyroscope", "linearacceleration", "magnometer", "pedometer"};
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PIN = Pattern.compile("^[0-9]{4,6}$");

    private final HttpServer server;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    private Backend(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    public static Backend start(int port, File dataDir) throws IOException {
        return start(port, dataDir, new File(System.getProperty("backend.seed", "stubs/backend/seed.json")));
    }

    public static Backend start(int port, File dataDir, File seedFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        Backend backend = new Backend(server, new Store(dataDir, seedFile));
        backend.addRoutes();
        server.createContext("/", backend::dispatch);
        server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL for Retrofit, with the trailing slash, e.g. "http://127.0.0.1:8080/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "target/backend-data");
        Backend b = args.length > 2 ? start(port, dataDir, new File(args[2])) : start(port, dataDir);
        System.out.println("Backend stand-in at " + b.baseUrl() + " (data in " + dataDir.getAbsolutePath() + ")");
    }

    // ------------------------------------------------------------------ plumbing

    private interface Handler {
        Object handle(Req r) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /** An error reply: status plus a GeneralMessageResponse-shaped (or given) body. */
    static final class HttpError extends RuntimeException {
        final int status;
        final JsonObject body;

        HttpError(int status, String message) {
            this(status, message(message));
        }

        HttpError(int status, JsonObject body) {
            super(Store.str(body, "message"));
            this.status = status;
            this.body = body;
        }
    }

    /** Raw bytes reply (served files). */
    private static final class Raw {
        final byte[] bytes;
        final String type;

        Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    final class Req {
        final HttpExchange ex;
        final Matcher m;
        final byte[] raw;

        Req(HttpExchange ex, Matcher m, byte[] raw) {
            this.ex = ex;
            this.m = m;
            this.raw = raw;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String path(int group) {
            return m.group(group);
        }

        JsonElement json() {
            String s = new String(raw, StandardCharsets.UTF_8).trim();
            if (s.isEmpty()) return null;
            try {
                return Store.GSON.fromJson(s, JsonElement.class);
            } catch (JsonSyntaxException e) {
                throw new HttpError(400, "malformed JSON");
            }
        }

        JsonObject object() {
            JsonElement e = json();
            if (e == null || !e.isJsonObject()) throw new HttpError(400, "a JSON object body is required");
            return e.getAsJsonObject();
        }

        /** The user owning the `token` header; 401 when there is none. */
        JsonObject user() {
            JsonObject u = store.userByToken(header("token"));
            if (u == null) throw new HttpError(401, "invalid or missing token");
            return u;
        }
    }

    private void route(String method, String path, Handler h) {
        routes.add(new Route(method, path, h));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("/+$", "");
        byte[] raw = readAll(ex.getRequestBody());
        int status = 200;
        Object result;
        boolean pathKnown = false;
        try {
            result = null;
            Route found = null;
            Matcher m = null;
            for (Route r : routes) {
                Matcher rm = r.path.matcher(path);
                if (!rm.matches()) continue;
                pathKnown = true;
                if (r.method.equals(ex.getRequestMethod())) {
                    found = r;
                    m = rm;
                    break;
                }
            }
            if (found == null) throw new HttpError(pathKnown ? 405 : 404, "no such endpoint: " + ex.getRequestMethod() + " " + path);
            synchronized (store) {
                result = found.handler.handle(new Req(ex, m, raw));
            }
        } catch (HttpError e) {
            status = e.status;
            result = e.body;
        } catch (RuntimeException e) {
            status = 500;
            result = message(e.toString());
        }
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (result instanceof Raw) {
            out = ((Raw) result).bytes;
            type = ((Raw) result).type;
        } else {
            out = result == null ? new byte[0] : Store.GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return Store.str(o, key);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ------------------------------------------------------------------ endpoints

    private void addRoutes() {
        route("POST", "devices", this::registerDevice);
        route("POST", "mobile/login", this::login);
        route("POST", "mobile/register", this::register);
        route("PUT", "mobile/logout", this::logout);
        // The user's own data
        for (String kind : UPLOAD_KINDS) {
            route("POST", kind, r -> uploadRows(r, kind));
        }
    }

    /** CreateAndLoginResponse for a user with a fresh token. */
    private JsonObject loginResponse(JsonObject user, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("email", str(user, "email"));
        o.addProperty("firstName", str(user, "firstName"));
        o.addProperty("lastName", str(user, "lastName"));
        o.addProperty("securityPIN", str(user, "securityPIN"));
        o.addProperty("token", token);
        return o;
    }

    /** POST mobile/login: LoginUser → CreateAndLoginResponse; 404 unknown email, 401 wrong password. */
    private Object login(Req r) {
        JsonObject body = r.object();
        String email = str(body, "email");
        if (isBlank(email) || isBlank(str(body, "password"))) throw new HttpError(400, "email and password are required");
        JsonObject user = store.userByEmail(email.trim());
        if (user == null) throw new HttpError(404, "user not found");
        if (!Store.checkPassword(user, str(body, "password"))) throw new HttpError(401, "invalid credentials");
        String token = store.newToken(user);
        user.addProperty("lastLogin", System.currentTimeMillis());
        store.save();
        return loginResponse(user, token);
    }

    /** POST mobile/register [deviceid, timezoneminutes]: CreateUser → CreateAndLoginResponse; 409 if the email exists. */
    private Object register(Req r) {
        JsonObject body = r.object();
        String email = str(body, "email");
        if (isBlank(email) || !EMAIL.matcher(email.trim()).matches()) throw new HttpError(400, "a valid email is required");
        if (isBlank(str(body, "password"))) throw new HttpError(400, "a password is required");
        if (store.userByEmail(email.trim()) != null) throw new HttpError(409, "an account with this email exists");
        JsonObject user = store.newUser(email.trim(), str(body, "password"), str(body, "firstName"), str(body, "lastName"));
        user.addProperty("deviceId", r.header("deviceid"));
        user.addProperty("timezoneMinutes", r.header("timezoneminutes"));
        String token = store.newToken(user);
        store.save();
        return loginResponse(user, token);
    }

    /** PUT mobile/logout [timezoneminutes, deviceid]: revokes the token the body names (if any) and records the logout. */
    private Object logout(Req r) {
        JsonElement body = r.json();
        JsonObject entry = new JsonObject();
        entry.addProperty("deviceId", r.header("deviceid"));
        entry.addProperty("timezoneMinutes", r.header("timezoneminutes"));
        entry.addProperty("at", System.currentTimeMillis());
        if (body != null && body.isJsonObject() && str(body.getAsJsonObject(), "token") != null) {
            entry.addProperty("tokenRevoked", store.revokeToken(str(body.getAsJsonObject(), "token")));
        }
        store.list("logouts").add(entry);
        store.save();
        return null;
    }

    /**
     * POST devices [token]: DeviceMetaInfo → the stored DeviceMetaInfo with its _id. An empty token
     * registers a logged-out device; an unknown non-empty token is refused with 401.
     */
    private Object registerDevice(Req r) {
        String token = r.header("token");
        JsonObject user = null;
        if (!isBlank(token)) user = r.user();
        JsonObject info = r.object();
        if (isBlank(str(info, "os"))) throw new HttpError(400, "device info needs os");
        JsonObject stored = null;
        String id = str(info, "_id");
        for (JsonElement e : store.list("devices")) {
            JsonObject d = e.getAsJsonObject();
            boolean sameId = id != null && id.equals(str(d.getAsJsonObject("info"), "_id"));
            boolean sameRegistration = id == null && str(info, "registrationId") != null
                    && str(info, "registrationId").equals(str(d.getAsJsonObject("info"), "registrationId"));
            if (sameId || sameRegistration) stored = d;
        }
        if (stored == null) {
            stored = new JsonObject();
            store.list("devices").add(stored);
            info.addProperty("_id", id != null ? id : Store.newId());
        } else {
            info.addProperty("_id", str(stored.getAsJsonObject("info"), "_id"));
        }
        stored.add("info", info);
        if (user != null) stored.addProperty("userId", str(user, "_id"));
        stored.addProperty("updated", System.currentTimeMillis());
        store.save();
        return info;
    }

    /** POST <kind> [token, deviceid]: a JSON array of rows → GeneralMessageResponse with the stored count. */
    private Object uploadRows(Req r, String kind) throws IOException {
        JsonObject user = r.user();
        JsonElement body = r.json();
        if (body == null || !body.isJsonArray()) throw new HttpError(400, "a JSON array body is required");
        JsonArray rows = body.getAsJsonArray();
        long total = store.appendRows(kind, rows, str(user, "_id"), r.header("deviceid"));
        return message("stored " + rows.size() + " " + kind + " rows (" + total + " in all)");
    }
}
