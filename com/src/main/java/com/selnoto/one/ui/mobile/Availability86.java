/*
 * Shows messages and item availability in tabs inside a modal opened by show(). Each tab callback
 * sets mode and calls update(), which empties the shared content container and rebuilds it from
 * FormManager's message and availability lists. Those lists are refreshed at construction only
 * when empty. While the component is displayed it listens on the web service and redraws on each
 * StoreChange event.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoTab;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.AvailabilityItem;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.util.ResourceBundle;

public class Availability86 extends Container implements EventMessageListener {
    /**
     * Mode identifiers for update(); they only need to be distinct, and their numeric order
     * differs from the tab order.
     */
    private static final int MESSAGES = 0;
    private static final int NOT_AVAILABLE = 2;
    private static final int AVAILABLE = 1;

    private final Font font = com.selnoto.one.ui.Utilities.font(Configuration.getMessageFontSize());
    /**
     * Content area that update() clears and refills on each tab switch or store change.
     */
    private final Container container = new Container(BoxLayout.y());
    private final int margin = com.selnoto.one.ui.Utilities.getMargin();

    /**
     * Starts at 0 (MESSAGES) unless the constructor sets AVAILABLE for the availability-only view.
     */
    private int mode;

    /**
     * Private: instances are built only by show(), which wraps them in a Modal.
     */
    private Availability86(boolean availabilityOnly) {
        super(new BorderLayout());

        SelnotoTab tabs = new SelnotoTab();
        SelnotoButton ok = SelnotoButton.Builder.ok()
            .addActionListener(ev -> com.selnoto.one.ui.Utilities.close(this))
            .build();

        Container buttons = BoxLayout.encloseXCenter(ok);

        tabs.setName("AVAILABILITY_TABS");

        // The messages tab exists only in the full view; the availability-only view starts on the
        // AVAILABLE tab instead.
        if(!availabilityOnly) {
            tabs.add(ResourceBundle.getInstance().getString("MESSAGES"), () -> messages());
        }
        tabs.add("86", () -> notAvailable());
        tabs.add(ResourceBundle.getInstance().getString("AVAILABLE"), () -> available());
        tabs.setFontColor(com.selnoto.one.ui.Utilities.FONT_COLOR);

        container.setScrollableY(true);
        container.setScrollVisible(false);

        container.getAllStyles().setBgColor(0xffffff);
        container.getAllStyles().setBgTransparency(255);

        buttons.getAllStyles().setMarginTop(margin);

        add(BorderLayout.NORTH, tabs);
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, buttons);

        // Availability is refreshed only when both its lists are empty, so a cache holding either
        // list is reused as it is.
        if(FormManager.getAvailability().availability.isEmpty() && FormManager.getAvailability().notAvailable.isEmpty()) {
            FormManager.refreshAvailability();
        }
        if(FormManager.getMessages().isEmpty()) {
            FormManager.refreshMessages();
        }

        if(availabilityOnly) {
            mode = AVAILABLE;
        }
        update();
    }

    private void messages() {
        mode = MESSAGES;
        update();
    }

    private void notAvailable() {
        mode = NOT_AVAILABLE;
        update();
    }

    private void available() {
        mode = AVAILABLE;
        update();
    }

    private void update() {
        // Old rows are cleared first, and the layout is reset in each case because AVAILABLE
        // switches to a TableLayout.
        container.removeAll();
        switch (mode) {
            case MESSAGES :
                container.setLayout(BoxLayout.y());
                for(Message message : FormManager.getMessages()) {
                    Label label = new Label(message.getDescription());
                    label.getAllStyles().setFont(Utilities.font(Configuration.getMessageFontSize()));
                    label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    container.add(label);
                }
                break;
            case AVAILABLE :
                Availability availability = FormManager.getAvailability();
                // One table row per item, two cells per row: the count right-aligned, then the
                // name; e.g. 3 items give a 3 x 2 table of 6 cells.
                TableLayout layout = new TableLayout(availability.availability.size(), 2);
                layout.setGrowHorizontally(true);
                container.setLayout(layout);
                for (AvailabilityItem item : availability.availability) {
                    Label label = new Label(Integer.toString(item.getAvailable()));
                    Label itemName = new Label(item.getName());

                    label.getAllStyles().setFont(font);
                    label.getAllStyles().setFgColor(0xd5305a);
                    label.getAllStyles().setAlignment(Component.RIGHT);

                    itemName.getAllStyles().setFont(font);
                    itemName.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
                    itemName.getAllStyles().setMargin(0, 0, margin, 0);

                    container.add(new TableLayout.Constraint().ha(Component.RIGHT).va(Component.TOP), label);
                    container.add(new TableLayout.Constraint().va(Component.TOP), itemName);
                }
                break;
            case NOT_AVAILABLE :
                container.setLayout(BoxLayout.y());
                for(AvailabilityItem item : FormManager.getAvailability().notAvailable) {
                    Label label = new Label(item.getName());
                    label.getAllStyles().setFont(font);
                    label.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
                    container.add(label);
                }
                break;
        }
        // Revalidates this container so the new children and layout are laid out.
        revalidate();
    }

    @Override
    protected void initComponent() {
        // Listens only while displayed; deinitialize removes the listener.
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {
        if(event.getMappable() instanceof StoreChange) {
            Display.getInstance().callSerially(() -> update());
        }
    }

    /**
     * Opens the component in a Modal via show(95, 95), titled with the AVAILABILITY string when
     * availabilityOnly is true and with MESSAGES otherwise.
     */
    public static void show(boolean availabilityOnly) {
        new Modal(ResourceBundle.getInstance().getString(availabilityOnly ? "AVAILABILITY" : "MESSAGES"), new Availability86(availabilityOnly)).show(95, 95);
    }
}
