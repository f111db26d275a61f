package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bank payouts: the agent's bank account record (kept in fleet_info "_stripe_account"; fleet_info stripe_details
 * follows it), and each completed task's earning as a transfer to that account; it went through when the account
 * is verified (stripe_details.status 1), else it is held. The account's country asks for the fields listed in the
 * seed's stripe_fields_needed; the account is verified once it has them all. The payment network itself is not rebuilt.
 */
final class StripeRoutes {

    private StripeRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/get_stripe_details_fleet", req -> account(st.auth(req)));

        s.route("/register_stripe_account", req -> {
            Store.Fleet f = st.auth(req);
            if (f.info.has("_stripe_account")) throw new ApiError(202, "A bank account is already registered");
            String number = req.require("bank_account_number");
            JsonObject dob = new JsonObject();
            dob.addProperty("day", Integer.parseInt(req.require("dob_day")));
            dob.addProperty("month", Integer.parseInt(req.require("dob_month")));
            dob.addProperty("year", Integer.parseInt(req.require("dob_year")));
            JsonObject legal = new JsonObject(), bank = new JsonObject(), verification = new JsonObject(), account = new JsonObject();
            legal.addProperty("type", req.get("bank_account_type", "individual"));
            legal.addProperty("first_name", req.require("first_name"));
            legal.addProperty("last_name", req.require("last_name"));
            legal.add("dob", dob);
            legal.addProperty("business_name", req.get("business_name", ""));
            legal.addProperty("business_tax_id", req.get("business_tax_id", ""));
            legal.add("address", new JsonObject());
            legal.add("personal_address", new JsonObject());
            verification.addProperty("status", 0);
            legal.add("verification", verification);
            bank.addProperty("country", req.require("bank_account_country"));
            bank.addProperty("currency", req.require("bank_account_currency"));
            bank.addProperty("routing_number", req.get("routing_number", ""));
            bank.addProperty("account_number", number.substring(Math.max(0, number.length() - 4)));
            account.addProperty("account_id", "acct_" + f.id + "_" + st.nextId++);
            account.add("legal_entity", legal);
            account.add("bank_details", bank);
            f.info.add("_stripe_account", account);
            f.info.addProperty("is_bank_info_required", 0);
            JsonObject details = new JsonObject();
            details.addProperty("currency", Store.str(bank, "currency"));
            details.addProperty("country", Store.str(bank, "country"));
            f.info.add("stripe_details", details);
            review(st, f);
            return StubServer.ok("Your bank account has been added and is pending verification", new JsonObject());
        });

        s.route("/update_stripe_details_fleet", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject account = account(f), legal = account.getAsJsonObject("legal_entity");
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(req.require("legal_entity")).getAsJsonObject().entrySet()) {
                if (!e.getKey().equals("verification")) legal.add(e.getKey(), e.getValue());
            }
            if (req.get("bank_details") != null) {
                JsonObject bank = JsonParser.parseString(req.get("bank_details")).getAsJsonObject();
                String number = Store.str(bank, "account_number");
                bank.addProperty("account_number", number.substring(Math.max(0, number.length() - 4)));
                account.add("bank_details", bank);
                f.info.getAsJsonObject("stripe_details").addProperty("currency", Store.str(bank, "currency"));
            }
            JsonObject data = new JsonObject();
            data.addProperty("status", review(st, f));
            return StubServer.ok("Your details have been updated", data);
        });

        s.route("/update_stripe_docs_fleet", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject verification = account(f).getAsJsonObject("legal_entity").getAsJsonObject("verification");
            boolean additional = req.files.containsKey("stripe_additional_doc");
            Req.Part part = req.files.get(additional ? "stripe_additional_doc" : "stripe_doc");
            if (part == null) throw new ApiError(100, "Parameter missing: stripe_doc");
            verification.addProperty(additional ? "additional_document" : "document", req.baseUrl(s.url()) + "files/" + FileRoutes.storeFile(st, part));
            verification.addProperty(additional ? "additional_document_purpose" : "document_purpose", req.get("stripe_purpose", ""));
            review(st, f);
            return StubServer.ok("Your document has been uploaded", new JsonObject());
        });

        s.route("/delete_stripe_account", req -> {
            Store.Fleet f = st.auth(req);
            if (!f.info.has("_stripe_account") || !Store.str(f.info.getAsJsonObject("_stripe_account"), "account_id").equals(req.get("account_id")))
                throw new ApiError(202, "No such bank account");
            f.info.remove("_stripe_account");
            f.info.getAsJsonObject("stripe_details").addProperty("status", 0);
            return StubServer.ok("Your bank account has been removed", new JsonObject());
        });

        s.route("/stripe_connect/read_transfer_history_fleet", req -> {
            Store.Fleet f = st.auth(req);
            List<JsonObject> done = new ArrayList<>();
            for (JsonObject t : st.tasks.values()) {
                if (st.isAssignedTo(t, f) && Store.num(t, "job_status") == TaskRoutes.SUCCESSFUL) done.add(t);
            }
            done.sort((a, b) -> Store.taskDateTime(b).compareTo(Store.taskDateTime(a)));
            boolean verified = f.info.has("stripe_details") && Store.num(f.info.getAsJsonObject("stripe_details"), "status") == 1;
            int offset = Math.max(0, req.getInt("offset", 0)), limit = req.getInt("limit", 20);
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(done.size(), offset + limit); i++) {
                JsonObject t = done.get(i), tr = new JsonObject();
                tr.addProperty("id", t.get("job_id").getAsLong());
                tr.addProperty("job_id", t.get("job_id").getAsLong());
                tr.addProperty("fleet_id", Integer.parseInt(f.id));
                tr.addProperty("amount", Double.parseDouble(EarningsRoutes.report(st, t).get("total_fields").getAsString()));
                tr.addProperty("currency", Store.str(f.info.getAsJsonObject("stripe_details"), "currency"));
                tr.addProperty("description", "Earnings for task " + Store.str(t, "job_id"));
                tr.addProperty("creation_datetime", Store.taskDateTime(t).replace(' ', 'T') + ".000Z");
                tr.addProperty("is_transfered", verified ? 1 : 0);
                tr.addProperty("stripe_response", verified ? "" : "No verified bank account");
                tr.addProperty("username", Store.str(f.info, "username"));
                page.add(tr);
            }
            JsonObject data = new JsonObject();
            data.add("transfer_history", page);
            data.addProperty("total_count", done.size());
            return data;
        });
    }

    private static JsonObject account(Store.Fleet f) {
        if (!f.info.has("_stripe_account")) throw new ApiError(202, "No bank account is registered yet");
        return f.info.getAsJsonObject("_stripe_account");
    }

    /** Sets the account's fields_needed (those its country asks for that it lacks) and its status; returns the status. */
    private static int review(Store st, Store.Fleet f) {
        JsonObject account = account(f), rules = st.seed.has("stripe_fields_needed") ? st.seed.getAsJsonObject("stripe_fields_needed") : new JsonObject();
        String country = Store.str(account.getAsJsonObject("bank_details"), "country");
        JsonArray needed = new JsonArray();
        for (JsonElement key : rules.has(country) ? rules.getAsJsonArray(country) : new JsonArray()) {
            JsonElement v = account;
            for (String name : key.getAsString().split("\\.")) v = v != null && v.isJsonObject() ? v.getAsJsonObject().get(name) : null;
            if (v == null || !v.isJsonPrimitive() || v.getAsString().trim().isEmpty()) needed.add(key);
        }
        account.add("fields_needed", needed);
        int status = needed.size() == 0 ? 1 : 0;
        account.getAsJsonObject("legal_entity").getAsJsonObject("verification").addProperty("status", status);
        f.info.getAsJsonObject("stripe_details").addProperty("status", status);
        return status;
    }
}
