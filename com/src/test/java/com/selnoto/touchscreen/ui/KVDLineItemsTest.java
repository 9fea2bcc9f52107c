/*
 * Checks that a kitchen display screen and a kitchen display order list, read back through the
 * mapping factory, hold typed objects rather than raw maps. Each test first places a KVDManager in
 * Manager's private kvdManager field by reflection, then builds and reads the objects, and clears
 * the field in a finally block so no manager is left for later tests.
 */
package com.selnoto.touchscreen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selnoto.host.HostTestSupport;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.KitchenDisplay;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KVDLineItemsTest {

    /**
     * A kitchen display screen read from a map holds line and summary items, not their maps.
     */
    @Test
    void screenReadFromAMapHoldsLineAndSummaryItems() throws Exception {
        HostTestSupport.start();
        Field kvdManager = Manager.class.getDeclaredField("kvdManager");
        kvdManager.setAccessible(true);
        kvdManager.set(null, new KVDManager(null, Manager.getTerminal(), new KitchenDisplay(1)));
        try {
            KVDLineItems screen = new KVDLineItems(null, null, new ArrayList<>(), false);
            MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
            // Starting from the map the screen itself wrote keeps every other key it carries, so
            // only the two lists below are replaced, each with one map tagged by "@class".
            Map map = screen.write(factory, false);
            // Values go in as strings, like the parsed JSON the factory reads; quantity "2" must
            // come back as the number 2 checked below.
            map.put("lineItems", new ArrayList<>(Arrays.asList(map("@class", KVDLineItem.class.getName(), "name", "Burger",
                    "quantity", "2", "voided", "0", "italic", "false", "bold", "false", "deleted", "false", "usesScale", "false"))));
            map.put("summaryItems", new ArrayList<>(Arrays.asList(map("@class", KVDSummaryItem.class.getName(), "name", "Burger", "quantity", "2"))));

            screen.read(factory, map);

            assertEquals("Burger", screen.getLineItems().get(0).getName());
            assertEquals(2, screen.getSummaryItems().get(0).getQuantity());
        } finally {
            // Runs even when an assertion fails, so Manager is left with no kitchen display
            // manager.
            kvdManager.set(null, null);
        }
    }

    /**
     * A kitchen display order list read from the map it wrote holds orders, not their maps.
     */
    @Test
    void orderListReadFromItsMapHoldsOrders() throws Exception {
        HostTestSupport.start();
        Field kvdManager = Manager.class.getDeclaredField("kvdManager");
        kvdManager.setAccessible(true);
        kvdManager.set(null, new KVDManager(null, Manager.getTerminal(), new KitchenDisplay(1)));
        try {
            Order order = new Order();
            order.setName("Table 4");
            MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
            // Round trip: a one-order list is written to a map, and that map is read into a fresh,
            // empty KVDOrders.
            Map map = new KVDOrders(new ArrayList<>(Arrays.asList(order))).write(factory, false);
            KVDOrders read = new KVDOrders(new ArrayList<>());

            read.read(factory, map);

            assertEquals("Table 4", read.getOrders().get(0).getName());
        } finally {
            kvdManager.set(null, null);
        }
    }

    /**
     * Takes alternating keys and values; each key must be a String, and an odd count runs past the
     * array on the last key.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
