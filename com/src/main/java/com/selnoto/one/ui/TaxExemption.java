package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Tax exemption buttons class
 */
public class TaxExemption extends Container {
    private Listener listener;
    private Mappable mappable;

    /**
     *
     * @param msg the message coming in with buttons
     * @param listener is a listener to call after the tax is selected
     */
    public TaxExemption(UIRequestEventMessage msg, Listener listener) {
        super(BoxLayout.y());
        mappable = msg.getMappable();
        this.listener = listener;
        try {
            // Blocking request. Any failure is only logged, which leaves the container with no
            // buttons.
            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(msg, true);
            List<Mappable> mappables = response.getMappables();
            // Buttons are built only when the response's primary mappable is a Button. Each listed
            // mappable becomes one SelnotoButton.
            if (response.getMappable() instanceof Button) {
                ArrayList<Button> buttons = new ArrayList<>((List) mappables);
                int fontSize =  Configuration.getSystemButtonFontSize();
                for (Button button : buttons) {
                    SelnotoButton selnotoButton = new SelnotoButton(button, fontSize);
                    selnotoButton.addActionListener((ev) -> submit(button));
                    add(selnotoButton);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     *
     * @param button button selected by the user
     */
    public void submit(Button button) {
        // The dialog is disposed before the listener runs.
        close();
        UIRequestEventMessage msg = button.getRequestEventMessage();
        // Only the method and URL are taken from the button's request. The mappable is replaced by
        // the one from the message this panel was built with.
        UIRequestEventMessage msgCopy = new UIRequestEventMessage(msg.getMethod(), msg.getUrl());
        msgCopy.setMappable(mappable);
        listener.onSubmit(msgCopy);
    }

    /**
     * Closes the enclosing dialog
     */
    public void close() {
        // Does nothing when the panel is not hosted in a Dialog.
        if(getComponentForm() instanceof Dialog) {
            ((Dialog) getComponentForm()).dispose();
        }
    }

    public interface Listener {
        /**
         * Fires when a button was selected
         *
         * @param msg the message to send to the server upon selection
         */
        void onSubmit(UIRequestEventMessage msg);
    }
}
