/*
 * Shows, for each server, the table count, seat count and net sales over a chosen time window,
 * using data fetched from the web service. The constructor builds the header labels and the four
 * window choices: last hour, last 30 minutes, since last clock-in, or a custom number of minutes.
 * It also builds a sortable table with scroll arrows and an OK button that closes the panel.
 * Construction, every window selection and each OrderChange message passed to fireEvent run
 * getQueue. getQueue turns the selected choice into a request path and refills the table from the
 * QueueInfo results. show is the entry point and wraps a new instance in a Modal.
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
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.QueueInfo;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class Queue extends Container implements EventMessageListener {
    /**
     * Column shares for server, tables, seats and net sales outside MOBILE mode; both this set and
     * portraitWidths sum to 100.
     */
    private final int[] widths = new int[] { 70, 10, 10, 10};
    /**
     * Used instead of widths when FormManager.getMode() returns MOBILE, giving the server column less
     * room and net sales more.
     */
    private final int[] portraitWidths = new int[] { 40, 16, 16, 28};
    /**
     * All four columns, headers and data alike, are left aligned.
     */
    private final int[] alignments = new int[] {Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT};
    private final Table table;
    /**
     * Shared by the header labels and every row label built in getQueue, so the two always match.
     */
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    /**
     * Holds the custom minute count as digits. It starts at "0" and only changes through
     * setMinutes, so getQueue can parse it.
     */
    private final SelnotoInput minutesField = new SelnotoInput();
    private final RadioButton lastHour = new RadioButton(ResourceBundle.getInstance().getString("LAST_HOUR"));
    private final RadioButton lastMinutes = new RadioButton(ResourceBundle.getInstance().getString("LAST_30_MIN"));
    private final RadioButton lastClockIn = new RadioButton(ResourceBundle.getInstance().getString("LAST_CLOCKIN"));
    private final RadioButton custom = new RadioButton(ResourceBundle.getInstance().getString("MINUTES") + ":");
    /**
     * Makes the four choices mutually exclusive. getQueue reads the selected index to decide which
     * request to send.
     */
    private final ButtonGroup group = new ButtonGroup(lastHour, lastMinutes, lastClockIn, custom);

    /**
     * The width comes from show as a share of the modal content width and is passed straight to
     * the Table.
     */
    private Queue(int width) {
        super(new BorderLayout());
        Label server, tableName, seat, netSales;
        Font radioFont = Utilities.font(Configuration.getFontSize());
        SelnotoButton upArrow, downArrow, ok;
        // MOBILE mode stacks the four window choices in a 2x2 grid; any other mode puts them in a
        // single row.
        Container customContainer = new Container(new BorderLayout()), sinceContainer = new Container(FormManager.getMode() == FormManager.MOBILE ? new GridLayout(2, 2) : new GridLayout(1, 4)), bottomContainer = new Container(BoxLayout.y());

        server = new Label(ResourceBundle.getInstance().getString("SERVER"));
        tableName = new Label(ResourceBundle.getInstance().getString("TABLE"));
        seat = new Label(ResourceBundle.getInstance().getString("SEAT"));
        netSales = new Label(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
        Component[] headers = new Component[] { server, tableName, seat, netSales };

        upArrow = SelnotoButton.Builder.scrollButton(true).build();
        downArrow = SelnotoButton.Builder.scrollButton(false).build();
        ok = SelnotoButton.Builder.ok().addActionListener(ev -> {
            Utilities.close(this);
        }).build();

        server.getAllStyles().setFont(font);
        tableName.getAllStyles().setFont(font);
        seat.getAllStyles().setFont(font);
        netSales.getAllStyles().setFont(font);

        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tableName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        seat.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        netSales.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        server.setEndsWith3Points(true);
        tableName.setEndsWith3Points(true);
        seat.setEndsWith3Points(true);
        netSales.setEndsWith3Points(true);

        // A change of selection in the group triggers a refetch, as do the per-button listeners
        // below.
        group.addActionListener((ActionEvent event) -> {
            getQueue();
        });

        // Selected before the first getQueue call at the end of the constructor, so the table
        // opens with the last 60 minutes.
        lastHour.setSelected(true);

        lastHour.setOppositeSide(false);
        lastHour.getAllStyles().setFont(radioFont);
        lastHour.addActionListener((ActionEvent event) -> {
            getQueue();
        });

        lastMinutes.setOppositeSide(false);
        lastMinutes.getAllStyles().setFont(radioFont);
        lastMinutes.addActionListener((ActionEvent event) -> {
            getQueue();
        });

        lastClockIn.setOppositeSide(false);
        lastClockIn.getAllStyles().setFont(radioFont);
        lastClockIn.addActionListener((ActionEvent event) -> {
            getQueue();
        });

        custom.setOppositeSide(false);
        custom.getAllStyles().setFont(radioFont);
        custom.addActionListener((ActionEvent event) -> {
            getQueue();
        });

        // Typing is disabled; the value can only be changed through the numpad that opens on
        // pointer release.
        minutesField.setEditable(false);
        minutesField.setText("0");
        // setMinutes only rewrites the field; the new value takes effect the next time getQueue
        // runs, for example when custom is selected.
        minutesField.addPointerReleasedListener((evt) -> setMinutes());

        customContainer.add(BorderLayout.WEST, custom);
        customContainer.add(BorderLayout.CENTER, minutesField);

        sinceContainer.addAll(lastHour, lastMinutes, lastClockIn, customContainer);

        // The width set is picked once, at construction, from the mode at that moment.
        table = new Table(headers, FormManager.getMode() == FormManager.MOBILE ? portraitWidths : widths, alignments, width, 0);
        table.getSelnotoScrollable().setScrollUp(upArrow);
        table.getSelnotoScrollable().setScrollDown(downArrow);
        // Lets the user reorder the filled rows; refilling in getQueue replaces them.
        table.setSortingEnabled(true);

        bottomContainer.addAll(sinceContainer, BoxLayout.encloseXCenter(downArrow, ok, upArrow));
        
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, bottomContainer);

        // Fills the table before show puts the panel on screen.
        getQueue();
    }

    /**
     * Opens the numpad seeded with the current field value. A null result, when the numpad returns
     * no number, leaves the field unchanged. Both mode branches make the same call.
     */
    private void setMinutes() {
        if (FormManager.getMode() == FormManager.MOBILE) {
            Long minutes = Numpad.getNumber(ResourceBundle.getInstance().getString("MINUTES"), Long.parseLong(minutesField.getText()), 1, 5);
            if(minutes != null) {
                minutesField.setText(String.valueOf(minutes));
            }
        } else {
            Long minutes = Numpad.getNumber(ResourceBundle.getInstance().getString("MINUTES"), Long.parseLong(minutesField.getText()), 1, 5);
            if(minutes != null) {
                minutesField.setText(String.valueOf(minutes));
            }
        }
    }

    /**
     * Maps the selection to a path: lastClockIn gives /ui/tools/queue/lastClockIn, lastHour gives
     * /ui/tools/queue/60 and lastMinutes gives /ui/tools/queue/30. With custom and a field of
     * "45", the path is /ui/tools/queue/45.
     */
    private void getQueue() { 
        try {   
            RequestEventMessage response = null;
            if(group.getRadioButton(group.getSelectedIndex()) == lastClockIn) {
                response = FormManager.WSSERVICE.getRequest("/ui/tools/queue/lastClockIn");
            } else {
                int minutes = 0;
                if(group.getRadioButton(group.getSelectedIndex()) == lastHour) {
                    minutes = 60;
                } else if(group.getRadioButton(group.getSelectedIndex()) == lastMinutes) {
                    minutes = 30;
                } else {
                    // A custom value beyond the int range throws here; the exception is caught and
                    // logged below, and the table keeps its old rows.
                    minutes = Integer.parseInt(minutesField.getText());
                }
                response = FormManager.WSSERVICE.getRequest("/ui/tools/queue/" + minutes);
            }
            // The table is refilled only when the response's mappable is a QueueInfo; otherwise,
            // or on any exception, the previous rows stay.
            Mappable mappable = response.getMappable();
            if(mappable instanceof QueueInfo) {
                // Copies the raw result list into a QueueInfo list without a type check.
                ArrayList<QueueInfo> queueInfo = new ArrayList(response.getMappables());            
                ArrayList<Table.RowInfo> rows = new ArrayList<>();
                for(QueueInfo info : queueInfo) {
                    Component[] components;                
                    Label server, tableName, seat, netSales;

                    server = new Label(info.getServer());
                    tableName = new Label(Integer.toString(info.getTables()));
                    seat = new Label(Integer.toString(info.getSeats()));
                    netSales = new Label(Utilities.formatCurrency(info.getNetSales()));
                    components = new Component[] { server, tableName, seat, netSales };
                    server.getAllStyles().setFont(font);
                    tableName.getAllStyles().setFont(font);
                    seat.getAllStyles().setFont(font);
                    netSales.getAllStyles().setFont(font);

                    server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    tableName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    seat.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    netSales.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                    server.setEndsWith3Points(true);
                    tableName.setEndsWith3Points(true);
                    seat.setEndsWith3Points(true);
                    netSales.setEndsWith3Points(true);

                    // Each row carries its labels plus the server name.
                    rows.add(new Table.RowInfo(components, info.getServer()));
                }
                table.fillTable(rows);
                // Revalidates so the replaced rows are laid out again.
                table.revalidate();
            } 
        } catch (Exception e) {
            Log.e(e);
        }        
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Only OrderChange messages cause a refresh; all other messages are ignored.
        if(event.getMappable() instanceof OrderChange) {
            // callSerially runs the refetch and table update on the Codename One EDT, whatever
            // thread delivered the message.
            Display.getInstance().callSerially(() -> {
                getQueue();
            });
        }
    }
    /**
     * Content width is 95% of the available width; the modal itself opens at 95 by 95.
     */
    public static void show() {
        new Modal(ResourceBundle.getInstance().getString("QUEUE"), new Queue(Modal.getContentWidthFromPercentage(.95f))).show(95, 95);
    }
}
