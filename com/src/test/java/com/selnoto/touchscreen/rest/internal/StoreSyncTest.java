package com.selnoto.touchscreen.rest.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.MappableMap;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.PrintTestSupport;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.StoreManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import storeserver.StoreServer;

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

    /**
     * A message read in the message box (POST /ui/message/{id}/read) is written to the server by
     * the next pass and comes back in the pass after it: the store still loads, with the message
     * read by that user.
     */
    @Test
    void readMessageComesBackRead(@TempDir File dir) throws Exception {
        JSONObject data = new JSONObject(new String(StoreServer.class.getResourceAsStream("store.json").readAllBytes(), StandardCharsets.UTF_8));
        data.put("messages", new JSONArray().put(new JSONObject().put("@class", "com.selnoto.Message").put("id", "1201")
                .put("name", "Welcome").put("type", "0").put("validDate", "2020-01-01T00:00:00.000+0000")));
        File file = new File(dir, "store.json");
        Files.writeString(file.toPath(), data.toString());
        System.setProperty("storeserver.data", file.getPath());
        Store store;
        try {
            store = TerminalTestSupport.start();
        } finally {
            System.clearProperty("storeserver.data");
        }
        StoreManager storeManager = Manager.getStoreManager();
        storeManager.process();
        TerminalTestSupport.loaded(store);

        Map<String, Object> read = new HashMap<>();
        read.put("user", 501L);
        read.put("terminal", Manager.getTerminal().getId());
        PrintTestSupport.send("POST", "/ui/message/1201/read", new MappableMap(read));
        storeManager.process();
        Date written = store.getStoreDateUpdated();
        storeManager.process();

        assertTrue(store.getStoreDateUpdated().after(written));
        assertTrue(store.getMessage(1201).isRead(501));
    }
}
