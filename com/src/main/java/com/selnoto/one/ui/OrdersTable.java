/*
 * Builds a sortable table of order summaries, one row per order with status icons, times, staff,
 * type and amount. It also offers a modal picker that returns the chosen order. The COLUMN_
 * constants index the parallel per-column arrays here and the per-row component array in
 * fillTable, so all of them must keep the same order. fillTable rebuilds every row from a list of
 * OrderInfo, keeps the scroll position and applies the optional order limit. pickOrder builds a
 * throwaway table, shows it in a modal and reads back the selected row's OrderInfo.
 */
package com.selnoto.one.ui;

import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.ui.AuthRequest;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collections;

public class OrdersTable extends Table {

    /**
     * Each column position indexes headers, widths, mobileWidths, alignments and the components
     * array built per row, which all hold 16 entries in this order.
     */
    public static final int COLUMN_PAID = 0;
    public static final int COLUMN_TIP = 1;
    public static final int COLUMN_ICON = 2;
    public static final int COLUMN_NAME = 3;
    public static final int COLUMN_HOLD = 4;
    public static final int COLUMN_REMOTE = 5;
    public static final int COLUMN_SCALE = 6;
    public static final int COLUMN_DATE = 7;
    public static final int COLUMN_TIME = 8;
    public static final int COLUMN_ELAPSED = 9;
    public static final int COLUMN_SERVER = 10;
    public static final int COLUMN_DRIVER = 11;
    public static final int COLUMN_ZONE = 12;
    public static final int COLUMN_TYPE = 13;
    public static final int COLUMN_AMOUNT = 14;
    public static final int COLUMN_UPDATED = 15;

    /**
     * Values of getTipAdjustStatus that draw a tip icon: 3 a green check, 2 a black check. Any
     * other value leaves the tip cell empty.
     */
    private static final int PARTIALLY_TIP_ADJUSTED = 2;
    private static final int TIP_ADJUSTED = 3;

    /**
     * Icons are 1.4 times the order list font size, converted from points to pixels; a size of 10
     * gives a 14 point icon.
     */
    private final int iconSize = Utilities.ptToPixel(Configuration.getOrderListFontSize() * 1.4f);
    private final int margin = Utilities.getMargin();

    // paid, tip, icon, name, Hold Status, Remote Payment Request Status, Weigh Scale Status, date, time, elapsed, server, driver, zone, type, amount, updated
    private final int [] widths = new int[]{5, 5, 5, -21, 5, 5, 5, 11, 10, 12, 12, 10, 10, 12, 10, 4};
    /**
     * Used in MOBILE mode instead of widths. The entries total 100 here.
     */
    private final int [] mobileWidths = new int[]{7, 7, 7, 16, 7, 7, 0, 0, 0, 12, 12, 0, 0, 8, 12, 5};
    /**
     * Only the name column is left aligned and only the amount column right aligned; all others
     * are centred.
     */
    private final int [] alignments = new int[]{Component.CENTER, Component.CENTER, Component.CENTER, Component.LEFT, Component.CENTER, Component.CENTER, Component.CENTER, Component.CENTER, Component.CENTER, Component.CENTER, Component.CENTER, Component.CENTER, Component.CENTER, Component.CENTER, Component.RIGHT, Component.CENTER};
    private final Font headerFont = Utilities.font(Configuration.getOrderListFontSize(), "MainBold");

    private final Label paidHeader = new Label(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"));
    private final Label tipHeader = new Label(ResourceBundle.getInstance().getString("TIP"));
    private final Label iconHeader = new Label();
    private final Label nameHeader = new Label(ResourceBundle.getInstance().getString("NAME"));
    /**
     * The hold column is headed by the literal letter H, while the remote and scale columns are
     * headed by icons.
     */
    private final Label holdHeader = new Label("H");
    private final Label remoteHeader = new Label(Utilities.getIcon("remote", Utilities.FONT_COLOR, iconSize));
    private final Label scaleHeader = new Label(Utilities.getIcon("scale", Utilities.FONT_COLOR, iconSize));
    private final Label dateHeader = new Label();
    private final Label timeHeader = new Label();
    private final Label elapsedHeader = new Label();
    private final Label serverHeader = new Label(ResourceBundle.getInstance().getString("SERVER"));
    private final Label driverHeader = new Label(ResourceBundle.getInstance().getString("DRIVER"));
    private final Label zoneHeader = new Label(ResourceBundle.getInstance().getString("ZONE"));
    private final Label typeHeader = new Label(ResourceBundle.getInstance().getString("TYPE"));
    private final Label totalHeader = new Label(ResourceBundle.getInstance().getString("TOTAL"));

    /**
     * The last, empty label heads the column that shows each row's sync dot.
     */
    private final Component [] headers = new Component[]{paidHeader, tipHeader, iconHeader, nameHeader, holdHeader, remoteHeader, scaleHeader, dateHeader, timeHeader, elapsedHeader, serverHeader, driverHeader, zoneHeader, typeHeader, totalHeader, new Label()};
    /**
     * Null means no limit. When set, fillTable sorts newest first and keeps only that many orders.
     */
    private Integer orderLimit = Configuration.getOrderLimit();
    
    public OrdersTable(int width) {
        // MOBILE mode selects the mobile widths. The same check picks abbreviated order types in
        // fillTable.
        init(headers, FormManager.getMode() == FormManager.MOBILE ? mobileWidths : widths, alignments, width, 3);

        // Only the text headers get the bold font and colour. The icon, remote, scale, date, time,
        // elapsed and last headers are left as created.
        paidHeader.getAllStyles().setFont(headerFont);
        tipHeader.getAllStyles().setFont(headerFont);
	nameHeader.getAllStyles().setFont(headerFont);
	holdHeader.getAllStyles().setFont(headerFont);
	serverHeader.getAllStyles().setFont(headerFont);
	driverHeader.getAllStyles().setFont(headerFont);
	zoneHeader.getAllStyles().setFont(headerFont);
	typeHeader.getAllStyles().setFont(headerFont);
	totalHeader.getAllStyles().setFont(headerFont);

        paidHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	nameHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	holdHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	serverHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	driverHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	zoneHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	typeHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	totalHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);

	elapsedHeader.setIcon(Utilities.getIcon("clock", Utilities.FONT_COLOR, iconSize));

	setAlternateColors();
	setSortingEnabled(true);
	// The date and elapsed columns use a time sort. In fillTable their cell labels carry raw
	// millisecond values in their names, next to the formatted text.
	setColumnSort(COLUMN_DATE, timeSort());
	setColumnSort(COLUMN_ELAPSED, timeSort());
	setDefaultSort(COLUMN_NAME, true);
    }

    /**
     * Replaces every row with one built from orders. showDriver controls whether driver and zone
     * text is filled in, and showRequested whether the requested date and time are shown; hidden
     * cells get empty text. The scroll offset is read before clearing and restored afterward, so a
     * refresh keeps the user's place.
     */
    public void fillTable(ArrayList<OrderInfo> orders, boolean showDriver, boolean showRequested) {
	int scrollPos = getSelnotoScrollable().getScrollY();
	SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
	SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");

        Font orderListFont = Utilities.font(Configuration.getOrderListFontSize());

	clearAllRows();
	ArrayList<RowInfo> rows = new ArrayList<>();

        // Newest first, so the limit keeps the most recent orders
        if (orderLimit != null) {
            // The sort reorders the caller's list in place and runs only when a limit is set;
            // without one, rows are added in the given order.
            Collections.sort(orders, (com.selnoto.touchscreen.ui.OrderInfo o1, com.selnoto.touchscreen.ui.OrderInfo o2) -> {
                return Long.compare(o2.getCreated().getTime(), o1.getCreated().getTime());
            });
        }

        // Takes at most orderLimit rows. With 30 orders and a limit of 20, the 20 most recently
        // created orders are shown.
        for (int i=0; i < orders.size() && (orderLimit == null || i < orderLimit); i++) {
            OrderInfo order = orders.get(i);
	    
	    // Elapsed time is measured from the order's creation time.
	    String elapsed = DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false);
	    int tipAdjustStatus = order.getTipAdjustStatus();

	    Label paidLabel = new Label();
	    Label tipLabel = new Label();
	    Label iconLabel = new Label();
	    Label nameLabel = new Label(order.getName());
	    Label holdLabel = new Label();
	    Label remoteLabel = new Label();
	    Label scaleLabel = new Label();
	    // Requested date and time text appear only when showRequested is set and the order has a
	    // requested time.
	    Label dateLabel = new Label(showRequested && order.getRequested() != null ? dateFormatter.format(order.getRequested()) : "");
	    Label timeLabel = new Label(showRequested && order.getRequested() != null ? timeFormatter.format(order.getRequested()) : "");
	    Label elapsedLabel = new Label(elapsed);
	    Label serverLabel = new Label(order.getServerLabel());
	    Label driverLabel = new Label(showDriver ? order.getDriverLabel() : "");
	    Label zoneLabel = new Label(showDriver ? order.getZone() : "");
	    Label typeLabel = new Label(FormManager.getMode() == FormManager.MOBILE ? CustomerOrder.getAbbreviatedLabel(order.getType()) : order.getTypeLabel());
	    Label amountLabel = new Label(Formatter.formatCurrency(order.getAmount()));
	    Label updatedLabel = new Label(ResourceBundle.getInstance().getString("ORDER_SYNCH_DOT"));
	    // An order icon replaces the empty icon label before the components array is built, so the
	    // array holds the new label. The image is named after its URL.
	    if (order.getIconUrl() != null && !order.getIconUrl().isEmpty()) {
		Image iconImage = Utilities.getIcon(order.getIconUrl(), iconSize);
		iconImage.setImageName(order.getIconUrl());
		iconLabel = new Label(iconImage);
	    }

	    Component [] components = new Component[]{paidLabel, tipLabel, iconLabel, nameLabel, holdLabel, remoteLabel, scaleLabel, dateLabel, timeLabel, elapsedLabel, serverLabel, driverLabel, zoneLabel, typeLabel, amountLabel, updatedLabel};

            // Payment states are checked in priority order. Unfinalized payments show a red cross.
            // Otherwise an order that may be closed shows a green check, and otherwise any
            // payments show a black check. With none of these the cell stays empty.
            if (order.isUnfinalizedPayments()){ 
                paidLabel.getAllStyles().setFgColor(0xd5305a);
                paidLabel.setIcon(Utilities.getIcon("cancel", 0xd5305a, iconSize));
            } else if (order.isAllowClose() ) {
                paidLabel.getAllStyles().setFgColor(0x01c056);
                paidLabel.setIcon(Utilities.getIcon("ok", 0x01c056, iconSize));
            } else if (order.hasPayments()) {
                paidLabel.getAllStyles().setFgColor(0x000000);
                paidLabel.setIcon(Utilities.getIcon("ok", 0x000000, iconSize));
	    }

            if (tipAdjustStatus == TIP_ADJUSTED) {
                tipLabel.getAllStyles().setFgColor(0x01c056);
                tipLabel.setIcon(Utilities.getIcon("ok", 0x01c056, iconSize));
            } else if (tipAdjustStatus == PARTIALLY_TIP_ADJUSTED) {
                tipLabel.getAllStyles().setFgColor(0x000000);
                tipLabel.setIcon(Utilities.getIcon("ok", 0x000000, iconSize));
            }

	    // The sync dot is red for updated or new orders and green otherwise.
	    if (order.isUpdated() || order.isNewOrder()) {
		updatedLabel.getAllStyles().setFgColor(0xd5305a);
	    } else {
		updatedLabel.getAllStyles().setFgColor(0x01c056);
	    }

            nameLabel.getAllStyles().setFont(orderListFont);
	    dateLabel.getAllStyles().setFont(orderListFont);
	    timeLabel.getAllStyles().setFont(orderListFont);
	    elapsedLabel.getAllStyles().setFont(orderListFont);
	    serverLabel.getAllStyles().setFont(orderListFont);
	    driverLabel.getAllStyles().setFont(orderListFont);
	    zoneLabel.getAllStyles().setFont(orderListFont);
	    typeLabel.getAllStyles().setFont(orderListFont);
	    amountLabel.getAllStyles().setFont(orderListFont);
	    // The sync dot uses the MainBlack face instead of the regular list font.
	    updatedLabel.getAllStyles().setFont(Utilities.font(Configuration.getOrderListFontSize(), "MainBlack"));

	    nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	    dateLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	    timeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	    elapsedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	    serverLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	    driverLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	    zoneLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	    typeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	    amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

	    // Text cells end with an ellipsis when too narrow; the amount and sync dot cells do not.
	    nameLabel.setEndsWith3Points(true);
	    dateLabel.setEndsWith3Points(true);
	    timeLabel.setEndsWith3Points(true);
	    elapsedLabel.setEndsWith3Points(true);
	    serverLabel.setEndsWith3Points(true);
	    driverLabel.setEndsWith3Points(true);
	    zoneLabel.setEndsWith3Points(true);
	    typeLabel.setEndsWith3Points(true);

	    // The date cell's name gets the requested time even when showRequested hides its text, so
	    // the value is set whether or not it is displayed.
	    if (order.getRequested() != null) {
		dateLabel.setName(String.valueOf(order.getRequested().getTime()));
	    }

	    // The elapsed cell's name holds the creation time in milliseconds, not the elapsed text
	    // shown.
	    elapsedLabel.setName(String.valueOf(order.getCreated().getTime()));

	    if (order.isHold()) {
		holdLabel.setIcon(Utilities.getIcon("stop", 0xd5305a, iconSize));
	    }
	    
	    if (order.getAuthRequestStatus() != null) {
		remoteLabel.setIcon(AuthRequest.getIcon(order.getAuthRequestStatus(), iconSize));
	    }

	    if (order.isWeighOnly()){
		scaleLabel.setIcon(Utilities.getIcon("scale", 0xffa500, iconSize));
	    }
	    
	    // The OrderInfo is kept as the row object, keyed by its remote id; pickOrder reads it back
	    // with getObject.
	    rows.add(new RowInfo(components, order.getRemoteId(), order));
	}

	// All rows go to the base table in one call. The scroll restore and revalidate follow, so the
	// saved offset applies to the new rows.
	fillTable(rows);
	getSelnotoScrollable().setScrollY(scrollPos);
	revalidate();
    }
    
    /**
     * Replaces the limit read from Configuration; it takes effect from the next fillTable call.
     */
    public void setOrderLimit(int orderLimit) {
       this.orderLimit = orderLimit;
    }

    /**
     * Returns null for an empty list, and for a one-element list returns that entry without any
     * dialog. For more, it shows the orders in a modal table limited by the modal order limit,
     * with driver and zone shown and requested times hidden. Choosing a row or cancelling closes
     * the modal. Because a limit is always set here, fillTable sorts the passed list newest first
     * in place.
     */
    public static OrderInfo pickOrder(String titleText, ArrayList<OrderInfo> orders) {
        OrderInfo selected = null;
	if (!orders.isEmpty()) {
	    if (orders.size() > 1) {
		Container container = new Container(new BorderLayout());
		OrdersTable ordersTable = new OrdersTable(Modal.getContentWidthFromPercentage(0.95f));
		SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, Utilities.getMargin()).build();
		SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, Utilities.getMargin(), 0).build();
		SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(container)).setMargin(0, 0, 0, 0).build();
		ordersTable.setOrderLimit(Configuration.getModalOrderLimit());
		ordersTable.fillTable(orders, true, false);
		ordersTable.setSelectListener(selectedRows -> Utilities.close(container));
		ordersTable.getSelnotoScrollable().setScrollUp(scrollUp);
		ordersTable.getSelnotoScrollable().setScrollDown(scrollDown);
		ordersTable.getAllStyles().setMarginBottom(Utilities.getMargin());
		container.add(BorderLayout.CENTER, ordersTable);
		container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(scrollUp, cancel, scrollDown));
		new Modal(titleText, container).show(95, 95);
		// The selection is read once show returns. The first selected row wins, and an empty
		// selection, as after cancel, gives null.
		ArrayList<RowInfo> rows = ordersTable.getSelectedRows();
		selected = rows.isEmpty() ? null : (OrderInfo)rows.get(0).getObject();
	    } else {
		selected = orders.get(0);
	    }
	}
	return selected;
    }
    
}
