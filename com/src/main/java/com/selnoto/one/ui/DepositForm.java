/*
 * Collects a customer and, depending on mode, an amount and reference for a deposit, then hands
 * the result back to the caller once OK closes the dialog. The customer can come from the search
 * dialog, a typed number, a card swipe, reader events, or the checked-out order; each path ends in
 * setCustomer or sets the field text, then calls updateOk to re-evaluate the OK button. In
 * ACTIVATE mode OK first creates the customer on the server. A caller builds the form, calls show,
 * and gets null unless OK succeeded.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.table.TableLayout;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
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
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.util.Map;

/**
 * Modes: NORMAL asks for customer, amount and reference; TRANSFER_TO asks for customer only;
 * ACTIVATE takes a typed, swiped or scanned number as the new customer's name and card number.
 * Card and bar code events arrive through fireEvent while the form is on screen.
 */
public class DepositForm extends Container implements EventMessageListener {
    public static final int NORMAL = 0;
    public static final int TRANSFER_TO = 1;
    public static final int ACTIVATE = 2;
    /**
     * Used in ACTIVATE mode when the user lacks manual activation rights. On a tap it asks
     * FormManager for permission; a non-null answer counts as granted. It then swaps itself for a
     * listener that opens the numpad directly, so later taps do not ask again.
     */
    public class GetPermissionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            if (FormManager.isGranted("ACTIVATE_DEPOSIT_MANUAL") != null) {
                customerInput.removePointerReleasedListener(this);
                customerInput.addPointerReleasedListener(ev -> enterNumber());
                enterNumber();
            }
        }
    }
    private final SelnotoInput customerInput = new SelnotoInput();
    private final SelnotoInput amountInput = new SelnotoInput(ResourceBundle.getInstance().getString("AMOUNT"), 0l);
    private final SelnotoInput referenceInput = new SelnotoInput(SelnotoInput.STRING, "", ResourceBundle.getInstance().getString("REFERENCE"), null, 30);
    private final Label balanceLabel = new Label();
    private final Deposit deposit = new Deposit();
    private final int margin = Utilities.getMargin();
    /**
     * Raw track data from the last card read in ACTIVATE mode; ok() copies these tracks onto the
     * new customer, and a typed number clears it.
     */
    private CardData cardData;
    /**
     * Set only when OK completes; getDepositInfo returns null while it is false.
     */
    private boolean submitted;
    private int mode;
    private SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(ev -> ok()).build();

    /**
     * Opens a numpad seeded with the current text if it is numeric, otherwise 0. Only a non-empty
     * result replaces the text. cardData is then cleared so a typed number is not saved with
     * tracks from an earlier swipe.
     */
    private void enterNumber() {
        Numpad numpad = new Numpad();
        long init = !customerInput.getText().isEmpty() && StringUtils.isNumeric(customerInput.getText()) ? Long.parseLong(customerInput.getText()) :
                0;
        numpad.setHint(Long.toString(init));
        numpad.setFieldWidth(7);
        String number = Numpad.getNumberStr(ResourceBundle.getInstance().getString("NUMBER"), numpad);
        if (number != null && !number.isEmpty()) {
            customerInput.setText(number);
            cardData = null;
            updateOk();
        }
    }
    public DepositForm() {
        this(NORMAL);
    }
    
    public DepositForm(int mode) {
        super(new BorderLayout());
        Font font = Utilities.font(Configuration.getFontSize());
        Container form = new Container();
        Container buttons = new Container(new FlowLayout(Component.CENTER));

        Label customerLabel = new Label(ResourceBundle.getInstance().getString("CUSTOMER") + ": ");
        Label amountLabel = new Label(ResourceBundle.getInstance().getString("AMOUNT") + ": ");
        Label referenceLabel = new Label(ResourceBundle.getInstance().getString("REFERENCE") + ": ");

        SelnotoButton search = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("SEARCH").toUpperCase()).setFont(font).addActionListener(ev -> enterCustomer()).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).build();
        
        // Must be stored before the listeners and layout below, which branch on it.
        this.mode = mode;
        
        customerInput.setFocusable(true);
        customerInput.setGrabsPointerEvents(true);
        // A tap on the customer field opens the numpad in ACTIVATE mode and the customer search
        // otherwise. Search is disabled in ACTIVATE because a new customer has no record to find
        // yet.
        if (mode == ACTIVATE) {
            if (Manager.getUser().isGranted("ACTIVATE_DEPOSIT_MANUAL")) {
                customerInput.addPointerReleasedListener(ev -> enterNumber());
            } else {
                customerInput.addPointerReleasedListener(new GetPermissionListener());
            }
            search.setEnabled(false);
        } else {
            customerInput.addPointerReleasedListener(ev -> enterCustomer());
        }
        
        customerLabel.getAllStyles().setFont(font);
        amountLabel.getAllStyles().setFont(font);
        referenceLabel.getAllStyles().setFont(font);
        balanceLabel.getAllStyles().setFont(font);

        customerLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        referenceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        balanceLabel.getAllStyles().setMarginLeft(margin);
        
        amountInput.setAmount(deposit.getAmount());
        // Every edit of the amount is copied into the deposit and re-checks OK.
        amountInput.addDataChangedListener((type, index) -> enterAmount());
        
        // TRANSFER_TO shows no amount or reference, so the deposit keeps the amount it was created
        // with. The empty cell in row two puts the balance under the customer field.
        if (mode == TRANSFER_TO) {
            form.setLayout(new TableLayout(2, 3));
            form.add(new TableLayout.Constraint().wp(20).ha(3), customerLabel).
                    add(new TableLayout.Constraint().wp(60), customerInput).
                    add(new TableLayout.Constraint().wp(20), search).
                    add(new TableLayout.Constraint().wp(20), "").
                    add(new TableLayout.Constraint().wp(60), balanceLabel);
        } else {
            // Row one: label, input spanning two columns, search. Row two: amount label, amount,
            // balance, empty cell. Row three: reference label, and input spanning two columns.
            form.setLayout(new TableLayout(3, 4));
            form.add(new TableLayout.Constraint().wp(20).ha(3), customerLabel).
                    add(new TableLayout.Constraint().hs(2), customerInput).
                    add(new TableLayout.Constraint().wp(20), search).
                    add(new TableLayout.Constraint().ha(3), amountLabel).
                    add(new TableLayout.Constraint().wp(30), amountInput).
                    add(new TableLayout.Constraint().wp(30), balanceLabel).
                    add(new TableLayout.Constraint().wp(20), "").
                    add(new TableLayout.Constraint().ha(3), referenceLabel).
                    add(new TableLayout.Constraint().hs(2), referenceInput);
        }
        // Disabled before the order prefill below, so updateOk inside setCustomer can still enable
        // it.
        ok.setEnabled(false);

        setSameHeight(customerInput, amountInput, referenceInput, search);
        setSameSize(ok, cancel);
        buttons.add(cancel);
        buttons.add(ok);

        if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getCustomer() != null) {
            setCustomer(FormManager.getCheckedOutOrder().getCustomer());
        }
        
        add(BorderLayout.CENTER, form);
        add(BorderLayout.SOUTH, buttons);
    }

    /**
     * In ACTIVATE mode a Customer is built from the entered number, plus any Base64-decoded
     * tracks, and sent with a PUT to /ui/customer. A returned Customer fills the deposit and
     * closes the form. A returned Status is shown as a notification, and the form stays open for
     * another try. Exceptions are only logged. The processing dialog is closed in finally on every
     * path. Other modes only mark the form submitted and close it.
     */
    private void ok() {
        if (mode == ACTIVATE) {
            Customer customer = new Customer();
            Store store = Manager.getStore();
            String num = customerInput.getText();
            customer.setName(num);
            customer.setFirstName("");
            customer.setLastName("");
            // The typed number is both the name and the card number.
            customer.setCardNumber(Manager.getStore(), num);
            if (cardData != null) {
                if (cardData.getTrack1() != null) {
                    customer.setTrack1(store, Base64.decode(cardData.getTrack1().getBytes()));
                }
                if (cardData.getTrack2() != null) {
                    customer.setTrack2(store, Base64.decode(cardData.getTrack2().getBytes()));
                }
                if (cardData.getTrack3() != null) {
                    customer.setTrack3(store, Base64.decode(cardData.getTrack3().getBytes()));
                }
            }
            AsyncModal.showProcessing();
            try {
                Status status;
                RequestEventMessage response = FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                Mappable mappable = response.getMappable();
                if (mappable instanceof Customer) {
                    customer = (Customer) mappable;
                    deposit.setCustomerId(customer.getId());
                    deposit.setCustomerName(customer.getName());
                    submitted = true;
                    Utilities.close(this);
                } else if (mappable instanceof Status) {
                    status = (Status) mappable;
                    new Notification(ResourceBundle.getInstance().getString("CUSTOMER"), status.getMessage()).show();
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }

        } else {
            submitted = true;
            Utilities.close(this);
        }
    }
    
    /**
     * Reads a card through the swipe terminal, if one is configured. In ACTIVATE mode the tracks
     * fill the number field. Otherwise the card data is sent to the server to look up an existing
     * customer.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal swipe = AsyncModal.swipe(terminalClient);
            try {
                // The response object carries the card data out of the lambda, because the lambda
                // cannot assign to a local variable. invokeAndBlock runs the blocking read without
                // freezing the UI.
                ResponseEventMessage response = new ResponseEventMessage();
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                });

                PaymentCardData paymentCardData = (PaymentCardData) response.getMappable();
                if (paymentCardData != null) {
                    if (mode == ACTIVATE) {
                        cardData = paymentCardData;
                        // The length check is on the Base64 text. The decoded track loses its
                        // first and last character, so a 6-character decoded track shows its
                        // characters 1 to 4. Track 1 wins over 2, and 2 over 3. If no track is
                        // usable, cardData is cleared and the field is left as it was.
                        if (cardData.getTrack1() != null && cardData.getTrack1().length() > 2) {
                            String s = new String(Base64.decode(cardData.getTrack1().getBytes()));
                            customerInput.setText(s.substring(1, s.length() - 1));
                        } else if (cardData.getTrack2() != null && cardData.getTrack2().length() > 2) {
                            String s = new String(Base64.decode(cardData.getTrack2().getBytes()));
                            customerInput.setText(s.substring(1, s.length() - 1));
                        } else if (cardData.getTrack3() != null && cardData.getTrack3().length() > 2) {
                            String s = new String(Base64.decode(cardData.getTrack3().getBytes()));
                            customerInput.setText(s.substring(1, s.length() - 1));
                        } else {
                            cardData = null;
                        }
                        updateOk();
                    } else {
                        Store store = Manager.getStore();
                        int connectTimeout = Configuration.getSocketConnectTimeout();
                        int readTimeout = Configuration.getSocketReadTimeout();
                        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

                        // POSTs the card data as JSON to the store's server. Basic auth uses the
                        // store id as user and the device id as password, and the store's connect
                        // and read timeouts apply.
                        FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
                                .timeout(connectTimeout)
                                .readTimeout(readTimeout)
                                .body(mapper.writeValueAsString(paymentCardData))
                                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                .jsonContent(), connectTimeout, readTimeout);

                        // A failed lookup leaves the form unchanged. A successful one is parsed
                        // into a Customer and applied as if it had been chosen in search.
                        if (result.getStatus().isSuccess()) {
                            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                            Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                            setCustomer(factory.create(Customer.class, data));
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                // The swipe modal is closed even when the read or lookup throws.
                if (swipe != null) {
                    swipe.dispose();
                }
            }
        }
    }
    
    /**
     * The search dialog may return no customer; the form is then left unchanged.
     */
    private void enterCustomer() {
        SearchCustomer.CustomerInfo customerInfo;
        customerInfo = SearchCustomer.show();
        if (customerInfo.getCustomer() != null) {
            setCustomer(customerInfo.getCustomer());
        }
    }

    /**
     * Fills the deposit and field at once. The balance is fetched on FormManager.THREAD, because
     * getBalance may contact the store. The label is then updated back on the UI thread with
     * callSerially. revalidate lays the new text out. A null balance leaves the label unchanged.
     */
    private void setCustomer(Customer customer) {
        deposit.setCustomerId(customer.getId());
        deposit.setCustomerName(customer.getName());
        customerInput.setText(customer.getName());
        updateOk();
        FormManager.THREAD.run(() -> {
            try {
                Long balance = customer.getBalance(Manager.getStore());
                if (balance != null) {
                    Display.getInstance().callSerially(() -> {
                        balanceLabel.setText(ResourceBundle.getInstance().getString("BALANCE") + ": " + Formatter.formatCurrency(balance));
                        revalidate();
                    });
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        });
    }
    
    private void enterAmount() {
        deposit.setAmount(amountInput.getAmount());
        updateOk();
    }
    
    /**
     * OK needs a customer id and a positive amount. TRANSFER_TO needs only the id. ACTIVATE is
     * enabled by any non-empty number, because the id exists only after ok() creates the customer.
     * Example: NORMAL with a customer and amount 0 is disabled; the same in TRANSFER_TO is
     * enabled.
     */
    private void updateOk() {
        ok.setEnabled((deposit.getCustomerId() != null && (deposit.getAmount() > 0 || mode == TRANSFER_TO)) || (mode == ACTIVATE && !customerInput.getText().isEmpty()));
    }
    
    public boolean isSubmitted() {
        return submitted;
    }
    
    /**
     * The reference is copied from its field only now, so edits up to the moment of closing count.
     * Returns null when the form was cancelled.
     */
    public Deposit getDepositInfo() {
        Deposit result = null;
        if (submitted) {
            deposit.setReference(referenceInput.getText());
            result = deposit;
        }
        return result;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);
        // ACTIVATE puts both readers in plain mode so raw card data and bar codes reach fireEvent.
        // The other modes use customer mode, where the reader may deliver a Customer.
        Manager.setCardReaderMode(this.mode == ACTIVATE ? Manager.CARD_READER_MODE_PLAIN : Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setBarCodeReaderMode(this.mode == ACTIVATE ? Manager.BAR_CODE_READER_MODE_PLAIN : Manager.BAR_CODE_READER_MODE_CUSTOMER);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    /**
     * Events can arrive off the UI thread, so every field update goes through callSerially. A card
     * read uses the same track rule as swipe(). A bar code only sets the text, so outside ACTIVATE
     * it does not change the selected customer. A Customer event selects that customer.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof CardData) {
            cardData = (CardData) event.getMappable();
            Display.getInstance().callSerially(() -> {
                if (cardData.getTrack1() != null && cardData.getTrack1().length() > 2) {
                    String s = new String(Base64.decode(cardData.getTrack1().getBytes()));
                    customerInput.setText(s.substring(1, s.length() - 1));
                } else if (cardData.getTrack2() != null && cardData.getTrack2().length() > 2) {
                    String s = new String(Base64.decode(cardData.getTrack2().getBytes()));
                    customerInput.setText(s.substring(1, s.length() - 1));
                } else if (cardData.getTrack3() != null && cardData.getTrack3().length() > 2) {
                    String s = new String(Base64.decode(cardData.getTrack3().getBytes()));
                    customerInput.setText(s.substring(1, s.length() - 1));
                } else {
                    cardData = null;
                }
                updateOk();
            });
        } else if (event.getMappable() instanceof BarCodeFormatter) {
            BarCodeFormatter barCodeFormatter = (BarCodeFormatter) event.getMappable();
            Display.getInstance().callSerially(() -> {
                customerInput.setText(barCodeFormatter.getBarCode());
                updateOk();
            });
        } else if (event.getMappable() instanceof Customer) {
            Customer customer = (Customer) event.getMappable();
            Display.getInstance().callSerially(() -> setCustomer(customer));
        }
    }

    /**
     * The swipe button is added only when a swipe terminal exists. The result is read once
     * modal.show() returns, so it is null unless OK closed the dialog.
     */
    public static Deposit show(String titleText, DepositForm depositForm) {
        Modal modal = new Modal(ResourceBundle.getInstance().getString("MAIN_MENU_DEPOSITS") + " (" + titleText + ")", depositForm);
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            modal.setSwipe(ev -> depositForm.swipe());
        }
        modal.show();
        return depositForm.getDepositInfo();
    }

    public static Deposit show(String titleText) {
        return show(titleText, new DepositForm());
    }
}
