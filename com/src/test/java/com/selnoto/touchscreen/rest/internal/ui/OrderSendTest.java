/*
 * Drives the order screen's send, check-in, recall, close, split and merge requests through
 * UiTestSupport.send. Each test checks both the returned screen object and the order manager's
 * state after each step. The first and third tests get a fresh store, order manager and logged-in
 * server from OrderEntryTest.checkOut; the second sets these up itself because it switches between
 * the manager and the server. The two private helpers read results back: one finds the order a
 * split created, the other lists order names from an order list endpoint.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrderSendTest {

    /**
     * Send (writeOrder) hands the order to the order manager and keeps it on screen; check-in
     * puts it away. Changes made after a recall and then cancelled are dropped, and an order that
     * still owes cannot be closed.
     */
    @Test
    void sendCheckInCancelAndClose() throws Exception {
        String url = OrderEntryTest.checkOut("Patio 1");
        // The remote id is the last path segment of the /ui/order/{id} URL that checkOut returns.
        String remoteId = url.substring(url.lastIndexOf('/') + 1);
        OrderEntryTest.add(url, 701, 901, 1);
        assertTrue(((Status) UiTestSupport.send("GET", url + "/isSendable", null, null).getMappable()).isSuccess());
        Order sent = (Order) UiTestSupport.send("GET", url + "/writeOrder", null, null).getMappable();
        // The order returned by send is not flagged as updated, and it stays the order manager's
        // current order.
        assertFalse(sent.isUpdated());
        assertTrue(Manager.getOrderManager().contains(remoteId));
        assertEquals(remoteId, Manager.getOrderManager().getOrder().getRemoteId());
        assertTrue(((Status) UiTestSupport.send("GET", url + "/checkIn", null, null).getMappable()).isSuccess());
        assertNull(Manager.getOrderManager().getOrder());

        // Checking out again by URL recalls the order that was just checked in.
        UiTestSupport.send("GET", url + "/checkOut", null, null);
        OrderEntryTest.add(url, 702, 901, 1);
        // Cancel answers true and clears the current order; the stored order still totals 8.66
        // (one 8.00 burger plus 0.66 tax), so the soda added after the recall is gone.
        assertTrue(((MappableBoolean) UiTestSupport.send("GET", "/ui/order/cancel", null, null).getMappable()).getValue());
        assertNull(Manager.getOrderManager().getOrder());
        assertEquals(866, ((CustomerOrder) Manager.getOrderManager().getOrder(remoteId)).getTotal());

        UiTestSupport.send("GET", url + "/checkOut", null, null);
        // The recalled order still owes 8.66, so close answers with an error and the stored order
        // stays open.
        Status close = (Status) UiTestSupport.send("GET", url + "/close", null, null).getMappable();
        assertTrue(close.isError(), "a balance is due");
        assertFalse(((CustomerOrder) Manager.getOrderManager().getOrder(remoteId)).isClosed());
        // The open list still holds the order after the failed close.
        assertEquals(List.of("Patio 1"), names("/ui/order/open"));
    }

    /**
     * The home screen lists a server's open orders with what they owe; touching one checks it out
     * again. Another server's order is neither listed nor handed out to a server without
     * ALL_ORDERS, and a closed (paid) order checked out again is re-opened.
     */
    @Test
    void openOrdersAreRecalledAndClosedOnesReOpened() throws Exception {
        UiTestSupport.store();
        UiTestSupport.newOrderManager();
        // The manager's order is created and checked in first so that the server later has someone
        // else's order to be refused.
        UiTestSupport.login(UiTestSupport.MANAGER);
        NewOrder newOrder = new NewOrder();
        newOrder.setType(-1);
        newOrder.setName("Manager's");
        String managers = ((Order) UiTestSupport.send("POST", "/ui/order/checkOut", newOrder, null).getMappable()).getRemoteId();
        OrderEntryTest.add("/ui/order/" + managers, 701, 901, 1);
        UiTestSupport.send("GET", "/ui/order/" + managers + "/checkIn", null, null);

        UiTestSupport.login(UiTestSupport.SERVER);
        newOrder.setName("Patio 2");
        String url = "/ui/order/" + ((Order) UiTestSupport.send("POST", "/ui/order/checkOut", newOrder, null).getMappable()).getRemoteId();
        OrderEntryTest.add(url, 702, 901, 2);
        UiTestSupport.send("GET", url + "/checkIn", null, null);
        MappableMap open = (MappableMap) UiTestSupport.send("GET", "/ui/order/open", null, null).getMappable();
        List<?> orders = (List<?>) open.getMap().get("orders");
        // Only the server's own order is listed. Two sodas at 4.33 each make its 8.66, and the map
        // also carries the summed balance due as the string "866".
        assertEquals(1, orders.size());
        assertEquals("Patio 2", ((OrderInfo) orders.get(0)).getName());
        assertEquals(866, ((OrderInfo) orders.get(0)).getAmount());
        assertEquals("866", open.getMap().get("balanceDue"));
        // Checking out the manager's order by its id is refused with PermissionDenied rather than
        // handed to the server.
        Status refused = (Status) UiTestSupport.send("GET", "/ui/order/" + managers + "/checkOut", null, null).getMappable();
        assertTrue(refused.getStatus() instanceof PermissionDenied);

        Order recalled = (Order) UiTestSupport.send("GET", url + "/checkOut", null, null).getMappable();
        assertEquals(866, recalled.getBalanceDue());
        UiTestSupport.send("GET", url + "/checkIn", null, null);
        // The home screen's cash button pays the balance and closes the order.
        UiTestSupport.send("GET", url + "/payCash", null, null);
        // After payCash, the order appears under /ui/order/closed.
        assertEquals(List.of("Patio 2"), names("/ui/order/closed"));
        // Checking out the closed order again returns the same remote id, leaves the order open,
        // and takes it off the closed list.
        Order reOpened = (Order) UiTestSupport.send("GET", url + "/checkOut", null, null).getMappable();
        assertEquals(recalled.getRemoteId(), reOpened.getRemoteId());
        assertFalse(Manager.getOrderManager().getOrder().isClosed());
        assertTrue(names("/ui/order/closed").isEmpty());
    }

    /**
     * The split screen starts with the order and an empty "-1" order; moving the soda there and
     * sending writes two orders, each with its own lines, tax and balance. Merging the new order
     * back from the recalled first one gives the lines back and closes the emptied one.
     */
    @Test
    void ordersSplitAndMerge() throws Exception {
        String url = OrderEntryTest.checkOut("Booth");
        String remoteId = url.substring(url.lastIndexOf('/') + 1);
        OrderEntryTest.add(url, 701, 901, 1);
        String soda = OrderEntryTest.add(url, 702, 901, 1).getSelections().get(1).getRemoteId();
        SplitOrderInfo info = new SplitOrderInfo();
        info.setRemoteId(remoteId);
        info.setSplitItems(new ArrayList<>());
        // The first validate, with no split items, returns the starting split info whose orders
        // the move is added to.
        info = (SplitOrderInfo) UiTestSupport.send("POST", url + "/split/validate", info, null).getMappable();
        SplitOrderInfo.SplitItemInfo move = new SplitOrderInfo.SplitItemInfo();
        move.setRemoteId(soda);
        move.setQuantity(1);
        move.setSourceOrderName("Booth");
        move.setDestOrderName("Booth-1");
        info.getSplitItems().add(move);
        // After the move, the first order keeps the burger (8.00 + 0.66 = 8.66) and the second
        // holds the soda (4.00 + 0.33 = 4.33).
        info = (SplitOrderInfo) UiTestSupport.send("POST", url + "/split/validate", info, null).getMappable();
        assertEquals(2, info.getOrders().size());
        assertEquals(866, info.getOrders().get(0).getBalanceDue());
        assertEquals(433, info.getOrders().get(1).getBalanceDue());

        // Sending the split returns the original order; the new one is found only by name in the
        // order manager.
        Order kept = (Order) UiTestSupport.send("POST", url + "/split/send", info, null).getMappable();
        assertEquals(remoteId, kept.getRemoteId());
        assertEquals(866, kept.getTotal());
        CustomerOrder other = other(remoteId, "Booth-1");
        assertEquals(433, other.getTotal());
        assertEquals(33, other.getTax());

        Order merged = (Order) UiTestSupport.send("GET", url + "/merge/" + other.getRemoteId(), null, null).getMappable();
        // Merging gives back 8.66 + 4.33 = 12.99 and two lines, and the emptied order is left
        // closed.
        assertEquals(1299, merged.getTotal());
        assertEquals(2, merged.getSelections().size());
        assertTrue(((CustomerOrder) Manager.getOrderManager().getOrder(other.getRemoteId())).isClosed());
    }

    /**
     * Scans every order the order manager holds and returns the first one with the given name
     * whose remote id differs from the original. It fails the test with the name when there is no
     * such order.
     */
    private static CustomerOrder other(String remoteId, String name) {
        for (java.util.Enumeration<?> e = Manager.getOrderManager().getOrders(); e.hasMoreElements();) {
            CustomerOrder order = (CustomerOrder) e.nextElement();
            if (!order.getRemoteId().equals(remoteId) && order.getName().equals(name)) {
                return order;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Reads the "orders" list from the endpoint's map and returns each entry's name in the order
     * the endpoint listed them.
     */
    private static List<String> names(String url) throws Exception {
        List<String> names = new ArrayList<>();
        MappableMap map = (MappableMap) UiTestSupport.send("GET", url, null, null).getMappable();
        for (Object info : (List<?>) map.getMap().get("orders")) {
            names.add(((OrderInfo) info).getName());
        }
        return names;
    }
}
