package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Random;

/**
 * Sign-up and onboarding: a new agent (registration_status 2), the phone code it must give back (then 3, or 1
 * without a sign-up template), the template it fills in (then 4, pending), the admin's review (5 failed,
 * 6 re-verify, 7 verified) and its acknowledgement (then 1), the background check.
 */
public final class SignupRoutes {

    private static final Random RANDOM = new Random();

    private SignupRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/fleet_signup", req -> {
            String email = req.require("email");
            if (st.fleetByLogin(email) != null) throw new ApiError(201, "An account with " + email + " already exists");
            String password = req.require("password");
            if (password.length() < 6) throw new ApiError(201, "The password is too short");
            Store.Fleet f = new Store.Fleet();
            f.id = String.valueOf(100 + st.fleets.size() + 1);
            while (st.fleets.containsKey(f.id)) f.id = String.valueOf(Integer.parseInt(f.id) + 1);
            f.email = email;
            f.password = password;
            f.info = st.fleetDefaults.deepCopy();
            f.info.addProperty("fleet_id", f.id);
            f.info.addProperty("name", req.require("name"));
            f.info.addProperty("username", req.get("login_id", ""));
            f.info.addProperty("email", email);
            f.info.addProperty("phone", req.get("country_code", "") + " " + req.require("phone"));
            f.info.addProperty("is_available", "0");
            f.info.addProperty("registration_status", 2);
            f.info.addProperty("signup_template_name", Store.str(st.signupTemplate, "name"));
            f.info.add("signup_template_data", st.signupTemplate.has("items") ? st.signupTemplate.get("items").deepCopy() : new JsonArray());
            f.info.addProperty("fleet_signup_otp_message", "Enter the code sent to " + Store.str(f.info, "phone"));
            st.fleets.put(f.id, f);
            newOtp(st, f);
            JsonObject data = new JsonObject();
            data.addProperty("access_token", st.issueToken(f));
            data.add("fleet_info", f.info.deepCopy());
            data.addProperty("registration_status", 2);
            return StubServer.ok("Signed up successfully", data);
        });

        s.route("/resend_signup_otp", req -> {
            Store.Fleet f = st.auth(req);
            if (Store.num(f.info, "registration_status") != 2) throw new ApiError(201, "Your phone is already verified");
            newOtp(st, f);
            return StubServer.ok("A new code has been sent to " + Store.str(f.info, "phone"), null);
        });

        s.route("/verify_fleet_signup_otp", req -> {
            Store.Fleet f = st.auth(req);
            String otp = st.signupOtps.get(f.id);
            if (otp == null || !otp.equals(req.get("otp", "").trim())) throw new ApiError(201, "The code is wrong");
            st.signupOtps.remove(f.id);
            boolean template = f.info.getAsJsonArray("signup_template_data").size() > 0;
            return status(f, template ? 3 : 1, "Phone number verified");
        });

        s.route("/view_signup_fleet", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject data = new JsonObject();
            data.add("signup_template_items", f.info.get("signup_template_data").deepCopy());
            data.addProperty("signup_template_name", Store.str(f.info, "signup_template_name"));
            data.addProperty("is_team_enabled", Store.num(f.info, "is_team_enabled"));
            data.addProperty("is_editable", Store.num(f.info, "registration_status") == 1 ? 0 : 1);
            return data;
        });

        s.route("/get_teams_tags_onsignup", req -> {
            st.auth(req);
            JsonObject data = new JsonObject();
            data.add("teams", st.teams.deepCopy());
            data.add("tags", new JsonArray());
            return data;
        });

        // fields: [{label, data, expiry_date?}] for the agent's template; required ones must carry data
        s.route("/submit_signup_template", req -> {
            Store.Fleet f = st.auth(req);
            JsonArray given = JsonParser.parseString(req.require("fields")).getAsJsonArray();
            for (JsonElement e : f.info.getAsJsonArray("signup_template_data")) {
                JsonObject item = e.getAsJsonObject();
                String value = "";
                for (JsonElement g : given) {
                    JsonObject field = g.getAsJsonObject();
                    if (Store.str(field, "label").equals(Store.str(item, "label"))) value = Store.str(field, "data");
                }
                if (Store.num(item, "required") == 1 && value.isEmpty()) throw new ApiError(201, Store.str(item, "display_name") + " is required");
                item.addProperty("fleet_data", value);
            }
            if (req.get("team") != null) f.info.addProperty("team", req.get("team"));
            int status = Store.num(f.info, "registration_status") == 1 ? 1 : 4;
            return status(f, status, "Your details have been submitted");
        });

        s.route("/acknowledge_signup_verification", req -> {
            Store.Fleet f = st.auth(req);
            if (Store.num(f.info, "registration_status") != 7) throw new ApiError(201, "Your account is not verified yet");
            f.info.addProperty("registration_status", 1);
            return StubServer.ok("Welcome aboard", SessionRoutes.loginData(st, f, req.get("access_token"), req));
        });

        // the background-check documents, named in fleet_info.checker_document_url
        s.routePrefix("/checkr/", req -> {
            String name = req.path.substring("/checkr/".length());
            String html = "<html><body><h1>" + name + "</h1><p>" + Store.str(st.checkrDocuments, name).replace("{company}",
                    req.get("company_name", "")) + "</p></body></html>";
            StubServer.send(req.exchange, 200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return StubServer.RAW_SENT;
        });

        s.route("/insert_checkr_fleet", req -> {
            Store.Fleet f = st.auth(req);
            String ssn = req.require("ssn_number").replaceAll("[\\s-]", "");
            if (!ssn.matches("\\d{9}")) throw new ApiError(201, "The social security number must have 9 digits");
            JsonObject check = new JsonObject();
            check.addProperty("fleet_id", f.id);
            check.addProperty("signed_name", req.require("signed_name"));
            check.addProperty("ssn_last4", ssn.substring(5));
            check.addProperty("copy_requested", req.getInt("copy_requested", 0));
            check.addProperty("requested_at", Store.nowLocal());
            st.backgroundChecks.add(check);
            f.info.addProperty("checker_authorization", 1);
            return StubServer.ok("Your background check has been requested", null);
        });
    }

    private static Object status(Store.Fleet f, int status, String message) {
        f.info.addProperty("registration_status", status);
        JsonObject data = new JsonObject();
        data.addProperty("registration_status", status);
        return StubServer.ok(message, data);
    }

    private static void newOtp(Store st, Store.Fleet f) {
        st.signupOtps.put(f.id, String.format("%04d", RANDOM.nextInt(10000)));
    }

    /** The phone code the server last made for the agent (what the SMS would carry), or null. */
    public static String otp(StubServer s, String email) {
        Store.Fleet f = s.store.fleetByLogin(email);
        return f == null ? null : s.store.signupOtps.get(f.id);
    }

    /** The background checks requested, oldest first. */
    public static String backgroundChecks(StubServer s) {
        return s.store.backgroundChecks.toString();
    }

    /** The admin's review of a submitted sign-up: status 5 (failed), 6 (re-verify) or 7 (verified), with a message. */
    public static void review(StubServer s, String email, int status, String message) {
        synchronized (s.store) {
            JsonObject info = s.store.fleetByLogin(email).info;
            info.addProperty("registration_status", status);
            info.addProperty("admin_action_message", message);
        }
    }
}
