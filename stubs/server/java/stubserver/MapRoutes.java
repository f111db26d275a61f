package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** The maps endpoints, answered from the seed's small place list ("places": [{place_id, name, address, lat, lng}]). */
final class MapRoutes {

    private MapRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/search_reverse", req -> {
            double lat = req.getDouble("lat", 0), lng = req.getDouble("lng", 0);
            JsonObject best = null;
            double bestKm = Double.MAX_VALUE;
            for (JsonElement e : st.places) {
                JsonObject p = e.getAsJsonObject();
                double km = Math.hypot(p.get("lat").getAsDouble() - lat, p.get("lng").getAsDouble() - lng);
                if (km < bestKm) {
                    bestKm = km;
                    best = p;
                }
            }
            if (best == null) throw new ApiError(201, "No place found");
            return best;
        });

        s.route("/search", req -> {
            String text = req.get("text", "").toLowerCase(Locale.ROOT);
            JsonArray out = new JsonArray();
            for (JsonElement e : st.places) {
                if (Store.str(e.getAsJsonObject(), "address").toLowerCase(Locale.ROOT).contains(text)) out.add(e);
            }
            return out;
        });

        s.route("/geocode", req -> {
            String id = req.get("placeId", "");
            for (JsonElement e : st.places) {
                JsonObject p = e.getAsJsonObject();
                if (!Store.str(p, "place_id").equals(id)) continue;
                JsonObject loc = new JsonObject(), geometry = new JsonObject(), result = new JsonObject(), data = new JsonObject();
                loc.add("lat", p.get("lat"));
                loc.add("lng", p.get("lng"));
                geometry.add("location", loc);
                result.add("geometry", geometry);
                JsonArray results = new JsonArray();
                results.add(result);
                data.add("results", results);
                return data;
            }
            throw new ApiError(201, "No place found");
        });
    }
}
