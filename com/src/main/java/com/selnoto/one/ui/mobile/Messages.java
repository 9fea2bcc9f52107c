/*
 * Shows the current store messages as a scrollable column of labels with an OK button that closes
 * the panel. While the panel is attached it listens to the web service events, and any StoreChange
 * event rebuilds the labels from FormManager's message list on the UI thread. The constructor is
 * private, so show is the only way in; it refreshes the messages first and opens the modal only
 * when there is at least one message, otherwise it shows a notification.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.util.ResourceBundle;

public class Messages extends Container implements EventMessageListener {
    /**
     * Holds one label per message and is emptied and refilled on every update.
     */
    private final Container container = new Container(BoxLayout.y());

    private Messages() {
        super(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder.ok()
                                .addActionListener(ev -> com.selnoto.one.ui.Utilities.close(this))
                                .build();
        Container buttons = BoxLayout.encloseXCenter(ok);

        container.setScrollableY(true);
        // The column still scrolls vertically, but without a visible scrollbar.
        container.setScrollVisible(false);

        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, buttons);
        updateMessages();
    }

    private void updateMessages() {
        // Clearing first keeps repeated updates from piling up duplicate labels.
        container.removeAll();
        for(Message message : FormManager.getMessages()) {
            Label label = new Label(message.getDescription());
            label.getAllStyles().setFont(Utilities.font(Configuration.getMessageFontSize()));
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            container.add(label);
        }
        revalidate();
    }

    @Override
    protected void initComponent() {
        // Registering here and removing in deinitialize ties the listener's lifetime to the panel
        // being on screen.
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
        Mappable mappable = event.getMappable();
        if(mappable instanceof StoreChange) {
            // The rebuild is queued onto the UI thread with callSerially, because it changes
            // components.
            Display.getInstance().callSerially(() -> updateMessages());
        }
    }

    public static void show() {
        // Refreshed before the emptiness check so the choice between modal and notification uses
        // the current list.
        FormManager.refreshMessages();
        if(!FormManager.getMessages().isEmpty()) {
            new Modal(ResourceBundle.getInstance().getString("MESSAGES"), new Messages()).show(95, 95);
        } else {
            new Notification(ResourceBundle.getInstance().getString("MESSAGES"), "There are no messages at this time.").show();
        }
    }

}
