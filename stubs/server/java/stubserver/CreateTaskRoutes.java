/*
 * Handles one request that may hold JSON arrays of pickups, deliveries and appointments. Each
 * entry becomes a task copied from Store.taskDefaults, with job_type 0, 1 or 3 and a fresh id from
 * nextJobId. All of them share one relationship key built from the first id. With auto_assign 1,
 * the tasks get no fleet_id and status 6.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Tasks the agent creates: pickups and deliveries (one relationship) or appointments, assigned to the agent. */
final class CreateTaskRoutes {

    private CreateTaskRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/fleet_create_multiple_tasks", req -> {
            Store.Fleet f = st.auth(req);
            String rel = "rel-" + st.nextJobId;
            JsonArray created = new JsonArray();
            for (String key : new String[]{"pickups", "deliveries", "appointments"}) {
                String raw = req.get(key);
                if (raw == null || raw.isEmpty()) continue;
                for (JsonElement e : JsonParser.parseString(raw).getAsJsonArray()) {
                    JsonObject in = e.getAsJsonObject(), t = st.taskDefaults.deepCopy();
                    if (Store.str(in, "address").isEmpty()) throw new ApiError(100, "Parameter missing: address");
                    int type = key.equals("pickups") ? 0 : key.equals("deliveries") ? 1 : 3;
                    long id = st.nextJobId++;
                    String pre = type == 0 ? "job_pickup_" : "job_";
                    t.addProperty("job_id", id);
                    t.addProperty("job_type", String.valueOf(type));
                    t.addProperty("job_status", req.getInt("auto_assign", 0) == 1 ? "6" : "0");
                    t.addProperty("fleet_id", req.getInt("auto_assign", 0) == 1 ? "" : f.id);
                    t.addProperty("pickup_delivery_relationship", rel);
                    t.addProperty("order_id", "");
                    t.addProperty("job_description", Store.str(in, "description"));
                    t.addProperty("customer_username", Store.str(in, "name"));
                    t.addProperty("customer_phone", Store.str(in, "phone"));
                    t.addProperty("customer_email", Store.str(in, "email"));
                    if (type == 0) for (String k : new String[]{"name", "phone", "email"}) t.addProperty("job_pickup_" + k, Store.str(in, k));
                    t.addProperty(pre + "address", Store.str(in, "address"));
                    t.addProperty(pre + "latitude", Store.str(in, "latitude"));
                    t.addProperty(pre + "longitude", Store.str(in, "longitude"));
                    String start = type == 3 ? Store.str(in, "start_time") : Store.str(in, "time");
                    t.addProperty("job_pickup_datetime", type == 1 ? "" : start);
                    t.addProperty("job_delivery_datetime", type == 0 ? "" : type == 3 ? Store.str(in, "end_time") : start);
                    t.addProperty("template_name", Store.str(in, "template_name"));
                    t.add("task_history", new JsonArray());
                    st.tasks.put(id, t);
                    st.addHistory(t, f, "state_changed", "Created by agent at", req);
                    created.add(id);
                }
            }
            if (created.size() == 0) throw new ApiError(100, "Parameter missing: pickups, deliveries or appointments");
            JsonObject data = new JsonObject();
            data.add("job_ids", created);
            return StubServer.ok("Task created", data);
        });
    }
}
