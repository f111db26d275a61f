package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Bank payouts: each completed task's earning is a transfer to the agent's bank account; it went through
 * when the agent's account record is verified (fleet_info stripe_details.status 1), else it is held.
 */
final class StripeRoutes {

    private StripeRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/stripe_connect/read_transfer_history_fleet", req -> {
            Store.Fleet f = st.auth(req);
            List<JsonObject> done = new ArrayList<>();
            for (JsonObject t : st.tasks.values()) {
                if (st.isAssignedTo(t, f) && Store.num(t, "job_status") == TaskRoutes.SUCCESSFUL) done.add(t);
            }
            done.sort((a, b) -> Store.taskDateTime(b).compareTo(Store.taskDateTime(a)));
            boolean verified = f.info.has("stripe_details") && Store.num(f.info.getAsJsonObject("stripe_details"), "status") == 1;
            int offset = Math.max(0, req.getInt("offset", 0)), limit = req.getInt("limit", 20);
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(done.size(), offset + limit); i++) {
                JsonObject t = done.get(i), tr = new JsonObject();
                tr.addProperty("id", t.get("job_id").getAsLong());
                tr.addProperty("job_id", t.get("job_id").getAsLong());
                tr.addProperty("fleet_id", Integer.parseInt(f.id));
                tr.addProperty("amount", Double.parseDouble(EarningsRoutes.report(st, t).get("total_fields").getAsString()));
                tr.addProperty("currency", Store.str(st.earningsRule, "currency"));
                tr.addProperty("description", "Earnings for task " + Store.str(t, "job_id"));
                tr.addProperty("creation_datetime", Store.taskDateTime(t).replace(' ', 'T') + ".000Z");
                tr.addProperty("is_transfered", verified ? 1 : 0);
                tr.addProperty("stripe_response", verified ? "" : "No verified bank account");
                tr.addProperty("username", Store.str(f.info, "username"));
                page.add(tr);
            }
            JsonObject data = new JsonObject();
            data.add("transfer_history", page);
            data.addProperty("total_count", done.size());
            return data;
        });
    }
}
