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

        // data = {statuses: [{job_status, reason, latitude}], custom_field: [{custom_field_label, data, child_label, item_label}],
        // notes and barcode: [{type, data, id}], tb_custom_field: [{custom_field_label, row, col, data, flag}]}: each item in turn
        // goes through the route the app calls for it online
        s.route("/update_offline_data", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = st.task(req);
            JsonObject d = new JsonObject();
            d.addProperty("job_id", t.get("job_id").getAsString());
            if (Store.isDeleted(t)) return new StubServer.Reply(501, "This task has been deleted", d);
            if (!st.isAssignedTo(t, f)) throw new ApiError(201, "This task is not assigned to you");
            JsonObject data = JsonParser.parseString(req.require("data")).getAsJsonObject();
            for (String kind : new String[]{"statuses", "custom_field", "notes", "barcode", "tb_custom_field"}) {
                if (data.has(kind)) for (JsonElement e : data.getAsJsonArray(kind)) {
                    JsonObject item = e.getAsJsonObject();
                    String type = Store.str(item, "type");
                    item.addProperty("text", Store.str(item, "data"));
                    s.handler(kind.equals("statuses") ? "/change_job_status" : kind.equals("custom_field") ? "/update_custom_fields"
                            : kind.equals("tb_custom_field") ? "/update_tb_custom_field" : type.endsWith("_added") ? "/add_task_details"
                            : type.endsWith("_updated") ? "/update_task_detail" : "/delete_task_detail").handle(new Req(req, item));
                }
            }
            return StubServer.ok("Synced", d);
        });
    }
}
