/*
 * Queues an email and/or SMS alert for an order whose total is zero and that has comps or
 * discounts. send requires the alert to be enabled, an email manager, a nonzero combined
 * comp-and-discount amount and a zero total. The message text is then built by getSubject and
 * getBody, which fill template placeholders through getString.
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
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

public class AlertOrderFullyComped extends com.selnoto.alert.AlertOrderFullyComped implements SettableId {

    public AlertOrderFullyComped() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    public String getSubject(Store store, CustomerOrder order, boolean sms) {
        // The locale comes from the inherited user field, which must hold a User for the cast to
        // succeed.
        String subject = super.getSubject(Selnoto.getResourceBundleLocale((User)user), sms);
        
        return getString(subject, store, order);
    }

    public String getBody(Store store, CustomerOrder order, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale((User)user);
        String body = super.getBody(locale, sms);
        body = getString(body, store, order);
        // Only the email version appends the printed order after a blank line; SMS text stays
        // template-only.
        if (!sms) {
            ByteArrayOutputStream orderData = new ByteArrayOutputStream();
            order.print(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), new PrintStream(orderData), 
                    locale, true, false);
            body += "\n\n" + orderData.toString();
        }
        
        return body;
    }

    public String getString(String string, Store store, CustomerOrder order) {
        Hashtable<String, String> p = new Hashtable<>();
        
        for (String key : params.getParamKeySet()) {
            p.put(key, params.getParam(key));
        }
        
        p.put("STORE_NAME", store.getName());        
        p.put("ORDER_NAME", order.getName());        
        // COMPED is the absolute value of comps plus discounts, formatted as an amount.
        p.put("COMPED", Formatter.formatAmount(Math.abs(order.getCompTotal() + order.getDiscountTotal())));
        
        return getString(string, p);
    }

    public void send(Store store, CustomerOrder order)  {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            // Both parts are needed: a comp of -1000 with a total of 0 sends, while a total of 0
            // with no comps or discounts does not.
            if (emailManager != null && 
                    Math.abs(order.getCompTotal() + order.getDiscountTotal()) > 0 &&
                    order.getTotal() == 0) {                     
                ResourceBundle resource = ResourceBundle.getInstance();
                // Email and SMS are checked independently, so one order can queue both; the SMS
                // goes to the SMS address alone, with no Cc or Bcc.
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, order, false), 
                            getBody(store, order, false), resource.getString("ALERT_EMAIL"));
                }
                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null, getSubject(store, order, true), 
                            getBody(store, order, true), resource.getString("ALERT_EMAIL"));
                }
            }
        }
    }
    
}
