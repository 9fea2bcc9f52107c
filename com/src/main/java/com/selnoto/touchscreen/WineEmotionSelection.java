/*
 * Touchscreen variant of the wine selection that keeps its id when given -1 and compares by
 * identity only.
 */
package com.selnoto.touchscreen;

public class WineEmotionSelection extends com.selnoto.WineEmotionSelection implements SettableId {

    public WineEmotionSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    @Override
    public void setId(long id) {
        // A value of -1 is ignored, so the existing id is kept.
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder customerOrder) {
        super.setOrder(customerOrder);
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality means two selections with equal ids stay distinct in collections.
        return this == o;
    }
        
    public void release() {
        MainSelection.release(this);
    }
}
