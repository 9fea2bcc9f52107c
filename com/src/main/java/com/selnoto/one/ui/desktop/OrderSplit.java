/*
 * Builds the order-split screen: the original order sits on the left at a configured percentage of
 * the display width, split orders fill a paged two-column grid on the right, and a button bar with
 * page up and page down buttons runs along the bottom. The constructor seeds splitOrderInfo with
 * the original order as its only entry and then calls splitOrder(true). processSplitOrderInfo maps
 * entry 0 of a SplitOrderInfo onto mainOrder and entry i onto splitOrders.get(i - 1), creating
 * panels as needed. The current page lives in GridScrollLayout, and pageUp, pageDown and
 * processSplitOrderInfo keep the two scroll buttons enabled in step with it.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SplitAdapter;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SplitOrderInfo;

import java.util.ArrayList;

public class OrderSplit extends SplitAdapter {
    /**
     * Shared by pageUp, pageDown and processSplitOrderInfo, which read and move its page to scroll
     * the split-order grid.
     */
    private final GridScrollLayout layout = new GridScrollLayout();
    private Container orderContainer;
    private Container splitOrdersContainer;
    /**
     * Kept as a field so processSplitOrderInfo can enable or disable it from
     * info.getCanSplitBySeats().
     */
    private SelnotoButton splitBySeats = new SelnotoButton.Builder().setText(bundle.getString("SPLIT_BY_SEATS").toUpperCase()).setBgColor(0x0890c7).setIcon("seat").build();
    /**
     * Kept as a field so enableSplitItem can toggle it after construction.
     */
    private SelnotoButton splitItem = new SelnotoButton.Builder().setText(bundle.getString("SPLIT_ITEM").toUpperCase()).setBgColor(0x0890c7).setIcon("split-item").build();

    private SelnotoButton pageUp = SelnotoButton.Builder.scrollButton(true).addActionListener(ev -> pageUp()).setMargin(0, 0, 8, 0).build();
    private SelnotoButton pageDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, 8, 0).addActionListener(ev -> pageDown()).build();

    public OrderSplit(Order order) {
        super(new BorderLayout());

        this.order = order;

        // The display width minus both outer margins is scaled by the split-pane percentage; for
        // example a 1200 px display, m = 10 and 40 percent give round(1180 * 0.4) = 472.
        int orderWidth = Math.round((Display.getInstance().getDisplayWidth() - (m * 2)) * Configuration.getSplitPanePos() / 100f);
        mainOrder = new com.selnoto.one.ui.Order(orderWidth, order);
        mainOrder.getAllStyles().setMargin(m, m, m, 0);
        // A tap on empty table space passes this panel to moveItemsToClickedOrder as the move
        // target.
        mainOrder.getTable().setEmptySpaceListener(ev -> moveItemsToClickedOrder(mainOrder));
        mainOrder.getTable().setMultiselectOnly(true);
        // The same delegate and listener are set on every split panel as well, so selection is
        // handled by this class for all tables.
        mainOrder.getTable().setSelectableDelegate(this);
        mainOrder.getTable().setSelectListener(this);
        addMoveButton(mainOrder);

        splitOrdersContainer = new Container(layout);
        orderContainer = new Container(new SplitLayout(Configuration.getSplitPanePos(), m));
        orderContainer.add(mainOrder);
        orderContainer.add(splitOrdersContainer);

        new SelnotoButton.Builder();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().build();
        cancel.addActionListener(event -> cancel());

        SelnotoButton clear = new SelnotoButton.Builder().setText(bundle.getString("CLEAR").toUpperCase()).setBgColor(0xd5305a).setIcon("arrow-left-double").build();
        clear.addActionListener(event -> processClear());

        SelnotoButton split = new SelnotoButton.Builder().setText(bundle.getString("SPLIT").toUpperCase()).setBgColor(0x0890c7).setIcon("split").build();
        split.addActionListener(event -> splitOrder(false));

        splitBySeats.addActionListener(event -> processSplitBySeats());

        splitItem.addActionListener(event -> processSplitItem());

        SelnotoButton printAll = new SelnotoButton.Builder().setText(bundle.getString("PRINT_ALL").toUpperCase()).setBgColor(0x48c0b9).setIcon("print").build();
        printAll.addActionListener(event -> processPrintAll());

        SelnotoButton send = new SelnotoButton.Builder().setText(bundle.getString("SEND_ALL").toUpperCase()).setBgColor(0x48c0b9).setIcon("send").build();
        send.addActionListener(event -> processSend());

        SelnotoButton buttonArray[] = new SelnotoButton[] {cancel, clear, split, splitBySeats, splitItem, printAll, send};
        SelnotoButton seatDisabled[] = new SelnotoButton[] {cancel, clear, split, splitItem, printAll, send};

        // The split-by-seats button only appears in the bar when the checked-out order is in seat
        // view; otherwise the seatDisabled set omits it.
        ButtonBar buttonBar = new ButtonBar(FormManager.getCheckedOutOrder().isSeatView() ? buttonArray : seatDisabled);
        Container bottom = new Container(new BorderLayout());

        // Split item starts disabled, and the scroll buttons start disabled because there is only
        // one page until split panels are added.
        splitItem.setEnabled(false);
        pageUp.setEnabled(false);
        pageDown.setEnabled(false);

        bottom.add(BorderLayout.CENTER, buttonBar);
        bottom.add(BorderLayout.EAST, BoxLayout.encloseX(pageUp, pageDown));

        add(BorderLayout.CENTER, orderContainer);
        add(BorderLayout.SOUTH, bottom);

        // The split info starts with the original order as its only entry and carries its remote
        // id; processSplitOrderInfo later replaces this object wholesale.
        splitOrderInfo = new SplitOrderInfo();
        splitOrderInfo.setSplitItems(new ArrayList<>());
        splitOrderInfo.setOrders(new ArrayList<>());
        splitOrderInfo.getOrders().add(order);
        splitOrderInfo.setRemoteId(order.getRemoteId());

        splitOrdersContainer.getAllStyles().setMargin(m, m, 0, m);
        bottom.getAllStyles().setMargin(0, m, m, m);
        // Called last, after both containers and splitOrderInfo exist.
        splitOrder(true);
    }

    private void pageDown() {
        layout.setPage(layout.getPage() + 1);
        pageUp.setEnabled(true);
        // Each page shows two split orders, so page p starts at index 2p; once the next page's
        // first index reaches the size, there is nothing further down. With 5 split orders, moving
        // to page 1 tests 4 >= 5 and keeps the button enabled; moving to page 2 tests 6 >= 5 and
        // disables it.
        if ((((layout.getPage() + 1) * 2) >= splitOrders.size())) {
            pageDown.setEnabled(false);
        }

        // The grid only re-places its children on layout, so the page change shows only after
        // revalidation.
        revalidate();
    }

    private void pageUp() {
        layout.setPage(layout.getPage() - 1);
        // Page 0 has no previous row, so up is disabled there; down is always re-enabled because a
        // lower page was just left.
        if (layout.getPage() == 0) {
            pageUp.setEnabled(false);
        }
        pageDown.setEnabled(true);

        revalidate();
    }

    @Override
    protected void processSplitOrderInfo(SplitOrderInfo info) {
        splitOrderInfo = info;
        mainOrder.setOrder(info.getOrders().get(0));
        mainOrder.refreshForm();
        // Index 0 is the main order, so split order i is shown by panel i - 1.
        for (int i = 1; i < info.getOrders().size(); i++) {
            // There is no panel yet for this entry, so one is created; otherwise the existing
            // panel is reused below.
            if (splitOrders.size() <= i - 1) {
               // The remaining width is the display minus three margins and the main order; for
               // example 1200 - 30 - 472 = 698.
               int orderWidth = Display.getInstance().getDisplayWidth() - (m * 3) - mainOrder.getOrderWidth();
               // When a split panel already exists, the column is shared by two cells: (698 - 10)
               // / 2 = 344. The first panel was full width while it was alone, so it is narrowed
               // when the second one arrives.
               if (!splitOrders.isEmpty()) {
                   orderWidth = (orderWidth - m) / 2;
                   if (splitOrders.size() == 1) {
                       splitOrders.get(0).setOrderWidth(orderWidth);
                   }
               }
               com.selnoto.one.ui.Order blankOrder = new com.selnoto.one.ui.Order(orderWidth, info.getOrders().get(i));
               blankOrder.getTable().setSelectListener(this);
               blankOrder.getTable().setSelectableDelegate(this);
               blankOrder.setTitleClickAction(ev -> setOrderName(blankOrder));
               blankOrder.getTable().setEmptySpaceListener(ev -> moveItemsToClickedOrder(blankOrder));
               blankOrder.getTable().setMultiselectOnly(true);
               addMoveButton(blankOrder);
               splitOrders.add(blankOrder);
               splitOrdersContainer.add(blankOrder);
               // If any table, the main one included, has selected rows, the new panel's top-left
               // component is made visible so it is ready as a move target.
               ArrayList<com.selnoto.one.ui.Order> orders = new ArrayList<>(splitOrders);
               orders.add(0, mainOrder);
               for (com.selnoto.one.ui.Order order : orders) {
                   if (order.getTable().getSelectedRows().size() > 0) {
                       blankOrder.getTopLeft().setVisible(true);
                       blankOrder.repaint();
                       break;
                   }
               }
               // Jumps to the page holding the newest panel; with 3 panels (3 - 1) / 2 = 1, so the
               // view moves to the second page, which is also the last, so down is disabled.
               layout.setPage((splitOrdersContainer.getComponentCount() - 1) / 2);
               pageDown.setEnabled(false);
               pageUp.setEnabled(layout.getPage() > 0);
            } else {
                com.selnoto.one.ui.Order order = splitOrders.get(i - 1);
                order.setOrder(info.getOrders().get(i));
                order.refreshForm();
            }

        }
        // The server-side info decides whether splitting by seats is currently offered.
        splitBySeats.setEnabled(info.getCanSplitBySeats());
        revalidate();
    }

    @Override
    protected void enableSplitItem(boolean enable) {
        splitItem.setEnabled(enable);
    }

    // Lays out split orders two per row, one page at a time, with the edges of the neighbouring pages visible.
    private class GridScrollLayout extends FlowLayout {
        private int page = 0;
        /**
         * Stored on each layout pass.
         */
        private Container parent;

        @Override
        public void layoutContainer(Container parent) {
            this.parent = parent;
            int x = parent.getStyle().getPaddingLeftNoRTL();
            int y = parent.getStyle().getPaddingTop();

            // Two columns with one margin between them.
            int cellWidth = (parent.getInnerWidth() - m) / 2;
            int cellHeight = 0;
            // One or two panels fit a single row, so a cell takes the whole height.
            if (parent.getComponentCount() <= 2) {
                cellHeight = parent.getInnerHeight();
            } else {

                // With more than two panels, the XOR is true on the first or last page, where only
                // one neighbouring row peeks in, and the cell takes (height - m) / 1.05; a middle
                // page shows edges above and below and uses / 1.10. For example an inner height of
                // 1000 and m = 10 gives 943 or 900.
                if (page > 0 ^ (((parent.getComponentCount() - 1) / 2) != page)) {
                    cellHeight = (int) Math.round((parent.getInnerHeight() - m) / 1.05);
                } else {
                    cellHeight = (int) Math.round((parent.getInnerHeight() - m) / 1.10);
                }
            }
            // Every child is first shrunk to zero, so panels on pages outside the visible window
            // take no space.
            for (Component cmp : parent.getChildrenAsList(true)) {
                cmp.setSize(new Dimension());
            }

            if (parent.getComponentCount() == 1) {
                Component cmp = parent.getComponentAt(0);
                cmp.setX(x);
                cmp.setY(y);
                cmp.setWidth(parent.getInnerWidth());
                cmp.setHeight(parent.getInnerHeight());
            } else {

                // The previous page's row is placed 95 percent of a cell above the top, so only
                // its bottom 5 percent shows; with cellHeight 900 it starts at y - 855 and 45 px
                // remain in view.
                if (page > 0) {
                    for (int i = 0; i < 2; i++) {
                        Component cmp = parent.getComponentAt(((page - 1) * 2) + i);
                        cmp.setX(x + (i * (cellWidth + m)));
                        cmp.setY(y + (int) -Math.round(cellHeight * 0.95));
                        cmp.setWidth(cellWidth);
                        cmp.setHeight(cellHeight);
                    }
                }

                for (int i = 0; i < 2; i++) {
                    if ((page * 2) + i < parent.getComponentCount()) {
                        Component cmp = parent.getComponentAt((page * 2) + i);
                        cmp.setX(x + (i * (cellWidth + m)));
                        // When a previous row peeks in, the current row is pushed down by that 5
                        // percent plus a margin.
                        cmp.setY(y + (page > 0 ? (int) (cellHeight * 0.05) + m : 0));
                        cmp.setWidth(cellWidth);
                        cmp.setHeight(cellHeight);
                    } else {
                        break;
                    }
                }

                // The next page exists only when the last page index is beyond the current one;
                // its row is laid out directly below the current row so its top edge shows.
                if (((parent.getComponentCount() - 1) / 2) > page) {
                    for (int i = 0; i < 2; i++) {
                        if (((page + 1) * 2) + i < parent.getComponentCount()) {
                            Component cmp = parent.getComponentAt(((page + 1) * 2) + i);
                            cmp.setX(x + (i * (cellWidth + m)));
                            cmp.setY(y + (page > 0 ? (int) (cellHeight * 0.05) + (m * 2) + cellHeight : cellHeight + m));
                            cmp.setWidth(cellWidth);
                            cmp.setHeight(cellHeight);
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public Dimension getPreferredSize(Container parent) {
            // Sizes come from the parent's own layout, so this layout asks for no space of its
            // own.
            return new Dimension();
        }

        public void setPage(int page) {
            // A page is accepted only while its first index, page * 2, does not exceed the panel
            // count; with 3 panels page 1 is accepted and page 2 is ignored.
            if (page * 2 <= splitOrdersContainer.getComponentCount()) {
                this.page = page;
            }
        }

        public int getPage() {
            return page;
        }
    }

}
