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
        } catch (RuntimeException | IOException e) {
            status = 500;
            result = message(e.toString());
        }
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (result instanceof Raw) {
            out = ((Raw) result).bytes;
            type = ((Raw) result).type;
        } else {
            // seed URLs name this server as "{backend}/"
            out = result == null ? new byte[0] : Store.GSON.toJson(result).replace("{backend}/", baseUrl()).getBytes(StandardCharsets.UTF_8);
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
        route("GET", "studies/available", this::availableStudies);
        route("GET", "mobile/studies/available/([^/]+)", this::availableStudy);
        route("GET", "studies", this::myStudies);
        route("POST", "studies/chartdata", this::chartData);
        route("POST", "studies/picture", r -> upload(r, "picture"));
        route("PUT", "studies/enroll/([^/]+)", this::enroll);
        route("PUT", "studies/unenroll/([^/]+)", this::unenroll);
        route("POST", "studies/verification/([^/]+)", this::verification);
        route("GET", "studies/([^/]+)", this::study);
        route("POST", "studies/([^/]+)", this::answer);
        route("GET", "participantaction/responses", this::pastResponses);
        route("POST", "users/change", this::changePassword);
        route("POST", "users/reset", this::resetPassword);
        route("POST", "users/delete", this::deleteAccount);
        route("POST", "mobile/createpin", r -> pin(r, "create"));
        route("POST", "mobile/changepin", r -> pin(r, "change"));
        route("POST", "mobile/resetpin", r -> pin(r, "reset"));
        route("POST", "inbox/access", this::chatToken);
        route("POST", "upload/av", r -> upload(r, "av"));
        route("GET", "files/([^/]+)", this::file);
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

    // ---- studies

    /** The AvailableStudy view of a seed entry. */
    private static JsonObject available(JsonObject entry) {
        JsonObject study = entry.getAsJsonObject("study");
        JsonObject o = new JsonObject();
        o.add("_id", study.get("_id"));
        o.addProperty("created", entry.has("created") ? entry.get("created").getAsLong() : 0);
        for (String key : new String[]{"updated", "researcher", "information", "consentForm", "settings"}) {
            if (study.has(key)) o.add(key, study.get(key));
        }
        return o;
    }

    /** GET studies/available [token]: the studies the user has not joined, as AvailableStudy. */
    private Object availableStudies(Req r) {
        JsonObject user = r.user();
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("studies")) {
            JsonObject entry = e.getAsJsonObject();
            if (Store.enrolment(user, str(entry.getAsJsonObject("study"), "_id")) == null) out.add(available(entry));
        }
        return out;
    }

    /** GET mobile/studies/available/{id} [token]: one study as AvailableStudy; 404 if unknown. */
    private Object availableStudy(Req r) {
        r.user();
        return available(entryOr404(r.path(1)));
    }

    private JsonObject entryOr404(String id) {
        JsonObject entry = store.studyEntry(id);
        if (entry == null) throw new HttpError(404, "no study " + id);
        return entry;
    }

    /** The full Study for an enrolled user, with its per-user verified flag. */
    private static JsonObject fullStudy(JsonObject entry, JsonObject enrolment) {
        JsonObject study = entry.getAsJsonObject("study").deepCopy();
        study.addProperty("verified", enrolment.get("verified").getAsBoolean());
        return study;
    }

    /** Sets latest_known (and must_update when the `version` header is below the seed's minVersion). */
    private void versionHeaders(Req r) {
        JsonObject server = store.state.getAsJsonObject("server");
        String latest = str(server, "latestVersion");
        if (latest != null) r.ex.getResponseHeaders().set("latest_known", latest);
        String min = str(server, "minVersion");
        String version = r.header("version");
        if (min != null && version != null && compareVersions(version, min) < 0) {
            r.ex.getResponseHeaders().set("must_update", min);
        }
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseIntOr0(x[i]) : 0, q = i < y.length ? parseIntOr0(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parseIntOr0(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** GET studies [deviceid, token, os, version, timezoneminutes]: the user's studies (full Study), with version headers. */
    private Object myStudies(Req r) {
        JsonObject user = r.user();
        user.addProperty("lastDeviceId", r.header("deviceid"));
        user.addProperty("timezoneMinutes", r.header("timezoneminutes"));
        JsonArray out = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("studies")) {
            JsonObject en = e.getAsJsonObject();
            JsonObject entry = store.studyEntry(str(en, "studyId"));
            if (entry != null) out.add(fullStudy(entry, en));
        }
        versionHeaders(r);
        store.save();
        return out;
    }

    /** The user's enrolment in the path's study: 404 unknown study, 403 not enrolled. */
    private JsonObject enrolmentOr403(JsonObject user, String id) {
        entryOr404(id);
        JsonObject en = Store.enrolment(user, id);
        if (en == null) throw new HttpError(403, "not enrolled in study " + id);
        return en;
    }

    /** GET studies/{id} [token, os, version, timezoneminutes]: the full Study; 404 unknown, 403 not enrolled. */
    private Object study(Req r) {
        JsonObject user = r.user();
        String id = r.path(1);
        JsonObject en = enrolmentOr403(user, id);
        versionHeaders(r);
        return fullStudy(store.studyEntry(id), en);
    }

    /** PUT studies/enroll/{id} [token, deviceid, timezoneminutes] EnrollStudy: 400 unless confirm, 403 if the study requires a PIN the user lacks. */
    private Object enroll(Req r) {
        JsonObject user = r.user();
        JsonObject entry = entryOr404(r.path(1));
        JsonObject body = r.object();
        if (!body.has("confirm") || !body.get("confirm").getAsBoolean()) throw new HttpError(400, "enrolment must be confirmed");
        JsonObject settings = entry.getAsJsonObject("study").getAsJsonObject("settings");
        boolean requirePIN = settings != null && settings.has("requirePIN") && settings.get("requirePIN").getAsBoolean();
        if (requirePIN && isBlank(str(user, "securityPIN"))) throw new HttpError(403, "this study requires a PIN");
        JsonObject en = store.enrol(user, r.path(1));
        en.addProperty("deviceId", r.header("deviceid"));
        en.addProperty("timezoneMinutes", r.header("timezoneminutes"));
        store.save();
        return null;
    }

    /** PUT studies/unenroll/{id}: leaves the study; replies the ids of the studies still joined. */
    private Object unenroll(Req r) {
        JsonObject user = r.user();
        String id = r.path(1);
        enrolmentOr403(user, id);
        JsonArray kept = new JsonArray();
        JsonArray ids = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("studies")) {
            if (!id.equals(str(e.getAsJsonObject(), "studyId"))) {
                kept.add(e);
                ids.add(str(e.getAsJsonObject(), "studyId"));
            }
        }
        user.add("studies", kept);
        store.save();
        return ids;
    }

    /** POST studies/verification/{id}: records another verification email for an enrolled, unverified user; 409 if verified. */
    private Object verification(Req r) {
        JsonObject en = enrolmentOr403(r.user(), r.path(1));
        if (en.get("verified").getAsBoolean()) throw new HttpError(409, "already verified");
        en.addProperty("verificationEmailsSent", en.get("verificationEmailsSent").getAsInt() + 1);
        store.save();
        return null;
    }

    /** True if the study has a survey (block or time-use survey) with this id. */
    private static boolean hasSurvey(JsonObject study, String surveyId) {
        for (String key : new String[]{"blocks", "timeUseSurveys"}) {
            if (!study.has(key) || !study.get(key).isJsonArray()) continue;
            for (JsonElement s : study.getAsJsonArray(key)) {
                if (surveyId != null && surveyId.equals(str(s.getAsJsonObject(), "_id"))) return true;
            }
        }
        return false;
    }

    /** POST studies/{id} [token] SurveyAnswer: stores it; 400 if its survey is not in the study. */
    private Object answer(Req r) {
        JsonObject user = r.user();
        String id = r.path(1);
        enrolmentOr403(user, id);
        JsonObject answer = r.object();
        if (!hasSurvey(store.studyEntry(id).getAsJsonObject("study"), str(answer, "surveyId"))) {
            throw new HttpError(400, "unknown survey " + str(answer, "surveyId") + " for study " + id);
        }
        JsonObject row = new JsonObject();
        row.addProperty("userId", str(user, "_id"));
        row.addProperty("studyId", id);
        row.addProperty("received", System.currentTimeMillis());
        row.add("answer", answer);
        store.list("answers").add(row);
        store.save();
        return null;
    }

    /** The question ids that the study's PARTICIPANT_ACTION triggers refer to ("refType": "question"). */
    private static void referencedQuestions(JsonElement e, boolean inParticipantAction, Set<String> out) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) referencedQuestions(c, inParticipantAction, out);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            boolean pa = inParticipantAction || "PARTICIPANT_ACTION".equals(str(o, "type"));
            if (pa && "question".equals(str(o, "refType")) && str(o, "refId") != null) out.add(str(o, "refId"));
            for (Map.Entry<String, JsonElement> c : o.entrySet()) referencedQuestions(c.getValue(), pa, out);
        }
    }

    /**
     * GET participantaction/responses: one PastResponse per stored answer of the user, shaped as the
     * app makes them (ResponseSubmitter): trigger id split at "&&" into id/index/instance, the survey
     * answer's created time, and the answer to a question a participant-action trigger refers to.
     */
    private Object pastResponses(Req r) {
        JsonObject user = r.user();
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("answers")) {
            JsonObject row = e.getAsJsonObject();
            if (!str(user, "_id").equals(str(row, "userId"))) continue;
            JsonObject a = row.getAsJsonObject("answer");
            JsonObject pr = new JsonObject();
            pr.addProperty("timestamp", row.get("received").getAsLong());
            pr.addProperty("studyId", str(row, "studyId"));
            pr.addProperty("surveyId", str(a, "surveyId"));
            if (a.has("timeZoneMinutes")) pr.add("timeZoneMinutes", a.get("timeZoneMinutes"));
            if (a.has("timestamp") && a.get("timestamp").isJsonObject()) pr.add("surveyAnswerTimestamp", a.getAsJsonObject("timestamp").get("created"));
            JsonObject trigger = a.has("trigger") && a.get("trigger").isJsonObject() ? a.getAsJsonObject("trigger") : null;
            if (trigger != null) {
                if (trigger.has("timestamp")) pr.add("fireTimestamp", trigger.get("timestamp"));
                if (str(trigger, "geofenceId") != null) pr.addProperty("geofenceId", str(trigger, "geofenceId"));
                String tid = str(trigger, "id");
                if (tid != null && tid.contains("&&")) {
                    String[] parts = tid.split("&&");
                    pr.addProperty("triggerId", parts[0]);
                    String[] idx = parts.length > 1 ? parts[1].split("-") : new String[0];
                    if (idx.length > 0) pr.addProperty("triggerIndex", parseIntOr0(idx[0]));
                    if (idx.length > 1) pr.addProperty("triggerInstanceIndex", parseIntOr0(idx[1]));
                } else if (tid != null) {
                    pr.addProperty("triggerId", tid);
                }
            }
            JsonObject entry = store.studyEntry(str(row, "studyId"));
            Set<String> referenced = new HashSet<>();
            if (entry != null) referencedQuestions(entry.getAsJsonObject("study"), false, referenced);
            if (a.has("questions") && a.get("questions").isJsonArray()) {
                for (JsonElement q : a.getAsJsonArray("questions")) {
                    JsonObject qa = q.getAsJsonObject();
                    if (!referenced.contains(str(qa, "id"))) continue;
                    pr.addProperty("questionId", str(qa, "id"));
                    for (String key : new String[]{"stringResponse", "numberResponse", "numberGroupResponse", "skipped", "timeSkipped", "conditionSkipped"}) {
                        if (qa.has(key)) pr.add(key, qa.get(key));
                    }
                    if (qa.has("timestamp") && qa.get("timestamp").isJsonObject()) pr.add("questionAnswerTimestamp", qa.getAsJsonObject("timestamp").get("updated"));
                    // The app's actions unbox these flags, so an unset one is sent as false.
                    for (String key : new String[]{"skipped", "timeSkipped", "conditionSkipped"}) {
                        if (!pr.has(key) || pr.get(key).isJsonNull()) pr.addProperty(key, false);
                    }
                }
            }
            out.add(pr);
        }
        return out;
    }

    /**
     * POST studies/chartdata [token] ChartVariableRequest → ChartResponse: the user's stored answers to
     * the (non-CHART) questions carrying that variableId in their studies. LINE/BAR/SCATTER plot
     * x = answer time, y = number; PIE counts each answer value. Chart type, label, goal and settings
     * come from the seed's "charts" entry for the variable (LINE over time by default).
     */
    private Object chartData(Req r) {
        JsonObject user = r.user();
        String variableId = str(r.object(), "variableId");
        if (isBlank(variableId)) throw new HttpError(400, "variableId is required");
        Set<String> questionIds = new HashSet<>();
        for (JsonElement e : user.getAsJsonArray("studies")) {
            JsonObject entry = store.studyEntry(str(e.getAsJsonObject(), "studyId"));
            if (entry == null || !entry.getAsJsonObject("study").has("blocks")) continue;
            for (JsonElement s : entry.getAsJsonObject("study").getAsJsonArray("blocks")) {
                JsonObject survey = s.getAsJsonObject();
                if (!survey.has("questions")) continue;
                for (JsonElement q : survey.getAsJsonArray("questions")) {
                    JsonObject question = q.getAsJsonObject();
                    if (variableId.equals(str(question, "variableId")) && !"CHART".equals(str(question, "type"))) {
                        questionIds.add(str(question, "_id"));
                    }
                }
            }
        }
        if (questionIds.isEmpty()) throw new HttpError(404, "no question with variable " + variableId);
        JsonObject charts = store.state.getAsJsonObject("charts");
        JsonObject chart = charts.has(variableId) ? charts.getAsJsonObject(variableId).deepCopy() : new JsonObject();
        if (!chart.has("chartType")) chart.addProperty("chartType", "LINE");
        if (!chart.has("settings")) {
            JsonObject settings = new JsonObject();
            settings.addProperty("xAxisIsTime", true);
            chart.add("settings", settings);
        }
        boolean pie = "PIE".equals(str(chart, "chartType"));
        JsonArray metrics = new JsonArray();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonElement e : store.list("answers")) {
            JsonObject row = e.getAsJsonObject();
            if (!str(user, "_id").equals(str(row, "userId"))) continue;
            JsonObject a = row.getAsJsonObject("answer");
            if (!a.has("questions") || !a.get("questions").isJsonArray()) continue;
            for (JsonElement q : a.getAsJsonArray("questions")) {
                JsonObject qa = q.getAsJsonObject();
                if (!questionIds.contains(str(qa, "id")) || (qa.has("skipped") && qa.get("skipped").getAsBoolean())) continue;
                if (pie) {
                    String value = str(qa, "stringResponse") != null ? str(qa, "stringResponse")
                            : str(qa, "choiceResponse") != null ? str(qa, "choiceResponse") : str(qa, "numberResponse");
                    if (value != null) counts.merge(value, 1, Integer::sum);
                } else if (qa.has("numberResponse") && !qa.get("numberResponse").isJsonNull()) {
                    long time = qa.has("timestamp") && qa.get("timestamp").isJsonObject()
                            ? qa.getAsJsonObject("timestamp").get("created").getAsLong() : row.get("received").getAsLong();
                    JsonObject m = new JsonObject();
                    m.addProperty("x", (float) time);
                    m.addProperty("y", qa.get("numberResponse").getAsFloat());
                    metrics.add(m);
                }
            }
        }
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            JsonObject m = new JsonObject();
            m.addProperty("label", c.getKey());
            m.addProperty("value", c.getValue());
            metrics.add(m);
        }
        chart.add("metrics", metrics);
        return chart;
    }

    // ---- account

    /** POST users/change [token] ChangePassword: 403 if oldPassword is wrong, 400 if newPassword is empty. */
    private Object changePassword(Req r) {
        JsonObject user = r.user();
        JsonObject body = r.object();
        if (!Store.checkPassword(user, str(body, "oldPassword"))) throw new HttpError(403, "current password is wrong");
        if (isBlank(str(body, "newPassword"))) throw new HttpError(400, "newPassword is required");
        Store.setPassword(user, str(body, "newPassword"));
        store.save();
        return null;
    }

    /** POST users/reset ResetPassword → JSON string "sent"; 400 malformed email, 404 unknown email. */
    private Object resetPassword(Req r) {
        String email = str(r.object(), "email");
        if (isBlank(email) || !EMAIL.matcher(email.trim()).matches()) throw new HttpError(400, "invalid email");
        JsonObject user = store.userByEmail(email.trim());
        if (user == null) throw new HttpError(404, "user not found");
        JsonObject req = new JsonObject();
        req.addProperty("userId", str(user, "_id"));
        req.addProperty("email", str(user, "email"));
        req.addProperty("at", System.currentTimeMillis());
        store.list("resetRequests").add(req);
        store.save();
        return new JsonPrimitive("sent");
    }

    /** POST users/delete [token] DeleteAccount: 403 if the password is wrong; removes the user and their answers. */
    private Object deleteAccount(Req r) {
        JsonObject user = r.user();
        if (!Store.checkPassword(user, str(r.object(), "password"))) throw new HttpError(403, "password is wrong");
        String id = str(user, "_id");
        store.list("users").remove(user);
        JsonArray answers = new JsonArray();
        for (JsonElement e : store.list("answers")) if (!id.equals(str(e.getAsJsonObject(), "userId"))) answers.add(e);
        store.state.add("answers", answers);
        store.save();
        return null;
    }

    private static JsonObject pinResponse(String existingPIN, String message) {
        JsonObject o = message(message);
        if (existingPIN != null) o.addProperty("existingPIN", existingPIN);
        return o;
    }

    /**
     * POST mobile/createpin|resetpin [token] CreatePin {PIN, password}, changepin ChangePin {oldPIN, newPIN}
     * → CreatePinResponse. Wrong password 404; createpin with a PIN already set 409 (existingPIN);
     * changepin with no PIN 404, with a wrong oldPIN 409 (existingPIN); a PIN not of 4-6 digits 400.
     */
    private Object pin(Req r, String kind) {
        JsonObject user = r.user();
        JsonObject body = r.object();
        String current = str(user, "securityPIN");
        String newPin;
        if (kind.equals("change")) {
            if (isBlank(current)) throw new HttpError(404, pinResponse(null, "no PIN is set"));
            if (!current.equals(str(body, "oldPIN"))) throw new HttpError(409, pinResponse(current, "the current PIN does not match"));
            newPin = str(body, "newPIN");
        } else {
            if (!Store.checkPassword(user, str(body, "password"))) throw new HttpError(404, pinResponse(null, "password is wrong"));
            if (kind.equals("create") && !isBlank(current)) throw new HttpError(409, pinResponse(current, "a PIN is already set"));
            newPin = str(body, "PIN");
        }
        if (newPin == null || !PIN.matcher(newPin).matches()) throw new HttpError(400, pinResponse(null, "a PIN has 4 to 6 digits"));
        user.addProperty("securityPIN", newPin);
        store.save();
        return pinResponse(newPin, "PIN " + (kind.equals("create") ? "created" : kind.equals("change") ? "changed" : "reset"));
    }

    /**
     * POST inbox/access [token] → MWChatClient.TokenResponse {accessToken}, a chat token kept for the chat stand-in:
     * JWT-shaped, base64url(header).base64url({"grants":{"identity":email}}).id (the id stands where a signature would).
     */
    private Object chatToken(Req r) {
        JsonObject user = r.user();
        JsonObject grants = new JsonObject();
        grants.add("grants", new JsonObject());
        grants.getAsJsonObject("grants").addProperty("identity", str(user, "email"));
        java.util.Base64.Encoder b64 = java.util.Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(grants.toString().getBytes(StandardCharsets.UTF_8)) + "." + Store.newId();
        JsonObject t = new JsonObject();
        t.addProperty("accessToken", token);
        t.addProperty("identity", str(user, "email"));
        t.addProperty("userId", str(user, "_id"));
        t.addProperty("issued", System.currentTimeMillis());
        store.list("chatTokens").add(t);
        store.save();
        JsonObject out = new JsonObject();
        out.addProperty("accessToken", token);
        return out;
    }

    // ---- files

    /**
     * POST studies/picture and upload/av (multipart "file" part + "name" part, no token): stores the
     * file under <dataDir>/files and replies FileUploadResponse {url} pointing at GET files/<stored name>.
     */
    private Object upload(Req r, String endpoint) throws IOException {
        String contentType = r.header("Content-Type");
        Matcher bm = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (bm == null || !contentType.startsWith("multipart/") || !bm.find()) throw new HttpError(400, "multipart body required");
        byte[] boundary = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] fileBytes = null;
        String fileName = null, fileType = null, name = null;
        int pos = indexOf(r.raw, boundary, 0);
        while (pos >= 0) {
            int headStart = pos + boundary.length + 2;
            int headEnd = indexOf(r.raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(r.raw, boundary, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(r.raw, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(r.raw, headEnd + 4, next - 2);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher tm = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
            String partName = nm.find() ? nm.group(1) : "";
            if (partName.equals("file")) {
                fileBytes = content;
                fileName = fm.find() ? fm.group(1) : null;
                fileType = tm.find() ? tm.group(1) : "application/octet-stream";
            } else if (partName.equals("name")) {
                name = new String(content, StandardCharsets.UTF_8);
            }
            pos = next;
        }
        if (fileBytes == null) throw new HttpError(400, "a \"file\" part is required");
        String original = !isBlank(name) ? name : !isBlank(fileName) ? fileName : "upload";
        String stored = Store.newId() + "-" + original.replaceAll("[^A-Za-z0-9._-]", "_");
        File dir = new File(store.dataDir, "files");
        dir.mkdirs();
        Files.write(new File(dir, stored).toPath(), fileBytes);
        JsonObject rec = new JsonObject();
        rec.addProperty("endpoint", endpoint);
        rec.addProperty("kind", endpoint.equals("picture") ? "picture" : fileType.startsWith("video/") ? "video" : "audio");
        rec.addProperty("name", original);
        rec.addProperty("stored", stored);
        rec.addProperty("contentType", fileType);
        rec.addProperty("size", fileBytes.length);
        rec.addProperty("at", System.currentTimeMillis());
        store.list("files").add(rec);
        store.save();
        JsonObject out = new JsonObject();
        out.addProperty("url", baseUrl() + "files/" + stored);
        return out;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** GET files/{stored name}: an uploaded file's bytes, or a file the seed ships. */
    private Object file(Req r) throws IOException {
        String stored = r.path(1);
        for (JsonElement e : store.list("files")) {
            JsonObject rec = e.getAsJsonObject();
            if (stored.equals(str(rec, "stored"))) {
                return new Raw(Files.readAllBytes(new File(new File(store.dataDir, "files"), stored).toPath()), str(rec, "contentType"));
            }
        }
        File seeded = new File(store.seedFiles, stored);
        if (store.seedFiles != null && seeded.isFile()) {
            return new Raw(Files.readAllBytes(seeded.toPath()), java.net.URLConnection.guessContentTypeFromName(stored));
        }
        throw new HttpError(404, "no file " + stored);
    }
}
