package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** A task's custom fields: values, uploaded files, table cells; editing a task. */
final class CustomFieldRoutes {

    private CustomFieldRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/update_custom_fields", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = TaskDetailRoutes.ownTask(st, req, f);
            JsonObject cf = field(t, req.require("custom_field_label"));
            String value = req.get("data", "");
            cf.addProperty("fleet_data", value);
            return StubServer.ok("Updated", value);
        });
    }

    /** The task's custom field with that label. */
    static JsonObject field(JsonObject t, String label) {
        for (JsonElement e : t.getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (label.equals(Store.str(e.getAsJsonObject(), "label"))) return e.getAsJsonObject();
        }
        throw new ApiError(201, "No custom field " + label);
    }
}
