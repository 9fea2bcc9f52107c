/*
 * Builds and queues the alert raised when a store is opened, stating who opened it, from which
 * terminal and when. send needs the alert to be enabled and an email manager to be present, then
 * queues an email, an SMS, or both. Subject and body start from the parent's templates for the
 * alert owner's locale. getString fills them with the alert's parameters plus the store name, the
 * opening user, the terminal name and the formatted open time.
 */
package com.selnoto.touchscreen.alert;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.ResourceBundle;

import java.util.Date;
import java.util.Hashtable;

public class AlertStoreOpened extends com.selnoto.alert.AlertStoreOpened implements SettableId {
	
	/**
	 * Date format used in the alert text
	 */
	private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";

	public AlertStoreOpened() {
		super(new AlertSystemParams());
	}

	/**
	 * A value of -1 leaves the current id unchanged, so passing -1 never overwrites an id that is
	 * already set.
	 */
	public void setId(long id){
		if (id != -1L) {			
			this.id = id;
		}
	}
	
	public String getSubject(Store store, User openedBy, Terminal openedFrom, Date openedOn, boolean sms) {
		String subject = super.getSubject(Selnoto.getResourceBundleLocale((User) this.user), sms);
		return getString(subject, store, openedBy, openedFrom, openedOn);
	}

	public String getBody(Store store, User openedBy, Terminal openedFrom, Date openedOn, boolean sms) {
		String body = super.getBody(Selnoto.getResourceBundleLocale((User) this.user), sms);
		return getString(body, store, openedBy, openedFrom, openedOn);
	}
	
	/**
	 * Fixed keys are put after the alert parameters, so they win when a name clashes. Hashtable
	 * rejects null values, so a null store, user or terminal name, or a null parameter value,
	 * throws here.
	 */
	public String getString(String string, Store store, User openedBy, Terminal openedFrom, Date openedOn) {
		Hashtable<String, String> p = new Hashtable<String, String>();	
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatterPattern);

		for (String key : this.params.getParamKeySet()) {
			p.put(key, this.params.getParam(key));
		}
		
		p.put("STORE_NAME", store.getName());
		p.put("OPENED_BY", openedBy.getName());
		p.put("OPENED_ON", dateFormatter.format(openedOn));
		p.put("OPENED_FROM", openedFrom.getName());
			
		return getString(string, p);
	}

	/**
	 * Email and SMS are checked independently. The SMS copy uses the sms=true templates and has no
	 * cc or bcc, and no condition on the opening data is checked.
	 */
	public void send(Store store, User openedBy, Terminal openedFrom, Date openedOn) {
		if (!isDisabled()){
			EmailManager emailManager = Manager.getEmailManager();
		
			if (emailManager != null) {
				ResourceBundle resource = ResourceBundle.getInstance();
			
				if (this.isEmailAddressAvailable()) {
					emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, openedBy, openedFrom, 
						openedOn, false), getBody(store, openedBy, openedFrom, openedOn, false), 
						resource.getString("ALERT_EMAIL")); 		
				} 
			
				if (this.isSmsAvailable()) {
					emailManager.addEmail(getSms(), null, null, getSubject(store, openedBy, openedFrom, 
						openedOn, true), getBody(store, openedBy, openedFrom, openedOn, true), 
						resource.getString("ALERT_EMAIL")); 		
				} 	
			}
		}
	}
}
