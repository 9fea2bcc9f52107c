/*
 * Alert type whose simple name prefixes its subject and body template keys.
 */
package com.selnoto.alert;

public class AlertSelectionRemoved extends AlertAdapter {

    public AlertSelectionRemoved(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
