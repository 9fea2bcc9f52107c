/*
 * Builds the properties panel for the checked-out order: a bar of action buttons sent by the
 * server, read-only order facts (id, creation time, elapsed time, requested time), editable name,
 * seats and gratuity, and a radio group that chooses when the order is requested. getMenu fetches
 * the order's properties menu through FormManager.WSSERVICE and refreshes the buttons, the
 * visibility and the values of these widgets; it runs at construction, after rejected request
 * times, and whenever the order listener reports a change to the same order. Field edits go out as
 * UpdateOrder objects through FormManager.updateOrder, while bar buttons send
 * UIRequestEventMessages that carry the ids of every selection through handleRequest, which
 * applies any returned order and may prompt and resend. Listeners are attached in initComponent
 * and removed in deinitialize, so order and event messages reach the panel only while it is shown.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.ButtonGroup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.RadioButton;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.Complimentary;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.GetMap;
import com.selnoto.one.ui.Loyalty;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.MonthDayYearManager;
import com.selnoto.one.ui.MonthDropdown;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.SelectDiscount;
import com.selnoto.one.ui.TaxExemption;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.mobile.CustomerSetup;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPropertiesMenu;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements OrderListener so getMenu reruns when the checked-out order changes, and
 * EventMessageListener so a Customer arriving as an event message can be attached.
 */
public class OrderProperties extends Container implements FormManager.OrderListener, EventMessageListener {

    /**
     * Desktop table constraints: a label in col1 (15%, right-aligned), a value in col2Span (4
     * columns) and a blank col3Span (2 columns) fill the seven columns of one row, since 1 + 4 + 2
     * = 7.
     */
    private final TableLayout.Constraint col1 = new TableLayout.Constraint().wp(15).ha(Component.RIGHT);
    /**
     * Same as col1 but top-aligned, so the request label stays level with the first row of the
     * taller request container beside it.
     */
    private final TableLayout.Constraint col1Top = new TableLayout.Constraint().wp(15).ha(Component.RIGHT).va(Component.TOP);
    private final TableLayout.Constraint col2 = new TableLayout.Constraint().wp(15);
    private final TableLayout.Constraint col3 = new TableLayout.Constraint().wp(10);
    private final TableLayout.Constraint col2Span = new TableLayout.Constraint().hs(4);
    private final TableLayout.Constraint col3Span = new TableLayout.Constraint().hs(2);
    /**
     * Base spacing in pixels; most margins here use m/2 or m*2. Near the end of the constructor a
     * local String named m is declared, and from that point the constructor's m means that string,
     * not this field.
     */
    private final int m = Utilities.getMargin();
    /**
     * Owns the five future dropdowns and calls back with the calendar they describe whenever one
     * changes.
     */
    private final MonthDayYearManager mdyManager;
    private SelnotoInput orderNameField = new SelnotoInput();
    /**
     * Read during field initialization, as the constructor also reads the checked-out order
     * directly, so an order must be checked out before this panel is built.
     */
    private SelnotoInput gratuityField = new SelnotoInput(Formatter.formatCurrency(FormManager.getCheckedOutOrder().getGratuity()));
    /**
     * Starts at "0" until getMenu writes the server's seat count; the seats tap handler parses
     * this text as a long, so it must always hold plain digits.
     */
    private SelnotoInput seatsField = new SelnotoInput("0");
    private RadioButton requestNow = new RadioButton(ResourceBundle.getInstance().getString("NOW"));
    private RadioButton requestToday = new RadioButton(ResourceBundle.getInstance().getString("TODAY_AT"));
    private RadioButton requestFuture = new RadioButton(ResourceBundle.getInstance().getString("FUTURE_ORDER"));
    /**
     * Index 0 is Now, 1 is Today and 2 is Future; updateRequested, getMenu and
     * prevSelectedRadioButton all use this numbering.
     */
    private ButtonGroup radioButtonGroup = new ButtonGroup(requestNow, requestToday, requestFuture);
    private Dropdown todayHours = Dropdown.getHours();
    private Dropdown todayMinutes = Dropdown.getMinutes();
    private MonthDropdown futureMonth = new MonthDropdown();
    private Dropdown futureDay = Dropdown.getDay();
    /**
     * Year choices run from the current year to two years after it, read once when the panel is
     * built.
     */
    private Dropdown futureYear = Dropdown.getNumber(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.YEAR) + 2);
    private Dropdown futureHours = Dropdown.getHours();
    private Dropdown futureMinutes = Dropdown.getMinutes();

    /**
     * Last properties menu received from the server; it is null until getMenu succeeds, and
     * promptPercent and setGratuityPercent read its current gratuity percentage, so they depend on
     * a successful getMenu.
     */
    private OrderPropertiesMenu orderPropertiesMenu;

    /**
     * Shared style for the gratuity buttons; each button copies it through Builder(base) before
     * adding its own text, margins and action.
     */
    private SelnotoButton.Builder base = new SelnotoButton.Builder()
            .setBgColor(0xeceff4)
            .setFontColor(Utilities.FONT_COLOR);
    /**
     * Opens the percent prompt; its selected state, set by percentMode and amountMode, shows which
     * gratuity mode is active.
     */
    private SelnotoButton percent = new SelnotoButton.Builder(base)
            .setText("%")
            .addActionListener(ev-> promptPercent())
            .build();
    private SelnotoButton amount = new SelnotoButton.Builder(base)
            .setText(ResourceBundle.getInstance().getString("CURRENCY_SYMBOL"))
            .setMargin(m/2, m/2, m/2, 0)
            .addActionListener(ev-> promptAmount())
            .build();
    /**
     * Preset buttons pass whole percents; setGratuityPercent multiplies by 100, so 15 is sent as a
     * gratuity percentage of 1500.
     */
    private SelnotoButton gratuity0 = new SelnotoButton.Builder(base)
            .setText("0%")
            .setMargin(m/2, m/2, 0, m/2)
            .addActionListener(ev-> setGratuityPercent(0))
            .build();
    private SelnotoButton gratuity15 = new SelnotoButton.Builder(base)
            .setText("15%")
            .addActionListener(ev-> setGratuityPercent(15))
            .build();
    private SelnotoButton gratuity18 = new SelnotoButton.Builder(base)
            .setText("18%")
            .addActionListener(ev-> setGratuityPercent(18))
            .build();
    private SelnotoButton gratuity20 = new SelnotoButton.Builder(base)
            .setText("20%")
            .setMargin(m/2, m/2, m/2, 0)
            .addActionListener(ev-> setGratuityPercent(20))
            .build();

    /**
     * User who granted RENAME_ORDER, asked for once and then kept for the life of this panel so
     * later renames do not ask again.
     */
    private User user;
    /**
     * Holds the Now, Today and Future rows; the mobile branch replaces this 3x6 layout with a 5x5
     * one.
     */
    private Container requestContainer = new Container(new TableLayout(3, 6));
    private Label orderIdLabel = new Label(ResourceBundle.getInstance().getString("ORDER_ID"));
    private Label elapsed = new Label();
    private Label requested = new Label();
    private Label requestedLabel = new Label(ResourceBundle.getInstance().getString("REQUESTED"));
    private Label seatsLabel = new Label(ResourceBundle.getInstance().getString("SEATS"));
    private Label requestLabel = new Label(ResourceBundle.getInstance().getString("REQUESTED"));
    private Label gratuityLabel = new Label(ResourceBundle.getInstance().getString("GRATUITY"));
    private Label orderId = new Label();
    private Label time = new Label();
    private ButtonBar buttonBar = new ButtonBar();
    /**
     * Radio index to restore when updateRequested's handler refuses a change; getMenu keeps it in
     * step when it selects a button itself.
     */
    private int prevSelectedRadioButton = 0;
    /**
     * True while the gratuity is edited as a currency amount, false in percent mode; it decides
     * which prompt a tap on the gratuity field opens and how promptPercent seeds its value.
     */
    private boolean gratuityAmountMode = true;

    /**
     * Builds the panel with no fixed width for the button bar.
     */
    public OrderProperties() {
        this(null);
    }

    /**
     * A non-null fixedWidth is passed to the button bar. MOBILE uses a vertical scrolling layout,
     * and other modes use the 8x7 table.
     */
    public OrderProperties(Integer fixedWidth) {
        super(new BorderLayout());

        // Layered so the swipe button, added later when a terminal client exists, sits over the
        // table instead of taking a row of its own.
        Container container = new Container(new LayeredLayout());
        Container table = new Container(new TableLayout(8, 7));

        Font font = Utilities.font(Configuration.getSystemButtonFontSize());

        Label timeLabel = new Label("Time");
        Label elapsedLabel = new Label("Elapsed");
        Label orderNameLabel = new Label(ResourceBundle.getInstance().getString("ORDER_NAME"));

        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();

        // The future pickers start at this same time tomorrow, so the initial Future choice is
        // never today.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        mdyManager = new MonthDayYearManager(futureMonth, futureDay, futureYear, futureHours, futureMinutes, c);
        // Each change to a future dropdown sends an update at once; the boolean result is ignored
        // here, so a missing customer does not move the radio selection back.
        mdyManager.setListener( calendar -> updateRequestedFuture(calendar));

        buttonBar.setPaging(false);
        buttonBar.setName("ORDER_PROPERTIES_BAR");
        if (fixedWidth != null) {
            buttonBar.setFixedWidth(fixedWidth);
        }

        // Matches the initial gratuityAmountMode of true; getMenu switches to percent mode when
        // the server says the gratuity is a percentage.
        amount.setSelected(true);

        orderNameField.setText(FormManager.getCheckedOutOrder().getName());
        orderNameField.setTitle(ResourceBundle.getInstance().getString("ORDER_NAME"));
        // Not editable so a tap reaches setOrderName, which checks the RENAME_ORDER permission
        // before any edit; grabbing pointer events lets the release listener fire on a read-only
        // field.
        orderNameField.setEditable(false);
        orderNameField.setFocusable(true);
        orderNameField.setGrabsPointerEvents(true);
        orderNameField.addPointerReleasedListener(ev-> setOrderName());

        // Keeps the name and gratuity fields the same height; showGratuityModule rebuilds this
        // group when the gratuity row is hidden or shown.
        setSameHeight(orderNameField, gratuityField);

        container.getAllStyles().setBgColor(0xf7f8fa);
        container.getAllStyles().setBgTransparency(0xff);

        table.getAllStyles().setPadding(m, m, m, m);

        orderIdLabel.getAllStyles().setFont(font);
        timeLabel.getAllStyles().setFont(font);
        elapsedLabel.getAllStyles().setFont(font);
        orderNameLabel.getAllStyles().setFont(font);
        seatsLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFont(font);
        requestLabel.getAllStyles().setFont(font);
        requestedLabel.getAllStyles().setFont(font);
        requested.getAllStyles().setFont(font);

        orderId.getAllStyles().setFont(font);
        time.getAllStyles().setFont(font);
        elapsed.getAllStyles().setFont(font);

        orderNameField.setFont(font);
        gratuityField.setFont(font);
        seatsField.setFont(font);

        orderIdLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        timeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        elapsedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        orderNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        seatsLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        requestLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        requestedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        requested.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        orderId.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        time.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        elapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        orderIdLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        timeLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        elapsedLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        orderNameLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        seatsLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        gratuityLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        requestedLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        requested.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        orderId.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        time.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        elapsed.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        orderNameField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        gratuityField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        seatsField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        orderIdLabel.getAllStyles().setMarginRight(m/2);
        timeLabel.getAllStyles().setMarginRight(m/2);
        elapsedLabel.getAllStyles().setMarginRight(m/2);
        orderNameLabel.getAllStyles().setMarginRight(m/2);
        seatsLabel.getAllStyles().setMarginRight(m/2);
        gratuityLabel.getAllStyles().setMarginRight(m/2);
        requestedLabel.getAllStyles().setMarginRight(m/2);

        orderId.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
        time.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
        elapsed.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
        requested.getAllStyles().setMargin(m/2, m/2, m/2, m/2);

        orderNameField.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
        gratuityField.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
        seatsField.getAllStyles().setMargin(m/2, m/2, m/2, m/2);

        gratuityField.setEditable(false);
        seatsField.setEditable(false);

        gratuityField.setFocusable(true);
        gratuityField.setGrabsPointerEvents(true);
        // A tap opens the prompt that matches the current mode, so the entered value keeps the
        // unit the field is showing.
        gratuityField.addPointerReleasedListener(ev->{
            if (gratuityAmountMode) promptAmount(); else promptPercent();
        });

        seatsField.setFocusable(true);
        seatsField.setGrabsPointerEvents(true);
        // Numpad is seeded with the current seat text and given 1 and 3 as its limits; the field
        // shows the new number only if FormManager.updateOrder reports success.
        seatsField.addPointerReleasedListener(event-> Numpad.getNumber(ResourceBundle.getInstance().getString("SEATS"), Long.valueOf(Long.parseLong(seatsField.getText())), Integer.valueOf(1), Integer.valueOf(3), (number)->{
            UpdateOrder updateOrder = new UpdateOrder();
            updateOrder.setSeats(Integer.parseInt(number));
            if (FormManager.updateOrder(updateOrder)) {
                seatsField.setText(number);
            }
        }));

        requestNow.setOppositeSide(false);
        requestToday.setOppositeSide(false);
        requestFuture.setOppositeSide(false);

        requestNow.getAllStyles().setFont(font);
        requestToday.getAllStyles().setFont(font);
        requestFuture.getAllStyles().setFont(font);

        requestNow.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
        requestToday.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
        requestFuture.getAllStyles().setMargin(m/2, m/2, m/2, m/2);

        // Now is the default until getMenu finds a requested time; the listener is added after
        // this call, so this selection sends no update.
        radioButtonGroup.setSelected(requestNow);
        radioButtonGroup.addActionListener(ev-> updateRequested());
        // The calendar comes from both today dropdowns, then the changed field is overwritten with
        // the chosen item before updateRequestedToday checks it against the current time and sends
        // it.
        todayHours.addListener(item->{
            Calendar calendar = getTodayCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt((String)item));
            updateRequestedToday(calendar);
        });

        todayMinutes.addListener(item->{
            Calendar calendar = getTodayCalendar();
            calendar.set(Calendar.MINUTE, Integer.parseInt((String )item));
            updateRequestedToday(calendar);
        });

        // Desktop request rows: one 25% label cell plus five 15% cells, 25 + 5 * 15 = 100 percent
        // of the width.
        TableLayout.Constraint labels = new TableLayout.Constraint().wp(25);
        TableLayout.Constraint input = new TableLayout.Constraint().wp(15);

        // Mobile uses one scrolling column in which each label sits above its value, instead of
        // the label and value grid.
        if (FormManager.getMode() == FormManager.MOBILE) {
            Container gratuityTable = new Container(new TableLayout(2, 6));
            Font bold = Utilities.font(Configuration.getSystemButtonFontSize(), "MainBlack");

            // First row: the field spans 4 of the 6 columns, then the % and currency buttons;
            // second row: the four presets at 20% each.
            gratuityTable
                    .add(new TableLayout.Constraint().hs(4), gratuityField)
                    .add(new TableLayout.Constraint().wp(10), percent)
                    .add(new TableLayout.Constraint().wp(10), amount)
                    .add(new TableLayout.Constraint().wp(20), gratuity0)
                    .add(new TableLayout.Constraint().wp(20), gratuity15)
                    .add(new TableLayout.Constraint().wp(20), gratuity18)
                    .add(new TableLayout.Constraint().wp(20), gratuity20);


            // Now and Today each span all five columns; the today pickers sit right of a
            // three-column spacer (60 + 20 + 20 = 100); Future spans the row and its five pickers
            // take 20% each.
            requestContainer.setLayout(new TableLayout(5, 5));
            requestContainer
                    .add(new TableLayout.Constraint().hs(5), requestNow)
                    .add(new TableLayout.Constraint().hs(5), requestToday)
                    .add(new TableLayout.Constraint().wp(60).hs(3), "")
                    .add(new TableLayout.Constraint().wp(20), todayHours)
                    .add(new TableLayout.Constraint().wp(20), todayMinutes)
                    .add(new TableLayout.Constraint().hs(5), requestFuture)
                    .add(new TableLayout.Constraint().wp(20), futureMonth)
                    .add(new TableLayout.Constraint().wp(20), futureDay)
                    .add(new TableLayout.Constraint().wp(20), futureYear)
                    .add(new TableLayout.Constraint().wp(20), futureHours)
                    .add(new TableLayout.Constraint().wp(20), futureMinutes)
            ;


            // Swapping in BoxLayout.y means the table constraints above are not used on mobile;
            // children are stacked in the order passed to addAll.
            table.setLayout(BoxLayout.y());
            table.setScrollableY(true);
            table.setScrollVisible(false);

            // Extra top margin separates each label and value pair; the bold font set below
            // replaces the regular font given to the labels earlier.
            timeLabel.getAllStyles().setMarginTop(m*2);
            elapsedLabel.getAllStyles().setMarginTop(m*2);
            requestedLabel.getAllStyles().setMarginTop(m*2);
            orderNameLabel.getAllStyles().setMarginTop(m*2);
            seatsLabel.getAllStyles().setMarginTop(m*2);
            gratuityLabel.getAllStyles().setMarginTop(m*2);
            requestLabel.getAllStyles().setMarginTop(m*2);

            orderIdLabel.getAllStyles().setFont(bold);
            timeLabel.getAllStyles().setFont(bold);
            elapsedLabel.getAllStyles().setFont(bold);
            requestedLabel.getAllStyles().setFont(bold);
            orderNameLabel.getAllStyles().setFont(bold);
            seatsLabel.getAllStyles().setFont(bold);
            gratuityLabel.getAllStyles().setFont(bold);
            requestLabel.getAllStyles().setFont(bold);

            table.addAll(
                    orderIdLabel, orderId,
                    timeLabel, time,
                    elapsedLabel, elapsed,
                    requestedLabel, requested,
                    orderNameLabel, orderNameField,
                    seatsLabel, seatsField,
                    gratuityLabel, gratuityTable,
                    requestLabel, requestContainer);
        } else {
            // Three rows of six cells: Now followed by five blanks, Today with hours and minutes
            // in the last two cells, and Future with month, day, year, hours and minutes.
            requestContainer
                    .add(labels, requestNow)
                    .add(input, "")
                    .add(input, "")
                    .add(input, "")
                    .add(input, "")
                    .add(input, "")
                    .add(labels, requestToday)
                    .add(input, "")
                    .add(input, "")
                    .add(input, "")
                    .add(input, todayHours)
                    .add(input, todayMinutes)
                    .add(labels, requestFuture)
                    .add(input, futureMonth)
                    .add(input, futureDay)
                    .add(input, futureYear)
                    .add(input, futureHours)
                    .add(input, futureMinutes)
            ;
            // Every row fills seven columns: label, value over 4, blank over 2; the gratuity row
            // is label, field over 4, then % and currency (1 + 4 + 1 + 1); the preset row is
            // blank, four presets, blank over 2 (1 + 4 + 2).
            table.add(col1, orderIdLabel).add(col2Span, orderId).add(col3Span, "")
                    .add(col1, timeLabel).add(col2Span, time).add(col3Span, "")
                    .add(col1, elapsedLabel).add(col2Span, elapsed).add(col3Span, "")
                    .add(col1, requestedLabel).add(col2Span, requested).add(col3Span, "")
                    .add(col1, orderNameLabel).add(col2Span, orderNameField).add(col3Span, "")
                    .add(col1, seatsLabel).add(col2Span, seatsField).add(col3Span, "")
                    .add(col1, gratuityLabel).add(col2Span, gratuityField).add(col3, percent).add(col3, amount)
                    .add(col1, "").add(col2, gratuity0).add(col2, gratuity15).add(col2, gratuity18).add(col2, gratuity20).add(col3Span, "")
                    .add(col1Top, requestLabel).add(new TableLayout.Constraint().hs(6), requestContainer);
        }

        buttonBar.getAllStyles().setMarginBottom(m);

        container.add(table);

        // The swipe button exists only when a terminal client is configured; its icon is twice the
        // button font size in pixels or the minimum button height, whichever is larger, and its
        // padding is one eighth of that size, so 64 pixels gives 8.
        if (terminalClient != null) {
            int size = Utilities.ptToPixel(Configuration.getSystemButtonFontSize() * 2);
            PlainButton swipe = new PlainButton(
                    Utilities.getIcon("credit", 0x0890c7, Math.max(Configuration.getMinButtonHeight(), size))
            );
            int padding = size / 8;
            swipe.addActionListener(ev-> swipe());
            swipe.getAllStyles().setBgTransparency(0);
            swipe.getAllStyles().setBgColor(0xeceff4);
            swipe.getAllStyles().setBorder(null);
            swipe.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            swipe.getAllStyles().setPadding(padding, padding, padding, padding);
            swipe.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            swipe.getAllStyles().setMarginRight(m*3);
            swipe.getPressedStyle().setBgTransparency(0xff);
            // If the button is still shorter than the minimum height, left and bottom padding are
            // set to the shortfall; a preferred height of 40 against a minimum of 48 sets both to
            // 8.
            if (swipe.getPreferredH() < Configuration.getMinButtonHeight()) {
                swipe.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - swipe.getPreferredH());
                swipe.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - swipe.getPreferredH());
            }
            // Inside the layered container, encloseRight places the button at the right edge, over
            // the table.
            container.add(FlowLayout.encloseRight(swipe));
        }

        add(BorderLayout.NORTH, buttonBar);
        add(BorderLayout.CENTER, container);

        // Today's pickers default to the current hour and minute as two-digit strings, because the
        // dropdowns are matched by string; 9:05 becomes "09" and "05".
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String h = String.valueOf(hour).length() == 1 ? "0" + String.valueOf(hour) : String.valueOf(hour);
        String m = String.valueOf(minute).length() == 1 ? "0" + String.valueOf(minute) : String.valueOf(minute);

        todayHours.setSelectedByString(h, false);
        todayMinutes.setSelectedByString(m, false);

        // Fills the remaining values from the server and may replace the radio selection and
        // today's pickers set just above.
        getMenu();
    }

    /**
     * Now and Future can refuse a change (declined confirmation, or no customer given), and then
     * the previous radio button is selected again; Today never reverts, since a past time is
     * handled inside updateRequestedToday by reloading the menu.
     */
    private void updateRequested() {
        boolean error = false;
        switch (radioButtonGroup.getSelectedIndex()){
            case 0:
                error = updateRequestedNow();
                break;
            case 1:
                updateRequestedToday(getTodayCalendar());
                break;
            case 2:
                error = updateRequestedFuture(mdyManager.getCalendar());
                break;
        }
        if (error) {
            radioButtonGroup.setSelected(prevSelectedRadioButton);
        }
        prevSelectedRadioButton = radioButtonGroup.getSelectedIndex();
    }

    /**
     * Today's date with the dropdown hour and minute and seconds at zero; milliseconds keep their
     * current value, so 14 and 30 give today at 14:30:00 plus the current milliseconds.
     */
    private Calendar getTodayCalendar(){
        Calendar calendar = Calendar.getInstance();
        int min = Integer.parseInt(todayMinutes.getSelectedString());
        int h = Integer.parseInt(todayHours.getSelectedString());
        calendar.set(Calendar.HOUR_OF_DAY, h);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Asks for confirmation, then sends a null requested time with the update-requested flag set,
     * as every requested-time change in this class does; returns true when the user declines, so
     * the radio selection is restored.
     */
    private boolean updateRequestedNow(){
        boolean error = false;
        if (Options.yesNo(ResourceBundle.getInstance().getString("FUTURE_ORDER"), ResourceBundle.getInstance().getString("FIRE_ALL_CONFIRM"))) {
            UpdateOrder updateOrder = new UpdateOrder();
            updateOrder.setRequested(null);
            updateOrder.setUpdateRequested(true);
            FormManager.updateOrder(updateOrder);
        } else {
            error = true;
        }
        return error;
    }

    /**
     * Rejects times at or before now: choosing 14:30 at 14:45 shows an error and reloads the menu,
     * which puts the radio buttons and pickers back to the server's state. The result of
     * updateOrder is not checked here.
     */
    private void updateRequestedToday(Calendar calendar){
        UpdateOrder updateOrder = new UpdateOrder();
        updateOrder.setRequested(calendar.getTime());
        updateOrder.setUpdateRequested(true);

        if (calendar.getTime().getTime() <= System.currentTimeMillis()){
            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("REQUESTED_DATE_IN_PAST")).show();
            getMenu();
        }else{
            FormManager.updateOrder(updateOrder);
        }
    }

    /**
     * A customer is required first, and hasCustomer may place a new one on this same UpdateOrder.
     * The time must be at or after midnight at the start of tomorrow, so today at 23:00 is refused
     * and tomorrow at 00:00 is accepted. Returns true only when no customer was given; a rejected
     * date returns false after reloading the menu.
     */
    private boolean updateRequestedFuture(Calendar calendar){
        final UpdateOrder updateOrder = new UpdateOrder();
        boolean error = false;
        if (hasCustomer(updateOrder)) {
            Calendar tomorrowCal = Calendar.getInstance();
            updateOrder.setRequested(calendar.getTime());
            updateOrder.setUpdateRequested(true);

            tomorrowCal.add(Calendar.DAY_OF_MONTH, 1);
            tomorrowCal.set(Calendar.HOUR_OF_DAY, 0);
            tomorrowCal.set(Calendar.MINUTE, 0);
            tomorrowCal.set(Calendar.SECOND, 0);
            tomorrowCal.set(Calendar.MILLISECOND, 0);

            if (calendar.getTime().getTime() < tomorrowCal.getTime().getTime()){
                new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("FUTURE_DATE_BEYOND_TODAY")).show();
                getMenu();
            } else {
                if (FormManager.updateOrder(updateOrder)) {
                    getMenu();
                }
            }
        } else {
            error = true;
        }
        return error;
    }

    /**
     * True if the order already has a customer. Otherwise it opens customer setup (the mobile
     * screen in MOBILE mode). A chosen customer is put on the given UpdateOrder, not sent, and the
     * caller sends it. Cancelling setup returns false.
     */
    private boolean hasCustomer(UpdateOrder updateOrder){
        boolean hasCustomer = false;
        if (FormManager.getCheckedOutOrder().getCustomer() != null) {
            hasCustomer = true;
        } else {
            Customer customer = null;
            if (FormManager.getMode() == FormManager.MOBILE) {
                customer = CustomerSetup.show();
            } else {
                customer = com.selnoto.one.ui.CustomerSetup.show();
            }
            if (customer != null) {
                // Delivery and catering orders, online or not, open the map dialog for the chosen
                // customer when the store has a GOOGLE_API_KEY param, as setCustomer also does.
                int type = FormManager.getCheckedOutOrder().getType();
                boolean delivery = type == CustomerOrder.TYPE_DELIVERY ||
                        type == CustomerOrder.TYPE_ONLINE_DELIVERY ||
                        type == CustomerOrder.TYPE_CATERING ||
                        type == CustomerOrder.TYPE_ONLINE_CATERING;
                if (delivery && Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                    GetMap.show(Utilities.getDeliveryChargeLabel(), customer);
                }

                updateOrder.setCustomer(customer);
                hasCustomer = true;
            }
        }
        return hasCustomer;
    }

    /**
     * Reads card data from the terminal, asks the server for the matching customer, and attaches
     * it through setCustomer, which rebuilds the screen. The swipe modal is disposed in finally
     * whether the read or lookup succeeds or fails.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal swipe = AsyncModal.swipe(terminalClient);
            try {
                ResponseEventMessage response = new ResponseEventMessage();
                // invokeAndBlock runs the terminal read off the UI thread while this call waits;
                // the ResponseEventMessage carries the result out because the lambda cannot assign
                // a local variable.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        // A failed read is logged and leaves the mappable null, so nothing is
                        // posted to the server.
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });
                PaymentCardData paymentCardData = (PaymentCardData)response.getMappable();
                if (paymentCardData != null) {
                    Store store = Manager.getStore();
                    int connectTimeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    // Posts the card data as JSON to the store server's /customer/byCardData,
                    // authenticating with the store id and the device UDID and using the
                    // configured connect and read timeouts.
                    FetchResult result = FetchResult.fetchAsString(
                            Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData").
                                    timeout(connectTimeout).readTimeout(readTimeout).
                                    body(mapper.writeValueAsString(paymentCardData)).
                                    basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(),
                            connectTimeout,
                            readTimeout);

                    // Only a successful status is parsed; the JSON map is turned into a Customer
                    // by a MappingFactoryAdapter built on the store.
                    if (result.getStatus().isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        setCustomer(factory.create(Customer.class, data));
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if (swipe != null) {
                    swipe.dispose();
                }
            }
        }
    }

    /**
     * Hides or shows every gratuity widget together; when hidden, only the gratuity field is kept
     * in its same-height group, so the name field no longer shares its height.
     */
    private void showGratuityModule(boolean show) {
        gratuityLabel.setHidden(!show);
        gratuityField.setHidden(!show);
        percent.setHidden(!show);
        amount.setHidden(!show);
        gratuity0.setHidden(!show);
        gratuity15.setHidden(!show);
        gratuity18.setHidden(!show);
        gratuity20.setHidden(!show);
        if (show) {
            setSameHeight(orderNameField, gratuityField);
        } else {
            setSameHeight(gratuityField);
        }
    }

    /**
     * Does nothing without a checked-out order; any response that is not an OrderPropertiesMenu
     * leaves the panel as it was.
     */
    private void getMenu() {
        Order order = FormManager.getCheckedOutOrder();
        if (order != null) {
            try {
                // The menu is requested by the order's remote id, so the order must already have
                // one.
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/properties");
                if (response != null && response.getMappable() instanceof OrderPropertiesMenu) {
                    orderPropertiesMenu = (OrderPropertiesMenu) response.getMappable();

                    ArrayList<SelnotoButton> buttons = new ArrayList<>();
                    int fontSize = Configuration.getSystemButtonFontSize();
                    // Every server Button becomes a SelnotoButton at the configured font size, and
                    // its action string is dispatched by processButton.
                    for (Mappable m : orderPropertiesMenu.getMenu()) {
                        Button button = (Button) m;
                        SelnotoButton selnotoButton = new SelnotoButton(button, fontSize);
                        selnotoButton.addActionListener(ev -> processButton(button));
                        buttons.add(selnotoButton);
                    }
                    buttonBar.setButtons(buttons);

                    Store store = Manager.getStore();
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM d yyyy h:mm:ss aa");
                    Date created = orderPropertiesMenu.getCreated();
                    long msElapsed = System.currentTimeMillis() - created.getTime();
                    // The order id shows only for an existing order whose id is not -1.
                    boolean showOrderId = !orderPropertiesMenu.isNewOrder() && orderPropertiesMenu.getId() != -1;
                    // The request section shows for a new order when the menu has future orders
                    // enabled, or for any order whose requested time is still ahead; an order
                    // requested for an hour from now shows it, one requested in the past does not.
                    boolean showFutureOrders = (orderPropertiesMenu.isNewOrder() && orderPropertiesMenu.isFutureOrders()) || (!(order.getRequested() == null) && order.getRequested().getTime() > System.currentTimeMillis());
                    // Seats are editable only when the store does not calculate them, and only for
                    // TYPE_DINE_IN always, or TYPE_TAKE_OUT and TYPE_DELIVERY when the matching
                    // store param is "true".
                    boolean showSeats = !Configuration.calculateSeats(store) &&
                                    (
                                            (order.getType() == CustomerOrder.TYPE_DINE_IN) ||
                                            (
                                                    (order.getType() == CustomerOrder.TYPE_TAKE_OUT) &&
                                                    Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))
                                            ) ||
                                            (
                                                    (order.getType() == CustomerOrder.TYPE_DELIVERY) &&
                                                    Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))
                                            )
                                    );
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // The Future row needs a new order with the request section on, or a requested
                    // time after midnight at the start of tomorrow; an order requested for tonight
                    // shows the section but not the Future row.
                    boolean showFuture = (showFutureOrders && orderPropertiesMenu.isNewOrder()) || (!(order.getRequested() == null) && order.getRequested().getTime() > calendar.getTime().getTime());

                    orderIdLabel.setHidden(!showOrderId);
                    orderId.setHidden(!showOrderId);
                    seatsLabel.setHidden(!showSeats);
                    seatsField.setHidden(!showSeats);
                    requestLabel.setHidden(!showFutureOrders);
                    requestContainer.setHidden(!showFutureOrders);
                    requestFuture.setHidden(!showFuture);
                    futureMonth.setHidden(!showFuture);
                    futureDay.setHidden(!showFuture);
                    futureYear.setHidden(!showFuture);
                    futureHours.setHidden(!showFuture);
                    futureMinutes.setHidden(!showFuture);

                    // Writing the seat count keeps the seats field parseable by its numpad
                    // handler.
                    seatsField.setText(String.valueOf(orderPropertiesMenu.getSeats()));
                    orderNameField.setText(order.getName());
                    orderId.setText(String.valueOf(orderPropertiesMenu.getId()));
                    elapsed.setText(DateUtils.formatElapsed(msElapsed,false,false));
                    time.setText(formatter.format(created));
                    if (orderPropertiesMenu.isGratuityModule()) {
                        showGratuityModule(true);
                        // Percentages come in hundredths and are shown as whole percents, so 1800
                        // is shown as "18"; amounts are shown formatted as currency, which is why
                        // promptPercent parses the field only in percent mode.
                        if (orderPropertiesMenu.isGratuityPercentage()) {
                            percentMode();
                            gratuityField.setText(String.valueOf(orderPropertiesMenu.getGratuity() / 100L));
                        } else {
                            amountMode();
                            gratuityField.setText(Formatter.formatCurrency(orderPropertiesMenu.getGratuity()));
                        }
                    } else {
                        showGratuityModule(false);
                    }
                    // The requested label and value show only when the server has a requested
                    // time.
                    requestedLabel.setHidden(orderPropertiesMenu.getRequested() == null);
                    requested.setHidden(orderPropertiesMenu.getRequested() == null);
                    if (orderPropertiesMenu.getRequested()  != null) {
                        Calendar requestCal = Calendar.getInstance();
                        Calendar nowCal = Calendar.getInstance();
                        requested.setText(formatter.format(orderPropertiesMenu.getRequested()));
                        requestCal.setTime(orderPropertiesMenu.getRequested());
                        int requestY = requestCal.get(Calendar.YEAR);
                        int requestM = requestCal.get(Calendar.MONTH);
                        int requestD = requestCal.get(Calendar.DAY_OF_MONTH);
                        int requestHour = requestCal.get(Calendar.HOUR_OF_DAY);
                        int requestMin = requestCal.get(Calendar.MINUTE);


                        int nowY = nowCal.get(Calendar.YEAR);
                        int nowM = nowCal.get(Calendar.MONTH);
                        int nowD = nowCal.get(Calendar.DAY_OF_MONTH);

                        // Two-digit strings match the dropdown items, so 7:05 selects "07" and
                        // "05".
                        String h = String.valueOf(requestHour).length() == 1 ? "0" + String.valueOf(requestHour) : String.valueOf(requestHour);
                        String m = String.valueOf(requestMin).length() == 1 ? "0" + String.valueOf(requestMin) : String.valueOf(requestMin);

                        // A requested time on today's calendar date selects Today with its hour
                        // and minute; any other date selects Future through mdyManager.
                        // prevSelectedRadioButton is set to match so a later refused change
                        // reverts to this choice.
                        if (requestY ==  nowY && requestM ==  nowM && requestD ==  nowD) {
                            radioButtonGroup.setSelected(requestToday);
                            prevSelectedRadioButton = 1;
                            todayHours.setSelectedByString(h, false);
                            todayMinutes.setSelectedByString(m, false);
                        }else{
                            radioButtonGroup.setSelected(requestFuture);
                            prevSelectedRadioButton = 2;
                            mdyManager.set(requestY, requestM, requestD, requestHour, requestMin);
                        }
                    }else{
                        // No requested time means Now.
                        radioButtonGroup.setSelected(requestNow);
                        prevSelectedRadioButton = 0;
                    }

                    // Lays the panel out again after the visibility changes above.
                    revalidate();
                }
            } catch (Exception e) {
                // Any failure is logged and the panel keeps its previous contents.
                Log.e(e);
            }
        }
    }

    /**
     * In amount mode the numpad is seeded with the menu's current percentage divided by 100 (1850
     * gives 18); in percent mode the field text already holds the whole percent and is parsed. The
     * entry goes through setGratuityPercent.
     */
    private void promptPercent() {
        Numpad.getNumber(ResourceBundle.getInstance().getString("GRATUITY"),
                Long.valueOf(gratuityAmountMode ?
                        (long)Math.floor(orderPropertiesMenu.getCurrentGratuityPercentage() / 100L) :
                        Long.parseLong(gratuityField.getText())), Integer.valueOf(1), Integer.valueOf(3), (input)-> setGratuityPercent(Integer.parseInt(input)));
    }

    /**
     * Seeds the numpad with the order's current gratuity; the entry is parsed as a long and passed
     * to setGratuity, which compares it in the same units.
     */
    private void promptAmount() {
        Numpad.getAmount(ResourceBundle.getInstance().getString("GRATUITY"), FormManager.getCheckedOutOrder().getGratuity(), (input)-> setGratuity(Long.parseLong(input)));
    }

    private void percentMode() {
        gratuityAmountMode = false;
        percent.setSelected(true);
        amount.setSelected(false);
    }

    private void amountMode() {
        gratuityAmountMode = true;
        percent.setSelected(false);
        amount.setSelected(true);
    }

    /**
     * Raising the percentage above the current one needs an INC_GRATUITY grant, and a null result
     * from isGranted counts as refused: asking for 20 (2000) against a current 1800 without the
     * grant shows an error and sends nothing. Lowering needs no grant. The field text is set
     * before the update is sent, whatever the update's result.
     */
    private void setGratuityPercent(int percent) {
        if (percent * 100 > orderPropertiesMenu.getCurrentGratuityPercentage() &&
            FormManager.isGranted("INC_GRATUITY") == null) {
            String[] params = {Utilities.formatCurrency(FormManager.getCheckedOutOrder().getGratuity())};
            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("EXCEEDED_ORIGINAL_GRATUITY", params)).show();
            return;
        }
        percentMode();
        UpdateOrder updateOrder = new UpdateOrder();
        updateOrder.setGratuityPercentage(percent * 100);
        updateOrder.setGratuityMinSeats(0);
        gratuityField.setText(String.valueOf(percent));
        FormManager.updateOrder(updateOrder);
    }

    /**
     * An amount above the order's current gratuity needs an INC_GRATUITY grant; otherwise an error
     * shows the current gratuity and nothing is sent. The minimum amount is sent as 0 with the new
     * amount.
     */
    private void setGratuity(long amount) {
        if (amount > FormManager.getCheckedOutOrder().getGratuity() &&
            FormManager.isGranted("INC_GRATUITY") == null) {
            String[] params = {Utilities.formatCurrency(FormManager.getCheckedOutOrder().getGratuity())};
            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("EXCEEDED_ORIGINAL_GRATUITY", params)).show();
            return;
        }
        amountMode();
        UpdateOrder updateOrder = new UpdateOrder();
        updateOrder.setGratuityMinAmount(0L);
        updateOrder.setGratuityAmount(amount);
        FormManager.updateOrder(updateOrder);
    }

    /**
     * Permission is asked on the first tap only and then cached in user. The granting user goes to
     * updateOrder only when it differs from Manager.getUser(); otherwise null is passed.
     */
    private void setOrderName() {
        if (user == null) {
            user = FormManager.isGranted("RENAME_ORDER");
        }
        if (user != null) {
            // Without the device keyboard, a text prompt allowing 1 to 100 characters is shown,
            // and the field shows the new name only if the update succeeds.
            if (!SelnotoInput.useDeviceKeyboard()) {
                String orderName = Utilities.getText(ResourceBundle.getInstance().getString("ORDER_NAME"), orderNameField.getText(), Integer.valueOf(1), Integer.valueOf(100), true, false);
                if (orderName != null) {
                    UpdateOrder updateOrder = new UpdateOrder();
                    updateOrder.setName(orderName);
                    if (FormManager.updateOrder(updateOrder, Manager.getUser() != user ? user: null)) {
                        orderNameField.setText(orderName);
                    }
                }
            } else if (!orderNameField.isEditable()) {
                orderNameField.setEditable(true);
                orderNameField.addActionListener(ev -> {
                    String orderName = orderNameField.getText();
                    if (orderName != null && !orderName.isEmpty()) {
                        UpdateOrder updateOrder = new UpdateOrder();
                        updateOrder.setName(orderName);
                        FormManager.updateOrder(updateOrder, Manager.getUser() != user ? user : null);
                    }
                });
            }
        }
    }

    /**
     * Dispatches on the button's action string; unknown actions do nothing. GET_MAP and
     * DELIVERY_CHARGE both call setDeliveryCharge; DELIVERY_CHARGE then falls into default, which
     * only breaks.
     */
    private void processButton(Button button) {
        switch (button.getAction()) {
            case "COMPLIMENTARY_BTN":
                openComplimentaryModal(button);
                break;
            case "DISCOUNT_BTN":
                openDiscountModal(button);
                break;
            case "TAX_EXEMPTION":
                openTaxExemptionModal(button);
                break;
            case "VOID":
                voidOrder(button);
                break;
            case "CUSTOMER":
                openCustomerModal();
                break;
            case "LOYALTY":
                loyalty();
                break;
            case "GET_MAP":
                setDeliveryCharge();
                break;
            case "GET_DIRECTIONS":
                Utilities.openExternalUrl(button.getLabel(), button.getUrl());
                break;
            case "DELIVERY_CHARGE":
                setDeliveryCharge();
            default:
                break;
        }
    }

    /**
     * Sends the request and waits for the reply. The result is true only when an order came back,
     * directly or inside a SelectionMenu; on the Status paths the request is resent recursively
     * and that call's result is not used, so this call still returns false.
     */
    private boolean handleRequest(UIRequestEventMessage request) {
        boolean success = false;
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(request, true);
            Mappable mappable;
            if (response != null) {
                mappable = response.getMappable();
                if (mappable instanceof SelectionMenu) {
                    SelectionMenu selectionMenu = (SelectionMenu) mappable;
                    // Check if there's some message to display
                    if (selectionMenu.getMessage() != null) {
                        Container msgContainer = BorderLayout.centerAbsolute(new Label(selectionMenu.getMessage()));
                        new Modal("Error", msgContainer).show();
                    }
                    // Check if an order has come
                    if (selectionMenu.getOrder() != null) {
                        FormManager.setOrder(selectionMenu.getOrder());
                        success = true;
                    }
                } else if (mappable instanceof Order) {
                    FormManager.setOrder((Order) mappable);
                    success = true;
                } else if (mappable instanceof Status) {
                    Status status = (Status) mappable;
                    mappable = status.getStatus();
                    if (mappable != null && mappable instanceof MappableMap) {
                        MappableMap mappableMap = (MappableMap)mappable;
                        Map map = mappableMap.getMap();
                        if (map.get("promptForAmount") != null){
                            Long amount = Numpad.getAmount(ResourceBundle.getInstance().getString("AMOUNT"), 0L);
                            // The amount must not exceed subtotal plus discount; with a subtotal
                            // of 5000 and a discount of 500, up to 5500 is accepted. A larger or
                            // cancelled entry ends without a resend.
                            if (amount != null && amount <= (FormManager.getCheckedOutOrder().getSubTotal() + FormManager.getCheckedOutOrder().getDiscount())){
                                // The amount is added to the request's own map, so the resend
                                // carries the same selections plus the amount; requests built
                                // through mapSelectionsOnMsg always carry a MappableMap.
                                mappable = request.getMappable();
                                if (mappable instanceof MappableMap) {
                                    mappableMap = (MappableMap) mappable;
                                    map = mappableMap.getMap();
                                    map.put("amount", String.valueOf(amount));
                                    handleRequest(request);
                                }
                            }
                        }else if (map.get("promptForCustomer") != null) {
                            // The request is resent only after the chosen customer has been
                            // attached to the order.
                            SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
                            if (customerInfo.getCustomer() != null){
                                UpdateOrder updateOrder = new UpdateOrder();
                                updateOrder.setCustomer(customerInfo.getCustomer());
                                if (FormManager.updateOrder(updateOrder)){
                                    handleRequest(request);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }

        return success;
    }

    /**
     * The modal returns null on cancel; otherwise its message gets the selection ids before it is
     * sent.
     */
    private void openComplimentaryModal(Button button) {
        UIRequestEventMessage msg = Complimentary.show(button.getBackgroundColor(), button.getFontColor());
        if (msg != null){
            handleRequest(mapSelectionsOnMsg(msg));
        }
    }

    /**
     * The discount view calls back with its message, which is given the selection ids and sent the
     * same way.
     */
    private void openDiscountModal(Button button) {
        SelectDiscount discount = new SelectDiscount(button.getBackgroundColor(), button.getFontColor(),
                (binder) -> handleRequest(mapSelectionsOnMsg(binder)));
        new Modal(button.getLabel(), discount).show();
    }

    /**
     * Needs a TAX_EXEMPTION grant; the selection ids are added to the button's message once, when
     * the modal opens.
     */
    private void openTaxExemptionModal(Button button) {
        if (FormManager.isGranted("TAX_EXEMPTION") != null) {
            TaxExemption taxExemption = new TaxExemption(mapSelectionsOnMsg(button.getRequestEventMessage()),
                    msg -> handleRequest(msg));
            new Modal(button.getLabel(), taxExemption).show();
        }
    }

    /**
     * After confirmation, the app returns to the order screen only if the server sent back an
     * order.
     */
    private void voidOrder(Button button) {
        String title = ResourceBundle.getInstance().getString("VOID_ORDER");
        String msg = ResourceBundle.getInstance().getString("VOID_ORDER_CONFIRM");
        if (Options.yesNo(title, msg)) {
            boolean success = handleRequest(mapSelectionsOnMsg(button.getRequestEventMessage()));
            if (success) {
                FormManager.orderScreen();
            }
        }
    }

    /**
     * Without a customer this only attaches a searched-for customer and does not open loyalty;
     * with a customer whose id is -1 nothing happens.
     */
    private void loyalty() {
        if (FormManager.getCheckedOutOrder().getCustomer() == null){
            SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
            Customer customer = customerInfo.getCustomer();
            if (customer != null){
                UpdateOrder updateOrder = new UpdateOrder();
                updateOrder.setCustomer(customer);
                FormManager.updateOrder(updateOrder);
            }
        }else{
            long customerId = FormManager.getCheckedOutOrder().getCustomer().getId();
            if (customerId != -1){
                Loyalty.show(customerId);
            }
        }
    }

    /**
     * An existing customer is first passed to checkMessage and then given to the setup screen for
     * editing; a cancelled setup returns null, which setCustomer ignores.
     */
    private void openCustomerModal() {
        if(FormManager.getCheckedOutOrder().getCustomer() != null) {
            FormManager.checkMessage(FormManager.getCheckedOutOrder().getCustomer());
        }
        Customer customer;
        if (FormManager.getMode() == FormManager.MOBILE) {
            customer = CustomerSetup.show(FormManager.getCheckedOutOrder().getCustomer());
        } else {
            customer = com.selnoto.one.ui.CustomerSetup.show(FormManager.getCheckedOutOrder().getCustomer());
        }
        setCustomer(customer);
    }

    /**
     * Null does nothing. Otherwise the customer is attached and a new OrderScreen with a new
     * OrderProperties is shown. In MOBILE mode that is the mobile screen sized by its screen size.
     */
    public void setCustomer(Customer customer) {
        if (customer != null) {
            UpdateOrder updateOrder = new UpdateOrder();

            int type = FormManager.getCheckedOutOrder().getType();
            boolean delivery = type == CustomerOrder.TYPE_DELIVERY ||
                    type == CustomerOrder.TYPE_ONLINE_DELIVERY ||
                    type == CustomerOrder.TYPE_CATERING ||
                    type == CustomerOrder.TYPE_ONLINE_CATERING;

            // The map dialog for a delivery-like order opens before the update is sent.
            if (delivery && Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                GetMap.show(Utilities.getDeliveryChargeLabel(), customer);
            }
            updateOrder.setCustomer(customer);
            FormManager.updateOrder(updateOrder);

            // The whole order screen is rebuilt with a new panel instead of refreshing this one.
            if (FormManager.getMode() == FormManager.MOBILE) {
                FormManager.show(new com.selnoto.one.ui.mobile.OrderScreen(new OrderProperties(com.selnoto.one.ui.mobile.OrderScreen.getScreenSize())));
            } else {
                FormManager.show(new com.selnoto.one.ui.desktop.OrderScreen(new OrderProperties()));
            }
        }
    }

    /**
     * With a map API key and the browser allowed, the map dialog handles the charge. Otherwise a
     * numpad seeded from the store's DELIVERY_CHARGE param (0 when absent) asks for the charge,
     * which is sent in the request path, and a returned order is applied. The order screen is
     * shown at the end on every path, including a cancelled numpad.
     */
    private void setDeliveryCharge() {
        if (Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
            GetMap.show(ResourceBundle.getInstance().getString(GetMap.isDelivery(FormManager.getCheckedOutOrder()) ? Utilities.getDeliveryChargeLabel() : "GET_MAP"));
        } else {
            String init = Manager.getStore().getParam("DELIVERY_CHARGE");
            Long charge = Numpad.getAmount(Utilities.getDeliveryChargeLabel(), init != null ? Long.parseLong(init) : 0L);
            if (charge != null) {
                try {
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/deliveryCharge/" + charge);
                    Mappable mappable = response.getMappable();
                    if (mappable instanceof Order) {
                        FormManager.setOrder((Order)mappable);
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        FormManager.orderScreen();
    }

    /**
     * A message without a mappable is replaced by a new one with the same method and URL and a
     * fresh map, so the caller's message stays unchanged; an existing MappableMap is changed in
     * place, so a button's stored message has its "selections" entry overwritten each time.
     */
    private UIRequestEventMessage mapSelectionsOnMsg(UIRequestEventMessage msg) {
        Map map;
        MappableMap mappable;
        if (msg.getMappable() == null){
            msg = new UIRequestEventMessage(msg.getMethod(), msg.getUrl());
            map = new HashMap();
            mappable = new MappableMap(map);
        }else{
            mappable = (MappableMap) msg.getMappable();
            map = mappable.getMap();
        }
        map.put("selections", getIds(FormManager.getCheckedOutOrder().getSelections()));
        msg.setMappable(mappable);
        return msg;
    }


    /**
     * Collects remote ids depth-first, parent before children: A with children B and C, where B
     * has child D, gives A, B, D, C. A null list gives an empty result.
     */
    private ArrayList<String> getIds(ArrayList<Selection> selections) {
        ArrayList<String> ids = new ArrayList<>();
        if (selections != null) {
            for (Selection selection : selections) {
                ids.add(selection.getRemoteId());
                ids.addAll(getIds(selection.getSelections()));
            }
        }
        return ids;
    }

    /**
     * Acts only when the store param ORDER_PROPS_AUTO_CUSTOMER_SEARCH is "true" and the event
     * carries a Customer; callSerially moves setCustomer onto the UI thread.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (Boolean.parseBoolean(Manager.getStore().getParam("ORDER_PROPS_AUTO_CUSTOMER_SEARCH")) &&
            event.getMappable() instanceof Customer) {
            Display.getInstance().callSerially(() ->
                setCustomer((Customer) event.getMappable())
            );
        }
    }

    /**
     * Listeners are added when the panel is shown, and the card reader is switched to customer
     * mode.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.addOrderListener(this);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    /**
     * Both listeners are removed when the panel leaves the screen; the card reader mode is not
     * changed here.
     */
    @Override
    protected void deinitialize() {
        FormManager.removeOrderListener(this);
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    /**
     * Only a change to the order with the same remote id as the checked-out order reloads the
     * menu; changes to other orders and null orders are ignored.
     */
    @Override
    public void orderChanged(Order order) {
        if (FormManager.getCheckedOutOrder() != null && order != null && order.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId())) {
            getMenu();
        }
    }
}
