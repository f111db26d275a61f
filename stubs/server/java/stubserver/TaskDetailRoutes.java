package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

/** Notes, images, signatures and barcodes in a task's history. */
final class TaskDetailRoutes {

    private TaskDetailRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/add_task_details", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = ownTask(st, req, f);
            String type = req.require("type");
            if (!type.endsWith("_added")) throw new ApiError(201, "Unknown type " + type);
            String image = req.get("image", "");
            if (type.startsWith("image") && image.isEmpty()) throw new ApiError(100, "Parameter missing: image");
            JsonObject h = st.addHistory(t, f, type, image.isEmpty() ? req.get("text", "") : image, req);
            if (req.get("extra_fields") != null) h.addProperty("extra_fields", req.get("extra_fields"));
            return StubServer.ok("Added", inserted(h, req));
        });

        s.route("/update_task_detail", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = ownTask(st, req, f);
            remove(t, req.require("id"));
            String image = req.get("image", "");
            JsonObject h = st.addHistory(t, f, req.require("type"), image.isEmpty() ? req.get("text", "") : image, req);
            return StubServer.ok("Updated", inserted(h, req));
        });

        s.route("/delete_task_detail", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = ownTask(st, req, f);
            remove(t, req.require("id"));
            return StubServer.ok("Deleted", new JsonObject());
        });
    }

    /** The fleet's own task; a deleted one answers 201 (a failure to ResponseResolver, unlike 501) with remove_job=1. */
    static JsonObject ownTask(Store st, Req req, Store.Fleet f) {
        JsonObject t = st.task(req);
        if (Store.isDeleted(t)) {
            JsonObject data = new JsonObject();
            data.addProperty("remove_job", 1);
            throw new ApiError(201, "This task has been deleted", data);
        }
        if (!st.isAssignedTo(t, f)) throw new ApiError(201, "This task is not assigned to you");
        return t;
    }

    private static void remove(JsonObject t, String id) {
        for (Iterator<JsonElement> it = t.getAsJsonArray("task_history").iterator(); it.hasNext(); ) {
            if (id.equals(Store.str(it.next().getAsJsonObject(), "id"))) {
                it.remove();
                return;
            }
        }
        throw new ApiError(201, "No entry " + id);
    }

    private static JsonObject inserted(JsonObject h, Req req) {
        JsonObject data = new JsonObject();
        data.addProperty("insertedID", Store.str(h, "id"));
        if (req.get("app_id") != null) data.addProperty("app_id", req.get("app_id"));
        return data;
    }
}
