package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.host.HostTestSupport;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.util.ResourceBundle;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import storeserver.StoreServer;

/**
 * A terminal set up the way a first run does it, against the store-server stand-in started in
 * this JVM on a free port: the profile form's PUT /ui/system/profile associates the terminal
 * (URL, store id, association code), then the store manager of an empty store is ready for its
 * first pull. Codename One runs on the file-backed implementation of the host tests.
 *
 * The terminal's event socket (ws://its-address:4442, a fixed port this test run may not use)
 * is replaced by one that keeps each frame the terminal sends; a test may have the frames come
 * back to this terminal as from a peer, or link it to a relay of its own. What the tests replace
 * in Manager and the profile is put back by stop().
 */
public final class TerminalTestSupport {
    /** Manager's fields the tests set; start() leaves them empty but for the store and its manager. */
    private static final String[] MANAGER_FIELDS = {"store", "storeManager", "orderManager", "printerManager", "emailManager", "uiManager", "user"};
    private static final Map<String, Object> saved = new HashMap<>();
    private static String savedProfile;
    private static final List<EventMessageListener> listeners = new ArrayList<>();
    private static final List<EventMessageListener> savedListeners = new ArrayList<>();
    public static Socket socket;

    private TerminalTestSupport() {
    }

    /**
     * A new stand-in server, this terminal associated with it and an empty store whose store
     * manager is Manager's.
     */
    public static Store start() throws Exception {
        HostTestSupport.start();
        ResourceBundle.init("Selnoto", "US");
        for (String name : MANAGER_FIELDS) {
            saved.put(name, get(name));
            set(name, null);
        }
        // The terminal hears only what the test registers (earlier tests may leave managers).
        savedListeners.addAll(Manager.getTerminal().getEventMessageListenersCopy());
        for (EventMessageListener listener : savedListeners) {
            Manager.getTerminal().removeEventMessageListener(listener);
        }
        socket = new Socket();
        saved.put("client", field(Terminal.class, "client").get(Manager.getTerminal()));
        field(Terminal.class, "client").set(Manager.getTerminal(), socket);
        field(Terminal.class, "eventClientEndPoint").set(Manager.getTerminal(), socket);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StoreServer.main(new String[] {Integer.toString(port)});

        savedProfile = Profile.getInstance().getCurrentProfile();
        Map<String, Object> profile = new HashMap<>();
        profile.put("URL", "http://127.0.0.1:" + port + "/rest");
        profile.put("STORE_ID", "1");
        profile.put("ASSOCIATION_CODE", "123456");
        Map<String, Object> profiles = new HashMap<>();
        profiles.put("server", profile);
        Map<String, Object> form = new HashMap<>();
        form.put("currentProfile", "server");
        form.put("profiles", profiles);
        UIRequestEventMessage request = new UIRequestEventMessage();
        request.setUrl("http://127.0.0.1:4442/rest/internal/ui/system/profile");
        request.setMethod("PUT");
        request.setMappables(new ArrayList<>(Arrays.asList(new MappableMap(form))));
        Application.handleRequestAndWait(request, Manager.getStore(), Manager.getTerminal());
        if (Profile.getInstance().get("TERMINAL_ID") == null) {
            throw new IllegalStateException("not associated");
        }

        // As Manager does before it makes a store: the terminal is registered with the new one.
        Manager.getTerminal().resetSerializer();
        Store store = new Store(1);
        set("store", store);
        set("storeManager", new StoreManager(store));
        return store;
    }

    public static String serverUrl() {
        return RestClient.getServerUrl();
    }

    /** Puts back what start() and the tests replaced. */
    public static void stop() throws Exception {
        for (EventMessageListener listener : listeners) {
            Manager.getTerminal().removeEventMessageListener(listener);
        }
        listeners.clear();
        for (EventMessageListener listener : savedListeners) {
            Manager.getTerminal().addEventMessageListener(listener);
        }
        savedListeners.clear();
        if (socket != null && socket.link != null) {
            socket.link.autoReconnect(0);
            socket.link.close();
        }
        for (String name : MANAGER_FIELDS) {
            set(name, saved.get(name));
        }
        field(Terminal.class, "client").set(Manager.getTerminal(), saved.get("client"));
        field(Terminal.class, "eventClientEndPoint").set(Manager.getTerminal(), saved.get("client"));
        if (savedProfile != null) {
            Profile.getInstance().setCurrentProfile(savedProfile);
        }
        // The terminal's drawers and registration belong to this test's store.
        Manager.getTerminal().removeAllCashDrawers();
        Manager.getTerminal().resetSerializer();
    }

    /** Messages the terminal receives go to listener too, as Manager registers its managers. */
    public static void listen(EventMessageListener listener) {
        listeners.add(listener);
        Manager.getTerminal().addEventMessageListener(listener);
    }

    /**
     * Marks the store loaded, as the start does once Manager is up (Store.setLoaded acts only
     * then, and would also bring up the screens).
     */
    public static void loaded(Store store) throws Exception {
        field(com.selnoto.Store.class, "loaded").set(store, true);
    }

    static Object get(String name) throws Exception {
        return field(Manager.class, name).get(null);
    }

    public static void set(String name, Object value) throws Exception {
        field(Manager.class, name).set(null, value);
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The terminal's event socket: every frame it sends is kept (and passed on to link when a
     * test has given one); frames link receives go to the socket's own message handling.
     */
    public static final class Socket extends Terminal.EventSocket {
        public final BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        /** Frames sent come back to this terminal, as a relay delivers a peer's requests and replies. */
        public volatile boolean loopback;
        volatile WebSocket link;

        Socket() {
            super(Manager.getTerminal());
        }

        @Override
        public void send(String message) {
            sent.add(message);
            if (loopback) {
                onMessage(message);
            }
            if (link != null) {
                link.send(message);
            }
        }

        @Override
        public WebSocketState getReadyState() {
            return WebSocketState.OPEN;
        }

        @Override
        public void close() {
        }

        /**
         * Joins the relay at url as the terminal's connection to it: frames sent go there too,
         * frames from there are handled as the terminal handles its socket's.
         */
        public void link(String url) {
            WebSocket relay = new WebSocket(url) {
                protected void onOpen() {
                }

                protected void onClose(int statusCode, String reason) {
                }

                protected void onMessage(String message) {
                    Socket.this.onMessage(message);
                }

                protected void onMessage(byte[] message) {
                    Socket.this.onMessage(message);
                }

                protected void onError(Exception ex) {
                }
            };
            relay.setCallbacksOnEdt(false);
            relay.connect(5000);
            link = relay;
        }

        /** The next message of the given type the terminal sent, read back as a peer reads it. */
        public <T extends EventMessage> T next(Class<T> type) throws Exception {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                String frame = sent.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                EventMessage message = frame == null ? null : ObjectMapperProvider.getDefaultMapper().readValue(frame, EventMessage.class);
                if (type.isInstance(message)) {
                    return type.cast(message);
                }
            }
            throw new AssertionError("no " + type.getSimpleName() + " sent");
        }
    }
}
