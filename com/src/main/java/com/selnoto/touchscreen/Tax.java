/*
 * Tax whose display text is the localized tax-exemption label followed by its name in brackets.
 */
package com.selnoto.touchscreen;

public class Tax extends com.selnoto.Tax {

    public Tax() {
    }
    
    public Tax(long id) {
        this.id = id;
    }
    
    @Override
    public String toString() {
        return Selnoto.getResourceBundle().getString("TAX_EXEMPTION") + " (" + name + ")";        
    }
    
}
