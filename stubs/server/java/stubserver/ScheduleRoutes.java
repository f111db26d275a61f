package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Availability: 96 fifteen-minute slots a day (0 available, 1 unavailable, 2 busy where a task is scheduled),
 * from the days the agent saved, else its weekly repeat, else the seed's hours; and the fleet's capacity.
 * Seed "availability": {fleetId: {default: [{start,end}], dates: {date: [{start,end}]}}}; saved days go under
 * "slots" (date → 96 statuses) and weekly repeats under "weekly" (day of week → {since, slots}).
 */
final class ScheduleRoutes {

    private ScheduleRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/get_week_availablilty", req -> {
            Store.Fleet f = st.auth(req);
            if (right(f, "fleet_calendar__view_status") == 0) return rightsChanged(f);
            LocalDate today = LocalDate.parse(req.require("local_date_time").substring(0, 10));
            JsonArray days = new JsonArray();
            int limit = f.info.has("availability_days_limit") ? f.info.get("availability_days_limit").getAsInt() : 7;
            for (int i = 0; i < limit; i++) {
                LocalDate d = today.plusDays(i);
                int[] slots = slots(st, f, d);
                JsonObject day = new JsonObject();
                JsonArray arr = new JsonArray();
                boolean open = false;
                for (int n = 0; n < 96; n++) {
                    JsonObject slot = new JsonObject();
                    slot.addProperty("slot_timming", LocalTime.MIN.plusMinutes(15L * n).toString());
                    slot.addProperty("available_status", slots[n]);
                    arr.add(slot);
                    open |= slots[n] != 1;
                }
                day.addProperty("date_time", d + "T12:00:00.000Z");
                day.addProperty("is_day_blocked", open ? 0 : 1);
                day.add("slots", arr);
                days.add(day);
            }
            JsonObject data = new JsonObject();
            data.addProperty("username", Store.str(f.info, "username"));
            data.addProperty("fleet_calendar__edit_status", right(f, "fleet_calendar__edit_status"));
            data.add("days", days);
            return data;
        });

        s.route("/set_day_availablilty", req -> {
            Store.Fleet f = st.auth(req);
            if (right(f, "fleet_calendar__edit_status") == 0) return rightsChanged(f);
            LocalDate date = LocalDate.parse(req.require("local_date_time").substring(0, 10));
            int[] slots = slots(st, f, date);
            for (JsonElement e : JsonParser.parseString(req.require("calendar_information_json")).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                int n = (int) (LocalTime.parse(Store.str(o, "slot_timming")).toSecondOfDay() / 900);
                if (slots[n] != 2) slots[n] = o.get("available_status").getAsInt() == 1 ? 1 : 0;
            }
            JsonArray saved = new JsonArray();
            for (int v : slots) saved.add(v == 2 ? 0 : v);
            JsonObject mine = fleetEntry(st, f);
            java.util.List<LocalDate> dates = new java.util.ArrayList<>();
            dates.add(date);
            String copy = req.get("copy_to_date_json");
            if (copy != null && !copy.isEmpty() && !copy.equals("null")) {
                for (JsonElement e : JsonParser.parseString(copy).getAsJsonArray()) {
                    dates.add(LocalDate.parse(Store.str(e.getAsJsonObject(), "local_date_time").substring(0, 10)));
                }
            }
            for (LocalDate d : dates) {
                obj(mine, "slots").add(d.toString(), saved.deepCopy());
                if (req.getInt("every_week_status", 0) == 1 && !d.equals(date)) {
                    JsonObject weekly = new JsonObject();
                    weekly.addProperty("since", d.toString());
                    weekly.add("slots", saved.deepCopy());
                    obj(mine, "weekly").add(String.valueOf(d.getDayOfWeek().getValue()), weekly);
                }
            }
            return StubServer.ok("Availability updated", new JsonObject());
        });

        s.route("/get_fleet_capacity", req -> {
            Store.Fleet f = st.auth(req);
            int total = f.info.has("total_capacity") ? f.info.get("total_capacity").getAsInt() : 0, used = 0;
            for (JsonObject t : st.tasks.values()) {
                if (st.isAssignedTo(t, f) && !Store.isDeleted(t) && !Store.isCompleted(t)) used += Store.num(t, "job_capacity");
            }
            JsonObject item = new JsonObject();
            item.addProperty("fleet_id", Integer.parseInt(f.id));
            item.addProperty("total_capacity", total);
            item.addProperty("capacity", used);
            item.addProperty("available_capacity", total - used);
            item.addProperty("creation_datetime", Store.nowUtcIso());
            JsonArray out = new JsonArray();
            out.add(item);
            return out;
        });
    }

    private static int right(Store.Fleet f, String key) {
        return f.info.has(key) ? f.info.get(key).getAsInt() : 1;
    }

    /** 210: the fleet's calendar rights are not what the app assumed; the reply carries the current ones. */
    private static StubServer.Reply rightsChanged(Store.Fleet f) {
        JsonObject d = new JsonObject();
        d.addProperty("fleet_calendar__edit_status", right(f, "fleet_calendar__edit_status"));
        d.addProperty("fleet_calendar__view_status", right(f, "fleet_calendar__view_status"));
        return new StubServer.Reply(210, "Your rights to see or edit your schedule have changed", d);
    }

    private static JsonObject fleetEntry(Store st, Store.Fleet f) {
        return obj(st.availability, f.id);
    }

    private static JsonObject obj(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    /** The day's 96 statuses: saved, weekly repeat, seed hours; busy where an open task of the agent is scheduled. */
    static int[] slots(Store st, Store.Fleet f, LocalDate d) {
        JsonObject mine = fleetEntry(st, f);
        int[] out = new int[96];
        JsonObject weekly = obj(mine, "weekly").getAsJsonObject(String.valueOf(d.getDayOfWeek().getValue()));
        JsonArray saved = obj(mine, "slots").getAsJsonArray(d.toString());
        if (saved == null && weekly != null && !d.isBefore(LocalDate.parse(Store.str(weekly, "since")))) saved = weekly.getAsJsonArray("slots");
        if (saved != null) {
            for (int n = 0; n < 96; n++) out[n] = saved.get(n).getAsInt();
        } else {
            JsonObject dates = obj(mine, "dates");
            JsonArray ranges = dates.has(d.toString()) ? dates.getAsJsonArray(d.toString()) : mine.has("default") ? mine.getAsJsonArray("default") : new JsonArray();
            java.util.Arrays.fill(out, 1);
            for (JsonElement e : ranges) {
                int from = LocalTime.parse(Store.str(e.getAsJsonObject(), "start")).toSecondOfDay() / 900;
                int to = LocalTime.parse(Store.str(e.getAsJsonObject(), "end")).toSecondOfDay() / 900;
                for (int n = from; n < to; n++) out[n] = 0;
            }
        }
        for (JsonObject t : st.tasks.values()) {
            if (!st.isAssignedTo(t, f) || Store.isDeleted(t) || Store.isCompleted(t)) continue;
            String from = Store.num(t, "job_type") == 3 ? Store.str(t, "job_pickup_datetime") : Store.taskDateTime(t);
            String to = Store.num(t, "job_type") == 3 ? Store.str(t, "job_delivery_datetime") : from;
            if (from.isEmpty() || !from.startsWith(d.toString())) continue;
            int a = LocalDateTime.parse(from, Store.DATE_TIME).toLocalTime().toSecondOfDay() / 900;
            int b = Math.max(a + 1, to.startsWith(d.toString()) ? (LocalDateTime.parse(to, Store.DATE_TIME).toLocalTime().toSecondOfDay() + 899) / 900 : 96);
            for (int n = a; n < Math.min(96, b); n++) out[n] = 2;
        }
        return out;
    }
}
