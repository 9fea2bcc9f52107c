/*
 * Asks the customer for a donation on the checked-out order. The server supplies charity buttons;
 * pressing one asks for an amount, which is appended to that button's request URL. A reply
 * carrying an updated order replaces the current order and closes the modal, and the NONE button
 * closes it at once. show() reports whether the modal was closed through submit(), the only place
 * the submitted flag is set.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.List;

public class Charity extends Container  {
    private boolean submitted;

    public Charity() {
        super(new BorderLayout());
        ArrayList<Component> selnotoButtons = new ArrayList<>();
        
        String fontColor = Manager.getStore().getParam("CHARITY_FONT_COLOR");
        String bgColor = Manager.getStore().getParam("CHARITY_BUTTON_COLOR");
        
        SelnotoButton none = new SelnotoButton.Builder()
            .setBgColor(bgColor)
            .setFontColor(fontColor)
            .setText(ResourceBundle.getInstance().getString("NONE").toUpperCase())
            .addActionListener(ev -> {
                submit();
             })
            .build();

        try {
            ResponseEventMessage  response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/charity");

            List<Mappable> mappables = response.getMappables();    
            if (response.getMappable() instanceof Button) {
                ArrayList<Button> buttons = new ArrayList(mappables);
                int fontSize = Configuration.getSystemButtonFontSize();
                for (Button button : buttons) {
                    SelnotoButton selnotoButton = new SelnotoButton(button, fontSize);
                    selnotoButton.addActionListener(ev -> {
                        submit(button.getRequestEventMessage());
                    });
                    selnotoButtons.add(selnotoButton);
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // NONE is added last, and even when loading failed, so the modal always has a way to close
        // with submitted set.
        selnotoButtons.add(none);

        add(BorderLayout.CENTER, new VButtonBar(selnotoButtons));
    }
    
    /**
     * Amount that rounds the balance due up to the next multiple of 100, offered as the default in
     * PayAmount. For example, a balance of 1234 gives (1333 / 100) * 100 - 1234 = 1300 - 1234 =
     * 66, and a balance of 1200 gives 0.
     */
    public long getNextUp() {
        long balanceDue = FormManager.getCheckedOutOrder().getBalanceDue();
        return (((balanceDue + 99L) / 100L) * 100L) - balanceDue;
    }
    
    public void submit(UIRequestEventMessage msg) {        
        Long amount = PayAmount.show(getNextUp());
        if (amount != null) {
            // Builds a new message instead of changing the button's own one, so pressing the same
            // button again does not stack amounts onto its URL.
            UIRequestEventMessage copyMsg = new UIRequestEventMessage(msg.getMethod(), msg.getUrl() + "/" + amount);
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(copyMsg, true);
                Mappable mappable = response.getMappable();
                // Any other reply, an exception, or a cancelled amount leaves the modal open, so
                // another charity or NONE can be chosen.
                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)mappable;
                    FormManager.setOrder(order);
                    submit();
                }
                    
            } catch (Exception e) {
                Log.e(e);
            }          
        }
    }
    
    public void submit() {
        submitted = true;
        Utilities.close(this);
    }    

    public boolean isSubmitted() {
        return submitted;
    }
    
    public static boolean show() {
        Charity charity = new Charity();
        new Modal(ResourceBundle.getInstance().getString("DONATION"), charity).show();
        // Read once show() returns; it is true only if submit() ran before that.
        return charity.isSubmitted();
    }    
}
