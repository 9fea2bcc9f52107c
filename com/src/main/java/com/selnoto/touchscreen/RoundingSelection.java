/*
 * Rounding selection whose equality is identity and whose setId ignores -1, keeping the current
 * id. On release it hands itself to MainSelection.
 */
package com.selnoto.touchscreen;

public class RoundingSelection extends com.selnoto.RoundingSelection implements SettableId {

    public RoundingSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }
    
    public boolean equals(Object o) {
        return this == o;
    }       
    
    public void release() {
        MainSelection.release(this);
    }    
    
}
