/*
 * Offers a modal bar of new-order choices built from the store's main menu, fetched from the web
 * service when the modal is constructed. Each entry becomes a button; pressing one cancels any
 * current order, closes the modal, shows a processing indicator and then dispatches on the
 * button's action string. The dispatch runs through invokeAndBlock and callSeriallyAndWait, and
 * the indicator is disposed in a finally block whatever the outcome. If fetching the menu throws,
 * the error is logged and the bar shows whatever buttons were built before the failure.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Deposits;
import com.selnoto.one.ui.DriveThru;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Gift;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.MainMenu;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class NewOrder extends Container {
    private final int m = Utilities.getMargin();

    private NewOrder() {
        super(new BorderLayout());

        ArrayList<Component> buttons = new ArrayList<>();

        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/store/mainMenu");
            Mappable mappable = response.getMappable();
            // Any other response type leaves the button list empty, so the bar is built with no
            // buttons.
            if(mappable instanceof MainMenu) {
                MainMenu mainMenu = (MainMenu) response.getMappable();

                int fontSize = Configuration.getSystemButtonFontSize();
                // The loop variable m hides the margin field of the same name inside this loop.
                for(Mappable m : mainMenu.getNewOrder()) {
                    // Each menu entry is cast to Button; a failed cast throws into the catch
                    // below, keeping only the buttons already added.
                    Button b = (Button)m;
                    SelnotoButton button = new SelnotoButton(b, fontSize);

                    button.addActionListener(event -> processButton(b));
                    button.setTextPosition(BOTTOM);
                    buttons.add(button);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }

        add(BorderLayout.CENTER, new VButtonBar(buttons));
    }

    /**
     * Cancels the current order and closes this modal before dispatching, so the chosen flow
     * starts from a clean state.
     */
    private void processButton(Button button) {
        FormManager.cancelOrder();
        Utilities.close(this);
        AsyncModal.showProcessing();
        try {
            // invokeAndBlock waits without freezing the UI thread, while callSeriallyAndWait runs
            // the dispatch back on that thread and waits for it to finish.
            Display.getInstance().invokeAndBlock(()-> Display.getInstance().callSeriallyAndWait(()-> {
                // NEW_ORDER_-3 opens the area layout only when the table-layout module is on and
                // the store has an area layout; otherwise it falls through to the generic
                // NEW_ORDER_ branch below.
                if(button.getAction().equals("NEW_ORDER_-3") && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) &&
                        Manager.getStore().hasAreaLayout()) {
                    FormManager.areaLayout((Area) Manager.getTerminal().getAreaDisplayed());
                } else if (button.getAction().equals("NEW_ORDER_-2") || button.getAction().equals("NEW_ORDER_-11") ||
                        (button.getAction().equals("NEW_ORDER_-1") && Manager.getStore().getBooleanParam("TAKE_OUT_SEARCH_CUSTOMER")) ||
                        (button.getAction().equals("NEW_ORDER_-12") && Manager.getStore().getBooleanParam("PICK_UP_SEARCH_CUSTOMER"))) {
                    // Drops the 10-character NEW_ORDER_ prefix and parses the rest, e.g.
                    // NEW_ORDER_-12 gives -12.
                    int type = Integer.parseInt(button.getAction().substring(10));
                    SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
                    // A search that returns no customer ends the flow without creating an order.
                    if(customerInfo.getCustomer() != null) {
                        // Delivery and catering orders use the delivery path, which also receives
                        // whether the customer was newly created.
                        if (type == CustomerOrder.TYPE_DELIVERY || type == CustomerOrder.TYPE_CATERING) {
                            FormManager.newOrderDelivery(type, customerInfo.getCustomer(), customerInfo.isNew());
                        } else {
                            FormManager.newOrderCustomer(type, customerInfo.getCustomer());
                        }
                    }
                } else if (button.getAction().startsWith("URL_")) {
                    Utilities.openExternalUrl(button.getLabel(), button.getUrl());
                } else if (button.getAction().equals("NEW_ORDER_-10")) {
                    DriveThru.show();
                } else if(button.getAction().startsWith("NEW_ORDER_") || button.getAction().equals("MAIN_MENU_QUICK_SALE")) {
                    newOrder(button);
                } else if(button.getAction().equals("MAIN_MENU_GIFT")) {
                    Gift.show();
                } else if(button.getAction().equals("MAIN_MENU_DEPOSITS")) {
                    Deposits.show();
                }
            }));
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void newOrder(Button button) {
        if(button.getAction().startsWith("NEW_ORDER_")) {
            // Same prefix rule as above: the order type is the number after NEW_ORDER_.
            FormManager.newOrder(Integer.parseInt(button.getAction().substring(10)));
        } else if(button.getAction().equals("MAIN_MENU_QUICK_SALE")) {
            FormManager.newOrderQS();
        }
    }

    public static void show() {
        // The constructor fetches the menu, so the request runs each time the modal is opened.
        new Modal(ResourceBundle.getInstance().getString("NEW_ORDER"), new NewOrder()).show();
    }

}
