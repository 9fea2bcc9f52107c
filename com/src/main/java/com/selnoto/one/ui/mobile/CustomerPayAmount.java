/*
 * Lets a customer pay part of the checked-out order by credit. The constructor asks the server for
 * credit payment details, takes the returned subtotal as the maximum, and fills the amount,
 * gratuity, surcharge and total labels. Tapping the amount opens a numpad; an accepted value
 * rescales the gratuity and recalculates the surcharge and tendered total through
 * updatePaymentInfo() and updateFromPaymentInfo(). Pay hands the shared paymentInfo to a
 * CustomerPayment for processing, while cancel returns to a new CustomerPayment.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.Payment;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.ResourceBundle;

public class CustomerPayAmount extends Container {
    private final int margin = Utilities.getMargin();
    private final SelnotoInput amount = new SelnotoInput();
    private final Label title = new Label(ResourceBundle.getInstance().getString("PARTIAL_AMOUNT").toUpperCase());
    /**
     * These value labels are updated on every recalculation even when their rows are not added to
     * the screen.
     */
    private final Label surcharge = new Label();
    private final Label gratuity = new Label();
    private final Label total = new Label();

    /**
     * Subtotal returned by the server at construction; the entered amount may not exceed it, and
     * the entered amount is divided by it to get the gratuity share.
     */
    private final long maxSubTotal;
    /**
     * Starts as an empty NewPaymentInfo and is replaced by the server's reply when that reply has
     * the right type.
     */
    private NewPaymentInfo paymentInfo = new NewPaymentInfo();

    public CustomerPayAmount() {
        super(new BorderLayout());
        Font font = Utilities.font(Configuration.getPaymentDetailFontSize());
        Container buttonGrid = new Container(new GridLayout(1, 2));
        Container container = new Container(new BorderLayout());
        Container table = new Container(BoxLayout.y());
        Container amountBox = new Container(new BorderLayout());
        Label amountLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT"));
        // Cancelling shows a fresh CustomerPayment without sending anything.
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .addActionListener(ev -> FormManager.show(new CustomerPayment()))
                .setTextPosition(Component.BOTTOM)
                .setMargin(0, 0, 0, margin / 2)
                .build();
        SelnotoButton pay = new SelnotoButton.Builder()
                .addActionListener(ev -> pay())
                .setTextPosition(Component.BOTTOM)
                .setBgColor(0x48c0b9)
                .setText(ResourceBundle.getInstance().getString("PAY").toUpperCase())
                .setIcon("pay")
                .setMargin(0, 0, margin / 2, 0)
                .build();

        getAllStyles().setMargin(margin, margin, margin, margin);
        setSafeArea(true);

        container.getAllStyles().setBgColor(0xf7f8fa);
        container.getAllStyles().setBgTransparency(255);
        container.getAllStyles().setPadding(margin * 2, margin * 2, margin * 2, margin * 2);

        buttonGrid.getAllStyles().setMarginTop(margin);

        title.getAllStyles().setAlignment(Component.CENTER);
        title.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 1.5f, "MainBold"));
        title.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        amountLabel.getAllStyles().setFont(font);
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        amount.getAllStyles().setAlignment(Component.RIGHT);
        amount.getAllStyles().setFont(font);
        amount.getAllStyles().setPaddingRight(0);
        amount.getAllStyles().setMargin(0, 0, 0, 0);
        amount.setColumns(6);
        // The field is read-only; edits go through the numpad opened on pointer release.
        amount.setEditable(false);

        amountBox.add(BorderLayout.WEST, amountLabel);
        amountBox.add(BorderLayout.EAST, amount);

        table.addAll(title, new Divider(), amountBox, new Divider());

        // Requires a checked-out order; the gratuity row appears only when the order carries a
        // gratuity.
        if(FormManager.getCheckedOutOrder().getGratuity() != 0) {
            Container gratuityBox = new Container(new BorderLayout());
            Label gratuityLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY"));

            gratuityLabel.getAllStyles().setFont(font);
            gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            gratuity.getAllStyles().setFont(font);
            gratuity.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            gratuityBox.add(BorderLayout.WEST, gratuityLabel);
            gratuityBox.add(BorderLayout.EAST, gratuity);

            table.addAll(gratuityBox, new Divider());
        }

        if(Utilities.isSurchargeEnabled()) {
            Container surchargeBox = new Container(new BorderLayout());
            Label surchargeLabel = new Label(ResourceBundle.getInstance().getString("SURCHARGE"));

            surchargeLabel.getAllStyles().setFont(font);
            surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            surcharge.getAllStyles().setFont(font);
            surcharge.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            surchargeBox.add(BorderLayout.WEST, surchargeLabel);
            surchargeBox.add(BorderLayout.EAST, surcharge);

            table.addAll(surchargeBox, new Divider());
        }
        total.getAllStyles().setAlignment(Component.CENTER);
        total.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 2.5f, "MainBold"));
        total.getAllStyles().setFgColor(0x01c056);

        container.add(BorderLayout.NORTH, table);
        container.add(BorderLayout.CENTER, total);

        buttonGrid.addAll(cancel, pay);
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, buttonGrid);

        // Asks the server to fill in payment details for PAYMENT_CREDIT. On an exception or a
        // reply of another type, the new empty NewPaymentInfo stays in use and the pay button is
        // disabled.
        paymentInfo.setType(Payment.PAYMENT_CREDIT);
        boolean loaded = false;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", new Mappable[]{paymentInfo});
            Mappable mappable = response.getMappable();
            if(mappable instanceof NewPaymentInfo) {
                paymentInfo = (NewPaymentInfo) mappable;
                loaded = true;
            }
        } catch (Exception e) {
            Log.e(e);
        }
        pay.setEnabled(loaded);
        amount.setText(Utilities.formatCurrency(paymentInfo.getSubTotal()));
        // Tendered total is subtotal + final surcharge + gratuity + tip; e.g. 5000 + 150 + 800 + 0
        // = 5950.
        paymentInfo.setTendered(paymentInfo.getSubTotal() + paymentInfo.getFinalSurcharge() + paymentInfo.getGratuity() + paymentInfo.getTip());
        amount.addPointerReleasedListener(ev -> editAmount());
        // The server's subtotal becomes the cap before any edit can lower paymentInfo's subtotal.
        maxSubTotal = paymentInfo.getSubTotal();

        updateFromPaymentInfo();
    }

    /**
     * A null from the numpad leaves everything unchanged. A value up to maxSubTotal becomes the
     * new subtotal and triggers a recalculation. A larger value shows an error naming the maximum,
     * e.g. entering 6000 when 5000 is due.
     */
    private void editAmount() {
        Long subTotal = Numpad.getAmount(ResourceBundle.getInstance().getString("AMOUNT"), paymentInfo.getSubTotal());
        if(subTotal != null) {
            if (subTotal <= maxSubTotal) {
                paymentInfo.setSubTotal(subTotal);
                amount.setText(Utilities.formatCurrency(subTotal));
                updatePaymentInfo();
            } else {
                String[] params = {
                        Utilities.formatCurrency(maxSubTotal)
                };
                new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("AMOUNT_GREAT_THAN_DUE", params)).show();
            }
        }
    }

    /**
     * The CustomerPayment form is shown first. callSerially queues the rest for a later EDT cycle,
     * where the form receives this paymentInfo and processes it, and is then replaced by a fresh
     * CustomerPayment.
     */
    private void pay() {
        CustomerPayment customerPayment = new CustomerPayment();
        FormManager.show(customerPayment);
        Display.getInstance().invokeWithoutBlocking(() -> Display.getInstance().callSerially(() -> {
                    customerPayment.updatePaymentInfo(paymentInfo);
                    customerPayment.process();
                    FormManager.show(new CustomerPayment());
                }
        ));
    }

    /**
     * Gratuity follows the share of the subtotal being paid: unpaid gratuity is max(0, gratuity -
     * gratuityPaid), scaled by subTotal / maxSubTotal. E.g. unpaid 800 with 2500 of 5000 gives 0.5
     * and a gratuity of 400. If both amounts are 0, the share is NaN and Math.round turns the
     * gratuity into 0.
     */
    private void updatePaymentInfo() {
        long remainingGratuity = Math.max(0, FormManager.getCheckedOutOrder().getGratuity() - FormManager.getCheckedOutOrder().getGratuityPaid());
        double percentage = (double)paymentInfo.getSubTotal() / maxSubTotal;

        paymentInfo.setGratuity(Math.round(remainingGratuity * percentage));
        // Surcharge is recalculated from the store settings for the new subtotal before the
        // tendered total is summed from it.
        paymentInfo.setSurcharge(Payment.calculateSurcharge(Manager.getStore(), paymentInfo.getSubTotal()));
        paymentInfo.setTendered(paymentInfo.getSubTotal() + paymentInfo.getFinalSurcharge() + paymentInfo.getGratuity() + paymentInfo.getTip());
        updateFromPaymentInfo();
    }

    /**
     * The surcharge label shows getSurcharge, while the total adds getFinalSurcharge, as in
     * updatePaymentInfo.
     */
    private void updateFromPaymentInfo() {
        gratuity.setText(Utilities.formatCurrency(paymentInfo.getGratuity()));
        surcharge.setText(Utilities.formatCurrency(paymentInfo.getSurcharge()));
        total.setText(Utilities.formatCurrency(paymentInfo.getTendered()));
        revalidate();
    }
}
