package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;

/** Task lists, task details, templates and the job status machine. */
final class TaskRoutes {

    // Constants.TaskStatus values
    static final int ASSIGNED = 0, STARTED = 1, SUCCESSFUL = 2, FAILED = 3, ARRIVED = 4, UNASSIGNED = 6,
            ACCEPTED = 7, DECLINED = 8, CANCELLED = 9, OK = 12;

    private static final Map<Integer, Set<Integer>> NEXT = new LinkedHashMap<>();

    static {
        NEXT.put(ASSIGNED, set(ACCEPTED, OK, DECLINED, STARTED, FAILED, CANCELLED));
        NEXT.put(ACCEPTED, set(STARTED, DECLINED, FAILED, CANCELLED));
        NEXT.put(STARTED, set(ARRIVED, SUCCESSFUL, FAILED, CANCELLED));
        NEXT.put(ARRIVED, set(SUCCESSFUL, FAILED, CANCELLED));
    }

    private TaskRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/view_tasks_for_date", req -> {
            Store.Fleet f = st.auth(req);
            String date = req.require("date");
            date = date.length() > 10 ? date.substring(0, 10) : date;
            boolean history = req.getInt("show_history", 0) == 1;
            List<JsonObject> picked = new ArrayList<>();
            for (JsonObject t : st.tasks.values()) {
                if (st.isAssignedTo(t, f) && !Store.isDeleted(t) && date.equals(Store.taskDate(t))
                        && (!history || Store.isCompleted(t))) picked.add(t);
            }
            JsonObject data = new JsonObject();
            data.add("tasks", grouped(st, picked));
            data.add("routed_tasks", new JsonArray());
            data.add("polylines", new JsonArray());
            JsonArray offers = newTasks(st, f);
            data.add("new_tasks", offers);
            data.addProperty("total_new_task_count", count(offers));
            return data;
        });

        s.route("/view_task_via_id", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = visibleTask(st, req, f);
            JsonArray out = new JsonArray();
            out.add(st.view(t));
            return out;
        });

        s.route("/view_tasks", req -> {
            Store.Fleet f = st.auth(req);
            LocalDate today = LocalDate.now();
            YearMonth ym = YearMonth.of(req.getInt("year", today.getYear()), req.getInt("month", today.getMonthValue()));
            JsonArray out = new JsonArray();
            for (int d = 1; d <= ym.lengthOfMonth(); d++) {
                String date = ym.atDay(d).format(Store.DATE);
                int total = 0, completed = 0;
                for (JsonObject t : st.tasks.values()) {
                    if (!st.isAssignedTo(t, f) || Store.isDeleted(t) || !date.equals(Store.taskDate(t))) continue;
                    total++;
                    if (Store.isCompleted(t)) completed++;
                }
                JsonObject day = new JsonObject();
                day.addProperty("date", date);
                day.addProperty("total_tasks", total);
                day.addProperty("completed_tasks", completed);
                day.addProperty("incomplete_tasks", total - completed);
                out.add(day);
            }
            return out;
        });

        s.route("/get_new_tasks", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject data = new JsonObject();
            JsonArray offers = newTasks(st, f);
            data.add("new_tasks", offers);
            data.addProperty("total_new_task_count", count(offers));
            return data;
        });

        s.route("/get_templates", req -> {
            st.auth(req);
            int layout = req.getInt("layout_type", 0);
            if (layout == 3 || layout == 4) layout = 0;
            JsonElement names = st.templates.get(String.valueOf(layout));
            return names == null ? new JsonArray() : names;
        });

        s.route("/change_job_status", req -> changeStatus(st, req, false));
        s.route("/fleet/change_job_status", req -> changeStatus(st, req, true));
    }

    /** A task the fleet may see: assigned to it, or offered to it. Deleted: 501. */
    static JsonObject visibleTask(Store st, Req req, Store.Fleet f) {
        JsonObject t = st.task(req);
        if (Store.isDeleted(t)) throw new ApiError(501, "This task has been deleted");
        if (!st.isAssignedTo(t, f) && !st.isOfferedTo(t, f)) throw new ApiError(201, "This task is not assigned to you");
        return t;
    }

    /** [[Task]]: one inner list per pickup_delivery_relationship, ordered by time. */
    static JsonArray grouped(Store st, List<JsonObject> picked) {
        picked.sort((a, b) -> Store.taskDateTime(a).compareTo(Store.taskDateTime(b)));
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        for (JsonObject t : picked) {
            String rel = Store.str(t, "pickup_delivery_relationship");
            String key = rel.isEmpty() ? "job-" + Store.str(t, "job_id") : rel;
            groups.computeIfAbsent(key, k -> new JsonArray()).add(st.view(t));
        }
        JsonArray out = new JsonArray();
        groups.values().forEach(out::add);
        return out;
    }

    /** [[NewTask]]: tasks offered to the fleet and not answered yet, with the time left to answer. */
    static JsonArray newTasks(Store st, Store.Fleet f) {
        List<JsonObject> offered = new ArrayList<>();
        for (JsonObject t : st.tasks.values()) {
            if (st.isOfferedTo(t, f)) offered.add(t);
        }
        JsonArray groups = grouped(st, offered);
        for (JsonElement g : groups) {
            for (JsonElement e : g.getAsJsonArray()) {
                JsonObject v = e.getAsJsonObject();
                JsonObject t = st.tasks.get(v.get("job_id").getAsLong());
                long left = st.offerSecondsLeft(t);
                long window = t.has("_offer_seconds") ? t.get("_offer_seconds").getAsLong() : 3600;
                v.addProperty("accept_button", t.has("_accept_button") ? t.get("_accept_button").getAsInt() : 1);
                v.addProperty("time_left_in_seconds", left);
                v.addProperty("just_now", window - left < 60 ? 1 : 0);
                v.addProperty("job_count", g.getAsJsonArray().size());
                v.addProperty("push_time", t.has("_offered_at") ? t.get("_offered_at").getAsLong() : 0);
            }
        }
        return groups;
    }

    private static int count(JsonArray groups) {
        int n = 0;
        for (JsonElement g : groups) n += g.getAsJsonArray().size();
        return n;
    }

    /**
     * The status machine. Agent path: 0 -> 7|12|1|8|3|9, 7 -> 1|8|3|9, 1 -> 4|2|3|9, 4 -> 2|3|9;
     * offers (6) take 7|12 (assigned to the fleet) or 8|9 (declined). A delivery whose pickup is not
     * successful cannot start/arrive/complete: 410 with {job_id} of the pickup. Admin path
     * (/fleet/change_job_status): any of 6,0,7,1,4,2,3,8,9 without transition check.
     * Deleted task: 501. Each change is added to task_history.
     */
    static Object changeStatus(Store st, Req req, boolean admin) {
        Store.Fleet f = st.auth(req);
        JsonObject t = st.task(req);
        if (Store.isDeleted(t)) throw new ApiError(501, "This task has been deleted");
        int to = req.getInt("job_status", -1);
        int from = Store.num(t, "job_status");
        boolean offer = st.isOfferedTo(t, f);
        if (!offer && !st.isAssignedTo(t, f)) throw new ApiError(201, "This task is not assigned to you");
        if (name(to) == null) throw new ApiError(201, "Unknown job_status " + req.get("job_status"));

        if (offer) {
            if (to == ACCEPTED || to == OK) {
                t.addProperty("fleet_id", f.id);
                setStatus(st, t, f, ACCEPTED, req);
                return StubServer.ok("Task accepted", statusData(t));
            }
            if (to == DECLINED || to == CANCELLED) {
                if (!t.has("_declined_by")) t.add("_declined_by", new JsonArray());
                t.getAsJsonArray("_declined_by").add(f.id);
                st.addHistory(t, f, "state_changed", "Declined at", req);
                return StubServer.ok("Task declined", statusData(t));
            }
            throw new ApiError(201, "Accept the task first");
        }

        if (admin) {
            if (to == OK || to == 11) throw new ApiError(201, "Cannot set status " + name(to));
            if (to == UNASSIGNED) {
                t.addProperty("fleet_id", "");
                t.remove("_offered_to");
            }
        } else {
            Set<Integer> allowed = NEXT.get(from);
            if (allowed == null) throw new ApiError(201, "This task is already " + name(from).toLowerCase(Locale.ROOT));
            if (!allowed.contains(to)) {
                throw new ApiError(201, "Cannot change the status from " + name(from) + " to " + name(to));
            }
            if ((to == STARTED || to == ARRIVED || to == SUCCESSFUL) && Store.num(t, "job_type") == 1) {
                for (JsonObject o : st.group(t)) {
                    if (Store.num(o, "job_type") == 0 && Store.num(o, "job_status") != SUCCESSFUL) {
                        JsonObject data = new JsonObject();
                        data.addProperty("job_id", o.get("job_id").getAsLong());
                        throw new ApiError(410, "Please complete the pickup first", data);
                    }
                }
            }
            applyCustomFields(t, req.get("custom_fields"));
        }
        if (to == OK) to = ACCEPTED;
        setStatus(st, t, f, to, req);
        if (to == SUCCESSFUL) {
            JsonObject report = Earnings.complete(st, t, f, req);
            return StubServer.ok("Task completed", report);
        }
        return StubServer.ok("Status updated to " + name(to), statusData(t));
    }

    private static void setStatus(Store st, JsonObject t, Store.Fleet f, int to, Req req) {
        t.addProperty("job_status", String.valueOf(to));
        String reason = req.get("reason");
        JsonObject h = st.addHistory(t, f, "state_changed", name(to) + " at", req);
        if (reason != null && !reason.isEmpty()) {
            h.addProperty("reason", reason);
            t.addProperty("reason", reason);
        }
        h.addProperty("job_status", to);
    }

    private static JsonObject statusData(JsonObject t) {
        JsonObject d = new JsonObject();
        d.addProperty("job_id", t.get("job_id").getAsLong());
        d.addProperty("job_status", Store.num(t, "job_status"));
        return d;
    }

    /** custom_fields = [{custom_field_label, data}] -> fleet_data of the task's custom field with that label. */
    static void applyCustomFields(JsonObject t, String json) {
        if (json == null || json.trim().isEmpty() || !t.has("fields")) return;
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (Exception e) {
            throw new ApiError(400, "custom_fields is not valid JSON");
        }
        if (!parsed.isJsonArray()) return;
        JsonArray fields = t.getAsJsonObject("fields").getAsJsonArray("custom_field");
        if (fields == null) return;
        for (JsonElement e : parsed.getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String label = Store.str(item, "custom_field_label");
            for (JsonElement cf : fields) {
                if (label.equals(Store.str(cf.getAsJsonObject(), "label"))) {
                    cf.getAsJsonObject().add("fleet_data", item.get("data"));
                }
            }
        }
    }

    static String name(int status) {
        switch (status) {
            case ASSIGNED: return "Assigned";
            case STARTED: return "Started";
            case SUCCESSFUL: return "Successful";
            case FAILED: return "Failed";
            case ARRIVED: return "Arrived";
            case UNASSIGNED: return "Unassigned";
            case ACCEPTED: return "Accepted";
            case DECLINED: return "Declined";
            case CANCELLED: return "Cancelled";
            case 11: return "Ignored";
            case OK: return "OK";
            default: return null;
        }
    }

    private static Set<Integer> set(Integer... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
