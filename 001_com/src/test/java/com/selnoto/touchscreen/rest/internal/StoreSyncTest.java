package com.selnoto.touchscreen.rest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.StoreManager;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StoreSyncTest {

    @AfterEach
    void stop() throws Exception {
        TerminalTestSupport.stop();
    }

    /**
     * The store manager's pass on a new terminal pulls the whole store (PUT store/{id}). The
     * terminal then writes itself (PUT terminal), which the server records as a change, so the
     * next pass pulls a change set with that terminal only: it takes the new store date, every
     * other object keeps the first pull's.
     */
    @Test
    void laterPullsCarryOnlyWhatChanged() throws Exception {
        Store store = TerminalTestSupport.start();
        StoreManager storeManager = Manager.getStoreManager();

        storeManager.process();
        Date first = store.getStoreDateUpdated();
        assertEquals("Ann Manager", store.getUser(501).getName());
        assertEquals("Till 1", Manager.getTerminal().getName());

        new StoreClient().writeTerminal(Manager.getTerminal());
        storeManager.process();

        assertTrue(store.getStoreDateUpdated().after(first));
        assertEquals(store.getStoreDateUpdated(), Manager.getTerminal().getDateUpdated());
        assertEquals(first, store.getUser(501).getDateUpdated());
        assertEquals(first, store.getMenu(901).getDateUpdated());
        assertEquals(first, store.getItem(701).getDateUpdated());
    }

    /**
     * A device the server has not associated is answered 499: the pass fails with the server's
     * message and leaves the store as it was.
     */
    @Test
    void unknownDeviceIsRefused() throws Exception {
        Store store = TerminalTestSupport.start();
        Manager.getStoreManager().process();
        Date loaded = store.getStoreDateUpdated();
        String udid = SelnotoOne.getUdid();
        TerminalTestSupport.field(SelnotoOne.class, "udid").set(null, "unknown-device");
        try {
            Exception refused = assertThrows(Exception.class, () -> Manager.getStoreManager().process());
            assertEquals("Terminal not authorized.", refused.getMessage());
        } finally {
            TerminalTestSupport.field(SelnotoOne.class, "udid").set(null, udid);
        }
        assertEquals(loaded, store.getStoreDateUpdated());
    }
}
