/*
 * Alert type; "AlertOrderZeroed" prefixes its subject and body template keys.
 */
package com.selnoto.alert;

public class AlertOrderZeroed extends AlertAdapter {

    public AlertOrderZeroed(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
