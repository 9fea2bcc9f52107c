/*
 * Shows a modal that waits for a customer barcode scan and returns the matching Customer. show()
 * wraps a new instance in a Modal and, once modal.show() returns, reads the customer stored by
 * submit, or null if none was stored. While the panel is attached, initComponent registers it for
 * web-service events, sets the reader to customer mode and turns off the form timeout;
 * deinitialize removes the listener and turns the timeout back on. Customer events are handed to
 * submit on the EDT, which stores the customer and closes the panel.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.ResourceBundle;

public class ScanBarcode extends Container implements EventMessageListener {
    private final static int DARK_BLUE = 789812;
    private final static int LIGHT_GRAY = 14079708;
    private final int m = Utilities.getMargin();
    /**
     * The default action closes the panel without storing a customer, so show() then returns null.
     */
    private final SelnotoButton cancel = new SelnotoButton.Builder()
            .setFontColor(DARK_BLUE)
            .setBgColor(LIGHT_GRAY)
            .setText(ResourceBundle.getInstance().getString("CANCEL").toUpperCase())
            .addActionListener(ev -> Utilities.close(this))
            .build();
    private Customer customer;

    private ScanBarcode() {
        super(new BorderLayout());

        // Icon is 20% of the smaller of display width and Utilities.getDisplayHeight(false); with
        // 1080 and 1920 that is 216, and the cancel minimum width below is 15%, or 162.
        final int size = Math.round(Math.min(Display.getInstance().getDisplayWidth(), Utilities.getDisplayHeight(false)) * 0.20f);
        final Label icon = new Label(Utilities.getIcon("bar-code", DARK_BLUE, size));
        icon.getAllStyles().setAlignment(Component.CENTER);
        icon.getAllStyles().setMargin(m * 2, m * 2, 0, 0);

        cancel.setMinWidth(Math.round(Math.min(Display.getInstance().getDisplayWidth(), Utilities.getDisplayHeight(false)) * 0.15f));

        add(BorderLayout.CENTER, icon);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel));
    }

    public void setCancelListener(ActionListener listener) {
        cancel.removeActionListener();
        cancel.addActionListener(listener);
    }

    private void submit(Customer customer) {
        this.customer = customer;
        Utilities.close(this);
    }

    public Customer getCustomer() {
        return customer;
    }

    @Override
    protected void initComponent() {
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);
        FormManager.getForm().setTimeoutEnabled(false);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        FormManager.getForm().setTimeoutEnabled(true);
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Events that do not carry a Customer are ignored; submit closes UI, so it is queued onto
        // the EDT with callSerially.
        if (event.getMappable() instanceof Customer) {
            final Customer customer = (Customer) event.getMappable();
            Display.getInstance().callSerially(()-> submit(customer));
        }
    }

    public static Customer show() {
        final ScanBarcode scanBarcode = new ScanBarcode();

        final Modal modal = new Modal(ResourceBundle.getInstance().getString("SCAN_BAR_CODE"), scanBarcode);
        modal.hideX(true);
        modal.show();

        return scanBarcode.getCustomer();
    }
}
