package stubserver;

import com.google.gson.JsonArray;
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
            JsonObject cf = field(t.getAsJsonObject("fields").getAsJsonArray("custom_field"), req.require("custom_field_label"));
            String child = req.get("child_label", "");
            if (!child.isEmpty()) cf = field(option(cf, child).getAsJsonArray("items"), req.require("item_label"));
            String value = req.get("data", "");
            cf.addProperty("fleet_data", value);
            return StubServer.ok("Updated", value);
        });
    }

    /** The custom field with that label. */
    static JsonObject field(JsonArray fields, String label) {
        for (JsonElement e : fields) {
            if (label.equals(Store.str(e.getAsJsonObject(), "label"))) return e.getAsJsonObject();
        }
        throw new ApiError(201, "No custom field " + label);
    }

    /** A conditional field's option (child_items entry) with that value. */
    static JsonObject option(JsonObject cf, String value) {
        if (cf.has("child_items")) {
            for (JsonElement e : cf.getAsJsonArray("child_items")) {
                if (value.equalsIgnoreCase(Store.str(e.getAsJsonObject(), "value"))) return e.getAsJsonObject();
            }
        }
        throw new ApiError(201, "No option " + value + " in " + Store.str(cf, "label"));
    }
}
