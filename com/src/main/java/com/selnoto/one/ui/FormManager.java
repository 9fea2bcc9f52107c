/*
 * Central static controller for the terminal UI. It owns the single SelnotoForm, swaps screen
 * containers into it, and drives the order lifecycle (check out, update, check in, cancel, print,
 * pay) through requests on the shared WSSERVICE. The one instance created by init registers with
 * WSSERVICE, and fireEvent routes pushed messages such as order changes, terminal status, scans
 * and notifications onto the Codename One EDT via callSerially. The held order lives in
 * checkedOutOrder. setOrder stores it and notifies OrderListeners, while handleOrderChange can
 * defer those notifications into orderChangeQueue during multi-step operations. Open orders, areas
 * and order types are cached and reloaded lazily once orderCacheDirty is set. init must run before
 * startUI, and show must have created the form before form-based calls such as setCheckedOutOrder
 * outside kiosk mode.
 */
package com.selnoto.one.ui;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.plaf.UIManager;
import com.codename1.ui.util.Resources;
import com.codename1.util.EasyThread;
import com.selnoto.Announcer;
import com.selnoto.Payment;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIEventMessage;
import com.selnoto.one.WSService;
import com.selnoto.one.ui.desktop.AreaLayout;
import com.selnoto.one.ui.desktop.Home;
import com.selnoto.one.ui.desktop.OrderPayment;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.kiosk.MenuScreen;
import com.selnoto.one.ui.kiosk.StartScreen;
import com.selnoto.one.ui.kvd.LineItem;
import com.selnoto.one.ui.kvd.OrderGrid;
import com.selnoto.one.ui.mobile.AreaLayoutPortrait;
import com.selnoto.one.ui.mobile.Login;
import com.selnoto.one.ui.mobile.OrderScreen;
import com.selnoto.one.ui.mobile.OrdersScreen;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.MenuChange;
import com.selnoto.touchscreen.ui.NewOnlineOrder;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.NosherPayment;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.OrderMergedCurrent;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.PendingSetupRestart;
import com.selnoto.touchscreen.ui.Scan;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.touchscreen.ui.digitalpersona.EnrollmentMessage;
import com.selnoto.touchscreen.ui.digitalpersona.Fmd;
import com.selnoto.touchscreen.ui.digitalpersona.FmdPng;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Implements EventMessageListener so the one instance can receive WSSERVICE pushes; all other
 * state and operations are static.
 */
public class FormManager implements EventMessageListener {
    /**
     * Set by init; getInstance returns null until then.
     */
    private static FormManager instance;
    
    /**
     * Guards the lazy form creation in show, and the reads and writes of terminalStatus and the
     * status screens.
     */
    protected static final Object lock = new Object();

    /**
     * Values for the mode field. getMode instead returns DESKTOP, MOBILE or KIOSK, computed from
     * the terminal.
     */
    public static final int REGULAR_MODE = 0;
    /**
     * home() shows the area layout while mode equals this; areaLayout sets it and logout resets
     * mode to REGULAR_MODE.
     */
    public static final int TABLE_LAYOUT_MODE = 1;
    public static final int KVD_MODE = 2;
    
    /**
     * Results of getMode; DESKTOP is the fallback when the terminal is neither handheld nor kiosk.
     */
    public static final int DESKTOP = 0;
    public static final int MOBILE = 1;
    public static final int KIOSK = 2;
    
    public static final String RESOURCE_ICON_URL_PREFIX = "resource://";
    
    /**
     * Shared request client; every server call in this class goes through it, and the constructor
     * subscribes the instance to its pushed events.
     */
    public static final WSService WSSERVICE = new WSService();

    public static final EasyThread THREAD = EasyThread.start("FormManager");
    
    /**
     * Guarded by synchronizing on itself; showContent adds and removes the current screen
     * automatically when that screen implements OrderListener.
     */
    private static final ArrayList<OrderListener> orderListeners = new ArrayList<OrderListener>();
    
    /**
     * Created once, on the first show call; while it is null, getCurrent returns null and
     * updateFooter does nothing.
     */
    private static SelnotoForm form;
    
    /**
     * Order the terminal currently holds, or null when none; changed through setCheckedOutOrder so
     * that the form's order task starts and stops with it.
     */
    private static com.selnoto.touchscreen.ui.Order checkedOutOrder;
    
    /**
     * Current course, seat and quantity selections; resetOrder puts all three back to 1.
     */
    private static int course = 1;
    private static int seat = 1;
    private static int quantity = 1;

    /**
     * Navigation mode, separate from the terminal type returned by getMode: home() consults it to
     * choose between the area layout and the home screen.
     */
    private static int mode = REGULAR_MODE;
    
    /**
     * Guarded by synchronizing on itself; refreshMessages replaces its content and getMessages
     * returns a copy.
     */
    private static final ArrayList<Message> messages = new ArrayList<Message>();
    
    /**
     * The same object is kept for the whole run; refreshAvailability refills its two lists in
     * place under this object's monitor, and getAvailability hands out copies.
     */
    private static final Availability availability = new Availability();
    
    /**
     * Starts true so the first getter loads from the server; refreshOrders(false) sets it, and a
     * successful refreshOrders(true) clears it.
     */
    private static boolean orderCacheDirty = true;
    /**
     * orders, areas, orderTypes, amountPaid and balanceDue form one cache, all guarded by the
     * orders monitor, which getOrdersLock also exposes.
     */
    private static final ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
    private static final LinkedHashMap<String, String> areas = new LinkedHashMap<String, String>();
    private static final LinkedHashMap<String, String> orderTypes = new LinkedHashMap<String, String>();

    private static final boolean demoMode = false;
    
    private static String amountPaid;
    private static String balanceDue;
    
    /**
     * Holds order notifications deferred while handleOrderChange is false, keyed by remote id so
     * repeated changes to one order keep only the latest; also serves as the monitor for
     * handleOrderChange itself.
     */
    private static final Map<String, com.selnoto.touchscreen.ui.Order> orderChangeQueue = new HashMap<String, com.selnoto.touchscreen.ui.Order>();
    
    /**
     * When false, handleFireEventOrderChange queues notifications instead of invoking listeners.
     */
    private static boolean handleOrderChange = true;
    
    /**
     * Read and written under lock; starts as an empty status until startUI sets one built from the
     * running instance.
     */
    private static TerminalStatus terminalStatus = new TerminalStatus();
    
    /**
     * Created by startUI; null before then, which isUIStarted uses as its test and which makes
     * setTerminalStatus skip screen changes.
     */
    private static TerminalDisabled terminalDisabled;
    private static TerminalUpgradeRequired terminalUpgradeRequired;
    private static TerminalNotAuthorized terminalNotAuthorized;
    
    /**
     * Non-null once a pending setup restart has started the countdown; reset and exit then show it
     * again instead of calling the server.
     */
    private static Countdown countdown;
    
    /**
     * Filled once by the constructor from the bundled JSON resource; values are stored as their
     * toString form, and getIconMapping returns this map itself.
     */
    private static final Map<String, String> selnotoIconMapping = new HashMap<>();
    
    /**
     * Runs once per init call. Reads the icon mapping resource, registers for events, then queues
     * theme and font setup on the EDT. A failure while reading or parsing the JSON is logged and
     * leaves the mapping empty or partly filled, without stopping construction.
     */
    private FormManager() {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        JSONParser jsonParser = ObjectMapperProvider.getJSONParser();

        // Registering here means pushes can reach fireEvent as soon as init returns, possibly
        // before startUI creates the status screens.
        WSSERVICE.addEventMessageListener(this);

        InputStreamReader reader = null;
        try {
            // The resource name is prefixed with the file-system separator before being looked up
            // relative to this class.
            reader = new InputStreamReader(Display.getInstance().getResourceAsStream(
                            this.getClass(), fileSystemStorage.getFileSystemSeparator() + "selnotoIconMapping.json"));
            for (Map.Entry<String, Object> entry :
                    jsonParser.parseJSON(reader).entrySet()) {
                selnotoIconMapping.put(entry.getKey(), entry.getValue().toString());
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            // Closes the reader whether parsing succeeded or failed.
            Util.cleanup(reader);
        }

        // Theme and font changes touch UI state, so they are queued to the EDT rather than run on
        // the calling thread.
        Display.getInstance().callSerially(() -> {
            Resources r = UIManager.initFirstTheme("/theme");
            Resources.setGlobalResources(r);

            UIManager.getInstance().getLookAndFeel().setFadeScrollBar(false);

            // The default font size comes from Configuration in points and is converted to pixels
            // for the current display.
            Font.setDefaultFont(Font.createTrueTypeFont(
                    "native:MainRegular").        
                    derive(Utilities.ptToPixel(Configuration.getFontSize()),
                            Font.STYLE_PLAIN));
        });
    }

    /**
     * Must run before startUI and before getInstance is useful; each call constructs a new
     * instance, which registers itself with WSSERVICE again and reloads the icon mapping.
     */
    public static void init() {
        instance = new FormManager();
    }

    /**
     * Builds the terminal-status screens and applies the current status, then shows the first
     * screen for this terminal: KVD screens when a KVD manager exists, the kiosk start screen with
     * an automatic login, or the login screen otherwise.
     */
    public static void startUI() {
        Display.getInstance().callSerially(() -> {
            terminalDisabled = new TerminalDisabled();
            terminalUpgradeRequired = new TerminalUpgradeRequired();
            terminalNotAuthorized = new TerminalNotAuthorized();

            // Runs after the three status screens exist, so setTerminalStatus can show the
            // disabled screen at once if the terminal is already disabled.
            setTerminalStatus(new TerminalStatus(Selnoto.getInstance()));
            
            Button.setCapsTextDefault(false);
            if (!Configuration.isIconPreloadingDisabled()) {
                Utilities.preloadIcons();
            }

            // KVD is tested before getMode, so a KVD terminal never takes the kiosk or login
            // paths.
            if (isKVD()) {
                // TS_KVD_SELECTION_BUMPING selects the line-item view; without it the order grid
                // is shown.
                if (Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING")) {
                    FormManager.show(new LineItem());
                } else {
                    FormManager.show(new OrderGrid());
                }
            } else if (getMode() == KIOSK) {
                Utilities.FONT_COLOR = 0x0c0d34;

                FormManager.show(new StartScreen());
                try {
                    // The kiosk posts the login request directly for the configured kiosk user
                    // instead of going through login, so no home screen or quick-sale logic runs.
                    User user = Manager.getStore().getUser(Configuration.getKioskUserId());
                    if (user != null) {
                        FormManager.WSSERVICE.postRequest("/ui/auth/login", user);
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                }
                // Checked after the attempt: a missing user or a failed request both leave Manager
                // without a user and produce this error notice.
                if (Manager.getUser() == null) {
                    new Notification(ResourceBundle.getInstance().getString("ERROR"), "User is null. Check TS_KIOSK_USER_ID").show();
                }
            } else {
                if (FormManager.getMode() == MOBILE) {
                    // Handheld terminals keep a locked orientation; lockOrientation(true) requests
                    // portrait.
                    Display.getInstance().lockOrientation(true);
                }
                FormManager.showLogin();
            }
        });
    }

    /**
     * Delegates to the form, so show must already have been called.
     */
    public static void waitForOrientationChange(ActionListener listener) {
        form.waitForOrientationChange(listener);
    }

    public static boolean isKVD() {
        return Manager.getKVDManager() != null;
    }

    /**
     * True once startUI has run on the EDT, judged by terminalDisabled having been created.
     */
    public static boolean isUIStarted() {
        return terminalDisabled != null;
    }
    
    /**
     * After confirmation, switches to login before asking the server to disable the terminal. It
     * returns to the previous screen unless the server reports success and the logout completes.
     */
    public static void disableTerminal() {
        if (Options.yesNo(ResourceBundle.getInstance().getString("TERMINAL_DISABLE"),
                ResourceBundle.getInstance().getString("TERMINAL_DISABLE_CONFIRM"))) {
            // Saved so the screen can be restored when disabling does not go through.
            Container content = getCurrent();
            showLogin();

            boolean disabled = false;

            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = WSSERVICE.getRequest("/ui/terminal/enable/false");
                if (response != null && response.getMappable() instanceof Status &&
                        ((Status)response.getMappable()).isSuccess()) {
                    try {
                        // logout(false) skips showing login because login is already on screen;
                        // disabled is set only if logout did not throw.
                        logout(false);
                        disabled = true;
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
                // Runs even when the request threw, so any failure restores the saved content.
                if (!disabled) {
                    FormManager.show(content);
                }
            }
        }
    }

    public static FormManager getInstance() {
        return instance;
    }
    
    /**
     * Creates and shows the single form on first use, using double-checked locking under lock,
     * then swaps in the content. Example: the first call from startUI builds the form; every later
     * call only replaces its content.
     */
    public static void show(Container content) {
        if(form == null) {
            synchronized(lock) {
                if(form == null) {
                    form = new SelnotoForm();
                    form.show();
                }
            }
        }
        showContent(content);
    }
    
    public static Container getCurrent() {
        Container current = null;
        if (form != null) {
            current = form.getContent();
        }
        return current;
    }
    
    /**
     * Walks up the parent chain from cmp; true when the current content container is cmp itself or
     * one of its ancestors. A detached component returns false.
     */
    public static boolean isOnCurrentForm(Component cmp) {
        boolean onScreen = false;
        while (cmp != null) {
            if (cmp == FormManager.getCurrent()) {
                onScreen = true;
                break;
            }
            cmp = cmp.getParent();
        }
        return onScreen;
    }

    private static boolean confirmCancel() {
        boolean cancel = false;
        if (checkedOutOrder != null) {
            if (checkedOutOrder.isUpdated() || Options.yesNo(ResourceBundle.getInstance().getString("CANCEL_ORDER"), ResourceBundle.getInstance().getString("CANCEL_ORDER_CHANGES_CONFIRM"))) {
                AsyncModal.showProcessing();
                try {
                    cancel = cancelOrder();
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        } else {
            cancel = true;
        }
        return cancel;
    }
    
    public static void back() {
    }

    /**
     * Moves OrderListener registration from the outgoing content to the incoming one, so only the
     * visible screen reacts to order changes.
     */
    private static void showContent(Container content) {
        if (form.getContent() instanceof FormManager.OrderListener) {
            removeOrderListener((FormManager.OrderListener)form.getContent());
        }
        if (content instanceof FormManager.OrderListener) {
            addOrderListener((FormManager.OrderListener)content);
        }
        
        // Disposes open dialogs one after another until the current display is no longer a Dialog,
        // so a screen change never stays hidden behind a modal.
        while (Display.getInstance().getCurrent() instanceof Dialog) {
            ((Dialog)Display.getInstance().getCurrent()).dispose();
        }
        // Detaches content from any previous parent so the same container can be shown again, as
        // disableTerminal does with its saved screen.
        content.remove();
        Log.p("********  Changing screen to " +  content.getClass().getName() + " ********");
        form.setContent(content);
        // Revalidates so the new content is laid out right away.
        form.revalidate();
    }
    
    public static SelnotoForm getForm() {
        return form;
    }
    
    /**
     * MOBILE gets the mobile login; DESKTOP and KIOSK both get the desktop login.
     */
    public static void showLogin() {
        switch (getMode()) {
            case MOBILE:
                FormManager.show(new Login());
                break;
            default:
                FormManager.show(new com.selnoto.one.ui.desktop.Login());
                break;
        }
    }

    /**
     * MOBILE shows the orders list; every other terminal type shows the desktop Home.
     */
    public static void showHome() {
        switch (getMode()) {
            case MOBILE:
                FormManager.show(new OrdersScreen());
                break;
            default:
                FormManager.show(new Home());
                break;
        }
    }

    public void deinitialize() {
        WSSERVICE.removeEventMessageListener(this);
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    /**
     * Derived from the terminal on each call; handheld wins over kiosk when both flags are set.
     * Manager must already have a terminal.
     */
    public static int getMode() {
        int mode = DESKTOP;
        if (Manager.getTerminal().isHandheld()) {
            mode = MOBILE;
        } else if (Manager.getTerminal().isKiosk()) {
            mode = KIOSK;
        }
        return mode;
    }
    
    public static boolean useRoundBorders() {
        return getMode() == KIOSK;
    }
    
    public static void updateFooter() {
        if (form != null) {
            form.updateFooter(FormManager.terminalStatus);
        }
    }

    /**
     * Asks for a new count on the numpad and sends it for the recipe. Returns the accepted count,
     * or null when there is no recipe, the user cancels, or the server does not confirm success. A
     * negative count is sent as an empty path segment. Example: recipe 7 with count 12 requests
     * /ui/recipe/7/availability/12, and -1 requests /ui/recipe/7/availability/.
     */
    public static Long editAvailability(String itemName, Long recipe, Integer itemAvailable) {
        Long newAvailable = null;
        if (recipe != null) {
            String title = ResourceBundle.getInstance().getString("AVAILABILITY") + ": " + itemName;
            Long available = Numpad.getNumber(title, itemAvailable == null ? 
                    null : itemAvailable.longValue(), 0, 4);
        
            if (available != null) {
                String a = available > -1 ? Long.toString(available) : "";
                try {
                    ResponseEventMessage response = 
                            WSSERVICE.getRequest("/ui/recipe/" + recipe + "/availability/" + a);
                    Mappable mappable = response.getMappable();
                    if (mappable instanceof Status) {
                        Status status = (Status)mappable;
                        if (status.isSuccess()) {
                            newAvailable = available;
                        }
                    } 
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        } else {
            new Notification(ResourceBundle.getInstance().getString("AVAILABILITY"), 
                    ResourceBundle.getInstance().getString("COMBO_ITEM_SET_AVAIL_ERROR")).show();
        }
        return newAvailable;
    }

    /**
     * Starts a quick-sale order only when the server grants QUICK_SALE to the current user;
     * returns false otherwise.
     */
    public static boolean newOrderQS() {
        boolean newOrder = false;
        if (isGranted("QUICK_SALE") != null) {
            newOrder = newOrder(true, null);
        }
        return newOrder;
    }
    
    public static boolean newOrder(int type) {
        return newOrder(false, type);
    }

    /**
     * Checks out a new order of the given type, then attaches the customer with a follow-up
     * update. If the update fails the fresh order is cancelled; on success the order screen is
     * shown. Returns true only when both steps succeed.
     */
    public static boolean newOrderCustomer(int type, Customer customer) {
        boolean success = false;
        NewOrder newOrder = new NewOrder();
        newOrder.setType(type);
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/checkOut", newOrder);
            Mappable mappable = response.getMappable();
            if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                UpdateOrder updateOrder = new UpdateOrder();
                updateOrder.setCustomer(customer);
                // Stored before updateOrder because updateOrder addresses its request by the held
                // order's remote id.
                FormManager.setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)mappable);
                if (updateOrder(updateOrder)) {
                    FormManager.orderScreen();
                    success = true;
                } else {
                    cancelOrder();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return success;
    }

    /**
     * Creates a customer order through newOrderCustomer, then may confirm the address and let the
     * map screen run before sending a final update and showing the order screen.
     */
    public static boolean newOrderDelivery(int type, Customer customer, boolean isNew) {
        boolean success = false;
        // The map step is used whenever the store has any GOOGLE_API_KEY parameter, whatever its
        // value.
        boolean googleMaps = Manager.getStore().getParam("GOOGLE_API_KEY") != null;

        if (newOrderCustomer(type, customer)) {
            UpdateOrder updateOrder = new UpdateOrder();
            // Address confirmation applies only to existing customers: TYPE_DELIVERY when
            // DELIVERY_ADDRESS_CONFIRM is set, and TYPE_CATERING when CATERING_ADDRESS_CONFIRM is
            // set.
            if (!isNew && ((Boolean.parseBoolean(Manager.getStore().getParam("DELIVERY_ADDRESS_CONFIRM")) && type == CustomerOrder.TYPE_DELIVERY) ||
                (Boolean.parseBoolean(Manager.getStore().getParam("CATERING_ADDRESS_CONFIRM")) &&  type == CustomerOrder.TYPE_CATERING))) {
                Customer c = null;
                switch (getMode()) {
                    case MOBILE: 
                        c = com.selnoto.one.ui.mobile.CustomerSetup.show(customer);
                        break;
                    default: 
                        c = CustomerSetup.show(customer);
                        break;
                }
                // An edited customer goes into the pending update only when there is no map step;
                // with a map, GetMap.show receives the edited customer instead.
                if (c != null) {
                    if (googleMaps ) {
                        GetMap.show(Utilities.getDeliveryChargeLabel(), c);
                    } else {
                        updateOrder.setCustomer(c);
                    }
                } else {
                    // Cancelling the customer setup cancels the new order, which clears
                    // checkedOutOrder and so skips the final update below.
                    cancelOrder();
                    FormManager.home();
                }
            } else if (googleMaps) {
                GetMap.show(Utilities.getDeliveryChargeLabel(), customer);
            }

            // Skipped when the order was cancelled above. The update may carry no change at all;
            // it still runs prompt handling through updateOrder.
            if (FormManager.getCheckedOutOrder() != null) {
                updateOrder(updateOrder);
                FormManager.orderScreen();
                success = true;
            }
        } else  if (FormManager.getCheckedOutOrder() != null) {
            cancelOrder();
        }
        return success;
    }

    /**
     * Wraps the flags into a NewOrder; a null type is passed through unchanged.
     */
    public static boolean newOrder(boolean quickSale, Integer type) {
        NewOrder order = new NewOrder();
        order.setQuickSale(quickSale);
        order.setType(type);
        return newOrder(order);
    }
    
    /**
     * Asks the server for the terminal's working order and, if one comes back, adopts it through
     * setOrder so listeners see it.
     */
    public static boolean workingOrderExists() {
        boolean workingOrderExists = false;
        try {
            ResponseEventMessage response = 
                    FormManager.WSSERVICE.getRequest("/ui/order/workingOrder");
            Mappable mappable = response.getMappable();
            if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                workingOrderExists = true;
            } 
        } catch (Exception e) {
            Log.e(e);
        }
        return workingOrderExists;
    }
    
    /**
     * Returns true on error, the inverse of most methods here. Asks for an order name and then a
     * seat count when the held order requests them, collecting both into one update. Cancelling
     * either prompt is an error, and the seat prompt is skipped once the name prompt failed.
     * checkedOutOrder must be non-null.
     */
    public static boolean processOrderPrompts() {
        UpdateOrder updateOrder = null;
        boolean error = false;
        if (FormManager.checkedOutOrder.isPromptForName()) {
            String init = FormManager.checkedOutOrder.getName();
            String name =  Utilities.getText(ResourceBundle.getInstance().getString("ENTER_ORDER_NAME"),
                    StringUtils.getNonNullValue(init), 1, 100, true, false);
            if (name != null) {
                if (updateOrder == null) {
                    updateOrder = new UpdateOrder();
                }
                updateOrder.setName(name);
            } else {
                error = true;
            }
        }
        if (FormManager.checkedOutOrder.isPromptForSeats() && !error) {
            Long seats = Numpad.getNumber(ResourceBundle.getInstance().getString("ENTER_SEATS"),
                        1, 4);
            boolean valid = false;
            // Loops until the user cancels (null) or enters an acceptable count. Zero shows a
            // notice and asks again; a count that CustomerOrder.checkExcessiveSeats rejects is
            // kept only if the user answers yes to its message. Example: entering 0 and then 4,
            // with 4 passing the check, sets seats to 4.
            while (seats != null && !valid) {
                if (seats != 0) {
                    Status status = new Status();
                    CustomerOrder.checkExcessiveSeats(seats.intValue(), status);
                    if (status.isSuccess()) {
                        valid = true;
                    } else {
                        valid = Options.yesNo(ResourceBundle.getInstance().getString("ERROR"), status.getMessage());
                    }
                } else {
                    new Notification(ResourceBundle.getInstance().getString("MESSAGE"), 
                            ResourceBundle.getInstance().getString("ENTER_SEATS")).show();
                }
                if (!valid) {
                    seats = Numpad.getNumber(ResourceBundle.getInstance().getString("ENTER_SEATS"), 1,
                        4);
                }
            }
            if (seats != null) {
                if (updateOrder == null) {
                    updateOrder = new UpdateOrder();
                }
                updateOrder.setSeats(seats.intValue());
            } else {
                error = true;
            }
        }
        // Sending the update goes back through updateOrder, which itself calls processOrderPrompts
        // again on the returned order.
        if (!error && updateOrder != null) {
            error = !FormManager.updateOrder(updateOrder);
        }
        return error;
    }
    
    /**
     * Saves the held order, checks it in, and checks out a new order derived from it. Prompts then
     * run on the new order, and a failed prompt cancels it. Does nothing when no order is held.
     */
    public static void newOrder() {
        if (FormManager.checkedOutOrder != null) {
            // Captured first because resetOrder below clears checkedOutOrder before the
            // checkOutNewOrder request needs this id.
            String remoteId = FormManager.checkedOutOrder.getRemoteId();

            try {
                // writeOrder returns true only when the server returned the saved order; otherwise
                // nothing more happens here.
                if (writeOrder()) {
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + checkedOutOrder.getRemoteId() + "/checkIn");
                    Mappable mappable = response.getMappable();

                    if (mappable instanceof Status) {
                        Status status = (Status)mappable;
                        if (status.isSuccess()) {
                            resetOrder();
                            response = FormManager.WSSERVICE.getRequest("/ui/order/" + remoteId + "/checkOutNewOrder");
                            mappable = response.getMappable();
                            if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);

                                boolean error = processOrderPrompts();

                                if (error) {
                                    cancelOrder();
                                    FormManager.home();
                                } else {
                                    FormManager.orderScreen();
                                }
                            } else {
                                // Without a new order to continue with, the user is logged out;
                                // the same happens when the check-in is not successful.
                                FormManager.logout();
                            }
                        } else {
                            FormManager.logout();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                // On any exception the order is cancelled and home is shown; failures of that
                // recovery are only logged.
                try {
                    FormManager.cancelOrder();
                    FormManager.home();
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }

    /**
     * Switches deferred order notifications off or on and returns the previous setting, so callers
     * such as process can restore it. Turning handling on flushes the queue at once. Holding the
     * queue's monitor keeps a flag change from interleaving with queueOrderChange.
     */
    public static boolean setHandleOrderChange(boolean handleOrderChange) {
        synchronized (FormManager.orderChangeQueue) {
            boolean wasHandleOrderChange = FormManager.handleOrderChange;
            FormManager.handleOrderChange = handleOrderChange;
            if (handleOrderChange) {
                processOrderChangeQueue();
            }
            return wasHandleOrderChange;
        }
    }
    
    public static void orderScreen() {
        switch (FormManager.getMode()) {
            case MOBILE: 
                FormManager.show(new OrderScreen());
                break;
            default: 
                FormManager.show(new com.selnoto.one.ui.desktop.OrderScreen());
                break;
        }
    }
    
    /**
     * Posts the new order with a 5000 timeout while the processing modal shows, adopts the
     * returned order, runs its prompts, and cancels it if a prompt fails. Non-kiosk terminals then
     * open the order screen and show customer messages. Returns true once the prompts pass,
     * including in kiosk mode where no screen is changed.
     */
    public static boolean newOrder(NewOrder order) {
        boolean success = false;

        AsyncModal.showProcessing();
        try {
            ArrayList<Mappable> payload = new ArrayList<Mappable>();
            payload.add(order);

            ResponseEventMessage response = FormManager.WSSERVICE.request("/ui/order/checkOut", 5000, true, "POST", payload);
            if (response != null && response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());

                boolean error = processOrderPrompts();

                if (error) {
                    cancelOrder();
                } else {
                    success = true;
                    if (getMode() != KIOSK) {
                        FormManager.orderScreen();
                        if (FormManager.checkedOutOrder.getCustomer() != null) {
                            checkMessage(FormManager.checkedOutOrder.getCustomer());
                        }                    
                    }
                }
            }
        } catch (Exception e) {
            // Any exception cancels whatever order is held; the processing modal is disposed in
            // every case.
            Log.e(e);
            try {
                cancelOrder();
            } catch (Exception ex) {
                Log.e(ex);
            }
        } finally {
            AsyncModal.disposeProcessing();
        }
        return success;
    }
    
    public static void setMode(int mode) {
        FormManager.mode = mode;
    }

    public static void promptForReset(boolean removeProfile) {
        if (FormManager.verifyResetCode()) {
            reset(removeProfile);
        }
    }
    
    /**
     * Returns true only when the entered code matches the code for the current UTC hour or for
     * either neighbouring hour; a cancelled entry returns false without a notice. Example: at
     * 14:20 UTC the codes for 14:00, 13:00 and 15:00 are tried in that order.
     */
    public static boolean verifyResetCode() {
        boolean error = false;

        Numpad pad = new Numpad();
        String num = Numpad.getNumberStr(ResourceBundle.getInstance().getString("RESET"), pad);
        
        if (num != null) {
            // Accept the code for the current, previous or next hour (UTC)
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (!num.equals(Utilities.generateResetCode(calendar))) {
                calendar.add(Calendar.HOUR_OF_DAY, -1);
                if (!num.equals(Utilities.generateResetCode(calendar))) {
                    // After stepping back one hour, adding two lands on the following hour.
                    calendar.add(Calendar.HOUR_OF_DAY, 2);
                    if (!num.equals(Utilities.generateResetCode(calendar))) {
                        new Notification(ResourceBundle.getInstance().getString("ERROR"), 
                                ResourceBundle.getInstance().getString("RESET_CODE_INCORRECT")).show();
                        error = true;
                    }
                } 
            }
        } else {
            error = true;
        }
        return !error;
    }
    
    /**
     * While a restart countdown exists, the countdown is shown again instead of resetting, and
     * false is returned. Otherwise true means the server reported success for the reset request.
     */
    public static boolean reset(boolean removeProfile) {
        boolean done = false;
        if (countdown == null) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = 
                        FormManager.WSSERVICE.getRequest("/ui/terminal/reset/" + removeProfile);
                Mappable mappable = response.getMappable();
                if (mappable instanceof Status) {
                    done = ((Status)mappable).isSuccess();
                }
            } catch (Exception e) {
                Log.e(e);
            }
            AsyncModal.disposeProcessing();
        } else {
            countdown.show();
        }
        return done;
    }

    /**
     * Same pattern as reset, using the exit request; true means the server reported success.
     */
    public static boolean exit() {
        boolean done = false;
        if (countdown == null) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = 
                        FormManager.WSSERVICE.getRequest("/ui/terminal/exit");
                Mappable mappable = response.getMappable();
                if (mappable instanceof Status) {
                    done = ((Status)mappable).isSuccess();
                }
            } catch (Exception e) {
                Log.e(e);
            }
            AsyncModal.disposeProcessing();
        } else {
            countdown.show();
        }
        return done;
    }

    public static void home() {
        home(null);
    }
    
    /**
     * The area is used only when mode is TABLE_LAYOUT_MODE; otherwise it is ignored.
     */
    public static void home(Area area) {
        if (mode == TABLE_LAYOUT_MODE) {
            areaLayout(area);
        } else {
            showHome();
        }
    }

    public static void areaLayout() {
        areaLayout(null);
    }

    public static void areaLayout(Area area) {
        // Set before showing the layout so later home calls return to it.
        mode = TABLE_LAYOUT_MODE;
        switch (getMode()) {
            case MOBILE: FormManager.show(new AreaLayoutPortrait(area));
                break;
            default: FormManager.show(new AreaLayout(area));
                break;
        }
    }

    /**
     * Posts the credentials; on a User reply it marks the order cache stale and chooses the first
     * screen. That is home when forced, otherwise a quick-sale order when the store is open and
     * LOGIN_AUTO_QS is granted, otherwise the area layout when its permission, module and layout
     * exist, and otherwise home. Returns true for any accepted login.
     */
    public static boolean login(User user, boolean overrideToHome) {
        boolean success = false;
        
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/auth/login", user);

            if (response != null && response.getMappable() instanceof User) {
                Store store = Manager.getStore();
                // The returned user replaces the argument, so permission checks use the server's
                // copy.
                user = (User)response.getMappable();

                refreshOrders();
                
                if (overrideToHome) {
                    showHome();
                } else if (store.isOpen() && user.isGranted("LOGIN_AUTO_QS")) {
                    mode = REGULAR_MODE;
                    // A quick sale that cannot start logs the user out again, yet the login is
                    // still reported as successful.
                    if (!newOrderQS()) {
                        logout();
                    }
                } else if ((store.isOpen() || isDemoMode()) &&
                        user.isGranted("LOGIN_INIT_TABLE_LAYOUT") && 
                        Boolean.parseBoolean(store.getParam("MODULE_TABLE_LAYOUT")) && 
                        store.hasAreaLayout()) {
                    areaLayout((Area)Manager.getTerminal().getAreaDisplayed());
                    mode = TABLE_LAYOUT_MODE;
                } else {
                    showHome();
                }
                success = true;

                // Pending messages and the payment-profile warning come after the screen is
                // chosen, so they appear over it.
                MessageModal.checkMessages(user);
                if (Manager.requiresPaymentProfile()) {
                    new Notification(ResourceBundle.getInstance().getString("ERROR"), 
                            ResourceBundle.getInstance().getString("PAYMENT_PROFILE_REQUIRED")).show();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
        return success;
    }
    
    public static void logout() {
        logout(true);
    }
    
    /**
     * Cancels any order, tells the server, optionally shows login and resets mode. An exception
     * from the cancel or logout request skips the remaining steps, including the mode reset.
     */
    public static void logout(boolean loginScreen) {
        try {
            FormManager.cancelOrder();
            FormManager.WSSERVICE.getRequest("/ui/auth/logout/");
            if (loginScreen) {
                showLogin();
            }
            mode = REGULAR_MODE; 
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static boolean isLoggedIn() {
        return Manager.getUser() != null;
    }
    
    /**
     * Listeners are kept in a list, so adding one twice means it is notified twice.
     */
    public static void addOrderListener(FormManager.OrderListener listener) {
        synchronized (orderListeners) { 
            orderListeners.add(listener);
        }
    }
    
    public static void removeOrderListener(FormManager.OrderListener listener) {
        synchronized (orderListeners) { 
            orderListeners.remove(listener);
        }
    }

    public static void removeOrderListeners() {
        synchronized (orderListeners) { 
            orderListeners.clear();
        }
    }

    /**
     * Notification happens later on the EDT, using a copy of the list taken under its monitor, so
     * listeners may be added or removed (as showContent does) while others are being notified. The
     * order may be null.
     */
    public static void invokeOrderListeners(final com.selnoto.touchscreen.ui.Order order) {
        Display.getInstance().callSerially(() -> {
            ArrayList<FormManager.OrderListener> listeners;
            synchronized (orderListeners) { 
                listeners = new ArrayList<FormManager.OrderListener>(orderListeners);
            }
            for (FormManager.OrderListener listener : listeners) {
                listener.orderChanged(order);
            }
        });
    }

    public static boolean updateOrder(UpdateOrder updateOrder) {
        return updateOrder(updateOrder, null);
    }
    
    /**
     * Sends the update for the held order, adopts the returned order, and reruns the order
     * prompts. True means the server returned an order and the prompts passed. checkedOutOrder
     * must be non-null, and forcedBy is passed with the request as given.
     */
    public static boolean updateOrder(UpdateOrder updateOrder, User forcedBy) {
        boolean success = false;

        // Computed before the request because setOrder replaces checkedOutOrder. Messages are
        // shown when a customer is set on an order that had none, or replaces a different, non-new
        // customer. Example: replacing a new customer with another shows no messages.
        boolean checkMessage = updateOrder.getCustomer() != null && 
                (checkedOutOrder.getCustomer() == null || 
                (checkedOutOrder.getCustomer().getId() != updateOrder.getCustomer().getId() && 
                !checkedOutOrder.getCustomer().isNew()));

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/order/" + checkedOutOrder.getRemoteId(), updateOrder, forcedBy);
            if (response != null) {
                Mappable mappable = response.getMappable();
                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                    success = !processOrderPrompts();
                    if (success && checkMessage) {
                        checkMessage(FormManager.checkedOutOrder.getCustomer());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return success;
    }

    /**
     * On non-kiosk terminals, shows the birthday notice, the customer's store message with an
     * option to clear it, and a loyalty notice.
     */
    public static void checkMessage(Customer customer) {
        if (customer != null && !Manager.getTerminal().isKiosk()) {
            Store store = Manager.getStore();

            checkBirthday(customer);
            if (customer.getMessage(store) != null && !customer.getMessage(store).isEmpty()) {
                SelnotoButton ok = SelnotoButton.Builder.ok().build();
                SelnotoButton clear = SelnotoButton.Builder.cancel().setText(
                        ResourceBundle.getInstance().getString("CLEAR").toUpperCase()).build();
                SelnotoButton selected = Options.show(ResourceBundle.getInstance().getString("MESSAGE"),
                        customer.getMessage(store), false, clear, ok);
                // Clearing needs a second confirmation; the emptied message is saved to the
                // server, and a failed save is only logged.
                if (selected == clear && Options.yesNo(ResourceBundle.getInstance().getString("MESSAGE"),
                        ResourceBundle.getInstance().getString("CLEAR_CUSTOMER_MESSAGE_CONFIRM"))) {
                    customer.setMessage(store, "");
                    try {
                        FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                }
            }
            // A threshold of 0 or less disables the loyalty notice. Example: with threshold 100
            // and 120 points, the notice is shown with 120.
            if (Boolean.parseBoolean(store.getParam("MODULE_LOYALTY")) && 
                    store.getLoyalty().getPointsThreshold() > 0 &&
                    customer.getLoyaltyPoints(store) >= store.getLoyalty().getPointsThreshold()) {
                String[] params = {Integer.toString(customer.getLoyaltyPoints(store))};
                new Notification(ResourceBundle.getInstance().getString("CUSTOMER"),
                        ResourceBundle.getInstance().getString("LOYALTY_POINT_THRESHOLD", params)).show();
            }
        }
    }
    
    /**
     * Compares today's month and day with the date of birth in the device's default calendar,
     * ignoring the year. On a match it shows a notice and returns true.
     */
    protected static boolean checkBirthday(Customer customer) {
        boolean birthday = false;
        if (customer.getDateOfBirth() != null && !Manager.getTerminal().isKiosk()) {
            Calendar calendar = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            dob.setTime(customer.getDateOfBirth());
            if (calendar.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && 
                    calendar.get(Calendar.DATE) == dob.get(Calendar.DATE)) {
                String[] params = {customer.getName()};
                birthday = true;
                new Notification(ResourceBundle.getInstance().getString("CUSTOMER"),
                        ResourceBundle.getInstance().getString("BIRTHDAY_MESSAGE", params)).show();
            }
        }
        return birthday;
    }
    
    public static User isGranted(String permission) {
        return isGranted(permission, null);
    }
    
    /**
     * Returns the user the server grants the permission to, or null when it is refused or the
     * request fails; forcedBy is passed along with the request.
     */
    public static User isGranted(String permission, User forcedBy) {
        User user = null;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/auth/isGranted/" + permission, forcedBy);
            Mappable mappable = response.getMappable();
            if (mappable instanceof User) {
                user = (User)mappable;
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return user;
    }
    
    public static int getCourse() {
        return course;
    }

    public static int getSeat() {
        return seat;
    }

    public static int getQuantity() {
        return quantity;
    }

    public static void setCourse(int course) {
        FormManager.course = course;
    }

    public static void setSeat(int seat) {
        FormManager.seat = seat;
    }

    public static void setQuantity(int quantity) {
        FormManager.quantity = quantity;
    }

    /**
     * A close message on the order blocks closing and is shown instead. Otherwise, after
     * confirmation, the close request runs with order notifications deferred, and its result is
     * handled like a check-in with logout as the default.
     */
    public static void closeOrder() {
        if (getCheckedOutOrder().getCloseMessage() != null) {
            new Notification(ResourceBundle.getInstance().getString("CLOSE_ORDER"),
                    getCheckedOutOrder().getCloseMessage()).show();
        } else  if (Options.yesNo(ResourceBundle.getInstance().getString("CLOSE_ORDER"),
                    ResourceBundle.getInstance().getString("CLOSE_ORDER_CONFIRM"))) {
            setHandleOrderChange(false);

            try {
                ResponseEventMessage response = 
                        FormManager.WSSERVICE.getRequest("/ui/order/" + getCheckedOutOrder().getRemoteId() + "/close");
                handleCheckInResponse(response, false);
            } catch (Exception e) {
                Log.e(e);
            } finally {
                // Re-enables handling unconditionally, which flushes any notifications queued
                // during the close.
                setHandleOrderChange(true);
            }
        }
    }

    /**
     * Acts only on a successful Status. Other order types are cleared and then follow the server's
     * map: logout first, else home, else a quick sale of the nextQS type, falling back to home if
     * it fails. Without a map, defaultHome picks home over logout. checkedOutOrder must be
     * non-null.
     */
    public static void handleCheckInResponse(ResponseEventMessage response, boolean defaultHome) {
        if (response != null && response.getMappable() instanceof Status) {
            Status status = (Status)response.getMappable();
            if (status.isSuccess()) {
                // TYPE_DRIVE_THRU is read before resetOrder clears the order. It shows home, then
                // DriveThru.
                if (getCheckedOutOrder().getType() == CustomerOrder.TYPE_DRIVE_THRU) {
                    FormManager.showHome();
                    resetOrder();
                    DriveThru.show();
                } else {
                    resetOrder();
                    // With a map but none of the three keys set, the screen stays as it is. nextQS
                    // must be a string holding an integer order type; for example "2" starts a
                    // quick sale of type 2.
                    if (status.getStatus() instanceof MappableMap) {
                        Map map = ((MappableMap)status.getStatus()).getMap();
                        if (map.get("logout") != null && 
                                (Boolean)map.get("logout")) {
                            FormManager.logout();
                        } else if (map.get("home") != null && 
                                (Boolean)map.get("home")) {
                            FormManager.home();
                        } else if (map.get("nextQS") != null && 
                                !FormManager.newOrder(true, Integer.parseInt((String)map.get("nextQS")))) {
                            FormManager.home();
                        }
                    } else {
                        if (defaultHome) {
                            FormManager.home();
                        } else {
                            FormManager.logout();
                        }
                    }
                }
            } 
        } 
    }
    
    /**
     * Starts the form's order task when an order appears and cancels it when the order goes away;
     * replacing one order with another leaves the task running. Kiosk terminals skip the task.
     * Listeners are not notified here; setOrder does that.
     */
    private static void setCheckedOutOrder(com.selnoto.touchscreen.ui.Order order) {
        if (FormManager.getMode() != KIOSK) {
            if (checkedOutOrder == null && order != null) {
                FormManager.form.startOrderTask();                
            } else if (checkedOutOrder != null && order == null) {
                FormManager.form.cancelOrderTask();                
            }
        }
        checkedOutOrder = order;
    }

    public static void setOrder(com.selnoto.touchscreen.ui.Order order) {
        setCheckedOutOrder(order);
        invokeOrderListeners(checkedOutOrder);
    }
    
    public static com.selnoto.touchscreen.ui.Order getCheckedOutOrder() {
        return checkedOutOrder;
    }
    
    /**
     * Cancels any held order first, so a failed check-out leaves the terminal with no order. On
     * success the returned order is stored without notifying listeners.
     */
    private static boolean checkOut(String remoteId, String endpoint) throws Exception {
        boolean success = false;
        
        FormManager.cancelOrder();

        ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + remoteId + "/" + endpoint);
        if (response != null && response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
            setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
            success = true;
        }
        return success;
    }
    
    /**
     * Same flow as checkOut, using the bar code lookup instead of a remote id.
     */
    public static boolean checkOutByBarCode(String barCode) throws Exception {
        boolean success = false;
        
        FormManager.cancelOrder();

        ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/checkOutByBarCode/" + barCode);
        if (response != null && response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
            setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
            success = true;
        }
        return success;
    }
    
    public static boolean checkOutOrder(String remoteId) throws Exception {
        return checkOut(remoteId, "checkOut");
    }
    
    public static boolean checkOutNoReOpen(String remoteId) throws Exception {
        return checkOut(remoteId, "checkOutNoReOpen");
    }
    
    public static void checkInOrder() {
        checkInOrder(true);
    }
    
    /**
     * Checks in the held order with notifications deferred. If the server asks to confirm a
     * duplicate order name and the user agrees, the check-in is retried with that confirmation. On
     * success the response is passed on when handleCheckInResponse is true.
     */
    public static void checkInOrder(boolean handleCheckInResponse) {
        setHandleOrderChange(false);
        try {
            if (FormManager.checkedOutOrder != null) {
                String remoteId = FormManager.checkedOutOrder.getRemoteId();
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + remoteId + "/checkIn");
                Status status = null;

                if (response != null && response.getMappable() instanceof Status) {
                    status = (Status)response.getMappable();
                    // After a confirmed duplicate-name prompt, status reflects the second check-in
                    // rather than the first.
                    CheckInOrder checkInOrder = handleCheckInErrors(status);
                    if (checkInOrder != null) {
                        response = FormManager.WSSERVICE.postRequest("/ui/order/" + checkedOutOrder.getRemoteId() + "/checkIn", checkInOrder);
                        if (response != null && response.getMappable() instanceof Status) {
                            status = (Status)response.getMappable();
                        }
                    }
                }

                if (status != null && status.isSuccess() && handleCheckInResponse) {
                    handleCheckInResponse(response, true);
                } else {
                    // When check-in fails or the response is not to be handled, home is shown only
                    // if the order manager no longer holds an order.
                    if (Manager.getOrderManager().getOrder() == null) {
                        FormManager.showHome();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            setHandleOrderChange(true);
        }
    }
    
    /**
     * Returns a confirmed CheckInOrder only for an error status whose map has promptYesNo equal to
     * duplicateOrderNameConfirmed and the user answers yes. Otherwise it returns null, which
     * callers read as nothing to retry.
     */
    public static CheckInOrder handleCheckInErrors(Status status) throws Exception {
        CheckInOrder checkInOrder = null;
        if (status.getStatus() != null &&
                status.getStatus() instanceof MappableMap) {
            Map data = ((MappableMap)status.getStatus()).getMap();
            if (status.isError()) {
                Object prompt = data.get("promptYesNo");
                if (prompt != null && prompt.equals("duplicateOrderNameConfirmed")) {
                    if (Options.yesNo(ResourceBundle.getInstance().getString("DUPLICATE"), status.getMessage())) {
                        checkInOrder = new CheckInOrder();
                        checkInOrder.setDuplicateOrderNameConfirmed(true);
                    }
                }
            } 
        }
        return checkInOrder;
    }
            
    /**
     * Saves the held order and returns true only when the server sends the order back, which is
     * then stored without notifying listeners. A Status reply means an error. A confirmed
     * duplicate name is checked in directly and home is shown, but false is still returned, so
     * newOrder() stops there.
     */
    public static boolean writeOrder() throws Exception {
        boolean success = false;
        if (checkedOutOrder != null) {
            CheckInOrder checkInOrder;
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + checkedOutOrder.getRemoteId() + "/writeOrder");
            Status status = null;
            if (response != null) {
                if (response.getMappable() instanceof Status) {
                    status = (Status)response.getMappable();
                    checkInOrder = handleCheckInErrors(status);
                    if (checkInOrder != null) {
                        response = FormManager.WSSERVICE.postRequest("/ui/order/" + checkedOutOrder.getRemoteId() + "/checkIn", checkInOrder);
                        if (response.getMappable() instanceof Status &&
                                ((Status)response.getMappable()).isSuccess()) {
                            FormManager.home();
                        } else {
                            new Notification(ResourceBundle.getInstance().getString("ERROR"), 
                                ResourceBundle.getInstance().getString("MERGE_ERROR")).show();
                        }
                    }
                } else if (response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                    setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
                    success = true;
                }
            }
        }
        return success;
    }
    
    public static void resetOrder() {
        course = 1;
        seat = 1;
        quantity = 1;
        setCheckedOutOrder(null);
    }
    
    /**
     * Runs listener immediately when orientation cannot be forced or already matches; otherwise it
     * locks the orientation and waits for the change. Example: portrait requested on a landscape
     * device that can force orientation waits, while one that cannot runs at once.
     */
    public static void doSafelyAfterOrientationChange(boolean portrait, ActionListener listener) {
        if (Display.getInstance().canForceOrientation() && portrait != Display.getInstance().isPortrait()) {
            Display.getInstance().lockOrientation(portrait);
            waitForOrientationChange(listener);
        } else {
            listener.actionPerformed(new ActionEvent(null));
        }
    }
    
    /**
     * Returns true when nothing was held or the cancel request did not throw; only then is the
     * local order state reset. A false reply is still taken as cancelled, and an email report is
     * queued when an email manager exists. An exception keeps the local order and returns false.
     */
    public static boolean cancelOrder() {
        boolean success = false;
        if (Manager.getOrderManager().getOrder() != null) {
            try {
                ResponseEventMessage response = 
                        FormManager.WSSERVICE.getRequest("/ui/order/cancel");

                // Only a MappableBoolean reply is read; any other reply counts as false.
                if (response != null && response.getMappable() instanceof MappableBoolean) {
                    success = ((MappableBoolean)response.getMappable()).getValue();
                }
                if (!success) {
                    success = true;
                    if (Manager.getEmailManager() != null) { 
                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "",
                                Manager.getStore().getName() + ": FormManager.cancelOrder (/ui/order/cancel) call returned false" + 
                                (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"),
                                "");
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        } else {
            success = true;
        }
        if (success) {
            resetOrder();
        }
        return success;
    }

    public static void printOrder(String remoteId) {
        printOrder(remoteId, false, false);
    }
    
    public static void printOrder(com.selnoto.touchscreen.ui.Order order) {
        printOrder(order.getRemoteId(), order.isDirections(), false);
    }
    
    public static void printOrder(com.selnoto.touchscreen.ui.Order order, boolean payments) {
        printOrder(order.getRemoteId(), order.isDirections(), payments);
    }
    
    /**
     * Builds the print request, lets the user pick a printer when a choice is offered and decide
     * about directions when the store asks, then posts it. Backing out of either prompt cancels
     * the print.
     */
    public static void printOrder(String remoteId, boolean directions, boolean payments) {
        AsyncModal.showProcessing();
        try {
            OrderPrint orderPrint = new OrderPrint(Manager.getStore(), Manager.getTerminal(), remoteId);
            boolean process = true;
            orderPrint.setPayments(payments);
            
            // Prompted only when the print request lists printers to choose from.
            if (orderPrint.getPromptForPrinter() != null && !orderPrint.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer) Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), 
                        orderPrint.getPromptForPrinter());
                if (printer != null) {
                    orderPrint.setPrinterConnType(printer.getConnType());
                    orderPrint.setPrinterUrl(printer.getConnURL());
                } else {
                    process = false;
                }
            }
            // Directions are asked about only for orders that have them and when
            // PROMPT_FOR_DIRECTIONS_ON_RECEIPT is true; yes or no sets the flag, while dismissing
            // cancels.
            if (process && directions &&
                    Boolean.parseBoolean(Manager.getStore().getParam("PROMPT_FOR_DIRECTIONS_ON_RECEIPT"))) {
                Boolean d = Options.yesNoNull(Selnoto.getResourceBundle().getString("PRINT"), Selnoto.getResourceBundle().getString("PRINT_DIRECTIONS_CONFIRM"));
                if (d != null) {
                    orderPrint.setDirections(d);
                } else {
                    process = false;
                }
            }
            if (process) {
                ResponseEventMessage response = 
                        FormManager.WSSERVICE.postRequest("/ui/order/" + remoteId + "/print", orderPrint);
                Utilities.handleStatus(response);
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }   
    
    /**
     * Switches to the opposite of the order's current credit pricing.
     */
    public static void switchPricing() {
        switchPricing(!checkedOutOrder.isPaidCredit());
    }
    
    public static void switchPricing(boolean credit) {
        // An order without selections is left alone; otherwise the server recalculates and the
        // returned order is adopted with listeners notified.
        if (!getCheckedOutOrder().getSelections().isEmpty()) {
            try {
                ResponseEventMessage response = 
                        FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.checkedOutOrder.getRemoteId() + "/switchPricing/" + (credit ? "true" : "false"));
                Mappable mappable = response.getMappable();
                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)mappable;
                    FormManager.setOrder(order);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Creates the countdown whose action shows it again; whether a user is logged in picks the
     * message and is passed as the last argument. Once set, countdown stays non-null, so reset and
     * exit keep showing it.
     */
    private static void startCountdown() {
        countdown = new Countdown(ResourceBundle.getInstance().getString("EXIT"), 
                Manager.getUser() != null ? ResourceBundle.getInstance().getString("NEW_VERSION_WILL_BE_INSTALLED_LOGOUT") :
                ResourceBundle.getInstance().getString("NEW_VERSION_WILL_BE_INSTALLED"), 
                30000,
                () -> {
                    countdown.show();
                }, Manager.getUser() != null);
        countdown.show();
    }

    public static TerminalStatus getTerminalStatus() {
        synchronized (FormManager.lock) {
            return FormManager.terminalStatus;
        }
    }

    /**
     * Stores the status under lock and, only for this terminal and after startUI, shows or hides
     * the disabled screen. Disabling cancels a kiosk order and returns to the start screen, or
     * logs out non-KVD terminals. Re-enabling hides the screen unless Terminal.deleteFutureOrders
     * returns true, in which case a restart is requested.
     */
    protected static void setTerminalStatus(TerminalStatus terminalStatus) {
        synchronized (FormManager.lock) {
            FormManager.terminalStatus = terminalStatus;
            
            if (terminalStatus.getTerminal() != null && 
                    terminalStatus.getTerminal().longValue() == Manager.getTerminal().getId() &&
                    terminalDisabled != null) {
                if (terminalStatus.isDisabled() && !terminalDisabled.isOnScreen()) {
                    Display.getInstance().callSerially(() -> {
                        if (getMode() == KIOSK) { 
                            if (getCheckedOutOrder() != null) {
                                cancelOrder();
                            }
                            FormManager.show(new StartScreen());
                        } else if (!isKVD()) {
                            logout();
                        }
                        terminalDisabled.show();
                    });
                } else if (!terminalStatus.isDisabled() && terminalDisabled.isOnScreen()) {
                    if (Terminal.deleteFutureOrders()) {
                        new Notification(ResourceBundle.getInstance().getString("MESSAGE"),
                                ResourceBundle.getInstance().getString("NEEDS_RESTART")).show();
                        // Each exit that does not succeed shows the restart notice again before
                        // the next attempt.
                        while (!FormManager.exit()) {
                            new Notification(ResourceBundle.getInstance().getString("MESSAGE"),
                                    ResourceBundle.getInstance().getString("NEEDS_RESTART")).show();
                        }
                    } else {
                        Display.getInstance().callSerially(() -> {
                            terminalDisabled.hide();
                        });
                    }
                }
            }
        }
    }

    /**
     * Shows the upgrade screen when Terminal.isUpgradeRequired reports true and the store is
     * closed or the terminal is online. Nothing happens before startUI or while the screen is
     * already showing. Non-KVD terminals are logged out first.
     */
    public static void checkTerminalUpgradeRequired(Store store, String minimumVersion) {
        if (Terminal.isUpgradeRequired(minimumVersion) && 
                (!store.isOpen() || Manager.isOnline())) {
            synchronized (FormManager.lock) {
               if (terminalUpgradeRequired != null && !terminalUpgradeRequired.isOnScreen()) {
                    Display.getInstance().callSerially(() -> {
                        if (!isKVD()) {
                            logout();
                        }
                        terminalUpgradeRequired.show();
                    });
                }
            }
        }
    }
    
    /**
     * Logs out and shows the not-authorized screen on the EDT, unless the screen is already
     * showing or startUI has not run.
     */
    public static void showTerminalNotAuthorized() {
        synchronized (FormManager.lock) {
            if (terminalNotAuthorized != null && !terminalNotAuthorized.isOnScreen()) {
                Display.getInstance().callSerially(() -> {
                    logout();
                    terminalNotAuthorized.show();
                });
            }
        }
    }
    
    /**
     * Dispatches each pushed message by type, with UI work queued to the EDT. Order changes and
     * merges then go to handleFireEventOrderChange. Types not matched here, NosherPayment among
     * them, go to handleFireEventSerially.
     */
    @Override
    public void fireEvent(EventMessage event) {
        boolean orderChanges = false;
        boolean foundMappable = true;
        com.selnoto.touchscreen.ui.Order order = null;
        String orderRemoteId = null;
        
        if (event.getMappable() instanceof OrderChange) {
            // Ignored until the store is loaded and a user is logged in. The cache is only marked
            // stale here and the next getter reloads it; the remote id comes from the attached
            // order when there is one.
            if (Manager.getStore().isLoaded() && Manager.getUser() != null) {
                OrderChange orderChange = (OrderChange)event.getMappable();
                refreshOrders(false);
                orderChanges = true;
                order = orderChange.getOrder();
                orderRemoteId = orderChange.getOrder() == null ? orderChange.getRemoteId() : orderChange.getOrder().getRemoteId();
            }
        } else if (event.getMappable() instanceof OrderMergedCurrent) {
            OrderMergedCurrent orderMergedCurrent = (OrderMergedCurrent)event.getMappable();
            orderChanges = true;
            orderRemoteId = orderMergedCurrent.getRemoteId();
            // The merge notice appears only when the merged order is the one this terminal holds.
            if (!Manager.getTerminal().isKiosk()) {
                Display.getInstance().callSerially(() -> {
                    if (FormManager.checkedOutOrder != null && checkedOutOrder.getRemoteId().equals(orderMergedCurrent.getRemoteId())) {
                        new Notification(ResourceBundle.getInstance().getString("ORDER_MODIFIED_TITLE"), orderMergedCurrent.getMessage()).show();
                    }
                });
            } 
        } else if (event.getMappable() instanceof NewOnlineOrder) {
            if (Manager.getStore().isLoaded()) {
                // Opens the order window for the new online order's id once the store is loaded.
                Display.getInstance().callSerially(() -> {
                    ArrayList<String> orderIds = new ArrayList<String>();
                    orderIds.add(Long.toString(((NewOnlineOrder)event.getMappable()).getId()));
                    OrderWindow.show(orderIds);
                });
            } 
        } else if (event.getMappable() instanceof StoreChange) {
            if (Manager.getStore().isLoaded()) {
                // Runs on the event thread rather than the EDT: it reports status, reloads
                // messages and availability, and preloads icons unless preloading is disabled.
                Manager.sendTerminalStatus();
                FormManager.refreshMessages();
                FormManager.refreshAvailability();
                if (!Configuration.isIconPreloadingDisabled()) {
                    Utilities.preloadIcons();
                }
            } 
        } else if (event.getMappable() instanceof com.selnoto.touchscreen.ui.Notification) {
            if (Manager.getStore().isLoaded()) {
                Display.getInstance().callSerially(() -> {
                    com.selnoto.touchscreen.ui.Notification notification = 
                            (com.selnoto.touchscreen.ui.Notification)event.getMappable();
                    new Notification(notification.getTitle(), notification.getMessage()).show();
                });
            } 
        } else if (event.getMappable() instanceof TerminalStatus) {
            // Applied on the event thread; setTerminalStatus queues its own screen changes to the
            // EDT.
            FormManager.setTerminalStatus((TerminalStatus)event.getMappable());
        } else if (event.getMappable() instanceof PendingSetupRestart) {
            Display.getInstance().callSerially(() -> {
                FormManager.startCountdown();
            });
        } else if (event.getMappable() instanceof com.selnoto.touchscreen.ui.TerminalNotAuthorized) {
            Display.getInstance().callSerially(() -> {
                FormManager.showTerminalNotAuthorized();
            });
        } else if ((event.getMappable() instanceof Fmd) || (event.getMappable() instanceof FmdPng)) {
            // do nothing
        } else if (event.getMappable() instanceof EnrollmentMessage) {
            EnrollmentMessage enrollmentMessage = (EnrollmentMessage) event.getMappable();
            Display.getInstance().callSerially(() -> Manager.getUIManager()
                    .fireNotification(enrollmentMessage.getTitle(), enrollmentMessage.getMessage()));
        } else if (event.getMappable() instanceof Scan) {
            Scan scan = (Scan)event.getMappable();
            try {
                // The message carries the terminal's network name and the current time for every
                // reader mode; with no matching mode the scan is dropped.
                UIEventMessage uiEventMessage = new UIEventMessage();
                uiEventMessage.setHostAddress(Manager.getTerminal().getNetworkName());
                uiEventMessage.setDate(new Date());
                if (Manager.getBarCodeReaderMode() == Manager.BAR_CODE_READER_MODE_PLAIN) {
                    // The scanned content is URL-encoded before use in the lookups below. Plain mode
                    // forwards it as formatted by the configuration.
                    uiEventMessage.setMappable(Configuration.getBarCodeFormatter(scan.getContent()));
                    Manager.sendMessage(uiEventMessage);
                } else if (Manager.getBarCodeReaderMode() == Manager.BAR_CODE_READER_MODE_CUSTOMER){
                    String url = "/ui/customer?limit=100&offset=0&filter=number&search=" + Util.encodeUrl(scan.getContent());
                    ResponseEventMessage response = WSSERVICE.getRequest(url, 5000, true);
                    // Customer mode forwards a customer only when the number search returns exactly
                    // one match, with a 5000 timeout.
                    if (response != null && response.getMappable() instanceof Customer && response.getMappables().size() == 1) {
                        uiEventMessage.setMappable(response.getMappable());
                        Manager.sendMessage(uiEventMessage);
                    } 
                } else if (Manager.getBarCodeReaderMode() == Manager.BAR_CODE_READER_MODE_ITEM) {
                    // Item mode forwards every match, but only when the first one is a SearchItem.
                    ResponseEventMessage response = WSSERVICE.getRequest("/ui/item/barCode/" + Util.encodeUrl(scan.getContent()));
                    List<Mappable> mappables = response.getMappables();
                    if (response.getMappable() instanceof SearchItem) {
                        uiEventMessage.setMappable(new MappableList(ObjectMapper.generate(mappables)));
                        Manager.sendMessage(uiEventMessage);
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        } else if (event.getMappable() instanceof MenuChange) {
            // Only kiosk terminals clear the menu cache; other terminals ignore menu changes.
            if (FormManager.getMode() == KIOSK) {
                Display.getInstance().callSerially(() -> {
                    MenuScreen.clearCache();
                });
            }
        } else {
            foundMappable = false;
        }
        // orderChanges stays false for unmatched types, so handleFireEventSerially reports an
        // order change only when a NosherPayment is processed.
        if (!foundMappable) {
            handleFireEventSerially(order, orderRemoteId, event.getMappable(), orderChanges);
        } else if (orderChanges) {
            handleFireEventOrderChange(order, orderRemoteId);
        } 
    }
    
    /**
     * On the EDT, a NosherPayment for the held order is processed and then reported as a change to
     * that order; anything else is dropped. The held remote id is captured before process because
     * process can replace or clear checkedOutOrder.
     */
    private void handleFireEventSerially(com.selnoto.touchscreen.ui.Order order, String orderRemoteId, Mappable mappable, boolean orderChanges) {
        Display.getInstance().callSerially(() -> {
            String remoteId = orderRemoteId;
            boolean orderChange = orderChanges;
            String checkedOutRemoteId = checkedOutOrder != null ? checkedOutOrder.getRemoteId() : null;
            if (mappable instanceof NosherPayment && process((NosherPayment)mappable)) {
                remoteId = checkedOutRemoteId;
                orderChange = true;
            }
            if (orderChange) {
                handleFireEventOrderChange(order, remoteId);
            }
        });
    }
    
    /**
     * On the EDT, refreshes the held order when the change concerns it: a pushed order is taken
     * directly, while a bare remote id triggers a working-order fetch with a 5000 timeout.
     * Listeners then get the held order if it changed, or null for a change to another order.
     * While handleOrderChange is false the notification is queued instead.
     */
    private void handleFireEventOrderChange(com.selnoto.touchscreen.ui.Order order, String orderRemoteId) {
        Display.getInstance().callSerially(() -> {
            boolean checkedOutOrderChanges = false;
            if (FormManager.checkedOutOrder != null) {
                if (order != null && order.getRemoteId().equals(FormManager.checkedOutOrder.getRemoteId())) {
                    checkedOutOrderChanges = true;
                    FormManager.setCheckedOutOrder(order);
                } else if (orderRemoteId != null && orderRemoteId.equals(FormManager.checkedOutOrder.getRemoteId())) {
                    try {
                        ResponseEventMessage response = 
                                FormManager.WSSERVICE.getRequest("/ui/order/workingOrder", 5000, false);
                        if (response != null && response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                            checkedOutOrderChanges = true;
                            FormManager.setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
                        } 
                    } catch (Exception e) {
                        Log.e(e);
                    }                  
                }
            }
            if (handleOrderChange) {
                FormManager.invokeOrderListeners(checkedOutOrderChanges ? checkedOutOrder : null);
            } else {
                queueOrderChange(checkedOutOrderChanges ? checkedOutOrder : null);
            }
        });
    }

    /**
     * Applies a NosherPayment to the held order when its order id is RID- followed by the order's
     * remote id; order notifications are deferred during the sale and the previous setting is
     * restored afterwards.
     */
    private static boolean process(NosherPayment payment) {
        boolean processed = false;
        if (FormManager.checkedOutOrder != null && 
                ("RID-" + FormManager.checkedOutOrder.getRemoteId()).equals(payment.getOrderId())) {
            boolean wasHandleOrderChange = FormManager.setHandleOrderChange(false);
            AsyncModal.showProcessing();
            try {
                NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
                newPaymentInfo.setApproval(payment.getReference());
                newPaymentInfo.setType(Payment.PAYMENT_NOSHER);

                // Splits the unpaid balance into subtotal and gratuity. Example: total 50,
                // gratuity 5 and paid 20, of which 2 was gratuity, give subtotal 50 - 5 - 18 = 27
                // and gratuity 3.
                newPaymentInfo.setSubTotal(checkedOutOrder.getTotal() - 
                        checkedOutOrder.getGratuity() - 
                        (checkedOutOrder.getPaid() - checkedOutOrder.getGratuityPaid()));

                newPaymentInfo.setGratuity(checkedOutOrder.getGratuity() - checkedOutOrder.getGratuityPaid());
                newPaymentInfo.applyApprovedAmount(payment.getAmount());

                newPaymentInfo.setTendered(payment.getAmount());

                // Uses the PAYMENT_TRANSACTION_TIMEOUT parameter, with 30000 when it is unset.
                ResponseEventMessage response =
                        FormManager.WSSERVICE.postRequest("/ui/payment/sale", 
                        Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), newPaymentInfo);

                Mappable mappable = response.getMappable();
                
                // Printing is handled from the response before the status is examined.
                Utilities.handlePrint(response, getCheckedOutOrder().getRemoteId(), false);
                
                if (mappable instanceof Status) {
                    Status status = (Status)mappable;
                    if (status.isSuccess()) {
                        if (status.getMessage() != null) {
                            new Notification(
                                ResourceBundle.getInstance().getString("PAYMENT"),
                                status.getMessage(), Configuration.getPaymentModalFontSize()
                            ).show();
                        }
                        // An order inside the status means the order stays open: it is adopted,
                        // and a single-payment screen is replaced by the payments list. Any other
                        // success is handled like a check-in with home as the default.
                        if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                            FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                            if (FormManager.getCurrent() instanceof OrderPayment) {
                                FormManager.show(new OrderPayments());
                            }
                        } else {
                            FormManager.handleCheckInResponse(response, true);
                        }
                        processed = true;
                   }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                FormManager.setHandleOrderChange(wasHandleOrderChange);
                AsyncModal.disposeProcessing();
            }
        }
        return processed;
    }

    /**
     * A null order, meaning a change to some other order, is stored under one shared key, so any
     * number of them collapse into one null notification; per-order entries keep only the latest
     * order.
     */
    private static void queueOrderChange(com.selnoto.touchscreen.ui.Order order) {
        synchronized (orderChangeQueue) { 
            if (order == null) {
                orderChangeQueue.put("", null);
            } else { 
                orderChangeQueue.put(order.getRemoteId(), order);
            }
        }
    }

    /**
     * Hands each queued entry to invokeOrderListeners, which runs later on the EDT, then empties
     * the queue. HashMap iteration order is unspecified, so queued notifications may be delivered
     * in any order.
     */
    private static void processOrderChangeQueue() {
        synchronized (orderChangeQueue) { 
            for (com.selnoto.touchscreen.ui.Order order : orderChangeQueue.values()) {
                invokeOrderListeners(order);
            }
            orderChangeQueue.clear();
        }
    }
    
    /**
     * Any non-null reply clears the list, which is refilled only when the first mappable is a
     * Message; another reply type leaves it empty. A failed request keeps the old list.
     */
    public static void refreshMessages() {
        synchronized (FormManager.messages) { 
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/message/");
                if (response != null) {
                    FormManager.messages.clear();
                    if (response.getMappable() instanceof Message) {
                        for (Mappable message : response.getMappables()) {
                            FormManager.messages.add((Message)message);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Copies the server's lists into the existing object so held references see the update; a
     * reply of another type or a failure leaves it unchanged.
     */
    public static void refreshAvailability() {
        synchronized (FormManager.availability) { 
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/availability/");
                Mappable mappable = response.getMappable();
                if (mappable instanceof Availability) {
                    Availability a = (Availability)response.getMappable();
                    FormManager.availability.availability.clear();
                    FormManager.availability.availability.addAll(a.availability);
                    FormManager.availability.notAvailable.clear();
                    FormManager.availability.notAvailable.addAll(a.notAvailable);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Exposes the monitor guarding the order cache so callers can make several getter calls see
     * one consistent load.
     */
    public static Object getOrdersLock() {
        return orders;
    }
    
    public static void refreshOrders() {
        refreshOrders(false);
    }
    
    /**
     * With now false it only marks the cache stale. With now true it reloads open orders, areas,
     * order types and totals from one reply under the cache monitor, clearing the stale flag on
     * success; an unexpected reply or a failure leaves the flag set.
     */
    public static void refreshOrders(boolean now) {
        synchronized (orders) {
            if (now) {
                try {
                    ResponseEventMessage response = WSSERVICE.getRequest("/ui/order/open");
                    if (response != null && response.getMappable() instanceof MappableMap) {
                        orders.clear();
                        orders.addAll((ArrayList<OrderInfo>)((MappableMap)response.getMappable()).getMap().get("orders"));

                        // Areas and order types arrive as id-to-name maps and are reordered by
                        // name through a TreeMap keyed by name. Example: {1=Patio, 2=Bar} becomes
                        // {2=Bar, 1=Patio}. Two entries with the same name collapse to one.
                        TreeMap<String, String> sorted = new TreeMap<String, String>();
                        for (Map.Entry<String, String> entry : ((Map<String, String>)((MappableMap)response.getMappable()).getMap().get("areas")).entrySet()) {
                            sorted.put(entry.getValue(), entry.getKey());
                        }
                        areas.clear();
                        for (Map.Entry<String, String> entry : sorted.entrySet()) {
                            areas.put(entry.getValue(), entry.getKey());
                        }

                        sorted.clear();
                        for (Map.Entry<String, String> entry : ((Map<String, String>)((MappableMap)response.getMappable()).getMap().get("orderTypes")).entrySet()) {
                            sorted.put(entry.getValue(), entry.getKey());
                        }
                        orderTypes.clear();
                        for (Map.Entry<String, String> entry : sorted.entrySet()) {
                            orderTypes.put(entry.getValue(), entry.getKey());
                        }
                        
                        // Totals are kept as the toString form of the reply's values.
                        amountPaid = ((MappableMap)response.getMappable()).getMap().get("amountPaid").toString();
                        balanceDue = ((MappableMap)response.getMappable()).getMap().get("balanceDue").toString();

                        orderCacheDirty = false;
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            } else {
                orderCacheDirty = true;
            }
        }
    }

    public static ArrayList<Message> getMessages() {
        synchronized (FormManager.messages) { 
            return new ArrayList<Message>(FormManager.messages);
        }
    }
    
    public static Availability getAvailability() {
        synchronized (FormManager.availability) { 
            Availability a = new Availability();
            a.availability.addAll(FormManager.availability.availability);
            a.notAvailable.addAll(FormManager.availability.notAvailable);
            return a;
        }
    }
    
    /**
     * Reloads first when stale, then returns a new list, so callers may change it without touching
     * the cache.
     */
    public static ArrayList<OrderInfo> getOrders() {
        synchronized (orders) {
            if (orderCacheDirty) {
                refreshOrders(true);
            }
            return new ArrayList<OrderInfo>(orders);
        }
    }

    /**
     * Reloads when stale; the copy keeps the name ordering built by refreshOrders.
     */
    public static LinkedHashMap<String, String> getAreas() {
        synchronized (orders) {
            if (orderCacheDirty) {
                refreshOrders(true);
            }
            return new LinkedHashMap<String, String>(areas);
        }
    }

    public static LinkedHashMap<String, String> getOrderTypes() {
        synchronized (orders) {
            if (orderCacheDirty) {
                refreshOrders(true);
            }
            return new LinkedHashMap<String, String>(orderTypes);
        }
    }

    /**
     * Reloads when stale; null if no load has succeeded yet.
     */
    public static String getAmountPaid() {
        synchronized (orders) {
            if (orderCacheDirty) {
                refreshOrders(true);
            }
            return amountPaid;
        }
    }

    public static String getBalanceDue() {
        synchronized (orders) {
            if (orderCacheDirty) {
                refreshOrders(true);
            }
            return balanceDue;
        }
    }

    /**
     * Returns the shared map itself, not a copy.
     */
    public static Map<String, String> getIconMapping() {
        return selnotoIconMapping;
    }

    /**
     * Shows the print error on the EDT with OK and retry buttons. Retry reruns the printer manager
     * for the order inside invokeAndBlock, so the EDT stays responsive, then releases the order
     * and the backup manager.
     */
    public static void handleRunPrinterManagerError(CustomerOrder order, OrderBackupManager orderBackupManager, Vector<Announcer> retryAnnouncers, String message) {
        Display.getInstance().callSerially(() -> {
            SelnotoButton ok = SelnotoButton.Builder.ok().setText(ResourceBundle.getInstance().getString("OK").toUpperCase()).build();
            SelnotoButton retry = new SelnotoButton.Builder().setBgColor(0x0890c7).setIcon("refresh").setText(ResourceBundle.getInstance().getString("RETRY").toUpperCase()).build();
            Options okRetry = new Options(message, false, ok, retry);
            new Modal(ResourceBundle.getInstance().getString("PRINT"), okRetry).show();
            if (okRetry.getSelected() != null && okRetry.getSelected() == retry) {
                AsyncModal.showProcessing();
                try {
                    Display.getInstance().invokeAndBlock(() -> {
                        Manager.runPrinterManager(order, orderBackupManager, retryAnnouncers, false);
                        order.release();
                        orderBackupManager.release();
                    });
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        });
    }
    
    /**
     * Sends the button's request URL as a GET; returns true for a successful Status or a true
     * MappableBoolean, and false for any other reply or on failure.
     */
    public static boolean processButton(com.selnoto.touchscreen.ui.Button button) {
        boolean success = false;
        try {
            ResponseEventMessage response = WSSERVICE.getRequest(button.getRequestEventMessage().getUrl());
            if (response.getMappable() instanceof Status) {
                success = ((Status)response.getMappable()).isSuccess();
            } else if (response.getMappable() instanceof MappableBoolean) {
                success = ((MappableBoolean)response.getMappable()).getValue();
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return success;
    }
    
    public interface GetNumberListener {
        public void getNumber(int number);
    }

    /**
     * Screens implementing this are registered automatically while shown. orderChanged runs on the
     * EDT and may receive null, as when a change concerned another order.
     */
    public interface OrderListener {
        public void orderChanged(com.selnoto.touchscreen.ui.Order order);
    }
}
