/*
 * Sends REST-style UI requests (GET, POST, PUT, DELETE or a button's stored method) through
 * Application.handleRequestAndWait. When a request fails with an error Status, it runs recovery on
 * the EDT: manager authentication with a retry, reason or comment prompts, yes/no prompts, or an
 * error notification. It also keeps a WebSocket, EventSocket, to this host on the REST API port;
 * the socket announces the terminal on open and passes incoming UI events to fireEvent. fireEvent
 * sends a response to a one-shot listener keyed by message id, other events to a listener keyed by
 * payload class name, and falls back to the general listener list. The exclusive listener maps and
 * the id counter are static, so all instances share them; the socket fields are guarded by this
 * object's monitor.
 */
package com.selnoto.one;

import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIConnectEvent;
import com.selnoto.event.UIEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.RemoteAuth;
import com.selnoto.one.ui.Utilities;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.CallerIDHandlerWS;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WSService implements EventClientEndPointProvider {
    /**
     * Last id handed out by getNextExclusiveEventId; since it starts at 0, the first id is 1.
     */
    protected static long lastExclusiveEventId = 0;
    /**
     * Maps a request id to the listener that should alone receive the matching response; it is
     * shared across all instances and locked on itself.
     */
    protected static final HashMap<Long, EventMessageListener> exclusiveEventMessageListeners = new HashMap<>();
    /**
     * Maps a payload class name (Class.getName) to a listener that takes non-response events whose
     * mappable has that exact class.
     */
    protected static final HashMap<String, EventMessageListener> exclusiveEventMessageListenersByClassname = new HashMap<>();
    
    /**
     * Per-instance fallback listeners, called only when no exclusive listener took the event.
     */
    protected final ArrayList<EventMessageListener> eventMessageListeners = new ArrayList<>();
    
    /**
     * Convenience overloads below use a 5000 timeout, with error alerts on, unless a value is
     * passed in.
     */
    public ResponseEventMessage getRequest(String endpoint) throws Exception {
        return getRequest(endpoint, 5000, true);
    }
    
    /**
     * forcedBy runs the request on behalf of that user; only the user's id is sent.
     */
    public ResponseEventMessage getRequest(String endpoint, User forcedBy) throws Exception {
        return request(endpoint, 5000, true, "GET", null, forcedBy);
    }
    
    public ResponseEventMessage getRequest(String endpoint, int timeout, boolean errorAlert) throws Exception {
        return request(endpoint, timeout, errorAlert, "GET", null);
    }

    public ResponseEventMessage postRequest(String endpoint, Mappable ... mappables) throws Exception {
        return postRequest(endpoint, 5000, mappables);
    }
    
    /**
     * The varargs are copied into a list; calling with no mappables sends an empty list rather
     * than null.
     */
    public ResponseEventMessage postRequest(String endpoint, int timeout, Mappable ... mappables) throws Exception {
        List<Mappable> list = new ArrayList<>();
        for (Mappable mappable : mappables) {
            list.add(mappable);
        }
        return postRequest(endpoint, timeout, true, list);
    }
    
    public ResponseEventMessage postRequest(String endpoint, List<Mappable> payload) throws Exception {
        return postRequest(endpoint, 5000, true, payload);
    }
    
    public ResponseEventMessage postRequest(String endpoint, int timeout, boolean errorAlert, List<Mappable> payload) throws Exception {
        return request(endpoint, timeout, errorAlert, "POST", payload);
    }
    
    public ResponseEventMessage postRequest(String endpoint, int timeout, boolean errorAlert, List<Mappable> payload, User forcedBy) throws Exception {
        return request(endpoint, timeout, errorAlert, "POST", payload, forcedBy);
    }
    
    /**
     * Like the POST overload, the varargs become a list, so an empty call sends an empty payload,
     * while deleteRequest(String) sends null.
     */
    public ResponseEventMessage deleteRequest(String endpoint, Mappable ... mappables) throws Exception {
        List<Mappable> list = new ArrayList<>();
        for (Mappable mappable : mappables) {
            list.add(mappable);
        }
        return request(endpoint, 5000, true, "DELETE", list);
    }

    public ResponseEventMessage deleteRequest(String endpoint) throws Exception {
        return request(endpoint, 5000, true, "DELETE", null);
    }
    
    public ResponseEventMessage request(Button button) throws Exception {
        return request(button, 5000, true, null);
    }
    
    public ResponseEventMessage request(Button button, boolean errorAlert) throws Exception {
        return request(button, 5000, errorAlert, null);
    }
    
    public ResponseEventMessage request(Button button, int timeout, boolean errorAlert) throws Exception {
        return request(button, timeout, errorAlert, null);
    }
    
    /**
     * Reuses the URL and method stored in the button's request message; a URL that does not start
     * with "http" still gets the terminal's base URL prefixed in request().
     */
    public ResponseEventMessage request(Button button, int timeout, boolean errorAlert, List<Mappable> payload) throws Exception {
        return request(button.getRequestEventMessage().getUrl(), timeout, errorAlert, button.getRequestEventMessage().getMethod(), payload);
    }
    
    public ResponseEventMessage putRequest(String endpoint, Mappable mappable) throws Exception {
        return putRequest(endpoint, mappable, null);
    }
    
    /**
     * Wraps the single mappable in a one-element list, because the request pipeline only takes
     * list payloads.
     */
    public ResponseEventMessage putRequest(String endpoint, Mappable mappable, User forcedBy) throws Exception {
        List<Mappable> list = new ArrayList<>(1);
        list.add(mappable);
        return putRequest(endpoint, 5000, true, list, forcedBy);
    }
    
    public ResponseEventMessage putRequest(String endpoint, List<Mappable> payload) throws Exception {
        return putRequest(endpoint, 5000, true, payload, null);
    }
    
    public ResponseEventMessage putRequest(String endpoint, int timeout, boolean errorAlert, List<Mappable> payload, User forcedBy) throws Exception {
        return request(endpoint, timeout, errorAlert, "PUT", payload, forcedBy);
    }

    public ResponseEventMessage request(String endpoint, int timeout, boolean errorAlert, String method, List<Mappable> payload) throws Exception {
        return request(endpoint, timeout, errorAlert, method, payload, null);
    }

    /**
     * Builds a UIRequestEventMessage for the current terminal and runs it synchronously through
     * handleRequest; the result may be the retried response if the user recovered from an error.
     */
    public ResponseEventMessage request(String endpoint, int timeout, boolean errorAlert, String method, List<Mappable> payload, User forcedBy) throws Exception {
        Log.p("Request: " + endpoint + " (" + method + ")");
        
        // Makes sure the event socket exists and is open, reconnecting if needed, before the
        // request runs; the returned endpoint is not used here.
        getEventClientEndPoint();

        UIRequestEventMessage msg = new UIRequestEventMessage();
        String url;
        if (endpoint.startsWith("http")) {
            url = endpoint;
        } else {
            url = RestClient.getUrl(Manager.getTerminal().getNetworkName()) + endpoint;
        }

        msg.setHostAddress(Manager.getTerminal().getNetworkName());
        msg.setUrl(url);
        msg.setMethod(method);
        msg.setTimeout(timeout);
        msg.setMappables(payload);
        // A null user leaves forcedBy null, so the request runs as the current session.
        msg.setForcedBy(forcedBy == null ? null : forcedBy.getId());

        // Store and terminal are read from Manager each time, so a store or terminal switch
        // applies to the next request.
        ResponseEventMessage response = handleRequest(msg, Manager.getStore(), Manager.getTerminal(), errorAlert);

        Log.p("Request finished: " + endpoint + " (" + method + ")");
        
        return response;
    }

    /**
     * Runs the request and, when errorAlert is set and the result holds a Status with isError
     * true, drives a UI flow that may retry the same request message. After a retry, only the
     * mappable of the original response object is replaced, so callers keep one response reference
     * whose id and other fields stay as first returned.
     */
    public UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, boolean errorAlert) throws Exception {
        UIResponseEventMessage responseEventMessage = Application.handleRequestAndWait(requestEventMessage, store, terminal);
        
        // With errorAlert false, error statuses are returned to the caller without any dialog,
        // notification or retry.
        if (errorAlert) {
            if (responseEventMessage != null && responseEventMessage.getMappable() instanceof Status) {
                Status status = (Status) responseEventMessage.getMappable();
                if (status.isError()) {
                    // The recovery flow shows dialogs, so it is wrapped in a Runnable and run on
                    // the EDT below.
                    Runnable r = () -> {
                        // PermissionDenied asks a manager to authenticate; if authentication
                        // succeeds, the request is re-sent forced by that manager.
                        if (status.getStatus() != null && status.getStatus() instanceof PermissionDenied) {
                            PermissionDenied permissionDenied = (PermissionDenied) status.getStatus();
                            if (status.getMessage() != null && !status.getMessage().isEmpty()) {
                                // The server's message is shown first, when present, so the user
                                // knows why authentication is being requested.
                                Notification notification = new Notification(ResourceBundle.getInstance().getString("AUTHENTICATE").toUpperCase(), status.getMessage());
                                notification.show();
                            }
                            AuthKeypad authKeyPad = new AuthKeypad(ResourceBundle.getInstance().getString("AUTHENTICATE").toUpperCase());
                            // The remote-auth button is added only when the server gave a
                            // non-empty prompt target; it closes the keypad and hands the original
                            // request to RemoteAuth.
                            if (permissionDenied.getPromptAuthRequest() != null && !permissionDenied.getPromptAuthRequest().isEmpty()) {
                                SelnotoButton remoteAuth = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("AUTH_REQUEST").toUpperCase()).setBgColor(0x48c0b9).setIcon("remote").addActionListener((ev) -> {
                                    Utilities.close(authKeyPad);
                                    RemoteAuth.show(requestEventMessage, permissionDenied.getPromptAuthRequest());
                                }).setFont(Numpad.getFont()).build();
                                // Inserted at position 2 of the keypad, and the layout is switched
                                // to stack the bottom row vertically to fit it.
                                authKeyPad.add(2, remoteAuth);
                                authKeyPad.setLayoutBottomVertically(true);
                            }
                            Modal modal = new Modal(ResourceBundle.getInstance().getString("MANAGER_AUTH"), FlowLayout.encloseCenter(authKeyPad));
                            TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
                            // Card-swipe login is wired into the modal only when a swipe-capable
                            // terminal client is present.
                            if (terminalClient != null) {
                                modal.setSwipe((e) -> {
                                    authKeyPad.swipe();
                                });
                            }
                            modal.show();
                            // The keypad result is read right after show() returns; if the keypad
                            // was not submitted, authUser is null and no retry happens.
                            AuthUser authUser = authKeyPad.isSubmitted() ? authKeyPad.getAuthUser() : null;
                            try {
                                if (authUser != null) {
                                    // Setting forcedBy mutates the caller's request message, so
                                    // the retry and any later reuse carry the manager's id.
                                    requestEventMessage.setForcedBy(authUser.getUser().getId());
                                    // The retry uses the same errorAlert, so a second failure can
                                    // prompt again, recursing until the request succeeds or the
                                    // user cancels.
                                    UIResponseEventMessage response = handleRequest(requestEventMessage, store, terminal, errorAlert);
                                    responseEventMessage.setMappable(response.getMappable());
                                }
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        } else if (status.getStatus() != null && status.getStatus() instanceof MappableMap) {
                            Map<String, String> map = ((MappableMap) status.getStatus()).getMap();
                            // Any prompt key suppresses the generic error notification below, even
                            // an unrecognised one such as "promptX", except where a branch resets
                            // this flag.
                            boolean prompt = false;
                            for (String key : map.keySet()) {
                                if (key.startsWith("prompt")) {
                                    prompt = true;
                                    if (key.equals("promptForReason")) {
                                        try {
                                            Mappable mappable = requestEventMessage.getMappable();
                                            // A null request payload starts a new empty map; a
                                            // payload that is not a MappableMap throws
                                            // ClassCastException here, which is caught and logged,
                                            // with no retry.
                                            MappableMap mappableMap = mappable != null ? (MappableMap) mappable : new MappableMap(new HashMap<>());
                                            Object reason = mappableMap.getMap().get("reason");
                                            // Boolean.parseBoolean yields true only for "true",
                                            // ignoring case, so a missing ENFORCE_COMMENTS
                                            // parameter means comments are optional.
                                            boolean enforce = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                                            // Any earlier reason is pre-filled; a null return
                                            // means the user cancelled, so the request is not
                                            // re-sent.
                                            String comment = Utilities.getComment(ResourceBundle.getInstance().getString("COMMENTS"), reason != null ? (String) reason : "", enforce, null);
                                            if (comment != null) {
                                                mappableMap.getMap().put("reason", comment);
                                                requestEventMessage.setMappable(mappableMap);
                                                UIResponseEventMessage response = handleRequest(requestEventMessage, store, terminal, errorAlert);
                                                responseEventMessage.setMappable(response.getMappable());
                                            }
                                        } catch (Exception e) {
                                            Log.e(e);
                                        }
                                    } else if (key.equals("promptForComments")) {
                                        try {
                                            Mappable mappable = requestEventMessage.getMappable();
                                            MappableMap mappableMap = mappable != null ? (MappableMap) mappable : new MappableMap(new HashMap<>());
                                            Object comment = mappableMap.getMap().get("comment");
                                            boolean enforce = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                                            // Same flow as promptForReason, but it writes under
                                            // "comment" instead of "reason".
                                            String commentStr = Utilities.getComment(ResourceBundle.getInstance().getString("COMMENTS"), comment != null ? (String) comment : "", enforce, null);
                                            if (commentStr != null) {
                                                mappableMap.getMap().put("comment", commentStr);
                                                requestEventMessage.setMappable(mappableMap);
                                                UIResponseEventMessage response = handleRequest(requestEventMessage, store, terminal, errorAlert);
                                                responseEventMessage.setMappable(response.getMappable());
                                            }
                                        } catch (Exception e) {
                                            Log.e(e);
                                        }
                                    } else if (key.equals("promptForPayment")) {
                                        // Clearing the flag lets the server's message appear as a
                                        // notification after the loop.
                                        prompt = false; // This will display the message for the payments
                                    } else if (key.equals("promptYesNo")) {
                                        try {
                                            Mappable mappable = requestEventMessage.getMappable();
                                            // Yes/no prompts only apply when the request already
                                            // carries a MappableMap; otherwise nothing is asked
                                            // and, because prompt is set, no notification appears
                                            // either.
                                            if (mappable instanceof MappableMap) {
                                                MappableMap mappableMap = (MappableMap) mappable;
                                                // The promptYesNo value names the request field to
                                                // set. For example, {promptYesNo: "override", title:
                                                // "Confirm"} asks under the title "Confirm" and, on
                                                // Yes, puts override=true into the request before
                                                // re-sending.
                                                Object value = map.get(key);
                                                if (value instanceof String) {
                                                    String title = map.get("title");
                                                    Boolean result = Options.yesNoNull(title == null ? (String) value : title, status.getMessage());
                                                    // A null result means the dialog was dismissed
                                                    // without an answer, so the request is not re-sent.
                                                    if (result != null) {
                                                        mappableMap.getMap().put(value, result.toString());
                                                        requestEventMessage.setMappable(mappableMap);
                                                        UIResponseEventMessage response = handleRequest(requestEventMessage, store, terminal, errorAlert);
                                                        responseEventMessage.setMappable(response.getMappable());
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e(e);
                                        }
                                    }
                                }
                            }
                            if (!prompt) {
                                Notification notification = new Notification(ResourceBundle.getInstance().getString("ERROR"), status.getMessage());
                                notification.show();
                            }
                        } else if (status.getMessage() != null && !status.getMessage().isEmpty()) {
                            Notification notification = new Notification(ResourceBundle.getInstance().getString("ERROR"), status.getMessage());
                            notification.show();
                        } else {
                            Log.p("Error: ");
                            Log.e(new Exception());
                        }
                    };
                    // callSeriallyAndWait blocks until the flow finishes, so any retried mappable
                    // is already in responseEventMessage when it is returned below.
                    if (Display.getInstance().isEdt()) {
                        r.run();
                    } else {
                        Display.getInstance().callSeriallyAndWait(r);
                    }
                }
            }
        }
        return responseEventMessage;
    }

    @Override
    public boolean isConnected() {
        // Only true when a socket was created and its ready state is OPEN.
        return client != null && client.isOpen();
    }

    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    public class EventSocket extends WebSocket implements EventClientEndPoint {
        protected boolean debug;

        public EventSocket(String hostAddress) {
            super("ws://" + hostAddress + ":" + Configuration.DEFAULT_REST_API_PORT);
            // Callbacks run on the socket's thread, not the EDT, so fireEvent and its listeners
            // are called from that thread.
            this.setCallbacksOnEdt(false);
        }

        @Override
        public void close() {
            // Clears the auto-reconnect interval set in getEventClientEndPoint before closing, so
            // a deliberate close is not followed by a reconnect.
            super.autoReconnect(0L);
            super.close();
        }

        @Override
        public void onOpen() {
            try {
                // On each (re)connect, the socket announces this terminal's id and network name so
                // the server can route events to it.
                ConnectEvent connectEvent = new UIConnectEvent();
                connectEvent.setSourceId(Manager.getTerminal().getId());
                connectEvent.setSourceHostAddress(Manager.getTerminal().getNetworkName());
                connectEvent.setHostAddress(Manager.getTerminal().getNetworkName());
                connectEvent.setDate(new Date());
                sendMessage(connectEvent);
            } catch (Exception e) {
                Log.e(e);
            }
        }

        @Override
        public void onClose(int statusCode, String reason) {
            // Both close callbacks end in the empty no-arg onClose; reconnection is left to the
            // auto-reconnect setting.
            this.onClose();
        }

        @Override
        @SuppressWarnings("UseOfSystemOutOrSystemErr")
        public void onClose() {

        }

        @Override
        public void onError(Exception ex) {
            // Wraps the exception so both error callbacks end in the same handler.
            this.onError(new Throwable(ex));
        }

        @Override
        public void onError(Throwable ex) {
        }

        @Override
        public void onMessage(String message) {
            try {
                // The default mapper decides the concrete EventMessage subtype; parse errors and
                // exceptions from the typed handler, including the store check, are logged and not
                // rethrown.
                EventMessage tm = ObjectMapperProvider.getDefaultMapper().readValue(message, EventMessage.class);
                this.onMessage(tm);
            } catch (Exception e) {
                Log.e(e);
            }
        }

        @Override
        public void onMessage(byte[] message) {
            try {
                // Binary frames are decoded as UTF-8 and handled the same way as text frames.
                EventMessage tm = ObjectMapperProvider.getDefaultMapper().readValue(new String(message, "UTF-8"), EventMessage.class);
                this.onMessage(tm);
            } catch (Exception e) {
                Log.e(e);
            }
        }

        @Override
        public void onMessage(EventMessage eventMessage) throws Exception {
            // A message stamped for a different store closes this socket, with reconnect disabled,
            // and is rejected; messages without a rootId pass.
            if (eventMessage.getRootId() != null && eventMessage.getRootId() != Manager.getStore().getId()) {
                this.close();
                throw new Exception("WRONG STORE!!!");
            } else if (eventMessage instanceof UIResponseEventMessage || eventMessage instanceof UIEventMessage || eventMessage instanceof CallerIDHandlerWS.CallDataEvent) {
                WSService.this.fireEvent(eventMessage);
            }
        }

        @Override
        public void sendMessage(EventMessage eventMessage) throws Exception {
            // Every outgoing message is stamped with the current store id when a store is loaded,
            // matching the check in onMessage.
            if (Manager.getStore() != null) {
                eventMessage.setRootId(Manager.getStore().getId());
            }
            
            if (eventMessage instanceof UIRequestEventMessage) {
                UIRequestEventMessage requestEventMessage = (UIRequestEventMessage) eventMessage;
                // A timeout of 0 means none was set, so the configured socket read timeout is used
                // instead.
                if (requestEventMessage.getTimeout() == 0) {
                    requestEventMessage.setTimeout(Configuration.getSocketReadTimeout());
                }
                requestEventMessage.setSourceId(Manager.getTerminal().getId());
                requestEventMessage.setDate(new Date());
                eventMessage = requestEventMessage;
            }
            String payload = ObjectMapperProvider.getDefaultMapper().writeValueAsString(eventMessage);
            this.send(payload);
        }

        @Override
        public boolean isOpen() {
            return this.getReadyState() == WebSocketState.OPEN;
        }

        @Override
        public boolean isDebug() {
            return debug;
        }

        @Override
        public void setDebug(boolean debug) {
            this.debug = debug;
        }

    }

    /**
     * Holds the same object as client; both are set and cleared together.
     */
    protected EventClientEndPoint eventClientEndPoint = null;
    protected EventSocket client = null;

    @Override
    public EventClientEndPoint getEventClientEndPoint() {
        // Locked on this, and the lock is reentrant, so the nested reset and recursive call below
        // run under the same lock.
        synchronized (this) {
            if (client == null) {
                String hostAddress = "localhost";
                try {
                    // If local address lookup fails, the socket falls back to "localhost".
                    hostAddress = InetAddress.getLocalHost().getHostAddress();
                } catch (Exception e) {
                    Log.e(e);
                }
                com.codename1.io.Log.p("************ WSService Connect EventSocket: ws://" + hostAddress + ":" + Configuration.DEFAULT_REST_API_PORT + " ************");
                client = new EventSocket(hostAddress);
                // Reconnect interval of 10000, set before connect so an early drop is retried.
                client.autoReconnect(10000);
                client.connect(Configuration.getSocketConnectTimeout());
                eventClientEndPoint = client;
            } else if (!client.isOpen()) {
                // A socket that is not open is discarded and rebuilt; the recursive call then
                // takes the client == null branch.
                resetEventClientEndPoint();
                getEventClientEndPoint();
            }
            return eventClientEndPoint;
        }
    }

    @Override
    public void resetEventClientEndPoint() {
        synchronized (this) {
            if (client != null) {
                Log.p("************ resetEventClientEndPoint: WSService");
                try {
                    client.close();
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    client = null;
                    eventClientEndPoint = null;
                }
            }
        }
    }

    @Override
    public ArrayList<EventMessageListener> getEventMessageListenersCopy() {
        synchronized (eventMessageListeners) {
            return new ArrayList<>(eventMessageListeners);
        }
    }

    @Override
    public void addEventMessageListener(EventMessageListener listener) {
        synchronized (eventMessageListeners) {
            // Adding the same listener twice has no effect, so each listener is notified once per
            // event.
            if (!eventMessageListeners.contains(listener)) {
                eventMessageListeners.add(listener);
            }
        }
    }

    @Override
    public void removeEventMessageListener(EventMessageListener listener) {
        synchronized (eventMessageListeners) {
            eventMessageListeners.remove(listener);
        }
    }

    @Override
    public void removeEventMessageListeners() {
        synchronized (eventMessageListeners) {
            eventMessageListeners.clear();
        }
    }

    @Override
    public void sendMessage(EventMessage eventMessage) throws Exception {
        // May create or rebuild the socket before sending.
        EventClientEndPoint ecep = getEventClientEndPoint();
        if (ecep != null) {
            ecep.sendMessage(eventMessage);
        }
    }
    
    @Override
    public void fireEvent(final EventMessage event) {
        boolean fired = false;
        if (event instanceof ResponseEventMessage) {
            ResponseEventMessage responseEventMessage = (ResponseEventMessage) event;
            synchronized (exclusiveEventMessageListeners) {
                // The exclusive listener is called while this map is locked, so it runs before any
                // other thread can register or remove an id.
                EventMessageListener listener = exclusiveEventMessageListeners.get(responseEventMessage.getId());
                if (listener != null) {
                    listener.fireEvent(event);
                    removeExclusiveEventMessageListener(responseEventMessage);
                    fired = true;
                }
            }
        } else if (event.getMappable() != null) {
            // Matching uses the exact runtime class name, so a subclass of a registered type does
            // not match.
            String classname = event.getMappable().getClass().getName();
            synchronized (exclusiveEventMessageListenersByClassname) {
                EventMessageListener listener = exclusiveEventMessageListenersByClassname.get(classname);
                if (listener != null) {
                    listener.fireEvent(event);
                    fired = true;
                }
            }
        }
        if (!fired) {
            for (EventMessageListener listener : getEventMessageListenersCopy()) {
                listener.fireEvent(event);
            }
        }
    }

    private ArrayList<EventMessageListener> getEventMessageListeners() {
        return eventMessageListeners;
    }

    /**
     * One-shot collector for the response to a single request; it removes its own id registration
     * when fired.
     */
    public class ExclusiveEventMessageListener implements EventMessageListener {
        protected RequestEventMessage requestEventMessage;
        protected ResponseEventMessage responseEventMessage;
        
        public ExclusiveEventMessageListener(RequestEventMessage requestEventMessage) {
            this.requestEventMessage = requestEventMessage;
        }
        
        @Override
        public synchronized void fireEvent(EventMessage event) {
            removeExclusiveEventMessageListener(requestEventMessage);
            if (event instanceof ResponseEventMessage) {
                // getResponseEventMessage stays null until a response arrives; other event types
                // only trigger the removal.
                responseEventMessage = (ResponseEventMessage) event;
            }
        }

        public ResponseEventMessage getResponseEventMessage() {
            return responseEventMessage;
        }
    }

    /**
     * One-shot class-name listener: on the first event it drops the class-name registration,
     * records any response and forwards the event to the wrapped listener, if there is one.
     */
    public class ExclusiveEventMessageListenerByClassname implements EventMessageListener {
        protected EventMessageListener listener;
        protected RequestEventMessage requestEventMessage;
        protected ResponseEventMessage responseEventMessage;
        protected String classname;
        
        public ExclusiveEventMessageListenerByClassname(EventMessageListener listener, RequestEventMessage requestEventMessage, String classname) {
            this.listener = listener;
            this.requestEventMessage = requestEventMessage;
            this.classname = classname;
        }
        
        @Override
        public synchronized void fireEvent(EventMessage event) {
            exclusiveEventMessageListenersByClassname.remove(classname);
            if (event instanceof ResponseEventMessage) {
                responseEventMessage = (ResponseEventMessage) event;
            }
            if (listener != null) {
                listener.fireEvent(event);
            }
        }

        public ResponseEventMessage getResponseEventMessage() {
            return responseEventMessage;
        }
    }

    public void addExclusiveEventMessageListener(RequestEventMessage requestEventMessage, EventMessageListener listener) {
        synchronized (exclusiveEventMessageListeners) {
            // Registering a second listener for the same id replaces the first.
            exclusiveEventMessageListeners.put(requestEventMessage.getId(), listener);
        }
    }

    public EventMessageListener removeExclusiveEventMessageListener(RequestEventMessage requestEventMessage) {
        synchronized (exclusiveEventMessageListeners) {
            return exclusiveEventMessageListeners.remove((Long)requestEventMessage.getId());
        }
    }

    public void addExclusiveEventMessageListenerByClassname(EventMessageListener listener, String classname) {
        synchronized (exclusiveEventMessageListenersByClassname) {
            exclusiveEventMessageListenersByClassname.put(classname, listener);
        }
    }

    public EventMessageListener removeExclusiveEventMessageListenerByClassname(EventMessageListener listener, String classname) {
        EventMessageListener removed = null;
        synchronized (exclusiveEventMessageListenersByClassname) {
            // Removes only if the given listener is the one registered, by identity; otherwise
            // nothing changes and null is returned.
            if (exclusiveEventMessageListenersByClassname.get(classname) == listener) {
                removed = exclusiveEventMessageListenersByClassname.remove(classname);
            }
        }
        return removed;
    }

    /**
     * Static and synchronized, so ids are unique across all instances and threads.
     */
    public static synchronized long getNextExclusiveEventId() {
        return ++lastExclusiveEventId;
    }

    /**
     * Takes the same path as request(...) with the current store and terminal, but uses the
     * message exactly as built by the caller: no URL building or socket check.
     */
    public ResponseEventMessage sendMessageAndWait(UIRequestEventMessage requestEventMessage, boolean errorAlert) throws Exception {
        return handleRequest(requestEventMessage, Manager.getStore(), Manager.getTerminal(), errorAlert);
    }
    
}
