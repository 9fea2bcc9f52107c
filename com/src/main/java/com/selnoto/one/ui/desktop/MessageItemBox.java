/*
 * Places a Messages panel and an Availability86 panel side by side inside one grey, padded box.
 * The Login form embeds the box directly. The static show() wraps a new box in a modal with an OK
 * button that closes it.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.Messages;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Utilities;
import com.selnoto.util.ResourceBundle;

public class MessageItemBox extends Container {

    private final int margin = Utilities.getMargin();

    public MessageItemBox() {
        super(new SplitLayout(38, 0.0, 1));

        final Messages messagesContainer = new Messages();
        final Availability86 availabilityContainer = new Availability86();

        // The UIID supplies the grey theme styling, and the explicit zero margin makes the box
        // fill its slot.
        setUIID("GreyBox");
        getAllStyles().setPadding(margin, margin, margin, margin);
        getAllStyles().setMargin(0, 0, 0, 0);               
        addAll(messagesContainer, availabilityContainer);
    }

    public static void show() {
        Container messages = new Container(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder.ok()
                .addActionListener(ev -> Utilities.close(messages))
                .build();
        messages.add(BorderLayout.CENTER, new MessageItemBox());
        messages.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        // Shows the modal at 95 by 95, and the OK listener closes the same messages container the
        // modal was given.
        new Modal(ResourceBundle.getInstance().getString("MESSAGES"), messages).show(95, 95);
    }

}
