package com.selnoto.touchscreen.rest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codename1.io.FileSystemStorage;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.OrderManager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Storage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OrderSyncTest {

    @AfterEach
    void stop() throws Exception {
        TerminalTestSupport.stop();
    }

    /**
     * Two order managers that start with no orders saved, the second like another terminal's.
     * With the store opened on the server, the first writes a new order (PUT order) and then its
     * cash payment (PUT order/payment); each gets the id the server assigns. The second pulls the
     * order by offset with that id and version, and after the payment pulls it again by remoteId
     * as newer than its copy: the payment has its server id, and its last update, sent and
     * returned as time elapsed, is the time the payment was made.
     */
    @Test
    void ordersAndPaymentsWrittenArePulledBackWithServerIds() throws Exception {
        Store store = TerminalTestSupport.start();
        Manager.getStoreManager().process();
        User user = (User) store.getUser(501);
        Manager.setUser(user);
        assertTrue(new StoreClient().open(TerminalTestSupport.serverUrl(), store, user, Manager.getTerminal(), new Date(), 0, 0, 0, new HashMap<>(), new Status()));
        for (String file : FileSystemStorage.getInstance().listFiles(Storage.getPath(OrderManager.ordersPathPrefix))) {
            Storage.deleteObject(OrderManager.ordersPathPrefix + file);
        }
        Storage.deleteObject("orderManager.dat");
        OrderManager other = orderManager(store);
        OrderManager orders = orderManager(store);

        CustomerOrder order = Manager.newOrder();
        order.setType(-1);
        order.add(order.newSelection(store.getItem(701), store, (Menu) store.getMenu(store.getItem(701)), user, 1, 1, 1));
        orders.addOrder(order, false);
        orders.process(true);
        assertTrue(order.getId() > 0);

        TerminalTestSupport.set("orderManager", other);
        other.getOrdersByOffset(TerminalTestSupport.serverUrl(), false);
        CustomerOrder pulled = (CustomerOrder) other.getOrder(order.getRemoteId());
        assertEquals(order.getId(), pulled.getId());
        assertEquals(order.getVersion(), pulled.getVersion());
        assertEquals(1, count(pulled.getSelections()));
        assertEquals(0, count(pulled.getPayments()));

        TerminalTestSupport.set("orderManager", orders);
        // The cash payment itself (drawer, cash-in) is the payment tests' job; here it only has to
        // reach the server.
        store.getParams().put("MODULE_CASH_IN_OUT", "false");
        Payment payment = Payment.populateCashPayment(null, store, Manager.getTerminal(), null, user, order, 899, 0, 1000, new Status());
        Payment.writePayment(payment, false, false);
        orders.process(true);
        assertTrue(payment.getId() > 0);
        Thread.sleep(1500);

        TerminalTestSupport.set("orderManager", other);
        other.getOrdersByRemoteId(TerminalTestSupport.serverUrl(), false);
        pulled = (CustomerOrder) other.getOrder(order.getRemoteId());
        com.selnoto.Payment paid = pulled.getPayment(payment.getRemoteId());
        assertNotNull(paid);
        assertEquals(payment.getId(), paid.getId());
        assertEquals(101, paid.getChange());
        assertEquals(payment.getLastUpdated(), paid.getLastUpdated(), 1000);
    }

    private static OrderManager orderManager(Store store) throws Exception {
        OrderManager manager = new OrderManager(store);
        TerminalTestSupport.set("orderManager", manager);
        manager.setStoreManager(Manager.getStoreManager());
        manager.initOrderManager();
        return manager;
    }

    private static int count(Iterable<?> items) {
        int n = 0;
        for (Object item : items) {
            n++;
        }
        return n;
    }
}
