package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.OrderPayment;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.mobile.PaymentScreen;
import com.selnoto.one.ui.mobile.PaymentsScreen;
import com.selnoto.util.ResourceBundle;

/**
 * Two-button panel shown in a modal: start a new order, or check out and pay the next order from
 * the same TYPE_DRIVE_THRU queue.
 */
public class DriveThru extends Container {
    private DriveThru() {
        super(BoxLayout.y());
        SelnotoButton.Builder base = new SelnotoButton.Builder().setTextPosition(BOTTOM);
        SelnotoButton newOrder = new SelnotoButton.Builder(base).setBgColor(0x48c0b9)
                .setText(ResourceBundle.getInstance().getString("NEW").toUpperCase()).setIcon("add")
                .addActionListener(ev -> newOrder()).build();
        SelnotoButton pay = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString("PAY").toUpperCase()).setIcon("pay")
                .addActionListener(ev -> pay()).build();
        setSameSize(newOrder, pay);
        addAll(newOrder, pay);
    }

    private void newOrder() {
        Utilities.close(this);
        // TYPE_DRIVE_THRU must match the -10 in the checkout path in pay(), so both buttons work on
        // the same queue.
        FormManager.newOrder(CustomerOrder.TYPE_DRIVE_THRU);
    }

    private void pay() {
        Utilities.close(this);
        // The processing indicator is disposed in the finally block, so it goes away even when the
        // request throws.
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/checkOutNextQS/-10");
            Mappable mappable = response.getMappable();
            // Any other response shows nothing, and this panel has already been closed.
            if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order) mappable;
                FormManager.setOrder(order);
                Utilities.close(this);
                // When a donation prompt is due and Charity.show() returns false, no payment
                // screen opens.
                if (!FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show()) {
                    // Orders that already have payments go to the payments list; others go
                    // straight to a single payment. MOBILE mode picks the mobile screens.
                    if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                        if (FormManager.getMode() == FormManager.MOBILE) {
                            FormManager.show(new PaymentsScreen());
                        } else {
                            FormManager.show(new OrderPayments());
                        }
                    } else {
                        if (FormManager.getMode() == FormManager.MOBILE) {
                            FormManager.show(new PaymentScreen());
                        } else {
                            FormManager.show(new OrderPayment());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    static public void show() {
        (new Modal(ResourceBundle.getInstance().getString("DRIVE_THRU"), new DriveThru())).show();
    }
}
