/*
 * Lets a user look up, validate and save a customer from a screen container, and keeps that
 * customer in step with the web service and card readers. The constructor picks delivery, take-out
 * or admin mode from the checked-out order, and that mode then drives what verifyCustomer
 * requires. The customer field is shared by every action: subclasses copy screen fields into it,
 * the service replaces it after a save, and pushed events or chip cards swap it through
 * setCustomer. Listener registration and reader modes are switched on in initComponent and off in
 * deinitialize, so events only reach a container that is on screen.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.Layout;
import com.codename1.util.Base64;
import com.selnoto.CustomerOrder;
import com.selnoto.IntegrationManager;
import com.selnoto.Store;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.WineemotionCardMenu;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

/**
 * Subclasses own the input fields and supply the abstract hooks at the end, which these shared
 * actions call to read fields, show a customer or close the screen.
 */
public abstract class CustomerSetupAdapter extends Container implements EventMessageListener {
    /**
     * mode stays at this default of 0 when there is no checked-out order, so admin mode means
     * setup outside an order.
     */
    protected static final int ADMIN_MODE = 0;
    protected static final int ORDER_DELIVERY_MODE = 1;
    protected static final int ORDER_TAKE_OUT_MODE = 2;
    
    protected Customer customer = new Customer();
    protected String customerMessage = "";
    protected int mode;
    /**
     * Becomes true only in saveCustomer(true), so getCustomer hands out a customer only after a
     * save that also closed the screen.
     */
    protected boolean submitted;
    /**
     * Enabled by fireEvent only for card kinds "1", "3" and "4".
     */
    protected SelnotoButton chipButton;
    /**
     * Holds the last chip card of a supported kind, or null; cardMenu does nothing while it is
     * null.
     */
    protected Card card;

    public CustomerSetupAdapter(Layout layout) {
        super(layout);
        // Catering and delivery orders give ORDER_DELIVERY_MODE, any other type gives
        // ORDER_TAKE_OUT_MODE, and no order leaves ADMIN_MODE.
        if(FormManager.getCheckedOutOrder() != null) {
            switch(FormManager.getCheckedOutOrder().getType()) {
                // Only order types TYPE_CATERING and TYPE_DELIVERY count as delivery. Every other
                // order type is treated as take-out.
                case CustomerOrder.TYPE_CATERING:
                case CustomerOrder.TYPE_DELIVERY:
                    mode = ORDER_DELIVERY_MODE;
                    break;
                default:
                    mode = ORDER_TAKE_OUT_MODE;
                    break;
            }
        }
    }

    public Customer getCustomer() {
        // Returns null until a save has closed the screen, so a cancelled setup yields no
        // customer.
        return submitted ? customer : null;
    }

    
    protected void orders() {
        try {
            // Builds the path from the customer id, for example id 42 gives
            // "/ui/customer/42/orders"; a response that is not a list shows nothing.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/customer/" + customer.getId() + "/orders");
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableList) {
                MappableList mappableList = (MappableList)mappable;
                OrderWindow orderWindow = OrderWindow.show(mappableList.getList());
                if(orderWindow.isReOrdering()) {
                    // Re-ordering saves the customer and closes the screen, so the caller's
                    // getCustomer then returns it.
                    saveCustomer(true);
                }
            }
        } catch(Exception e) {
            Log.e(e);
        } 
    }
    
    protected void emailCustomerCard() {
        // Copies the screen fields into customer first, so the service emails what is currently
        // shown rather than the last saved state.
        updateCustomerFromFields();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/customer/emailCard", new Mappable[] { customer });
            Mappable mappable = response.getMappable();
            if(mappable instanceof Status) {
                Status status = (Status)mappable;
                if(status.isError()) {
                    (new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("EMAIL_NOT_SENT"))).show();
                } else {
                    (new Notification(ResourceBundle.getInstance().getString("CUSTOMER"), ResourceBundle.getInstance().getString("EMAIL_SENT_SUCCESSFULLY"))).show();
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }         
    }
    
    protected void printCustomerCard() {
        updateCustomerFromFields();
        try {
            // The response is ignored; only an exception is logged.
            FormManager.WSSERVICE.postRequest("/ui/customer/printCard", new Mappable[] { customer });
        } catch(Exception e) {
            Log.e(e);
        }         
    }
        
    protected boolean saveCustomer(boolean closeAfterSaving) {
        boolean saved = false;
        // Turns chip events off for the whole save so a card read cannot swap the customer
        // mid-request; the outer finally turns them back on even if showing the processing modal
        // throws.
        Manager.setChipReaderEnabled(false);
        try {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                Mappable mappable = response.getMappable();
                if(mappable instanceof Customer) {
                    // The returned customer replaces the local one, so values the server assigns,
                    // such as a new id, are kept.
                    customer = (Customer)mappable;
                    saved = true;
                    if(closeAfterSaving) {
                        submitted = true;
                        cancel();
                    }
                } else if(mappable instanceof Status) {
                    Status status = (Status)mappable;
                    mappable = status.getStatus();
                    if(mappable instanceof Customer) {
                        Customer c = (Customer)mappable;
                        (new Notification(ResourceBundle.getInstance().getString("CUSTOMER"), status.getMessage())).show();
                        setCustomer(c);
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        } finally {
            Manager.setChipReaderEnabled(true);
        }
        return saved;
    }

    /**
     * Returns false after showing one notification; the first failing rule wins, and the address
     * rule is checked only after the name and phone rules pass.
     */
    protected boolean verifyCustomer(String name, String homeNumber, String cellNumber, String address, String city, String state, String zip) {
        Store store = Manager.getStore();
        boolean verified = true;
        byte[] track1 = customer.getTrack1(store);
        byte[] track2 = customer.getTrack2(store);
        byte[] track3 = customer.getTrack3(store);
        String cardNumber = customer.getCardNumber(store);
        boolean useWineEmotion = IntegrationManager.useWineEmotion(store);
        boolean useEBeer = IntegrationManager.useEBeer(store);
        
        if(name.isEmpty()) {
            (new Notification(ResourceBundle.getInstance().getString("ASSOCIATE_CUSTOMER"), ResourceBundle.getInstance().getString("NAME_MISSING"))).show();
            verified = false;
        } else if(mode == ORDER_DELIVERY_MODE || mode == ORDER_TAKE_OUT_MODE) {
            if(homeNumber.isEmpty() && cellNumber.isEmpty()) {
                (new Notification(ResourceBundle.getInstance().getString("ASSOCIATE_CUSTOMER"), ResourceBundle.getInstance().getString("PHONE_NUMBER_MISSING"))).show();
                verified = false;
            }
        } else {
            // In admin mode a phone is needed only when no track or card number is stored, and
            // even then an enabled integration whose phone-not-required parameter is "true" waives
            // it.
            int phoneAndCardPhoneNotRequired = 0;

            if(homeNumber.isEmpty() && cellNumber.isEmpty() && (track1 == null || track1.length == 0) && (track2 == null || track2.length == 0) && (track3 == null || track3.length == 0) && (cardNumber == null || cardNumber.isEmpty())) {
                if(useWineEmotion && Boolean.parseBoolean(store.getParam("WINE_EMOTION_PHONE_NOT_REQUIRED"))) {
                    phoneAndCardPhoneNotRequired++;
                }
                if(useEBeer && Boolean.parseBoolean(store.getParam("E_BEER_PHONE_NOT_REQUIRED"))) {
                    phoneAndCardPhoneNotRequired++;
                }
                // && binds tighter than ||. Example: WineEmotion on with its flag "true" and eBeer
                // off gives a count of 1, so neither side holds and the check passes; with both
                // integrations off it always fails.
                if(!useWineEmotion && !useEBeer || phoneAndCardPhoneNotRequired == 0) {
                    (new Notification(ResourceBundle.getInstance().getString("ASSOCIATE_CUSTOMER"), ResourceBundle.getInstance().getString("PHONE_NUMBER_MISSING"))).show();
                    verified = false;
                }
            }
        }
        
        if(verified) {
            // The address fails only when all four parts are empty; one filled field, such as zip,
            // is enough.
            if((mode == ORDER_DELIVERY_MODE || mode == ORDER_TAKE_OUT_MODE) && (address.isEmpty() && city.isEmpty() && state.isEmpty() && zip.isEmpty())) {
                (new Notification(ResourceBundle.getInstance().getString("ASSOCIATE_CUSTOMER"), ResourceBundle.getInstance().getString("ADDRESS_FIELDS_MISSING"))).show();
                verified = false;
            }
        }

        return verified;
    }
    
    protected void enterTrackData() {
        // A null user means the permission was not granted, and the method then does nothing.
        User user = FormManager.isGranted("SET_CUSTOMER_TRACK_INFO");
        
        if(user != null) {
            Store store = Manager.getStore();
            CardData cardData = null;
            
            if(Manager.getTerminal().getPaymentTerminal() != null) {
                TerminalClient terminalClient = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
                // The payment terminal reads the card only when it can return card data and no
                // local card reader exists; otherwise the SwipeCard dialog is used.
                if(terminalClient.supportsGetPaymentCardData() && Manager.getCardReader() == null) {
                    AsyncModal swipe = AsyncModal.swipe(terminalClient);
                    try {
                        final ResponseEventMessage response = new ResponseEventMessage();
                        // invokeAndBlock runs the blocking terminal call while the UI keeps
                        // processing events; the final response object carries the result out,
                        // since the lambda cannot assign a local.
                        Display.getInstance().invokeAndBlock(() -> { 
                            try {
                                response.setMappable(terminalClient.getPaymentCardData());
                            } catch(Exception e) {
                                Log.e(e);
                            }
                        });
                        cardData = (CardData)response.getMappable();
                    } catch(Exception e) {
                        Log.e(e);
                    } finally {
                        // The swipe modal is disposed whether or not the read succeeded.
                        if(swipe != null) {
                            swipe.dispose();
                        }
                    }
                } else {
                    cardData = SwipeCard.show();
                }
            } else {
                cardData = SwipeCard.show();
            }
            
            if(cardData != null) {
                // Each track arrives as Base64 text, and only tracks that are present overwrite
                // the stored ones, so a missing track keeps its earlier value.
                if(cardData.getTrack1() != null) {
                    customer.setTrack1(store, Base64.decode(cardData.getTrack1().getBytes()));
                }
                
                if(cardData.getTrack2() != null) {
                    customer.setTrack2(store, Base64.decode(cardData.getTrack2().getBytes()));
                }
                
                if(cardData.getTrack3() != null) {
                    customer.setTrack3(store, Base64.decode(cardData.getTrack3().getBytes()));
                }
                
                // The empty flag is judged from the stored tracks after merging, not from what
                // this swipe alone returned.
                if((customer.getTrack1(store) != null && customer.getTrack1(store).length > 0) ||
                        (customer.getTrack2(store) != null && customer.getTrack2(store).length > 0) ||
                        (customer.getTrack3(store) != null && customer.getTrack3(store).length > 0)) {
                    setTrackDataEmpty(false);
                } else {
                    setTrackDataEmpty(true);
                }
            }
        }
    }
    
    protected void loyalty() {
        // An id of -1 marks a customer not yet saved, which has no loyalty data to show.
        if(customer.getId() != -1) {
            Loyalty.show(customer.getId());
        }
    }
    
    protected void reset() {
        // Acts only inside an order that already has a customer; the screen closes and returns to
        // the order only if the order update succeeds.
        if(FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getCustomer() != null) {
            // We are inside of an order
            UpdateOrder updateOrder = new UpdateOrder();
            updateOrder.setResetCustomer(true);
            if(FormManager.updateOrder(updateOrder)) {
                Utilities.close(this);
                FormManager.orderScreen();
            }
        }
    }
    
    protected void clearTrackData() {
        User user = FormManager.isGranted("SET_CUSTOMER_TRACK_INFO");
        
        if(user != null) {
            Store store = Manager.getStore();
            // Clearing needs the same permission as entering track data.
            customer.setTrack1(store, null);
            customer.setTrack2(store, null);
            customer.setTrack3(store, null);
            setTrackDataEmpty(true);
        }
    }
    
    protected void cardMenu() {
        // addCustomer(false) must succeed before the menu opens; when card is null it is never
        // called.
        if(card != null && addCustomer(false)) {
            // Only kind "1" cards take their owner id from the customer's WINE_EMOTION_OWNER_ID
            // parameter before the menu opens.
            if(card.getKind().equals("1")) {
                // WineEmotion
                card.setOwnerId(customer.getParam("WINE_EMOTION_OWNER_ID"));
            }
            WineemotionCardMenu.show(card);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Registered here and removed in deinitialize, so events stop once the container leaves
        // the screen.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);
        Manager.setChipReaderEnabled(true);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        Manager.setChipReaderEnabled(false);
        super.deinitialize();
    }
    
    @Override
    public void fireEvent(EventMessage event) {
        // Events may arrive off the UI thread, so every change is posted with callSerially.
        if(event.getMappable() instanceof Customer) {
            final Customer customer = (Customer)event.getMappable();
            Display.getInstance().callSerially(() -> {
                setCustomer(customer);
            });
        } else if(event.getMappable() instanceof Card) {
            final Card card = (Card)event.getMappable();
            Display.getInstance().callSerially(() -> {
                // A card with a kind whose owner differs from the current customer's
                // WINE_EMOTION_OWNER_ID loads the card's owner instead, when one is found;
                // customer here is the field.
                if(card.getKind() != null && !card.getKind().isEmpty() && card.getOwnerId() != null && !card.getOwnerId().equals(customer.getParam("WINE_EMOTION_OWNER_ID"))) {
                    Customer c = Manager.getChipCardCustomer(card);
                    if(c != null) {
                        setCustomer(c);
                    }
                } 

                // This runs after any customer swap above, so the chip button and card always
                // reflect the latest card, even when no owner was found.
                if(card.getKind() != null && (card.getKind().equals("3") || card.getKind().equals("4") || card.getKind().equals("1"))) {
                    chipButton.setEnabled(true);
                    this.card = card;
                } else {
                    chipButton.setEnabled(false);
                    this.card = null;
                }
            });
        }
    }
    
    /**
     * Returns whether the customer could be added; the create flag is passed through unchanged.
     */
    protected abstract boolean addCustomer(boolean create);
    
    protected abstract void cancel();
    
    protected abstract void setCustomer(Customer customer);
    
    /**
     * Receives true when no track is stored, either after clearing or after a swipe left all three
     * empty.
     */
    protected abstract void setTrackDataEmpty(boolean empty);
    
    /**
     * Must write the screen fields into customer; the email and print actions depend on it before
     * posting.
     */
    protected abstract void updateCustomerFromFields();
}
