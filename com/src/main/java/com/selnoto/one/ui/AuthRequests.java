/*
 * Shows the authorization requests fetched from the service in a modal table, and closes on OK or
 * on any row selection. showAll requests /ui/tools/authRequest. When the reply is a MappableList,
 * it builds the view at 95 percent of the modal content width and opens it in a Modal. The
 * width-only constructor lays out the two-column table with its OK and scroll buttons. The list
 * constructor then adds one row per request: a stacked block of creator, date, description and
 * note, beside a status icon.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.AuthRequest;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collection;

public class AuthRequests extends Container implements Table.SelectListener {
    
    /**
     * Per-column settings passed to Table, in header order: the details column is left-aligned
     * with width 90, and the status icon column is right-aligned with width 10.
     */
    private final int[] widths = {90, 10};
    private final int[] alignments = {Component.LEFT, Component.RIGHT};

    private final Table table;
    
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    /**
     * Creator names use 1.4 times the configured size in bold, so a size of 10 gives 14.
     */
    private final Font largeFont = Utilities.font(Configuration.getOrderDetailFontSize() * 1.4f, "MainBold");
    private final Font boldFont = Utilities.font(Configuration.getOrderDetailFontSize(), "MainBold");
    /**
     * Status icons are twice the font size, converted from points to pixels.
     */
    private final int iconSize  = Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 2f);
    private final int m = Utilities.getMargin();
    
    /**
     * Builds the empty frame; the list constructor chains to it and fills the table afterwards.
     */
    private AuthRequests(int width) {
        super(new BorderLayout());

        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev ->
                Utilities.close(this)).build();

        // Both scroll buttons are always created and wired to the table, but only non-MOBILE mode
        // places them on screen.
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).build();

        Label authHeader = new Label(ResourceBundle.getInstance().getString("AUTH_REQUEST"));
        // The status column header stays blank, and only the first header gets the font and color.
        Label statusHeader = new Label();
        
        Component[] headers = {authHeader, statusHeader};

        authHeader.getAllStyles().setFont(font);
        authHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        this.table = new Table(headers, widths, alignments, width, 0);
        this.table.setAlternateColors();
        this.table.getAllStyles().setMarginBottom(m);
        this.table.setSelectListener(this);
        this.table.getSelnotoScrollable().setScrollUp(scrollUp);
        this.table.getSelnotoScrollable().setScrollDown(scrollDown);

        add(BorderLayout.CENTER, this.table);

        // In MOBILE mode only OK is shown. In any other mode, scroll buttons surround it and drive the
        // table's scrolling.
        if (FormManager.getMode() == FormManager.MOBILE) {
            add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        } else {
            add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(scrollUp, ok, scrollDown));
        }
    }

    private AuthRequests(int width, Collection<AuthRequest> authRequests) {
        this(width);
        ArrayList<Table.RowInfo> rows = new ArrayList<>();

        // Pattern gives the full month name, day, four-digit year and 12-hour time with an AM/PM
        // marker.
        SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy hh:mm a");

        for(AuthRequest authRequest : authRequests) {

            Label creator = new Label(authRequest.getCreator());
            Label createdOn = new Label(format.format(authRequest.getDateCreated()));
            Label description = new Label(authRequest.getDescription());
            Label note = new Label(ResourceBundle.getInstance().getString("NOTE") + ": " + authRequest.getNote());

            Label status = new Label(authRequest.getIcon(iconSize));
            Container box = BoxLayout.encloseY(creator, createdOn, description, note);

            Component[] components = {box, status};

            creator.getAllStyles().setFont(largeFont);
            createdOn.getAllStyles().setFont(font);
            description.getAllStyles().setFont(boldFont);
            note.getAllStyles().setFont(boldFont);

            creator.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            createdOn.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            description.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            note.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            box.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

            // Each row is keyed by the request id as text and carries the request itself.
            rows.add(new Table.RowInfo(components, String.valueOf(authRequest.getId()), authRequest));
        }

        // Rows are handed to the table in one call after all are built, in the collection's
        // iteration order.
        table.fillTable(rows);
    }

    /**
     * Ignores which rows were picked: any selection dismisses the view, the same as OK.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        Utilities.close(AuthRequests.this);
    }

    public static void showAll() {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/tools/authRequest");
            Mappable mappable = response.getMappable();

            // Any other reply type shows nothing and raises no error.
            if(mappable instanceof MappableList) {
                MappableList mappableList = (MappableList) mappable;
                AuthRequests authRequests = new AuthRequests(
                        Modal.getContentWidthFromPercentage(0.95f),
                        mappableList.getList());

                new Modal(ResourceBundle.getInstance().getString("AUTH_REQUEST"), authRequests).show(95, true);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
}
