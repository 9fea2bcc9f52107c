/*
 * Shows the kitchen's open orders as a grid of fixed-size cells, with a header of queue statistics
 * and an optional bar of touch buttons. The constructor loads every order from the web service.
 * getOrders splits each order into one or more cell-sized FixedOrder pieces and caches them by
 * kvdId, and setIndex rebuilds the visible window from indexOrder, skipping its first index cells,
 * for GridScrollLayout to place. Scroll and selection state lives in static fields, so a
 * replacement grid built by processEvents keeps its place. Server pushes, bumps and recalls queue
 * changes in changedOrders, and processEvents merges them at most once per 500 ms unless asked to
 * act at once.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.StatusBar;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.kvd.FixedTable.Row;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.KVDOrderChange;
import com.selnoto.touchscreen.ui.KVDOrderStats;
import com.selnoto.touchscreen.ui.KVDOrders;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OrderGrid extends Container implements KeyEventListener, EventMessageListener {

    /**
     * Values of TS_KVD_BUMP_BAR_TYPE; keyCodePressed uses one key table per value, and any other
     * value leaves only Home and End active.
     */
    private static final int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static final int BUMP_BAR_TYPE_TG3_20 = 1;
    private static final int BUMP_BAR_TYPE_QSR = 2;

    /**
     * Milliseconds that processEvents(true) waits after the last refresh; changes arriving sooner
     * are handled by a PendingChangeTask when the gap has passed.
     */
    private final static int MIN_TIME_BETWEEN_REFRESHES = 500;

    /**
     * Orders in display order; indexPos, selectedPos and the positions used in processEvents are
     * indexes into this list.
     */
    private final ArrayList<Order> orderObjs = new ArrayList<>();
    /**
     * Changes waiting for processEvents; every access synchronizes on this list, and
     * addChangedOrder keeps at most one entry per kvdId.
     */
    private final ArrayList<Order> changedOrders = new ArrayList<>();
    /**
     * Cache of the cell pieces each order is split into, keyed by kvdId; processEvents removes an
     * entry when that order is modified or bumped so getOrders splits it again.
     */
    private final HashMap<Long, ArrayList<FixedOrder>> orderMap = new HashMap<>();
    /**
     * Components currently in the grid for each kvdId: KvdOrder groups for orders split across
     * several cells, or the single FixedOrder otherwise; setIndex refills it and getTables reads
     * it.
     */
    private final HashMap<Long, ArrayList<OrderComponent>> orderCompMap = new HashMap<>();
    private final GridScrollLayout layout = new GridScrollLayout();
    private final Container header = new Container(new BorderLayout(), "StatusBarBackground");
    private final Container container = new Container(layout);
    private final Label leftLabel = new Label();
    private final Label rightLabel = new Label();
    /**
     * Placeholder text; the constructor and updateCenterLabel replace it with the statistics line.
     */
    private final Label centerLabel = new Label(ResourceBundle.getInstance().getString("QUEUE") + ": 0");
    private final int margin = Utilities.getMargin();
    /**
     * Background used for overdue orders (elapsed time above TS_KVD_RUSH_TIMEOUT); rushSelectColor
     * is the variant for the selected order.
     */
    private final int rushColor = 0x00ffff;
    private final int rushSelectColor = 0x007f80;

    /**
     * Size of one grid cell, fixed in the constructor; rows and cols changed later only take
     * effect in a new OrderGrid.
     */
    private final int cellHeight;
    private final int cellWidth;
    /**
     * Blank strip kept at the left and right of the grid, 1.5% of the usable width.
     */
    private final int peekSize;

    /**
     * Read from configuration only while null, so after the first grid the values set through
     * setRows and setCols are kept.
     */
    private static Integer rows;
    private static Integer cols;
    /**
     * indexOrder is the first order shown, index the number of its cells scrolled off to the left,
     * and indexPos its position in orderObjs; being static, they survive the grid being rebuilt.
     */
    private static Order indexOrder;
    private static Order selectedOrder;
    private static int index;
    private static int indexPos;
    /**
     * Position of the selected order, used as the fallback when the selected order disappears from
     * a new list.
     */
    private static int selectedPos;

    /**
     * Set when a change arrives without an order or a bump fails; the next refresh in
     * processEvents then shows a whole new OrderGrid.
     */
    private boolean refreshAll = false;
    /**
     * Flipped every second by the timer so overdue orders alternate between two colours.
     */
    private boolean blink = false;
    private int bumpBarType = 0;
    private Timer timer;
    /**
     * Non-null while a deferred refresh is scheduled; processEvents(true) queues no second one
     * while it is set.
     */
    private PendingChangeTask pendingChangeTask;
    private long lastRefresh;
    /**
     * Set for the length of a bump or recall request so keyBump and keyRecall ignore repeated key
     * presses.
     */
    private boolean bumping;
    private boolean recalling;

    /**
     * Computes the space left for cells, optionally builds the button bar, then loads the orders
     * and restores the scroll position and selection from the static fields.
     */
    public OrderGrid() {
        super(new BorderLayout());

        if (rows == null) {
            rows = Configuration.getIntegerParam("TS_KVD_ROWS", 2);
        }
        if (cols == null) {
            cols = Configuration.getIntegerParam("TS_KVD_COLS", 6);
        }
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", 0);

        Font statusFont = Utilities.font(Configuration.getKVDStatusFontSize(), Configuration.getKVDStatusFontBold() ? "MainBold" : "MainRegular");

        // Height taken by things other than cells: the status bar plus half a margin between each
        // pair of rows, e.g. margin 10 and 2 rows add 5.
        int height = StatusBar.getStatusBarHeight(true) + (margin / 2) * (rows -1);
        // Horizontal gaps between columns, e.g. margin 10 and 6 columns give 5 × 5 = 25.
        int width = (margin / 2) * (cols - 1);

        container.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        leftLabel.getAllStyles().setFont(statusFont);
        centerLabel.getAllStyles().setFont(statusFont);
        rightLabel.getAllStyles().setFont(statusFont);

        leftLabel.getAllStyles().setFgColor(0xffffff);
        centerLabel.getAllStyles().setFgColor(0xffffff);
        rightLabel.getAllStyles().setFgColor(0xffffff);

        centerLabel.getAllStyles().setAlignment(Component.CENTER);

        header.add(BorderLayout.WEST, leftLabel);
        header.add(BorderLayout.CENTER, centerLabel);
        header.add(BorderLayout.EAST, rightLabel);

        // Container and header margins and the header's own height are added so cellHeight only
        // shares what is left.
        height += container.getStyle().getVerticalMargins() + header.getPreferredH() + header.getStyle().getVerticalMargins();
        width += container.getStyle().getHorizontalMargins();

        int w = Display.getInstance().getDisplayWidth() - width;
        // With 1000 pixels left over, peekSize is 15.
        this.peekSize = (int) (w * 0.015);

        // The button bar is optional; when shown, its estimated height is also taken out of the
        // space for cells.
        if (Configuration.getBooleanParam("TS_KVD_SHOW_BUMP_BAR")) {
            SelnotoButton bump = new SelnotoButton.Builder()
                    .setText("BUMP")
                    .setMargin(0, 0, 0, margin / 2)
                    .addActionListener(ev -> bump())
                    .setBgColor(0x48c0b9)
                    .build();

            SelnotoButton left = SelnotoButton.Builder.scrollButton(true)
                    .setIcon("arrow-left")
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .addActionListener(ev -> left())
                    .build();

            SelnotoButton up = SelnotoButton.Builder.scrollButton(true)
                    .addActionListener(ev -> up())
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .build();

            SelnotoButton down = SelnotoButton.Builder.scrollButton(false)
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .addActionListener(ev -> down())
                    .build();

            SelnotoButton right = SelnotoButton.Builder.scrollButton(true)
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .setIcon("arrow-right")
                    .addActionListener(ev -> right())
                    .build();

            SelnotoButton menu = new SelnotoButton.Builder()
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .setText(ResourceBundle.getInstance().getString("ORDER_MENU_CHANGE_MENU").toUpperCase())
                    .addActionListener(ev -> KvdMenu.show(this))
                    .setIcon("menu")
                    .build();

            SelnotoButton recall = new SelnotoButton.Builder()
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .setText("RECALL")
                    .setIcon("refresh")
                    .addActionListener(ev -> recall())
                    .build();

            SelnotoButton dependencies = new SelnotoButton.Builder()
                    .addActionListener(ev -> showDependencies())
                    .setMargin(0, 0, margin / 2, 0)
                    .setText(ResourceBundle.getInstance().getString("FILLED_CIRCLE") + ResourceBundle.getInstance().getString("CIRCLE"))
                    .build();

            // All eight buttons share one size, which the line estimate below depends on.
            setSameSize(bump, left, up, down, right, menu, recall, dependencies);

            ButtonBar bumpBar = new ButtonBar(bump, left, up, down, right, menu, recall, dependencies);

            bumpBar.getAllStyles().setMargin(margin / 2, margin, peekSize, peekSize);
            add(BorderLayout.SOUTH, bumpBar);

            // Estimates how many lines the bar wraps onto: eight buttons of bump's width over the
            // width left, e.g. 150-pixel buttons over 1000 pixels give ceil(1.2) = 2 lines.
            int w2 = Display.getInstance().getDisplayWidth() - bumpBar.getStyle().getHorizontalMargins() - margin * 7;
            int lines = (int) Math.ceil(bump.getPreferredW() * 8.0 / w2);
            height += lines * bump.getPreferredH() + bumpBar.getStyle().getVerticalMargins();
        }

        // E.g. 600 pixels left over 2 rows gives cells 300 high; 1000 pixels minus 2 × 15 of peek
        // over 6 columns gives 161 wide.
        cellHeight = (Utilities.getDisplayHeight(false) - height) / rows;
        cellWidth = (w - (2 * peekSize)) / cols;

        try {
            // Loads the full order list with its statistics; on any exception the grid starts
            // empty and the error is logged.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/kvd/order");
            Mappable mappable = response.getMappable();

            if (mappable instanceof KVDOrders) {
                KVDOrders kvdOrders = (KVDOrders) mappable;
                orderObjs.addAll(kvdOrders.getOrders());

                centerLabel.setText("Orders in Queue: " + kvdOrders.getPendingOrdersCount() + " - Total Orders Served: " + kvdOrders.getBumpedOrdersCount() + " - Avg Time Per Order: " + DateUtils.formatElapsed(kvdOrders.getAverageTimePerOrder(), true, false));

                // Clamps a negative static index left from earlier use back to zero.
                index = Math.max(0, index);
                if (!orderObjs.isEmpty()) {
                    // Finds the previously selected order in the new list by kvdId; if it is gone,
                    // the order now at the old position is taken, clamped to the last order.
                    if (selectedOrder != null) {
                        Order newSelectedOrder = null;
                        for (Order orderObj : orderObjs) {
                            if (orderObj.getKvdId().longValue() == selectedOrder.getKvdId().longValue()) {
                                newSelectedOrder = orderObj;
                                break;
                            }
                        }

                        if (newSelectedOrder != null) {
                            selectedOrder = newSelectedOrder;
                        }
                        else {
                            selectedOrder = orderObjs.get(Math.min(selectedPos, orderObjs.size() - 1));
                        }
                    }
                    else {
                        selectedOrder = orderObjs.get(Math.min(selectedPos, orderObjs.size() - 1));
                    }
                    
                    // Same recovery for the first visible order.
                    if (indexOrder != null) {
                        Order newIndexOrder = null;
                        for (Order orderObj : orderObjs) {
                            if (orderObj.getKvdId().longValue() == indexOrder.getKvdId().longValue()) {
                                newIndexOrder = orderObj;
                                break;
                            }
                        }

                        if (newIndexOrder != null) {
                            indexOrder = newIndexOrder;
                        }
                        else {
                            indexOrder = orderObjs.get(Math.min(indexPos, orderObjs.size() - 1));
                        }
                    }
                    else {
                        indexOrder = orderObjs.get(Math.min(indexPos, orderObjs.size() - 1));
                    }

                    // Counts cells from the first order, stopping once more than a screen is
                    // counted; if everything fits (e.g. 3 + 4 + 5 = 12 cells on a 2 × 6 grid), the
                    // view starts from the first order.
                    int cellNum = 0;
                    int i = 0;
                    while (i < orderObjs.size() && cellNum <= (rows * cols)) {
                        Order orderObj = orderObjs.get(i);
                        cellNum += getOrders(orderObj).size();
                        i++;
                    }

                    if (cellNum <= (rows * cols)) {
                        indexOrder = orderObjs.get(0);
                        index = 0;
                    }
                    
                    int newIndexPos = findOrder(orderObjs, indexOrder);
                    
                    // Counts the cells visible from the restored index order, minus those scrolled
                    // past, to see whether the screen would be left partly empty.
                    cellNum = -index;
                    i = newIndexPos;
                    while (i < orderObjs.size() && cellNum <= (rows * cols)) {
                        Order orderObj = orderObjs.get(i);
                        cellNum += getOrders(orderObj).size();
                        i++;
                    }
                    
                    if (cellNum < (rows * cols) && (index > 0 || newIndexPos > 0)) {      
                        cellNum = 0;
                        // Walk back from the last order to find an index order that fills the screen
                        i = orderObjs.size() - 1;
                        // E.g. on a 12-cell grid with the last orders holding 5, 4 and 6 cells
                        // counted backwards, the sum reaches 5, 9, 15, so the 6-cell order becomes
                        // the index order with 3 cells skipped and exactly 12 remain visible; if
                        // the first order is reached first, the view starts there.
                        while (i >= 0 && cellNum < (rows * cols)) {
                            Order orderObj = orderObjs.get(i);
                            cellNum += getOrders(orderObj).size();

                            if (cellNum >= (rows * cols)) {
                                indexOrder = orderObj;
                                index = cellNum - (rows * cols);
                            }
                            else if (i == 0) {
                                indexOrder = orderObj;
                                index = 0;
                            }

                            i--;
                        }
                    }
                    
                    // setIndex has to run before setSelected, which reads the static index,
                    // indexPos and indexOrder it writes.
                    setIndex(indexOrder, index);
                    setSelected(selectedOrder);
                }
                else {
                    // No orders: clears the statics so later calls start fresh.
                    selectedOrder = null;
                    indexOrder = null;
                    index = 0;
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }

        this.add(BorderLayout.NORTH, header);
        this.add(BorderLayout.CENTER, container);
    }
    
    /**
     * Refreshes the queue statistics in the header; called after each batch of changes and once a
     * minute by the timer, with errors only logged.
     */
    private void updateCenterLabel() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/kvd/order/stats");
            Mappable mappable = response.getMappable();

            if (mappable instanceof KVDOrderStats) {
                KVDOrderStats kvdOrderStats = (KVDOrderStats) mappable;
                centerLabel.setText("Orders in Queue: " + kvdOrderStats.getPendingOrdersCount() + " - Total Orders Served: " + kvdOrderStats.getBumpedOrdersCount() + " - Avg Time Per Order: " + DateUtils.formatElapsed(kvdOrderStats.getAverageTimePerOrder(), true, false));
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Returns the cached pieces of an order, splitting it on first use. When its table does not
     * fit in one cell, rows are moved in order into new FixedOrder pieces, each holding as many
     * rows as fit under the table header. E.g. with 200 pixels of table space, a 20-pixel header
     * and 60-pixel rows, a piece takes three rows (20 + 60 + 60 + 60 = 200), and the fourth row
     * starts a new piece at 80.
     */
    private ArrayList<FixedOrder> getOrders(Order orderObj) {
        ArrayList<FixedOrder> orders = orderMap.get(orderObj.getKvdId());
        if (orders == null) {
            ArrayList<FixedOrder> newOrders = new ArrayList<>();
            FixedOrder o = createOrder(new FixedOrder(orderObj, cellWidth), orderObj.getRemoteId(), orderObj.getKvdId());

            // Height a cell leaves for the table after the order's title and margins; zero or less
            // means splitting cannot help, so the order stays in one cell.
            int tableSpace = cellHeight - FixedOrder.getNonTableHeight();
            
            // The form is refreshed first so the preferred table height measured next reflects its
            // rows.
            o.refreshForm();
            if (tableSpace <= 0 || tableSpace >= o.getTable().getPreferredH()) {
                newOrders.add(o);
            }
            else {
                // In this branch the first FixedOrder only serves as a source of rows; the pieces
                // built below take its place.
                ArrayList<Row> rows = o.getTable().getRows();
                int pos = 0;
                
                pos += o.getTable().getHeader().getPreferredH();
                if (!rows.isEmpty()) {
                    Row row = rows.get(0);
                     
                    // The first row goes into the first piece whatever its height, so every piece
                    // holds at least one row.
                    FixedOrder firstOrder = createOrder(new FixedOrder(cellWidth), orderObj.getRemoteId(), orderObj.getKvdId());
                    
                    firstOrder.setTitle(orderObj.getName());
                    pos += row.getPreferredH();
                    // Each row is detached from its old table before being added to a piece, since
                    // a component can have only one parent.
                    row.remove();
                    firstOrder.getTable().addRow(false, false, row);
                    firstOrder.refreshForm();
                    newOrders.add(firstOrder);
                }
                
                for(int j = 1;j < rows.size(); j++) {
                    Row row = rows.get(j);
                    
                    int size = row.getPreferredH();
                    if ((pos + size) <= tableSpace) {
                        pos += size;
                        row.remove();
                        newOrders.get(newOrders.size() - 1).getTable().addRow(false, false, row);
                    }
                    else {
                        FixedOrder newOrder = createOrder(new FixedOrder(cellWidth), orderObj.getRemoteId(), orderObj.getKvdId());

                        row.remove();
                        newOrder.getTable().addRow(false, false, row);
                        newOrder.setTitle(orderObj.getName());
                        newOrders.add(newOrder);
                        // The new piece's used height starts with its own header plus the row just
                        // moved.
                        pos = row.getPreferredH() + newOrder.getTable().getHeader().getPreferredH();
                    }
                }
            }
            
            // Cached by kvdId, so later calls reuse the same components until processEvents drops
            // the entry.
            orderMap.put(orderObj.getKvdId(), newOrders);
            orders = newOrders;
        }
        
        return orders;
    }

    /**
     * Selects an order: scrolls so it is visible, moves the highlight from the old selection's
     * components to the new one's and stores the selection in the statics. The local selectedPos
     * shadows the static field until the end.
     */
    public void setSelected(Order selectedOrder) {
        int selectedPos = 0;

        if (!orderObjs.isEmpty()) {
            selectedPos = findOrder(orderObjs, selectedOrder);
            // When the selected order is the first visible one: if it is shorter than a screen but
            // scrolled, it is shown from its first cell; if more than a screen is skipped, the
            // view moves back one screen.
            if (indexOrder == selectedOrder) {
                int size = getOrders(indexOrder).size();
                if (size < (rows * cols) && index > 0) {
                    setIndex(selectedOrder, 0);
                }
                else if (index > (rows * cols)) {
                    setIndex(selectedOrder, index - (rows * cols));
                }
            }
            else if (selectedPos < OrderGrid.indexPos) {
                setIndex(selectedOrder, 0);
            }
            else {
                // Counts the visible cells from the start of the screen through the end of the
                // selected order; more than a screen means the view must move right.
                int offset = -index;
                for (int i = OrderGrid.indexPos; i <= selectedPos; i++) {
                    int size = getOrders(orderObjs.get(i)).size();
                    offset += size;
                }

                if (offset > (rows * cols)) {
                    // Number of cells to skip from the index order so the selected order ends on
                    // the last cell, or starts the screen if it is larger than a screen. E.g. 12
                    // cells, index 0, orders of 4, 5 and 6 with the third selected: offset 15,
                    // lastCell 15 − 12 = 3, which falls in the 4-cell order, so setIndex skips 3
                    // of its cells and 1 + 5 + 6 = 12 remain.
                    int lastCell = offset + index - Math.max(getOrders(selectedOrder).size(), (rows * cols));
                    int i = OrderGrid.indexPos;
                    while (lastCell >= 0) {
                        Order orderObj = orderObjs.get(i);
                        int size = getOrders(orderObj).size();
                        if (lastCell < size) {
                            setIndex(orderObj, lastCell);
                        }
                        lastCell -= size;
                        i++;
                    }
                }
            }

            // Looked up from the static selection before it is overwritten at the end, so the old
            // order's components can be reset.
            ArrayList<OrderComponent> oldSelected = OrderGrid.selectedOrder == null ? null : orderCompMap.get(OrderGrid.selectedOrder.getKvdId());
            ArrayList<OrderComponent> newSelected = orderCompMap.get(selectedOrder.getKvdId());

            if (oldSelected != null) {
                for(OrderComponent orderComp : oldSelected) {
                    orderComp.setSelected(false);
                    // The row highlight is cleared when an order loses selection.
                    for(FixedTable table : orderComp.getTables()) {
                        table.clearAllSelectedRows();
                    }
                    // Overdue orders get the colour for their new selection state at once, rather
                    // than waiting up to a second for the timer.
                    Long elapsed = orderComp.updateElapsed();
                    if (elapsed != null) {
                        String timeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");
                        if (timeout != null && !timeout.isEmpty() && elapsed > Long.parseLong(timeout)) {
                            if (blink) {
                                orderComp.setColor(rushColor);
                            }
                        }
                    }
                }
            }
            
            if (newSelected != null) {
                for(OrderComponent orderComp : newSelected) {
                    orderComp.setSelected(true);
                    Long elapsed = orderComp.updateElapsed();
                    if (elapsed != null) {
                        String timeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");
                        if (timeout != null && !timeout.isEmpty() && elapsed > Long.parseLong(timeout)) {
                            if (blink) {
                                orderComp.setColor(rushSelectColor);
                            }
                        }
                    }
                }
            }
        }

        // Written even when the list is empty, so the selection then ends up as passed in with
        // position 0.
        OrderGrid.selectedOrder = selectedOrder;
        OrderGrid.selectedPos = selectedPos;
    }
    
    /**
     * Gives a component its overdue colour for the current blink phase and detaches it from any
     * previous parent, so setIndex can add it to the grid again.
     */
    private void initOrder(OrderComponent orderComp, boolean selected) {
        Long elapsed = orderComp.updateElapsed();
        if (elapsed != null) {
            String timeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");
            if (timeout != null && !timeout.isEmpty() && elapsed > Long.parseLong(timeout)) {
                if (blink) {
                    if (selected) {
                        orderComp.setColor(rushSelectColor);
                    }
                    else {
                        orderComp.setColor(rushColor);
                    }
                }
            }
        }

        if (orderComp instanceof Component) {
            ((Component)orderComp).remove();
        }
    }

    /*
    Rebuilds the visible grid, starting at the given order and skipping the first index cells of it.
     */
    private void setIndex(Order indexOrder, int index) {
        // The local indexPos and index are only stored in the statics after the grid is rebuilt.
        int indexPos = 0;

        index = Math.max(0, index);

        // The grid is rebuilt from scratch on every call; the cached pieces in orderMap are
        // reused.
        container.removeAll();

        layout.setOffset(0);
        if (indexOrder != null) {
            indexPos = findOrder(orderObjs, indexOrder);
            int cells = 0;
            
            int startPos = indexPos;
            // At the start of an order that has one before it, that earlier order is added too
            // with a negative offset equal to its cell count, so the layout places it just left of
            // the screen; e.g. 2 cells give offset −2.
            if (indexPos > 0 && index == 0) {
                startPos--;
                layout.setOffset(-getOrders(orderObjs.get(indexPos - 1)).size());
            }
            else {
                // Otherwise the skipped cells of the index order lie left of the screen.
                layout.setOffset(-index);
            }
            
            int i = startPos;
            // Keeps adding orders while the count of cells from the screen start is at most a
            // screen, which lets one order past the last cell in, and the layout parks that one
            // off screen.
            while (cells + layout.getOffset() <= (rows * cols) && i < orderObjs.size()) {
                Order orderObj = orderObjs.get(i);
                ArrayList<FixedOrder> orders = getOrders(orderObj);

                // An order split into several pieces is shown as KvdOrder groups, one per grid row
                // it touches, so no group wraps onto the next row.
                if (orders.size() > 1) {
                    ArrayList<OrderComponent> comps = new ArrayList<>();
                    // Screen cell where this order starts; negative for the order placed left of
                    // the screen.
                    int relativeIndex = cells + layout.getOffset();
                    int orderIndex = 0;
                    int remaining = Math.min(orders.size(), ((rows * cols) - (relativeIndex)));
                    int cellIndex = relativeIndex + orderIndex;
                    // Column the order starts in; a negative start is kept as it is.
                    int ordersAlreadyInRow = cellIndex >= 0 ? (cellIndex % cols) : cellIndex;
                    // E.g. with 6 columns, an order starting at cell 4 with 5 pieces: 4 + 5 > 6,
                    // so 2 pieces go in a group for this row, then the column becomes (4 + 2) % 6
                    // = 0 and the remaining 3 fit in one final group.
                    while ((ordersAlreadyInRow + remaining) > cols) {
                        ArrayList<FixedOrder> o = new ArrayList<>();
                        int ordersToCut = cols - ordersAlreadyInRow;
                        for (int j = orderIndex; j < orders.size() && j < ordersToCut + orderIndex && ((o.size() + relativeIndex) <= (rows * cols)) ; j++) {
                            o.add(orders.get(j));
                        }

                        if (!o.isEmpty()) {
                            // Group width spans its cells and the half-margin gaps between them,
                            // e.g. 3 cells of 161 with margin 10 give 493.
                            KvdOrder kvdOrder = new KvdOrder(orderObj, o, cellWidth * o.size() + (margin / 2) * (o.size() - 1));
                            if (orderObj == selectedOrder) {
                                kvdOrder.setSelected(true);
                            }
                            initOrder(kvdOrder, orderObj == selectedOrder);
                            
                            container.add(kvdOrder);
                            comps.add(kvdOrder);
                            orderIndex += ordersToCut;
                            remaining -= ordersToCut;
                        }
                        
                        ordersAlreadyInRow = ((relativeIndex + orderIndex) % cols);
                    }

                    ArrayList<FixedOrder> o = new ArrayList<>();
                    for (int j = orderIndex; j < orders.size() && (o.size() + relativeIndex <= (rows * cols)); j++) {
                        o.add(orders.get(j));
                    }
                    if (!o.isEmpty()) {
                        KvdOrder kvdOrder = new KvdOrder(orderObj, o, cellWidth * o.size() + (margin / 2) * (o.size() - 1));
                        if (orderObj == selectedOrder) {
                            kvdOrder.setSelected(true);
                        }
                        initOrder(kvdOrder, orderObj == selectedOrder);
                        
                        comps.add(kvdOrder);
                        container.add(kvdOrder);
                    }

                    // Replaces the entry for this order with the groups just built, so getTables
                    // and the selection code use the components now in the grid.
                    orderCompMap.put(orderObj.getKvdId(), comps);
                }
                else {
                    // Single-cell orders use their FixedOrder directly, without a KvdOrder
                    // wrapper.
                    orders.get(0).setSelected(orderObj == selectedOrder);
                    initOrder(orders.get(0), orderObj == selectedOrder);                    
                    
                    container.add(orders.get(0));
                    orderCompMap.put(orderObj.getKvdId(), new ArrayList<>(Arrays.asList(orders.get(0))));
                }
                
                // All pieces of the order are counted, including any not added because they fell
                // beyond the screen.
                cells += orders.size();
                i++;
            }
        }
        
        OrderGrid.indexOrder = indexOrder;
        OrderGrid.index = index;
        OrderGrid.indexPos = indexPos;

        // Updates the counts of hidden orders only after the statics above are stored, since it
        // reads them.
        updateLeftRightLabels();
        
        revalidate();
    }

    /**
     * Bumps the selected order, if any.
     */
    private void bump() {
        if (selectedOrder != null) {
            bump(selectedOrder.getRemoteId(), selectedOrder.getKvdId());
        }
    }

    /**
     * Asks the server to bump one order. On success the returned Order, or a placeholder built
     * from the kvdId, is queued as bumped; on failure the whole grid is reloaded.
     * processEvents(false) then applies the change at once.
     */
    private void bump(String remoteId, Long kvdId) {
        bumping = true;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/kvd/bump/" + remoteId + "/" + kvdId);
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status) mappable;
                if (status.isSuccess()) {
                    if (status.getStatus() instanceof Order) {
                        Order order = (Order) status.getStatus();
                        addChangedOrder(order);
                    }
                    else {
                        // processEvents only needs the kvdId and the bumped flag to remove an
                        // order, so this placeholder is enough.
                        Order order = new Order();
                        order.setKvdId(kvdId);
                        order.setIsBumped(true);
                        addChangedOrder(order);
                    }
                }
                else {
                    refreshAll = true;
                }

                processEvents(false);
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
        // Reached even after an exception, because the catch only logs it, so later key bumps are
        // not blocked.
        bumping = false;
    }

    /**
     * Asks the server to bring back an order; the one returned is queued as not bumped so
     * processEvents treats it as a new order, and it is put at the front when wasBumped() is true.
     */
    private void recall() {
        recalling = true;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/kvd/recall");
            Mappable mappable = response.getMappable();
            if (mappable instanceof Status) {
                Status status = (Status) mappable;
                if (status.isSuccess() && status.getStatus() instanceof Order) {
                    Order order = (Order) status.getStatus();
                    order.setIsBumped(false);
                    addChangedOrder(order);
                    
                    processEvents(false);
                }
            }
        }
        catch (Exception e) {
            Log.e(e);
        }
        recalling = false;
    }

    /**
     * When TS_KVD_BUMP_ON_TOUCH is set, touching a piece's table bumps that order, whether or not
     * it is selected.
     */
    private FixedOrder createOrder(FixedOrder order, String remoteId, Long kvdId) {
        if (Configuration.getBooleanParam("TS_KVD_BUMP_ON_TOUCH")) {
            order.getTable().setClickListener(ev -> bump(remoteId, kvdId));
        }
        
        return order;
    }

    /**
     * Moves the row highlight of the selected order up one root row. Its rows may be spread over
     * several tables, one per piece, so each selection is made in every table. Starting at the
     * first table that has a selected row, it moves within that table, or to the previous table's
     * last root at the top of a table, or clears the selection at the very top.
     */
    private void up() {
        if (selectedOrder != null) {
            ArrayList<FixedTable> tables = getTables(selectedOrder.getKvdId());
            
            boolean empty = true;
            for (int i = 0;i < tables.size() && empty;i++) {
                FixedTable table = tables.get(i);
                
                if (!table.getSelectedRows().isEmpty()) {
                    Row selectedRoot = table.getSelectedRows().get(0).getRoot();
                    int index = table.getRoots().indexOf(table.getSelectedRows().get(0).getRoot());
                    empty = false;
                    
                    // The first root of the next table may carry the highlight of the selected
                    // row's branch, so that look is removed.
                    if (i < tables.size() - 1) {
                        ArrayList<Row> branch = tables.get(i +1).getRoots().get(0).getBranch();
                        for(Row row : branch) {
                            row.setLookUnselected();
                        }
                    }
                    
                    if (index > 0) {
                        Row row = table.getRoots().get(index - 1);
                        for(FixedTable t : tables) {
                            t.selectRow(row, true);
                        }
                    }
                    else if (index == 0) {
                        // At the first root of the first table, moving up clears the row
                        // selection.
                        if (i == 0) {
                            for(FixedTable t : tables) {
                                t.clearAllSelectedRows();
                            }
                        }
                        else {
                            FixedTable prevTable = tables.get(i - 1);
                            Row row = prevTable.getRoots().get(prevTable.getRoots().size() - 1);
                            
                            table.clearAllSelectedRows();
                            for(Row r : prevTable.getRows()) {
                                r.setLookUnselected();
                            }
                            
                            // Steps back table by table until the chosen row belongs to the
                            // current table; if that row is the root already selected and the
                            // table has more than one root, the root before it is taken instead.
                            while (!table.getRows().contains(row) && tables.indexOf(table) > 0) {
                                row = prevTable.getRoots().get(prevTable.getRoots().size() - 1);
                                table = prevTable;
                                if (row == selectedRoot && prevTable.getRoots().size() > 1) {
                                    row = prevTable.getRoots().get(prevTable.getRoots().size() - 2);
                                }
                                if (tables.indexOf(table) > 0) {
                                    prevTable = tables.get(tables.indexOf(table) - 1);
                                }
                            }
                            
                            for(FixedTable t : tables) {
                                t.selectRow(row, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the row highlight of the selected order down one root row, continuing into the next
     * table at the end of a table; with no row selected, the first row of the first table is
     * selected.
     */
    private void down() {
        if (selectedOrder != null) {
            ArrayList<FixedTable> tables = getTables(selectedOrder.getKvdId());
            FixedTable table = null;
            
            int i = 0;
            for(;i < tables.size();i++) {
                FixedTable t = tables.get(i);

                if (!t.getSelectedRows().isEmpty()) {
                    table = t;
                    break;
                }
            }
            
            if (table != null) {
                // Root index of the first selected row in the first table that has one; −1 means
                // its root is not among this table's roots, and nothing moves.
                int selectedRootIndex = table.getRoots().indexOf(table.getSelectedRows().get(0).getRoot());
                if (selectedRootIndex != -1) {
                    if (selectedRootIndex + 1 < table.getRoots().size()) {
                        Row row = table.getRoots().get(selectedRootIndex + 1);

                        if (i> 0) {
                            FixedTable prevTable = tables.get(i - 1);
                            ArrayList<Row> branch = prevTable.getRoots().get(prevTable.getRoots().size() - 1).getBranch();
                            for(Row r : branch) {
                                r.setLookUnselected();
                            }                            
                        }
                        
                        for (FixedTable t : tables) {
                            t.selectRow(row, true);
                        }
                    }
                    else if (i + 1 < tables.size()) {
                        FixedTable nextTable = tables.get(i + 1);
                        Row row = nextTable.getRoots().get(0);
                        
                        Row newRow = null;
                        // If the next table starts with the root already selected, its second root
                        // is taken; when it has no second root, nothing moves.
                        if (row == table.getRoots().get(selectedRootIndex)) {
                            if (nextTable.getRoots().size() > 1) {
                                newRow = nextTable.getRoots().get(1);
                            }
                        }
                        else {
                            newRow = row;
                        }

                        if (newRow != null) {
                            table.clearAllSelectedRows();
                            for(Row r : nextTable.getRows()) {
                                r.setLookUnselected();
                            }
                            
                            if (i > 0) {
                                FixedTable prevTable = tables.get(i - 1);
                                ArrayList<Row> branch = prevTable.getRoots().get(prevTable.getRoots().size() - 1).getBranch();
                                for(Row r : branch) {
                                    r.setLookUnselected();
                                }                            
                            }
                            // The new row is selected only in tables after the current one, whose
                            // selection was cleared above.
                            for (int j = i + 1; j < tables.size(); j++) {
                                tables.get(j).selectRow(newRow, true);
                            }
                        }
                    }
                }
            }
            else {
                Row row = tables.get(0).getRows().get(0);
                for (FixedTable t : tables) {
                    t.selectRow(row, true);
                }
            }
        }
    }

    /**
     * Moves left by one screen inside a scrolled selected order, e.g. 12 cells with index 20 go to
     * 8, and index 5 goes to 0; otherwise it selects the previous order, showing its last screen
     * when it is larger than a screen (30 cells give index 18).
     */
    private void left() {
        if (selectedOrder != null) {
            ArrayList<FixedOrder> orders = orderMap.get(selectedOrder.getKvdId());
            // Acts only when the selected order's pieces are cached.
            if (orders != null) {
                if (selectedOrder == indexOrder && index > 0) {
                    if (index >= (rows * cols)) {
                        setIndex(indexOrder, index - (rows * cols));
                    }
                    else {
                        setIndex(indexOrder, 0);
                    }
                }
                else if (selectedPos > 0) {
                    Order leftOrder = orderObjs.get(selectedPos - 1);
                    int size = getOrders(leftOrder).size();
                    setSelected(leftOrder);
                    if (size > (rows * cols)) {
                        setIndex(leftOrder, size - (rows * cols));
                    }
                }
            }
        }        
    }
    
    /**
     * Moves right by one screen while the selected order still has cells past it, e.g. a 30-cell
     * order on 12 cells goes to index 12, then 24, then the next order is selected.
     */
    private void right() {
        if (selectedOrder != null) {
            ArrayList<FixedOrder> orders = orderMap.get(selectedOrder.getKvdId());
            if (orders != null) {
                if (orders.size() > index + (cols * rows)) {
                    setIndex(selectedOrder, index + (cols * rows));
                }
                else if (selectedPos + 1 < orderObjs.size()) {
                    setSelected(orderObjs.get(selectedPos + 1));
                }
            }
        }        
    }
    
    /**
     * Scrolls back by one screen: counts cells from the current skip through earlier orders until
     * a screen is reached, then starts at the order reached with the surplus skipped and selects
     * it. E.g. 12 cells, index 0 and earlier orders of 5, 4 and 6 give 15, so the 6-cell order
     * starts with 3 cells skipped.
     */
    public void screenLeft() {
        if (!orderObjs.isEmpty()) {
            int offset = index;
            Order order = orderObjs.get(0);
            int i = indexPos - 1;
            while (offset + 1 <= (rows * cols) && i >= 0) {
                order = orderObjs.get(i);
                offset += getOrders(order).size();
                i--;
            }

            setIndex(order, Math.max(0, offset - (rows * cols)));
            setSelected(order);
        }
    }

    /**
     * Selects the last order reached while counting fewer than two screens of cells past the
     * visible part of the index order; setSelected then scrolls so it is shown. Nothing happens
     * when the index order is the last one.
     */
    public void screenRight() {
        if (!orderObjs.isEmpty()) {
            int offset = getOrders(orderObjs.get(indexPos)).size() - index;
            Order order = null;
            int i = indexPos + 1;
            while (offset + 1 <= (rows * cols * 2) && i < orderObjs.size()) {
                order = orderObjs.get(i);
                offset += getOrders(order).size();
                i++;
            }

            if (order != null) {
                setSelected(order);
            }
        }
    }

    /**
     * Collects the tables of every component shown for an order, in the order of its orderCompMap
     * entry; the order must have an entry there.
     */
    private ArrayList<FixedTable> getTables(long kvdId) {
        ArrayList<FixedTable> tables = new ArrayList<>();

        for(OrderComponent orderComponent : orderCompMap.get(kvdId)) {
            tables.addAll(orderComponent.getTables());
        }
        
        return tables;
    }

    /**
     * Opens the item menu for the root of the first selected row when that root holds a Selection;
     * it stops at the first table with a selected row either way.
     */
    private void enter() {
        if (selectedOrder != null) {
            ArrayList<FixedTable> tables = getTables(selectedOrder.getKvdId());

            for(FixedTable table : tables) {
                if (!table.getSelectedRows().isEmpty()) {
                    Row row = table.getSelectedRows().get(0).getRoot();
                    if (row.getObject() instanceof Selection) {
                        KVDItemMenu.show((Selection) row.getObject());
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * Selects the first visible order, unless it is selected already.
     */
    public void top() {
        if (!orderObjs.isEmpty() && selectedPos != indexPos) {
            setSelected(orderObjs.get(indexPos));
        }
    }

    /**
     * Selects the last order that begins on the current screen; if the index order alone fills the
     * screen, the selection stays as it is.
     */
    public void last() {
        if (!orderObjs.isEmpty()) {
            int offset = getOrders(orderObjs.get(indexPos)).size() - index;
            Order order = null;
            int i = indexPos + 1;
            while (offset + 1 <= (rows * cols) && i < orderObjs.size()) {
                order = orderObjs.get(i);
                offset += getOrders(order).size();
                i++;
            }
            
            if (order != null) {
                setSelected(order);
            }
        }
    }

    /**
     * Shows the last screen of the last order when it is larger than a screen, then selects it.
     */
    public void end() {
        if (!orderObjs.isEmpty()) {
            Order lastOrder = orderObjs.get(orderObjs.size() - 1);
            
            ArrayList<FixedOrder> orders = getOrders(lastOrder);
            if ((orders.size()) > (rows * cols)) {
                setIndex(lastOrder, orders.size() - (rows * cols));
            }
            setSelected(lastOrder);
        }        
    }

    /**
     * After the dependencies view, queuing the first order as modified makes processEvents rebuild
     * its pieces and lay the grid out again when that order is on screen.
     */
    private void showDependencies() {
        Dependencies.show();

        if (!orderObjs.isEmpty()) {
            addChangedOrder(orderObjs.get(0));
        }
        
        processEvents(false);
    }

    /**
     * Shows the measured heights and checks whether they add up to the grid and display heights,
     * with each report line padded to 34 characters; F12 reaches it only in debug mode or in the
     * simulator.
     */
    private void debug() {
        ArrayList<ArrayList<String>> reportLines = new ArrayList<>();
        ArrayList<String> lines = new ArrayList<>();
        
        Component bumpBar = ((BorderLayout)getLayout()).getSouth();
        // Vertical space between rows and around the container, as subtracted in the constructor.
        int vMargins =  (margin / 2) * (rows -1) + container.getStyle().getVerticalMargins();
        
        lines.add("DisplayHeight               : " + Formatter.lpad(String.valueOf(Utilities.getDisplayHeight(false)), ' ', 4));
        lines.add("StatusBar Height            : " + Formatter.lpad(String.valueOf(StatusBar.getStatusBarHeight(false)), ' ', 4));
        lines.add("OrderGrid Height            : " + Formatter.lpad(String.valueOf(getHeight()), ' ', 4));
        lines.add("Header Height               : " + Formatter.lpad(String.valueOf(header.getHeight()), ' ', 4));
        lines.add("CellHeight                  : " + Formatter.lpad(String.valueOf(cellHeight), ' ', 4));
        if (bumpBar != null) {
            lines.add("BumpBarHeight               : " + Formatter.lpad(String.valueOf(bumpBar.getHeight()), ' ', 4));
            vMargins += bumpBar.getStyle().getVerticalMargins();
        }

        lines.add("Vertical Margins            : " + Formatter.lpad(String.valueOf(vMargins), ' ', 4));
        lines.add("Rows                        : " + Formatter.lpad(String.valueOf(rows), ' ', 4));

        if (!orderObjs.isEmpty()) {
            FixedOrder fixedOrder = getOrders(orderObjs.get(0)).get(0);
            lines.add("Table Height                : " + Formatter.lpad(String.valueOf(fixedOrder.getTable().getHeight()), ' ', 4));
            lines.add("Table Header & Margin Height: " + Formatter.lpad(String.valueOf(FixedOrder.getNonTableHeight()), ' ', 4));
        }

        lines.add("Margin                      : " + Formatter.lpad(String.valueOf(Utilities.getMargin()), ' ', 4));
        
        lines.add("----------------------------------");
        lines.add("  OrderGrid Height ("+getHeight()+")");
        lines.add("+ StatusBar Height ("+StatusBar.getStatusBarHeight(false)+")");
        lines.add("-----------------------");
        lines.add("  DisplayHeight ("+Utilities.getDisplayHeight(false)+") " + String.valueOf((getHeight() + StatusBar.getStatusBarHeight(false)) == Utilities.getDisplayHeight(false)));

        lines.add("");
        lines.add("  Header Height ("+header.getHeight() + ")");
        lines.add("  Cell Height ("+ cellHeight +") × Rows ("+rows+")");
        lines.add("  BumpBar Height ("+ (bumpBar != null ? bumpBar.getHeight() : 0) + ")");
        lines.add("+ Vertical Margins ("+ vMargins + ")");
        lines.add("-----------------------");
        lines.add("  OrderGrid Height ("+getHeight()+") " + String.valueOf(header.getHeight() + (cellHeight * rows) + (bumpBar != null ? bumpBar.getHeight() : 0) + vMargins == getHeight()));
        lines.add("");

        if (!orderObjs.isEmpty()) {
            FixedOrder fixedOrder = getOrders(orderObjs.get(0)).get(0);
            lines.add("  Table Height ("+fixedOrder.getTable().getHeight() + ")");
            lines.add("+ Table Header & Margin Height ("+FixedOrder.getNonTableHeight() + ")");
            lines.add("-----------------------");
            lines.add("  Cell Height ("+cellHeight+") " + String.valueOf(fixedOrder.getTable().getHeight() + FixedOrder.getNonTableHeight() == cellHeight));
        }

        for(int i = 0; i < lines.size(); i++) {
            lines.set(i, Formatter.rpad(lines.get(i), ' ', 34));
        }
        
        reportLines.add(lines);
        
        Report.showReportAuto("Debug", reportLines);
    }

    /**
     * Linear search by kvdId; returns −1 when absent, and order must not be null.
     */
    private int findOrder(ArrayList<Order> array, Order order) {
        int index = -1;
        
        for(int i = 0; i < array.size();i++) {
            if (order.getKvdId().longValue() == array.get(i).getKvdId().longValue()) {
                index = i;
                break;
            }
        }
        
        return index;
    }

    /**
     * Applies the queued changes. With canDelay, a refresh less than 500 ms after the last one is
     * deferred to a PendingChangeTask; without it, any pending task is cancelled and the changes
     * apply now. Nothing is applied while the grid is not on a form, and the queue is kept until
     * it is.
     */
    private void processEvents(boolean canDelay) {
        synchronized(changedOrders) {
            boolean refresh = true;
            if (canDelay) {
                if (pendingChangeTask != null) {
                    refresh = false;
                }
                else {
                    // E.g. a refresh 200 ms ago schedules the task 300 ms from now; events in
                    // between only add to the queue.
                    long elapsed = System.currentTimeMillis() - lastRefresh;
                    if (elapsed < MIN_TIME_BETWEEN_REFRESHES) {
                        refresh = false;

                        pendingChangeTask = new PendingChangeTask();
                        if (timer == null) {
                            timer = new Timer();
                        }
                        timer.schedule(pendingChangeTask, MIN_TIME_BETWEEN_REFRESHES - elapsed);
                    }
                }
            }
            else if (pendingChangeTask != null) {
                pendingChangeTask.cancel();
                pendingChangeTask = null;
            }

            if (refresh && getComponentForm() != null) {
                int originalSize = orderObjs.size();
                lastRefresh = System.currentTimeMillis();

                if (refreshAll) {
                    refreshAll = false;
                    // A full reload replaces this grid with a new one; the static scroll and
                    // selection fields let it reopen at the same place.
                    FormManager.show(new OrderGrid());
                }
                else if (!changedOrders.isEmpty()) {
                    HashMap<Integer, Order> bumpedOrders = new HashMap<>();
                    ArrayList<Order> ordersToRemove = new ArrayList<>();
                    ArrayList<Order> newOrders = new ArrayList<>();
                    HashMap<Integer, Order> modifiedOrders = new HashMap<>();
                    Order changedIndexOrder = null;
                    Order changedSelectedOrder = null;
                    boolean indexOrderBumped = false;
                    boolean selectedOrderBumped = false;
                    boolean changedOrderOnScreen = false;
                    boolean recalledOrder = false;

                    // Cells from the first order, counted up to a screen, so later steps can tell
                    // whether the screen was full before new orders arrived.
                    int prevCellNum = 0;
                    int i = 0;
                    while (i < orderObjs.size() && prevCellNum < (rows * cols)) {
                        Order orderObj = orderObjs.get(i);
                        prevCellNum += getOrders(orderObj).size();
                        i++;
                    }

                    // Sort changes into different groups
                    for(Order changedOrder : changedOrders) {
                        int orderPos = findOrder(orderObjs, changedOrder);
                        boolean isIndexOrder = OrderGrid.indexOrder == null ? false : changedOrder.getKvdId().longValue() == OrderGrid.indexOrder.getKvdId().longValue();
                        boolean isSelectedOrder = OrderGrid.selectedOrder == null ? false : changedOrder.getKvdId().longValue() == OrderGrid.selectedOrder.getKvdId().longValue();
                        boolean error = false;

                        if (orderPos != -1) {
                            if (changedOrder.isBumped()) {
                                bumpedOrders.put(orderPos, changedOrder);
                                               
                                if (isIndexOrder) {
                                    indexOrderBumped = true;
                                }
                                if (isSelectedOrder) {
                                    selectedOrderBumped = true;
                                }
                            }
                            else {
                                modifiedOrders.put(orderPos, changedOrder);
                            }
                        }
                        else if (!changedOrder.isBumped()) {
                            newOrders.add(changedOrder);
                        }
                        else {
                            error = true;
                        }

                        // Ignored changes never move the first visible or selected order.
                        if (!error) {
                            if (isIndexOrder) {
                                changedIndexOrder = changedOrder;
                                changedOrderOnScreen = true;
                            }
                            if (isSelectedOrder) {
                                changedSelectedOrder = changedOrder;
                                changedOrderOnScreen = true;
                            }
                        }
                    }

                    // Process modified orders
                    for (Map.Entry<Integer, Order> entry : modifiedOrders.entrySet()) {
                        // Remove modified orders from orderMap and orderCompMap, and replace them in orderObjs
                        int orderPos = entry.getKey();
                        Order modifiedOrder = entry.getValue();
                        ArrayList<FixedOrder> fixedOrders = orderMap.get(modifiedOrder.getKvdId());
                        ArrayList<OrderComponent> orderCmps = orderCompMap.get(modifiedOrder.getKvdId());

                        // A modified order counts as on screen when its position lies between
                        // those of the first and last components in the grid.
                        if (!changedOrderOnScreen && fixedOrders != null && orderCmps != null) {
                            if (container.getComponentCount() > 0) {
                                OrderComponent firstCmp = (OrderComponent) container.getComponentAt(0);
                                OrderComponent lastCmp = (OrderComponent) container.getComponentAt(container.getComponentCount() - 1);
                                if (orderObjs.indexOf(firstCmp.getOrderObj()) <= orderPos && orderPos <= orderObjs.indexOf(lastCmp.getOrderObj())) {
                                    changedOrderOnScreen = true;
                                }
                            }
                        }

                        if (fixedOrders != null) {
                            for(FixedOrder fixedOrder : fixedOrders) {
                                fixedOrder.remove();
                            }                        
                            orderMap.remove(modifiedOrder.getKvdId());
                        }

                        if (orderCmps != null) {
                            for(OrderComponent orderCmp : orderCmps) {
                                ((Component)orderCmp).remove();
                            }

                            orderCompMap.remove(modifiedOrder.getKvdId());
                        }

                        // Replaced in place; modifications are applied before any removals, so the
                        // positions stored above still match.
                        orderObjs.set(orderPos, modifiedOrder);
                    }
                    
                    // Process bumped orders
                    for (Map.Entry<Integer, Order> entry : bumpedOrders.entrySet()) {
                        // Remove bumped orders from orderMap and orderCompMap, and mark them for removal from orderObjs
                        int orderPos = entry.getKey();
                        Order bumpedOrder = entry.getValue();
                        ArrayList<FixedOrder> fixedOrders = orderMap.get(bumpedOrder.getKvdId());
                        ArrayList<OrderComponent> orderCmps = orderCompMap.get(bumpedOrder.getKvdId());

                        if (!changedOrderOnScreen && fixedOrders != null && orderCmps != null) {
                            if (container.getComponentCount() > 0) {
                                OrderComponent firstCmp = (OrderComponent) container.getComponentAt(0);
                                OrderComponent lastCmp = (OrderComponent) container.getComponentAt(container.getComponentCount() - 1);
                                if (orderObjs.indexOf(firstCmp.getOrderObj()) <= orderPos && orderPos <= orderObjs.indexOf(lastCmp.getOrderObj())) {
                                    changedOrderOnScreen = true;
                                }
                                else if (orderPos < indexPos) {
                                    indexPos--;
                                }
                            }
                        }

                        if (fixedOrders != null) {
                            for(FixedOrder fixedOrder : fixedOrders) {
                                fixedOrder.remove();
                            }                        
                            orderMap.remove(bumpedOrder.getKvdId());
                        }

                        if (orderCmps != null) {
                            for(OrderComponent orderCmp : orderCmps) {
                                ((Component)orderCmp).remove();
                            }

                            orderCompMap.remove(bumpedOrder.getKvdId());
                        }

                        // Removals are collected and made after the loop, since the map does not
                        // iterate in position order and removing earlier would shift the stored
                        // positions.
                        ordersToRemove.add(orderObjs.get(orderPos));
                    }

                    // Remove bumped orders
                    for(Order order : ordersToRemove) {
                        orderObjs.remove(order);
                    }

                    // Process new (and recalled) orders
                    for (Order newOrder : newOrders) {
                        // A recalled order goes to the front, shifting both stored positions one
                        // place right.
                        if (newOrder.wasBumped()) {
                            changedOrderOnScreen = true;
                            recalledOrder = true;

                            // Adjust "position" to fit the new order
                            orderObjs.add(0, newOrder);
                            indexPos++;
                            selectedPos++;
                        }
                        else {
                            // Check if new item is on the screen
                            if (orderObjs.size() > 0) {
                                // Add number of cells from the index order
                                int orderNum = getOrders(orderObjs.get(indexPos)).size() - OrderGrid.index;
                                
                                // Add remaining orders
                                int k = indexPos + 1;
                                while (orderNum <= (rows * cols) && k < orderObjs.size()) {
                                    Order orderObj = orderObjs.get(k);
                                    orderNum += getOrders(orderObj).size();
                                    k++;
                                }
                                
                                if (orderNum <= (rows * cols)) {
                                    changedOrderOnScreen = true;
                                }
                            }
                            else {
                                changedOrderOnScreen = true;
                            }

                            // New orders are appended in the order of the queue, which
                            // addChangedOrder keeps sorted.
                            orderObjs.add(newOrder);
                        }
                    }

                    if (changedOrderOnScreen) {
                        Order indexOrder = OrderGrid.indexOrder;
                        Order selectedOrder = OrderGrid.selectedOrder;
                        int index = OrderGrid.index;

                        // A recall shows and selects the first order, which is the recalled one.
                        if (recalledOrder) {
                            indexOrder = orderObjs.get(0);
                            selectedOrder = orderObjs.get(0);
                            index = 0;
                        }
                        else {
                            if (changedIndexOrder != null) {
                                if (indexOrderBumped) {
                                    // When the first visible order is bumped, the order that moved
                                    // into its position takes its place, clamped to the last
                                    // order.
                                    if (!orderObjs.isEmpty()) {
                                        indexOrder = orderObjs.get(Math.min(indexPos, orderObjs.size() - 1));
                                        index = 0;
                                    }
                                    else {
                                        indexOrder = null;
                                        index = 0;
                                    }
                                }
                                else {
                                    indexOrder = changedIndexOrder;
                                }
                            }

                            if (changedSelectedOrder != null) {
                                if (selectedOrderBumped) {
                                    if (!orderObjs.isEmpty()) {
                                        selectedOrder = orderObjs.get(Math.min(selectedPos, orderObjs.size() - 1));
                                    }
                                    else {
                                        selectedOrder = null;
                                    }
                                }
                                else {
                                    selectedOrder = changedSelectedOrder;
                                }
                            }

                            // If there is no index or selected order yet, point back to the first order.
                            if (changedIndexOrder == null && changedSelectedOrder == null && indexOrder == null && selectedOrder == null) {
                                indexOrder = orderObjs.get(0);
                                selectedOrder = orderObjs.get(0);
                            }

                            // If the screen was not full before new orders were added, show from the first order.
                            if (!newOrders.isEmpty() && prevCellNum <= (rows * cols)) {
                                int cellNum = 0;
                                int i1 = 0;
                                while (i1 < orderObjs.size() && cellNum <= (rows * cols)) {
                                    Order order = orderObjs.get(i1);
                                    cellNum += getOrders(order).size();
                                    i1++;
                                }
                                indexOrder = orderObjs.get(0);
                                index = Math.max(0, cellNum - (rows * cols));
                            }
                            
                            // If orders have been bumped, try to fill the screen
                            if (!orderObjs.isEmpty() && !bumpedOrders.isEmpty()) {
                                int newIndexPos = findOrder(orderObjs, indexOrder);
                                
                                int cellNum = -index;
                                int i1 = newIndexPos;
                                while (i1 < orderObjs.size() && cellNum <= (rows * cols)) {
                                    Order orderObj = orderObjs.get(i1);
                                    cellNum += getOrders(orderObj).size();
                                    i1++;
                                }

                                if (cellNum < (rows * cols) && (index > 0 || newIndexPos > 0)) {      
                                    cellNum = 0;
                                    // Walk back from the last order to find an index order that fills the screen
                                    i1 = orderObjs.size() - 1;
                                    while (i1 >= 0 && cellNum < (rows * cols)) {
                                        Order orderObj = orderObjs.get(i1);
                                        cellNum += getOrders(orderObj).size();

                                        if (cellNum >= (rows * cols)) {
                                            indexOrder = orderObj;
                                            index = cellNum - (rows * cols);
                                        }
                                        else if (i1 == 0) {
                                            indexOrder = orderObj;
                                            index = 0;
                                        }
    
                                        i1--;
                                    }
                                }
                            }
                        }

                        // setIndex first, because setSelected reads the statics it writes.
                        setIndex(indexOrder, index);
                        setSelected(selectedOrder);

                        Log.p(" ");
                        Log.p(" ");
                        Log.p("LAST CHANGE STATS:");
                        Log.p("indexOrder           = " + (indexOrder != null ? indexOrder.getName() : null));
                        Log.p("index                = " + index);
                        Log.p("selectedOrder        = " + (selectedOrder != null ? selectedOrder.getName() : null));
                        Log.p("bumpedOrders         = " + (bumpedOrders.size()));
                        Log.p("newOrders            = " + (newOrders.size()));
                        Log.p("modifiedOrders       = " + (modifiedOrders.size()));
                        Log.p("recalledOrder        = " + recalledOrder);
                        Log.p("changedIndexOrder    = " + (changedIndexOrder != null ? changedIndexOrder.getName() : null));
                        Log.p("changedSelectedOrder = " + (changedSelectedOrder != null ? changedSelectedOrder.getName() : null));
                        Log.p("orderObjs.size()     = " + (orderObjs.size()));
                        Log.p("originalSize         = " + (originalSize));
                        Log.p("containerObjs        = " + (container.getComponentCount()));
                        Log.p(" ");
                        Log.p(" ");
                    }
                    else {
                        // A change off screen leaves the grid as it is and only updates the
                        // hidden-order counts.
                        updateLeftRightLabels();
                    }
                    
                    updateCenterLabel();

                    // Cleared only after a refresh has been made, so deferred or detached changes
                    // stay queued.
                    changedOrders.clear();
                }
            }
        }
    }

    /**
     * Sets the header counts of orders hidden on each side: the left count is the number of orders
     * before the first visible one, and the right count is the number after the order that runs
     * past the last cell. E.g. 12 cells, 3 visible cells of the index order and then orders of 5
     * and 6: the sum reaches 14 at the second, so the orders after it are counted.
     */
    private void updateLeftRightLabels() {
        // Adjust the displayed order info based on the new positions
        int leftOrders = indexPos;
        int rightOrders = 0;

        if (!orderObjs.isEmpty()) {
            int cellNum = 0;
            
            cellNum += getOrders(indexOrder).size() - index;

            // When the index order alone runs past the screen, every order after it is hidden.
            if (cellNum > (rows * cols)) {
                rightOrders = orderObjs.size() - indexPos - 1;
            }
            else {
                int i = indexPos + 1;
                while (i < orderObjs.size() && cellNum <= (rows * cols)) {
                    Order orderObj = orderObjs.get(i);
                    cellNum += getOrders(orderObj).size();
                    
                    if (cellNum > (rows * cols)) {
                        rightOrders = orderObjs.size() - i - 1;
                    }
                    i++;
                }
            }
        }
        
        leftLabel.setText("<< " + leftOrders + " " + ResourceBundle.getInstance().getString("ORDERS"));
        rightLabel.setText(rightOrders + " " + ResourceBundle.getInstance().getString("ORDERS") + " >>");
    }
    
    /**
     * Queues a change: a later change for the same kvdId replaces the earlier one in place, and a
     * new one is appended and the list sorted by name in descending order. The lock is re-entrant,
     * so calling it from fireEvent's synchronized block is allowed.
     */
    private void addChangedOrder(Order order) {
        synchronized(changedOrders) {
            int index = -1;
            for(int i = 0; i < changedOrders.size();i++) {
                if (order.getKvdId().longValue() == changedOrders.get(i).getKvdId().longValue()) {
                    index = i;
                    break;
                }
            }
            
            if (index != -1) {
                changedOrders.set(index, order);
            }
            else {
                changedOrders.add(order);
                Collections.sort(changedOrders, (a, b) -> b.getName().compareTo(a.getName()));
            }
        }
    }    

    /**
     * Selects the order that covers the given cell, counting cells from the first order in the
     * list rather than from the screen; e.g. with orders of 2 and 3 cells, cell 2 selects the
     * second. A cell past the last one selects nothing.
     */
    public void selectOrderAtCell(int cell) {
        if (cell == 0 && !orderObjs.isEmpty()) {
            setSelected(orderObjs.get(0));
        }
        else {
            Order newSelectedOrder = null;
            int currentCell = 0;
            
            for(int i = 0;i < orderObjs.size() && newSelectedOrder == null;i++) {
                Order orderObj = orderObjs.get(i);
                ArrayList<FixedOrder> orders = getOrders(orderObj);
                
                currentCell += orders.size();
                if (currentCell > cell) {
                    newSelectedOrder = orderObj;
                }
            }

            if (newSelectedOrder != null) {
                setSelected(newSelectedOrder);
            }
        }
    }

    /**
     * Runs when the grid is added to a form: registers for keys and server events and starts one
     * timer with two tasks, both of which do their UI work on the EDT through callSerially. Any
     * earlier timer is cancelled first, together with a deferred refresh scheduled on it.
     */
    @Override
    protected void initComponent() {
        super.initComponent();

        KeyEventDispatcher.getInstance().addKeyEventListener(this);
        FormManager.WSSERVICE.addEventMessageListener(this);

        if (timer != null) {
            timer.cancel();
        }
        
        timer = new Timer();
        // Every second, overdue orders switch colour by selection state and blink phase, then the
        // phase flips.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Display.getInstance().callSerially(() -> {
                    for(ArrayList<OrderComponent> orderComponents : orderCompMap.values()) {
                        for(OrderComponent order : orderComponents) {
                            Long elapsed = order.updateElapsed();
                            if (elapsed != null) {
                                String timeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");
                                if (timeout != null && !timeout.isEmpty() && elapsed > Long.parseLong(timeout)) {
                                    if (!order.isSelected()) {
                                        if (blink) {
                                            order.setColor(0xf7f8fa);
                                        }
                                        else {
                                            order.setColor(rushColor);
                                        }
                                    }
                                    else {
                                        if (blink) {
                                            order.setColor(0x53657f);
                                        }
                                        else {
                                            order.setColor(rushSelectColor);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    blink = !blink;
                });
            }
        }, 1000, 1000);
        
        // Statistics in the header are fetched again once a minute.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Display.getInstance().callSerially(() -> updateCenterLabel());
            }
        }, 60000, 60000);
        
        container.revalidate();
    }
    
    /**
     * Stops key and event delivery and cancels the timer, which also drops a deferred refresh, so
     * no work runs on a grid that is off screen.
     */
    @Override
    protected void deinitialize() {
        
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        FormManager.WSSERVICE.removeEventMessageListener(this);
        
        pendingChangeTask = null;
        if (timer != null) {
            timer.cancel();
            timer = null;            
        }
        
        super.deinitialize();
    }
    
    private void keyBump() {
        // Run on the EDT and ignore the key while a bump is already in progress
        Display.getInstance().callSerially(() -> {
            if (!bumping) {
                bump();
            }
        });
    }

    private void keyRecall() {
        // Run on the EDT and ignore the key while a recall is already in progress
        Display.getInstance().callSerially(() -> {
            if (!recalling) {
                recall();
            }
        });
    }
    
    @Override
    public void keyCharPressed(char key) {
    }

    /**
     * Maps key codes to actions by bump bar type, each run later on the EDT; Home and End act for
     * every type. With the first type, F12 shows the debug report in debug mode or the simulator
     * and then selects the order at cell 0.
     */
    @Override
    public void keyCodePressed(int keyCode) {
        // Copy of the key code for the Home and End checks after the switch.
        int code = keyCode;

        if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
            switch (keyCode) {
                case VK_ENTER:
                    Display.getInstance().callSerially(() -> enter());
                    break;
                case VK_ESCAPE:
                    Display.getInstance().callSerially(() -> KvdMenu.show(this));
                    break;
                case VK_LEFT:
                    Display.getInstance().callSerially(() -> left());
                    break;
                case VK_UP:
                    Display.getInstance().callSerially(() -> up());
                    break;
                case VK_RIGHT:
                    Display.getInstance().callSerially(() -> right());
                    break;
                case VK_DOWN:
                    Display.getInstance().callSerially(() -> down());
                    break;
                case VK_1:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(0));
                    break;
                case VK_2:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(1));
                    break;
                case VK_3:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(2));
                    break;
                case VK_4:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(3));
                    break;
                case VK_5:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(4));
                    break;
                case VK_6:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(5));
                    break;
                case VK_7:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(6));
                    break;
                case VK_8:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(7));
                    break;
                case VK_9:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(8));
                    break;
                case VK_B:
                    keyBump();
                    break;
                case VK_R:
                    keyRecall();
                    break;
                case VK_F12:
                    if (Configuration.isKVDDebug() || Display.getInstance().isSimulator()) {
                        Display.getInstance().callSerially(() -> debug());
                    }
                    Display.getInstance().callSerially(() -> selectOrderAtCell(0));
                    break;
            }
        }
        else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
            switch (keyCode) {
                case VK_0:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(4));
                    break;
                case VK_1:
                    keyBump();
                    break;
                case VK_2:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(8));
                    break;
                case VK_4:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(7));
                    break;
                case VK_5:
                    Display.getInstance().callSerially(() -> enter());
                    break;
                case VK_6:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(6));
                    break;
                case VK_7:
                    Display.getInstance().callSerially(() -> down());
                    break;
                case VK_8:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(5));
                    break;
                case VK_9:
                    Display.getInstance().callSerially(() -> up());
                    break;
                case VK_A:
                    Display.getInstance().callSerially(() -> right());
                    break;
                case VK_B:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(3));
                    break;
                case VK_C:
                    Display.getInstance().callSerially(() -> left());
                    break;
                case VK_D:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(2));
                    break;
                case VK_E:
                    Display.getInstance().callSerially(() -> KvdMenu.show(this));
                    break;
                case VK_F:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(1));
                    break;
                case VK_H:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(0));
                    break;
                case VK_I:
                    keyRecall();
                    break;
            }
        }
        else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
            switch (keyCode) {
                case VK_1:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(0));
                    break;
                case VK_2:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(1));
                    break;
                case VK_3:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(2));
                    break;
                case VK_4:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(3));
                    break;
                case VK_5:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(4));
                    break;
                case VK_6:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(5));
                    break;
                case VK_7:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(6));
                    break;
                case VK_8:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(7));
                    break;
                case VK_9:
                    Display.getInstance().callSerially(() -> selectOrderAtCell(8));
                    break;
                case VK_A:
                    keyRecall();
                    break;
                case VK_C:
                    Display.getInstance().callSerially(() -> KvdMenu.show(this));
                    break;
                case VK_D:
                    Display.getInstance().callSerially(() -> left());
                    break;
                case VK_E:
                    Display.getInstance().callSerially(() -> right());
                    break;
                case VK_F:
                    Display.getInstance().callSerially(() -> up());
                    break;
                case VK_G:
                    Display.getInstance().callSerially(() -> down());
                    break;
                case VK_H:
                    Display.getInstance().callSerially(() -> enter());
                    break;
                case VK_J:
                    keyBump();
                    break;
            }
        }

        if (code == VK_HOME) {
            Display.getInstance().callSerially(() -> {
                if (!orderObjs.isEmpty()) {
                    setSelected(orderObjs.get(0));
                }
            });
        }
        else if (code == VK_END) {
            Display.getInstance().callSerially(() -> end());
        }
    }
    
    /**
     * Takes order changes pushed by the server. A change without an order, or any change once a
     * full reload is pending, turns into a full reload and empties the queue; the refresh itself
     * runs on the EDT and may be deferred.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof KVDOrderChange) {
            KVDOrderChange kvdOrderChange = (KVDOrderChange) event.getMappable();
            Order order = kvdOrderChange.getOrder();

            synchronized(changedOrders) {
                if (order != null && !refreshAll) {
                    addChangedOrder(order);
                }
                else {
                    refreshAll = true;
                    changedOrders.clear();
                }
            }

            Display.getInstance().callSerially(() -> processEvents(true));
        }
    }
    
    /**
     * Places the grid's children by cell number rather than by flow. The offset is the cell number
     * of the first child: negative values put that many cells left of the screen. Children follow
     * row by row, and one child past the screen is parked to the right.
     */
    private class GridScrollLayout extends FlowLayout {
        private int offset;

        public GridScrollLayout() {}

        @Override
        public void layoutContainer(Container parent) {
            // x of column 0, after the blank strip on the left.
            int initX = peekSize;
            int cell = offset;
            int index = 0;

            // Every child starts at zero size, so any child not placed below stays invisible.
            for (Component cmp : parent.getChildrenAsList(true)) {
                cmp.setSize(new Dimension());
            }

            // Cells before the screen are laid out on a single row at y 0, to the left of the
            // blank strip.
            while (cell < 0 && index < parent.getComponentCount()) {
                Component cmp = parent.getComponentAt(index);
                
                cmp.setX(initX + cell * (cellWidth + (margin / 2)));
                cmp.setY(0);
                
                cmp.setWidth(cellWidth);
                cmp.setHeight(cellHeight);
                if (cmp instanceof KvdOrder) {
                    int size = ((KvdOrder)cmp).getOrderNum();
                    // A KvdOrder group spans several cells and the gaps between them and moves the
                    // cell count forward by that many.
                    cmp.setWidth(cellWidth * size + (margin / 2) * (size - 1));
                    cell += size;
                }
                else {
                    cell++;
                }

                index++;
            }

            while (cell < (rows * cols) && index < parent.getComponentCount()) {
                Component cmp = parent.getComponentAt(index);

                // E.g. 6 columns, cell 7, 300-pixel cells and margin 10: row 1, column 1, so x is
                // the strip width plus cellWidth + 5 and y is 300 + 5.
                cmp.setX(initX + (cell % cols) * (cellWidth + (margin / 2)));
                cmp.setY(((cell / cols) * cellHeight) + (Math.max(0, cell / cols) * margin / 2));

                cmp.setWidth(cellWidth);
                cmp.setHeight(cellHeight);
                if (cmp instanceof KvdOrder) {
                    int size = ((KvdOrder)cmp).getOrderNum();
                    cmp.setWidth(cellWidth * size + (margin / 2) * (size - 1));
                    cell += size;
                }
                else {
                    cell++;
                }

                index++;
            }

            // Position the last component off the screen
            if (index < parent.getComponentCount()) {
                // The last child, found beyond the screen, is placed one column past the right
                // edge in the bottom row, so it is laid out but not visible.
                Component cmp = parent.getComponentAt(parent.getComponentCount() - 1);

                cmp.setX(initX + cols * (cellWidth + (margin / 2)));
                cmp.setY(((rows - 1) * cellHeight) + (Math.max(0, rows - 1) * margin / 2));

                cmp.setWidth(cellWidth);
                cmp.setHeight(cellHeight);
                if (cmp instanceof KvdOrder) {
                    int size = ((KvdOrder)cmp).getOrderNum();
                    cmp.setWidth(cellWidth * size + (margin / 2) * (size - 1));
                }
            }
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public int getOffset() {
            return this.offset;
        }

        @Override
        public Dimension getPreferredSize(Container parent) {
            // Returns an empty size, so the grid's size comes from its parent's layout rather than
            // from its children.
            return new Dimension();
        }
    }
    
    /**
     * Deferred refresh: it runs on the timer thread, moves to the EDT, clears the field so
     * processEvents(true) does not see itself as still pending, and then applies the queued
     * changes.
     */
    private class PendingChangeTask extends TimerTask {
        @Override
        public void run() {
            Display.getInstance().callSerially(() -> {
                pendingChangeTask = null;
                processEvents(true);
            });
        }
    }

    /**
     * Changes the row count for grids built from now on and stores it on the server for this
     * terminal; a failed request is only logged, and the new value is kept in memory.
     */
    public static void setRows(int rows) {
        if (rows != OrderGrid.rows) {
            OrderGrid.rows = rows;
            try {
                FormManager.WSSERVICE.getRequest("/ui/terminal/" + Manager.getTerminal().getId() + "/TS_KVD_ROWS/" + rows);
            }
            catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Same as setRows, for the column count.
     */
    public static void setCols(int cols) {
        if (cols != OrderGrid.cols) {
            OrderGrid.cols = cols;
            try {
                FormManager.WSSERVICE.getRequest("/ui/terminal/" + Manager.getTerminal().getId() + "/TS_KVD_COLS/" + cols);
            }
            catch (Exception e) {
                Log.e(e);
            }
        }
    }

    public static int getRows() {
        return rows;
    }

    public static int getCols() {
        return cols;
    }
}
