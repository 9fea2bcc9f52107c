/*
 * Builds and queues the alert raised when a store is closed, stating who closed it, from which
 * terminal and when. send needs the alert to be enabled and an email manager to be present, then
 * queues an email, an SMS, or both, each with its own subject and body. Subject and body start
 * from the parent's templates for the alert owner's locale. getString fills them with the alert's
 * parameters plus the store name, the closing user, the terminal and the formatted close time.
 * Only the email body gets the closing report appended.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AlertStoreClosed extends com.selnoto.alert.AlertStoreClosed implements SettableId {
	
	/**
	 * Date format used in the alert text
	 */
	private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";

	public AlertStoreClosed() {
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
	
	public String getSubject(Store store, User closedBy, Terminal closedFrom, Date closedOn, boolean sms) {
		String subject = super.getSubject(Selnoto.getResourceBundleLocale((User) this.user), sms);
		return getString(subject, store, closedBy, closedFrom, closedOn);
	}

	/**
	 * For email, a blank line separates the filled template from the report, and each report entry
	 * is followed by a newline. SMS bodies leave the report out, so report is read only when sms
	 * is false.
	 */
	public String getBody(Store store, User closedBy, Terminal closedFrom, Date closedOn, Vector<String> report,
	  boolean sms) {
		StringBuffer buffer = new StringBuffer();
		String body = super.getBody(Selnoto.getResourceBundleLocale((User) this.user), sms);
		body = getString(body, store, closedBy, closedFrom, closedOn);		
		buffer.append(body);
			
		if (!sms) {
			buffer.append("\n\n");
			Enumeration l = report.elements();
			
			while(l.hasMoreElements()) {
				buffer.append((String) l.nextElement());
				buffer.append("\n");
			}
		}
		
		return buffer.toString();
	}

	/**
	 * Fixed keys are put after the alert parameters, so they win when a name clashes. Hashtable
	 * rejects null values, so a null store, user or terminal name, or a null parameter value,
	 * throws here. closedOn is shown as the month abbreviation, the day, and the time on a 24-hour
	 * clock.
	 */
	public String getString(String string, Store store, User closedBy, Terminal closedFrom, Date closedOn) {
		Hashtable<String, String> p = new Hashtable<String, String>();	
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatterPattern);

		for (String key : this.params.getParamKeySet()) {
			p.put(key, this.params.getParam(key));
		}
		
		p.put("STORE_NAME", store.getName());
		p.put("CLOSED_BY", closedBy.getName());
		p.put("CLOSED_ON", dateFormatter.format(closedOn));
		p.put("CLOSED_FROM", closedFrom.getName());
			
		return getString(string, p);
	}

	/**
	 * Nothing about the closing data itself is checked. Each call made while the alert is enabled
	 * and a manager is available queues whichever of email and SMS have recipients.
	 */
	public void send(Store store, User closedBy, Terminal closedFrom, Date closedOn, Vector<String> report) {
		if (!isDisabled()){
			EmailManager emailManager = Manager.getEmailManager();
		
			if (emailManager != null) {
				ResourceBundle resource = ResourceBundle.getInstance();
			
				if (this.isEmailAddressAvailable()) {
					emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, closedBy, closedFrom, 
						closedOn, false), getBody(store, closedBy, closedFrom, closedOn, report, false), 
						resource.getString("ALERT_EMAIL")); 		
				} 
			
				if (this.isSmsAvailable()) {
					emailManager.addEmail(getSms(), null, null, getSubject(store, closedBy, closedFrom, 
						closedOn, true), getBody(store, closedBy, closedFrom, closedOn, report, true), 
						resource.getString("ALERT_EMAIL")); 		
				} 	
			}
		}
	}
}
