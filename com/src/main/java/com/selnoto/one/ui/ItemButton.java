/*
 * Shows one menu item as a button with its name, colours, icon and an availability badge. When
 * built with a Selection, a tap copies the current seat, course and quantity from any attached
 * selectors into that selection and passes it to Utilities.newSelection with the menu; if it is
 * accepted, availability is lowered and an optional listener is told. The selectors and the menu
 * are set after construction, and any left null is skipped at tap time.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Label;
import com.selnoto.CustomerOrder;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;

public class ItemButton extends SelnotoButton {
    /**
     * Shared with the caller and overwritten on each tap; it is null when the one-argument
     * constructor is used, and that constructor registers no tap handling.
     */
    private Selection selection;
    public ItemButton(Item item) {
        setText(item.getName());
        setBgColor(item.getBackgroundColor());
        setFontColor(item.getFontColor());
        setId(item.getId());
        setSource(item);
        // Must follow setSource, because updateItem reads the badge and the enabled state from the
        // source item.
        updateItem();
        setTextPosition(Label.BOTTOM);
        setIcon(item.getIconUrl());
    }

    public ItemButton(Item item, Selection selection) {
        this(item);
        this.selection = selection;
        addActionListener();
    }
    
    public void addActionListener() {
        addItemAddedListener(null);
    }

    /**
     * Each call registers another action listener, so calling it more than once makes a single tap
     * add the selection more than once.
     */
    public void addItemAddedListener(ItemAddedListener itemAddedListener) {
        addActionListener((ev) -> {
            if(seatSelector != null) {
                selection.setSeat(seatSelector.getSelected());
            }
            if(courseSelector != null) {
                selection.setCourse (courseSelector.getSelected());
            }
            if(quantitySelector != null) {
                selection.setQuantity(quantitySelector.getSelected());
                // When TS_QUANTITY_RESET is set, the quantity goes back to 1 after it has been
                // copied, so the next tap starts at one.
                if (Configuration.getBooleanParam("TS_QUANTITY_RESET"))
                    quantitySelector.setSelected( 1 );
            }
            // Availability drops only when the selection is accepted and the item tracks it,
            // except for a checked-out order of TYPE_REFUND. For example, 5 available and
            // quantity 2 leave a badge of 3.
            if (Utilities.newSelection(selection, menu)) {
                if (getSource().getAvailable() != null &&
                    (FormManager.getCheckedOutOrder() == null || FormManager.getCheckedOutOrder().getType() != CustomerOrder.TYPE_REFUND)) {
                    setAvailable(getSource().getAvailable()-selection.getQuantity());
                    updateItem();         
                }
                if(itemAddedListener != null) {
                    itemAddedListener.itemAdded(getSource());
                }
            }            
        });
        
    }

    @Override
    public Item getSource() {
        return (Item)super.getSource();
    }    

    /**
     * These selectors and the menu are read when the button is tapped, not when the listener is
     * added, so setting them later still takes effect.
     */
    private CourseSeatSelector seatSelector;
    private CourseSeatSelector courseSelector;
    private CourseSeatSelector quantitySelector;
    private Menu menu;

    public void setCourseSelector(CourseSeatSelector courseSelector) {
        this.courseSelector = courseSelector;
    }

    public void setSeatSelector(CourseSeatSelector seatSelector) {
        this.seatSelector = seatSelector;
    }

    public void setQuantitySelector(CourseSeatSelector quantitySelector) {
        this.quantitySelector = quantitySelector;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    /**
     * Writes the count into the shared item and updates the badge, but leaves the enabled state
     * alone; the tap handler calls updateItem afterwards for that.
     */
    public void setAvailable(Integer available) {
        Item item = getSource();
        item.setAvailable(available);
        setBadge(available != null ? String.valueOf(available) : null);
    }

    /**
     * With no availability tracked, the badge is removed and the enabled state is left as it is.
     */
    public void updateItem() {
        Item item = getSource();
        if(item.getAvailable() != null) {
            setBadge(String.valueOf(item.getAvailable()));
            // Disabled at zero or below, unless the checked-out order is of TYPE_REFUND.
            setEnabled(item.getAvailable()> 0 || (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getType() == CustomerOrder.TYPE_REFUND));
        } else {
            setBadge((String)null);
        }
    }

    /**
     * Called after a selection from this button has been accepted, with the button's source item.
     */
    public interface ItemAddedListener {
        void itemAdded(Item item);
    }
}
