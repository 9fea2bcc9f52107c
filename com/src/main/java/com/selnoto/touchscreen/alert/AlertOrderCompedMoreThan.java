/*
 * Queues an email and/or SMS alert when an order's comps and discounts together exceed a
 * configured amount. send checks the disabled flag, the email manager and the threshold. It then
 * builds the subject and body through getSubject and getBody, which both take a locale-specific
 * template from the superclass and fill its placeholders via getString. Email bodies also carry a
 * printed copy of the order; SMS bodies do not.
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

public class AlertOrderCompedMoreThan extends com.selnoto.alert.AlertOrderCompedMoreThan implements SettableId {

    public AlertOrderCompedMoreThan() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    public String getSubject(Store store, CustomerOrder order, boolean sms) {
        String subject = super.getSubject(Selnoto.getResourceBundleLocale((User)user), sms);
        
        return getString(subject, store, order);
    }

    public String getBody(Store store, CustomerOrder order, boolean sms) {
        String locale = Selnoto.getResourceBundleLocale((User)user);
        String body = super.getBody(locale, sms);
        body = getString(body, store, order);
        if (!sms) {
            ByteArrayOutputStream orderData = new ByteArrayOutputStream();
            order.print(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), new PrintStream(orderData), 
                    locale, true, false);
            body += "\n\n" + orderData.toString();
        }
        
        return body;
    }

    public String getString(String string, Store store, CustomerOrder order) {
        Hashtable<String, String> p = new Hashtable<String, String>();
        
        // Configured params are copied first, so the store, order and COMPED values put afterwards
        // replace any param with the same key. Hashtable rejects null values, so every param and
        // name put here must be non-null.
        for (String key : params.getParamKeySet()) {
            p.put(key, params.getParam(key));
        }
        
        p.put("STORE_NAME", store.getName());        
        p.put("ORDER_NAME", order.getName());        
        // Comps and discounts are summed and made positive: a comp of -500 plus a discount of -250
        // gives -750, shown as the amount 750.
        p.put("COMPED", Formatter.formatAmount(Math.abs(order.getCompTotal() + order.getDiscountTotal())));
        
        return getString(string, p);
    }

    public void send(Store store, CustomerOrder order)  {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            // The comparison is strict, so a combined amount exactly equal to COMP_AMOUNT sends
            // nothing; with no email manager nothing is sent either.
            if (emailManager != null && 
                    Math.abs(order.getCompTotal() + order.getDiscountTotal()) > Formatter.parseAmount(getParam("COMP_AMOUNT"))) {                     
                ResourceBundle resource = ResourceBundle.getInstance();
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
