/*
 * Builds and queues the assigned-driver alert for one order. send goes ahead only when the alert
 * is enabled, an email manager exists, the order has a customer and the order's driver equals this
 * alert's user. It then queues up to two messages: an email to the To/Cc/Bcc addresses and a
 * message to the SMS address, each only when that address is available. Subject and body come from
 * the parent's templates for the user's locale, filled by getString from the alert's params plus
 * store, order, driver and customer fields. Only the email body also gets a printed copy of the
 * order.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

public class AlertAssignedDriver extends com.selnoto.alert.AlertAssignedDriver implements SettableId {
    
    private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";

    public AlertAssignedDriver() {
        super(new AlertSystemParams());
    }

    /**
     * An id of -1 is ignored, so the alert keeps the id it already had.
     */
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    public String getSubject(Store store, CustomerOrder order, boolean sms) {
        String subject = super.getSubject(Selnoto.getResourceBundleLocale((User) this.user), sms);
        return getString(subject, store, order);
    }

    public String getBody(Store store, CustomerOrder order, boolean sms) {
        
        // The locale is read once because it serves both the body template and the order printout
        // below.
        String locale = Selnoto.getResourceBundleLocale((User) this.user);
        String body = super.getBody(locale, sms);
        body = getString(body, store, order);

        if (!sms) {
            // only appends order info if is not a sms  
            ByteArrayOutputStream orderData = new ByteArrayOutputStream();
            // The order is printed into an in-memory stream and appended after a blank line, so
            // the email body ends with the full order text.
            order.print(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), new PrintStream(orderData), locale, false, false);
            body += "\n\n" + orderData.toString();
        }

        return body;
    }

    public String getString(String string, Store store, CustomerOrder order) {

        Hashtable<String, String> p = new Hashtable<String, String>();
        for (String key : this.params.getParamKeySet()) {
            p.put(key, this.params.getParam(key));
        }
        
        // These keys are put after the params, so a param with the same name is overwritten.
        // Hashtable rejects null values, so each value put here must be non-null.
        p.put("STORE_NAME", store.getName());
        p.put("ORDER_NAME", order.getName());
        // An order with no driver shows "-" as the driver name.
        p.put("DRIVER_NAME", order.getDriver() == null ? "-" : order.getDriver().getName());
        
        // Without a customer the address keys are left out, so any params of the same name stay in
        // place.
        if (order.getCustomer() != null) {
            p.put("ADDRESS", order.getCustomer().getAddress());
            p.put("CITY", order.getCustomer().getCity());
            p.put("STATE", order.getCustomer().getState());
            p.put("ZIP", order.getCustomer().getPostalCode());
        }
        
        return getString(string, p);
    }
    
    public void send(Store store, CustomerOrder order) {
        
        if (!isDisabled()) {

            EmailManager emailManager = Manager.getEmailManager();

            if (emailManager != null && order.getCustomer() != null) {

                // Only the driver who is this alert's user gets it: an order assigned to another
                // driver, or to none, sends nothing.
                if (getUser() != null && order.getDriver() != null && order.getDriver().equals(getUser())) {
                    
                    ResourceBundle resource = ResourceBundle.getInstance();

                    if (isEmailAddressAvailable()) {
                        emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, order, false),
                                getBody(store, order, false), resource.getString("ALERT_EMAIL"));
                    }

                    // The SMS message goes to the SMS address alone, with no Cc or Bcc, and uses
                    // the SMS variants of the templates.
                    if (isSmsAvailable()) {
                        emailManager.addEmail(getSms(), null, null, getSubject(store, order, true),
                                getBody(store, order, true), resource.getString("ALERT_EMAIL"));
                    }
                }
            }
        }
    }
}
