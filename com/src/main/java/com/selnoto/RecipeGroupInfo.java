/*
 * Read-only summary of one recipe group's charge, comp amount and tax for display, built with no
 * parent and no selection. Its text shows the net amount, charge minus comp plus tax, followed by
 * the tax alone.
 */
package com.selnoto;

import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

public class RecipeGroupInfo extends Info {
    private String groupName = null;
    private long charge = 0;
    private long compAmount = 0;
    private long tax = 0;
    private ResourceBundle resource = null;
            
    public RecipeGroupInfo(ResourceBundle resource, String groupName, long charge, long compAmount, long tax) {
        super(null, null);        
        this.resource = resource;
        this.groupName = groupName;
        this.charge = charge;
        this.compAmount = compAmount;
        this.tax = tax;
    }

    public String getGroupName() {
        return groupName;
    }

    public long getCharge() {
        return charge;
    }

    public long getCompAmount() {
        return compAmount;
    }

    public long getTax() {
        return tax;
    }

    public String toString() {
        // Example: charge 1000, comp 200 and tax 80 show the formatted 880, then the localized TAX
        // label and the formatted 80.
        return groupName + ": " + Formatter.formatAmount(charge - compAmount + tax) + " (" + resource.getString("TAX") + ": " + Formatter.formatAmount(tax) + ")";
    }
}
