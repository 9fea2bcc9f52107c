/*
 * Stands in for the store back-office server, which is not part of this project: customer orders
 * and their payments, kept by remoteId with server ids, what the store day reads from them
 * (open orders, payment refs and totals, reports), a customer's order count and the loyalty points each order write moves.
 */
package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static storeserver.StoreData.Fail;
import static storeserver.StoreData.date;
import static storeserver.StoreData.num;

final class Orders {
    /** Order keys the order write does not take from the order map itself. */
    private static final List<String> OWN_KEYS = Arrays.asList("id", "dateCreated", "dateUpdated", "selections",
            "payments", "discounts", "taxes", "rules");
    private final StoreData d;

    Orders(StoreData d) {
        this.d = d;
    }

    /** PUT order: body {order, selections, removedSelections, discounts, removedDiscounts, logs}. */
    JSONObject write(JSONObject body, long at, String terminalId) {
        requireOpen();
        JSONObject o = StoreData.in(body.getJSONObject("order"), at);
        JSONObject order = o.optString("remoteId").isEmpty() ? null : d.find("orders", "remoteId", o.optString("remoteId"));
        boolean isNew = order == null;
        if (isNew) {
            order = new JSONObject().put("id", "-1");
        }
        if (isNew || o.optLong("_lu", 0) > order.optLong("_lu", 0)) {
            for (String k : new ArrayList<>(order.keySet())) {
                if (!OWN_KEYS.contains(k) && !k.startsWith("_")) {
                    order.remove(k);
                }
            }
            for (String k : o.keySet()) {
                if (!OWN_KEYS.contains(k)) {
                    order.put(k, o.get(k));
                }
            }
            if (!order.has("taxes") && o.has("taxes")) {
                order.put("taxes", o.get("taxes"));
            }
            for (Object rule : list(o, "rules")) {
                put(order, "rules", byKey(order, "rules", "name", ((JSONObject) rule).optString("name")), (JSONObject) rule);
            }
        }
        if (num(order, "batchId", -1) != -1) {
            order.put("batchId", Long.toString(d.batchId()));
        }
        for (Object s : list(body, "selections")) {
            JSONObject sel = StoreData.in((JSONObject) s, at);
            JSONObject old = byKey(order, "selections", "remoteId", sel.optString("remoteId"));
            if (old == null || sel.optLong("_lu", 0) > old.optLong("_lu", 0) || sel.optLong("_lu", 0) == 0) {
                if (num(sel, "quantity", 1) > 0) {
                    put(order, "selections", old, keepId(sel, old));
                } else {
                    remove(order, "selections", old);
                }
            }
        }
        for (Object s : list(body, "removedSelections")) {
            remove(order, "selections", byKey(order, "selections", "remoteId", ((JSONObject) s).optString("remoteId")));
        }
        if (body.has("discounts")) {
            JSONArray discounts = new JSONArray();
            for (Object x : list(body, "discounts")) {
                JSONObject disc = StoreData.in((JSONObject) x, at);
                discounts.put(keepId(disc, byKey(order, "discounts", "remoteId", disc.optString("remoteId"))));
            }
            order.put("discounts", discounts);
        }
        for (Object x : list(body, "removedDiscounts")) {
            JSONObject disc = (JSONObject) x;
            JSONObject old = byKey(order, "discounts", "remoteId", disc.optString("remoteId"));
            remove(order, "discounts", old != null ? old : byKey(order, "discounts", "id", disc.optString("id")));
        }
        for (Object x : list(body, "logs")) {
            order.append("_logs", x);
        }
        if (!o.optString("closeDate").isEmpty()) {
            long closed = date(o, "closeDate", 0);
            order.put("closeDate", StoreData.fmt(num(order, "batchId", -1) == -1 ? closed : Math.min(closed, System.currentTimeMillis())));
        }
        if (order.optString("version").isEmpty()) {
            order.put("version", terminalId + "-" + System.currentTimeMillis());
        }
        assignIds(order);
        JSONObject customer = customer(order);
        loyalty(order, customer);
        if (isNew && customer != null) {
            // the customer's order count at this store, as its ORDERS button shows it
            JSONObject info = Accounts.account(d, customer);
            info.put("orders", Long.toString(num(info, "orders", 0) + 1));
            d.touch(customer);
        }
        return d.dataResponse(new JSONArray().put(d.out(isNew ? d.add("orders", order) : d.touch(order))));
    }

    private JSONObject customer(JSONObject order) {
        return order.optJSONObject("customer") == null ? null : d.get("customers", order.getJSONObject("customer").optString("id"));
    }

    /**
     * With MODULE_LOYALTY, each write of an order with a customer moves her points by the change of
     * the order's effect (earned less redeemed) since its last write, as the terminal keeps her
     * balance. Earned: none when the order has discounts, else each selection neither deleted,
     * complimentary nor a loyalty redemption earns its recipe's loyaltyPoints (-1: none) times its
     * quantity. Redeemed: each loyalty redemption its recipe's loyaltyPointsNeeded times its
     * quantity, and each discount its loyaltyPointsNeeded above 0. A type -9 order counts both negated.
     */
    private void loyalty(JSONObject order, JSONObject customer) {
        JSONObject params = d.store.optJSONObject("params");
        if (customer == null || params == null || !params.optBoolean("MODULE_LOYALTY")) {
            return;
        }
        long earned = 0, redeemed = 0, sign = num(order, "type", 0) == -9 ? -1 : 1;
        for (Object x : list(order, "selections")) {
            JSONObject sel = (JSONObject) x;
            JSONObject recipe = d.get("recipes", sel.optString("recipe"));
            if (recipe == null || !sel.optString("deletedBy").isEmpty() || !sel.optString("deletedForcedBy").isEmpty()) {
                continue;
            }
            if (!sel.optString("loyaltyBy").isEmpty()) {
                redeemed += Math.max(0, num(recipe, "loyaltyPointsNeeded", -1)) * num(sel, "quantity", 1);
            } else if (list(order, "discounts").isEmpty() && num(recipe, "loyaltyPoints", -1) != -1 && sel.optString("compName").isEmpty()) {
                earned += num(recipe, "loyaltyPoints", -1) * num(sel, "quantity", 1);
            }
        }
        for (Object x : list(order, "discounts")) {
            redeemed += Math.max(0, num((JSONObject) x, "loyaltyPointsNeeded", 0));
        }
        long effect = sign * (earned - redeemed), was = order.optLong("_effect", 0), wasEarned = order.optLong("_earned", 0);
        if (effect != was || sign * earned != wasEarned) {
            JSONObject info = Accounts.points(d, customer);
            info.put("loyaltyPoints", Long.toString(num(info, "loyaltyPoints", 0) + effect - was));
            info.put("lifetimeLoyaltyPoints", Long.toString(num(info, "lifetimeLoyaltyPoints", 0) + sign * earned - wasEarned));
            order.put("_effect", effect).put("_earned", sign * earned);
            d.touch(customer);
        }
    }

    /** PUT order/payment: body {order, payment}; the order must be known. */
    JSONObject writePayment(JSONObject body, long at) {
        requireOpen();
        JSONObject o = body.getJSONObject("order");
        JSONObject p = StoreData.in(body.getJSONObject("payment"), at);
        JSONObject order = d.find("orders", "remoteId", o.optString("remoteId", null));
        if (order == null) {
            throw new Fail(404, "Order not found.");
        }
        JSONObject old = byKey(order, "payments", "remoteId", p.optString("remoteId"));
        if (old == null || p.optLong("_lu", 0) > old.optLong("_lu", 0) || p.optLong("_lu", 0) == 0) {
            if (!p.has("createdBy") && order.has("server")) {
                p.put("createdBy", order.get("server"));
            }
            if (!p.has("terminal") && order.has("terminal")) {
                p.put("terminal", order.get("terminal"));
            }
            put(order, "payments", old, keepId(p, old));
            assignIds(order);
            d.touch(order);
        }
        return d.dataResponse(new JSONArray().put(d.out(order)));
    }

    /** GET order/offset/{offset}/max/{max}: the current orders by position; offset counts every order. */
    JSONObject byOffset(int offset, int max) {
        JSONArray data = new JSONArray();
        boolean partial = false;
        int position = 0;
        for (JSONObject order : current()) {
            if (position++ >= offset && num(order, "type", 0) != -8) {
                if (data.length() >= max) {
                    partial = true;
                    break;
                }
                data.put(d.out(order));
            }
        }
        return d.dataResponse(data).put("partial", Boolean.toString(partial));
    }

    /**
     * PUT order/new/byRemoteId ({existingOrders:[remoteId]}) and PUT order/byRemoteId
     * ({list:["remoteId;dateUpdatedMs;latestElapsed;version"]}): the orders the caller lacks,
     * then (byRemoteId) those newer than its copy; type 2 online orders only, 3 open ones only.
     */
    JSONObject byRemoteId(JSONObject in, boolean newOnly) {
        Map<String, String[]> known = new HashMap<>();
        for (Object r : list(in, "existingOrders")) {
            known.put(r.toString(), null);
        }
        for (Object r : list(in, "list")) {
            String[] f = r.toString().split(";");
            known.put(f[0], f);
        }
        int max = (int) num(in, "maxOrders", Integer.MAX_VALUE);
        long type = num(in, "type", 1);
        JSONArray data = new JSONArray();
        boolean partial = false;
        for (int pass = 0; pass < (newOnly ? 1 : 2) && !partial; pass++) {
            for (JSONObject order : current()) {
                String[] mine = known.get(order.optString("remoteId"));
                boolean wanted = pass == 0 ? !known.containsKey(order.optString("remoteId")) : mine != null && isNewer(order, mine);
                if (wanted && num(order, "type", 0) != -8 && (type != 2 || num(order, "type", 0) <= -100)
                        && (type != 3 || order.optString("closeDate").isEmpty())) {
                    if (data.length() >= max) {
                        partial = true;
                        break;
                    }
                    data.put(d.out(order));
                }
            }
        }
        return d.dataResponse(data).put("partial", Boolean.toString(partial));
    }

    /** The terminal's rule: versions of one id compare by time, else the smaller latestElapsed wins. */
    private static boolean isNewer(JSONObject order, String[] copy) {
        long dateUpdated = copy.length > 1 ? Long.parseLong(copy[1]) : 0;
        long latestElapsed = copy.length > 2 ? Long.parseLong(copy[2]) : 0;
        String version = copy.length > 3 ? copy[3] : null;
        String mine = order.optString("version");
        if (version == null) {
            return !mine.isEmpty();
        }
        if (mine.equals(version)) {
            return order.getLong("_t") > dateUpdated;
        }
        if (versionPart(mine, true) == versionPart(version, true)) {
            return versionPart(mine, false) > versionPart(version, false);
        }
        long myLatestElapsed = Math.max(0, System.currentTimeMillis() - StoreData.latest(order));
        return myLatestElapsed < latestElapsed || (myLatestElapsed == latestElapsed && order.getLong("_t") > dateUpdated);
    }

    /** "12-500": id 12, time 500; without a dash the id is -1 and the time 0. */
    private static long versionPart(String version, boolean id) {
        int dash = version.indexOf('-', 1);
        return dash == -1 ? (id ? -1 : 0) : Long.parseLong(id ? version.substring(0, dash) : version.substring(dash + 1));
    }

    JSONObject byRemoteId(String remoteId) {
        JSONObject order = d.find("orders", "remoteId", remoteId);
        if (order == null || num(order, "type", 0) == -8) {
            throw new Fail(404, "Order not found.");
        }
        return (JSONObject) d.out(order);
    }

    /** Orders of the open batch and future orders (batch -1), oldest first. */
    List<JSONObject> current() {
        List<JSONObject> current = new ArrayList<>();
        for (JSONObject order : d.all("orders")) {
            long batch = num(order, "batchId", -1);
            if (batch == d.batchId() || batch == -1) {
                current.add(order);
            }
        }
        return current;
    }

    boolean openOrders() {
        for (JSONObject order : current()) {
            if (num(order, "batchId", -1) != -1 && num(order, "type", 0) != -8 && order.optString("closeDate").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The open batch's payments that are not voided and pass the filter, each as {order, payment}. */
    List<JSONObject[]> payments(Predicate<JSONObject> filter) {
        List<JSONObject[]> payments = new ArrayList<>();
        for (JSONObject order : current()) {
            for (Object p : list(order, "payments")) {
                if (!((JSONObject) p).has("voidBy") && filter.test((JSONObject) p)) {
                    payments.add(new JSONObject[]{order, (JSONObject) p});
                }
            }
        }
        return payments;
    }

    static long total(JSONObject payment) {
        return num(payment, "subTotal", 0) + num(payment, "surcharge", 0) + num(payment, "gratuity", 0) + num(payment, "tip", 0);
    }

    /** GET store/paymentRefs/...: the open-order flag and the refs of the chosen payments. */
    JSONObject paymentRefs(Predicate<JSONObject> filter) {
        JSONArray refs = new JSONArray();
        for (JSONObject[] p : payments(filter)) {
            if (!p[1].optString("referenceNumber").isEmpty()) {
                refs.put(new JSONObject().put("@class", "com.selnoto.rest.internal.StoreRest$PaymentRef")
                        .put("ref", p[1].getString("referenceNumber")).put("total", Long.toString(total(p[1]))).put("id", p[1].optString("id")));
            }
        }
        return new JSONObject().put("@class", "com.selnoto.rest.internal.StoreRest$PaymentRefs")
                .put("openOrders", Boolean.toString(openOrders())).put("paymentRefs", refs);
    }

    /** Marks the chosen payments settled (batch close of a payment type or payment terminal). */
    void settle(Predicate<JSONObject> filter) {
        for (JSONObject[] p : payments(filter.and(payment -> !payment.has("dateSettled")))) {
            p[1].put("dateSettled", StoreData.fmt(System.currentTimeMillis()));
            d.touch(p[0]);
        }
    }

    /** GET store/paymentTotals/type/{type}: sales and refunds of the batch. */
    JSONObject paymentTotals(Predicate<JSONObject> filter) {
        long salesCount = 0, salesTotal = 0, refundCount = 0, refundTotal = 0;
        for (JSONObject[] p : payments(filter)) {
            long total = total(p[1]);
            if (total >= 0) {
                salesCount++;
                salesTotal += total;
            } else {
                refundCount++;
                refundTotal -= total;
            }
        }
        return new JSONObject().put("@class", "com.selnoto.rest.internal.StoreRest$PaymentTotals")
                .put("openOrders", Boolean.toString(openOrders())).put("salesCount", Long.toString(salesCount))
                .put("salesTotal", Long.toString(salesTotal)).put("refundCount", Long.toString(refundCount))
                .put("refundTotal", Long.toString(refundTotal));
    }

    private void requireOpen() {
        if (!d.isOpen()) {
            throw new Fail(409, "The store is closed.");
        }
    }

    /** Every nested object (not a customer) without an id gets a new one. */
    private void assignIds(JSONObject o) {
        if (o.has("@class") && o.optString("id", "-1").equals("-1")) {
            o.put("id", d.newId());
        }
        for (String k : o.keySet()) {
            if (!k.equals("customer")) {
                Object v = o.get(k);
                for (Object e : v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(v)) {
                    if (e instanceof JSONObject) {
                        assignIds((JSONObject) e);
                    }
                }
            }
        }
    }

    private static JSONObject keepId(JSONObject o, JSONObject old) {
        if (old != null && old.has("id")) {
            o.put("id", old.get("id"));
        }
        return o;
    }

    /** Puts an entry in a list in place of the old one, or at its end. */
    private static void put(JSONObject o, String list, JSONObject old, JSONObject entry) {
        JSONArray a = list(o, list);
        for (int i = 0; i < a.length(); i++) {
            if (a.get(i) == old) {
                a.put(i, entry);
                return;
            }
        }
        o.append(list, entry);
    }

    static JSONObject byKey(JSONObject o, String list, String key, String value) {
        for (Object e : list(o, list)) {
            if (!value.isEmpty() && value.equals(((JSONObject) e).optString(key))) {
                return (JSONObject) e;
            }
        }
        return null;
    }

    static void remove(JSONObject o, String list, JSONObject entry) {
        JSONArray a = list(o, list);
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.get(i) == entry) {
                a.remove(i);
            }
        }
    }

    static JSONArray list(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }
}
