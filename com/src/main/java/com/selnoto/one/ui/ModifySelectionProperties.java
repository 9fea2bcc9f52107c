/*
 * Builds the action panel for the selected table rows from the menu that updateSelectionMenu
 * fills. Main menu buttons go in a vertical box in the center; HOLD entries become countdown
 * TimeButtons and all others become SelnotoButtons. Modifier buttons, if any, follow in a vertical
 * bar after a divider. The seat and course selectors go above and below. Every button and selector
 * calls back into inherited handlers: processButton, processModifier, setHold, setSeat and
 * setCourse.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;

/**
 * Action panel for the selected table rows. It is built only if updateSelectionMenu yields a menu.
 */
public class ModifySelectionProperties extends ModifySelectionAdapter {
    
    /**
     * Left null when updateSelectionMenu yields no menu, because the bar is only built inside the
     * menu branch.
     */
    private ButtonBar buttonBar;
    
    public ModifySelectionProperties(ArrayList<Table.RowInfo> selectedRows, int fixedWidth) {
        super(new BorderLayout());
        // Must run before selectionMenu is checked below.
        updateSelectionMenu(selectedRows);        
        // Both selectors are always created and given listeners, even with no menu. They are only
        // added to the panel below when a top-level row is selected.
        courseSelector = CourseSeatSelector.course(fixedWidth);
        seatSelector = CourseSeatSelector.seat(fixedWidth);                    
        courseSelector.setListener(selectedCourse -> setCourse(selectedCourse));
        seatSelector.setListener(selectedSeat -> setSeat(selectedSeat));        
        if (selectionMenu != null) {
            ArrayList<Component> buttons = new ArrayList<>();                
            Container centerBox = new Container(BoxLayout.y());
            int fontSize = Configuration.getSystemButtonFontSize();
            // In MOBILE mode the box scrolls vertically with no visible scrollbar, so a menu
            // taller than the panel can still be reached.
            if (FormManager.getMode() == FormManager.MOBILE) {
                centerBox.setScrollableY(true);
                centerBox.setScrollVisible(false);
            }
            for (Button button : selectionMenu.getMain()) {
                // The HOLD label is read as a time in epoch milliseconds. A non-numeric label
                // throws NumberFormatException.
                if (button.getAction().equals("HOLD")) {
                    long time = Long.parseLong(button.getLabel());
                    long elapsed = (time - System.currentTimeMillis());
                    // Seconds left until that time. A time of 0, or more than 10^12 ms ahead,
                    // gives 0. For example, now + 90000 gives 90. A time already past gives a
                    // negative count.
                    long seconds = (time == 0 || (elapsed > 1000000000000L)) ?  0 : elapsed / 1000;
                    TimeButton timeButton = new TimeButton(button);
                    timeButton.setQuantity((int) seconds);
                    // Tapping passes the timer's current quantity to setHold. Toggling goes
                    // through processButton with the original Button, just like a plain menu
                    // button.
                    timeButton.addActionListener(ev -> setHold(timeButton.getQuantity()));
                    timeButton.setToggleListener(() -> processButton(button));
                    buttons.add(timeButton);
                } else {                
                    SelnotoButton selnotoButton = new SelnotoButton(button, fontSize);
                    selnotoButton.addActionListener(ev -> processButton(button));
                    buttons.add(selnotoButton);
                }
            }
            buttonBar = new ButtonBar(buttons);
            buttonBar.setPaging(false); 
            // Each bar gets the same fixedWidth passed to the constructor, so it matches the
            // selectors' width.
            buttonBar.setFixedWidth(fixedWidth);
            centerBox.add(buttonBar);
            if ((selectionMenu.getModifiers() != null) && !selectionMenu.getModifiers().isEmpty()) {
                // The modifiers are copied into a new list before the loop creates one button per
                // modifier.
                ArrayList<Button> modifiers = new ArrayList(selectionMenu.getModifiers());
                ArrayList<Component> modifierButtons = new ArrayList<>();
                for (Button modifier : modifiers) {
                    SelnotoButton selnotoButton = new SelnotoButton(modifier, fontSize);
                    selnotoButton.addActionListener(ev -> processModifier(modifier));
                    modifierButtons.add(selnotoButton);
                }
                // Modifiers get their own vertical bar, placed after a Divider below the main
                // buttons.
                VButtonBar vBar = new VButtonBar(modifierButtons);
                vBar.setFixedWidth(fixedWidth);
                centerBox.addAll(new Divider(), vBar);
            }
            add(BorderLayout.CENTER, centerBox);
            boolean topLevel = false;
            // The seat and course selectors appear only if at least one selected row is its own
            // selection root.
            for (Table.RowInfo row : selectedRows) {
                // The == check compares references, so a row counts only when getSelectionRoot
                // returns that same object.
                if (getSelectionRoot(row) == row) {
                    topLevel = true;
                    break;
                }
            }
            if (topLevel) {                        
                // The seat and course selectors are controlled separately by the menu flags, so
                // either, both or neither may be shown.
                if (selectionMenu.isSeatView()) {
                    add(BorderLayout.NORTH, BoxLayout.encloseY(seatSelector, new Divider()));
                    // A null seat clears the selector selection.
                    Integer seat = getSeat();
                    if (seat != null) {
                        seatSelector.setSelected(seat);
                    } else {
                        seatSelector.setSelected(null);
                    }
                }        
                if (selectionMenu.isCourseView()) {
                    add(BorderLayout.SOUTH, BoxLayout.encloseY(new Divider(), courseSelector));
                    Integer course = getCourse();
                    if (course != null) {
                        courseSelector.setSelected(course);
                    } else {
                        courseSelector.setSelected(null);
                    }
                }
            }
        }
    }    
    
}
