/*
 * Shows a titled, scrollable list of message rows with up/down scroll buttons in a column on the
 * right. The rows come from FormManager.getMessages() and are rebuilt once in the constructor and
 * again whenever the web service delivers an event whose mappable is a StoreChange. The component
 * subscribes to those events only while it is initialized, between initComponent and deinitialize.
 * Each row is an icon plus a single-line description, and tapping either one opens a Notification
 * with the full text.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.util.ResourceBundle;

public class Messages extends Container implements EventMessageListener {

    private final int margin = Utilities.getMargin();
    private final SelnotoScrollable messageContent = new SelnotoScrollable();
    /**
     * Used for each row's text and also to size the row icon, so icon and text scale together.
     */
    private final Font messageFont = Utilities.font(Configuration.getMessageFontSize());
    private Resources res = Resources.getGlobalResources();

    public Messages() {
        super(new BorderLayout());
        Label messagesLabel = new Label(ResourceBundle.getInstance().getString("MESSAGES").toUpperCase());
        // The scroll buttons are handed to messageContent and also placed in the east column, so
        // the same instances appear on screen and drive the list.
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, margin / 2, margin, 0).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(margin / 2, 0, margin, 0).build();
        messagesLabel.getAllStyles().setFont(Utilities.font(Configuration.getMessageHeaderFontSize()));
        messagesLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        messageContent.getAllStyles().setBgColor(0xffffff);
        messageContent.getAllStyles().setBgTransparency(0xff);
        messageContent.getAllStyles().setPadding(margin, margin, margin, margin);
        messageContent.setScrollUp(scrollUp);
        messageContent.setScrollDown(scrollDown);
        this.getAllStyles().setPadding(margin, margin, margin, margin);
        add(BorderLayout.CENTER, messageContent);
        add(BorderLayout.NORTH, messagesLabel);
        add(BorderLayout.EAST, BoxLayout.encloseY(scrollUp, scrollDown));
        // Filled once here so the panel shows current messages before any store-change event
        // arrives.
        updateMessages();
    }

    private void updateMessages() {
        // Clears the old rows first so each rebuild replaces the list instead of appending
        // duplicates.
        messageContent.removeAll();
        for (Message message : FormManager.getMessages()) {
            Container box = new Container(new BorderLayout());
            PlainButton button = new PlainButton(message.getDescription());
            // The icon is 1.2 times the message font height, rounded; a font height of 17 gives
            // 20.4, so a 20 px icon.
            PlainButton icon = new PlainButton(Utilities.getIcon("message", Utilities.FONT_COLOR, Math.round(1.2f * messageFont.getHeight())));
            // The icon and the text open the same Notification, which shows the full description
            // even when the row text is cut off with three points.
            button.addActionListener(e -> new Notification(ResourceBundle.getInstance().getString("MESSAGE"), message.getDescription()).show());
            button.setEndsWith3Points(true);
            button.getAllStyles().setAlignment(Component.LEFT);
            button.getAllStyles().setFont(messageFont);
            button.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            // Left padding is 0 so the text sits directly against the icon in the WEST slot.
            button.getAllStyles().setPadding(margin, margin, margin, 0);
            button.getAllStyles().setMargin(0, 0, 0, 0);
            button.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            button.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            icon.setName("MESSAGE");                    
            icon.addActionListener(e -> new Notification(ResourceBundle.getInstance().getString("MESSAGE"), message.getDescription()).show());
            box.add(BorderLayout.WEST, icon);
            box.add(BorderLayout.CENTER, button);
            messageContent.add(box);
        }
        // Lays out and repaints the new rows right away, so they are positioned and shown as
        // soon as the rebuild finishes.
        messageContent.revalidate();
    }

    @Override
    protected void initComponent() {
        // Subscribing on init and unsubscribing on deinitialize means a detached panel gets no
        // more rebuild events.
        FormManager.WSSERVICE.addEventMessageListener(this);
    }
    
    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }        

    @Override
    public void fireEvent(EventMessage event) {
        // Other event types are ignored; only a StoreChange triggers a rebuild.
        if (event.getMappable() instanceof StoreChange) {      
            // callSerially runs the rebuild on the EDT, whatever thread delivered the event.
            Display.getInstance().callSerially(() -> {
                updateMessages();
            });
        }
    }

}
