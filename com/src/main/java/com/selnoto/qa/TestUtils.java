/*
 * Provides UI test helpers that find labels and buttons by text or component name and simulate
 * taps on them. Lookups go through the Codename One testing utilities, with Selnoto-specific
 * fallbacks. The click helpers send pointer press and release events to the current form at a
 * point 30% into the target and pause 100 ms after each event. The waits poll until a label
 * appears and fail an assertion after the timeout, using invokeAndBlock when called on the event
 * dispatch thread. The string constants are component names that tests pass to these lookups.
 */
package com.selnoto.qa;

import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.selnoto.layout.AreaLocation;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoForm;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.desktop.AreaLayout;

import java.util.ArrayList;

public class TestUtils {
    
    /**
     * These are component names for findByName lookups. ORDER_SWITCH_PRICING and SWITCH_PRICING
     * hold the same value, so both resolve to the same component.
     */
    public static final String AREA_LAYOUT = "AREA_LAYOUT";
    public static final String ATTENDANCE_TABS = "ATTENDANCE_TABS";
    public static final String AVAILABILITY_TABS = "AVAILABILITY_TABS";
    public static final String ORDER_LIST_AREA_TABS = "AREA_TABS";
    public static final String ORDER_LIST_ORDER_TYPE_BAR = "ORDER_TYPE_BUTTON_BAR";
    public static final String NEW_ORDER_BAR = "NEW_ORDER_BAR";
    public static final String MESSAGE = "MESSAGE";
    public static final String BATCH_BAR = "BATCH_BAR";
    public static final String REPORTS_BAR = "REPORTS_BAR";
    public static final String TOOLS_BAR = "TOOLS_BAR";
    public static final String SETUP_BAR = "SETUP_BAR";
    public static final String MAIN_BAR = "MAIN_BAR";
    public static final String ORDER_PROPERTIES_BAR = "ORDER_PROPERTIES_BAR";
    public static final String COURSE_SELECTOR = "COURSE_SELECTOR";
    public static final String QUANTITY_SELECTOR = "QUANTITY_SELECTOR";
    public static final String SEAT_SELECTOR = "SEAT_SELECTOR";
    public static final String CASH_IN_OUT_FIELD = "FIELD_";
    public static final String CASH_IN_OUT_ADD = "ADD_";
    public static final String CASH_IN_OUT_SUBTRACT = "SUBTRACT_";
    public static final String ITEM = "ITEM";
    public static final String MENU = "MENU";
    public static final String ORDER = "ORDER";
    public static final String ORDER_SWITCH_PRICING = "SWITCH_PRICING";
    public static final String ASYNC_MODAL_CANCEL = "ASYNC_MODAL_CANCEL";
    public static final String BACK = "BACK";
    public static final String CANCEL = "CANCEL";
    public static final String FIRE = "FIRE";
    public static final String HOLD = "HOLD";
    public static final String SWITCH_PRICING = "SWITCH_PRICING";
    public static final String VIEW = "VIEW";
    public static final String ORDER_SIDE_MENU = "ORDER_SIDE_MENU";
    public static final String AVAILABILITY_PRINT = "AVAILABILITY_PRINT";
    public static final String PAYMENT_MANUAL_ENTRY = "PAYMENT_MANUAL_ENTRY";
    public static final String PAYMENT_NUMBER = "PAYMENT_NUMBER";
    public static final String PAYMENT_EXP_DATE = "PAYMENT_EXP_DATE";
    public static final String PAYMENT_SECURITY_CODE = "PAYMENT_SECURITY_CODE";
    public static final String PAYMENT_TENDERED = "PAYMENT_TENDERED";
    public static final String PAYMENT_AMOUNT = "PAYMENT_AMOUNT";
    public static final String PAYMENT_GRATUITY = "PAYMENT_GRATUITY";
    public static final String PAYMENT_TIP = "PAYMENT_TIP";
    
    public static Label findLabel(String text) {
        // Tries a match on displayed label text first, then treats the text as a component name.
        // That cast throws ClassCastException if the name belongs to a component that is not a
        // Label.
        Label label = com.codename1.testing.TestUtils.findLabelText(text);
        if(label == null){
            label = (Label)com.codename1.testing.TestUtils.findByName(text);
        }
        return label;
    }
    
    public static Label findLabel(String containerName, String text) {
        Label label = null;
        // Returns null when the named component is missing or is not a Container. Otherwise only
        // its descendants are searched.
        Component component = com.codename1.testing.TestUtils.findByName(containerName);
        Log.p("findLabel Component: " + component);
        if(component != null && component instanceof Container) {
            label = findLabelText((Container)component, text);
        }
        return label;
    }

    /**
     * Searches depth-first in child order and returns the first Label whose text or cn1$origText
     * property equals the text. Non-Label containers are searched recursively before later
     * siblings.
     */
    private static Label findLabelText(Container root, String text) {
        int count = root.getComponentCount();
        for(int iter = 0 ; iter < count ; iter++) {

            Component c = root.getComponentAt(iter);
            if(c instanceof Label) {
                String n = ((Label)c).getText();
                if(n != null && n.equals(text)) {
                    return (Label)c;
                }
                // Falls back to the text kept under this client property, so a label whose shown
                // text differs from it can still match.
                n = (String)c.getClientProperty("cn1$origText");
                if(n != null && n.equals(text)) {
                    return (Label)c;
                }
            } else {
                if (c instanceof Container) {
                    Label l = findLabelText((Container)c, text);
                    if(l != null) {
                        return l;
                    }
                }
            }
        }
        return null;
    }    
    
    /**
     * The SelnotoButton check comes first because its clickable part is the inner Button. Returns
     * null when the name is unknown or no branch matches.
     */
    public static Button findButton(String name) {
        Button button = null;
        Component component = com.codename1.testing.TestUtils.findByName(name);
        if(component != null){
            if(component instanceof SelnotoButton) {
                button = ((SelnotoButton)component).getButton();
            } else if(component instanceof PlainButton){
                button = (PlainButton)component;
            } else if(component instanceof Button) {
                button = (Button)component;
            }
        }
        return button;
    }
    
    public static void clickLabel(String text){
        // Unlike the one-argument findLabel, this has no fallback to a component name. A null
        // result makes clickComponent throw NullPointerException.
        clickComponent(com.codename1.testing.TestUtils.findLabelText(text));
    }

    public static void clickLabel(String containerName, String text){
        clickComponent(findLabel(containerName, text));
    }
    
    public static void clickByName(String name){
        clickComponent(com.codename1.testing.TestUtils.findByName(name));
    }    

    public static void clickComponent(Component cmp){
        // Taps 30% across and down from the absolute top-left. For example, a 100x40 component at
        // (10, 20) is pressed at (40, 32). A null component throws NullPointerException.
        int actualX = cmp.getAbsoluteX() + (int)(cmp.getWidth() * .3f);
        int actualY = cmp.getAbsoluteY() + (int)(cmp.getHeight() * .3f);
        // The form routes the event to whatever component lies under that point, so an overlapping
        // component can receive the tap instead.
        Display.getInstance().getCurrent().pointerPressed(actualX, actualY);
        com.codename1.testing.TestUtils.waitFor(100);
        Display.getInstance().getCurrent().pointerReleased(actualX, actualY);
        com.codename1.testing.TestUtils.waitFor(100);
    }
    
    public static void clickButton(Button button){
        // Calls the button's press and release handlers directly, so no screen position or hit
        // testing is involved.
        button.pressed();
        com.codename1.testing.TestUtils.waitFor(100);
        button.released();
        com.codename1.testing.TestUtils.waitFor(100);
    }
    
    public static void clickButtonByName(String name) {
        // A null from findButton makes clickButton throw NullPointerException.
        clickButton(findButton(name));
    }

    // Child indexes from just below the form's top container down to the component.
    private static int[] getComponentPath(Component component) {
        ArrayList<Integer> path = new ArrayList<>();
        if(component != null) {
            Component child = component;
            Container parent = component.getParent();
            // Stops at the container whose parent is an SelnotoForm. With no such ancestor, it walks
            // to the root.
            while(parent != null && !(parent.getParent() instanceof SelnotoForm)) {
                int index = parent.getComponentIndex(child);
                // A child missing from its parent's list ends the walk, keeping the indexes
                // gathered so far.
                if(index != -1) {
                    path.add(parent.getComponentIndex(child));
                    child = parent;
                    parent = parent.getParent();
                } else {
                    parent = null;
                }
            }
        }
        int[] p = new int[path.size()];
        int index = 0;
        // Indexes were collected from the component upward, so copying them in reverse gives a
        // top-down path. For example, collected [2, 0, 1] becomes [1, 0, 2].
        for (int i = path.size() - 1; i >= 0; i--) {
            p[index++] = path.get(i);
        }
        return p;
    }

    private static void waitForLabelImpl(String text, long timeout) {
        // The deadline is in wall-clock milliseconds. Polling every 50 ms means a timeout can be
        // noticed up to one poll late.
        long t = System.currentTimeMillis() + timeout;
        while(findLabel(text) == null){
            try {
                Thread.sleep(50);
                if(System.currentTimeMillis() > t){
                    // Reports the timeout through the Codename One test assertion. An interrupt
                    // during the sleep is ignored and polling continues.
                    com.codename1.testing.TestUtils.assertBool(false, "Waiting for label " + text + " timed out!");
                }
            } catch(InterruptedException e){}
        }
    }
    
    public static void waitForLabelName(final String name, final long timeout) {
        // A sleeping loop on the event dispatch thread would stop the UI from updating, so the
        // label could never appear. invokeAndBlock keeps events processed while this call blocks.
        // The name is matched through findLabel, first as displayed text and then as a component
        // name.
        if(Display.getInstance().isEdt()){
            Display.getInstance().invokeAndBlock(new Runnable(){
                @Override
                public void run() {
                    waitForLabelImpl(name, timeout);
                }
            });
        } else {
            waitForLabelImpl(name, timeout);
        }
        // Gives the UI a further 50 ms after the label is found.
        com.codename1.testing.TestUtils.waitFor(50);
    }
    
    public static void clickAreaLayoutTable(String tableName){
        Log.p("clickAreaLayoutTable: " + tableName);
        // The cast throws ClassCastException if AREA_LAYOUT names another component type. A
        // missing layout or an unknown table name returns without clicking.
        AreaLayout areaLayout = (AreaLayout)com.codename1.testing.TestUtils.findByName(AREA_LAYOUT);
        Log.p("AreaLayout: " + areaLayout);
        if(areaLayout != null){
            AreaLocation location = areaLayout.getLocation(tableName);
            Log.p("AreaLocation: " + location);
            if(location != null){
                // The position comes from the layout's getX and getY for the location, plus 30% of
                // the location's width and height, the same offset clickComponent uses.
                int actualX = areaLayout.getX(location) + (int)(location.getWidth() * .3f);
                int actualY = areaLayout.getY(location) + (int)(location.getHeight() * .3f);
                Display.getInstance().getCurrent().pointerPressed(actualX, actualY);
                com.codename1.testing.TestUtils.waitFor(100);
                Display.getInstance().getCurrent().pointerReleased(actualX, actualY);
                com.codename1.testing.TestUtils.waitFor(100);
            }
        }
    }
}
