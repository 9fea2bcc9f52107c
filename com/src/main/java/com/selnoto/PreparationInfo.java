package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.util.Formatter;

/**
 * Info entry for a preparation on a selection.
 */
public class PreparationInfo extends Info {

    protected Preparation preparation = null;

    /**
     * Creates a new <code>PreparationInfo</code> object.
     *
     * @param parent The parent.
     * @param selection The selection.
     * @param preparation The preparation.
     */
    public PreparationInfo(
            Serializable parent,
            Selection selection,
            Preparation preparation) {

        this(parent, null, selection, preparation);
    }

    /**
     * Creates a new <code>PreparationInfo</code> object.
     *
     * @param parent The parent.
     * @param announcer The announcer.
     * @param selection The selection.
     * @param preparation The preparation.
     */
    public PreparationInfo(
            Serializable parent,
            Announcer announcer,
            Selection selection,
            Preparation preparation) {

        super(parent, announcer, selection);
        this.preparation = preparation;
    }

    /**
     * Gets the associated preparation.
     *
     * @return The preparation.
     */
    public Preparation getPreparation() {
        return preparation;
    }

    /**
     * Returns the string representation of this item.
     *
     * @return the item's string representation
     */
    public String toString() {
        // Uses the announcer name when an announcer is set. The charge is added in parentheses
        // only when it is nonzero, and the preparation must not be null.
        String info = announcer == null ? preparation.getName() : preparation.getAnnouncerName();
        long charge = selection.getCharge(preparation);
        if (charge != 0) {
            info += " (" + Formatter.formatAmount(charge) + ")";
        }
        return info;
    }
}
