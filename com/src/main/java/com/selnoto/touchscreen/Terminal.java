/*
 * Models a touchscreen terminal that talks to its peer terminals over websockets. It sends event
 * messages, waits for replies to requests, and applies terminal state pushed from the server, such
 * as pending setups and downloads. A caller of sendMessageAndWait is parked on an
 * ExclusiveEventMessageListener keyed by the request id. It wakes when fireEvent routes the
 * matching ResponseEventMessage back, when the timeout runs out, or when the socket closes or
 * errors. Incoming socket text is parsed on a per-terminal message thread and dispatched by
 * EventSocket.onMessage. Static helpers run remote terminal commands, and the setup and download
 * checks move each item from requested to in progress, completed and ready for install, then write
 * Windows batch files to run installers. The general listener list, the exclusive listener map,
 * the id counter and the per-id message threads are static, so every Terminal instance in the
 * process shares them.
 */
package com.selnoto.touchscreen;

import com.codename1.io.BufferedInputStream;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.system.NativeLookup;
import com.codename1.util.EasyThread;
import com.selnoto.DownloadFile;
import com.selnoto.Item;
import com.selnoto.TerminalCommand;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.DisableTerminalEvent;
import com.selnoto.event.DisconnectEvent;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIManagerConnectEvent;
import com.selnoto.event.UndeliverableEvent;
import com.selnoto.net.HeartBeatEchoEvent;
import com.selnoto.net.Utils;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.TerminalInfo;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.rest.internal.StoreRest;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;
import com.selnoto.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.sf.zipme.ZipEntry;
import net.sf.zipme.ZipOutputStream;

/**
 * Adds connection handling, messaging and setup handling to the base terminal model. Many methods
 * compare getId() with Manager.getTerminal().getId() to tell the local machine apart from a peer,
 * and they branch on that result. Several of those calls assume Manager.getTerminal() is non-null.
 */
public class Terminal extends com.selnoto.Terminal implements EventClientEndPointProvider, SettableId {

    /**
     * Holds one EasyThread per terminal id, created on first use by getMessageThread. Every
     * incoming socket message for that id is parsed and handled on that thread, so messages from
     * one peer are handled one at a time in arrival order.
     */
    public static final HashMap<Long, EasyThread> messageThreads = new HashMap<>();

    /**
     * Guards the creation and teardown of client and eventClientEndPoint in getEventClientEndPoint
     * and resetEventClientEndPoint, so two threads cannot both see a null client and open two
     * sockets.
     */
    protected final Object lock = new Object();

    /**
     * Event names passed to the property change listeners: PARAMS_CHANGE after every read, and
     * READY_FOR_INSTALL when all pending setups are ready.
     */
    public final static String PARAMS_CHANGE = "PARAMS_CHANGE";
    public final static String READY_FOR_INSTALL = "READY_FOR_INSTALL";

    /**
     * Backed by a native implementation. When isSupported() is false, getInfo falls back to
     * Display properties.
     */
    private static final TerminalInfo terminalInfo = NativeLookup.create(TerminalInfo.class);

    /**
     * Last id handed out by getNextExclusiveEventId. Because it starts at 0 and is
     * pre-incremented, the first id is 1, and sendMessageAndWait can treat an id of 0 as not yet
     * assigned.
     */
    protected static long lastExclusiveEventId = 0;
    /**
     * Requests waiting for a reply, keyed by request id. The map is static, so a response arriving
     * on any peer's socket wakes the waiter whose id matches, whichever Terminal registered it.
     */
    protected static final HashMap<Long, ExclusiveEventMessageListener> exclusiveEventMessageListeners = new HashMap<>();
    /**
     * General listeners that receive every incoming event not claimed by an exclusive waiter. The
     * list is static and shared by all terminals.
     */
    protected static final ArrayList<EventMessageListener> eventMessageListeners = new ArrayList<>();

    /**
     * Per-instance listeners for PARAMS_CHANGE and READY_FOR_INSTALL, read through a copy in
     * fireEvent(EventObject).
     */
    protected ArrayList<EventObjectListener> propertyChangeListeners = new ArrayList<>();

    /**
     * Always the same object as client, cast to the endpoint interface. Both fields are set and
     * cleared together under lock.
     */
    protected EventClientEndPoint eventClientEndPoint = null;
    protected URI sessionURI = null;
    protected EventSocket client = null;

    public Terminal(long id){
        this.id = id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    /**
     * The lookup and creation happen under the map's lock, so two callers for the same id cannot
     * start two threads. The key is the id at call time, so if setId later changes the id, a new
     * thread is started for the new key.
     */
    public static EasyThread getMessageThread(Terminal terminal) {
        synchronized (messageThreads){
            EasyThread easyThread = messageThreads.get(terminal.getId());
            if (easyThread == null) {
                easyThread = EasyThread.start("MessageThread-" + terminal.getId());
                messageThreads.put(terminal.getId(), easyThread);
            }
            return easyThread;
        }
    }

    @Override
    public void setNetworkName(String networkName){
        if (Manager.getTerminal() != null && Manager.getTerminal().getId() == this.getId()) {
            try{
                InetAddress localAddress = InetAddress.getLocalHost();
                super.setNetworkName(localAddress.getHostAddress());
            } catch (UnknownHostException ex) {
                Log.e(ex);
            }
        } else if (networkName != null && ! Utils.isLoopbackOrLocalHostIP(networkName)) {
            super.setNetworkName(networkName);
        }
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // A missing key is treated as an empty list. In that case every current setup counts as
        // removed from the server, and its file is deleted when this terminal owns the profile.
        List<Map> pendingSetupList = map.get("pendingSetups") == null ? new ArrayList<Map>() : (List<Map>)map.get("pendingSetups");
        // Long.parseLong throws NumberFormatException when TERMINAL_ID is absent or not numeric.
        // That aborts read before any setup or field is changed.
        long profileTerminalId = Long.parseLong(Profile.getInstance().get("TERMINAL_ID"));
        Hashtable<String, Setup> setups = new Hashtable<String, Setup>();
        // The whole reconcile runs under the pendingSetups lock. The setup check and install code
        // take the same lock, so they see either the old list or the rebuilt one, never a
        // half-built list.
        synchronized (pendingSetups) {
            for(Map m : pendingSetupList) {
                Setup setup = getSetup((String)m.get("name"));
                if (setup != null) {
                    setups.put(setup.getName(), setup);
                }
            }

            //See if any need to be deleted because they were removed from the server
            for(Setup setup : pendingSetups) {
                if (!setups.containsKey(setup.getName()) && this.getId() == profileTerminalId) {
                    Storage.deleteObject(setup.getDestinationFilename());
                }
            }

            // The list is emptied and rebuilt in the server's order. Reused Setup objects are
            // updated in place and added back.
            removeAllPendingSetups();
            for(Map m : pendingSetupList) {
                Setup setup = setups.get((String) m.get("name"));
                // Copies the terminal-level "@url" into each setup map before it is read or
                // created, so every setup receives the same value.
                factory.put(m, "@url", factory.getString(map, "@url"));
                // Verbose logging only for the local terminal, or while no local terminal is known
                // yet.
                if (Manager.getTerminal() == null || Manager.getTerminal().getId() == this.getId()) {
                    Log.p("************************************************");
                    Log.p("************ INCOMING PENDING SETUP ************");
                    Log.p("************ TERMINAL: " + getName() + " ************");
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(m));
                }
                if (setup != null) {
                    if (Manager.getTerminal() == null || Manager.getTerminal().getId() == this.getId()) {
                        Log.p("************* CURRENT PENDING SETUP ************");
                        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                    }
                    // An empty or missing currentVersion from the server does not overwrite the
                    // version already known locally.
                    if (m.get("currentVersion") == null || ((String)m.get("currentVersion")).isEmpty()) {
                        m.put("currentVersion", setup.getCurrentVersion());
                    }
                    // A server status that is missing or "0" yields to the local status, so
                    // setup.read keeps the local progress. Any other server value overrides it.
                    // For example, a local READY_FOR_INSTALL with an incoming "0" stays
                    // READY_FOR_INSTALL.
                    if (m.get("downloadStatus") == null || ((String)m.get("downloadStatus")).equals(Integer.toString(0))) {
                        m.put("downloadStatus", Integer.toString(setup.getDownloadStatus()));
                    }

                    setup.read(factory, m);
                    add(setup);
                } else {
                    // A brand-new setup for the local terminal that has no version is stamped with
                    // the running AppVersion. checkTerminalPendingSetups later compares that value
                    // against the setup name.
                    if (Manager.getTerminal() != null && Manager.getTerminal().getId() == this.getId() && (m.get("currentVersion") == null || ((String)m.get("currentVersion")).isEmpty())) {
                        m.put("currentVersion", com.codename1.ui.Display.getInstance().getProperty("AppVersion", ""));
                    }
                    setup = factory.create(Setup.class, m);
                    add(setup);
                }
                if (Manager.getTerminal() == null || Manager.getTerminal().getId() == this.getId()) {
                    Log.p("************ FINAL PENDING SETUP ************");
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                    Log.p("***********************************************");
                }
            }
        }
        // Captured before super.read so that only an enabled-to-disabled transition sends the
        // event. Re-reading an already disabled terminal does not broadcast again.
        boolean wasDisabled = isDisabled();
        super.read(factory, map);
        if (!wasDisabled && isDisabled() && Manager.getStore().isLoaded()) {
            // Uses the user-attributed disable date when there is one, otherwise the plain
            // disabled date.
            sendDisableTerminalEvent((User)getDisabledByUser(), getDisabledByUserOn() == null ? getDisabled() : getDisabledByUserOn());
        }
        fireParamsChange();
    }

    @Override
    public ArrayList<EventMessageListener> getEventMessageListenersCopy() {
        ArrayList list;
        synchronized (eventMessageListeners) {
            list = new ArrayList(eventMessageListeners);
        }
        return list;
    }

    @Override
    public void addEventMessageListener(EventMessageListener listener) {
        // Adding a listener that is already present has no effect.
        synchronized (eventMessageListeners) {
            if (! eventMessageListeners.contains(listener)) {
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

    protected HashMap<Long, ExclusiveEventMessageListener> getExclusiveEventMessageListenersCopy(){
        HashMap map;
        synchronized (exclusiveEventMessageListeners){
            map = new HashMap<>(exclusiveEventMessageListeners);
        }
        return map;
    }

    /**
     * Replaces any waiter already registered under the same id. Callers must therefore keep ids
     * unique across all terminals.
     */
    protected void addExclusiveEventMessageListener(RequestEventMessage requestEventMessage, ExclusiveEventMessageListener listener){
        synchronized (exclusiveEventMessageListeners){
            exclusiveEventMessageListeners.put(requestEventMessage.getId(), listener);
        }
    }

    /**
     * Returns null if nothing is registered. Both ExclusiveEventMessageListener.fireEvent and
     * sendMessageAndWait call this for the same id, so the second call is a harmless no-op.
     */
    protected ExclusiveEventMessageListener removeExclusiveEventMessageListener(RequestEventMessage requestEventMessage){
        ExclusiveEventMessageListener listener;
        synchronized (exclusiveEventMessageListeners){
            listener = exclusiveEventMessageListeners.remove(requestEventMessage.getId());
        }
        return listener;
    }

    /**
     * Runs when this terminal's socket closes or errors. It wakes every waiter whose request
     * Manager.getTerminal resolves to this terminal, without giving it a response, so
     * sendMessageAndWait returns null instead of waiting out its timeout. The entries stay in the
     * map until each woken waiter removes its own. The locks are taken in the same order as
     * fireEvent: map first, then listener.
     */
    protected void removeExclusiveEventMessageListeners(){
        synchronized (exclusiveEventMessageListeners){
            ArrayList<ExclusiveEventMessageListener> listeners = new ArrayList(exclusiveEventMessageListeners.values());
            for(ExclusiveEventMessageListener listener : listeners) {
                Terminal t = Manager.getTerminal(listener.requestEventMessage);
                if (t != null && t.getId() == this.getId()) {
                    synchronized (listener) {
                        try {
                            Log.p("********** notify() **********");
                            // Payment info and order query payloads are logged by class name only.
                            // All other requests are serialized in full.
                            if (listener.requestEventMessage.getMappable() != null && (listener.requestEventMessage.getMappable() instanceof NewPaymentInfo || listener.requestEventMessage.getMappable() instanceof CustomerOrderRest.GetOrdersInput)) {
                                Log.p("************ com.selnoto.touchscreen.Terminal.removeExclusiveEventMessageListeners: " + (listener.requestEventMessage.getMappable() == null ? "null" : listener.requestEventMessage.getMappable().getClass().getName()));
                            } else {
                                Log.p("************ com.selnoto.touchscreen.Terminal.removeExclusiveEventMessageListeners: " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(listener.requestEventMessage));
                            }
                        } catch (Exception ex) {
                        }
                        // The notify runs in its own try block, after the logging one whose errors
                        // are swallowed, so a logging failure cannot stop the waiter from waking.
                        try {
                            listener.notify();
                        } catch (Exception ex) {
                            Log.e(ex);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void sendMessage(EventMessage eventMessage) throws Exception {
        EventClientEndPoint ecep = getEventClientEndPoint();
        if (ecep != null) {
            ecep.sendMessage(eventMessage);
        }
    }

    /**
     * Stamps the local terminal as the source, because the reply comes from this process and not
     * from the peer that this object represents. Nothing is sent when no endpoint exists.
     */
    public void sendResponseMessage(RequestEventMessage requestEventMessage, Mappable mappable) throws Exception {
        EventClientEndPoint ecep = getEventClientEndPoint();
        if (ecep != null) {
            ResponseEventMessage responseEventMessage = new ResponseEventMessage(requestEventMessage, mappable);
            responseEventMessage.setSourceId(Manager.getTerminal().getId());
            responseEventMessage.setDate(new Date());
            ecep.sendMessage(responseEventMessage);
        }
    }

    public void sendResponseMessage(RequestEventMessage requestEventMessage, ArrayList<Mappable> mappables) throws Exception {
        EventClientEndPoint ecep = getEventClientEndPoint();
        if (ecep != null) {
            ResponseEventMessage responseEventMessage = new ResponseEventMessage(requestEventMessage, mappables);
            responseEventMessage.setSourceId(Manager.getTerminal().getId());
            responseEventMessage.setDate(new Date());
            ecep.sendMessage(responseEventMessage);
        }
    }

    /**
     * Blocks the calling thread until a reply, a timeout, or a socket close or error. The waiter
     * is registered before sending, so a quick reply always finds it. The send happens while
     * holding the waiter's monitor. Because ExclusiveEventMessageListener.fireEvent is
     * synchronized on the same object, its notify cannot run before wait() has released the
     * monitor. Returns null when there is no endpoint, on timeout, or when woken by
     * removeExclusiveEventMessageListeners.
     */
    public ResponseEventMessage sendMessageAndWait(RequestEventMessage requestEventMessage) throws Exception {
        EventClientEndPoint ecep = getEventClientEndPoint();
        ResponseEventMessage responseEventMessage = null;
        if (ecep != null) {
            ExclusiveEventMessageListener exclusiveEventMessageListener = new ExclusiveEventMessageListener(requestEventMessage);
            // An id of 0 means unassigned and gets the next process-wide id. A caller-supplied id
            // is kept as it is.
            if (requestEventMessage.getId() == 0) {
                requestEventMessage.setId(getNextExclusiveEventId());
            }
            addExclusiveEventMessageListener(requestEventMessage, exclusiveEventMessageListener);
            synchronized (exclusiveEventMessageListener) {
                ecep.sendMessage(requestEventMessage);
                // A timeout of -1 waits with no limit; any other value is passed to wait in
                // milliseconds. Under Object.wait, 0 also means no limit, and any other negative
                // value throws IllegalArgumentException.
                if (requestEventMessage.getTimeout() == -1) {
                    exclusiveEventMessageListener.wait();
                } else {
                    exclusiveEventMessageListener.wait(requestEventMessage.getTimeout());
                }
                // Still null if the wait ended by timeout or by the close-time notify.
                responseEventMessage = exclusiveEventMessageListener.getResponseEventMessage();
            }
            // Already gone if a response arrived, because the listener removes itself. This covers
            // the timeout and close cases.
            removeExclusiveEventMessageListener(requestEventMessage);
        }
        return responseEventMessage;
    }

    @Override
    public void fireEvent(EventMessage event) {
        boolean fired = false;
        if (event instanceof ResponseEventMessage) {
            ResponseEventMessage responseEventMessage = (ResponseEventMessage)event;
            synchronized (exclusiveEventMessageListeners){
                ExclusiveEventMessageListener listener = exclusiveEventMessageListeners.get(responseEventMessage.getId());
                if (listener != null) {
                    listener.fireEvent(event);
                    removeExclusiveEventMessageListener(responseEventMessage);
                    fired = true;
                }
            }
        }

        if (! fired) {
            for (EventMessageListener listener : getEventMessageListenersCopy()) {
                listener.fireEvent(event);
            }
        }

    }

    @JsonIgnore
    public String getNameAndArea(){
        return name + (getArea() == null ? "" : " (" +  getArea().getName() + ")");
    }

    private synchronized ArrayList<EventObjectListener> getPropertyChangeListeners() {
        return this.propertyChangeListeners;
    }

    private synchronized ArrayList<EventMessageListener> getEventMessageListeners() {
        return this.eventMessageListeners;
    }

    @Override
    public String toString() {
        return getName();
    }

    protected void removeAllPendingSetups() {
        // Re-entered from read, which already holds this lock. Java monitors are reentrant, so
        // this does not block.
        synchronized (pendingSetups){
            pendingSetups.removeAllElements();
        }
    }

    @Override
    public boolean removeAllParams(){
        return params.removeAllParams();
    }

    /**
     * Clears the flag that setIp raises when the address changes.
     */
    public void resetUpdated() {
        this.updated = false;
    }

    /**
     * Fires READY_FOR_INSTALL only when every pending setup is READY_FOR_INSTALL; an empty list
     * also passes. For example, [READY, IN_PROGRESS] stops at the second entry and fires nothing.
     * restart becomes true if any setup checked before the loop stops asks for a restart.
     */
    public void handlePendingSetups() {

        boolean startSetup = true;
        boolean restart = false;
        synchronized (pendingSetups) {
            for (Setup setup : pendingSetups) {
                if (setup.getDownloadStatus() != Setup.READY_FOR_INSTALL) {
                    startSetup = false;
                    break;
                }
                if (setup.getRestart()){
                    restart = true;
                }
            }
        }
        if (startSetup) {
            Log.p("fireReadyForInstallChange");
            fireReadyForInstallChange(restart);
        }
    }

    public void addPropertyChangeListener(EventObjectListener l) {
        synchronized (propertyChangeListeners) {
            if (! propertyChangeListeners.contains(l)) {
                propertyChangeListeners.add(l);
            }
        }
    }

    /**
     * Takes a copy of the listeners under the lock and dispatches outside it, so a listener can
     * add listeners during dispatch without a ConcurrentModificationException.
     */
    public void fireEvent(EventObject event) {
        ArrayList<EventObjectListener> listeners;
        synchronized (propertyChangeListeners) {
            listeners = new ArrayList<>(propertyChangeListeners);
        }
        for(EventObjectListener listener : listeners) {
            listener.fireEvent(event);
        }
    }

    public void fireParamsChange() {
        fireEvent(new EventObject(this, PARAMS_CHANGE));
    }

    public void fireReadyForInstallChange(boolean restart) {
        fireEvent(new EventObject(this, READY_FOR_INSTALL));
    }

    /**
     * Runs one remote command string, matched against the TerminalCommand constants. Some commands
     * carry an argument after a one-character separator. Because matching uses startsWith, an
     * earlier branch wins when one constant is a prefix of another, so the order of the branches
     * matters. After a handled command, it reports completion to the store manager, emails a
     * summary to the exception address, and finally schedules a restart or an exit if one was
     * requested.
     */
    public static boolean processCommand(Store store, Terminal terminal, String command) {
        boolean processed = false;
        boolean restart = false;
        boolean exit = false;
        boolean exitReset = false;
        // Default restart delay of 30000 ms (30 s). A numeric suffix on a restart or delete
        // command replaces it.
        long restartDelay = 30000;
        String errorMsg = null;
        // A null command is never processed. It returns false with no report, email, restart or
        // exit.
        if (command != null) {
            if (TerminalCommand.TOUCH_ORDERS.equals(command)) {
                if (Manager.getOrderManager() != null) {
                    Manager.getOrderManager().touchOrders();
                    processed = true;
                }
            } else if (command.startsWith(TerminalCommand.REMOVE_PAYMENT_FILE)) {
                // An argument exists only when the command is longer than the prefix plus one
                // character. The character right after the prefix is skipped without being
                // checked. For example, with a 6-character prefix and a 12-character command,
                // substring(7) yields a 5-character name.
                if (command.length() > TerminalCommand.REMOVE_PAYMENT_FILE.length() + 1) {
                    try {
                        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                        String filename = command.substring(TerminalCommand.REMOVE_PAYMENT_FILE.length() + 1);
                        // A name with any ".." segment throws. The message is kept in errorMsg,
                        // and the command still counts as processed, so the error is emailed.
                        if (!isWithinBase(filename)) {
                            throw new IOException("Invalid filename: " + filename);
                        }
                        // Credit, gift and room charge fall back to ./archive, ./archive/gift and
                        // ./archive/roomCharge when their param is null. An empty param disables
                        // that archive. Online credit and play card have no default.
                        String cmdCredit = store.getParam("PAYMENT_CREDIT_ARCHIVE") == null ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE");
                        String cmdGift = store.getParam("PAYMENT_GIFT_ARCHIVE") == null ? "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE");
                        String cmdRoomCharge = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") == null ? "./archive/roomCharge" : store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
                        String cmdOnlineCredit = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE");
                        String cmdPlayCard = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE");

                        if (cmdCredit != null && cmdCredit.length() > 0) {
                            cmdCredit = cmdCredit + "/" + filename;
                        } else {
                            cmdCredit = null;
                        }
                        if (cmdGift != null && cmdGift.length() > 0) {
                            cmdGift = cmdGift + "/" + filename;
                        } else {
                            cmdGift = null;
                        }
                        if (cmdRoomCharge != null && cmdRoomCharge.length() > 0) {
                            cmdRoomCharge = cmdRoomCharge + "/" + filename;
                        } else {
                            cmdRoomCharge = null;
                        }
                        if (cmdOnlineCredit != null && cmdOnlineCredit.length() > 0) {
                            cmdOnlineCredit = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE") + "/" + filename;
                        } else {
                            cmdOnlineCredit = null;
                        }
                        if (cmdPlayCard != null && cmdPlayCard.length() > 0) {
                            cmdPlayCard = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE") + "/" + filename;
                        } else {
                            cmdPlayCard = null;
                        }
                        // The same file name is deleted from every configured archive. The '/'
                        // joins become the platform separator; for example "./archive" plus
                        // "a.dat" becomes .\archive\a.dat where the separator is a backslash.
                        if (cmdCredit != null) {
                            cmdCredit = cmdCredit.replace('/', fileSystemStorage.getFileSystemSeparator());
                            Storage.deleteObject(cmdCredit);
                        }
                        if (cmdGift != null) {
                            cmdGift = cmdGift.replace('/', fileSystemStorage.getFileSystemSeparator());
                            Storage.deleteObject(cmdGift);
                        }
                        if (cmdRoomCharge != null) {
                            cmdRoomCharge = cmdRoomCharge.replace('/', fileSystemStorage.getFileSystemSeparator());
                            Storage.deleteObject(cmdRoomCharge);
                        }
                        if (cmdOnlineCredit != null) {
                            cmdOnlineCredit = cmdOnlineCredit.replace('/', fileSystemStorage.getFileSystemSeparator());
                            Storage.deleteObject(cmdOnlineCredit);
                        }
                        if (cmdPlayCard != null) {
                            cmdPlayCard = cmdPlayCard.replace('/', fileSystemStorage.getFileSystemSeparator());
                            Storage.deleteObject(cmdPlayCard);
                        }

                        // Emails the updated file listing so the result can be checked remotely.
                        emailFileList(store, terminal);
                    } catch (Exception e) {
                        errorMsg = e.getMessage();
                        Log.e(e);
                    }
                    // Set to true even after an error, so the completion report and the error
                    // email still go out.
                    processed = true;
                }
            } else if (command.equals(TerminalCommand.EMAIL_FILE_LIST)){
                processed = emailFileList(store, terminal);
            } else if (command.equals(TerminalCommand.EMAIL_PAYMENT_FILES)){
                processed = emailPaymentFiles(store, terminal);
            } else if (command.startsWith(TerminalCommand.RESTART)) {
                // The delay suffix is parsed outside any try block. A non-numeric suffix throws
                // NumberFormatException out of processCommand before restart is set.
                if (command.length() > TerminalCommand.RESTART.length() + 1) {
                    restartDelay = Long.parseLong(command.substring(TerminalCommand.RESTART.length() + 1));
                }
                restart = true;
                processed = true;
            } else if (command.startsWith(TerminalCommand.DELETE_ORDERS_AND_STORE)) {
                // The delay is parsed before deleteOrders inside the same try, so a bad suffix
                // skips the order deletion but still schedules a restart with the default delay.
                // exitReset is passed to exitApplication when the timer fires.
                try {
                    if (command.length() > TerminalCommand.DELETE_ORDERS_AND_STORE.length() + 1) {
                        restartDelay = Long.parseLong(command.substring(TerminalCommand.DELETE_ORDERS_AND_STORE.length() + 1));
                    }
                    deleteOrders();
                } catch (Exception ex) {
                    errorMsg = ex.getMessage();
                    Log.e(ex);
                }
                exitReset = true;
                restart = true;
                processed = true;
            } else if (command.startsWith(TerminalCommand.DELETE_ORDERS)) {
                // Same as the branch above without exitReset. A parse error likewise skips
                // deleteOrders but still restarts.
                try {
                    if (command.length() > TerminalCommand.DELETE_ORDERS.length() + 1) {
                        restartDelay = Long.parseLong(command.substring(TerminalCommand.DELETE_ORDERS.length() + 1));
                    }
                    deleteOrders();
                } catch (Exception ex) {
                    errorMsg = ex.getMessage();
                    Log.e(ex);
                }
                restart = true;
                processed = true;
            } else if (command.startsWith(TerminalCommand.DELETE_STORE)) {
                // Deletes nothing here. It only parses the delay and sets exitReset, which is
                // handed to exitApplication on the restart.
                try {
                    if (command.length() > TerminalCommand.DELETE_STORE.length() + 1) {
                        restartDelay = Long.parseLong(command.substring(TerminalCommand.DELETE_STORE.length() + 1));
                    }
                } catch (Exception ex) {
                    errorMsg = ex.getMessage();
                    Log.e(ex);
                }
                exitReset = true;
                restart = true;
                processed = true;
            } else if (command.startsWith(TerminalCommand.UPLOAD_ZIPPED_FILE)) {
                // Without an argument, processed stays false, so nothing is reported or emailed.
                if (command.length() > TerminalCommand.UPLOAD_ZIPPED_FILE.length() + 1) {
                    processed = uploadZippedFile(store, terminal, command.substring(TerminalCommand.UPLOAD_ZIPPED_FILE.length() + 1));
                }
            } else if (command.startsWith(TerminalCommand.REMOVE_FILE)) {
                // The name is resolved through Storage.deleteObject after '/' is turned into the
                // platform separator. Names containing ".." are refused the same way as in the
                // payment file branch.
                if (command.length() > TerminalCommand.REMOVE_FILE.length() + 1) {
                    try {
                        String filename = command.substring(TerminalCommand.REMOVE_FILE.length() + 1);
                        if (!isWithinBase(filename)) {
                            throw new IOException("Invalid filename: " + filename);
                        }
                        if (filename != null && filename.length() > 0) {
                            filename = filename.replace('/', FileSystemStorage.getInstance().getFileSystemSeparator());
                            Storage.deleteObject(filename);
                        }
                        emailFileList(store, terminal);
                    } catch (Exception e) {
                        errorMsg = e.getMessage();
                        Log.e(e);
                    }
                    processed = true;
                }
            } else if (command.equals(TerminalCommand.EMAIL_ATTENDANCE_LIST)){
                processed = emailAttendanceList(store, terminal);
            } else if (command.startsWith(TerminalCommand.EXIT)) {
                // Any text after the EXIT prefix is ignored.
                processed = true;
                exit = true;
            }
        }
        if (processed) {
            processed = false;
            // Reports completion up to 5 times, stopping at the first call that returns true.
            // Exceptions are logged and the next attempt follows. Whatever the outcome, processed
            // is reset to true, so the caller's result does not depend on the report.
            for(int i = 0; ! processed && i < 5; i++) {
                try {
                    processed = Manager.getStoreManager().processedTerminalCommand(terminal);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            processed = true;
            if (Manager.getEmailManager() != null) {
                if (errorMsg == null) {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                            store.getExtendedName() + ": Processed terminal command: " + command + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "");
                } else {
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                            store.getExtendedName() + ": Processed terminal command with errors: " + command + " (" + errorMsg + ") " + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "");
                }
            }
        }
        // Restart takes precedence over exit. On Windows with command support, ./SelnotoOne.exe is
        // launched before the display exits.
        if (restart) {
            // Copied into finals so the anonymous TimerTask can capture them.
            final long delay = restartDelay;
            final boolean reset = exitReset;
            try {
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Exits the application, on Windows with command support launches
                                // ./SelnotoOne.exe, and then exits the display. This runs on the
                                // Timer's own thread after the delay, not on the caller's thread.
                                Selnoto.getInstance().exitApplication(reset, false, false);
                                if (Configuration.getCmd().isSupported()) {
                                    if (Configuration.isWindows()) {
                                        Log.p("************ Execute: ./SelnotoOne.exe ************");
                                        Configuration.getCmd().execute("./SelnotoOne.exe");
                                    }
                                }
                                Log.p("************ EXIT ************");
                                com.codename1.ui.Display.getInstance().exitApplication();
                            }
                        },
                        delay
                );
            } catch (Exception d) {
                Log.e(d);
            }

        } else if (exit) {
            // Always false on this path. Only the two delete branches set exitReset, and both also
            // set restart, which takes the branch above.
            final boolean reset = exitReset;
            try {
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                Selnoto.getInstance().exitApplication(reset);
                            }
                        },
                        5000
                );
            } catch (Exception d) {
                Log.e(d);
            }
        }
        // True for any recognized command that reached the reporting step.
        return processed;
    }

    private static void deleteOrders() {
        OrderManager.deleteOrdersFromStorage();
    }

    public static boolean deleteFutureOrders(){
        return OrderManager.deleteFutureOrdersFromStorage();
    }

    public static boolean deleteStore(Store store) throws Exception{
        return deleteStore(store, true);
    }

    /**
     * With checkPending, it returns false and deletes nothing while attendance, cash in/out or
     * safe deposit records are pending. Otherwise it deletes each file in the store directory
     * whose name contains "store_". A failed deletion is logged and skipped. A failed listing is
     * logged and rethrown. Returns true if at least one deletion did not throw.
     */
    public static boolean deleteStore(Store store, boolean checkPending) throws Exception{
        boolean deleted = false;
        if (!checkPending || (!store.hasAttendancePending() && !store.hasCashInOutsPending() && !store.hasSafeDepositWithdrawalPending())){
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            try {
                String[] list = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix));
                if (list != null) {
                    for (String file : list) {
                        if (file.indexOf("store_") != -1) {
                            try {
                                Storage.deleteObject(StoreManager.storePathPrefix + file);
                                deleted = true;
                            } catch (Exception d) {
                                Log.e(d);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                throw(e);
            }
        }
        return deleted;
    }

    /**
     * Concatenates path directly onto the app home path with no separator in between, then lists
     * one line per file as "name (length)". A per-file error is logged and the listing continues.
     * On a listing error, only the "Path:" header is returned.
     */
    private static StringBuilder getFileList(String path){
        StringBuilder sb = new StringBuilder();
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        try {
            sb.append("Path: ").append(fileSystemStorage.getAppHomePath() + path).append("\n\n");
            String[] list = fileSystemStorage.listFiles(fileSystemStorage.getAppHomePath() + path);
            if (list != null) {
                for (String file : list) {
                    try {
                        sb.append(file);
                        sb.append(" (");
                        sb.append(fileSystemStorage.getLength(fileSystemStorage.getAppHomePath() + path + fileSystemStorage.getFileSystemSeparator() + file));
                        sb.append(")");
                        sb.append("\n");
                    } catch (Exception d) {
                        Log.e(d);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return sb;
    }

    /**
     * Writes a zip of the files directly inside path, without recursion, to filename in storage.
     * Each entry is named by its bare file name. Returns true once the listing is non-null, even
     * when it holds no files. Any exception is logged and gives false.
     */
    private static boolean zipPath(String filename, String path) {
        boolean created = false;
        try {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            try (OutputStream outputStream = fileSystemStorage.openOutputStream(Storage.getPath(filename))) {
                String directory = Storage.getPath(path);
                String[] list = fileSystemStorage.listFiles(directory);
                if (list != null) {
                    try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
                        for(String file : list) {
                            if (!fileSystemStorage.isDirectory(directory + fileSystemStorage.getFileSystemSeparator() + file)) {
                                try (InputStream inputStream = fileSystemStorage.openInputStream(directory + fileSystemStorage.getFileSystemSeparator() + file)) {
                                    ZipEntry entry = new ZipEntry(file);
                                    // Copies each file in 1024-byte chunks until read returns -1.
                                    byte[] buffer = new byte[1024];
                                    BufferedInputStream bin = new BufferedInputStream(inputStream);
                                    zipOutputStream.putNextEntry(entry);
                                    int read = 0;
                                    while((read = bin.read(buffer)) != -1) {
                                        zipOutputStream.write(buffer, 0, read);
                                    }
                                }
                            }
                        }
                        zipOutputStream.finish();
                    }
                    created = true;
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return created;
    }

    /**
     * Zips one file from the app home path into filename plus ".zip", with one entry named exactly
     * like the input. For example "log.txt" becomes "log.txt.zip". Returns that name, or null when
     * any step throws.
     */
    private static String zipFile(String filename){
        String zipFilename = null;
        try {
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            try (InputStream inputStream = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + filename)) {
                try (OutputStream outputStream = fileSystemStorage.openOutputStream(Storage.getPath(filename + ".zip"))) {
                    try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)){
                        ZipEntry entry = new ZipEntry(filename);
                        byte[] buffer = new byte[1024];
                        BufferedInputStream bin = new BufferedInputStream(inputStream);
                        zipOutputStream.putNextEntry(entry);
                        int read = 0;
                        while((read = bin.read(buffer)) != -1) {
                            zipOutputStream.write(buffer, 0, read);
                        }
                        zipOutputStream.finish();
                    }
                }
            }
            zipFilename = filename + ".zip";
        } catch (Exception e) {
            Log.e(e);
        }
        return zipFilename;
    }

    /**
     * Builds a listing of the app root, orders, store and kvd directories, plus each configured
     * payment archive, using the same defaults as processCommand. It queues one email to the
     * exception address. Returns false, and sends and logs nothing, when there is no email
     * manager.
     */
    private static boolean emailFileList(Store store, Terminal terminal){
        boolean processed = false;
        StringBuilder sb = new StringBuilder();
        String credit = store.getParam("PAYMENT_CREDIT_ARCHIVE") == null ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE");
        String gift = store.getParam("PAYMENT_GIFT_ARCHIVE") == null ? "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE");
        String roomCharge = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") == null ? "./archive/roomCharge" : store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
        String onlineCredit = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE");
        String playCard = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE");

        sb.append(getFileList("."));
        sb.append("\n\n");
        sb.append(getFileList("./orders"));
        sb.append("\n\n");
        sb.append(getFileList("./store"));
        sb.append("\n\n");
        sb.append(getFileList("./kvd"));
        sb.append("\n\n");
        if (credit != null && credit.length() > 0) {
            sb.append(getFileList(credit));
            sb.append("\n\n");
        }
        if (gift != null && gift.length() > 0) {
            sb.append(getFileList(gift));
            sb.append("\n\n");
        }
        if (roomCharge != null && roomCharge.length() > 0) {
            sb.append(getFileList(roomCharge));
            sb.append("\n\n");
        }
        if (onlineCredit != null && onlineCredit.length() > 0) {
            sb.append(getFileList(onlineCredit));
            sb.append("\n\n");
        }
        if (playCard != null && playCard.length() > 0) {
            sb.append(getFileList(playCard));
            sb.append("\n\n");
        }
        if (Manager.getEmailManager() != null) {
            Log.p(sb.toString());
            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                    "FileList for " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), sb.toString());
            processed = true;
        }
        return processed;
    }

    private static boolean emailAttendanceList(Store store, Terminal terminal){
        boolean processed = false;
        StringBuilder sb = new StringBuilder();
        // Report lines are laid out for the receipt printer's line width and joined with newlines.
        for(String line : Reports.getAttendanceReport(store, true, Configuration.getReceiptPrinterCharsPerLine())) {
            sb.append(line + "\n");
            Log.p(line);
        }
        if (Manager.getEmailManager() != null) {
            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                    "AttendanceList for " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), sb.toString());
            processed = true;
        }
        return processed;
    }

    /**
     * Zips each configured archive into a fixed-name zip in storage, loads each zip fully into
     * memory as a one-entry name-to-bytes map, and mails them all through StoreClient.sendMail.
     * Returns true only if sendMail does not throw. An archive that fails to zip is left out of
     * the mail.
     */
    private static boolean emailPaymentFiles(Store store, Terminal terminal){
        boolean processed = false;
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        String credit = store.getParam("PAYMENT_CREDIT_ARCHIVE") == null ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE");
        String gift = store.getParam("PAYMENT_GIFT_ARCHIVE") == null ? "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE");
        String roomCharge = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") == null ? "./archive/roomCharge" : store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
        String onlineCredit = store.getParam("PAYMENT_ONLINE_CREDIT_ARCHIVE");
        String playCard = store.getParam("PAYMENT_PLAY_CARD_ARCHIVE");

        ArrayList<String> filenames = new ArrayList<>();
        ArrayList<Map<String,byte[]>> files = new ArrayList<>();

        if (credit != null && credit.length() > 0) {
            credit = credit.replace('/', fileSystemStorage.getFileSystemSeparator());
            if (zipPath("credit.zip", credit)){
                filenames.add("credit.zip");
            }
        }
        if (gift != null && gift.length() > 0) {
            gift = gift.replace('/', fileSystemStorage.getFileSystemSeparator());
            if (zipPath("gift.zip", gift)){
                filenames.add("gift.zip");
            }
        }
        if (roomCharge != null && roomCharge.length() > 0) {
            roomCharge = roomCharge.replace('/', fileSystemStorage.getFileSystemSeparator());
            if (zipPath("roomCharge.zip", roomCharge)){
                filenames.add("roomCharge.zip");
            }
        }
        if (onlineCredit != null && onlineCredit.length() > 0) {
            onlineCredit = onlineCredit.replace('/', fileSystemStorage.getFileSystemSeparator());
            if (zipPath("onlineCredit.zip", onlineCredit)){
                filenames.add("onlineCredit.zip");
            }
        }
        if (playCard != null && playCard.length() > 0) {
            playCard = playCard.replace('/', fileSystemStorage.getFileSystemSeparator());
            if (zipPath("playCard.zip", playCard)){
                filenames.add("playCard.zip");
            }
        }

        for(String filename : filenames) {
            try {
                if (Storage.exists(filename)) {
                    try (InputStream inputStream = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + filename)) {
                        int size = (int)Storage.getLength(filename);
                        byte[] data = new byte[size];
                        int count = 0;
                        // Loops because a single read may return fewer bytes than asked. The file
                        // size is cast to int.
                        while (count < size) {
                            count += inputStream.read(data, count, size - count);
                        }
                        HashMap<String, byte[]> f = new HashMap<>();
                        f.put(filename, data);
                        files.add(f);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
        try {
            StoreClient.getServerUrl(store);
            StoreClient storeClient = new StoreClient();
            storeClient.sendMail(store, Configuration.getSystemEmail(), Configuration.getExceptionEmail(), "", "",
                    "PaymentFiles for " + store.getExtendedName() + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "", files);
            processed = true;
        } catch (Exception e) {
            Log.e(e);
        } finally {
            // The temporary zips are deleted whether or not the mail was sent.
            for(String filename : filenames) {
                try {
                    Storage.deleteObject(filename);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        return processed;
    }

    /**
     * Turns backslashes into slashes, splits on '/', and rejects the name if any segment is
     * exactly "..". For example "a\..\b" gives false, while "a..b/c" gives true. A null name
     * throws NullPointerException; the callers in processCommand always pass a substring.
     */
    private static boolean isWithinBase(String filename) {
        for (String part : StringUtils.split(filename.replace('\\', '/'), "/")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Zips the named file and uploads the zip through StoreClient. Returns false for an empty
     * name, for a name containing "..", or when zipping fails, since zipFile then returns null.
     */
    private static boolean uploadZippedFile(Store store, Terminal terminal, String filename){
        boolean processed = false;
        if (filename != null && filename.length() > 0) {
            if (isWithinBase(filename)) {
                filename = zipFile(filename);
            } else {
                Log.p("Invalid filename: " + filename);
                filename = null;
            }
        }
        if (filename != null && filename.length() > 0) {
            StoreClient storeClient = new StoreClient();
            storeClient.uploadFile(store, terminal, filename, 0, true);
            processed = true;
        }
        return processed;

    }

    /**
     * Fills OS, architecture, CPU count and RAM from the native lookup when it is supported.
     * Otherwise only the OS is set, as "OS (OSVer)" from Display properties. The library version
     * is always set to an empty string.
     */
    public void getInfo(){
        if (terminalInfo.isSupported()) {
            setOperatingSystem(terminalInfo.getOperatingSystem());
            setArchitecture(terminalInfo.getArchitecture());
            setCpus(terminalInfo.getCpus());
            setRam(terminalInfo.getRam());
        } else {
            setOperatingSystem(com.codename1.ui.Display.getInstance().getProperty("OS", "") + " (" + com.codename1.ui.Display.getInstance().getProperty("OSVer", "") + ")");
        }
        setSdkVersion(com.codename1.ui.Display.getInstance().getPlatformName());
        setAppVersion(com.codename1.ui.Display.getInstance().getProperty("AppVersion", ""));
        setLibVersion("");
    }

    /**
     * Also stores minimumVersion in StoreRest as a side effect. Compares the dot-separated parts
     * numerically from left to right, and the first unequal part decides. For example 1.4.2
     * against 1.5.0 is true, and 2.0 against 1.9 is false. 1.4 against 1.4.1 is false, because
     * only the app's own parts are walked. A non-numeric part throws NumberFormatException.
     */
    public static boolean isUpgradeRequired(String minimumVersion){
        StoreRest.minimumVersion = minimumVersion;
        boolean isUpgradeRequired = false;
        String version = com.codename1.ui.Display.getInstance().getProperty("AppVersion", "");
        ArrayList<String> v = StringUtils.split(version, ".");
        ArrayList<String> min = StringUtils.split(minimumVersion, ".");
        for(int i = 0; i < v.size(); i++){
            int x = Integer.parseInt(v.get(i));
            if (i < min.size()) {
                if (x < Integer.parseInt(min.get(i))) {
                    isUpgradeRequired = true;
                    break;
                } else if (x > Integer.parseInt(min.get(i))) {
                    break;
                }
            }
        }

        return isUpgradeRequired;
    }

    protected void setIp(){
        String ip;
        try{
            InetAddress localAddress = InetAddress.getLocalHost();
            ip = localAddress.getHostAddress();
            super.setNetworkName(ip);
        } catch (UnknownHostException ex) {
            ip = null;
        }
        if ((this.ip == null && ip != null) || (this.ip != null && ip == null) || (this.ip != null && ip != null && ! this.ip.equals(ip))) {
            this.ip = ip;
            this.updated = true;
        }
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    @Override
    public EventClientEndPoint getEventClientEndPoint(){
        return getEventClientEndPoint(false);
    }

    /**
     * Creates the socket on first use. A connection needs the app not to be exiting, plus either
     * force or a non-empty network name. On top of that, the terminal must be local, or neither
     * the local terminal nor this one may be disabled. An existing but closed client is torn down
     * and rebuilt through one nested call; the lock is reentrant. When the conditions fail,
     * whatever endpoint already exists is returned, possibly null.
     */
    public EventClientEndPoint getEventClientEndPoint(boolean force){
        if (! Selnoto.isExiting()) {
            if (force || (getNetworkName() != null && getNetworkName().length() > 0 && (Manager.getTerminal().getId() == getId() || (!(Manager.getTerminal().isDisabled() || isDisabled()))))) {
                synchronized (lock){
                    if (client == null) {
                        // The local branch of setNetworkName ignores the argument and stores the
                        // current local address, so the socket URL uses a fresh IP.
                        if (Manager.getTerminal().getId() == getId()){
                            setNetworkName("");
                        }
                        Log.p("************ Connect EventSocket: ws://" + getNetworkName() + ":" + Configuration.DEFAULT_REST_API_PORT + " ************");
                        client = new EventSocket(this);
                        // Asks the socket to reconnect every 10 s after a drop. EventSocket.close
                        // sets this to 0 first, so a close made on purpose does not trigger a
                        // reconnect.
                        client.autoReconnect(10000);
                        client.connect(Configuration.getSocketConnectTimeout());
                        this.eventClientEndPoint = (EventClientEndPoint)client;
                    } else if (! client.isOpen()) {
                        resetEventClientEndPoint();
                        // client is null at this point, so the nested call builds a new socket if
                        // the conditions still hold.
                        getEventClientEndPoint();
                    }
                }
            }
        } else {
            // During exit, any socket is closed and null is returned.
            resetEventClientEndPoint();
        }
        return this.eventClientEndPoint;
    }

    @Override
    public void resetEventClientEndPoint(){
        synchronized (lock){
            if (client != null) {
                Log.p("************ resetEventClientEndPoint: " + getName());
                try {
                    client.close();
                } catch (Exception d) {
                    Log.e(d);
                } finally {
                    this.client = null;
                    this.eventClientEndPoint = null;
                }
            }
        }
    }

    /**
     * The source is the local terminal and the host is this peer's address. The event goes out
     * over this terminal's own socket, and any failure is only logged.
     */
    public void sendConnectEvent(){
        try{
            ConnectEvent connectEvent = new ConnectEvent();
            connectEvent.setSourceId(Manager.getTerminal().getId());
            connectEvent.setSourceHostAddress(Manager.getTerminal().getNetworkName());
            connectEvent.setHostAddress(getNetworkName());
            connectEvent.setDate(new Date());
            sendMessage(connectEvent);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Broadcasts the disable through Manager.sendMessage, carrying the user id as a string under
     * "user"; EventSocket.onMessage parses it back with Long.parseLong. If the local terminal is
     * the one disabled, every endpoint is reset 5 s later on a timer thread. Otherwise only this
     * peer's socket is closed.
     */
    public void sendDisableTerminalEvent(User user, Date date) {
        try {
            DisableTerminalEvent disableTerminalEvent = new DisableTerminalEvent();
            disableTerminalEvent.setSourceId(getId());
            disableTerminalEvent.setHostAddress(getNetworkName());
            disableTerminalEvent.setDate(date);
            if (user != null) {
                Map map = new HashMap();
                map.put("user", Long.toString(user.getId()));
                disableTerminalEvent.setMappable(new MappableMap(map));
            }
            Manager.sendMessage(disableTerminalEvent);
        } catch (Exception e) {
            Log.e(e);
        }
        if (Manager.getTerminal().getId() == this.getId()){
            //if this terminal is disabled, disconnect all
            try {
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                Manager.resetAllEventClientEndPoints();
                            }
                        },
                        5000
                );
            } catch (Exception d) {
                Log.e(d);
            }
        } else {
            resetEventClientEndPoint();
        }
    }

    /**
     * Websocket client to one terminal's REST API port. It parses incoming JSON into EventMessage
     * objects and sends messages as JSON or as a "ping" heartbeat. It reports open, close and
     * error back to its Terminal.
     */
    public static class EventSocket extends WebSocket implements EventClientEndPoint {

        /**
         * Newest event date seen per host address, shared by all sockets, written through
         * setLastEventTime under the map lock.
         */
        protected static final HashMap<String, Long> lastEventTime = new HashMap<String, Long>();

        protected final Terminal terminal;
        protected final String hostAddress;

        /**
         * Stays 0 until the first "ping" arrives. While it is 0, sendMessage(null) never treats
         * the link as stale.
         */
        protected long lastPingReceived = 0;
        protected boolean debug;

        public EventSocket(Terminal terminal){
            super("ws://" + ((Manager.getTerminal() != null && Manager.getTerminal().getId() == terminal.getId() && ! Utils.hasValidIP()) ? "127.0.0.1" : terminal.getNetworkName()) + ":" + Configuration.DEFAULT_REST_API_PORT);
            // Callbacks run off the EDT. The message handlers then hand parsing to the
            // per-terminal message thread.
            setCallbacksOnEdt(false);
            // The address is captured at construction. sendMessage(null) pings only while the
            // terminal's current name still matches it.
            hostAddress = terminal.getNetworkName();
            this.terminal = terminal;
        }

        public void close(){
            // Reconnect is turned off before closing, so a deliberate close does not reopen the
            // socket.
            super.autoReconnect(0);
            super.close();
        }

        @Override
        public void onOpen() {
            if (debug) {
                Log.p("onOpenClient: " + getTerminalInfo());
            }
            // A new terminal or the local terminal also announces a UI manager connect. Every open
            // then sends a connect event and the terminal status.
            if (terminal.isNew() || terminal.getId() == Manager.getTerminal().getId()){
                try {
                    Manager.sendMessage(new UIManagerConnectEvent());
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            terminal.sendConnectEvent();
            Manager.sendTerminalStatus();
        }

        @Override
        public void onClose(int i, String s) {
            onClose();
        }

        @Override
        public void onClose() {
            if (debug) {
                Log.p("onCloseClient: " + getTerminalInfo());
            }
            // Wakes every sendMessageAndWait caller blocked on this terminal, so they return null.
            // Terminal status is re-sent only for peers.
            terminal.removeExclusiveEventMessageListeners();
            if (terminal != null) {
                if (Manager.getTerminal() != null && terminal.getId() != Manager.getTerminal().getId()){
                    Manager.sendTerminalStatus();
                }
            }
        }

        @Override
        public void onError(Exception exception) {
            // Wraps the exception so both error callbacks share one handler, which works the same
            // way as onClose.
            onError(new Throwable(exception));
        }

        @Override
        public void onError(Throwable throwable) {
            if (debug) {
                Log.p("onErrorClient: " + getTerminalInfo());
            }
            terminal.removeExclusiveEventMessageListeners();
            if (terminal != null) {
                if (Manager.getTerminal() != null && terminal.getId() != Manager.getTerminal().getId()){
                    Manager.sendTerminalStatus();
                }
            }
        }

        @Override
        public void onMessage(String message) {
            // Only text that starts with "{" and ends with "}" is parsed, on the terminal's
            // message thread, so the socket callback thread is not blocked. Exactly "ping" records
            // the receive time, and any other text is ignored.
            if (message != null && ! message.isEmpty()){
                if (message.startsWith("{") && message.endsWith("}")){
                    getMessageThread(terminal).run(()->{
                        try {
                            onMessage(ObjectMapperProvider.getDefaultMapper().readValue(message, EventMessage.class));
                        } catch (Exception ex){
                            Log.e(ex);
                        }
                    });
                } else if (message.equals("ping")) {
                    lastPingReceived = System.currentTimeMillis();
                }
            }
        }

        @Override
        public void onMessage(byte[] message) {
            // Decodes the bytes as UTF-8 and parses them with no shape check. A parse error is
            // only logged.
            getMessageThread(terminal).run(()->{
                try {
                    onMessage(ObjectMapperProvider.getDefaultMapper().readValue(new String(message, "UTF-8"), EventMessage.class));
                } catch (Exception ex){
                    Log.e(ex);
                }
            });
        }

        @Override
        public void onMessage(EventMessage eventMessage) throws Exception {
            if (Manager.getStore() != null) {
                if (eventMessage.getRootId() != null && eventMessage.getRootId() != Manager.getStore().getId()) {
                    terminal.resetEventClientEndPoint();
                    throw new Exception("WRONG STORE!!!");
                }
                if (debug && ! (eventMessage instanceof HeartBeatEchoEvent)) {
                    Log.p("onMessageClient: " + getTerminalInfo() + " - " + eventMessage.getHostAddress() + " - " + eventMessage.getClass().getName());
                    if (eventMessage.getMappable() != null) {
                        Log.p(eventMessage.getMappable().getClass().getName());
                    }
                }
                if (eventMessage instanceof DisableTerminalEvent) {
                    // This local terminal hides the field. The sender is looked up by the event's
                    // source id, and the field is only used again at the final dispatch.
                    Terminal terminal = Manager.getStore().getTerminal(((DisableTerminalEvent) eventMessage).getSourceId());
                    if (terminal != null) {
                        DisableTerminalEvent disableTerminalEvent = (DisableTerminalEvent) eventMessage;
                        User user = null;
                        if (disableTerminalEvent.getMappable() != null && disableTerminalEvent.getMappable() instanceof MappableMap) {
                            String userId = (String) ((MappableMap) disableTerminalEvent.getMappable()).getMap().get("user");
                            if (userId != null) {
                                user = Manager.getStore().getUser(Long.parseLong(userId));
                            }
                        }
                        // Without a resolvable user the plain disabled date is set. Otherwise the
                        // user and the event date are recorded.
                        if (user == null) {
                            terminal.setDisabled(eventMessage.getDate());
                        } else {
                            terminal.setDisabledByUser(user);
                            terminal.setDisabledByUserOn(disableTerminalEvent.getDate());
                        }
                        Manager.resetAllEventClientEndPoints();
                        Manager.getStoreManager().addEnableDisableTerminal(terminal.getId());
                    }
                } else if (eventMessage instanceof DisconnectEvent) {
                    // Closes the socket of the terminal that the event names, which may differ
                    // from the one this socket belongs to.
                    Terminal terminal = Manager.getTerminal((DisconnectEvent) eventMessage);
                    if (terminal != null) {
                        terminal.resetEventClientEndPoint();
                    }
                } else if (eventMessage instanceof UndeliverableEvent){
                    Terminal terminal = Manager.getTerminal((UndeliverableEvent) eventMessage);
                    if (terminal != null) {
                        UndeliverableEvent undeliverableEvent = (UndeliverableEvent)eventMessage;
                        // Builds an error response carrying the undelivered request's id and fires
                        // it, so a sendMessageAndWait caller wakes with an error status instead of
                        // timing out.
                        if (undeliverableEvent.getMappable() instanceof RequestEventMessage) {
                            RequestEventMessage requestEventMessage = (RequestEventMessage) undeliverableEvent.getMappable();
                            ResponseEventMessage responseEventMessage = new ResponseEventMessage(requestEventMessage, Application.generateErrorStatus("Unable to connect to: " + requestEventMessage.getUrl()));
                            terminal.fireEvent(responseEventMessage);
                        }
                    }
                } else {
                    // Events without a date are dispatched without updating the last event time.
                    if (eventMessage.getDate() != null) {
                        setLastEventTime(eventMessage.getHostAddress(), eventMessage.getDate().getTime());
                    }
                    this.terminal.fireEvent(eventMessage);
                }
            }
        }

        @Override
        public void sendMessage(EventMessage eventMessage) throws Exception {
            // A null message is the heartbeat. If pings have been seen and none has arrived for
            // 2.5 times the heartbeat interval, the socket is rebuilt; otherwise "ping" is sent.
            // For example, with a 10000 ms interval the limit is 25000 ms, so a last ping 30 s ago
            // triggers a reconnect.
            if (eventMessage == null){
                if (hostAddress.equals(terminal.getNetworkName())) {
                    if (lastPingReceived != 0 && System.currentTimeMillis() - lastPingReceived > Math.round(Manager.getDynamicMasterSlave().getHeartBeatInterval() * 2.5f)) {
                        terminal.resetEventClientEndPoint();
                        terminal.getEventClientEndPoint();
                    } else {
                        send("ping");
                    }
                }
            } else {
                // Stamps the store id as root id, which the receiver's onMessage checks against
                // its own store.
                if (Manager.getStore() != null) {
                    eventMessage.setRootId(Manager.getStore().getId());
                }
                send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(eventMessage));
            }
        }

        @Override
        public boolean isOpen() {
            return getReadyState() == WebSocketState.OPEN;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        /**
         * Returns 0 for a host with no recorded event.
         */
        public static long getLastEventTime(String hostAddress){
            synchronized (lastEventTime){
                Long last = lastEventTime.get(hostAddress);
                return last == null ? 0 : last;
            }
        }

        /**
         * The newest time across all hosts, or null when nothing has been recorded.
         */
        public static Long getLastEventTime(){
            synchronized (lastEventTime){
                Long maxLast = null;
                for (Long last : lastEventTime.values()){
                    if (maxLast == null) {
                        maxLast = last;
                    } else {
                        maxLast = Math.max(maxLast, last);
                    }
                }
                return maxLast;
            }
        }

        /**
         * Only moves forward. With 1000 stored, an incoming 900 is ignored and 1100 replaces it.
         * An unknown host reads as 0, so any positive first time is stored.
         */
        protected static void setLastEventTime(String hostAddress, long time){
            synchronized (lastEventTime){
                Long last = getLastEventTime(hostAddress);
                if (last == null || last < time){
                    lastEventTime.put(hostAddress, time);
                }
            }
        }

        public String getTerminalInfo(){
            return terminal.getName() + " (" + terminal.getNetworkName() + ")";
        }

    }

    /**
     * Pre-increments under the class lock, so ids are unique in the process and the first one is
     * 1.
     */
    public static synchronized long getNextExclusiveEventId(){ return ++lastExclusiveEventId; }

    /**
     * Waiter for a single request. Its monitor is what sendMessageAndWait waits on and what
     * fireEvent notifies.
     */
    public class ExclusiveEventMessageListener implements EventMessageListener {

        protected RequestEventMessage requestEventMessage;
        protected ResponseEventMessage responseEventMessage;

        public ExclusiveEventMessageListener(RequestEventMessage requestEventMessage){
            this.requestEventMessage = requestEventMessage;
        }

        @Override
        public synchronized void fireEvent(EventMessage event) {
            removeExclusiveEventMessageListener(requestEventMessage);
            if (event instanceof ResponseEventMessage){
                responseEventMessage = (ResponseEventMessage) event;
            }
            notify();
        }

        public ResponseEventMessage getResponseEventMessage() {
            return responseEventMessage;
        }

    }

    /**
     * Under the pendingDownloads lock, completed downloads are collected and removed after the
     * loop, because removing inside the for-each would break the Vector's iterator. Requested or
     * failed downloads are marked in progress and handed to the executor with the download as
     * listener, so a failed download is retried on every call. Returns true when any status
     * changed.
     */
    public boolean processPendingDownloads(Store store, ExecutorService executor) {
        boolean changedTerminal = false;
        synchronized (pendingDownloads) {
            Vector<com.selnoto.Terminal.Download> completedDownloads = new Vector<>();
            for (com.selnoto.Terminal.Download download : pendingDownloads) {
                if (download.getDownloadStatus() == DownloadFile.DOWNLOAD_COMPLETED) {
                    Log.p("********************************************");
                    Log.p("************ DOWNLOAD COMPLETED ************");
                    Log.p(download.getName());
                    Log.p("********************************************");
                    completedDownloads.add(download);
                    long lastModified = download.getLastModified();
                    if (lastModified % 1000 != 0) {
                        lastModified += 1000;
                    }
                    changedTerminal = true;
                } else if (download.getDownloadStatus() == DownloadFile.DOWNLOAD_REQUESTED || download.getDownloadStatus() == DownloadFile.DOWNLOAD_FAILED) {
                    Log.p("****************************************");
                    Log.p("************ START DOWNLOAD ************");
                    Log.p("**** checkTerminalPendingDownloads *****");
                    Log.p(download.getName());
                    Log.p("****************************************");
                    download.setDownloadStatus(DownloadFile.DOWNLOAD_IN_PROGRESS);
                    DownloadFile downloadFile = new DownloadFile(store, this, download.getName(), download.getDestinationFilename(), download.getType());
                    downloadFile.addPropertyChangeListener(download);
                    executor.execute(downloadFile);
                    changedTerminal = true;
                }
            }
            for (com.selnoto.Terminal.Download download : completedDownloads) {
                remove(download);
            }
        }
        return changedTerminal;
    }

    /**
     * Saves the store, then does the install work on a new thread. When restart is set, open
     * orders are processed first, and failures are emailed. On Windows with command support, each
     * ready ".exe" setup gets two batch files written, and startSetup.bat is queued to run. Queued
     * commands run even without restart, but the app exits only when restart is set and at least
     * one command was queued.
     */
    public void handlePendingSetups(final Store store, boolean restart){
        Log.p("handlePendingSetups");

        store.saveStore(this, false);

        final boolean restartFinal = restart;
        Log.p("handlePendingSetups restart: " + restart);
        Thread thread = new Thread(() ->{
            try {
                Log.p("handlePendingSetups run");
                ArrayList<String> cmds = new ArrayList<>();
                if (restartFinal) {
                    try {
                        Manager.getOrderManager().process();
                    } catch (Exception e) {
                        com.selnoto.one.Log.dumpOrderManagerStatus();
                        Manager.sendExceptionEmail(store.getExtendedName() + ": Exception on terminal in handlePendingSetups: " + getName() + " (ID: " + getId() + ")", "Log needs to be downloaded from the terminal", e);
                    }
                }
                synchronized (pendingSetups) {
                    for (com.selnoto.Terminal.Setup setup : pendingSetups) {
                        if (setup.getDownloadStatus() == Setup.READY_FOR_INSTALL) {
                            Log.p("Terminal.Setup.READY_FOR_INSTALL");
                            try {
                                if (Configuration.isWindows()) {
                                    Log.p(setup.getName());
                                    if (Configuration.getCmd().isSupported()) {
                                        if (setup.getName().endsWith(".exe")) {
                                            Log.p("EXE");
                                            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
                                            String cmd = Storage.escapeWindowsCmd(Storage.getNativePath(fileSystemStorage.getAppHomePath() + setup.getName()));
                                            // Installers whose names start with "win-jre" get the
                                            // /verysilent switch.
                                            if (setup.getName().startsWith("win-jre")) {
                                                cmd += " /verysilent";
                                            }
                                            Log.p(cmd);
                                            try (OutputStream outputStream = fileSystemStorage.openOutputStream(Storage.getPath("setup.bat"))) {
                                                // setup.bat waits about 5 s, force-kills
                                                // SelnotoOne.exe, runs the installer and exits. On
                                                // Windows XP the pause uses ping -n 5 localhost
                                                // instead of timeout.
                                                if (Configuration.isWindowsXP()) {
                                                    outputStream.write("ping -n 5 localhost".getBytes());
                                                } else {
                                                    outputStream.write("timeout /T 5 /NOBREAK".getBytes());
                                                }
                                                outputStream.write("\n".getBytes());
                                                outputStream.write("taskkill /F /IM SelnotoOne.exe".getBytes());
                                                outputStream.write("\n".getBytes());
                                                outputStream.write(cmd.getBytes());
                                                outputStream.write("\n".getBytes());
                                                outputStream.write("exit".getBytes());
                                                outputStream.write("\n".getBytes());
                                                outputStream.flush();
                                            }
                                            try (OutputStream outputStream = fileSystemStorage.openOutputStream(Storage.getPath("startSetup.bat"))) {
                                                // Strips the drive prefix and switches to
                                                // backslashes before the cd. For example
                                                // "C:/Selnoto/" becomes "\Selnoto\" in quotes, so cd
                                                // works on the current drive.
                                                cmd = Storage.getNativePath(fileSystemStorage.getAppHomePath());
                                                int index = cmd.indexOf(":");
                                                if (index != -1) {
                                                    cmd = cmd.substring(index + 1);
                                                }
                                                cmd = StringUtils.replace(cmd, "/", "\\");
                                                cmd = "\"" + cmd + "\"";
                                                outputStream.write(("cd " + cmd).getBytes());
                                                outputStream.write("\n".getBytes());
                                                outputStream.write("start setup.bat".getBytes());
                                                outputStream.flush();
                                            }
                                            cmd = Storage.escapeWindowsCmd(Storage.getNativePath(fileSystemStorage.getAppHomePath() + "startSetup.bat"));
                                            cmds.add(cmd);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e(ex);
                                // A failure is reported per setup, and the loop goes on with the
                                // remaining setups.
                                Manager.fatalException(store, this, ex);
                            }
                        }
                    }
                }
                // The app services shut down before the installers launch, and the display exits
                // last.
                if (restartFinal && ! cmds.isEmpty()) {
                    Selnoto.getInstance().exitApplication(false, false, false);
                }
                for (String cmd : cmds) {
                    Configuration.getCmd().execute(cmd);
                }
                if (restartFinal && ! cmds.isEmpty()) {
                    Log.p("************ EXIT ************");
                    com.codename1.ui.Display.getInstance().exitApplication();
                }
            } catch (Throwable ex) {
                Log.e(ex);
            }
        }, "handlePendingSetups");
        thread.start();
    }

    /**
     * Advances each pending setup one step. At startup, stale requested or in-progress states are
     * resolved against the running version. A completed download is reported to the server and
     * becomes ready, or waits for the store to close. A waiting setup becomes ready once the store
     * is closed both locally and on the server. A ready setup either triggers the install or
     * counts as installed and is removed. A requested or failed setup past its install date starts
     * downloading. Returns true if anything changed.
     */
    public boolean checkTerminalPendingSetups(String url, Store store, boolean atStartup, ExecutorService executor) throws Exception {
        boolean changedTerminal = false;
        boolean handlePendingSetups = false;
        ArrayList<com.selnoto.Terminal.Setup> removableSetups = new ArrayList<>();
        synchronized (pendingSetups) {
            for (com.selnoto.Terminal.Setup setup : pendingSetups) {
                String currentVersion = com.codename1.ui.Display.getInstance().getProperty("AppVersion", "");
                if (atStartup) {
                    Log.p("***************************************");
                    Log.p("************ PENDING SETUP ************");
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                    Log.p("***************************************");
                    if (setup.getDownloadStatus() == DownloadFile.DOWNLOAD_REQUESTED) {
                        // A requested setup counts as already installed when its version equals
                        // the running AppVersion, or when its name contains "-<version>.". For
                        // example, running 1.4.2 with "app-1.4.2.exe" moves it to ready.
                        if (setup.getCurrentVersion() != null && (setup.getCurrentVersion().equals(currentVersion) || setup.getName().indexOf("-" + currentVersion + ".") != -1)) {
                            setup.setDownloadStatus(Setup.READY_FOR_INSTALL);
                        }
                        Log.p("*************************************");
                        Log.p("************ FINAL SETUP ************");
                        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                        Log.p("***************************************");
                        changedTerminal = true;
                    } else if (setup.getDownloadStatus() == DownloadFile.DOWNLOAD_IN_PROGRESS) {
                        // An interrupted download is requested again only if the version matches
                        // but the name does not carry it. Otherwise it is treated as ready.
                        if (setup.getCurrentVersion() != null && setup.getCurrentVersion().equals(currentVersion) && setup.getName().indexOf("-" + currentVersion + ".") == -1) {
                            setup.setDownloadStatus(DownloadFile.DOWNLOAD_REQUESTED);
                        } else {
                            setup.setDownloadStatus(Setup.READY_FOR_INSTALL);
                        }
                        Log.p("*************************************");
                        Log.p("************ FINAL SETUP ************");
                        Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(setup));
                        Log.p("***************************************");
                        changedTerminal = true;
                    }
                }

                if (setup.getDownloadStatus() == DownloadFile.DOWNLOAD_COMPLETED) {
                    // Check for installing now after download completes
                    Log.p("********************************************");
                    Log.p("************ DOWNLOAD COMPLETED ************");
                    Log.p(setup.getName());
                    Log.p("********************************************");
                    // An error reported by the server throws out of the method, so the remaining
                    // setups are not checked in this pass.
                    downloadCompleted(url, store, setup.getName());
                    if (setup.isCheckStoreClosed()) {
                        try {
                            // If the store is open locally or on the server, the install waits. An
                            // error during the check also leaves the setup waiting.
                            if (store.isOpen() || Manager.getStoreManager().isOpenOnServer()) {
                                setup.setDownloadStatus(Setup.CHECK_STORE_CLOSED_PENDING_INSTALL);
                            } else {
                                Log.p("Terminal.Setup.READY_FOR_INSTALL");
                                setup.setDownloadStatus(Setup.READY_FOR_INSTALL);
                                handlePendingSetups = true;
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            setup.setDownloadStatus(Setup.CHECK_STORE_CLOSED_PENDING_INSTALL);
                        }
                    } else {
                        Log.p("Terminal.Setup.READY_FOR_INSTALL");
                        setup.setDownloadStatus(Setup.READY_FOR_INSTALL);
                        handlePendingSetups = true;
                    }
                    changedTerminal = true;
                } else if (setup.getDownloadStatus() == Setup.CHECK_STORE_CLOSED_PENDING_INSTALL) {
                    // Check for installing when store closes
                    if (setup.isCheckStoreClosed()) {
                        try {
                            if (!store.isOpen() && !Manager.getStoreManager().isOpenOnServer()) {
                                setup.setDownloadStatus(Setup.READY_FOR_INSTALL);
                                handlePendingSetups = true;
                                changedTerminal = true;
                            }
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    } else {
                        setup.setDownloadStatus(Setup.READY_FOR_INSTALL);
                        handlePendingSetups = true;
                        changedTerminal = true;
                    }
                }

                // Also catches setups moved to ready earlier in this same pass. A setup whose
                // version matches the running one but whose name lacks it still needs installing.
                // Anything else is treated as installed: it is reported with the running version,
                // its file is deleted on the executor, and it is queued for removal. For example,
                // running 1.4.2 with "app-1.4.2.exe" is treated as installed.
                if (setup.getDownloadStatus() == Setup.READY_FOR_INSTALL) {
                    Log.p("Terminal.Setup.READY_FOR_INSTALL");
                    Log.p("setup.getCurrentVersion(): " + setup.getCurrentVersion());
                    Log.p("currentVersion: " + currentVersion);
                    Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(this));
                    if (setup.getCurrentVersion() != null && setup.getCurrentVersion().equals(currentVersion) && setup.getName().indexOf("-" + currentVersion + ".") == -1) {
                        handlePendingSetups = true;
                    } else {
                        Log.p("***********************************");
                        Log.p("************ INSTALLED ************");
                        Log.p(setup.getName());
                        Log.p("***********************************");
                        downloadCompleted(url, store, setup.getName(), currentVersion);
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                Storage.deleteObject(setup.getDestinationFilename());
                            }
                        });
                        removableSetups.add(setup);
                        changedTerminal = true;
                    }
                } else if (setup.getDownloadStatus() == DownloadFile.DOWNLOAD_REQUESTED || setup.getDownloadStatus() == DownloadFile.DOWNLOAD_FAILED) {
                    // The download starts only once the install date has passed, so getInstallDate
                    // must be non-null for these states.
                    if (new Date().getTime() > setup.getInstallDate().getTime()) {
                        Log.p("****************************************");
                        Log.p("************ START DOWNLOAD ************");
                        Log.p("***** checkTerminalPendingSetups *******");
                        Log.p(setup.getName());
                        Log.p("****************************************");
                        setup.setDownloadStatus(DownloadFile.DOWNLOAD_IN_PROGRESS);
                        DownloadFile downloadFile = new DownloadFile(store, this, setup.getSourceFilename(), setup.getDestinationFilename(), DownloadFile.TYPE_SETUP);
                        downloadFile.addPropertyChangeListener(setup);
                        executor.execute(downloadFile);
                        changedTerminal = true;
                    }
                }
            }
        }
        // Removed after the lock is released.
        if (! removableSetups.isEmpty()){
            for (Setup i : removableSetups){
                remove(i);
            }
        }

        if (changedTerminal) {
            if (Manager.getStoreManager() != null) {
                Manager.getStoreManager().saveStoreLater(this);
            }
        }

        if (handlePendingSetups){
            // The no-argument version fires READY_FOR_INSTALL only if every remaining setup is
            // ready.
            handlePendingSetups();
        }

        return changedTerminal;
    }

    public void downloadCompleted(String url, com.selnoto.Store store, String name) throws Exception {
        downloadCompleted(url, store, name, "");
    }

    /**
     * POSTs JSON with terminalId, name and version to url + "/store/{id}/downloadCompleted", using
     * the store id and the device udid for basic auth. An error status rethrows its exception, or
     * a new Exception with its message. A null name sends nothing.
     */
    public void downloadCompleted(String url, com.selnoto.Store store, String name, String version) throws Exception {
        if (name != null){
            Map payload = new HashMap();
            payload.put("terminalId", Long.toString(getId()));
            payload.put("name", name);
            payload.put("version", version);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest
                    .post(url + "/store/" + store.getId() + "/downloadCompleted")
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .body(mapper.writeValueAsString(payload))
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(),
                    connectTimeout, readTimeout);
            if (result.getStatus().isError()) {
                if (result.getStatus().getException() != null) {
                    throw result.getStatus().getException();
                } else {
                    throw new Exception(result.getStatus().getMessage());
                }
            }
        }
    }

    /**
     * Queues a download for each store logo, menu, recipe or combo item whose recorded size is -1,
     * passing each kind with its own numeric type code. On kiosk terminals, a queued OLO icon
     * replaces the regular icon for the same object. Items other than ComboItem are skipped. Then
     * processPendingDownloads starts the work, and the store is saved later only when that reports
     * a change.
     */
    public boolean checkTerminalPendingDownloads(String url, Store store, ExecutorService executor) throws MalformedURLException, IOException {
        boolean changedTerminal = false;
        if (store.getLogoPath() != null && store.getLogoSize() == -1) {
            add(store.getLogoPath(), store.getLogoFullPath(), 5, store.getLogoLastModifiedOnServer());
        }
        if (store.getReceiptLogoFullPath() != null && store.getReceiptLogoSize() == -1) {
            add(store.getReceiptLogoPath(), store.getReceiptLogoFullPath(), 6, store.getReceiptLogoLastModifiedOnServer());
        }
        Enumeration menusEnum = store.getMenus();
        while(menusEnum.hasMoreElements()) {
            Menu menu = (Menu)menusEnum.nextElement();
            boolean hasOloIcon = false;
            if (Manager.getTerminal().isKiosk() && menu.getOloIconFullPath() != null && menu.getOloIconSize() == -1) {
                hasOloIcon = true;
                add(Long.toString(menu.getId()), menu.getOloIconFullPath(), 8, menu.getOloIconLastModifiedOnServer());
            }
            if (! hasOloIcon && menu.getIconFullPath() != null && menu.getIconSize() == -1) {
                add(Long.toString(menu.getId()), menu.getIconFullPath(), 7, menu.getIconLastModifiedOnServer());
            }
        }
        Enumeration recipesEnum = store.getRecipes();
        while(recipesEnum.hasMoreElements()) {
            Recipe recipe = (Recipe)recipesEnum.nextElement();
            boolean hasOloIcon = false;
            if (recipe.getVideoFullPath() != null && recipe.getVideoSize() == -1) {
                add(Long.toString(recipe.getId()), recipe.getVideoFullPath(), 1, recipe.getVideoLastModifiedOnServer());
            }
            if (Manager.getTerminal().isKiosk() && recipe.getOloIconFullPath() != null && recipe.getOloIconSize() == -1) {
                hasOloIcon = true;
                add(Long.toString(recipe.getId()), recipe.getOloIconFullPath(), 9, recipe.getOloIconLastModifiedOnServer());
            }
            if (! hasOloIcon && recipe.getIconFullPath() != null && recipe.getIconSize() == -1) {
                add(Long.toString(recipe.getId()), recipe.getIconFullPath(), 2, recipe.getIconLastModifiedOnServer());
            }
        }
        Enumeration itemsEnum = store.getItems();
        while(itemsEnum.hasMoreElements()) {
            Item item = (Item)itemsEnum.nextElement();
            if (item instanceof ComboItem) {
                ComboItem combo = (ComboItem)item;
                boolean hasOloIcon = false;
                if (combo.getVideoFullPath() != null && combo.getVideoSize() == -1) {
                    add(Long.toString(combo.getId()), combo.getVideoFullPath(), 3, combo.getVideoLastModifiedOnServer());
                }
                if (Manager.getTerminal().isKiosk() && combo.getOloIconFullPath() != null && combo.getOloIconSize() == -1) {
                    hasOloIcon = true;
                    add(Long.toString(combo.getId()), combo.getOloIconFullPath(), 10, combo.getOloIconLastModifiedOnServer());
                }
                if (! hasOloIcon && combo.getIconFullPath() != null && combo.getIconSize() == -1) {
                    add(Long.toString(combo.getId()), combo.getIconFullPath(), 4, combo.getIconLastModifiedOnServer());
                }
            }
        }

        if (processPendingDownloads(store, executor)) {
            changedTerminal = true;
            Manager.getStoreManager().saveStoreLater(this);
        }
        return changedTerminal;
    }


}
