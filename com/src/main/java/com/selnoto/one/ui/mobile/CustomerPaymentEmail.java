/*
 * A modal shown after a payment is approved asks for an email address to send a receipt to. The
 * send button is enabled only while the typed text passes the email check, and skip just disposes
 * the modal. On send, the checked-out order's customer gets the address: an existing customer with
 * no email is updated with a PUT to the customer endpoint. An order with no customer gets a new
 * customer, and the returned one, given directly or inside a Status, is attached to the order. The
 * receipt is then registered with the email manager for the order's remote id, and the modal
 * closes.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

public class CustomerPaymentEmail extends Modal {

    private final int m = Utilities.getMargin();

    /**
     * The whole form is built at once, under the title found at the PAYMENT_APPROVED key.
     */
    public CustomerPaymentEmail() {
        super(ResourceBundle.getInstance().getString("PAYMENT_APPROVED"));
        initForm();
    }

    private void initForm() {
        Container container = new Container(new BorderLayout());
        Container box = new Container(BoxLayout.y());
        SpanLabel instruction = new SpanLabel(ResourceBundle.getInstance().getString("ENTER_EMAIL_FOR_RECEIPT"));
        SelnotoInput email = new SelnotoInput(TextField.ANY);
        // Skip only disposes the modal, so no customer or receipt data is written.
        SelnotoButton noThanks = SelnotoButton.Builder.cancel()
                .addActionListener(ev -> dispose())
                .setText(ResourceBundle.getInstance().getString("SKIP").toUpperCase())
                .build();
        SelnotoButton send = SelnotoButton.Builder.send()
                .setBgColor(0x890C7)
                .build();
        instruction.getTextAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize()));
        instruction.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        // The text is read when the button is clicked, not when the listener is set up, so the
        // latest edit is sent.
        send.addActionListener(ev -> sendEmail(email.getText(), email, send));
        email.addDataChangedListener((t, i) -> validateEmail(email.getText(), send, email));
        // The button starts disabled because the field starts empty; the data-change listener
        // enables it once the email check accepts the text.
        send.setEnabled(false);
        box.addAll(instruction, email);
        container.add(BorderLayout.CENTER, box);
        container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(noThanks, send));
        setContent(container);
    }

    private void sendEmail(String text, SelnotoInput email, SelnotoButton send) {
        // The input is checked again at send time, and a missing email manager is also reported as
        // an invalid email; the modal stays open in every case handled here.
        if (text == null || text.isEmpty() || !Utilities.isEmail(text) || Manager.getEmailManager() == null) {
            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("INVALID_EMAIL")).show();
        } else {
            // The outer finally below disposes this indicator whether the steps that follow
            // succeed or throw.
            AsyncModal.showProcessing();
            try {
                Customer customer = FormManager.getCheckedOutOrder().getCustomer();
                if (customer != null) {
                    // An address the customer already has is kept, but the receipt below still
                    // goes to the typed text.
                    if (customer.getEmailAddress() == null || customer.getEmailAddress().isEmpty()) {
                        customer.setEmailAddress(text);
                        AsyncModal.showProcessing();
                        try {
                            FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                        } catch (Exception ex) {
                            Log.e(ex);
                        } finally {
                            AsyncModal.disposeProcessing();
                        }
                    }
                } else {
                    // The new customer uses the email as its name, with empty first and last
                    // names.
                    customer = new Customer();
                    customer.setFirstName("");
                    customer.setLastName("");
                    customer.setName(text);
                    customer.setEmailAddress(text);
                    AsyncModal.showProcessing();
                    try {
                        RequestEventMessage r = FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                        Mappable m = r.getMappable();
                        // The response may hold the customer itself or a Status wrapping it; any
                        // other result leaves the order without a customer.
                        if (m instanceof Customer) {
                            customer = (Customer) m;
                            UpdateOrder updateOrder = new UpdateOrder();
                            updateOrder.setCustomer(customer);
                            FormManager.updateOrder(updateOrder);
                        } else if (m instanceof Status) {
                            Status status = (Status) m;
                            m = status.getStatus();
                            if (m instanceof Customer) {
                                customer = (Customer) m;
                                UpdateOrder updateOrder = new UpdateOrder();
                                updateOrder.setCustomer(customer);
                                FormManager.updateOrder(updateOrder);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(ex);
                    } finally {
                        AsyncModal.disposeProcessing();
                    }
                }
                // This runs after all three customer branches, even when the PUT threw, and always
                // uses the typed text.
                Manager.getEmailManager().addOrderReceipt(text, FormManager.getCheckedOutOrder().getRemoteId());
                send.setText("SENT");
                send.setIcon("ok");
                Utilities.close(this);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    private void validateEmail(String text, SelnotoButton send, SelnotoInput email) {
        // This only toggles the button, so whether null text is accepted is up to
        // Utilities.isEmail.
        boolean emailAddress = Utilities.isEmail(text);
        send.setEnabled(emailAddress);
    }
}
