/*
 * Sends an order's progress to the customer-facing outputs. These are a line display driven
 * through an EscPos or PTC object, a payment terminal's line-item screen reached through
 * TerminalClient, and two WebSockets that push JSON to a secondary order-detail screen and a
 * Nosher display. All state is static: initDisplay sets the display connection and driver, and the
 * getters create the two sockets lazily under one shared lock. The public display methods write to
 * whichever outputs exist, then queue socket sends on a single-thread executor so the sends leave
 * in call order without blocking the caller. The Lock variants take the order manager's lock
 * before reading the current order, and the Nosher socket also turns incoming payment messages
 * into UI events.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.util.EasyThread;
import com.codename1.util.StringUtil;
import com.selnoto.device.EscPos;
import com.selnoto.device.PTC;
import com.selnoto.event.UIEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.Executors;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.ui.DisplayInfo;
import com.selnoto.touchscreen.ui.NosherOrder;
import com.selnoto.touchscreen.ui.NosherPayment;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Display {
    /**
     * Socket that only sends, used for the secondary order-detail screen. Every inbound message is
     * ignored, and the callbacks only log, and only when debug is set.
     */
    public static class EventSocket extends WebSocket implements com.selnoto.event.EventClientEndPoint {
        protected boolean debug;
        public EventSocket() {
            super("ws://" + Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL"));
        }
        
        @Override
        public void close() {
            // Sets the auto-reconnect interval to 0 before closing, replacing the 10000 set in
            // getEventSocket.
            super.autoReconnect(0);
            super.close();
        }
        
        @Override
        public void onOpen() {
            if ( debug ) Log.p("onOpenDisplay");
        }

        @Override
        public void onClose(int statusCode, String reason) {
            // The status code and reason are dropped, so both close callbacks end in the same log
            // line.
            onClose();
        }

        @Override
        public void onClose() {
            if ( debug ) Log.p("onCloseDisplay");
        }

        @Override
        public void onError(Exception throwable) {
            // Wraps the Exception so both error callbacks share the Throwable overload.
            onError(new Throwable(throwable));
        }

        @Override
        public void onError(Throwable throwable) {
            if ( debug ) Log.p("onErrorDisplay"); 
        }
        
        @Override
        public void onMessage(String message) {
        }
        
        @Override
        public void onMessage(byte[] message) {
        }

        @Override
        public void onMessage(com.selnoto.event.EventMessage eventMessage) throws Exception {
            // We only need to send
        }

        @Override
        public void sendMessage(com.selnoto.event.EventMessage eventMessage) throws Exception {
            // A null event is sent as the plain text ping rather than as JSON. Any other event is
            // serialised whole by the default mapper.
            if ( eventMessage == null )
                send("ping");
            else
                send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(eventMessage));
        }

        @Override
        public boolean isOpen() {
            // Only the OPEN state counts as open, so connecting or closing sockets are treated as
            // not open, and getEventSocket rebuilds them.
            return getReadyState() == WebSocketState.OPEN;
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
     * Two-way socket for the Nosher display: it sends NosherOrder JSON and turns each inbound text
     * or binary message into a NosherPayment UI event.
     */
    public static class NosherEventSocket extends WebSocket {
        protected boolean debug;
        public NosherEventSocket() {
            super("ws://" + Configuration.getParam("TS_NOSHER_DISPLAY_URL"));
        }
        
        @Override
        public void close() {
            // Sets the auto-reconnect interval to 0 before closing, replacing the 10000 set in
            // getNosherEventSocket.
            super.autoReconnect(0);
            super.close();
        }
        
        @Override
        public void onOpen() {
            if ( debug ) Log.p("onOpenNosherDisplay");
        }

        @Override
        public void onClose(int statusCode, String reason) {
            if ( debug ) Log.p("onCloseNosherDisplay");
        }

        @Override
        public void onError(Exception throwable) {
            if ( debug ) Log.p("onErrorNosherDisplay"); 
        }
        
        @Override
        public void onMessage(String message) {
            fireMessage(message);
        }
        
        @Override
        public void onMessage(byte[] message) {
            try {
                // Binary frames are decoded as UTF-8 and then take the same path as text frames.
                // UTF-8 is a charset every Java platform must support, so the catch only logs.
                fireMessage(new String(message, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                Log.e(e);
            }
        }
        
        private void fireMessage(String message) {
            // Parsing and event firing run on UIManager.fireChangeThread rather than on the socket
            // callback. Any parse or mapping failure is logged there and the message is dropped.
            UIManager.fireChangeThread.run(() ->  {
                try {
                    String msg = message;
                    // Peels any number of leading and trailing double quotes, so a payload that
                    // arrives as a quoted JSON string becomes bare JSON.
                    while ( msg.startsWith("\"") )
                        msg = msg.substring(1);
                    while ( msg.endsWith("\"") )
                        msg = msg.substring(0, msg.length()-1);

                    // Removes every backslash. For example, the escaped text {\"a\":1} becomes
                    // {"a":1}. Backslashes inside values are removed too.
                    msg = StringUtil.replaceAll(msg, "\\", "");
                    Log.p("NosherPayment: " + msg);
                    Map map = ObjectMapperProvider.getDefaultMapper().readValue(msg, Map.class);
                    Map m = new HashMap();
                    String id = null;
                    // The @class entry names NosherPayment, so the rebuilt map can be read back as
                    // that class.
                    m.put("@class", NosherPayment.class.getName());
                    for (String key : (Set<String>) map.keySet()) {
                        Object value = map.get(key);
                        // The id is kept out of the map and set after conversion. The cast means a
                        // non-string id throws, and the whole message is then dropped.
                        if ( key.equals("id") )
                            id = (String) value;
                        else if ( value instanceof Number ) {
                            // Numbers become whole-number strings through longValue, so 1500 gives
                            // "1500" and 12.7 gives "12". Other values become their toString text,
                            // and null stays null.
                            m.put(key, Long.toString(((Number) value).longValue()));
                        } else
                            m.put(key, value == null ? null : value.toString());
                    }
                    // Round-trips the all-string map through JSON text to turn it into a
                    // NosherPayment.
                    NosherPayment nosherPayment = ObjectMapperProvider.getDefaultMapper().readValue(ObjectMapperProvider.getDefaultMapper().writeValueAsString(m),NosherPayment.class);
                    nosherPayment.setId(id);
                    FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(nosherPayment));                    
                } catch(Exception e) {
                    Log.e(e);
                }
            });
        }

        /**
         * Sends the whole NosherOrder as one JSON text frame. Serialisation or send failures
         * propagate to the caller.
         */
        public void sendMessage(com.selnoto.touchscreen.ui.NosherOrder nosherOrder) throws Exception {
            send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(nosherOrder));
        }

        public boolean isOpen() {
            return getReadyState() == WebSocketState.OPEN;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }
    
    /**
     * Single worker thread: the socket sends queued by sendMessage and sendNosherMessage run one
     * at a time in submission order, and the caller never waits on the network.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards creation, replacement and reset of both socket fields. Java monitors are reentrant,
     * so the getters can call the reset methods and themselves while holding it.
     */
    private static final Object lock = new Object();

    /**
     * Set by initDisplay. A null display means no line display, and each line-display method then
     * returns without output.
     */
    private static DisplayConnection displayConn = null;
    private static com.selnoto.device.Display display = null;
    private static EventSocket eventSocket = null;
    private static NosherEventSocket nosherEventSocket = null;
    /**
     * Set only after a successful Q20L bitmap upload, so later initDisplay calls skip the upload
     * once it has worked.
     */
    private static boolean q20LBitmapUploaded = false;
    /**
     * Last values read from Configuration by initDisplay, kept public for other code to read.
     */
    public static String displayClassName = null;
    public static String displayConnectionType = null;
    public static String displayUrl = null;
    
    /**
     * Returns the order-detail socket, creating it on first use, dropping it when the feature is
     * disabled, and rebuilding it when it is no longer open. It returns null when the feature is
     * disabled or no URL is configured.
     */
    public static EventSocket getEventSocket() {
        synchronized(Display.lock) {
            boolean displayEnabled = Configuration.getBooleanParam("TS_SECONDARY_ORDER_DETAIL_ENABLED");
            // Disabling the feature closes any live socket, so the method returns null.
            if (!displayEnabled) {
                if ( eventSocket != null )
                    resetEventSocket();
            } else {
                if ( eventSocket == null ) {
                    String displayUrl = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL");
                    // A null or empty URL leaves the field null, and callers then skip sending.
                    if ( displayUrl != null && !displayUrl.isEmpty() ) {
                        eventSocket = new EventSocket();
                        // The reconnect interval is set before connect is called. The socket is
                        // returned right after connect, before any open callback.
                        eventSocket.autoReconnect(10000);
                        eventSocket.connect(Configuration.getSocketConnectTimeout());
                    }
                } else if ( !eventSocket.isOpen() ) {
                    resetEventSocket();
                    getEventSocket();
                }
            }
        }
        // Read after the lock is released, so a concurrent reset can make this return null.
        return eventSocket;
    }
    
    /**
     * The finally block clears the field even when close throws, so the next get builds a new
     * socket.
     */
    public static void resetEventSocket() {
        synchronized(Display.lock) {
            if ( eventSocket != null ) {
                try {
                    eventSocket.close();
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    eventSocket = null;
                }
            }
        }
    }

    /**
     * Same life cycle as getEventSocket, but driven by the TS_NOSHER_DISPLAY_ENABLED and
     * TS_NOSHER_DISPLAY_URL keys and the nosherEventSocket field.
     */
    public static NosherEventSocket getNosherEventSocket() {
        synchronized(Display.lock) {
            boolean displayEnabled = Configuration.getBooleanParam("TS_NOSHER_DISPLAY_ENABLED");
            if (!displayEnabled) {
                if ( nosherEventSocket != null )
                    resetNosherEventSocket();
            } else {
                if ( nosherEventSocket == null ) {
                    String displayUrl = Configuration.getParam("TS_NOSHER_DISPLAY_URL");
                    if ( displayUrl != null && !displayUrl.isEmpty() ) {
                        nosherEventSocket = new NosherEventSocket();
                        nosherEventSocket.autoReconnect(10000);
                        nosherEventSocket.connect(Configuration.getSocketConnectTimeout());
                    }
                } else if ( !nosherEventSocket.isOpen() ) {
                    resetNosherEventSocket();
                    getNosherEventSocket();
                }
            }
        }
        return nosherEventSocket;
    }
    
    /**
     * The finally block clears the field even when close throws, so getNosherEventSocket builds a
     * new socket next time.
     */
    public static void resetNosherEventSocket() {
        synchronized(Display.lock) {
            if ( nosherEventSocket != null ) {
                try {
                    nosherEventSocket.close();
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    nosherEventSocket = null;
                }
            }
        }
    }

    /**
     * Sends without a pay QR code.
     */
    private static void sendMessage(CustomerOrder order) {
        sendMessage(order, false);        
    }
    
    /**
     * Builds the DisplayInfo on the caller's thread, while any order lock the caller holds is
     * still held. Only the send is queued on the executor. When the feature is disabled nothing is
     * queued.
     */
    private static void sendMessage(CustomerOrder order, boolean showPayQrCode) {
        boolean displayEnabled = Configuration.getBooleanParam("TS_SECONDARY_ORDER_DETAIL_ENABLED");
        String qrCodeContent = null;
        if (displayEnabled && showPayQrCode) {
            // The QR content is the order's Nosher pay URL, and only when the caller asks for it.
            // Otherwise DisplayInfo gets null.
            qrCodeContent = order.getNosherPayUrl();
        }
        DisplayInfo displayInfo = displayEnabled ? new DisplayInfo(order, qrCodeContent) : null;
        if ( displayInfo != null )
            executor.execute(() -> {
                // The socket is fetched inside the task, so lazy connection and rebuilding happen
                // on the executor thread. A null socket drops the message silently.
                if ( Display.getEventSocket() != null ) {
                    UIEventMessage event = new UIEventMessage();
                    // Stamps the event with the store id, the terminal's network name and the
                    // current time before wrapping the DisplayInfo.
                    event.setSourceId(Manager.getStore().getId());
                    event.setHostAddress(Manager.getTerminal().getNetworkName());
                    event.setDate(new Date());
                    event.setMappable(displayInfo);
                    try {
                        Display.getEventSocket().sendMessage(event);
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }); 
    }

    private static void sendNosherMessage(CustomerOrder order) {
        sendNosherMessage(order, false);        
    }

    /**
     * Nosher counterpart of sendMessage. The NosherOrder is built on the caller's thread, and only
     * the send is queued.
     */
    private static void sendNosherMessage(CustomerOrder order, boolean allowPayment) {
        boolean displayEnabled = Configuration.getBooleanParam("TS_NOSHER_DISPLAY_ENABLED");
        NosherOrder nosherOrder = displayEnabled ? new NosherOrder(order) : null;
        if ( nosherOrder != null ) {
            // Without allowPayment the total is forced to 0. Only displayTotalDue and the two
            // displayLineItems methods can pass true.
            if ( !allowPayment )
                nosherOrder.setTotal(0L);
            executor.execute(() -> {
                if ( Display.getNosherEventSocket() != null ) {
                    try {
                        Display.getNosherEventSocket().sendMessage(nosherOrder);
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }); 
        }
    }

    /**
     * Reads the display settings, replaces any previous line-display connection, builds the
     * protocol driver and shows the greeting. It may also start a one-off Q20L bitmap upload.
     */
    public static void initDisplay() {
        displayClassName = Configuration.getDisplayProtocolType();
        displayUrl = Configuration.getDisplayUrl();
        displayConnectionType = Configuration.getDisplayConnectionType();
        
        // Closes the old connection first, so calling initDisplay again replaces it rather than
        // adding a second one. A failing close is logged and the reference is dropped anyway.
        if (displayConn != null) {
            try {
                displayConn.close();
            } catch (Exception e) {
                Log.e(e);
            }
            displayConn = null;
        }
        display = null;

        // A null or empty protocol class name means no line display, and display stays null.
        if (displayClassName != null && displayClassName.length() > 0) {
            displayConn = new DisplayConnection();
            try {
                Log.p("************ DISPLAY ************");
                Log.p("Initializing...");
                Log.p("Classname: " + displayClassName);
                Log.p("ConnectionType: " + displayConnectionType);
                Log.p("DisplayURL: " + displayUrl);
                // The connection must be open before getOutputStream, because the driver writes
                // straight to that stream.
                displayConn.connect(displayConnectionType, displayUrl);
                Log.p("Connected");
                OutputStream out = displayConn.getOutputStream();
                // Each driver is accepted under either package name. Any other name leaves display
                // null, so no greeting is shown and the display methods return early.
                if (displayClassName.equals("com.selnoto.device.EscPos") || displayClassName.equals("com.d2asystems.device.EscPos")) {
                    display = new EscPos(out);
                } else if (displayClassName.equals("com.selnoto.device.PTC") || displayClassName.equals("com.d2asystems.device.PTC")) {
                    display = new PTC(out);
                } 
                if (display != null) {
                    Log.p("Initialized");
                    // Runs init and clear before the greeting, so the greeting is written to a
                    // reset screen.
                    displayInit();
                    displayGreeting();
                    Log.p("Displayed Greeting");
                }
            } catch (Exception e) {
                Log.e(e);
                try {
                    displayConn.close();
                } catch (Exception ex) {
                    Log.e(ex);
                }
                displayConn = null;
                display = null;
            }
        }
        // Runs on every initDisplay while the upload has not yet succeeded, each time on a new
        // named EasyThread.
        if ( Configuration.hasQ20L() && !q20LBitmapUploaded ) {
            EasyThread easyThread = EasyThread.start("displayBitmap");
            easyThread.run(() -> {
                try {
                    TerminalClient tc = Manager.getTerminalClient();
                    // The flag is set only on a true result. A false result or an exception leaves
                    // it clear, so the next initDisplay tries again.
                    if ( tc.displayBitmap(Manager.getStore(), Manager.getTerminal(), "", null) )
                        q20LBitmapUploaded = true;
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    // Kills the thread in finally, so it ends after this single task whatever the
                    // outcome.
                    easyThread.kill();
                }
            });
        }
    }   
    
    /**
     * Resets the driver, then clears the screen. Errors are logged and do not stop the caller.
     */
    public static void displayInit() {
        if (display != null) {
            try {
                display.init();    
                display.clearDisplay();
            } catch (Exception e) {
                Log.e(e);
            }    
        }
    }
    
    /**
     * Writes the idle screen. It shows the configured greeting when the terminal has a cash drawer
     * and the store is cashed in, and a localized register-closed line otherwise.
     */
    private static void displayGreeting(Store store, int charsPerLine) {
        if (display != null) {
            String toDisplayUp;
            String toDisplayDown;
            if ( Manager.getTerminal().getCashDrawerCount() > 0 && store.isCashedInNoLock(Manager.getTerminal()) ) {
                toDisplayUp = Configuration.getDisplayGreetingLine1();
                toDisplayDown = Configuration.getDisplayGreetingLine2();
            } else {
                String locale = store.getDisplayLocale();
                ResourceBundle resource = ResourceBundle.getInstance(locale);
                toDisplayUp = resource.getString("DISPLAY_REGISTER_CLOSED");
                toDisplayDown = "";
            }
            try {
                display.clearDisplay();
                // Each non-empty configured line is centred on its own row. When both lines are
                // empty, the store name is wrapped over the two rows instead.
                if (toDisplayUp.length() > 0 || toDisplayDown.length() > 0) {
                    if (toDisplayUp.length() > 0) {
                        display.writeUp(Formatter.center(toDisplayUp, ' ', charsPerLine));
                    }
                    if (toDisplayDown.length() > 0) {
                        display.writeDown(Formatter.center(toDisplayDown, ' ', charsPerLine));
                    }
                } else {
                    // No greeting configured: wrap the store name over both lines at word boundaries
                    toDisplayUp = store.getName();
                    int pos;
                    // Moves whole trailing words to the lower line until the top fits. With
                    // charsPerLine 20 and "The Corner Coffee Shop Downtown" (31 chars), Downtown
                    // moves down first and then Shop, leaving "The Corner Coffee" (17) on top.
                    while (toDisplayUp.length() > charsPerLine) {
                        pos = toDisplayUp.lastIndexOf(' ');
                        // A top line with no space cannot be wrapped further, so the loop stops.
                        if (pos == -1) {
                            break;
                        }
                        toDisplayDown = toDisplayUp.substring(pos + 1) + (toDisplayDown == null ? "" : " " + toDisplayDown);
                        toDisplayUp = toDisplayUp.substring(0, pos);
                    }
                    // A single word longer than the row is cut at charsPerLine, and its remainder
                    // becomes the lower line.
                    if (toDisplayUp.length() > charsPerLine) {
                        toDisplayDown = toDisplayUp.substring(charsPerLine);
                        toDisplayUp = toDisplayUp.substring(0, charsPerLine);
                    }
                    display.writeUp(Formatter.center(toDisplayUp, ' ', charsPerLine));
                    if (toDisplayDown != null) {
                        // The lower line is truncated to the row width before centring, so extra
                        // wrapped words are cut off.
                        display.writeDown(Formatter.center(Formatter.trunc(toDisplayDown, "", charsPerLine), ' ', charsPerLine));
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Shows one selection on the line display. The upper row holds the item and its signed amount,
     * and the lower row holds the running total. With displayTotal false, the upper row holds the
     * item and the lower row its right-aligned amount.
     */
    private static void display(Store store, CustomerOrder o, com.selnoto.MainSelection mainselection, boolean remove, boolean displayTotal, int charsPerLine) {
        if (display != null) {
            String locale = store.getDisplayLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            String toDisplay;
            try {
                int quantity = mainselection.getQuantity();
                display.clearDisplay();
                if (displayTotal) {
                    // The amount is the charge minus the complimentary part, with a leading minus
                    // when the item is being removed. The leading space keeps it apart from the
                    // name.
                    toDisplay = " " + (remove ? "-" : "") + Formatter.formatAmount(mainselection.getCharge() - mainselection.getComplimentaryAmount());
                    // The name is truncated and padded to the width left over. With charsPerLine
                    // 20 and a 6-char amount part, quantity 3 of Latte gives "3-Latte" padded to
                    // 14. A quantity of 1 shows the name alone.
                    String toDisplayLeft = Formatter.rpad(Formatter.trunc((quantity > 1 ? (quantity + "-") : "") + mainselection.getName(), "", charsPerLine - toDisplay.length()), ' ', charsPerLine - toDisplay.length());
                    toDisplay = toDisplayLeft + toDisplay;
                    display.writeUp(toDisplay);
                    toDisplay = resource.getString("DISPLAY_TOTAL") + ":";
                    // The total uses getBalanceDue, so any suggested gratuity still owed is
                    // included. The line is truncated to the row width.
                    toDisplay += Formatter.lpad(Formatter.formatAmount(getBalanceDue(o)), ' ', charsPerLine - toDisplay.length());
                    display.writeDown(Formatter.trunc(toDisplay, "", charsPerLine));
                } else {
                    display.writeUp(Formatter.rpad(((quantity > 1 ? (quantity + "-") : "") + mainselection.getName()), ' ', charsPerLine));
                    display.writeDown(Formatter.lpad((remove ? "-" : "") + Formatter.formatAmount(mainselection.getCharge() - mainselection.getComplimentaryAmount()), ' ', charsPerLine));
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    public static void displayCashPayment(Store store, long cashTendered, long changeDue, boolean refund, boolean voided, int charsPerLine) {
        if (display != null) {
            String toDisplay = null;
            String locale = store.getDisplayLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            try {
                display.clearDisplay();
                // The label is chosen in priority order: voided first, then refunded, then
                // tendered.
                toDisplay = (voided ? resource.getString("DISPLAY_CASH_VOIDED") : (refund ? resource.getString("DISPLAY_CASH_REFUNDED") : resource.getString("DISPLAY_CASH_TENDERED"))) + ":";
                // The padding width is the row width minus the label length, so the amount ends at
                // the right edge.
                toDisplay += Formatter.lpad(Formatter.formatAmount(cashTendered), ' ', charsPerLine - toDisplay.length());
                display.writeUp(toDisplay);
                // The change-due row is written only for a plain tender. Refunds and voids leave
                // the lower row blank after the clear.
                if (!refund && !voided) {
                    toDisplay = resource.getString("DISPLAY_CHANGE_DUE") + ":";
                    toDisplay += Formatter.lpad(Formatter.formatAmount(changeDue), ' ', charsPerLine - toDisplay.length());
                    display.writeDown(toDisplay);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Same layout as displayCashPayment. The upper row holds the paid, refunded or voided amount,
     * and the lower row always holds the payment type label, right-aligned.
     */
    public static void displayNonCashPayment(Store store, long amountPaid, String paymentInfo, boolean refund, boolean voided, int charsPerLine) {
        if (display != null) {
            String toDisplay = null;
            String locale = store.getDisplayLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            try {
                display.clearDisplay();
                toDisplay = (voided ? resource.getString("DISPLAY_AMOUNT_VOIDED") : (refund ? resource.getString("DISPLAY_AMOUNT_REFUNDED") : resource.getString("DISPLAY_AMOUNT_PAID"))) + ":";
                toDisplay += Formatter.lpad(Formatter.formatAmount(amountPaid), ' ', charsPerLine - toDisplay.length());
                display.writeUp(toDisplay);
                toDisplay = resource.getString("DISPLAY_PAYMENT_TYPE") + ":";
                toDisplay += Formatter.lpad(paymentInfo, ' ', charsPerLine - toDisplay.length());
                display.writeDown(toDisplay);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Writes only the upper row, with the total label and the right-aligned amount. The lower row
     * stays blank after the clear.
     */
    public static void displayTotalDue(Store store, long totalDue, int charsPerLine) {
        if (display != null) {
            String toDisplay = null;
            String locale = store.getDisplayLocale();
            ResourceBundle resource = ResourceBundle.getInstance(locale);
            try {
                display.clearDisplay();
                toDisplay = resource.getString("DISPLAY_TOTAL") + ":";
                toDisplay += Formatter.lpad(Formatter.formatAmount(totalDue), ' ', charsPerLine - toDisplay.length());
                display.writeUp(toDisplay);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Adds any suggested gratuity not yet added to the balance. With 300 suggested and 100 given,
     * 200 is added. For a refund, the sign flips, so 200 becomes -200 and nothing is added. Any
     * non-positive result adds 0.
     */
    public static long getBalanceDue(CustomerOrder order) {
        long gratSuggested = order.getGratuitySuggested();
        long grat = order.getGratuity();
        long gratDue = (order.getType() == CustomerOrder.TYPE_REFUND ? -(gratSuggested - grat) : gratSuggested - grat);
        return order.getBalanceDue() + (gratDue <= 0 ? 0 : gratDue);
    }
    
    /**
     * Shows the idle greeting and sends a null order to both sockets. Both sends are still
     * attempted when no line display exists.
     */
    public static void displayGreeting() {
        if (display != null) {
            try {
                displayGreeting(Manager.getStore(), Configuration.getDisplayNumColumns());
            } catch (Exception e) {
                Log.e(e);
            }
        }
        sendMessage(null);
        sendNosherMessage(null);
    }
    
    /**
     * Updates the outputs for a selection change only when some consumer exists. That means a line
     * display, a payment terminal that supports line items, or an order-detail socket that was
     * already created.
     */
    public static void displaySelectionLock(com.selnoto.MainSelection mainSel, boolean remove) {
        boolean process = false;
        if (display != null) {
            process = true;
        } else if ( Manager.getTerminal().getPaymentTerminal() != null ) {
            TerminalClient tc = Manager.getTerminalClient();
            if ( tc != null && tc.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal()) ) {
                process = true;
            }
        }
        // Reads the field directly, so this check never creates the socket. The Nosher socket is
        // not part of this decision.
        if ( eventSocket != null ) {
            process = true;
        }
        if ( process ) {
            // Holds the order lock while the messages are built and the line items prepared, so
            // the order cannot change partway through. The finally block always releases it.
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Display.sendMessage(order);
                Display.sendNosherMessage(order);
                Display.displaySelection(order, mainSel, remove);
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
    }

    /**
     * Pushes one selection change to the line display, the payment terminal and both sockets. The
     * sockets are updated even when the other two outputs are absent.
     */
    public static void displaySelection(CustomerOrder o, com.selnoto.MainSelection mainSel, boolean remove) {
        // Only selections with a parent that is not a ComboSelection go to the line display, so
        // combo components are not shown one by one.
        if ( display != null && mainSel != null && mainSel.getParent() != null && !(mainSel.getParent() instanceof ComboSelection) ) {
            try {
                // The running total is shown unless the order is a quick sale and
                // QS_SHOW_TOTAL_BUTTON is set.
                display(Manager.getStore(), o, mainSel , remove, !o.isQuickSale() || !Configuration.getBooleanParam("QS_SHOW_TOTAL_BUTTON"), Configuration.getDisplayNumColumns());
            } catch (Exception e) {
                Log.e(e);
            }
        }
        if ( Manager.getTerminal().getPaymentTerminal() != null ) {
            TerminalClient tc = Manager.getTerminalClient();
            if ( tc != null && tc.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal()) ) {
                try {
                    // The terminal work runs later on a cloned order, so later edits do not change
                    // what it shows.
                    CustomerOrder clone = Manager.getOrderManager().cloneOrder(o);
                    // A removal passes the original selection. An addition looks up the clone's
                    // matching selection by remote id, so the line item points into the clone.
                    if ( remove )
                        TerminalClientAdapter.removeLineItemLater(Manager.getStore(), Manager.getTerminal(), tc, clone, mainSel, true);
                    else
                        TerminalClientAdapter.displayLineItemLater(Manager.getStore(), Manager.getTerminal(), tc, clone, (com.selnoto.MainSelection) clone.getSelection(mainSel.getRemoteId(), true), true);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        } 
        sendMessage(o);
        sendNosherMessage(o);
    }
    
    /**
     * Same consumer check and order lock as displaySelectionLock, then shows the total due for the
     * current order.
     */
    public static void displayTotalDueLock(OrderBackupManager orderBackupManager) {
        boolean process = false;
        if (display != null) {
            process = true;
        } else if ( Manager.getTerminal().getPaymentTerminal() != null ) {
            TerminalClient tc = Manager.getTerminalClient();
            if ( tc != null && tc.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal()) ) {
                process = true;
            }
        }
        if ( eventSocket != null ) {
            process = true;
        }
        if ( process ) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                Display.sendMessage(Manager.getOrderManager().getOrder());
                Display.sendNosherMessage(Manager.getOrderManager().getOrder());
                Display.displayTotalDue(Manager.getStore(), Manager.getOrderManager().getOrder(), orderBackupManager);
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
    }
    
    public static void displayTotalDue(Store store, CustomerOrder order, OrderBackupManager orderBackupManager) {
        // The line display shows the balance only when Selnoto.showTotalButton returns false for
        // this order and backup manager.
        if (display != null && !Selnoto.showTotalButton(order, orderBackupManager)) {
            displayTotalDue(getBalanceDue(order));
        }
        if ( Manager.getTerminal().getPaymentTerminal() != null ) {
            TerminalClient tc = Manager.getTerminalClient();
            if ( tc != null && tc.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal()) ) {
                try {
                    CustomerOrder clone = Manager.getOrderManager().cloneOrder(order);
                    TerminalClientAdapter.displayLineItemLater(Manager.getStore(), Manager.getTerminal(), tc, clone, true);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        // Payment is enabled on both sockets, through the pay QR code and the non-zero Nosher
        // total, only when a backup manager is given and isUpdated reports false for the order.
        Display.sendMessage(order, orderBackupManager != null && !orderBackupManager.isUpdated(order, true, true, true, true, true));
        Display.sendNosherMessage(order, orderBackupManager != null && !orderBackupManager.isUpdated(order, true, true, true, true, true));
    }
    
    /**
     * Uses the current store and configured column count. Errors are logged.
     */
    public static void displayTotalDue(long totalDue) {
        if (display != null) {
            try {
                displayTotalDue(Manager.getStore(), totalDue, Configuration.getDisplayNumColumns());
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Shows a payment on the line display. Cash shows the amount tendered and the change due, and
     * other types show the amount and a localized type label. Refunds and voids come from the
     * order type and the payment.
     */
    public static void displayPayment(Store store, Payment p) {
        if (display != null) {
            boolean refund = p.getOrder().getType() == CustomerOrder.TYPE_REFUND;
            boolean voided = p.isVoid();
            if (p.getType() == Payment.PAYMENT_CASH) {
                // Tendered is the payment total plus the change, so a total of 1250 with 750
                // change shows 2000 tendered.
                long cashTendered = p.getTotal() + p.getChange();
                long change = p.getChange();
                displayCashPayment(cashTendered, change, refund, voided);
            } else {
                String locale = store.getDisplayLocale();
                long amountPaid = p.getTotal();
                String paymentInfo = Payment.getLabel(store, p.getType(), locale);
                displayNonCashPayment(amountPaid, paymentInfo, refund, voided);
            }
        }
        
    }
    
    /**
     * Uses the current store and configured column count. Errors are logged.
     */
    public static void displayNonCashPayment(long amountPaid, String paymentInfo, boolean refund, boolean voided) {
        if (display != null) {
            try {
                Display.displayNonCashPayment(Manager.getStore(), amountPaid, paymentInfo, refund, voided, Configuration.getDisplayNumColumns());
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Uses the current store and configured column count. Errors are logged.
     */
    public static void displayCashPayment(long cashTendered, long changeDue, boolean refund, boolean voided) {
        if (display != null) {
            try {
                Display.displayCashPayment(Manager.getStore(), cashTendered, changeDue, refund, voided, Configuration.getDisplayNumColumns());
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Clears the payment terminal's line items when it supports them, then sends the given order
     * to both sockets.
     */
    public static void removeItems(Store store, CustomerOrder order, OrderBackupManager orderBackupManager) {
        if ( Manager.getTerminal().getPaymentTerminal() != null ) {
            TerminalClient tc = Manager.getTerminalClient();
            if ( tc != null && tc.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal()) ) {
                try {
                    TerminalClientAdapter.removeLineItemsLater(Manager.getStore(), Manager.getTerminal(), tc);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        sendMessage(order);
        sendNosherMessage(order);
    }
    
    /**
     * Clears the terminal's line items and sends a null order to both sockets, using the given
     * store and terminal rather than the Manager ones.
     */
    public static void removeLineItems(Store store, Terminal terminal) {
        if ( terminal.getPaymentTerminal() != null ) {
            TerminalClient tc = Manager.getTerminalClient();
            if ( tc != null && tc.supportsDisplayLineItem(store, terminal) ) {
                try {
                    TerminalClientAdapter.removeLineItemsLater(store, terminal, tc);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        sendMessage(null);
        sendNosherMessage(null);
    }

    /**
     * Sends a clone of the given order to the terminal and sends the order to both sockets with
     * payment enabled. That means the pay QR code is shown and the Nosher total is kept.
     */
    public static void displayLineItems(Store store, Terminal terminal, CustomerOrder order) {
        if ( terminal.getPaymentTerminal() != null ) {
            TerminalClient tc = Manager.getTerminalClient();
            if ( tc != null && tc.supportsDisplayLineItem(store, terminal) ) {
                try {
                    CustomerOrder clone = Manager.getOrderManager().cloneOrder(order);
                    TerminalClientAdapter.displayLineItemLater(store, terminal, tc, clone, true);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        sendMessage(order, true);
        sendNosherMessage(order, true);
    }
    
    /**
     * Same as the three-argument form, but reads the order manager's current order for the clone
     * and for each socket send.
     */
    public static void displayLineItems(Store store, Terminal terminal) {
        if ( terminal.getPaymentTerminal() != null ) {
            TerminalClient tc = Manager.getTerminalClient();
            if ( tc != null && tc.supportsDisplayLineItem(store, terminal) ) {
                try {
                    CustomerOrder clone = Manager.getOrderManager().cloneOrder(Manager.getOrderManager().getOrder());
                    TerminalClientAdapter.displayLineItemLater(store, terminal, tc, clone, true);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        sendMessage(Manager.getOrderManager().getOrder(), true);
        sendNosherMessage(Manager.getOrderManager().getOrder(), true);
    }
}
