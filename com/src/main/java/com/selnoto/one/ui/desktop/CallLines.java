/*
 * Lists caller-ID phone lines in a modal table and returns the row the user taps. show() builds
 * the container, shows it in a Modal, then reads callData, which stays null if OK closes the modal
 * without a selection. On initialization the component creates a timer, subscribes to caller-ID
 * changes and fetches the lines from the "/ui/callerId" request; each change event repeats the
 * fetch on the EDT. Every row's elapsed label gets a CountdownTask on the shared timer that
 * rewrites it each second. A refresh replaces the timer, and deinitialize cancels it and
 * unsubscribes.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.device.CallData;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.CallerIDHandler;
import com.selnoto.util.CallerIDHandlerAdapter;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CallLines extends Container implements Table.CellListener, CallerIDHandler.CallerIdChangeListener {

    /**
     * Widths for the status, line number, phone, name and elapsed columns, in header order; they
     * sum to 100.
     */
    private final int widths[] = new int[]     { 7,14,14,55,10 };
    private final int alignments[] = new int[] { 1, 1, 1, 1, 1 };

    private final Font font;
    private final int iconSize;
    /**
     * Created in initComponent, replaced on every successful refresh and cancelled in
     * deinitialize. It runs the per-row countdown tasks.
     */
    private Timer timer;

    private Table table;
    private List<CallData> lineData;
    /**
     * Set only by onCellClicked; show() reads it after the modal closes.
     */
    private CallData callData;

    public CallLines(int tableWidth) {
        super(new BorderLayout());

        font = Utilities.font(Configuration.getOrderDetailFontSize());
        // The icon is 1.4 times the detail font size in points, converted to pixels; for example,
        // a 10pt font gives a 14pt icon.
        iconSize = Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f);
        
        SelnotoButton ok                  = SelnotoButton.Builder.ok().addActionListener(ev -> Utilities.close(this)).build();
        SelnotoButton scrollUp            = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton scrollDown          = SelnotoButton.Builder.scrollButton(false).build();

        Label status        = new Label();

        Label lineNum       = new Label("Line Number");
        Label phoneNum      = new Label(ResourceBundle.getInstance().getString("PHONE_NUMBER"));
        Label name          = new Label(ResourceBundle.getInstance().getString("NAME"));
        Label elapsed       = new Label("Elapsed");

        Component headers[] = new Component[] { status, lineNum, phoneNum, name, elapsed };

        lineNum.getAllStyles().setFont(font);
        phoneNum.getAllStyles().setFont(font);
        name.getAllStyles().setFont(font);
        elapsed.getAllStyles().setFont(font);

        lineNum.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        phoneNum.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        elapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        lineNum.setEndsWith3Points(true);
        phoneNum.setEndsWith3Points(true);
        name.setEndsWith3Points(true);
        elapsed.setEndsWith3Points(true);

        table = new Table(headers, widths, alignments, tableWidth, 3);
        table.setAlternateColors();
        table.getAllStyles().setMarginBottom(8);
        table.setCellListener(this);
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
        
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(scrollUp, ok, scrollDown));
    }

    private void refreshTable() {
        try {
            // Any exception, including a failed request, is only logged and leaves the current
            // rows as they were.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/callerId");

            Mappable mappable = response.getMappable();
            // A response that is not a list is ignored, so the previous rows and their countdowns
            // stay.
            if (mappable instanceof MappableList) {
                MappableList mappableList = (MappableList) mappable;

                lineData = mappableList.getList();


                table.clearAllRows();
                // A cancelled java.util.Timer cannot accept new tasks, so a new one is created.
                // Cancelling also stops the countdowns of the discarded rows before fillTable
                // schedules new ones.
                timer.cancel();
                timer = new Timer();
                fillTable();
            }
        } catch (Exception e) {
            Log.e(e);
        } 
    }

    private void fillTable() {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();

        for (CallData call : lineData) {
            // The status cell stays empty unless the call is processed, in which case it gets an
            // "ok" icon.
            Label status        = new Label();

            Label lineNum       = new Label(String.valueOf(call.getLineNum()));
            Label phoneNum      = new Label(call.getPhone());
            Label name          = new Label(call.getName());
            Label elapsed       = new Label(DateUtils.formatElapsedInWords(call.getElapsed(), true));
            
            Component components[] = new Component[] { status, lineNum, phoneNum, name, elapsed };

            if (call.isProcessed()) {
                status.setIcon(Utilities.getIcon("ok", Utilities.FONT_COLOR, iconSize));
            }
            
            lineNum.getAllStyles().setFont(font);
            phoneNum.getAllStyles().setFont(font);
            name.getAllStyles().setFont(font);
            elapsed.getAllStyles().setFont(font);

            lineNum.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            phoneNum.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            elapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            
            lineNum.setEndsWith3Points(true);
            phoneNum.setEndsWith3Points(true);
            name.setEndsWith3Points(true);
            elapsed.setEndsWith3Points(true);

            // Each row carries the call id and the CallData itself; onCellClicked reads the
            // CallData back as the selection.
            rows.add(new Table.RowInfo(components, call.getId(), call));

            try {
                // The first tick comes after one second, then one every second. A scheduling
                // failure is logged and the row is still shown, only without a live counter.
                timer.schedule(new CountdownTask(elapsed, call.getElapsed()), 1000, 1000);
            } catch (Exception e) {
                Log.e(e);
            }
        }
        table.fillTable(rows);
        table.revalidate();
    }

    public CallData getCallData() {
        return callData;
    }

    @Override
    public void onCellClicked(Table.RowInfo row, int columnNum, ArrayList<Table.RowInfo> rows) {
        // A click in any column selects the row; closing lets show() return it.
        callData = (CallData) row.getObject();
        Utilities.close(this);
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        timer = new Timer();
        // The result is discarded; the caller-ID handler is reached through Manager's static
        // accessor.
        Selnoto.getManager();
        Manager.getCallerIDHandler().addEventListener(this);
        refreshTable();
    }

    @Override
    protected void deinitialize() {
        Selnoto.getManager();
        Manager.getCallerIDHandler().removeEventListener(this);
        // Cancelling stops every pending CountdownTask, so no label updates run after the table is
        // removed.
        timer.cancel();
        timer = null;
        super.deinitialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fireChange(EventObject event) {
        // Other caller-ID events are ignored. The refresh is queued on the EDT because it rebuilds
        // the table.
        if (event instanceof CallerIDHandlerAdapter.CalledIdChangeEvent) {
            Display.getInstance().callSerially(() -> refreshTable());
        }
    }

    public static CallData show() {
        CallLines callLines = new CallLines(Modal.getContentWidthFromPercentage(.6f));
        new Modal("", callLines).show(60, true);
        return callLines.getCallData();
    }

    private class CountdownTask extends TimerTask {
        private Label label;
        private long start;

        public CountdownTask(Label label, long elapsed) {
            this.label = label;
            // A start time is derived from the elapsed value at fill time, so each tick computes
            // elapsed from the current clock rather than by counting ticks.
            start = DateUtils.getDateFromElapsed(elapsed).getTime();
        }

        @Override
        public void run() {
            // Computed on the timer thread; the label change and revalidate are then posted to the
            // EDT.
            long elapsed = System.currentTimeMillis() - start;
            Display.getInstance().callSerially(() -> {
                label.setText(DateUtils.formatElapsedInWords(elapsed, true));
                CallLines.this.revalidate();
            });
        }
    }
 
}
