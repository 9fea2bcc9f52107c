/*
 * Alert type whose simple name prefixes its subject and body keys.
 */
package com.selnoto.alert;

public class AlertAssignedDriver extends AlertAdapter {

    public AlertAssignedDriver(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
