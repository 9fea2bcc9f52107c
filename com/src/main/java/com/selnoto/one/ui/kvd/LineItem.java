/*
 * Shows a kitchen display screen that lists queued line items from a web-service request, one
 * table row per item, with a row of summary buttons beneath it and a status header above it. Each
 * load goes through fillTable, which rebuilds every row and then restores the previous selection
 * and scroll position. Bump and recall send a request and then reload the table. Order-change
 * events only set a flag under a lock; a one-second timer consumes that flag to trigger a reload,
 * and on other ticks it updates elapsed times and the blinking of rush rows. A second timer
 * refreshes the header once a minute, and both timers exist only while the component is
 * initialized.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.KitchenDisplay;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.Table.RowInfo;
import com.selnoto.one.ui.Utilities;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.KVDLineItem;
import com.selnoto.touchscreen.ui.KVDLineItems;
import com.selnoto.touchscreen.ui.KVDOrderChange;
import com.selnoto.touchscreen.ui.KVDSummaryItem;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.DateUtils;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the table's selection listener, as a receiver of bump-bar key codes and as a web-service
 * event listener. It is registered for keys and events only between initComponent and
 * deinitialize.
 */
public class LineItem extends Container implements Table.SelectListener, KeyEventListener, EventMessageListener {
    /**
     * Guards the refresh flag, which is set by fireEvent and read and cleared by fillTable and the
     * timer task.
     */
    private final Object lock = new Object();
    /**
     * Darkens rush colours on alternate rows so the row striping stays visible while a row blinks.
     */
    private static final float ALTERNATE_FACTOR = 0.95f;
    /**
     * Column widths in percent, in column order (times, quantity, name, order name, dependencies,
     * voided); they add up to 100.
     */
    private final int[] widthPercentages = new int[]{18, 8, 38, 18, 10, 8};
    private final int[] alignments = new int[]{Component.LEFT, Component.CENTER, Component.LEFT, Component.LEFT, Component.LEFT, Component.CENTER};
    private final int rushColor = 0x00ffff;
    private final int rushSelectColor = 0x007f80;
    private final Container container = new Container(new BorderLayout());
    private final Container header = new Container(new BorderLayout(), "StatusBarBackground");
    private final Label headerLabel = new Label();
    private final int m = Utilities.getMargin();
    /**
     * Maps each elapsed-time label to the date it counts from, so the timer can rewrite the
     * label's text each second; it holds labels from the latest fill only.
     */
    private final HashMap<Label, Date> refreshTimeMap = new HashMap<Label, Date>();
    private final Table table;
    private final ButtonBar summaryButtonBar;
    /**
     * Becomes a path segment of the line-item request ("true" or "false"); clicking any summary
     * button flips it.
     */
    private boolean allDaySummary = false;
    /**
     * Selects which key map keyCodePressed uses; it is read from configuration in the constructor,
     * with logic-controls as the default.
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    /**
     * Set when an order-change event arrives and cleared by whichever of fillTable or the timer
     * task reads it first, so each set causes at most one forced reload.
     */
    private boolean refresh = false;
    /**
     * Toggled on the event dispatch thread each second, so a rush row alternates between its two
     * colours with a two-second period.
     */
    private boolean blink = false;
    /**
     * Holds both scheduled tasks, so a single cancel in deinitialize stops the elapsed-time tick
     * and the header refresh together.
     */
    private Timer timer;
    
    /**
     * Values expected from TS_KVD_BUMP_BAR_TYPE, compared against bumpBarType in keyCodePressed.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;
    
    /**
     * Builds the static layout only, with the header label at north, the table and summary bar at
     * centre and the optional bump bar at south. No data is loaded until initComponent runs.
     */
    public LineItem() {
        super(new BorderLayout());
        container.getAllStyles().setMargin(m, m, m, m);
        // Subtracts the container's left and right margins from the display width so the
        // percentage columns fit inside the margined area.
        int width = Display.getInstance().getDisplayWidth() - container.getStyle().getHorizontalMargins();
        Font statusFont = Utilities.font(Configuration.getKVDStatusFontSize(), Configuration.getKVDStatusFontBold() ? "MainBold" : "MainRegular");
        Font headerfont = Utilities.font(Configuration.getKVDFontSize(), "MainBold");
        Label timesHeader = new Label();
        Label quantityHeader = new Label("#");
        Label nameHeader = new Label(ResourceBundle.getInstance().getString("NAME"));
        Label orderNameHeader = new Label(ResourceBundle.getInstance().getString("ORDER_NAME"));
        Label dependenciesHeader = new Label();
        Label voidedHeader = new Label();
        Component[] headerComponents = {timesHeader, quantityHeader, nameHeader, orderNameHeader, dependenciesHeader, voidedHeader};
        // Header cells are passed in the same order as widthPercentages and alignments, so the
        // three arrays must stay the same length and in the same order.
        table = new Table(headerComponents, widthPercentages, alignments, width, 2);
        summaryButtonBar = new ButtonBar();
        table.setAlternateColors();
        table.setSelectListener(this);
        // When bump-on-touch is enabled, tapping any cell bumps that row at once; without this
        // setting a tap only selects the row.
        if(Configuration.getBooleanParam("TS_KVD_BUMP_ON_TOUCH")) {
            table.setCellListener((row, columnNum, prevSelected) -> bump(row));
        }
        quantityHeader.getAllStyles().setFont(headerfont);
        nameHeader.getAllStyles().setFont(headerfont);
        orderNameHeader.getAllStyles().setFont(headerfont);
        dependenciesHeader.getAllStyles().setFont(headerfont);
        quantityHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        orderNameHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        dependenciesHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        headerLabel.getAllStyles().setFont(statusFont);
        headerLabel.getAllStyles().setFgColor(0xffffff);
        headerLabel.getAllStyles().setAlignment(Component.CENTER);
        header.add(BorderLayout.CENTER, headerLabel);
        // The on-screen bump bar is optional, because the same actions can also come from a
        // hardware bump bar through keyCodePressed.
        if(Configuration.getBooleanParam("TS_KVD_SHOW_BUMP_BAR")) {
            SelnotoButton bump = new SelnotoButton.Builder().
                    setText("BUMP").
                    setMargin(0, 0, 0, m / 2).
                    addActionListener(ev -> bump()).
                    setBgColor(0x48c0b9).
                    build();
            SelnotoButton up = SelnotoButton.Builder.scrollButton(true).
                    addActionListener(ev -> up()).
                    setMargin(0, 0, m / 2, m / 2).
                    build();
            SelnotoButton down = SelnotoButton.Builder.scrollButton(false).
                    setMargin(0, 0, m / 2, m / 2).
                    addActionListener(ev -> down()).
                    build();
            SelnotoButton menu = new SelnotoButton.Builder().
                    setMargin(0, 0, m / 2, m / 2).
                    setText(ResourceBundle.getInstance().getString("ORDER_MENU_CHANGE_MENU").toUpperCase()).
                    addActionListener(ev -> LineItemMenu.show(this)).
                    setIcon("menu").
                    build();
            SelnotoButton recall = new SelnotoButton.Builder().
                    setMargin(0, 0, m / 2, m / 2).
                    setText("RECALL").
                    setIcon("refresh").
                    addActionListener(ev -> recall()).
                    build();
            SelnotoButton dependencies = new SelnotoButton.Builder().
                    setMargin(0, 0, m / 2, 0).
                    addActionListener(ev -> showDependencies())
                    .setText(ResourceBundle.getInstance().getString("FILLED_CIRCLE") + ResourceBundle.getInstance().getString("CIRCLE"))
                    .build();
            // Button order here is the left-to-right order on screen.
            ButtonBar bumpBar = new ButtonBar(bump, up, down, menu, recall, dependencies);
            bumpBar.getAllStyles().setMargin(0, m, m, m);
            add(BorderLayout.SOUTH, bumpBar);
        }
        // An unset parameter falls back to logic-controls; a value other than 0, 1 or 2 leaves
        // every key unhandled in keyCodePressed.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);
        container.add(BorderLayout.CENTER, table);
        container.add(BorderLayout.SOUTH, summaryButtonBar);
        add(BorderLayout.NORTH, header);
        add(BorderLayout.CENTER, container);
    }

    /**
     * Formats the time from the given date until now, for example a date 90 seconds in the past
     * gives DateUtils' rendering of 90000 ms. The caller must pass a non-null date.
     */
    private String getElapsedStr(Date date) {
        return DateUtils.formatElapsed(System.currentTimeMillis() - date.getTime(), true, false);
    }

    /**
     * Runs once a minute from the second timer task and refreshes only the header counts, leaving
     * the rows untouched. Any failure is logged and the old header text stays.
     */
    private void updateCenterLabel() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/kvd/lineItem/" + allDaySummary);
            Mappable mappable = response.getMappable();
            if(mappable instanceof KVDLineItems) {
                setHeaderLabel((KVDLineItems)mappable);
            }
        } catch(Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Served items are derived as total minus pending, for example 40 total and 12 pending gives
     * "Total Items Served: 28".
     */
    private void setHeaderLabel(KVDLineItems kvdLineItems) {
        headerLabel.setText("Items in Queue: " + kvdLineItems.getPendingItemCount() + " - Total Items Served: " + (kvdLineItems.getTotalItemCount() - kvdLineItems.getPendingItemCount()) + " - Avg Time Per Item: " + DateUtils.formatElapsed(kvdLineItems.getAverageTimePerItem(), true, false));
    }

    /**
     * Reloads and rebuilds all rows when forceRefresh is true or a pending refresh flag is found.
     * It must run on the event dispatch thread, which is why the timer and the key handler post
     * their calls through callSerially.
     */
    private void fillTable(boolean forceRefresh) {
        // Consumes a pending event-driven refresh, so a later timer tick does not reload a second
        // time for the same event.
        synchronized (lock) {
            if(refresh) {
                refresh = false;
                forceRefresh = true;
            }
        }
        if(forceRefresh) {
            Log.p("fillTable");
            // Remembers the position of the first selected row, not the row object, because every
            // RowInfo is replaced by the rebuild.
            int index = 0;
            ArrayList<Table.RowInfo> selectedRows = table.getSelectedRows();
            if(!selectedRows.isEmpty()) {
                index = table.getRows().indexOf(selectedRows.get(0));
            }
            // Captured before clearing, since clearing the rows would lose the current scroll
            // offset.
            int scrollPos = table.getSelnotoScrollable().getScrollY();
            // The old labels are discarded with their rows, so their timer entries must go as well
            // or the timer would keep updating detached labels.
            refreshTimeMap.clear();
            table.clearAllRows();
            try {
                // If this request throws, the table stays empty after the clear above; the
                // selection and scroll restore below still run.
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/kvd/lineItem/" + allDaySummary);
                Mappable mappable = response.getMappable();
                if(mappable instanceof KVDLineItems) {
                    KVDLineItems kvdLineItems = (KVDLineItems)mappable;
                    List<KVDLineItem> items = kvdLineItems.getLineItems();
                    List<KVDSummaryItem> summaryItems = kvdLineItems.getSummaryItems();
                    ArrayList<Component> summaryButtons = new ArrayList<Component>();
                    ArrayList<Table.RowInfo> rows = new ArrayList<Table.RowInfo>();
                    for(int i = 0; i < items.size(); i ++) {
                        KVDLineItem item = items.get(i);

                        Container times = new Container(new BorderLayout());
                        // A missing date shows the literal text "null", and its label is never
                        // added to refreshTimeMap, so it does not tick.
                        Label status = new Label(item.getCurrentStatus() != null ? getElapsedStr(item.getCurrentStatus()) : "null");
                        Label announcedLabel = new Label("Announced:");
                        Label announcedTime = new Label(item.getAnnounced() != null ? getElapsedStr(item.getAnnounced()) : "null");

                        // Shows the quantity that is still live, for example 5 ordered with 2
                        // voided shows "3" here and "VOIDED - 2" in the last column. Items sold by
                        // scale show no count.
                        Label quantity = new Label(item.usesScale() ? "" : Integer.toString(item.getQuantity() - item.getVoided()));
                        SpanLabel name = new SpanLabel(item.getName());
                        Label orderName = new Label();
                        Label dependencies = new Label();
                        Label voided = new Label(item.getVoided() > 0 ? ResourceBundle.getInstance().getString("VOIDED").toUpperCase() + " - " + Integer.toString(item.getVoided()) : "");

                        Font font = Utilities.font(Configuration.getKVDFontSize());
                        Font announcedFont = Utilities.font(Configuration.getKVDFontSize() / 2);

                        Component[] data = {times, quantity, name, orderName, dependencies, voided};

                        // The row id is the item's list position, and the KVDLineItem is attached
                        // so the blink logic can later read its announced time.
                        RowInfo row = new RowInfo(data, Integer.toString(i), item);
                        int fgColor = Utilities.FONT_COLOR;
                        // Colours come from the server as hex strings and are parsed with radix
                        // 16; a string that is not valid hex throws, which aborts the whole fill
                        // into the catch below.
                        if(item.getBackgroundColor() != null) {
                            row.setUnselectedBgColor(Integer.parseInt(item.getBackgroundColor(), 16));
                        }
                        if(item.getFontColor() != null) {
                            fgColor = Integer.parseInt(item.getFontColor(), 16);
                            row.setUnselectedFgColor(fgColor);
                        }
                        // The order-name column is always present but stays blank unless this
                        // setting is on.
                        if(Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING_SHOW_ORDER_NAME")) {
                            orderName.setText(item.getOrderName());
                        }
                        // Builds one circle per other enabled kitchen display, filled when this
                        // item depends on that display. For example, with three other displays and
                        // a dependency only on the second, the text is CIRCLE, FILLED_CIRCLE,
                        // CIRCLE as resource strings.
                        if(Manager.getStore().getKitchenDisplaysCount() > 1 && Configuration.getBooleanParam("TS_KVD_SHOW_DEPENDENCIES") && item.getDependencies() != null) {
                            for(KitchenDisplay kitchenDisplay : Manager.getStore().getKitchenDisplays()) {
                                if(!kitchenDisplay.isDisabled() && kitchenDisplay.getId() != Manager.getKVDManager().getKitchenDisplay().getId()) {
                                    String circle = "CIRCLE";
                                    for(KitchenDisplay dependency : item.getDependencies()) {
                                        if(kitchenDisplay.getId() == dependency.getId()) {
                                            circle = "FILLED_CIRCLE";
                                            break;
                                        }
                                    }
                                    dependencies.setText(dependencies.getText() + ResourceBundle.getInstance().getString(circle));
                                }
                            }
                        }
                        // Registers the labels so the one-second timer can rewrite their elapsed
                        // text without another fill.
                        if(item.getAnnounced() != null) {
                            refreshTimeMap.put(announcedTime, item.getAnnounced());
                        }
                        if(item.getCurrentStatus() != null) {
                            refreshTimeMap.put(status, item.getCurrentStatus());
                        }
                        status.getAllStyles().setFont(font);
                        quantity.getAllStyles().setFont(font);
                        name.getTextAllStyles().setFont(font);
                        orderName.getAllStyles().setFont(font);
                        voided.getAllStyles().setFont(font);

                        announcedLabel.getAllStyles().setFont(announcedFont);
                        announcedTime.getAllStyles().setFont(announcedFont);

                        status.getAllStyles().setFgColor(fgColor);
                        quantity.getAllStyles().setFgColor(fgColor);
                        name.getTextAllStyles().setFgColor(fgColor);
                        orderName.getAllStyles().setFgColor(fgColor);
                        voided.getAllStyles().setFgColor(fgColor);

                        announcedLabel.getAllStyles().setFgColor(fgColor);
                        announcedTime.getAllStyles().setFgColor(fgColor);

                        status.getAllStyles().setMarginRight(m / 2);
                        times.add(BorderLayout.CENTER, status);
                        times.add(BorderLayout.EAST, BoxLayout.encloseY(announcedLabel, announcedTime));
                        
                        rows.add(row);
                    }
                    // Builds one tappable button per summary item. Each button shows a heading
                    // line plus indented lines for any multiplier and preparation quantities.
                    for(KVDSummaryItem summaryItem : summaryItems) {
                        Container summaryButton = new Container(BoxLayout.yCenter());
                        Label nameLabel = new Label(summaryItem.getQuantity() + " - " + summaryItem.getName());
                        Button button = new PlainButton();
                        Style s = summaryButton.getAllStyles();
                        Font font = Utilities.font(Configuration.getSystemButtonFontSize());
                        int padding = font.getHeight() / 2;
                        s.setBgTransparency(255);
                        s.setBgColor(0x0890c7);
                        s.setMargin(0, 0, 4, 4);
                        s.setPadding(padding, padding, padding, padding);
                        s.setMarginUnit(Style.UNIT_TYPE_PIXELS);
                        s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                        // The pressed colour is a darkened form of the base colour, so a tap gives
                        // visible feedback.
                        summaryButton.getPressedStyle().setBgColor(Utilities.manipulateColor(0x0890c7, 0.7f));

                        nameLabel.getAllStyles().setFont(font);
                        nameLabel.getAllStyles().setFgColor(0xffffff);

                        // Makes the whole box respond through the invisible PlainButton, so taps
                        // on any of its labels trigger the action below.
                        summaryButton.setLeadComponent(button);
                        summaryButton.add(nameLabel);

                        if(summaryItem.getMultiplierQuantities() != null) {
                            for(Map.Entry<String, Integer> entry : summaryItem.getMultiplierQuantities().entrySet()) {
                                Label multiplierLabel = new Label("    " + entry.getValue() + " - " + entry.getKey());
                                multiplierLabel.getAllStyles().setFont(font);
                                multiplierLabel.getAllStyles().setFgColor(0xffffff);
                                summaryButton.add(multiplierLabel);
                            }
                        }
                        if(summaryItem.getPreparationQuantities() != null) {
                            for(Map.Entry<String, Integer> entry : summaryItem.getPreparationQuantities().entrySet()) {
                                Label preparationLabel = new Label("    " + entry.getValue() + " - " + entry.getKey());
                                preparationLabel.getAllStyles().setFont(font);
                                preparationLabel.getAllStyles().setFgColor(0xffffff);
                                summaryButton.add(preparationLabel);
                            }
                        }

                        // Each summary button toggles between the current and the all-day summary
                        // and forces a reload, which rebuilds these same buttons with new counts.
                        button.addActionListener(ev -> {
                            allDaySummary = !allDaySummary;
                            fillTable(true);
                        });
                        summaryButtons.add(summaryButton);
                    }
                    summaryButtonBar.setButtons(summaryButtons);
                    // Removes the top gap when there are no summary buttons, so no empty band
                    // shows under the table.
                    if(summaryButtons.isEmpty()) {
                        summaryButtonBar.getAllStyles().setMarginTop(0);
                    } else {
                        summaryButtonBar.getAllStyles().setMarginTop(m);
                    }
                    // Updates the header from the same response as the rows, so the counts and the
                    // list agree.
                    setHeaderLabel(kvdLineItems);
                    table.fillTable(rows);
                }
            } catch(Exception ex) {
                Log.e(ex);
            }
            // Runs even if loading failed, so the selection is cleared and the scroll restored on
            // an empty table too.
            table.revalidate();
            table.clearAllSelectedRows();
            table.getSelnotoScrollable().setSmoothScrolling(false);
            // Clamps the saved index to the new row count. For example, if row 7 was selected and
            // only 5 rows remain, row 4 is selected.
            if(!table.getRows().isEmpty()) {
                RowInfo row = table.getRows().get(Math.min(index, table.getRows().size() - 1));
                table.setRowSelected(row, true, true);
            }
            // Smooth scrolling is turned off while the old offset is restored, so the view jumps
            // back instead of animating, and then turned back on.
            table.getSelnotoScrollable().setScrollY(scrollPos);
            table.getSelnotoScrollable().setSmoothScrolling(true);            
        }
    }
    
    /**
     * Bumps the first selected row; it does nothing when no row is selected.
     */
    private void bump() {
        if(!table.getSelectedRows().isEmpty()) {
            bump(table.getSelectedRows().get(0));
        }
    }

    /**
     * Sends the row's position, not an item id, so the table order must match the server's list
     * order, which holds because rows are built in response order.
     */
    private void bump(RowInfo row) {
        int index = table.getRows().indexOf(row);
        if(index >= 0) {
            try {
                // The table is reloaded only when the request does not throw; on failure the old
                // rows stay on screen.
                FormManager.WSSERVICE.getRequest("/ui/kvd/bumpLineItem/" + index);
                fillTable(true);
            } catch(Exception ex) {
                Log.e(ex);
            }
        }
    }
    
    /**
     * Asks the server to bring back a bumped line item and then reloads, so the recalled item
     * appears in the list.
     */
    private void recall() {
        try {
            FormManager.WSSERVICE.getRequest("/ui/kvd/recallLineItem");
            fillTable(true);
        } catch(Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Moves the selection one row up and scrolls it into view, stopping at the first row.
     */
    private void up() {
        ArrayList<RowInfo> rows = table.getRows();
        if(!rows.isEmpty()) {
            RowInfo selectedRow = table.getSelectedRows().get(0);
            int index = rows.indexOf(selectedRow);
            if(index > 0) {
                RowInfo row = rows.get(index - 1);
                table.selectRow(row, true);
                table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(row));
            }
        }
    }

    /**
     * Moves the selection one row down and scrolls it into view, stopping at the last row.
     */
    private void down() {
        ArrayList<RowInfo> rows = table.getRows();
        if(!rows.isEmpty()) {
            RowInfo selectedRow = table.getSelectedRows().get(0);
            int index = rows.indexOf(selectedRow);
            // The index >= 0 check keeps the selection in place when the selected row is no longer
            // among the table's rows.
            if(index >= 0 && index < rows.size() - 1) {
                RowInfo row = rows.get(index + 1);
                table.selectRow(row, true);
                table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(row));
            }
        }
    }

    /**
     * Opens the dependencies view from the bump-bar button.
     */
    private void showDependencies() {
        Dependencies.show();
    }
    
    /**
     * Recolours every row after a selection change. Rush rows get their blink colour for the
     * current phase, and the announced-time text of each selected row turns white so it stays
     * readable on the selection background.
     */
    @Override
    public void selectChanged(ArrayList<RowInfo> rows) {
        for(RowInfo rowInfo : table.getRows()) {
            Table.Row row = table.getRowComponent(rowInfo);
            // Relies on the cell layout from fillTable: cell 0 is the times container, whose child
            // 1 is the box added at EAST, holding the caption at 0 and the time at 1.
            Container timesCell = (Container)row.getCell(0);
            Container announcedBox = (Container)timesCell.getComponentAt(1);
            Label announcedLabel = (Label)announcedBox.getComponentAt(0);
            Label announced = (Label)announcedBox.getComponentAt(1);
            Object object = rowInfo.getObject();
            if(object != null && object instanceof KVDLineItem) {
                KVDLineItem item = (KVDLineItem)object;
                if(item.getAnnounced() != null) {
                    // Elapsed time is in milliseconds, so TS_KVD_RUSH_TIMEOUT is compared as
                    // milliseconds. For example, "300000" marks items announced more than five
                    // minutes ago; a value that is not a number throws here.
                    long elapsed = System.currentTimeMillis() - item.getAnnounced().getTime();
                    String timeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");
                    if(timeout != null && !timeout.isEmpty() && elapsed  > Long.parseLong(timeout)) {
                        if(!table.isSelected(rowInfo)) {
                            // On one blink phase an unselected rush row shows its normal look, and
                            // on the other it shows the rush colour blended with its own
                            // background.
                            if(blink) {
                                table.getRowComponent(rowInfo).setLookUnselected();
                            } else {
                                int rColor = ColorUtils.blend(rushColor, rowInfo.getUnselectedBgColor());
                                int color = table.getRowComponent(rowInfo).isAlternate() ? Utilities.manipulateColor(rColor, ALTERNATE_FACTOR) : rColor;
                                row.getAllStyles().setBgColor(color);
                            }
                        } else  {
                            if(blink) {
                                row.getAllStyles().setBgColor(0x53657f);
                            } else {
                                row.getAllStyles().setBgColor(rushSelectColor);
                            }
                        }
                    }
                }
            }
            // Keeps the small announced text in contrast with the row's current background, white
            // when the row is selected.
            if(rows.contains(rowInfo)) {
                announcedLabel.getAllStyles().setFgColor(0xffffff);
                announced.getAllStyles().setFgColor(0xffffff);
            } else {
                announcedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                announced.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            }
        }
        repaint();
    }
    
    /**
     * Takes effect on the next fill; it does not reload by itself.
     */
    public void setAllDaySummary(boolean allDaySummary) {
        this.allDaySummary = allDaySummary;
    }
    
    /**
     * Only order changes mark the list as stale. The reload itself waits for the next timer tick,
     * which runs it on the event dispatch thread.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if(event.getMappable() instanceof KVDOrderChange) {
            synchronized (lock) {
                refresh = true;
            }
        }
    }
    
    /**
     * Registers for keys and events, starts both timers and loads the data each time the component
     * is shown.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
        FormManager.WSSERVICE.addEventMessageListener(this);
        
        // Cancels any earlier timer so that a repeated initialization does not leave two sets of
        // tasks running.
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A tick either reloads, when a refresh is pending, or updates the blink and
                // elapsed times, but never both; the reload already writes fresh elapsed text.
                boolean updateElapsed = true;
                synchronized (lock) {
                    if(refresh) {
                        updateElapsed = false;
                        refresh = false;
                        // The flag is cleared before the reload is posted, so the fillTable that
                        // runs later finds it unset and reloads only because it was called with
                        // true.
                        Display.getInstance().callSerially(() -> {
                            fillTable(true);
                        });
                    }
                }
                if(updateElapsed) {
                    Display.getInstance().callSerially(() -> {
                        // Flips the blink phase on each one-second tick; the rush-row colouring
                        // below matches selectChanged so that both paths show the same colours.
                        blink = ! blink;
                        for(RowInfo rowInfo : table.getRoots()) {
                            Object object = rowInfo.getObject();
                            if(object != null && object instanceof KVDLineItem) {
                                KVDLineItem item = (KVDLineItem)object;
                                if(item.getAnnounced() != null) {
                                    long elapsed = System.currentTimeMillis() - item.getAnnounced().getTime();
                                    String timeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");
                                    if(timeout != null && !timeout.isEmpty() && elapsed  > Long.parseLong(timeout)) {
                                        Table.Row row = table.getRowComponent(rowInfo);
                                        if(!table.isSelected(rowInfo)) {
                                            if(blink) {
                                                table.getRowComponent(rowInfo).setLookUnselected();
                                            } else {
                                                int rColor = ColorUtils.blend(rushColor, rowInfo.getUnselectedBgColor());
                                                int color = table.getRowComponent(rowInfo).isAlternate() ? Utilities.manipulateColor(rColor, ALTERNATE_FACTOR) : rColor;
                                                row.getAllStyles().setBgColor(color);
                                            }
                                        } else  {
                                            if(blink) {
                                                row.getAllStyles().setBgColor(0x53657f);
                                            } else {
                                                row.getAllStyles().setBgColor(rushSelectColor);
                                            }
                                        }
                                        row.repaint();
                                    }
                                }
                            }
                        }
                        // Rewrites each registered label from its stored date, so the times
                        // advance without another server request.
                        for(Map.Entry<Label, Date> entry : refreshTimeMap.entrySet()) {
                            entry.getKey().setText(getElapsedStr(entry.getValue()));
                        }
                        repaint();
                    });
                }
            }
        }, 1000, 1000);
        
        // Starts after one minute and repeats every minute, running updateCenterLabel on the event
        // dispatch thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Display.getInstance().callSerially(() -> {
                    updateCenterLabel();
                });
            }
        }, 60000,60000);
        
        // The first load runs directly here, before the first timer tick.
        fillTable(true);
    }

    /**
     * Unregisters the listeners and stops both timers, so a hidden screen neither reacts to keys
     * or events nor polls the server.
     */
    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        FormManager.WSSERVICE.removeEventMessageListener(this);
        
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        
        super.deinitialize(); 
    }
    
    @Override
    public void keyCharPressed(char key) {
        
    }

    /**
     * Runs each key on the event dispatch thread, because the actions change the table and may
     * reload it. Each bump-bar type maps its own key codes to menu, up, down, bump and recall;
     * keys that are not mapped are ignored.
     */
    @Override
    public void keyCodePressed(int keyCode) {
        Display.getInstance().callSerially(() -> {
            // On the logic-controls bar the arrow keys navigate, Escape opens the menu, B bumps
            // and R recalls.
            if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                switch (keyCode){
                    case VK_ESCAPE:
                        LineItemMenu.show(this);
                        break;
                    case VK_UP:
                    case VK_LEFT: 
                        up();
                        break;
                    case VK_DOWN:
                    case VK_RIGHT: 
                        down();
                        break;
                    case VK_B: 
                        bump();
                        break;
                    case VK_R: 
                        recall();
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {
                switch (keyCode){
                    case VK_E: 
                        LineItemMenu.show(this);
                        break;
                    case VK_9:
                    case VK_C: 
                        up();
                        break;
                    case VK_7: 
                    case VK_A:
                        down();
                        break;
                    case VK_1: 
                        bump();
                        break;
                    case VK_I: 
                        recall();
                        break;
                }
            } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {
                switch (keyCode){
                    case VK_C: 
                        LineItemMenu.show(this);
                        break;
                    case VK_D: 
                    case VK_F:
                        up();
                        break;
                    case VK_E: 
                    case VK_G:
                        down();
                        break;
                    case VK_J: 
                        bump();
                        break;
                    case VK_A: 
                        recall();
                        break;
                }
            }
        });
    }
    
}
