/*
 * Fetches the discounts available for the checked-out order from the web service and stacks one
 * button per discount vertically. Tapping a button closes the container and passes the listener a
 * copy of that button's request, with an empty map as its payload. If the response does not hold
 * Buttons, or the request throws, error is set and initComponent closes the container as soon as
 * it is initialised. The store's discount colours are applied to every button first. The
 * three-argument constructor then overrides them with any non-null colours it is given.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectDiscount extends Container {
    /**
     * Receives the request built by submit. It is called after the container has been closed.
     */
    private Listener listener;
    /**
     * Set by the constructor when no buttons could be built, and read once in initComponent.
     */
    private boolean error;
    /**
     * Null colours keep the store's colours. Every child is cast to SelnotoButton, which holds
     * because only SelnotoButtons are ever added.
     */
    public SelectDiscount(String bgColor, String fontColor, Listener listener) {
        this(listener);
        
        // Runs after this(listener) has added the buttons. When the request failed there are no
        // children, so nothing is recoloured.
        for(Component cmp : getChildrenAsList(true)) {
            SelnotoButton button = (SelnotoButton)cmp;
            if(bgColor != null) button.setBgColor(bgColor);
            if(fontColor != null) button.setFontColor(fontColor);
        }
    }
    
    public SelectDiscount(Listener listener) {
        super(BoxLayout.y());
        this.listener = listener;
        String fontColor = Manager.getStore().getParam("DISCOUNT_FONT_COLOR");
        String bgColor = Manager.getStore().getParam("DISCOUNT_BUTTON_COLOR");
        try {  
            // Any exception is logged and marks an error, so the container closes once it is
            // initialised.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/discount");            
            List<Mappable> mappables = response.getMappables();
            
            // Only the type of the first mappable is checked. The whole list is then copied and
            // iterated as Buttons.
            if(response.getMappable() instanceof Button) {
                ArrayList<Button> buttons = new ArrayList(mappables);
                
                int fontSize = Configuration.getSystemButtonFontSize();
                for(Button button : buttons) {
                    SelnotoButton selnotoButton = new SelnotoButton(button, fontSize);
                    selnotoButton.setBgColor(bgColor);
                    selnotoButton.setFontColor(fontColor);
                    // Each lambda captures its own Button, so every SelnotoButton submits the
                    // request that belongs to it.
                    selnotoButton.addActionListener(ev -> { submit(button.getRequestEventMessage()); } );
                    add(selnotoButton);
                }
            } else {
                error = true;
            }
        } catch (Exception e) {
            Log.e(e);
            error = true;
        }
    }
    
    public void submit(UIRequestEventMessage msg) {
        // Copy of the request with an empty mappable
        UIRequestEventMessage msgCopy = new UIRequestEventMessage(msg.getMethod(), msg.getUrl());
        Map map = new HashMap();
        MappableMap mappable = new MappableMap(map);
        msgCopy.setMappable(mappable);
        // The container is closed before the listener runs, so the listener acts with the picker
        // already gone.
        Utilities.close(this);
        listener.onSubmit(msgCopy);
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // The error is found in the constructor, before the container is in a form. Closing it is
        // therefore deferred until it is initialised, after the superclass has done its own
        // initialisation.
        if(error) {
            Utilities.close(this);
        }        
    }
    
    public interface Listener {
        public void onSubmit(UIRequestEventMessage msg);
    }
    
}
