/*
 * Shows a modal list of orders that can be recalled, and sends a recall request for the chosen
 * one. The constructor fills an OrdersTable and preselects its first row. The scroll buttons, cell
 * taps, the RECALL button and bump bar keys all act on that selection through up(), down() and
 * recall(). A successful recall sets submitted and closes the modal, so callers read isSubmitted()
 * afterwards. Keys are received only between initComponent and deinitialize.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.OrdersTable;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class RecallList extends Modal {
    /**
     * Table width is 80% of the display width, truncated to an int; e.g. 1280 px gives 1024.
     */
    private final OrdersTable table = new OrdersTable((int)(Display.getInstance().getDisplayWidth() * 0.8f));
    private final int margin = Utilities.getMargin();
    /**
     * Set only after the server reports a successful recall; it stays false on closing, on a
     * failed reply or on an exception.
     */
    private boolean submitted;
    /**
     * Chooses which key map keyCodePressed uses; the constructor reads it from configuration,
     * defaulting to BUMP_BAR_TYPE_LOGIC_CONTROLS (0).
     */
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    public RecallList(ArrayList<OrderInfo> orders) {
        super("Recall List");
        Container container = new Container(new BorderLayout());

        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true)
                .setMargin(0, 0, 0, margin)
                .addActionListener(ev -> up())
                .build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false)
                .setMargin(0, 0, margin, 0)
                .addActionListener(ev -> down())
                .build();
        SelnotoButton recall = new SelnotoButton.Builder()
                .setMargin(0, 0, 0, 0)
                .setText("RECALL")
                .setIcon("refresh")
                .addActionListener(ev -> recall())
                .build();

        // A value other than 0, 1 or 2 matches none of the branches in keyCodePressed, so bump bar
        // keys then do nothing.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        table.setDefaultSort(null, false);
        table.fillTable(orders, true, false);

        // A tap on any cell recalls that row right away; the column and the previous selection are
        // ignored.
        table.setCellListener((row, column, prevSelected) -> recall(row));
        table.getAllStyles().setMarginBottom(Utilities.getMargin());

        // The first row starts selected so up(), down() and recall() have a selection to work
        // from; orders must hold at least one entry, since get(0) throws on an empty list.
        table.setRowSelected(table.getRows().get(0), true, false);

        container.add(BorderLayout.CENTER, table);
        container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(scrollUp, recall, scrollDown));

        setContent(container);
    }

    /**
     * Recalls only the first selected row; with nothing selected it does nothing.
     */
    private void recall() {
        ArrayList<Table.RowInfo> rows = table.getSelectedRows();
        if (!rows.isEmpty()) {
            recall(rows.get(0));
        }
    }

    /**
     * Sends GET /ui/kvd/recall/<remoteId> for the row's order and closes the modal only when the
     * reply is a successful Status. A reply of another type, a failed Status or an exception
     * (which is logged) leaves the modal open and submitted false.
     */
    private void recall(Table.RowInfo rowInfo) {
        OrderInfo orderInfo = (OrderInfo) rowInfo.getObject();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/kvd/recall/" + orderInfo.getRemoteId());
            Mappable mappable = response.getMappable();
            if(mappable instanceof Status) {
                Status status = (Status)mappable;
                if(status.isSuccess()) {
                    submitted = true;
                    Utilities.close(this);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * Moves the selection one row back and scrolls it into view. The first selected row is the
     * reference; when it is the top row (index 0) or is not in the list (index -1), nothing
     * changes.
     */
    private void up() {
        ArrayList<Table.RowInfo> rows = table.getRows();
        if (!rows.isEmpty()) {
            Table.RowInfo selectedRow = table.getSelectedRows().get(0);
            int index = rows.indexOf(selectedRow);
            if (index > 0) {
                Table.RowInfo row = rows.get(index - 1);
                table.selectRow(row, true);
                table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(row));
            }
        }
    }

    /**
     * Moves the selection one row forward and scrolls it into view; e.g. with 3 rows the selection
     * stops at index 2, since 2 < 3 - 1 fails.
     */
    private void down() {
        ArrayList<Table.RowInfo> rows = table.getRows();
        if (!rows.isEmpty()) {
            Table.RowInfo selectedRow = table.getSelectedRows().get(0);
            int index = rows.indexOf(selectedRow);
            if (index >= 0 && index < rows.size() - 1) {
                Table.RowInfo row = rows.get(index + 1);
                table.selectRow(row, true);
                table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(row));
            }
        }
    }

    /**
     * Starts receiving bump bar keys once the modal is shown.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    /**
     * Stops key delivery before teardown so a closed modal no longer reacts to bump bar keys.
     */
    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    @Override
    public void keyCharPressed(char keyChar) {
        super.keyCharPressed(keyChar);
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Each bump bar model sends its own key codes
        Display.getInstance().callSerially(() -> {
                    // The handling is queued with callSerially so selection changes, recalls and
                    // closing run on the EDT.
                    if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {
                        switch (keyCode) {
                            case VK_ESCAPE:
                                Utilities.close(this);
                                break;
                            case VK_UP:
                                up();
                                break;
                            case VK_DOWN:
                                down();
                                break;
                            case VK_ENTER:
                                recall();
                                break;
                        }
                    } else if(bumpBarType == BUMP_BAR_TYPE_TG3_20){
                        switch (keyCode) {
                            case VK_E:
                                Utilities.close(this);
                                break;
                            case VK_7:
                                down();
                                break;
                            case VK_9:
                                up();
                                break;
                            case VK_5:
                                recall();
                                break;
                        }
                    } else if(bumpBarType == BUMP_BAR_TYPE_QSR) {
                        switch (keyCode) {
                            case VK_C:
                                Utilities.close(this);
                                break;
                            case VK_F:
                                up();
                                break;
                            case VK_G:
                                down();
                                break;
                            case VK_H:
                                recall();
                                break;
                        }
                    }
                }
        );
    }
}
