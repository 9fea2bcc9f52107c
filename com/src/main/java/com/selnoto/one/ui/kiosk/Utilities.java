/*
 * Provides the kiosk colour palette and turns an order Selection tree into readable text. Each
 * Selection contributes its comment, then its preparation names, then its child selections, each
 * child prefixed by its quantity when above one. getSelectionDescription joins these into one
 * comma-separated line with nested brackets. getSelectionDescriptionMultiline puts each item on
 * its own line, indented four spaces per level of nesting.
 */
package com.selnoto.one.ui.kiosk;

import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Selection;

import java.util.ArrayList;

public class Utilities extends com.selnoto.one.ui.Utilities {
    public static final int KIOSK_DARK_BLUE = 0x0C0D34;
    public static final int KIOSK_VERY_LIGHT_BLUE = 0x76CBE5;
    public static final int KIOSK_LIGHT_BLUE = 0x50B9DE;
    public static final int KIOSK_GREY_BLUE = 0x275278;
    public static final int KIOSK_LIGHT_GREY = 0xD6D6DC;
    public static final int KIOSK_GREY_FONT = 0x86869A;

    /**
     * Flipping brackets on each recursive call alternates the enclosing marks by depth. With
     * brackets true, a comment "no ice" plus child Burger (quantity 2, preparation "Rare") gives
     * "no ice, 2 - Burger [Rare]". Burger's own children would be wrapped in parentheses. An empty
     * selection gives "".
     */
    public static String getSelectionDescription(Selection selection, boolean brackets) {
        StringBuilder sb = new StringBuilder();

        ArrayList<String> list = new ArrayList<>();
        if(selection.getComment() != null && !selection.getComment().isEmpty()) {
            list.add(selection.getComment());
        }

        if(selection.getPreparations() != null) {
            for(Preparation preparation : selection.getPreparations()) {
                list.add(preparation.getName());
            }
        }
        
        if(selection.getSelections() != null && !selection.getSelections().isEmpty()) {
            for(Selection s : selection.getSelections()) {
                StringBuilder b = new StringBuilder();
                String description = getSelectionDescription(s, !brackets);
                if(s.getQuantity() > 1) {
                    b.append(s.getQuantity());
                    b.append(" - ");
                }
                b.append(s.getName());
                // A child with no comment, preparations or children gets no bracket pair, only its
                // optional quantity and name.
                if(!description.isEmpty()) {
                    b.append(" ");
                    b.append(brackets ? "[" : "(");
                    b.append(description);
                    b.append(brackets ? "]" : ")");
                }
                list.add(b.toString());
            }
        }
        
        if(!list.isEmpty()) {
            sb.append(list.get(0));
            for(int i = 1;i < list.size();i++) {
                sb.append(", ");
                sb.append(list.get(i));
            }
        }
        
        return sb.toString();
    }
    
    public static String getSelectionDescriptionMultiline(Selection selection) {
        return getSelectionDescriptionMultiline(selection, "");
    }
    
    /**
     * Each child's name line is written at the current indent and its details follow four spaces
     * deeper. Child Burger with preparation "Rare" gives "Burger\n    Rare\n". Every line,
     * including the last, ends with a newline.
     */
    private static String getSelectionDescriptionMultiline(Selection selection, String indent) {
        StringBuilder sb = new StringBuilder();
        if(selection.getComment() != null && !selection.getComment().isEmpty()) {
            sb.append(indent);
            sb.append(selection.getComment());
            sb.append("\n");
        }

        if(selection.getPreparations() != null) {
            for(Preparation preparation : selection.getPreparations()) {
                sb.append(indent);
                sb.append(preparation.getName());
                sb.append("\n");
            }
        }

        if(selection.getSelections() != null && !selection.getSelections().isEmpty()) {
            for(Selection s : selection.getSelections()) {
                String description = getSelectionDescriptionMultiline(s, indent + "    ");
                sb.append(indent);
                if(s.getQuantity() > 1) {
                    sb.append(s.getQuantity());
                    sb.append(" - ");
                }
                sb.append(s.getName());
                sb.append("\n");
                sb.append(description);
            }
        }
        
        return sb.toString();
    }
 
    public static int getMaxQuantity() {
        return 99;
    }
}
