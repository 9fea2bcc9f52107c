package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codename1.io.FileSystemStorage;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderManager;
import com.selnoto.touchscreen.Storage;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.io.OutputStream;

import org.junit.jupiter.api.Test;

class OrderRestTest {

    /**
     * A server checks out a new dine-in order (POST /ui/order/checkOut, as the main menu's
     * new-order button does) and the order screen sends PUT /ui/order/{id} with an UpdateOrder:
     * only what it carries changes. Renaming a named order needs RENAME_ORDER: the server is
     * refused with PermissionDenied and the name stays, the same request forced by the manager
     * renames it.
     */
    @Test
    void updateOrderChangesWhatItCarriesAndRenameNeedsThePermission() throws Exception {
        UiTestSupport.store();
        UiTestSupport.newOrderManager();
        UiTestSupport.login(UiTestSupport.SERVER);
        NewOrder newOrder = new NewOrder();
        newOrder.setType(-3);
        newOrder.setName("Patio 4");
        newOrder.setSeats(2);
        Order checkedOut = (Order) UiTestSupport.send("POST", "/ui/order/checkOut", newOrder, null).getMappable();
        String url = "/ui/order/" + checkedOut.getRemoteId();

        UpdateOrder update = new UpdateOrder();
        update.setSeats(6);
        update.setPostalCode("10001");
        Order updated = (Order) UiTestSupport.send("PUT", url, update, null).getMappable();

        CustomerOrder order = Manager.getOrderManager().getOrder();
        assertEquals(checkedOut.getRemoteId(), updated.getRemoteId());
        assertEquals(6, order.getSeats());
        assertEquals("10001", order.getPostalCode());
        assertEquals("Patio 4", updated.getName());
        assertEquals(-3, updated.getType());
        assertEquals("Sam Server", order.getServer().getName());

        UpdateOrder rename = new UpdateOrder();
        rename.setName("Window 2");
        Mappable refused = UiTestSupport.send("PUT", url, rename, null).getMappable();
        assertTrue(((Status) refused).getStatus() instanceof PermissionDenied);
        assertEquals("Patio 4", Manager.getOrderManager().getOrder().getName());

        Order renamed = (Order) UiTestSupport.send("PUT", url, rename, UiTestSupport.MANAGER).getMappable();
        assertEquals("Window 2", renamed.getName());
        assertEquals(6, Manager.getOrderManager().getOrder().getSeats());
    }

    /**
     * Moving an order on the floor plan (GET /ui/order/{id}/move/{area}/{location}, or
     * .../{x}/{y}) that the server may not handle is refused, and one with an area that is no
     * number fails; neither leaves the order checked out, so the server can start a new order
     * afterwards.
     */
    @Test
    void refusedOrFailedMoveLeavesNoOrderCheckedOut() throws Exception {
        UiTestSupport.store();
        UiTestSupport.newOrderManager();
        UiTestSupport.login(UiTestSupport.MANAGER);
        NewOrder newOrder = new NewOrder();
        newOrder.setType(-3);
        newOrder.setName("Table 9");
        String url = "/ui/order/" + ((Order) UiTestSupport.send("POST", "/ui/order/checkOut", newOrder, null).getMappable()).getRemoteId();
        OrderEntryTest.add(url, 701, 901, 1);
        UiTestSupport.send("GET", url + "/checkIn", null, null);

        UiTestSupport.send("GET", url + "/move/x/1", null, null);
        assertNull(Manager.getOrderManager().getOrder());
        UiTestSupport.send("GET", url + "/move/x/10/20", null, null);
        assertNull(Manager.getOrderManager().getOrder());
        UiTestSupport.login(UiTestSupport.SERVER);
        Status refused = (Status) UiTestSupport.send("GET", url + "/move/1/1", null, null).getMappable();
        assertTrue(refused.getStatus() instanceof PermissionDenied);
        assertNull(Manager.getOrderManager().getOrder());

        newOrder.setName("Table 10");
        assertEquals("Table 10", ((Order) UiTestSupport.send("POST", "/ui/order/checkOut", newOrder, null).getMappable()).getName());
    }

    /**
     * At start the order manager loads the orders saved in the app home's orders folder; a file
     * there that cannot be read is deleted, so the next start does not fail on it again.
     */
    @Test
    void savedOrderThatFailsToLoadIsDeleted() throws Exception {
        UiTestSupport.store();
        UiTestSupport.newOrderManager();
        String path = Storage.getPath(OrderManager.ordersPathPrefix + "order_unreadable.dat");
        try (OutputStream out = FileSystemStorage.getInstance().openOutputStream(path)) {
            out.write("{".getBytes());
        }

        Manager.getOrderManager().initOrderManager();

        assertFalse(FileSystemStorage.getInstance().exists(path));
    }
}
