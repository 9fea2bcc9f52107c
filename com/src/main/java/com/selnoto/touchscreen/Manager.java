/*
 * Acts as the process-wide coordinator for a touchscreen terminal. Static fields hold the loaded
 * store, this terminal, the logged-in user, the local database, the background managers, the
 * payment handlers and the peripheral readers. Startup runs in a fixed order: the constructor
 * starts the websocket server and UI manager, getStore(long, Selnoto) loads cached store files and
 * registers this terminal, and init then runs startThreads, the master/slave election, device
 * setup and the first order fetch. Readers, the order manager and the election call back into this
 * object through its listener interfaces, and results reach the UI as UIEventMessages fired
 * through FormManager.WSSERVICE. paramsChanged re-reads configuration and re-creates only the
 * pieces whose settings changed, and the static order helpers take the order manager's order lock
 * around every use of the working order.
 */
package com.selnoto.touchscreen;

import com.codename1.db.Database;
import com.codename1.ext.codescan.CodeScanner;
import com.codename1.ext.codescan.ScanResult;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.io.Util;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.codename1.util.Base64;
import com.codename1.util.EasyThread;
import com.codename1.util.StringUtil;
import com.codename1.util.regex.StringReader;
import com.selnoto.Announcer;
import com.selnoto.Selection;
import com.selnoto.db.Mappable;
import com.selnoto.device.BarCodeReadListener;
import com.selnoto.device.CallData;
import com.selnoto.device.CallerIDDotCom;
import com.selnoto.device.CardData;
import com.selnoto.device.CardReadListener;
import com.selnoto.device.IDTechReader;
import com.selnoto.device.KeyboardWedgeBarCodeReader;
import com.selnoto.device.KeyboardWedgeReader;
import com.selnoto.device.MagTekReader;
import com.selnoto.device.MagneticCard;
import com.selnoto.device.MagneticReader;
import com.selnoto.device.MagneticReaderAdapter;
import com.selnoto.device.RFIDReadListener;
import com.selnoto.device.RFIDReader;
import com.selnoto.event.DisconnectEvent;
import com.selnoto.event.DiscoveryEvent;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventMessage;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.factor4.PaymentHandler;
import com.selnoto.host.javase.GiftHandlerAdapter;
import com.selnoto.net.DynamicMasterSlave;
import com.selnoto.net.DynamicMasterSlaveWS;
import com.selnoto.net.Security;
import com.selnoto.net.Utils;
import com.selnoto.net.WebSocketManager;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.WSServer;
import com.selnoto.one.device.BiometricReader;
import com.selnoto.one.device.CallerIDDotComUDP;
import com.selnoto.one.device.KeyEventDispatcher;
import com.selnoto.one.device.PrinterHandlerManager;
import com.selnoto.one.device.ScaleECRAdapter;
import com.selnoto.one.device.ScaleNCIAdapter;
import com.selnoto.one.push.OkSseMonitor;
import com.selnoto.one.push.handler.NotificationHandler;
import com.selnoto.one.push.id.Subject;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.PayByQrCode;
import com.selnoto.one.ui.Utilities;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.OrderMergedCurrent;
import com.selnoto.touchscreen.ui.RFID;
import com.selnoto.touchscreen.ui.Scan;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.touchscreen.wineemotion.ChipReadListener;
import com.selnoto.touchscreen.wineemotion.ChipReader;
import com.selnoto.touchscreen.wineemotion.WineEmotionManager;
import com.selnoto.util.CallerIDHandler;
import com.selnoto.util.CallerIDHandlerWS;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.EventObjectListener;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.littlemonkey.qrscanner.QRScanner;

/**
 * Almost all state is static and shared. The instance itself holds only the caller ID parameter
 * snapshot, the last reader configuration strings and the IP flag, so it mainly serves as the
 * callback target registered with the order manager, the election, the card, bar code, chip and
 * RFID readers, and the WebSocketManager slot.
 */
public class Manager implements EventObjectListener, OrderManager.OrderManagerChangeListener, WebSocketManager, CardReadListener,
        BarCodeReadListener, ChipReadListener, RFIDReadListener {
    /**
     * Codename One EasyThread runs queued tasks one at a time on its own thread.
     * FireChangeRunnable re-queues itself here while the order lock is held, so merge work for
     * successive order changes stays serialized.
     */
    private static final EasyThread fireChangeThread = EasyThread.start("Manager FireChangeRunnable");
    /**
     * Shared by status sends, the network discovery scan and chip reader start/stop. A long
     * discovery scan therefore delays queued terminal status messages until it finishes.
     */
    private static final EasyThread terminalStatusThread = EasyThread.start("Manager TerminalStatus");
    /**
     * Guards the compare-and-set of lastSuccessfulConnectToServer. The getter reads the field
     * without taking this lock.
     */
    private static final Object lock = new Object();
    /**
     * Stays null until the first request whose URL contains the server URL is recorded. Until then
     * isOnlineBasedOnLastSuccessfulConnectToServer returns false.
     */
    private static Long lastSuccessfulConnectToServer = null;
    /**
     * Cleared after the first successful fallback fetch of orders from the master terminal. Later
     * retries in getOrders then contact only the server.
     */
    private static boolean retrieveOrdersFromMaster = true;

    public static final String DATABASE_NAME = "selnoto.db";

    /**
     * Selects how read() turns a magnetic swipe into a UI message. Any value other than CREDIT,
     * CUSTOMER or USER takes the plain card-data branch.
     */
    public static final int CARD_READER_MODE_PLAIN = 0;
    public static final int CARD_READER_MODE_CREDIT = 1;
    public static final int CARD_READER_MODE_CUSTOMER = 2;
    public static final int CARD_READER_MODE_USER = 3;

    /**
     * read() does not branch on the bar code mode. The value is only stored and exposed through
     * getBarCodeReaderMode and setBarCodeReaderMode.
     */
    public static final int BAR_CODE_READER_MODE_PLAIN = 0;
    public static final int BAR_CODE_READER_MODE_CUSTOMER = 1;
    public static final int BAR_CODE_READER_MODE_ITEM = 2;

    /**
     * Set at the end of the first init body. Later init calls then skip straight to the setLoaded
     * handling.
     */
    private static boolean initialized = false;
    private static Store store = null;
    /**
     * Created with id -1 before any store exists. getStore(long, Selnoto) gives it the profile's
     * terminal id when the loaded store has no matching terminal record.
     */
    private static final Terminal terminal = new Terminal(-1l);
    private static User user = null;
    private static Database database = null;
    /**
     * Built around the static terminal, so election traffic uses this terminal's event
     * connections. init registers this Manager as its WebSocketManager and master-change listener.
     */
    private static final DynamicMasterSlaveWS dynamicMasterSlave = new DynamicMasterSlaveWS(terminal);
    /**
     * NativeLookup gives a platform bridge. Every use checks isSupported first, because the bridge
     * can be present without a native implementation behind it.
     */
    private static final WSServer wsServer = NativeLookup.create(WSServer.class);
    private static final KeyEventDispatcher keyEventDispatcher = NativeLookup.create(KeyEventDispatcher.class);
    private static final PrinterHandlerManager printerHandlerManager = NativeLookup.create(PrinterHandlerManager.class);
    /**
     * Created only on Windows and null elsewhere. Every biometric method therefore checks for null
     * before calling isSupported.
     */
    private static final BiometricReader biometricReader =
            Configuration.isWindows() ? NativeLookup.create(BiometricReader.class) : null;
    /**
     * Also used as the monitor object for startMonitor and shutdownMonitor, so connects and
     * disconnects of the push monitor never interleave.
     */
    private static final NotificationHandler notificationHandler = new NotificationHandler();
    /**
     * The secret the push monitor last connected with. startMonitor reconnects only when the
     * current SECRET_PUSH differs from it, and shutdownMonitor clears it so the next start
     * connects again.
     */
    private static String monitorSecretPush = null;
    private static UIManager uiManager = null;
    private static StoreManager storeManager = null;
    private static OrderManager orderManager = null;
    private static EmailManager emailManager = null;
    private static NoSaleManager noSaleManager = null;
    private static PrinterManager printerManager = null;
    private static KVDManager kvdManager = null;
    private static RemoteLockManager remoteLockEventManager = null;
    private static IntegrationManager integrationManager = null;
    private static PaymentHandlerAdapter creditPaymentHandler = null;
    private static FileReplicatorWS creditFileReplicator = null;
    private static PaymentHandlerAdapter giftPaymentHandler = null;
    private static FileReplicatorWS giftFileReplicator = null;
    private static PaymentHandlerAdapter roomChargePaymentHandler  = null;
    private static FileReplicatorWS roomChargeFileReplicator = null;
    private static PaymentHandlerAdapter onlineCreditPaymentHandler  = null;
    private static PaymentHandlerAdapter playCardPaymentHandler  = null;
    private static CallerIDHandler callerIDHandler  = null;
    private static CallerIDDotCom callerIDDotCom = new CallerIDDotCom();
    private static com.selnoto.one.device.CallerIDDotCom callerIDDotComDevice = null;
    private static CallerIDDotComUDP callerIDDotComDeviceUDP = null;
    /**
     * Lazily filled by getTerminalClient(Store, PaymentTerminal). Only successfully built clients
     * are stored, so an unknown type is looked up again on every call.
     */
    private static final HashMap<com.selnoto.PaymentTerminal,TerminalClient> terminalClients = new HashMap<>();
    /**
     * Given to this terminal as its name when getStore(long, Selnoto) fills in the terminal from
     * the local host address.
     */
    private static final String dummyTerminalName = "-TS-";
    /**
     * Holds the backup copy of the working order. mergeCurrentOrderIfNeeded compares incoming
     * copies against it and swaps in the merged manager, and the printer and display helpers read
     * it.
     */
    private static OrderBackupManager orderBackupManager = new OrderBackupManager();
    /**
     * Starts equal to the percentage literal that setFontSize looks for in the bundled CSS.
     * paramsChanged rewrites the CSS only when TS_BASE_FONT_SIZE differs from this value.
     */
    private static String baseFontSize = "62.5";
    /**
     * The last status actually sent. sendTerminalStatus synchronizes on it and sends only when a
     * new status is not equal to it.
     */
    private static TerminalStatus last = new TerminalStatus();
    private static boolean pendingSetupRestart = false;
    /**
     * Set by the first startPendingSetupTimer call that schedules a restart. This class never
     * clears it, so later calls do not schedule another timer.
     */
    private static boolean handlingPendingSetup = false;
    /**
     * newOrder loads doNotSendOnPay from DO_NOT_SEND_ON_PAY, and activateDoNoSendOnPay sets the
     * activated flag. When both are true, the next printer run compares against an empty backup
     * order instead of the real one and then clears both flags, so the effect lasts for a single
     * run.
     */
    private static boolean doNotSendOnPay = false;
    private static boolean doNotSendOnPayActivated = false;
    private static MagneticReaderAdapter cardReader = null;
    /**
     * Defaults to USER mode, so a swipe before any screen changes the mode is treated as an
     * employee card login.
     */
    private static int cardReaderMode = CARD_READER_MODE_USER;
    private static KeyboardWedgeBarCodeReader barCodeReader = null;
    private static int barCodeReaderMode = BAR_CODE_READER_MODE_PLAIN;
    /**
     * These counters hold the number of outstanding enable requests. setChipReaderEnabled and
     * setRFIDReaderEnabled start a reader when a count leaves zero and stop it when the count
     * returns to zero.
     */
    private static int chipReaderEnable = 0;
    private static int rfidReaderEnable = 0;
    private static RFIDReader rfidReader = null;
    private static ScaleECRAdapter scaleECR = null;
    private static ScaleNCIAdapter scaleNCI = null;
    private static ChipReader chipReader = null;

    /**
     * Snapshot of the store's CALLER_ID_* parameters. paramsChanged loads a fresh snapshot and
     * compares it with this one, using equals, to decide whether the caller ID handler must be
     * rebuilt.
     */
    public class CallerIDParams {
        protected String connectionType;
        protected String url;
        protected String terminalId;
        protected String debug;
        protected String port;

        /**
         * Missing connection type and port become "" and missing debug becomes "false", while url
         * and terminalId stay null. As a result, an absent parameter and an empty one compare
         * equal only for the three defaulted fields.
         */
        public void load() {
            connectionType = store.getParam("CALLER_ID_CONNECTION_TYPE") == null ? "" : store.getParam("CALLER_ID_CONNECTION_TYPE");
            url = store.getParam("CALLER_ID_URL");
            terminalId = store.getParam("CALLER_ID_TERMINAL_ID");
            debug = store.getParam("CALLER_ID_DEBUG") == null ? "false" : store.getParam("CALLER_ID_DEBUG");
            port = store.getParam("CALLER_ID_PORT") == null ? "" : store.getParam("CALLER_ID_PORT");
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            boolean equals = false;
            if (o instanceof CallerIDParams) {
                CallerIDParams callerIDParams = (CallerIDParams) o;
                // Two snapshots are equal only when all five fields match under
                // StringUtils.equals. Any other object type gives false.
                equals = StringUtils.equals(this.connectionType, callerIDParams.connectionType, false) &&
                        StringUtils.equals(this.url, callerIDParams.url, false) &&
                        StringUtils.equals(this.terminalId, callerIDParams.terminalId, false) &&
                        StringUtils.equals(this.debug, callerIDParams.debug, false) &&
                        StringUtils.equals(this.port, callerIDParams.port, false);
            }
            return equals;
        }

        @Override
        public int hashCode() {
            // Mixes the same five fields with the usual multiply-by-23 scheme. Objects.hashCode
            // turns a null field into 0, so the method never throws.
            int hash = 7;
            hash = 23 * hash + Objects.hashCode(this.connectionType);
            hash = 23 * hash + Objects.hashCode(this.url);
            hash = 23 * hash + Objects.hashCode(this.terminalId);
            hash = 23 * hash + Objects.hashCode(this.debug);
            hash = 23 * hash + Objects.hashCode(this.port);
            return hash;
        }

    }
    /**
     * Filled by initCallerIDHandler each time the handler is rebuilt. It therefore always reflects
     * the settings the current handler was built from.
     */
    private CallerIDParams callerIDParams = new CallerIDParams();

    
    /**
     * These fields hold the configuration values in effect when each reader was last set up.
     * paramsChanged compares fresh values against them, null-safely, to decide whether to
     * re-initialise.
     */
    private String cardReaderConnectionType = null;
    private String cardReaderType = null;
    private String rfidReaderConnectionType = null;
    private String rfidReaderUrl = null;
    private String barCodeReaderType = null;
    private static String scaleProtocolType = null;
    private static String scaleConnectionType = null;
    private static String scaleUrl = null;
    /**
     * Expected unit code from TS_SCALE_UNIT, defaulting to 4. getWeight reports a mismatch and
     * returns zero weight when the scale reports any other unit.
     */
    private static int scaleUnit = 4;

    /**
     * Refreshed every 10 seconds by the timer started in the constructor.
     */
    private boolean hasValidIP = false;

    static {
        // Runs once when the class loads, before any constructor. It connects the native key
        // dispatcher when one exists; otherwise, on Android only, it sets the display property
        // that lets hardware key events through to the app, which the keyboard wedge readers
        // depend on.
        if (keyEventDispatcher.isSupported()) {
            Log.p("************ KeyEventDispatcher.connect() ************");
            keyEventDispatcher.connect();
        } else if (Configuration.isAndroid()) {
            com.codename1.ui.Display.getInstance().setProperty("android.propogateKeyEvents", "true");
        }
    }

    public Manager() {
        // The websocket server is started before anything else, so peers and this terminal's own
        // endpoint have a server to reach. Clearing the network name just before requesting the
        // endpoint means the endpoint is requested with an empty name, and getStore later assigns
        // the real one.
        startWSServer();
        terminal.setNetworkName("");
        terminal.getEventClientEndPoint();
        
        // Init the UI as soon as possible
        Log.p("************ Manager: initUIManager ************");
        initUIManager();
        
        try {
            // Polls every 10 seconds, starting immediately. lastIPValid starts as true, so an
            // invalid address at startup counts as a change. restartWSServer blocks until the
            // terminal reports connected, so no further checks run on this timer thread while it
            // waits.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                boolean lastIPValid = true;
                
                @Override
                public void run() {
                    try {
                        boolean hasValidIP = Utils.hasValidIP();
                        Manager.this.hasValidIP = hasValidIP;
                        // Both transitions, valid to invalid and invalid to valid, restart the
                        // server and refresh the footer. While the validity stays the same, no
                        // action is taken.
                        if(!lastIPValid && hasValidIP) {
                            Manager.restartWSServer();
                            FormManager.updateFooter();
                        } else if(lastIPValid && !hasValidIP) {
                            Manager.restartWSServer();
                            FormManager.updateFooter();
                        }
                        lastIPValid = hasValidIP;
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }, 0, 10000);
        } catch(Exception e) {
            Log.e(e);
        }
    }

    public static void setLastSuccessfulConnectToServer(RequestBuilder requestBuilder) {
        if(requestBuilder.getRequestUrl().contains(RestClient.getServerUrl(getStore()))) {
            synchronized (lock) {
                long currentTime = System.currentTimeMillis();
                setLastSuccessfulConnectToServer(currentTime);
            }
        }
    }

    /**
     * Keeps only the latest time. With 1000 already stored, a call with 900 is ignored and a call
     * with 1200 replaces it, so out-of-order completions cannot move the value backwards.
     */
    public static void setLastSuccessfulConnectToServer(long time) {
        synchronized (lock) {
            if (lastSuccessfulConnectToServer == null || time > lastSuccessfulConnectToServer) {
                lastSuccessfulConnectToServer = time;
            }
        }
    }

    public static Long getLastSuccessfulConnectToServer() {
        return lastSuccessfulConnectToServer;
    }

    /**
     * Online means the last server contact is younger than 1.5 store manager sleep intervals. With
     * the default 30000 ms interval, the limit is 45000 ms. This requires the store manager to
     * exist.
     */
    public static boolean isOnlineBasedOnLastSuccessfulConnectToServer() {
        Long lastConnect = getLastSuccessfulConnectToServer();
        return lastConnect != null && DateUtils.getElapsed(lastConnect) < getStoreManager().getSleepInterval() * 1.5;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public boolean isHasValidIP() {
        return hasValidIP;
    }

    public static Store getStore() {
        return store;
    }

    public static Terminal getTerminal() {
        return terminal;
    }

    public static Terminal getTerminalByUrl(String url) {
        String networkName = null;
        int pos = url.indexOf("://");
        if (pos != -1) {
            networkName = url.substring(pos + 3);
        }
        pos = networkName == null ? -1 : networkName.indexOf(":");
        if (pos != -1) {
            networkName = networkName.substring(0, pos);
        }
        return networkName == null ? null : getStore().getTerminal(networkName);
    }

    /**
     * Looks up the election's current master in the store by its host address. Returns null when
     * there is no master or when that address matches no terminal.
     */
    public static Terminal getMasterTerminal() {
        Terminal masterTerminal = null;
        InetAddress inetAddress = getDynamicMasterSlave().getMaster();
        if (inetAddress != null) {
            masterTerminal = store.getTerminal(inetAddress.getHostAddress());
        }
        return masterTerminal;
    }

    /**
     * Resetting and then requesting the endpoint again makes a fresh connection to the master,
     * instead of reusing one that may be stale.
     */
    public static void resetMasterTerminalEventClientEndPoint() {
        Terminal masterTerminal = getMasterTerminal();
        if (masterTerminal != null) {
            Log.p("************ resetMasterTerminalEventClientEndPoint: " + masterTerminal.getName());
            masterTerminal.resetEventClientEndPoint();
            masterTerminal.getEventClientEndPoint();
        }
    }

    public static void sendMessage(EventMessage eventMessage) throws Exception {
        terminal.sendMessage(eventMessage);
    }

    public static ResponseEventMessage sendMessageAndWait(RequestEventMessage requestEventMessage) throws Exception {
        return terminal.sendMessageAndWait(requestEventMessage);
    }

    public static void sendTerminalStatus() {
        sendTerminalStatus(new Date());
    }

    /**
     * The work runs on terminalStatusThread, so callers never block. The status is stamped with
     * the given date before it is compared with last, and only a status that differs is sent and
     * then remembered.
     */
    public static void sendTerminalStatus(Date date) {
        terminalStatusThread.run(() -> {
            try {
                TerminalStatus status = new TerminalStatus(Selnoto.getInstance());
                status.setDate(date);

                synchronized (last) {
                    if (!last.equals(status)) {
                        UIEventMessage uiEventMessage = new UIEventMessage();
                        uiEventMessage.setHostAddress(getTerminal().getNetworkName());
                        uiEventMessage.setDate(date);
                        uiEventMessage.setMappable(status);
                        FormManager.WSSERVICE.fireEvent(uiEventMessage);
                        last = status;
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        });
    }

    /**
     * Does nothing before a store has been loaded.
     */
    public static void resetAllEventClientEndPoints() {
        if (Manager.getStore() != null) {
            for (Enumeration e = Manager.getStore().getTerminals(); e.hasMoreElements(); ) {
                Terminal t = (Terminal) e.nextElement();
                t.resetEventClientEndPoint();
            }
        }
    }

    public static User getUser() {
        return user;
    }

    public static void setUser(User user) {
        Manager.user = user;
    }

    /**
     * Stamps the message with this terminal's id, its network name and the current time before
     * sending. Receivers rely on these fields to know which terminal sent it.
     */
    public static void populateAndSendMessage(EventMessage eventMessage) throws Exception {
        eventMessage.setSourceId(getTerminal().getId());
        eventMessage.setHostAddress(getTerminal().getNetworkName());
        eventMessage.setDate(new Date());
        sendMessage(eventMessage);
    }

    /**
     * A timeout of 0 means the request should use the configured socket read timeout. A null
     * response means no reply arrived in time; it is logged and returned as null, so every caller
     * must handle null.
     */
    public static ResponseEventMessage populateAndSendMessageAndWait(RequestEventMessage requestEventMessage) throws Exception {
        requestEventMessage.setSourceId(getTerminal().getId());
        requestEventMessage.setHostAddress(getTerminal().getNetworkName());
        requestEventMessage.setDate(new Date());
        if (requestEventMessage.getTimeout() == 0) {
            requestEventMessage.setTimeout(Configuration.getSocketReadTimeout());
        }

        ResponseEventMessage responseEventMessage = sendMessageAndWait(requestEventMessage);
        if (responseEventMessage == null) {
            Log.p("************ populateAndSendMessageAndWait timeout: " + requestEventMessage.getUrl());
        }
        return responseEventMessage;
    }

    /**
     * For a request with a URL, returns the first store terminal whose network name appears
     * anywhere in that URL; otherwise returns this terminal. Matching is by substring, so a URL
     * containing pos10 also matches a terminal named pos1 if that terminal comes first in the
     * enumeration.
     */
    public static Terminal getTerminal(EventMessage eventMessage) {
        Terminal result = Manager.getTerminal();
        if (eventMessage instanceof RequestEventMessage) {
            RequestEventMessage requestEventMessage = (RequestEventMessage) eventMessage;
            if (requestEventMessage.getUrl() != null && !requestEventMessage.getUrl().isEmpty()) {
                for (Enumeration e = Manager.getStore().getTerminals(); e.hasMoreElements(); ) {
                    Terminal t = (Terminal) e.nextElement();
                    if (t.getNetworkName() != null && !t.getNetworkName().isEmpty() && requestEventMessage.getUrl().indexOf(t.getNetworkName()) > -1) {
                        result = t;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null for a null event or a null host address, instead of throwing.
     */
    public static Terminal getTerminal(DisconnectEvent disconnectEvent) {
        Terminal result = null;
        if (disconnectEvent != null && disconnectEvent.getHostAddress() != null) {
            result = getTerminal(disconnectEvent.getHostAddress());
        }
        return result;
    }

    /**
     * Compares network names exactly. The argument must not be null, because equals is called on
     * it.
     */
    public static Terminal getTerminal(String networkName) {
        Terminal result = null;
        for (Enumeration e = getStore().getTerminals(); e.hasMoreElements(); ) {
            Terminal t = (Terminal) e.nextElement();
            if (t.getNetworkName() != null && !t.getNetworkName().isEmpty() && networkName.equals(t.getNetworkName())) {
                result = t;
                break;
            }
        }
        return result;
    }

    /**
     * Synchronized, and the body inside !initialized runs only once. Its order matters: managers
     * are created in startThreads before the election and the sleep intervals use them, and
     * devices are set up before the first order fetch. The setLoaded part runs on every call.
     */
    public synchronized void init(boolean setLoaded) {
        if (!initialized) {
            Log.p("************ Manager.init(" + setLoaded + ") ************");

            // Read the stored announcer status of kitchen displays and printers
            for (com.selnoto.KitchenDisplay kitchenDisplay : getStore().getKitchenDisplays()) {
                try {
                    ((KitchenDisplay) kitchenDisplay).readAnnouncerStatus(getDatabase());
                } catch (IOException e) {
                    Log.e(e);
                    resetDatabase();
                }
            }

            for (com.selnoto.Printer printer : getStore().getPrinters()) {
                try {
                    ((Printer) printer).readAnnouncerStatus(getDatabase());
                } catch (IOException e) {
                    Log.e(e);
                    resetDatabase();
                }
            }

            // Must happen before initDynamicMasterSlave starts the election, so that the election
            // has this object as its WebSocketManager from the start.
            dynamicMasterSlave.setWebSocketManager(this);
            OkSseMonitor.getInstance().addListener(notificationHandler);
            Log.p("************ Manager.getTerminal().getInfo() ************");

            getTerminal().getInfo();
            Log.p("************ startThreads ************");

            startThreads();
            Log.p("************ initDynamicMasterSlave ************");

            // In demo mode the election is not started, but the listener and flags are still set.
            initDynamicMasterSlave(!Selnoto.isDemoMode());
            // Depends on startThreads having created the store, order, email and no-sale managers.
            // Any of them being null would throw here.
            refreshSleepIntervals();
            // All device set-ups share one try block, so an exception in one skips every device
            // after it in this list.
            try {
                initCallerIDHandler();
                initCardReader();
                initBarCodeReader();
                initBiometricReader();
                initScale();
                initDisplay();
                initRFIDReader();
            } catch(Exception e) {
                Log.e(e);
            }
            
            // In non-demo mode, existing orders are fetched, the order manager gets the store's
            // batch id, and a store event is fired so listeners see the loaded store.
            if (!Selnoto.isDemoMode()) {
                getOrders(getOrderManager());
                getOrderManager().batchIdChange(getStore().getBatchId());
                Log.p("loadStore: StoreManager.fireEvent(store)");
                StoreManager.fireEvent(getStore());
            }

            fireActivity(new ActivityEvent(ActivityEvent.STARTUP_SELNOTO, this));
            try {
                // A failure to write the terminal record is only logged, and the manager is still
                // marked initialized.
                getStoreManager().writeTerminal(true);
            } catch (Exception e) {
                Log.e(e);
            }
            initialized = true;
        }
        // Marks the store as loaded and publishes a status. getStore(long, Selnoto) passes true
        // only when cached store files were loaded.
        if (setLoaded) {
            getStore().setLoaded(true);
            sendTerminalStatus();
        }
    }

    /**
     * Applies the configured sleep intervals, in milliseconds, to the four polling managers.
     * Defaults are 30000 ms for the store manager and 5000 ms for the others.
     */
    private void refreshSleepIntervals() {
        getStoreManager().setSleepInterval(Configuration.getIntegerParam("TS_STORE_MANAGER_SLEEP_INTERVAL", 30000));
        getOrderManager().setSleepInterval(Configuration.getIntegerParam("TS_ORDER_MANAGER_SLEEP_INTERVAL", 5000));
        getEmailManager().setSleepInterval(Configuration.getIntegerParam("TS_EMAIL_MANAGER_SLEEP_INTERVAL", 5000));
        getNoSaleManager().setSleepInterval(Configuration.getIntegerParam("TS_NO_SALE_MANAGER_SLEEP_INTERVAL", 5000));
    }

    /**
     * Tries the three order fetches against the server once, on the calling thread. If any fails,
     * a background thread repeats all three every 5 seconds until a whole pass succeeds. The
     * passed OrderManager is not used; getOrderManager() is called instead.
     */
    public void getOrders(OrderManager orderManager) {
        try {
            getOrderManager().getOrdersByOffset(RestClient.getServerUrl(getStore()), false);
            getOrderManager().getNewOrdersByRemoteId(RestClient.getServerUrl(getStore()), false);
            getOrderManager().getOrdersByRemoteId(RestClient.getServerUrl(getStore()), false);
        } catch (Exception e) {
            Log.e(e);
            Thread thread = new Thread(()->{
                boolean done = false;
                while (!done) {
                    try {
                        getOrderManager().getOrdersByOffset(RestClient.getServerUrl(getStore()), false);
                        getOrderManager().getNewOrdersByRemoteId(RestClient.getServerUrl(getStore()), false);
                        getOrderManager().getOrdersByRemoteId(RestClient.getServerUrl(getStore()), false);
                        done = true;
                    } catch (Exception ex) {
                        Log.e(ex);

                        // fall back to the master until orders were retrieved from it once
                        if(retrieveOrdersFromMaster && !getDynamicMasterSlave().isMaster()) {
                            // The master's orders are fetched directly, but the loop still
                            // continues until the server pass succeeds.
                            InetAddress master = getDynamicMasterSlave().getMaster();
                            if(master != null) {
                                try {
                                    OrderClient orderClient = new OrderClient();
                                    String hostAddress = master.getHostAddress();

                                    // An empty or null master address falls back to the store's
                                    // own URL. The offset is the number of orders already held,
                                    // with pages of 250; for example, with 40 orders held the
                                    // fetch starts at offset 40.
                                    String url = hostAddress == null || hostAddress.equals("") ? RestClient.getUrl(store) : RestClient.getUrl(hostAddress);
                                    orderClient.getOrdersByOffset(url, store, getOrderManager().size(), 250, false);
                                    orderClient.getNewOrdersByRemoteId(url, store, CustomerOrderRest.ORDERS_BY_REMOTE_ID_REGULAR_ORDERS, false);
                                    orderClient.getOrdersByRemoteId(url, store, CustomerOrderRest.ORDERS_BY_REMOTE_ID_REGULAR_ORDERS, false);
                                    // Cleared only after all three master fetches succeed, so a
                                    // failed master attempt is tried again on the next retry.
                                    retrieveOrdersFromMaster = false;
                                } catch(Exception masterException) {
                                    Log.e(masterException);
                                }
                            }
                        }

                        try {
                            // A 5 second pause between attempts. An interrupt only cuts the pause
                            // short; it does not end the loop.
                            Thread.sleep(5000);
                        } catch (InterruptedException e2) {
                        }
                    }
                }
            }, "selnoto getOrders");
            thread.start();
        }
    }

    /**
     * Creation order matters. The store manager runs first, and the method then waits for the
     * store file. The order manager must exist before the printer and KVD managers, which register
     * on it as change listeners. The email manager must exist before the payment handlers, which
     * receive it. Threads are started last.
     */
    private synchronized void startThreads() {
        Selnoto.getResourceBundle();
        Log.p("************ initStoreManager ************");
        initStoreManager(getStore());

        try {
            // Polls every 500 ms with no upper limit, so startup stalls here until the store file
            // exists. Exceptions end the wait silently.
            while(!Selnoto.storeFileExists())
                Util.sleep(500);
        } catch(Exception e) {
        }
        
        Log.p("************ initRemoteLockEventManager ************");
        initRemoteLockEventManager();

        getTerminal().addPropertyChangeListener(Selnoto.getInstance());

        Log.p("************ createOrderManager ************");
        createOrderManager(getStore());
        initEmailManager(getStore());
        initNoSaleManager(getStore());
        initPrinterManager(getStore(), getTerminal());
        initKVDManager(store, terminal);
        initIntegrationManager(store, terminal);

        Log.p("************ initPaymentHandlers ************");
        // Payment handlers are built after initEmailManager because each handler receives
        // getEmailManager().
        initPaymentHandlers(getStore());

        Log.p("************ initOrderManager ************");
        initOrderManager();

        Log.p("************ startOrderManager ************");
        startOrderManager();
        startPrinterHandlerManager();
        startIntegrationManager();
        startMonitor();
    }

    /**
     * The EXIT activity is fired first, while the integration manager still exists to receive it.
     * Peer connections and the event socket are closed before the server and the managers shut
     * down.
     */
    public void stopThreads() {
        fireActivity(new ActivityEvent(ActivityEvent.EXIT_SELNOTO, this));
        closeConnections();
        Display.resetEventSocket();
        shutdownWSServer();
        shutdownDynamicMasterSlave();
        shutdownIntegrationManager();
        shutdownRemoteLockEventManager();
        shutdownNoSaleManager();
        shutdownPrinterManager();
        shutdownEmailManager();
        shutdownOrderManager();
        shutdownStoreManager();
        shutdownPrinterHandlerManager();
        shutdownBiometricReader();
        shutdownRFIDReader();
    }

    /**
     * Opens the database only if it is not already open and the platform is not JavaScript. The
     * schema is created only when the database file did not exist before the open. Errors are
     * logged and leave database null.
     */
    private synchronized void initDatabase() {
        Log.p("************ initDatabase ************");
        if (database == null && !Configuration.isJavascript()) {
            try {
                boolean init = false;
                if (!com.codename1.ui.Display.getInstance().exists(DATABASE_NAME)) {
                    init = true;
                }
                Log.p("************ openOrCreate ************");
                database = com.codename1.ui.Display.getInstance().openOrCreate(DATABASE_NAME);
                if (init) {
                    Log.p("************ init ************");
                    // One row per announcer status entry. The nine-column primary key means a row
                    // is replaced only when all of those columns match.
                    database.execute("CREATE TABLE `announcer_status` ( `store_id` int(11) NOT NULL default '0', `batch_id` int(11) NOT NULL default '0', `announcer_id` int(11) NOT NULL default '0', `type` varchar(255) default NULL, `selection_remote_id` varchar(32) default '', `status` tinyint default NULL, `level` smallint(6) NOT NULL default '0', `quantity` smallint(6) NOT NULL default '1', `voided` smallint(6) NOT NULL default '1', `local_created` bigint default NULL,   `orig_local_created` bigint default NULL,   `date_created` bigint default NULL, PRIMARY KEY (`store_id`,`batch_id`,`announcer_id`,`type`,`selection_remote_id`,`status`,`level`,`local_created`,`orig_local_created`));");
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
        Log.p("************ initDatabase DONE ************");
    }

    public static Database getDatabase() {
        return database;
    }

    /**
     * Does nothing when no database is open. Otherwise it closes and deletes the file, and because
     * the file is then missing, initDatabase recreates it with an empty schema.
     */
    public void resetDatabase() {
        Log.p("************ resetDatabase ************");
        try {
            if (database != null) {
                database.close();
                database = null;
                com.codename1.ui.Display.getInstance().delete(DATABASE_NAME);
                initDatabase();
            }
        } catch (Exception e) {
            Log.e(e);
        }
        Log.p("************ resetDatabase DONE ************");
    }

    public WSServer getWSServer() {
        return wsServer;
    }

    /**
     * Unless IGNORE_FATAL_EXCEPTION parses as true, dumps the order manager status to the log and
     * flags the terminal so its log is retrieved.
     */
    public static void fatalException(Store store, Terminal terminal, Exception exception) {
        boolean verifiedCode = false;
        boolean ignoreFatalException = Boolean.parseBoolean(store.getParam("IGNORE_FATAL_EXCEPTION"));
        if (!ignoreFatalException) {
            com.selnoto.one.Log.dumpOrderManagerStatus();
            terminal.setRetrieveLog(true);
        }
    }

    /**
     * Only master-change events are handled. The status is resent so the UI shows whether this
     * terminal is now master.
     */
    @Override
    public void fireEvent(EventObject event) {
        if (event instanceof DynamicMasterSlave.MasterChangeEvent) {
            Log.p("DynamicMasterSlave.MasterChangeEvent - master: " + dynamicMasterSlave.isMaster());
            sendTerminalStatus();
        }
    }

    public static DynamicMasterSlave getDynamicMasterSlave() {
        return dynamicMasterSlave;
    }

    /**
     * The listener is always registered. When starting, debug is turned on and the slave-only flag
     * is set before start(); both are then set again from TS_DYN_MS_DBG and the terminal type.
     * Handheld, KVD and kiosk terminals never become master.
     */
    public void initDynamicMasterSlave(boolean start) {
        dynamicMasterSlave.addMasterChangeListener(this);
        if (start) {
            dynamicMasterSlave.setDebug(true);
            dynamicMasterSlave.setSlaveOnly(getTerminal().isHandheld() || getTerminal().isKVD(store) || getTerminal().isKiosk());
            dynamicMasterSlave.start();
        }
        dynamicMasterSlave.setDebug(Configuration.getBooleanParam("TS_DYN_MS_DBG"));
        dynamicMasterSlave.setSlaveOnly(getTerminal().isHandheld() || getTerminal().isKVD(store) || getTerminal().isKiosk());
    }

    public void shutdownDynamicMasterSlave() {
        dynamicMasterSlave.shutdown();
    }

    public static UIManager getUIManager() {
        return uiManager;
    }

    public static StoreManager getStoreManager() {
        return storeManager;
    }

    public static OrderManager getOrderManager() {
        return orderManager;
    }

    public static OrderBackupManager getOrderBackupManager() {
        return orderBackupManager;
    }

    public static PrinterManager getPrinterManager() {
        return printerManager;
    }

    public static KVDManager getKVDManager() {
        return kvdManager;
    }

    public static RemoteLockManager getRemoteLockEventManager() {
        return remoteLockEventManager;
    }

    public static EmailManager getEmailManager() {
        return emailManager;
    }

    public static NoSaleManager getNoSaleManager() {
        return noSaleManager;
    }

    public static IntegrationManager getIntegrationManager() {
        return integrationManager;
    }

    /**
     * Idempotent, so the constructor and getStore can both call it without creating a second UI
     * manager.
     */
    protected void initUIManager() {
        if (uiManager == null) {
            uiManager = new UIManager();
        }
    }

    protected void initUIManager(Store store) {
        initUIManager();
        uiManager.setStore(store);
    }

    /**
     * Shuts down any previous store manager, registers the new one for event messages, and runs
     * one process pass synchronously before starting its thread. A failing first pass is only
     * logged, and the thread still starts.
     */
    protected void initStoreManager(Store store) {
        if (storeManager != null) {
            storeManager.shutdown();
        }
        Log.p("************ initStoreManager ************");
        storeManager = new StoreManager(store);
        storeManager.setSleepInterval(Configuration.getIntegerParam("TS_STORE_MANAGER_SLEEP_INTERVAL", 30000));
        Manager.getTerminal().addEventMessageListener(storeManager);
        
        try {
            Log.p("************ process ************");
            storeManager.process();
        } catch (Exception e) {
            Log.e(e);
        }
        
        Log.p("************ start StoreManager ************");
        storeManager.start("StoreManager");
    }

    protected void shutdownStoreManager() {
        if (storeManager != null) {
            Log.p("******** stop storeManager **********");
            storeManager.shutdown();
            storeManager = null;
        }
    }

    /**
     * Replaces any previous order manager but does not start it; startThreads calls
     * initOrderManager and startOrderManager later. setStoreManager needs initStoreManager to have
     * run first.
     */
    protected void createOrderManager(Store store) {
        if (orderManager != null) {
            orderManager.shutdown();
        }
        orderManager = new OrderManager(store);
        orderManager.setSleepInterval(Configuration.getIntegerParam("TS_ORDER_MANAGER_SLEEP_INTERVAL", 5000));
        orderManager.setDebug(Boolean.parseBoolean(Configuration.getParam("TS_OM_DBG")));
        orderManager.addChangeListener(this);
        orderManager.setStoreManager(storeManager);
        Manager.getTerminal().addEventMessageListener(orderManager);
    }

    protected void initOrderManager() {
        orderManager.initOrderManager();
    }

    protected void startOrderManager() {
        orderManager.start("OrderManager");
    }

    /**
     * Created and configured here; its thread starts only later, in startIntegrationManager.
     */
    protected void initIntegrationManager(Store store, Terminal terminal) {
        if (integrationManager != null) {
            integrationManager.shutdown();
        }
        integrationManager = new IntegrationManager(store, terminal);
        integrationManager.initIntegrationManager();
        integrationManager.setBatchId(store.getBatchId());
    }

    protected void shutdownIntegrationManager() {
        if (integrationManager != null) {
            Log.p("******** stop integrationManager **********");
            integrationManager.shutdown();
            integrationManager = null;
        }
    }

    protected void startIntegrationManager() {
        integrationManager.start("IntegrationManager");
    }

    /**
     * Only on platforms with push support. The monitor reconnects only when SECRET_PUSH changed,
     * and a null or empty secret disconnects it. The topic is derived from the store id cast to
     * int. Called from startThreads and again from paramsChanged.
     */
    protected void startMonitor() {
        if (OkSseMonitor.getInstance().isSupported()) {
            synchronized (notificationHandler) {
                String secretPush = getTerminal().getParam("SECRET_PUSH");
                if (monitorSecretPush == null || !monitorSecretPush.equals(secretPush)) {
                    if (secretPush != null && !secretPush.isEmpty()) {
                        Log.p("******** start push monitor **********");
                        OkSseMonitor.getInstance().connect("https://push.example", Subject.Topic((int) store.getId()), secretPush);
                        monitorSecretPush = secretPush;
                    } else {
                        shutdownMonitor();
                    }
                }
            }
        }
    }

    protected void shutdownMonitor() {
        if (OkSseMonitor.getInstance().isSupported()) {
            synchronized (notificationHandler) {
                Log.p("******** stop push monitor **********");
                OkSseMonitor.getInstance().disconnect();
                monitorSecretPush = null;
            }
        }
    }

    protected void shutdownOrderManager() {
        if (orderManager != null) {
            Log.p("******** stop orderManager **********");
            orderManager.shutdown();
            orderManager = null;
        }
    }

    /**
     * Created and started at once, unlike the order manager, because it has no later set-up step.
     */
    protected void initEmailManager(Store store) {
        if (emailManager != null) {
            emailManager.shutdown();
        }
        emailManager = new EmailManager(store);
        emailManager.setSleepInterval(Configuration.getIntegerParam("TS_EMAIL_MANAGER_SLEEP_INTERVAL", 5000));
        emailManager.start("EmailManager");
    }

    protected void shutdownEmailManager() {
        if (emailManager != null) {
            Log.p("******** stop emailManager **********");
            emailManager.shutdown();
            emailManager = null;
        }
    }

    protected void initNoSaleManager(Store store) {
        if (noSaleManager != null) {
            noSaleManager.shutdown();
        }
        noSaleManager = new NoSaleManager(store);
        noSaleManager.setSleepInterval(Configuration.getIntegerParam("TS_NO_SALE_MANAGER_SLEEP_INTERVAL", 5000));
        noSaleManager.start("NoSaleManager");
    }

    protected void shutdownNoSaleManager() {
        if (noSaleManager != null) {
            Log.p("******** stop noSaleManager **********");
            noSaleManager.shutdown();
            noSaleManager = null;
        }
    }

    /**
     * Registers on the order manager's change events, so it must run after createOrderManager.
     */
    protected void initPrinterManager(Store store, Terminal terminal) {
        if (printerManager != null) {
            printerManager.shutdown();
        }
        printerManager = new PrinterManager(store, terminal);
        printerManager.setSleepInterval(Configuration.getIntegerParam("TS_PRINTER_MANAGER_SLEEP_INTERVAL", 5000));
        orderManager.addChangeListener(printerManager);
        printerManager.start("PrinterManager");
    }

    protected void shutdownPrinterManager() {
        if (printerManager != null) {
            Log.p("******** stop printerManager **********");
            printerManager.shutdown();
            printerManager = null;
        }
    }
    
    protected void shutdownPrinterHandlerManager() {
        if (printerHandlerManager.isSupported()) {
            printerHandlerManager.shutdown();
        }
    }

    /**
     * Uses port 9100 when PRINTER_HANDLER_PORT is unset. A non-numeric value makes
     * Integer.parseInt throw out of startThreads.
     */
    protected void startPrinterHandlerManager() {
        if (printerHandlerManager.isSupported()) {
            printerHandlerManager.start(store.getParam("PRINTER_HANDLER_PORT") == null ? 9100 : Integer.parseInt(store.getParam("PRINTER_HANDLER_PORT")));
        }
    }

    /**
     * Runs only while no KVD manager exists. It matches kitchen displays whose URL is a number
     * equal to this terminal's id; for example, URL "12" matches terminal 12. Each match creates
     * and starts a manager, and the field keeps the last one.
     */
    protected void initKVDManager(Store store, Terminal terminal) {
        if (kvdManager == null) {
            for (com.selnoto.KitchenDisplay kitchenDisplay : store.getKitchenDisplays()) {
                if (StringUtils.isNumeric(kitchenDisplay.getURL()) && getTerminal().getId() == Long.parseLong(kitchenDisplay.getURL())) {
                    kvdManager = new KVDManager(store, terminal, (KitchenDisplay) kitchenDisplay);
                    kvdManager.setSleepInterval(5000);
                    kvdManager.setBatchId(store.getBatchId());
                    orderManager.addChangeListener(kvdManager);
                    kvdManager.addChangeListener(uiManager);
                    kvdManager.start("KVDManager");
                }
            }
        }
    }

    /**
     * Any previous lock manager is shut down and released before being replaced. The new one is
     * created but not started here.
     */
    protected void initRemoteLockEventManager() {
        if (remoteLockEventManager != null) {
            remoteLockEventManager.shutdown();
            remoteLockEventManager.release();
        }
        remoteLockEventManager = new RemoteLockManagerWS(getTerminal());
    }

    protected void shutdownRemoteLockEventManager() {
        if (remoteLockEventManager != null) {
            Log.p("******** stop remoteLockEventManager **********");
            remoteLockEventManager.shutdown();
            remoteLockEventManager.release();
            remoteLockEventManager = null;
        }
    }

    /**
     * Sets up credit, gift and room-charge handlers one after another; each section is
     * independent. A handler is master when this terminal's id equals that section's configured
     * terminal id.
     */
    public void initPaymentHandlers(Store store) {
        Selnoto.getResourceBundle();
        // Credit is skipped on Android, on iOS, or when no credit terminal is set, and an existing
        // handler's replicator is shut down. For unlisted class names the field keeps its earlier
        // value, and when that value is null the name is logged as unsupported.
        if (store.getParam("PAYMENT_CREDIT_TERMINAL_ID") == null || Configuration.isAndroid() || Configuration.isIOS()) {
            if (creditPaymentHandler != null) {
                creditPaymentHandler.shutdownReplicator();
            }
        } else {
            String classname = store.getParam("PAYMENT_CREDIT_CLASSNAME");
            if (classname != null && classname.length() > 0) {
                try {
                    // A non-numeric terminal id makes parseLong throw. The catch below logs it,
                    // and the handler is left unconfigured.
                    boolean master = getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_CREDIT_TERMINAL_ID"));

                    Hashtable initParams = new Hashtable(2);
                    String archiveParam = store.getParam("PAYMENT_CREDIT_ARCHIVE") == null ? "./archive" : store.getParam("PAYMENT_CREDIT_ARCHIVE");
                    String debugParam = store.getParam("PAYMENT_CREDIT_DEBUG") == null ? "false" : store.getParam("PAYMENT_CREDIT_DEBUG");
                    creditFileReplicator = new FileReplicatorWS(terminal);

                    Log.p("************ PAYMENT HANDLER ************");
                    Log.p("Initializing " + classname + "...");
                    // Each listed class name maps to the same desktop adapter. Matching is on the
                    // exact string.
                    switch (classname) {
                        case "com.selnoto.host.fdms.PaymentHandler":
                        case "com.selnoto.host.fdms.north.PaymentHandler":
                        case "com.selnoto.host.gps.east.PaymentHandler":
                        case "com.selnoto.host.lynk.PaymentHandler":
                        case "com.selnoto.host.mercury.PaymentHandler":
                        case "com.selnoto.host.nova.PaymentHandler":
                        case "com.selnoto.host.paymentech.PaymentHandler":
                        case "com.selnoto.host.tsys.PaymentHandler":
                        case "com.d2asystems.host.fdms.PaymentHandler":
                        case "com.d2asystems.host.fdms.north.PaymentHandler":
                        case "com.d2asystems.host.gps.east.PaymentHandler":
                        case "com.d2asystems.host.lynk.PaymentHandler":
                        case "com.d2asystems.host.mercury.PaymentHandler":
                        case "com.d2asystems.host.nova.PaymentHandler":
                        case "com.d2asystems.host.paymentech.PaymentHandler":
                        case "com.d2asystems.host.tsys.PaymentHandler":
                            creditPaymentHandler = new com.selnoto.host.javase.PaymentHandlerAdapter(creditFileReplicator, store, store, getEmailManager());
                            break;
                    }
                    if (creditPaymentHandler != null) {
                        creditPaymentHandler.setMaster(master);
                        initParams.put("archive", archiveParam);
                        initParams.put("debug", debugParam);
                        Log.p("Master: " + creditPaymentHandler.isMaster());
                        Log.p("Param: archive=" + archiveParam);
                        Log.p("Param: debug=" + debugParam);

                        creditPaymentHandler.init(initParams);
                        Log.p("Starting Replicator..");
                        creditPaymentHandler.startReplicator("CreditFileReplicator");
                        Log.p("Done Initializing.");
                        Log.p("*****************************************");
                    } else {
                        Log.p("PaymentHandler not supported: " + classname);
                        Log.p("Done Initializing.");
                        Log.p("*****************************************");
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }

        // Unlike credit, gift is also skipped when the terminal id is empty, and it is not
        // restricted by platform.
        if (store.getParam("PAYMENT_GIFT_TERMINAL_ID") == null || store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() == 0) {
            if (giftPaymentHandler != null) {
                giftPaymentHandler.shutdownReplicator();
            }
        } else {
            String classname = store.getParam("PAYMENT_GIFT_CLASSNAME");
            if (classname != null && classname.length() > 0) {
                try {
                    boolean master = getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_GIFT_TERMINAL_ID"));
                    Hashtable initParams = new Hashtable(2);
                    String archiveParam = store.getParam("PAYMENT_GIFT_ARCHIVE") == null ? "./archive/gift" : store.getParam("PAYMENT_GIFT_ARCHIVE");
                    String debugParam = store.getParam("PAYMENT_GIFT_DEBUG") == null ? "false" : store.getParam("PAYMENT_GIFT_DEBUG");
                    giftFileReplicator = new FileReplicatorWS(terminal);

                    Log.p("************ GIFT HANDLER ************");
                    Log.p("Initializing " + classname + "...");
                    switch (classname) {
                        case "com.selnoto.host.factor4.PaymentHandler":
                            giftPaymentHandler = new PaymentHandler(giftFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.mercury.GiftHandler":
                        case "com.d2asystems.host.mercury.GiftHandler":
                            giftPaymentHandler = new GiftHandlerAdapter(giftFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.spaysys.PaymentHandler":
                        case "com.d2asystems.host.spaysys.PaymentHandler":
                            giftPaymentHandler = new com.selnoto.host.spaysys.PaymentHandler(giftFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.sts.PaymentHandler":
                        case "com.d2asystems.host.sts.PaymentHandler":
                            giftPaymentHandler = new com.selnoto.host.sts.PaymentHandler(giftFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.valutec.PaymentHandler":
                        case "com.d2asystems.host.valutec.PaymentHandler":
                            giftPaymentHandler = new com.selnoto.host.valutec.PaymentHandler(giftFileReplicator, store, store, getEmailManager());
                            break;
                    }
                    // Follows the same master flag, archive and debug parameters, init and
                    // startReplicator sequence as credit. Any exception in this section is only
                    // logged.
                    giftPaymentHandler.setMaster(master);
                    initParams.put("archive", archiveParam);
                    initParams.put("debug", debugParam);
                    Log.p("Master: " + giftPaymentHandler.isMaster());
                    Log.p("Param: archive=" + archiveParam);
                    Log.p("Param: debug=" + debugParam);
                    giftPaymentHandler.init(initParams);
                    Log.p("Starting Replicator..");
                    giftPaymentHandler.startReplicator("GiftFileReplicator");
                    Log.p("Done Initializing.");
                    Log.p("*****************************************");
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }

        // Room charge follows the gift pattern, with its own default archive directory.
        if (store.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID") == null || store.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID").length() == 0) {
            if (roomChargePaymentHandler != null) {
                roomChargePaymentHandler.shutdownReplicator();
            }
        } else {
            String classname = store.getParam("PAYMENT_ROOM_CHARGE_CLASSNAME");
            if (classname != null && classname.length() > 0) {
                try {
                    boolean master = getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID"));
                    Hashtable initParams = new Hashtable(2);
                    String archiveParam = store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE") == null ? "./archive/roomCharge" : store.getParam("PAYMENT_ROOM_CHARGE_ARCHIVE");
                    String debugParam = store.getParam("PAYMENT_ROOM_CHARGE_DEBUG") == null ? "false" : store.getParam("PAYMENT_ROOM_CHARGE_DEBUG");
                    roomChargeFileReplicator = new FileReplicatorWS(terminal);

                    Log.p("************ ROOM CHARGE HANDLER ************");
                    Log.p("Initializing " + classname + "...");
                    switch (classname) {
                        case "com.selnoto.host.comtrol.PaymentHandler":
                        case "com.d2asystems.host.comtrol.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.comtrol.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.frontdeskanywhere.PaymentHandler":
                        case "com.d2asystems.host.frontdeskanywhere.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.frontdeskanywhere.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.magpie.PaymentHandler":
                        case "com.d2asystems.host.magpie.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.magpie.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.epi.PaymentHandler":
                        case "com.d2asystems.host.epi.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.epi.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.agora.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.agora.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                        case "com.selnoto.host.webrezpro.PaymentHandler":
                        case "com.d2asystems.host.webrezpro.PaymentHandler":
                            roomChargePaymentHandler = new com.selnoto.host.webrezpro.PaymentHandler(roomChargeFileReplicator, store, store, getEmailManager());
                            break;
                    }
                    roomChargePaymentHandler.setMaster(master);
                    initParams.put("archive", archiveParam);
                    initParams.put("debug", debugParam);
                    Log.p("Master: " + roomChargePaymentHandler.isMaster());
                    Log.p("Param: archive=" + archiveParam);
                    Log.p("Param: debug=" + debugParam);
                    roomChargePaymentHandler.init(initParams);
                    Log.p("Starting Replicator..");
                    roomChargePaymentHandler.startReplicator("RoomChargeFileReplicator");
                    Log.p("Done Initializing.");
                    Log.p("*****************************************");
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }    

    public static PaymentHandlerAdapter getCreditPaymentHandler() {
        return creditPaymentHandler;
    }

    public static FileReplicatorWS getCreditFileReplicator() {
        return creditFileReplicator;
    }

    public static PaymentHandlerAdapter getGiftPaymentHandler() {
        return giftPaymentHandler;
    }

    public static FileReplicatorWS getGiftFileReplicator() {
        return giftFileReplicator;
    }

    public static PaymentHandlerAdapter getRoomChargePaymentHandler() {
        return roomChargePaymentHandler;
    }

    public static PaymentHandlerAdapter getOnlineCreditPaymentHandler() {
        return onlineCreditPaymentHandler;
    }

    public static PaymentHandlerAdapter getPlayCardPaymentHandler() {
        return playCardPaymentHandler;
    }

    public static CallerIDHandler getCallerIDHandler() {
        return callerIDHandler;
    }

    /**
     * DEFAULT_REST_API_PORT is also the port that discovery probes.
     */
    public static void startWSServer() {
        // Starts the server only when the native bridge supports it. Debug output is turned on
        // right after a successful start.
        Log.p("************ startWSServer ************");
        if (wsServer.isSupported()) {
            Log.p("************ start: isSupported ************");
            wsServer.start(Configuration.DEFAULT_REST_API_PORT);
            Log.p("************ debug ************");
            wsServer.setDebug(true);
            Log.p("************ started ************");
        }
    }

    /**
     * Stops and restarts the server, then blocks, polling every 500 ms, until this terminal
     * reports connected. Callers wait for as long as that takes.
     */
    public static void restartWSServer() {
        shutdownWSServer();
        startWSServer();
        while(!terminal.isConnected()) {
            try {
                Log.p("************ Waiting for connection to WSServer ************");
                Thread.sleep(500);
            } catch(Exception e) {
            }
        }
    }

    /**
     * Collects the names of terminals that fail verification into one message. For example,
     * failures on Pos1 and Pos3 give an error status with message "Pos1, Pos3". Without the
     * websocket election implementation, the status is returned unchanged.
     */
    @Override
    public Status verifyConnections() {
        Status status = new Status();
        if (getDynamicMasterSlave() instanceof DynamicMasterSlaveWS) {
            Enumeration t = getStore().getTerminals();
            while (t.hasMoreElements()) {
                Terminal terminal = (Terminal) t.nextElement();
                if (!verifyConnections(terminal)) {
                    if (status.isError()) {
                        status.setMessage(status.getMessage() + ", " + terminal.getName());
                    } else {
                        status.setError(true);
                        status.setMessage(terminal.getName());
                    }
                }
            }
        }
        return status;
    }

    /**
     * Terminals without a network name, and disabled terminals other than this one, count as
     * verified; && binds before ||. A connected endpoint is probed with a null message, and a
     * probe exception is only logged. An unconnected one is requested again and re-checked. On
     * success, the election is registered on the terminal's event messages.
     */
    protected boolean verifyConnections(Terminal terminal) {
        boolean verified = false;
        if (getDynamicMasterSlave() instanceof DynamicMasterSlaveWS) {
            String networkName = terminal.getNetworkName();
            if (networkName == null || networkName.length() == 0 || getTerminal().getId() != terminal.getId() && terminal.isDisabled()) {
                verified = true;
            } else {
                boolean connected = terminal.isConnected();
                if (connected) {
                    try {
                        terminal.getEventClientEndPoint().sendMessage(null);
                    } catch (Exception e) {
                        Log.e(e);
                    }
                } else {
                    terminal.getEventClientEndPoint();
                    connected = terminal.isConnected();
                }
                if (connected) {
                    terminal.addEventMessageListener((DynamicMasterSlaveWS) getDynamicMasterSlave());
                    verified = true;
                }
            }
        }
        return verified;
    }

    /**
     * Only with the websocket election and a loaded store. Each terminal's endpoint is closed, and
     * close errors are logged so the loop continues.
     */
    public void closeConnections() {
        if (getDynamicMasterSlave() instanceof DynamicMasterSlaveWS && getStore() != null) {
            Enumeration t = getStore().getTerminals();
            while (t.hasMoreElements()) {
                Terminal terminal = (Terminal) t.nextElement();
                EventClientEndPoint eventClientEndPoint = terminal.getEventClientEndPoint();
                if (eventClientEndPoint != null) {
                    try {
                        eventClientEndPoint.close();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
    }

    /**
     * Resets every peer endpoint and the UI service endpoint before stopping the server, passing
     * 2000 to stop.
     */
    public static void shutdownWSServer() {
        resetAllEventClientEndPoints();
        FormManager.WSSERVICE.resetEventClientEndPoint();
        if (wsServer.isSupported()) {
            Log.p("******** stop WSServer **********");
            try {
                wsServer.stop(2000);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    public static TerminalClient getTerminalClient() {
        return getTerminalClient(true);
    }

    /**
     * When this terminal has no assigned payment terminal, the store's payment terminal is used
     * only if exactly one exists; with none or several, the result is null. When checkIsRegistered
     * is set, a client that supports registration but is not registered becomes null, and so does
     * any exception during that check.
     */
    public static TerminalClient getTerminalClient(boolean checkIsRegistered) {
        TerminalClient tc = null;
        if (getTerminal().getPaymentTerminal() == null) {
            // Only use terminal if there is only one configured
            TreeSet<com.selnoto.touchscreen.PaymentTerminal> list = new TreeSet<>();
            for (com.selnoto.PaymentTerminal paymentTerminal : getStore().getPaymentTerminals(true, true)) {
                list.add((com.selnoto.touchscreen.PaymentTerminal) paymentTerminal);
            }
            com.selnoto.touchscreen.PaymentTerminal paymentTerminal = null;
            if (list.size() <= 1) {
                if (list.size() == 1) {
                    paymentTerminal = list.first();
                }
            }
            if (paymentTerminal != null) {
                tc = getTerminalClient(getStore(), paymentTerminal);
            }
        } else {
            tc = getTerminalClient(getStore(), getTerminal().getPaymentTerminal());
        }

        try {
            if (checkIsRegistered && tc != null && tc.supportsRegister() && !tc.isRegistered(getStore(), getTerminal())) {
                Selnoto.getResourceBundle();
                tc = null;
            }
        } catch (Exception e) {
            Selnoto.getResourceBundle();
            tc = null;
        }
        return tc;
    }

    /**
     * Returns the cached client when there is one. Otherwise it builds a client from the terminal
     * type, with two accepted names per implementation. A null or unknown type gives null and
     * nothing is cached.
     */
    public static TerminalClient getTerminalClient(Store store, com.selnoto.PaymentTerminal paymentTerminal) {
        TerminalClient tc = terminalClients.get(paymentTerminal);
        if (tc == null && paymentTerminal.getType() != null) {
            switch (paymentTerminal.getType()) {
                case "com.selnoto.terminal.clover.TerminalClient":
                case "com.restoware.terminal.clover.TerminalClient":
                    tc = new com.selnoto.terminal.clover.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.dejavoo.TerminalClient":
                case "com.restoware.terminal.dejavoo.TerminalClient":
                    tc = new com.selnoto.terminal.dejavoo.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.datacap.dcdirect.TerminalClient":
                case "com.restoware.terminal.datacap.dcdirect.TerminalClient":
                    tc = new com.selnoto.terminal.datacap.dcdirect.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.ingenico.iconnect.TerminalClient":
                case "com.restoware.terminal.ingenico.iconnect.TerminalClient":
                    tc = new com.selnoto.terminal.ingenico.iconnect.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.ingenico.nua.TerminalClient":
                case "com.restoware.terminal.ingenico.nua.TerminalClient":
                    tc = new com.selnoto.terminal.ingenico.nua.TerminalClient(store, paymentTerminal);
                    break;
                case "com.selnoto.terminal.teamsable.TerminalClient":
                case "com.restoware.terminal.teamsable.TerminalClient":
                    tc = new com.selnoto.terminal.teamsable.TerminalClient(store, paymentTerminal);
                break;
                case "com.selnoto.terminal.pax.TerminalClient":
                case "com.restoware.terminal.pax.TerminalClient":
                    tc = new com.selnoto.terminal.pax.TerminalClient(store, paymentTerminal);
                    break;
            }
            if (tc != null) {
                terminalClients.put(paymentTerminal, tc);
            }
        }
        return tc;
    }

    /**
     * Any previous reader loses all its listeners and is disconnected before the configured type
     * is built. The two magnetic reader types connect with the configured connection type; the
     * keyboard wedge connects with "". An unknown type leaves no reader.
     */
    protected void initCardReader() {
        cardReaderType = Configuration.getParam("TS_CARD_READER_TYPE");
        cardReaderConnectionType = Configuration.getParam("TS_CARD_READER_CONNECTION_TYPE");
        
        if(cardReader != null) {
            cardReader.removeCardReadListeners();
            cardReader.removeExclusiveCardReadListeners();
            cardReader.disconnect();
            cardReader = null;
        }
        
        if(cardReaderType != null) {
            Log.p("initCardReader: " + cardReaderType);
            try {
                switch(cardReaderType) {
                    case "MagTekReader":
                        cardReader = MagTekReader.getInstance(';', '\r');
                        cardReader.connect(cardReaderConnectionType);
                        break;
                    case "IDTechReader":
                        cardReader = IDTechReader.getInstance(';', '\r');
                        cardReader.connect(cardReaderConnectionType);
                        break;
                    case "KeyboardWedge":
                        cardReader = new KeyboardWedgeReader(';', '\r');
                        cardReader.connect("");
                        break;
                }
                if(cardReader != null) {
                    Log.p("initCardReader addCardReadListener");
                    cardReader.addCardReadListener(this);
                }
            } catch (Exception e) {
                Log.e(e);
                Log.e(e);
            }
            Log.p("initCardReader finished");
        }
    }

    /**
     * Needs both the connection type and the URL. The reader is only created and given this
     * listener here; it connects on the first setRFIDReaderEnabled(true).
     */
    protected void initRFIDReader() {
       rfidReaderConnectionType = Configuration.getParam("TS_RFID_READER_CONNECTION_TYPE");
       rfidReaderUrl = Configuration.getParam("TS_RFID_READER_URL");
       
       if(rfidReader != null) {
           rfidReader.disconnect();
           rfidReader = null;
       }
       
       if(rfidReaderConnectionType != null && rfidReaderUrl != null) {
           try {
                rfidReader = RFIDReader.getInstance();
                rfidReader.addRFIDReadListener(this);
           } catch (Exception e) {
               Log.e(e);
           }
       }
    }

    public static MagneticReaderAdapter getCardReader() {
        return cardReader;
    }

    public static synchronized void setRFIDReaderEnabled(boolean enable) {
        // Count enable requests; connect on the first and disconnect after the last
        if (rfidReader != null) {
            // Example: enable, enable, disable leaves the count at 1, so the reader stays
            // connected until one more disable.
            if (enable) {
                if(rfidReaderEnable == 0) {
                    try {
                        rfidReader.connect(Configuration.getParam("TS_RFID_READER_URL"));
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
                rfidReaderEnable++;
            } else {
                rfidReaderEnable--;
                if (rfidReaderEnable == 0) {
                    rfidReader.disconnect();
                }
            }
        }
        
        // The MIFARE-capable terminal client is started or stopped on every call, regardless of
        // the count and even when no RFID reader exists.
        TerminalClient terminalClient = Utilities.getMifareClassicTerminalClient();
        if (terminalClient != null) {
            try {
                if (enable) {
                    terminalClient.startReadMifareClassic();
                } else {
                    terminalClient.stopReadMifareClassic();
                }
            } catch( Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Resets the count, so the next enable reconnects.
     */
    public static synchronized void shutdownRFIDReader() {
        if(rfidReader != null) {
            rfidReader.disconnect();
            rfidReader = null;
            rfidReaderEnable = 0;
        }
    }

    public static synchronized boolean isRFIDReaderEnabled() {
        return rfidReaderEnable > 0;
    }

    /**
     * Always tears down and rebuilds the reader, because paramsChanged calls this unconditionally.
     * A reader exists only when MODULE_BAR_CODE is true and the type is KeyboardWedge.
     */
    protected void initBarCodeReader() {
       barCodeReaderType = Configuration.getParam("TS_BAR_CODE_READER_TYPE");
       if(barCodeReader != null) {
           barCodeReader.disconnect();
           barCodeReader = null;
       }
       if(Boolean.parseBoolean(getStore().getParam("MODULE_BAR_CODE")) && barCodeReaderType != null && barCodeReaderType.equals("KeyboardWedge")) {
           barCodeReader = new KeyboardWedgeBarCodeReader();
           barCodeReader.connect();
           barCodeReader.addBarCodeReadListener(this);
       }
    }

    public static KeyboardWedgeBarCodeReader getBarCodeReader() {
        return barCodeReader;
    }

    /**
     * These biometric methods do nothing off Windows, or when the native bridge reports no
     * support.
     */
    protected void initBiometricReader() {
        if (biometricReader != null && biometricReader.isSupported()) {
            biometricReader.initialize();
        }
    }

    protected void shutdownBiometricReader() {
        if (biometricReader != null && biometricReader.isSupported()) {
            biometricReader.deinitialize();
        }
    }

    public static void startBiometricReader() {
        if (biometricReader != null && biometricReader.isSupported()) {
            biometricReader.start();
        }
    }

    public static void stopBiometricReader() {
        if (biometricReader != null && biometricReader.isSupported()) {
            biometricReader.stop();
        }
    }

    public static void startEnrollment() {
        if (biometricReader != null && biometricReader.isSupported()) {
            biometricReader.startEnrollment();
        }
    }

    public static void stopEnrollment() {
        if (biometricReader != null && biometricReader.isSupported()) {
            biometricReader.stopEnrollment();
        }
    }

    public static boolean isBiometricReaderSupported() {
        return biometricReader != null && biometricReader.isSupported();
    }

    public static boolean hasScale() {
        return scaleECR != null || scaleNCI != null;
    }
    
    /**
     * A null protocol disconnects both scales. The two known protocol names each replace only
     * their own adapter, and connect requires both the connection type and the URL, although only
     * the URL is passed to connect. Disconnect failures are logged, and the field is cleared
     * anyway.
     */
    protected void initScale() {
        scaleProtocolType = Configuration.getParam("TS_SCALE_PROTOCOL_TYPE");
        scaleConnectionType = Configuration.getParam("TS_SCALE_CONNECTION_TYPE");
        scaleUrl = Configuration.getParam("TS_SCALE_URL");
        scaleUnit = Configuration.getIntegerParam("TS_SCALE_UNIT", 4);

        if (scaleProtocolType == null) {
            if(scaleECR != null) {
                try {
                    scaleECR.disconnect();
                } catch(Exception e) {
                    Log.e(e);
                }
                scaleECR = null;
            }
            
            if(scaleNCI != null) {
                try {
                    scaleNCI.disconnect();
                } catch(Exception e) {
                    Log.e(e);
                }
                scaleNCI = null;
            }
        }
        else if (scaleProtocolType.equals("com.selnoto.device.ScaleECR") || scaleProtocolType.equals("com.d2asystems.device.ScaleECR")) {
            if(scaleECR != null) {
                try {
                    scaleECR.disconnect();
                } catch(Exception e) {
                    Log.e(e);
                }
                scaleECR = null;
            }
            if(scaleConnectionType != null && scaleUrl != null) {
                Log.p("************ SCALE ECR ************");
                Log.p("Initializing...");
                Log.p("ConnectionType: " + scaleConnectionType);
                Log.p("ScaleURL: " + scaleUrl);
                
                try {
                    scaleECR = new ScaleECRAdapter();
                    scaleECR.connect(scaleUrl);
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        }
        else if (scaleProtocolType.equals("com.selnoto.device.ScaleNCI") || scaleProtocolType.equals("com.d2asystems.device.ScaleNCI")) {
            if(scaleNCI != null) {
                try {
                    scaleNCI.disconnect();
                } catch(Exception e) {
                    Log.e(e);
                }
                scaleNCI = null;
            }
            if(scaleConnectionType != null && scaleUrl != null) {
                Log.p("************ SCALE NCI ************");
                Log.p("Initializing...");
                Log.p("ConnectionType: " + scaleConnectionType);
                Log.p("ScaleURL: " + scaleUrl);
                
                try {
                    scaleNCI = new ScaleNCIAdapter();
                    scaleNCI.connect(scaleUrl);
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    protected void initDisplay() {
        Display.initDisplay();
    }

    /**
     * Sends a ping request through this terminal's own event connection. A Status reply gives its
     * success flag; any other reply counts as reachable. With no reply, this terminal's endpoint
     * is rebuilt and false is returned. Passing a non-zero timeout keeps the configured default
     * from applying.
     */
    public static boolean isReachable(String networkName, int timeout) {
        boolean reachable = false;
        try {
            String url = StoreClient.getUrl(networkName);
            RequestEventMessage request = new RequestEventMessage("GET", url + "/store/ping", null);
            request.setTimeout(timeout);

            ResponseEventMessage response = Manager.populateAndSendMessageAndWait(request);
            if (response != null) {
                if (response.getMappable() instanceof Status) {
                    reachable = ((Status) response.getMappable()).isSuccess();
                } else {
                    reachable = true;
                }
            } else {
                Manager.getTerminal().resetEventClientEndPoint();
                Manager.getTerminal().getEventClientEndPoint();
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return reachable;
    }

    /**
     * The merge work is queued on fireChangeThread so the order manager's thread is not blocked.
     * The UI is told about the change immediately, without waiting for the merge.
     */
    @Override
    public void fireChange(EventObject event) {
        if (event instanceof OrderManager.OrderManagerChangeEvent) {
            OrderManager.OrderManagerChangeEvent orderManagerChangeEvent = (OrderManager.OrderManagerChangeEvent) event;
            fireChangeThread.run(new FireChangeRunnable(event, System.currentTimeMillis()));
            getUIManager().fireOrderChange(orderManagerChangeEvent.getRemoteId());
        }
    }

    /**
     * Runs on fireChangeThread. It merges the changed order into the working order and, when the
     * merge produces a user message, shows an OrderMergedCurrent notice.
     */
    public static class FireChangeRunnable implements Runnable {
        private EventObject event = null;
        private long requestTime = 0;

        public FireChangeRunnable(EventObject event, long requestTime) {
            this.event = event;
            this.requestTime = requestTime;
        }

        @Override
        public void run() {
            if (event instanceof OrderManager.OrderManagerChangeEvent) {
                String mergedCurrentOrderMessage = null;
                String remoteId = ((OrderManager.OrderManagerChangeEvent) event).getRemoteId();
                if (remoteId != null && getOrderManager().getOrder() != null) {
                    // If this thread already holds the order lock, the merge is not attempted. A
                    // task is queued that sleeps 500 ms on fireChangeThread and then re-queues a
                    // copy of this runnable with the same event and request time.
                    if (!getOrderManager().getOrderLock().isHeldByCurrentThread()) {
                        mergedCurrentOrderMessage = mergeCurrentOrderIfNeeded(remoteId).getMessage();
                    } else {
                        // the current thread is holding the lock - sleep to allow for the thread to release lock
                        fireChangeThread.run(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }

                                fireChangeThread.run(new FireChangeRunnable(event, requestTime));
                            }
                        });
                    }
                }
                // Delivered on UIManager's own thread, so this thread is free for the next change.
                if (mergedCurrentOrderMessage != null) {
                    String message = mergedCurrentOrderMessage;
                    UIManager.fireChangeThread.run(() -> {
                        FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new OrderMergedCurrent(remoteId, message)));
                    });
                }
            }
        }
    }

    /**
     * Takes the order manager's order lock, then the per-remote-id write lock, and releases them
     * in reverse order in the finally blocks. It acts only when remoteId is the working order and
     * the order manager holds a different object for it. The returned status carries any message
     * for the user.
     */
    public static Status mergeCurrentOrderIfNeeded(String remoteId) {
        Status status = new Status();
        ObjectSafe orderSafe = getOrderManager().getOrderSafe();
        getOrderManager().getOrderLock().lock();
        try {
            orderSafe.lockWriteLock(remoteId);
            try {
                String orderRemoteId = getOrderManager().getOrderRemoteId();
                if (orderRemoteId != null && orderRemoteId.equals(remoteId)) {
                    CustomerOrder currentOrder = (CustomerOrder) getOrderManager().getOrder(orderRemoteId);
                    if (currentOrder != null && currentOrder != getOrderManager().getOrder()) {
                        // updated uses the long flag list, while lastPrintedChangedOnly is true
                        // when that check finds a change but the shorter five-flag check does not.
                        boolean updated = orderBackupManager.isUpdated(currentOrder, true, true, true, true, true, true, true,
                                true, true, true, false, true, true, true, true, true, true, true);
                        boolean lastPrintedChangedOnly = updated && !orderBackupManager.isUpdated(currentOrder, true, true, true, true, false);
                        Vector<com.selnoto.MainSelection> deletedMainSelsVector = orderBackupManager.getDeletedMainSelectionsVector(currentOrder);
                        boolean deletedMainSels = !deletedMainSelsVector.isEmpty();
                        boolean deletedDiscounts = orderBackupManager.getDeletedDiscounts(currentOrder).hasMoreElements();
                        boolean updatedPayments = orderBackupManager.hasUpdatedPayments(currentOrder);
                        if (updated || deletedMainSels || deletedDiscounts || updatedPayments) {
                            ResourceBundle resource = Selnoto.getResourceBundle();
                            // No message is shown when the only change is one deleted rounding or
                            // tax-adjustment selection, when lastPrintedChangedOnly is true, or
                            // while the pay-by-QR modal is open. Otherwise a closed order wins
                            // over a payment change, which wins over the generic text.
                            if (!(deletedMainSels && !updated && !deletedDiscounts && !updatedPayments
                                    && deletedMainSelsVector.size() == 1
                                    && (deletedMainSelsVector.firstElement() instanceof RoundingSelection
                                    || deletedMainSelsVector.firstElement() instanceof TaxAdjustmentSelection))
                                    && !lastPrintedChangedOnly 
                                    && !(Modal.getCurrentModal() instanceof PayByQrCode)) {
                                status.setMessage(currentOrder.isClosed() ? resource.getString("ORDER_MODIFIED_CLOSED") : updatedPayments 
                                        ? resource.getString("ORDER_MODIFIED_PAYMENT") : resource.getString("ORDER_MODIFIED"));
                            }

                            // If the working order has more payments than the incoming copy, an
                            // exception email is queued. The merge still goes ahead.
                            if (getOrderManager().getOrder().getPaymentCount() > currentOrder.getPaymentCount()) {
                                getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": mergeCurrentOrderIfNeeded paymentCount is off" + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "Order ID: " + currentOrder.getId() + "\nRemote ID: " + currentOrder.getRemoteId(), new Exception("mergeCurrentOrderIfNeeded"));
                            }

                            // The merge returns a new backup manager. The old one is released
                            // before the reference is swapped, so nothing keeps using a released
                            // manager.
                            OrderBackupManager newOrderBackupManager = Manager.getOrderManager().mergeOrderChange(orderBackupManager, null, status);
                            orderBackupManager.release();
                            orderBackupManager = newOrderBackupManager;
                            getUIManager().fireOrderChange(remoteId);
                        } else {
                            // Nothing changed: take over the id of the latest copy of the order
                            getOrderManager().getOrder().setId(currentOrder.getId());
                        }
                    }
                }

            } finally {
                orderSafe.unlockWriteLock(remoteId);
            }
        } finally {
            getOrderManager().getOrderLock().unlock();
        }
        return status;
    }

    public static int getCardReaderMode() {
        return cardReaderMode;
    }

    /**
     * No validation is done; values outside 1 to 3 fall into the plain branch of read().
     */
    public static void setCardReaderMode(int mode) {
        cardReaderMode = mode;
    }
    
    public static int getBarCodeReaderMode() {
        return barCodeReaderMode;
    }

    public static void setBarCodeReaderMode(int mode) {
        barCodeReaderMode = mode;
    }

    public static synchronized boolean isChipReaderEnabled() {
        return chipReaderEnable > 0;
    }

    /**
     * Chip reading is counted like RFID. The first enable, when the REST integration is in use,
     * builds and starts the reader on terminalStatusThread. Any other call while the count is
     * positive and a manager exists decrements it, and the last one shuts the reader down on that
     * same thread.
     */
    public static synchronized void setChipReaderEnabled(boolean enable) {
        if (enable && IntegrationManager.useWineEmotionRest(store)) {
            if (chipReaderEnable == 0) {
                terminalStatusThread.run(()->{ // Chip reader takes time to initialize
                    if (chipReader == null && Selnoto.getManager() != null) {
                        chipReader = new ChipReader();
                        chipReader.addChipReadListener(Selnoto.getManager());
                        chipReader.setSleepInterval(1000);
                        chipReader.start("ChipReader");
                    }
                });
            }
            chipReaderEnable++;
        } else if (chipReaderEnable > 0) {
            if (Selnoto.getManager() != null) {
                chipReaderEnable--;
                if (chipReaderEnable == 0) {
                    terminalStatusThread.run(()->{
                        chipReader.shutdown();
                        chipReader.removeChipReadListener(Selnoto.getManager());
                        chipReader = null;
                    });
                }
            }
        }
    }

    /**
     * Dispatches on the event source's type: bar code wedge, magnetic reader, chip card or RFID
     * reader. Each branch sends its result to the UI as a UIEventMessage.
     */
    @Override
    public void read(final EventObject event) {
        if(event.getSource() instanceof KeyboardWedgeBarCodeReader) {
            KeyboardWedgeBarCodeReader reader = (KeyboardWedgeBarCodeReader)event.getSource();
            String barCode = reader.getBarCode();
            String prefix = Configuration.getParam("BARCODE_PREFIX");
            String suffix = Configuration.getParam("BARCODE_SUFFIX");
            // The prefix is stripped once from the start and the suffix once from the end. For
            // example, with prefix "P" and suffix "S", "P123S" becomes "123". The format is
            // reported as UNKNOWN because the wedge does not supply one.
            if (prefix != null && barCode.startsWith(prefix)) {
                barCode = barCode.substring(prefix.length());
            }
            if (suffix != null && barCode.endsWith(suffix)) {
                int index = barCode.lastIndexOf(suffix);
                barCode = barCode.substring(0, index);                
            }
            FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage( new Scan(barCode, "UNKNOWN")));
        } else if(event.getSource() instanceof MagneticReader) {
            MagneticReader reader = (MagneticReader)event.getSource();
            Log.p("MagneticReader event");
            try {
                Store store = Manager.getStore();
                UIEventMessage uiEventMessage = new UIEventMessage();
                uiEventMessage.setHostAddress(getTerminal().getNetworkName());
                uiEventMessage.setDate(new Date());
                // Credit swipes are wrapped with the security public key in PaymentCardData before
                // leaving this method.
                if (cardReaderMode == Manager.CARD_READER_MODE_CREDIT) {
                    Log.p("CARD_READER_MODE_CREDIT");
                    MagneticCard magneticCard = new MagneticCard(reader);
                    uiEventMessage.setMappable(new PaymentCardData(Security.getInstance().getPublicKey(), magneticCard));
                } else if (cardReaderMode == Manager.CARD_READER_MODE_CUSTOMER) {
                    // The card data is POSTed to the server's customer lookup. If that fails and
                    // the card has a name, a customer search by that name takes the first hit. If
                    // the search finds nothing, the message is sent with no mappable. Failed
                    // requests throw, and the catch block turns that into a SWIPE_AGAIN error.
                    Log.p("CARD_READER_MODE_CUSTOMER");
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    int connectTimeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();

                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
                            .timeout(connectTimeout)
                            .readTimeout(readTimeout)
                            .body(mapper.writeValueAsString(new CardData(reader)))
                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
                    if (result.getStatus().isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        Map<String,Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        uiEventMessage.setMappable(factory.create(Customer.class, data));
                    } else {
                        MagneticCard magneticCard = new MagneticCard(reader);
                        if (magneticCard.getFormattedName() != null && !magneticCard.getFormattedName().isEmpty()) {
                            result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/customer?limit=1&offset=0&filter=name&search=" + Util.encodeUrl(magneticCard.getFormattedName().trim()))
                                            .timeout(connectTimeout)
                                            .readTimeout(readTimeout)
                                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
 
                            if (result.getStatus().isSuccess()) {
                                Map<String,Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                                ArrayList<Map> root = (ArrayList<Map>)data.get("root");
                                if (root != null && !root.isEmpty()) {
                                    MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                                    uiEventMessage.setMappable(factory.create(com.selnoto.Customer.class, root.get(0)));
                                }
                            } else {
                                if (result.getStatus().getException() != null) {
                                    throw result.getStatus().getException();
                                } else {
                                    throw new Exception(result.getStatus().getMessage());
                                }
                            }
                        } else {
                            if (result.getStatus().getException() != null) {
                                throw result.getStatus().getException();
                            } else {
                                throw new Exception(result.getStatus().getMessage());
                            }
                        }
                    }
                } else if (cardReaderMode == Manager.CARD_READER_MODE_USER) {
                    // Track 1 is Base64-decoded and used as the store's user lookup key. An empty
                    // track or no match throws, which the catch block turns into SWIPE_AGAIN.
                    Log.p("CARD_READER_MODE_USER");
                    CardData cardData = new CardData(reader);
                    User user = null;
                    if (cardData.getTrack1() != null && !cardData.getTrack1().isEmpty()) {
                        user = store.getUser(Base64.decode(cardData.getTrack1().getBytes()));
                    }
                    if (user != null) {
                        uiEventMessage.setMappable(new AuthUser(user, AuthUser.METHOD_SWIPE));
                    } else {
                        throw new Exception();
                    }
                } else {
                    Log.p("CARD_READER_MODE_PLAIN");
                    uiEventMessage.setMappable(new CardData(reader));
                }
                // Successful results are fired on UIManager's thread, keeping UI delivery off the
                // reader's callback thread.
                UIManager.fireChangeThread.run(()->{
                    FormManager.WSSERVICE.fireEvent(uiEventMessage);
                });
            } catch (Exception e) {
                // The error message is addressed with the local host address rather than this
                // terminal's network name. If building it fails, the error is only logged.
                try { 
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    InetAddress localAddress = InetAddress.getLocalHost();
                    Status status = new Status();
                    UIEventMessage uiEventMessage = new UIEventMessage();
                    status.setError(true);
                    status.setMessage(resource.getString("SWIPE_AGAIN"));

                    uiEventMessage.setHostAddress(localAddress.getHostAddress());
                    uiEventMessage.setDate(new Date());
                    uiEventMessage.setMappable(status);
                    UIManager.fireChangeThread.run(()->{
                        FormManager.WSSERVICE.fireEvent(uiEventMessage);
                    });
                }catch (Exception ex) {
                    Log.e(ex);
                }
            }
        } else if(event.getSource() instanceof Card) {
            // Synchronized on this, so chip card events from overlapping callbacks are queued one
            // at a time.
            synchronized (this) {
                Card card = (Card) event.getSource();
                UIEventMessage uiEventMessage = new UIEventMessage();
                uiEventMessage.setHostAddress(getTerminal().getNetworkName());
                uiEventMessage.setDate(new Date());
                uiEventMessage.setMappable(card);
                UIManager.fireChangeThread.run(()->{
                    FormManager.WSSERVICE.fireEvent(uiEventMessage);
                });
            }
        } else if(event.getSource() instanceof RFIDReader) {
            RFIDReader reader = (RFIDReader)event.getSource();
            FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new RFID(reader.getContent())));
        }
    }

    /**
     * Only for card kinds "3" and "4"; any other kind returns null. The local lookup by owner id
     * comes first, and its errors are ignored. The REST search by owner and store id follows,
     * mapping its first result into a new Customer. The result is null when both find nothing.
     */
    public static Customer getChipCardCustomer(Card card) {
        Customer customer = null;
        if (card.getKind().equals("4") || card.getKind().equals("3")) {
            com.selnoto.touchscreen.wineemotion.Customer cust = new com.selnoto.touchscreen.wineemotion.Customer();
            try {
                cust.setId(card.getOwnerId());
                cust.setStoreId(card.getStoreId());

                try {
                    customer = WineEmotionManager.retrieveCustomerByWineEmotionOwnerId(store, card.getOwnerId());
                } catch (Exception e) {
                }

                if (customer == null) {
                    ArrayList<com.selnoto.touchscreen.wineemotion.Customer> customers = com.selnoto.touchscreen.wineemotion.RestClient.getCustomers(Configuration.getSocketConnectTimeout(), Configuration.getSocketReadTimeout(), com.selnoto.touchscreen.wineemotion.RestClient.getUrl(), Configuration.getParam("WINE_EMOTION_REST_PASSWORD"), cust);
                    if (customers != null && !customers.isEmpty()) {
                        customer = new Customer();
                        cust = customers.get(0);
                        com.selnoto.touchscreen.wineemotion.Customer.setCustomer(customer, cust);
                    }
                }

            } catch (Exception e) {
                Log.e(e);
            }
        }
        return customer;
    }

    /**
     * Returns the user who was logged in, which may be null. The activity event and status update
     * are sent after the user is cleared.
     */
    public User logout() {
        User loggedIn = getUser();
        setUser(null);

        fireActivity(new ActivityEvent(ActivityEvent.USER_LOGOUT, loggedIn));
        sendTerminalStatus();
        return loggedIn;
    }

    public User login(String employeeNumber) throws Exception {
        return processLogin(getStore().getUserByEmployeeNumber(employeeNumber.toString()));
    }

    /**
     * A null or empty track skips the lookup, so processLogin gets null and reports wrong
     * credentials.
     */
    public User login(byte[] track1) throws Exception {
        return processLogin(track1 == null || track1.length == 0 ? null : getStore().getUser(track1));
    }

    public User login(User user) throws Exception {
        return processLogin(user);
    }

    /**
     * Checks run in order: missing or disabled user, then remote lock, then the STORE_LOGIN grant,
     * then time attendance. The first two clear the current user; the grant and attendance
     * failures throw without changing it. The attendance is attached to the user before these
     * checks.
     */
    private User processLogin(User user) throws Exception {
        if (user == null || user.isDisabled()) {
            setUser(null);
            throw new Exception(Selnoto.getResourceBundle().getString("WRONG_USERNAME_PASSWORD"));
        } else if (getRemoteLockEventManager().isUserLocked(user)) {
            setUser(null);
            throw new Exception(Selnoto.getResourceBundle().getString("USER_LOCKED"));
        } else {
            boolean moduleTimeAttendance = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));
            Attendance attendance = moduleTimeAttendance ? store.getClockedInAttendance(user) : null;
            // True only when CHECK_USER_ON_BREAK_AT_LOGIN is set and the clocked-in record is on
            // break. Such a user is refused unless granted ALLOW_LOGIN_WITHOUT_CLOCKIN.
            boolean isOnBreakAndCheck = attendance == null ? false : Boolean.parseBoolean(store.getParam("CHECK_USER_ON_BREAK_AT_LOGIN")) && attendance.isOnBreak();
            user.setAttendance(attendance);

            if (!user.isGranted("STORE_LOGIN")) {
                throw new Exception(Selnoto.getResourceBundle().getString("UNAUTHORIZED"));
            } else if (moduleTimeAttendance && (attendance == null || isOnBreakAndCheck) && !user.isGranted("ALLOW_LOGIN_WITHOUT_CLOCKIN")) {
                if (isOnBreakAndCheck) {
                    throw new Exception(Selnoto.getResourceBundle().getString("USER_LOGIN_ON_BREAK"));
                } else {
                    throw new Exception(Selnoto.getResourceBundle().getString("USER_LOGIN_NOT_CLOCKED_IN"));
                }
            } else {
                setUser(user);
                fireActivity(new ActivityEvent(ActivityEvent.USER_LOGIN, getUser()));
                sendTerminalStatus();
                return getUser();
            }
        }
    }

    /**
     * Runs only while no store is loaded. It opens the database, rebuilds the store from cached
     * files, resolves and writes this terminal, checks pending setups, and calls init. It returns
     * whether any cached file was loaded, which also decides init's setLoaded flag.
     */
    protected synchronized boolean getStore(long storeId, Selnoto selnoto) {
        boolean loadedFile = false;
        initDatabase();
        if (getStore() == null) {
            Profile profile = Profile.getInstance();
            // A missing or non-numeric TERMINAL_ID in the profile makes parseLong throw, and that
            // exception escapes this method.
            long profileTerminalId = Long.parseLong(profile.get("TERMINAL_ID"));
            boolean populateTerminal = true;
            FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
            Terminal terminal = null;
            try {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(getStore(), getStore(), getStore());
                boolean deleteFiles = false;
                Log.p("Loading store files.");
                Manager.terminal.resetSerializer();
                store = new Store(storeId);
                String[] list = fileSystemStorage.listFiles(Storage.getPath(StoreManager.storePathPrefix));
                // A TreeSet applies the files in name order, so, for example, store_10 is
                // processed before store_2.
                TreeSet<String> files = new TreeSet();
                loadedFile = false;
                if (list != null) {
                    for (String file : list) {
                        if (file.startsWith("store_")) {
                            files.add(file);
                        }
                    }
                }
                if (!files.isEmpty()) {
                    for (String file : files) {
                        // The first file that fails to parse or apply is deleted and loading
                        // stops. The cleanup below then removes the rest.
                        try (InputStream inputStream = fileSystemStorage.openInputStream(Storage.getPath(StoreManager.storePathPrefix + file))) {
                            JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
                            Map<String, Object> result = jsonParser.parseJSON(new InputStreamReader(inputStream));
                            DataResponse dataResponse = factory.create(DataResponse.class, result);
                            List<Mappable> processed = new ArrayList<>();
                            StoreClient.processData(getStore(), dataResponse, RestClient.getServerUrl(getStore()), processed);
                            loadedFile = true;
                        } catch (Exception e) {
                            // Delete store files if there is any issue during Deserialization
                            Log.p("Failed Loading: " + file);
                            Log.e(e);
                            fileSystemStorage.delete(Storage.getPath(StoreManager.storePathPrefix + file));
                            deleteFiles = true;
                            break;
                        }
                    }
                }
                // && binds before ||. All files are deleted and an empty store is started on a
                // load failure, or when the loaded data belongs to another store id or lacks the
                // profile's terminal.
                if (deleteFiles || loadedFile && (getStore().getId() != storeId || getStore().getTerminal(profileTerminalId) == null)) {
                    for (String file : files) {
                        Log.p("Deleting: " + file);
                        fileSystemStorage.delete(Storage.getPath(StoreManager.storePathPrefix + file));
                    }
                    store = new Store(storeId);
                    populateTerminal = true;
                } else if (loadedFile && getStore().getId() == storeId) {
                    populateTerminal = false;
                }
            } catch (Exception e) {
                Log.e(e);
                store = new Store(storeId);
            }
            Log.p("************ getStore: initUIManager ************");
            initUIManager(getStore());
            getStore().addPropertyChangeListener(selnoto);
            // When the store has no record for the profile id, the static terminal is used with
            // that id.
            terminal = getStore().getTerminal(profileTerminalId);
            if (Configuration.getParam("TS_BASE_FONT_SIZE") != null) {
                baseFontSize = Configuration.getParam("TS_BASE_FONT_SIZE");
            }

            try {
                // Fresh or unknown terminals get the dummy name and this machine's local address
                // as their network name.
                if (populateTerminal || terminal == null) {
                    InetAddress localAddress = InetAddress.getLocalHost();
                    if (terminal == null) {
                        terminal = Manager.getTerminal();
                        terminal.setId(profileTerminalId);

                    }
                    terminal.setName(dummyTerminalName);
                    terminal.setNetworkName(localAddress.getHostAddress());
                }
                // After a reset, writes notify the store, and deletes notify both the store and
                // the terminal. The terminal is then written once.
                terminal.resetSerializer();
                terminal.getSerializer(Factory.getInstance()).addWriteListener(getStore());
                terminal.getSerializer(Factory.getInstance()).addDeleteListener(getStore());
                terminal.getSerializer(Factory.getInstance()).addDeleteListener(terminal);
                terminal.getSerializer(Factory.getInstance()).write();
            } catch (Exception e) {
                Log.e(e);
            }

            Log.p("*******************************");
            com.selnoto.one.Log.dumpTerminalInfo();
            com.selnoto.one.Log.dumpMemoryStatus();
            com.selnoto.one.Log.dumpVersionInfo();
            Log.p("*******************************");

            try {
                terminal.checkTerminalPendingSetups(StoreClient.getServerUrl(store), store, true, StoreClient.executor);
            } catch (Exception e) {
                Log.e(e);
            }
            // setLoaded is true only when cached files were loaded. Otherwise the store is marked
            // loaded later, elsewhere.
            init(loadedFile);
        }
        return loadedFile;
    }

    /**
     * Compares each group of new settings with the values in use and rebuilds only what changed.
     * The bar code reader is the exception and is always rebuilt. Payment master flags, caller ID,
     * font size and the push monitor are re-checked too, and the UI is notified last.
     */
    public void paramsChanged() {
        int storeManagerSleepInterval = Configuration.getIntegerParam("TS_STORE_MANAGER_SLEEP_INTERVAL", 30000);
        int orderManagerSleepInterval = Configuration.getIntegerParam("TS_ORDER_MANAGER_SLEEP_INTERVAL", 5000);
        String newCardReaderType = Configuration.getParam("TS_CARD_READER_TYPE");
        String newCardReaderConnectionType = Configuration.getParam("TS_CARD_READER_CONNECTION_TYPE");
        String newScaleProtocolType = Configuration.getParam("TS_SCALE_PROTOCOL_TYPE");
        String newScaleConnectionType = Configuration.getParam("TS_SCALE_CONNECTION_TYPE");
        String newScaleUrl = Configuration.getParam("TS_SCALE_URL");
        String newDisplayClassName = Configuration.getDisplayProtocolType();
        String newDisplayUrl = Configuration.getDisplayUrl();
        String newDisplayConnectionType = Configuration.getDisplayConnectionType();
        if (getDynamicMasterSlave() != null) {
            getDynamicMasterSlave().setDebug(Configuration.getBooleanParam(getTerminal(), getStore(), "TS_DYN_MS_DBG"));
            getDynamicMasterSlave().setSlaveOnly(getTerminal().isHandheld() || getTerminal().isKVD(store) || getTerminal().isKiosk());
        }
        // The last-change monitor flag is refreshed only when the store manager's interval
        // changes.
        if (getStoreManager() != null && storeManagerSleepInterval != getStoreManager().getSleepInterval()) {
            getStoreManager().setSleepInterval(storeManagerSleepInterval);
            getStoreManager().setMonitorLastChangeEvent(Configuration.getBooleanParam(getTerminal(), getStore(), "TS_MONITOR_LAST_CHANGE_EVENT"));
        }
        if (getOrderManager() != null) {
            if (orderManagerSleepInterval != getOrderManager().getSleepInterval()) {
                getOrderManager().setSleepInterval(orderManagerSleepInterval);
            }
            getOrderManager().setDebug(Boolean.parseBoolean(Configuration.getParam("TS_OM_DBG")));
        }
        // Every peer endpoint that exists takes the TS_WS_DBG setting.
        for (Enumeration t = getStore().getTerminals(); t.hasMoreElements(); ) {
            Terminal terminal = (Terminal) t.nextElement();
            EventClientEndPoint ep = terminal.getEventClientEndPoint();
            if (ep != null) {
                ep.setDebug(Configuration.getBooleanParam("TS_WS_DBG"));
            }
        }

        // A null-safe inequality test for each setting. For example, an old type "MagTekReader"
        // with a new null type is a change, and so is a changed connection type.
        if (
            newCardReaderType != null && (cardReaderType == null || !cardReaderType.equals(newCardReaderType)) 
            || newCardReaderType == null && cardReaderType != null 
            || newCardReaderConnectionType != null && (cardReaderConnectionType == null || !cardReaderConnectionType.equals(newCardReaderConnectionType)) 
            || newCardReaderConnectionType == null && cardReaderConnectionType != null
        ) {
            initCardReader();
        }
        initBarCodeReader();
        
        if(
            newScaleProtocolType != null && (scaleProtocolType == null || !scaleProtocolType.equals(newScaleProtocolType)) 
            || newScaleProtocolType == null && scaleProtocolType != null
            || newScaleConnectionType != null && (scaleConnectionType == null || !scaleConnectionType.equals(newScaleConnectionType)) 
            || newScaleConnectionType == null && scaleConnectionType != null
            || newScaleUrl != null && (scaleUrl == null || !scaleUrl.equals(newScaleUrl)) 
            || newScaleUrl == null && scaleUrl != null
        ) {
            initScale();
        }
        if (
            newDisplayClassName != null && (Display.displayClassName == null || !Display.displayClassName.equals(newDisplayClassName)) 
            || newDisplayClassName == null && Display.displayClassName != null
            || newDisplayUrl != null && (Display.displayUrl == null || !Display.displayUrl.equals(newDisplayUrl)) 
            || newDisplayUrl == null && Display.displayUrl != null
            || newDisplayConnectionType != null && (Display.displayConnectionType == null || !Display.displayConnectionType.equals(newDisplayConnectionType)) 
            || newDisplayConnectionType == null && Display.displayConnectionType != null
        ) {
            initDisplay();
        }
        if (creditPaymentHandler != null) {
            try {
                creditPaymentHandler.setMaster((store.getParam("PAYMENT_CREDIT_TERMINAL_ID") != null && store.getParam("PAYMENT_CREDIT_TERMINAL_ID").length() > 0 && getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_CREDIT_TERMINAL_ID"))));
            } catch (Exception e) {
                // if the termianl ID a non-numeric, the parseLong fails
            }
        }
        if (giftPaymentHandler != null) {
            try {
                giftPaymentHandler.setMaster((store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0 && getTerminal().getId() == Long.parseLong(store.getParam("PAYMENT_GIFT_TERMINAL_ID"))));
            } catch (Exception e) {
                // if the termianl ID a non-numeric, the parseLong fails
            }
        }

        // CallerID
        CallerIDParams cip = new CallerIDParams();
        // Only a difference in the caller ID parameters rebuilds the handler. initCallerIDHandler
        // then reloads the stored snapshot.
        cip.load();
        if (!callerIDParams.equals(cip)) {
            initCallerIDHandler();
        }

        // Rewrites the CSS only when the configured size differs from the one in use. A failed
        // write is logged, but baseFontSize still takes the new value.
        if (Configuration.getParam("TS_BASE_FONT_SIZE") != null) {
            String size = Configuration.getParam("TS_BASE_FONT_SIZE");
            if (!size.equals(baseFontSize)) {
                baseFontSize = size;
                try {
                    setFontSize(size);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }

        startMonitor();
        getUIManager().fireParamsChange();
    }

    /**
     * Shuts down the handler and any caller ID device, then reloads the parameter snapshot. No
     * handler is built without both a terminal id and a connection type. A master with COM
     * connects to the type plus URL, for example "COM" and "3" give "COM3". With UDP, the URL is
     * parsed as a port number. Other cases get a handler without a local device.
     */
    private void initCallerIDHandler() {
        if (callerIDHandler != null) {
            callerIDHandler.shutdown();
            callerIDHandler = null;
        }

        if (callerIDDotComDevice != null) {
            callerIDDotComDevice.disconnect();
            callerIDDotComDevice = null;
        }

        if (callerIDDotComDeviceUDP != null) {
            callerIDDotComDeviceUDP.disconnect();
            callerIDDotComDeviceUDP = null;
        }

        this.callerIDParams.load();
        if (this.callerIDParams.terminalId == null || this.callerIDParams.terminalId.isEmpty() 
            || this.callerIDParams.connectionType == null || this.callerIDParams.connectionType.isEmpty()) {
        } else {
            boolean master = false;
            Hashtable initParams = new Hashtable();
            String debugParam = this.callerIDParams.debug;
            String port = this.callerIDParams.port;

            try { // if the terminal ID a non-numeric, the parseLong fails
                master = getTerminal().getId() == Long.parseLong(this.callerIDParams.terminalId);
            } catch (Exception e) {
            }

            if (master) {
                switch (this.callerIDParams.connectionType) {
                    case "COM":
                        callerIDDotComDevice = NativeLookup.create(com.selnoto.one.device.CallerIDDotCom.class);
                        callerIDDotComDevice.connect(this.callerIDParams.connectionType + this.callerIDParams.url);
                        callerIDHandler = new CallerIDHandlerWS(Manager.getTerminal(), callerIDDotCom);
                        break;
                    case "UDP":
                        callerIDDotComDeviceUDP = NativeLookup.create(CallerIDDotComUDP.class);
                        callerIDDotComDeviceUDP.connect(Integer.parseInt(this.callerIDParams.url));
                        callerIDHandler = new CallerIDHandlerWS(Manager.getTerminal(), callerIDDotCom);
                        break;
                    default:
                        callerIDHandler = new CallerIDHandlerWS(Manager.getTerminal());
                        break;
                }
            } else {
                callerIDHandler = new CallerIDHandlerWS(Manager.getTerminal());
            }

            // Master status and debug are passed to init before start. A failure is logged and
            // leaves the handler in place but unstarted.
            if (callerIDHandler != null) {
                try {
                    callerIDHandler.setMaster(master);
                    initParams.put("debug", debugParam);
                    Log.p("************ CALLERID HANDLER ************");
                    Log.p("Initializing...");
                    Log.p("Master: " + callerIDHandler.isMaster());
                    Log.p("Param: debug=" + debugParam);
                    Log.p("Connection Type: " + this.callerIDParams.connectionType);
                    Log.p("URL: " + this.callerIDParams.url);
                    Log.p("Port: " + port);
                    callerIDHandler.init(initParams);
                    callerIDHandler.start();
                    Log.p("Done Initializing.");
                    Log.p("*****************************************");
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    public CallerIDParams getCallerIDParams() {
        return callerIDParams;
    }

    /**
     * Requires a caller ID handler; with none configured, callerIDHandler is null.
     */
    public TreeSet<CallData> getCurrentCallsList() {
        return callerIDHandler.getCurrentCallsList();
    }

    /**
     * If the terminal needs a restart for pending setups, only the first caller tells the UI and
     * schedules the setups to run 30 seconds later. Otherwise the setups are handled immediately,
     * without a restart.
     */
    public void startPendingSetupTimer(EventObject event) {
        if (getTerminal().isPendingSetupRestart()) {
            boolean start = true;
            synchronized (this) {
                if (handlingPendingSetup) {
                    start = false;
                } else {
                    handlingPendingSetup = true;
                }
            }
            if (start) {
                try {
                    Timer timer = new Timer();
                    getUIManager().firePendingSetupRestart();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            getTerminal().handlePendingSetups(store, true);
                        }
                    };
                    timer.schedule(task, 30000);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        } else {
            getTerminal().handlePendingSetups(store, false);
        }
    }
    
    /**
     * Both email helpers do nothing before the email manager exists, for example very early in
     * startup.
     */
    public static void sendExceptionEmail(String subject, String body, Exception e) {
        if (emailManager != null) {
            emailManager.addEmail(Configuration.getExceptionEmail(), "", "", subject, body, e);
        }
    }

    public static void sendSystemEmail(String subject, String body) {
        if (emailManager != null) {
            emailManager.addEmail(Configuration.getSystemEmail(), "", "", subject, body);
        }
    }

    public static void fireActivity(ActivityEvent event) {
        if (getIntegrationManager() != null) {
            getIntegrationManager().fireActivity(event);
        }
    }

    /**
     * Fires an activity event and an item-sold alert for the selection, then recurses with the
     * quantity multiplied. Sides of a main item are always visited; combos visit their items and
     * sides only when deep is set. For example, a combo of 3 with a side of quantity 2 reports 6
     * of that side.
     */
    public static void fireAddItemActivity(Selection selection, int quantity, Store store, Terminal terminal, User user, boolean deep) {
        if (selection instanceof com.selnoto.MainSelection) {
            com.selnoto.MainSelection mainSelection = (com.selnoto.MainSelection) selection;
            fireActivity(new ActivityEvent(ActivityEvent.ADD_ITEM, selection, quantity));
            AlertManager.sendItemSold(store, terminal, user, selection, quantity, selection.getPrice());
            for (com.selnoto.MainSelection.Side side : mainSelection.getActiveSides()) {
                fireAddItemActivity(side.getSelection(), side.getSelection().getQuantity() * quantity, store, terminal, user, false);
            }
        } else if (selection instanceof SideSelection) {
            fireActivity(new ActivityEvent(ActivityEvent.ADD_SIDE, selection, quantity));
            AlertManager.sendItemSold(store, terminal, user, selection, quantity, selection.getPrice());
        } else if (selection instanceof ComboSelection) {
            ComboSelection combo = (ComboSelection) selection;
            fireActivity(new ActivityEvent(ActivityEvent.ADD_ITEM, combo, quantity));
            AlertManager.sendItemSold(store, terminal, user, combo, quantity, selection.getPrice());
            if (deep) {
                for (com.selnoto.MainSelection main : combo.getActiveSelections()) {
                    fireAddItemActivity(main, main.getQuantity() * quantity, store, terminal, user, false);
                }
                for (com.selnoto.MainSelection.Side side : combo.getActiveSides()) {
                    fireAddItemActivity(side.getSelection(), side.getSelection().getQuantity() * quantity, store, terminal, user, false);
                }
            }
        }
    }

    public static CustomerOrder sendWorkingOrder() {
        return sendWorkingOrder(false);
    }

    /**
     * Runs under the order lock. wasSent is true when the order manager already holds this remote
     * id, and wasSentOnly skips orders that were never sent. Printing runs before the order is
     * written, so the printer manager compares against the previous backup.
     */
    public static CustomerOrder sendWorkingOrder(boolean wasSentOnly) {
        CustomerOrder order = null;
        getOrderManager().getOrderLock().lock();
        try {
            order = getOrderManager().getOrder();
            boolean wasSent = getOrderManager().contains(order.getRemoteId());
            if (!wasSentOnly || wasSent) {
                fireActivity(new ActivityEvent(ActivityEvent.SEND_ORDER, order));
                runPrinterManager();
                order = getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, getOrderBackupManager(), false, true, true));
                if (!wasSent) {
                    // The payments are copied to a list first, because each write replaces order
                    // with a new object.
                    ArrayList<com.selnoto.Payment> payments = new ArrayList<>();
                    for (com.selnoto.Payment payment : order.getPayments()) {
                        payments.add(payment);
                    }
                    for (com.selnoto.Payment payment : payments) {
                        order = getOrderManager().setOrder((Payment.writePayment((Payment)order.getPayment(payment.getRemoteId()), true)));
                    }
                }
                getOrderBackupManager().setOrder(order);
                Display.displayTotalDue(store, order, getOrderBackupManager());
            }
        } finally {
            getOrderManager().getOrderLock().unlock();
        }
        return order;
    }

    public static void runPrinterManager() {
        runPrinterManager(null);
    }

    /**
     * Future orders are skipped. A null announcer list means all of the store's printers.
     */
    public static void runPrinterManager(Vector<Announcer> announcers) {
        getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = getOrderManager().getOrder();
            if (!order.isFutureOrder()) {
                runPrinterManager(order, getOrderBackupManager(), announcers, false);
            }
        } finally {
            getOrderManager().getOrderLock().unlock();
        }
    }

    public static Hashtable<Announcer, Integer> runPrinterManager(CustomerOrder order, OrderBackupManager orderBackupManager, Vector<Announcer> announcers, boolean release) {
        return runPrinterManager(order, getTerminal(), orderBackupManager, announcers, release, false, true);
    }

    /**
     * Returns the announcers that failed, each with its reason code. Refunds and petty cash are
     * not printed. When both do-not-send flags are set, this one run compares against an empty
     * backup order. The release flag frees the caller's order and backup afterwards.
     */
    public static Hashtable<Announcer, Integer> runPrinterManager(CustomerOrder order, Terminal t, OrderBackupManager orderBackupManager, Vector<Announcer> announcers,
            boolean release, boolean force, boolean handleRunPrinterManagerError) {
        Hashtable<Announcer, Integer> failedAnnouncers = new Hashtable<>();
        if (!order.isFutureOrder()) {
            OrderBackupManager obm = orderBackupManager;
            boolean releaseObm = false;
            if (Boolean.parseBoolean(getStore().getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES"))) {
                order.checkHoldBasedOnPrepTimes(getStore(), true);
            }
            if (doNotSendOnPay && doNotSendOnPayActivated) {
                CustomerOrder o = getOrderManager().newOrder();
                obm = new OrderBackupManager();
                obm.setOrder(o);
                o.release();
                releaseObm = true;
                doNotSendOnPay = false;
                doNotSendOnPayActivated = false;
            }
            order.calculateSeats(getStore());
            if (order.getType() != CustomerOrder.TYPE_REFUND && order.getType() != CustomerOrder.TYPE_PETTY_CASH) {
                PrinterManager printerManager = getPrinterManager();
                Vector<Announcer> retryAnnouncers = new Vector<>();

                if(Boolean.parseBoolean(getStore().getParam("KITCHEN_PRINTERS_GROUP_BY_URL"))) {
                    // Group printers by URL and process each URL's printers together
                    HashMap<String, TreeMap<String, Announcer>> announcersByUrlByName = new HashMap<>();
                    // Disabled printers are dropped. Printers sharing a URL are sorted by name and
                    // sent in one processOrder call per URL, and failures from every call are
                    // merged. A null result from a call is skipped.
                    for(Announcer announcer : announcers == null ? getStore().getPrinters() : announcers) {
                        if(!announcer.isDisabled()) {
                            TreeMap<String, Announcer> byName = announcersByUrlByName.get(announcer.getURL());
                            if(byName == null) {
                                byName = new TreeMap<>();
                                announcersByUrlByName.put(announcer.getURL(), byName);
                            }
                            byName.put(announcer.getName(), announcer);
                        }
                    }
                    announcers = new Vector<>();
                    for(TreeMap<String, Announcer> byName : announcersByUrlByName.values()) {
                        Hashtable<Announcer, Integer> failed = printerManager.processOrder(order, obm, byName.values(), force);
                        if(failed != null) {
                            failedAnnouncers.putAll(failed);
                        }
                    }

                } else {
                    failedAnnouncers = printerManager.processOrder(order, obm, announcers == null ? getStore().getPrinters() : announcers, force);
                }
                // Builds a sentence such as "FAILED_TO_PRINT_TO A, B AND C". "AND" goes before the
                // last entry and commas before the others.
                if (failedAnnouncers != null && failedAnnouncers.size() > 0) {
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    StringBuilder errorMsg = new StringBuilder(resource.getString("FAILED_TO_PRINT_TO") + " ");
                    Iterator<Announcer> iter = failedAnnouncers.keySet().iterator();
                    boolean first = true;
                    while (iter.hasNext()) {
                        Announcer a = iter.next();
                        Integer reason = failedAnnouncers.get(a);
                        if (!first) {
                            if (!iter.hasNext()) {
                                errorMsg.append(" ").append(resource.getString("AND")).append(" ");
                            } else {
                                errorMsg.append(", ");
                            }
                        } else {
                            first = false;
                        }
                        // EXCEPTION_REASON_PRINTED_LOCAL means the job went to the local printer
                        // instead, so it is only reported. EXCEPTION_REASON_PRINTING_FAILED is
                        // reported and also queued for a retry prompt. Any other code is left out
                        // of the message.
                        if (reason.intValue() == PrinterManager.EXCEPTION_REASON_PRINTED_LOCAL) {
                            errorMsg.append(a.getName()).append(" (").append(a.getURL()).append(", ").append(resource.getString("PRINTED_TO_LOCAL_PRINTER")).append(")");
                        } else if (reason.intValue() == PrinterManager.EXCEPTION_REASON_PRINTING_FAILED) {
                            errorMsg.append(a.getName()).append(" (").append(a.getURL()).append(")");
                            retryAnnouncers.addElement(a);
                        }
                    }

                    // Without retryable printers, only a notification is shown, scheduled with
                    // callSerially on the UI thread. Otherwise, if requested, clones of the order
                    // and its backup go to the retry flow, so it does not share the live objects.
                    if (retryAnnouncers.isEmpty()) {
                        com.codename1.ui.Display.getInstance().callSerially(() -> new Notification(ResourceBundle.getInstance().getString("ERROR"), errorMsg.toString()).show());
                    } else {
                        if (handleRunPrinterManagerError) {
                            CustomerOrder tmpOrder = getOrderManager().cloneOrder(order, true, true, true, true, true);
                            OrderBackupManager tmpObm = new OrderBackupManager();
                            tmpObm.setOrder(obm.getBackupOrder());
                            FormManager.handleRunPrinterManagerError(tmpOrder, tmpObm, retryAnnouncers, errorMsg.toString());
                        }
                    }
                }
            }
            // The empty substitute backup is always released. The caller's objects are released
            // only when release is set.
            if (releaseObm) {
                obm.release();
            }
            if (release) {
                order.release();
                orderBackupManager.release();
            }
        }
        return failedAnnouncers;
    }
    
    public static void resetDoNoSendOnPay() {
        doNotSendOnPay = false;
        doNotSendOnPayActivated = false;
    }

    public static void activateDoNoSendOnPay() {
        doNotSendOnPayActivated = true;
    }

    /**
     * Reloads the do-not-send flag from the store and clears the activated flag. Each new order
     * therefore starts the rule afresh.
     */
    public static CustomerOrder newOrder() {
        doNotSendOnPay = Boolean.parseBoolean(getStore().getParam("DO_NOT_SEND_ON_PAY"));
        doNotSendOnPayActivated = false;
        return newOrder(getTerminal(), getUser());
    }

    /**
     * Creates an order for the given terminal and server. When TAX_ADJUSTMENT_METHOD is set, an
     * empty-named tax adjustment selection on seat 0 is added, with the parameter parsed as its
     * reference id; a non-numeric value throws.
     */
    public static CustomerOrder newOrder(com.selnoto.touchscreen.Terminal terminal, com.selnoto.touchscreen.User user) {
        CustomerOrder o = getOrderManager().newOrder();
        o.setServer(user);
        o.setTerminal(terminal);
        o.setSeats(0); // Set default seat to 0
        String taxAdjustmentMethod = getStore().getParam("TAX_ADJUSTMENT_METHOD");
        if (taxAdjustmentMethod != null && !taxAdjustmentMethod.isEmpty()) {
            TaxAdjustmentSelection sel = new TaxAdjustmentSelection(o);
            getOrderManager().initSelection(sel, true);
            sel.setName("");
            sel.setSeat(0);
            sel.setOrderedBy(getUser());
            sel.setRefId(Long.parseLong(taxAdjustmentMethod));
            o.add(sel);
        }
        return o;
    }

    /**
     * Deletes css/main.css in the app home folder and rewrites it from the bundled stylesheet,
     * replacing the exact text "font-size: 62.5%;" with the new value. For example, "75" gives
     * "font-size: 75%;". If the bundled text lacks that literal, the copy is unchanged.
     */
    public void setFontSize(String fontSize) throws IOException {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        String configurationFilename = fileSystemStorage.getAppHomePath() + "css" + fileSystemStorage.getFileSystemSeparator() + "main.css";
        fileSystemStorage.delete(configurationFilename);

        try (OutputStream outputStream = fileSystemStorage.openOutputStream(configurationFilename)) {
            String content = Util.readToString(com.codename1.ui.Display.getInstance().getResourceAsStream(getClass(), fileSystemStorage.getFileSystemSeparator() + "css$main.css"), "UTF-8");
            content = StringUtil.replaceAll(content, "font-size: 62.5%;", "font-size: " + fontSize + "%;");
            outputStream.write(content.getBytes());
            outputStream.flush();
        }
    }
    
    /**
     * Reads the ECR scale if present, otherwise the NCI scale, and returns null if neither exists
     * or reading fails. A zero or in-motion reading sets a message, and in motion only zeroes the
     * weight on one-time queries. Under capacity, over capacity, calibration faults and unit
     * mismatches always set an error and zero the weight.
     */
    public static Weight getWeight(int defaultWeight, boolean oneTimeQuery, Status status) {
        Weight weight = null;
        if(scaleECR != null) {
            try {
                int w = (int) scaleECR.getWeight();
                int unit = scaleECR.getLastUnit();
                String lastStatus = scaleECR.getLastStatus();
                if(scaleECR.isAtZero(lastStatus)) {
                    if(oneTimeQuery)
                        status.setMessage("Scale currently at zero.");
                    w = 0;
                } else if(scaleECR.isUnderCapacity(lastStatus)) {
                    status.setError(true);
                    status.setMessage("Scale under capacity, make sure scale is not sitting on anything");
                    w = 0;
                } else if(scaleECR.isOverCapacity(lastStatus)) {
                    status.setError(true);
                    status.setMessage("Scale is over capacity");
                    w = 0;
                } else if(scaleECR.isFaultCalibration(lastStatus)) {
                    status.setError(true);
                    status.setMessage("Scale is fault calibration");
                    w = 0;
                } else if(scaleECR.isInMotion(lastStatus)) {
                    if(oneTimeQuery) {
                        status.setError(true);
                        status.setMessage("Scale is in motion");
                        w = 0;
                    }
                } else if(unit != Manager.scaleUnit) {
                    status.setError(true);
                    status.setMessage("Scale unit mismatch. Please adjust units on scale.");
                    w = 0;
                }
                // The multiplier is divided into 10000 with integer division, and the reading is
                // scaled by the result. For example, a reading of 250 with multiplier 100 gives
                // 25000; with multiplier 3 the factor truncates to 3333.
                weight = new Weight((w * (10000 / scaleECR.getLastMultiplier())), false);
            } catch(Exception e) {
                // Failures are reported in status only for one-time queries. Either way, weight
                // stays null.
                if(oneTimeQuery) {
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
            }            
        }
        else if(scaleNCI != null) {
            try {
                int w = (int) scaleNCI.getWeight();
                int unit = scaleNCI.getLastUnit();
                String lastStatus = scaleNCI.getLastStatus();
                if(scaleNCI.isAtZero(lastStatus)) {
                    if(oneTimeQuery)
                        status.setMessage("Scale currently at zero.");
                    w = 0;
                } else if(scaleNCI.isUnderCapacity(lastStatus)) {
                    status.setError(true);
                    status.setMessage("Scale under capacity, make sure scale is not sitting on anything");
                    w = 0;
                } else if(scaleNCI.isOverCapacity(lastStatus)) {
                    status.setError(true);
                    status.setMessage("Scale is over capacity");
                    w = 0;
                } else if(scaleNCI.isFaultCalibration(lastStatus)) {
                    status.setError(true);
                    status.setMessage("Scale is fault calibration");
                    w = 0;
                } else if(scaleNCI.isInMotion(lastStatus)) {
                    if(oneTimeQuery) {
                        status.setError(true);
                        status.setMessage("Scale is in motion");
                        w = 0;
                    }
                } else if(unit != Manager.scaleUnit) {
                    status.setError(true);
                    status.setMessage("Scale unit mismatch. Please adjust units on scale.");
                    w = 0;
                }
                weight = new Weight((w * (10000 / scaleNCI.getLastMultiplier())), false);
            } catch(Exception e) {
                if(oneTimeQuery) {
                    status.setError(true);
                    status.setMessage(e.getMessage());
                }
            }            
        }
        return weight;
    }
    
    /**
     * A weight value plus a flag saying whether it was entered by hand. getWeight always creates
     * it with manual set to false.
     */
    public static class Weight {
        int weight = 0;
        boolean manual = false;
        
        public Weight(int weight, boolean manual) {
            this.weight = weight;
            this.manual = manual;
        }
        
        public int getWeight() {
            return weight;
        }
        
        public boolean isManual() {
            return manual;
        }
    }
    
    /**
     * Probes a fixed external host with a 250 ms timeout, then the store server, then the external
     * host again. It returns true at the first success.
     */
    public static boolean isOnline() {
        int timeout = 250;
        boolean online = Utils.isReachable("8.8.8.8", timeout);
        if (!online) {
            online = isServerOnline();
            if (!online) {
                online = Utils.isReachable("8.8.8.8", timeout);
            }
        }
        return online;
    }

    /**
     * Pings the store server with a 200 ms connect and read timeout, authenticating with the store
     * id and this device's id. Any exception counts as offline.
     */
    public static boolean isServerOnline() {
        int timeout = 200;
        boolean online = false;
        try {
            FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/store/ping")
                    .timeout(timeout)
                    .readTimeout(timeout)
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), timeout, timeout);

            if (result.getStatus().isSuccess()) {
                online = true;
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return online;
    }


    /**
     * Runs on terminalStatusThread. It probes every address .1 to .254 on this machine's
     * last-octet segment. For example, a host ending in .37 checks .1 to .254 except .37 and the
     * excluded addresses. Known terminals whose endpoint is open or missing are skipped.
     */
    public static void discovery(ArrayList<String> excludeIps) {
        terminalStatusThread.run(()-> {
            try {
                InetAddress localAddress = InetAddress.getLocalHost();
                String ip = localAddress.getHostAddress();
                String segment = ip.substring(0, ip.lastIndexOf(".") + 1);
                for (int i = 1; i < 255; i++) {
                    String current = segment + i;
                    if (!ip.equals(current) && !excludeIps.contains(current)) {
                        boolean process = true;
                        Terminal t = getTerminal(current);
                        if (t != null) {
                            EventClientEndPoint ecep = t.getEventClientEndPoint();
                            if (ecep == null || ecep.isOpen()) {
                                process = false;
                            }
                        }
                        if (process) {
                            Socket socket = new Socket(10);
                            // The lock is taken before connecting, and the callbacks are
                            // synchronized on the same socket. Their notify therefore cannot run
                            // until wait has released the lock, so the wakeup is never lost.
                            synchronized (socket) {
                                Log.p("************ Discovery Socket Connect: " + current + ":" + Configuration.DEFAULT_REST_API_PORT + " ************");
                                com.codename1.io.Socket.connect(current, Configuration.DEFAULT_REST_API_PORT, socket);
                                socket.wait();
                            }
                            // A reachable host gets a DiscoveryEvent over a temporary event
                            // socket. A timer closes that socket after 5 seconds and then cancels
                            // itself.
                            if (socket.isConnected()) {
                                socket.close();
                                Terminal terminal = new Terminal(-1l);
                                DiscoveryEvent discoveryEvent = new DiscoveryEvent();
                                terminal.setNetworkName(current);
                                discoveryEvent.setSourceId(getTerminal().getId());
                                discoveryEvent.setSourceHostAddress(ip);
                                discoveryEvent.setHostAddress(ip);
                                discoveryEvent.setDate(new Date());
                                Log.p("************ Discovery EventSocket: ws://" + current + ":" + Configuration.DEFAULT_REST_API_PORT + " ************");
                                Terminal.EventSocket client = new Terminal.EventSocket(terminal);
                                try {
                                    client.connect(Configuration.getSocketConnectTimeout());
                                    client.sendMessage(discoveryEvent);
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                                try {
                                    Timer closeTimer = new Timer();
                                    closeTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            try {
                                                client.close();
                                            } finally {
                                                closeTimer.cancel();
                                            }
                                        }
                                    }, 5000);
                                } catch (Exception e) {
                                    Log.e(e);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        });
    }

    /**
     * && binds before ||. Native code scanning alone is enough. Otherwise the payment terminal
     * client needs some scan mode, MODULE_BAR_CODE must be on, and bar codes must be printed on
     * either customer receipts or payments.
     */
    public static boolean supportsScan() {
        Store store = Manager.getStore();
        TerminalClient terminalClient = Manager.getTerminalClient();
        return CodeScanner.isSupported()
        || (terminalClient != null && (terminalClient.supportsScanRear() || terminalClient.supportsScanFront() || terminalClient.supportsScanLaser())) && Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && (!Boolean.parseBoolean(store.getParam("CUSTOMER_RECEIPT_DO_NOT_PRINT_BAR_CODE")) || Boolean.parseBoolean(store.getParam("PAYMENT_PRINT_BAR_CODE")));
    }
    
    /**
     * Prefers the payment terminal's rear camera, then its front camera, then its laser scanner,
     * and falls back to the QR scanner library. If the terminal call throws after a mode was
     * chosen, no fallback happens.
     */
    public static void scan() {
        TerminalClient terminalClient = Manager.getTerminalClient();
        boolean tryQRScanner = true;
        if(terminalClient != null) {
            try {
                if (terminalClient.supportsScanRear()) {
                    tryQRScanner = false;
                    terminalClient.scanRear();
                } else {
                    if (terminalClient.supportsScanFront()) {
                        tryQRScanner = false;
                        terminalClient.scanFront();
                    } else {
                        if (terminalClient.supportsScanLaser()) {
                            tryQRScanner = false;
                            terminalClient.scanLaser();
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            }
        }
        if(tryQRScanner) {
            com.codename1.ui.Display.getInstance().setProperty("scanAllCodeTypes", "true");
            QRScanner.scanBarCode(new ScanResult() {
                @Override
                public void scanCompleted(final String contents, final String formatName, final byte[] rawBytes) {
                    String prefix = Configuration.getParam("BARCODE_PREFIX");
                    String suffix = Configuration.getParam("BARCODE_SUFFIX");
                    Log.p("QRScanner Contents / Format: " + contents + " / " + formatName);
                    String code = contents;
                    // Up to two trailing CR or LF characters are removed, for example "123\r\n"
                    // becomes "123". The prefix and suffix are then stripped as in read().
                    if (code != null && (code.endsWith("\n") || code.endsWith("\r"))) {
                        code = code.substring(0, code.length() - 1);
                    }
                    if (code != null && (code.endsWith("\n") || code.endsWith("\r"))) {
                        code = code.substring(0, code.length() - 1);
                    }
                    if (prefix != null && code.startsWith(prefix)) {
                        code = code.substring(prefix.length());
                    }
                    if (suffix != null && code.endsWith(suffix)) {
                        int index = code.lastIndexOf(suffix);
                        code = code.substring(0, index);
                    }
                    FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(new Scan(code, formatName)));
                }
                
                @Override
                public void scanCanceled() {
                    Log.p("QRScanner Cancelled");
                }
                
                @Override
                public void scanError(int errorCode, String message) {
                    Log.p("QRScanner Error: " + message);
                }
            });
        }
    }

    /**
     * True when the store's customer-profile parameter is non-empty and its payment-type parameter
     * is absent.
     */
    public static boolean requiresPaymentProfile() {
        return Manager.getStore().getParam("STRIPE_CUSTOMER") != null && !Manager.getStore().getParam("STRIPE_CUSTOMER").isEmpty() && Manager.getStore().getParam("STRIPE_PAYMENT_TYPE") == null;
    }

    /**
     * A socket whose connect callbacks store the streams and notify the discovery thread waiting
     * on this object. A connection error leaves both streams null.
     */
    static class Socket extends SocketConnection {
        private InputStream inputStream;
        private OutputStream outputStream;
        
        public Socket(int connectTimeout) {
            super(connectTimeout);
        }
        
        @Override
        public synchronized void connectionError(int errorCode, String message) {
            inputStream = null;
            outputStream = null;
            notify();
        }
        
        @Override
        public synchronized void connectionEstablished(InputStream is, OutputStream os) {
            inputStream = is;
            outputStream = os;
            notify();
        }
        
        /**
         * Closes only the input stream, after checking isConnected, and clears both stream fields.
         */
        public synchronized void close() {
            if(isConnected()) {
                try {
                    inputStream.close();
                } catch(IOException e) {
                    Log.e(e);
                }
                inputStream = null;
                outputStream = null;
            }
        }
    }
}
