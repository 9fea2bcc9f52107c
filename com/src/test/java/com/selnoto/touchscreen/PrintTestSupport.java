/*
 * Builds a small store in Manager's statics from one synthetic change set, so device tests can run
 * terminal code against it. On its first call, load snapshots Manager's fields by reflection. It
 * then installs and fills a new Store, replaces the order, store and printer managers, and logs in
 * user 501. restore must follow to put the snapshot and the terminal's params back. send then runs
 * UI requests against that state, and RawPrinter collects what a TCP printer receives so tests can
 * wait for text and count it.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.host.HostTestSupport;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.util.ResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a store for the device tests the way the terminal's start does (one saved change set
 * through StoreClient.processData): terminal 101, a manager who may print, a tax, a Burger and a
 * Soda on one menu, plus whatever devices the test adds (printers, payment terminals). The store
 * becomes Manager's; restore() gives Manager back what it held before, since other test classes
 * share these statics. Codename One runs on the file-backed implementation of the host tests.
 */
public final class PrintTestSupport {
    /**
     * The id of the user in changeSet, who holds role 401 and with it all five permissions.
     */
    public static final long USER = 501;
    /**
     * Names of Manager's static fields that get and set swap by reflection. Each name must exist
     * in Manager, or getDeclaredField throws.
     */
    private static final String[] MANAGER_FIELDS = {"store", "user", "orderManager", "storeManager", "printerManager"};
    /**
     * Manager's field values from before the first load, keyed by field name. When empty, there is
     * nothing to restore.
     */
    private static final Map<String, Object> saved = new HashMap<>();
    private static Map<String, String> terminalParams;

    private PrintTestSupport() {
    }

    /**
     * A fresh store with the given store params and extra object maps, made Manager's store with
     * the manager logged in, a new order manager, a store manager and a printer manager.
     */
    public static Store load(Map<String, String> params, List<Map<String, Object>> devices) throws Exception {
        HostTestSupport.start();
        ResourceBundle.init("Selnoto", "US");
        Profile.getInstance().setCurrentProfile("test");
        Profile.getInstance().put("TERMINAL_ID", "101");
        // Snapshots only on the first load since the last restore. Otherwise a second load would
        // save the previous test store as the original.
        if (saved.isEmpty()) {
            for (String name : MANAGER_FIELDS) {
                saved.put(name, get(name));
            }
            // Kept so that restore can put back the params that the change set's Terminal entry
            // replaces.
            terminalParams = new HashMap<>(Manager.getTerminal().getParams());
        }
        // Id 1 matches the Store entry in changeSet, and Manager already holds this store when
        // processData runs.
        Store store = new Store(1);
        set("store", store);
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        Map<String, Object> response = map("@class", "com.selnoto.rest.internal.DataResponse", "partial", "false",
                "data", changeSet(params, devices));
        factory.put(response, "dateUpdated", new Date());
        StoreClient.processData(store, factory.create(DataResponse.class, response), "http://127.0.0.1:9/rest/internal", new ArrayList<>());
        set("orderManager", new OrderManager(store));
        set("storeManager", new StoreManager(store));
        set("printerManager", new PrinterManager(store, Manager.getTerminal()));
        // Logs in user 501, whose first name, Ann, appears as the server on PrintOrderTest's
        // check.
        Manager.setUser((User) store.getUser(USER));
        return store;
    }

    /**
     * Gives Manager back the fields load replaced, and this terminal its params (the change set
     * re-reads the one Terminal object Manager holds).
     */
    public static void restore() throws Exception {
        // Returns early when load has not run since the last restore, so a second call does
        // nothing.
        if (saved.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> e : saved.entrySet()) {
            set(e.getKey(), e.getValue());
        }
        saved.clear();
        // Drops every param the change set left, then adds back each saved pair.
        Manager.getTerminal().removeAllParams();
        terminalParams.forEach(Manager.getTerminal()::addParam);
    }

    /**
     * Sends a request as WSService.request does for a screen.
     */
    public static Mappable send(String method, String endpoint, Mappable payload) throws Exception {
        UIRequestEventMessage message = new UIRequestEventMessage();
        message.setUrl("http://127.0.0.1:4442/rest/internal" + endpoint);
        message.setMethod(method);
        // A null payload, as for print, sends no mappables at all rather than a list holding null.
        if (payload != null) {
            message.setMappables(new ArrayList<>(Arrays.asList(payload)));
        }
        UIResponseEventMessage response = Application.handleRequestAndWait(message, Manager.getStore(), Manager.getTerminal());
        return response.getMappable();
    }

    /**
     * A raw TCP printer on 127.0.0.1 (port 9100 style): keeps every byte of each connection.
     */
    public static final class RawPrinter implements AutoCloseable {
        /**
         * Holds every byte from every connection in arrival order. It is locked on itself because
         * the peer's thread writes while the test thread reads.
         */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final HostTestSupport.SocketPeer peer;

        public RawPrinter() throws Exception {
            peer = new HostTestSupport.SocketPeer((in, out) -> copy(in));
        }

        private void copy(InputStream in) throws java.io.IOException {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
            }
        }

        public String url() {
            // Gives host and port only, with no scheme, which is the form the tests pass as a
            // printer url and as TS_PRINTER_URL.
            return "127.0.0.1:" + peer.port();
        }

        /** What arrived so far, one char per byte. */
        public String text() {
            synchronized (received) {
                // ISO-8859-1 maps each byte to one char, so control bytes such as the cut sequence
                // survive for matching.
                return new String(received.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
            }
        }

        /** How often s is in the text. */
        public int count(String s) {
            // The -1 limit keeps trailing empty parts. For text aXbX and s equal to X, split gives
            // a, b and an empty string, which is 3 parts and a count of 2. Empty text gives 1 part
            // and a count of 0.
            return text().split(java.util.regex.Pattern.quote(s), -1).length - 1;
        }

        /** Waits up to 5 s for text to hold s times times, and returns the text. */
        public String await(String s, int times) throws InterruptedException {
            // Polls at most 50 times, 100 ms apart. It returns the text even if the count is never
            // reached, so the caller's assertion decides.
            for (int i = 0; i < 50 && count(s) < times; i++) {
                Thread.sleep(100);
            }
            return text();
        }

        @Override
        public void close() throws Exception {
            peer.close();
        }
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Pairs each key with the value after it. An odd count throws on the missing value, a
            // non-String key throws on the cast, and a repeated key keeps its last value.
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    private static Object get(String name) throws Exception {
        Field field = Manager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = Manager.class.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the fields are static.
        field.set(null, value);
    }

    private static List<Map<String, Object>> changeSet(Map<String, String> params, List<Map<String, Object>> devices) {
        // Collects the ids of the Printer devices so the Store entry can list them.
        ArrayList<String> printers = new ArrayList<>();
        for (Map<String, Object> device : devices) {
            if ("com.selnoto.Printer".equals(device.get("@class"))) {
                printers.add((String) device.get("id"));
            }
        }
        List<Map<String, Object>> data = new ArrayList<>();
        // The Store entry lists the ids of the objects that follow: user 501, role 401, terminal
        // 101, tax 201, menu 901 and the printers.
        data.add(map("@class", "com.selnoto.Store", "id", "1", "name", "Demo Store", "batchId", "1", "lastArchivedBatchId", "0",
                "openedBy", "501", "params", new HashMap<>(params), "orderTypes", list("-1", "-3"), "paymentTypes", new HashMap<>(),
                "users", list("501"), "roles", list("401"), "terminals", list("101"), "taxes", list("201"), "menus", list("901"),
                "printers", printers));
        // PrintOrderTest's check shows percentage 825 as 8.25%, so it is in hundredths of a
        // percent.
        data.add(map("@class", "com.selnoto.Tax", "id", "201", "name", "Tax", "type", "-1", "percentage", "825", "roundingMethod", "3"));
        String[] names = {"STORE_LOGIN", "NEW_ORDER", "PRINT_ORDER", "RE_PRINT_ORDER", "REMOVE_ITEM"};
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            // Permission ids run from 1001 to 1005, one per name, and all of them go to role 401.
            ids.add(Integer.toString(1001 + i));
            data.add(map("@class", "com.selnoto.security.Permission", "id", ids.get(i), "name", names[i]));
        }
        data.add(map("@class", "com.selnoto.security.Role", "id", "401", "name", "Manager", "tipWeight", "0", "hourlyWages", "0",
                "permissions", ids));
        data.add(map("@class", "com.selnoto.User", "id", "501", "name", "Ann Manager", "firstName", "Ann", "employeeNumber", "1234", "store", "1",
                "tipWeight", "0", "hourlyWages", "0", "maxComp", "-1", "facebookUid", "0", "security", map("roles", list("401"))));
        data.add(recipe("601", "Burger"));
        data.add(recipe("603", "Soda"));
        // Devices other than printers go in before the terminal. Printers are added last, after
        // the recipes they list.
        for (Map<String, Object> device : devices) {
            if (!"com.selnoto.Printer".equals(device.get("@class"))) {
                data.add(device);
            }
        }
        // Terminal 101 matches the TERMINAL_ID put in the profile, and its params arrive empty.
        data.add(map("@class", "com.selnoto.Terminal", "id", "101", "name", "Till 1", "number", "1", "cpus", "0", "ram", "0",
                "params", new HashMap<>()));
        // Prices and tax amounts are in cents. PrintOrderTest's check shows 2 × 8.99 = 17.98, tax
        // 2 × 0.75 + 0.17 = 1.67 and total 17.98 + 1.99 + 1.67 = 21.64.
        data.add(item("701", "Burger", "601", "899", "75"));
        data.add(item("703", "Soda", "603", "199", "17"));
        data.add(map("@class", "com.selnoto.Section", "id", "801", "name", "Food", "items", list("701", "703")));
        data.add(map("@class", "com.selnoto.Menu", "id", "901", "name", "Main", "backgroundColor", "-1", "fontColor", "-1",
                "sections", new ArrayList<>(Arrays.asList(map("@class", "com.selnoto.Section", "id", "801", "name", "Food",
                        "items", list("701", "703"))))));
        for (Map<String, Object> device : devices) {
            if ("com.selnoto.Printer".equals(device.get("@class"))) {
                data.add(device);
            }
        }
        return data;
    }

    private static Map<String, Object> recipe(String id, String name) {
        return map("@class", "com.selnoto.Recipe", "id", id, "name", name, "selectable", "true", "calories", "-1",
                "loyaltyPoints", "-1", "loyaltyPointsNeeded", "-1", "prepTime", "0", "iconLastModifiedOnServer", "-1",
                "oloIconLastModifiedOnServer", "-1", "videoLastModifiedOnServer", "-1");
    }

    private static Map<String, Object> item(String id, String name, String recipe, String price, String tax) {
        // taxes maps tax id 201 to this item's tax amount.
        return map("@class", "com.selnoto.MainItem", "id", id, "name", name, "recipe", recipe, "price", price,
                "additionPrice", "0", "shortcut", "-1", "backgroundColor", "-1", "fontColor", "-1", "loyaltyPoints", "-1",
                "loyaltyPointsNeeded", "-1", "timeBased", "-1", "sideCount", "0", "taxes", map("201", tax));
    }
}
