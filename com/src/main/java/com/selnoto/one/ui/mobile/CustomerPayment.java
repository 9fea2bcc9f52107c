/*
 * Runs the customer-facing checkout screen: a horizontally scrolling row holds a totals panel with
 * payment buttons and a read-only view of the order, with an exit button layered on top. On
 * creation the screen asks the order service for payment-type info, works out what is still owed,
 * and updatePaymentInfo then fills in the surcharge, gratuity and total labels. The pay,
 * even-split and partial buttons all end in process(), which asks for a tip, may first send a
 * pending split, posts the sale and then moves to the next screen based on the Status the server
 * returns. newPaymentInfo, orderObj, splitOrderInfo and originalRemoteId are the state shared by
 * these steps.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerPayment extends Container {
        
    /**
     * Each panel is at least this share of the display width less two margins, so the user sees
     * about one panel at a time and scrolls to the other; with width 1000 and margin 10 the
     * minimum is (1000-20)*0.92 = 901 pixels.
     */
    private static final double SCREEN_PERCENT = .92;
    /**
     * Holds the split row and the pay button; back is added only by the split constructor or by
     * updateSplit, so a plain checkout starts without it.
     */
    private final Container buttonBox = new Container(BoxLayout.yCenter());
    private final Label orderName = new Label();
    private final Label total = new Label();
    private final Label surcharge = new Label();
    private final Label subTotal = new Label();
    private final Label gratuityLabel = new Label();
    private final Label splitLabel = new Label();

    private final int margin = Utilities.getMargin();

    private final SelnotoButton pay = new SelnotoButton.Builder()
            .addActionListener(ev -> pay())
            .setTextPosition(BOTTOM)
            .setIconScalar(2)
            .setBgColor(0x48c0b9)
            .setText(ResourceBundle.getInstance().getString("PAY_IN_FULL").toUpperCase())
            .setIcon("pay")
            .setMargin(margin, margin / 2, 0, 0)
            .build();
    private final SelnotoButton split = new SelnotoButton.Builder()
            .addActionListener(ev -> split())
            .setTextPosition(BOTTOM)
            .setIconScalar(2)
            .setText(ResourceBundle.getInstance().getString("EVEN_SPLIT").toUpperCase())
            .setIcon("split")
            .setMargin(0, 0, 0, margin / 2)
            .build();
    private final SelnotoButton amountButton = new SelnotoButton.Builder()
            .addActionListener(ev -> amount())
            .setTextPosition(BOTTOM)
            .setIconScalar(2)
            .setBgColor(0x0890c7)
            .setText(ResourceBundle.getInstance().getString("PARTIAL").toUpperCase())
            .setIcon("dollar-symbol")
            .setMargin(0, 0, margin / 2, 0)
            .build();
    private final SelnotoButton splitByItem = new SelnotoButton.Builder()
        .setText(ResourceBundle.getInstance().getString("ITEM_SPLIT").toUpperCase())
        .setTextPosition(BOTTOM)
        .setIconScalar(2)
        .setIcon("split")
        .setMargin(0, 0, margin / 2, 0)
        .addActionListener(e ->  FormManager.show(new CustomerSplitOrder()))
        .build();
    /**
     * Back rebuilds the screen from the checked-out order with the no-argument constructor, which
     * drops any split state.
     */
    private final SelnotoButton back = SelnotoButton.Builder.cancel()
            .setText(ResourceBundle.getInstance().getString("BACK").toUpperCase())
            .addActionListener(ev -> FormManager.show(new CustomerPayment()))
            .setTextPosition(BOTTOM)
            .setIconScalar(2)
            .setMargin(margin, margin, 0, 0)
            .build();
    
    /**
     * The payment being prepared; updatePaymentInfo replaces it each time, so always read it
     * through this field rather than keeping a copy.
     */
    private NewPaymentInfo newPaymentInfo;
    /**
     * When set, this screen pays one part of an item split, and the split buttons are left out.
     */
    private SplitOrderInfo splitOrderInfo;
    private int splitNum;
    /**
     * Set in process just before a split is sent, so the original order can be checked out again
     * once the split part is paid.
     */
    private String originalRemoteId;

    private Order orderObj;

    /**
     * Pays the last order in the split list. orderObj must be set before createPaymentInfo, which
     * reads its totals. splitOrderInfo must be set before init so getLeftContainer leaves out the
     * split buttons.
     */
    public CustomerPayment(SplitOrderInfo splitOrderInfo, int splitNum) {
        orderObj = splitOrderInfo.getOrders().get(splitOrderInfo.getOrders().size() - 1);
        createPaymentInfo();
        this.splitOrderInfo = splitOrderInfo;
        this.splitNum = splitNum;
        init();
        buttonBox.add(back);
    }

    /**
     * Reads the checked-out order's mapped form into a new Order, so the balance and paid values
     * this screen changes sit on its own instance.
     */
    public CustomerPayment() {
        try {
            MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(),
                    Manager.getStore());
            Order orderObj = new Order();
            orderObj.read(factory, FormManager.getCheckedOutOrder().write(factory, false));
            this.orderObj = orderObj;
            createPaymentInfo();
        } catch (Exception e) {
            Log.e(e);
        }
        init();
    }
    
    /**
     * Builds the layout; it relies on orderObj and the payment labels already being prepared by
     * the constructor.
     */
    private void init() {
        setLayout(new LayeredLayout());
        Container container  = new Container(BoxLayout.x());
        Container left = getLeftContainer();
        Container right = getOrder();
        PlainButton exit = new PlainButton();
        // Padding is 5% of the display width on every side, so the blank exit button gets a tap
        // area of about 10% of the width; width 1000 gives 50 pixels each side.
        int exitSize = Math.round(Display.getInstance().getDisplayWidth() * 0.05f);
        setSafeArea(true);
        exit.addActionListener(ev-> exit());
        exit.getAllStyles().setPadding(exitSize, exitSize, exitSize, exitSize);
        exit.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        exit.setShowEvenIfBlank(true);
        container.setScrollableX(true);
        container.setScrollVisible(false);
        container.addAll(left, right);
        // LayeredLayout draws the exit button over the scrolling row instead of placing it beside
        // it.
        addAll(container, FlowLayout.encloseIn(exit));
    }
    
    private Container getLeftContainer() {
        Container container = new Container(new BorderLayout()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                // Widens but never narrows the panel: the larger of its natural width and the
                // shared minimum from SCREEN_PERCENT.
                dim.setWidth(Math.max(dim.getWidth(), (int)((Display.getInstance().getDisplayWidth() - (margin * 2)) * SCREEN_PERCENT)));
                return dim;
            }
        };
        Container totals = new Container(new BorderLayout());
        Container totalTable = new Container(BoxLayout.y());
        Container surchargeBox = new Container(new BorderLayout());
        Container gratuityBox = new Container(new BorderLayout());
        Container subTotalBox = new Container(new BorderLayout());
        Container splitBox = new Container(new GridLayout(1, 2));
        Label surchargeLabel = new Label(ResourceBundle.getInstance().getString("SURCHARGE"));
        // This local caption hides the gratuityLabel field; the field holds the amount on the east
        // side, and this label holds the caption on the west side.
        Label gratuityLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY"));
        Label subTotalLabel = new Label(ResourceBundle.getInstance().getString("SUB_TOTAL"));
        Font font = Utilities.font(Configuration.getPaymentDetailFontSize());

        SelnotoButton buttons[] = {split, amountButton,splitByItem};

        totals.getAllStyles().setBgColor(0xf7f8fa);
        totals.getAllStyles().setBgTransparency(255);
        totals.getAllStyles().setPadding(margin * 2, margin * 2, margin * 2, margin * 2);

        surcharge.getAllStyles().setFont(font);
        surcharge.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        subTotal.getAllStyles().setFont(font);
        subTotal.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        this.gratuityLabel.getAllStyles().setFont(font);
        this.gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        surchargeLabel.getAllStyles().setFont(font);
        surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        subTotalLabel.getAllStyles().setFont(font);
        subTotalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        gratuityLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        splitLabel.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 1.5f));
        splitLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        splitLabel.getAllStyles().setAlignment(Component.CENTER);

        orderName.getAllStyles().setAlignment(Component.CENTER);
        orderName.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 1.5f, "MainBold"));
        orderName.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        total.getAllStyles().setAlignment(Component.CENTER);
        total.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 2.5f, "MainBold"));
        total.getAllStyles().setFgColor(0x01c056);

        orderName.setText(orderObj.getName());
        surchargeBox.add(BorderLayout.WEST, surchargeLabel);
        surchargeBox.add(BorderLayout.EAST, surcharge);
        subTotalBox.add(BorderLayout.WEST, subTotalLabel);
        subTotalBox.add(BorderLayout.EAST, subTotal);
        gratuityBox.add(BorderLayout.WEST, gratuityLabel);
        gratuityBox.add(BorderLayout.EAST, this.gratuityLabel);
        totalTable.addAll(orderName, new Divider());

        // The subtotal and gratuity rows only show for orders that carry a gratuity; otherwise the
        // large total is the only figure.
        if(orderObj.getGratuity() > 0) {
            totalTable.addAll(subTotalBox, new Divider(), gratuityBox, new Divider());
        }



        buttonBox.setScrollableY(true);
        buttonBox.setScrollVisible(false);

        // Split options appear only for a whole-order checkout, never while paying a part of an
        // item split.
        if (splitOrderInfo == null) {
            splitBox.getAllStyles().setMarginTop(margin);
            splitBox.addAll(split, amountButton);
            // Item split is offered only with more than one selection and no discounts; the grid
            // then grows to three columns and the partial button gets a right margin to match the
            // others.
            if (FormManager.getCheckedOutOrder().getSelections().size()> 1 && (FormManager.getCheckedOutOrder().getDiscounts() == null || FormManager.getCheckedOutOrder().getDiscounts().isEmpty()))  {
                splitBox.setLayout(new GridLayout(1, 3));
                amountButton.getAllStyles().setMarginRight(margin / 2);
                splitBox.add(splitByItem);
            }
        }

        if(Utilities.isSurchargeEnabled()) {
            totalTable.addAll(surchargeBox, new Divider());
        }

        totals.add(BorderLayout.NORTH, totalTable);
        totals.add(BorderLayout.CENTER, total);

        totals.add(BorderLayout.SOUTH, splitLabel);

        // Keeps pay and back the same size even though back may be added to the box later.
        setSameSize(pay, back);
        buttonBox.addAll(splitBox, pay);
        container.add(BorderLayout.CENTER, totals);
        container.add(BorderLayout.SOUTH, buttonBox);
        container.getAllStyles().setMargin(margin, margin, margin, margin);
        return container;
    }

    /**
     * Builds the order panel at the same minimum width as the left panel; selection and the view
     * button are turned off because this screen only displays the order.
     */
    private com.selnoto.one.ui.Order getOrder() {
        com.selnoto.one.ui.Order order = new com.selnoto.one.ui.Order((int)((Display.getInstance().getDisplayWidth() - (margin * 2)) * SCREEN_PERCENT), orderObj) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                dim.setWidth(Math.max(dim.getWidth(), (int)((Display.getInstance().getDisplayWidth() - (margin * 2)) * SCREEN_PERCENT)));
                return dim;
            }
        };
        order.removeViewButton();
        order.getTable().setSelectable(false);
        order.getAllStyles().setMargin(margin, margin, margin, margin);
        return order;
    }

    private void createPaymentInfo() {
        NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
        newPaymentInfo.setType(Payment.PAYMENT_CREDIT);
        try {
            // Asks the server for payment-type details for the checked-out order. If the call
            // fails or returns something other than NewPaymentInfo, the local credit-type object
            // is kept.
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", new Mappable[]{newPaymentInfo});
            Mappable mappable = response.getMappable();
            if(mappable instanceof NewPaymentInfo) {
                newPaymentInfo = (NewPaymentInfo)mappable;
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // The amount still owed without gratuity. Paid includes gratuity already paid, so it is
        // added back; subtotal 100, tax 8, paid 55 with gratuity paid 5 gives 100+8-55+5 = 58.
        newPaymentInfo.setSubTotal(orderObj.getSubTotal() + orderObj.getTax() - orderObj.getPaid() + orderObj.getGratuityPaid());
        // Only the unpaid part of the gratuity is charged, clamped at zero so an overpaid gratuity
        // never lowers the total.
        newPaymentInfo.setGratuity(Math.max(0, orderObj.getGratuity() - orderObj.getGratuityPaid()));
        updatePaymentInfo(newPaymentInfo);
    }
    
    /**
     * Recomputes the surcharge from the subtotal, then the tendered total, and writes every label
     * from the result; callers must set the subtotal, gratuity and split fields first.
     */
    public void updatePaymentInfo(NewPaymentInfo newPaymentInfo) {
        newPaymentInfo.setSurcharge(Payment.calculateSurcharge(Manager.getStore(), newPaymentInfo.getSubTotal()));
        newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
        surcharge.setText(Utilities.formatCurrency(newPaymentInfo.getFinalSurcharge()));
        subTotal.setText(Utilities.formatCurrency(newPaymentInfo.getSubTotal()));
        gratuityLabel.setText(Utilities.formatCurrency(newPaymentInfo.getGratuity()));
        total.setText(Utilities.formatCurrency(newPaymentInfo.getTendered()));
        pay.setText(ResourceBundle.getInstance().getString("PAY_IN_FULL").toUpperCase() + " " + total.getText());
        // A total of zero or less disables pay, so a settled order cannot be sent again.
        if (newPaymentInfo.getTendered() > 0) {
            pay.setEnabled(true);
        } else {
            pay.setEnabled(false);
        }
        if(newPaymentInfo.getSplitTotal() != null && newPaymentInfo.getSplit() != null) {
            // The shown index is splitTotal - split + 1; with splitTotal 4 and split 3 the label
            // reads payment 2 of 4. Without both values the label is hidden.
            String params[] = {Integer.toString((newPaymentInfo.getSplitTotal() - newPaymentInfo.getSplit()) + 1), Integer.toString(newPaymentInfo.getSplitTotal())};
            splitLabel.setText(ResourceBundle.getInstance().getString("PAYMENT_X_OF_Y", params));
            splitLabel.setHidden(false);
        } else {
            splitLabel.setHidden(true);
        }
        this.newPaymentInfo = newPaymentInfo;
    }
    /**
     * Returns true once a successful Status or updated payment info comes back. A null from the
     * tip prompt means it was cancelled, and nothing is sent.
     */
    public boolean process() {
        boolean process = false;
        NewPaymentInfo paymentInfo = CustomerTip.show(newPaymentInfo);
        if(paymentInfo != null) {
            // For an item split whose first order still has a balance, the split is sent first.
            // The original remote id is saved before the checked-out order is replaced by the
            // server's result.
            if (splitOrderInfo != null && !splitOrderInfo.getOrders().isEmpty() && splitOrderInfo.getOrders().get(0).getBalanceDue() > 0) {
                splitOrderInfo.setFinalOrderIndex(1);
                originalRemoteId = FormManager.getCheckedOutOrder().getRemoteId();
                try {
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/split/send", new Mappable[]{splitOrderInfo});
                    Mappable mappable = response.getMappable();
                    if(mappable instanceof Order) {
                        FormManager.setOrder((Order)mappable);
                        orderObj = FormManager.getCheckedOutOrder();
                        paymentInfo.setOrder(orderObj);
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            List<Mappable> payload = new ArrayList<>();
            paymentInfo.setShowPayment(true);
            payload.add(paymentInfo);
            // Order-change handling is switched off for the whole sale and turned back on in
            // finally, even when the request throws.
            FormManager.setHandleOrderChange(false);
            try {
                ResponseEventMessage response = FormManager.WSSERVICE
                        .postRequest("/ui/payment/sale", 
                                Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), false, payload);
                Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), true);
                for(Mappable mappable : response.getMappables()) {
                    if(mappable instanceof Status) {
                        Status status = (Status)mappable;
                        if(status.isSuccess()) {
                            if(status.getMessage() != null) {
                                new Notification(ResourceBundle.getInstance().getString("PAYMENT_APPROVED"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                                if (Manager.getEmailManager() != null && Boolean.parseBoolean(Manager.getStore().getParam("EMAIL_CUSTOMER_RECEIPT"))) {
                                    new CustomerPaymentEmail().show(95, true);
                                }
                            }                      
                            if(status.getStatus() instanceof Order) {
                                FormManager.setOrder((Order)status.getStatus());
                                // orderObj is this screen's instance, not the one just stored;
                                // while it still shows a balance, this payment is applied to it
                                // locally before the balance is checked again.
                                if (orderObj.getBalanceDue() > 0) {
                                    updateOrderObj();
                                }
                                // When nothing is owed, a split payment returns to the split
                                // screen for the original order; any other payment goes to the
                                // done screen.
                                if (orderObj.getBalanceDue() <= 0) {
                                    if (splitOrderInfo != null) {
                                        if (originalRemoteId != null) {
                                            if (FormManager.checkOutOrder(originalRemoteId)) {
                                                FormManager.show(new CustomerSplitOrder(splitNum));
                                            }
                                        }  else {
                                            FormManager.show(new CustomerDone(response, orderObj.getRemoteId()));
                                        }
                                    } else {
                                        FormManager.show(new CustomerDone(response, orderObj.getRemoteId()));
                                    }
                                }
                            } else {
                                // A success without an Order still leaves the screen: back to the
                                // split screen when a split was sent, otherwise to the done
                                // screen.
                                if (originalRemoteId != null) {
                                    if (FormManager.checkOutOrder(originalRemoteId)) {
                                        FormManager.show(new CustomerSplitOrder(splitNum));
                                    }
                                } else {
                                    FormManager.show(new CustomerDone(response, orderObj.getRemoteId()));
                                }
                            }
                            process = true;
                        } else {
                            // The server can ask for more input on failure: an approval code of
                            // exactly 6 characters, or a ZIP of up to 25 characters. process then
                            // runs again from the tip step.
                            if(status.getStatus() != null && status.getStatus() instanceof MappableMap) {
                                Map<String, String> map = ((MappableMap)status.getStatus()).getMap();
                                if(map.get("promptForApproval") != null) {
                                    String approval = Utilities.getText(ResourceBundle.getInstance().getString("APPROVAL_CODE"), "", 6, 6, false, false);     
                                    // Cancelling the approval prompt ends the attempt, whereas a
                                    // cancelled ZIP prompt is sent as an empty string.
                                    if(approval != null) {
                                        paymentInfo.setApproval(approval);
                                        process();
                                    }
                                } else if(map.get("promptForAvsZipOnly") != null) {
                                    String avsZipOnly = Utilities.getText(ResourceBundle.getInstance().getString("ENTER_ZIP"), "", 0, 25, false, false);     
                                    paymentInfo.setAvsZipOnly(avsZipOnly == null ? "" : avsZipOnly);
                                    process();
                                }                         
                            }
                        }
                    } else if(mappable instanceof NewPaymentInfo) {
                        // Updated payment info, for example for the next part of an even split,
                        // replaces the current one and refreshes the labels and split buttons.
                        paymentInfo = (NewPaymentInfo)mappable;
                        updatePaymentInfo(paymentInfo);
                        updateSplit();
                        process = true;
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                FormManager.setHandleOrderChange(true);
            }
        }
        return process;
    }           

    private void pay() {
        process();
    }

    /**
     * Only a count above one starts a split. Setting both splitTotal and split to that count makes
     * the label read payment 1 of the count before the first part is processed.
     */
    private void split() {
        Long num = Numpad.getNumberWithSuffix(ResourceBundle.getInstance().getString("EVEN_SPLIT"), 2L, 1, 2, (s) -> getSplitSuffix(s), 4);
        if(num != null && num > 1) {
            newPaymentInfo.setSplitTotal(num.intValue());
            newPaymentInfo.setSplit(num.intValue());
            updateSplit();
            process();
        }
    }
    
    /**
     * Builds the suffix shown after the typed number: "1" gets the singular word, any other number
     * the plural, and empty input gets nothing.
     */
    private String getSplitSuffix(String s) {
        String suffix = "";
        if(!s.isEmpty()) {
            long l = Long.parseLong(s);
            if(l == 1) {
                suffix = " " + ResourceBundle.getInstance().getString("CHECK");
            } else {
                suffix = " " + ResourceBundle.getInstance().getString("CHECKS");
            }
        }
        return suffix;
    }

    private void amount() {
        // A surcharge or gratuity is handled on a separate screen; the keypad path below only sets
        // the subtotal.
        if (Utilities.isSurchargeEnabled() || orderObj.getGratuity() > 0) {
            FormManager.show(new CustomerPayAmount());
        } else {
            Long amount = Numpad.getAmount(ResourceBundle.getInstance().getString("PARTIAL_AMOUNT"), orderObj.getBalanceDue());
            // Asks again until the amount is above zero and no more than the balance due, or the
            // prompt is cancelled; with a balance of 5000, entering 6000 asks again.
            while(amount != null && (amount <= 0 || amount > orderObj.getBalanceDue())) {
                amount = Numpad.getAmount(ResourceBundle.getInstance().getString("PARTIAL_AMOUNT"), orderObj.getBalanceDue());
            }
            if(amount != null) {
                // The subtotal is set to the partial amount only for this one sale, then reset to
                // the full amount still owed, which reflects any balance process applied.
                newPaymentInfo.setSubTotal(amount);
                updatePaymentInfo(newPaymentInfo);
                revalidate();
                process();
                newPaymentInfo.setSubTotal(orderObj.getSubTotal() + orderObj.getTax() - orderObj.getPaid() + orderObj.getGratuityPaid());
                updatePaymentInfo(newPaymentInfo);
                revalidate();
            }
        }
    }


    /**
     * Called only from process after a successful sale while this screen's order still shows a
     * balance.
     */
    private void updateOrderObj() {
        // The order of these three steps matters. Paid adds this payment's subtotal and gratuity,
        // and the balance is then worked out from that new paid value. For
        // example, with subtotal 100, tax 8, gratuity 5, paid 0, gratuity paid 0, and a 50 payment
        // carrying 5 gratuity: gratuity paid becomes 5, paid becomes 0+50+5 = 55, and the balance
        // becomes 100+5+8-55 = 58.
        orderObj.setGratuityPaid(orderObj.getGratuityPaid() + newPaymentInfo.getGratuity());
        orderObj.setPaid(orderObj.getPaid() + newPaymentInfo.getSubTotal() + newPaymentInfo.getGratuity());
        orderObj.setBalanceDue((orderObj.getSubTotal() + orderObj.getGratuity() + orderObj.getTax()) - orderObj.getPaid());
    }

    /**
     * Sends the current payment info to the payment-type endpoint and uses the server's version,
     * which sets whether the three split buttons are enabled.
     */
    private void updateSplit() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", new Mappable[]{newPaymentInfo});
            Mappable mappable = response.getMappable();
            if(mappable instanceof NewPaymentInfo) {
                newPaymentInfo = (NewPaymentInfo)mappable;
                split.setEnabled(!newPaymentInfo.isSplitDisabled());
                amountButton.setEnabled(!newPaymentInfo.isSplitDisabled());
                splitByItem.setEnabled(!newPaymentInfo.isSplitDisabled());
                updatePaymentInfo(newPaymentInfo);
                // The contains check keeps back from being added twice when updateSplit runs more
                // than once.
                if(!buttonBox.contains(back)) {
                    buttonBox.add(back);
                }
                revalidate();
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Leaving needs a successful keypad login. An order that already has payments opens the
     * payments list; any other order opens the order screen.
     */
    private void exit() {
        AuthUser authUser = AuthKeypad.authenticate();
        if(authUser != null) {
            if(FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                FormManager.show(new PaymentsScreen());
            } else {
                FormManager.show(new OrderScreen());
            }
        }
    }

}
