/*
 * Builds and queues the alert raised when a main item's availability changes. send works only when
 * the alert is enabled and an email manager exists. It then queues an email to To/Cc/Bcc and a
 * message to the SMS address, each only when that address is available. Subject and body come from
 * the parent's templates for the user's locale. getString fills them with the params plus store,
 * item and user names and the old and new availability.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.MainItem;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

public class AlertMainItemAvailabilityChange extends com.selnoto.alert.AlertMainItemAvailabilityChange implements SettableId {
    
    public AlertMainItemAvailabilityChange() {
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

    public String getSubject(Store store, MainItem item, User user, int oldAvailability, boolean sms) {
        String subject = super.getSubject(Selnoto.getResourceBundleLocale(user), sms);
        return getString(subject, store, item, user, oldAvailability);
    }

    public String getBody(Store store, MainItem item, User user, int oldAvailability, boolean sms) {
        String body = super.getBody(Selnoto.getResourceBundleLocale(user), sms);
        return getString(body, store, item, user, oldAvailability);
    }

    public String getString(String string, Store store, MainItem item, User user, int oldAvailability) {

        Hashtable<String, String> p = new Hashtable<String, String>();
        // The new availability is read from the item itself, so the item must already hold the
        // changed value when send is called.
        Integer available = item.getAvailable();

        for (String key : this.params.getParamKeySet()) {
            p.put(key, this.params.getParam(key));
        }
        
        p.put("STORE_NAME", store.getName());
        p.put("ITEM_NAME", item.getName());
        p.put("USER_NAME", user.getName());
        // Availabilities are shown as whole units by integer division by 100: 250 becomes "2" and
        // 99 becomes "0". An old value of -1 and a null current value both show "N/A".
        p.put("OLD_AVAILABILITY", oldAvailability == -1 ? "N/A" : Integer.toString(oldAvailability / 100));
        p.put("NEW_AVAILABILITY", available == null ? "N/A" : Integer.toString(available / 100));
        
        return getString(string, p);
    }

    public void send(Store store, MainItem item, User user, int oldAvailability) {
        
        if (!isDisabled()) {

            EmailManager emailManager = Manager.getEmailManager();

            if (emailManager != null) {

                ResourceBundle resource = ResourceBundle.getInstance();

                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(),
                            getSubject(store, item, user, oldAvailability, false),
                            getBody(store, item, user, oldAvailability, false),
                            resource.getString("ALERT_EMAIL"));
                }

                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null,
                            getSubject(store, item, user, oldAvailability, true),
                            getBody(store, item, user, oldAvailability, true),
                            resource.getString("ALERT_EMAIL"));
                }
            }
        }
    }
}
