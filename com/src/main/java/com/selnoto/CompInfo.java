/*
 * Renders a selection's complimentary as text: its name followed by the negated, formatted amount
 * in parentheses, as in name (-amount).
 */
package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.util.Formatter;

public class CompInfo extends Info {
    public CompInfo(final Serializable parent, final Selection selection) {
        this(parent, null, selection);
    }

    public CompInfo(final Serializable parent, final Announcer announcer, final Selection selection) {
        super(parent, announcer, selection);
    }

    @Override
    public String toString(final boolean detailed) {
        // The detailed form adds " - " and the name returned by getComplimentaryBy, when the
        // selection has one.
        return toString() + (detailed && selection.getComplimentaryBy() != null ? " - " + selection.getComplimentaryBy().getName() : "");
    }

    @Override
    public String toString() {
        return selection.getComplimentaryName() + " (-" + Formatter.formatAmount(selection.getComplimentaryAmount()) + ")";
    }
}
