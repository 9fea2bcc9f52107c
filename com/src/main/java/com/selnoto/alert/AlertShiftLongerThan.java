/*
 * Alert type; its class name selects its own subject and body templates.
 */
package com.selnoto.alert;

public class AlertShiftLongerThan extends AlertAdapter {

    public AlertShiftLongerThan(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
