/*
 * complete finds the task's last STARTED history entry. It takes the great-circle distance from
 * that entry's coordinates to the lat and lng sent, and the minutes since its creation_datetime.
 * For job_type 1 with no distance, it falls back to the pickup-to-job distance. report prices each
 * rule line at its rate times km, minutes or one, and rounds each line and the total to cents.
 * complete stores the result on the task and appends a wallet credit. Agents without
 * earnings_enabled 1 get the formula_fields emptied.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

/**
 * The earnings rule (seed "earnings_rule": formula_fields of {display_name, key, type, rate,
 * per: task|km|minute}) applied to a completed task: distance from the start point to the
 * completion point, time from start to completion. Completion credits the agent's wallet.
 */
final class Earnings {

    private Earnings() {
    }

    /** Computes the JobEarningsReport, stores it on the task and posts a wallet credit. */
    static JsonObject complete(Store st, JsonObject t, Store.Fleet f, Req req) {
        JsonObject started = null;
        for (JsonElement e : t.getAsJsonArray("task_history")) {
            JsonObject h = e.getAsJsonObject();
            if (h.has("job_status") && h.get("job_status").getAsInt() == TaskRoutes.STARTED) started = h;
        }
        double km = 0;
        long minutes = 0;
        if (started != null) {
            km = distanceKm(num(Store.str(started, "latitude")), num(Store.str(started, "longitude")),
                    req.getDouble("lat", 0), req.getDouble("lng", 0));
            try {
                LocalDateTime from = LocalDateTime.parse(Store.str(started, "creation_datetime"), Store.UTC_ISO);
                minutes = Duration.between(from, LocalDateTime.now(ZoneOffset.UTC)).toMinutes();
            } catch (Exception ignored) {
            }
        }
        if (km == 0 && Store.num(t, "job_type") == 1) {
            km = distanceKm(num(Store.str(t, "job_pickup_latitude")), num(Store.str(t, "job_pickup_longitude")),
                    num(Store.str(t, "job_latitude")), num(Store.str(t, "job_longitude")));
        }
        JsonObject report = report(st, t, km, minutes);
        t.add("_earnings_report", report);
        t.addProperty("driver_job_total", report.get("total_fields").getAsString());

        JsonObject credit = new JsonObject();
        credit.addProperty("id", st.nextId++);
        credit.addProperty("fleet_id", f.id);
        credit.addProperty("amount", Double.parseDouble(report.get("total_fields").getAsString()));
        credit.addProperty("transaction_type", 2);
        credit.addProperty("wallet_type", 1);
        credit.addProperty("description", "Earnings for task " + Store.str(t, "job_id"));
        credit.addProperty("reference_id", Store.str(t, "order_id").isEmpty() ? Store.str(t, "job_id") : Store.str(t, "order_id"));
        credit.addProperty("remarks", "");
        credit.addProperty("creation_datetime", Store.nowUtcIso());
        st.transactions.add(credit);
        if (Store.num(f.info, "earnings_enabled") != 1) {
            report = report.deepCopy();
            report.add("formula_fields", new JsonArray()); // a fleet without earnings doesn't show them to its agent
        }
        return report;
    }

    static JsonObject report(Store st, JsonObject t, double km, long minutes) {
        JsonArray fields = new JsonArray();
        double total = 0;
        JsonArray rule = st.earningsRule.has("formula_fields") ? st.earningsRule.getAsJsonArray("formula_fields") : new JsonArray();
        for (JsonElement e : rule) {
            JsonObject r = e.getAsJsonObject();
            double rate = r.get("rate").getAsDouble();
            String per = Store.str(r, "per");
            double qty = per.equals("km") ? km : per.equals("minute") ? minutes : 1;
            double sum = round(rate * qty);
            total += sum;
            JsonObject ff = new JsonObject();
            ff.addProperty("display_name", Store.str(r, "display_name"));
            ff.addProperty("key", Store.str(r, "key"));
            ff.addProperty("type", r.has("type") ? r.get("type").getAsInt() : 0);
            ff.addProperty("expression", per.equals("task") ? fmt(rate) : (per.equals("km") ? "{distance} * " : "{duration} * ") + fmt(rate));
            ff.addProperty("replacedExp", per.equals("task") ? fmt(rate) : fmt(qty) + " * " + fmt(rate));
            ff.addProperty("sum", fmt(sum));
            fields.add(ff);
        }
        JsonObject report = new JsonObject();
        report.add("formula_fields", fields);
        report.add("customer_formula_fields", new JsonArray());
        report.addProperty("total_distance", fmt(km));
        report.addProperty("total_duration", String.valueOf(minutes));
        report.addProperty("total_fields", fmt(round(total)));
        report.addProperty("customer_total_fields", "0.00");
        JsonObject tf = t.has("fields") ? t.getAsJsonObject("fields") : new JsonObject();
        report.addProperty("is_rating_comment_enabled", tf.has("is_rating_comment_enabled") ? tf.get("is_rating_comment_enabled").getAsInt() : 0);
        report.addProperty("rating", 0);
        return report;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        if ((lat1 == 0 && lng1 == 0) || (lat2 == 0 && lng2 == 0)) return 0;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return round(6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
