/*
 * Answers the touchscreen UI's internal REST requests about the store. handleRequest reads the
 * next path segment from the tokenizer, checks the HTTP method, and hands the work to a private
 * builder that returns a response message. The menu builders assemble Button lists from store
 * parameters, the logged-in user's grants, the terminal kind and demo mode. Report requests pick a
 * start time, run a generator chosen by report name, and place the resulting lines or HTML into
 * the Report. Most builders read the current user, order and terminal from Manager's static state
 * without a null check, so they expect a user to be logged in.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.util.StringUtil;
import com.selnoto.Item;
import com.selnoto.Menu;
import com.selnoto.RecipeGroup;
import com.selnoto.Section;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.ComboItem;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.Reports;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.MainMenu;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.touchscreen.ui.ReportsInfo;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds only static handlers and no fields of its own; every method works on the request, Store
 * and Terminal it is given plus what Manager exposes statically, so calls share no state through
 * this class.
 */
public class StoreRest {
    
    /**
     * Consumes one segment from the tokenizer, and sometimes a second one (an id or "olo"), then
     * dispatches by name and HTTP method. The result stays null when the tokenizer is empty, the
     * segment is unknown, or the method does not match the segment (for example a POST to
     * mainMenu), so null here means no handler matched. Exceptions thrown by the builders,
     * including NumberFormatException from a non-numeric id, propagate out of this method.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(urlTokenizer.hasMoreElements()){
            String token = urlTokenizer.nextToken();
            switch(token){
                case "isLoggedIn" :
                    // With an id segment, the answer is true only if a user is logged in and that
                    // user's id equals the parsed id. Without one, the answer is true whenever any
                    // user is logged in.
                    if(urlTokenizer.hasMoreElements()){
                        String id = urlTokenizer.nextToken();
                        if (requestEventMessage.isGet()) {
                            // Worked case: with user 42 logged in, isLoggedIn/42 yields true and
                            // isLoggedIn/7 yields false; with nobody logged in, both yield false,
                            // because the null check short-circuits before getId.
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Manager.getUser() != null && Manager.getUser().getId() == Long.parseLong(id)));
                        }
                    } else {
                        if (requestEventMessage.isGet()) {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(Manager.getUser() != null));
                        }
                    }
                    break;
                case "isClockedIn" :
                    // An isClockedIn request without an id segment falls through with a null
                    // response, as does a non-GET request with an id.
                    if (urlTokenizer.hasMoreElements()) {
                        if (requestEventMessage.isGet()) {
                            String id = urlTokenizer.nextToken();
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableBoolean(store.isClockedIn(store.getUser(Long.parseLong(id)))));
                        }
                    }
                    break;
                case "params" :
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = getParams(requestEventMessage, store, terminal);
                    }
                    break;
                case "mainMenu" :
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = getMainMenu(requestEventMessage, store, terminal);
                    }
                    break;
                case "adminMenu" :
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = getAdminMenu(requestEventMessage, store, terminal);
                    }
                    break;
                case "paymentTerminalMenu" :
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = getPaymentTerminalMenu(requestEventMessage, store, terminal);
                    }
                    break;
                case "report" :
                    // Unlike the GET menus, report and open/close need POST because their handlers
                    // read a typed body from requestEventMessage.getMappable().
                    if (requestEventMessage.isPost()) {
                        responseEventMessage = getReport(requestEventMessage, store);
                    }
                    break;
                case "reportsMenu" :
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = getReportsMenu(requestEventMessage, store);
                    }
                    break;
                case "currencyCode" :
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = getCurrencyCodes(requestEventMessage, store);
                    }
                    break;
                case "open" :
                    if (requestEventMessage.isPost()) {
                        responseEventMessage = openStore(requestEventMessage, store, terminal);
                    }
                    break;
                case "close" :
                    if (requestEventMessage.isPost()) {
                        responseEventMessage = closeStore(requestEventMessage, store, terminal);
                    }
                    break;
                case "serverForTransfer" :
                    if (requestEventMessage.isGet()) {
                        responseEventMessage = getServersForTransfer(requestEventMessage, store);
                    }
                    break;
                case "driver" :
                    if (requestEventMessage.isGet()) {
                        // The drivers returned by the store are copied into a new ArrayList, which
                        // is sent as the response body.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new ArrayList(store.getDeliveryDrivers()));
                    }
                    break;
                case "iconUrls" :
                    // This is the only case with no HTTP method check. A bare iconUrls request
                    // collects icons from every eligible menu, iconUrls/olo restricts the walk to
                    // menus enabled for online ordering, and any other extra segment leaves the
                    // response null.
                    if (urlTokenizer.hasMoreTokens()) {
                        token = urlTokenizer.nextToken();
                        if (token.equals("olo")) {
                            responseEventMessage = getIconUrls(requestEventMessage, store, true);
                        }
                    } else {
                        responseEventMessage = getIconUrls(requestEventMessage, store, false);
                    }
                    break;
            }
        }
        return responseEventMessage;
    }

    /**
     * Snapshots the terminal configuration into one flat map keyed by parameter name and returns
     * it wrapped in a MappableMap. The client reads these key strings, so renaming a key changes
     * what it receives. Each value is put exactly as Configuration returns it, with no conversion.
     */
    private static UIResponseEventMessage getParams(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {
        Map params = new HashMap<>();
        params.put("TERMINAL_EMAIL", Configuration.getTerminalEmail());
        params.put("SUPPORT_EMAIL", Configuration.getSupportEmail());
        params.put("EXCEPTION_EMAIL", Configuration.getExceptionEmail());
        params.put("SYSTEM_EMAIL", Configuration.getSystemEmail());
        params.put("TS_FONT_SIZE", Configuration.getFontSize());
        params.put("TS_LARGE_FONT_SIZE", Configuration.getLargeFontSize());
        params.put("TS_PROCESS_DIALOG_FONT_SIZE", Configuration.getProcessDialogFontSize());
        params.put("TS_SYSTEM_BUTTON_FONT_SIZE", Configuration.getSystemButtonFontSize());
        params.put("TS_STATUS_BAR_FONT_SIZE", Configuration.getStatusBarFontSize());
        params.put("TS_KEYBOARD_FONT_SIZE", Configuration.getKeyboardFontSize());
        params.put("TS_KEYBOARD_SMALL_FONT_SIZE", Configuration.getSmallKeyboardFontSize());
        params.put("TS_NUMPAD_FONT_SIZE", Configuration.getNumpadFontSize());
        params.put("TS_ORDER_LIST_FONT_SIZE", Configuration.getOrderListFontSize());
        params.put("TS_ORDER_LIST_FONT_BOLD", Configuration.getOrderListFontBold());
        params.put("TS_ORDER_DETAIL_FONT_SIZE", Configuration.getOrderDetailFontSize());
        params.put("TS_ORDER_DETAIL_FONT_BOLD", Configuration.getOrderDetailFontBold());
        params.put("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", Configuration.getSecondaryOrderDetailFontSize());
        params.put("TS_SECONDARY_ORDER_DETAIL_FONT_BOLD", Configuration.getSecondaryOrderDetailFontBold());
        params.put("TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE", Configuration.getSecondaryOrderDetailTotalsFontSize());
        params.put("TS_SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE", Configuration.getSecondaryOrderDetailAmountDueFontSize());
        params.put("TS_SECONDARY_ORDER_DETAIL_TOP_LEFT_URL", Configuration.getSecondaryOrderDetailTopLeftURL());
        params.put("TS_SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL", Configuration.getSecondaryOrderDetailTopRightURL());
        params.put("TS_SECONDARY_ORDER_DETAIL_BOTTOM_URL", Configuration.getSecondaryOrderDetailBottomURL());
        params.put("TS_KVD_FONT_SIZE", Configuration.getKVDFontSize());
        params.put("TS_KVD_FONT_BOLD", Configuration.getKVDFontBold());
        params.put("TS_KVD_STATUS_FONT_SIZE", Configuration.getKVDStatusFontSize());
        params.put("TS_KVD_STATUS_FONT_BOLD", Configuration.getKVDStatusFontBold());
        params.put("TS_KVD_ORDER_HEADER_FONT_SIZE", Configuration.getKVDOrderHeaderFontSize());
        params.put("TS_KVD_ORDER_HEADER_FONT_BOLD", Configuration.getKVDOrderHeaderFontBold());
        params.put("TS_KVD_ORDER_FONT_SIZE", Configuration.getKVDOrderFontSize());
        params.put("TS_KVD_ORDER_FONT_BOLD", Configuration.getKVDOrderFontBold());
        params.put("TS_PAYMENT_DETAIL_FONT_SIZE", Configuration.getPaymentDetailFontSize());
        params.put("TS_PAYMENT_DETAIL_FONT_BOLD", Configuration.getPaymentDetailFontBold());
        params.put("TS_TOTALS_FONT_SIZE", Configuration.getTotalsFontSize());
        params.put("TS_CONTROL_INFO_FONT_SIZE", Configuration.getControlInfoFontSize());
        params.put("TS_MESSAGE_FONT_SIZE", Configuration.getMessageFontSize());
        params.put("TS_MENU_BAR_FONT_SIZE", Configuration.getMenuBarFontSize());
        params.put("TS_MENU_BAR_ROWS", Configuration.getMenuBarRows());
        params.put("TS_QS_BAR_ROWS", Configuration.getQSBarRows());
        params.put("TS_ZONE_BUTTONS_COLS", Configuration.getZoneButtonsCols());
        params.put("TS_DATE_FORMAT", Configuration.getDateFormat());
        params.put("TS_SHORT_DATE_FORMAT", Configuration.getShortDateFormat());
        params.put("TS_TIME_FORMAT", Configuration.getTimeFormat());
        params.put("TS_MIN_BUTTON_HEIGHT", Configuration.getMinButtonHeight());
        params.put("TS_ORDER_DETAIL_MIN_BUTTON_HEIGHT", Configuration.getOrderDetailMinButtonHeight());
        params.put("TS_MAIN_SPLIT_PANE_POS", Configuration.getMainSplitPanePos());
        params.put("TS_SPLIT_PANE_POS", Configuration.getSplitPanePos());
        params.put("TS_PAYMENT_DETAIL_SPLIT_PANE_POS", Configuration.getPaymentDetailSplitPanePos());
        params.put("TS_SOCKET_CONNECT_TIMEOUT", Configuration.getSocketConnectTimeout());
        params.put("TS_SOCKET_READ_TIMEOUT", Configuration.getSocketReadTimeout());
        params.put("TS_SOCKET_LONG_READ_TIMEOUT", Configuration.getSocketLongReadTimeout());
        params.put("TS_SOCKET_STORE_HANDLER_READ_TIMEOUT", Configuration.getSocketStoreHandlerReadTimeout());
        params.put("TS_SOCKET_ORDER_HANDLER_READ_TIMEOUT", Configuration.getSocketOrderHandlerReadTimeout());
        params.put("TS_PAYMENT_SOCKET_CONNECT_TIMEOUT", Configuration.getPaymentSocketConnectTimeout());
        params.put("TS_PRINTER_SOCKET_CONNECT_TIMEOUT", Configuration.getPrinterSocketConnectTimeout());
        params.put("TS_PRINTER_SOCKET_READ_TIMEOUT", Configuration.getPrinterSocketReadTimeout());
        params.put("TABLE_LAYOUT_SCALE_X", Configuration.getTableLayoutScaleX());
        params.put("TABLE_LAYOUT_SCALE_Y", Configuration.getTableLayoutScaleY());
        // Unlike the entries below, these two are read with the one-argument getParam and so get
        // no fallback value here.
        params.put("SEAT_VIEW", Configuration.getParam("SEAT_VIEW"));
        params.put("COURSE_VIEW", Configuration.getParam("COURSE_VIEW"));
        // The two-argument getParam supplies the fallback shown. For example, the tip percentages
        // fall back to 15, 18 and 20, and the floating order size falls back to 20 by 20.
        params.put("GROUP_BACKGROUND_COLOR", Configuration.getParam("GROUP_BACKGROUND_COLOR", ColorUtils.getHexName(0xffff00)));
        params.put("PAYMENT_TIP_PERCENTAGE_1", Configuration.getParam("PAYMENT_TIP_PERCENTAGE_1", "15"));
        params.put("PAYMENT_TIP_PERCENTAGE_2", Configuration.getParam("PAYMENT_TIP_PERCENTAGE_2", "18"));
        params.put("PAYMENT_TIP_PERCENTAGE_3", Configuration.getParam("PAYMENT_TIP_PERCENTAGE_3", "20"));
        params.put("FLOATING_ORDER_WIDTH", Configuration.getParam("FLOATING_ORDER_WIDTH", "20"));
        params.put("FLOATING_ORDER_HEIGHT", Configuration.getParam("FLOATING_ORDER_HEIGHT", "20"));
        params.put("GOOGLE_MAP_URL", Configuration.getParam("GOOGLE_MAP_URL", ""));
        params.put("GOOGLE_MAP_DIRECTIONS_URL", Configuration.getParam("GOOGLE_MAP_DIRECTIONS_URL", ""));
        return Application.generateResponseMessage(requestEventMessage, new MappableMap(params));
    }

    /**
     * Accepts only an OpenStore body; any other body yields the generic invalid-request status.
     * store.openStore records its outcome in the shared Status. If it throws, the same Status is
     * marked as an error and carries the exception's message. Either way the Status itself is the
     * response body.
     */
    private static UIResponseEventMessage openStore(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {
        Status status = new Status();
        if (requestEventMessage.getMappable() instanceof OpenStore) {
            try {
                store.openStore(requestEventMessage, Manager.getUser(), terminal, (OpenStore) requestEventMessage.getMappable(), status);
                // The terminal status is broadcast only when openStore returns without throwing.
                Manager.sendTerminalStatus();
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        return Application.generateResponseMessage(requestEventMessage, status);
    }

    /**
     * Mirrors openStore with a CloseStore body: an exception turns into an error status with the
     * exception's message, and the terminal status is sent only after a successful call.
     */
    private static UIResponseEventMessage closeStore(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {
        Status status = new Status();
        if (requestEventMessage.getMappable() instanceof CloseStore) {
            try {
                store.closeStore(requestEventMessage, Manager.getUser(), terminal, (CloseStore) requestEventMessage.getMappable(), status);
                Manager.sendTerminalStatus();
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        return Application.generateResponseMessage(requestEventMessage, status);
    }
    
    /**
     * Builds the main menu as several button groups (new order, batch, reports, tools, setup,
     * main). Each group keeps its buttons in the order they are added below, so reordering the
     * blocks reorders the buttons. Visibility depends on store module flags, the user's grants and
     * whether the terminal is handheld. Demo mode mostly disables a button instead of hiding it.
     */
    private static UIResponseEventMessage getMainMenu(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {

        MainMenu mainMenu = new MainMenu();
        TreeMap<String,Integer> orderTypes = new TreeMap<>();
        Button button;
        // Boolean.parseBoolean returns false for null and for anything except "true" in any letter
        // case, so an unset module parameter counts as off.
        boolean moduleCashInOut = Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"));
        User user = Manager.getUser();
        // Calling getLocale on the current user throws if nobody is logged in, so this menu is
        // only built for a logged-in user.
        String locale = user.getLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        boolean isHandheld = terminal.isHandheld();
        mainMenu.setSeatView(Boolean.parseBoolean(store.getParam("SEAT_VIEW")));
        mainMenu.setCourseView(Boolean.parseBoolean(store.getParam("COURSE_VIEW")));
        
        // This module button is added before the order-type buttons, so it comes first in the
        // new-order group; it gets fixed background and font colors and is never offered on
        // handhelds.
        if (!terminal.isHandheld() && Boolean.parseBoolean(store.getParam("MODULE_SACOA"))) {
            button = new Button("SACOA", null, "sacoa", "GET", "http://localhost/rest/internal/ui/tools/sacoa");
            button.setBackgroundColor(ColorUtils.getHexName(0xffffff));
            button.setFontColor(ColorUtils.getHexName(0x000000));
            mainMenu.getNewOrder().add(button);
        }

        Enumeration types = store.getOrderTypes();
        while ( types.hasMoreElements() ){
            Integer type = (Integer)types.nextElement();
            // Order-type codes at or below -100 are skipped, and dine-in and take-out are also
            // skipped when HIDE_DINE_IN_TAKE_OUT_BUTTONS is "true".
            if(type > -100 && !((type == CustomerOrder.TYPE_DINE_IN || type == CustomerOrder.TYPE_TAKE_OUT) && Boolean.parseBoolean(store.getParam("HIDE_DINE_IN_TAKE_OUT_BUTTONS")))) {
                // Keying by the localized label makes the TreeMap sort these buttons
                // alphabetically by label; if two types share a label, the later put replaces the
                // earlier one.
                orderTypes.put(CustomerOrder.getLabel(type, locale), type);
            }
        }
        for (Map.Entry<String, Integer> entry: orderTypes.entrySet()) { 
            // The button id embeds the numeric type, so type 3 gives NEW_ORDER_3, while every
            // button POSTs to the same checkout path. The label is uppercased, and the icon comes
            // from getIconUrl, which is null for unmapped types.
            mainMenu.getNewOrder().add(new Button("NEW_ORDER_" + entry.getValue(), entry.getKey().toUpperCase(), getIconUrl(entry.getValue()), "POST", "http://localhost/rest/internal/ui/order/checkOut"));
        }
        // The gift button appears when PAYMENT_GIFT_TERMINAL_ID is a non-empty string, or when the
        // current terminal reports support for gift payments; the null check comes first, so an
        // unset parameter never reaches length().
        if ((store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) || Manager.getTerminal().isSupportedByPaymentTerminal(store, Payment.PAYMENT_GIFT)) {
            button = new Button("MAIN_MENU_GIFT", resource.getString("MAIN_MENU_GIFT").toUpperCase(), "gift", "GET", "http://localhost/rest/internal/ui/gift");
            button.setDisabled(true);
            mainMenu.getNewOrder().add( new Button("MAIN_MENU_GIFT", resource.getString("MAIN_MENU_GIFT").toUpperCase(), "gift", "GET", "http://localhost/rest/internal/ui/gift"));
        }
        // Deposits need both the customer-accounts module and a non-empty PAYMENT_BILL_URL.
        if(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) && store.getParam("PAYMENT_BILL_URL") != null && store.getParam("PAYMENT_BILL_URL").length() > 0){
            mainMenu.getNewOrder().add(new Button("MAIN_MENU_DEPOSITS", resource.getString("MAIN_MENU_DEPOSITS").toUpperCase(), "deposit", "GET", "http://localhost/rest/internal/ui/deposit"));
        }
        
        // Opening the store uses the CLOSE_STORE grant and is kept off handhelds; in demo mode the
        // button stays visible but disabled.
        if (user.isGranted("CLOSE_STORE") && !isHandheld) {
            button = new Button("MAIN_MENU_OPEN_STORE", resource.getString("MAIN_MENU_OPEN_STORE").toUpperCase(), "open", "POST", "http://localhost/rest/internal/ui/store/open");
            button.setDisabled(Selnoto.isDemoMode());
            mainMenu.getBatch().add(button);
        }
      
        // Tips is the one batch button added unconditionally; only demo mode disables it.
        button = new Button("MAIN_MENU_TIPS", resource.getString("MAIN_MENU_TIPS").toUpperCase(), "tips", "GET", "http://localhost/rest/internal/ui/tools/tips");
        button.setDisabled(Selnoto.isDemoMode());
        mainMenu.getBatch().add(button);
        
        if(moduleCashInOut && !isHandheld){
            mainMenu.getBatch().add( new Button("CASH_MANAGEMENT_ABBREVIATION",    resource.getString("CASH_MANAGEMENT_ABBREVIATION").toUpperCase(), "cash-mgt", "GET", "http://localhost/rest/internal/ui/cashInOut/menu"));
        }

        // The payment-terminal entry appears only when at least one payment terminal is counted.
        if ( store.getPaymentTerminalCount(true)  > 0 ){
            button = new Button("PAYMENT_TERMINAL", resource.getString("PAYMENT_TERMINAL").toUpperCase(), "payment-terminal", "GET", "http://localhost/rest/internal/ui/tools/paymentTyerminal");
            mainMenu.getBatch().add(button);
        }
        
        if (user.isGranted("CLOSE_STORE") && !isHandheld) {
            button = new Button("MAIN_MENU_CLOSE_STORE", resource.getString("MAIN_MENU_CLOSE_STORE") .toUpperCase(), "close-door", "POST", "http://localhost/rest/internal/ui/store/close");
            // Close store is disabled in demo mode, and also whenever the store is not currently
            // open.
            button.setDisabled(Selnoto.isDemoMode() || !store.isOpen());
            mainMenu.getBatch().add(button);
        }
        
        if (!isHandheld){
            button = new Button("MAIN_MENU_REPORTS", resource.getString("MAIN_MENU_REPORTS").toUpperCase(), "report", "GET", "http://localhost/rest/internal/ui/tools/reports");
            button.setDisabled(Selnoto.isDemoMode());
            mainMenu.getReports().add(button);
        }
        
        // One ALL_ORDERS grant controls both the items-ordered and archived-orders buttons.
        if(user.isGranted("ALL_ORDERS") && !isHandheld) {
            button = new Button("ITEMS_ORDERED", resource.getString("ITEMS_ORDERED").toUpperCase(), "items-ordered", "GET", "http://localhost/rest/internal/ui/tools/itemsOrdered");
            mainMenu.getReports().add( button);
            mainMenu.getReports().add(new Button("ARCHIVED_ORDERS",   resource.getString("ARCHIVED_ORDERS").toUpperCase(), "archive", "GET", "http://localhost/rest/internal/ui/tools/archivedOrders"));
        }

        if ( !Configuration.disableBrowser()){
            // The loop bound is half the size of the key set returned for the TS_URL_ prefix,
            // using integer division. With four keys, for example TS_URL_1, TS_URL_NAME_1,
            // TS_URL_2 and TS_URL_NAME_2, it checks n = 1 and n = 2. With five keys it still stops
            // at 2.
            for(int i=1;i <= store.getParamKeySet("TS_URL_").size()/ 2; i++){
                String url = store.getParam("TS_URL_" + i);
                String name = store.getParam("TS_URL_NAME_" + i);
                // A numbered entry missing either its URL or its name is skipped rather than shown
                // half-filled.
                if(url != null && name != null){
                    // These buttons use the four-argument constructor with an empty icon, and
                    // their id is built from the configured name.
                    mainMenu.getTools().add( new Button("URL_" + name, name.toUpperCase(), "", url));
                }
            }
        }
        
        // Attendance needs the time-attendance module, the VIEW_ATTENDANCE grant and a
        // non-handheld terminal.
        if(Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && user.isGranted("VIEW_ATTENDANCE") && !isHandheld) {
            button = new Button("ATTENDANCE", resource.getString("ATTENDANCE").toUpperCase(), "attendance", "GET", "http://localhost/rest/internal/ui/attendance");
            button.setDisabled(Selnoto.isDemoMode());
            mainMenu.getTools().add( button);
        }
        
        // Reprint is always added to the tools group.
        mainMenu.getTools().add( new Button("MAIN_MENU_RE_PRINT", resource.getString("MAIN_MENU_RE_PRINT").toUpperCase(), "reprint", "GET", "http://localhost/rest/internal/ui/tools/reprint"));

        if(Manager.getUser().isGranted("RE_OPEN_ORDER")){
            mainMenu.getTools().add( new Button("MAIN_MENU_RE_OPEN_ORDER", resource.getString("MAIN_MENU_RE_OPEN_ORDER").toUpperCase(), "re-open", "GET", "http://localhost/rest/internal/ui/tools/reOpenOrder"));
        }
        
        if(moduleCashInOut && !isHandheld) {
            button = new Button("PETTY_CASH", resource.getString("PETTY_CASH").toUpperCase(), "petty-cash", "GET", "http://localhost/rest/internal/ui/tools/pettyCash");
            mainMenu.getTools().add( button);
        }
        
        if(user.isGranted("HANDLE_AUTH_REQUEST")){
            button = new Button("AUTH_REQUEST", resource.getString("AUTH_REQUEST").toUpperCase(), "remote", "GET", "http://localhost/rest/internal/ui/tools/authRequest");
            mainMenu.getTools().add(button);
        }

        if(user.isGranted("VIEW_PHONEBOOK")){
            // The phonebook is requested as a POST to the report path, and getReport has a branch
            // for the PHONEBOOK report name.
            button = new Button("PHONEBOOK", resource.getString("PHONEBOOK").toUpperCase(), "address-book", "POST", "http://localhost/rest/internal/ui/store/report");
            mainMenu.getTools().add(button);
        }

        if(user.isGranted("ENABLE_DISABLE_TERMINAL")){
            button = new Button("TERMINAL_DISABLE", resource.getString("TERMINAL_DISABLE").toUpperCase(), "disable", "GET", "http://localhost/rest/internal/ui/tools/disableTerminal");
            button.setDisabled(Selnoto.isDemoMode());
            mainMenu.getTools().add(button);
        }

        // Test-order tools appear only when SELNOTO_TESTING is "true". The close variant uses DELETE
        // on the same path.
        if(Boolean.parseBoolean(store.getParam("SELNOTO_TESTING"))){
            mainMenu.getTools().add( new Button("TEST_ORDERS", resource.getString("TEST_ORDERS").toUpperCase(), "orders", "GET", "http://localhost/rest/internal/ui/tools/testOrders"));
            mainMenu.getTools().add( new Button("CLOSE_TEST_ORDERS", resource.getString("CLOSE_TEST_ORDERS").toUpperCase(), "close", "DELETE", "http://localhost/rest/internal/ui/tools/testOrders"));
        }

        // The setup group starts with customer setup, which needs the customer-accounts module
        // together with the CUSTOMER_SETUP grant.
        if(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) &&  user.isGranted("CUSTOMER_SETUP")){
            button = new Button("MAIN_MENU_CUSTOMER_SETUP", resource.getString("MAIN_MENU_CUSTOMER_SETUP").toUpperCase(), "new-customer", "GET", "http://localhost/rest/internal/ui/tools/customer");
            button.setDisabled(Selnoto.isDemoMode());
            mainMenu.getSetup().add(button);
        }
        
        if(user.isGranted("MODIFY_PRICING") && !isHandheld) {
            button = new Button("PRICING", resource.getString("PRICING").toUpperCase(), "pricing", "GET", "http://localhost/rest/internal/ui/item/price");
            button.setDisabled(Selnoto.isDemoMode());
            mainMenu.getSetup().add(button);
        }
       
        if(user.isGranted("MODIFY_AVAILABILITY") && !isHandheld) {
            button = new Button("AVAILABILITY", resource.getString("AVAILABILITY").toUpperCase(), "86", "GET", "http://localhost/rest/internal/ui/item/availability");
            button.setDisabled(Selnoto.isDemoMode());
            mainMenu.getSetup().add(button);
        }
        
        // The bar-code setup button needs the module, the grant and a non-handheld terminal. The
        // paper-width button is added only when the store also has at least one label printer.
        if (Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && user.isGranted("MODIFY_BAR_CODE") && !isHandheld) {
            mainMenu.getSetup().add(new Button("BAR_CODES", resource.getString("BAR_CODES") .toUpperCase(), "bar-code", "GET", "http://localhost/rest/internal/ui/item/barCode"));
            if (Manager.getStore().getLabelPrinterCount() > 0) {
                button = new Button("PAPER_WIDTH", resource.getString("PAPER_WIDTH") .toUpperCase(), "bar-code", "GET", "http://localhost/rest/internal/ui/tools/paperWidth");
                button.setDisabled(Selnoto.isDemoMode());
                mainMenu.getSetup().add(button);
            }
        }

        if (Boolean.parseBoolean(store.getParam("MODULE_INVENTORY")) && user.isGranted("RECONCILE_INVENTORY") && !isHandheld) {
            // A missing INVENTORY_MASTER becomes -1, and the shrink button appears only in that
            // case, so a store with a master id configured gets no shrink button. A non-numeric
            // value throws NumberFormatException out of the menu build.
            long inventoryMasterId = store.getParam("INVENTORY_MASTER") == null ? -1 : Long.parseLong(store.getParam("INVENTORY_MASTER"));
            if (inventoryMasterId == -1) {
                button = new Button("SHRINK", resource.getString("SHRINK") .toUpperCase(), "shrink", "GET", "http://localhost/rest/internal/ui/item/shrink");
                button.setDisabled(Selnoto.isDemoMode());
                mainMenu.getSetup().add(button);
            }
        }
        
        if (user.isGranted("SETUP")  && !isHandheld) {
            button = new Button("MAIN_MENU_SETUP", resource.getString("MAIN_MENU_SETUP").toUpperCase(), "staff-card", "GET", "http://localhost/rest/internal/ui/tools/staff");
            button.setDisabled(Selnoto.isDemoMode());
            mainMenu.getSetup().add(button);
        }
        
        // Logout is always the first button in the main group and has fixed background and font
        // colors.
        button = new Button("MAIN_MENU_LOGOUT", resource.getString("MAIN_MENU_LOGOUT").toUpperCase(), "logout", "GET", "http://localhost/rest/internal/ui/tools/logout");
        button.setBackgroundColor(ColorUtils.getHexName(0xd5305a));
        button.setFontColor(ColorUtils.getHexName(0xffffff));
        mainMenu.getMain().add( button);

        mainMenu.getMain().add(new Button("HEALTH", resource.getString("HEALTH").toUpperCase(), "system-status", "GET", "http://localhost/rest/internal/ui/tools/health"));
        // QS_DISABLED is read from Configuration, not from the store's parameters.
        if(!Configuration.getBooleanParam("QS_DISABLED")){
            // Order type codes that allow a quick sale
            if  (store.isOrderTypeSupported(CustomerOrder.TYPE_TAKE_OUT) ||
                 store.isOrderTypeSupported(CustomerOrder.TYPE_DINE_IN) ||
                 store.isOrderTypeSupported(CustomerOrder.TYPE_DELIVERY) ||
                 store.isOrderTypeSupported(CustomerOrder.TYPE_DRIVE_THRU) ||
                 store.isOrderTypeSupported(CustomerOrder.TYPE_PICK_UP) ||
                 store.isOrderTypeSupported(CustomerOrder.TYPE_RETAIL) ||
                 store.isOrderTypeSupported(CustomerOrder.TYPE_CURBSIDE)){
                mainMenu.getMain().add(new Button("MAIN_MENU_QUICK_SALE", resource.getString("MAIN_MENU_QUICK_SALE").toUpperCase(), "quick-service", "POST", "http://localhost/rest/internal/ui/order/checkOut" ));
            }
        }
        
        // The cash-drawer flag is resolved through Configuration with both the terminal and the
        // store passed in.
        boolean cashDrawer = Configuration.getBooleanParam( terminal, store, "TS_CASH_DRAWER");

        // No-sale appears in two cases. The first is cash in/out enabled with at least one cash
        // drawer on this terminal, and that case has no handheld check. The second is
        // TS_CASH_DRAWER set on a non-handheld terminal. For example, a handheld with one drawer
        // and the module on still gets the button.
        if ((moduleCashInOut && terminal.getCashDrawerCount() > 0) || (cashDrawer && !isHandheld)) {
            button = new Button("MAIN_MENU_NO_SALE", resource.getString("MAIN_MENU_NO_SALE").toUpperCase(), "no-sale", "GET", "http://localhost/rest/internal/ui/tools/noSale");
            mainMenu.getMain().add(button);
        }
        
        return Application.generateResponseMessage(requestEventMessage, mainMenu);
    }
    
    /**
     * Returns a flat list of admin buttons that largely repeats the main-menu conditions, plus a
     * broadcast button that is added already disabled and a demo-mode toggle. The list order is
     * the order of the add calls, and the list is sent as the response body.
     */
    private static UIResponseEventMessage getAdminMenu(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {

        Button button;
        User user = Manager.getUser();
        String locale = Manager.getUser().getLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        boolean isHandheld = terminal.isHandheld();
        ArrayList<Mappable> adminMenu = new ArrayList<>();
        
        // One CLOSE_STORE check adds both open and close; close is also disabled while the store
        // is not open.
        if (user.isGranted("CLOSE_STORE") && !isHandheld) {
            button = new Button("MAIN_MENU_OPEN_STORE", resource.getString("MAIN_MENU_OPEN_STORE").toUpperCase(), "open", "POST", "http://localhost/rest/internal/ui/store/open");
            button.setDisabled(Selnoto.isDemoMode());
            adminMenu.add( button);
            button = new Button("MAIN_MENU_CLOSE_STORE", resource.getString("MAIN_MENU_CLOSE_STORE").toUpperCase(), "close-door", "POST", "http://localhost/rest/internal/ui/store/close");
            button.setDisabled(Selnoto.isDemoMode() || !store.isOpen());
            adminMenu.add( button);
        }
      
        button = new Button("MAIN_MENU_TIPS", resource.getString("MAIN_MENU_TIPS").toUpperCase(), "tips", "GET", "http://localhost/rest/internal/ui/tools/tips");
        button.setDisabled(Selnoto.isDemoMode());
        adminMenu.add(button);
        
        if (!isHandheld){
            button = new Button("MAIN_MENU_REPORTS", resource.getString("MAIN_MENU_REPORTS").toUpperCase(), "report", "GET", "http://localhost/rest/internal/ui/tools/reports");
            button.setDisabled(Selnoto.isDemoMode());
            adminMenu.add( button);
        }

        button = new Button("BROADCAST_MESSAGES", resource.getString("BROADCAST_MESSAGES").toUpperCase(), "broadcast", "GET", "http://localhost/rest/internal/ui/tools/broadcast");
        button.setDisabled(true);
        adminMenu.add( button);

        // Here the cash button uses the CASH_MANAGEMENT key, while the main menu's batch group
        // uses CASH_MANAGEMENT_ABBREVIATION.
        if(Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && !isHandheld){
            adminMenu.add(new Button("CASH_MANAGEMENT", resource.getString("CASH_MANAGEMENT").toUpperCase(), "cash-mgt", "GET", "http://localhost/rest/internal/ui/cashInOut/menu"));
        }

        if(user.isGranted("ALL_ORDERS") && !isHandheld) {
            button = new Button("ITEMS_ORDERED", resource.getString("ITEMS_ORDERED").toUpperCase(), "items-ordered", "GET", "http://localhost/rest/internal/ui/tools/itemsOrdered");
            adminMenu.add( button);
            adminMenu.add(new Button("ARCHIVED_ORDERS",   resource.getString("ARCHIVED_ORDERS").toUpperCase(), "archive", "GET", "http://localhost/rest/internal/ui/tools/archivedOrders"));
        }
        
        if(user.isGranted("HANDLE_AUTH_REQUEST")){
            button = new Button("AUTH_REQUEST", resource.getString("AUTH_REQUEST").toUpperCase(), "remote", "GET", "http://localhost/rest/internal/ui/tools/authRequest");
            adminMenu.add(button);
        }

        if(user.isGranted("MODIFY_PRICING") && !isHandheld) {
            button = new Button("PRICING", resource.getString("PRICING").toUpperCase(), "pricing", "GET", "http://localhost/rest/internal/ui/item/price");
            button.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(button);
        }
       
        if(user.isGranted("MODIFY_AVAILABILITY") && !isHandheld) {
            button = new Button("AVAILABILITY", resource.getString("AVAILABILITY").toUpperCase(), "86", "GET", "http://localhost/rest/internal/ui/item/availability");
            button.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(button);
        }
        
        if (Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && user.isGranted("MODIFY_BAR_CODE") && !isHandheld) {
            adminMenu.add(new Button("BAR_CODES", resource.getString("BAR_CODES") .toUpperCase(), "bar-code", "GET", "http://localhost/rest/internal/ui/item/barCode"));
            if (Manager.getStore().getLabelPrinterCount() > 0) {
                button = new Button("PAPER_WIDTH", resource.getString("PAPER_WIDTH") .toUpperCase(), "bar-code", "GET", "http://localhost/rest/internal/ui/tools/paperWidth");
                button.setDisabled(Selnoto.isDemoMode());
                adminMenu.add(button);
            }
        }

        if (Boolean.parseBoolean(store.getParam("MODULE_INVENTORY")) && user.isGranted("RECONCILE_INVENTORY") && !isHandheld) {
            long inventoryMasterId = store.getParam("INVENTORY_MASTER") == null ? -1 : Long.parseLong(store.getParam("INVENTORY_MASTER"));
            if (inventoryMasterId == -1) {
                button = new Button("SHRINK", resource.getString("SHRINK") .toUpperCase(), "shrink", "GET", "http://localhost/rest/internal/ui/item/shrink");
                button.setDisabled(Selnoto.isDemoMode());
                adminMenu.add(button);
            }
        }

        if (user.isGranted("SETUP")  && !isHandheld) {
            button = new Button("MAIN_MENU_SETUP", resource.getString("MAIN_MENU_SETUP").toUpperCase(), "staff-card", "GET", "http://localhost/rest/internal/ui/tools/staff");
            button.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(button);
        }

        if(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) &&  user.isGranted("CUSTOMER_SETUP")){
            button = new Button("MAIN_MENU_CUSTOMER_SETUP", resource.getString("MAIN_MENU_CUSTOMER_SETUP").toUpperCase(), "new-customer", "GET", "http://localhost/rest/internal/ui/tools/customer");
            button.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(button);
        }

        if(Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && user.isGranted("VIEW_ATTENDANCE") && !isHandheld) {
            button = new Button("ATTENDANCE", resource.getString("ATTENDANCE").toUpperCase(), "attendance", "GET", "http://localhost/rest/internal/ui/attendance");
            button.setDisabled(Selnoto.isDemoMode());
            adminMenu.add( button);
        }
        
        if(user.isGranted("VIEW_PHONEBOOK")){
            button = new Button("PHONEBOOK", resource.getString("PHONEBOOK").toUpperCase(), "address-book", "POST", "http://localhost/rest/internal/ui/store/report");
            adminMenu.add(button);
        }

        if(user.isGranted("SWITCH_DEMO_MODE")){
            button = new Button("DEMO_MODE", resource.getString("DEMO_MODE").toUpperCase(), "demo", "GET", "http://localhost/rest/internal/ui/tools/demo");
            // The demo toggle is marked selected when demo mode is on; unlike most admin buttons,
            // it is never disabled by demo mode.
            button.setSelected(Selnoto.isDemoMode());
            adminMenu.add(button);
        }
        
        if(user.isGranted("ENABLE_DISABLE_TERMINAL")){
            button = new Button("TERMINAL_DISABLE", resource.getString("TERMINAL_DISABLE").toUpperCase(), "disable", "GET", "http://localhost/rest/internal/ui/tools/disableTerminal");
            button.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(button);
        }

        adminMenu.add(new Button("HEALTH", resource.getString("HEALTH").toUpperCase(), "system-status", "GET", "http://localhost/rest/internal/ui/tools/health"));

        if ( store.getPaymentTerminalCount(true)> 0 ) {
            button = new Button("PAYMENT_TERMINAL", resource.getString("PAYMENT_TERMINAL").toUpperCase(), "payment-terminal", "GET", "http://localhost/rest/internal/ui/tools/paymentTyerminal");
            adminMenu.add(button);
        } 

        // In this list the module button has no handheld check and no fixed colors, and its label
        // comes from the resource bundle instead of the literal used in the main menu.
        if (Boolean.parseBoolean(store.getParam("MODULE_SACOA"))) {
            adminMenu.add(new Button("SACOA", resource.getString("SACOA") .toUpperCase(), "sacoa", "GET", "http://localhost/rest/internal/ui/tools/sacoa"));
        }
        
        return Application.generateResponseMessage(requestEventMessage, adminMenu);
    }
    
    /**
     * Returns an empty list when no payment terminal is counted. Otherwise each button depends on
     * a capability that Configuration resolves for this store and terminal. The batch-closing
     * buttons additionally need the CLOSE_STORE grant.
     */
    private static UIResponseEventMessage getPaymentTerminalMenu(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {

        User user = Manager.getUser();
        String locale = Manager.getUser().getLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        ArrayList<Mappable> paymentTerminalMenu = new ArrayList<>();
        
        if ( store.getPaymentTerminalCount(true)> 0 ) {
            boolean supportsPaymentTerminal = Configuration.supportsPaymentTerminal(store, terminal);
            boolean supportsCloseBatch = Configuration.supportsCloseBatch(store, terminal);
            boolean supportsRegister = Configuration.supportsRegister(store, terminal);
            boolean supportsUnregister = Configuration.supportsUnregister(store, terminal);
            boolean supportsReset = Configuration.supportsReset(store, terminal);
            boolean supportsLogBatch = Configuration.supportsLogBatch(store, terminal);
            Button button;
            
            if (supportsRegister) {
                button = new Button("REGISTER_PAYMENT_TERMINAL", resource.getString("REGISTER_PAYMENT_TERMINAL").toUpperCase(), "register", "GET", "http://localhost/rest/internal/ui/paymentTerminal/register");
                paymentTerminalMenu.add(button);
            }
            
            if (supportsUnregister) {
                button = new Button("UNREGISTER_PAYMENT_TERMINAL", resource.getString("UNREGISTER_PAYMENT_TERMINAL").toUpperCase(), "unregister", "GET", "http://localhost/rest/internal/ui/paymentTerminal/unregister");
                paymentTerminalMenu.add(button);

            }
            
            if (supportsReset) {
                button = new Button("RESET_PAYMENT_TERMINAL", resource.getString("RESET_PAYMENT_TERMINAL").toUpperCase(), "reset", "GET", "http://localhost/rest/internal/ui/paymentTerminal/reset");
                paymentTerminalMenu.add(button);
            }

            if (user.isGranted("CLOSE_STORE")) {
                // Close and force-close go together: both are added when closing a batch is
                // supported.
                if (supportsCloseBatch) {
                    button = new Button("CLOSE_PAYMENT_TERMINAL", resource.getString("CLOSE_PAYMENT_TERMINAL").toUpperCase(), "close", "GET", "http://localhost/rest/internal/ui/paymentTerminal/close");
                    paymentTerminalMenu.add(button);
                    button = new Button("FORCE_CLOSE_PAYMENT_TERMINAL", resource.getString("FORCE_CLOSE_PAYMENT_TERMINAL").toUpperCase(), "close", "GET", "http://localhost/rest/internal/ui/paymentTerminal/forceClose");
                    paymentTerminalMenu.add(button);
                }
                
                // Close-all appears when more than one payment terminal is counted, or when this
                // terminal does not itself support a payment terminal. For example, a count of 1
                // with support present gives no close-all, while a count of 2 always gives it.
                if ( store.getPaymentTerminalCount(true)> 1 || !supportsPaymentTerminal ) {
                    button = new Button("CLOSE_ALL", resource.getString("CLOSE_ALL").toUpperCase(), "close", "GET", "http://localhost/rest/internal/ui/paymentTerminal/closeAll");
                    paymentTerminalMenu.add(button);
                }
            }

            if (supportsLogBatch) {
                button = new Button("VIEW_BATCH", resource.getString("VIEW_BATCH").toUpperCase(), "view", "GET", "http://localhost/rest/internal/ui/paymentTerminal/viewBatch");
                paymentTerminalMenu.add(button);
            }
        }

        return Application.generateResponseMessage(requestEventMessage, paymentTerminalMenu);
    }
    
    // Maps an order type code to its icon name
    private static String getIconUrl(int orderType){
        // Types not listed here return null, which becomes the icon of that new-order button;
        // catering and beverage cart both map to the same "catering" icon.
        String url = null;
        switch(orderType){
            case CustomerOrder.TYPE_CURBSIDE :
                url = "driver";
                break;
            case CustomerOrder.TYPE_RETAIL :
                url = "retail";
                break;
            case CustomerOrder.TYPE_PICK_UP :
                url = "pick-up";
                break;
            case CustomerOrder.TYPE_CATERING :
                url = "catering";
                break;
            case CustomerOrder.TYPE_DRIVE_THRU :
                url = "drive-thru";
                break;
            case CustomerOrder.TYPE_REFUND :
                url = "refund";
                break;
            case CustomerOrder.TYPE_TOURNAMENT :
                url = "trophy";
                break;
            case CustomerOrder.TYPE_BEVERAGE_CART :
                url = "catering";
                break;
            case CustomerOrder.TYPE_ROOM_SERVICE :
                url = "room-service";
                break;
            case CustomerOrder.TYPE_BANQUET :
                url = "banquet";
                break;
            case CustomerOrder.TYPE_DINE_IN :
                url = "dine-in";
                break;
            case CustomerOrder.TYPE_DELIVERY :
                url = "delivery";
                break;
            case CustomerOrder.TYPE_TAKE_OUT :
                url = "take-out";
                break;
        }
        return url;
    }

    /**
     * Returns the Report itself, filled in, when the status is still successful after generation;
     * otherwise only the Status goes back. Any exception raised while generating is reduced to the
     * localized SERVER_COMM_ERROR message, and the exception's own text is not passed on. A body
     * that is not a Report gets the invalid-request status.
     */
    private static UIResponseEventMessage getReport(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        if (requestEventMessage.getMappable() instanceof Report) {
            Report report = (Report)requestEventMessage.getMappable();
            User user = Manager.getUser();

            try {

                String html = null;
                ArrayList<ArrayList<String>> lines = null;
                // The start time defaults to the store's opening time. The last-clock-in flag is
                // checked before an explicit date, so it wins when both are set.
                Date from = store.getOpenedOn();
                if (report.isLastClockIn()) {
                    from = getLastClockIn(store, user);
                } else if (report.getDate() != null){
                    from = report.getDate();
                }
                // The start is never earlier than the opening time: opened 08:00 with a clock-in
                // at 07:30 gives 08:00. A null start, from a user with no attendance, skips the
                // clamp and is passed on as null; a closed store (no opening time) skips it too.
                if (from != null && store.getOpenedOn() != null) {
                    if (from.getTime() < store.getOpenedOn().getTime()) {
                        from = store.getOpenedOn();
                    }
                }
                
                // A report name matching none of these branches leaves both lines and html null,
                // and the Report is then returned unchanged with success.
                if (report.getName().equals("REPORT_DAILY")) {
                    // The option carries the selected shift name; getDailyReport matches it
                    // against each shift's name field.
                    lines = getDailyReport(store, user, status, report.getOption());
                } else if (report.getName().equals("RPT_SALES_STATUS")) {
                    lines = new ArrayList<>();
                    // For the list-type reports, the generator's single document is wrapped in an
                    // outer list. A generator that returns null, for example when updates are
                    // pending, yields a one-element list holding null, not null lines.
                    lines.add(getReportSalesStatus(store, user, status));
                } else if (report.getName().equals("RPT_HOURLY_SALES")) {
                    // Hourly sales takes neither the start time nor the status, and always
                    // produces HTML.
                    html = getReportHourlySales(store).toString();
                } else if (report.getName().equals("RPT_HOURLY_LABOR_COST")) {
                    html = getReportHourlyLaborCost(store, user, status, from).toString();
                } else if (report.getName().equals("RPT_LABOR_COST_BY_SHIFT")) {
                    html = getReportLaborCostByShift(store, user, status, from).toString();
                } else if (report.getName().equals("RPT_AREAS")) {
                    lines = new ArrayList<>();
                    lines.add(getReportAreas(store, user, status));
                } else if (report.getName().equals("RPT_PAYMENTS")) {
                    lines = new ArrayList<>();
                    lines.add(getReportPayments(store, user, status));
                } else if (report.getName().equals("RPT_CASH_OUT")){
                    // The report names a server by id, and the resolved user, not the logged-in
                    // one, is passed on together with the clamped start time.
                    User server = store.getUser(report.getServer());
                    lines = new ArrayList<>();
                    lines.add(getReportByServer(store, server, status, from));
                } else if (report.getName().equals("RPT_SALES_BY_SERVER_BY_GROUP")) {
                    lines = new ArrayList<>();
                    // The group argument is the parent group if the report has one, else the
                    // recipe group looked up from the report's group value, else null; the
                    // generator takes it as an Object for that reason.
                    lines.add(getReportSalesByServerByGroup(store, user, status, report.getParentGroup() == null ? (report.getGroup() == null ? null : store.getRecipeGroup(report.getGroup())) : report.getParentGroup()));
                } else if (report.getName().equals("RPT_TIMESHEET")) {
                    lines = new ArrayList<>();
                    lines.add(getReportServerTimeSheet(store, user, status, from));
                } else if (report.getName().equals("RPT_PPA")) {
                    lines = new ArrayList<>();
                    lines.add(getReportPPA(store, user, status, report.getParentGroup() == null ? (report.getGroup() == null ? null : store.getRecipeGroup(report.getGroup())) : report.getParentGroup()));
                } else if (report.getName().equals("RPT_SERVER_DETAIL")) {
                    User server = store.getUser(report.getServer());
                    lines = new ArrayList<>();
                    lines.add(getReportServerDetail(store, server, status, from));
                } else if (report.getName().equals("RPT_SERVER_CREDIT_CARDS")) {
                    User server = store.getUser(report.getServer());
                    lines = new ArrayList<>();
                    lines.add(getReportServerCreditCards(store, server, status, from));
                } else if (report.getName().equals("PHONEBOOK")) {
                    html = getPhonebook(store).toString();
                } 

                // Success gates the whole response: a generator that flagged an error discards any
                // partial output, and the fallback below sends the status instead.
                if (status.isSuccess()) {
                    if(lines != null){
                        report.setLines(lines);
                    }
                    if (html != null) {
                        report.setHtml(html);
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, report);
                }
                
            } catch(Exception e){
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"));            
            }
        } else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        // Covers three paths: an invalid body, a caught exception, and a generator that left the
        // status unsuccessful.
        if(responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        
        return responseEventMessage;
    }
    
    /**
     * Produces one or more printable documents, each a list of lines. A stored last close report
     * is returned exactly as stored, and the shift and pending-update checks are skipped.
     * Otherwise, if updates are pending it returns null. Otherwise it builds the close report from
     * the opening time to now, either for one named shift or as the full set of documents.
     */
    private static ArrayList<ArrayList<String>> getDailyReport(Store store, User user, Status status, String shift) {

        ArrayList<ArrayList<String>> docs = null;
        StoreManager storeManager = Manager.getStoreManager();
        if(store.getLastCloseReport() != null){
            docs = store.getLastCloseReport();
        } else if (!storeManager.hasUpdatesPending(user, true, false, status)) {
            ArrayList<String> header = Reports.getCloseReportHeader(store, store.getOpenedOn(), new Date(), false);
            if (shift != null) {
                Vector<Reports.Shift> shifts = Reports.getShifts(store);
                Reports.Shift selectedShift = null;
                ArrayList<String> lines = new ArrayList<>();
                // If no shift has the given name, selectedShift stays null and getCloseReport is
                // still called with that null.
                for (Reports.Shift current: shifts) {
                    if (current.name.equals(shift)) {
                        selectedShift = current;
                        break;
                    }
                }
                docs = new ArrayList<>();
                lines.addAll(header);
                lines.addAll(Reports.getCloseReport(store, Manager.getOrderManager(), selectedShift, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()));
                lines.addAll(Reports.getReportFooter());
                docs.add(lines);
                // The shift path yields exactly one document: the header, then the shift's close
                // report, then the footer.
                return docs;
            } else {
                docs = Reports.getCloseReport(store, Manager.getOrderManager(), Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                for (ArrayList<String> lines: docs) {
                    // Each element of docs is modified in place, so the new contents are assembled
                    // in a copy before the original list is cleared and refilled. For example,
                    // header H1,H2 and document A,B become H1,H2,A,B followed by the footer lines.
                    ArrayList<String> clone = new ArrayList<>(header);
                    clone.addAll(lines);
                    clone.addAll(Reports.getReportFooter());
                    lines.clear();
                    lines.addAll(clone);
                }
            }
        }
        
        return docs;
    }

    /**
     * Fetches the sales-by-server text report from the server side through StoreClient, covering
     * the given start to now for one server at receipt-printer width. It returns null when updates
     * are pending. Any failure, including a null server whose getId throws inside the try, is
     * logged and reported as SERVER_COMM_ERROR with null lines.
     */
    private static ArrayList<String> getReportByServer(Store store, User server, Status status, Date from) {
        ArrayList<String> lines = null;
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(server,true, false, status)) {
            try {
                StoreClient storeClient = new StoreClient();
                com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
                report.setJsp("ReportTxtSalesByServer.jsp");
                report.setStart(from);
                report.setEnd(new Date());
                report.setServer(server.getId());
                report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
                lines = storeClient.getReport(store, report);
            } catch (Exception e){
                Log.e(e);
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"));
            }

        }
        return lines;
    }
    
    /**
     * Builds the sales-status text locally from the order manager, always starting at the store's
     * opening time; the requested start is not used here.
     */
    private static ArrayList<String> getReportSalesStatus(Store store, User user, Status status) {
        
        ArrayList<String> lines = null;
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(user, true, false, status)) {
            lines = Reports.getSalesStatusReport(store, Manager.getOrderManager(), store.getOpenedOn(), Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
        }
        return lines;
    }
    
    /**
     * Sales by area is built locally from the opening time, and returns null when updates are
     * pending.
     */
    private static ArrayList<String> getReportAreas(Store store, User user, Status status) {
        
        ArrayList<String> lines = null;
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(user, true, false, status)) {
            lines = Reports.getSalesByAreaReport(store, Manager.getOrderManager(), store.getOpenedOn(), Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
        }
        return lines;
    }

    /**
     * The payment list is built locally from the opening time, and returns null when updates are
     * pending.
     */
    private static ArrayList<String> getReportPayments(Store store, User user, Status status) {
        
        ArrayList<String> lines = null;
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(user, true, false, status)) {
            lines = Reports.getPaymentListReport(store, Manager.getOrderManager(), store.getOpenedOn(), Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
        }
        return lines;
    }

    /**
     * Unlike the opening-time reports, server detail uses the clamped start time, so a
     * last-clock-in or chosen date narrows the window.
     */
    private static ArrayList<String> getReportServerDetail(Store store, User server, Status status, Date from) {
        
        ArrayList<String> lines = null;
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(server, true, false, status)) {
            lines = Reports.getServerDetailReport(store, Manager.getOrderManager(), server, from, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
        }
        return lines;
    }

    /**
     * Takes the final start of element 0 of the user's attendance vector; an empty vector gives
     * null, and getReport then passes that null start on unclamped.
     */
    private static Date getLastClockIn(Store store, User user) {
        Vector attendance = store.getAttendanceVector(user);
        return attendance.size() > 0 ? ((Attendance) attendance.elementAt(0)).getFinalStart() : null ;
    }

    /**
     * Same remote pattern as getReportByServer, using the timesheet template; errors are logged
     * and become SERVER_COMM_ERROR with null lines.
     */
    private static ArrayList<String> getReportServerTimeSheet(Store store, User server, Status status, Date from) {
        
        ArrayList<String> lines = null;
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(server, true, false, status)) {
            try {
                StoreClient storeClient = new StoreClient();
                com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
                report.setJsp("ReportTxtTimeSheet.jsp");
                report.setStart(from);
                report.setEnd(new Date());
                report.setServer(server.getId());
                report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
                lines = storeClient.getReport(store, report);
            } catch (Exception e){
                Log.e(e);
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"));
            }
        }
        return lines;
    }

    /**
     * The credit-card report is built locally for one server, from the clamped start time.
     */
    private static ArrayList<String> getReportServerCreditCards(Store store, User server, Status status, Date from) {
        
        ArrayList<String> lines = null;
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(server, true, false, status)) {
            lines = Reports.getServerCreditCardReport(store, Manager.getOrderManager(), server, from, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
        }
        return lines;
    }

    /**
     * Covers the store's opening time onward; the group filter may be a parent group, a recipe
     * group or null.
     */
    private static ArrayList<String> getReportSalesByServerByGroup(Store store, User user, Status status, Object recipeGroup) {
        
        ArrayList<String> lines = null;
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(user, true, false, status)) {
            lines = Reports.getSalesByServerByGroupReport(store, Manager.getOrderManager(), store.getOpenedOn(), recipeGroup, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
        }
        return lines;
    }

    /**
     * Same shape as the sales-by-group report but calls the PPA generator; the menu marks this
     * report as accepting all groups.
     */
    private static ArrayList<String> getReportPPA(Store store, User user, Status status, Object recipeGroup) {
        
        ArrayList<String> lines = null;
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(user, true, false, status)) {
            lines = Reports.getPPAReport(store, Manager.getOrderManager(), store.getOpenedOn(), recipeGroup, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
        }
        return lines;
    }
    
    /**
     * Calls the generator directly with no pending-update check and no status, so any exception
     * goes up to getReport's catch.
     */
    private static StringBuilder getReportHourlySales(Store store) {
        return Reports.getHourlySalesReport(store, Manager.getOrderManager());
    }

    /**
     * Fetches an HTML template from the server side and concatenates its lines into one string.
     * Pending updates or a failure leave the builder empty. getReport turns an empty builder into
     * an empty HTML string, and on failure the error status keeps that empty result from being
     * sent.
     */
    private static StringBuilder getReportHourlyLaborCost(Store store, User server, Status status, Date from) {
        
        StringBuilder sb = new StringBuilder();
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(server, true, false, status)) {
            try {
                StoreClient storeClient = new StoreClient();
                com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
                report.setJsp("ReportHourlyLaborCost.jsp");
                report.setStart(from);
                report.setEnd(new Date());
                report.setServer(server.getId());
                report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
                ArrayList<String> lines = storeClient.getReport(store, report);
                // Lines are joined without separators, and every "selnoto.css" reference is replaced
                // with the absolute stylesheet location.
                for(String line: lines){
                    line = StringUtil.replaceAll(line, "selnoto.css", "http://secure.vendor.example/selnoto.css");
                    sb.append(line);
                }
            } catch (Exception e){
                Log.e(e);
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"));
            }
        }
        return sb;
    }

    /**
     * Identical to the hourly labor-cost fetch except for the template name, including the
     * stylesheet rewrite and the empty result on failure.
     */
    private static StringBuilder getReportLaborCostByShift(Store store, User server, Status status, Date from) {
        
        StringBuilder sb = new StringBuilder();
        StoreManager storeManager = Manager.getStoreManager();
        if (!storeManager.hasUpdatesPending(server, true, false, status)) {
            try {
                StoreClient storeClient = new StoreClient();
                com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
                report.setJsp("ReportLaborCostByShift.jsp");
                report.setStart(from);
                report.setEnd(new Date());
                report.setServer(server.getId());
                report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
                ArrayList<String> lines = storeClient.getReport(store, report);
                for(String line: lines){
                    line = StringUtil.replaceAll(line, "selnoto.css", "http://secure.vendor.example/selnoto.css");
                    sb.append(line);
                }
            } catch (Exception e){
                Log.e(e);
                status.setError(true);
                status.setMessage(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"));
            }
        }
        return sb;
    }
    
    /**
     * Has no pending-update check and no catch, so a StoreClient failure reaches getReport's
     * handler. Start and end are both now, and the server is the current user. Any line containing
     * the script call window.close(); is dropped entirely; the other lines get the stylesheet
     * rewrite and are joined without separators.
     */
    private static StringBuilder getPhonebook(Store store) throws Exception {

        StringBuilder sb = new StringBuilder();
        StoreClient storeClient = new StoreClient();
        com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
        report.setJsp("Phonebook.jsp");
        report.setStart(new Date());
        report.setEnd(new Date());
        report.setServer(Manager.getUser().getId());
        report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
        ArrayList<String> lines = storeClient.getReport(store, report);
        for(String line: lines){
            if (line.indexOf("window.close();") == -1) {
                line = StringUtil.replaceAll(line, "selnoto.css", "http://secure.vendor.example/selnoto.css");
                sb.append(line);
            }
        }
        return sb;
    }

    /**
     * Describes the reports screen in a ReportsInfo object. The servers are the enabled users and
     * the groups are all recipe groups, each sorted by natural order and serialized through the
     * factory. The parent groups are the distinct non-empty group names. A ReportInfo for each
     * offered report carries flags telling the client which inputs to show and whether the report
     * is disabled for this user.
     */
    private static UIResponseEventMessage getReportsMenu(UIRequestEventMessage requestEventMessage, Store store) {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        User user = Manager.getUser();
        boolean moduleTimeAttendance = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));
        boolean moduleCashInOut = Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"));
        boolean allowLoginWithoutClockIn = user.isGranted("ALLOW_LOGIN_WITHOUT_CLOCKIN");
        boolean reportOnAnyStartTime = user.isGranted("REPORT_ON_ANY_START_TIME");
        boolean canPrintDailyReport = user.isGranted("PRINT_DAILY_REPORT");
        boolean canPrintSalesStatus = user.isGranted("PRINT_SALES_STATUS_REPORT");
        // The areas report is controlled by the PRINT_DAILY_REPORT grant, the same one as the
        // daily report.
        boolean canPrintAreas = user.isGranted("PRINT_DAILY_REPORT");
        boolean canPrintPayments = user.isGranted("PRINT_PAYMENTS_REPORT");
        boolean canPrintSalesByServer = user.isGranted("PRINT_SALES_BY_SERVER_REPORT");
        boolean canPrintServerDetail = user.isGranted("PRINT_SERVER_DETAIL_REPORT");
        // TreeSet orders by compareTo, so two users that compare equal collapse into one entry,
        // and disabled users are left out before sorting.
        TreeSet<User> orderedUsers = new TreeSet<>();
        TreeSet<String> orderedParentGroups = new TreeSet<>();
        TreeSet<RecipeGroup> orderedRecipeGroups = new TreeSet<>(store.getRecipeGroupsVector());
        Vector<Reports.Shift> shifts = Reports.getShifts(store);
        ReportsInfo reportsInfo = new ReportsInfo();
        boolean showBrowserReports = !Configuration.disableBrowser();

        for (com.selnoto.User storeUser: store.getUsers()) {
            if (!storeUser.isDisabled()) {
                orderedUsers.add((User)storeUser);
            }
        }

        reportsInfo.setServers(new ArrayList<>());
        for (User orderedUser: orderedUsers) {
            reportsInfo.getServers().add(orderedUser.write(factory, false)); 
        }

        for (RecipeGroup recipeGroup: orderedRecipeGroups) {
            if (recipeGroup.getGroup() != null && recipeGroup.getGroup().length() > 0) {
                orderedParentGroups.add(recipeGroup.getGroup());
            }
        }
        
        // The parent-group list stays null when no recipe group has a non-empty group name, and
        // the group list likewise stays null when the store has no recipe groups.
        if (!orderedParentGroups.isEmpty()) {
            if (reportsInfo.getParentGroups() == null) {
                reportsInfo.setParentGroups(new ArrayList<>());
            }
            for (String parentGroup: orderedParentGroups) {
                reportsInfo.getParentGroups().add(parentGroup);
            }
        }

        for (RecipeGroup recipeGroup: orderedRecipeGroups) {
            if (reportsInfo.getGroups() == null) {
                reportsInfo.setGroups(new ArrayList<>());
            }
            reportsInfo.getGroups().add(recipeGroup.write(factory, false));
        }

        reportsInfo.setReports(new ArrayList<>());
        ReportsInfo.ReportInfo report = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(report);
        report.setName("REPORT_DAILY");
        report.setDisabled(!canPrintDailyReport);
        // Shift options are the shifts' toString values; with no shifts the daily report gets no
        // option list at all.
        if (!shifts.isEmpty()) {
            report.setOptions(new ArrayList<>());
            for (Reports.Shift shift: shifts) {
                report.getOptions().add(shift.toString());
            }
        }

        report = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(report);
        report.setName("RPT_SALES_STATUS");
        report.setDisabled(!canPrintSalesStatus);
        
        report = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(report);
        report.setName("RPT_HOURLY_SALES");
        // Reports rendered as HTML are disabled when the browser is disabled, even for a user with
        // the grant.
        report.setDisabled(!canPrintDailyReport || !showBrowserReports);

        // Both labor-cost reports exist only with time attendance; they offer the last-opening
        // choice, and they offer a free date only with REPORT_ON_ANY_START_TIME.
        if (moduleTimeAttendance) {
            report = new ReportsInfo.ReportInfo();
            reportsInfo.getReports().add(report);
            report.setName("RPT_HOURLY_LABOR_COST");
            report.setLastOpen(true);
            report.setDate(reportOnAnyStartTime);
            report.setDisabled(!canPrintDailyReport || !showBrowserReports);

            report = new ReportsInfo.ReportInfo();
            reportsInfo.getReports().add(report);
            report.setName("RPT_LABOR_COST_BY_SHIFT");
            report.setLastOpen(true);
            report.setDate(reportOnAnyStartTime);
            report.setDisabled(!canPrintDailyReport || !showBrowserReports);
}

        report = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(report);
        report.setName("RPT_AREAS");
        report.setDisabled(!canPrintAreas);
        
        report = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(report);
        report.setName("RPT_PAYMENTS");
        report.setDisabled(!canPrintPayments);
        
        if (moduleCashInOut) {
            report = new ReportsInfo.ReportInfo();
            reportsInfo.getReports().add(report);
            report.setName("RPT_CASH_OUT");
            report.setServer(true);
            // The last-clock-in choice needs time attendance and either the any-start-time grant
            // or a rule that login requires clock-in. For example, attendance on, no any-start
            // grant and login without clock-in allowed gives false.
            report.setLastClockIn(moduleTimeAttendance && (reportOnAnyStartTime || !allowLoginWithoutClockIn));
            report.setLastOpen(true);
            report.setDate(reportOnAnyStartTime);
            report.setDisabled(!canPrintSalesByServer);
        }

        // Sales by server by group asks the client for a group but no server, and is controlled by
        // the sales-by-server grant.
        report = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(report);
        report.setName("RPT_SALES_BY_SERVER_BY_GROUP");
        report.setGroup(true);
        report.setDisabled(!canPrintSalesByServer);

        if (moduleTimeAttendance) {
            report = new ReportsInfo.ReportInfo();
            reportsInfo.getReports().add(report);
            report.setName("RPT_TIMESHEET");
            report.setDisabled(!canPrintSalesByServer);
        }
                
        report = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(report);
        report.setName("RPT_PPA");
        report.setGroup(true);
        report.setAllGroups(true);
        report.setDisabled(!canPrintSalesByServer);

        // Server detail and server credit cards share the same input flags and both use the
        // server-detail grant.
        report = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(report);
        report.setName("RPT_SERVER_DETAIL");
        report.setServer(true);
        report.setLastClockIn(moduleTimeAttendance && (reportOnAnyStartTime || !allowLoginWithoutClockIn));
        report.setLastOpen(true);
        report.setDate(reportOnAnyStartTime);
        report.setDisabled(!canPrintServerDetail);

        report = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(report);
        report.setName("RPT_SERVER_CREDIT_CARDS");
        report.setServer(true);
        report.setLastClockIn(moduleTimeAttendance && (reportOnAnyStartTime || !allowLoginWithoutClockIn));
        report.setLastOpen(true);
        report.setDate(reportOnAnyStartTime);
        report.setDisabled(!canPrintServerDetail);
        
        return Application.generateResponseMessage(requestEventMessage, reportsInfo);
    }
    
    private static UIResponseEventMessage getCurrencyCodes(UIRequestEventMessage requestEventMessage, Store store) {
        // The store's currency codes are copied into a new list and wrapped as a MappableList.
        return Application.generateResponseMessage(requestEventMessage, new MappableList(new ArrayList<>(store.getCurrencyCodes())));
    }

    /**
     * Decides whether the current order can be transferred and to whom. It answers with a list of
     * wait staff, a prompt asking the client for a user, or a permission-denied status. It reads
     * the current order's server without a null check, so an open order with a server is expected.
     */
    private static UIResponseEventMessage getServersForTransfer(UIRequestEventMessage requestEventMessage, Store store) throws Exception {
        Status status = new Status();
        User user = Manager.getUser();
        UIResponseEventMessage responseEventMessage = null;
        // requestEventMessage.isGranted is consulted only when neither of the user's own transfer
        // grants holds, because || stops at the first true operand; that call also receives the
        // status.
        if (user.isGranted("TRANSFER_ORDER_BY_ATTENDANCE") || user.isGranted("TRANSFER_OWN_ORDER") || requestEventMessage.isGranted(store, "TRANSFER_ORDER", status) ) {
            User forcedBy = requestEventMessage.getForcedByUser(store);
            // The second gate passes in three cases: the user owns the order and has
            // TRANSFER_OWN_ORDER; the user has TRANSFER_ORDER; or a forcing user with
            // TRANSFER_ORDER is attached to the request.
            if ((Manager.getOrderManager().getOrder().getServer().equals(user) && user.isGranted("TRANSFER_OWN_ORDER")) ||
                 user.isGranted("TRANSFER_ORDER") ||
                (forcedBy != null && forcedBy.isGranted("TRANSFER_ORDER"))) {
                // Only with TRANSFER_ORDER_BY_ATTENDANCE is a candidate list sent; every other
                // passing case asks the client to prompt for a user instead.
                if (user.isGranted("TRANSFER_ORDER_BY_ATTENDANCE")){
                    Vector<User> waitStaff = store.getWaitStaff();
                    if (Manager.getOrderManager().getOrder().getServer().equals(user)) {
                        // The order's own server is taken out of the candidate list, so a server
                        // cannot pick themselves as the target.
                        waitStaff.remove(user);
                    }
                    if (waitStaff.isEmpty()) {
                        // If nobody is left, the prompt request travels in the status, and that
                        // status becomes the response below.
                        Application.generatePromptFor("promptForUser", "true", status);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new ArrayList(waitStaff));
                    }
                } else {
                    Application.generatePromptFor("promptForUser", "true", status);
                }
            } else {
                Application.generatePermissionDenied(status);
            }
        } else {
            Application.generatePermissionDenied(status);
        }
        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return responseEventMessage;
    }

    /**
     * Collects icon paths for the menus that apply right now and returns them as a list. A menu is
     * skipped if it is disabled or not valid at this moment. It is also skipped if the terminal
     * has an area that the menu neither leaves open (no areas) nor contains. With an open order,
     * the menu must support that order's type. With olo set, the menu must be enabled for online
     * ordering.
     */
    private static UIResponseEventMessage getIconUrls(UIRequestEventMessage requestEventMessage, Store store, boolean olo) throws Exception {
        Vector<Menu> menus = store.getMenusVector();
        ArrayList<String> iconUrls = new ArrayList<String>();
        Date now = new Date();
        for (Menu menu: menus) {
            if (!menu.isDisabled() && menu.isValid(now) && (Manager.getTerminal().getArea() == null || menu.getAreaCount() == 0 || menu.contains(Manager.getTerminal().getArea())) && (Manager.getOrderManager().getOrder() == null || ((com.selnoto.touchscreen.Menu)menu).isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType())) &&
                    (!olo || menu.isEnabledForOnlineOrdering())) {
                getIconUrls(iconUrls, menu);
            }
        }
        return Application.generateResponseMessage(requestEventMessage, new MappableList(iconUrls));
    }

    /**
     * Adds the menu's own icon first, preferring the online-ordering icon on a kiosk when one is
     * set. The path is made relative under "./icons/". Then it walks every section, so URLs come
     * out in menu order and duplicates are kept.
     */
    private static void getIconUrls(ArrayList<String> iconUrls, Menu menu) throws Exception {

        String iconUrl = null;
        if (Manager.getTerminal().isKiosk() && menu.getOloIconPath() != null) {
            iconUrl = "./icons/" + menu.getOloIconPath();
        } else if (menu.getIconPath() != null) {
            iconUrl = "./icons/" + menu.getIconPath();
        }
        if (iconUrl != null) {
            iconUrls.add(iconUrl);
        }
        for (Section section: menu.getSections()) {
            getIconUrls(iconUrls, section);
        }
    }

    /**
     * Walks the sections depth-first, handling subsections before the section's own items. For
     * example, section S holding subsection T and item X yields T's item icons before X's icon.
     */
    private static void getIconUrls(ArrayList<String> iconUrls, Section section) throws Exception {
        for (Section subSection: section.getSections()) {
            getIconUrls(iconUrls, subSection);
        }
        if (section.getItemCount() > 0) {
            ArrayList<String> urls = new ArrayList<>();
            for (Item item: section.getItemsVector()) {
                String iconUrl = null;
                if (item instanceof ComboItem) {
                    ComboItem combo = (ComboItem)item;
                    // An icon size above zero is the test for an icon being present. On a kiosk
                    // the online-ordering icon is preferred, falling back to the regular icon when
                    // its size is zero; a plain item with no recipe contributes nothing.
                    if (Manager.getTerminal().isKiosk() && combo.getOloIconSize() > 0) {
                        iconUrl = combo.getOloIconFullPath();
                    } else if (combo.getIconSize() > 0) {
                        iconUrl =combo.getIconFullPath();
                     }
                } else if (item.getRecipe() != null) {
                    Recipe recipe = (Recipe)item.getRecipe();
                    if (Manager.getTerminal().isKiosk() && recipe.getOloIconSize() > 0) {
                        iconUrl = recipe.getOloIconFullPath();
                    } else if (recipe.getIconSize() > 0) {
                        // The regular recipe icon uses the full path as stored, unlike menu icons,
                        // which get the "./icons/" prefix.
                        iconUrl = ((Recipe)item.getRecipe()).getIconFullPath();
                    }
                }
                if (iconUrl != null) {
                    iconUrls.add(iconUrl);
                }
            }
        }
    }

}
