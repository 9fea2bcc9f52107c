/*
 * Lets the user pick side items, or items for a combo group when refId is set, under an optional
 * maximum. When the maximum is exactly 1 and enforced, each item is a plain toggle ItemButton, and
 * SelectOptions.toggle swaps the choice. Otherwise QuantityButtons report new quantities, and
 * quantityChange adds or removes ids to match. The inherited selected list holds one entry per
 * unit chosen, and getMappables folds it back into Selections with quantities. The second
 * constructor preloads earlier selections, and show returns the Selections only when the picker
 * was submitted.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectItems extends SelectOptions {
    /**
     * Null for side items. When set, it makes the minimum equal the enforced maximum and restricts
     * which preloaded selections are applied.
     */
    private final Long refId;
    private long menu;
    private QuantityButton.Group quantityButtonGroup;

    public SelectItems(List<Item> items, long menu, Integer max, boolean enforceMax, Long refId) {
        // The maximum reaches the base class only when enforced. Without enforcement there is no
        // upper limit and no automatic submit.
        super(null, enforceMax ? max : null);
        this.menu = menu;
        
        if(refId == null ) {
            ok.setText(ResourceBundle.getInstance().getString("APPLY_SIDE_ITEMS").toUpperCase());
        } else {
            ok.setText(ResourceBundle.getInstance().getString("APPLY_COMBO_GROUP_ITEMS").toUpperCase());
        }
        
        quantityButtonGroup = new QuantityButton.Group(enforceMax ? max : null);
        if(max != null) {
            String[] params = new String[] {String.valueOf(max)};
            // The label shows the maximum whenever one is given, even when it is not enforced.
            label.setText(ResourceBundle.getInstance().getString("SIDE_ITEMS_INCLUDED", params));
        }
        ArrayList<Component> buttons = new ArrayList();
        // max is checked for null before it is unboxed for the comparison with 1.
        if(max != null && max == 1 && enforceMax) {
            for(Item item : items) {
                ItemButton itemButton = new ItemButton(item);
                if(!item.isValid()) {
                    itemButton.setEnabled(false);
                }
                itemButton.addActionListener(ev -> {
                    toggle(itemButton);
                });
                buttons.add(itemButton);
            }
        } else {
            for(Item item : items) {
                // The limit given to each button follows the same enforced-or-null rule as the
                // group and the base class.
                QuantityButton button = new QuantityButton(item, enforceMax ? max : null);
                if(!item.isValid()) {
                    button.setEnabled(false);
                }
                
                button.addActionListener(ev -> {
                    // The button's new quantity is read from the event source and compared with
                    // how many times the id already sits in selected.
                    quantityChange(item.getId(), ((QuantityButton)ev.getSource()).getQuantity());
                });
                buttons.add(button);
                quantityButtonGroup.add(button);
            }
        }        
        // The default container is detached and replaced by a VButtonBar holding the built
        // buttons.
        buttonContainer.remove();
        buttonContainer = new VButtonBar(buttons);
        add("Center", buttonContainer);
        if(refId != null) {
            // this.max is the enforced maximum or null, and setMin treats null as 0. For example,
            // an enforced max of 3 gives min 3, and setMin hides OK because 3 >= 3. The choice
            // then completes through the automatic submit when the third unit is added.
            setMin(this.max);
        }
        this.refId = refId;
    }
    
    public SelectItems(List<Item> items, ArrayList<Selection> selections, long menu, Integer max, boolean enforceMax, Long refId) {
        this(items, menu, max, enforceMax, refId);
        // This starting list is always replaced by the buttons read from the container below.
        List<Component> buttons = new ArrayList();
        
        if(buttonContainer instanceof VButtonBar) {
            buttons = ((VButtonBar)buttonContainer).getButtons();
        } else {
            buttons = buttonContainer.getChildrenAsList(true);
        }

        // Preloaded ids go straight into selected instead of through add, so reaching the maximum
        // here does not submit.
        if(max != null && max == 1 && enforceMax) {
            for(Selection selection : selections) {
                for(Component cmp : buttons) {
                    SelnotoButton button = (SelnotoButton) cmp;
                    if(button.getId() == selection.getItem() && (refId == null || refId.equals(selection.getRefId()))) {
                        selected.add(selection.getItem());
                        button.setSelected(true);
                    }
                }
            }
        } else {
            for(Selection selection : selections) {
                for(Component cmp : buttons) {
                    QuantityButton button = (QuantityButton) cmp;
                    if(button.getId() == selection.getItem() && (refId == null || refId.equals(selection.getRefId()))) {
                        // One entry is added per unit. For example, a selection with quantity 2
                        // puts its item id into selected twice.
                        button.setQuantity(selection.getQuantity());
                        for(int i = 0; i < selection.getQuantity(); i++) {
                            selected.add(selection.getItem());
                        }
                    }
                }
            }
        }
        // Called once, after all preset quantities have been set on the buttons.
        quantityButtonGroup.adjustMaximums();
        // OK is enabled if the preloaded selections already meet the minimum. Otherwise it keeps
        // whatever state the first constructor left.
        if(selected.size() >= min) {
            ok.setEnabled(true);
        }
    }
    private void quantityChange(Long itemId, int newQuantity) {
        // currentQuantity is the number of entries for the id. For example, current 3 and new 1
        // give difference 2, so the id is removed twice. Each add or remove also updates OK, and
        // an add can submit once the maximum is reached.
        int currentQuantity = Collections.frequency(selected, itemId);
        int difference = Math.abs(currentQuantity - newQuantity);
        if(currentQuantity > newQuantity) {
            for(int i = 0; i < difference; i++) {
                remove(itemId);
            }
        } else if(currentQuantity < newQuantity) {
            for(int i = 0; i < difference; i++) {
                add(itemId);
            }
        }
    }
    
    @Override 
    public ArrayList<Mappable> getMappables() {
        ArrayList<Selection> selections = new ArrayList();
        // Ids are folded into one Selection each, with the count as quantity. For example,
        // selected [5, 5, 7] gives item 5 with quantity 2 and item 7 with quantity 1, each
        // carrying refId and menu.
        for(long itemId : selected) {
            boolean match = false;
            for(Selection selection : selections) {
                if(selection.getItem() == itemId) {
                    selection.setQuantity(selection.getQuantity() + 1);
                    match = true;
                    break;
                }
            }
            if(!match) {
                Selection selection = new Selection();     
                selection.setRefId(refId);
                selection.setItem(itemId);
                selection.setMenu(menu);
                selection.setQuantity(1);
                selections.add(selection);
            }
        }
        return new ArrayList(selections);
    }
    
    static public ArrayList<Selection> show(String titleText, SelectItems selectItems) {
        new Modal(titleText, selectItems).show();
        // Returns null when the modal was closed without submitting.
        return selectItems.isSubmitted() ? new ArrayList(selectItems.getMappables()) : null;
    }
}
