/*
 * Touchscreen payment terminal built with a known id. It shows its name as its text, and it passes
 * reading and parameter removal on to the base class and its parameter set.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;

import java.util.Map;
import java.util.Vector;

public class PaymentTerminal extends com.selnoto.PaymentTerminal {
    
    /**
     * Event data that Selnoto.fireEvent matches to trigger a parameter reload.
     */
    public static final String PARAMS_CHANGE = "PARAMS_CHANGE";    
    /**
     * Being transient, this list is not restored when the object is deserialized, so it can be
     * null until the getter below recreates it.
     */
    protected transient Vector propertyChangeListeners =  new Vector();
            
    protected PaymentTerminal (long id){ 
        this.id = id;
    }

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
    }
    
    /**
     * Synchronized so that two threads finding the list null do not each create a separate list.
     */
    private synchronized Vector getPropertyChangeListeners() {
        if( propertyChangeListeners == null) {
            propertyChangeListeners = new Vector();
        }

        return propertyChangeListeners;
    }

    public String toString() {
        return getName();
    }

    public boolean removeAllParams() {
        return params.removeAllParams();
    }
    
    public void resetUpdated() {
        this.updated = false;
    }
    
}
