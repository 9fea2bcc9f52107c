/*
 * Builds a one-line text for a combo's child selection, passing the combo, an optional announcer
 * and the child to Info, and formatting from Info's selection and announcer fields.
 */
package com.selnoto;

import com.selnoto.util.Formatter;

/**
 * Used to display information about an mainSelection
 */
public class ComboSelectionMainSelectionInfo extends Info {

    public ComboSelectionMainSelectionInfo(ComboSelection selection, MainSelection mainSelection) {
        // Without an announcer, toString uses the plain name instead of the announcer name.
        this(selection, null, mainSelection);
    }
    
    public ComboSelectionMainSelectionInfo(ComboSelection selection, Announcer announcer, MainSelection mainSelection) {
        super(selection, announcer, mainSelection);
    }
    
    /**
     * Returns the string representation of this mainSelection.
     * @return this mainSelections string representation
     */
    public String toString() {
        // Quantity 3 with a non-zero charge gives "3 - " plus the name plus the formatted charge
        // in parentheses; quantity 1 with charge 0 gives the name alone.
        long charge = selection.getCharge();        
        return (selection.getQuantity() == 1 ? "" : selection.getQuantity() + " - ") + 
            (announcer == null ? selection.getNameIncludingMultiplierAndPrefix() : selection.getAnnouncerNameIncludingMultiplierAndPrefix()) +
            (charge == 0 ? "" : " (" + Formatter.formatAmount(charge) + ")");
    }    
}
