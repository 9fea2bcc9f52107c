/*
 * Shows a modal table of recently ordered items, filtered by a time window the user picks: the
 * last hour, the last 30 minutes, or a custom number of minutes. The constructor builds the header
 * row, the window radio buttons, the minutes field and the scroll and OK buttons, then loads the
 * table once. getItemsOrdered asks the web service for the selected window, sorts the results
 * newest first, caps them at the configured limit and refills the table. Tapping a row checks out
 * that order and opens the order screen, and OrderChange events reload the list on the EDT.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.ButtonGroup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.RadioButton;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.SelectionInfo;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collections;

public class ItemsOrdered extends Container implements EventMessageListener,
        Table.CellListener {
    /**
     * There is one entry per column, in the same order as the header components. The widths add up
     * to 100 (4+42+22+7+18+7) and the alignments match them index for index, so adding a column
     * means extending both arrays.
     */
    private final int[] widths = new int[]{4, 42, 22, 7, 18, 7};
    private final int[] alignments = new int[]{Component.LEFT, Component.LEFT, Component.LEFT,
        Component.CENTER, Component.CENTER, Component.RIGHT};
    private final Table table;
    private final Font tableFont;
    private final SelnotoInput input;
    private final RadioButton lastHour, lastMinutes, lastCustom;
    private final ButtonGroup group;
    private final int iconSize;
    /**
     * A null limit means no cap, because the row loop only checks the limit when it is non-null.
     */
    private final Integer itemLimit;

    private ItemsOrdered(int width) {
        super(new BorderLayout());
        this.tableFont = Utilities.font(Configuration.getOrderDetailFontSize());
        this.input = new SelnotoInput();
        lastHour = new RadioButton(ResourceBundle.getInstance().getString("LAST_HOUR"));
        lastMinutes = new RadioButton(ResourceBundle.getInstance().getString("LAST_30_MIN"));
        lastCustom = new RadioButton(ResourceBundle.getInstance().getString("LAST") + "   ");
        group = new ButtonGroup(lastHour, lastMinutes, lastCustom);
        // Header icons are 1.4 times the detail font size, converted from points to pixels; for
        // example, a 10pt detail font gives a 14pt clock icon.
        iconSize = Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f);
        itemLimit = Configuration.getModalOrderLimit();
        
        Container inputContainer = new Container(new BorderLayout());
        Container radioContainer = new Container(new GridLayout(1, 3));
        Container bottomContainer = new Container(BoxLayout.y());
        
        SelnotoButton scrollUp = SelnotoButton.Builder
                .scrollButton(true)
                .build();

        SelnotoButton scrollDown = SelnotoButton.Builder
                .scrollButton(false)
                .build();
        
        Font font = Utilities.font(Configuration.getFontSize());
        Label minLabel = new Label(ResourceBundle.getInstance().getString("MIN"));
        Label sinceLabel = new Label(ResourceBundle.getInstance().getString("SINCE"));
        
        Label quantity   = new Label("#");
        Label name   = new Label(ResourceBundle.getInstance().getString("NAME"));
        Label orderName   = new Label(ResourceBundle.getInstance().getString("ORDER"));
        Label time   = new Label(Utilities.getIcon("clock", Utilities.FONT_COLOR, iconSize));
        Label server = new Label(ResourceBundle.getInstance().getString("SERVER"));
        Label charge = new Label(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
        
        Component[] headers = {quantity, name, orderName, time, server, charge};
        
        SelnotoButton ok = SelnotoButton.Builder
                .ok()
                .addActionListener(ev -> Utilities.close(ItemsOrdered.this))
                .build();
        
        // Column 3 is the time column: its header is the clock icon, and it gets the time-based
        // sort as the default sort.
        table = new Table(headers, widths, alignments, width, 1);
        table.setCellListener(this);
        table.setAlternateColors();
        table.setSortingEnabled(true);
        table.setColumnSort(3, Table.timeSort());
        table.setDefaultSort(3, false);
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
        
        minLabel.getAllStyles().setFont(font);
        sinceLabel.getAllStyles().setFont(font);
        quantity.getAllStyles().setFont(tableFont);
        name.getAllStyles().setFont(tableFont);
        orderName.getAllStyles().setFont(tableFont);
        time.getAllStyles().setFont(tableFont);
        server.getAllStyles().setFont(tableFont);
        charge.getAllStyles().setFont(tableFont);
        
        minLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        sinceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        quantity.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        orderName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        time.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        charge.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        quantity.setEndsWith3Points(true);
        name.setEndsWith3Points(true);
        orderName.setEndsWith3Points(true);
        time.setEndsWith3Points(true);
        server.setEndsWith3Points(true);
        charge.setEndsWith3Points(true);

        lastHour.setOppositeSide(false);
        lastMinutes.setOppositeSide(false);
        lastCustom.setOppositeSide(false);
        lastHour.getAllStyles().setFont(font);
        lastMinutes.getAllStyles().setFont(font);
        lastCustom.getAllStyles().setFont(font);
        lastHour.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lastMinutes.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lastCustom.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        // Every radio triggers a full reload, and getItemsOrdered reads the group's current
        // selection to pick the window.
        lastHour.addActionListener(ev -> getItemsOrdered());
        lastMinutes.addActionListener(ev -> getItemsOrdered());
        lastCustom.addActionListener(ev -> getItemsOrdered());
        // lastHour starts selected, so the constructor's first load asks for 60 minutes.
        lastHour.setSelected(true);
        group.setSelected(lastHour);
        // The field cannot be typed into. The minutes come only from the numpad opened on pointer
        // release, and "10" is what lastCustom uses until one is entered.
        input.setEditable(false);
        input.setText("10");
        input.addPointerReleasedListener(event -> enterMinutes());

        radioContainer.addAll(lastHour, lastMinutes, inputContainer);
        bottomContainer.addAll(sinceLabel, radioContainer,
                BoxLayout.encloseXCenter(scrollUp, ok, scrollDown));
        inputContainer.add(BorderLayout.WEST, lastCustom);
        inputContainer.add(BorderLayout.CENTER, input);
        inputContainer.add(BorderLayout.EAST, minLabel);
        

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, bottomContainer);
        
        // The first load runs here, while the panel is being built and before the modal is shown.
        getItemsOrdered();
    }

    private void enterMinutes() {
        // A null result means the numpad gave no number, and then the selection and the text are
        // left as they were.
        Long minutes = Numpad.getNumber(ResourceBundle.getInstance().getString("MINUTES"));
        if (minutes != null) {
            // lastCustom is selected before the reload so that getItemsOrdered takes its minutes
            // from the input text rather than from a preset.
            group.setSelected(lastCustom);
            this.input.setText(Long.toString(minutes));
            if (group.getRadioButton(group.getSelectedIndex()) == lastCustom) {
                getItemsOrdered();
            }
        }
    }

    /**
     * Rebuilds the rows from scratch on each call. Any exception, including a non-numeric input
     * text or a failed request, is logged, and the table is then filled with whatever rows were
     * built before the failure, which may be none.
     */
    private void getItemsOrdered() {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        try {
            int minutes = 0;
            if (group.getRadioButton(group.getSelectedIndex()) == lastHour) {
                minutes = 60;
            } else if (group.getRadioButton(group.getSelectedIndex()) == lastMinutes) {
                minutes = 30;
            } else {
                minutes = Integer.valueOf(input.getText());
            }
            // The window is passed as a path segment; for example, the 30-minute radio requests
            // "/ui/tools/itemsOrdered/30".
            RequestEventMessage response = FormManager.WSSERVICE
                    .getRequest("/ui/tools/itemsOrdered/" + minutes);
            Mappable mappable = response.getMappable();
            // Only the first mappable's type is checked before all mappables are copied. Any other
            // type leaves rows empty, so the table is cleared.
            if (mappable instanceof SelectionInfo) {
                ArrayList<SelectionInfo> selectionInfo = new ArrayList(response.getMappables());
                // Comparing b to a sorts by lastUpdated in descending order, so the newest items
                // come first and survive the limit below.
                Collections.sort(selectionInfo, (a, b) -> 
                        Long.compare(b.getLastUpdated().getTime(), a.getLastUpdated().getTime()));
                
                // The loop stops at the list size or at itemLimit, whichever comes first; with a
                // limit of 50 and 80 results, only the 50 newest become rows.
                for (int i = 0; i < selectionInfo.size() && (itemLimit == null || i < itemLimit); i++) {
                    SelectionInfo info = selectionInfo.get(i);
                    Label quantity = new Label(Integer.toString(info.getQuantity()));
                    Label name = new Label(info.getName());
                    Label orderName = new Label(info.getOrderName());
                    // The visible text is the time elapsed since the local creation time, while
                    // the sort key set below comes from lastUpdated, so the two can differ.
                    Label time = new Label(DateUtils.formatElapsedInWords(
                            DateUtils.getElapsed(info.getLocalCreated().getTime()), false));
                    Label server = new Label(info.getServer());
                    Label charge = new Label(Formatter.formatCurrency(info.getCharge()));
                    
                    Component[] components = {quantity, name, orderName, time, server, charge};
                    
                    quantity.getAllStyles().setFont(tableFont);
                    name.getAllStyles().setFont(tableFont);
                    orderName.getAllStyles().setFont(tableFont);
                    time.getAllStyles().setFont(tableFont);
                    server.getAllStyles().setFont(tableFont);
                    charge.getAllStyles().setFont(tableFont);
                    
                    quantity.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    orderName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    time.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    charge.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    quantity.setEndsWith3Points(true);
                    name.setEndsWith3Points(true);
                    orderName.setEndsWith3Points(true);
                    time.setEndsWith3Points(true);
                    server.setEndsWith3Points(true);
                    charge.setEndsWith3Points(true);
                    // the time column is sorted by this timestamp
                    time.setName(String.valueOf(info.getLastUpdated().getTime()));

                    // Each row is keyed by the item's remote id and carries the SelectionInfo,
                    // which onCellClicked reads back.
                    rows.add(new Table.RowInfo(components, info.getRemoteId(), info));
                } 
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // The table is filled even when rows is empty, so stale rows from an earlier window are
        // removed. revalidate then lays out the new rows.
        table.fillTable(rows);
        table.revalidate();
    }

    @Override
    public void onCellClicked(Table.RowInfo row, int x, ArrayList<Table.RowInfo> rows) {
        // The cast holds because getItemsOrdered stores a SelectionInfo as every row's object.
        SelectionInfo selectionInfo = (SelectionInfo)row.getObject();
        
        // The processing indicator is disposed in finally, so it goes away even when the checkout
        // throws. The order screen opens only when checkOutOrder returns true.
        AsyncModal.showProcessing();
        try {
            if (FormManager.checkOutOrder(selectionInfo.getOrderRemoteId())) {
                FormManager.orderScreen();
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Only OrderChange events trigger a reload. callSerially moves the rebuild onto the EDT,
        // since the event may arrive on another thread.
        if (event.getMappable() instanceof OrderChange) {
            Display.getInstance().callSerially(() -> getItemsOrdered());
        }
    }
    
    /**
     * Shows the processing indicator, then builds and shows the modal inside callSerially. The
     * finally block disposes the indicator even if building the panel or its first load throws.
     */
    public static void show() {
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            try {
                Modal modal = new Modal(ResourceBundle.getInstance().getString("ITEMS_ORDERED"), 
                        new ItemsOrdered(Modal.getContentWidthFromPercentage(0.55f)));
                modal.show(55, 95);
            } finally {
                AsyncModal.disposeProcessing();
            }
        });
    }

}
