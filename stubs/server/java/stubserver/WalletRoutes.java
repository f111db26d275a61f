package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;

/** The agent's wallet: transactions of a local date range with filters, and balances per wallet type. */
final class WalletRoutes {

    private WalletRoutes() {
    }

    static void register(StubServer s) {
        Store st = s.store;

        s.route("/fleet/agentWallet", req -> {
            Store.Fleet f = st.auth(req);
            LocalDate from = LocalDate.parse(req.require("starting_date").substring(0, 10));
            LocalDate to = LocalDate.parse(req.require("ending_date").substring(0, 10));
            int offset = req.getInt("timezone", 0), walletType = req.getInt("wallet_type", 0), type = req.getInt("transaction_type", 0);
            String ref = req.get("reference_id", "").toLowerCase();
            double[] balance = new double[3];
            JsonArray history = new JsonArray();
            for (JsonElement e : st.transactions) {
                JsonObject t = e.getAsJsonObject();
                if (!f.id.equals(Store.str(t, "fleet_id"))) continue;
                int wt = Store.num(t, "wallet_type");
                double amount = t.get("amount").getAsDouble();
                if (wt == 1 || wt == 2) balance[wt] += Store.num(t, "transaction_type") == 1 ? -amount : amount;
                LocalDate local = LocalDateTime.parse(Store.str(t, "creation_datetime"), Store.UTC_ISO).minusMinutes(offset).toLocalDate();
                if (local.isBefore(from) || local.isAfter(to)) continue;
                if ((walletType != 0 && wt != walletType) || (type != 0 && Store.num(t, "transaction_type") != type)) continue;
                if (!ref.isEmpty() && !Store.str(t, "reference_id").toLowerCase().contains(ref)) continue;
                if (history.size() < req.getInt("limit", Integer.MAX_VALUE)) history.add(t.deepCopy());
            }
            JsonArray wallets = new JsonArray();
            for (int wt = 1; wt <= 2; wt++) {
                JsonObject w = new JsonObject();
                w.addProperty("wallet_type", wt);
                w.addProperty("wallet_balance", Math.round(balance[wt] * 100) / 100.0);
                w.addProperty("wallet_name", wt == 1 ? "Wallet" : "Credit");
                wallets.add(w);
            }
            JsonObject data = new JsonObject();
            data.add("transaction_history", history);
            data.add("wallet_balance", wallets);
            data.addProperty("total_count", history.size());
            return data;
        });
    }
}
