/*
 * Shows and edits the payments of orders: a table with one row per payment (amount, optional
 * surcharge and gratuity, tip and total) sits above a summary of totals and a set of action
 * buttons. It runs in one of two modes. The no-argument constructor works on the order already
 * checked out in FormManager and offers logout, order details, send, close, update and new-payment
 * buttons. The list constructors step left and right through a list of order IDs, checking each
 * one out in turn. In both modes setOrder fetches the payment info for the checked-out order and
 * refreshPayments rebuilds the table and fills the label and payment maps that the inherited
 * editing methods use, while the inherited modified flag drives the update button and the discard
 * prompt shown when paging.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.Style;
import com.selnoto.Payment;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.one.ui.PaymentsAdapter;
import com.selnoto.one.ui.Tips;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Members not declared here, such as the spacing unit m, payments, info, the per-column label
 * maps, modified, terminal and resource, come from the supertypes.
 */
public class PaymentsScreen extends PaymentsAdapter implements FormManager.OrderListener {
    
    /**
     * Background for cells that cannot be tapped: surcharge and total always, and amount, gratuity
     * or tip cells that are disabled. It is derived from white by Utilities.manipulateColor with a
     * factor of 0.8.
     */
    private static final int disabledColor = Utilities.manipulateColor(0xffffff, 0.8f);
    
    /**
     * Rebuilt with a fresh GridLayout on every refresh, because the column count depends on the
     * payments loaded.
     */
    private final Container header = new Container();
    private final SelnotoScrollable table = new SelnotoScrollable();
    /**
     * Three-column grids for the single-order buttons; the list constructor switches them to one
     * row of two columns.
     */
    private final Container topBox = new Container(new GridLayout(3));
    private final Container bottomBox = new Container(new GridLayout(3));
    
    /**
     * Summary value labels, written both by refreshPayments and by the update override.
     */
    private final Label amount = new Label();
    private final Label gratuity = new Label();
    private final Label tip = new Label();
    private final Label due = new Label();
    
    /**
     * Boolean.parseBoolean gives false for a missing parameter or any text other than "true" in
     * any case; when false, the gratuity column and the gratuity summary line are left out.
     */
    private final boolean gratuityEnabled = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"));
    
    /**
     * close and newPayment are built only by the no-argument constructor, and pageLeft and
     * pageRight only by the list constructor, so code shared by both modes null-checks them;
     * refreshPayments also treats close == null as meaning paging mode.
     */
    private SelnotoButton update;
    private SelnotoButton newPayment;
    private SelnotoButton close;
    private SelnotoButton pageLeft;
    private SelnotoButton pageRight;
    
    /**
     * Remote IDs of the orders to show, with index as the current position; in single-order mode
     * this is a one-element list and index stays 0.
     */
    private List<String> orders;
    private int index;
    
    /**
     * Requires an order to be checked out already, since FormManager.getCheckedOutOrder is read
     * several times without a null check.
     */
    public PaymentsScreen() {
        super(new BorderLayout());
        SelnotoButton logout = new SelnotoButton.Builder().
                setText(ResourceBundle.getInstance().getString("MAIN_MENU_LOGOUT").toUpperCase()).
                setIcon("logout").
                setBgColor(0xd5305a).
                setFontColor(0xffffff).
                addActionListener(ev -> logout()).
                setTextPosition(BOTTOM).
                setIconScalar(2.0f).
                setMargin(0, 0, 0, m / 2).
                build();
        SelnotoButton orderDetails = new SelnotoButton.Builder().
                setText(ResourceBundle.getInstance().getString("ORDER").toUpperCase()).
                setIcon("orders").
                setBgColor(0xb1b1b1).
                setFontColor(0xffffff).
                addActionListener(ev -> orderDetails()).
                setTextPosition(BOTTOM).
                setIconScalar(2.0f).
                setMargin(0, 0, m / 2, m / 2).
                build();
        SelnotoButton send = SelnotoButton.Builder.send().
                addActionListener(ev -> send()).
                setMargin(0, 0, m / 2, 0).
                setTextPosition(BOTTOM).
                setIconScalar(2.0f).
                build();
        close = SelnotoButton.Builder.cancel().
                setBgColor(0).
                setText(ResourceBundle.getInstance().getString("CLOSE").toUpperCase()).
                addActionListener(ev -> close()).
                setMargin(0, 0, 0, m / 2).
                setTextPosition(BOTTOM).
                setIconScalar(2.0f).
                build();
        newPayment = new SelnotoButton.Builder().
                setText(ResourceBundle.getInstance().getString("NEW").toUpperCase()).
                setIcon("add").
                setBgColor(0x48c0b9).
                setFontColor(0xffffff).
                addActionListener(ev -> newPayment()).
                setTextPosition(BOTTOM).
                setIconScalar(2.0f).
                setMargin(0, 0, m / 2, 0).
                build();
        update = new SelnotoButton.Builder().
                setText(ResourceBundle.getInstance().getString("UPDATE").toUpperCase()).
                setIcon("refresh").
                setBgColor(0x0890c7).
                setFontColor(0xffffff).
                setTextPosition(BOTTOM).
                setMargin(0, 0, 0, m / 2).
                setIconScalar(2.0f).
                build();
        init();
        // Saves edits through adjustPayments(true) and stays on this order, unlike the paging
        // mode's update button.
        update.addActionListener(ev -> adjustPayments(true));
        update.getAllStyles().setMargin(0, 0, m / 2, m / 2);
        // 0x64 is 100 out of 255, so the disabled new-payment button draws at about 39% opacity.
        newPayment.getDisabledStyle().setOpacity(0x64);
        // New payments are only offered while something is owed; a balance due of 0 disables the
        // button.
        newPayment.setEnabled(FormManager.getCheckedOutOrder().getBalanceDue() != 0);
        close.setEnabled(FormManager.getCheckedOutOrder().isAllowClose());
        topBox.addAll(logout, orderDetails, send);
        bottomBox.addAll(close, update, newPayment);
        topBox.getAllStyles().setMarginTop(m);
        // Wraps the checked-out order's ID in a one-element list so that orderChanged, which
        // compares against orders.get(index), matches it; setOrder then loads its payments.
        orders = new ArrayList<>();
        orders.add(FormManager.getCheckedOutOrder().getRemoteId());
        setOrder();
    }
    
    public PaymentsScreen(List<String> orders, String terminal) {
        this(orders, 0);
        // Set after the delegated constructor has already run checkOut; cancelled reads it when it
        // shows tips.
        this.terminal = terminal;
    }
    
    /**
     * index must be a valid position in orders, because checkOut calls orders.get(index) before
     * this constructor returns.
     */
    public PaymentsScreen(List<String> orders, int index) {
        super(new BorderLayout());
        this.orders = orders;
        this.index = index;
        init();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> cancel(true)).setMargin(0, 0, 0, m / 2).build();
        update = new SelnotoButton.Builder().
                setText(ResourceBundle.getInstance().getString("UPDATE").toUpperCase()).
                setIcon("arrow-right").
                setBgColor(0x0890c7).
                setFontColor(0xffffff).
                setMargin(0, 0, m / 2, 0).
                addActionListener(ev -> adjustAndPage()).
                build();
        pageLeft = SelnotoButton.Builder.scrollButton(true).
                setIcon("arrow-left").
                addActionListener(ev -> pageLeft()).
                setMargin(0, 0, 0, m / 2).
                build();
        pageRight = SelnotoButton.Builder.scrollButton(true).
                setIcon("arrow-right").
                addActionListener(ev -> pageRight()).
                setMargin(0, 0, m / 2, 0).
                build();
        // Checks out orders[index] and fills the table before the buttons are placed in their
        // boxes.
        checkOut();
        topBox.getAllStyles().setMarginTop(m);
        bottomBox.getAllStyles().setMarginTop(m);
        topBox.addAll(pageLeft, pageRight);
        bottomBox.addAll(cancel, update);
        // Replaces the three-column grids set up in the field initializers, because each box here
        // holds two buttons.
        topBox.setLayout(new GridLayout(1, 2));
        bottomBox.setLayout(new GridLayout(1, 2));
        // Index 0 has no earlier order, so left paging starts disabled; pageLeft and pageRight
        // toggle it afterwards.
        if (index == 0) {
            pageLeft.setEnabled(false);
        }
    }
    
    /**
     * Builds the fixed frame shared by both modes: header and divider on top, the scrolling table
     * in the middle, the summary below it, and the two button boxes at the bottom. refreshPayments
     * fills the header, table and summary values later.
     */
    private void init() {
        Container container = new Container(new BorderLayout());
        Container box = new Container(new BorderLayout());
        Divider divider = new Divider();
        Style background = box.getAllStyles();
        Style tableStyle = table.getAllStyles();
        setSafeArea(true);
        container.getAllStyles().setMargin(m, m, m, m);
        background.setBgColor(0xf7f8fa);
        background.setBgTransparency(0xff);
        background.setPadding(m * 2, m * 2, m * 2, m * 2);
        tableStyle.setBgColor(0xffffff);
        tableStyle.setBgTransparency(0xff);
        bottomBox.getAllStyles().setMarginTop(m);
        divider.getAllStyles().setMargin(m, 0, m, m);
        // The header has no children yet at this point, so the divider takes one twelfth of the
        // empty header's preferred height.
        divider.setHeight(header.getPreferredH() / 12);
        box.add(BorderLayout.NORTH, BoxLayout.encloseY(header, divider));
        box.add(BorderLayout.CENTER, table);
        box.add(BorderLayout.SOUTH, getSummary());
        container.add(BorderLayout.CENTER, box);
        container.add(BorderLayout.SOUTH, BoxLayout.encloseY(topBox, bottomBox));
        add(BorderLayout.CENTER, container);
    }
    
    /**
     * Lays out the totals in two columns. With gratuity enabled the left column holds amount and
     * gratuity and the right holds tip and amount due; otherwise the left holds amount and tip and
     * the right holds only amount due.
     */
    private Container getSummary() {
        Divider divider = new Divider(true);
        Container summary = new Container(new LayeredLayout());
        Container leftContainer = new Container(BoxLayout.y());
        Container rightContainer = new Container(BoxLayout.y());
        Container amountBox = new Container(new BorderLayout());
        Container gratuityBox = new Container(new BorderLayout());
        Container tipBox = new Container(new BorderLayout());
        Container dueBox = new Container(new BorderLayout());
        Font totalsFont = Utilities.font(Configuration.getTotalsFontSize(), "MainLight");
        Font totalsFontBold = Utilities.font(Configuration.getTotalsFontSize(), "MainBold");
        int color = Utilities.FONT_COLOR;
        // Spacing scales with the bold totals font: a font 48 px high gives 6 px margins on each
        // line.
        int margin = totalsFontBold.getHeight() / 8;
        Label amountTotalLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT"));
        Label gratuityTotalLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY"));
        Label tipTotalLabel = new Label(ResourceBundle.getInstance().getString("TIP"));
        Label dueLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT_DUE").toUpperCase());
        amountTotalLabel.getAllStyles().setFgColor(color);
        tipTotalLabel.getAllStyles().setFgColor(color);
        gratuityTotalLabel.getAllStyles().setFgColor(color);
        dueLabel.getAllStyles().setFgColor(0xd5305a);
        amount.getAllStyles().setFgColor(color);
        tip.getAllStyles().setFgColor(color);
        gratuity.getAllStyles().setFgColor(color);
        due.getAllStyles().setFgColor(0xd5305a);
        amount.getAllStyles().setFont(totalsFontBold);
        tip.getAllStyles().setFont(totalsFontBold);
        gratuity.getAllStyles().setFont(totalsFontBold);
        due.getAllStyles().setFont(totalsFontBold);
        amountTotalLabel.getAllStyles().setFont(totalsFont);
        tipTotalLabel.getAllStyles().setFont(totalsFont);
        gratuityTotalLabel.getAllStyles().setFont(totalsFont);
        dueLabel.getAllStyles().setFont(totalsFontBold);
        leftContainer.getAllStyles().setMarginRight(m * 2);
        rightContainer.getAllStyles().setMarginLeft(m * 2);
        amountBox.getAllStyles().setMargin(margin, margin, 0, 0);
        gratuityBox.getAllStyles().setMargin(margin, margin, 0, 0);
        tipBox.getAllStyles().setMargin(margin, margin, 0, 0);
        dueBox.getAllStyles().setMargin(margin, margin, 0, 0);
        amountBox.add(BorderLayout.WEST, amountTotalLabel);
        amountBox.add(BorderLayout.EAST, amount);
        gratuityBox.add(BorderLayout.WEST, gratuityTotalLabel);
        gratuityBox.add(BorderLayout.EAST, gratuity);
        tipBox.add(BorderLayout.WEST, tipTotalLabel);
        tipBox.add(BorderLayout.EAST, tip);
        dueBox.add(BorderLayout.WEST, dueLabel);
        dueBox.add(BorderLayout.EAST, due);
        leftContainer.add(amountBox);
        if (gratuityEnabled) {
            leftContainer.add(gratuityBox);
            rightContainer.add(tipBox);
        } else {
            leftContainer.add(tipBox);
        }
        rightContainer.add(dueBox);
        // LayeredLayout stacks the horizontally centred divider over the two-column grid, so it
        // falls between the columns.
        summary.addAll(BoxLayout.encloseXCenter(divider),
                GridLayout.encloseIn(2, leftContainer, rightContainer));
        summary.getAllStyles().setPaddingTop(m * 2);
        return summary;
    }
    
    /**
     * Clears the header and table first and only rebuilds them when there is at least one payment.
     * With null or empty payments the table stays blank, while the summary labels, the maps and
     * the update button keep their previous state. Synchronized so that two refreshes cannot
     * interleave their rebuilds.
     */
    private synchronized void refreshPayments(OrderPaymentInfo orderPaymentInfo) {
        if (getComponentForm() != null) {
            getComponentForm().repaint();
        }
        table.removeAll();
        header.removeAll();
        boolean hasSurcharge;
        boolean isTipEnabled;
        Border border;
        
        if (orderPaymentInfo.getPayments() != null && !orderPaymentInfo.getPayments().isEmpty()) {
            // Keeps the list for the inherited editing methods. info is cleared so it holds only
            // the current payments; the label maps are not cleared, so entries are overwritten by
            // remote ID.
            payments = orderPaymentInfo.getPayments();
            info.clear();
            
            hasSurcharge = hasSurcharge(payments);
            hasIncrementalAuth(payments);
            // Amount, tip and total always; surcharge and gratuity only when present
            int columns = hasSurcharge&&gratuityEnabled?5:(!hasSurcharge && !gratuityEnabled)?3:4;
            Font font = Utilities.font(Configuration.getPaymentDetailFontSize());
            
            Label amountHeader = new Label(resource.getString("AMOUNT"));
            Label surchargeHeader = new Label(resource.getString("SURCHARGE"));
            Label gratuityHeader = new Label(resource.getString("GRATUITY"));
            Label tipHeader = new Label(resource.getString("TIP"));
            Label totalHeader = new Label(resource.getString("TOTAL"));
            
            long totalAmount = 0;
            long totalGratuity = 0;
            long totalTip = 0;
            // The amount due comes from the order's balance, not from summing the payments below.
            long totalDue = FormManager.getCheckedOutOrder().getBalanceDue();
            header.setLayout(new GridLayout(columns));
            header.add(amountHeader);
            if (hasSurcharge) {
                header.add(surchargeHeader);
            }
            if (gratuityEnabled) {
                header.add(gratuityHeader);
            }
            // Header cells are added in the same order as each row's cells further down, so the
            // columns line up only while both sequences match.
            header.add(tipHeader).add(totalHeader);
            amountHeader.getAllStyles().setFont(font);
            gratuityHeader.getAllStyles().setFont(font);
            tipHeader.getAllStyles().setFont(font);
            totalHeader.getAllStyles().setFont(font);
            surchargeHeader.getAllStyles().setFont(font);
            amountHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            gratuityHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            tipHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            totalHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            surchargeHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            
            for (PaymentInfo payment : payments) {
                Container row = new Container(new GridLayout(columns));
                Container topInfo = new Container(new BorderLayout());
                Container actions = new Container(BoxLayout.x());
                // The row total adds all four parts, e.g. subtotal 1000 + surcharge 30 + gratuity
                // 0 + tip 150 gives 1180, then formats it.
                String total = Formatter.formatCurrency(payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getTip());
                Label type = new Label(payment.getLabel());
                // In paging mode (close is null) a tip is editable whenever the payment allows it;
                // in single-order mode the user also needs the ORDER_TIP_ADJUST grant.
                isTipEnabled = payment.isTipEnabled() && (close == null || Manager.getUser().isGranted("ORDER_TIP_ADJUST"));
                
                Container amountBox = new Container(new BorderLayout());
                Container surchargeBox = new Container(new BorderLayout());
                Container gratuityBox = new Container(new BorderLayout());
                Container tipBox = new Container(new BorderLayout());
                Container totalBox = new Container(new BorderLayout());
                
                Label amountLabel = new Label(Formatter.formatCurrency(payment.getSubTotal()));
                Label surchargeLabel = new Label(Formatter.formatCurrency(payment.getSurcharge()));
                Label gratuityLabel = new Label(Formatter.formatCurrency(payment.getGratuity()));
                Label tipLabel = new Label(Formatter.formatCurrency(payment.getTip()));
                Label totalLabel = new Label(total);
                // One border object per payment, shared by its five cells.
                border = Border.createLineBorder(1, 0x0890c7);
                
                SelnotoButton print = new SelnotoButton.Builder().
                    setBgColor(0x425065).
                    setIcon("print").
                    addActionListener(ev -> printPayment(payment)).
                    build();
                SelnotoButton voidBtn = new SelnotoButton.Builder().
                    setBgColor(0x425065).
                    setText(ResourceBundle.getInstance().getString("VOID")).
                    addActionListener(ev -> voidPayment(payment)).
                    build();
                row.getAllStyles().setMarginBottom(m);
                topInfo.add(BorderLayout.CENTER, FlowLayout.encloseMiddle(type));
                topInfo.add(BorderLayout.EAST, actions);
                // The increment button is added before print and void, so it appears first among
                // the actions when shown.
                if (payment.isShowIncrementalAuth()) {
                    SelnotoButton increment = new SelnotoButton.Builder().
                        setBgColor(0x425065).
                        setIcon("add").
                        addActionListener(ev -> incrementPayment(payment)).
                        build();
                    actions.add(increment);
                }
                actions.addAll(print, voidBtn);
                // An authorization-only credit payment whose amount can still be edited gets a red
                // label.
                if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY && payment.isSubTotalEnabled()) {
                    type.getAllStyles().setFgColor(0xd5305a);
                }
                
                // Keyed by payment remote ID so the inherited amount, gratuity and tip handlers
                // can find and update this row's labels; a repeated remote ID would leave only the
                // later row's labels in the maps.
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
                type.setEndsWith3Points(true);
                type.getAllStyles().setBgColor(0xffffff);
                surchargeBox.getAllStyles().setBgColor(disabledColor);
                amountBox.getAllStyles().setBgTransparency(0xff);
                surchargeBox.getAllStyles().setBgTransparency(0xff);
                gratuityBox.getAllStyles().setBgTransparency(0xff);
                tipBox.getAllStyles().setBgTransparency(0xff);
                totalBox.getAllStyles().setBgTransparency(0xff);
                // Pixel units make m count as pixels for these paddings and margins instead of the
                // style's default unit.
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
                type.getAllStyles().setMargin(0, 0, 0, m / 2);
                amountBox.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
                surchargeBox.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
                gratuityBox.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
                tipBox.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
                totalBox.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
                amountBox.getAllStyles().setBorder(border);
                surchargeBox.getAllStyles().setBorder(border);
                gratuityBox.getAllStyles().setBorder(border);
                tipBox.getAllStyles().setBorder(border);
                totalBox.getAllStyles().setBorder(border);
                amountLabel.setEndsWith3Points(true);
                surchargeLabel.setEndsWith3Points(true);
                gratuityLabel.setEndsWith3Points(true);
                tipLabel.setEndsWith3Points(true);
                totalLabel.setEndsWith3Points(true);

                // Only editable cells get focus, pointer handling and a white background; a voided
                // payment never gets an editable cell.
                if (payment.isSubTotalEnabled() && !payment.isVoided()) {
                    amountBox.setFocusable(true);
                    amountBox.setGrabsPointerEvents(true);
                    // Passes the amount and gratuity labels along with the payment so the handler
                    // can write the new values straight into this row.
                    amountBox.addPointerReleasedListener(ev -> amount(amountLabel, gratuityLabel, payment));
                    amountBox.getAllStyles().setBgColor(0xffffff);
                } else {
                    amountBox.getAllStyles().setBgColor(disabledColor);
                }
                if (payment.isGratuityEnabled() && !payment.isVoided()) {
                    gratuityBox.setFocusable(true);
                    gratuityBox.setGrabsPointerEvents(true);
                    gratuityBox.addPointerReleasedListener(ev -> gratuity(amountLabel, gratuityLabel, payment));
                    gratuityBox.getAllStyles().setBgColor(0xffffff);
                } else {
                    gratuityBox.getAllStyles().setBgColor(disabledColor);
                }
                if (isTipEnabled && !payment.isVoided()) {
                    tipBox.setFocusable(true);
                    tipBox.setGrabsPointerEvents(true);
                    tipBox.addPointerReleasedListener(ev -> tip(amountLabel, gratuityLabel, tipLabel, payment));
                    tipBox.getAllStyles().setBgColor(0xffffff);
                } else {
                    tipBox.getAllStyles().setBgColor(disabledColor);
                }
                
                totalBox.getAllStyles().setBgColor(disabledColor);
                // Each payment adds two children to the table: the label-and-actions line, then
                // the grid of values.
                table.add(topInfo);
                amountBox.add(BorderLayout.CENTER, amountLabel);
                surchargeBox.add(BorderLayout.CENTER, surchargeLabel);
                gratuityBox.add(BorderLayout.CENTER, gratuityLabel);
                tipBox.add(BorderLayout.CENTER, tipLabel);
                totalBox.add(BorderLayout.CENTER, totalLabel);
                row.add(amountBox);
                if (hasSurcharge) {
                    row.add(surchargeBox);
                }
                if (gratuityEnabled) {
                    row.add(gratuityBox);
                }
                row.addAll(tipBox, totalBox);
                // Voided payments stay visible but are left out of the summary. For example, rows
                // totalling 1180 and 500 with the second voided give a summary amount of 1180.
                if (!payment.isVoided()) {
                    totalAmount += payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getTip();
                    totalGratuity += payment.getGratuity();
                    totalTip += payment.getTip();
                }
                table.add(row);
            }
            this.amount.setText(Utilities.formatCurrency(totalAmount));
            this.gratuity.setText(Utilities.formatCurrency(totalGratuity));
            this.tip.setText(Utilities.formatCurrency(totalTip));
            this.due.setText(Utilities.formatCurrency(totalDue));
            // The update button follows the inherited modified flag, so a fresh load leaves it in
            // whatever state that flag holds.
            update.setEnabled(modified);
            revalidate();
        }
    }

    /**
     * Returns true only when the fetch and the refresh both succeed. On failure it logs and
     * returns false, but it still restyles the close button and revalidates.
     */
    private boolean setOrder() {
        boolean set = false;
        // Order-change handling is switched off during the request and back on in the finally
        // block, even when the request fails.
        FormManager.setHandleOrderChange(false);
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentInfo");
            // A missing response or one of another type counts as failure by throwing into the
            // catch below.
            if (response == null || !(response.getMappable() instanceof OrderPaymentInfo)) {
                throw new Exception("Mappable not instance of OrderPaymentInfo");
            }
            refreshPayments((OrderPaymentInfo) response.getMappable());
            set = true;
        } catch (Exception e) {
            Log.e(e);
        } finally {
            FormManager.setHandleOrderChange(true);
        }
        // The close button exists only in single-order mode. A close message forces it enabled and
        // red; otherwise it is reset to black and enabled according to isAllowClose.
        if (close != null) {
            if (FormManager.getCheckedOutOrder().getCloseMessage() != null) {
                close.setBgColor(0xd5305a);
                close.setEnabled(true);
            } else {
                close.setBgColor(0x0);
                close.setEnabled(FormManager.getCheckedOutOrder().isAllowClose());
            }
        }
        revalidate();
        return set;
    }

    @Override
    protected void cancelled() {
        // Leaving this screen always goes to a new OrdersScreen, then tips are shown for the
        // stored terminal.
        OrdersScreen ordersScreen = new OrdersScreen();
        FormManager.show(ordersScreen);
        Tips.show(terminal);
    }

    /**
     * Saves through adjustPayments(false), reloads the current order, then advances; pageRight
     * asks about discarding only if modified is still set after those two steps.
     */
    protected void adjustAndPage() {
        adjustPayments(false);
        setOrder();
        pageRight();
    }

    protected void pageLeft() {
        // Moves only when there are no unsaved edits or the user agrees to discard them. The only
        // guard against going below 0 is that the button is disabled at index 0.
        if(!modified || Options.yesNo(ResourceBundle.getInstance().getString("PAYMENT"), ResourceBundle.getInstance().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
            index--;
            if(index == 0) {
                pageLeft.setEnabled(false);
            }
            checkOut();
        }
    }

    protected void pageRight() {
        if(!modified || Options.yesNo(ResourceBundle.getInstance().getString("PAYMENT"), ResourceBundle.getInstance().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
            index++;
            // Stepping past the last order leaves the screen instead. With 3 orders and index 2,
            // index becomes 3, which equals the size, so cancel(false) runs; if cancel returns
            // false, index goes back to 2.
            if(index == orders.size()) {
                if(!cancel(false)) {
                    index--;
                }
            } else {
                // Arriving at index 1 means there is now an order to the left.
                if(index == 1) {
                    pageLeft.setEnabled(true);
                }
                checkOut();
            }
        }
    }

    /**
     * Checks out the order at index under a processing modal, which the finally block always
     * removes. A failed checkout, or a checkout whose payment info cannot be loaded, leads to
     * cancel(false). Those calls are queued with callSerially to run later on the UI thread rather
     * than inside this call.
     */
    private void checkOut() {
        AsyncModal.showProcessing();
        try {
            // Cleared before loading, so each order starts with no pending edits.
            modified = false;
            if(FormManager.checkOutNoReOpen(orders.get(index))) {
                if(!setOrder()) {
                    Display.getInstance().callSerially(() -> {
                        new Notification(resource.getString("TIP_ADJUST_ERROR"), resource.getString("NO_PAYMENTS_FOUND")).show();
                        cancel(false);
                    });
                }
            } else {
                Display.getInstance().callSerially(() -> cancel(false));
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    @Override
    protected void update(final long totalAmount, final long totalGratuity, final long totalTip, final long totalDue, boolean updateEnabled, boolean newEnabled, boolean closeEnabled) {
        amount.setText(Utilities.formatCurrency(totalAmount));
        gratuity.setText(Utilities.formatCurrency(totalGratuity));
        tip.setText(Utilities.formatCurrency(totalTip));
        due.setText(Utilities.formatCurrency(totalDue));
        // The update button tracks modified rather than the updateEnabled argument. The new and
        // close buttons are updated only in single-order mode, where they exist.
        update.setEnabled(modified);
        if (newPayment != null) {
            newPayment.setEnabled(newEnabled);
        }
        if (close != null) {
            close.setEnabled(closeEnabled);
        }
        revalidate();
    }
    
    @Override
    public void orderChanged(Order order) {
        // Reloads only when the changed order is both the checked-out order and the one at the
        // current index. A null order, no checked-out order, or a change to any other order leaves
        // the table as it is.
        if (FormManager.getCheckedOutOrder() != null && order != null && order.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId()) && order.getRemoteId().equals(orders.get(index))) {
            setOrder();
        }
    }
}
