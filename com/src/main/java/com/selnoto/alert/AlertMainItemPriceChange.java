/*
 * Alert type; its simple name prefixes its subject and body keys.
 */
package com.selnoto.alert;

public class AlertMainItemPriceChange extends AlertAdapter {

    public AlertMainItemPriceChange(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

}
