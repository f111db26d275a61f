package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The app's queue of changes made offline, one task per call. */
final class OfflineRoutes {

    private OfflineRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        // data = {statuses: [{job_status}], notes: [{data, type}], ...}: the statuses in order, then the new notes
        s.route("/update_offline_data", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = st.task(req);
            JsonObject d = new JsonObject();
            d.addProperty("job_id", t.get("job_id").getAsString());
            if (Store.isDeleted(t)) return new StubServer.Reply(501, "This task has been deleted", d);
            if (!st.isAssignedTo(t, f)) throw new ApiError(201, "This task is not assigned to you");
            JsonObject data = JsonParser.parseString(req.require("data")).getAsJsonObject();
            if (data.has("statuses")) for (JsonElement e : data.getAsJsonArray("statuses")) {
                String to = e.getAsJsonObject().get("job_status").getAsString();
                t.addProperty("job_status", to);
                st.addHistory(t, f, "state_changed", "Status " + to + " at", req).addProperty("job_status", Integer.parseInt(to));
            }
            if (data.has("notes")) for (JsonElement e : data.getAsJsonArray("notes")) {
                JsonObject n = e.getAsJsonObject();
                if ("text_added".equals(n.get("type").getAsString())) st.addHistory(t, f, "text_added", n.get("data").getAsString(), req);
            }
            return StubServer.ok("Synced", d);
        });
    }
}
