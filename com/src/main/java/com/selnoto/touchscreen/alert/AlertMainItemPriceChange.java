/*
 * Builds and queues the alert raised when a main item's price changes. send works only when the
 * alert is enabled and an email manager exists. It then queues an email to To/Cc/Bcc and a message
 * to the SMS address, each only when that address is available. Both messages use the parent's
 * templates for the user's locale, filled by getString with the params plus store, item and user
 * names and the old and new prices.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.MainItem;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

/**
 * Price-change alert. Unlike the availability alert, it takes com.selnoto.MainItem, not the
 * touchscreen MainItem.
 */
public class AlertMainItemPriceChange extends com.selnoto.alert.AlertMainItemPriceChange implements SettableId {
    
    public AlertMainItemPriceChange() {
        super(new AlertSystemParams());
    }

    /**
     * An id of -1 leaves the current id unchanged.
     */
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    public String getSubject(Store store, MainItem item, User user, long oldPrice, boolean sms) {
        String subject = super.getSubject(Selnoto.getResourceBundleLocale(user), sms);
        return getString(subject, store, item, user, oldPrice);
    }

    public String getBody(Store store, MainItem item, User user, long oldPrice, boolean sms) {
        String body = super.getBody(Selnoto.getResourceBundleLocale(user), sms);
        return getString(body, store, item, user, oldPrice);
    }

    public String getString(String string, Store store, MainItem item, User user, long oldPrice) {

        Hashtable<String, String> p = new Hashtable<String, String>();
        for (String key : this.params.getParamKeySet()) {
            p.put(key, this.params.getParam(key));
        }
        
        // Fixed keys are put after the params and override any param with the same name.
        p.put("STORE_NAME", store.getName());
        p.put("ITEM_NAME", item.getName());
        p.put("USER_NAME", user.getName());
        // The old price comes from the caller and the new one from the item, so the item must
        // already carry the new price. Both are long amounts formatted by Formatter.formatAmount.
        p.put("OLD_PRICE", Formatter.formatAmount(oldPrice));
        p.put("NEW_PRICE", Formatter.formatAmount(item.getPrice()));
        
        return getString(string, p);
    }
    
    public void send(Store store, MainItem item, User user, long oldPrice) {
        
        if (!isDisabled()) {

            EmailManager emailManager = Manager.getEmailManager();

            if (emailManager != null) {

                ResourceBundle resource = ResourceBundle.getInstance();

                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(),
                            getSubject(store, item, user, oldPrice, false),
                            getBody(store, item, user, oldPrice, false),
                            resource.getString("ALERT_EMAIL"));
                }

                // The SMS message goes to the SMS address alone, with no Cc or Bcc, and uses the
                // SMS variants of the templates.
                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null,
                            getSubject(store, item, user, oldPrice, true),
                            getBody(store, item, user, oldPrice, true),
                            resource.getString("ALERT_EMAIL"));
                }
            }
        }
    }
}
