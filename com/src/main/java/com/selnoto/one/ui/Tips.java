/*
 * A tip-adjustment search panel shown in a modal. Each button gathers one search criterion (user,
 * terminal, order, approval code or reference number), or none for "all", into a TipAdjustInfo.
 * getPaymentTips adds the unadjusted-only flag and posts it to /ui/payment/tips. A non-empty list
 * of order remote IDs closes the panel and opens the mobile or desktop payments screen with the
 * selected terminal name. An empty list shows a notification instead. While attached, the panel
 * also listens for web-service events, and a scanned bar code opens its order's payments directly.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.User;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.mobile.PaymentsScreen;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.TipAdjustInfo;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class Tips extends Container implements EventMessageListener {

    private final CheckBox unadjustedOnly = new CheckBox(ResourceBundle.getInstance().getString("UNADJUSTED_ONLY").toUpperCase());
    private final String allStr = ResourceBundle.getInstance().getString("ALL").toUpperCase();
    private final int margin = Utilities.getMargin();
    /**
     * Enabled terminals in natural order. This set feeds both the dropdown names and the terminal
     * picker, and entries its comparison treats as equal appear once.
     */
    private final TreeSet<Terminal> sortedTerminals = new TreeSet<>();
    /**
     * Holds "ALL" and then each enabled terminal name. The selection narrows reference-number
     * searches and is passed on to the payments screens.
     */
    private final Dropdown dropdown;
    private VButtonBar buttonBar;

    public Tips(String terminal) {
        this();
        if(terminal != null) {
            dropdown.setSelectedByString(terminal, false);
        }
    }

    public Tips() {
        super(BoxLayout.y());
        // Shared button style. MOBILE mode uses icon scalar 2 with the general font size. Other modes
        // use 3 with the system button font size.
        SelnotoButton.Builder base = new SelnotoButton.Builder()
                .setTextPosition(Component.BOTTOM)
                .setIconScalar(FormManager.getMode() == FormManager.MOBILE ? 2 : 3)
                .setFont(Utilities.font(FormManager.getMode() == FormManager.MOBILE ? Configuration.getFontSize() : Configuration.getSystemButtonFontSize()));

        // An empty TipAdjustInfo carries no criterion, so only the unadjusted-only flag filters
        // the results.
        SelnotoButton all = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString("ALL").toUpperCase())
                .addActionListener(ev->getPaymentTips(new TipAdjustInfo()))
                .build();
        SelnotoButton user = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString(FormManager.getMode() == FormManager.MOBILE ? "USER" : "BY_USER").toUpperCase())
                .setIcon("admin")
                .addActionListener(ev->user())
                .build();
        SelnotoButton terminal = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString(FormManager.getMode() == FormManager.MOBILE ? "TERMINAL" : "BY_TERMINAL").toUpperCase())
                .setIcon("system-status")
                .addActionListener(ev->terminal())
                .build();
        SelnotoButton order = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString(FormManager.getMode() == FormManager.MOBILE ? "ORDER" : "BY_ORDER").toUpperCase())
                .setIcon("order")
                .addActionListener(ev->order())
                .build();
        SelnotoButton approval = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString(FormManager.getMode() == FormManager.MOBILE ? "APPROVAL" : "BY_PAYMENT").toUpperCase())
                .setIcon("ok")
                .addActionListener(ev->approval())
                .build();
        SelnotoButton refNum = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString(FormManager.getMode() == FormManager.MOBILE ? "REF_NUM" : "BY_PAYMENT_REF_NUM").toUpperCase())
                .setIcon("number")
                .addActionListener(ev->refNum())
                .build();
        SelnotoButton barCode = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString(FormManager.getMode() == FormManager.MOBILE ? "BAR_CODE" : "BY_BAR_CODE").toUpperCase())
                .setIcon("bar-code")
                .addActionListener(ev->barCode())
                .build();

        // Puts the reference-number button above the terminal dropdown so both fill one cell of
        // the button bar.
        Container refBox = new Container(new BorderLayout());
        ArrayList<String> terminals = new ArrayList<>();

        Store store = Manager.getStore();
        Font font = Utilities.font(Configuration.getSystemButtonFontSize());
        String defaultStr = allStr;
        // The bar-code option needs the bar-code module and printed bar codes, either on customer
        // receipts or through the payment print setting. For example, module "true", do-not-print
        // "true" and payment-print unset gives false. parseBoolean treats a null or non-"true"
        // value as false.
        boolean showBarCode = Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && (!Boolean.parseBoolean(store.getParam("CUSTOMER_RECEIPT_DO_NOT_PRINT_BAR_CODE")) || Boolean.parseBoolean(store.getParam("PAYMENT_PRINT_BAR_CODE")));

        unadjustedOnly.setOppositeSide(false);

        terminals.add(allStr);
        // A terminal with a payment terminal preselects its own name. Otherwise "ALL" is
        // preselected.
        if(Manager.getTerminal().getPaymentTerminal() != null) {
            defaultStr = Manager.getTerminal().getName();
        }

        Enumeration e = Manager.getStore().getTerminals();
        while(e.hasMoreElements()) {
            Terminal t = (Terminal)e.nextElement();
            if(!t.isDisabled()) {
                sortedTerminals.add(t);
            }
        }
        for(Terminal t : sortedTerminals) {
            terminals.add(t.getName());
        }

        dropdown = new Dropdown(ResourceBundle.getInstance().getString("TERMINAL"), ResourceBundle.getInstance().getString("TERMINAL"), terminals, defaultStr);

        unadjustedOnly.getAllStyles().setFont(font);
        unadjustedOnly.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        unadjustedOnly.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);

        refBox.add(BorderLayout.CENTER, refNum);
        refBox.add(BorderLayout.SOUTH, dropdown);

        // Sizes are made equal before the bar is built. barCode is included even when it is left
        // out of the bar.
        setSameSize(all, user, terminal, order, approval, refBox, barCode);
        if(showBarCode) {
            buttonBar = new VButtonBar(all, user, terminal, order, approval, refBox, barCode);
            // The bar-code button is shown but disabled. Scans reach the panel through fireEvent
            // instead.
            barCode.setEnabled(false);
        } else {
            buttonBar = new VButtonBar(all, user, terminal, order, approval, refBox);
        }
        addAll(buttonBar, FlowLayout.encloseCenter(unadjustedOnly));
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Sets the reader mode each time the panel is attached. The listener added here is removed
        // in deinitialize, so scans are handled only while the panel is displayed.
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    public void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    private void getPaymentTips(TipAdjustInfo tipAdjustInfo) {
        tipAdjustInfo.setUnadjustedOnly(unadjustedOnly.isSelected());
        try {
            // Failures are logged and swallowed, and the panel stays open.
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/tips", new Mappable[]{tipAdjustInfo});
            Mappable mappable = response.getMappable();
            // A response that is not a list is ignored with no message to the user.
            if(mappable instanceof MappableList) {
                MappableList mappableList = (MappableList)mappable;
                List<String> orderRemoteIds = mappableList.getList();
                if(!orderRemoteIds.isEmpty()) {
                    // The panel is closed before the next screen is shown.
                    Utilities.close(this);
                    if(FormManager.getMode() == FormManager.MOBILE) {
                        FormManager.show(new PaymentsScreen(orderRemoteIds, dropdown.getSelectedString()));
                    } else {
                        FormManager.show(new OrderPayments(orderRemoteIds, dropdown.getSelectedString()));
                    }
                } else {
                    new Notification(ResourceBundle.getInstance().getString("TIPS"), ResourceBundle.getInstance().getString("NO_PAYMENTS_FOUND")).show();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private void user() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();

        // Copies into a new sorted set, so removing disabled users leaves the store's own
        // collection untouched.
        Collection<User> users = new TreeSet<>(Manager.getStore().getUsers());
        Iterator<User> iterator = users.iterator();
        while(iterator.hasNext()) {
            User user = iterator.next();
            if(user.isDisabled()) {
                iterator.remove();
            }
        }

        SerializableAdapter user = Dropdown.pickOne(ResourceBundle.getInstance().getString("BY_USER"), users);
        // A null pick means the chooser was dismissed, so no request is sent.
        if(user != null) {
            tipAdjustInfo.setUser(user.getId());
            getPaymentTips(tipAdjustInfo);
        }
    }

    private void terminal() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();

        SerializableAdapter terminal = Dropdown.pickOne(ResourceBundle.getInstance().getString("BY_TERMINAL"), sortedTerminals);
        if(terminal != null) {
            tipAdjustInfo.setTerminal(terminal.getId());
            getPaymentTips(tipAdjustInfo);
        }

    }

    private void order() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();

        String remoteId = OrderList.pickOrder(ResourceBundle.getInstance().getString("BY_ORDER"), "withPayments", false);
        // Null means no order was chosen.
        if(remoteId != null) {
            tipAdjustInfo.setOrderRemoteId(remoteId);
            getPaymentTips(tipAdjustInfo);
        }
    }

    private void approval() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();

        String approvalCode = Utilities.getText(ResourceBundle.getInstance().getString("ENTER_APPROVAL_CODE"), "", 1, 25, false, false);
        // A null result means the prompt was cancelled.
        if (approvalCode != null) {
            tipAdjustInfo.setApproval(approvalCode);
            getPaymentTips(tipAdjustInfo);
        }
    }

    private void refNum() {
        TipAdjustInfo tipAdjustInfo = new TipAdjustInfo();

        String refNum = Numpad.getNumberStr(ResourceBundle.getInstance().getString("ENTER_REF_NUM"), new Numpad());
        if(refNum != null) {
            String terminal = dropdown.getSelectedString();

            // The terminal filter is added only for a specific terminal. "ALL", an empty string or
            // null sends the reference number alone. The name is matched against enabled terminals
            // and the first match is used; if nothing matches, no terminal filter is set.
            if (terminal != null && !terminal.isEmpty() && !terminal.equals(allStr)) {
                Enumeration e = Manager.getStore().getTerminals();
                while (e.hasMoreElements()) {
                    Terminal t = (Terminal) e.nextElement();
                    if (!t.isDisabled() && terminal.equals(t.getName())) {
                        tipAdjustInfo.setTerminal(t.getId());
                        break;
                    }
                }
            }

            tipAdjustInfo.setReferenceNumber(refNum);
            getPaymentTips(tipAdjustInfo);
        }
    }

    private void barCode() {
        new Notification(ResourceBundle.getInstance().getString("ERROR"), "Unimplemented").show();
    }

    public static void show(String terminal) {
        // Preselects the given terminal. Unlike show(), it does not check the TIP_ADJUST
        // permission.
        Modal modal = new Modal(ResourceBundle.getInstance().getString("TIPS"), new Tips(terminal));
        modal.getDialogStyle().setPadding(Utilities.getMargin(),Utilities.getMargin(),Utilities.getMargin(),Utilities.getMargin());
        modal.show();
    }

    public static void show() {
        User user = FormManager.isGranted("TIP_ADJUST");
        // A null user means permission was not granted, and nothing is shown.
        if(user != null) {
            Modal modal = new Modal(ResourceBundle.getInstance().getString("TIPS"), new Tips());
            modal.getDialogStyle().setPadding(Utilities.getMargin(),Utilities.getMargin(),Utilities.getMargin(),Utilities.getMargin());
            modal.show();
        }
    }


    @Override
    public void fireEvent(EventMessage event) {
        // Only bar-code events are handled. The first five characters of the product ID are
        // dropped, and the rest is used as a single order remote ID. For example, "12345ABC"
        // becomes "ABC".
        if(event.getMappable() instanceof BarCodeFormatter) {
            BarCodeFormatter formatter = (BarCodeFormatter) event.getMappable();
            // IDs of five characters or fewer are ignored.
            if (formatter.getProductId().length() > 5) {
                final ArrayList<String> list = new ArrayList<>();
                list.add(formatter.getProductId().substring(5));
                // The event may arrive off the UI thread, so closing the panel and showing the
                // screen are queued on the UI thread.
                Display.getInstance().callSerially(()->{
                    Utilities.close(this);
                    if(FormManager.getMode() == FormManager.MOBILE) {
                        FormManager.show(new PaymentsScreen(list, dropdown.getSelectedString()));
                    } else {
                        FormManager.show(new OrderPayments(list, dropdown.getSelectedString()));
                    }
                });
            }
        }
    }
}
