package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Login, token login, logout, forgot password, consent, duty status. */
final class SessionRoutes {

    private SessionRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        // login id in "email" (also accepted: "login_id", "username"), password in "password"
        s.route("/fleet_login", req -> {
            String login = req.get("email", req.get("login_id", req.get("username", "")));
            String password = req.get("password", "");
            if (login.isEmpty() || password.isEmpty()) throw new ApiError(100, "Please enter your e-mail and password");
            Store.Fleet f = st.fleetByLogin(login.trim());
            if (f == null || !f.password.equals(password)) throw new ApiError(201, "Invalid e-mail or password");
            return StubServer.ok("Logged in successfully", loginData(st, f, st.issueToken(f), req));
        });

        s.route("/fleet_access_token_login", req -> {
            Store.Fleet f = st.auth(req);
            return StubServer.ok("Logged in successfully", loginData(st, f, req.get("access_token"), req));
        });

        s.route("/fleet_logout", req -> {
            st.auth(req);
            st.tokens.remove(req.get("access_token"));
            return StubServer.ok("Logged out successfully", null);
        });

        s.route("/fleet_forgot_password_from_email", req -> {
            String email = req.require("email");
            Store.Fleet f = st.fleetByLogin(email);
            if (f == null) throw new ApiError(201, "No account is registered with " + email);
            JsonObject reset = new JsonObject();
            reset.addProperty("fleet_id", f.id);
            reset.addProperty("email", f.email);
            reset.addProperty("requested_at", Store.nowLocal());
            st.passwordResets.add(reset);
            return StubServer.ok("A link to reset your password has been sent to " + f.email, null);
        });

        s.route("/update_fleet_consent", req -> {
            Store.Fleet f = st.auth(req);
            int consent = req.getInt("terms_and_conditions", 1);
            f.info.addProperty("terms_and_conditions", consent);
            return StubServer.ok("Consent saved", null);
        });

        s.route("/change_fleet_status", req -> {
            Store.Fleet f = st.auth(req);
            String raw = req.require("is_available");
            int available = req.getInt("is_available", -1);
            if (available != 0 && available != 1) throw new ApiError(201, "Invalid is_available: " + raw);
            f.info.addProperty("is_available", String.valueOf(available));
            if (req.get("latitude") != null) f.info.addProperty("latitude", req.get("latitude"));
            if (req.get("longitude") != null) f.info.addProperty("longitude", req.get("longitude"));
            JsonObject data = new JsonObject();
            data.addProperty("is_available", available);
            return StubServer.ok(available == 1 ? "You are now on duty" : "You are now off duty", data);
        });
    }

    /** The update popup for the request's app_version: none when up to date or not given, forced below min_version. */
    static JsonObject popup(Store st, Req req) {
        JsonObject release = st.appRelease, popup = new JsonObject();
        int version = req.getInt("app_version", 0), latest = Store.num(release, "latest_version");
        if (req.get("app_version") == null || version >= latest) return popup;
        for (String key : new String[]{"title", "text", "app_url"}) popup.addProperty(key, Store.str(release, key));
        popup.addProperty("cur_version", String.valueOf(latest));
        popup.addProperty("is_force", version < Store.num(release, "min_version") ? "1" : "0");
        return popup;
    }

    /** LoginData: {fleet_info: [FleetInfo + access_token], popup: {} or the update popup}; "{server}/" in it = this server. */
    static JsonObject loginData(Store st, Store.Fleet f, String token, Req req) {
        JsonObject info = JsonParser.parseString(f.info.toString().replace("{server}/", req.baseUrl(""))).getAsJsonObject();
        if (Store.num(info, "vertical") == 1) info.add("taxi_tasks", DetailsRoutes.taxiTasks(st, f));
        info.addProperty("access_token", token);
        info.addProperty("fleet_id", f.id);
        info.addProperty("email", f.email);
        JsonArray list = new JsonArray();
        list.add(info);
        JsonObject data = new JsonObject();
        data.add("fleet_info", list);
        data.add("popup", popup(st, req));
        return data;
    }
}
