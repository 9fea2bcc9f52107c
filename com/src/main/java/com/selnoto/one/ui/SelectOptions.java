/*
 * Base for modal option pickers: a label at the top, a button area in the centre, an OK button at
 * the bottom, and a list of selected ids shared with subclasses. Subclasses build the buttons,
 * route taps to toggle or to add and remove, and turn selected into mappables. add and remove keep
 * OK enabled only while the count meets min, or while the list is empty and the choice is not
 * required. Reaching max submits at once. submit closes the container and sets the flag that the
 * subclasses' static show methods check.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Configuration;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectOptions extends Container {
    private final int m = Utilities.getMargin();
    protected Label label = new Label();
    protected Container buttonContainer = new Container(BoxLayout.y());
    /**
     * Can hold the same id more than once, one entry per unit, which quantity-based subclasses
     * rely on.
     */
    protected ArrayList<Long> selected = new ArrayList();
    protected SelnotoButton ok = SelnotoButton.Builder.ok().build();
    /**
     * When false, an empty selection counts as acceptable even if min is above zero.
     */
    private boolean required = true;
    private boolean submitted;
    protected Integer min = 0;
    protected Integer max;
    
    public SelectOptions() {
        super(new BorderLayout());
        label.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getAllStyles().setMarginBottom(m);
        // OK starts hidden and disabled, and the constructor taking limits decides whether to show
        // or enable it.
        ok.setHidden(true);
        ok.setEnabled(false);
        buttonContainer.setScrollVisible(false);
        super.add("North", FlowLayout.encloseCenter(label));
        super.add("Center", buttonContainer);
        super.add("South", BoxLayout.encloseXCenter(ok));
        ok.addActionListener(ev -> {
            submit();
        });
    }
    
    public SelectOptions(Integer min, Integer max) {
        this();
        if(min == null) {
            min = 0;
        }
        this.min = min;
        this.max = max;
        
        // OK stays hidden only when min >= max. For example, min 2 and max 2 leave it hidden, and
        // the picker finishes through the automatic submit on the second choice.
        if(max == null || min < max) {
            ok.setHidden(false);
        }
        if(min == 0) {
            ok.setEnabled(true);
        }
    }    
    
    public void setMin(Integer min) {
        if(min == null) {
            min = 0;
        }
        // Compares the new min with the current max. The enablement check below also uses the new
        // min, before it is stored.
        ok.setHidden(max != null && min >= max);
        ok.setEnabled(min <= selected.size());
        this.min = min;
    }
    
    public void setOkText(String text) { 
        ok.setText(text); 
    }
    
    public void setRequired(boolean required) { 
        this.required = required; 
        // OK is shown and enabled whatever value is passed.
        ok.setHidden(false);
        ok.setEnabled(true);
    }
    
    public void add(SelnotoButton button) {
        // Only attaches the toggle listener. The button is not placed into the container.
        button.addActionListener(ev -> {
            toggle(button);
        });
    }
    
    protected void submit() {
        Utilities.close(this);
        // The flag is set after closing, and the show methods read it once the modal's show call
        // returns.
        submitted = true;
    }
    
    public boolean isSubmitted() { 
        return submitted; 
    }
    
    protected void remove(Long id) {
        // id is a Long, so this removes one matching entry, not the entry at that index.
        selected.remove(id);
        // For example, with min 2 and required false, an empty list leaves OK enabled while a
        // single entry disables it.
        if(selected.size() < min && (!selected.isEmpty() || required)) {
            ok.setEnabled(false);
        } else {
            ok.setEnabled(true);
        }
    }
    
    protected void add(Long id) {
        selected.add(id);
        if(selected.size() < min && (!selected.isEmpty() || required)) {
            ok.setEnabled(false);
        } else {
            ok.setEnabled(true);
        }
        // Submits as soon as the count reaches max, which ends the picker on the choice that fills
        // it.
        if(max != null && selected.size() == max) {
            submit();
        }
    }
    protected void toggle(SelnotoButton button) {
        long id = button.getId();
        if(selected.contains(id)) {
            remove(id);
            button.setSelected(false);
        } else {
            // At the limit, the oldest selection (index 0) is deselected and dropped to make room.
            // With max 1, choosing B while A is selected drops A, and adding B then reaches the
            // limit again and submits.
            if(max != null && selected.size() == max) {
                List<Component> buttons;
                if(buttonContainer instanceof VButtonBar) {
                    buttons = ((VButtonBar)buttonContainer).getButtons();
                } else {
                    buttons = buttonContainer.getChildrenAsList(true);
                }
                
                // Turn off the selection of the first selected element.
                for(Component cmp : buttons) {
                    SelnotoButton selnotoButton = (SelnotoButton)cmp;
                    // The Long at index 0 is unboxed for the comparison with the button's id.
                    if(selnotoButton.getId() == selected.get(0)) {
                        selnotoButton.setSelected(false);
                        break;
                    }
                }
                remove(selected.get(0));
            }

            add(id);
            button.setSelected(true);
        }        
    }
    
    protected abstract ArrayList<Mappable> getMappables();
    
}
