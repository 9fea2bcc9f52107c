/*
 * Alert type; its class name selects its own subject and body templates.
 */
package com.selnoto.alert;

public class AlertOrderFullyComped extends AlertAdapter {

    public AlertOrderFullyComped(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }
}
