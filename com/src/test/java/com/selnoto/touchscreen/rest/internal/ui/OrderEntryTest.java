package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.UIManager;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rest.internal.TerminalTestSupport;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Menu;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.touchscreen.ui.Section;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OrderEntryTest {

    /**
     * The quick-sale button checks out a take-out order named "# " + terminal number + sequence,
     * with no name or seat prompt; checking it in empty throws it away. A new order of a type
     * from the main menu keeps the type and name, and while it is checked out no other order can
     * be started.
     */
    @Test
    void newOrdersStartByTypeOrAsQuickSale() throws Exception {
        UiTestSupport.store();
        UiTestSupport.newOrderManager();
        UiTestSupport.login(UiTestSupport.SERVER);
        NewOrder quickSale = new NewOrder();
        quickSale.setQuickSale(true);
        Order qs = (Order) UiTestSupport.send("POST", "/ui/order/checkOut", quickSale, null).getMappable();
        assertTrue(qs.isQuickSale());
        assertTrue(qs.getName().startsWith("# 001"), qs.getName());
        assertEquals(-1, qs.getType());
        assertFalse(qs.isPromptForName());
        assertTrue(((Status) UiTestSupport.send("GET", "/ui/order/" + qs.getRemoteId() + "/checkIn", null, null).getMappable()).isSuccess());
        assertNull(Manager.getOrderManager().getOrder());
        assertNull(Manager.getOrderManager().getOrder(qs.getRemoteId()));

        NewOrder dineIn = new NewOrder();
        dineIn.setType(-3);
        dineIn.setName("Table 7");
        Order order = (Order) UiTestSupport.send("POST", "/ui/order/checkOut", dineIn, null).getMappable();
        assertEquals(-3, order.getType());
        assertEquals("Table 7", order.getName());
        assertFalse(order.isQuickSale());
        assertTrue(((Status) UiTestSupport.send("POST", "/ui/order/checkOut", quickSale, null).getMappable()).isError());
        assertEquals(order.getRemoteId(), Manager.getOrderManager().getOrder().getRemoteId());
    }

    /**
     * The order screen's menu: GET /ui/menu, then the first section's items, then the touched
     * item, whose button posts a selection of that item on that menu. Two burgers at 8.00 with
     * 0.66 tax each make 16.00 + 1.32.
     */
    @Test
    void menuItemsGoOnTheOrderWithPriceAndTax() throws Exception {
        String url = checkOut("Bar 1");
        Menu menu = (Menu) UiTestSupport.send("GET", "/ui/menu", null, null).getMappable();
        Section section = (Section) UiTestSupport.send("GET", "/ui/section/" + menu.getSections().get(0).getId(), null, null).getMappable();
        Item burger = (Item) section.getItems().get(0);
        assertEquals("Burger", burger.getName());
        assertEquals(800, burger.getPrice());
        assertEquals(burger.getId(), ((Item) UiTestSupport.send("GET", "/ui/item/" + burger.getId(), null, null).getMappable()).getId());

        Order order = add(url, burger.getId(), menu.getId(), 2);
        Selection selection = order.getSelections().get(0);
        assertEquals("Burger", selection.getName());
        assertEquals(2, selection.getQuantity());
        assertEquals(1600, order.getSubTotal());
        assertEquals(132, order.getTax());
        assertEquals(1732, order.getTotal());
        assertEquals(1732, order.getBalanceDue());
    }

    /**
     * The order screen's changes to a line: a preparation with a charge (bacon 2.00 + 0.17 tax),
     * a new quantity (which the charge follows) and the VOID button of the selection menu. Once
     * the order is sent, voiding a line needs REMOVE_ITEM: the server is refused, the manager's
     * override goes through.
     */
    @Test
    void selectionsChangeByPreparationQuantityAndVoid() throws Exception {
        String url = checkOut("Bar 2");
        String burger = add(url, 701, 901, 1).getSelections().get(0).getRemoteId();
        String soda = add(url, 702, 901, 1).getSelections().get(1).getRemoteId();
        Map<String, Object> preparations = new HashMap<>();
        preparations.put("preparations", new ArrayList<>(Arrays.asList("621")));
        Order order = (Order) UiTestSupport.send("PUT", url + "/selection/" + burger + "/preparation", new MappableMap(preparations), null).getMappable();
        assertEquals(1400, order.getSubTotal());
        assertEquals(116, order.getTax());

        order = ((SelectionMenu) UiTestSupport.send("GET", url + "/selection/" + burger + "/quantity/3", null, null).getMappable()).getOrder();
        assertEquals(3400, order.getSubTotal());
        assertEquals(282, order.getTax());

        Button voidButton = voidButton(url, soda);
        order = ((SelectionMenu) press(voidButton, soda, null)).getOrder();
        assertEquals(1, order.getSelections().size());
        assertEquals(3249, order.getTotal());

        soda = add(url, 702, 901, 1).getSelections().get(1).getRemoteId();
        assertTrue(UiTestSupport.send("GET", url + "/writeOrder", null, null).getMappable() instanceof Order);
        assertTrue(((Status) press(voidButton(url, soda), soda, null)).getStatus() instanceof PermissionDenied);
        assertEquals(3682, Manager.getOrderManager().getOrder().getTotal());
        order = ((SelectionMenu) press(voidButton(url, soda), soda, UiTestSupport.MANAGER)).getOrder();
        assertEquals(3249, order.getTotal());
    }

    /**
     * A server without REMOVE_ITEM cuts a sent line and is refused; the remote authorization
     * dialog resends the cut to a manager, and once the manager approves it (as the store
     * server's change set does) the same cut goes through as a granted one.
     */
    @Test
    void approvedRemoteAuthorizationGrantsTheCut() throws Exception {
        String url = checkOut("Bar 3");
        TerminalTestSupport.set("storeManager", new StoreManager(UiTestSupport.store()));
        TerminalTestSupport.set("uiManager", new UIManager());
        String burger = add(url, 701, 901, 2).getSelections().get(0).getRemoteId();
        UiTestSupport.send("GET", url + "/writeOrder", null, null);
        String cut = url + "/selection/" + burger + "/quantity/1";
        assertTrue(((Status) UiTestSupport.send("GET", cut, null, null).getMappable()).getStatus() instanceof PermissionDenied);
        UIRequestEventMessage resend = new UIRequestEventMessage("GET", "http://127.0.0.1:4442/rest/internal" + cut);
        resend.setAuthRequestUsers(new ArrayList<>(Arrays.asList(UiTestSupport.store().getUser(UiTestSupport.MANAGER))));
        Application.handleRequestAndWait(resend, UiTestSupport.store(), Manager.getTerminal());
        AuthRequest request = (AuthRequest) UiTestSupport.store().getAuthRequests().nextElement();
        request.setStatus(AuthRequest.STATUS_APPROVED);
        request.setDecisionMaker(UiTestSupport.store().getUser(UiTestSupport.MANAGER));

        Mappable answer = UiTestSupport.send("GET", cut, null, null).getMappable();
        assertTrue(answer instanceof SelectionMenu, String.valueOf(answer));
        assertEquals(1, ((SelectionMenu) answer).getOrder().getSelections().get(0).getQuantity());
    }

    /**
     * With the fire/hold module on, the menu for three unsent lines, only the first of them held
     * indefinitely, offers the indefinite hold (not the toggle) for the mixed group.
     */
    @Test
    void fireHoldMenuForLinesOfMixedIndefiniteHold() throws Exception {
        String url = checkOut("Bar 4");
        UiTestSupport.store().getParams().put("MODULE_FIRE_HOLD", "true");
        try {
            add(url, 701, 901, 1);
            add(url, 702, 901, 1);
            Order order = add(url, 701, 901, 1);
            String first = order.getSelections().get(0).getRemoteId();
            UiTestSupport.send("PUT", url + "/indefiniteHold", selections(first), null);

            Mappable menu = UiTestSupport.send("POST", url + "/selection/properties", selections(first,
                    order.getSelections().get(1).getRemoteId(), order.getSelections().get(2).getRemoteId()), null).getMappable();

            assertTrue(menu instanceof SelectionMenu, String.valueOf(menu));
            for (Button button : ((SelectionMenu) menu).getMain()) {
                if ("INDEFINITE_HOLD".equals(button.getAction())) {
                    assertTrue(button.getRequestEventMessage().getUrl().endsWith("/indefiniteHold"));
                    return;
                }
            }
            throw new AssertionError("no INDEFINITE_HOLD button");
        } finally {
            UiTestSupport.store().getParams().remove("MODULE_FIRE_HOLD");
        }
    }

    static String checkOut(String name) throws Exception {
        UiTestSupport.store();
        UiTestSupport.newOrderManager();
        UiTestSupport.login(UiTestSupport.SERVER);
        NewOrder newOrder = new NewOrder();
        newOrder.setType(-3);
        newOrder.setName(name);
        return "/ui/order/" + ((Order) UiTestSupport.send("POST", "/ui/order/checkOut", newOrder, null).getMappable()).getRemoteId();
    }

    /**
     * What an item button of the menu posts.
     */
    static Order add(String url, long item, long menu, int quantity) throws Exception {
        Selection selection = new Selection();
        selection.setItem(item);
        selection.setMenu(menu);
        selection.setQuantity(quantity);
        return (Order) UiTestSupport.send("POST", url + "/selection", selection, null).getMappable();
    }

    static MappableMap selections(String... remoteIds) {
        Map<String, Object> map = new HashMap<>();
        map.put("selections", new ArrayList<>(Arrays.asList(remoteIds)));
        return new MappableMap(map);
    }

    private static Button voidButton(String url, String selection) throws Exception {
        SelectionMenu menu = (SelectionMenu) UiTestSupport.send("POST", url + "/selection/properties", selections(selection), null).getMappable();
        for (Button button : menu.getMain()) {
            if ("VOID".equals(button.getAction())) {
                return button;
            }
        }
        throw new AssertionError("no VOID button");
    }

    /**
     * Sends a button's request with the selected line, as the selection menu does.
     */
    private static Mappable press(Button button, String selection, Long forcedBy) throws Exception {
        String url = button.getRequestEventMessage().getUrl();
        return UiTestSupport.send(button.getRequestEventMessage().getMethod(), url.substring(url.indexOf("/ui/")), selections(selection), forcedBy).getMappable();
    }
}
