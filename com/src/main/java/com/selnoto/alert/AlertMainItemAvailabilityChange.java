/*
 * Alert type whose class name selects its own subject and body templates.
 */
package com.selnoto.alert;

public class AlertMainItemAvailabilityChange extends AlertAdapter {

    public AlertMainItemAvailabilityChange(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
