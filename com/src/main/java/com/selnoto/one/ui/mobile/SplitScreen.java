/*
 * Builds the split-bill screen: a row of order panels that scrolls sideways, above a grid of
 * action buttons. The first panel holds the order passed in, and one more panel is added for each
 * split order. The constructor links every panel's table back to this object as its select
 * listener and selectable delegate. It then seeds splitOrderInfo and calls splitOrder(true).
 * processSplitOrderInfo maps each SplitOrderInfo it receives onto the panels by index, reusing
 * panels that already exist and appending new ones, while enableSplitItem switches the split-item
 * button on or off.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SplitAdapter;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SplitOrderInfo;

import java.util.ArrayList;

public class SplitScreen extends SplitAdapter {

    private final Container container = new Container(new BorderLayout());
    
    private final Container orderContainer = new Container(BoxLayout.x());
    
    /**
     * These two buttons are fields, unlike the other buttons, because processSplitOrderInfo and
     * enableSplitItem change their enabled state after construction.
     */
    private final SelnotoButton splitBySeats = new SelnotoButton.Builder(). 
        setText(bundle.getString("BY_SEATS").toUpperCase()).
        setBgColor(0x0890c7).
        setIcon("seat").
        addActionListener(event -> processSplitBySeats()).
        setIconScalar(2f).
        setTextPosition(Component.BOTTOM).
        build();

    private final SelnotoButton splitItem = new SelnotoButton.Builder(). 
        setText(bundle.getString("SPLIT_ITEM").toUpperCase()).
        setBgColor(0x0890c7).
        setIcon("split").
        addActionListener(ev -> processSplitItem()).
        setIconScalar(2f).
        setTextPosition(Component.BOTTOM).
        build();

    public SplitScreen(Order order) {
        super(new BorderLayout());
        
        Container buttonBox = new Container(BoxLayout.y());
        SelnotoButton cancel = SelnotoButton.Builder.cancel().
            addActionListener(ev -> cancel()).
            setIconScalar(2f).
            setTextPosition(Component.BOTTOM).
            build();
        
        SelnotoButton clear = new SelnotoButton.Builder(). 
            setText(bundle.getString("CLEAR").toUpperCase()).
            setBgColor(0xd5305a).
            setIcon("arrow-left-double").
            addActionListener(ev -> processClear()).
            setIconScalar(2f).
            setTextPosition(Component.BOTTOM).
            build();
        
        SelnotoButton printAll = new SelnotoButton.Builder(). 
            setText(bundle.getString("PRINT_ALL").toUpperCase()).
            setBgColor(0x48c0b9).
            setIcon("print").
            addActionListener(ev -> processPrintAll()).
            setIconScalar(2f).
            setTextPosition(Component.BOTTOM).
            build();

        SelnotoButton send = new SelnotoButton.Builder(). 
            setText(bundle.getString("SEND_ALL").toUpperCase()).
            setBgColor(0x48c0b9).
            setIcon("send").
            addActionListener(ev -> processSend()).
            setIconScalar(2f).
            setTextPosition(Component.BOTTOM).
            build();
        
        SelnotoButton split = new SelnotoButton.Builder(). 
            setText(bundle.getString("SPLIT").toUpperCase()).
            setBgColor(0x0890c7).
            setIcon("split").
            addActionListener(ev -> splitOrder(false)).
            setIconScalar(2f).
            setTextPosition(Component.BOTTOM).
            build();
        
        // The layout is chosen from FormManager's checked-out order, not from the order argument.
        // Seat view gives rows of three, two and two buttons. Otherwise there are two rows of
        // three, and splitBySeats is never added to the screen.
        if (FormManager.getCheckedOutOrder().isSeatView()) {
            Container topBox = new Container(new GridLayout(1, 3));
            Container middleBox = new Container(new GridLayout(1, 2));
            Container bottomBox = new Container(new GridLayout(1, 2));

            // setMargin takes top, bottom, left, right. Left cells get m/2 on the right, middle
            // cells get it on both sides and right cells get it on the left, so neighbouring
            // buttons are m apart.
            splitBySeats.getAllStyles().setMargin(0, 0, 0, m/2);
            splitItem.getAllStyles().setMargin(0, 0, m/2, m/2);
            split.getAllStyles().setMargin(0, 0, m/2, 0);            
            clear.getAllStyles().setMargin(0, 0, 0, m/2);
            printAll.getAllStyles().setMargin(0, 0, m/2, 0);
            cancel.getAllStyles().setMargin(0, 0, 0, m/2);
            send.getAllStyles().setMargin(0, 0, m/2, 0);
        
            topBox.getAllStyles().setMarginTop(m);
            middleBox.getAllStyles().setMarginTop(m);
            bottomBox.getAllStyles().setMarginTop(m);

            topBox.addAll(splitBySeats, splitItem, split);
            middleBox.addAll(clear, printAll);
            bottomBox.addAll(cancel, send);
            
            buttonBox.addAll(topBox, middleBox, bottomBox);            
        } else {
            Container topBox = new Container(new GridLayout(1, 3));
            Container bottomBox = new Container(new GridLayout(1, 3));
        
            clear.getAllStyles().setMargin(0, 0, 0, m/2);
            splitItem.getAllStyles().setMargin(0, 0, m/2, m/2);
            split.getAllStyles().setMargin(0, 0, m/2, 0);            
            
            cancel.getAllStyles().setMargin(0, 0, 0, m/2);
            printAll.getAllStyles().setMargin(0, 0, m/2, m/2);
            send.getAllStyles().setMargin(0, 0, m/2, 0);
            
            topBox.getAllStyles().setMarginTop(m);
            bottomBox.getAllStyles().setMarginTop(m);
            
            topBox.addAll(clear, splitItem, split);
            bottomBox.addAll(cancel, printAll, send);
            
            buttonBox.addAll(topBox, bottomBox);            
        }
        container.getAllStyles().setPadding(m, m, 0, 0);
        
        this.order = order;
        
        // The panel's preferred width is never less than 80% of the display width minus m*2. For
        // example, a 1000-pixel display with m of 20 gives round(960 * 0.8) = 768. The constructor
        // receives the same width, and the override stops layout from shrinking the panel below it
        // when the content is narrower.
        mainOrder = new com.selnoto.one.ui.Order(Math.round((Display.getInstance().getDisplayWidth() - m*2) * .8f), order) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                dim.setWidth(Math.max(dim.getWidth(),  Math.round((Display.getInstance().getDisplayWidth() - SplitScreen.this.m*2) * .8f)));
                return dim;
            }
        }; 

        setSafeArea(true);
        
        // Tapping empty space in a table calls moveItemsToClickedOrder with that table's own panel
        // as the target. Split panels get the same hook further down.
        mainOrder.getTable().setEmptySpaceListener(ev -> moveItemsToClickedOrder(mainOrder));
        mainOrder.getTable().setMultiselectOnly(true);
        mainOrder.getTable().setSelectableDelegate(this);
        mainOrder.getTable().setSelectListener(this);
        addMoveButton(mainOrder);
        
        orderContainer.setScrollableX(true);
        orderContainer.setScrollVisible(false);
        orderContainer.add(mainOrder);
        
        // The button starts disabled; in this class only enableSplitItem turns it back on.
        splitItem.setEnabled(false);
        
        // Before splitOrder(true) is called, splitOrderInfo is prepared with no split items, the
        // original order as its single order, and that order's remote id.
        splitOrderInfo = new SplitOrderInfo();
        splitOrderInfo.setSplitItems(new ArrayList<>());
         
        splitOrderInfo.setOrders(new ArrayList<>());
        splitOrderInfo.getOrders().add(order);
        splitOrderInfo.setRemoteId(order.getRemoteId());
        splitOrder(true);
        
        buttonBox.getAllStyles().setMargin(0, 0, m, m);
        
        container.add(BorderLayout.CENTER, orderContainer);
        container.add(BorderLayout.SOUTH, buttonBox);
        
        add(BorderLayout.CENTER, container);
        
    }    
    
    @Override
    protected void processSplitOrderInfo(SplitOrderInfo info) {
        
        // Index 0 of info's orders always goes to mainOrder. Each index i from 1 up goes to
        // splitOrders[i - 1].
        splitOrderInfo = info;
        mainOrder.setOrder(info.getOrders().get(0));
        mainOrder.refreshForm();
        
        for (int i = 1; i < info.getOrders().size(); i++) {
            // A new panel is created only when no panel exists at i - 1. Example: with one split
            // panel and three orders in info, i = 1 reuses splitOrders[0], and i = 2 finds size 1
            // <= 1 and appends a panel. If info has fewer orders than there are panels, this loop
            // leaves the extra panels untouched.
            if (splitOrders.size() <= (i - 1)) {
                // The panel that was last before this one gets a right margin of m*2 below,
                // separating it from the new panel.
                com.selnoto.one.ui.Order prevOrder = splitOrders.isEmpty() ? mainOrder : splitOrders.get(splitOrders.size() - 1);
                com.selnoto.one.ui.Order blankOrder = new com.selnoto.one.ui.Order(Math.round((Display.getInstance().getDisplayWidth() - m*2) * .8f), info.getOrders().get(i)) {
                    @Override
                    protected Dimension calcPreferredSize() {
                        Dimension dim = super.calcPreferredSize();
                        dim.setWidth(Math.max(dim.getWidth(),  Math.round((Display.getInstance().getDisplayWidth() - SplitScreen.this.m*2) * .8f)));
                        return dim;
                    }
                };
                blankOrder.getTable().setSelectListener(this);
                blankOrder.getTable().setSelectableDelegate(this);
                // Split panels open setOrderName when their title is clicked; mainOrder gets no
                // such action.
                blankOrder.setTitleClickAction(ev -> setOrderName(blankOrder));
                blankOrder.getTable().setEmptySpaceListener(ev -> moveItemsToClickedOrder(blankOrder));
                blankOrder.getTable().setMultiselectOnly(true);
                prevOrder.getAllStyles().setMarginRight(m*2);
                addMoveButton(blankOrder);
                splitOrders.add(blankOrder);
                orderContainer.add(blankOrder);
                
                // If any panel, mainOrder included, already has selected rows, the new panel's
                // top-left component is made visible at once.
                ArrayList<com.selnoto.one.ui.Order> orders = new ArrayList<>(splitOrders);
                orders.add(0, mainOrder);
                for (com.selnoto.one.ui.Order order : orders) {
                    if (order.getTable().getSelectedRows().size() > 0) {
                        blankOrder.getTopLeft().setVisible(true);
                        blankOrder.repaint();
                        break;
                    }                    
                }

                // This scrolls the row to its right end so the newly appended panel is in view.
                // The first split panel is added without scrolling.
                if (splitOrders.size() > 1) {
                    orderContainer.scrollRectToVisible(orderContainer.getLayoutWidth(), 0, 0, 0, null);
                }
                
                
            } else {
                com.selnoto.one.ui.Order order = splitOrders.get(i - 1);
                order.setOrder(info.getOrders().get(i));
                order.refreshForm();
            }
        }
        
        // This runs in the non-seat layout too, where splitBySeats is not on screen.
        splitBySeats.setEnabled(info.getCanSplitBySeats());
        revalidate();
        
    }

    @Override
    protected void enableSplitItem(boolean enable) {
        splitItem.setEnabled(enable);
    }
}
