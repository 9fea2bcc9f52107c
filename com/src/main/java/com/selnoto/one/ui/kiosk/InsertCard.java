/*
 * Shows a card prompt with an icon and a Cancel button inside a modal, either waiting for one card
 * read or as a plain prompt with nothing to wait for. The static getters build the panel in a
 * mode, show it in a Modal and return whatever submit stored, or null if nothing was stored. While
 * the panel is on screen, initComponent registers it with FormManager.WSSERVICE and sets the card
 * reader mode. fireEvent then matches incoming messages against that mode, and deinitialize
 * unregisters the panel. The form timeout is off for as long as the panel is displayed.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

public class InsertCard extends Container implements EventMessageListener {

    /**
     * Mode values passed to the constructor; initComponent and fireEvent switch on them, and a
     * null mode means no card messages are handled.
     */
    public static final int PAYMENT_CARD_DATA = 1;
    public static final int CUSTOMER = 2;

    private final int m = Utilities.getMargin();
    private final Integer mode;
    /**
     * By default Cancel closes the panel through Utilities.close without storing anything, so
     * mappable keeps whatever it held.
     */
    private final SelnotoButton cancel = new SelnotoButton.Builder()
            .setFontColor(Integer.valueOf(789812))
            .setBgColor(14079708)
            .setText(ResourceBundle.getInstance().getString("CANCEL").toUpperCase())
            .addActionListener(ev -> Utilities.close(this))
            .build();
    /**
     * Set only by submit, so it stays null until a message of the type matching the mode arrives.
     */
    private Mappable mappable;

    private InsertCard(Integer mode) {
        super(new BorderLayout());
        // The icon edge is 20% of the smaller of the display width and
        // Utilities.getDisplayHeight(false). For a 1080 by 1920 screen that is 216, and the cancel
        // button gets a minimum width of 15%, which is 162.
        int size = Math.round(Math.min(Display.getInstance().getDisplayWidth(), Utilities.getDisplayHeight(false)) * 0.2f);
        Label icon = new Label(Utilities.getIcon("insert-card", 789812, size));
        icon.getAllStyles().setAlignment(Component.CENTER);
        icon.getAllStyles().setMargin(m * 2, m * 2, 0, 0);
        cancel.setMinWidth(Math.round(Math.min(Display.getInstance().getDisplayWidth(), Utilities.getDisplayHeight(false)) * 0.15f));
        add("Center", icon);
        add("South", BoxLayout.encloseXCenter(cancel));
        this.mode = mode;
    }

    /**
     * Calls the button's no-argument removeActionListener first, then adds the given listener in
     * place of the default close action.
     */
    public void setCancelListener(ActionListener listener) {
        cancel.removeActionListener();
        cancel.addActionListener(listener);
    }

    public void removeCancel() {
        cancel.remove();
    }

    /**
     * Stores the result before closing, so the getter that opened the modal can read it after show
     * returns.
     */
    private void submit(Mappable mappable) {
        this.mappable = mappable;
        Utilities.close(this);
    }

    public Mappable getMappable() {
        return mappable;
    }

    @Override
    protected void initComponent() {
        // Without a mode, nothing is registered and the reader mode is left as it was; only the
        // timeout switch below applies.
        if (mode != null) {
            FormManager.WSSERVICE.addEventMessageListener(this);
            switch (mode) {
                case PAYMENT_CARD_DATA:
                    Manager.setCardReaderMode(Manager.CARD_READER_MODE_CREDIT);
                    break;
                case CUSTOMER:
                    Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
                    break;
                default:
                    break;
            }
        }
        // The timeout is disabled while the prompt is shown and turned back on in deinitialize.
        FormManager.getForm().setTimeoutEnabled(false);
    }

    @Override
    protected void deinitialize() {
        // Uses the same null check as initComponent, so the add and remove calls stay paired.
        if (mode != null) {
            FormManager.WSSERVICE.removeEventMessageListener(this);
        }
        FormManager.getForm().setTimeoutEnabled(true);
    }

    @Override
    public void fireEvent(EventMessage event) {
        // This is reached only through the WSSERVICE registration, which initComponent makes only
        // when mode is non-null. Messages of the wrong type for the mode are ignored, and submit
        // is queued with callSerially so it runs on the UI thread, because it closes the panel.
        switch (mode) {
            case PAYMENT_CARD_DATA:
                if (event.getMappable() instanceof PaymentCardData) {
                    Display.getInstance().callSerially(() -> submit(event.getMappable()));
                }
                break;
            case CUSTOMER:
                if (event.getMappable() instanceof Customer) {
                    Display.getInstance().callSerially(() -> submit(event.getMappable()));
                }
                break;
            default:
                break;
        }
        // An error status with a non-empty message is shown as a notification in any mode, and the
        // prompt stays open.
        if (event.getMappable() instanceof Status) {
            Status status = (Status) event.getMappable();
            if (status.isError() && status.getMessage() != null && !status.getMessage().isEmpty()) {
                Display.getInstance().callSerially(() -> new Notification(ResourceBundle.getInstance().getString("ERROR"), status.getMessage()).show());
            }
        }
    }

    /**
     * Reads the stored mappable after show returns and casts it; the result is null if the modal
     * closed before a matching message arrived.
     */
    public static PaymentCardData getPaymentCardData() {
        InsertCard insertCard = new InsertCard(PAYMENT_CARD_DATA);
        Modal modal = new Modal(ResourceBundle.getInstance().getString("SWIPE_CARD"), insertCard);
        modal.hideX(true);
        modal.show();
        return (PaymentCardData) insertCard.getMappable();
    }

    public static Customer getCustomer() {
        InsertCard insertCard = new InsertCard(CUSTOMER);
        Modal modal = new Modal(ResourceBundle.getInstance().getString("SWIPE_CARD"), insertCard);
        modal.hideX(true);
        modal.show();
        return (Customer) insertCard.getMappable();
    }

    /**
     * Passes a null mode, so no card messages are handled, and removes Cancel. The modal is
     * returned so the caller decides when to close it.
     */
    public static AsyncModal showAsync() {
        InsertCard insertCard = new InsertCard(null);
        AsyncModal modal = new AsyncModal(ResourceBundle.getInstance().getString("INSERT_CARD"), insertCard);
        insertCard.removeCancel();
        modal.hideX(true);
        modal.show();
        return modal;
    }

}
