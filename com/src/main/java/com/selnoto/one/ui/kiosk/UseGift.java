/*
 * Builds the kiosk panel where a customer identifies a gift card, offering login, card insertion,
 * bar code scanning and typed number entry depending on configuration and device support. Every
 * path ends in submit, which stores the found Customer and passes the panel to Utilities.close.
 * show() wraps the panel in a Modal and then reads that stored customer, or, when no option beyond
 * typing is available, goes straight to a numpad lookup. Typed and scanned numbers are looked up
 * through byNumber on the web-service client. Card data is posted to the store server. While the
 * panel is initialized it also reacts to Scan and Customer events from the web service.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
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
import com.selnoto.touchscreen.ui.Scan;
import com.selnoto.util.ResourceBundle;

import java.util.Map;

public class UseGift extends Container implements EventMessageListener {
    
    /**
     * Base spacing unit; the option buttons and the "OR" labels use twice this value as their top
     * or side margins.
     */
    private final int margin = Utilities.getMargin();
    /**
     * Shows the last number typed; tapping it opens the same numpad as the enter-number button,
     * and its preferred width sets half the minimum width of each option button.
     */
    private final SelnotoInput input = new SelnotoInput();
    /**
     * Stays null until submit runs, so a caller reading it after the panel closes gets null when
     * nothing was found or the user backed out.
     */
    private Customer customer;
    
    public UseGift() {
        super(new BorderLayout());
        
        Container panel = new Container(BoxLayout.y());
        
        com.codename1.ui.Font fontOr = Utilities.font(Configuration.getKioskGiftOrFontSize(), "MainBold");
        Font font = Utilities.font(Configuration.getKioskGiftButtonsFontSize(), "MainBold");
        SelnotoButton enterCardNumber = new SelnotoButton.Builder()
                .setFont(font)
                .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                .setFontColor(0xffffff)
                .setText(ResourceBundle.getInstance().getString("ENTER_NUMBER").toUpperCase())
                .setMargin(0, 0, 0, 0)
                .addActionListener(ev -> enterNumber())
                .build();

        // Each optional block adds its button and then an "OR" label, so the options stack as
        // login, insert card, scan, and finally the typed-number field.
        if(Configuration.isKioskCustomerLoginEnabled()) {
            Label or = new Label(ResourceBundle.getInstance().getString("OR").toUpperCase());
            SelnotoButton login = new SelnotoButton.Builder()
                    .setFont(font)
                    .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                    .setFontColor(0xffffff)
                    .setText(ResourceBundle.getInstance().getString("LOGIN").toUpperCase())
                    .setIcon("customer")
                    .setTextPosition(Label.BOTTOM)
                    .setIconScalar(2f)
                    .setMargin(margin * 2, 0, 0, 0)
                    .setMinWidth(input.getPreferredW() / 2)
                    .addActionListener(ev -> CustomerLogin.show())
                    .build();
            
            or.getAllStyles().setAlignment(Component.CENTER);
            or.getAllStyles().setFont(fontOr);
            or.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            or.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);

            
            panel.add(FlowLayout.encloseCenter(login));
            panel.add(or);
        }
        
        // The insert-card option needs either a terminal client for the swipe button or a
        // keyboard-wedge card reader; swipe() checks them in that order.
        if((Utilities.getSwipeButtonTerminalClient() != null || Configuration.isCardReaderKeyboardWedge()) && !Configuration.isKioskGiftCardSwipingDisabled()) {
            Label or = new Label(ResourceBundle.getInstance().getString("OR").toUpperCase());
            SelnotoButton insertCard = new SelnotoButton.Builder()
                    .setFont(font)
                    .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                    .setFontColor(0xffffff)
                    .setText(ResourceBundle.getInstance().getString("INSERT_CARD").toUpperCase())
                    .setIcon("insert-card")
                    .setTextPosition(Label.BOTTOM)
                    .setIconScalar(2f)
                    .setMargin(margin * 2, 0, 0, 0)
                    .addActionListener(ev -> swipe())
                    .setMinWidth(input.getPreferredW() / 2)
                    .build();
            
            or.getAllStyles().setAlignment(Component.CENTER);
            or.getAllStyles().setFont(fontOr);
            or.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            or.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);

            panel.add(FlowLayout.encloseCenter(insertCard));
            panel.add(or);
        }
        
        
        input.setFont(font);
        if(Manager.supportsScan() && !Configuration.isKioskBarcodeScanningDisabled()) {
            Label or = new Label(ResourceBundle.getInstance().getString("OR").toUpperCase());
            SelnotoButton scan = new SelnotoButton.Builder()
                    .setFont(font)
                    .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                    .setFontColor(0xffffff)
                    .setText(ResourceBundle.getInstance().getString("SCAN_BAR_CODE").toUpperCase())
                    .setIcon("bar-code")
                    .setTextPosition(Label.BOTTOM)
                    .setIconScalar(2f)
                    .setMargin(0, 0, 0, 0)
                    .setMinWidth(input.getPreferredW() / 2)
                    .build();
            
            // A keyboard-wedge reader goes through ScanBarcode in scan(); otherwise Manager.scan()
            // starts the device scanner, and its result is expected to arrive as a Scan event in
            // fireEvent.
            if(Configuration.isBarcodeReaderKeyboardWedge()) {
                scan.addActionListener(ev -> scan());
            } else {
                scan.addActionListener(ev -> Manager.scan());
            }
            
            or.getAllStyles().setAlignment(Component.CENTER);
            or.getAllStyles().setFont(fontOr);
            or.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            or.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);

            panel.add(FlowLayout.encloseCenter(scan));
            panel.add(or);            
        }
                
        input.setColumns(15);
        // Tapping the field opens the numpad instead of editing the field in place.
        input.addPointerReleasedListener(ev -> {
           enterNumber();
        });
        
        // Makes the input field and the enter-number button the same size so they line up in the
        // centered column.
        setSameSize(input, enterCardNumber);
        
        panel.add(BoxLayout.encloseY(
                FlowLayout.encloseCenter(input),
                FlowLayout.encloseCenter(enterCardNumber)
        ));
        add(BorderLayout.CENTER, panel);
    }

    /**
     * A null result from the numpad leaves the field unchanged. An empty string clears the field
     * but skips the lookup, and any other value is looked up at once.
     */
    private void enterNumber() {
        Numpad numpad = new Numpad();
        numpad.setFieldWidth(7);
        String number = Numpad.getNumberStr(ResourceBundle.getInstance().getString("GIFT_CARD"), numpad);
        if(number != null) {
            input.setText(number);
            if(!number.isEmpty()) {
                tryNumber(number);
            }
        }
    }

    public Customer getCustomer() {
        return customer;
    }
    
    /**
     * With a terminal client, reads card data and resolves it to a customer on the server. With a
     * keyboard-wedge reader, InsertCard returns the customer directly.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if(terminalClient != null) {
            AsyncModal insertCard = InsertCard.showAsync();
            try {
                ResponseEventMessage response = new ResponseEventMessage();
                // invokeAndBlock keeps the UI responsive while waiting on the terminal; the
                // response object carries the result out of the lambda, which cannot assign a
                // local variable.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        response.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });
                // Null when the terminal returned nothing or threw, in which case no request is
                // sent and the panel stays open.
                PaymentCardData paymentCardData = (PaymentCardData) response.getMappable();
                
                if(paymentCardData != null) {
                    Store store = Manager.getStore();
                    int connectTimeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

                    // Authenticates with the store id as user and the device UDID as password, and
                    // sends the card data serialized as JSON.
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store)  + "/customer/byCardData")
                            .timeout(connectTimeout)
                            .readTimeout(readTimeout)
                            .body(mapper.writeValueAsString(paymentCardData))
                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeout, readTimeout);
                    
                    // A non-success status closes the prompt in finally but shows no message and
                    // leaves the panel open for another attempt.
                    if(result.getStatus().isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        Map<String,Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        Customer customer = factory.create(Customer.class, data);
                        // The prompt is dismissed before submit so it is gone before the panel
                        // closes; the finally block disposes it again in every case.
                        insertCard.dispose();
                        submit(customer);
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                if(insertCard != null) {
                    insertCard.dispose();
                }
            }
        } else if(Configuration.isCardReaderKeyboardWedge()) {
            Customer customer = InsertCard.getCustomer();
            if(customer != null) {
                submit(customer);
            }
        }


    }

    /**
     * Used only with a keyboard-wedge bar code reader; a null result means no customer was
     * resolved and nothing changes.
     */
    private void scan() {
        Customer customer = ScanBarcode.show();
        if(customer != null) {
            submit(customer);
        }
    }

    
    /**
     * Treats the scanned content as a gift card number, so scans go through the same lookup and
     * not-found notification as typed numbers.
     */
    private void processScan(Scan scan) {
        tryNumber(scan.getContent());
    }
            
    private void tryNumber(String number) {
        Customer customer = byNumber(number);
        if(customer != null) {
            submit(customer);
        }
    }
    
    /**
     * Blank or whitespace-only input skips the request but still shows the not-found notification.
     * Any exception, or a reply that is not a Customer, also ends as null with that notification.
     */
    private static Customer byNumber(String number) {
        Customer customer = null;
        if(number != null && !number.isEmpty() && !number.trim().isEmpty()) {
            AsyncModal.showProcessing();
            try {
                // The number is URL-encoded twice before it is appended as the search value; the
                // query asks for up to 20 customers filtered by number.
                String url = "/ui/customer?limit=20&offset=0&filter=number&search=" + Util.encodeUrl(Util.encodeUrl(number));
                // Waits up to 60000 ms for the reply; the processing overlay stays up until the
                // finally block removes it, even when the request throws.
                ResponseEventMessage response = FormManager.WSSERVICE.getRequest(url, 60000, true);
                Mappable mappable = response.getMappable();
                if(mappable instanceof Customer) {
                    customer = (Customer) mappable;
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }            
        }
        
        if(customer == null) {
            new Notification(ResourceBundle.getInstance().getString("ERROR"), 
                    ResourceBundle.getInstance().getString("GIFT_CARD_NOT_FOUND")).show();
        }
        return customer;
    }
    
    /**
     * Every successful path ends here; the stored customer is what show() returns.
     */
    private void submit(Customer customer) {
        this.customer = customer;
        Utilities.close(this);
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // The listener is registered only while the panel is displayed, and it is removed in
        // deinitialize(). Reader mode is BAR_CODE_READER_MODE_CUSTOMER for a keyboard-wedge bar
        // code reader and BAR_CODE_READER_MODE_PLAIN otherwise.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setBarCodeReaderMode(Configuration.isBarcodeReaderKeyboardWedge() ? Manager.BAR_CODE_READER_MODE_CUSTOMER : Manager.BAR_CODE_READER_MODE_PLAIN);
    }

    @Override
    protected void deinitialize() {
        super.deinitialize();
        // Unregisters the listener added in initComponent so a panel that is no longer shown stops
        // reacting to scans and customer events.
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }

    @Override
    public void fireEvent(EventMessage event) {
        // callSerially moves the handling onto the UI thread, whatever thread delivers the event.
        // Other event payloads are ignored.
        if(event.getMappable() instanceof Scan) {
            Scan scan = (Scan)event.getMappable();
            Display.getInstance().callSerially(() -> {
                processScan(scan);
            });
        } else if(event.getMappable() instanceof Customer) {
            Customer customer = (Customer)event.getMappable();
            Display.getInstance().callSerially(() -> {
                submit(customer);
            });
        }        
    }
    
    /**
     * Returns the chosen customer, or null when none was found or the entry was cancelled.
     */
    public static Customer show() {
        Customer customer = null;
        // Since && binds tighter than ||, this reads login OR (swipe source AND swiping allowed)
        // OR (scan supported AND scanning allowed), which matches the conditions the constructor
        // uses to add each option.
        if(Configuration.isKioskCustomerLoginEnabled() || (Utilities.getSwipeButtonTerminalClient() != null || Configuration.isCardReaderKeyboardWedge()) && !Configuration.isKioskGiftCardSwipingDisabled() || (Manager.supportsScan() && !Configuration.isKioskBarcodeScanningDisabled())) {
            UseGift useGift = new UseGift();
            Modal modal = new Modal(ResourceBundle.getInstance().getString("GIFT_CARD"), useGift);
            modal.show();
            customer = useGift.getCustomer();
        } else {
            // With no option beyond typing, the panel is skipped and the numpad result goes
            // straight to byNumber; an empty or null result returns null without a notification.
            Numpad numpad = new Numpad();
            numpad.setFieldWidth(7);
            String number  = Numpad.getNumberStr(ResourceBundle.getInstance().getString("GIFT_CARD"), numpad);
            if(number != null && !number.isEmpty()) {
                customer = byNumber(number);
            }
        }
        
        return customer;
    }
}
