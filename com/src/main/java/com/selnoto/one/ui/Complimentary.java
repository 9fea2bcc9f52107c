/*
 * Builds a modal picker of comp choices for the checked-out order and returns a request message
 * for the chosen one without sending it. The constructor loads server-defined comp buttons from
 * the order's comp endpoint. It then appends an open-percentage button, unless a store parameter
 * disables it, and a NONE button. Every choice ends in submit(UIRequestEventMessage), which stores
 * the message and closes the container. show opens the container in a Modal and afterwards returns
 * getMessage, which stays null if nothing was chosen.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Complimentary extends Container {
    
    private UIRequestEventMessage msg;

    /**
     * Builds the default bar first, then repaints each of its buttons; a null color keeps the
     * store color set by the no-argument constructor.
     */
    public Complimentary(String bgColor, String fontColor) {
        this();
        // The VButtonBar is the only child added, so it sits at index 0.
        for (Component cmp : ((VButtonBar)getComponentAt(0)).getButtons()) {
            SelnotoButton button = (SelnotoButton)cmp;
            if (bgColor != null) {
                button.setBgColor(bgColor);
            }
            if (fontColor != null) {
                button.setFontColor(fontColor);
            }
        }
    }

    public Complimentary() {
        super(new BorderLayout());
        ArrayList<Component> selnotoButtons = new ArrayList<>();
        String fontColor = Manager.getStore().getParam("COMP_FONT_COLOR");
        String bgColor = Manager.getStore().getParam("COMP_BUTTON_COLOR");
        SelnotoButton open = new SelnotoButton.Builder().
                setBgColor(bgColor).
                setFontColor(fontColor).
                setText(ResourceBundle.getInstance().getString("OPEN_COMP").toUpperCase()).
                addActionListener(ev -> openComp()).build();

        SelnotoButton none = new SelnotoButton.Builder().
                setBgColor(bgColor).
                setFontColor(fontColor).
                setText(ResourceBundle.getInstance().getString("NONE").toUpperCase()).
                addActionListener(ev -> removeComp()).build();

        try {
            // Any failure here, such as a request error, is logged and the picker still opens with
            // just the open and NONE buttons.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/comp");
            List<Mappable> mappables = response.getMappables();
            // The list is treated as comp buttons only when the single-mappable accessor returns a
            // touchscreen Button; otherwise no server buttons are shown.
            if (response.getMappable() instanceof com.selnoto.touchscreen.ui.Button) {
                ArrayList<com.selnoto.touchscreen.ui.Button> buttons = new ArrayList(mappables);
                int fontSize = Configuration.getSystemButtonFontSize();
                for (com.selnoto.touchscreen.ui.Button button : buttons) {
                    SelnotoButton selnotoButton = new SelnotoButton(button, fontSize);
                    selnotoButton.setBgColor(bgColor);
                    selnotoButton.setFontColor(fontColor);
                    // Each server button goes through submit(Button), which may ask for a
                    // percentage before closing.
                    selnotoButton.addActionListener(ev -> submit(button));
                    selnotoButtons.add(selnotoButton);
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
        // Boolean.parseBoolean gives false for null or for anything other than "true" in any
        // letter case, so the open button appears unless the parameter is set to true.
        if (!Boolean.parseBoolean(Manager.getStore().getParam("DISABLE_OPEN_COMP"))) {
            selnotoButtons.add(open);
        }
        selnotoButtons.add(none);
        add(BorderLayout.CENTER, new VButtonBar(selnotoButtons));
    }

    public void openComp() {
        // Null means the numpad was dismissed, and nothing happens.
        Long percentage = Numpad.getNumber(ResourceBundle.getInstance().getString("COMPLIMENTARY"), null, 1, 3);
        if (percentage != null) {
            if(percentage <= 100) {
                try {
                    UIRequestEventMessage msg = new UIRequestEventMessage();
                    // The percentage goes into the path multiplied by 100, so 25 becomes
                    // /comp/open/2500.
                    String endpoint = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/comp/open/" + (percentage * 100);
                    String url = RestClient.getUrl(Manager.getTerminal().getNetworkName()) + endpoint;
                    msg.setHostAddress(Manager.getTerminal().getNetworkName());
                    msg.setUrl(url);
                    msg.setMethod("PUT");
                    msg.setTimeout(5000);
                    submit(msg);
                } catch(Exception e) {
                    Log.e(e);
                }
            } else {
                // A value over 100 only raises a notification; the picker stays open for another
                // choice.
                new Notification(ResourceBundle.getInstance().getString("ERROR"),
                        ResourceBundle.getInstance().getString("COMP_GREATER_THAN_100")).show();
            }
        }
    }

    /**
     * Builds a DELETE on the order's comp endpoint with an empty map body and closes with it,
     * leaving the sending to whoever reads the message.
     */
    public void removeComp() {
        try {
            UIRequestEventMessage msg = new UIRequestEventMessage();
            String endpoint = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/comp";
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName()) + endpoint;
            msg.setHostAddress(Manager.getTerminal().getNetworkName());
            msg.setUrl(url);
            msg.setMethod("DELETE");
            msg.setTimeout(5000);
            msg.setMappable(new MappableMap(new HashMap<>()));
            submit(msg);
        } catch(Exception e) {
            Log.e(e);
        }
    }

    private void submit(com.selnoto.touchscreen.ui.Button button) {
        UIRequestEventMessage msg = button.getRequestEventMessage();
        // An action of "0" marks a button whose comp needs a percentage; any other action, or
        // none, submits the button's own message unchanged.
        if (button.getAction() != null && !button.getAction().isEmpty() && (Integer.parseInt(button.getAction()) == 0)) {
            Long percentage = Numpad.getNumber(ResourceBundle.getInstance().getString("COMPLIMENTARY"), null, 1, 3);
            if (percentage != null) {
                if(percentage <= 100) {
                    Map map = new HashMap<>();
                    MappableMap mappable = new MappableMap(map);
                    // Unlike openComp, the percentage goes into the body as entered, not
                    // multiplied by 100: 25 stays 25.
                    map.put("percentage", percentage);
                    msg.setMappable(mappable);
                    submit(msg);
                } else {
                    new Notification(ResourceBundle.getInstance().getString("ERROR"),
                            ResourceBundle.getInstance().getString("COMP_GREATER_THAN_100")).show();
                }
            }            
        } else {
            submit(msg);
        }    
    }
    
    /**
     * Every choice ends here: the message is stored for getMessage and the container closes
     * itself.
     */
    public void submit(UIRequestEventMessage msg) {
        this.msg = msg;
        Utilities.close(this);
    }

    public UIRequestEventMessage getMessage() {
        return msg;
    }

    private static UIRequestEventMessage show(Complimentary complimentary) {
        new Modal(ResourceBundle.getInstance().getString("COMPLIMENTARY"), complimentary).show();
        return complimentary.getMessage();
    }
    
    public static UIRequestEventMessage show() {
        return show(new Complimentary());
    }
    
    public static UIRequestEventMessage show(String bgColor, String fgColor) {
        return show(new Complimentary(bgColor, fgColor));
    }
}
