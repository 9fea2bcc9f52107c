/*
 * Relays JSON event messages between WebSocket clients, acting as a hub that picks receivers by
 * remote IP address. A connection is first recorded when it opens; a connect-type event then files
 * it as a peer session keyed by remote host address, as a UI socket, or as the single UI manager
 * socket. handleEvent reads each message's "@class" to choose receivers: UI messages go to every
 * UI socket, UI requests go to the manager, request and response messages go to the session
 * matching a host address, and any other class is broadcast to the sessions. Non-JSON text is
 * echoed to its sender, and a bind failure ends the application.
 */
package com.selnoto.wsserver;

import com.codename1.io.Log;
import com.codename1.ui.Display;
import com.selnoto.Configuration;
import com.selnoto.touchscreen.Manager;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class WSServer extends WebSocketServer { 
    /**
     * Key under which a client connecting over loopback is stored in sessions; routing treats it
     * as another name for this machine.
     */
    private static final String loopbackAddress = "127.0.0.1";
    /**
     * Connections reported by onOpen and not yet removed; addWebSocket and addUIWebSocket close
     * any connection missing from this list instead of registering it.
     */
    private ArrayList<WebSocket> openedWebSockets = new ArrayList<>();
    /**
     * Peer sessions keyed by remote host address string, so there is at most one socket per
     * address; a later registration from the same address overwrites the earlier entry.
     */
    private HashMap<String,WebSocket> sessions = new HashMap<>();
    /**
     * The single UI manager connection; each UIManagerConnectEvent replaces it, and it is cleared
     * only when a send to it fails.
     */
    private WebSocket uiManagerWebSocket = null;
    /**
     * UI sockets keyed by remote host address, one per address, receiving every UI event and UI
     * response message.
     */
    private HashMap<String,WebSocket> uiWebSockets = new HashMap<>();
    private boolean debug = false;

    public WSServer(int port) throws UnknownHostException {
        // new InetSocketAddress(0).getAddress() is the wildcard address, so the server listens on
        // every local interface at the given port.
        this( new InetSocketAddress(new InetSocketAddress(0).getAddress(), port) );
    }

    public WSServer(InetSocketAddress address){
        super( address );
        Log.p(address.getAddress().getHostAddress());
        // Address reuse lets the port be bound again right after a restart while old sockets
        // linger in TIME_WAIT.
        this.setReuseAddr(true);
        // The library pings idle connections and drops any that fail to answer within 60 seconds,
        // which then arrive at onClose.
        this.setConnectionLostTimeout(60);
    }

    public boolean isDebug() {
        return this.debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if(this.isDebug()) {
            Log.p("******************* onOpen: " + conn);
        }
        // Only connections in this list may later register; the contains check keeps a repeated
        // open from adding a duplicate entry.
        synchronized(openedWebSockets) {
            if (!openedWebSockets.contains(conn)) {
                openedWebSockets.add(conn);
            }
        }
    }

    @Override
    public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
        if(this.isDebug()) {
            Log.p("******************* onClose: " + conn + ", code: " + code + ", reason: " + reason + ", remote: " + remote);
            // Logs a fresh exception purely to record the stack trace of the close path.
            Log.e(new Exception());
        }
        // Between them these calls clear the connection from sessions, uiWebSockets and the opened
        // list, whichever of them it was in.
        this.removeWebSocket(conn);
        this.removeUIWebSocket(conn);
    }

    @Override
    public void onMessage( WebSocket conn, String message ) {
        try {
            // Parse and routing failures are logged here so that one bad message does not escape
            // the library callback.
            this.handleEvent(conn, message);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    public void onMessage( WebSocket conn, ByteBuffer message ) {
        try {
            // Binary frames are decoded as UTF-8 text and then routed exactly like text frames.
            this.handleEvent(conn, StandardCharsets.UTF_8.decode(message).toString());
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    public void onError( WebSocket conn, Exception ex ) {
        // Only a BindException, meaning the port could not be bound, is acted on; every other
        // error is ignored.
        if (ex instanceof BindException){
            // Send a notification email about bind exceptions
            if (Manager.getEmailManager() != null && Manager.getStore() != null && Manager.getTerminal() != null ){
                // The alert email is only queued when the email manager, store and terminal are
                // all available, since the subject is built from the store and terminal names and
                // the terminal ID.
                Manager.getEmailManager().addEmail("alerts@mail.example", "", "","BindException "+Manager.getStore().getName()+": "+ Manager.getTerminal().getName() +" (ID: " + Manager.getTerminal().getId() + ")","");
                try {
                    // Pauses one second after queueing the alert before the application is told to
                    // exit.
                    Thread.sleep(1000);
                } catch (Exception e2){}
            }
            Display.getInstance().exitApplication();
        }
    }

    @Override
    public void onStart() {
        Log.p("************ JavaSE Server started successfully ************");
    }

    private void handleEvent(WebSocket conn, String message) throws MalformedURLException, java.net.UnknownHostException, IOException {
        if (message != null && !message.isEmpty()) {
            // A cheap brace check decides JSON; for example the text "ping" is sent straight back
            // unchanged to its sender.
            if(message.startsWith("{") && message.endsWith("}")) {
                JSONObject json = new JSONObject(message);
                InetSocketAddress remoteSocketAddress = conn.getRemoteSocketAddress();
                String hostAddress;
                if(this.isDebug()) {
                    Log.p("******************* handleEvent message: " + json.getString("@class"));
                }
                // A null remote address means the connection is no longer usable, so it is
                // unregistered and closed below instead of routed.
                if(remoteSocketAddress != null) {
                    String remoteHostAddress = remoteSocketAddress.getAddress().getHostAddress();
                    ArrayList<WebSocket> receivers = new ArrayList<>();
                    // When set, hostAddress names the session that will get the message after the
                    // branch below.
                    hostAddress = null;
                    if(json.getString("@class").equals("com.d2asystems.event.ConnectEvent") ||
                            json.getString("@class").equals("com.selnoto.event.ConnectEvent")) {
                        // A ConnectEvent registers the sender as a session and is then itself
                        // forwarded to the session named by its hostAddress field.
                        this.addWebSocket(conn);
                        hostAddress = json.getString("hostAddress");
                    } else if(json.getString("@class").equals("com.d2asystems.event.UIConnectEvent") ||
                            json.getString("@class").equals("com.selnoto.event.UIConnectEvent")) {
                        // A UIConnectEvent moves the sender from sessions into uiWebSockets; the
                        // event itself is not forwarded.
                        this.addUIWebSocket(conn);
                    } else if(json.getString("@class").equals("com.d2asystems.event.UIManagerConnectEvent") ||
                            json.getString("@class").equals("com.selnoto.event.UIManagerConnectEvent")) {
                        if(this.isDebug()) {
                            Log.p("******************* uiManagerWebSocket set: " + remoteHostAddress);
                        }
                        this.uiManagerWebSocket = conn;
                    } else if(json.getString("@class").equals("com.d2asystems.event.UIEventMessage") ||
                            json.getString("@class").equals("com.d2asystems.event.UIResponseEventMessage") ||
                            json.getString("@class").equals("com.selnoto.event.UIEventMessage") ||
                            json.getString("@class").equals("com.selnoto.event.UIResponseEventMessage")) {
                        synchronized(this.uiWebSockets) {
                            if(this.isDebug()) {
                                Log.p("******************* " + json.getString("@class") + ": " + conn + " -> " + this.uiWebSockets);
                            }
                            // The UI sockets are copied under the lock so the sends below happen
                            // without holding it.
                            receivers.addAll(this.uiWebSockets.values());
                        }
                    } else if(json.getString("@class").equals("com.d2asystems.event.UIRequestEventMessage") ||
                            json.getString("@class").equals("com.restoware.touchscreen.UIRequestEventMessage") ||
                            json.getString("@class").equals("com.selnoto.event.UIRequestEventMessage") ||
                            json.getString("@class").equals("com.selnoto.touchscreen.UIRequestEventMessage")) {
                        if(this.isDebug()) {
                            Log.p("******************* UIRequestEventMessage: " + conn + " -> " + this.uiManagerWebSocket);
                        }
                        if(this.uiManagerWebSocket != null) {
                            // With no manager connected, receivers stays empty and the request may
                            // be bounced back below.
                            receivers.add(this.uiManagerWebSocket);
                        }
                    } else if(json.getString("@class").equals("com.d2asystems.event.ResponseEventMessage") ||
                            json.getString("@class").equals("com.selnoto.event.ResponseEventMessage")) {
                        if(this.isDebug()) {
                            Log.p("******************* ResponseEventMessage: " + json.getString("url"));
                        }
                        hostAddress = json.getString("hostAddress");
                    } else if(json.getString("@class").equals("com.d2asystems.event.RequestEventMessage") ||
                            json.getString("@class").equals("com.selnoto.event.RequestEventMessage")) {
                        if(this.isDebug()) {
                            Log.p("******************* RequestEventMessage: " + json.getString("url"));
                        }
                        URL url = new URL(json.getString("url"));
                        hostAddress = url.getHost();
                    } else {
                        // Any other class is broadcast to every session except this terminal's own
                        // key and the loopback key; the sending connection is not excluded if it
                        // is registered under another key.
                        synchronized(this.sessions) {
                            for(Map.Entry<String, WebSocket> entry: this.sessions.entrySet()) {
                                if(!entry.getKey().equals(this.getTerminalNetworkName()) &&
                                        !entry.getKey().equals(loopbackAddress)) {
                                    receivers.add(entry.getValue());
                                }
                            }
                        }
                    }
                    if(hostAddress != null) {
                        if(this.isDebug()) {
                            Log.p("************ hostAddress: " + hostAddress + " ************");
                        }
                        WebSocket webSocket = null;
                        // Target lookup order: exact key; for a loopback target, the key of the
                        // local host address; otherwise, when a loopback session exists and the
                        // target resolves to this machine, that loopback session; finally the
                        // TerminalEnableData case.
                        synchronized(this.sessions) {
                            if(this.sessions.get(hostAddress) != null) {
                                webSocket = this.sessions.get(hostAddress);
                            } else if(hostAddress.equals(loopbackAddress)) {
                                if(this.isDebug()) {
                                    Log.p("******************* loopbackAddress: " + hostAddress);
                                }
                                String localHostAdrress = InetAddress.getLocalHost().getHostAddress();
                                if(this.sessions.get(localHostAdrress) != null) {
                                    webSocket = this.sessions.get(localHostAdrress);
                                }
                            } else if(this.sessions.get(loopbackAddress) != null) {
                                if(this.isDebug()) {
                                    Log.p("******************* loopbackAddress sessions: " + this.sessions.get(loopbackAddress));
                                }
                                // May perform a name lookup; an UnknownHostException propagates to
                                // onMessage, where it is logged and the message is dropped.
                                InetAddress host = InetAddress.getByName(hostAddress);
                                if(host.equals(InetAddress.getLocalHost())) {
                                    webSocket = this.sessions.get(loopbackAddress);
                                }
                            } else if(message.indexOf("TerminalEnableData") != -1 && this.isOpened(conn)) {
                                String localHostAdrress = InetAddress.getLocalHost().getHostAddress();
                                if(this.isDebug()) {
                                    Log.p("******************* TerminalEnableData: " + message);
                                    Log.p("******************* hostAddress:        " + json.getString("hostAddress"));
                                    Log.p("******************* localHostAdrress:   " + localHostAdrress);
                                }
                                if(this.sessions.get(localHostAdrress) != null && json.getString("hostAddress") != null && !json.getString("hostAddress").equals(localHostAdrress)) {
                                    webSocket = this.sessions.get(localHostAdrress);
                                }
                            }
                        }
                        if(webSocket != null) {
                            receivers.add(webSocket);
                        }
                    }
                    // Nobody to deliver a request to: bounce it back to the sender as undeliverable
                    if(receivers.isEmpty() && json.getString("@class").indexOf("RequestEvent") != -1 && json.getString("hostAddress") != null) {
                        WebSocket webSocket = null;
                        message = "{\"@class\": \"com.selnoto.event.UndeliverableEvent\", \"mappables\": [" + message + "]}";
                        hostAddress = json.getString("hostAddress");
                        synchronized(this.sessions) {
                            webSocket = this.sessions.get(hostAddress);
                        }
                        if(webSocket != null) {
                            receivers.add(webSocket);
                        }
                    }
                    if(!receivers.isEmpty()) {
                        if(this.isDebug()) {
                            Log.p("************ RECEIVERS: " + receivers + " ************");
                        }
                        for (WebSocket ws : receivers) {
                            if(this.isDebug()) {
                                Log.p("************ RECEIVER: " + (ws.getRemoteSocketAddress() == null ? "" : ws.getRemoteSocketAddress().getAddress().getHostAddress()) + " ************");
                            }
                            // Each receiver is sent to independently; a failed send unregisters
                            // that receiver without stopping the loop.
                            this.send(ws, message);
                        }
                    }
                } else {
                    this.removeUIWebSocket(conn);
                    this.removeWebSocket(conn);
                    conn.close();
                }
                if(this.isDebug()) {
                    Log.p("******************* sessions: " + this.sessions);
                    Log.p("******************* uiWebSockets: " + this.uiWebSockets);
                }
            } else {
                // Non-JSON text is echoed to the sender rather than routed.
                this.send(conn, message);
            }
        }
    }

    /**
     * Sends one text frame; on failure the socket is closed and dropped from sessions,
     * uiWebSockets and the opened list, and the manager reference is cleared if it pointed here.
     * Errors during that cleanup are only logged.
     */
    public void send(WebSocket ws, String message) {
        try {
            ws.send(message);
        } catch(Exception e) {
            Log.e(e);
            try {
                ws.close();
                this.removeUIWebSocket(ws);
                this.removeWebSocket(ws);
                if(ws == this.uiManagerWebSocket) {
                    if(this.isDebug()) {
                        Log.p("************ uiManagerWebSocket set: null ************");
                    }
                    this.uiManagerWebSocket = null;
                }
            } catch(Exception ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * Registers conn as a peer session only if onOpen saw it and its remote address is known;
     * otherwise it is unregistered and closed. If conn is already a value under any key nothing
     * changes, while a different socket already stored under the same address is overwritten and
     * stays open outside sessions.
     */
    public void addWebSocket(WebSocket conn) {
        InetSocketAddress remoteSocketAddress = conn.getRemoteSocketAddress();
        boolean opened;
        synchronized(this.openedWebSockets) {
            opened = this.openedWebSockets.contains(conn);
        }
        if(opened && remoteSocketAddress != null) {
            String remoteHostAddress = remoteSocketAddress.getAddress().getHostAddress();
            synchronized(this.sessions) {
                if(!this.sessions.values().contains(conn)) {
                    if(this.isDebug()) {
                        Log.p("************ addWebSocket: " + conn + " ************");
                    }
                    this.sessions.put(remoteHostAddress, conn);
                    if(this.isDebug()) {
                        Log.p("******************* sessions: " + this.sessions);
                    }
                }
            }
        } else {
            this.removeUIWebSocket(conn);
            this.removeWebSocket(conn);
            conn.close();
        }
    }

    /**
     * With a known remote address the entry is removed only if it maps to this exact conn, so a
     * newer connection from the same address is kept. With no address the map is searched by
     * value, the entry removed, and a DisconnectEvent naming the removed key sent to this
     * terminal's own session before conn is closed.
     */
    public void removeWebSocket(WebSocket conn) {
        InetSocketAddress remoteSocketAddress = conn.getRemoteSocketAddress();
        if(this.isDebug()) {
            Log.p("************ removeWebSocket: " + conn + " ************");
        }
        if(remoteSocketAddress != null) {
            String remoteHostAddress = remoteSocketAddress.getAddress().getHostAddress();
            synchronized(this.sessions) {
                if (this.sessions.get(remoteHostAddress) != null && this.sessions.get(remoteHostAddress).equals(conn)) {
                    this.sessions.remove(remoteHostAddress);
                    if(this.isDebug()) {
                        Log.p("******************* sessions: " + this.sessions);
                    }
                }
            }
        } else {
            synchronized(this.sessions) {
                String disconnectEvent = null;
                String key = null;
                for(Map.Entry<String, WebSocket> entry: this.sessions.entrySet()) {
                    if(entry.getValue().equals(conn)) {
                        disconnectEvent = "{\"@class\": \"com.selnoto.event.DisconnectEvent\"," +
                            "\"hostAddress\": \"" + entry.getKey() + "\"}";
                        key = entry.getKey();
                        break;
                    }
                }
                if(key != null) {
                    this.sessions.remove(key);
                }
                if(disconnectEvent != null) {
                    // In the stand-alone relay the name is null; sessions keys only come from
                    // getHostAddress, which is never null, so no event is sent there.
                    WebSocket webSocket = this.sessions.get(this.getTerminalNetworkName());
                    if(webSocket != null) {
                        // Called while holding the sessions lock; if the send fails, send
                        // re-enters removeWebSocket, and since Java monitors are reentrant the
                        // nested lock on sessions succeeds.
                        this.send(webSocket, disconnectEvent);
                    }
                }
            }
            try {
                conn.close();
            } catch(Exception e) {
                Log.e(e);
            }
        }
        synchronized(this.openedWebSockets) {
            // The connection leaves the opened list in both branches, so it can no longer register
            // as a session or UI socket.
            this.openedWebSockets.remove(conn);
        }
    }

    /**
     * Turns conn into a UI socket: it must be opened and have a remote address, any session entry
     * holding it is removed, and it is stored under its address, replacing an earlier UI socket
     * from that address. Otherwise conn is unregistered and closed.
     */
    public void addUIWebSocket(WebSocket conn) {
        InetSocketAddress remoteSocketAddress = conn.getRemoteSocketAddress();
        if(this.isDebug()) {
            Log.p("************ addUIWebSocket: " + conn + " ************");
        }
        if(this.isOpened(conn) && remoteSocketAddress != null) {
            String remoteHostAddress = remoteSocketAddress.getAddress().getHostAddress();
            synchronized(this.sessions) {
                if(this.sessions.values().contains(conn)) {
                    // values().remove deletes only the first entry whose value equals conn.
                    this.sessions.values().remove(conn);
                }
            }
            synchronized(this.uiWebSockets) {
                this.uiWebSockets.put(remoteHostAddress, conn);
                if(this.isDebug()) {
                    Log.p("******************* uiWebSockets: " + this.uiWebSockets);
                }
            }
        } else {
            this.removeUIWebSocket(conn);
            this.removeWebSocket(conn);
            try {
                conn.close();
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Reports whether onOpen recorded conn and no remove method has dropped it since.
     */
    private boolean isOpened(WebSocket conn) {
        synchronized(this.openedWebSockets) {
            return this.openedWebSockets.contains(conn);
        }
    }

    /**
     * Mirrors removeWebSocket for uiWebSockets: by address the entry goes only if it holds this
     * conn, otherwise it is found by value; no disconnect event is sent for UI sockets.
     */
    public void removeUIWebSocket(WebSocket conn) {
        InetSocketAddress remoteSocketAddress = conn.getRemoteSocketAddress();
        if(this.isDebug()) {
            Log.p("************ removeUIWebSocket: " + conn + " ************");
        }
        if(remoteSocketAddress != null) {
            String remoteHostAddress = remoteSocketAddress.getAddress().getHostAddress();
            synchronized(this.uiWebSockets) {
                if (this.uiWebSockets.get(remoteHostAddress) != null && this.uiWebSockets.get(remoteHostAddress).equals(conn)) {
                    this.uiWebSockets.remove(remoteHostAddress);
                    if(this.isDebug()) {
                        Log.p("******************* uiWebSockets: " + this.uiWebSockets);
                    }
                }
            }
        } else {
            synchronized(this.uiWebSockets) {
                String key = null;
                for(Map.Entry<String, WebSocket> entry: this.uiWebSockets.entrySet()) {
                    if(entry.getValue().equals(conn)) {
                        key = entry.getKey();
                        break;
                    }
                }
                if(key != null) {
                    this.uiWebSockets.remove(key);
                }
            }
            try {
                conn.close();
            } catch(Exception e) {
                Log.e(e);
            }
        }
        synchronized(this.openedWebSockets) {
            this.openedWebSockets.remove(conn);
        }
    }

    /** This terminal's own address, which a broadcast leaves out; the stand-alone relay (main) has none. */
    protected String getTerminalNetworkName() {
        return Manager.getTerminal().getNetworkName();
    }

    /**
     * True for the wildcard and loopback addresses, or when some local network interface has addr
     * bound; a failed interface lookup counts as not local.
     */
    public boolean isThisMyIpAddress(InetAddress addr) {
        boolean myIpAddress = false;

        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            myIpAddress = true;
        }

        try {
            myIpAddress = myIpAddress || NetworkInterface.getByInetAddress(addr) != null;
        } catch (Exception e) {
        }

        if(this.isDebug()) {
            Log.p("******************* isThisMyIpAddress (" + addr.getHostAddress() + "): " + myIpAddress);
        }
        return myIpAddress;
    }

       /**
        * Runs the relay stand-alone on the configured default port, outside the terminal
        * application.
        */
       public static void main( String[] args ) {
        int port = Configuration.DEFAULT_REST_API_PORT;
        WebSocketServer server;
        // Stand-alone there is no Codename One display (which Log writes through) and no terminal
        Log.install(new Log() {
            protected void print(String text, int level) {
                System.out.println(text);
            }

            protected void logThrowable(Throwable t) {
                t.printStackTrace();
            }
        });
        try {
            // Overriding to return null means broadcasts exclude only the loopback key and no
            // DisconnectEvent is ever sent.
            server = new WSServer(port) {
                protected String getTerminalNetworkName() {
                    return null;
                }
            };
            // run() serves connections on the calling thread and returns only when the server
            // stops.
            server.run();
        } catch (UnknownHostException e) {
            Log.e(e);
        }
    }
}
