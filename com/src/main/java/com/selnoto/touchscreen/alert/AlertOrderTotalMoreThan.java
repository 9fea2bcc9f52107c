/*
 * Queues an email and/or SMS alert when an order's total goes above the configured TOTAL_AMOUNT.
 * send checks that the alert is enabled, that an email manager exists and that the threshold is
 * crossed. getSubject and getBody then load the template in the user's locale and fill it via
 * getString, which supplies STORE_NAME, ORDER_NAME and TOTAL on top of the configured params.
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

public class AlertOrderTotalMoreThan extends com.selnoto.alert.AlertOrderTotalMoreThan implements SettableId {

    public AlertOrderTotalMoreThan() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        // Ignoring -1 leaves any id already set unchanged.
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
            // Unlike the comped alerts in this package, this printout passes false as the sixth
            // argument; the printed order is appended only to email bodies.
            order.print(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), new PrintStream(orderData), 
                    locale, false, false);
            body += "\n\n" + orderData.toString();
        }
        
        return body;
    }

    public String getString(String string, Store store, CustomerOrder order) {
        Hashtable<String, String> p = new Hashtable<>();
        
        // Params go in first so the computed keys put below override any same-named param;
        // Hashtable throws on a null value.
        for (String key : params.getParamKeySet()) {
            p.put(key, params.getParam(key));
        }
        
        p.put("STORE_NAME", store.getName());        
        p.put("ORDER_NAME", order.getName());        
        p.put("TOTAL", Formatter.formatAmount(order.getTotal()));
        
        return getString(string, p);
    }

    public void send(Store store, CustomerOrder order)  {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            if (emailManager != null && 
                    order.getTotal() > Formatter.parseAmount(getParam("TOTAL_AMOUNT"))) {                     
                ResourceBundle resource = ResourceBundle.getInstance();
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, order, false), 
                            getBody(store, order, false), resource.getString("ALERT_EMAIL"));
                }
                // SMS is queued separately from email, to the SMS address with no Cc or Bcc.
                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null, getSubject(store, order, true), 
                            getBody(store, order, true), resource.getString("ALERT_EMAIL"));
                }
            }
        }
    }
    
}
