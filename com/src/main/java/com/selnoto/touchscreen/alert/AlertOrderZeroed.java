/*
 * Queues an email and/or SMS alert whenever an order's total is exactly zero, whatever caused it.
 * send gates on the enabled flag, an email manager and the zero total. getSubject and getBody then
 * load the localized template and fill its placeholders through getString, and email bodies also
 * get a printout of the order.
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

public class AlertOrderZeroed extends com.selnoto.alert.AlertOrderZeroed implements SettableId {

    public AlertOrderZeroed() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        // -1 means no id, so the current one is kept.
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
        // SMS skips the printout to keep the message short.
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
        
        for (String key : params.getParamKeySet()) {
            p.put(key, params.getParam(key));
        }
        
        p.put("STORE_NAME", store.getName());        
        p.put("ORDER_NAME", order.getName());        
        // COMPED is filled even though send does not require comps, so it can be zero: a comp of 0
        // and a discount of 0 give the formatted amount of 0.
        p.put("COMPED", Formatter.formatAmount(Math.abs(order.getCompTotal() + order.getDiscountTotal())));
        
        return getString(string, p);
    }

    public void send(Store store, CustomerOrder order)  {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            // There is no comp or discount check here, so an order zeroed by any means triggers
            // the alert; an order with a nonzero total never does.
            if (emailManager != null && order.getTotal() == 0) {                     
                ResourceBundle resource = ResourceBundle.getInstance();
                // Email and SMS are independent; either, both or neither may be queued.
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
