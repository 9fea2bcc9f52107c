/*
 * Alert type whose class name selects its own subject and body templates.
 */
package com.selnoto.alert;

public class AlertPaymentVoided extends AlertAdapter {

    public AlertPaymentVoided(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
    
}
