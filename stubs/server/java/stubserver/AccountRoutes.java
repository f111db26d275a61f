/*
 * Registers handlers that read and change the signed-in agent's Store.Fleet, which Store.auth
 * finds from the request. Also offers static readers that give tests deep copies or yes-or-no
 * checks of Store state.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Profile edit and photo, rights requests, languages and translations; also what tests read of an agent's account. */
public final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        // multipart with fleet_image: the photo; else the fields given (profile, password, vehicle)
        s.route("/edit_profile_information2", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject data = new JsonObject();
            Req.Part image = req.files.get("fleet_image");
            if (image != null) {
                String url = req.baseUrl(s.url()) + "files/" + FileRoutes.storeFile(st, image);
                f.info.addProperty("fleet_image", url);
                data.addProperty("fleetImage", url);
                return StubServer.ok("Profile picture updated", data);
            }
            String token = req.get("access_token");
            if (req.get("old_password") != null) {
                if (!f.password.equals(req.get("old_password"))) throw new ApiError(201, "The current password is wrong");
                String password = req.require("new_password");
                if (password.length() < 6) throw new ApiError(201, "The new password is too short");
                f.password = password;
                st.tokens.remove(token);
                token = st.issueToken(f);
            }
            if (req.get("username") != null) f.info.addProperty("name", req.get("username").trim());
            for (String key : new String[]{"phone", "team", "transport_type", "transport_desc", "license", "color"}) {
                if (req.fields.containsKey(key)) f.info.addProperty(key, req.fields.get(key).trim());
            }
            data.addProperty("access_token", token);
            return StubServer.ok("Profile updated", data);
        });

        s.route("/submit_fleet_right", req -> {
            Store.Fleet f = st.auth(req);
            int type = req.getInt("right_type", -1);
            JsonObject right = null;
            for (JsonElement r : f.info.getAsJsonArray("fleet_rights")) {
                if (Store.num(r.getAsJsonObject(), "right_type") == type) right = r.getAsJsonObject();
            }
            if (right == null) throw new ApiError(201, "Unknown right: " + req.get("right_type"));
            JsonObject request = new JsonObject();
            request.addProperty("fleet_id", f.id);
            request.addProperty("right_type", type);
            request.addProperty("comments", req.get("comments", ""));
            request.addProperty("requested_at", Store.nowLocal());
            st.rightRequests.add(request);
            return StubServer.ok("Your request to " + Store.str(right, "right_text").toLowerCase() + " has been received", null);
        });

        s.route("/jungle/get_languages", req -> {
            JsonObject data = new JsonObject();
            JsonArray languages = new JsonArray();
            for (JsonElement l : st.languages) {
                JsonObject language = l.getAsJsonObject().deepCopy();
                language.remove("_messages");
                languages.add(language);
            }
            data.add("languages", languages);
            return data;
        });

        s.route("/jungle/get_app_translations", req -> {
            String lang = req.require("lang");
            JsonObject data = new JsonObject();
            for (JsonElement l : st.languages) {
                JsonObject language = l.getAsJsonObject();
                if (lang.equals(Store.str(language, "code"))) data.add("messages", language.getAsJsonObject("_messages").deepCopy());
            }
            if (!data.has("messages")) throw new ApiError(201, "No translations for " + lang);
            return data;
        });
    }

    /** A copy of the agent's fleet_info as the server keeps it. */
    public static JsonObject fleetInfo(StubServer s, String fleetId) {
        return s.store.fleets.get(fleetId).info.deepCopy();
    }

    public static JsonObject fleetInfoByEmail(StubServer s, String email) {
        return s.store.fleetByLogin(email).info.deepCopy();
    }

    /** True while the access token opens a session. */
    public static boolean hasSession(StubServer s, String token) {
        return s.store.tokens.containsKey(token);
    }

    /** True when the agent's password is this one. */
    public static boolean hasPassword(StubServer s, String fleetId, String password) {
        return s.store.fleets.get(fleetId).password.equals(password);
    }

    /** The rights requests received, oldest first. */
    public static String rightRequests(StubServer s) {
        return s.store.rightRequests.toString();
    }
}
