/*
 * Alert type; "AlertItemSold" prefixes its subject and body template keys.
 */
package com.selnoto.alert;

public class AlertItemSold extends AlertAdapter {

    public AlertItemSold(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
