/*
 * Builds the mobile home screen: the list of open orders fills the centre, with two equal-width
 * rows of buttons under it. Every button starts from one shared builder that puts its text below
 * its icon. The first row holds tips, an optional payment-terminal button, an optional
 * disable-terminal button and new order. The second row holds logout, health, an optional
 * customer-setup button and an optional quick-sale button. The disable-terminal flow confirms with
 * the user, switches to the login screen, asks the web service to disable the terminal and logs
 * out. If any step fails, it returns to the screen that was showing before.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.CustomerOrder;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Health;
import com.selnoto.one.ui.HomeAdapter;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.OrderList;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PaymentTerminal;
import com.selnoto.one.ui.Tips;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class OrdersScreen extends HomeAdapter {
    private final int m = Utilities.getMargin();

    /**
     * Shared starting point for the buttons; each one is built with new
     * SelnotoButton.Builder(base), so all of them get the text-below-icon position.
     */
    private final SelnotoButton.Builder base = new SelnotoButton.Builder().setTextPosition(BOTTOM);
    /**
     * Built as field initialisers, so they exist before the constructor body adds them to the
     * rows.
     */
    private final SelnotoButton status = new SelnotoButton.Builder(base)
            .setIcon("system-status")
            .setText(ResourceBundle.getInstance().getString("HEALTH").toUpperCase())
            .addActionListener(ev -> Health.show())
            .setMargin(0, 0, 0, 0)
            .build();
    private final SelnotoButton newOrder = new SelnotoButton.Builder(base)
            .setText(ResourceBundle.getInstance().getString("NEW").toUpperCase())
            .setIcon("add")
            .addActionListener(ev -> newOrderPopup())
            .setMargin(0, 0, 0, 0)
            .build();

    public OrdersScreen() {
        super(new BorderLayout());

        ArrayList<SelnotoButton> top = new ArrayList<>();
        ArrayList<SelnotoButton> bottom = new ArrayList<>();

        SelnotoButton tips = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString("MAIN_MENU_TIPS").toUpperCase())
                .setIcon("tips")
                .addActionListener(ev -> Tips.show())
                .setMargin(0, 0, 0, 0)
                .build();
        SelnotoButton logout = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString("MAIN_MENU_LOGOUT").toUpperCase())
                .setBgColor(0xd5305a)
                .setIcon("logout")
                .addActionListener(ev -> FormManager.logout())
                .setMargin(0, 0, 0, 0)
                .build();

        // The list width is the display width minus the m margin set on each side of this screen
        // further down.
        orderList = new OrderList("open", Display.getInstance().getDisplayWidth() - m * 2);
        // Routes the table's cell events to this screen.
        orderList.getTable().setCellListener(this);

        top.add(tips);

        // The payment-terminal button only appears when the store reports at least one payment
        // terminal for the call with true.
        if(Manager.getStore().getPaymentTerminalCount(true) > 0) {
            SelnotoButton emv = new SelnotoButton.Builder(base)
                    .setText(ResourceBundle.getInstance().getString("PAYMENT_TERMINAL").toUpperCase())
                    .setIcon("payment-terminal")
                    .addActionListener(ev -> new Modal(ResourceBundle.getInstance().getString("PAYMENT_TERMINAL"), new PaymentTerminal()).showSerially())
                    .setMargin(0, 0, 0, 0)
                    .build();
            top.add(emv);
        }
        // Only users holding the ENABLE_DISABLE_TERMINAL permission get the disable button.
        if(Manager.getUser().isGranted("ENABLE_DISABLE_TERMINAL")) {
            SelnotoButton disable = new SelnotoButton.Builder(base)
                    .setText(ResourceBundle.getInstance().getString("TERMINAL_DISABLE").toUpperCase())
                    .setIcon("disable")
                    .addActionListener(ev -> disableTerminal())
                    .setMargin(0, 0, 0, 0)
                    .build();
            top.add(disable);
        }
        top.add(newOrder);

        bottom.add(logout);
        bottom.add(status);

        // The customer-setup button needs both the store's customer-accounts module and the user's
        // CUSTOMER_SETUP permission.
        if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CUSTOMER_ACCOUNTS")) &&
                Manager.getUser().isGranted("CUSTOMER_SETUP")) {
            SelnotoButton customer = new SelnotoButton.Builder(base)
                    .setText(ResourceBundle.getInstance().getString("CUSTOMER").toUpperCase())
                    .setIcon("customer")
                    .addActionListener(ev -> CustomerSetup.show())
                    .setMargin(0, 0, 0, 0)
                    .build();
            bottom.add(customer);
        }

        // Quick sale is offered unless QS_DISABLED is set, and only when the store supports at
        // least one of the seven listed order types.
        if(!Configuration.getBooleanParam("QS_DISABLED") &&
                (Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_TAKE_OUT) || Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DINE_IN) ||
                        Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DELIVERY) || Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DRIVE_THRU) ||
                        Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_PICK_UP) || Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_RETAIL) ||
                        Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_CURBSIDE))) {
            SelnotoButton qs = new SelnotoButton.Builder(base)
                    .setText(ResourceBundle.getInstance().getString("MAIN_MENU_QUICK_SALE").toUpperCase())
                    .setIcon("quick-service")
                    .addActionListener(ev -> FormManager.newOrderQS())
                    .setMargin(0, 0, 0, 0)
                    .build();
            bottom.add(qs);
        }

        // One row with as many columns as buttons, so every button in a row gets the same width
        // whatever the optional buttons add.
        Container topBox = new Container(new GridLayout(1, top.size()));
        Container bottomBox= new Container(new GridLayout(1, bottom.size()));

        // Neighbours each give m / 2 on the shared side, so with three buttons the gaps between
        // them are m while the outer edges get none; with an odd m, integer division makes each
        // gap m - 1.
        for(int i = 0; i < top.size(); i++) {
            SelnotoButton button = top.get(i);
            Style s = button.getAllStyles();
            // This m / 2 below the first row plus the m / 2 above the second row leaves a gap of m
            // between the rows.
            s.setMarginBottom(m / 2);
            if(i > 0) {
                s.setMarginLeft(m / 2);
            }
            if(i < top.size() - 1) {
                s.setMarginRight(m / 2);
            }
            topBox.add(button);
        }

        for(int i = 0; i < bottom.size(); i++) {
            SelnotoButton button = bottom.get(i);
            Style s = button.getAllStyles();
            s.setMarginTop(m / 2);
            if(i > 0) {
                s.setMarginLeft(m / 2);
            }
            if(i < bottom.size() - 1) {
                s.setMarginRight(m / 2);
            }
            bottomBox.add(button);
        }

        getAllStyles().setMargin(m, m, m, m);

        orderList.setSafeArea(true);

        add(BorderLayout.CENTER, orderList);
        add(BorderLayout.SOUTH, BoxLayout.encloseY(topBox, bottomBox));
    }

    private void newOrder(Button button) {
        if(button.getAction().startsWith("NEW_ORDER_")) {
            FormManager.newOrder(Integer.parseInt(button.getAction().substring(10)));
        } else if(button.getAction().equals("MAIN_MENU_QUICK_SALE")) {
            FormManager.newOrderQS();
        }
    }

    private void newOrderPopup() {
        // Opens the new-order modal, which fetches the store's new-order choices when it is built.
        NewOrder.show();
    }

    /**
     * Runs only after a yes in the confirmation, then moves to the login screen before the
     * request. The disabled flag decides the ending: any exception, a null or non-Status reply, an
     * unsuccessful status or a failed logout leaves it false. In that case the finally block shows
     * the saved screen again.
     */
    private void disableTerminal() {
        if(Options.yesNo(ResourceBundle.getInstance().getString("TERMINAL_DISABLE"), ResourceBundle.getInstance().getString("TERMINAL_DISABLE_CONFIRM"))) {
            Container content = FormManager.getCurrent();
            FormManager.showLogin();
            boolean disabled = false;
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/terminal/enable/false"); // NO_NLS
                // A null response or any reply other than a Status counts as failure.
                if (response != null && response.getMappable() instanceof Status) {
                    Status status = (Status) response.getMappable();
                    if (status.isSuccess()) {
                        try {
                            // Inside its own try, so a logout error after a successful disable is
                            // logged and disabled stays false, which returns to the previous
                            // screen.
                            FormManager.logout(false);
                            disabled = true;
                        } catch (Exception nested) {
                            Log.e(nested);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                // The processing indicator is disposed on every path before the saved screen is
                // shown again.
                AsyncModal.disposeProcessing();
                if(!disabled) {
                    FormManager.show(content);
                }
            }
        }
    }

}
