package stubserver;

import com.google.gson.JsonObject;

/** Profile, settings, language and rights; also what tests read of an agent's account. */
public final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;
    }

    /** A copy of the agent's fleet_info as the server keeps it. */
    public static JsonObject fleetInfo(StubServer s, String fleetId) {
        return s.store.fleets.get(fleetId).info.deepCopy();
    }

    /** True while the access token opens a session. */
    public static boolean hasSession(StubServer s, String token) {
        return s.store.tokens.containsKey(token);
    }
}
