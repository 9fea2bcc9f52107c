/*
 * Renders a horizontally scrolling strip of text tabs, with an arrow button at the right and a bar
 * under the selected tab. Each add creates a tab, appends it to an ordered list, maps it to its
 * listener, and selects it if it is the first. A click on a tab or the arrow calls the listener
 * first, then moves the selection with a short animation. setSelected(int) moves the selection
 * without calling the listener or animating.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.touchscreen.Configuration;

import java.util.ArrayList;
import java.util.HashMap;

public class SelnotoTab extends Container {
    private final int margin = Utilities.getMargin();
    private SelnotoButton next = new SelnotoButton.Builder()
            .setBgColor(0x48c0b9)
            .setFontColor(0xffffff)
            .setIcon("arrow-right")
            .setMargin(0, 0, 0, 0)
            .addActionListener((evt) -> nextTab())
            .setBorderRadius(Utilities.getCornerRadius()/2f)
            .build();
    private Label underline = new Label();
    private Container container = new Container(BoxLayout.yCenter());
    private ArrayList<Button> tabs = new ArrayList<>();
    private HashMap<Button, Listener> listeners = new HashMap<>();
    /**
     * Null until the first add. laidOut reads it, so at least one tab must be added before layout.
     */
    private Button selected;
    private Container tabsContainer = new Container(BoxLayout.x());
    private Font tabFont = Utilities.font(Configuration.getSystemButtonFontSize(), "MainBold");

    public SelnotoTab() {
        super(new BorderLayout());
        next.setPadding(0, 0, next.getPreferredH()/2, next.getPreferredH()/2);
        Style s = underline.getAllStyles();
        s.setBgColor(0xbfff);
        s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        s.setMarginUnit(Style.UNIT_TYPE_PIXELS);
        s.setBgTransparency(255);
        s.setPadding(2, 1, 10, 10);
        s.setMargin(margin/2, 0, 0, 0);
        // Shown even though the label has no text, so the bar keeps its padded size.
        underline.setShowEvenIfBlank(true);
        container.add(tabsContainer);
        container.setScrollableX(true);
        container.setScrollVisible(false);
        add(BorderLayout.CENTER, container);
        add(BorderLayout.EAST, next);
    }
    
    public void add(String name, Listener listener) {
        PlainButton tab = new PlainButton(name.toUpperCase());
        tab.getAllStyles().setBgTransparency(0);
        tab.getAllStyles().setFgColor(0xffffff);
        tab.getAllStyles().setFont(tabFont);
        tab.getAllStyles().setBorder(null);
        tab.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        tab.getAllStyles().setPadding(0, 0, margin/2, margin/2);
        tab.addActionListener((evt) -> {
            listener.tabSelected();
            setSelected(tab, true);
        });
        tabsContainer.add(tab);
        tabs.add(tab);
        listeners.put(tab, listener);
        if(selected == null) {
            setSelected(tab, true);
        }
        // All tabs are resized to one common size after each add.
        setSameSize(tabs.toArray(new Button[tabs.size()]));
    }
    
    private void setSelected(Button tab, boolean animate) {
        // The previous tab is re-enabled and the underline detached, because the line is added
        // again to the container on every selection.
        if(selected != null) {
            selected.setEnabled(true);
            underline.remove();
        }
        // The selected tab is disabled, so clicking it again fires nothing.
        tab.setEnabled(false);
        container.scrollComponentToVisible(tab);
        // Position the underline beneath the selected tab
        underline.getAllStyles().setMarginLeft(tab.getX());
        // The right margin fills the rest of the width. For example, a width of 600 with the tab
        // at x 100 and 150 wide gives 600-100-150 = 350.
        underline.getAllStyles().setMarginRight(container.getLayoutWidth() - tab.getX() - tab.getWidth());
        selected = tab;
        container.add(underline);
        // Clicks, the arrow and the first add animate over 150 ms, while the index setter only
        // revalidates.
        if(animate) {
            container.animateLayout(150);

        } else {
            container.revalidate();
        }
    }

    public void setSelected(int i){
        Button tab = tabs.get(i);
        setSelected(tab,false);
    }
    
    private void nextTab() {
        // Wraps from the last tab back to the first; with 3 tabs, index 2 moves to 0.
        int index = tabs.indexOf(selected) + 1;
        if(index == tabs.size()) {
            index = 0;
        }
        listeners.get(tabs.get(index)).tabSelected();
        setSelected(tabs.get(index), true);
    }
    
    public void setFontColor(int color) {
        for(Button tab : tabs) {
            tab.getAllStyles().setFgColor(color);
        }
    }
    
    public ArrayList<Button> getTabs() {
        return tabs;
    }

    @Override
    protected void laidOut() {
        // Recomputes the bar's position after each layout, since tab positions and widths are only
        // final then.
        underline.getAllStyles().setMarginLeft(selected.getX());
        underline.getAllStyles().setMarginRight(container.getLayoutWidth() - selected.getX() - selected.getWidth());
        underline.setWidth(selected.getWidth());
    }

    public static interface Listener {
        void tabSelected();
    }

}
