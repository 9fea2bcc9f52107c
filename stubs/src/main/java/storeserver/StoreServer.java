/*
 * Stands in for the store back-office server, which is not part of this project and cannot be
 * had: the HTTP side of it. It answers {URL}/internal/... as the terminal expects, for one store
 * held in memory and loaded at start from the store data file (storeserver/store.json beside this
 * class, or the file named as second argument).
 *
 * Start: java -cp stubs/target/classes:<org.json jar> storeserver.StoreServer [port [store.json]]
 * (port also from -Dstoreserver.port, default 8080). It binds 127.0.0.1 only.
 *
 * Every call but terminal/associate needs Basic storeId:deviceId of an associated device, else
 * 499 (/ReceiptEmail.jsp, which the terminal calls on this host and port, takes them as store_id
 * and uid). Requests are handled one at a time (the server's single dispatcher thread).
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static storeserver.StoreData.Fail;
import static storeserver.StoreData.num;

public class StoreServer {
    /** What a terminal reports about its device in PUT terminal; the rest of a terminal is the store's. */
    private static final List<String> DEVICE_KEYS = Arrays.asList("make", "model", "serialNumber", "printerMake",
            "printerModel", "printerSerialNumber", "operatingSystem", "architecture", "cpus", "ram", "sdkVersion",
            "appVersion", "libVersion", "ip", "networkName", "installDate", "jarFilename", "currentVersion", "downloadStatus");

    private final StoreData d;
    private final Orders orders;
    private final Accounts accounts;

    StoreServer(StoreData d) {
        this.d = d;
        this.orders = new Orders(d);
        this.accounts = new Accounts(d, orders);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("storeserver.port", 8080);
        String file = args.length > 1 ? args[1] : System.getProperty("storeserver.data");
        try (InputStream in = file != null ? new java.io.FileInputStream(file) : StoreServer.class.getResourceAsStream("store.json")) {
            StoreServer server = new StoreServer(new StoreData(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", server::handle);
            http.start();
            System.out.println("Store server for store " + server.d.storeId() + " on http://127.0.0.1:" + port
                    + "/rest (association code " + server.d.server.optString("associationCode") + ")");
        }
    }

    private void handle(HttpExchange ex) {
        int code = 200;
        Object answer;
        try {
            String path = ex.getRequestURI().getPath();
            String[] p = path.substring(path.contains("/internal/") ? path.indexOf("/internal/") + 10 : 1).split("/");
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.startsWith("[") ? new JSONObject().put("root", new JSONArray(text))
                    : text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            boolean receipt = p[0].equals("ReceiptEmail.jsp");
            String[] auth = receipt ? new String[]{query.getOrDefault("store_id", ""), query.getOrDefault("uid", "")}
                    : basic(ex.getRequestHeaders().getFirst("Authorization"));
            if (p[0].equals("terminal") && p.length > 1 && p[1].equals("associate")) {
                answer = associate(auth, body, "true".equals(query.get("useOldUdid")));
            } else {
                JSONObject terminal = auth[0].equals(d.storeId()) ? d.find("terminals", "_udid", auth[1]) : null;
                if (terminal == null) {
                    throw new Fail(499, "Terminal not authorized.");
                }
                answer = receipt ? receiptEmail(query) : route(ex.getRequestMethod(), p, query, body, System.currentTimeMillis(), terminal.getString("id"));
            }
        } catch (Fail f) {
            code = f.code;
            answer = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = e instanceof IllegalArgumentException || e instanceof org.json.JSONException || e instanceof IndexOutOfBoundsException ? 400 : 500;
            answer = e.toString();
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] bytes = (answer instanceof JSONArray ? new JSONObject().put("root", answer) : answer).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (answer instanceof String ? "text/plain" : "application/json") + "; charset=UTF-8");
            ex.sendResponseHeaders(code, bytes.length);
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String[] basic(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return new String[]{"", ""};
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon == -1 ? new String[]{pair, ""} : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    /**
     * POST terminal/associate: Basic storeId:associationCode and {udid}; binds the device to its
     * terminal, else to a terminal no device has, else to a new one. With useOldUdid=true the
     * password is the device id a terminal was bound to (or its TS_UID param), and {udid}
     * replaces it.
     */
    private JSONObject associate(String[] auth, JSONObject body, boolean useOldUdid) {
        String udid = body.optString("udid"), code = d.server.optString("associationCode");
        JSONObject terminal = null;
        if (auth[0].equals(d.storeId()) && useOldUdid) {
            for (JSONObject t : d.all("terminals")) {
                JSONObject params = t.optJSONObject("params");
                boolean old = auth[1].equals(t.optString("_udid")) || (params != null && auth[1].equals(params.optString("TS_UID")));
                terminal = terminal == null && !auth[1].isEmpty() && old ? t : terminal;
            }
        } else if (auth[0].equals(d.storeId()) && !code.isEmpty() && auth[1].equals(code) && !udid.isEmpty()) {
            terminal = d.find("terminals", "_udid", udid);
            for (JSONObject t : d.all("terminals")) {
                terminal = terminal == null && !t.has("_udid") ? t : terminal;
            }
            if (terminal == null) {
                int number = d.group("terminals").size() + 1;
                terminal = d.add("terminals", new JSONObject().put("@class", "com.selnoto.Terminal").put("name", "Terminal " + number)
                        .put("number", Integer.toString(number)).put("cpus", "0").put("ram", "0").put("params", new JSONObject()));
            }
        }
        if (terminal == null || udid.isEmpty()) {
            throw new Fail(401, "Wrong store id or association code.");
        }
        d.touch(terminal.put("_udid", udid));
        System.out.println("Device " + udid + " associated with terminal " + terminal.getString("id"));
        return new JSONObject().put("terminal", terminal.getString("id"));
    }

    private Object route(String method, String[] p, Map<String, String> q, JSONObject body, long at, String terminalId) {
        String m = method + " " + p[0];
        String a = p.length > 1 ? p[1] : "", b = p.length > 2 ? p[2] : "", c = p.length > 3 ? p[3] : "";
        switch (m) {
            case "PUT store":
                if (!a.equals(d.storeId())) {
                    throw new Fail(404, "Unknown store " + a);
                }
                if (b.isEmpty()) {
                    return d.dataResponse(d.changes(StoreData.date(body, "dateUpdated", 0)));
                }
                if (b.equals("open")) {
                    if (!d.isOpen()) {
                        d.store.put("openedBy", body.optString("user")).put("openedFrom", body.optString("terminal"))
                                .put("openedOn", StoreData.fmt(StoreData.date(body, "date", at)));
                        for (String k : new String[]{"creditCardDiscountRate", "onlineCreditCardDiscountRate", "debitCardDiscountRate", "exchangeRates"}) {
                            d.store.put(k, body.opt(k));
                        }
                        d.touch(d.store);
                    }
                    return new JSONObject();
                }
                if (b.equals("close")) {
                    if (orders.openOrders()) {
                        throw new Fail(409, "The store has open orders.");
                    }
                    for (String k : new String[]{"openedBy", "openedFrom", "openedOn", "closedBy", "closedFrom", "closedOn"}) {
                        d.store.remove(k);
                    }
                    d.store.put("batchId", Long.toString(d.batchId() + 1)).put("lastClose", d.touch(d.store).getString("dateUpdated"));
                    return new JSONObject().put("value", d.store.getString("lastClose"));
                }
                break;
            case "GET store":
                switch (a) {
                    case "ping":
                        return new JSONObject();
                    case "keyStoreManagerData":
                        if (d.server.optJSONObject("keyStoreManagerData") == null) {
                            throw new Fail(404, "No key store data for this store.");
                        }
                        return d.server.getJSONObject("keyStoreManagerData").put("@class", "com.selnoto.rest.internal.StoreRest$KeyStoreManagerPasswords");
                    case "paymentRefs":
                        if (b.equals("type")) {
                            return orders.paymentRefs(x -> x.optString("type").equals(c) && !x.has("dateSettled"));
                        }
                        boolean settled = p.length > 4 && p[4].equals("settled");
                        return orders.paymentRefs(x -> x.optString("paymentTerminal").equals(c) && x.has("dateSettled") == settled);
                    case "paymentTotals":
                        return orders.paymentTotals(x -> x.optString("type").equals(c));
                    default:
                        if (b.equals("isOpen")) {
                            return new JSONObject().put("value", Boolean.toString(d.isOpen()));
                        }
                }
                break;
            case "POST store":
                switch (a) {
                    case "mail":
                        return mail(body);
                    case "report":
                        return Report.build(d, body);
                    default:
                        if (b.equals("downloadCompleted")) {
                            d.add("downloads", body.put("id", "-1"));
                            return new JSONObject();
                        }
                }
                break;
            case "PUT terminal": {
                JSONObject t = known("terminals", terminalId);
                boolean changed = false;
                for (String k : DEVICE_KEYS) {
                    if (body.has(k)) {
                        changed |= !body.get(k).toString().equals(t.optString(k, null));
                        t.put(k, body.get(k));
                    }
                }
                return d.out(changed ? d.touch(t) : t);
            }
            case "POST terminal": {
                JSONObject t = known("terminals", body.optString("terminal"));
                if (body.optBoolean("enabled")) {
                    t.remove("disabledByUser");
                    t.remove("disabledByUserOn");
                } else {
                    t.put("disabledByUser", known("users", body.optString("user")).getString("id"))
                            .put("disabledByUserOn", body.optString("date", StoreData.fmt(at)));
                }
                return d.out(d.touch(t));
            }
            case "GET terminal":
            case "GET user":
                if (b.equals("processedCommand")) {
                    return d.out(d.touch(known("terminals", a).put("command", (Object) null)));
                }
                if (!c.isEmpty()) {
                    return param(p[0] + "s", a, b, c);
                }
                break;
            case "DELETE terminal":
            case "DELETE user":
                return m.equals("DELETE user") && (b.equals("track1") || b.equals("fmd")) ? card(a, b, null) : param(p[0] + "s", a, b, null);
            case "POST user":
                return card(a, b, body.has(b) || body.isEmpty() ? body.optString(b) : body.optString(body.keys().next()));
            case "GET order":
                if (a.equals("offset")) {
                    return orders.byOffset(Integer.parseInt(b), Integer.parseInt(p[4]));
                }
                if (a.equals("remoteId")) {
                    return orders.byRemoteId(b);
                }
                if (d.get("orders", a) != null) {
                    return d.out(d.get("orders", a));
                }
                throw new Fail(404, "Order not found.");
            case "PUT order":
                switch (a) {
                    case "":
                        return orders.write(body, at, terminalId);
                    case "payment":
                        return orders.writePayment(body, at);
                    case "byRemoteId":
                        return orders.byRemoteId(body, false);
                    case "new":
                        return orders.byRemoteId(body, true);
                    default:
                        break;
                }
                break;
            case "POST payment":
                if (!a.equals("7") && !a.equals("-1")) {
                    throw new Fail(404, "Payment type " + a + " has no host on the store server.");
                }
                return accounts.houseAccount(c.isEmpty() ? b : b + "/" + c, body);
            case "GET paymentTerminal":
                orders.settle(x -> x.optString("paymentTerminal").equals(a));
                return new JSONObject();
            case "PUT attendance":
                return d.out(d.upsert("attendance", StoreData.in(body, at), "remoteId"));
            case "POST attendance":
                return a.equals("clockIn") ? clockIn(StoreData.in(body, at)) : clockOut(body, at);
            case "PUT cashInOut":
                if (a.equals("pettyCash")) {
                    // an entry without a known id is matched on the fields CashInOutPettyCash.equals
                    // compares, and is kept not updated, so that no terminal reading it sends it again
                    JSONObject held = d.get("pettyCash", body.optString("id"));
                    for (JSONObject x : d.all("pettyCash")) {
                        boolean same = held == null;
                        for (String k : Arrays.asList("user", "terminal", "amount", "note", "date", "batchId", "type", "currencyCode", "interimDeposit")) {
                            same &= x.optString(k).equals(body.optString(k));
                        }
                        held = same ? x : held;
                    }
                    return d.out(d.upsert("pettyCash", body.put("id", held == null ? "-1" : held.getString("id")).put("updated", "false")));
                }
                return d.out(d.upsert("cashInOut", StoreData.in(body, at).put("updated", "false"), "user", "cashInDate"));
            case "POST cashInOut": {
                JSONObject found = d.get("cashInOut", body.optString("id"));
                for (JSONObject x : d.all("cashInOut")) {
                    found = found == null && x.optString("user").equals(body.optString("user"))
                            && x.optString("cashInDate").equals(body.optString("cashInDate"))
                            && x.optString("cashDrawer").equals(body.optString("cashDrawer")) ? x : found;
                }
                if (found == null) {
                    throw new Fail(404, "Cash in/out not found.");
                }
                return d.out(found);
            }
            case "PUT cashDrawer":
                d.add("noSales", body.put("id", "-1"));
                return new JSONObject().put("value", "true");
            case "PUT safe": {
                JSONObject safe = known("safes", a);
                JSONObject entry = StoreData.in(body, at);
                if (entry.optString("id", "-1").equals("-1")) {
                    entry.put("id", d.newId());
                }
                // breakDown is the running total, so the entries are kept unserved: Safe.read takes
                // breakDown as sent, and clears its own when the key is missing
                Orders.remove(safe, "_depositWithdrawals", Orders.byKey(safe, "_depositWithdrawals", "id", entry.getString("id")));
                safe.append("_depositWithdrawals", entry).put("depositWithdrawals", new JSONArray());
                JSONObject breakDown = safe.optJSONObject("breakDown", new JSONObject());
                JSONObject counts = breakDown.optJSONObject(entry.optString("currencyCode"), new JSONObject());
                JSONObject given = entry.optJSONObject("breakDown", new JSONObject());
                for (String amount : given.keySet()) {
                    long count = num(counts, amount, 0) + num(given, amount, 0);
                    counts.put(amount, count == 0 ? null : Long.toString(count));
                }
                safe.put("breakDown", breakDown.put(entry.optString("currencyCode"), counts));
                d.touch(safe);
                return d.out(entry);
            }
            case "PUT authRequest":
                return d.out(d.upsert("authRequests", StoreData.in(body, at), "remoteId"));
            case "POST authRequest": {
                JSONArray list = new JSONArray();
                d.all("authRequests").forEach(x -> list.put(d.out(x)));
                return list;
            }
            case "PUT message": {
                JSONObject message = known("messages", a);
                JSONObject read = Orders.byKey(message, "read", "user", body.optString("user"));
                if (read == null) {
                    message.append("read", new JSONObject().put("@class", "com.selnoto.Message$Read").put("user", body.optString("user"))
                            .put("terminal", body.optString("terminal")).put("date", body.optString("date")));
                }
                return d.out(d.touch(message));
            }
            case "PUT announcerStatus": {
                JSONArray list = new JSONArray();
                for (Object x : Orders.list(body, "root")) {
                    list.put(d.out(d.add("announcerStatus", StoreData.in((JSONObject) x, at).put("id", "-1"))));
                }
                return list;
            }
            case "GET announcerStatus": {
                JSONArray list = new JSONArray();
                d.all("announcerStatus").stream().filter(x -> x.getLong("_t") > Long.parseLong(a)).forEach(x -> list.put(d.out(x)));
                return list;
            }
            case "GET customer":
                if (a.isEmpty()) {
                    return accounts.search(q.get("filter"), q.get("search"), Integer.parseInt(q.getOrDefault("offset", "0")),
                            Integer.parseInt(q.getOrDefault("limit", "100")));
                }
                switch (b) {
                    case "":
                        return d.out(accounts.customer(a));
                    case "promoReport":
                        return accounts.promoReport(a, Integer.parseInt(c));
                    case "promotions":
                        return accounts.promotions(a);
                    case "enroll":
                        return accounts.enroll(a, c);
                    case "clearMessage":
                        return accounts.clearMessage(a);
                    case "orders":
                        return accounts.orders(a);
                    default:
                        return d.out(accounts.byParam(a, b));
                }
            case "PUT customer":
                return accounts.put(StoreData.in(body, at));
            case "POST customer":
                return a.equals("byCardData") ? d.out(accounts.byCard(body)) : accounts.redeem(a, body);
            case "GET deposit":
                return accounts.deposit(a);
            case "GET item":
                if (b.equals("price")) {
                    return price(known("items", a), Long.parseLong(c));
                }
                break;
            case "GET recipe":
                if (a.equals("shrink")) {
                    return d.server.optJSONArray("shrinkReasons") == null ? new JSONArray() : d.server.getJSONArray("shrinkReasons");
                }
                if (b.equals("availability")) {
                    JSONObject recipe = known("recipes", a);
                    recipe.put("availability", c.equals("-1") ? null : c);
                    return d.out(d.touch(recipe));
                }
                if (b.equals("barCode")) {
                    return d.out(d.touch(known("recipes", a).put("barCode", c)));
                }
                break;
            case "POST recipe": {
                JSONObject shrink = d.add("shrinks", body.put("id", "-1"));
                JSONObject recipe = d.get("recipes", body.optString("recipe"));
                if (recipe != null && recipe.has("availability")) {
                    recipe.put("availability", Long.toString(Math.max(0, num(recipe, "availability", 0) - 100 * num(body, "quantity", 0))));
                    d.touch(recipe);
                }
                return d.out(shrink);
            }
            default:
                break;
        }
        if (method.equals("GET") && p.length == 2) {
            JSONObject o = d.lookup(p[0], a);
            if (o != null) {
                return d.out(o);
            }
        }
        throw new Fail(404, "Not found: " + method + " " + String.join("/", p));
    }

    private JSONObject known(String group, String id) {
        JSONObject o = d.get(group, id);
        if (o == null) {
            throw new Fail(404, "Unknown " + group + " " + id);
        }
        return o;
    }

    /** GET terminal|user/{id}/{param}/{value} sets, DELETE .../{param} removes a param. */
    private Object param(String group, String id, String param, String value) {
        JSONObject o = known(group, id);
        if (o.optJSONObject("params") == null) {
            o.put("params", new JSONObject());
        }
        o.getJSONObject("params").put(param, value);
        return d.out(d.touch(o));
    }

    /** POST user/{id}/track1|fmd sets, DELETE removes the user's card track or fingerprint (Base64). */
    private Object card(String id, String key, String value) {
        return d.out(d.touch(known("users", id).put(key, value == null || value.isEmpty() ? null : value)));
    }

    /** GET item/{id}/price/{price}: the new price and each tax amount again from the tax's rate and rounding. */
    private Object price(JSONObject item, long price) {
        item.put("price", Long.toString(price));
        JSONObject taxes = item.optJSONObject("taxes");
        for (String taxId : taxes == null ? new String[0] : taxes.keySet().toArray(new String[0])) {
            JSONObject tax = known("taxes", taxId);
            double amount = price * num(tax, "percentage", 0) / 10000.0;
            long rounding = num(tax, "roundingMethod", 3);
            taxes.put(taxId, Long.toString(rounding == 1 ? (long) Math.floor(amount) : rounding == 2 ? Math.round(amount) : (long) Math.ceil(amount)));
        }
        return d.out(d.touch(item));
    }

    /** POST attendance/clockIn ({remoteId, user, forcedBy, reason, role, date}): a new shift from the store's template. */
    private Object clockIn(JSONObject in) {
        JSONObject user = known("users", in.optString("user"));
        for (JSONObject x : d.all("attendance")) {
            if (x.optString("user").equals(user.getString("id")) && !x.has("endTime")) {
                throw new Fail(409, "Already clocked in.");
            }
        }
        JSONObject role = d.get("roles", in.optString("role"));
        JSONObject shift = new JSONObject(d.server.getJSONObject("attendanceTemplate").toString()).put("id", "-1")
                .put("remoteId", in.optString("remoteId")).put("user", user.getString("id")).put("store", d.storeId())
                .put("startTime", in.optString("date", StoreData.fmt(System.currentTimeMillis())))
                .put("hourlyWages", (role != null ? role : user).optString("hourlyWages", "0")).put("_lu", in.optLong("_lu", System.currentTimeMillis()));
        if (role != null) {
            shift.put("role", role.getString("id"));
        }
        if (!in.optString("forcedBy").isEmpty()) {
            shift.put("startForcedBy", in.getString("forcedBy")).put("startForcedReason", in.optString("reason"));
        }
        return d.out(d.add("attendance", shift));
    }

    /** POST attendance/clockOut ({id, remoteId, user, cashTips, nonCashTips, tipOut, deliveryCharges, date}). */
    private Object clockOut(JSONObject in, long at) {
        JSONObject shift = d.get("attendance", in.optString("id"));
        shift = shift != null ? shift : d.find("attendance", "remoteId", in.optString("remoteId", null));
        if (shift == null) {
            throw new Fail(404, "Not clocked in.");
        }
        for (String k : new String[]{"cashTips", "nonCashTips", "tipOut", "deliveryCharges"}) {
            shift.put(k, Long.toString(num(in, k, 0)));
        }
        shift.put("endTime", in.optString("date", StoreData.fmt(at))).put("_lu", at);
        return d.out(d.touch(shift));
    }

    /**
     * GET /ReceiptEmail.jsp?store_id=&uid=&email=&order_id= (or &customerName=&cardNumber=), beside
     * /rest: mails an order's receipt or a customer's card number.
     */
    private Object receiptEmail(Map<String, String> q) {
        JSONObject order = d.get("orders", q.getOrDefault("order_id", ""));
        StringBuilder text = new StringBuilder();
        if (order == null) {
            text.append(q.get("customerName")).append(": card ").append(q.get("cardNumber"));
        } else {
            for (Object s : Orders.list(order, "selections")) {
                JSONObject item = d.get("items", ((JSONObject) s).optString("refId"));
                text.append(Report.pad(((JSONObject) s).optString("quantity", "1") + " " + (item == null ? "" : item.optString("name")),
                        Report.money(num((JSONObject) s, "price", 0)), 32)).append('\n');
            }
            for (Object x : Orders.list(order, "payments")) {
                text.append(Report.pad("Paid", Report.money(Orders.total((JSONObject) x)), 32)).append('\n');
            }
        }
        return mail(new JSONObject().put("to", q.getOrDefault("email", "")).put("body", text.toString())
                .put("subject", order == null ? "Your card" : "Receipt " + order.optString("name")));
    }

    /** POST store/mail: kept and logged; a bad address is refused the way a mail library names it. */
    private Object mail(JSONObject mail) {
        for (String k : new String[]{"to", "cc", "bcc"}) {
            for (String address : mail.optString(k).split("[,;]")) {
                if (!address.isBlank() && !address.trim().matches("[^@\\s]+@[^@\\s]+")) {
                    throw new Fail(400, "javax.mail.internet.AddressException: Illegal address in string ``" + address.trim() + "''");
                }
            }
        }
        if (mail.optString("to").isBlank()) {
            throw new Fail(400, "javax.mail.internet.AddressException: No recipient addresses");
        }
        d.add("mails", mail.put("id", "-1"));
        System.out.println("MAIL to " + mail.optString("to") + ": " + mail.optString("subject") + "\n" + mail.optString("body"));
        return new JSONObject();
    }
}
