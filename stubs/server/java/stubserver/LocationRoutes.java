package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
            for (JsonElement e : parsed.getAsJsonArray()) path.add(e.getAsJsonObject());
            return StubServer.ok("Location updated", null);
        });
    }

    /** The fleet's points of one day (yyyy-MM-dd, server's zone). */
    static JsonArray pointsOf(Store st, String fleetId, String date) {
        JsonArray out = new JsonArray();
        for (JsonObject p : st.paths.getOrDefault(fleetId, new ArrayList<>())) {
            long ms = p.has("tm_stmp") ? p.get("tm_stmp").getAsLong() : 0;
            if (Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString().equals(date)) out.add(p);
        }
        return out;
    }
}
