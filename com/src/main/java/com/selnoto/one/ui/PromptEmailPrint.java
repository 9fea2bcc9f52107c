/*
 * Shows a modal asking how a receipt should go out: email, print, both, or cancel. Each choice
 * button sets two flags through submit and then closes the container. show() returns the container
 * itself, so the caller reads isEmail() and isPrint() after the modal ends.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.ResourceBundle;

public class PromptEmailPrint extends Container {
    private final int margin = Utilities.getMargin();
    /**
     * Both flags start false. Cancel never changes them, so after a cancel the caller sees email
     * and print both false.
     */
    private boolean email;
    private boolean print;
    private SelnotoButton emailButton = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("EMAIL_ADDRESS").toUpperCase()).setIcon("e-mail").addActionListener(ev -> submit(true, false)).build();
    private SelnotoButton printButton = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("PRINT").toUpperCase()).setIcon("print").addActionListener(ev -> submit(false, true)).build();
    private SelnotoButton both = new SelnotoButton.Builder().setText(ResourceBundle.getInstance().getString("BOTH").toUpperCase()).addActionListener(ev -> submit(true, true)).build();
    /**
     * Cancel closes without calling submit, so neither flag is set.
     */
    private SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(ev -> Utilities.close(this)).build();

    private PromptEmailPrint() {
        super(new BorderLayout());

        SpanLabel label = new SpanLabel (ResourceBundle.getInstance().getString("RECEIPT_TYPE_CONFIRM"));
        // The four buttons go into a ButtonBar in this order, with cancel first, and the bar is
        // placed along the bottom edge.
        Container box = new ButtonBar<>(cancel, emailButton, printButton, both);

        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.setTextBlockAlign(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);

        // Gives all four buttons the same preferred size, so buttons with different label lengths
        // line up evenly.
        setSameSize(cancel, emailButton, printButton, both);

        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, box);
    }

    /**
     * The buttons map to these arguments: email gives (true, false), print gives (false, true) and
     * both gives (true, true).
     */
    private void submit(boolean email, boolean print) {
        this.email = email;
        this.print = print;
        Utilities.close(this);
    }

    public boolean isEmail() {
        return email;
    }

    public boolean isPrint() {
        return print;
    }

    public static PromptEmailPrint show() {
        PromptEmailPrint promptEmailPrint = new PromptEmailPrint();
        Modal modal = new Modal(ResourceBundle.getInstance().getString("PRINT_RECEIPT"), promptEmailPrint);
        modal.show();
        return promptEmailPrint;
    }
}
