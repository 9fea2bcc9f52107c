/*
 * Builds the mobile form for creating or editing a customer and copies values between its input
 * fields and the inherited customer object. getContainer assembles a scrolling block of labelled
 * inputs above a fixed two-column grid of action buttons; some buttons are added only when store
 * parameters or terminal hardware allow them. setCustomer loads a customer into the fields and
 * sets which buttons and inputs are enabled. updateCustomerFromFields copies the fields back, and
 * it runs before saving and before building direction or map URLs. The static show methods display
 * the form, block until it closes, then return its customer.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.table.TableLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.IntegrationManager;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.CustomerSetupAdapter;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.MonthDropdown;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.one.ui.SearchCustomer;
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
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Because the inherited customer, customerMessage and chipButton fields are read and written here,
 * setCustomer must run before any handler that reads customer.
 */
public class CustomerSetup extends CustomerSetupAdapter {
    /**
     * Shared spacing unit; most paddings and margins below are this value or half of it.
     */
    private final int margin = Utilities.getMargin();
    private final Font font = Utilities.font(Configuration.getFontSize());
    /**
     * Single full-name field; when it is non-empty it takes precedence over the first, middle and
     * last name fields when the name is built.
     */
    private final SelnotoInput nameInput = new SelnotoInput(TextField.INITIAL_CAPS_WORD);
    private final SelnotoInput firstNameInput = new SelnotoInput(TextField.INITIAL_CAPS_WORD);
    private final SelnotoInput middleNameInput = new SelnotoInput(TextField.UPPERCASE);
    private final SelnotoInput lastNameInput = new SelnotoInput(TextField.INITIAL_CAPS_WORD);
    private final SelnotoInput descInput = new SelnotoInput(TextField.INITIAL_CAPS_SENTENCE);
    private final SelnotoInput addressInput = new SelnotoInput(TextField.INITIAL_CAPS_SENTENCE);
    /**
     * City, state and zip start with the store's values, so a new customer defaults to the store's
     * locale until setCustomer overwrites them.
     */
    private final SelnotoInput cityInput = new SelnotoInput(TextField.INITIAL_CAPS_SENTENCE, Manager.getStore().getCity());
    private final SelnotoInput stateInput = new SelnotoInput(TextField.UPPERCASE, Manager.getStore().getState());
    private final SelnotoInput zipInput = new SelnotoInput(TextField.ANY, Manager.getStore().getPostalCode());
    private final SelnotoInput emailInput = new SelnotoInput(TextField.EMAILADDR);
    private final Dropdown dayInput = Dropdown.getDay();
    private final MonthDropdown monthInput = Dropdown.getMonth();
    /**
     * Year choices run from 1900 to the year reported by the device clock.
     */
    private final Dropdown yearInput = Dropdown.getNumber(1900, Calendar.getInstance().get(Calendar.YEAR));
    private final SelnotoInput homeInput = new SelnotoInput(TextField.PHONENUMBER, "", ResourceBundle.getInstance().getString("HOME_NUMBER"), null, null);
    private final SelnotoInput cellInput = new SelnotoInput(TextField.PHONENUMBER, "", ResourceBundle.getInstance().getString("CELL_NUMBER"), null, null);
    /**
     * Shows only a mask or nothing; taps are routed to enterTrackData in getContainer rather than
     * being typed in.
     */
    private final SelnotoInput trackDataInput = new SelnotoInput();
    private final SelnotoInput numberInput = new SelnotoInput(TextField.NUMERIC, "", ResourceBundle.getInstance().getString("NUMBER"), 0, 25);

    private Runnable closeCallback;

    /**
     * Directions and map buttons are created for every form but are placed in the grid only when
     * the store has the GOOGLE_API_KEY parameter and the browser is not disabled.
     */
    private final SelnotoButton directions = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("GET_DIRECTIONS").toUpperCase()).setBgColor(561351).addActionListener(ev -> getDirections()).build();

    private final SelnotoButton clearButton = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("CLEAR")).setBgColor(13971546).setFont(font).setMargin(margin / 2, margin / 2, 0, margin / 2).addActionListener(ev -> clearTrackData()).build();
    private final SelnotoButton emailCustomerCard = new SelnotoButton.Builder().setBgColor(561351).setIcon("send").setFont(font).setMargin(margin / 2, margin / 2, 0, margin / 2).addActionListener(ev -> emailCustomerCard()).setIconScalar(1.2f).build();
    private final SelnotoButton printCustomerCard = new SelnotoButton.Builder().setBgColor(4767929).setIcon("print").setFont(font).setMargin(margin / 2, margin / 2, 0, margin / 2).setIconScalar(1.2f).addActionListener(ev -> printCustomerCard()).build();
    private final SelnotoButton getMap = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("GET_MAP").toUpperCase()).setBgColor(561351).addActionListener(ev -> getMap()).build();
    private final SelnotoButton loyalty = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("LOYALTY").toUpperCase()).setBgColor(561351).addActionListener(ev -> loyalty()).build();
    private final SelnotoButton search = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("SEARCH").toUpperCase()).setBgColor(561351).addActionListener(ev -> search()).build();
    /**
     * The label carries an order count that setCustomer rewrites, for example "ORDERS (3)"; it
     * starts at zero and disabled.
     */
    private final SelnotoButton orders = new SelnotoButton.Builder().setIcon("orders").setText(ResourceBundle.getInstance().getString("ORDERS").toUpperCase() + " (0)").addActionListener(ev -> orders()).build();

    /**
     * Creates a CustomerSetup for the given customer.
     */
    public CustomerSetup(Customer customer) {
        // Builds the whole UI first so setCustomer can fill existing fields; a null customer keeps
        // the default field values.
        this();

        // setCustomer dereferences its argument immediately, so null must not reach it.
        if (customer != null) {
            setCustomer(customer);
        }
    }

    /**
     * Creates a CustomerSetup for an empty customer.
     */
    public CustomerSetup() {
        // The root uses BorderLayout so the whole form can fill the centre region.
        super(new BorderLayout());

        Container container = getContainer();
        container.setSafeArea(true);
        // Stays disabled until setCustomer finds at least one order.
        orders.setEnabled(false);

        add(BorderLayout.CENTER, container);
    }

    /**
     * Creates the layout containers, styles the labels, decides which optional buttons to include
     * and arranges them in a grid; every widget it places is either a field of this class or a
     * local built here.
     */
    private Container getContainer() {
        // wp sets a column's width as a percentage of the table: the name and locale rows split 40
        // + 20 + 40 = 100.
        TableLayout.Constraint col1 = new TableLayout.Constraint().wp(40);
        TableLayout.Constraint col2 = new TableLayout.Constraint().wp(20);
        TableLayout.Constraint col3 = new TableLayout.Constraint().wp(40);
        TableLayout.Constraint halfCol = new TableLayout.Constraint().wp(50);
        // hs(3) lets the date-of-birth label span three cells, above the day, month and year
        // columns, whose widths 13 + 17 + 20 = 50 balance the 50 percent email column.
        TableLayout.Constraint dobCol = new TableLayout.Constraint().hs(3);
        TableLayout.Constraint dayCol = new TableLayout.Constraint().wp(13);
        TableLayout.Constraint monthCol = new TableLayout.Constraint().wp(17);
        TableLayout.Constraint yearCol = new TableLayout.Constraint().wp(20);
        // The track column at 40 and the card number column at 60 fill the data row.
        TableLayout.Constraint trackCol = new TableLayout.Constraint().wp(40);
        TableLayout.Constraint printCol = new TableLayout.Constraint().wp(15);
        TableLayout.Constraint numberCol = new TableLayout.Constraint().wp(60);

        // The buttons sit in the south region of this container, so they stay visible while only
        // the centre content scrolls.
        Container external = new Container(new BorderLayout());
        Container scrollable = new Container(new LayeredLayout());
        Container box = new Container(BoxLayout.y());
        Container nameContainer = new Container(new TableLayout(2, 3));
        Container localeContainer = new Container(new TableLayout(2, 3));
        Container emailDobContainer = new Container(new TableLayout(2, 4));
        Container phoneContainer = new Container(new TableLayout(2, 2));
        Container dataContainer = new Container(new TableLayout(2, 2));
        Container buttons = new Container();
        ArrayList<Component>  buttonList = new ArrayList<>();

        Divider divider = new Divider(margin / 4);
        Label title = new Label(ResourceBundle.getInstance().getString("CUSTOMER").toUpperCase());
        Label nameLabel = new Label(ResourceBundle.getInstance().getString("NAME"));
        Label firstNameLabel = new Label(ResourceBundle.getInstance().getString("FIRST_NAME"));
        Label middleNameLabel = new Label(ResourceBundle.getInstance().getString("MIDDLE_INITIAL"));
        Label lastNameLabel = new Label(ResourceBundle.getInstance().getString("LAST_NAME"));
        Label descLabel = new Label(ResourceBundle.getInstance().getString("DESCRIPTION"));
        Label addressLabel = new Label(ResourceBundle.getInstance().getString("ADDRESS"));
        Label cityLabel = new Label(ResourceBundle.getInstance().getString("CITY"));
        Label stateLabel = new Label(ResourceBundle.getInstance().getString("STATE"));
        Label zipLabel = new Label(ResourceBundle.getInstance().getString("ZIP"));
        Label emailLabel = new Label(ResourceBundle.getInstance().getString("EMAIL_ADDRESS"));
        Label dobLabel = new Label(ResourceBundle.getInstance().getString("DATE_OF_BIRTH"));
        Label homeLabel = new Label(ResourceBundle.getInstance().getString("HOME_NUMBER"));
        Label cellLabel = new Label(ResourceBundle.getInstance().getString("CELL_NUMBER"));
        Label trackDataLabel = new Label(ResourceBundle.getInstance().getString("TRACK_INFO"));
        Label numberLabel = new Label(ResourceBundle.getInstance().getString("NUMBER"));

        Font titleFont = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
        SelnotoButton message = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("MESSAGE").toUpperCase()).setBgColor(561351).addActionListener(ev -> message()).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(event -> cancel()).build();
        SelnotoButton save = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("SAVE").toUpperCase()).setBgColor(4767929).addActionListener(ev -> addCustomer(true)).build();

        external.setUIID("Background");
        external.getAllStyles().setPadding(margin, margin, margin, margin);

        emailCustomerCard.setPadding(0, 0, margin, margin);
        printCustomerCard.setPadding(0, 0, margin, margin);
        clearButton.setPadding(0, 0, margin, margin);
        // Removing the right margin makes these inputs meet the buttons placed east of them in the
        // same row.
        trackDataInput.getAllStyles().setMarginRight(0);
        numberInput.getAllStyles().setMarginRight(0);

        scrollable.getAllStyles().setBgColor(0xF7F8FA);
        scrollable.getAllStyles().setBgTransparency(255);

        // Scrolling happens on the vertical box inside the layered container; the scrollbar is
        // hidden but touch scrolling still works.
        box.setScrollableY(true);
        box.setScrollVisible(false);

        title.getAllStyles().setFont(titleFont);
        title.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        title.getAllStyles().setAlignment(CENTER);
        title.getAllStyles().setMarginTop(margin);

        divider.getAllStyles().setBgColor(Utilities.FONT_COLOR);

        nameLabel.getAllStyles().setFont(font);
        firstNameLabel.getAllStyles().setFont(font);
        middleNameLabel.getAllStyles().setFont(font);
        lastNameLabel.getAllStyles().setFont(font);
        descLabel.getAllStyles().setFont(font);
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

        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        firstNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        middleNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lastNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        descLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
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

        nameLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        firstNameLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        middleNameLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        lastNameLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        descLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        addressLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        cityLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        stateLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        zipLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        emailLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        dobLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        homeLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        cellLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        trackDataLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        numberLabel.getAllStyles().setMargin(margin, 0, margin, 0);

        firstNameInput.setColumns(20);
        middleNameInput.setColumns(1);
        lastNameInput.setColumns(20);
        cityInput.setColumns(20);
        stateInput.setColumns(3);
        zipInput.setColumns(10);
        homeInput.setColumns(15);
        cellInput.setColumns(15);
        trackDataInput.setColumns(4);

        homeInput.setFieldWidth(6);
        cellInput.setFieldWidth(6);

        // Read-only but focusable and grabbing pointer events, so a tap still fires the released
        // listener without opening a keyboard.
        trackDataInput.setEditable(false);
        trackDataInput.setFocusable(true);
        trackDataInput.setGrabsPointerEvents(true);
        trackDataInput.addPointerReleasedListener(ev -> enterTrackData());

        // These start disabled; setCustomer enables loyalty for a customer with an id other than
        // -1, and the update methods enable the card buttons once the inputs are valid.
        loyalty.setEnabled(false);
        printCustomerCard.setEnabled(false);
        emailCustomerCard.setEnabled(false);

        // Editing the card number can change the state of both card buttons, while editing the
        // email affects only the email button.
        numberInput.addDataChangedListener((type, index) -> updatePrintCustomerCard());
        numberInput.addDataChangedListener((type, index) -> updateEmailCustomerCard());
        emailInput.addDataChangedListener((type, index) -> updateEmailCustomerCard());

        // A reset button is offered only when the checked-out order already has a customer.
        if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getCustomer() != null) {
            SelnotoButton reset = SelnotoButton.Builder.cancel().setIcon("refresh").setText(ResourceBundle.getInstance().getString("RESET").toUpperCase()).addActionListener(ev -> reset()).build();
            buttonList.add(reset);
        }

        buttonList.add(search);
        buttonList.add(orders);
        buttonList.add(message);
        buttonList.add(loyalty);

        if (Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
            buttonList.add(directions);
            buttonList.add(getMap);
        }

        // The chip card button is created only when the integration check on the store passes; it
        // is stored in the inherited field and starts disabled.
        if (IntegrationManager.useWineEmotionRest(Manager.getStore())) {
            chipButton = new SelnotoButton.Builder()
                    .setSquare()
                    .setIcon("chip-card")
                    .addActionListener(ev -> cardMenu())
                    .build();
            chipButton.setEnabled(false);
            buttonList.add(chipButton);
        }

        // A swipe button is added only when a payment terminal is configured, its client can read
        // payment card data, and no separate card reader is present.
        if (Manager.getTerminal().getPaymentTerminal() != null) {
            TerminalClient terminalClient =
                Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
            if (terminalClient.supportsGetPaymentCardData() && Manager.getCardReader() == null) {
                SelnotoButton swipe = new SelnotoButton.Builder()
                    .setText(ResourceBundle.getInstance().getString("SWIPE_CARD").toUpperCase())
                    .setIcon("credit")
                    .setBgColor(561351)
                    .addActionListener(event -> swipe())
                    .build();
                buttonList.add(swipe);
            }
        }
        // Cancel and save are always added last, so they share the bottom row of the grid.
        buttonList.add(cancel);
        buttonList.add(save);

        // Padding an odd count with an empty container at index 0 keeps cancel and save paired;
        // with seven buttons the filler makes eight, giving four full rows and an empty top-left
        // cell.
        if (buttonList.size() % 2 == 1) {
            buttonList.add(0, new Container());
        }

        // Margins depend on grid position: indices 0 and 1 form the top row and lose their top
        // margin, the last two lose the bottom margin, even indices are the left column with a
        // half-margin gap on the right, and odd indices mirror that.
        for (int i = 0; i < buttonList.size(); i++) {
            Component component = buttonList.get(i);
            if (i == 0 || i == 1) {
                component.getAllStyles().setMarginTop(0);
            } else {
                component.getAllStyles().setMarginTop(margin / 2);
            }

            if (i == buttonList.size() - 1 || i == buttonList.size() - 2) {
                component.getAllStyles().setMarginBottom(0);
            } else {
                component.getAllStyles().setMarginBottom(margin / 2);
            }

            if (i % 2 == 0) {
                component.getAllStyles().setMarginLeft(0);
                component.getAllStyles().setMarginRight(margin / 2);
            } else {
                component.getAllStyles().setMarginLeft(margin / 2);
                component.getAllStyles().setMarginRight(0);
            }
            buttons.add(component);
        }

        // The size is even after padding, so this is exactly half the size, for example 10
        // components give 5 rows.
        int rows = (int) Math.ceil(buttonList.size() / 2d);
        GridLayout gl = new GridLayout(rows, 2);
        buttons.setLayout(gl);
        buttons.getAllStyles().setMarginTop(margin);

        Container emailContainer = new Container(new BorderLayout());
        Container trackDataContainer = new Container(new BorderLayout());
        Container cardNumberContainer = new Container(new BorderLayout());
        emailContainer.add(BorderLayout.CENTER, emailInput);
        trackDataContainer.add(BorderLayout.CENTER, trackDataInput);
        trackDataContainer.add(BorderLayout.EAST, clearButton);
        cardNumberContainer.add(BorderLayout.CENTER, numberInput);
        // parseBoolean returns false for a missing parameter, so the print button appears only
        // when MODULE_BAR_CODE is "true", ignoring case.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_BAR_CODE"))) {
            cardNumberContainer.add(BorderLayout.EAST, printCustomerCard);
        }

        nameContainer.add(col1, firstNameLabel).add(col2, middleNameLabel).add(col3, lastNameLabel)
            .add(col1, firstNameInput).add(col2, middleNameInput).add(col3, lastNameInput);

        localeContainer.add(col1, cityLabel).add(col2, stateLabel).add(col3, zipLabel)
            .add(col1, cityInput).add(col2, stateInput).add(col3, zipInput);

        // Each TableLayout fills row by row, so the first half of each chain of adds is the label
        // row and the second half the input row beneath it.
        emailDobContainer.add(halfCol, emailLabel).add(dobCol, dobLabel)
            .add(halfCol, emailContainer).add(dayCol, dayInput).add(monthCol, monthInput).add(yearCol, yearInput);

        phoneContainer.add(halfCol, homeLabel).add(halfCol, cellLabel)
            .add(halfCol, homeInput).add(halfCol, cellInput);

        dataContainer.add(trackCol, trackDataLabel).add(numberCol, numberLabel)
            .add(trackCol, trackDataContainer).add(numberCol, cardNumberContainer);

        // The order of these components is the top-to-bottom order shown on screen.
        box.addAll(title, divider, nameLabel, nameInput, nameContainer,
            descLabel, descInput, addressLabel, addressInput, localeContainer,
            emailDobContainer, phoneContainer, dataContainer);
        scrollable.add(box);

        box.getAllStyles().setPadding(margin, margin, margin, margin);

        // The buttons grid is placed south of the scrolling area rather than inside it.
        external.add(BorderLayout.CENTER, scrollable);
        external.add(BorderLayout.SOUTH, buttons);

        return external;
    }

    /**
     * The email card button is enabled only when the email passes Utilities.isEmail and the card
     * number is an unsigned integer; an empty number keeps it disabled.
     */
    private void updateEmailCustomerCard() {
        emailCustomerCard.setEnabled(Utilities.isEmail(emailInput.getText()) &&
            StringUtils.isUnsignedInt(numberInput.getText()));
    }

    /**
     * Printing only requires the card number to be an unsigned integer.
     */
    private void updatePrintCustomerCard() {
        printCustomerCard.setEnabled(StringUtils.isUnsignedInt(numberInput.getText()));
    }

    /**
     * When nameInput is empty, the name is built from the non-empty parts: first "Ann", middle "",
     * last "Lee" gives "Ann Lee", and first "Ann" alone gives "Ann " trimmed to "Ann".
     */
    private String getNameFromFields() {
        return nameInput.getText().isEmpty()? (
            (firstNameInput.getText().isEmpty() ? "" : firstNameInput.getText() + " ") +
            (middleNameInput.getText().isEmpty() ? "" : middleNameInput.getText() + " ") +
            (lastNameInput.getText().isEmpty() ? "" : lastNameInput.getText())
        ).trim() : nameInput.getText();
    }

    /**
     * Fields are copied into the customer and saved only when verification passes; otherwise
     * nothing changes and false is returned. The save button calls this with true.
     */
    @Override
    protected boolean addCustomer(boolean closeAfterSaving) {
        boolean saved = false;
        // Verification receives the composed name, so a customer with only split name parts still
        // passes a name check.
        if (verifyCustomer(getNameFromFields(), homeInput.getText(), cellInput.getText(),
            addressInput.getText(), cityInput.getText(), stateInput.getText(), zipInput.getText())) {

            updateCustomerFromFields();
            saved = saveCustomer(closeAfterSaving);
        }

        return saved;
    }

    /**
     * A request for a new customer clears the form with a fresh Customer; a null customer with no
     * new request leaves the current customer loaded.
     */
    private void search() {
        SearchCustomer.CustomerInfo customerInfo = SearchCustomer.showAndHideNew();
        if (customerInfo.isNew()) {
            setCustomer(new Customer());
        } else if (customerInfo.getCustomer() != null) {
            setCustomer(customerInfo.getCustomer());
        }
    }

    private void getDirections() {
        // Unsaved edits are copied into the customer first so that the URL uses the address
        // currently typed.
        updateCustomerFromFields();
        Utilities.openExternalUrl(
            ResourceBundle.getInstance().getString("GET_DIRECTIONS"),
            OrderRest.getDirectionsUrl(Manager.getStore(), customer)
        );
    }

    /**
     * Passes false as the third URL argument, which is the only difference from getDirections
     * apart from the title.
     */
    private void getMap() {
        updateCustomerFromFields();
        Utilities.openExternalUrl(
            ResourceBundle.getInstance().getString("GET_MAP"),
            OrderRest.getMapUrl(Manager.getStore(), customer, false)
        );
    }

    /**
     * Edits the message that updateCustomerFromFields later writes into the customer; a null
     * result leaves the current text unchanged.
     */
    private void message() {
        String message = Utilities.getComment(ResourceBundle.getInstance().getString("MESSAGE"), customerMessage, false, null);
        if (message != null) {
            customerMessage = message;
        }
    }

    /**
     * Reads card data from the payment terminal while a modal is shown, asks the server which
     * customer owns that card, and loads the result into the form; any failure is logged and
     * leaves the current customer in place.
     */
    private void swipe() {
        TerminalClient terminalClient = com.selnoto.one.ui.Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal swipe = AsyncModal.swipe(terminalClient);
            try {
                // The lambda cannot assign a local variable, so the card data is passed back
                // through this holder object.
                ResponseEventMessage response = new ResponseEventMessage();
                // invokeAndBlock runs the blocking terminal call away from the event dispatch
                // thread while keeping the UI responsive; an exception inside is only logged,
                // leaving the holder empty.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                });
                PaymentCardData paymentCardData = (PaymentCardData)response.getMappable();
                if (paymentCardData != null) {
                    Store store = Manager.getStore();
                    int connectTimeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    // Posts the card data as JSON, authenticating with the store id as user name
                    // and the device UDID as password, using the configured socket timeouts.
                    FetchResult result = FetchResult.fetchAsString(
                        Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
                            .timeout(connectTimeout)
                            .readTimeout(readTimeout)
                            .body(mapper.writeValueAsString(paymentCardData))
                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeout, readTimeout);
                    // A failed status is ignored, so the modal closes with no customer change.
                    if (result.getStatus().isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        // The response JSON is parsed to a map and turned into a Customer by the
                        // mapping factory before being loaded.
                        Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        setCustomer(factory.create(Customer.class, data));
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                // The finally block closes the modal on every path, including failures.
                if (swipe != null) {
                    swipe.dispose();
                }
            }
        }
    }

    /**
     * The name, address, contact and date-of-birth inputs become editable only for a customer with
     * no last-login date who is either new or can be modified by a user granted MODIFY_CUSTOMER;
     * the card number and track inputs are left as they are.
     */
    private void enableDisableFields() {
        boolean hasPermission = customer.getDateLastLogin() == null && (customer.isNew() || Manager.getUser().isGranted("MODIFY_CUSTOMER"));
        nameInput.setEnabled(hasPermission);
        firstNameInput.setEnabled(hasPermission);
        lastNameInput.setEnabled(hasPermission);
        middleNameInput.setEnabled(hasPermission);
        descInput.setEnabled(hasPermission);
        addressInput.setEnabled(hasPermission);
        cityInput.setEnabled(hasPermission);
        stateInput.setEnabled(hasPermission);
        zipInput.setEnabled(hasPermission);
        emailInput.setEnabled(hasPermission);
        monthInput.setEnabled(hasPermission);
        dayInput.setEnabled(hasPermission);
        yearInput.setEnabled(hasPermission);
        homeInput.setEnabled(hasPermission);
        cellInput.setEnabled(hasPermission);
    }

    /**
     * Copies every input into the inherited customer; callers rely on this before saving or before
     * building URLs from the customer.
     */
    @Override
    protected void updateCustomerFromFields() {
        com.selnoto.Store store = Manager.getStore();
        // A store-wide net-on value is applied only when the parameter is numeric, for example
        // "30" becomes setNetOn(store, 30); a missing or non-numeric value leaves the customer's
        // setting alone.
        String netOn = store.getParam("CUSTOMER_CREATION_NET_ON");

        // The composed name is stored alongside the separate parts, so the single name field and
        // the split fields can differ.
        customer.setName(getNameFromFields());
        customer.setFirstName(firstNameInput.getText());
        customer.setMiddleInitial(middleNameInput.getText());
        customer.setLastName(lastNameInput.getText());
        customer.setDescription(descInput.getText());
        customer.setAddress(addressInput.getText());
        customer.setCity(cityInput.getText());
        customer.setState(stateInput.getText());
        customer.setPostalCode(zipInput.getText());
        customer.setEmailAddress(emailInput.getText());
        customer.setHomeNumber(homeInput.getText());
        customer.setCellNumber(cellInput.getText());
        // The card number and message are stored per store, so they are passed with the current
        // store.
        customer.setCardNumber(store, numberInput.getText());
        customer.setMessage(store, customerMessage);

        if (netOn != null && StringUtils.isNumeric(netOn)) {
            customer.setNetOn(store, Integer.parseInt(netOn));
        }

        // The date of birth is written only if any dropdown was submitted; otherwise the customer
        // keeps its existing date, or none.
        if (dayInput.isSubmitted() || monthInput.isSubmitted() || yearInput.isSubmitted()) {
            Calendar calendar = Calendar.getInstance();

            // The day and year dropdowns hold text, which is parsed to integers, while the month
            // dropdown already returns the Calendar month index.
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayInput.getSelectedString()));
            calendar.set(Calendar.MONTH, monthInput.getSelected());
            calendar.set(Calendar.YEAR, Integer.parseInt(yearInput.getSelectedString()));
            customer.setDateOfBirth(calendar.getTime());
        }
    }

    /**
     * Fills every input from the given customer, refreshes button states and only then stores it
     * as the current customer; the parameter shadows the field until that assignment.
     */
    @Override
    protected void setCustomer(Customer customer) {
        Store store = Manager.getStore();
        String cityCode = customer.getCity();
        String stateCode = customer.getState();
        String postalCode = customer.getPostalCode();
        int orderNum = customer.getOrders(store);

        nameInput.setText(customer.getName());
        firstNameInput.setText(customer.getFirstName());
        middleNameInput.setText(customer.getMiddleInitial());
        lastNameInput.setText(customer.getLastName());
        descInput.setText(customer.getDescription());
        addressInput.setText(customer.getAddress());
        // Falls back to the store's values only when a field is null, so an empty string from the
        // customer is shown as empty.
        cityInput.setText(cityCode != null ? cityCode : store.getCity());
        stateInput.setText(stateCode != null ? stateCode : store.getState());
        zipInput.setText(postalCode != null ? postalCode : store.getPostalCode());
        emailInput.setText(customer.getEmailAddress());
        homeInput.setText(customer.getHomeNumber());
        cellInput.setText(customer.getCellNumber());
        numberInput.setText(customer.getCardNumber(store));
        // The order count comes from the customer for the current store and is shown in the label,
        // for example "ORDERS (2)".
        orders.setText(ResourceBundle.getInstance().getString("ORDERS").toUpperCase() + " (" + orderNum + ")");
        // Called directly so the card buttons match the newly loaded email and number.
        updateEmailCustomerCard();
        updatePrintCustomerCard();

        // Any non-empty track for this store makes the track field show the mask; with all three
        // null or empty it is cleared.
        if ((customer.getTrack1(store) != null && customer.getTrack1(store).length > 0) ||
            (customer.getTrack2(store) != null && customer.getTrack2(store).length > 0) ||
            (customer.getTrack3(store) != null && customer.getTrack3(store).length > 0)) {
            setTrackDataEmpty(false);
        } else {
            setTrackDataEmpty(true);
        }
        // The orders button needs at least one order, and loyalty needs a customer id other than
        // -1.
        orders.setEnabled(orderNum > 0);
        loyalty.setEnabled(customer.getId() != -1);
        // With no date of birth the dropdowns keep whatever was selected before.
        if (customer.getDateOfBirth() != null) {
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(customer.getDateOfBirth());
            monthInput.setSelected(calendar.get(Calendar.MONTH));
            dayInput.setSelected(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            yearInput.setSelected(String.valueOf(calendar.get(Calendar.YEAR)));
        }
        // Must precede enableDisableFields, which reads permissions from this field.
        this.customer = customer;

        // The customer's message check runs unless the checked-out order's customer has the same
        // id, so reloading that order's own customer does not trigger it again.
        if (FormManager.getCheckedOutOrder() == null || FormManager.getCheckedOutOrder().getCustomer() == null ||
            (customer != null && FormManager.getCheckedOutOrder().getCustomer().getId() != customer.getId())) {
            FormManager.checkMessage(customer);
        }

        // Loaded last so the message button edits this customer's message and not one left from a
        // previous customer.
        this.customerMessage = customer.getMessage(store);
        enableDisableFields();
    }

    /**
     * Closes the form without copying the fields into the customer or saving.
     */
    @Override
    protected void cancel() {
        Utilities.close(this);
    }

    /**
     * The field never shows real track contents; any stored track becomes the fixed mask.
     */
    @Override
    protected void setTrackDataEmpty(boolean empty) {
        if (empty) {
            trackDataInput.clear();
        } else {
            trackDataInput.setText("****");
        }
    }

    /**
     * Removes the search button from the grid, leaving the other buttons in place.
     */
    public void hideSearch() {
        search.remove();
    }

    /**
     * Displays the given CustomerSetup and returns its customer.
     */
    public static Customer show(CustomerSetup customerSetup) {
        // Blocks until the form is closed, then returns whatever customer it holds at that moment.
        Utilities.showBlocking(customerSetup);
        return customerSetup.getCustomer();
    }

    /**
     * Displays a CustomerSetup for the given customer.
     */
    public static Customer show(Customer customer) {
        // A null customer produces an empty form with the store's locale defaults.
        return show(new CustomerSetup(customer));
    }



    /**
     * Displays a CustomerSetup for an empty customer.
     */
    public static Customer show() {
        // The cast selects the Customer overload; a bare null would match both one-argument
        // overloads and not compile.
        return show((Customer)null);
    }
}
