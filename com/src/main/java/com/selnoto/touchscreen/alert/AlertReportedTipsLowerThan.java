/*
 * Queues an email and/or SMS alert when an attendance record's reported tips, as a share of its
 * gross sales, fall below MINIMUM_TIP_PERCENTAGE. send requires a clock-out time before it checks
 * the ratio. getSubject and getBody then fill a localized template via getString, which adds shift
 * times, sales, tips and the tip percentage.
 */
package com.selnoto.touchscreen.alert;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Date;
import java.util.Hashtable;

public class AlertReportedTipsLowerThan extends com.selnoto.alert.AlertReportedTipsLowerThan implements SettableId {

    /**
     * This pattern is used for CLOCKED_IN and CLOCKED_OUT, giving month, day and 24-hour time with
     * no year.
     */
    private static final String dateFormatterPattern = "MMM dd - HH:mm:ss";

    public AlertReportedTipsLowerThan() {
        super(new AlertSystemParams());
    }

    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    public String getSubject(Store store, Attendance attendance, boolean sms) {
        String subject = super.getSubject(Selnoto.getResourceBundleLocale((User)user), sms);
        
        return getString(subject, store, attendance);
    }

    public String getBody(Store store, Attendance attendance, boolean sms) {
        String body = super.getBody(Selnoto.getResourceBundleLocale((User)user), sms);
        
        return getString(body, store, attendance);
    }

    public String getString(String string, Store store, Attendance attendance) {
        Hashtable<String, String> p = new Hashtable<>();
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormatterPattern);

        for (String key : params.getParamKeySet()) {
            p.put(key, params.getParam(key));
        }
        
        p.put("STORE_NAME", store.getName());
        p.put("CLOCKED_IN",  dateFormatter.format(attendance.getFinalStart()));
        p.put("CLOCKED_OUT",  dateFormatter.format(attendance.getFinalEnd()));
        p.put("USER_NAME",  attendance.getUser().getName());
        p.put("GROSS_SALES", Formatter.formatAmount(attendance.getGrossSales()));
        p.put("CASH_TIPS", Formatter.formatAmount(attendance.getCashTips()));
        p.put("NON_CASH_TIPS", Formatter.formatAmount(attendance.getNonCashTips()));
        // The ratio is scaled by 10000 and rounded, so it reaches formatPercentage in hundredths
        // of a percent: cash 300 plus non-cash 700 over gross 10000 gives 1000. A zero gross makes
        // the double division yield Infinity or NaN, which Math.round turns into Long.MAX_VALUE or
        // 0.
        p.put("PERCENTAGE", Formatter.formatPercentage(
                Math.round(
                        ((attendance.getCashTips() + attendance.getNonCashTips()) * 10000) /
                        (double) attendance.getGrossSales()
                )));
        
        return getString(string, p);
    }

    public void send(Store store, Attendance attendance)  {
        if (!isDisabled()) {
            EmailManager emailManager = Manager.getEmailManager();
            Date clockedOut = attendance.getFinalEnd();
            // The alert fires only after clock-out. The comparison is strict: tips of 1000 over
            // gross sales of 10000 give 10.0, which is below a minimum of 15. With zero gross
            // sales the division yields Infinity or NaN, and neither compares below the minimum,
            // so nothing is sent.
            if (emailManager != null && clockedOut != null &&
                    (((attendance.getCashTips() + attendance.getNonCashTips()) * 100d) /
                            attendance.getGrossSales()) < Float.parseFloat(getParam("MINIMUM_TIP_PERCENTAGE"))) {                     
                ResourceBundle resource = ResourceBundle.getInstance();
                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(), getSubject(store, attendance, false), 
                            getBody(store, attendance, false), resource.getString("ALERT_EMAIL"));
                }
                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null, getSubject(store, attendance, true), 
                            getBody(store, attendance, true), resource.getString("ALERT_EMAIL"));
                }
            }
        }
    }
    
}
