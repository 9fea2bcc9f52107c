/*
 * Picker for the preparations of one group, with limits taken from the group's minimum and maximum
 * allowed. A maximum of zero or less means there is no upper limit. The label describes the
 * allowed range, and each preparation becomes a toggle button that goes through
 * SelectOptions.toggle. The second constructor preselects given preparations. getMappables returns
 * new Preparations that carry only their id.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class SelectPreparations extends SelectOptions {

    public SelectPreparations(PreparationGroup prepGroup) {
        // A maximum of zero or less is passed as null, which removes the upper limit and the
        // automatic submit.
        super(prepGroup.getMinAllowed(), prepGroup.getMaxAllowed() > 0 ? Integer.valueOf(prepGroup.getMaxAllowed()) : null);
        
        int min = prepGroup.getMinAllowed();
        int max = prepGroup.getMaxAllowed();
        if(!prepGroup.isRequired()) {
            // setRequired(false) also shows and enables OK.
            setRequired(false);
        }
        
        // The local max keeps the raw value, so a positive min with a max of 0, for example min 2
        // and max 0, skips this block and leaves the label empty.
        if(min <= max) {
            if(min == 0) {
                String[] params = new String[]{Integer.toString(max)};
                label.setText(ResourceBundle.getInstance().getString("PICK_UP_TO_X", params));
            } else if(min == max) {
                String[] params = new String[]{Integer.toString(min)};
                label.setText(ResourceBundle.getInstance().getString("PICK_X", params));
            } else {
                String[] params = new String[]{Integer.toString(min), Integer.toString(max)};
                label.setText(ResourceBundle.getInstance().getString("PICK_AT_LEAST_X_UP_TO_Y", params));
            }
        }

        setOkText(ResourceBundle.getInstance().getString("APPLY_PREPARATIONS").toUpperCase());
        ArrayList<Component> buttons = new ArrayList();
        for(Preparation preparation : prepGroup.getPreparations()) {
            SelnotoButton button = new SelnotoButton(preparation);
            button.addActionListener(ev -> {
                toggle(button);
            });
            buttons.add(button);
        }
        // The default container is detached and replaced by a VButtonBar holding the preparation
        // buttons.
        buttonContainer.remove();
        buttonContainer = new VButtonBar(buttons);
        add("Center", buttonContainer);
    }
    
    public SelectPreparations(PreparationGroup prepGroup, ArrayList<Preparation> preparations) {
        this(prepGroup);
        for(Preparation preparation : preparations) {
            if(buttonContainer instanceof VButtonBar) {
                for(Component cmp : ((VButtonBar)buttonContainer).getButtons()) {
                    SelnotoButton button = (SelnotoButton) cmp;
                    if(preparation.getId() == button.getId()) {
                        // Matches go straight into selected instead of through add, so
                        // preselecting up to the maximum does not submit.
                        selected.add(preparation.getId());
                        button.setSelected(true);
                    }
                }
            }
        }
        // OK is always shown when earlier preparations are passed in, even when min >= max would
        // otherwise hide it.
        ok.setHidden(false);
        if(selected.size() >= min) {
            ok.setEnabled(true);
        }
    }
    
    @Override 
    public ArrayList<Mappable> getMappables() {
        ArrayList<Mappable> preparations = new ArrayList();
        for(Long prepId : selected) {
            // Null entries in selected are skipped.
            if(prepId != null) {
                Preparation preparation = new Preparation();
                preparation.setId(prepId);
                preparations.add(preparation);
            }
        }
        return preparations;
    }
    
    static public ArrayList<Preparation> show(String titleText, SelectPreparations selectPreparations) {
        new Modal(titleText, selectPreparations).show();
        return selectPreparations.isSubmitted() ? new ArrayList(selectPreparations.getMappables()) : null;
    }
    

}
