/*
 * Alert type; its simple name prefixes its subject and body keys.
 */
package com.selnoto.alert;

public class AlertReportedTipsLowerThan extends AlertAdapter {

    public AlertReportedTipsLowerThan(AlertSystemParams alertSystemParams) {
        super(alertSystemParams);
    }

    
}
