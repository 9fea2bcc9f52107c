package com.selnoto.touchscreen.rest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.rest.internal.TerminalRest.TerminalEnableData;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OrderClient;
import com.selnoto.touchscreen.OrderManager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PeerRequestTest {
    private static final String MASTER = "http://192.0.2.2:4442/rest/internal";

    @AfterEach
    void stop() throws Exception {
        Manager.getTerminal().setDisabledByUser(null);
        Manager.getTerminal().setDisabledByUserOn(null);
        TerminalTestSupport.stop();
    }

    /**
     * Requests a peer sends over its socket reach this terminal's store manager, which answers on
     * the socket; here the peer is this terminal's own clients, with the frames coming back as a
     * relay delivers them. Refused until the store is loaded; then a peer's store pull (PUT
     * store/{id}) builds a store of its own, and an order this terminal holds is refreshed by
     * remoteId. A peer that disables this terminal (POST terminal) is obeyed, and from then on
     * requests are refused as the terminal is disabled.
     */
    @Test
    void peerRequestsAreAnsweredWhileLoadedAndEnabled() throws Exception {
        Store store = TerminalTestSupport.start();
        Manager.getStoreManager().process();
        TerminalTestSupport.listen(Manager.getStoreManager());
        TerminalTestSupport.socket.loopback = true;
        Exception notLoaded = assertThrows(Exception.class, () -> new StoreClient().isOpen(MASTER, store));
        assertEquals("Store not loaded yet", notLoaded.getMessage());
        TerminalTestSupport.loaded(store);

        Store peer = new Store(1);
        assertEquals(StoreClient.STORE_UPDATED, new StoreClient().getDataRest(MASTER, "store/1", peer));
        assertEquals("Ann Manager", peer.getUser(501).getName());
        assertEquals("Burger", peer.getItem(701).getName());
        assertEquals(store.getStoreDateUpdated(), peer.getStoreDateUpdated());

        OrderManager orders = new OrderManager(store);
        TerminalTestSupport.set("orderManager", orders);
        Manager.setUser((User) store.getUser(501));
        CustomerOrder order = Manager.newOrder();
        order.setType(-3);
        order.setName("Patio 4");
        orders.addOrder(order, false);
        new OrderClient().getOrderByRemoteId(MASTER, store, order.getRemoteId(), false);
        assertEquals("Patio 4", orders.getOrder(order.getRemoteId()).getName());

        TerminalEnableData disable = new TerminalEnableData();
        disable.setTerminal(Manager.getTerminal().getId());
        disable.setUser(501);
        disable.setDate(new Date());
        assertFalse(((Status) ask("POST", "terminal", disable)).isError());
        assertTrue(Manager.getTerminal().isDisabled());
        Exception disabled = assertThrows(Exception.class, () -> new StoreClient().isOpen(MASTER, store));
        assertEquals("This terminal is disabled.", disabled.getMessage());
    }

    /**
     * The store's open state this terminal broadcasts carries the exchange rates it took at
     * opening, which a peer applies as its own.
     */
    @Test
    void storeStatusCarriesTheExchangeRates() throws Exception {
        Store store = TerminalTestSupport.start();
        store.setLocalExchangeRates(Map.of("CAD", "1.35"));
        StoreManager.fireEvent(store);
        StoreManager.StoreStatusChange status = (StoreManager.StoreStatusChange) TerminalTestSupport.socket.next(StoreManager.StoreChangeEvent.class).getMappable();
        assertEquals(Map.of("CAD", "1.35"), status.getExchangeRates());
    }

    /** Sends a peer's request as it arrives on the socket and returns the payload of the reply. */
    private static Mappable ask(String method, String path, Mappable body) throws Exception {
        RequestEventMessage request = new RequestEventMessage(method, MASTER + "/" + path, body);
        request.setSourceId(102L);
        request.setHostAddress("192.0.2.1");
        request.setDate(new Date());
        TerminalTestSupport.socket.sent.clear();
        TerminalTestSupport.socket.onMessage(ObjectMapperProvider.getDefaultMapper().writeValueAsString(request));
        return TerminalTestSupport.socket.next(ResponseEventMessage.class).getMappable();
    }
}
