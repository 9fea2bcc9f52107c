/*
 * Alert type whose simple name prefixes its subject and body keys.
 */
package com.selnoto.alert;

public class AlertOrderTotalMoreThan extends AlertAdapter {

    public AlertOrderTotalMoreThan(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
