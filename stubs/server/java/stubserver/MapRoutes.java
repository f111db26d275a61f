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

        // The straight line through the points, as an encoded polyline (1e5 precision); distance in metres.
        s.route("/directions", req -> {
            JsonArray pts = com.google.gson.JsonParser.parseString(req.get("points", "[]")).getAsJsonArray();
            StringBuilder line = new StringBuilder();
            long lastLat = 0, lastLng = 0;
            double metres = 0, prevLat = 0, prevLng = 0;
            for (int i = 0; i < pts.size(); i++) {
                double lat = pts.get(i).getAsJsonObject().get("lat").getAsDouble(), lng = pts.get(i).getAsJsonObject().get("lng").getAsDouble();
                long la = Math.round(lat * 1e5), ln = Math.round(lng * 1e5);
                encode(line, la - lastLat);
                encode(line, ln - lastLng);
                lastLat = la;
                lastLng = ln;
                if (i > 0) metres += 6371000 * Math.hypot(Math.toRadians(lat - prevLat), Math.toRadians(lng - prevLng) * Math.cos(Math.toRadians(lat)));
                prevLat = lat;
                prevLng = lng;
            }
            JsonObject path = new JsonObject(), data = new JsonObject();
            path.addProperty("points", line.toString());
            path.addProperty("distance", metres);
            JsonArray paths = new JsonArray();
            paths.add(path);
            data.add("paths", paths);
            return data;
        });
    }

    private static void encode(StringBuilder out, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
