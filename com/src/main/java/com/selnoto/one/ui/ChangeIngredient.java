/*
 * Offers a list of buttons supplied by the server in a modal. When one is pressed, it sends that
 * button's request and adopts any order the server returns. The constructor fetches the buttons
 * from the given URL, and show() is the only way to build one.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;

public class ChangeIngredient extends Container {
    private ChangeIngredient(String url) {
        super(new BorderLayout());
        ArrayList<Component> selnotoButtons = new ArrayList<>();
        try {
            ResponseEventMessage  response = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = response.getMappable();
            // Only the type of the first mappable is checked; all mappables are then treated as
            // buttons.
            if (mappable instanceof Button) {
                ArrayList<Button> buttons = new ArrayList(response.getMappables());
                int fontSize = Configuration.getSystemButtonFontSize();
                for (Button button : buttons) {
                    SelnotoButton selnotoButton = new SelnotoButton(button, fontSize);
                    selnotoButton.addActionListener(ev -> {
                        changeIngredient(button);
                    });
                    selnotoButtons.add(selnotoButton);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // If loading failed or returned no buttons, the modal opens with no content.
        if(!selnotoButtons.isEmpty()) {
            add(BorderLayout.CENTER, new VButtonBar(selnotoButtons));
        }
    }
    
    private void changeIngredient(Button button) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.request(button);
            Mappable mappable = response.getMappable();
            if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // Closes after every press, whether the request succeeded, returned something other than
        // an order, or threw.
        Utilities.close(this);
    }
    
    public static void show(String title, String url) {
        new Modal(title, new ChangeIngredient(url)).show();
    }    
}
