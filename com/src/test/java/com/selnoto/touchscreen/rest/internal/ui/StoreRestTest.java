/*
 * Fetches the home screen menu once as the manager and once as the server, and checks which
 * buttons each role is offered. Three helpers read the menu: all flattens every section, actions
 * maps a section to its action strings in order, and button finds one action within a section.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.MainMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StoreRestTest {

    /**
     * The home screen's GET /ui/store/mainMenu for the logged-in user: the store's order types
     * become new-order buttons, and open/close store, items ordered and re-open order appear only
     * for a role that grants CLOSE_STORE, ALL_ORDERS and RE_OPEN_ORDER; close store is enabled
     * while the store is open.
     */
    @Test
    void mainMenuOffersOnlyWhatTheUsersRoleGrants() throws Exception {
        // Called only for its setup effect; the returned store is not kept.
        UiTestSupport.store();

        // Each menu is fetched straight after its own login, and no user is passed to send, so
        // each one is built for whoever logged in last.
        UiTestSupport.login(UiTestSupport.MANAGER);
        MainMenu manager = (MainMenu) UiTestSupport.send("GET", "/ui/store/mainMenu", null, null).getMappable();
        UiTestSupport.login(UiTestSupport.SERVER);
        MainMenu server = (MainMenu) UiTestSupport.send("GET", "/ui/store/mainMenu", null, null).getMappable();

        // Compares both content and order, so the server gets exactly these two new-order buttons,
        // and the manager's must match them.
        assertEquals(Arrays.asList("NEW_ORDER_-3", "NEW_ORDER_-1"), actions(server.getNewOrder()));
        assertEquals(actions(server.getNewOrder()), actions(manager.getNewOrder()));
        // Checked against every section, so the action may appear anywhere in the manager's menu
        // but nowhere in the server's.
        for (String action : new String[] {"MAIN_MENU_OPEN_STORE", "MAIN_MENU_CLOSE_STORE", "ITEMS_ORDERED", "ARCHIVED_ORDERS", "MAIN_MENU_RE_OPEN_ORDER"}) {
            assertTrue(all(manager).contains(action), action);
            assertFalse(all(server).contains(action), action);
        }
        // Looks only in the batch section; if the button is missing, the test fails with an
        // AssertionError.
        assertFalse(button(manager.getBatch(), "MAIN_MENU_CLOSE_STORE").isDisabled());
        for (String action : new String[] {"MAIN_MENU_TIPS", "MAIN_MENU_REPORTS", "MAIN_MENU_RE_PRINT", "MAIN_MENU_LOGOUT", "MAIN_MENU_QUICK_SALE"}) {
            assertTrue(all(server).contains(action), action);
        }
        // The button holds an absolute URL, not a path under /ui/.
        assertEquals("http://localhost/rest/internal/ui/order/checkOut",
                button(server.getMain(), "MAIN_MENU_QUICK_SALE").getRequestEventMessage().getUrl());
    }

    private static List<String> all(MainMenu menu) {
        List<String> actions = new ArrayList<>();
        for (List<Mappable> section : Arrays.asList(menu.getNewOrder(), menu.getBatch(), menu.getReports(), menu.getTools(), menu.getSetup(), menu.getMain())) {
            actions.addAll(actions(section));
        }
        return actions;
    }

    private static List<String> actions(List<Mappable> buttons) {
        List<String> actions = new ArrayList<>();
        // Every entry is cast to Button, so a section holding anything else throws
        // ClassCastException.
        for (Mappable button : buttons) {
            actions.add(((Button) button).getAction());
        }
        return actions;
    }

    private static Button button(List<Mappable> buttons, String action) {
        for (Mappable button : buttons) {
            if (((Button) button).getAction().equals(action)) {
                return (Button) button;
            }
        }
        // The failure message names the action that was not found.
        throw new AssertionError(action);
    }
}
