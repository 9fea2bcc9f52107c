/*
 * Order tax that can copy its rate settings into a new object and labels itself as a tax
 * exemption.
 */
package com.selnoto.touchscreen;

public class CustomerOrderTax extends com.selnoto.CustomerOrderTax {

    public CustomerOrderTax() {
        super();
    }

    public CustomerOrderTax(long id) {
        super();
        this.id = id;
    }

    /**
     * The copy takes name, description, percentage, type, rounding and gratuity flags but not the
     * id. The clone keeps whatever id the no-argument constructor leaves.
     */
    @Override
    public Object clone() {
        CustomerOrderTax obj = new CustomerOrderTax();
        obj.name = this.name;
        obj.description = this.description;
        obj.percentage = this.percentage;
        obj.type = this.type;
        obj.roundingMethod = this.roundingMethod;
        obj.beforeLoyalty = this.beforeLoyalty;
        obj.taxGratuity = this.taxGratuity;
        obj.autoExemptTaxGratuity = this.autoExemptTaxGratuity;
        return obj;
    }   
    
    @Override
    public String toString() {
        // The label is the TAX_EXEMPTION resource text followed by the tax name in parentheses.
        return Selnoto.getResourceBundle().getString("TAX_EXEMPTION") + " (" + this.name + ")";
    }

}
