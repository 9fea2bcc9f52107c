package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.host.HostTestSupport;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.OrderManager;
import com.selnoto.touchscreen.PrinterManager;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings up what the UI handlers read from Manager, the way the terminal's start does it: the
 * US bundle, a profile naming this terminal, and a store loaded from one saved change set
 * through StoreClient.processData (an open store with a manager and a server, each with a role,
 * and this terminal with a cash drawer). The menu "Main" (901) has one section (801) with a
 * Burger (701, 8.00 + 0.66 tax) and a Soda (702, 4.00 + 0.33) under the 8.25% tax 201; the
 * burger's recipe offers the preparation Bacon (621, 2.00 + 0.17). Cash (1), coupon (5) and check
 * (6) are the store's payment types. Codename One runs on the file-backed implementation of the
 * host tests.
 */
final class UiTestSupport {
    static final long MANAGER = 501;
    static final long SERVER = 502;
    private static Store store;

    private UiTestSupport() {
    }

    static synchronized Store store() throws Exception {
        if (store == null) {
            HostTestSupport.start();
            // Selnoto's one-time start load (new Manager(): the relay on the fixed port 4442 and the
            // terminal's socket to this machine) is marked as done; the tests set up what they use.
            Field initialized = Selnoto.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.set(null, true);
            ResourceBundle.init("Selnoto", "US");
            Profile.getInstance().setCurrentProfile("test");
            Profile.getInstance().put("TERMINAL_ID", "101");
            // The store server is a closed loopback port: what the terminal sends it stays queued.
            try (ServerSocket free = new ServerSocket(0)) {
                Profile.getInstance().put("URL", "http://127.0.0.1:" + free.getLocalPort() + "/rest");
            }
            store = new Store(1);
            // Manager.getStore() is what the handlers and the factory read; the start path sets
            // this field from the saved store files.
            set("store", store);
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            Map<String, Object> response = map("@class", "com.selnoto.rest.internal.DataResponse", "partial", "false", "data", changeSet());
            factory.put(response, "dateUpdated", new Date());
            StoreClient.processData(store, factory.create(DataResponse.class, response), "http://127.0.0.1/rest/internal", new ArrayList<>());
        }
        return store;
    }

    /**
     * A fresh order manager with no order checked out, and the printer manager that sending an
     * order runs (not started: this store has no kitchen printers), as Manager creates them at
     * start. The terminal is left without a network address, so its event socket (peers, web UI)
     * stays closed and what the handlers announce there goes nowhere.
     */
    static void newOrderManager() throws Exception {
        set("orderManager", new OrderManager(store()));
        set("printerManager", new PrinterManager(store(), Manager.getTerminal()));
        Field networkName = com.selnoto.Terminal.class.getDeclaredField("networkName");
        networkName.setAccessible(true);
        networkName.set(Manager.getTerminal(), null);
    }

    static void login(long userId) throws Exception {
        Manager.setUser((User) store().getUser(userId));
    }

    /**
     * Sends a request as WSService.request does for a screen: base URL of this terminal, the
     * payload as the message's mappables, forcedBy as the overriding user's id.
     */
    static UIResponseEventMessage send(String method, String endpoint, Mappable payload, Long forcedBy) throws Exception {
        UIRequestEventMessage message = new UIRequestEventMessage();
        message.setUrl("http://127.0.0.1:4442/rest/internal" + endpoint);
        message.setMethod(method);
        if (payload != null) {
            message.setMappables(new ArrayList<>(Arrays.asList(payload)));
        }
        message.setForcedBy(forcedBy);
        return Application.handleRequestAndWait(message, store(), Manager.getTerminal());
    }

    private static void set(String name, Object value) throws Exception {
        Field field = Manager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static List<Map<String, Object>> changeSet() {
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(map("@class", "com.selnoto.Store", "id", "1", "name", "Demo Store", "batchId", "1", "lastArchivedBatchId", "0",
                "openedBy", "501", "params", new HashMap<>(), "orderTypes", list("-1", "-3"),
                "paymentTypes", map("1", paymentType("true"), "5", paymentType("false"), "6", paymentType("true")),
                "taxes", list("201"), "menus", list("901"), "preparationGroups", list("611"), "users", list("501", "502"),
                "roles", list("401", "402"),
                "terminals", list("101")));
        data.add(map("@class", "com.selnoto.Tax", "id", "201", "name", "Tax", "type", "-1", "percentage", "825", "roundingMethod", "3"));
        String[] names = {"STORE_LOGIN", "NEW_ORDER", "RENAME_ORDER", "CLOSE_STORE", "ALL_ORDERS", "RE_OPEN_ORDER", "QUICK_SALE",
                "REMOVE_ITEM", "PAY_CASH", "PAY_CHECK", "PAY_COUPON", "VOID_CASH", "VOID_CHECK", "COMPLIMENTARY"};
        ArrayList<String> all = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            all.add(Integer.toString(1001 + i));
            data.add(map("@class", "com.selnoto.security.Permission", "id", Integer.toString(1001 + i), "name", names[i]));
        }
        data.add(role("401", "Manager", all));
        data.add(role("402", "Server", list("1001", "1002")));
        data.add(user("501", "Ann Manager", "1234", "401"));
        data.add(user("502", "Sam Server", "5678", "402"));
        data.add(map("@class", "com.selnoto.CashDrawer", "id", "151", "name", "Drawer 1"));
        data.add(map("@class", "com.selnoto.Terminal", "id", "101", "name", "Till 1", "number", "1", "cpus", "0", "ram", "0",
                "params", new HashMap<>(), "cashDrawers", new ArrayList<>(Arrays.asList(map("cashDrawer", "151", "url", "-1")))));
        data.add(map("@class", "com.selnoto.Preparation", "id", "621", "name", "Bacon", "multiplier", "1", "prepTime", "0",
                "backgroundColor", "-1", "fontColor", "-1", "preparationCharge", map("@class", "com.selnoto.Preparation$PreparationCharge", "price", "200", "priceCredit", "200", "taxes", map("201", "17"))));
        data.add(map("@class", "com.selnoto.PreparationGroup", "id", "611", "name", "Toppings", "maxAllowed", "0", "minAllowed", "0",
                "backgroundColor", "-1", "fontColor", "-1", "preparations", list("621")));
        Map<String, Object> burger = recipe("601", "Burger");
        burger.put("preparationGroups", new ArrayList<>(Arrays.asList(map("@class", "com.selnoto.Recipe$RecipePreparation", "preparationGroup", "611", "required", "false"))));
        data.add(burger);
        data.add(recipe("602", "Soda"));
        data.add(item("701", "Burger", "601", "800", "66"));
        data.add(item("702", "Soda", "602", "400", "33"));
        Map<String, Object> section = map("@class", "com.selnoto.Section", "id", "801", "name", "Food", "items", list("701", "702"));
        data.add(section);
        data.add(map("@class", "com.selnoto.Menu", "id", "901", "name", "Main", "backgroundColor", "-1", "fontColor", "-1",
                "sections", new ArrayList<>(Arrays.asList(new HashMap<>(section)))));
        return data;
    }

    private static Map<String, Object> paymentType(String openDrawer) {
        return map("@class", "com.selnoto.Store$PaymentTypeProperties", "allowTendered", "true", "openDrawer", openDrawer);
    }

    private static Map<String, Object> recipe(String id, String name) {
        return map("@class", "com.selnoto.Recipe", "id", id, "name", name, "selectable", "true", "calories", "-1", "loyaltyPoints", "-1",
                "loyaltyPointsNeeded", "-1", "prepTime", "0", "iconLastModifiedOnServer", "-1", "oloIconLastModifiedOnServer", "-1",
                "videoLastModifiedOnServer", "-1");
    }

    private static Map<String, Object> item(String id, String name, String recipe, String price, String tax) {
        return map("@class", "com.selnoto.MainItem", "id", id, "name", name, "recipe", recipe, "price", price, "additionPrice", "0",
                "shortcut", "-1", "backgroundColor", "-1", "fontColor", "-1", "loyaltyPoints", "-1", "loyaltyPointsNeeded", "-1",
                "timeBased", "-1", "sideCount", "0", "taxes", map("201", tax));
    }

    private static Map<String, Object> role(String id, String name, ArrayList<String> permissions) {
        return map("@class", "com.selnoto.security.Role", "id", id, "name", name, "tipWeight", "0", "hourlyWages", "0",
                "permissions", permissions);
    }

    private static Map<String, Object> user(String id, String name, String employeeNumber, String role) {
        return map("@class", "com.selnoto.User", "id", id, "name", name, "employeeNumber", employeeNumber, "store", "1",
                "tipWeight", "0", "hourlyWages", "0", "maxComp", "-1", "facebookUid", "0", "security", map("roles", list(role)));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
