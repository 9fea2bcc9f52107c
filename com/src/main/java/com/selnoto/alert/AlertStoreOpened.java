/*
 * Alert type whose simple name prefixes its subject and body keys.
 */
package com.selnoto.alert;

public class AlertStoreOpened extends AlertAdapter {

    public AlertStoreOpened(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
