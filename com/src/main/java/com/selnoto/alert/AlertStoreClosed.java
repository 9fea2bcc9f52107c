/*
 * Alert type; "AlertStoreClosed" prefixes its subject and body template keys.
 */
package com.selnoto.alert;

public class AlertStoreClosed extends AlertAdapter {

    public AlertStoreClosed(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
