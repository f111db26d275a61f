/*
 * Each handler finds the agent's own task through TaskDetailRoutes.ownTask, and its custom field
 * by label through field, which raises ApiError 201 when no label matches. update_custom_fields
 * keeps file values as a JSON array of URLs in fleet_data: it adds an uploaded or given URL with
 * an optional caption, or removes the URL sent in data when status is delete; other values are
 * stored as sent. update_tb_custom_field rewrites a table held as JSON, reading data when
 * fleet_data is empty. edit_task copies request fields onto the task and renames address and
 * coordinates.
 */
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

        // A table field: the whole table's rows (flag=1, into the stored table's body) or one cell body[row][col].val.
        s.route("/update_tb_custom_field", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = TaskDetailRoutes.ownTask(st, req, f);
            JsonObject cf = field(t.getAsJsonObject("fields").getAsJsonArray("custom_field"), req.require("custom_field_label"));
            String data = req.get("data", "");
            if (req.getInt("flag", 0) != 1) {
                JsonObject table;
                try {
                    table = JsonParser.parseString(Store.str(cf, "fleet_data").isEmpty() ? Store.str(cf, "data") : Store.str(cf, "fleet_data")).getAsJsonObject();
                    table.getAsJsonArray("body").get(req.getInt("row", -1)).getAsJsonArray().get(req.getInt("col", -1)).getAsJsonObject().addProperty("val", data);
                } catch (RuntimeException e) {
                    throw new ApiError(201, "No cell " + req.get("row") + "," + req.get("col") + " in " + Store.str(cf, "label"));
                }
                data = table.toString();
            } else {
                JsonObject table = JsonParser.parseString(Store.str(cf, "fleet_data").isEmpty() ? Store.str(cf, "data") : Store.str(cf, "fleet_data")).getAsJsonObject();
                table.add("body", JsonParser.parseString(data));
                data = table.toString();
            }
            cf.addProperty("fleet_data", data);
            return StubServer.ok("Updated", new JsonObject());
        });

        // Editing a task: the task's own fields sent, and the custom field values in meta_data.items.
        s.route("/fleet/edit_task", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = TaskDetailRoutes.ownTask(st, req, f);
            for (String key : EDITABLE) {
                String to = key.equals("customer_address") ? "job_address" : key.equals("latitude") ? "job_latitude"
                        : key.equals("longitude") ? "job_longitude" : key;
                if (req.get(key) != null) t.addProperty(to, req.get(key));
            }
            String meta = req.get("meta_data", "");
            if (!meta.isEmpty()) {
                JsonObject m = JsonParser.parseString(meta).getAsJsonObject();
                JsonArray items = m.has("items") ? m.getAsJsonArray("items") : new JsonArray();
                for (JsonElement e : items) {
                    JsonObject item = e.getAsJsonObject();
                    JsonObject cf = field(t.getAsJsonObject("fields").getAsJsonArray("custom_field"), Store.str(item, "label"));
                    JsonElement v = item.get(item.has("fleet_data") ? "fleet_data" : "data");
                    String value = v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
                    cf.addProperty("fleet_data", value);
                    cf.addProperty("data", value);
                }
            }
            return StubServer.ok("Task updated", new JsonObject());
        });
    }

    private static final String[] EDITABLE = {"job_description", "order_id", "barcode", "tags", "customer_address", "customer_phone",
            "customer_email", "customer_username", "job_delivery_datetime", "job_pickup_datetime", "latitude", "longitude",
            "job_pickup_latitude", "job_pickup_longitude", "job_pickup_address", "job_pickup_phone", "job_pickup_email", "job_pickup_name"};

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
