package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The agent's uploaded path: location updates in, the day's path out. */
final class LocationRoutes {

    private LocationRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        // location = [{lat, lng, tm_stmp (ms), acc, ...}]: kept per fleet, in the order received
        s.route("/update_fleet_location", req -> {
            Store.Fleet f = st.auth(req);
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(req.require("location"));
            } catch (RuntimeException e) {
                throw new ApiError(400, "location is not valid JSON");
            }
            if (!parsed.isJsonArray()) throw new ApiError(400, "location must be a list");
            List<JsonObject> path = st.paths.computeIfAbsent(f.id, k -> new ArrayList<>());
            for (JsonElement e : parsed.getAsJsonArray()) {
                e.getAsJsonObject().addProperty("_received", LocalDate.now().toString());
                path.add(e.getAsJsonObject());
            }
            return StubServer.ok("Location updated", null);
        });

        // the travel summary of a date: the uploaded points, their distance, the time between the first and
        // the last, and the tasks completed that day
        s.route("/get_fleet_history", req -> {
            Store.Fleet f = st.auth(req);
            String date = req.require("date");
            date = date.length() > 10 ? date.substring(0, 10) : date;
            JsonArray points = pointsOf(st, f.id, date);
            double metres = 0;
            for (int i = 1; i < points.size(); i++) {
                JsonObject a = points.get(i - 1).getAsJsonObject(), b = points.get(i).getAsJsonObject();
                metres += 1000 * Earnings.distanceKm(a.get("lat").getAsDouble(), a.get("lng").getAsDouble(),
                        b.get("lat").getAsDouble(), b.get("lng").getAsDouble());
            }
            long seconds = points.size() < 2 ? 0 : (points.get(points.size() - 1).getAsJsonObject().get("tm_stmp").getAsLong()
                    - points.get(0).getAsJsonObject().get("tm_stmp").getAsLong()) / 1000;
            int completed = 0;
            for (JsonObject t : st.tasks.values()) {
                if (st.isAssignedTo(t, f) && date.equals(Store.taskDate(t)) && Store.num(t, "job_status") == 2) completed++;
            }
            JsonObject data = new JsonObject();
            data.add("path_history", points);
            data.addProperty("distance_in_metres", String.valueOf(Math.round(metres)));
            data.addProperty("time_in_sec", seconds);
            data.addProperty("completed_tasks", completed);
            data.addProperty("distance_in", Store.str(f.info, "distance_in"));
            return data;
        });
    }

    /** The fleet's points of one day (yyyy-MM-dd): the seed's history, then those received that day. */
    static JsonArray pointsOf(Store st, String fleetId, String date) {
        JsonArray out = new JsonArray();
        JsonObject seeded = st.seed.has("location_history") ? st.seed.getAsJsonObject("location_history") : new JsonObject();
        if (seeded.has(fleetId)) {
            for (com.google.gson.JsonElement e : seeded.getAsJsonArray(fleetId)) {
                JsonObject p = e.getAsJsonObject(), point = new JsonObject();
                if (!Store.str(p, "time").startsWith(date)) continue;
                point.add("lat", p.get("lat"));
                point.add("lng", p.get("lng"));
                point.addProperty("tm_stmp", java.time.LocalDateTime.parse(Store.str(p, "time"), Store.DATE_TIME)
                        .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
                out.add(point);
            }
        }
        for (JsonObject p : st.paths.getOrDefault(fleetId, new ArrayList<>())) {
            if (date.equals(Store.str(p, "_received"))) out.add(p);
        }
        return out;
    }
}
