/*
 * Combo selection within an order. A set id of -1 is ignored. Changing the reference id looks the
 * combo item up again in the store and marks the selection updated. release frees the combo and
 * each of its main selections.
 */
package com.selnoto.touchscreen;

public class ComboSelection extends com.selnoto.ComboSelection implements SettableId {
    
    public ComboSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }
    
    @Override
    public void setId(long id) {
        // -1 is ignored, so an existing id is kept.
        if (id != -1) {
            this.id = id;
        }
    }

    @Override
    public void setRefId(long id) {
        // Setting the same id does nothing, so updated is set only on a real change.
        if (this.refId != id) {
            this.refId = id;
            this.comboItem = (ComboItem)Manager.getStore().getItem(id);
            this.updated = true;
        }
    }
    
    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }    
    
    @Override
    public String getAnnouncerNameIncludingMultiplierAndPrefix() {
        String mult = getMultiplierToString();
        String prefix = getPreparationPrefix();
        // The combo item's announcer name replaces the name only while the name still equals the
        // item's name. For example, multiplier "2" with no prefix gives "2 " followed by that
        // name.
        return (mult == null? "":mult + " ") +
               (prefix == null? "":prefix + " ") +
               (comboItem != null && comboItem.getName().equals(name)? comboItem.getAnnouncerName():name);
    }
    
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public void release() {
        MainSelection.release(this);
        for (com.selnoto.MainSelection main : getSelections()) {
            MainSelection.release(main);
        }
        removeAllMainSelections();
    }
    
}
