package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's whole state, in memory. Seeded from seed.json, where "{day}", "{day+N}" and "{day-N}"
 * in any string stand for the server's start day shifted by N days (yyyy-MM-dd).
 * "fleet_defaults" / "task_defaults" are merged under each agent's fleet_info / each task.
 * Tasks are kept as the JSON the app reads (model.Task); keys starting with "_" are server-side only:
 * _offered_to (fleet ids an unassigned task is offered to), _offer_seconds, _accept_button, _declined_by.
 */
public final class Store {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter UTC_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final Pattern DAY = Pattern.compile("\\{day(?:([+-])(\\d+))?}");

    static final class Fleet {
        String id, email, password;
        JsonObject info;
    }

    final LocalDate startDay;
    final Map<String, Fleet> fleets = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<Long, JsonObject> tasks = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final List<JsonObject> passwordResets = new ArrayList<>();
    /** fleet id -> uploaded location points */
    final Map<String, List<JsonObject>> paths = new LinkedHashMap<>();
    final JsonObject templates;
    final JsonObject earningsRule;
    final JsonArray transactions;
    final JsonObject availability;
    final JsonObject appRelease;
    final JsonArray languages;
    final JsonObject fleetDefaults, signupTemplate, taskDefaults;
    final JsonArray teams;
    final Map<String, String> signupOtps = new LinkedHashMap<>();
    final List<JsonObject> backgroundChecks = new ArrayList<>();
    final JsonObject checkrDocuments;
    final List<JsonObject> rightRequests = new ArrayList<>();
    /** The whole seed (days resolved), for routes that read their own top-level keys. */
    final JsonObject seed;
    final JsonArray places;
    long nextJobId = 1;
    long nextId = 1;

    static final class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    public static Store fromClasspath() throws IOException {
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        if (in == null) throw new IOException("classpath resource /seed.json not found");
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Store(JsonParser.parseReader(r).getAsJsonObject(), LocalDate.now());
        }
    }

    public static Store fromFile(Path seed) throws IOException {
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            return new Store(JsonParser.parseReader(r).getAsJsonObject(), LocalDate.now());
        }
    }

    public Store(JsonObject seed, LocalDate startDay) {
        this.startDay = startDay;
        seed = resolveDays(seed).getAsJsonObject();
        this.seed = seed;
        JsonObject fleetDefaults = seed.has("fleet_defaults") ? seed.getAsJsonObject("fleet_defaults") : new JsonObject();
        for (JsonElement e : seed.getAsJsonArray("agents")) {
            JsonObject a = e.getAsJsonObject();
            Fleet f = new Fleet();
            f.email = a.get("email").getAsString();
            f.password = a.get("password").getAsString();
            f.info = merge(fleetDefaults.deepCopy(), a.getAsJsonObject("fleet_info"));
            f.id = f.info.get("fleet_id").getAsString();
            fleets.put(f.id, f);
        }
        JsonObject defaults = seed.has("task_defaults") ? seed.getAsJsonObject("task_defaults") : new JsonObject();
        JsonArray seedTasks = seed.getAsJsonArray("tasks").deepCopy();
        if (seed.has("freelance_tasks")) seedTasks.addAll(seed.getAsJsonArray("freelance_tasks"));
        for (JsonElement e : seedTasks) {
            JsonObject t = merge(defaults.deepCopy(), e.getAsJsonObject());
            if (!t.has("task_history")) t.add("task_history", new JsonArray());
            if (t.has("_offered_to") && !t.has("_offered_at")) t.addProperty("_offered_at", System.currentTimeMillis());
            long id = t.get("job_id").getAsLong();
            tasks.put(id, t);
            nextJobId = Math.max(nextJobId, id + 1);
            for (JsonElement h : t.getAsJsonArray("task_history")) {
                nextId = Math.max(nextId, h.getAsJsonObject().get("id").getAsLong() + 1);
            }
        }
        templates = seed.has("templates") ? seed.getAsJsonObject("templates") : new JsonObject();
        earningsRule = seed.has("earnings_rule") ? seed.getAsJsonObject("earnings_rule") : new JsonObject();
        transactions = seed.has("transactions") ? seed.getAsJsonArray("transactions") : new JsonArray();
        availability = seed.has("availability") ? seed.getAsJsonObject("availability") : new JsonObject();
        appRelease = seed.has("app_release") ? seed.getAsJsonObject("app_release") : new JsonObject();
        languages = seed.has("languages") ? seed.getAsJsonArray("languages") : new JsonArray();
        this.fleetDefaults = fleetDefaults;
        taskDefaults = defaults;
        signupTemplate = seed.has("signup_template") ? seed.getAsJsonObject("signup_template") : new JsonObject();
        teams = seed.has("teams") ? seed.getAsJsonArray("teams") : new JsonArray();
        checkrDocuments = seed.has("checkr_documents") ? seed.getAsJsonObject("checkr_documents") : new JsonObject();
        places = seed.has("places") ? seed.getAsJsonArray("places") : new JsonArray();
        for (JsonElement t : transactions) nextId = Math.max(nextId, t.getAsJsonObject().get("id").getAsLong() + 1);
    }

    /** Copies over's keys into base; nested objects are merged, anything else replaced. */
    private static JsonObject merge(JsonObject base, JsonObject over) {
        for (Map.Entry<String, JsonElement> kv : over.entrySet()) {
            JsonElement old = base.get(kv.getKey());
            if (old != null && old.isJsonObject() && kv.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), kv.getValue().getAsJsonObject());
            } else {
                base.add(kv.getKey(), kv.getValue().deepCopy());
            }
        }
        return base;
    }

    private JsonElement resolveDays(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
                out.add(resolveDays(kv.getKey()), resolveDays(kv.getValue()));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(resolveDays(x));
            return out;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new JsonPrimitive(resolveDays(e.getAsString()));
        return e;
    }

    private String resolveDays(String s) {
        Matcher m = DAY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long shift = m.group(1) == null ? 0 : Long.parseLong(m.group(2)) * (m.group(1).equals("-") ? -1 : 1);
            m.appendReplacement(out, startDay.plusDays(shift).format(DATE));
        }
        m.appendTail(out);
        return out.toString();
    }

    // ---- sessions ----

    String issueToken(Fleet fleet) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, fleet.id);
        return token;
    }

    /** The fleet owning the request's access_token (or fleet_access_token); status 101 otherwise. */
    Fleet auth(Req req) {
        String token = req.get("access_token");
        if (token == null || token.isEmpty()) token = req.get("fleet_access_token");
        String fleetId = token == null ? null : tokens.get(token);
        if (fleetId == null) throw new ApiError(101, "Your session has expired. Please log in again.");
        return fleets.get(fleetId);
    }

    Fleet fleetByLogin(String login) {
        for (Fleet f : fleets.values()) {
            if (f.email.equalsIgnoreCase(login)) return f;
        }
        return null;
    }

    // ---- tasks ----

    JsonObject task(Req req) {
        String raw = req.require("job_id");
        JsonObject t;
        try {
            t = tasks.get((long) Double.parseDouble(raw));
        } catch (NumberFormatException e) {
            t = null;
        }
        if (t == null) throw new ApiError(201, "Task " + raw + " not found");
        return t;
    }

    /** The fleet's stored fleet_info (tests read the server's state through this). */
    public JsonObject fleetInfo(String fleetId) {
        return fleets.get(fleetId).info;
    }

    /** How many tasks the server holds. */
    public int taskCount() {
        return tasks.size();
    }

    /** The stored task (tests read the server's state through this). */
    public JsonObject taskById(long id) {
        return tasks.get(id);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        try {
            return (int) Double.parseDouble(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Local date-time (yyyy-MM-dd HH:mm:ss) that places the task on the calendar. */
    static String taskDateTime(JsonObject t) {
        return num(t, "job_type") == 1 ? str(t, "job_delivery_datetime") : str(t, "job_pickup_datetime");
    }

    static String taskDate(JsonObject t) {
        String dt = taskDateTime(t);
        return dt.length() >= 10 ? dt.substring(0, 10) : dt;
    }

    static boolean isDeleted(JsonObject t) {
        return num(t, "job_status") == 10;
    }

    static boolean isCompleted(JsonObject t) {
        int s = num(t, "job_status");
        return s == 2 || s == 3 || s == 8 || s == 9;
    }

    boolean isAssignedTo(JsonObject t, Fleet f) {
        return f.id.equals(str(t, "fleet_id")) && num(t, "job_status") != 6;
    }

    boolean isOfferedTo(JsonObject t, Fleet f) {
        if (num(t, "job_status") != 6 || !t.has("_offered_to")) return false;
        if (t.has("_declined_by") && t.getAsJsonArray("_declined_by").contains(new JsonPrimitive(f.id))) return false;
        return t.getAsJsonArray("_offered_to").contains(new JsonPrimitive(f.id)) && offerSecondsLeft(t) > 0;
    }

    long offerSecondsLeft(JsonObject t) {
        long offeredAt = t.has("_offered_at") ? t.get("_offered_at").getAsLong() : System.currentTimeMillis();
        long elapsed = (System.currentTimeMillis() - offeredAt) / 1000;
        long window = t.has("_offer_seconds") ? t.get("_offer_seconds").getAsLong() : 3600;
        return Math.max(0, window - elapsed);
    }

    /** Tasks sharing the task's pickup_delivery_relationship (the task alone when it has none), by time. */
    List<JsonObject> group(JsonObject t) {
        List<JsonObject> out = new ArrayList<>();
        String rel = str(t, "pickup_delivery_relationship");
        if (rel.isEmpty()) {
            out.add(t);
            return out;
        }
        for (JsonObject o : tasks.values()) {
            if (rel.equals(str(o, "pickup_delivery_relationship")) && !isDeleted(o)) out.add(o);
        }
        out.sort((a, b) -> taskDateTime(a).compareTo(taskDateTime(b)));
        return out;
    }

    /** The task as the app reads it: internal keys removed, related-task fields computed. */
    JsonObject view(JsonObject t) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> kv : t.entrySet()) {
            if (!kv.getKey().startsWith("_")) v.add(kv.getKey(), kv.getValue().deepCopy());
        }
        List<JsonObject> group = group(t);
        int type = num(t, "job_type");
        v.addProperty("related_job_count", group.size());
        int relatedType = 0;
        if (group.size() > 2) relatedType = 3;
        else if (group.size() == 2) relatedType = type == 0 ? 2 : type == 1 ? 1 : 3;
        v.addProperty("related_job_type", relatedType);
        for (JsonObject o : group) {
            if (o == t) continue;
            if (num(o, "job_type") == 0) v.addProperty("pickup_job_id", o.get("job_id").getAsLong());
            if (num(o, "job_type") == 1) v.addProperty("delivery_job_id", o.get("job_id").getAsLong());
        }
        return v;
    }

    JsonObject addHistory(JsonObject t, Fleet f, String type, String description, Req req) {
        JsonObject h = new JsonObject();
        h.addProperty("id", String.valueOf(nextId++));
        h.addProperty("job_id", str(t, "job_id"));
        h.addProperty("fleet_id", f == null ? "" : f.id);
        h.addProperty("type", type);
        h.addProperty("latitude", req.get("lat", req.get("latitude", "")));
        h.addProperty("longitude", req.get("lng", req.get("longitude", "")));
        h.addProperty("description", description);
        h.addProperty("creation_datetime", nowUtcIso());
        t.getAsJsonArray("task_history").add(h);
        return h;
    }

    // ---- time ----

    static String nowLocal() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    static String nowUtcIso() {
        return LocalDateTime.ofInstant(Instant.now(), ZoneOffset.UTC).format(UTC_ISO);
    }

    /** A task by job id (for the host's checks), or null. */
    public JsonObject task(long jobId) {
        return tasks.get(jobId);
    }

    /** The location points uploaded by a fleet (for the host's checks). */
    public List<JsonObject> path(String fleetId) {
        return paths.getOrDefault(fleetId, new ArrayList<>());
    }

    /** Whether the fleet is on duty (for the host's checks). */
    public boolean fleetAvailable(String fleetId) {
        return "1".equals(str(fleets.get(fleetId).info, "is_available"));
    }

    /** Ends the fleet's sessions, as when it is signed in elsewhere (for the host). */
    public void expireSessions(String fleetId) {
        tokens.values().removeIf(fleetId::equals);
    }

    /** Sets a fleet setting sent with the login (e.g. app_caching), as the admin would. */
    public void setFleetSetting(String fleetId, String key, int value) {
        fleets.get(fleetId).info.addProperty(key, value);
    }
}
