/*
 * Builds and runs the customer edit form: a seven-column table of name, address, contact,
 * birth-date, card-track and card-number fields above a button bar, shown inside a Modal by the
 * static show methods. setCustomer copies a Customer into the widgets and makes it the current
 * customer. updateCustomerFromFields copies the widgets back, and addCustomer runs verification
 * before that copy and the save. A customer can also be loaded from the search modal or, when a
 * swipe terminal is configured, by reading a card and looking it up on the server. Many buttons
 * and checkboxes start disabled or hidden and are switched on by store parameters, user grants and
 * the loaded customer.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;

import com.selnoto.IntegrationManager;
import com.selnoto.Store;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.SelnotoOne;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Customer form panel. The current customer, its message text and the chip button are not declared
 * here; this class reads and assigns them from the adapter superclass.
 */
public class CustomerSetup extends CustomerSetupAdapter {
    private final int margin = Utilities.getMargin();
    private final ResourceBundle bundle = ResourceBundle.getInstance();
    private final Font font = Utilities.font(Configuration.getFontSize());
    private final SelnotoInput nameInput = new SelnotoInput(SelnotoInput.STRING);
    private final SelnotoInput firstNameInput = new SelnotoInput(SelnotoInput.STRING);
    private final SelnotoInput middleNameInput = new SelnotoInput(SelnotoInput.STRING, "", ResourceBundle.getInstance().getString("MIDDLE_INITIAL"), 0, 1);
    private final SelnotoInput lastNameInput = new SelnotoInput(SelnotoInput.STRING);
    private final SelnotoInput descriptionInput = new SelnotoInput(SelnotoInput.STRING);
    private final SelnotoInput addressInput = new SelnotoInput(SelnotoInput.STRING);
    /**
     * City, state and zip start with the store's own address, so a new customer defaults to the
     * store's locale; setCustomer applies the same fallback when the customer leaves any of them
     * null.
     */
    private final SelnotoInput cityInput = new SelnotoInput(SelnotoInput.STRING, Manager.getStore().getCity());
    private final SelnotoInput stateInput = new SelnotoInput(SelnotoInput.STRING, Manager.getStore().getState(), ResourceBundle.getInstance().getString("STATE"), 0, 2);
    private final SelnotoInput zipInput = new SelnotoInput(SelnotoInput.STRING, Manager.getStore().getPostalCode(), 0, 20);
    private final SelnotoInput emailInput = new SelnotoInput(SelnotoInput.STRING);
    private final Dropdown dayInput = Dropdown.getDay();
    private final MonthDropdown monthInput = Dropdown.getMonth();
    /**
     * Years run from 1900 to the current year, the same floor as the calendar the constructor
     * hands to MonthDayYearManager.
     */
    private final Dropdown yearInput = Dropdown.getNumber(1900, Calendar.getInstance().get(Calendar.YEAR));
    private final SelnotoInput homeInput = new SelnotoInput(SelnotoInput.NUMBER, "", ResourceBundle.getInstance().getString("HOME_NUMBER"), null, null);
    private final SelnotoInput cellInput = new SelnotoInput(SelnotoInput.NUMBER, "", ResourceBundle.getInstance().getString("CELL_NUMBER"), null, null);
    /**
     * Never typed into: it is made read-only in the constructor and only ever shows "****" or
     * nothing, so raw track data is not displayed.
     */
    private final SelnotoInput trackDataInput = new SelnotoInput();
    private final SelnotoInput numberInput = new SelnotoInput(SelnotoInput.NUMBER, "", ResourceBundle.getInstance().getString("NUMBER"), 0, 25);
    private final CheckBox subscribe = new CheckBox(bundle.getString("SUBSCRIBE"));
    private final CheckBox billable = new CheckBox(bundle.getString("BILLABLE"));
    private final CheckBox allowance = new CheckBox(bundle.getString("ALLOWANCE"));
    private final Label nameLabel = new Label(bundle.getString("NAME") + ": ");
    private final Label sinceLabel = new Label();
    /**
     * Ties the month, day and year dropdowns together; it is created in the no-arg constructor
     * once the 1900 calendar is ready.
     */
    private final MonthDayYearManager mdyManager;
    private Card card = null;
    /**
     * Kept as a field, not a local like the other bar buttons, so hideSearch can remove it after
     * construction.
     */
    private final SelnotoButton searchButton = new SelnotoButton.Builder()
            .setText(bundle.getString("SEARCH").toUpperCase())
            .setBgColor(561351)
            .addActionListener(e -> openSearchCustomerModal())
            .build();
    /**
     * The "(0)" count is only a placeholder; setCustomer rewrites the label with the customer's
     * order count for the current store.
     */
    private final SelnotoButton ordersButton = new SelnotoButton.Builder()
            .setIcon("orders")
            .setText(bundle.getString("ORDERS").toUpperCase() + " (0)")
            .addActionListener(e -> orders())
            .build();
    private final SelnotoButton clearButton = new SelnotoButton.Builder()
            .setText(bundle.getString("CLEAR"))
            .setBgColor(13971546)
            .setFont(font)
            .addActionListener(e -> clearTrackData())
            .build();
    private final SelnotoButton loyaltyButton = new SelnotoButton.Builder()
            .setText(bundle.getString("LOYALTY").toUpperCase())
            .setBgColor(561351)
            .addActionListener(e -> loyalty())
            .build();
    /**
     * Enabled only when the email field holds a valid address and the number field holds an
     * unsigned integer; see updateEmailCustomerCard.
     */
    private final SelnotoButton emailCustomerCard = new SelnotoButton.Builder()
            .setBgColor(561351)
            .setIcon("send")
            .setFont(font)
            .addActionListener(e -> emailCustomerCard())
            .build();
    /**
     * Enabled by updatePrintCustomerCard when the number field holds an unsigned integer; it is
     * placed beside that field only when the store's MODULE_BAR_CODE parameter parses as true.
     */
    private final SelnotoButton printCustomerCard = new SelnotoButton.Builder()
            .setBgColor(4767929)
            .setIcon("print")
            .setFont(font)
            .addActionListener(e -> printCustomerCard())
            .build();

    /**
     * Builds the empty form first, then loads the given customer; a null customer leaves the
     * widgets at their defaults.
     */
    public CustomerSetup(Customer customer) {
        this();

        if (customer != null) {
            setCustomer(customer);
        }
    }

    /**
     * Lays out the widgets, wires their listeners, and builds the button bar from store
     * parameters, grants and the checked-out order. Buttons that depend on a loaded customer stay
     * disabled until setCustomer runs.
     */
    public CustomerSetup() {
        super(new BorderLayout());

        // Column widths add up to 100 percent (10+30+10+10+10+10+20). Each constraint is meant for
        // the column of the same number, and the label columns carry ha(3) alignment.
        TableLayout.Constraint col1 = new TableLayout.Constraint().wp(10).ha(3);
        TableLayout.Constraint col2 = new TableLayout.Constraint().wp(30);
        TableLayout.Constraint col3 = new TableLayout.Constraint().wp(10).ha(3);
        TableLayout.Constraint col4 = new TableLayout.Constraint().wp(10).ha(3);
        TableLayout.Constraint col5 = new TableLayout.Constraint().wp(10).ha(3);
        TableLayout.Constraint col6 = new TableLayout.Constraint().wp(10);
        TableLayout.Constraint col7 = new TableLayout.Constraint().wp(20);
        // Span constraints let one cell cover several columns; every row in the add chain below
        // must still total exactly seven columns.
        TableLayout.Constraint span2 = new TableLayout.Constraint().hs(2);
        TableLayout.Constraint span3 = new TableLayout.Constraint().hs(3);
        TableLayout.Constraint span6 = new TableLayout.Constraint().hs(6);
        // A 9 by 7 table filled strictly in row order by the add chain, so every cell's position
        // depends on the span widths of all the cells before it.
        Container content = new Container(new TableLayout(9, 7));
        Container emailBox = new Container(new BorderLayout());
        Container trackDataBox = new Container(new BorderLayout());
        Container numberBox = new Container(new BorderLayout());
        // This bold font shadows the font field for the rest of the constructor; labels and
        // checkboxes get the bold one, while the buttons built in the field initializers use the
        // plain field font.
        Font font = Utilities.font(Configuration.getFontSize(), "MainBold");
        Label firstNameLabel = new Label(bundle.getString("FIRST_NAME") + ": ");
        Label middleNameLabel = new Label(bundle.getString("MIDDLE_INITIAL") + ": ");
        Label lastNameLabel = new Label(bundle.getString("LAST_NAME") + ": ");
        Label descriptionLabel = new Label(bundle.getString("DESCRIPTION") + ": ");
        Label addressLabel = new Label(bundle.getString("ADDRESS") + ": ");
        Label cityLabel = new Label(bundle.getString("CITY") + ": ");
        Label stateLabel = new Label(bundle.getString("STATE") + ": ");
        Label zipLabel = new Label(bundle.getString("ZIP") + ": ");
        Label emailLabel = new Label(bundle.getString("EMAIL_ADDRESS") + ": ");
        Label dobLabel = new Label(bundle.getString("DATE_OF_BIRTH") + ": ");
        Label homeLabel = new Label(bundle.getString("HOME_NUMBER") + ": ");
        Label cellLabel = new Label(bundle.getString("CELL_NUMBER") + ": ");
        Label trackDataLabel = new Label(bundle.getString("TRACK_INFO") + ": ");
        Label numberLabel = new Label(bundle.getString("NUMBER") + ": ");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        // The since label is filled here from the inherited customer at construction time and
        // rewritten by setCustomer whenever a customer is loaded.
        sinceLabel.setText(ResourceBundle.getInstance().getString("CUSTOMER_SINCE") + ": " + dateFormat.format(customer.getDateCreated()));
        Calendar calendar = Calendar.getInstance();


        // The order in which buttons are added to this list is the left-to-right order of the
        // button bar.
        ArrayList<Component> buttonList = new ArrayList<>();

        SelnotoButton cancelButton = SelnotoButton.Builder.cancel()
                .addActionListener(e -> cancel())
                .build();
        SelnotoButton messageButton = new SelnotoButton.Builder()
                .setText(bundle.getString("MESSAGE").toUpperCase())
                .setBgColor(561351)
                .addActionListener(e -> message())
                .build();
        SelnotoButton directionsButton = new SelnotoButton.Builder()
                .setText(bundle.getString("GET_DIRECTIONS").toUpperCase())
                .setBgColor(561351)
                .addActionListener(e -> getDirections())
                .build();
        SelnotoButton mapButton = new SelnotoButton.Builder()
                .setText(bundle.getString("GET_MAP").toUpperCase())
                .setBgColor(561351)
                .addActionListener(e -> getMap())
                .build();
        SelnotoButton addButton = new SelnotoButton.Builder()
                .setText(bundle.getString("SAVE").toUpperCase())
                .setBgColor(4767929)
                .addActionListener(e -> addCustomer(true))
                .build();

        // Pins the calendar to 1 January 1900 (Calendar months count from 0, so 0 is January)
        // before it goes to MonthDayYearManager, matching the first entry of the year dropdown.
        calendar.set(Calendar.YEAR, 1900);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        mdyManager = new MonthDayYearManager(monthInput, dayInput, yearInput, calendar);

        setSameHeight(nameInput,
                firstNameInput,
                middleNameInput,
                lastNameInput,
                descriptionInput,
                addressInput,
                cityInput,
                stateInput,
                zipInput,
                emailInput,
                dayInput,
                monthInput,
                yearInput,
                homeInput,
                cellInput,
                trackDataInput,
                numberInput);

        content.getAllStyles().setPadding(margin, margin, margin, margin);

        // Card and clear buttons get horizontal padding only, so they do not grow taller than the
        // inputs they sit beside.
        emailCustomerCard.setPadding(0, 0, margin, margin);
        printCustomerCard.setPadding(0, 0, margin, margin);
        clearButton.setPadding(0, 0, margin, margin);
        // The track field cannot be edited, but it stays focusable and grabs pointer events so a
        // tap reaches the pointer-released listener and opens enterTrackData; track data therefore
        // only enters through that path.
        trackDataInput.setEditable(false);
        trackDataInput.setFocusable(true);
        trackDataInput.setGrabsPointerEvents(true);
        trackDataInput.addPointerReleasedListener(evt-> enterTrackData());
        homeInput.setFieldWidth(6);
        cellInput.setFieldWidth(6);
        nameInput.setShiftFirstLetter();
        firstNameInput.setShiftFirstLetter();
        lastNameInput.setShiftFirstLetter();
        descriptionInput.setShiftFirstLetter();
        addressInput.setShiftFirstLetter();
        cityInput.setShiftFirstLetter();
        nameInput.setName(ResourceBundle.getInstance().getString("NAME"));
        firstNameInput.setName(ResourceBundle.getInstance().getString("FIRST_NAME"));
        lastNameInput.setName(ResourceBundle.getInstance().getString("LAST_NAME"));
        descriptionInput.setName(ResourceBundle.getInstance().getString("DESCRIPTION"));
        addressInput.setName(ResourceBundle.getInstance().getString("ADDRESS"));
        cityInput.setName(ResourceBundle.getInstance().getString("CITY"));
        zipInput.setName(ResourceBundle.getInstance().getString("ZIP"));
        emailInput.setName(ResourceBundle.getInstance().getString("EMAIL_ADDRESS"));

        // Margin units are set before the margin values below, so the right margins computed from
        // margin / 2 are read in this unit.
        nameLabel.getAllStyles().setMarginUnit((byte) 0);
        firstNameLabel.getAllStyles().setMarginUnit((byte) 0);
        middleNameLabel.getAllStyles().setMarginUnit((byte) 0);
        lastNameLabel.getAllStyles().setMarginUnit((byte) 0);
        descriptionLabel.getAllStyles().setMarginUnit((byte) 0);
        addressLabel.getAllStyles().setMarginUnit((byte) 0);
        cityLabel.getAllStyles().setMarginUnit((byte) 0);
        stateLabel.getAllStyles().setMarginUnit((byte) 0);
        zipLabel.getAllStyles().setMarginUnit((byte) 0);
        emailLabel.getAllStyles().setMarginUnit((byte) 0);
        dobLabel.getAllStyles().setMarginUnit((byte) 0);
        homeLabel.getAllStyles().setMarginUnit((byte) 0);
        cellLabel.getAllStyles().setMarginUnit((byte) 0);
        trackDataLabel.getAllStyles().setMarginUnit((byte) 0);
        numberLabel.getAllStyles().setMarginUnit((byte) 0);
        sinceLabel.getAllStyles().setMarginUnit((byte) 0);
        subscribe.getAllStyles().setMarginUnit((byte) 0);
        billable.getAllStyles().setMarginUnit((byte) 0);
        allowance.getAllStyles().setMarginUnit((byte) 0);

        subscribe.getDisabledStyle().setOpacity(100);
        billable.getDisabledStyle().setOpacity(100);
        allowance.getDisabledStyle().setOpacity(100);
        nameLabel.getAllStyles().setFont(font);
        firstNameLabel.getAllStyles().setFont(font);
        middleNameLabel.getAllStyles().setFont(font);
        lastNameLabel.getAllStyles().setFont(font);
        descriptionLabel.getAllStyles().setFont(font);
        addressLabel.getAllStyles().setFont(font);
        cityLabel.getAllStyles().setFont(font);
        stateLabel.getAllStyles().setFont(font);
        zipLabel.getAllStyles().setFont(font);
        emailLabel.getAllStyles().setFont(font);
        dobLabel.getAllStyles().setFont(font);
        homeLabel.getAllStyles().setFont(font);
        cellLabel.getAllStyles().setFont(font);
        trackDataLabel.getAllStyles().setFont(font);
        numberLabel.getAllStyles().setFont(font);
        sinceLabel.getAllStyles().setFont(font);
        subscribe.getAllStyles().setFont(font);
        billable.getAllStyles().setFont(font);
        allowance.getAllStyles().setFont(font);
        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        firstNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        middleNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lastNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        descriptionLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        addressLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        stateLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        zipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        emailLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        dobLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        homeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cellLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        trackDataLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        numberLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        sinceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        subscribe.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        billable.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        allowance.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameLabel.getAllStyles().setMarginRight(margin / 2);
        firstNameLabel.getAllStyles().setMarginRight(margin / 2);
        middleNameLabel.getAllStyles().setMarginRight(margin / 2);
        lastNameLabel.getAllStyles().setMarginRight(margin / 2);
        descriptionLabel.getAllStyles().setMarginRight(margin / 2);
        addressLabel.getAllStyles().setMarginRight(margin / 2);
        cityLabel.getAllStyles().setMarginRight(margin / 2);
        stateLabel.getAllStyles().setMarginRight(margin / 2);
        zipLabel.getAllStyles().setMarginRight(margin / 2);
        emailLabel.getAllStyles().setMarginRight(margin / 2);
        dobLabel.getAllStyles().setMarginRight(margin / 2);
        homeLabel.getAllStyles().setMarginRight(margin / 2);
        cellLabel.getAllStyles().setMarginRight(margin / 2);
        trackDataLabel.getAllStyles().setMarginRight(margin / 2);
        numberLabel.getAllStyles().setMarginRight(margin / 2);
        sinceLabel.getAllStyles().setMarginRight(margin / 2);
        subscribe.getAllStyles().setMarginLeft(margin / 2);
        billable.getAllStyles().setMarginLeft(margin / 2);
        allowance.getAllStyles().setMarginLeft(margin / 2);
        sinceLabel.getAllStyles().setAlignment(Component.RIGHT);
        allowance.getAllStyles().setAlignment(Component.CENTER);
        // As with the labels, the unit is set on every input before its margin values are
        // assigned.
        nameInput.getAllStyles().setMarginUnit((byte) 0);
        firstNameInput.getAllStyles().setMarginUnit((byte) 0);
        middleNameInput.getAllStyles().setMarginUnit((byte) 0);
        lastNameInput.getAllStyles().setMarginUnit((byte) 0);
        descriptionInput.getAllStyles().setMarginUnit((byte) 0);
        addressInput.getAllStyles().setMarginUnit((byte) 0);
        cityInput.getAllStyles().setMarginUnit((byte) 0);
        stateInput.getAllStyles().setMarginUnit((byte) 0);
        zipInput.getAllStyles().setMarginUnit((byte) 0);
        emailInput.getAllStyles().setMarginUnit((byte) 0);
        dayInput.getAllStyles().setMarginUnit((byte) 0);
        monthInput.getAllStyles().setMarginUnit((byte) 0);
        yearInput.getAllStyles().setMarginUnit((byte) 0);
        homeInput.getAllStyles().setMarginUnit((byte) 0);
        cellInput.getAllStyles().setMarginUnit((byte) 0);
        trackDataInput.getAllStyles().setMarginUnit((byte) 0);
        numberInput.getAllStyles().setMarginUnit((byte) 0);
        nameInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        firstNameInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        middleNameInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        lastNameInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        descriptionInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        addressInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        cityInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        stateInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        zipInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        emailInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        dayInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        monthInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        yearInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        homeInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        cellInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        trackDataInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        numberInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        // An email edit is validated at once and may be cleared. The data-changed listeners keep
        // the card buttons in step with the email and number fields; numberInput needs both checks
        // because it feeds both buttons.
        emailInput.setListener((oldText, newText) -> validateEmail(newText));
        emailInput.addDataChangedListener((value, keyCode) -> updateEmailCustomerCard());
        numberInput.addDataChangedListener((value, keyCode) -> updateEmailCustomerCard());
        numberInput.addDataChangedListener((value, keyCode) -> updatePrintCustomerCard());
        subscribe.setOppositeSide(false);
        billable.setOppositeSide(false);
        allowance.setOppositeSide(false);
        // Subscribe is hidden and disabled until a valid email is present; validateEmail,
        // setCustomer and enableDisableFields turn it back on.
        subscribe.setEnabled(false);
        subscribe.setVisible(false);
        // Allowance is hidden when the store's loyalty allowance is 0. It is preselected only for
        // a missing or new customer when CUSTOMER_ALLOWANCE_BY_DEFAULT parses as true; a missing
        // parameter parses to false, so it starts unchecked.
        allowance.setHidden(Manager.getStore().getLoyalty().getAllowance() == 0);
        allowance.setSelected((customer == null || customer.isNew()) && Boolean.parseBoolean(Manager.getStore().getParam("CUSTOMER_ALLOWANCE_BY_DEFAULT")));
        // Billable appears only when CUSTOMER_CREATION_NET_ON is set. A tap on it goes through
        // setBillable, which flips it only after the SET_BILLABLE grant check.
        billable.setHidden(Manager.getStore().getParam("CUSTOMER_CREATION_NET_ON") == null);
        billable.setFocusable(true);
        billable.setGrabsPointerEvents(true);
        billable.addPointerReleasedListener(evt -> setBillable());
        // These stay disabled until setCustomer, setTrackDataEmpty or the card-button updaters
        // decide from real customer data.
        ordersButton.setEnabled(false);
        loyaltyButton.setEnabled(false);
        clearButton.setEnabled(false);
        emailCustomerCard.setEnabled(false);
        printCustomerCard.setEnabled(false);

        // Bar order: cancel, optional reset, search, orders, message, loyalty, optional directions
        // and map, optional chip, then save last.
        buttonList.add(cancelButton);

        // Reset is offered only while a checked-out order already carries a customer.
        if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getCustomer() != null) {
            SelnotoButton resetButton = SelnotoButton.Builder.cancel()
                    .setIcon("reset")
                    .setText(ResourceBundle.getInstance().getString("RESET").toUpperCase())
                    .addActionListener(e -> reset())
                    .build();
            buttonList.add(resetButton);
        }

        buttonList.add(searchButton);
        buttonList.add(ordersButton);
        buttonList.add(messageButton);
        buttonList.add(loyaltyButton);

        // Directions and map both need a GOOGLE_API_KEY store parameter and an enabled browser,
        // because they open external URLs.
        if (Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
            buttonList.add(directionsButton);
            buttonList.add(mapButton);
        }

        // The chip button is created disabled and is only added for stores that use the
        // wine-emotion REST integration.
        if (IntegrationManager.useWineEmotionRest(Manager.getStore())) {
            chipButton = new SelnotoButton.Builder()
                    .setSquare()
                    .setIcon("chip-card")
                    .addActionListener(e -> cardMenu())
                    .build();
            chipButton.setEnabled(false);
            buttonList.add(chipButton);
        }

        buttonList.add(addButton);

        ButtonBar buttonBar = new ButtonBar<>(buttonList);

        // The email field fills its box; the track box puts the clear button on its east edge, and
        // the number box may do the same with the print button.
        emailBox.add(BorderLayout.CENTER, emailInput);
        trackDataBox.add(BorderLayout.CENTER, trackDataInput);
        trackDataBox.add(BorderLayout.EAST, clearButton);
        numberBox.add(BorderLayout.CENTER, numberInput);

        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_BAR_CODE"))) {
            numberBox.add(BorderLayout.EAST, printCustomerCard);
        }

        // Nine rows of seven columns each. For example, the email row is label 1 + email box 2 +
        // birth-date label 1 + month, day and year 1 each = 7. The empty-string cell in the last
        // row keeps the checkboxes starting in column two. Inserting or removing a cell shifts
        // every later one.
        content.add(col1, nameLabel)
                .add(span6, nameInput)
                .add(col1, firstNameLabel)
                .add(col2, firstNameInput)
                .add(col3, middleNameLabel)
                .add(col4, middleNameInput)
                .add(col5, lastNameLabel)
                .add(span2, lastNameInput)
                .add(col1, descriptionLabel)
                .add(span6, descriptionInput)
                .add(col1, addressLabel)
                .add(span6, addressInput)
                .add(col1, cityLabel)
                .add(col2, cityInput)
                .add(col3, stateLabel)
                .add(col4, stateInput)
                .add(col5, zipLabel)
                .add(span2, zipInput)
                .add(col1, emailLabel)
                .add(span2, emailBox)
                .add(col4, dobLabel)
                .add(col6, monthInput)
                .add(col6, dayInput)
                .add(col7, yearInput)
                .add(col1, homeLabel)
                .add(span2, homeInput)
                .add(col4, cellLabel)
                .add(span3, cellInput)
                .add(col1, trackDataLabel)
                .add(span2, trackDataBox)
                .add(col4, numberLabel)
                .add(span3, numberBox)
                .add(col1, "")
                .add(span3, BoxLayout.encloseX(subscribe, billable, allowance))
                .add(span3, sinceLabel);

        add(BorderLayout.CENTER, content);
        add(BorderLayout.SOUTH, buttonBar);
    }

    /**
     * Both conditions must hold: with a valid email but a number of "12a", the button stays
     * disabled.
     */
    private void updateEmailCustomerCard() {
        emailCustomerCard.setEnabled(Utilities.isEmail(emailInput.getText()) && StringUtils.isUnsignedInt(numberInput.getText()));
    }

    /**
     * Tracks only the number field; an empty or non-numeric number disables printing.
     */
    private void updatePrintCustomerCard() {
        printCustomerCard.setEnabled(StringUtils.isUnsignedInt(numberInput.getText()));
    }

    /**
     * Flips the checkbox only when FormManager.isGranted("SET_BILLABLE") returns null; any other
     * result leaves the selection as it was.
     */
    private void setBillable() {
        if (FormManager.isGranted("SET_BILLABLE") == null) {
            billable.setSelected(!billable.isSelected());
        }
    }

    /**
     * Subscribe follows email validity. An invalid entry shows an error notification and empties
     * the field, so an invalid address is never kept in the form.
     */
    private void validateEmail(String email) {
        boolean isEmail = Utilities.isEmail(email);
        subscribe.setEnabled(isEmail);
        subscribe.setVisible(isEmail);

        if (!isEmail) {
            new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("INVALID_EMAIL")).show();
            emailInput.clear();
        }
    }

    /**
     * Reads the current customer, so it needs a non-null customer; setCustomer calls it only after
     * assigning this.customer.
     */
    private void enableDisableFields() {
        // Fields are editable only when the customer has never logged in, and is either new or the
        // user holds MODIFY_CUSTOMER. This runs after setCustomer sets subscribe from email
        // validity, so here subscribe stays visible only while the email is valid and editable.
        boolean enabled = customer.getDateLastLogin() == null && (customer.isNew() || Manager.getUser().isGranted("MODIFY_CUSTOMER"));

        nameInput.setEnabled(enabled);
        firstNameInput.setEnabled(enabled);
        lastNameInput.setEnabled(enabled);
        middleNameInput.setEnabled(enabled);
        descriptionInput.setEnabled(enabled);
        addressInput.setEnabled(enabled);
        cityInput.setEnabled(enabled);
        stateInput.setEnabled(enabled);
        zipInput.setEnabled(enabled);
        emailInput.setEnabled(enabled);
        monthInput.setEnabled(enabled);
        dayInput.setEnabled(enabled);
        yearInput.setEnabled(enabled);
        homeInput.setEnabled(enabled);
        cellInput.setEnabled(enabled);
        subscribe.setEnabled(enabled && Utilities.isEmail(emailInput.getText()));
        subscribe.setVisible(enabled && Utilities.isEmail(emailInput.getText()));
        allowance.setEnabled(enabled);
        allowance.setEnabled(enabled);
    }

    /**
     * A non-empty state shows only the mask "****", never the data itself. The clear button is
     * usable only while track data exists.
     */
    @Override
    protected void setTrackDataEmpty(boolean empty) {
        if (empty) {
            trackDataInput.clear();
        } else {
            trackDataInput.setText("****");
        }

        clearButton.setEnabled(!empty);
    }

    /**
     * Copies a customer into every widget, then makes it the current customer, may show its
     * pending message, loads its message text, and applies edit permissions. Store-specific values
     * such as orders, card number, allowance, subscribe and net terms are read for
     * Manager.getStore().
     */
    @Override
    protected void setCustomer(Customer customer) {
        Store store = Manager.getStore();
        String city = customer.getCity();
        String state = customer.getState();
        String zip = customer.getPostalCode();
        // The order count drives both the orders button label and whether that button is enabled.
        int orders = customer.getOrders(store);
        boolean valid = Utilities.isEmail(customer.getEmailAddress());

        nameInput.setText(customer.getName());
        firstNameInput.setText(customer.getFirstName());
        middleNameInput.setText(customer.getMiddleInitial());
        lastNameInput.setText(customer.getLastName());
        descriptionInput.setText(customer.getDescription());
        addressInput.setText(customer.getAddress());
        cityInput.setText(city != null ? city : store.getCity());
        stateInput.setText(state != null ? state : store.getState());
        zipInput.setText(zip != null ? zip : store.getPostalCode());
        emailInput.setText(customer.getEmailAddress());
        homeInput.setText(customer.getHomeNumber());
        cellInput.setText(customer.getCellNumber());
        numberInput.setText(customer.getCardNumber(store));
        ordersButton.setText(bundle.getString("ORDERS").toUpperCase() + " (" + orders + ")");
        // The since date is shown as two-digit month, day and year, for example 03/07/21.
        sinceLabel.setText(bundle.getString("CUSTOMER_SINCE") + ": " + new SimpleDateFormat("MM/dd/yy").format(customer.getDateCreated()));
        allowance.setSelected(customer.isAllowance(store));
        subscribe.setSelected(customer.isSubscribe(store));
        // Any non-zero net-on value counts as billable, for example 30 selects the box and 0
        // clears it.
        billable.setSelected(customer.getNetOn(store) != 0);
        // These subscribe settings are provisional; enableDisableFields runs at the end and turns
        // subscribe off again when the fields are locked.
        subscribe.setEnabled(valid);
        subscribe.setVisible(valid);
        // Loyalty stays disabled for a customer whose id is -1.
        loyaltyButton.setEnabled(customer.getId() != -1);
        updateEmailCustomerCard();
        updatePrintCustomerCard();

        // Track data counts as present when any of the three tracks is non-null with length above
        // 0. For example, a null track 1, an empty track 2 and a null track 3 clear the field.
        if ((customer.getTrack1(store) != null && customer.getTrack1(store).length > 0) ||
                (customer.getTrack2(store) != null && customer.getTrack2(store).length > 0) ||
                (customer.getTrack3(store) != null && customer.getTrack3(store).length > 0)) {
            setTrackDataEmpty(false);
        } else {
            setTrackDataEmpty(true);
        }

        ordersButton.setEnabled(orders > 0);

        // Calendar.MONTH is 0-based and goes to the month dropdown as an index; day and year go in
        // as strings to match the dropdown entries. With a null birth date the dropdowns keep
        // whatever they showed before.
        if (customer.getDateOfBirth() != null) {
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(customer.getDateOfBirth());
            monthInput.setSelected(calendar.get(Calendar.MONTH));
            dayInput.setSelected(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            yearInput.setSelected(String.valueOf(calendar.get(Calendar.YEAR)));
        }

        // Assigned only after the widgets are filled; enableDisableFields and later calls to
        // updateCustomerFromFields read this field.
        this.customer = customer;

        // checkMessage runs unless a checked-out order already holds a customer with this same id,
        // so loading the order's own customer does not repeat its message check.
        if (FormManager.getCheckedOutOrder() == null || FormManager.getCheckedOutOrder().getCustomer() == null ||
                (customer != null && FormManager.getCheckedOutOrder().getCustomer().getId() != customer.getId())) {
            FormManager.checkMessage(customer);
        }

        // The message text is held apart from the customer; message() edits it, and
        // updateCustomerFromFields writes it back.
        customerMessage = customer.getMessage(store);
        enableDisableFields();
        revalidate();
    }

    /**
     * A non-empty name field wins as it stands. Otherwise first, middle and last are joined with
     * single spaces and trimmed: "Ann", "", "Lee" gives "Ann Lee", and only "Ann" gives "Ann".
     */
    private String getNameFromFields() {
        return nameInput.getText().isEmpty() ?
                ((firstNameInput.getText().isEmpty() ? "" : firstNameInput.getText() + " ") +
                        (middleNameInput.getText().isEmpty() ? "" : middleNameInput.getText() + " ") +
                        (lastNameInput.getText().isEmpty() ? "" : lastNameInput.getText())).trim() :
                nameInput.getText();
    }

    /**
     * Writes every widget back into the current customer, which must already be set.
     * Store-specific values are written for Manager.getStore().
     */
    @Override
    protected void updateCustomerFromFields() {
        Store store = Manager.getStore();
        String netOn = store.getParam("CUSTOMER_CREATION_NET_ON");

        customer.setName(getNameFromFields());
        customer.setFirstName(firstNameInput.getText());
        customer.setMiddleInitial(middleNameInput.getText());
        customer.setLastName(lastNameInput.getText());
        customer.setDescription(descriptionInput.getText());
        customer.setAddress(addressInput.getText());
        customer.setCity(cityInput.getText());
        customer.setState(stateInput.getText());
        customer.setPostalCode(zipInput.getText());
        customer.setEmailAddress(emailInput.getText());
        customer.setHomeNumber(homeInput.getText());
        customer.setCellNumber(cellInput.getText());
        customer.setCardNumber(store, numberInput.getText());
        customer.setMessage(store, customerMessage);
        customer.setAllowance(store, allowance.isSelected());
        customer.setSubscribe(store, subscribe.isSelected());

        // Net terms come from the store parameter only when it is numeric: a parameter of "30"
        // with billable ticked stores 30, and an unticked box, a missing parameter or a
        // non-numeric one stores 0.
        if (netOn != null && StringUtils.isNumeric(netOn)) {
            customer.setNetOn(store, billable.isSelected() ? Integer.parseInt(netOn) : 0);
        } else {
            customer.setNetOn(store, 0);
        }

        // The birth date is rewritten only when one of the dropdowns was submitted; otherwise the
        // customer's existing date is left alone. The calendar starts at the current instant, so
        // only day, month and year are replaced and the time of day stays the current time.
        if (dayInput.isSubmitted() || monthInput.isSubmitted() || yearInput.isSubmitted()) {
            Calendar calendar = Calendar.getInstance();

            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayInput.getSelectedString()));
            calendar.set(Calendar.MONTH, monthInput.getSelected());
            calendar.set(Calendar.YEAR, Integer.parseInt(yearInput.getSelectedString()));
            customer.setDateOfBirth(calendar.getTime());
        }
    }

    /**
     * Returns true only when verifyCustomer accepts the name, phones and address and saveCustomer
     * then reports success. On a failed check the customer object is not touched.
     */
    @Override
    protected boolean addCustomer(boolean closeAfterSaving) {
        boolean saved = false;

        if (verifyCustomer(getNameFromFields(),
                homeInput.getText(),
                cellInput.getText(),
                addressInput.getText(),
                cityInput.getText(),
                stateInput.getText(),
                zipInput.getText())) {
            updateCustomerFromFields();
            saved = saveCustomer(closeAfterSaving);
        }

        return saved;
    }

    /**
     * A "new" choice loads a fresh Customer. A chosen customer is loaded as is, and a result with
     * neither leaves the form unchanged.
     */
    private void openSearchCustomerModal() {
        SearchCustomer.CustomerInfo customerInfo = SearchCustomer.showAndHideNew();

        if (customerInfo.isNew()) {
            setCustomer(new Customer());
        } else if (customerInfo.getCustomer() != null) {
            setCustomer(customerInfo.getCustomer());
        }
    }

    /**
     * Removes the search button from the button bar.
     */
    public void hideSearch() {
        searchButton.remove();
    }

    /**
     * A null result from the keyboard keeps the previous message. The text only reaches the
     * customer when updateCustomerFromFields runs.
     */
    private void message() {
        String message = Keyboard.show(bundle.getString("MESSAGE"), customerMessage, 3, true);

        if (message != null) {
            customerMessage = message;
        }
    }

    /**
     * Copies the fields into the customer first so the directions URL uses the on-screen address;
     * this changes the customer object even if it is never saved.
     */
    private void getDirections() {
        updateCustomerFromFields();
        Utilities.openExternalUrl(bundle.getString("GET_DIRECTIONS"),
                OrderRest.getDirectionsUrl(Manager.getStore(), customer));
    }

    /**
     * Same flow as getDirections, but builds the map URL from the freshly copied customer.
     */
    private void getMap() {
        updateCustomerFromFields();
        Utilities.openExternalUrl(bundle.getString("GET_MAP"),
                OrderRest.getMapUrl(Manager.getStore(), customer, false));
    }

    /**
     * Reads a card from the configured swipe terminal, posts the card data to the server's
     * customer-by-card endpoint, and loads the returned customer into the form. Without a terminal
     * client it does nothing; read or lookup errors are logged and the form is left unchanged.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();

        if (terminalClient != null) {
            AsyncModal swipe = AsyncModal.swipe(terminalClient);

            try {
                ResponseEventMessage response = new ResponseEventMessage();

                // invokeAndBlock runs the terminal read away from the UI thread while waiting for
                // it. The response object carries the result out because the lambda cannot assign
                // a local variable, and a read failure is only logged.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });

                PaymentCardData paymentCardData = (PaymentCardData) response.getMappable();

                if (paymentCardData != null) {
                    com.selnoto.touchscreen.Store store = Manager.getStore();
                    int connectTimeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    // The request authenticates with basic auth using the store id and the device
                    // UDID, sends the card data as JSON, and applies the configured connect and
                    // read timeouts.
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
                            .timeout(connectTimeout)
                            .readTimeout(readTimeout)
                            .body(mapper.writeValueAsString(paymentCardData))
                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeout, readTimeout);

                    // Only a successful status is mapped into a Customer; any other status leaves
                    // the current customer in place.
                    if (result.getStatus().isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));

                        setCustomer(factory.create(Customer.class, data));
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                // The swipe modal is disposed on every path, including failed reads and lookups.
                if (swipe != null) {
                    swipe.dispose();
                }
            }
        }
    }

    /**
     * Closes this form through Utilities.close.
     */
    @Override
    protected void cancel() {
        Utilities.close(this);
    }

    /**
     * Opens the form with no customer to load.
     */
    public static Customer show() {
        return CustomerSetup.show(null);
    }

    /**
     * Creates the form for the given customer and wraps it in a modal titled with the localized
     * CUSTOMER string. The swipe action is attached only when a swipe terminal client exists.
     */
    public static Customer show(Customer customer) {
        CustomerSetup customerSetup = new CustomerSetup(customer);
        Modal modal = new Modal(ResourceBundle.getInstance().getString("CUSTOMER"), customerSetup);
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();

        if (terminalClient != null) {
            modal.setSwipe(e -> customerSetup.swipe());
        }

        // The customer is read back after modal.show() returns, so the caller receives whatever
        // customer the form holds at that point.
        modal.show();

        return customerSetup.getCustomer();
    }
}
