package com.selnoto;

import com.selnoto.MainSelection.Side;
import com.selnoto.db.Serializable;
import com.selnoto.util.Formatter;

/**
 * The SideInfo class implements a serializable side selection
 * for a selection.
 */

public class SideInfo extends Info {
    private Side side = null;
    /**
     * Null when no quantity was given.
     */
    private Integer quantity = null;

    /**
     * Construct a SideInfo object given the following.
     *
     * @param parent the parent object
     * @param selection the selection object
     * @param side the side selection
     */
    public SideInfo(Serializable parent, Selection selection, Side side) {
        this(parent, null, selection, side, null);
    }

    public SideInfo(Serializable parent, Selection selection, Side side, Integer quantity) {
        this(parent, null, selection, side, quantity);
    }

    /**
     * Construct a SideInfo object given the following.
     *
     * @param parent the parent object
     * @param announcer the announcer
     * @param selection the selection object
     * @param side the side selection
     */
    public SideInfo(Serializable parent, Announcer announcer, Selection selection, Side side) {
        this(parent, announcer, selection, side, null);
    }

    public SideInfo(Serializable parent, Announcer announcer, Selection selection, Side side, Integer quantity) {
        super(parent, announcer, selection);
        this.side = side;
        this.quantity = quantity;
    }

    /**
     * Return the associated side selection.
     *
     * @return Side the side selection.
     */
    public Side getSide() {
        return side;
    }
    
    /**
     * Return the associated quantity for this side.
     *
     * @return Integer the quantity, or null if not set.
     */
    public Integer getQuantity() {
        return quantity;
    }

    /**
     * Return the string value of this selection.
     *
     * @return String the string
     */
    @Override
    public String toString() {
        // A zero charge adds nothing. Any other charge is appended in parentheses after the text.
        // The cast requires the side's selection to be a SideSelection.
        long charge = side.getCharge();
        return ((SideSelection) side.getSelection()).toStringWithoutCharge() +
               (charge == 0 ? "" : " (" + Formatter.formatAmount(charge) + ")");
    }

    /**
     * Like toString(), but uses the name with prefix, leaving out the quantity prefix that
     * toStringWithoutCharge() adds.
     */
    public String toStringWithoutQuantity() {
        long charge = side.getCharge();
        return ((SideSelection) side.getSelection()).getNameIncludingPrefix() +
               (charge == 0 ? "" : " (" + Formatter.formatAmount(charge) + ")");
    }
}
