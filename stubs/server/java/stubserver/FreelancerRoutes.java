package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Open (freelance) jobs any agent may take: unassigned tasks marked "_freelance" in the seed. An agent sees
 * those of a date that it has not declined; accepting goes through /change_job_status with freelancer_task=1.
 */
final class FreelancerRoutes {

    private FreelancerRoutes() {
    }

    static boolean isOpen(JsonObject t, Store.Fleet f) {
        return t.has("_freelance") && Store.num(t, "job_status") == TaskRoutes.UNASSIGNED
                && !(t.has("_declined_by") && t.getAsJsonArray("_declined_by").contains(new JsonPrimitive(f.id)));
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/get_freelancer_jobs", req -> {
            Store.Fleet f = st.auth(req);
            String date = req.require("job_date").substring(0, 10);
            List<JsonObject> open = new ArrayList<>();
            for (JsonObject t : st.tasks.values()) {
                if (isOpen(t, f) && date.equals(Store.taskDate(t))) open.add(t);
            }
            JsonArray jobs = new JsonArray();
            for (com.google.gson.JsonElement g : TaskRoutes.grouped(st, open)) {
                JsonObject job = new JsonObject();
                JsonArray pickups = new JsonArray(), deliveries = new JsonArray();
                for (com.google.gson.JsonElement e : g.getAsJsonArray()) {
                    e.getAsJsonObject().addProperty("accept_button", 1); // accept or decline
                    (Store.num(e.getAsJsonObject(), "job_type") == 1 ? deliveries : pickups).add(e);
                }
                job.add("pickups", pickups);
                job.add("deliveries", deliveries);
                jobs.add(job);
            }
            JsonObject data = new JsonObject();
            data.add("freelancer_tasks", jobs);
            return data;
        });

        // Registered after TaskRoutes: takes accepting an open job (freelancer_task=1), the rest goes on as before.
        s.route("/change_job_status", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = st.task(req);
            if (req.getInt("freelancer_task", 0) != 1 || !isOpen(t, f)) return TaskRoutes.changeStatus(st, req, false);
            if (req.getInt("job_status", -1) != TaskRoutes.ACCEPTED) throw new ApiError(201, "Accept the job first");
            for (JsonObject o : st.group(t)) {
                if (!isOpen(o, f)) continue;
                o.addProperty("fleet_id", f.id);
                o.addProperty("job_status", String.valueOf(TaskRoutes.ACCEPTED));
                st.addHistory(o, f, "state_changed", "Accepted at", req).addProperty("job_status", TaskRoutes.ACCEPTED);
            }
            return StubServer.ok("Job accepted", new JsonObject());
        });

        s.route("/decline_freelancer_job", req -> {
            Store.Fleet f = st.auth(req);
            JsonObject t = st.task(req);
            if (!isOpen(t, f)) throw new ApiError(201, "This job is no longer open");
            for (JsonObject o : st.group(t)) {
                if (!o.has("_declined_by")) o.add("_declined_by", new JsonArray());
                o.getAsJsonArray("_declined_by").add(f.id);
            }
            return StubServer.ok("Job declined", new JsonObject());
        });
    }
}
