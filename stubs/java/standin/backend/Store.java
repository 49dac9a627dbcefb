// Stand-in for the app's backend (RenraRiaRestService): the server's stored data. The state lives in
// <dataDir>/data.json (users, enrolments, answers, devices, uploaded files; studies from the seed) and
// is written after every change, so separate runs see it; sensor/log uploads append to <dataDir>/uploads/<kind>.jsonl.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

public class Store {
    static final Gson GSON = new GsonBuilder().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    final File dataDir;
    /** Files the seed ships beside it (its "files" folder), served as GET files/{name}. */
    final File seedFiles;
    private final File dataFile;
    final JsonObject state;

    /**
     * Loads dataDir/data.json (or starts empty). The seed file, when present, defines the studies,
     * charts and server settings on every start; its users are added when their email is not yet known.
     */
    Store(File dataDir, File seedFile) throws IOException {
        this.dataDir = dataDir;
        seedFiles = seedFile == null ? null : new File(seedFile.getAbsoluteFile().getParentFile(), "files");
        dataDir.mkdirs();
        dataFile = new File(dataDir, "data.json");
        state = dataFile.exists() ? read(dataFile) : new JsonObject();
        for (String list : new String[]{"studies", "users", "answers", "devices", "files", "chatTokens", "resetRequests", "logouts"}) {
            if (!state.has(list)) state.add(list, new JsonArray());
        }
        for (String map : new String[]{"server", "charts", "uploads"}) {
            if (!state.has(map)) state.add(map, new JsonObject());
        }
        if (seedFile != null && seedFile.exists()) {
            JsonObject seed = read(seedFile);
            for (String key : new String[]{"server", "studies", "charts"}) {
                if (seed.has(key)) state.add(key, seed.get(key));
            }
            // Seed users carry a plain "password"; they are stored like registered users.
            if (seed.has("users")) {
                for (JsonElement e : seed.getAsJsonArray("users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (userByEmail(str(u, "email")) != null) continue;
                    JsonObject user = newUser(str(u, "email"), str(u, "password"), str(u, "firstName"), str(u, "lastName"));
                    if (u.has("securityPIN")) user.addProperty("securityPIN", str(u, "securityPIN"));
                    if (u.has("studies")) {
                        for (JsonElement s : u.getAsJsonArray("studies")) enrol(user, s.getAsString());
                    }
                }
            }
        }
        save();
    }

    static JsonObject read(File f) throws IOException {
        return GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), JsonObject.class);
    }

    synchronized void save() {
        try {
            File tmp = new File(dataDir, "data.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(state, w);
            }
            Files.move(tmp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + dataFile, e);
        }
    }

    JsonArray list(String name) {
        return state.getAsJsonArray(name);
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    // ---- users ----

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setPassword(JsonObject user, String password) {
        byte[] s = new byte[16];
        RANDOM.nextBytes(s);
        StringBuilder salt = new StringBuilder();
        for (byte b : s) salt.append(String.format("%02x", b));
        user.addProperty("salt", salt.toString());
        user.addProperty("passwordHash", hash(salt.toString(), password));
    }

    static boolean checkPassword(JsonObject user, String password) {
        return password != null && hash(str(user, "salt"), password).equals(str(user, "passwordHash"));
    }

    JsonObject newUser(String email, String password, String firstName, String lastName) {
        JsonObject user = new JsonObject();
        user.addProperty("_id", newId());
        user.addProperty("email", email);
        user.addProperty("firstName", firstName);
        user.addProperty("lastName", lastName);
        user.addProperty("created", System.currentTimeMillis());
        setPassword(user, password);
        user.add("tokens", new JsonArray());
        user.add("studies", new JsonArray());
        list("users").add(user);
        return user;
    }

    JsonObject userByEmail(String email) {
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (email != null && email.equalsIgnoreCase(str(u, "email"))) return u;
        }
        return null;
    }

    JsonObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            for (JsonElement t : u.getAsJsonArray("tokens")) {
                if (token.equals(t.getAsString())) return u;
            }
        }
        return null;
    }

    String newToken(JsonObject user) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        user.getAsJsonArray("tokens").add(sb.toString());
        return sb.toString();
    }

    /** Removes the token from whichever user holds it; true if one did. */
    boolean revokeToken(String token) {
        JsonObject u = userByToken(token);
        if (u == null) return false;
        JsonArray kept = new JsonArray();
        for (JsonElement t : u.getAsJsonArray("tokens")) if (!token.equals(t.getAsString())) kept.add(t);
        u.add("tokens", kept);
        return true;
    }

    // ---- studies ----

    /** The seed entry {created, requiresVerification, study} for a study id, or null. */
    JsonObject studyEntry(String id) {
        for (JsonElement e : list("studies")) {
            JsonObject entry = e.getAsJsonObject();
            if (id != null && id.equals(str(entry.getAsJsonObject("study"), "_id"))) return entry;
        }
        return null;
    }

    /** The user's enrolment record for a study, or null. */
    static JsonObject enrolment(JsonObject user, String studyId) {
        for (JsonElement e : user.getAsJsonArray("studies")) {
            JsonObject en = e.getAsJsonObject();
            if (studyId.equals(str(en, "studyId"))) return en;
        }
        return null;
    }

    JsonObject enrol(JsonObject user, String studyId) {
        JsonObject en = enrolment(user, studyId);
        if (en != null) return en;
        JsonObject entry = studyEntry(studyId);
        en = new JsonObject();
        en.addProperty("studyId", studyId);
        en.addProperty("joined", System.currentTimeMillis());
        en.addProperty("verified", entry == null || !entry.has("requiresVerification")
                || !entry.get("requiresVerification").getAsBoolean());
        en.addProperty("verificationEmailsSent", 0);
        user.getAsJsonArray("studies").add(en);
        return en;
    }

    // ---- uploads ----

    /** Appends each row (with user and device) to uploads/<kind>.jsonl; returns the kind's total row count. */
    synchronized long appendRows(String kind, JsonArray rows, String userId, String deviceId) throws IOException {
        File dir = new File(dataDir, "uploads");
        dir.mkdirs();
        StringBuilder sb = new StringBuilder();
        long received = System.currentTimeMillis();
        for (JsonElement row : rows) {
            JsonObject line = new JsonObject();
            line.addProperty("userId", userId);
            line.addProperty("deviceId", deviceId);
            line.addProperty("received", received);
            line.add("row", row);
            sb.append(GSON.toJson(line)).append('\n');
        }
        Files.write(new File(dir, kind + ".jsonl").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        JsonObject counts = state.getAsJsonObject("uploads");
        long total = (counts.has(kind) ? counts.get(kind).getAsLong() : 0) + rows.size();
        counts.addProperty(kind, total);
        save();
        return total;
    }
}
