package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


/** The home screen's tools: scan to assign, support e-mail, face check before duty (the travel summary is LocationRoutes'). */
final class HomeRoutes {

    private HomeRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;
        registerFaceCheck(s);

        // A task by its barcode: an unassigned one is assigned to the fleet; one of its own is just found
        s.route("/scan_tasks", req -> {
            Store.Fleet f = st.auth(req);
            String barcode = req.require("barcode");
            for (JsonObject t : st.tasks.values()) {
                if (Store.isDeleted(t) || !barcode.equals(Store.str(t, "barcode"))) continue;
                if (st.isAssignedTo(t, f)) return StubServer.ok("Task " + Store.str(t, "order_id") + " is already assigned to you", null);
                if (!Store.str(t, "fleet_id").isEmpty() && Store.num(t, "job_status") != TaskRoutes.UNASSIGNED) {
                    throw new ApiError(201, "Task " + Store.str(t, "order_id") + " is assigned to another agent");
                }
                t.addProperty("fleet_id", f.id);
                t.addProperty("job_status", String.valueOf(TaskRoutes.ASSIGNED));
                t.remove("_offered_to");
                st.addHistory(t, f, "state_changed", "Assigned by barcode scan at", req);
                return StubServer.ok("Task " + Store.str(t, "order_id") + " assigned to you", null);
            }
            throw new ApiError(201, "No task found for barcode " + barcode);
        });

        s.route("/get_support_email", req -> {
            st.auth(req);
            JsonObject data = new JsonObject();
            data.addProperty("email", st.seed.has("support_email") ? st.seed.get("support_email").getAsString() : "");
            return data;
        });
    }

    /**
     * Face check before duty. The stand-in can't compare faces: a photo the app uploaded to this server
     * (non-empty) counts as a match; an unknown or empty one is refused (202); 203 when the fleet has no
     * face check. Each check and reported attempt is kept in the seed's "face_attempts".
     */
    static void registerFaceCheck(StubServer s) {
        Store st = s.store;
        s.route("/compare_face_image", req -> {
            Store.Fleet f = st.auth(req);
            if (Store.num(f.info, "face_authentication") != 1) throw new ApiError(203, "Face authentication is not enabled");
            String url = req.require("source_url");
            Store.StoredFile photo = st.files.get(url.substring(url.lastIndexOf('/') + 1));
            boolean match = url.contains("/files/") && photo != null && photo.data.length > 0;
            attempt(st, f, url, match, req);
            if (!match) throw new ApiError(202, "No face found in the photo. Please try again");
            return StubServer.ok("Identity verified", null);
        });
        s.route("/add_face_compare_attempts", req -> {
            Store.Fleet f = st.auth(req);
            attempt(st, f, req.require("fleet_image_S3Path"), req.getInt("is_match", 0) == 1, req);
            return StubServer.ok("Attempt saved", null);
        });
    }

    private static void attempt(Store st, Store.Fleet f, String url, boolean match, Req req) {
        if (!st.seed.has("face_attempts")) st.seed.add("face_attempts", new JsonArray());
        JsonObject a = new JsonObject();
        a.addProperty("fleet_id", f.id);
        a.addProperty("source_url", url);
        a.addProperty("is_match", match ? 1 : 0);
        a.addProperty("confidence", req.get("confidence", ""));
        a.addProperty("latitude", req.get("latitude", ""));
        a.addProperty("longitude", req.get("longitude", ""));
        a.addProperty("creation_datetime", Store.nowUtcIso());
        st.seed.getAsJsonArray("face_attempts").add(a);
    }

    /** Great-circle distance in metres. */
}
