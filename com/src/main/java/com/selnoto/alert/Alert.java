/*
 * Contract for a notification: email, cc, bcc and SMS targets, plus a subject and body chosen by
 * locale and by channel.
 */
package com.selnoto.alert;

public interface Alert {
    
    public String getTo();
    public String getCc();
    public String getBcc();
    public String getSms();
    
    public String getSubject(String locale, boolean sms); 
    public String getBody(String locale, boolean sms); 
        
}
