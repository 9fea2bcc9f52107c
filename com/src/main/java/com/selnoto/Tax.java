/*
 * Narrows equality and copying to Tax: equals accepts only another Tax with the same name,
 * percentage, rounding method and three flags, and clone builds a new Tax.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class Tax extends TaxAdapter {
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        boolean equal = false;
        if (obj instanceof SerializableAdapter) {
            // The argument must be a SerializableAdapter; any other type is not equal and never
            // reaches here.
            boolean nameEqual = name == null ? ((SerializableAdapter)obj).getName() == null : name.equals(((SerializableAdapter)obj).getName());
            
            // Type and description are not compared, so two taxes that differ only there are
            // equal.
            if (obj instanceof Tax && nameEqual &&
                    ((Tax)obj).getPercentage() == percentage && 
                    ((Tax)obj).getRoundingMethod() == roundingMethod &&
                    ((Tax)obj).isBeforeLoyalty() == beforeLoyalty &&
                    ((Tax)obj).isTaxGratuity() == taxGratuity &&
                    ((Tax)obj).isAutoExemptTaxGratuity() == autoExemptTaxGratuity
            ) {
                equal = true;
            }
        }
        return equal;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        // Copies only the listed fields; any other inherited state keeps the new instance's
        // defaults.
        Tax obj = new Tax();
        
        obj.name = name;
        obj.description = description;
        obj.percentage = percentage;
        obj.type = type;
        obj.roundingMethod = roundingMethod;
        obj.beforeLoyalty = beforeLoyalty;
        obj.taxGratuity = taxGratuity;
        obj.autoExemptTaxGratuity = autoExemptTaxGratuity;
        return obj;
    }
}
