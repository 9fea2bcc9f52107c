/*
 * Shows a modal with cancel, pay and send buttons stacked vertically. show() returns TRUE for
 * send, FALSE for pay and null for cancel, reading the value that submit stored before the
 * container closed.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.util.ResourceBundle;

public class PromptSendPay extends Container {

    /**
     * This is null until submit runs. Cancel closes the container without calling submit, so it
     * stays null.
     */
    Boolean isSend;

    private PromptSendPay() {
        super(BoxLayout.y());
        // Only the pay button is built from this template. Send and cancel come from their own
        // presets and set the bottom text position themselves.
        SelnotoButton.Builder base = new SelnotoButton.Builder().setTextPosition(Component.BOTTOM);

        SelnotoButton send = SelnotoButton.Builder.send().setTextPosition(Component.BOTTOM).addActionListener(ev -> submit(true)).build();
        SelnotoButton pay = new SelnotoButton.Builder(base).setIcon("pay").setText(ResourceBundle.getInstance().getString("PAY").toUpperCase()).addActionListener(ev -> submit(false)).build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().setTextPosition(Component.BOTTOM).addActionListener(ev -> Utilities.close(this)).build();
        addAll(cancel, pay, send);
    }

    private void submit(boolean isSend) {
        this.isSend = isSend;
        Utilities.close(this);
    }

    private Boolean isSend() {
        return isSend;
    }

    public static Boolean show() {
        PromptSendPay promptEmailPrint = new PromptSendPay();
        new Modal(ResourceBundle.getInstance().getString("ORDER_MENU_DONE") + "/" + ResourceBundle.getInstance().getString("ORDER_MENU_PAY"), promptEmailPrint).show();
        return promptEmailPrint.isSend();
    }
}
