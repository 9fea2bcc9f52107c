/*
 * Stands in for the store back-office server, which is not part of this project: customers
 * (search, duplicates, loyalty points and promotions) and the house account (payment type 7:
 * charges, refunds, deposits, transfers and its batch), kept in memory.
 *
 * A customer's card at this store is its customerStoreGroupAccountInfo entry under the store id
 * (cardNumber, tracks, allowance = may charge, loyaltyPoints and lifetimeLoyaltyPoints), as the
 * terminal writes it; its storeAccountInfo entry holds the message and the order count. The
 * customer's "_balance" is the house-account balance in cents (deposits add, charges take).
 */
package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import static storeserver.StoreData.Fail;
import static storeserver.StoreData.num;

final class Accounts {
    private final StoreData d;
    private final Orders orders;

    Accounts(StoreData d, Orders orders) {
        this.d = d;
        this.orders = orders;
    }

    JSONObject customer(String id) {
        JSONObject c = d.get("customers", id);
        if (c == null) {
            throw new Fail(404, "Customer not found.");
        }
        return c;
    }

    /** The customer's account at this store; an empty one, not written, when it has none. */
    private JSONObject account(JSONObject customer) {
        return info(customer, "storeAccountInfo");
    }

    /** The customer's entry under the store id in the given map; an empty one, not written, when it has none. */
    private JSONObject info(JSONObject customer, String key) {
        JSONObject infos = customer.optJSONObject(key);
        return infos == null || infos.optJSONObject(d.storeId()) == null ? new JSONObject() : infos.getJSONObject(d.storeId());
    }

    /**
     * The customer's loyalty points at this store: its customerStoreGroupAccountInfo entry, created
     * when it has none with the class and the numbers the terminal reads.
     */
    static JSONObject points(StoreData d, JSONObject customer) {
        return entry(d, customer, "customerStoreGroupAccountInfo", new JSONObject().put("@class", "com.selnoto.Customer$CustomerStoreGroupAccountInfo")
                .put("netOn", "0").put("loyaltyPoints", "0").put("lifetimeLoyaltyPoints", "0"));
    }

    /** The customer's storeAccountInfo entry at this store, created as points() creates its entry. */
    static JSONObject account(StoreData d, JSONObject customer) {
        JSONObject created = new JSONObject().put("@class", "com.selnoto.Customer$StoreAccountInfo");
        for (String k : Arrays.asList("compPercentage", "orders", "totalGratuity", "totalTip", "total", "totalTax", "totalComp", "totalDiscount")) {
            created.put(k, "0");
        }
        return entry(d, customer, "storeAccountInfo", created);
    }

    private static JSONObject entry(StoreData d, JSONObject customer, String key, JSONObject created) {
        if (customer.optJSONObject(key) == null) {
            customer.put(key, new JSONObject());
        }
        if (customer.getJSONObject(key).optJSONObject(d.storeId()) == null) {
            customer.getJSONObject(key).put(d.storeId(), created);
        }
        return customer.getJSONObject(key).getJSONObject(d.storeId());
    }

    /** PUT customer: 409 with the existing customer when another one has the same e-mail or cell number. */
    JSONObject put(JSONObject in) {
        for (JSONObject c : d.all("customers")) {
            boolean other = !c.optString("id").equals(in.optString("id"));
            if (other && (same(c, in, "emailAddress") || same(c, in, "cellNumber"))) {
                throw new Fail(409, d.out(c));
            }
        }
        return (JSONObject) d.out(d.upsert("customers", in));
    }

    private static boolean same(JSONObject a, JSONObject b, String key) {
        String v = a.optString(key).trim();
        return !v.isEmpty() && v.equalsIgnoreCase(b.optString(key).trim());
    }

    /** GET customer?limit=&offset=&filter=name|email|number|phone&search= (number: the card number; phone: digits of homeNumber or cellNumber) */
    JSONArray search(String filter, String search, int offset, int limit) {
        String s = search == null ? "" : "phone".equals(filter) ? search.replaceAll("\\D", "") : search.toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        int position = 0;
        for (JSONObject c : d.all("customers")) {
            String text = "email".equals(filter) ? c.optString("emailAddress")
                    : "number".equals(filter) ? info(c, "customerStoreGroupAccountInfo").optString("cardNumber")
                    : "phone".equals(filter) ? c.optString("homeNumber").replaceAll("\\D", "") + " " + c.optString("cellNumber").replaceAll("\\D", "")
                    : c.optString("name") + " " + c.optString("firstName") + " " + c.optString("lastName");
            if (text.toLowerCase(Locale.ROOT).contains(s) && position++ >= offset && found.length() < limit) {
                found.put(d.out(c));
            }
        }
        return found;
    }

    JSONObject byParam(String param, String value) {
        for (JSONObject c : d.all("customers")) {
            JSONObject params = c.optJSONObject("params");
            if (params != null && value.equals(params.optString(param, null))) {
                return c;
            }
        }
        throw new Fail(404, "Customer not found.");
    }

    /** POST customer/byCardData and the type-7 card data: by account number or track. */
    JSONObject byCard(JSONObject card) {
        String number = number(card);
        for (JSONObject c : d.all("customers")) {
            JSONObject info = info(c, "customerStoreGroupAccountInfo");
            for (String k : new String[]{"track1", "track2", "track3"}) {
                if (!card.optString(k).isEmpty() && card.optString(k).equals(info.optString(k))) {
                    return c;
                }
            }
            if (number != null && number.equals(info.optString("cardNumber"))) {
                return c;
            }
        }
        throw new Fail(404, "Customer not found.");
    }

    /** The account number: the keyed number, else the digits before "=" (track 2) or "^" (track 1). */
    private static String number(JSONObject card) {
        for (String k : new String[]{"number", "track2", "track1"}) {
            if (!card.optString(k).isEmpty()) {
                String text = new String(Base64.getMimeDecoder().decode(card.getString(k)), StandardCharsets.UTF_8);
                String digits = text.split("[=^]")[0].replaceAll("\\D", "");
                if (!digits.isEmpty()) {
                    return digits;
                }
            }
        }
        return null;
    }

    /**
     * POST customer/{id}/redeem: 406 when the points exceed the balance and force is not set; the
     * balance itself moves when the order that redeems them is written.
     */
    JSONObject redeem(String id, JSONObject data) {
        JSONObject c = customer(id);
        JSONObject info = points(d, c);
        long points = num(data, "points", 0), balance = num(info, "loyaltyPoints", 0);
        if (points > balance && !data.optBoolean("force")) {
            throw new Fail(406, d.out(c));
        }
        return (JSONObject) d.out(c);
    }

    JSONObject clearMessage(String id) {
        JSONObject c = customer(id);
        account(c).remove("message");
        return (JSONObject) d.out(d.touch(c));
    }

    /** GET customer/{id}/promotions: the store's loyaltyPromotions, enrolled ones apart. */
    JSONObject promotions(String id) {
        JSONArray enrolled = customer(id).optJSONArray("_enrolled");
        JSONObject result = new JSONObject().put("enrolled", new JSONArray()).put("available", new JSONArray());
        for (Object p : Orders.list(d.store, "loyaltyPromotions")) {
            boolean in = enrolled != null && enrolled.toList().contains(((JSONObject) p).optString("id"));
            result.append(in ? "enrolled" : "available", d.out(p));
        }
        return result;
    }

    JSONObject enroll(String id, String promotionId) {
        JSONObject c = customer(id);
        if (Orders.byKey(d.store, "loyaltyPromotions", "id", promotionId) == null) {
            throw new Fail(404, "Promotion not found.");
        }
        if (c.optJSONArray("_enrolled") == null || !c.getJSONArray("_enrolled").toList().contains(promotionId)) {
            c.append("_enrolled", promotionId);
        }
        return (JSONObject) d.out(d.touch(c));
    }

    JSONArray promoReport(String id, int width) {
        JSONObject c = customer(id);
        JSONObject info = points(d, c);
        JSONArray lines = new JSONArray().put(Report.center("LOYALTY", width))
                .put(Report.pad(c.optString("firstName") + " " + c.optString("lastName"), "", width))
                .put(Report.pad("Points", info.optString("loyaltyPoints", "0"), width))
                .put(Report.pad("Lifetime points", info.optString("lifetimeLoyaltyPoints", "0"), width));
        for (Object p : promotions(id).getJSONArray("enrolled")) {
            lines.put(Report.pad(((JSONObject) p).optString("name"), ((JSONObject) p).optString("points"), width));
        }
        return lines;
    }

    JSONArray orders(String id) {
        JSONArray list = new JSONArray();
        for (JSONObject o : d.all("orders")) {
            JSONObject c = o.optJSONObject("customer");
            if (c != null && id.equals(c.optString("id"))) {
                list.put(o.optString("id"));
            }
        }
        return list;
    }

    /**
     * POST payment/7/{op} (deposits: payment/-1/deposit[/cancel], payment/-1/transfer): body
     * {config, cardData, refs}. The account is the customer config CUSTOMER_ID names, else the
     * card's; a transfer goes from config SOURCE_CUSTOMER_ID to DESTINATION_CUSTOMER_ID.
     * A charge needs an account that allows it; refunds, voids and adjustments find the charge by
     * its refNumber.
     */
    JSONObject houseAccount(String op, JSONObject body) {
        JSONObject card = body.optJSONObject("cardData") == null ? new JSONObject() : body.getJSONObject("cardData");
        String customerId = body.optJSONObject("config") == null ? "-1" : body.getJSONObject("config").optString("CUSTOMER_ID", "-1");
        long amount = num(card, "subTotal", 0) + num(card, "tip", 0);
        try {
            switch (op) {
                case "openBatch":
                    return response(true, "0", "Batch open.");
                case "closeBatch": {
                    JSONArray refs = Orders.list(body, "refs");
                    orders.settle(p -> num(p, "type", 0) == 7 && refs.toList().contains(p.optString("referenceNumber")));
                    for (JSONObject t : d.all("houseAccount")) {
                        if (refs.toList().contains(t.getString("refNumber"))) {
                            d.touch(t.put("settled", "true"));
                        }
                    }
                    return response(true, "0", refs.length() + " transactions settled.");
                }
                case "balance":
                    return response(true, "0", "Balance.").put("balance", (customerId.equals("-1") ? byCard(card) : customer(customerId)).optString("_balance", "0"));
                case "sale":
                case "auth":
                case "refund":
                case "deposit": {
                    JSONObject c = customerId.equals("-1") ? byCard(card) : customer(customerId);
                    boolean charge = op.equals("sale") || op.equals("auth");
                    if (charge && !info(c, "customerStoreGroupAccountInfo").optBoolean("allowance")) {
                        return response(false, "1", "House account not allowed.");
                    }
                    return transaction(c, op, charge ? -amount : amount);
                }
                case "cancel":
                case "adjust":
                case "deposit/cancel": {
                    JSONObject t = d.find("houseAccount", "refNumber", card.optString("refNumber"));
                    if (t == null || t.has("voided")) {
                        return response(false, "1", "Transaction not found.");
                    }
                    long newAmount = op.equals("adjust") ? (num(t, "amount", 0) < 0 ? -amount : amount) : 0;
                    balance(customer(t.getString("customer")), newAmount - num(t, "amount", 0));
                    d.touch(op.equals("adjust") ? t.put("amount", Long.toString(newAmount)) : t.put("voided", "true"));
                    return response(true, "0", "APPROVED").put("approval", t.getString("id")).put("refNumber", t.getString("refNumber"));
                }
                case "transfer": {
                    JSONObject config = body.getJSONObject("config"), from = customer(config.optString("SOURCE_CUSTOMER_ID")), to = customer(config.optString("DESTINATION_CUSTOMER_ID"));
                    transaction(from, op, -num(card, "subTotal", 0));
                    return transaction(to, op, num(card, "subTotal", 0));
                }
                default:
                    throw new Fail(400, "Unknown house account call: " + op);
            }
        } catch (Fail f) {
            if (f.code != 404) {
                throw f;
            }
            return response(false, "1", f.getMessage());
        }
    }

    /** Books an amount on a customer's house account; its id is the approval (the payment id). */
    private JSONObject transaction(JSONObject customer, String op, long amount) {
        String id = d.newId();
        JSONObject t = d.add("houseAccount", new JSONObject().put("id", id)
                .put("customer", customer.getString("id")).put("type", op).put("amount", Long.toString(amount))
                .put("refNumber", "H" + id).put("batchId", Long.toString(d.batchId())));
        long balance = balance(customer, amount);
        return response(true, "0", "APPROVED").put("approval", id).put("refNumber", t.getString("refNumber"))
                .put("balance", Long.toString(balance));
    }

    private long balance(JSONObject customer, long change) {
        long balance = num(customer, "_balance", 0) + change;
        d.touch(customer.put("_balance", Long.toString(balance)));
        return balance;
    }

    private static JSONObject response(boolean processed, String code, String message) {
        return new JSONObject().put("@class", "com.selnoto.host.PaymentCardDataResponse")
                .put("processed", Boolean.toString(processed)).put("code", code).put("message", message);
    }

    /** deposit/{id}: the deposit with its customer. */
    JSONObject deposit(String id) {
        JSONObject deposit = d.get("houseAccount", id);
        if (deposit == null || !deposit.optString("type").equals("deposit")) {
            throw new Fail(404, "Deposit not found.");
        }
        return (JSONObject) d.out(deposit);
    }
}
