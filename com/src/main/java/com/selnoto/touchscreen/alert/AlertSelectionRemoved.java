/*
 * Queues an email and/or SMS alert each time a selection is removed from an order, with no
 * condition beyond the alert being enabled and an email manager existing. The details of the
 * change are passed unchanged from send through getSubject and getBody into getString, which turns
 * them into template placeholders. These details are the terminal, the acting user, an optional
 * forcing user, the old and new quantity and price, and the reason.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.Selection;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

public class AlertSelectionRemoved extends com.selnoto.alert.AlertSelectionRemoved implements SettableId {

    public AlertSelectionRemoved() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    public String getSubject(Store store, Terminal terminal, User user, User forcedBy, Selection selection, int oldQuantity, 
            int newQuantity, long oldPrice, long newPrice, String reason, boolean sms) {
        // The user parameter shadows the inherited user field, so the template locale follows the
        // user passed in rather than the alert's own user.
        String subject = super.getSubject(Selnoto.getResourceBundleLocale(user), sms);
        
        return getString(subject, store, terminal, user, forcedBy, selection, oldQuantity, newQuantity, oldPrice, newPrice, reason);
    }

    public String getBody(Store store, Terminal terminal, User user, User forcedBy, Selection selection, int oldQuantity, 
            int newQuantity, long oldPrice, long newPrice, String reason, boolean sms) {
        String body = super.getBody(Selnoto.getResourceBundleLocale(user), sms);
        
        return getString(body, store, terminal, user, forcedBy, selection, oldQuantity, newQuantity, oldPrice, newPrice, reason);
    }

    public String getString(String string, Store store, Terminal terminal, User user, 
            User forcedBy, Selection selection, int oldQuantity, 
            int newQuantity, long oldPrice, long newPrice, String reason) {
        // Params are put first so the event values below replace any same-named param.
        Hashtable<String, String> p = new Hashtable<>();
        
        for (String key : params.getParamKeySet()) {
            p.put(key, params.getParam(key));
        }

        p.put("STORE_NAME", store.getName());        
        p.put("TERMINAL_NAME", terminal.getName());        
        p.put("USER_NAME", user.getName());        
        // A missing forcing user is shown as a dash.
        p.put("FORCED_BY_NAME", forcedBy == null ? "-" : forcedBy.getName());        
        p.put("ORDER_NAME", selection.getOrder().getName());        
        p.put("OLD_QUANTITY", Integer.toString(oldQuantity));        
        p.put("NEW_QUANTITY", Integer.toString(newQuantity));        
        // Prices are long amounts formatted as money, while quantities are written as plain
        // integers.
        p.put("OLD_PRICE", Formatter.formatAmount(oldPrice));        
        p.put("NEW_PRICE", Formatter.formatAmount(newPrice));        
        // The reason goes in as given; Hashtable rejects null values, so callers must pass a
        // non-null reason, and the same holds for every name put here.
        p.put("REASON", reason);        
        // The order name is reached through the selection, so the selection must belong to an
        // order.
        p.put("SELECTION_NAME", selection.getNameIncludingMultiplierAndPrefix());
        
        return getString(string, p);
    }

    public void send(Store store, Terminal terminal, User user, User forcedBy, Selection selection, int oldQuantity, 
            int newQuantity, long oldPrice, long newPrice, String reason)  {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            // Every removal on an enabled alert queues a message. Subject and body are rebuilt
            // separately for email and SMS, so getString runs four times when both are available.
            if (emailManager != null) { 
                ResourceBundle resource = ResourceBundle.getInstance();
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, terminal, user, forcedBy, selection, oldQuantity, newQuantity, 
                            oldPrice,  newPrice, reason, false), 
                            getBody(store, terminal, user, forcedBy, selection, oldQuantity, newQuantity, oldPrice,  newPrice, reason, false), 
                            resource.getString("ALERT_EMAIL"));
                }
                // The SMS copy goes to the SMS address only, without Cc or Bcc.
                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null, getSubject(store, terminal, user, forcedBy, selection, oldQuantity, newQuantity, 
                            oldPrice,  newPrice, reason, true), 
                            getBody(store, terminal, user, forcedBy, selection, oldQuantity, newQuantity, oldPrice, newPrice, reason, true), 
                            resource.getString("ALERT_EMAIL"));
                }
            }
        }
    }
    
}
