/*
 * Stands in for the store back-office server, which is not part of this project: the in-memory
 * state of one store (loaded from the store data file), its change dates, and the change set a
 * terminal pulls with PUT store/{id}.
 *
 * Objects are kept as the JSON maps the terminal reads. Keys that start with "_" are the server's
 * own and are never sent: "_t" is the last change in epoch ms, "_lu" the client's lastUpdated
 * (sent back as "elapsed"), "_udid" the device bound to a terminal.
 */
package storeserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class StoreData {
    /** Groups sent in a change set, in the order the terminal must receive them. */
    static final String[] CHANGE_ORDER = {"areaShapes", "areaLocations", "areas", "taxes", "permissions", "roles", "users",
            "customMeasurementUnits", "ingredients", "preparations", "preparationGroups", "recipes", "recipeGroups",
            "comps", "discounts", "cashDrawers", "paymentTerminals", "terminals", "pettyCash", "attendance", "cashInOut",
            "safes", "alerts", "rules", "messages", "authRequests", "broadcastMessages", "customPaymentTypes",
            "charities", "comboGroups", "items", "sections", "schedules", "menus", "printers", "kitchenDisplays"};
    /** Groups the Store map lists by id; the terminal deletes what these lists leave out. */
    static final List<String> STORE_LISTS = Arrays.asList("taxes", "menus", "terminals", "users", "roles", "comps",
            "discounts", "messages", "printers", "preparationGroups", "areas", "kitchenDisplays", "alerts", "rules",
            "authRequests", "charities", "broadcastMessages");

    final JSONObject server;
    final JSONObject store;
    private final Map<String, LinkedHashMap<String, JSONObject>> groups = new HashMap<>();
    private long nextId = 1;
    private long lastChange;

    /** file: {"server":{settings never sent}, "store":{Store map}, "<group>":[maps], ...} */
    StoreData(JSONObject file) {
        server = file.optJSONObject("server") == null ? new JSONObject() : file.getJSONObject("server");
        store = file.getJSONObject("store");
        nextId = Math.max(nextId, store.getLong("id") + 1);
        touch(store);
        for (String g : file.keySet()) {
            if (file.get(g) instanceof JSONArray) {
                for (Object o : file.getJSONArray(g)) {
                    add(g, (JSONObject) o);
                }
            }
        }
    }

    String storeId() {
        return store.getString("id");
    }

    long batchId() {
        return num(store, "batchId", 1);
    }

    boolean isOpen() {
        return store.has("openedBy");
    }

    long lastChange() {
        return lastChange;
    }

    /** A change time strictly after every earlier one, so "changed after" never misses a write. */
    long tick() {
        lastChange = Math.max(System.currentTimeMillis(), lastChange + 1);
        return lastChange;
    }

    JSONObject touch(JSONObject o) {
        long t = tick();
        if (!o.has("dateCreated")) {
            o.put("dateCreated", fmt(t));
        }
        o.put("dateUpdated", fmt(t));
        o.put("_t", t);
        return o;
    }

    LinkedHashMap<String, JSONObject> group(String g) {
        return groups.computeIfAbsent(g, k -> new LinkedHashMap<>());
    }

    Collection<JSONObject> all(String g) {
        return new ArrayList<>(group(g).values());
    }

    JSONObject get(String g, String id) {
        return group(g).get(id);
    }

    JSONObject find(String g, String key, String value) {
        for (JSONObject o : group(g).values()) {
            if (value != null && value.equals(o.optString(key, null))) {
                return o;
            }
        }
        return null;
    }

    String newId() {
        return Long.toString(nextId++);
    }

    /** Adds (a new id when it has none or -1) or replaces an object, and marks it changed. */
    JSONObject add(String g, JSONObject o) {
        String id = o.optString("id", "-1");
        if (id.equals("-1")) {
            id = newId();
            o.put("id", id);
        } else if (id.matches("\\d+")) {
            nextId = Math.max(nextId, Long.parseLong(id) + 1);
        }
        if (group(g).put(id, o) == null && STORE_LISTS.contains(g)) {
            touch(store);
        }
        return touch(o);
    }

    /**
     * Stores a map a terminal wrote: matched by id, else by the given keys (all equal and not
     * empty). A match keeps its id and creation date and takes every key written.
     */
    JSONObject upsert(String g, JSONObject in, String... matchKeys) {
        JSONObject o = get(g, in.optString("id", "-1"));
        for (JSONObject c : group(g).values()) {
            boolean match = o == null && matchKeys.length > 0;
            for (String k : matchKeys) {
                match &= !in.optString(k).isEmpty() && in.optString(k).equals(c.optString(k));
            }
            if (match) {
                o = c;
            }
        }
        if (o == null) {
            return add(g, in);
        }
        for (String k : in.keySet()) {
            if (!k.equals("id") && !k.equals("dateCreated")) {
                o.put(k, in.get(k));
            }
        }
        return touch(o);
    }

    /** Looks an object up by id in the change-set groups; "item" stands for every item kind. */
    JSONObject lookup(String type, String id) {
        for (String g : CHANGE_ORDER) {
            JSONObject o = get(g, id);
            if (o != null && (type.equals(simpleName(o)) || (type.equals("item") && g.equals("items")))) {
                return o;
            }
        }
        return null;
    }

    /** Every object changed after since, the Store map first, in CHANGE_ORDER. */
    JSONArray changes(long since) {
        JSONArray a = new JSONArray();
        if (store.getLong("_t") > since) {
            a.put(storeMap());
        }
        for (String g : CHANGE_ORDER) {
            for (JSONObject o : group(g).values()) {
                if (o.getLong("_t") > since) {
                    a.put(out(o));
                }
            }
        }
        return a;
    }

    JSONObject storeMap() {
        JSONObject m = (JSONObject) out(store);
        for (String g : STORE_LISTS) {
            m.put(g, new JSONArray(group(g).keySet()));
        }
        return m;
    }

    JSONObject dataResponse(JSONArray data) {
        return new JSONObject().put("@class", "com.selnoto.rest.internal.DataResponse")
                .put("dateUpdated", fmt(lastChange)).put("currentTime", fmt(System.currentTimeMillis())).put("data", data)
                .put("minimumVersion", server.optString("minimumVersion", null));
    }

    /**
     * The form sent to a terminal: a deep copy without the "_" keys, with "elapsed" (and for
     * orders "latestElapsed") measured now, and sections given as their maps.
     */
    Object out(Object v) {
        if (v instanceof JSONArray) {
            JSONArray a = new JSONArray();
            for (Object e : (JSONArray) v) {
                a.put(out(e));
            }
            return a;
        }
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject o = (JSONObject) v;
        JSONObject c = new JSONObject();
        for (String k : o.keySet()) {
            if (!k.startsWith("_")) {
                c.put(k, out(o.get(k)));
            }
        }
        long now = System.currentTimeMillis();
        if (o.has("_lu")) {
            c.put("elapsed", Long.toString(Math.max(0, now - o.getLong("_lu"))));
        }
        if (simpleName(o).equals("customerOrder")) {
            c.put("latestElapsed", Long.toString(Math.max(0, now - latest(o))));
        }
        JSONArray sections = o.optJSONArray("sections");
        if (sections != null && (simpleName(o).equals("menu") || simpleName(o).equals("section"))) {
            JSONArray maps = new JSONArray();
            for (Object s : sections) {
                maps.put(s instanceof JSONObject ? out(s) : out(get("sections", s.toString())));
            }
            c.put("sections", maps);
        }
        return c;
    }

    /** The newest lastUpdated in an object and everything in it. */
    static long latest(Object v) {
        long t = 0;
        if (v instanceof JSONObject) {
            t = ((JSONObject) v).optLong("_lu", 0);
            for (String k : ((JSONObject) v).keySet()) {
                t = Math.max(t, latest(((JSONObject) v).get(k)));
            }
        } else if (v instanceof JSONArray) {
            for (Object e : (JSONArray) v) {
                t = Math.max(t, latest(e));
            }
        }
        return t;
    }

    /**
     * Takes a map a terminal wrote at receivedAt: its "elapsed" (ms before then) becomes the
     * absolute "_lu"; "@url" is the client's own note and is dropped.
     */
    static JSONObject in(JSONObject o, long receivedAt) {
        for (String k : new ArrayList<>(o.keySet())) {
            Object v = o.get(k);
            if (v instanceof JSONObject) {
                in((JSONObject) v, receivedAt);
            } else if (v instanceof JSONArray) {
                for (Object e : (JSONArray) v) {
                    if (e instanceof JSONObject) {
                        in((JSONObject) e, receivedAt);
                    }
                }
            }
        }
        if (o.has("lastUpdated")) {
            o.put("_lu", num(o, "lastUpdated", 0));
        } else if (o.has("elapsed")) {
            o.put("_lu", Math.max(0, receivedAt - num(o, "elapsed", 0)));
        }
        o.remove("lastUpdated");
        o.remove("elapsed");
        o.remove("latestElapsed");
        o.remove("@url");
        return o;
    }

    /** "com.selnoto.security.Permission" gives "permission", "a.B$CustomerOrder" "customerOrder". */
    static String simpleName(JSONObject o) {
        String c = o.optString("@class");
        c = c.substring(Math.max(c.lastIndexOf('.'), c.lastIndexOf('$')) + 1);
        return c.isEmpty() ? c : Character.toLowerCase(c.charAt(0)) + c.substring(1);
    }

    static long num(JSONObject o, String k, long def) {
        Object v = o.opt(k);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() || v.toString().equals("null") ? def : (long) Double.parseDouble(v.toString());
    }

    static String fmt(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ms);
    }

    /** Parses the client's form, also with a trailing Z or a +hh:mm offset; null or "" gives def. */
    static long date(JSONObject o, String k, long def) {
        String s = o.optString(k, "");
        if (s.isEmpty()) {
            return def;
        }
        s = s.endsWith("Z") ? s.substring(0, s.length() - 1) + "-0000" : s.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        try {
            return new SimpleDateFormat(s.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ").parse(s).getTime();
        } catch (ParseException e) {
            throw new Fail(400, "Bad date " + k + ": " + s);
        }
    }

    /** A refusal answered with an HTTP code and a body: a plain-text message or a JSON map. */
    static final class Fail extends RuntimeException {
        final int code;
        final Object body;

        Fail(int code, Object body) {
            super(body.toString(), null, false, false);
            this.code = code;
            this.body = body;
        }
    }
}
