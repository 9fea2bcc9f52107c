/*
 * Modal message with an OK button that can also be dismissed with Enter. A message running from
 * "<!doctype html>" to "</html>" is rendered in a BrowserComponent; any other text goes into a
 * styled SpanLabel, with a Health button added when it contains the localized HEALTH word. A
 * static list tracks shown notifications, so showing one closes any open notification with the
 * same title and message, and dispose removes it again. Key events are received only between
 * initComponent and deinitialize.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.ui.BrowserComponent;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class Notification extends Modal implements KeyEventListener {

    /**
     * Shared by all instances and guarded by synchronizing on itself in show and dispose.
     */
    private final static ArrayList<Notification> notifications = new ArrayList();

    private final int m = Utilities.getMargin();
    private final SelnotoButton ok;
    private final String message;
    private final Container container = new Container(new BorderLayout());
    private Image image = null;

    public Notification(String titleText, String message) {
        this(titleText, message, Configuration.getFontSize());
    }

    public Notification(String titleText, String message, float fontSize) {
        super(titleText);

        ok = SelnotoButton.Builder.ok().addActionListener(ev -> dispose()).build();

        // Both checks are case-sensitive, so other capitalizations fall through to plain text.
        if(message.startsWith("<!doctype html>") && message.endsWith("</html>")) {
            BrowserComponent browser = new BrowserComponent();
            browser.setPage(message, null);
            container.add(BorderLayout.CENTER, browser);
            container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        } else {
            SpanLabel label = new SpanLabel(message);
            label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getTextAllStyles().setFont(Utilities.font(fontSize));
            label.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            label.getAllStyles().setMarginTop(8);
            label.getAllStyles().setMarginBottom(8);
            container.add(BorderLayout.CENTER, label);
            // Matches the localized word anywhere in the message.
            if (message.contains(ResourceBundle.getInstance().getString("HEALTH"))) {
                SelnotoButton health = new SelnotoButton.Builder().addActionListener(ev -> health())
                        .setText(ResourceBundle.getInstance().getString("HEALTH").toUpperCase())
                        .setIcon("system-status").build();
                setSameSize(health, ok);
                container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(health, ok));
            } else {
                container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
            }
        }

        setContent(container);
        this.message = message;

    }

    private void health() {
        Health.show();
    }

    public String getMessage() {
        return message;
    }

    /**
     * Puts the image in a centered label in the north slot, above the message.
     */
    public void setImage(Image image) {
        this.image = image;
        Label img = new Label();
        img.getAllStyles().setAlignment(Component.CENTER);
        img.getAllStyles().setMargin(0, 6, 6, 6);
        img.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        img.setIcon(image);
        container.add(BorderLayout.NORTH, img);
    }

    @Override
    public void show() {
        synchronized(notifications) {
            // Matches are collected first because dispose removes from this same list, which would
            // disturb the loop; the lock is reentrant, so dispose can take it again here.
            ArrayList<Notification> removable = new ArrayList();
            for(Notification notification : notifications) {
                if(notification.getTitleText().equals(getTitleText()) && notification.getMessage().equals(message)) {
                    removable.add(notification);
                }
            }
            for(Notification notification : removable) {
                notification.dispose();
            }
            // Registered before super.show() so that a later duplicate can find and close this
            // one.
            notifications.add(this);
        }

        super.show();
    }

    @Override
    public void dispose() {
        super.dispose();
        synchronized(notifications) {
            notifications.remove(this);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyCharPressed(char keyChar) {
    }

    @Override
    public void keyCodePressed(int keyCode) {
        // Only Enter is handled; it presses OK on the EDT, which disposes the notification.
        if(keyCode == VK_ENTER) {
            Display.getInstance().callSerially(() -> {
                ok.press(true);
            });
        }
    }

    /**
     * Shows the message under the localized ERROR title.
     */
    public static void error(String message) {
        new Notification(ResourceBundle.getInstance().getString("ERROR"), message).show();
    }

}
