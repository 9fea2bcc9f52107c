package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.IntegrationManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.NoSaleManager;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.RemoteLockManagerWS;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import storeserver.StoreServer;

/**
 * What the cash, business-day and attendance jobs add to UiTestSupport's store, loaded the same
 * way (a change set through StoreClient.processData): a cashier whose role grants the cash and
 * attendance permissions, a safe, and a cash drawer that this terminal kicks through its receipt
 * printer (a loopback socket here), with the managers the handlers reach through Manager. The store
 * server is the stand-in, in this process, started with its own data plus these additions, and
 * this terminal is associated with it the way the profile form does it (PUT /ui/system/profile).
 * While a test class runs, the terminal carries the drawer and printer and the store the params
 * the job needs, and Manager these managers; restore() puts back what UiTestSupport set, for the
 * tests that follow in this JVM.
 */
final class CashTestSupport {
    static final long CASHIER = 503;
    static final long DRAWER = 301;
    static final long SAFE = 351;
    private static final String[] PERMISSIONS = {"STORE_LOGIN", "NEW_ORDER", "PAY_CASH", "CLOSE_STORE", "NO_SALE",
            "CASH_IN_CASH_DRAWER", "CASH_OUT_CASH_DRAWER_VIEW", "CASH_OUT_CASH_DRAWER_POSTPONE", "CASH_OUT_CASH_DRAWER_POSTPONED",
            "ASSIGN_OTHERS_CASH_DRAWER", "DEASSIGN_OTHERS_CASH_DRAWER", "APPLY_PETTY_CASH", "MAKE_INTERIM_DEPOSIT",
            "CASH_OUT_USER", "CASH_OUT_USER_VIEW", "VIEW_ATTENDANCE", "RECONCILE_SCHEDULE", "REPORT_TIPS", "CASH_OUT_CASH_DRAWER"};
    private static ServerSocket printer;
    private static String serverUrl;
    private static Map<String, Object> savedTerminal;
    private static Map<String, String> savedParams;
    private static String savedUrl;
    private static final Map<String, Object> managers = new HashMap<>();
    private static final Map<String, Object> savedManagers = new HashMap<>();

    private CashTestSupport() {
    }

    /**
     * The store with the additions, this terminal with the drawer and printer, and the store params
     * UiTestSupport loaded plus the given ones.
     */
    static synchronized Store store(String... params) throws Exception {
        Store store = UiTestSupport.store();
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        if (printer == null) {
            printer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            savedUrl = Profile.getInstance().get("URL");
            savedTerminal = Manager.getTerminal().write(factory, false);
            savedParams = new HashMap<>(store.getParams());
            List<Map<String, Object>> data = new ArrayList<>();
            ArrayList<String> permissionIds = new ArrayList<>();
            for (int i = 0; i < PERMISSIONS.length; i++) {
                permissionIds.add(Integer.toString(1101 + i));
                data.add(map("@class", "com.selnoto.security.Permission", "id", Integer.toString(1101 + i), "name", PERMISSIONS[i]));
            }
            data.add(map("@class", "com.selnoto.security.Role", "id", "403", "name", "Cashier", "tipWeight", "0",
                    "hourlyWages", "0", "permissions", permissionIds));
            data.add(map("@class", "com.selnoto.User", "id", Long.toString(CASHIER), "name", "Cora Cashier", "employeeNumber", "4321",
                    "store", "1", "tipWeight", "0", "hourlyWages", "1500", "maxComp", "-1", "facebookUid", "0",
                    "security", map("roles", new ArrayList<>(Arrays.asList("403")))));
            data.add(map("@class", "com.selnoto.CashDrawer", "id", Long.toString(DRAWER), "name", "Drawer A"));
            data.add(map("@class", "com.selnoto.Safe", "id", Long.toString(SAFE), "name", "Back Office"));
            data.add(terminal(factory));
            serverUrl = associate(data);
            Map<String, Object> storeMap = store.write(factory, false);
            ((List<String>) storeMap.get("users")).add(Long.toString(CASHIER));
            ((List<String>) storeMap.get("roles")).add("403");
            data.add(storeMap);
            process(store, data);
            managers.put("storeManager", new StoreManager(store));
            managers.put("emailManager", new EmailManager(store));
            managers.put("integrationManager", new IntegrationManager(store, Manager.getTerminal()));
            managers.put("noSaleManager", new NoSaleManager(store));
            managers.put("remoteLockEventManager", new RemoteLockManagerWS(Manager.getTerminal()));
        } else if (Manager.getTerminal().getTerminalCashDrawer(store.getCashDrawer(DRAWER)) == null) {
            process(store, new ArrayList<>(Arrays.asList(terminal(factory))));
        }
        Profile.getInstance().put("URL", serverUrl);
        for (Map.Entry<String, Object> manager : managers.entrySet()) {
            savedManagers.putIfAbsent(manager.getKey(), field(manager.getKey()).get(null));
            field(manager.getKey()).set(null, manager.getValue());
        }
        Map<String, String> wanted = new HashMap<>(savedParams);
        for (int i = 0; i < params.length; i += 2) {
            wanted.put(params[i], params[i + 1]);
        }
        params(store, wanted);
        return store;
    }

    /**
     * Puts back what UiTestSupport set: the terminal, the store params, the server URL and the
     * managers.
     */
    static synchronized void restore() throws Exception {
        if (printer != null) {
            Store store = UiTestSupport.store();
            process(store, new ArrayList<>(Arrays.asList(new HashMap<>(savedTerminal))));
            params(store, savedParams);
            Profile.getInstance().put("URL", savedUrl);
            for (Map.Entry<String, Object> manager : savedManagers.entrySet()) {
                field(manager.getKey()).set(null, manager.getValue());
            }
            savedManagers.clear();
        }
    }

    /**
     * A dine-in order of one burger (8.00 + 0.66 tax) paid in cash, the way the order screen
     * does it: check out, add the item, pay with the amount tendered, close the order.
     */
    static Order cashSale(String name, long tendered) throws Exception {
        NewOrder newOrder = new NewOrder();
        newOrder.setType(-3);
        newOrder.setName(name);
        newOrder.setSeats(1);
        Order order = (Order) UiTestSupport.send("POST", "/ui/order/checkOut", newOrder, null).getMappable();
        Selection burger = new Selection();
        burger.setItem(701L);
        burger.setMenu(901L);
        burger.setQuantity(1);
        UiTestSupport.send("POST", "/ui/order/" + order.getRemoteId() + "/selection", burger, null);
        NewPaymentInfo payment = new NewPaymentInfo();
        payment.setType(1);
        payment.setTendered(tendered);
        payment.setSubTotal(866);
        Status status = (Status) UiTestSupport.send("POST", "/ui/payment/sale", payment, null).getMappable();
        if (!status.isSuccess()) {
            throw new IllegalStateException("sale failed: " + status.getMessage());
        }
        status = (Status) UiTestSupport.send("GET", "/ui/order/" + order.getRemoteId() + "/close", null, null).getMappable();
        if (!status.isSuccess()) {
            throw new IllegalStateException("close failed: " + status.getMessage());
        }
        return order;
    }

    /**
     * What reached the receipt printer since the last call (the drawer kick goes there too).
     */
    static String printed() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        printer.setSoTimeout(300);
        while (true) {
            try (Socket socket = printer.accept()) {
                socket.setSoTimeout(2000);
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, read);
                }
            } catch (SocketTimeoutException e) {
                return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
    }

    /**
     * This terminal's map with the drawer beside the ones it has (kicked through the receipt
     * printer, drawer pin "0") and the printer on the loopback socket; cash handling does not wait
     * for other terminals to synchronize.
     */
    private static Map<String, Object> terminal(MappingFactoryAdapter factory) {
        Map<String, Object> terminal = new HashMap<>(savedTerminal);
        Map<String, String> params = new HashMap<>();
        params.put("TS_PRINTER_CONNECTION_TYPE", "TCP/IP");
        params.put("TS_PRINTER_URL", "127.0.0.1:" + printer.getLocalPort());
        params.put("TS_CASH_IN_OUT_DO_NOT_VERIFY_SYNCH", "true");
        terminal.put("params", params);
        List<Map<String, Object>> drawers = new ArrayList<>();
        if (savedTerminal.get("cashDrawers") != null) {
            drawers.addAll((List<Map<String, Object>>) savedTerminal.get("cashDrawers"));
        }
        drawers.add(map("cashDrawer", Long.toString(DRAWER), "url", "0"));
        terminal.put("cashDrawers", drawers);
        return terminal;
    }

    private static void params(Store store, Map<String, String> params) throws Exception {
        if (!params.equals(store.getParams())) {
            Map<String, Object> map = store.write(new MappingFactoryAdapter(store, store, store), false);
            map.put("params", new HashMap<>(params));
            process(store, new ArrayList<>(Arrays.asList(map)));
        }
    }

    /**
     * Starts the stand-in with its data file plus the additions (the added role names the
     * stand-in's own ids for the same permissions) and associates this terminal with it; returns
     * the server URL.
     */
    private static String associate(List<Map<String, Object>> additions) throws Exception {
        JSONObject data;
        try (InputStream in = StoreServer.class.getResourceAsStream("store.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Open there as here (UiTestSupport's store is open), so the server takes this day's orders.
        data.getJSONObject("store").put("openedBy", "501").put("openedFrom", "101");
        Map<String, String> permissionIds = new HashMap<>();
        for (Object permission : data.getJSONArray("permissions")) {
            permissionIds.put(((JSONObject) permission).getString("name"), ((JSONObject) permission).getString("id"));
        }
        for (Map<String, Object> addition : additions) {
            JSONObject object = new JSONObject(addition);
            String type = object.getString("@class");
            if (type.endsWith("Role")) {
                JSONArray ids = new JSONArray();
                for (String name : PERMISSIONS) {
                    ids.put(permissionIds.get(name));
                }
                data.getJSONArray("roles").put(object.put("permissions", ids));
            } else if (type.endsWith("User")) {
                data.getJSONArray("users").put(object);
            } else if (type.endsWith("CashDrawer")) {
                data.getJSONArray("cashDrawers").put(object);
            } else if (type.endsWith("Safe")) {
                data.put("safes", new JSONArray().put(object));
            }
        }
        File file = File.createTempFile("store", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StoreServer.main(new String[] {Integer.toString(port), file.getPath()});
        // The terminal's one-time start load (Selnoto's "Load" thread, begun by the first terminal
        // status) would replace this store with the server's if the profile named a store; the
        // store id is there only while the association request is made.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Load")) {
                thread.join(10000);
            }
        }
        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        Map<String, Object> map = Profile.getInstance().write(factory, false);
        Map<String, String> profile = ((Map<String, Map<String, String>>) map.get("profiles")).get(Profile.getInstance().getCurrentProfile());
        String url = "http://127.0.0.1:" + port + "/rest";
        profile.put("URL", url);
        profile.put("STORE_ID", "1");
        profile.put("ASSOCIATION_CODE", "123456");
        Mappable answer = UiTestSupport.send("PUT", "/ui/system/profile", new MappableMap(map), null).getMappable();
        Profile.getInstance().remove("STORE_ID");
        if (!"101".equals(Profile.getInstance().get("TERMINAL_ID"))) {
            throw new IllegalStateException("not associated: " + answer);
        }
        return url;
    }

    private static void process(Store store, List<Map<String, Object>> data) throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        Map<String, Object> response = map("@class", "com.selnoto.rest.internal.DataResponse", "partial", "false", "data", data);
        factory.put(response, "dateUpdated", new Date());
        StoreClient.processData(store, factory.create(DataResponse.class, response), "http://127.0.0.1/rest/internal", new ArrayList<>());
    }

    private static Field field(String name) throws Exception {
        Field field = Manager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
