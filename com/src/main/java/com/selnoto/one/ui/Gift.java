/*
 * Offers gift card activation, balance top-up, balance check and, for most gift handlers, balance
 * transfer. Each action builds a NewPaymentInfo of type PAYMENT_GIFT, either from the numpad when
 * the payment terminal handles gift cards or from a GiftForm, and posts it to a /ui/payment/
 * endpoint while the processing overlay is shown. Activation and top-up replies that carry an
 * Order replace the current order and close this menu, then either reopen the menu or open the
 * order screen. A balance reply is shown as a notification.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.Payment;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

public class Gift extends Container {

    private final boolean usePaymentTerminal;
    /**
     * Stays null when the gift handler is one of the two classes excluded in the constructor, and
     * the button is then left out of the layout.
     */
    private SelnotoButton transfer = null;

    public Gift() {
        super(BoxLayout.y());
        // When true, amounts come from the numpad and the terminal reads the card. Otherwise
        // GiftForm collects the card data. The same PAYMENT_GIFT is sent as the payment type in
        // every request.
        usePaymentTerminal = Manager.getTerminal().isSupportedByPaymentTerminal(Manager.getStore(), Payment.PAYMENT_GIFT);
        // Shared template, so every button places its text below its icon.
        SelnotoButton.Builder base = new SelnotoButton.Builder()
                .setTextPosition(Component.BOTTOM);
        SelnotoButton activate = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString("ACTIVATE").toUpperCase())
                .setIcon("open")
                .addActionListener(ev->activate())
                .build();
        SelnotoButton add = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString("ADD_BALANCE").toUpperCase())
                .setIcon("plus")
                .addActionListener(ev->addBalance())
                .build();
        SelnotoButton get = new SelnotoButton.Builder(base)
                .setText(ResourceBundle.getInstance().getString("GET_BALANCE").toUpperCase())
                .setIcon("ok")
                .addActionListener(ev->getBalance())
                .build();
        // Handlers are matched by their exact class name string, so a subclass of either handler
        // still gets the transfer button.
        if(!Manager.getGiftPaymentHandler().getClass().getName().equals("com.selnoto.host.factor4.PaymentHandler") &&
                !Manager.getGiftPaymentHandler().getClass().getName().equals("com.selnoto.host.mercury.GiftHandler")) {
            transfer = new SelnotoButton.Builder(base)
                    .setText(ResourceBundle.getInstance().getString("TRANSFER_BALANCE").toUpperCase())
                    .setIcon("move")
                    .addActionListener(ev->transfer())
                    .build();
        }
        if(transfer != null) {
            addAll(activate, add, get, transfer);
        } else {
            addAll(activate, add, get);
        }
    }
    
    private void activate() {
        NewPaymentInfo newPaymentInfo = null;
        if(usePaymentTerminal) {
            // A null amount means the numpad was cancelled and nothing is sent; an amount of zero
            // or less only shows a notice.
            Long amount = Numpad.getAmount(ResourceBundle.getInstance().getString("GIFT") + " (" + ResourceBundle.getInstance().getString("ACTIVATE") + ")", 0l);
            if(amount != null) {
                if(amount <= 0) {
                    new Notification(ResourceBundle.getInstance().getString("GIFT"), ResourceBundle.getInstance().getString("AMOUNT_GREATER_THAN_ZERO")).show();
                } else {
                    newPaymentInfo = new NewPaymentInfo();
                    newPaymentInfo.setType(Payment.PAYMENT_GIFT);
                    newPaymentInfo.setSubTotal(amount);
                }
            }
        } else {
            // On this path the form supplies the whole request, and a null result sends nothing.
            newPaymentInfo = GiftForm.show(ResourceBundle.getInstance().getString("ACTIVATE"), new GiftForm(GiftForm.ACTIVATE));
        }
        if(newPaymentInfo != null) {
            AsyncModal.showProcessing();
            try {
                // The timeout comes from PAYMENT_TRANSACTION_TIMEOUT with a default of 30000, and
                // all four requests use it.
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/activate", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), new Mappable[] { newPaymentInfo });
                Mappable mappable = response.getMappable();
                if(mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)mappable;
                    // Read before FormManager.setOrder runs, so it reflects whether an order was
                    // open when the action started.
                    boolean inOrder = FormManager.getCheckedOutOrder() != null;
                    FormManager.setOrder(order);
                    Utilities.close(this);
                    // If an order was already open, the menu is reopened in a new modal; otherwise
                    // the returned order is shown on the order screen.
                    if(inOrder) {
                        show();
                    } else {
                        FormManager.orderScreen();
                    }
                } else if(mappable instanceof Status) {
                    Status status = (Status)mappable;
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    private void addBalance() {
        NewPaymentInfo newPaymentInfo = null;
        if(usePaymentTerminal) {
            Long amount = Numpad.getAmount("" + ResourceBundle.getInstance().getString("GIFT") + " (" + ResourceBundle.getInstance().getString("ADD_BALANCE") + ")", 0l);
            if(amount != null) {
                if(amount <= 0) {
                    new Notification(ResourceBundle.getInstance().getString("GIFT"), ResourceBundle.getInstance().getString("AMOUNT_GREATER_THAN_ZERO")).show();
                } else {
                    newPaymentInfo = new NewPaymentInfo();
                    newPaymentInfo.setType(Payment.PAYMENT_GIFT);
                    newPaymentInfo.setSubTotal(amount);
                }
            }
        } else {
            // Unlike activate and getBalance, this call passes only the title and no GiftForm.
            newPaymentInfo = GiftForm.show(ResourceBundle.getInstance().getString("ADD_BALANCE"));
        }
        if(newPaymentInfo != null) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/addBalance", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), new Mappable[] { newPaymentInfo });
                Mappable mappable = response.getMappable();
                // Any reply other than an Order leaves the menu open and unchanged.
                if(mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)mappable;
                    boolean inOrder = FormManager.getCheckedOutOrder() != null;
                    FormManager.setOrder(order);
                    Utilities.close(this);
                    if(inOrder) {
                        show();
                    } else {
                        FormManager.orderScreen();
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    private void getBalance() {
        NewPaymentInfo newPaymentInfo = null;
        // The terminal path asks for nothing and sends only the payment type.
        if(usePaymentTerminal) {
            newPaymentInfo = new NewPaymentInfo();
            newPaymentInfo.setType(Payment.PAYMENT_GIFT);
        } else {
            newPaymentInfo = GiftForm.show(ResourceBundle.getInstance().getString("GET_BALANCE"), new GiftForm(GiftForm.CHECK_BALANCE));
        }
        if(newPaymentInfo != null) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/balance", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), new Mappable[] { newPaymentInfo });
                Mappable mappable = response.getMappable();
                if(mappable instanceof Status) {
                    Status status = (Status)mappable;
                    // Only a successful status with a non-empty message is shown; failures and
                    // other replies show nothing here.
                    if(status.isSuccess() && status.getMessage() != null && !status.getMessage().isEmpty()) {
                        new Notification(ResourceBundle.getInstance().getString("BALANCE"), status.getMessage()).show();
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    private void transfer() {
        NewPaymentInfo newPaymentInfo = null;
        // The terminal path asks for nothing and sends a from-number of "1" with empty from-card
        // data.
        if(usePaymentTerminal) {
            newPaymentInfo = new NewPaymentInfo();
            newPaymentInfo.setType(Payment.PAYMENT_GIFT);
            newPaymentInfo.setNumberFrom("1");
            newPaymentInfo.setPaymentCardDataFrom(new PaymentCardData());
        } else {
            // Both cards are read in CHECK_BALANCE mode, and cancelling either one sends nothing.
            NewPaymentInfo transferFrom = GiftForm.show(ResourceBundle.getInstance().getString("TRANSFER_FROM"), new GiftForm(GiftForm.CHECK_BALANCE));
            if(transferFrom != null) {
                NewPaymentInfo transferTo = GiftForm.show(ResourceBundle.getInstance().getString("TRANSFER_TO"), new GiftForm(GiftForm.CHECK_BALANCE));
                if(transferTo != null) {
                    // The first card's number and card data move into the from fields, then the
                    // second card's fill the main fields, so one object carries both source and
                    // target.
                    transferFrom.setNumberFrom(transferFrom.getNumber());
                    transferFrom.setPaymentCardDataFrom(transferFrom.getPaymentCardData());
                    transferFrom.setNumber(transferTo.getNumber());
                    transferFrom.setPaymentCardData(transferTo.getPaymentCardData());
                    newPaymentInfo = transferFrom;
                }
            }
        }
        if(newPaymentInfo != null) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/transfer", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), new Mappable[] { newPaymentInfo });
                response.getMappable();
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    public static void show() {
        // A fresh menu is built on each call, so the handler check and terminal support are
        // evaluated again every time it opens.
        new Modal(ResourceBundle.getInstance().getString("MAIN_MENU_GIFT"), new Gift()).show();
    }
    
}
