package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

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
            String url = req.get("custom_url", "");
            Req.Part file = req.firstFile();
            if (file != null) url = req.baseUrl(s.url()) + "files/" + FileRoutes.storeFile(st, file);
            String value = req.get("data", "");
            if (!url.isEmpty() || "delete".equals(req.get("status"))) {
                JsonArray list = urls(cf);
                if (url.isEmpty()) {
                    list.remove(new JsonPrimitive(req.require("data")));
                } else {
                    list.add(url);
                    String caption = req.get("caption", req.get("captions", ""));
                    if (!caption.isEmpty()) {
                        if (!cf.has("caption") || !cf.get("caption").isJsonArray()) cf.add("caption", new JsonArray());
                        JsonObject c = new JsonObject();
                        c.addProperty("image_url", url);
                        c.addProperty("caption_data", caption);
                        cf.getAsJsonArray("caption").add(c);
                    }
                }
                cf.addProperty("fleet_data", list.toString());
                return StubServer.ok("Updated", url.isEmpty() ? list.toString() : url);
            }
            cf.addProperty("fleet_data", value);
            return StubServer.ok("Updated", value);
        });
    }

    /** The URLs of an image, document or audio field. */
    private static JsonArray urls(JsonObject cf) {
        try {
            JsonElement e = JsonParser.parseString(Store.str(cf, "fleet_data"));
            if (e.isJsonArray()) return e.getAsJsonArray();
        } catch (RuntimeException ignored) {
        }
        return new JsonArray();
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
