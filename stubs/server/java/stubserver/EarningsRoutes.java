package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Weekly earnings report and one task's earnings, from the seed's earnings rule. */
final class EarningsRoutes {

    static final int PAGE = 10;

    private EarningsRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/fetch_fleet_weekly_job_report", req -> {
            Store.Fleet f = st.auth(req);
            LocalDate start = LocalDate.parse(req.require("start_date").substring(0, 10));
            int days = req.getInt("num_of_days", 7), offset = Math.max(0, req.getInt("offset", 0));
            LocalDate monday = start.minusDays(start.getDayOfWeek().getValue() - 1);
            JsonArray weekReport = new JsonArray();
            for (int i = 0; i < 7; i++) {
                LocalDate d = monday.plusDays(i);
                JsonObject day = new JsonObject();
                day.addProperty("day", d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).substring(0, 1));
                day.addProperty("date", String.valueOf(d.getDayOfMonth()));
                day.addProperty("total", total(st, f, d, d));
                weekReport.add(day);
            }
            List<JsonObject> done = new ArrayList<>();
            for (JsonObject t : st.tasks.values()) {
                if (earned(st, f, t, start, start.plusDays(days - 1))) done.add(t);
            }
            JsonArray groups = TaskRoutes.grouped(st, done), page = new JsonArray();
            for (int i = offset; i < Math.min(groups.size(), offset + PAGE); i++) {
                JsonArray g = new JsonArray();
                for (com.google.gson.JsonElement e : groups.get(i).getAsJsonArray()) g.add(weekTask(st, st.tasks.get(e.getAsJsonObject().get("job_id").getAsLong())));
                page.add(g);
            }
            JsonObject data = new JsonObject();
            data.addProperty("week_total", String.format(Locale.ROOT, "%.2f", total(st, f, start, start.plusDays(days - 1))));
            data.addProperty("offset", offset + PAGE < groups.size() ? offset + PAGE : -1);
            data.add("week_report", weekReport);
            data.add("week_tasks", page);
            return data;
        });

        s.route("/fetch_fleet_job_report", req -> {
            Store.Fleet f = st.auth(req);
            return report(st, TaskRoutes.visibleTask(st, req, f));
        });
    }

    static boolean earned(Store st, Store.Fleet f, JsonObject t, LocalDate from, LocalDate to) {
        if (!st.isAssignedTo(t, f) || Store.num(t, "job_status") != TaskRoutes.SUCCESSFUL) return false;
        LocalDate d = LocalDate.parse(Store.taskDate(t));
        return !d.isBefore(from) && !d.isAfter(to);
    }

    static double total(Store st, Store.Fleet f, LocalDate from, LocalDate to) {
        double sum = 0;
        for (JsonObject t : st.tasks.values()) {
            if (earned(st, f, t, from, to)) sum += Double.parseDouble(report(st, t).get("total_fields").getAsString());
        }
        return Math.round(sum * 100) / 100.0;
    }

    /** The report stored at completion, or one computed from the task's own points (seeded tasks). */
    static JsonObject report(Store st, JsonObject t) {
        if (t.has("_earnings_report")) return t.getAsJsonObject("_earnings_report");
        double km = Earnings.distanceKm(d(t, "job_pickup_latitude"), d(t, "job_pickup_longitude"), d(t, "job_latitude"), d(t, "job_longitude"));
        return Earnings.report(st, t, Store.num(t, "job_type") == 1 ? km : 0, 0);
    }

    private static double d(JsonObject t, String key) {
        try {
            return Double.parseDouble(Store.str(t, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject weekTask(Store st, JsonObject t) {
        JsonObject r = report(st, t), w = new JsonObject();
        LocalDateTime at = LocalDateTime.parse(Store.taskDateTime(t), Store.DATE_TIME);
        int type = Store.num(t, "job_type");
        w.addProperty("job_id", t.get("job_id").getAsLong());
        w.addProperty("job_type", type == 0 ? "Pickup" : type == 1 ? "Delivery" : "Appointment");
        w.addProperty("time", at.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH)));
        w.addProperty("date", at.format(DateTimeFormatter.ofPattern("dd MMM", Locale.ENGLISH)));
        w.addProperty("total", r.get("total_fields").getAsString());
        w.addProperty("distance", r.get("total_distance").getAsString() + " km");
        w.addProperty("duration", r.get("total_duration").getAsString() + " min");
        w.addProperty("order_id", Store.str(t, "order_id"));
        w.addProperty("job_status", Store.num(t, "job_status"));
        return w;
    }
}
