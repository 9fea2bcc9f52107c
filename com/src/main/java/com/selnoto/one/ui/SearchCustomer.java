/*
 * Shows a customer search panel inside a modal and returns the chosen customer, and whether a new
 * one was asked for, as a CustomerInfo. The static show methods build the panel, optionally
 * pre-select the phone filter and run a search, then read getCustomerInfo once modal.show returns.
 * A customer can reach the shared customer and isNew fields in several ways: by selecting a table
 * row and submitting, by a search with a single hit on its first page, by a card swipe, by a
 * reader event delivered through fireEvent, or by creating one in the setup form. Searches go
 * through FormManager.WSSERVICE in pages of 100 rows. While the panel is attached it listens for
 * events and puts the readers into customer mode.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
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
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the table's select listener, so submit follows the row selection, and as an event
 * listener so reader results can select a customer while the panel is shown.
 */
public class SearchCustomer extends Container implements Table.SelectListener, EventMessageListener {

    /**
     * These keys are sent as the filter query parameter and are the values setFilter accepts.
     */
    private static final String FILTER_PHONE = "phone";
    private static final String FILTER_NAME = "name";
    private static final String FILTER_EMAIL = "email";
    private static final String FILTER_NUMBER = "number";
    private final int margin = Utilities.getMargin();
    /**
     * Kept in a field so that updateNumpad can remove and re-add the same listener instance.
     */
    private final ActionListener searchFieldClicked = ev -> openKeypad();
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    private ArrayList<Customer> customers = new ArrayList<>();
    /**
     * Zero-based page index: the request offset is page * 100 and the label shows page + 1.
     */
    private int page;
    private final Table table;
    private final SelnotoButton.Builder base = new SelnotoButton.Builder().setFontColor(Utilities.FONT_COLOR).setBgColor(0xeceff4)
            .setBorderColor(Utilities.FONT_COLOR).setBorderThickness(1);
    private final SelnotoButton phoneFilter = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("SEARCH_BY_PHONE")).build();
    private final SelnotoButton nameFilter = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("SEARCH_BY_NAME")).build();
    private final SelnotoButton emailFilter = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("SEARCH_BY_EMAIL")).build();
    private final SelnotoButton numberFilter = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("SEARCH_BY_CARD_NUMBER")).build();
    /**
     * Single selection among the four filters; the selected button decides both the keypad type
     * and the filter sent to the server.
     */
    private final SelnotoButton.Group filterGroup = new SelnotoButton.Group(phoneFilter, nameFilter, emailFilter, numberFilter);
    private final SelnotoButton newCustomer = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("NEW")).setBgColor(0x425065).build();
    private final SelnotoButton submit = SelnotoButton.Builder.ok().build();
    private final SelnotoInput searchField = new SelnotoInput();
    private final SelnotoLabel pageLabel = new SelnotoLabel("1");
    /**
     * Result of the panel, read by getCustomerInfo; it stays null if the panel closes with no
     * selection.
     */
    private Customer customer;
    /**
     * True when the panel closed through the New button or after a customer was created in the
     * setup form.
     */
    private boolean isNew;
    /**
     * Starts true because the constructor selects the phone filter, which uses the numeric keypad;
     * updateNumpad compares against it to detect a mode change.
     */
    private boolean usingNumpad = true;
    /**
     * Caller-supplied hint, used to refill the search field on the phone filter and to prefill a
     * new customer.
     */
    private String phoneNumber;
    private String name;
    private int barCodeReaderMode;
    /**
     * One entry per column in header order (phone, name, address, city, state, zip, email); 6 × 15
     * + 10 = 100 percent.
     */
    private final int[] widthPercentages = {15, 15, 15, 15, 10, 15, 15};
    private final int[] alignments = {Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT};
    /**
     * Mobile columns are phone, name and email: 25 + 40 + 35 = 100 percent.
     */
    private final int[] mobileWidthPercentages = {25, 40, 35};
    private final int[] mobileAlignments = {Component.LEFT, Component.LEFT, Component.LEFT};

    private final SelnotoButton pageUp = new SelnotoButton.Builder()
            .setIcon("arrow-right-double")
            .setBgColor(0x425065)
            .setMargin(0, 0, margin/2, margin/2)
            .addActionListener(ev -> pageUp())
            .build();

    private final SelnotoButton pageDown = new SelnotoButton.Builder()
            .setIcon("arrow-left-double")
            .setBgColor(0x425065)
            .setMargin(0, 0, 0, margin/2)
            .addActionListener(event -> pageDown())
            .build();

    /**
     * The width passed in is the space available; the table gets that width less four margins.
     */
    public SearchCustomer(int width) {
        super(new BorderLayout());
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true)
                .setMargin(0, 0, 0, margin)
                .build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false)
                .setMargin(0, 0, margin, 0)
                .build();

        Label phoneNumber = new Label(ResourceBundle.getInstance().getString("PHONE_NUMBER"));
        Label name = new Label(ResourceBundle.getInstance().getString("NAME"));
        Label email = new Label(ResourceBundle.getInstance().getString("EMAIL_ADDRESS"));
        phoneNumber.getAllStyles().setFont(font);
        name.getAllStyles().setFont(font);
        email.getAllStyles().setFont(font);
        phoneNumber.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        email.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        phoneNumber.setEndsWith3Points(true);
        name.setEndsWith3Points(true);
        email.setEndsWith3Points(true);
        // Removes this panel's own padding and margin on both sides, e.g. 1000 with a margin of 10
        // gives a table width of 960.
        width = width - margin * 4;
        // MOBILE mode uses the three-column compact layout; every other mode shows address, city, state
        // and zip as well.
        if (FormManager.getMode() == FormManager.MOBILE) {
            Component[] headers = {phoneNumber, name, email};
            table = new Table(headers, mobileWidthPercentages, mobileAlignments, width, 1);
        } else {
            Label address = new Label(ResourceBundle.getInstance().getString("ADDRESS"));
            Label city = new Label(ResourceBundle.getInstance().getString("CITY"));
            Label state = new Label(ResourceBundle.getInstance().getString("STATE"));
            Label zip = new Label(ResourceBundle.getInstance().getString("ZIP"));
            Component[] headers = {phoneNumber, name, address, city, state, zip, email};
            address.getAllStyles().setFont(font);
            city.getAllStyles().setFont(font);
            state.getAllStyles().setFont(font);
            zip.getAllStyles().setFont(font);
            address.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            city.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            state.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            zip.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            address.setEndsWith3Points(true);
            city.setEndsWith3Points(true);
            state.setEndsWith3Points(true);
            zip.setEndsWith3Points(true);
            table = new Table(headers, widthPercentages, alignments, width, 1);
        }
        table.setAlternateColors();
        table.setSelectListener(this);
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
        table.setSortingEnabled(true);
        // Column 1 is the name column in both layouts.
        table.setDefaultSort(1, true);

        SelnotoButton searchButton = new SelnotoButton.Builder()
                .setBgColor(0x0890C7)
                .setIcon("search")
                .setMargin(0, 0, margin, 0)
                .build();
        searchButton.addActionListener(event -> search());

        Container searchBar = new Container(new BorderLayout());
        searchBar.add(BorderLayout.EAST, searchButton);
        searchBar.add(BorderLayout.CENTER, searchField);
        searchBar.getAllStyles().setMargin(margin, margin, 0, 0);
        searchField.getAllStyles().setMargin(0, 0, 0, 0);
        searchField.getDisabledStyle().setOpacity(200);

        newCustomer.getAllStyles().setMargin(0, 0, margin/2, margin);
        newCustomer.addActionListener(event -> openCustomerModal());

        Container pagingContainer = new Container(new BoxLayout(BoxLayout.X_AXIS));
        // The scroll-up button sits at the left of the footer, and scroll-down at the right.
        pagingContainer.addAll(scrollUp, pageDown, pageLabel, pageUp, newCustomer);

        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(event -> Utilities.close(this)).build();

        submit.addActionListener(event -> submit());
        // Submit stays disabled until selectChanged sees a selected row or a customer arrives some
        // other way.
        submit.setEnabled(false);
        ButtonBar filterButtons = new ButtonBar<>(phoneFilter,
                nameFilter,
                numberFilter,
                emailFilter
        );

        filterGroup.setSelectStyle(0xffffff, Utilities.FONT_COLOR);
        // Phone is the default filter, which matches the initial value of usingNumpad.
        filterGroup.setListener(this::updateNumpad);
        filterGroup.setSelected(phoneFilter);

        Container footerContainer = new Container(new BorderLayout());
        footerContainer.add(BorderLayout.WEST, pagingContainer);
        ArrayList<SelnotoButton> buttons = new ArrayList<>();
        buttons.add(cancel);
        buttons.add(submit);
        footerContainer.add(BorderLayout.CENTER, new ButtonBar(buttons));
        footerContainer.add(BorderLayout.EAST, scrollDown);
        footerContainer.getAllStyles().setMarginTop(margin);
        Container northContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        northContainer.addAll(filterButtons, searchBar);
        Container content = new Container(new BorderLayout());
        content.add(BorderLayout.NORTH, northContainer);
        content.add(BorderLayout.CENTER, table);
        content.add(BorderLayout.SOUTH, footerContainer);
        // In MOBILE mode the paging and scroll buttons are removed, so only the first 100 results can
        // be reached.
        if (FormManager.getMode() == FormManager.MOBILE) {
            scrollUp.remove();
            scrollDown.remove();
            pageDown.remove();
            pageLabel.remove();
            pageUp.remove();
        }

        // Paging starts disabled; pageUp is enabled only after a response returns more than 100
        // rows, and pageDown only after moving past the first page.
        pageUp.setEnabled(false);
        pageDown.setEnabled(false);
        // In keypad mode the field cannot be typed into: tapping it opens openKeypad, and any
        // change to its text runs a new search.
        searchField.setListener((oldText, newText) -> search());
        searchField.addPointerReleasedListener(searchFieldClicked);
        searchField.setEditable(false);
        getAllStyles().setPadding(margin, margin, margin, margin);
        getAllStyles().setMargin(margin, margin, margin, margin);
        add(BorderLayout.CENTER, content);
    }

    /**
     * Phone and card number use the numeric keypad, with the current text as a hint; name and
     * email use a text dialog. A null result leaves the field as it was and runs no search.
     */
    private void openKeypad() {
        SelnotoButton selected = filterGroup.getSelected();
        String text = null;
        boolean useNumpad = selected == phoneFilter || selected == numberFilter;
        if (useNumpad) {
            Numpad numpad = new Numpad();
            // An empty field gives no hint instead of an empty one.
            numpad.setHint(searchField.getText().isEmpty() ? null : searchField.getText());
            numpad.setMin(1);
            numpad.setFieldWidth(5);
            text = Numpad.getNumberStr(ResourceBundle.getInstance().getString("SEARCH"), numpad);
        } else {
            text = Utilities.getText(ResourceBundle.getInstance().getString("SEARCH"), searchField.getText(), null, null, false, false);
        }

        if (text != null)  {
            searchField.setText(text);
            search();
        }
    }

    /**
     * fillTable stores each Customer as its row's object, so the first selected row yields the
     * customer. With nothing selected the panel closes and keeps whatever customer it already had.
     */
    private void submit() {
        if (!table.getSelectedRows().isEmpty()) {
            customer = (Customer) table.getSelectedRows().get(0).getObject();
        }
        Utilities.close(this);
    }

    /**
     * Every new search goes back to the first page, so pageDown is disabled and the label shows 1.
     */
    private void search() {
        searchField.stopEditing();
        page = 0;
        pageDown.setEnabled(false);
        setPageLabel();
        getCustomers(getSearchFilter(), searchField.getText());
    }

    /**
     * Increments the page before fetching, so the offset moves forward 100 rows, e.g. page 1
     * requests offset 100.
     */
    private void pageUp() {
        page++;
        setPageLabel();
        getCustomers(getSearchFilter(), searchField.getText());
        pageDown.setEnabled(true);
    }

    /**
     * Once page 0 is reached there is nothing before it, so pageDown is disabled again.
     */
    private void pageDown() {
        page--;
        setPageLabel();
        getCustomers(getSearchFilter(), searchField.getText());
        if (page == 0) {
            pageDown.setEnabled(false);
        }
    }

    private void setPageLabel() {
        pageLabel.setText(Integer.toString(page + 1));
    }

    /**
     * Replaces the New button's action: instead of opening the customer setup form, it closes the
     * panel with isNew set and leaves the customer unchanged for the caller to handle.
     */
    public void hideNew() {
        newCustomer.removeActionListener();
        newCustomer.addActionListener(ev -> {
            isNew = true;
            Utilities.close(this);
        });
    }

    /**
     * Runs when the filter selection changes. Moving between a numeric filter (phone, number) and
     * a text filter (name, email) clears the field and searches; with empty text that just empties
     * the table. The caller's phone or name hint is then put back into the field. usingNumpad is
     * updated last, so every comparison here uses the previous mode.
     */
    private void updateNumpad(SelnotoButton selected) {
        boolean useNumpad = selected == phoneFilter || selected == numberFilter;
        if (usingNumpad != useNumpad) {
            searchField.clear();
            search();
        }
        if (selected == phoneFilter && phoneNumber != null && !phoneNumber.isEmpty()) {
            searchField.setText(phoneNumber);
        } else if (selected == nameFilter && name != null && !name.isEmpty() ) {
            searchField.setText(name);
        }
        // Only when the device keyboard is in use does the field switch to direct typing for text
        // filters, with a search on done; otherwise every filter keeps the tap-to-open keypad
        // behaviour.
        if (SelnotoInput.useDeviceKeyboard() && usingNumpad != useNumpad) {
            if (useNumpad) {
                searchField.setDoneListener(null);
                searchField.setListener((oldText, newText) -> search());
                searchField.addPointerReleasedListener(searchFieldClicked);
                searchField.setEditable(false);
            } else {
                searchField.setDoneListener(ev -> search());
                searchField.setListener(null);
                searchField.removePointerReleasedListener(searchFieldClicked);
                searchField.setEditable(true);
            }
        }
        usingNumpad = useNumpad;
    }

    /**
     * An unknown filter string leaves the current selection as it was; the text is always cleared
     * and the search rerun, which empties the table.
     */
    public void setFilter(String filter) {
        switch (filter) {
            case FILTER_PHONE:
                filterGroup.setSelected(phoneFilter);
                break;
            case FILTER_NAME:
                filterGroup.setSelected(nameFilter);
                break;
            case FILTER_EMAIL:
                filterGroup.setSelected(emailFilter);
                break;
            case FILTER_NUMBER:
                filterGroup.setSelected(numberFilter);
                break;
        }
        searchField.setText(null);
        search();
    }

    public void setSearchText(String text) {
        searchField.setText(text);
    }

    /**
     * Maps the selected button back to its filter key, or to an empty string if none is selected.
     */
    private String getSearchFilter() {
        String filter = "";
        if (filterGroup.getSelected() == phoneFilter) {
            filter = FILTER_PHONE;
        } else if (filterGroup.getSelected() == nameFilter) {
            filter = FILTER_NAME;
        } else if (filterGroup.getSelected() == emailFilter){
            filter = FILTER_EMAIL;
        } else if (filterGroup.getSelected() == numberFilter) {
            filter = FILTER_NUMBER;
        }
        return filter;
    }

    /**
     * Null or empty search text only clears the table and makes no request. Otherwise it asks for
     * 101 rows at offset page * 100; the extra row shows whether another page exists, and only 100
     * rows are displayed.
     */
    private void getCustomers(String filter, String search) {
        if (search != null && !search.isEmpty()) {
            try {
                // One row beyond the page size tells whether a next page exists
                String url = "/ui/customer?limit=" + (100 + 1) + "&offset=" + (page * 100) + "&filter=" + filter + "&search=" + Util.encodeUrl(search);
                ResponseEventMessage response =
                        FormManager.WSSERVICE.getRequest(url, 60000, true);

                if (response != null && response.getMappable() instanceof Customer) {
                    // Cuts the list to 100 rows so the extra probe row is never shown.
                    ArrayList<Customer> customers = new ArrayList(response.getMappables().subList(0, Math.min(response.getMappables().size(), 100)));
                    // A single match on the first page is taken straight away and the panel closes
                    // without showing the table; on later pages it is always listed.
                    if (customers.size() > 1 || page > 0) {
                        fillTable(customers);
                    } else {
                        customer = customers.get(0);
                        Utilities.close(this);
                    }

                    // A full 101-row answer means more rows follow, e.g. 101 returned enables
                    // pageUp and 57 disables it.
                    pageUp.setEnabled(response.getMappables().size() > 100);
                } else if (response != null && (response.getMappable() == null || response.getMappables().isEmpty())) {
                    fillTable(new ArrayList<>());
                    pageUp.setEnabled(false);
                    submit.setEnabled(false);
                    new Notification(ResourceBundle.getInstance().getString("SEARCH_CUSTOMER"), ResourceBundle.getInstance().getString("NO_CUSTOMER_FOUND")).show();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        } else {
            fillTable(new ArrayList<>());
        }
    }

    /**
     * Builds one row per customer with its columns in header order for the current mode. The row
     * key is the customer id as a string, and the row object is the Customer itself, which submit
     * reads back.
     */
    private void fillTable(ArrayList<Customer> customers) {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        for (Customer customer : customers) {
            Label phoneNumber = new Label(customer.getHomeNumber());
            Label name = new Label(customer.getName());
            Label email = new Label(customer.getEmailAddress());
            phoneNumber.getAllStyles().setFont(font);
            name.getAllStyles().setFont(font);
            email.getAllStyles().setFont(font);
            phoneNumber.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            email.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            phoneNumber.setEndsWith3Points(true);
            name.setEndsWith3Points(true);
            email.setEndsWith3Points(true);
            if (FormManager.getMode() == FormManager.MOBILE) {
                Component[] components = {phoneNumber, name, email};
                rows.add(new Table.RowInfo(components, Long.toString(customer.getId()), customer));
            } else {
                Label address = new Label(customer.getAddress());
                Label city = new Label(customer.getCity());
                Label state = new Label(customer.getState());
                Label zip = new Label(customer.getPostalCode());
                Component[] components = {phoneNumber, name, address, city, state, zip, email};
                address.getAllStyles().setFont(font);
                city.getAllStyles().setFont(font);
                state.getAllStyles().setFont(font);
                zip.getAllStyles().setFont(font);
                address.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                city.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                state.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                zip.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                address.setEndsWith3Points(true);
                city.setEndsWith3Points(true);
                state.setEndsWith3Points(true);
                zip.setEndsWith3Points(true);

                rows.add(new Table.RowInfo(components, Long.toString(customer.getId()), customer));
            }
        }

        // Replaces all rows of the table, then revalidates so the new rows are laid out.
        table.fillTable(rows);
        table.revalidate();
    }

    /**
     * Reads card data from the swipe terminal, then posts it as JSON to the store server's
     * /customer/byCardData. The request authenticates with the store id and this device's UDID. On
     * a successful status the JSON answer is mapped to a Customer and the panel closes; on any
     * failure it stays open. The swipe prompt is disposed in the finally block on every path.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal swipe = AsyncModal.swipe(terminalClient);
            try {
                // Holder object for the card data, since the lambda can only capture effectively
                // final references.
                final ResponseEventMessage response = new ResponseEventMessage();
                // invokeAndBlock runs the terminal read away from the UI thread while the UI
                // thread waits for it.
                Display.getInstance().invokeAndBlock(
                        () -> {
                            try {
                                response.setMappable(terminalClient.getPaymentCardData());
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                );

                // Stays null if the read threw, in which case no request is made.
                PaymentCardData paymentCardData = (PaymentCardData) response.getMappable();
                if (paymentCardData != null) {
                    Store store = Manager.getStore();
                    int connectTimeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
                            .timeout(connectTimeout)
                            .readTimeout(readTimeout)
                            .body(mapper.writeValueAsString(paymentCardData))
                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);

                    if (result.getStatus().isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        customer = factory.create(Customer.class, data);
                        submit.setEnabled(true);
                        // Submit is enabled and pressed before closing, so it shows the same state
                        // as a normal submit.
                        submit.press(true);
                        Utilities.close(this);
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
     * Hint used by updateNumpad and openCustomerModal; it does not start a search.
     */
    public void setCustomerName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The customer is null when the panel was cancelled with nothing selected.
     */
    public CustomerInfo getCustomerInfo() {
        return new CustomerInfo(customer, isNew);
    }

    /**
     * Builds the panel at 95% of the modal content width. When a phone number is given, it selects
     * the phone filter and runs the search before the modal is shown. The swipe action is offered
     * only if a swipe terminal client exists. The result is read after modal.show returns.
     */
    private static CustomerInfo show(boolean hideNew, String phoneNumber, String name) {
        SearchCustomer searchCustomer = new SearchCustomer(Modal.getContentWidthFromPercentage(0.95f));
        Modal modal = new Modal(ResourceBundle.getInstance().getString("SEARCH_CUSTOMER"), searchCustomer);
        if (hideNew) {
            searchCustomer.hideNew();
        }
        if (phoneNumber != null) {
            searchCustomer.setFilter(FILTER_PHONE);
            searchCustomer.setSearchText(phoneNumber);
            searchCustomer.setPhoneNumber(phoneNumber);
            searchCustomer.setCustomerName(name);
            searchCustomer.search();
        }

        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            modal.setSwipe(ev -> searchCustomer.swipe());
        }
        modal.show(95, 95);
        return searchCustomer.getCustomerInfo();
    }

    /**
     * Search with the New button opening the customer setup form.
     */
    public static CustomerInfo show() {
        return show(false, null, null);
    }

    /**
     * Search where New only closes the panel with isNew set, leaving creation to the caller.
     */
    public static CustomerInfo showAndHideNew() {
        return show(true, null, null);
    }

    /**
     * Search that starts with the given phone number and keeps the name as a hint for a new
     * customer.
     */
    public static CustomerInfo show(String phoneNumber, String name) {
        return show(false, phoneNumber, name);
    }

    /**
     * Prefills a new Customer from the search field when the matching filter is active and the
     * field has text, and otherwise from the caller's hints. Mobile mode uses the mobile setup
     * form; other modes show the setup form in a modal. A null result means nothing was created,
     * and the panel stays open.
     */
    private void openCustomerModal() {
        Customer customer = new Customer();

        if (filterGroup.getSelected() == phoneFilter && searchField.getText() != null && !searchField.getText().isEmpty()) {
            customer.setHomeNumber(searchField.getText());
        } else if (phoneNumber != null && !phoneNumber.isEmpty()) {
            customer.setHomeNumber(phoneNumber);
        }

        if (filterGroup.getSelected() == nameFilter && searchField.getText() != null && !searchField.getText().isEmpty()) {
            customer.setName(searchField.getText());
        } else if (name != null && !name.isEmpty()) {
            customer.setName(name);
        }

        Customer c = null;

        if (FormManager.getMode() == FormManager.MOBILE) {
            com.selnoto.one.ui.mobile.CustomerSetup customerSetup = new com.selnoto.one.ui.mobile.CustomerSetup(customer);
            customerSetup.hideSearch();
            c = com.selnoto.one.ui.mobile.CustomerSetup.show(customerSetup);
        } else {
            CustomerSetup customerSetup = new CustomerSetup(customer);
            customerSetup.hideSearch();
            new Modal(ResourceBundle.getInstance().getString("CUSTOMER"), customerSetup).show();
            c = customerSetup.getCustomer();
        }

        setNewCustomer(c);
    }

    /**
     * Only a created customer closes the panel; null keeps the search open.
     */
    private void setNewCustomer(Customer customer) {
        if (customer != null) {
            isNew = true;
            this.customer = customer;
            Utilities.close(this);
        }
    }

    /**
     * Handles customers that arrive from reader events. It enables submit and sets its button
     * released before closing, matching the state of a normal selection.
     */
    private void customerFound(Customer customer) {
        this.customer = customer;
        submit.setEnabled(true);
        submit.getButton().setReleased();
        Utilities.close(this);
    }

    /**
     * Submit is enabled only while at least one row is selected.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        submit.setEnabled(selectedRows.size() > 0);
    }

    /**
     * While attached, the panel receives event messages, the chip reader is enabled, and the card
     * and bar code readers are switched to customer mode.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setChipReaderEnabled(true);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);
        getComponentForm().setFormBottomPaddingEditingMode(true);
        revalidate();
    }

    /**
     * Removes the listener and disables the chip reader when the panel leaves the form.
     */
    @Override
    protected void deinitialize() {
        Manager.setChipReaderEnabled(false);
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    /**
     * Reader results are handed to the UI thread through callSerially before they touch the panel.
     * A Customer is taken directly. A Card is looked up as a chip card customer only when it has a
     * non-empty kind and an owner id.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof Customer) {
            Display.getInstance().callSerially(() -> customerFound((Customer) event.getMappable()));
        } else if (event.getMappable() instanceof Status) {
            Status status = (Status) event.getMappable();
            String msg = status.getMessage();
            if (msg != null && !msg.isEmpty()) {
            }
        } else if (event.getMappable() instanceof Card) {
            Card card = (Card) event.getMappable();
            Display.getInstance().callSerially(
                    () -> {
                        if (card.getKind() != null && !card.getKind().isEmpty() && card.getOwnerId() != null) {
                            Customer c = Manager.getChipCardCustomer(card);
                            if (c != null) {
                                customerFound(c);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Result of a search: the chosen or created customer, which may be null, and whether New was
     * used.
     */
    public static class CustomerInfo {
        private Customer customer;
        private boolean isNew;

        public CustomerInfo(Customer customer, boolean isNew) {
            this.customer = customer;
            this.isNew = isNew;
        }

        public void setCustomer(Customer customer) {
            this.customer = customer;
        }

        public Customer getCustomer() {
            return customer;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }

        public boolean isNew() {
            return isNew;
        }

    }

    /**
     * Looks up to 20 customers by phone number without opening the panel. It returns null when the
     * first mappable is not a Customer, or when any exception occurs, which is logged.
     */
    public static ArrayList<Customer> getCustomer(String phoneNumber) {
        ArrayList<Customer> customers = null;

        try {
            String url = "/ui/customer?limit=20&offset=0&filter=phone&search=" + Util.encodeUrl(phoneNumber);
            ResponseEventMessage response =
                    FormManager.WSSERVICE.getRequest(url, 60000, true);

            List<Mappable> mappables = response.getMappables();
            Mappable mappable = response.getMappable();
            if (mappable instanceof Customer) {
                customers = new ArrayList(mappables);
            }
        } catch (Exception e) {
            Log.e(e);
        }

        return customers;
    }

}
