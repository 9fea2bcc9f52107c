package com.selnoto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.security.Permission;
import com.selnoto.security.PermissionManager;
import com.selnoto.security.Role;
import com.selnoto.util.Length;
import com.selnoto.util.Measurement;
import com.selnoto.util.MeasurementAdapter;
import com.selnoto.util.RoundingUtils;
import com.selnoto.util.Weight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StoreTest {

    private final Store store = new Store();
    private final Map<Long, Permission> permissions = new HashMap<>();
    private final MappingFactoryAdapter factory = new MappingFactoryAdapter(store, null, new PermissionManager() {
        @Override
        public Permission getPermission(long id) {
            return permissions.get(id);
        }

        @Override
        public Enumeration<Permission> getPermissions() {
            return Collections.enumeration(permissions.values());
        }
    });

    /**
     * Store sync (PUT store/{id}) followed by a PIN login: the change set's store map, then its
     * permissions, role and users, shaped as the store server sends them. Login needs STORE_LOGIN,
     * which the user holds through the role.
     */
    @Test
    void changeSetGivesStoreSettingsAndTheLoginPermission() throws Exception {
        store.read(factory, storeMap(map("MODULE_TIME_ATTENDANCE", "false"), list("-1", "-3"),
                map("1", map("@class", "com.selnoto.Store$PaymentTypeProperties", "allowTendered", "true", "openDrawer", "true"))));
        for (String[] p : new String[][] {{"1010", "STORE_LOGIN"}, {"1020", "CLOSE_STORE"}}) {
            Permission permission = factory.create(Permission.class, map("@class", "com.selnoto.security.Permission", "id", p[0], "name", p[1]));
            permissions.put(permission.getId(), permission);
        }
        Role role = factory.create(Role.class, map("@class", "com.selnoto.security.Role", "id", "401", "name", "Cashier",
                "tipWeight", "0", "hourlyWages", "0", "permissions", list("1010")));
        // The terminal's factory writes every role it builds with the store as write listener.
        role.getSerializer().addWriteListener(store);
        role.getSerializer().write();
        User ann = factory.create(User.class, user("501", "1234", map("roles", list("401"))));
        User sam = factory.create(User.class, user("502", "5678", null));

        assertEquals("false", store.getParam("MODULE_TIME_ATTENDANCE"));
        assertTrue(store.isOrderTypeSupported(-1));
        assertFalse(store.isOrderTypeSupported(-2));
        assertTrue(store.isPaymentTypeSupported(1));
        assertFalse(store.isPaymentTypeSupported(2));
        assertTrue(store.allowTendered(1));
        assertTrue(store.openDrawer(1));
        assertFalse(store.allowCashBack(1));

        assertTrue(store.isGranted(ann, "STORE_LOGIN"));
        assertFalse(store.isGranted(ann, "CLOSE_STORE"));
        assertFalse(store.isGranted(sam, "STORE_LOGIN"));
    }

    /**
     * A later store map replaces params and payment and order types as a whole, so what it leaves
     * out is gone. The map write() gives (the terminal saves its store that way) reads back the
     * same.
     */
    @Test
    void laterStoreMapReplacesSettingsAndWrittenStoreReadsBack() throws Exception {
        store.read(factory, storeMap(map("A", "1", "B", "2"), list("-1"),
                map("1", map("@class", "com.selnoto.Store$PaymentTypeProperties"))));
        store.read(factory, storeMap(map("A", "3"), list("-3", "-10"),
                map("7", map("@class", "com.selnoto.Store$PaymentTypeProperties", "allowCashBack", "true"))));

        assertEquals("3", store.getParam("A"));
        assertNull(store.getParam("B"));
        assertFalse(store.isPaymentTypeSupported(1));
        assertTrue(store.allowCashBack(7));
        assertFalse(store.isOrderTypeSupported(-1));

        Store saved = new Store();
        saved.read(new MappingFactoryAdapter(saved, null, null), store.write(factory, true));
        assertEquals(1, saved.getId());
        assertEquals(4, saved.getBatchId());
        assertEquals("3", saved.getParam("A"));
        assertTrue(saved.allowCashBack(7));
        assertEquals(Arrays.asList(-3, -10), Collections.list(saved.getOrderTypes()));
    }

    /**
     * A user sync whose role list leaves out both roles the user held revokes both, and only for
     * that user: the roles stay in the store for a user who still holds one.
     */
    @Test
    void userSyncWithoutItsRolesRevokesEachOfThem() throws Exception {
        store.read(factory, storeMap(map(), list("-1"), map()));
        for (String[] r : new String[][] {{"401", "Cashier"}, {"402", "Server"}}) {
            Role role = factory.create(Role.class, map("@class", "com.selnoto.security.Role", "id", r[0], "name", r[1],
                    "tipWeight", "0", "hourlyWages", "0"));
            role.getSerializer().addWriteListener(store);
            role.getSerializer().write();
        }
        User ann = factory.create(User.class, user("501", "1234", map("roles", list("401", "402"))));
        User sam = factory.create(User.class, user("502", "5678", map("roles", list("402"))));

        ann.read(factory, user("501", "1234", null));

        assertFalse(store.isGranted(ann, store.getRole(401)));
        assertFalse(store.isGranted(ann, store.getRole(402)));
        assertTrue(store.isGranted(sam, store.getRole(402)));
    }

    /**
     * The same stored terminal loaded twice, as a later sync loads it, counts once in a hash set
     * and finds the entry the first copy keyed.
     */
    @Test
    void sameRecordLoadedTwiceIsOneHashKey() throws Exception {
        Map<String, Object> till = map("@class", "com.selnoto.Terminal", "id", "101", "name", "Till 1", "number", "1", "cpus", "0",
                "ram", "0", "params", new HashMap<>());
        Terminal first = factory.create(Terminal.class, new HashMap<>(till));
        Terminal second = factory.create(Terminal.class, new HashMap<>(till));
        Map<Terminal, Long> refreshed = new HashMap<>();
        refreshed.put(first, 1L);

        assertEquals(1L, refreshed.get(second));
        assertEquals(1, new HashSet<>(Arrays.asList(first, second)).size());
    }

    /**
     * A main item reloaded with its default sides dropped and its side count lowered takes the
     * lower count.
     */
    @Test
    void reloadedMainItemTakesItsLoweredSideCount() throws Exception {
        MainItem combo = new MainItem();
        combo.add(new SideItem());
        combo.add(new SideItem());
        Map<String, Object> changed = combo.write(factory, true);
        changed.put("sideCount", "1");
        changed.put("defaultSides", list());
        combo.read(factory, changed);

        assertEquals(0, combo.getDefaultSideCount());
        assertEquals(1, combo.getSideCount());
    }

    /**
     * An item without a credit price is taxed on its price for credit: 8.25% of 1000 is 83.
     */
    @Test
    void itemWithoutCreditPriceIsTaxedOnItsPriceForCredit() {
        Item item = new Item();
        item.setPrice(1000);
        Tax tax = new Tax();
        tax.setPercentage(825);
        tax.setRoundingMethod(RoundingUtils.ROUNDING_METHOD_ROUND);

        assertEquals(Long.valueOf(83), item.getTaxCredit(tax));
    }

    /**
     * Inventory changes made by a user for a reason keep fractions: 2.5 kg less 0.75 kg plus
     * 0.5 kg is 2.25 kg.
     */
    @Test
    void userInventoryChangesKeepFractions() throws Exception {
        Ingredient flour = new Ingredient();
        flour.setAvailable(MeasurementAdapter.getInstance(null, Measurement.TYPE_WEIGHT, Weight.UNIT_KILOGRAM, 2.5));
        flour.decrement(MeasurementAdapter.getInstance(null, Measurement.TYPE_WEIGHT, Weight.UNIT_KILOGRAM, 0.75), null, 0, "", null);
        flour.increment(MeasurementAdapter.getInstance(null, Measurement.TYPE_WEIGHT, Weight.UNIT_KILOGRAM, 0.5), null, 0, "", null);

        assertEquals(2.25, flour.getAvailable().doubleValue(), 0.0001);
    }

    /**
     * An ingredient stocked by length can be drawn down by a user: 10 m less 3 m is 7 m.
     */
    @Test
    void userInventoryChangeWorksForLength() throws Exception {
        Ingredient cable = new Ingredient();
        cable.setAvailable(MeasurementAdapter.getInstance(null, Measurement.TYPE_LENGTH, Length.UNIT_METER, 10));
        cable.decrement(MeasurementAdapter.getInstance(null, Measurement.TYPE_LENGTH, Length.UNIT_METER, 3), null, 0, "", null);

        assertEquals(7, cable.getAvailable().longValue());
    }

    private static Map<String, Object> storeMap(Map<String, Object> params, ArrayList<String> orderTypes, Map<String, Object> paymentTypes) {
        return map("@class", "com.selnoto.Store", "id", "1", "name", "Demo Store", "batchId", "4", "lastArchivedBatchId", "0",
                "params", params, "orderTypes", orderTypes, "paymentTypes", paymentTypes, "users", list("501", "502"));
    }

    private static Map<String, Object> user(String id, String employeeNumber, Map<String, Object> security) {
        Map<String, Object> user = map("@class", "com.selnoto.User", "id", id, "name", "User " + id, "employeeNumber", employeeNumber,
                "store", "1", "tipWeight", "0", "hourlyWages", "0", "maxComp", "-1", "facebookUid", "0");
        if (security != null) {
            user.put("security", security);
        }
        return user;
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
