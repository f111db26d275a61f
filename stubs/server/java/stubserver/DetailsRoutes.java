/*
 * Each route first resolves a task the agent may see through TaskRoutes.visibleTask, then checks
 * or changes it in the Store. The PDF export stores a small text body under a new name in
 * Store.files and answers with its files URL. get_extras builds invoice HTML only for a completed
 * task, listing the earnings report lines that Earnings stored on the task and its
 * driver_job_total, shown as 0.00 when empty.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** One task's extras: its OTP, related tasks, masked call, PDF export, invoice and the customer's rating. */
final class DetailsRoutes {

    private DetailsRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/verify_task_otp", req -> {
            JsonObject t = TaskRoutes.visibleTask(st, req, st.auth(req));
            String otp = Store.str(t, "otp");
            if (otp.isEmpty() || !otp.equals(req.get("otp", ""))) throw new ApiError(201, "Invalid OTP");
            t.addProperty("otp_pending", 0);
            return StubServer.ok("OTP verified", new JsonObject());
        });

        s.route("/get_related_tasks_fleet", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = TaskRoutes.visibleTask(st, req, f);
            JsonArray out = new JsonArray();
            for (JsonObject o : st.group(t)) {
                if (st.isAssignedTo(o, f) || st.isOfferedTo(o, f)) out.add(st.view(o));
            }
            return out;
        });

        s.route("/masking", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = TaskRoutes.visibleTask(st, req, f);
            if (Store.str(t, "customer_phone").isEmpty()) throw new ApiError(201, "The customer has no phone number");
            st.addHistory(t, f, "masked_call", "Call connected with " + Store.str(t, "customer_username"), req);
            return StubServer.ok("You will receive a call shortly", new JsonObject());
        });

        s.route("/fleet/export_task_pdf", req -> {
            JsonObject t = TaskRoutes.visibleTask(st, req, st.auth(req));
            String text = "%PDF-1.4\n% Task " + Store.str(t, "job_id") + " " + Store.str(t, "customer_username") + "\n"
                    + Store.str(t, "job_address") + "\nStatus " + TaskRoutes.name(Store.num(t, "job_status")) + "\n%%EOF\n";
            String name = (st.nextId++) + "-task-" + Store.str(t, "job_id") + ".pdf";
            st.files.put(name, new Store.StoredFile("application/pdf", text.getBytes(StandardCharsets.UTF_8)));
            return req.baseUrl(s.url()) + "files/" + name;
        });

        s.route("/get_extras", req -> {
            JsonObject t = TaskRoutes.visibleTask(st, req, st.auth(req));
            JsonObject extras = new JsonObject();
            extras.addProperty("invoice_html", Store.isCompleted(t) ? invoice(t) : "");
            extras.addProperty("paymentComplete", Store.num(t, "job_status") == TaskRoutes.SUCCESSFUL ? 1 : 0);
            return extras;
        });

        s.route("/add_ratings", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = TaskRoutes.visibleTask(st, req, f);
            if (Store.num(t, "job_status") != TaskRoutes.SUCCESSFUL) throw new ApiError(201, "Only a completed task can be rated");
            double rating = req.getDouble("rating", -1);
            if (rating < 0 || rating > 5) throw new ApiError(201, "The rating must be between 0 and 5");
            t.addProperty("customer_rating", rating);
            t.addProperty("customer_comment", req.get("comment", ""));
            return StubServer.ok("Rating saved", new JsonObject());
        });
    }

    /** A taxi fleet's open rides (vertical 1, not completed), as its FleetInfo.taxi_tasks. */
    static JsonArray taxiTasks(Store st, Store.Fleet f) {
        JsonArray out = new JsonArray();
        for (JsonObject t : st.tasks.values()) {
            if (Store.num(t, "vertical") == 1 && st.isAssignedTo(t, f) && !Store.isDeleted(t) && !Store.isCompleted(t)) out.add(st.view(t));
        }
        return out;
    }

    /** The invoice of a completed task: its earnings report lines and total. */
    static String invoice(JsonObject t) {
        StringBuilder rows = new StringBuilder();
        String total = Store.str(t, "driver_job_total").isEmpty() ? "0.00" : Store.str(t, "driver_job_total");
        if (t.has("_earnings_report")) {
            for (com.google.gson.JsonElement e : t.getAsJsonObject("_earnings_report").getAsJsonArray("formula_fields")) {
                JsonObject ff = e.getAsJsonObject();
                rows.append(String.format(Locale.ROOT, "<tr><td>%s</td><td>%s</td></tr>",
                        Store.str(ff, "display_name"), Store.str(ff, "sum")));
            }
        }
        return "<html><body><h2>Invoice for task " + Store.str(t, "job_id") + "</h2><p>" + Store.str(t, "customer_username")
                + "</p><table>" + rows + "<tr><td>Total</td><td>" + total + "</td></tr></table></body></html>";
    }
}
