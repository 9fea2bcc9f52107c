/*
 * Queues an email and/or SMS alert whenever a payment is voided, with no threshold: send only
 * checks that the alert is enabled and that an email manager exists. getSubject and getBody load
 * the template in the user's locale and fill it from getString, which describes the payment, its
 * order and who created and voided it. Unlike the order alerts, no order printout is appended, so
 * email and SMS bodies differ only by template.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

public class AlertPaymentVoided extends com.selnoto.alert.AlertPaymentVoided implements SettableId {

    public AlertPaymentVoided() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    public String getSubject(Store store, Payment payment, boolean sms) {
        // The cast requires the inherited user field to hold a User.
        String subject = super.getSubject(Selnoto.getResourceBundleLocale((User)user), sms);
        
        return getString(subject, store, payment);
    }

    public String getBody(Store store, Payment payment, boolean sms) {
        String body = super.getBody(Selnoto.getResourceBundleLocale((User)user), sms);
        
        return getString(body, store, payment);
    }

    public String getString(String string, Store store, Payment payment) {
        Hashtable<String, String> p = new Hashtable<>();
        
        for (String key : params.getParamKeySet()) {
            p.put(key, params.getParam(key));
        }
        
        p.put("STORE_NAME", store.getName());        
        p.put("ORDER_NAME", payment.getOrder().getName());        
        p.put("ORDER_ID", Long.toString(payment.getOrder().getId()));
        // The payment name is localized with the same user locale as the template.
        p.put("NAME", payment.getPaymentName(Selnoto.getResourceBundleLocale((User)user)));
        // getCreatedBy and getVoidBy must return non-null values here, since toString is called on
        // them directly.
        p.put("CREATED_BY", payment.getCreatedBy().toString());
        p.put("VOIDED_BY", payment.getVoidBy().toString());
        p.put("SUB_TOTAL", Formatter.formatAmount(payment.getSubTotal()));
        p.put("SURCHARGE", Formatter.formatAmount(payment.getSurcharge()));
        p.put("GRATUITY", Formatter.formatAmount(payment.getGratuity()));
        p.put("TIP", Formatter.formatAmount(payment.getTip()));
        p.put("TOTAL", Formatter.formatAmount(payment.getTotal()));
        // Reference number, number and approval may be null, so they become empty strings;
        // Hashtable would throw on a null value.
        p.put("REF_NUM", payment.getReferenceNumber() == null ? "" : payment.getReferenceNumber());
        p.put("NUMBER", payment.getNumber() == null ? "" : payment.getNumber());
        p.put("APPROVAL", payment.getApproval() == null ? "" : payment.getApproval());
        
        return getString(string, p);
    }

    public void send(Store store, Payment payment)  {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            // There is no amount or state check: every call on an enabled alert queues a message.
            if (emailManager != null) { 
                ResourceBundle resource = ResourceBundle.getInstance();
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, payment, false), 
                            getBody(store, payment, false), resource.getString("ALERT_EMAIL"));
                }
                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null, getSubject(store, payment, true), 
                            getBody(store, payment, true), resource.getString("ALERT_EMAIL"));
                }
            }
        }
    }
    
}
