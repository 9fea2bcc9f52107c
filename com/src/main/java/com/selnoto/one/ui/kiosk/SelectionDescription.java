/*
 * Lists a selection's details as a vertical stack of SpanLabels in one font and color: its
 * comment, then each preparation, then each nested selection followed at once by that child's own
 * details. The nesting is walked recursively, and each level's labels get a larger left margin so
 * children appear indented under their parent.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Selection;

public class SelectionDescription extends Container {
    private final int m = Utilities.getMargin();

    public SelectionDescription(Selection selection, Font font, int color) {
        super(BoxLayout.y());
        getAllStyles().setPaddingLeft(m * 2);
        // Starts at indent 0, so top-level labels sit at the container's left padding.
        layout(selection, font, color, 0);
    }

    private void layout(Selection selection, Font font, int color, int indent) {
        // Null and empty comments are both skipped.
        if (selection.getComment() != null && !selection.getComment().isEmpty()) {
            final SpanLabel comment = new SpanLabel(selection.getComment());
            comment.getTextAllStyles().setFont(font);
            comment.getTextAllStyles().setFgColor(color);
            // Left margin grows by two m per level: with m of 5, indent 2 gives 20.
            comment.getAllStyles().setMargin(0, 0, indent * m * 2, 0);
            add(comment);
        }
        if (selection.getPreparations() != null) {
            for (Preparation preparation : selection.getPreparations()) {
                final SpanLabel prep = new SpanLabel();
                // A preparation's charge is appended in parentheses only when non-null and above
                // zero, as in "Name (formatted charge)".
                if (preparation.getCharge() != null && preparation.getCharge() > 0) {
                    prep.setText(preparation.getName() + " (" + Utilities.formatCurrency(preparation.getCharge()) + ")");
                } else {
                    prep.setText(preparation.getName());
                }
                prep.getTextAllStyles().setFont(font);
                prep.getTextAllStyles().setFgColor(color);
                prep.getAllStyles().setMargin(0, 0, indent * m * 2, 0);
                add(prep);
            }
        }
        if (selection.getSelections() != null && !selection.getSelections().isEmpty()) {
            for (Selection s : selection.getSelections()) {
                final SpanLabel name = new SpanLabel();
                final StringBuilder sb = new StringBuilder();
                // The count prefix appears only above one, so quantity 3 of "Fries" reads "3 -
                // Fries".
                if (s.getQuantity() > 1) {
                    sb.append(s.getQuantity());
                    sb.append(" - ");
                }
                sb.append(s.getName());
                // Nested selections show getPrice, while preparations above show getCharge.
                if (s.getPrice() != null && s.getPrice() > 0) {
                    sb.append(" (");
                    sb.append(Utilities.formatCurrency(s.getPrice()));
                    sb.append(")");
                }
                name.setText(sb.toString());
                name.getTextAllStyles().setFont(font);
                name.getTextAllStyles().setFgColor(color);
                name.getAllStyles().setMargin(0, 0, indent * m * 2, 0);
                add(name);
                // Recursion ends at a selection whose nested list is null or empty.
                layout(s, font, color, indent + 1);

            }
        }
    }
}
