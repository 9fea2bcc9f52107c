/*
 * Builds a payment-review screen that shows an order's details beside a table of its payments,
 * with summary totals and a button bar underneath. It runs in two modes. With no arguments it
 * shows the order FormManager already has checked out. With a list of order ids it checks out each
 * order in turn and lets the user page through them. Every load goes through setOrder, which
 * fetches the order's payment info from the web service and passes it to refreshPayments. That
 * method rebuilds the column header, one row per payment and the summary labels, and wires cell
 * taps, voids and prints to inherited adapter methods.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.Style;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.one.ui.PaymentsAdapter;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Tips;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.List;

/**
 * Uses state inherited from PaymentsAdapter, including modified, terminal, resource, the margin m
 * and the per-payment label maps that refreshPayments fills.
 */
public class OrderPayments extends PaymentsAdapter implements FormManager.OrderListener {
    
    /**
     * The Order view goes in the first slot and the payments panel built in init goes in the
     * second. The split position comes from configuration, and the gap between them is the shared
     * margin.
     */
    private final Container container   = new Container(new SplitLayout(Configuration.getPaymentDetailSplitPanePos(), Utilities.getMargin()));
    private Order order;
    private final Container header      = new Container();
    /**
     * Each payment adds two children here: a line holding its type label, then a grid row of
     * action buttons and amount cells.
     */
    private final SelnotoScrollable table = new SelnotoScrollable();

    private final ButtonBar buttonBar   = new ButtonBar();
    /**
     * These summary labels are rewritten by both refreshPayments and update. The gratuity label is
     * only placed on screen when gratuityEnabled is set.
     */
    private final Label totalAmountLabel= new Label();
    private final Label totalGratuityLabel= new Label();
    private final Label totalTipLabel   = new Label();
    private final Label totalDueLabel   = new Label();
    /**
     * Read once per instance. Boolean.parseBoolean gives true only for the text "true" in any
     * case, so a missing or null store parameter hides every gratuity column.
     */
    private final boolean gratuityEnabled = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"));
    /**
     * Created as a field so each constructor can attach its own action afterwards:
     * adjustPayments(true) for a single order, adjustAndPage when paging.
     */
    private SelnotoButton update          = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("UPDATE").toUpperCase()).setIcon("refresh").setBgColor(0x890c7).setFontColor(0xffffff).build();
    /**
     * Only the no-argument constructor creates newPayment and close. They stay null in paging
     * mode, which is why update and setOrder test them before use.
     */
    private SelnotoButton newPayment;
    private SelnotoButton close;
    /**
     * Only the list constructor creates the paging buttons. They are null in single-order mode,
     * where no paging method is reachable.
     */
    private SelnotoButton pageLeft;
    private SelnotoButton pageRight;
    /**
     * The order ids to page through and the position of the one shown. orders stays null in
     * single-order mode, and refreshPayments relies on that to decide whether tips need a user
     * permission.
     */
    private List<String> orders;
    private int index;
    
    /**
     * Single-order mode. Builds the layout, adds six buttons in two rows and loads whatever order
     * FormManager currently has checked out.
     */
    public OrderPayments() {
        super(new BorderLayout());
        init();
        
        SelnotoButton logout = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("MAIN_MENU_LOGOUT").toUpperCase()).setIcon("logout").setBgColor(0xd5305a).setFontColor(0xffffff).addActionListener(ev->logout()).build();
        newPayment  = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("NEW").toUpperCase()).setIcon("add").setBgColor(0x48c0b9).setFontColor(0xffffff).addActionListener(ev->newPayment()).build();
        SelnotoButton orderDetails = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("ORDER_DETAILS").toUpperCase()).setIcon("orders").setBgColor(0xb1b1b1).setFontColor(0xffffff).addActionListener(ev->orderDetails()).build();
        SelnotoButton send = SelnotoButton.Builder.send().addActionListener(ev->send()).build();
        close = SelnotoButton.Builder.cancel().setBgColor(0).setText(ResourceBundle.getInstance().getString("CLOSE").toUpperCase()).addActionListener(ev->close()).build();
        update.addActionListener(ev->adjustPayments(true));
        
        // New payment is allowed only when there is a checked-out order with a non-zero balance
        // due, so a negative balance also enables it.
        newPayment.setEnabled(FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getBalanceDue() != 0);
        close.setEnabled(FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().isAllowClose());
        buttonBar.setButtons(logout, close, orderDetails, send, update, newPayment);
        buttonBar.setRows(2);
        // The result of setOrder is ignored here. If loading fails, the screen stays empty and no
        // notification is shown, unlike checkOut.
        setOrder();
    }

    
    /**
     * Paging mode starting at the first order. terminal is assigned after the delegated
     * constructor has already run checkOut; cancelled later passes terminal to Tips.show.
     */
    public OrderPayments(List<String> orders, String terminal) {
        this(orders, 0);
        this.terminal = terminal;
    }

    /**
     * Paging mode. The update button is repurposed to save and move to the next order, and the bar
     * holds only cancel, the two arrows and update.
     */
    public OrderPayments(List<String> orders, int index) {
        super(new BorderLayout());
        this.orders = orders;
        this.index  = index;
        init();
        
        update.setIcon("arrow-right");
        update.addActionListener(ev->adjustAndPage());
        pageLeft = SelnotoButton.Builder.scrollButton(true).setIcon("arrow-left").addActionListener(ev->pageLeft()).build();
        pageRight = SelnotoButton.Builder.scrollButton(true).setIcon("arrow-right").addActionListener(ev->pageRight()).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev->cancel(true)).build();
        
        buttonBar.setButtons(cancel, pageLeft, update, pageRight);
        // The left arrow starts disabled at index 0. pageLeft relies on this because it does not
        // check the lower bound itself.
        if (index == 0) {
            pageLeft.setEnabled(false);
        }
        
        // Loads orders.get(index) straight away. An index outside the list makes orders.get throw
        // inside checkOut, where the exception is logged.
        checkOut();
    }

    /**
     * Moves to the next order only when adjustPayments(false) reports success, so a failed
     * adjustment keeps the user on the current order.
     */
    private void adjustAndPage() {
        if (adjustPayments(false)) {
            pageRight();
        }
    }
    
    /**
     * Unsaved edits are discarded only after a yes/no confirmation. Stepping back to index 0
     * disables the left arrow again before the previous order is checked out.
     */
    private void pageLeft() {
        if (!modified || Options.yesNo(ResourceBundle.getInstance().getString("PAYMENT"), ResourceBundle.getInstance().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
            index--;
            if (index == 0) {
                pageLeft.setEnabled(false);
            }
            checkOut();
        }
    }
    
    /**
     * Stepping past the last order ends the session instead of loading. For example, with 3 orders
     * at index 2, index becomes 3, which equals size, so cancel(false) runs. If cancel returns
     * false, index goes back to 2 and the current order stays shown.
     */
    private void pageRight() {
        if (!modified || Options.yesNo(ResourceBundle.getInstance().getString("PAYMENT"), ResourceBundle.getInstance().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
            index++;
            if (index == orders.size()) {
                if (!cancel(false)) {
                    index--;
                }
            } else {
                // Index 1 is the only step that can come from 0, so it is the one place the left
                // arrow must be re-enabled.
                if (index == 1) {
                    pageLeft.setEnabled(true);
                }
                checkOut();
            } 
        }
    }
    
    /**
     * Checks out the order at the current index and loads it, with a processing overlay shown for
     * the whole call. Any failure, whether the checkout is refused or no payment info arrives,
     * ends the session through cancel(false).
     */
    private void checkOut() {
        AsyncModal.showProcessing();
        try {
            // Cleared before loading so the new order starts with no pending edits, even if
            // loading fails.
            modified = false;
            if (FormManager.checkOutNoReOpen(orders.get(index))) {
                if (!setOrder()) {
                    // The failure handling is queued with callSerially so it runs after this
                    // method returns and the finally block has disposed the processing overlay.
                    Display.getInstance().callSerially(()->{
                        new Notification(resource.getString("TIP_ADJUST_ERROR"), resource.getString("NO_PAYMENTS_FOUND")).show();
                        cancel(false);
                    });
                }
            } else {
                Display.getInstance().callSerially(()->{
                    cancel(false);
                });
            }
        } catch (final Exception e) {
            Log.e(e);
        } finally {
            // Runs on success, failure and exception alike, so the overlay is always removed.
            AsyncModal.disposeProcessing();
        }
                    
    }
    
    /**
     * Builds the fixed part of the screen once per instance. A header and scrollable table go
     * above a summary row flanked by scroll buttons, placed beside the Order view, with the button
     * bar along the bottom.
     */
    private void init() {
        // This local panel shadows the container field. It is the second half of the split pane,
        // added to the field at the end of this method.
        Container container = new Container(new BorderLayout());
        Container bottomContainer = new Container(new BorderLayout());
        Divider divider = new Divider();
        Container summary = new Container();
        
        Style background = container.getAllStyles();
        Style tableStyle = table.getAllStyles();
        
        Style summaryStyle = summary.getAllStyles();
        Font totalsFont = Utilities.font(Configuration.getTotalsFontSize());
        Style totalAmountStyle   = totalAmountLabel.getAllStyles();
        Style totalGratuityStyle = totalGratuityLabel.getAllStyles();
        Style totalTipStyle      = totalTipLabel.getAllStyles();
        Style totalDueStyle      = totalDueLabel.getAllStyles();
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(m, 0, 0, m).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(m, 0, m, 0).build();
        // Gives the Order view the same share of width that the split pane gives it. For example,
        // with a 1280-pixel display, m = 8 and a position of 40, the result is (1280 - 24) * 40 /
        // 100 = 502.4, rounded to 502.
        int orderWidth = Math.round((Display.getInstance().getDisplayWidth() - m * 3) * Configuration.getPaymentDetailSplitPanePos()/100f);
        
        getAllStyles().setMargin(8, 8, 8, 8);
        
        order = new Order(orderWidth);
        order.showSwitchPricingButton(true);
        
        background.setBgColor(0xf7f8fa);
        background.setBgTransparency(255);
        background.setPadding(20, 20, 20, 20);
        tableStyle.setBgColor(0xffffff);
        tableStyle.setBgTransparency(255);
        order.getTable().setSelectable(false);
        summaryStyle.setMarginTop(20);
        buttonBar.getAllStyles().setMarginTop(8);
        divider.getAllStyles().setMargin(8, 0, 8, 8);
        divider.setHeight(header.getPreferredH()/12);
        
        totalAmountStyle.setFgColor(Utilities.FONT_COLOR);
        totalGratuityStyle.setFgColor(Utilities.FONT_COLOR);
        totalTipStyle.setFgColor(Utilities.FONT_COLOR);
        totalDueStyle.setFgColor(0xd5305a);
        totalAmountStyle.setAlignment(Component.CENTER);
        totalGratuityStyle.setAlignment(Component.CENTER);
        totalTipStyle.setAlignment(Component.CENTER);
        totalDueStyle.setAlignment(Component.CENTER);
        totalAmountStyle.setFont(totalsFont);
        totalGratuityStyle.setFont(totalsFont);
        totalTipStyle.setFont(totalsFont);
        totalDueStyle.setFont(totalsFont);
        
        // The summary has one cell per total shown: four with gratuity, three without. The same
        // flag decides the gratuity columns in refreshPayments.
        if (gratuityEnabled) {
            summary.setLayout(new GridLayout(1,4));
            summary.addAll(totalAmountLabel, totalGratuityLabel, totalTipLabel, totalDueLabel);
        } else {
            summary.setLayout(new GridLayout(1,3));
            summary.addAll(totalAmountLabel, totalTipLabel, totalDueLabel);
        }
        
        // The table is handed the scroll buttons so it can drive them. The same buttons are then
        // placed on either side of the summary row.
        table.setScrollUp(scrollUp);
        table.setScrollDown(scrollDown);

        bottomContainer.add(BorderLayout.WEST, scrollUp);
        bottomContainer.add(BorderLayout.CENTER, summary);
        bottomContainer.add(BorderLayout.EAST, scrollDown);
        
        container.add(BorderLayout.NORTH, BoxLayout.encloseY(header, divider));
        container.add(BorderLayout.CENTER, table);
        container.add(BorderLayout.SOUTH, bottomContainer);
        
        this.container.addAll(order, container);
        
        add(BorderLayout.CENTER, this.container);
        add(BorderLayout.SOUTH, buttonBar);
    }
    
    /**
     * Loads the checked-out order into the Order view, then fetches its payment info and rebuilds
     * the table. Returns true only when a payment info object was received and passed to
     * refreshPayments. It also refreshes the close button's colour and state.
     */
    private boolean setOrder() {
        boolean set = false;
        // Order-change notifications are suppressed while the view and payments load. They are
        // switched back on in the finally block, even when loading throws.
        FormManager.setHandleOrderChange(false);
        try {
            order.setOrder(FormManager.getCheckedOutOrder());
            order.refreshForm();
            // The payment info is fetched by the checked-out order's remote id. If there is no
            // checked-out order, the call throws before the request; the exception is logged and
            // set stays false.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentInfo");
            if (response != null && response.getMappable() instanceof OrderPaymentInfo) {
                refreshPayments((OrderPaymentInfo)response.getMappable());
                set = true;
            } else {
                // A null response or another mappable type is turned into an exception, so every
                // failure shares the same log-and-return-false path.
                throw new Exception("Mappable not instance of OrderPaymentInfo"); 
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            FormManager.setHandleOrderChange(true);
        }

        // A close message forces the close button on and paints it red. Otherwise it takes the
        // default colour and follows isAllowClose. In paging mode close is null, so this block is
        // skipped.
        if (close != null && FormManager.getCheckedOutOrder() != null) {
            if (FormManager.getCheckedOutOrder().getCloseMessage() != null) {
                close.setBgColor(0xd5305a);
                close.setEnabled(true);
            } else {
                close.setBgColor(0);
                close.setEnabled(FormManager.getCheckedOutOrder().isAllowClose());
            }
        }
        
        revalidate();
        return set;
    }
    
    /**
     * Rebuilds the header and one row per payment from the fetched info, registers each row's
     * labels and payment under its remote id, and sums the non-voided payments into the summary
     * labels.
     */
    private synchronized void refreshPayments(OrderPaymentInfo orderPaymentInfo) {
        // Only repainted when the component is already attached to a form. During construction
        // getComponentForm can still be null.
        if (getComponentForm() != null) {
            getComponentForm().repaint();
        }
        
        table.removeAll();
        header.removeAll();
        // With a null or empty payment list, the table and header are left blank and the totals,
        // the payments field and info keep their earlier values. setOrder still reports success in
        // this case.
        if (orderPaymentInfo.getPayments() != null && !orderPaymentInfo.getPayments().isEmpty()) {
            payments = orderPaymentInfo.getPayments();
            info.clear();

            boolean hasSurcharge = hasSurcharge(payments);
            hasIncrementalAuth(payments);
            // The action, amount, tip and total columns are always present, with one more each for
            // surcharge and gratuity. For example, a surcharge without gratuity gives 5 columns.
            int columns = hasSurcharge && gratuityEnabled ? 6 : (!hasSurcharge && !gratuityEnabled) ? 4 : 5;
            final Font font = Utilities.font(Configuration.getPaymentDetailFontSize());
            final Label actionHeader = new Label(resource.getString("ACTION"));
            final Label amountHeader = new Label(resource.getString("AMOUNT"));
            final Label surchargeHeader = new Label(resource.getString("SURCHARGE"));
            final Label gratuityHeader = new Label(resource.getString("GRATUITY"));
            final Label tipHeader    = new Label(resource.getString("TIP"));
            final Label totalHeader  = new Label(resource.getString("TOTAL"));
            long totalAmount    = 0;
            long totalGratuity  = 0;
            long totalTip       = 0;
            // The amount due comes from the order's balance rather than from the payment sums, and
            // is 0 when no order is checked out.
            long totalDue       = FormManager.getCheckedOutOrder() == null ? 0 : FormManager.getCheckedOutOrder().getBalanceDue();

            // Header cells are added in the same order as each row's cells below. The two must
            // stay in step or the labels will sit over the wrong columns.
            header.setLayout(new GridLayout(columns));
            header.addAll(actionHeader, amountHeader);
            if (hasSurcharge) {
                header.add(surchargeHeader);
            }
            if (gratuityEnabled) {
                header.add(gratuityHeader);
            }
            header.addAll(tipHeader, totalHeader);
            
            actionHeader.getAllStyles().setFont(font);
            amountHeader.getAllStyles().setFont(font);
            gratuityHeader.getAllStyles().setFont(font);
            tipHeader.getAllStyles().setFont(font);
            totalHeader.getAllStyles().setFont(font);
            surchargeHeader.getAllStyles().setFont(font);
            
            actionHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            amountHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            gratuityHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            tipHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            totalHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            surchargeHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            // info is cleared above, but the label maps are not. Their entries are overwritten per
            // remote id as each row is built.
            for (final PaymentInfo payment : payments) {
                final Container row  = new Container(new GridLayout(columns));
                final Container actions = new Container(BoxLayout.xRight());
                // The row total is subtotal + surcharge + gratuity + tip. It is shown even for
                // voided payments, although those are left out of the summary sums.
                String total = Formatter.formatCurrency(payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getTip());
                final Label type = new Label(payment.getLabel());
                // In paging mode (orders non-null), the ORDER_TIP_ADJUST permission is not
                // checked. Otherwise the user must be granted it as well as the payment allowing
                // tips.
                final boolean isTipEnabled = payment.isTipEnabled() && (orders != null ||Manager.getUser().isGranted("ORDER_TIP_ADJUST"));
                final Container amountBox = new Container(new BorderLayout());
                final Container surchargeBox = new Container(new BorderLayout());
                final Container gratuityBox = new Container(new BorderLayout());
                final Container tipBox = new Container(new BorderLayout());
                final Container totalBox = new Container(new BorderLayout());
                final Label amountLabel = new Label(Formatter.formatCurrency(payment.getSubTotal()));
                final Label surchargeLabel = new Label(Formatter.formatCurrency(payment.getSurcharge()));
                final Label gratuityLabel = new Label(Formatter.formatCurrency(payment.getGratuity()));
                final Label tipLabel = new Label(Formatter.formatCurrency(payment.getTip()));
                final Label totalLabel = new Label(total);
                final SelnotoButton print = new SelnotoButton.Builder().setBgColor(0x425065).setIcon("print").addActionListener(ev->printPayment(payment)).build();
                final SelnotoButton voidBtn = new SelnotoButton.Builder().setBgColor(0x425065).setText(ResourceBundle.getInstance().getString("VOID")).addActionListener(ev->voidPayment(payment)).build();
                // The increment button is added before print and void, so it appears first in the
                // right-aligned action box.
                if (payment.isShowIncrementalAuth()) {
                    final SelnotoButton increment = new SelnotoButton.Builder().setBgColor(0x425065).setIcon("add").addActionListener(ev->incrementPayment(payment)).build();
                    actions.add(increment);
                }
                actions.addAll(print, voidBtn);
                // Unfinalized payments get their type label in the highlight colour also used for
                // the due amount.
                if (payment.isUnfinalized()) { 
                    type.getAllStyles().setFgColor(0xd5305a);
                }
                // These maps let inherited code find the labels and payment for a remote id when
                // amounts change.
                amounts.put(payment.getRemoteId(), amountLabel);
                surcharges.put(payment.getRemoteId(), surchargeLabel);
                gratuities.put(payment.getRemoteId(), gratuityLabel);
                tips.put(payment.getRemoteId(), tipLabel);
                totals.put(payment.getRemoteId(), totalLabel);
                info.put(payment.getRemoteId(), payment);
                
                voidBtn.setEnabled(!payment.isVoided());
                print.setEnabled(payment.isPrintEnabled());
                amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                tipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                totalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                type.getAllStyles().setFont(font);
                amountLabel.getAllStyles().setFont(font);
                surchargeLabel.getAllStyles().setFont(font);
                gratuityLabel.getAllStyles().setFont(font);
                tipLabel.getAllStyles().setFont(font);
                totalLabel.getAllStyles().setFont(font);
                type.getAllStyles().setBgColor(0xffffff);
                
                surchargeBox.getAllStyles().setBgColor(disabledColor);
                amountBox.getAllStyles().setBgTransparency(255);
                surchargeBox.getAllStyles().setBgTransparency(255);
                gratuityBox.getAllStyles().setBgTransparency(255);
                tipBox.getAllStyles().setBgTransparency(255);
                totalBox.getAllStyles().setBgTransparency(255);
                amountBox.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                surchargeBox.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                gratuityBox.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                tipBox.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                totalBox.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                amountBox.getAllStyles().setPadding(m, m, m, m);
                surchargeBox.getAllStyles().setPadding(m, m, m, m);
                gratuityBox.getAllStyles().setPadding(m, m, m, m);
                tipBox.getAllStyles().setPadding(m, m, m, m);
                totalBox.getAllStyles().setPadding(m, m, m, m);
                type.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                amountBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                surchargeBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                gratuityBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                tipBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                totalBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                type.getAllStyles().setMargin(0, 0, 0, m/2);
                amountBox.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
                surchargeBox.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
                gratuityBox.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
                tipBox.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
                totalBox.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
                amountBox.getAllStyles().setBorder(Border.createLineBorder(1, 0x890c7));
                surchargeBox.getAllStyles().setBorder(Border.createLineBorder(1, 0x890c7));
                gratuityBox.getAllStyles().setBorder(Border.createLineBorder(1, 0x890c7));
                tipBox.getAllStyles().setBorder(Border.createLineBorder(1, 0x890c7));
                totalBox.getAllStyles().setBorder(Border.createLineBorder(1, 0x890c7));
                amountLabel.setEndsWith3Points(true);
                surchargeLabel.setEndsWith3Points(true);
                gratuityLabel.setEndsWith3Points(true);
                tipLabel.setEndsWith3Points(true);
                totalLabel.setEndsWith3Points(true);
                
                // Each editable cell is focusable, takes pointer releases and has a white fill.
                // Read-only cells get disabledColor. A voided payment is never editable, whatever
                // its flags say.
                if (payment.isSubTotalEnabled() && !payment.isVoided()) {
                    amountBox.setFocusable(true);
                    amountBox.setGrabsPointerEvents(true);
                    amountBox.addPointerReleasedListener(ev->amount(amountLabel, gratuityLabel, payment));
                    amountBox.getAllStyles().setBgColor(0xffffff);           
                } else {
                    amountBox.getAllStyles().setBgColor(disabledColor);
                }
                
                if (payment.isGratuityEnabled() && !payment.isVoided()) {
                    gratuityBox.setFocusable(true);
                    gratuityBox.setGrabsPointerEvents(true);
                    gratuityBox.addPointerReleasedListener(ev->gratuity(amountLabel, gratuityLabel, payment));
                    gratuityBox.getAllStyles().setBgColor(0xffffff);           
                } else {
                    gratuityBox.getAllStyles().setBgColor(disabledColor);
                }
                
                // Uses the combined permission flag computed above rather than the payment's flag
                // alone.
                if (isTipEnabled && !payment.isVoided()) {
                    tipBox.setFocusable(true);
                    tipBox.setGrabsPointerEvents(true);
                    tipBox.addPointerReleasedListener(ev->tip(amountLabel, gratuityLabel, tipLabel, payment));
                    tipBox.getAllStyles().setBgColor(0xffffff);           
                } else {
                    tipBox.getAllStyles().setBgColor(disabledColor);
                }
                
                // Surcharge and total cells are always read-only.
                totalBox.getAllStyles().setBgColor(disabledColor);

                // The type label goes into the table on its own line, directly above the grid row
                // it describes.
                table.add(FlowLayout.encloseIn(type));
                amountBox.add(BorderLayout.CENTER, amountLabel);
                surchargeBox.add(BorderLayout.CENTER, surchargeLabel);
                gratuityBox.add(BorderLayout.CENTER, gratuityLabel);
                tipBox.add(BorderLayout.CENTER, tipLabel);
                totalBox.add(BorderLayout.CENTER, totalLabel);
                row.addAll(actions, amountBox);
                if (hasSurcharge) {
                    row.add(surchargeBox);
                }
                if (gratuityEnabled) {
                    row.add(gratuityBox);
                }
                row.addAll(tipBox,  totalBox);
                
                // Voided payments are skipped. For example, a payment with subtotal 1000,
                // surcharge 30, gratuity 0 and tip 150 adds 1180 to totalAmount, 0 to
                // totalGratuity and 150 to totalTip.
                if (!payment.isVoided()) {
                    totalAmount += (payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getTip());
                    totalGratuity += payment.getGratuity();
                    totalTip    += payment.getTip();
                }
                table.add(row);
            }
            
            totalAmountLabel.setText(resource.getString("TOTAL")+" "+resource.getString("AMOUNT")+": "+Formatter.formatCurrency(totalAmount));
            totalGratuityLabel.setText(resource.getString("TOTAL")+" "+resource.getString("GRATUITY")+": "+Formatter.formatCurrency(totalGratuity));
            totalTipLabel.setText(resource.getString("TOTAL")+" "+resource.getString("TIP")+": "+Formatter.formatCurrency(totalTip));
            totalDueLabel.setText(resource.getString("AMOUNT_DUE")+": "+Formatter.formatCurrency(totalDue));
            
            // A rebuilt table reflects saved data, so the update button follows the modified flag.
            update.setEnabled(modified);
            revalidate();
        }
    }

    /**
     * Leaves the payment screen for a new Home form and shows tips for the stored terminal.
     */
    @Override
    protected void cancelled() {
        Home home = new Home();
        FormManager.show(home);
        Tips.show(terminal);
    }

    /**
     * Rewrites the summary labels from totals computed elsewhere and applies the new-payment and
     * close flags.
     */
    @Override
    protected void update(long totalAmount, long totalGratuity, long totalTip, long totalDue, boolean updateEnabled, boolean newEnabled, boolean closeEnabled) {
        totalAmountLabel.setText(resource.getString("TOTAL")+" "+resource.getString("AMOUNT")+": "+Formatter.formatCurrency(totalAmount));
        totalGratuityLabel.setText(resource.getString("TOTAL")+" "+resource.getString("GRATUITY")+": "+Formatter.formatCurrency(totalGratuity));
        totalTipLabel.setText(resource.getString("TOTAL")+" "+resource.getString("TIP")+": "+Formatter.formatCurrency(totalTip));
        totalDueLabel.setText(resource.getString("AMOUNT_DUE")+": "+Formatter.formatCurrency(totalDue));
        // The update button follows the inherited modified flag.
        update.setEnabled(modified);
        // newPayment and close exist only in single-order mode, hence the null checks.
        if (newPayment != null) {
            newPayment.setEnabled(newEnabled);
        }
        if (close != null) {
            close.setEnabled(closeEnabled);
        }
        revalidate();
    }
    
    /**
     * Reloads only when the changed order is both FormManager's checked-out order and the one
     * currently shown in the Order view, matched by remote id. Events for other orders are
     * ignored.
     */
    @Override
    public void orderChanged(com.selnoto.touchscreen.ui.Order order) {
        if (FormManager.getCheckedOutOrder() != null && 
            order != null && 
            order.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId()) && 
            order.getRemoteId().equals(this.order.getOrder().getRemoteId())) {
            setOrder();
        }
    }

    /**
     * A shared fill for read-only cells, derived from white with the factor 0.8. It is static, so
     * it is computed once for all instances.
     */
    private static final int disabledColor = Utilities.manipulateColor(0xffffff, 0.8f);
    
}
