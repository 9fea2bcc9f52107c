/*
 * Shows a gift-card summary inside a modal: the customer's name and card balance. When the balance
 * is positive, it also shows the checked-out order's amount due, the balance that would remain
 * after paying it, and a Pay button. show() builds the summary, shows it in a Modal, and reads the
 * payment info that submit() stored. That value is null if cancel closed the modal or the
 * payment-type request failed. submit() asks the web service to add a payment of type 7 to the
 * checked-out order, fills in the tendered amount and the customer, and closes the modal.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.ResourceBundle;

public class GiftSummary extends Container {
    private final int m = Utilities.getMargin();
    private final Customer customer;
    /**
     * Null until submit() runs; show() returns this value.
     */
    private NewPaymentInfo newPaymentInfo;

    public GiftSummary(Customer customer) {
        super(new BorderLayout());

        Container container = new Container(BoxLayout.y());
        Container balanceRow = new Container(new BorderLayout());
        Container buttons = new Container(BoxLayout.xCenter());
        Divider divider = new Divider();
        // The full name is preferred; the plain name is used when the full name is null or empty.
        Label customerName = new Label(customer.getFullName() != null && !customer.getFullName().isEmpty() ? customer.getFullName() : customer.getName());
        Label balanceLabel = new Label(ResourceBundle.getInstance().getString("BALANCE"));
        Label balance = new Label(Utilities.formatCurrency(0l));
        Font largeFont = Utilities.font(Configuration.getKioskGiftSummaryFontSize() * 1.2f);
        Font font = Utilities.font(Configuration.getKioskGiftSummaryFontSize());
	// The balance stays 0 if getBalance throws; the error is only logged. A balance of 0 shows no
	// Pay button, so the modal offers only Cancel.
	long balanceAmt = 0;

        SelnotoButton cancel = new SelnotoButton.Builder()
                .setBgColor(0x275278)
                .setFontColor(0xffffff)
                .setIcon("cancel")
                .setText(ResourceBundle.getInstance().getString("CANCEL").toUpperCase())
                .addActionListener(ev -> Utilities.close(this))
                .setMargin(0, 0, 0, m)
                .build();

        divider.getAllStyles().setMargin(m, m, 0, 0);
        divider.getAllStyles().setBgColor(0x275278);
        customerName.getAllStyles().setFont(largeFont);
        customerName.getAllStyles().setFgColor(0x0c0d34);
        customerName.getAllStyles().setAlignment(CENTER);
        customerName.getAllStyles().setMargin(m, m * 2, 0, 0);

        balanceLabel.getAllStyles().setFont(font);
        balanceLabel.getAllStyles().setFgColor(0x0c0d34);
        balance.getAllStyles().setFont(font);
        balance.getAllStyles().setFgColor(0x0c0d34);

        balanceRow.getAllStyles().setMargin(m, m, 0, 0);

	try {
	        balanceAmt = customer.getBalance(Manager.getStore());
	} catch (Exception e) {
		Log.e(e);
	}
        balance.setText(Utilities.formatCurrency(balanceAmt));

        balanceRow.add(BorderLayout.WEST, balanceLabel);
        balanceRow.add(BorderLayout.EAST, balance);

        container.addAll(customerName, balanceRow);
        buttons.add(cancel);

        // The payment rows and the Pay button exist only for a positive balance.
        if (balanceAmt > 0) {
            Container amountDueRow = new Container(new BorderLayout()); 
            Container remainingRow = new Container(new BorderLayout());
            Label amountDueLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT_DUE"));
            Label remainingLabel = new Label(ResourceBundle.getInstance().getString("REMAINING_BALANCE"));
            Label amountDue = new Label(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getBalanceDue()));
            Label remaining = new Label(Utilities.formatCurrency(0l));
            SelnotoButton pay = new SelnotoButton.Builder()
                    .setBgColor(0x50b9de)
                    .setFontColor(0xffffff)
                    .setIcon("pay")
                    .setText(ResourceBundle.getInstance().getString("PAY").toUpperCase())
                    .addActionListener(ev -> submit())
                    .setMargin(0, 0, m, 0)
                    .build();

            amountDueLabel.getAllStyles().setFont(font);
            amountDueLabel.getAllStyles().setFgColor(0x0c0d34);
            remainingLabel.getAllStyles().setFont(font);
            remainingLabel.getAllStyles().setFgColor(0x0c0d34);
            amountDue.getAllStyles().setFont(font);
            amountDue.getAllStyles().setFgColor(0x0c0d34);
            remaining.getAllStyles().setFont(font);
            remaining.getAllStyles().setFgColor(0x0c0d34);

            amountDueRow.getAllStyles().setMargin(m, m, 0, 0);
            remainingRow.getAllStyles().setMargin(m, m, 0, 0);
            // The remaining balance is floored at zero. For example, a balance of 5000 against
            // 7250 due shows 0, and a balance of 10000 against 7250 due shows 2750.
            remaining.setText(Utilities.formatCurrency(Math.max(0l, balanceAmt - FormManager.getCheckedOutOrder().getBalanceDue())));

            amountDueRow.add(BorderLayout.WEST, amountDueLabel);
            amountDueRow.add(BorderLayout.EAST, amountDue);
            remainingRow.add(BorderLayout.WEST, remainingLabel);
            remainingRow.add(BorderLayout.EAST, remaining);

            container.addAll(amountDueRow, divider, remainingRow);
            buttons.add(pay);
            // Cancel and Pay are given the same size so the centered pair lines up.
            setSameSize(cancel, pay);
        }

        container.getAllStyles().setMargin(m * 2, m * 2, m * 2, m * 2);
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, buttons);
        this.customer = customer;
    }

    public NewPaymentInfo getNewPaymentInfo() {
        return newPaymentInfo;
    }

    /**
     * The local newPaymentInfo shadows the field. It is replaced by the service's reply, and
     * tendered is set to subtotal + final surcharge + gratuity + tip from that reply. npi stays
     * null when the reply is not a NewPaymentInfo or the request throws.
     */
    private NewPaymentInfo createNewPaymentInfo() {
	NewPaymentInfo npi = null;
        NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
        newPaymentInfo.setType(7);
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentType", new Mappable[]{newPaymentInfo});
            Mappable mappable = response.getMappable();
            if (mappable instanceof NewPaymentInfo) {
                newPaymentInfo = (NewPaymentInfo)mappable;
                newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
		npi = newPaymentInfo;
            } 
        } catch (Exception e) {
            Log.e(e);
        }
	return npi;
    }

    /**
     * The result is stored even when it is null, so show() returns null after a failed request.
     * Only a non-null result gets the customer's id and name.
     */
    private void submit() {
	NewPaymentInfo newPaymentInfo = createNewPaymentInfo();
        // null when the payment type request failed
        if (newPaymentInfo != null) {
            newPaymentInfo.setCustomer(customer.getId());
            newPaymentInfo.setName(customer.getName());
        }
        this.newPaymentInfo = newPaymentInfo;
        Utilities.close(this);
    }

    /**
     * Reads the stored payment info after the modal's show() call returns: the submitted payment,
     * or null when Cancel closed the modal or the request failed.
     */
    public static NewPaymentInfo show(Customer customer) {
        GiftSummary giftSummary = new GiftSummary(customer);
        new Modal(ResourceBundle.getInstance().getString("GIFT_CARD"), giftSummary).show();
	return giftSummary.getNewPaymentInfo();
    }
}
