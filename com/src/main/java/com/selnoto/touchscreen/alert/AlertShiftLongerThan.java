/*
 * Builds and queues an alert when an attendance record's shift ran longer than a configured number
 * of hours. send goes ahead only when the alert is enabled, an email manager exists, the shift has
 * a final end, and the shift's length exceeds the SHIFT_HOURS parameter. It then builds a separate
 * subject and body for email and for SMS. Each text starts from the parent's template for the
 * alert owner's locale, and getString fills it from a table holding the alert's own parameters
 * plus the store name, user name, clock-in and clock-out times and hours.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.DateUtils;
import com.selnoto.util.ResourceBundle;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class AlertShiftLongerThan extends com.selnoto.alert.AlertShiftLongerThan implements SettableId {
	
	/**
	 * Start and End date format 
	 */
	private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";

	public AlertShiftLongerThan() {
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
	
	public String getSubject(Store store, Attendance attendance, boolean sms) {
		String subject = super.getSubject(Selnoto.getResourceBundleLocale((User) this.user), sms);
		return getString(subject, store, attendance);
	}

	public String getBody(Store store, Attendance attendance, boolean sms) {
		String body = super.getBody(Selnoto.getResourceBundleLocale((User) this.user), sms);
		return getString(body, store, attendance);
	}
	
	/**
	 * Alert parameters are copied first and the fixed keys after, so STORE_NAME, CLOCKED_IN,
	 * CLOCKED_OUT, USER_NAME and HOURS replace any alert parameter with the same name. Hashtable
	 * rejects null values, so a null store name, user name or parameter value throws
	 * NullPointerException here. A new formatter is created on each call, so no formatter state is
	 * shared between calls.
	 */
	public String getString(String string, Store store, Attendance attendance) {
		Hashtable<String, String> p = new Hashtable<String, String>();	
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatterPattern);
		// A missing HOUR_FORMAT becomes the empty string rather than null before it is passed to
		// DateUtils.formatHours.
		String hourFormat = store.getParam("HOUR_FORMAT") == null ?
		  "" : store.getParam("HOUR_FORMAT");

		for (String key : this.params.getParamKeySet()) {
			p.put(key, this.params.getParam(key));
		}
		
		p.put("STORE_NAME", store.getName());
		p.put("CLOCKED_IN", dateFormatter.format(attendance.getFinalStart()));
		p.put("CLOCKED_OUT", dateFormatter.format(attendance.getFinalEnd()));
		p.put("USER_NAME", attendance.getUser().getName());
		p.put("HOURS", DateUtils.formatHours(hourFormat, 
		  Math.round((attendance.getFinalEnd().getTime() -
		  attendance.getFinalStart().getTime()) / 10.0f / 60.0f / 60.0f), false));
		
		return getString(string, p);
	}

	public void send(Store store, Attendance attendance) {
		if (!isDisabled()){
			EmailManager emailManager = Manager.getEmailManager();
			
			// The shift length goes from milliseconds to hours and must be strictly greater than
			// SHIFT_HOURS. With SHIFT_HOURS of 8, a 09:00 to 17:30 shift gives 30,600,000 / 1000 /
			// 60 / 60 = 8.5 and sends, while exactly 8 hours does not. An open shift with no final
			// end sends nothing, and SHIFT_HOURS must parse as a number.
			if (emailManager != null && attendance.getFinalEnd() != null && 
			  (((attendance.getFinalEnd().getTime() -
			  attendance.getFinalStart().getTime()) / 1000.0f / 60.0f / 60.0f) > 
			  Float.parseFloat(getParam("SHIFT_HOURS")))) {
				ResourceBundle resource = ResourceBundle.getInstance();
			
				// Email and SMS are checked independently, so either, both or neither may be
				// queued. The SMS copy uses the sms=true templates and has no cc or bcc.
				if (this.isEmailAddressAvailable()) {
					emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, attendance, false),
						getBody(store, attendance, false), resource.getString("ALERT_EMAIL")); 		
				} 
			
				if (this.isSmsAvailable()) {
					emailManager.addEmail(getSms(), null, null, getSubject(store, attendance, true), 
						getBody(store, attendance, true), resource.getString("ALERT_EMAIL")); 		
				} 	
			}
		}
	}
}
