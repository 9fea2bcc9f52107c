/*
 * Builds the desktop main menu from button definitions fetched from the server, and routes each
 * button press by its action string. The constructor fetches the definitions with `getMainMenu`.
 * `updateMainMenu` then turns them into buttons: five tab bars are stacked in the centre and shown
 * one at a time by `swapBar`, and a bottom bar is always visible. `processButton` cancels any open
 * order and then starts an order, opens a dialog, or runs a server workflow. The open-store and
 * close-store workflows resend the same payload object to the server, with more fields filled in,
 * whenever the server's reply asks for more input. The close-store button is kept in a field so
 * that `refresh` can enable it only while the store is open.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.CustomerOrder;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.AttendanceTable;
import com.selnoto.one.ui.AuthRequests;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.CashManagement;
import com.selnoto.one.ui.CashManagementCashDrawers;
import com.selnoto.one.ui.Deposits;
import com.selnoto.one.ui.DriveThru;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Gift;
import com.selnoto.one.ui.Health;
import com.selnoto.one.ui.HomeAdapter;
import com.selnoto.one.ui.ItemButton;
import com.selnoto.one.ui.ItemsOrdered;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.OrderList;
import com.selnoto.one.ui.OrderWindow;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoTab;
import com.selnoto.one.ui.PaymentTerminal;
import com.selnoto.one.ui.PettyCash;
import com.selnoto.one.ui.PrintReceipt;
import com.selnoto.one.ui.Reports;
import com.selnoto.one.ui.Sacoa;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.StaffCard;
import com.selnoto.one.ui.Tips;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.mobile.CustomerSetup;
import com.selnoto.rest.internal.Shrink;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.NoSaleManager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class MainMenu extends Container {
    /**
     * Margin used as the bottom bar's top margin and as the top margin of the OK button in the bar
     * code dialog.
     */
    private final int m = Utilities.getMargin();    
    /**
     * The first five bars are the tab bars, stacked on top of each other in the centre; `mainBar`
     * is the bottom bar and is not part of the tab switching.
     */
    private final ButtonBar newOrderBar = new ButtonBar();
    private final ButtonBar batchBar = new ButtonBar();
    private final ButtonBar reportsBar = new ButtonBar();    
    private final ButtonBar toolsBar = new ButtonBar();    
    private final ButtonBar setupBar = new ButtonBar();    
    private final ButtonBar mainBar = new ButtonBar();    
    /**
     * These are the server's button definitions. The matching SelnotoButton lists below are built
     * from them in the same order.
     */
    private ArrayList<Button> newOrder;
    private ArrayList<Button> batch;
    private ArrayList<Button> reports;    
    private ArrayList<Button> tools;    
    private ArrayList<Button> setup;    
    /**
     * Definitions for the bottom bar; unlike the other five lists, these never get a tab.
     */
    private ArrayList<Button> main;    
    /**
     * These button lists are rebuilt on each `updateMainMenu` call, and each button keeps a
     * listener bound to its own `Button` definition.
     */
    private ArrayList<SelnotoButton> newOrderButtons;
    private ArrayList<SelnotoButton> batchButtons;
    private ArrayList<SelnotoButton> reportsButtons;    
    private ArrayList<SelnotoButton> toolsButtons;    
    private ArrayList<SelnotoButton> setupButtons;    
    private ArrayList<SelnotoButton> mainButtons;

    /**
     * Supplies `showOrders`, which runs when a `MAIN_MENU_REFRESH` button is pressed.
     */
    private HomeAdapter home;
    /**
     * Set from the batch definitions whose action is `MAIN_MENU_CLOSE_STORE`; if there are
     * several, the last one wins, and if there are none it stays null and `refresh` does nothing.
     */
    private SelnotoButton closeStore;
    /**
     * Collects the bottom-bar buttons whose action is `MAIN_MENU_REFRESH`; `updateMainMenu`
     * replaces this list with a fresh one.
     */
    private ArrayList<SelnotoButton> orders = new ArrayList<>();
    private boolean init = false;
    private Resources RES = Resources.getGlobalResources();
    
    /**
     * Applies the same fixed width to all six bars and names each one, then loads the menu from
     * the server. If loading fails, or the reply has the wrong type, the container is left with no
     * children.
     */
    public MainMenu(final HomeAdapter home, final int fixedWidth) {
        super(new BorderLayout());
        this.home = home;
        this.newOrderBar.setFixedWidth(fixedWidth);        
        this.batchBar.setFixedWidth(fixedWidth);        
        this.reportsBar.setFixedWidth(fixedWidth);        
        this.toolsBar.setFixedWidth(fixedWidth);        
        this.setupBar.setFixedWidth(fixedWidth);        
        this.mainBar.setFixedWidth(fixedWidth);  
        
        this.newOrderBar.setName("NEW_ORDER_BAR");        
        this.batchBar.setName("BATCH_BAR");        
        this.reportsBar.setName("REPORTS_BAR");        
        this.toolsBar.setName("TOOLS_BAR");        
        this.setupBar.setName("SETUP_BAR");        
        this.mainBar.setName("MAIN_BAR");
        
        // The five tab bars are given the same size so that switching tabs within the shared
        // layered cell does not change the layout; `mainBar` sits in its own region and is left
        // out.
        setSameSize(newOrderBar, batchBar, reportsBar, toolsBar, setupBar);
        // This call makes a network request while the component is being constructed, and it must
        // run after the bars are configured above, because it fills them.
        getMainMenu();
    }     

    /**
     * Requires all six definition lists to be non-null, which `getMainMenu` guarantees by calling
     * this method only after filling every list. It creates one `SelnotoButton` per definition, in
     * definition order, and wires each one to `processButton`. It then adds tabs only for the
     * non-empty tab bars and places the tab strip, the stacked bars and the bottom bar into the
     * border layout.
     */
    private void updateMainMenu() {
        int fontSize = Configuration.getMainMenuFontSize();
        SelnotoTab tabs = new SelnotoTab();
        orders = new ArrayList<>();
        newOrderButtons = new ArrayList<>();
        for(Button b : newOrder) {
            SelnotoButton button = new SelnotoButton(b, fontSize);
            button.setTextPosition(Component.BOTTOM);
            // The lambda captures the loop's own definition `b`, so every button dispatches its
            // own action even though all the loops share this same shape.
            button.addActionListener(event -> processButton(b));
            newOrderButtons.add(button);
            // Only the `SACOA` button gets an icon, the logo scaled to a height of 25.
            if(b.getAction().equals("SACOA")) {
                button.setIcon(Resources.getGlobalResources().getImage("sacoa_logo.png").scaledHeight(25));
            }
        }
        
        batchButtons = new ArrayList<>();
        for(Button b : batch) {
            SelnotoButton button = new SelnotoButton(b, fontSize);
            button.setTextPosition(Component.BOTTOM);
            button.addActionListener(event -> processButton(b));
            
            // Keeps a reference to the close-store button so `refresh` can toggle its enabled
            // state later.
            if(b.getAction().equals("MAIN_MENU_CLOSE_STORE")) {
                closeStore = button;
            }
            
            batchButtons.add(button);
        }
        
        reportsButtons = new ArrayList<>();
        for(Button b : reports) {
            SelnotoButton button = new SelnotoButton(b, fontSize);
            button.setTextPosition(Component.BOTTOM);
            button.addActionListener(event -> processButton(b));
            reportsButtons.add(button);
        }

        toolsButtons = new ArrayList<>();
        for(Button b : tools) {
            SelnotoButton button = new SelnotoButton(b, fontSize);
            button.setTextPosition(Component.BOTTOM);
            button.addActionListener(event -> processButton(b));
            toolsButtons.add(button);
        }

        setupButtons = new ArrayList<>();
        for(Button b : setup) {
            SelnotoButton button = new SelnotoButton(b, fontSize);
            button.setTextPosition(Component.BOTTOM);
            button.addActionListener(event -> processButton(b));
            setupButtons.add(button);
        }

        mainButtons = new ArrayList<>();
        for(Button b : main) {
            SelnotoButton button = new SelnotoButton(b, fontSize);
            button.setTextPosition(Component.BOTTOM);
            button.addActionListener(event -> processButton(b));
            
            // Refresh buttons in the bottom bar start out selected and are also recorded in
            // `orders`.
            if(b.getAction().equals("MAIN_MENU_REFRESH")) {
                orders.add(button);
            
                button.setSelected(true);
            } 
                
            mainButtons.add(button);
        }        
        
        // The index passed to `swapBar` is fixed per bar, not per tab position. For example, if
        // there are no batch buttons, the Reports tab appears second but still calls `swapBar(2)`.
        if(!newOrderButtons.isEmpty()) {
            tabs.add(ResourceBundle.getInstance().getString("NEW_ORDER").toUpperCase(), () -> swapBar(0));
        }        
        
        if(!batchButtons.isEmpty()) {
            tabs.add("Batch", () -> swapBar(1));
        }        
        
        if(!reportsButtons.isEmpty()) {
            tabs.add("Reports", () -> swapBar(2));
        }        
        
        if(!toolsButtons.isEmpty()) {
            tabs.add("Tools", () -> swapBar(3));
        }        
        
        if(!setupButtons.isEmpty()) {
            tabs.add("Setup", () -> swapBar(4));
        }        
        
        // Each tab bar is limited to a single row; the bottom bar keeps whatever row setting
        // `ButtonBar` has by default.
        newOrderBar.setButtons(newOrderButtons);
        newOrderBar.setRows(1);

        batchBar.setButtons(batchButtons);
        batchBar.setRows(1);

        reportsBar.setButtons(reportsButtons);
        reportsBar.setRows(1);

        toolsBar.setButtons(toolsButtons);
        toolsBar.setRows(1);

        setupBar.setButtons(setupButtons);
        setupBar.setRows(1);
        
        mainBar.setButtons(mainButtons);
        mainBar.getAllStyles().setMarginTop(m);  
        
        tabs.getAllStyles().setMarginBottom(8);
        add(BorderLayout.NORTH, tabs);
        
        // `LayeredLayout` puts all five bars in the same cell, so which one shows depends only on
        // the visibility flags set by `swapBar`.
        add(BorderLayout.CENTER, LayeredLayout.encloseIn(newOrderBar, batchBar, reportsBar, toolsBar, setupBar));
        add(BorderLayout.SOUTH, mainBar);
        
        // Starts on the new-order bar, which is made visible even when it has no buttons.
        swapBar(0);
        
    } 
        
    /**
     * Maps ids 0 to 4 onto the new-order, batch, reports, tools and setup bars, in that order,
     * showing that bar and hiding the other four. Any other id hides all five. Every bar is
     * repainted so that a bar that was just hidden does not leave its last image behind in the
     * shared cell.
     */
    public void swapBar(int id) {
        newOrderBar.setVisible(id == 0);
        batchBar.setVisible(id == 1);
        reportsBar.setVisible(id == 2);
        toolsBar.setVisible(id == 3);
        setupBar.setVisible(id == 4);
        newOrderBar.repaint();
        batchBar.repaint();
        reportsBar.repaint();
        toolsBar.repaint();
        setupBar.repaint();
    }

    /**
     * Performs a blocking GET on `/ui/store/mainMenu` and copies each of the six groups into its
     * own list, casting every entry to `Button`. Any exception, including an entry that is not a
     * `Button`, is logged, and `updateMainMenu` is then not reached.
     */
    private void getMainMenu() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/store/mainMenu");
            // A null response, or a payload of any other type, leaves every list null and builds
            // nothing.
            if(response != null && response.getMappable() instanceof com.selnoto.touchscreen.ui.MainMenu) {
                com.selnoto.touchscreen.ui.MainMenu mainMenu = (com.selnoto.touchscreen.ui.MainMenu)response.getMappable();
                newOrder = new ArrayList<>();
                for(Mappable m : mainMenu.getNewOrder()) {
                    this.newOrder.add((Button)m);
                } 
                
                batch = new ArrayList<>();
                for(Mappable m : mainMenu.getBatch()) {
                    this.batch.add((Button)m);
                } 
                
                reports = new ArrayList<>();
                for(Mappable m : mainMenu.getReports()) {
                    this.reports.add((Button)m);
                } 
                
                tools = new ArrayList<>();
                for(Mappable m : mainMenu.getTools()) {
                    this.tools.add((Button)m);
                } 
                
                setup = new ArrayList<>();
                for(Mappable m : mainMenu.getSetup()) {
                    this.setup.add((Button)m);
                } 
                
                main = new ArrayList<>();
                for(Mappable m : mainMenu.getMain()) {
                    this.main.add((Button)m);
                } 
                updateMainMenu();
            }
        } catch(Exception e) {
            Log.e(e);
        }        
    }
    
    /**
     * Posts a no-sale record stamped with the current time, the terminal, the user and the chosen
     * cash drawer, which is null on the first call. If the server answers with a map holding
     * `promptForCashDrawer`, the user picks a drawer and the method calls itself with that
     * drawer's id. The processing overlay is shown and then disposed around each call.
     */
    private void noSale(final Long cashDrawer) {
        AsyncModal.showProcessing();
        try {
            NoSaleManager.NoSale noSale = new NoSaleManager.NoSale();
            noSale.setDate(new Date());
            noSale.setTerminal(Manager.getTerminal().getId());
            noSale.setUser(Manager.getUser().getId());
            noSale.setCashDrawer(cashDrawer);
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/cashDrawer/noSale", new Mappable[] {noSale});
            if(response != null && response.getMappable() instanceof Status) {
                Status status = (Status)response.getMappable();
                if(status.getStatus() instanceof MappableMap) {
                    // Each map in the list must hold an `id` string in decimal form;
                    // `Long.parseLong` in the pick callback throws on anything else.
                    ArrayList<Map> list = (ArrayList<Map>)((MappableMap)status.getStatus()).getMap().get("promptForCashDrawer");
                    if(list != null) {
                        Dropdown.pickOne(ResourceBundle.getInstance().getString("CASH_DRAWER"), ResourceBundle.getInstance().getString("NAME"), item -> noSale(Long.parseLong((String)((Map)item).get("id"))), list);
                    }
                }
            } 
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Every press first cancels any order in progress through `FormManager.cancelOrder`. The
     * branches are tested in order, so an action matched by an earlier branch never reaches a
     * later one.
     */
    private void processButton(Button button) {
        FormManager.cancelOrder();
        if(button.getAction().equals("MAIN_MENU_REFRESH")) {
            home.showOrders();
        } else if(button.getAction().equals("MAIN_MENU_RE_PRINT")) {
            reprint();
        } else if(button.getAction().equals("ATTENDANCE")) {
            AttendanceTable.show();
        } else if(button.getAction().equals("MAIN_MENU_LOGOUT")) {
            FormManager.logout();
        } else if(button.getAction().equals("MAIN_MENU_NO_SALE")) {
            noSale(null);
        } else if(button.getAction().equals("NEW_ORDER_-3") && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {
            FormManager.areaLayout((Area) Manager.getTerminal().getAreaDisplayed());
        } else if(!button.getAction().equals("NEW_ORDER_-2")
                && (!button.getAction().equals("NEW_ORDER_-11") || Manager.getStore().getBooleanParam("CATERING_NO_SEARCH_CUSTOMER"))
                && (!button.getAction().equals("NEW_ORDER_-1") || !Manager.getStore().getBooleanParam("TAKE_OUT_SEARCH_CUSTOMER"))
                && (!button.getAction().equals("NEW_ORDER_-12") || !Manager.getStore().getBooleanParam("PICK_UP_SEARCH_CUSTOMER"))) {
            // order types that need a customer first are handled by the customer search below
            if(button.getAction().startsWith("URL_")) {
                // Any action with the `URL_` prefix opens an external URL, using the definition's
                // label and URL.
                Utilities.openExternalUrl(button.getLabel(), button.getUrl());
            } else if(button.getAction().equals("NEW_ORDER_-10")) {
                DriveThru.show();
            } else if(button.getAction().equals("NEW_ORDER_-9")) {
                // The refund order type starts only when `FormManager.isGranted("REFUND")` returns
                // non-null.
                if(FormManager.isGranted("REFUND") != null) {
                    newOrder(button);
                }
            } else if(button.getAction().startsWith("NEW_ORDER_") || button.getAction().equals("MAIN_MENU_QUICK_SALE")) {
                newOrder(button);
            } else if(button.getAction().equals("CASH_MANAGEMENT_ABBREVIATION")) {            
                CashManagement.show(button);
            } else if(button.getAction().equals("MAIN_MENU_RE_OPEN_ORDER")) {            
                reopen();
            } else if(button.getAction().equals("MAIN_MENU_DEPOSITS")) {
                Deposits.show();
            } else if(button.getAction().equals("MAIN_MENU_GIFT")) {
                Gift.show();
            } else if(button.getAction().equals("PETTY_CASH")) {
                // Petty cash opens only when at least one cash drawer is cashed in; otherwise the
                // user gets a notification instead.
                if(!PettyCash.getCashInDrawers().isEmpty()) {
                    new Modal(ResourceBundle.getInstance().getString("PETTY_CASH"), new PettyCash()).show();
                } else {
                    new Notification(ResourceBundle.getInstance().getString("PETTY_CASH"),ResourceBundle.getInstance().getString("CASH_DRAWER_NOT_CASHED_IN")).show();
                }
            } else if(button.getAction().equals("ARCHIVED_ORDERS")) {
                promptForArchivedOrderId();
            } else if(button.getAction().equals("AUTH_REQUEST")) {
                AuthRequests.showAll();
            } else if(button.getAction().equals("AVAILABILITY")) {
                openAvailabilityModal(button);
            } else if(button.getAction().equals("BAR_CODES")) {
                openBarCodesModal(button);
            } else if(button.getAction().equals("PAPER_WIDTH")) {
                setPrinterWidth(button);
            } else if(button.getAction().equals("MAIN_MENU_SETUP")) { // Employees
                StaffCard.show();
            } else if(button.getAction().equals("MAIN_MENU_CUSTOMER_SETUP")) {
                // MOBILE uses the mobile customer setup screen. Every other mode uses the desktop
                // one.
                if(FormManager.getMode() == FormManager.MOBILE) {
                    CustomerSetup.show();
                } else {
                    com.selnoto.one.ui.CustomerSetup.show();
                }
            } else if(button.getAction().equals("PHONEBOOK")) {
                // Requests the `PHONEBOOK` report using the configured socket read timeout. The
                // HTML is then shown through `callSerially`, so that the report window is built on
                // the UI thread.
                AsyncModal.showProcessing();
                try {
                    Report request = new Report();
                    request.setName("PHONEBOOK");
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/store/report", Configuration.getSocketReadTimeout(), new Mappable[] {request});
                    if(response != null && response.getMappable() instanceof Report) {
                        Display.getInstance().callSerially(() -> com.selnoto.one.ui.Report.showReport(button.getLabel(), ((Report) response.getMappable()).getHtml()));
                    }
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    AsyncModal.disposeProcessing();
                }     
            } else if(button.getAction().equals("HEALTH")) {
                openHealthModal(button);
            } else if(button.getAction().equals("SHRINK")) {
                openShrinkModal(button);
            } else if(button.getAction().equals("MAIN_MENU_TIPS")) {
                Tips.show();
            } else if(button.getAction().equals("MAIN_MENU_REPORTS")) {
                new Modal(button.getLabel(), new Reports()).show(95, true);
            } else if(button.getAction().equals("PRICING")) {
                openPricingModal(button);
            } else if(button.getAction().equals("CASH_MANAGEMENT")) {
                CashManagement.show(button);
            } else if(button.getAction().equals("ITEMS_ORDERED")) {
                ItemsOrdered.show();
            } else if(button.getAction().equals("MAIN_MENU_OPEN_STORE")) {
                openStore(button);
            } else if(button.getAction().equals("MAIN_MENU_CLOSE_STORE")) {
                // Closing the store needs an explicit yes; answering no leaves everything
                // untouched.
                if(Options.yesNo(ResourceBundle.getInstance().getString("CLOSE"), ResourceBundle.getInstance().getString("CLOSE_CONFIRM"))) {
                    closeStore(button);
                }    
            } else if(button.getAction().equals("PAYMENT_TERMINAL")) {
                new Modal(button.getLabel(), new PaymentTerminal()).showSerially();
            } else if(button.getAction().equals("TERMINAL_DISABLE")) {
                FormManager.disableTerminal();
            } else if(button.getAction().equals("TEST_ORDERS")) {
                testOrders();
            } else if(button.getAction().equals("CLOSE_TEST_ORDERS")) {
                closeTestOrders();
            } else if(button.getAction().equals("SACOA")) {
                Sacoa.show();
            }
        } else {
            // This branch is reached for `NEW_ORDER_-2` in every case, for `NEW_ORDER_-11` unless
            // `CATERING_NO_SEARCH_CUSTOMER` is set, and for `NEW_ORDER_-1` or `NEW_ORDER_-12` only
            // when their search parameter is set. The type is parsed from the suffix, so
            // `NEW_ORDER_-12` gives -12. If the search returns no customer, no order is started.
            int type = Integer.parseInt(button.getAction().substring("NEW_ORDER_".length()));
            SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
            if(customerInfo.getCustomer() != null) {
                // Delivery and catering orders go through the delivery flow, which also receives
                // whether the customer was newly created; every other type starts a customer
                // order.
                if(type == CustomerOrder.TYPE_DELIVERY || type == CustomerOrder.TYPE_CATERING) {
                    FormManager.newOrderDelivery(type, customerInfo.getCustomer(), customerInfo.isNew());
                } else {
                    FormManager.newOrderCustomer(type, customerInfo.getCustomer());
                }    
            }    
        }    
    }

    /**
     * Asks for a count on the numpad; a null result means the user cancelled and nothing is sent.
     * The user is logged out only if the GET on `/ui/tools/testOrders/{count}` returns without
     * throwing.
     */
    private void testOrders() {
        final Long q = Numpad.getNumber(ResourceBundle.getInstance().getString("TEST_ORDERS"));
        if(q != null) {
            AsyncModal.showProcessing();
            try {
                FormManager.WSSERVICE.getRequest("/ui/tools/testOrders/" + q);
                FormManager.logout();
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }     
        }        
    }

    /**
     * Lists the store's payment types as labels, lets the user pick one, and maps the label back
     * to its type number before sending DELETE on `/ui/tools/testOrders/{type}`. It then logs out.
     * If the store has no payment types, cancelling the pick, or a label with no matching number
     * ends the flow silently.
     */
    private void closeTestOrders() {
        ArrayList<String> paymentTypes = new ArrayList<>();
        Enumeration e = Manager.getStore().getPaymentTypes();
        while(e.hasMoreElements()) {
            // The enumeration's elements must be `Integer` objects for the `(int)` cast to unbox
            // them; any other type throws `ClassCastException`.
            paymentTypes.add(Payment.getLabel(Manager.getStore(), (int) e.nextElement()));
        }
        if(!paymentTypes.isEmpty()) {
            String paymentTypeStr = Dropdown.pickOneString(ResourceBundle.getInstance().getString("PAYMENT_TYPE"), paymentTypes);
            if(paymentTypeStr != null) {
                Integer paymentType = Payment.getPaymentTypeNumber(paymentTypeStr);
                if(paymentType != null) {
                    AsyncModal.showProcessing();
                    try {
                        FormManager.WSSERVICE.deleteRequest("/ui/tools/testOrders/" + paymentType);
                        FormManager.logout();
                    } catch(Exception e1) {
                        Log.e(e1);
                    } finally {
                        AsyncModal.disposeProcessing();
                    }     
                }
            }    
        }
    }

    /**
     * Parses the order type from the action suffix, so `NEW_ORDER_5` opens type 5. A non-numeric
     * suffix throws `NumberFormatException` to the caller. Quick sale uses its own entry point.
     */
    private void newOrder(Button button) {
        if(button.getAction().startsWith("NEW_ORDER_")) {
            FormManager.newOrder(Integer.parseInt(button.getAction().substring("NEW_ORDER_".length())));
        } else if(button.getAction().equals("MAIN_MENU_QUICK_SALE")) {
            FormManager.newOrderQS();
        }
    }
    
    /**
     * Lets the user choose which receipt copies to reprint and does nothing if neither is chosen.
     * The path carries the terminal id and then the merchant and customer flags, for example
     * `/ui/paymentTerminal/7/reprintLast/true/false` for the merchant copy only. A false reply is
     * only logged.
     */
    private void reprintLast() {
        PrintReceipt printPayment = PrintReceipt.show();
        boolean printCustomerCopy = printPayment.isPrintCustomerCopy();
        boolean printMerchantCopy = printPayment.isPrintMerchantCopy();
        if(printCustomerCopy || printMerchantCopy) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/paymentTerminal/" + Manager.getTerminal().getPaymentTerminal().getId() + "/reprintLast/" + printMerchantCopy + "/" + printCustomerCopy);      
                Mappable mappable = response.getMappable();
                if(mappable instanceof MappableBoolean) {
                    MappableBoolean mappableBoolean = (MappableBoolean) mappable;
                    if(!mappableBoolean.getValue()) {
                        Log.p("Reprint Last Failed");
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }     
        }        
        
    }
    
    /**
     * When the payment terminal supports reprinting the last payment, the closed-order picker also
     * gets a button that runs `reprintLast`. The chosen order's remote id is printed, and a null
     * id means the user picked nothing.
     */
    private void reprint() {
        String orderRemoteId;
        if(Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminal().getPaymentTerminal().supportsReprintLast()) {
            SelnotoButton reprintLast = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("ORDER_MENU_RE_PRINT_LAST").toUpperCase() + " PAYMENT").addActionListener(ev -> reprintLast()).setIcon("print").build();
            orderRemoteId = OrderList.pickOrder(ResourceBundle.getInstance().getString("MAIN_MENU_RE_PRINT"), "closed", true, reprintLast);
        } else {
            orderRemoteId = OrderList.pickOrder(ResourceBundle.getInstance().getString("MAIN_MENU_RE_PRINT"), "closed", true);
        }
        if(orderRemoteId != null) {
            FormManager.printOrder(orderRemoteId);
        }    
        
    }

    /**
     * Opens the order screen only when `checkOutOrder` returns true for the chosen closed order.
     * Exceptions are logged, and the processing overlay is disposed in every case.
     */
    private void reopen() {
        String orderRemoteId = OrderList.pickOrder(ResourceBundle.getInstance().getString("MAIN_MENU_RE_OPEN_ORDER"), "closed", true);
        if(orderRemoteId != null) {
            AsyncModal.showProcessing();
            try {
                if(FormManager.checkOutOrder(orderRemoteId)) {
                    FormManager.orderScreen();
                }    
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }      
        }    
    }
    
    /**
     * The numpad returns the id through a callback. The request is deferred with `callSerially` so
     * that the processing overlay is shown first. The id goes into the URL as entered, and the
     * order window opens only when the server returns an `Order`.
     */
    private void promptForArchivedOrderId() {
        Numpad.getNumber(ResourceBundle.getInstance().getString("SEARCH_BY_ID"), id -> {
            AsyncModal.showProcessing();
            Display.getInstance().callSerially(() -> {
                try {
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + id + "/archived");
                    Mappable mappable = response.getMappable();
                    if (mappable instanceof Order)
                        OrderWindow.show(Arrays.asList(new String[]{id}));
                } catch(Exception e) {
                    Log.e(e);
                } finally {
                    AsyncModal.disposeProcessing();
                }     
            });
        }); 
    }

    private void openAvailabilityModal(Button button) {
        EditAvailability.show();
    }
    
    /**
     * Builds a dialog whose item menu fills the space above a centred OK button. The menu height
     * is 95% of the dialog's content height minus the button's preferred height and vertical
     * margins; for example, 1000 gives 950 - 60 - 10 = 880 when the button is 60 high with 10 of
     * margins. Picking an item edits its bar code.
     */
    private void openBarCodesModal(Button button) {
        Container container = new Container(new BorderLayout());
        // OK closes the dialog by way of its own content container, through `Utilities.close`.
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev -> Utilities.close(container)).setMargin(m, 0, 0, 0).build();
        int height = Modal.getContentHeightFromPercentage(0.95f) - ok.getPreferredH() - ok.getStyle().getVerticalMargins();
        container.add(BorderLayout.CENTER, new Menu((item, itemButton) -> processBarCodes(item), true, false, false, Modal.getContentWidthFromPercentage(0.95f), height));
        container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        new Modal (button.getLabel(), container).show(95, 95);
    }

    /**
     * Only label printers are offered. If there are none, or the pick is not a `Printer`, nothing
     * happens. The width prompt defaults to 80 mm, and a null width means the user cancelled.
     */
    private void setPrinterWidth(Button button) {
        ArrayList<Printer> labelPrinters = new ArrayList<>();
        for(Printer printer : Manager.getStore().getPrinters()) {
            if(printer.isLabelPrinter()) {
                labelPrinters.add(printer);
            }
        }
        if(!labelPrinters.isEmpty()) {
            SerializableAdapter selection = Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"),labelPrinters);
            if(selection instanceof Printer) {
                Printer printer = (Printer) selection;
                Long width = Numpad.getNumber(ResourceBundle.getInstance().getString("PAPER_WIDTH") + " (mm.)", Long.valueOf(80L), Integer.valueOf(1), Integer.valueOf(2));
                if(width != null) {
                    try {
                        FormManager.WSSERVICE.getRequest("/ui/printer/"+printer.getId()+"/width/"+width);
                    } catch(Exception e) {
                        Log.e(e);
                    }    
                }        
            }    
        }    
        
    }

    /**
     * Works only on items that have a recipe, with the item's current bar code as the default
     * text. Null or empty input is ignored. The entered code is reduced to the product id by the
     * configured formatter before it is sent. The local item is updated only if the request does
     * not throw.
     */
    private void processBarCodes(final Item item) {
        if(item.getRecipe() != null) {
            String barCode = Utilities.getText(ResourceBundle.getInstance().getString("BAR_CODE") + " - " + item.getName(), item.getBarCode(), false);
            if(barCode != null && !barCode.isEmpty()) {
                try {
                    BarCodeFormatter barCodeFormatter = Configuration.getBarCodeFormatter(barCode);
                    barCode = barCodeFormatter.getProductId();
                    FormManager.WSSERVICE.getRequest("/ui/recipe/"+item.getRecipe()+"/barCode/"+barCode);
                    item.setBarCode(barCode);
                } catch(Exception e) {
                    Log.e(e);
                }    
            }    
        }    
    }

    /**
     * Same dialog layout as the bar code dialog, except the OK button has no extra top margin, and
     * picking an item records shrink for it.
     */
    private void openShrinkModal(Button button) {
        Container container = new Container(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev -> Utilities.close(container)).build();
        int height = Modal.getContentHeightFromPercentage(0.95f) - ok.getPreferredH() - ok.getStyle().getVerticalMargins();
        container.add(BorderLayout.CENTER, new Menu((item, itemButton) -> processShrink(item, itemButton), true, false, false, Modal.getContentWidthFromPercentage(0.95f), height));
        container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        new Modal (button.getLabel(), container).show(95, 95);
    }

    /**
     * Items without a recipe are ignored. The prompt shows the button's text when a button is
     * given, and the item name otherwise. The quantity is sent as an `int` via `intValue`, which
     * drops the high bits of values outside the `int` range.
     */
    private void processShrink(Item item, ItemButton itemButton) {
        if(item.getRecipe() != null) {
            final String text = itemButton != null ? itemButton.getText() : item.getName();
            final Long quantity = Numpad.getNumber(ResourceBundle.getInstance().getString("SHRINK").toUpperCase() + ": " + text);
            if(quantity != null) {
                try {
                    Shrink shrink = new Shrink();
                    shrink.setUser(Manager.getUser().getId());
                    shrink.setRecipe(item.getRecipe());
                    shrink.setQuantity(quantity.intValue());
                    FormManager.WSSERVICE.postRequest("/ui/recipe/shrink", new Mappable[] {shrink});
                } catch(Exception e) {
                    Log.e(e);
                }    
            }    
        }    
        
    }

    /**
     * Same dialog layout as the shrink dialog, but the third menu flag is true and picking an item
     * edits its price.
     */
    private void openPricingModal(Button button) {
        Container container = new Container(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev -> Utilities.close(container)).build();
        int height = Modal.getContentHeightFromPercentage(0.95f) - ok.getPreferredH() - ok.getStyle().getVerticalMargins();
        container.add(BorderLayout.CENTER, new Menu((item, itemButton) -> processPricing(item, itemButton), true, true, false, Modal.getContentWidthFromPercentage(0.95f), height));
        container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        new Modal (button.getLabel(), container).show(95, 95);
    }

    /**
     * Prompts for a new amount, starting from the current price. The local price is copied from
     * the `Item` the server returns, so it matches what the server stored. Any other reply leaves
     * the local price unchanged.
     */
    private void processPricing(Item item, ItemButton itemButton) {
        final String text = itemButton != null ? itemButton.getText() : item.getName();
        final Long price = Numpad.getAmount(ResourceBundle.getInstance().getString("PRICING").toUpperCase() + ": " + text, item.getPrice());
        if(price != null) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/item/" + item.getId() + "/price/" + price);
                Mappable mappable = response.getMappable();
                if(mappable instanceof Item) {
                    Item i = (Item) mappable;
                    item.setPrice(i.getPrice());
                }    
            } catch(Exception e) {
                Log.e(e);
            }    
        }    
    }
    
    private void openHealthModal(Button button) {
        Health.show();
    }

    private void openStore(Button button) {
        openStore(button, new OpenStore());
    }
    
    /**
     * Sends the same `OpenStore` object through the button's own request. On success it refreshes
     * the close button and may offer a cash in. If instead the server returns
     * `promptForExchangeRates`, the method asks for each currency's rate, stores the rates on the
     * object, and calls itself to resend it. Each nested call shows and disposes its own
     * processing overlay inside the outer one.
     */
    private void openStore(Button button, OpenStore openStore) {
        ArrayList<Mappable> payload = new ArrayList<>();
        payload.add(openStore);
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.request(button, 5000, true, payload);
            Mappable mappable = response.getMappable();
            if(mappable instanceof Status) {
                Status status = (Status)mappable;
                if(status.isSuccess()) {
                    refresh();
                    // A cash in is offered only when the cash in/out module and
                    // `CASH_OUT_AT_CLOSING` are both on, the terminal has exactly one cash drawer,
                    // and that drawer is not cashed in yet.
                    if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(Manager.getStore().getParam("CASH_OUT_AT_CLOSING")) && Manager.getTerminal().getCashDrawerCount() == 1 && !Manager.getStore().isCashedIn(Manager.getTerminal())) {
                        long id = ((CashDrawer)Manager.getTerminal().getCashDrawersVector().firstElement()).getId();
                        CashDrawer cashDrawer = (CashDrawer)Manager.getStore().getCashDrawer(id);
                        if(Options.yesNo(ResourceBundle.getInstance().getString("CASH_IN") + ": " + cashDrawer.getName(), ResourceBundle.getInstance().getString("CASH_IN_CONFIRM"))) {
                            CashInCashDrawer cashInCashDrawer = new CashInCashDrawer();
                            cashInCashDrawer.setCashDrawer(id);
                            CashManagementCashDrawers.cashIn(cashInCashDrawer);
                        }    
                    }    
                } else if(status.getStatus() instanceof MappableMap) {
                    Map map = ((MappableMap) status.getStatus()).getMap();
                    if(map.get("promptForExchangeRates") != null) {
                        boolean error = false;
                        Map<String, String> exchangeRates = (Map<String, String>) map.get("promptForExchangeRates");
                        Map<String, String> newExchangeRates = new HashMap<>();
                        for(Map.Entry<String, String> entry : exchangeRates.entrySet()) {
                            String currencyCode = entry.getKey();
                            String exchangeRate = entry.getValue();
                            String title = ResourceBundle.getInstance().getString("EXCHANGE_RATE") + ": " + currencyCode;
                            // The rate currently on file must parse as a long. The new rate
                            // travels back as the decimal string of the long that
                            // `Numpad.getDecimal` returns.
                            Long newRate = Numpad.getDecimal(title, 6, Long.parseLong(exchangeRate));
                            if(newRate != null) {
                                newExchangeRates.put(currencyCode, Long.toString(newRate));
                            } else {
                                // Cancelling any single rate aborts the whole open, so no partial
                                // set of rates is ever resent.
                                error = true;
                                break;
                            }    
                        }    
                        if(!error) {
                            openStore.setExchangeRates(newExchangeRates);
                            openStore(button, openStore);
                        }    
                    }    
                }    
            }     
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }     
        
    }

    private void closeStore(Button button) {
        closeStore(button, new CloseStore());
    }

    /**
     * Runs an optional cash out, then locks the system, sends the close, and handles any follow-up
     * prompt by setting a flag on the same `CloseStore` and calling itself. Each call's lock is
     * matched by an unlock in its own `finally`, so nested calls lock and unlock inside the outer
     * pair: outer lock, inner lock, inner unlock, outer unlock.
     */
    private void closeStore(Button button, CloseStore closeStore) {
        AsyncModal.showProcessing();
        try {
            Status status = new Status();
            //
            // CASH OUT
            //
            if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(Manager.getStore().getParam("CASH_OUT_AT_CLOSING")) && Manager.getTerminal().getCashDrawerCount() == 1 && Manager.getStore().isCashedIn(Manager.getTerminal()) && !Manager.getStoreManager().hasCashInOutsPending(status)) {
                long id = ((CashDrawer)Manager.getTerminal().getCashDrawersVector().firstElement()).getId();
                CashDrawer cashDrawer = (CashDrawer)Manager.getStore().getCashDrawer(id);
                if(Options.yesNo(ResourceBundle.getInstance().getString("CASH_OUT") + ": " + cashDrawer.getName(), ResourceBundle.getInstance().getString("CASH_OUT_CONFIRM"))) {
                    CashOutCashDrawer cashOutCashDrawer = new CashOutCashDrawer();
                    cashOutCashDrawer.setCashDrawer(cashDrawer.getId());
                    // A failed cash out marks the status as an error, which skips the close and
                    // shows the error below. If the user declines the cash out, the status is left
                    // as it was and the close goes ahead.
                    status.setError(!CashManagementCashDrawers.cashOut(cashOutCashDrawer, cashDrawer.getName()));
                }    
            }    
            //
            // Close Store
            //
            if(status.isSuccess()) {
                Log.p("lockSystem");
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/system/lock");
                // The unlock in this `finally` runs once the lock request has returned, whether or
                // not the lock succeeded and whether or not the close completed.
                try {
                    if(response != null && response.getMappable() instanceof Status) {
                        status = (Status) response.getMappable();
                        if(status.isSuccess()) {
                            Log.p("lockedSystem");
                            ArrayList<Mappable> payload = new ArrayList<Mappable>();
                            payload.add(closeStore);
                            response = FormManager.WSSERVICE.request(button, 5000, true, payload);
                            if(response != null && response.getMappable() instanceof Status) {
                                status = (Status)response.getMappable();
                                if(status.isSuccess()) {
                                    if(status.getStatus() instanceof MappableMap) {
                                        Map map = ((MappableMap) status.getStatus()).getMap();
                                        // This flag travels to the server only if one of the
                                        // prompts below leads to a resend.
                                        if(Boolean.parseBoolean((String)map.get("checkedSynchronization"))) {
                                            closeStore.setCheckedSynchronization(true);
                                        }    
                                        // The prompts are checked one per reply, in this order.
                                        // Each one answered sets its confirmation flag, so the
                                        // next reply can ask for the next prompt. Declining the
                                        // unadjusted-tips question stops the close without
                                        // resending.
                                        if(map.get("confirmUnadjustedTips") != null) {
                                            if(Options.yesNo (button.getLabel(), (String)map.get("confirmUnadjustedTips"))) {
                                                closeStore.setConfirmedUnadjustedTips(true);
                                                closeStore(button, closeStore);
                                            }    
                                        } else if(map.get("promptForClosingMessage") != null) {
                                            String closeMessage = Utilities.getText(ResourceBundle.getInstance().getString("MESSAGE"), true);
                                            // A null closing message is sent as the non-null value
                                            // that `StringUtils` supplies.
                                            closeStore.setClosingMessage(StringUtils.getNonNullValue(closeMessage));
                                            closeStore(button, closeStore);
                                        } else if(map.get("promptForClockOutUsers") != null) {
                                            String titleText = ResourceBundle.getInstance().getString("CLOSE");
                                            String msg = ResourceBundle.getInstance().getString("CLOCK_OUT_AT_CLOSING_CONFIRM");
                                            if(Options.yesNo(titleText, msg)) {
                                                AttendanceTable.show(true);
                                            }    
                                            // Clock-out is marked as confirmed even if the user
                                            // declined to open the attendance table, so the server
                                            // will not ask again.
                                            closeStore.setConfirmedClockOutUsers(true);
                                            closeStore(button, closeStore);
                                        }    
                                    } else {
                                        if(status.getMessage() != null && !status.getMessage().isEmpty()) {
                                            new Notification(button.getLabel(), status.getMessage()).show();
                                        }
                                        refresh();
                                    }    
                                } else {
                                    refresh();
                                }
                            }    
                        }    
                    }    
                } finally { 
                    Log.p("unlockSystem");
                    FormManager.WSSERVICE.getRequest("/ui/system/unlock");
                    Log.p("unlockedSystem");
                }
            } else {
                // Reached when the status reports failure before the lock step, such as after a
                // failed cash out.
                new Notification(ResourceBundle.getInstance().getString("ERROR"), status.getMessage()).show();
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }     
        
    }
    
    /**
     * Enables the close-store button only while the store reports itself open; it is called after
     * the store opens and after a close attempt.
     */
    protected void refresh() {
        if(closeStore != null) {
            closeStore.setEnabled(Manager.getStore().isOpen());
        }    
    }

}
