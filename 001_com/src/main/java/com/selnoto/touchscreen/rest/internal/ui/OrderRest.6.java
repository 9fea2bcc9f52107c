package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.CustomPaymentType;
import com.selnoto.MainSelection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * UI endpoints that build the order tools menu and the payment type buttons for the current order.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Builds the tools menu and the order type labels for the current order. The order lock is
     * held for the whole build, including the response, so the order cannot change between checks.
     */
    private static UIResponseEventMessage getToolsMenu(UIRequestEventMessage requestEventMessage, Store store, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            Map map = new HashMap();

            // With no current order, or an order of type -9, the response is an empty map with
            // neither "orderTypes" nor "menu" keys.
            if(order != null && order.getType() != -9) {

                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);

                boolean isFutureOrder = order.isFutureOrder();

                String locale = Manager.getUser().getLocale();
                ResourceBundle resource = ResourceBundle.getInstance(locale);
                Map<String, String> orderTypes = new HashMap<String, String>();
                ArrayList<Map> toolsMenu = new ArrayList<Map>();
                map.put("orderTypes", orderTypes);
                map.put("menu", toolsMenu);
                Enumeration orderTypesEnum = store.getOrderTypes();
                while (orderTypesEnum.hasMoreElements()) {
                    Integer type = (Integer) orderTypesEnum.nextElement();
                    // Types at or below -100, and type -9, are left out. Keys are the type as a
                    // string, for example "3", and values are upper-cased labels.
                    if (type > -100 && type != -9) {
                        orderTypes.put(type.toString(), CustomerOrder.getLabel(type, Manager.getUser().getLocale()).toUpperCase());
                    }
                }
                if(Configuration.getBooleanParam("MODULE_CUSTOMER_PAYMENT") && Manager.getTerminal().getPaymentTerminal() != null) {
                    TerminalClient terminalClient = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
                    // customer payment is offered only for a payment terminal on the local host
                    if(terminalClient.getPaymentTerminal().getIp().startsWith("127.0.0.")) {
                        toolsMenu.add(new Button("CUSTOMER_PAYMENT", resource.getString("CUSTOMER_PAYMENT").toUpperCase(), "pay", (UIRequestEventMessage)null).write(factory, false));
                    }
                }

                // Future orders get no split or merge, transfer, new order, driver, gift, deposit
                // or kitchen instruction buttons.
                if (!isFutureOrder) {
                    Button button = new Button("ORDER_MENU_SPLIT", resource.getString("ORDER_MENU_SPLIT").toUpperCase(), "split", (UIRequestEventMessage)null);
                    // Split is disabled as soon as the order carries any discount.
                    button.setDisabled(order.getDiscountCount() != 0);
                    toolsMenu.add(button.write(factory, false));
                    toolsMenu.add(new Button("ORDER_MENU_MERGE", resource.getString("ORDER_MENU_MERGE").toUpperCase(), "merge", (UIRequestEventMessage)null).write(factory, false));
                }

                if(Boolean.parseBoolean(store.getParam("SEAT_VIEW"))) {

                    // The scan stops at the first XForY rule that is applied to any active
                    // selection.
                    boolean isXForYApplied = false;
                    for(Rule r : order.getRules(XForY.class.getName())) {
                        XForY rule = (XForY)r;
                        for(MainSelection sel : order.getActiveSelections()) {
                            if(rule.isApplied(sel)) {
                                isXForYApplied = true;
                                break;
                            }
                        }
                        if(isXForYApplied) {
                            break;
                        }
                    }
                    Button button = new Button("ORDER_MENU_PRINT_BY_SEATS", resource.getString("ORDER_MENU_PRINT_BY_SEATS").toUpperCase(), "print", "POST", "http://localhost/rest/internal/ui/order/"+remoteId+"/printBySeat");
                    // Printing by seat is disabled while discounts exist or an XForY rule is
                    // applied.
                    button.setDisabled(order.getDiscountCount() != 0 || isXForYApplied);
                    toolsMenu.add(button.write(factory, false));
                }
                if(order.isQuickSale()) {
                    Button button = new Button("ORDER_MENU_RE_PRINT_LAST", resource.getString("ORDER_MENU_RE_PRINT_LAST").toUpperCase(), "print", "POST", "http://localhost/rest/internal/ui/order/reprintLast");
                    // Stays disabled until the order manager has recorded a last order remote id.
                    button.setDisabled(Manager.getOrderManager().getLastOrderRemoteId() == null);
                    toolsMenu.add(button.write(factory, false));
                }
                if (!isFutureOrder) {
                    Button button = new Button("ORDER_MENU_TRANSFER", resource.getString("ORDER_MENU_TRANSFER").toUpperCase(), "transfer", (UIRequestEventMessage)null);
                    button.setDisabled(!allowTransfer(order));
                    toolsMenu.add(button.write(factory, false));

                    // A new order is offered only when both area and location are set.
                    if(order.getArea() != null && order.getAreaLocation() != null) {
                        toolsMenu.add(new Button("ORDER_MENU_NEW_ORDER", resource.getString("ORDER_MENU_NEW_ORDER").toUpperCase(), "new-order", (UIRequestEventMessage)null).write(factory, false));
                    }
                    if (store.hasDeliveryDrivers()) {
                        toolsMenu.add(new Button("ASSIGN_DRIVER", resource.getString("ASSIGN_DRIVER").toUpperCase(), "driver", (UIRequestEventMessage)null).write(factory, false));
                    }
                }
                if(Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE"))) {
                    toolsMenu.add(new Button("SEARCH_ITEM_BAR_CODE", resource.getString("SEARCH_ITEM_BAR_CODE").toUpperCase(), "search", (UIRequestEventMessage)null).write(factory, false));
                }
                toolsMenu.add(new Button("SEARCH_ITEM_NAME", resource.getString("SEARCH_ITEM_NAME").toUpperCase(), "search", (UIRequestEventMessage)null).write(factory, false));
                if (!isFutureOrder) {

                    // Gift is offered when the store has a non-empty gift terminal id, or when
                    // this terminal's payment terminal supports type 4.
                    if((store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) ||
                            (Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminal().getPaymentTerminal().supports(4))) {
                        toolsMenu.add(new Button("MAIN_MENU_GIFT", resource.getString("MAIN_MENU_GIFT").toUpperCase(), "gift", (UIRequestEventMessage)null).write(factory, false));
                    }
                    // Deposits need the customer accounts module and a non-empty bill URL.
                    if (Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) &&
                            store.getParam("PAYMENT_BILL_URL") != null && store.getParam("PAYMENT_BILL_URL").length() > 0) {
                        toolsMenu.add(new Button("MAIN_MENU_DEPOSITS", resource.getString("MAIN_MENU_DEPOSITS").toUpperCase(), "deposit", (UIRequestEventMessage)null).write(factory, false));
                    }
                    toolsMenu.add(new Button("KITCHEN_INSTRUCTIONS", resource.getString("KITCHEN_INSTRUCTIONS").toUpperCase(), "kitchen-instructions", (UIRequestEventMessage)null).write(factory, false));
                }
                if (store.getCharityCount(true) > 0) {
                    toolsMenu.add(new Button("DONATION", resource.getString("DONATION").toUpperCase(), "donation", (UIRequestEventMessage)null).write(factory, false));
                }
            }
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new MappableMap(map));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

	/**
	 * Lists payment type buttons in the sequence of the checks below, not in numeric type order.
	 * With no current order, the list is empty.
	 */
	private static UIResponseEventMessage getPaymentTypes(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {
		ArrayList<Mappable> paymentTypes = new ArrayList<Mappable>();
		Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
            	// A null value counts as not demo mode. In demo mode only type 1 buttons,
            	// including foreign currency variants, are listed, and custom types are skipped
            	// too.
            	Boolean demoMode = Configuration.getBooleanParam("DEMO_MODE");
                if (store.isPaymentTypeSupported(1)) {
                    Button b = getPaymentTypeButton(store, order, 1);
                    paymentTypes.add(b);
                    // Each foreign currency code adds one more type 1 button after the plain one.
                    if (store.getStoreHistoryForeignCurrencyCodeCount() > 0) {
                        for (String code : store.getStoreHistoryForeignCurrencyCodes()) {
                            paymentTypes.add(getPaymentTypeButton(store, order, 1, code));
                        }
                    }
                }
                if (demoMode == null || !demoMode.booleanValue()) {
                    if(store.isPaymentTypeSupported(2)) {
                        Button credit = getPaymentTypeButton(store, order, 2);
                        // Credit is still listed when credit handling is off, but it is shown
                        // disabled.
                        credit.setDisabled(!Configuration.handleCredit());
                        paymentTypes.add(credit);
                    }
                    if(store.isPaymentTypeSupported(8)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 8));
                    }
                    if(store.isPaymentTypeSupported(10) &&
                            order.getType() != -9 &&
                            ((terminal.getPaymentTerminal() != null && terminal.getPaymentTerminal().supports(10)) ||
                                    (terminal.getPaymentTerminal() == null && Configuration.supportsAuthorize(store, terminal)) || !store.getPaymentTerminals(true, true).iterator().hasNext())) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 10));
                    }
                    if(store.isPaymentTypeSupported(3)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 3));
                    }
                    if(store.isPaymentTypeSupported(9)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 9));
                    }
                    if(store.isPaymentTypeSupported(4)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 4));
                    }
                    if(store.isPaymentTypeSupported(11)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 11));
                    }
                    if (store.isPaymentTypeSupported(5)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 5));
                    }
                    if (store.isPaymentTypeSupported(6)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 6));
                    }
                    if (store.isPaymentTypeSupported(7)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 7));
                    }
                    if (store.isPaymentTypeSupported(12)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 12));
                    }
                    if (store.isPaymentTypeSupported(15)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 15));
                    }
                    if (store.isPaymentTypeSupported(13)) {
                        paymentTypes.add(getPaymentTypeButton(store, order, 13));
                    }

                    // Disabled custom types are omitted.
                    for (CustomPaymentType type : store.getCustomPaymentTypes()) {
                        if(!type.isDisabled()) {
                            // Custom types are passed as the negated id, so id 7 becomes -7 and
                            // cannot collide with the positive built-in types. The negative value
                            // matches no switch case, so it gets no icon.
                            paymentTypes.add(getPaymentTypeButton(store, order, -(int)type.getId()));
                        }
                    }
                }
            }
        } finally {
            // The response is built after unlocking, from the list that was already collected.
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return Application.generateResponseMessage(requestEventMessage, paymentTypes);
    }

    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int type) {
        return getPaymentTypeButton(store, order, type, null);
    }

    /**
     * The label locale comes from Selnoto.getResourceBundleLocale, not from the user locale used by
     * the tools menu.
     */
    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int type, String currencyCode) {
        String locale = Selnoto.getResourceBundleLocale();
        // A type 1 button with a currency code uses the code itself as its action, for example
        // "EUR" instead of "1". Its label gets " (EUR)" appended.
        String action = type == 1 && currencyCode != null ? currencyCode : Integer.valueOf(type).toString(); 
        String label = Payment.getLabel(store, type, locale) + (currencyCode == null ? "" : " (" + currencyCode + ")");
        Button button = new Button(action, label);
        // Types without a case here, such as 13 and the negative custom types, keep no icon.
        switch(type) {
            case 1:
                button.setIconUrl("cash");
                break;
            case 2:
                button.setIconUrl("credit");
                break;
            case 3:
                button.setIconUrl("debit");
                break;
            case 4:
                button.setIconUrl("gift");
                break;
            case 5:
                button.setIconUrl("coupon");
                break;
            case 6:
                button.setIconUrl("check");
                break;
            case 7:
                button.setIconUrl("bill");
                break;
            case 8:
                button.setIconUrl("credit");
                break;
            case 9:
                button.setIconUrl("debit");
                break;
            case 10:
                button.setIconUrl("credit");
                // Disabled for orders of type -9.
                button.setDisabled(order.getType() == -9);
                break;
            case 11:
                button.setIconUrl("gift");
                break;
            case 12:
                button.setIconUrl("room-charge");
                // With ROOM_CHARGE_SEND_GROUPS set to true, room charge is disabled once the order
                // has any payment.
                button.setDisabled(Boolean.parseBoolean(store.getParam("ROOM_CHARGE_SEND_GROUPS")) && order.getPaymentCount() != 0);
                break;
            case 15:
                button.setIconUrl("sacoa");
                break;
        }
        return button;
    }
    
}
