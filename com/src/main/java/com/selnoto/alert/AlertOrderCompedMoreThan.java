/*
 * Alert type whose simple name prefixes its subject and body template keys.
 */
package com.selnoto.alert;

public class AlertOrderCompedMoreThan extends AlertAdapter {

    public AlertOrderCompedMoreThan(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
