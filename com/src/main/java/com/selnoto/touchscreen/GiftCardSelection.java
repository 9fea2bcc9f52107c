package com.selnoto.touchscreen;

/**
 * A wrapper for gift card items that allows us to call public methods directly from the touch screen
 * assuring proper object release.
 */
public class GiftCardSelection extends com.selnoto.GiftCardSelection implements SettableId {

    public GiftCardSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }
    
    @Override
    public void setId(long id) {
        // -1 is ignored and leaves the current id unchanged.
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is identity only, so two selections holding the same id are still different.
        return this == o
        ;
    }
    
    /**
     * @inheritDoc
     */
    @Override 
    public void release() {
        MainSelection.release(this);
    }
}
