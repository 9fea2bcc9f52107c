/*
 * Shows a message above a centered row of buttons in a modal and reports which button closed it.
 * The constructor wires each supplied button to submit, which records the button and closes the
 * container. The optional cancel button closes it without recording anything, so the selection
 * stays null. The static helpers build an Options, show it in a Modal and read getSelected once
 * show returns.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.ResourceBundle;

public class Options extends Container {
    private final int m = Utilities.getMargin();
    /**
     * Null until one of the caller's buttons is pressed; the cancel button never sets it.
     */
    private SelnotoButton selected;

    private Options() {
    }

    public Options(String message, boolean includeCancel, SelnotoButton... buttons) {
        super(new BorderLayout());
        SpanLabel label = new SpanLabel(message);
        Container box = BoxLayout.encloseXCenter(buttons);
        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getAllStyles().setMarginTop(m);
        label.getAllStyles().setMarginBottom(m);
        // Only the caller's buttons are sized together; the cancel button is added afterwards and
        // keeps its own size.
        setSameSize(buttons);
        if (includeCancel) {
            box.add(SelnotoButton.Builder.cancel().addActionListener((ev) -> Utilities.close(this)).build());
        }
        for(SelnotoButton button : buttons) {
            button.addActionListener((ev) -> submit(button));
        }
        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, box);
    }

    public SelnotoButton getSelected() {
        return selected;
    }

    public void submit(SelnotoButton button) {
        selected = button;
        Utilities.close(this);
    }

    /**
     * Returns true only when YES was pressed; NO, or closing the modal without a choice, gives
     * false.
     */
    public static boolean yesNo(String titleText, String message) {
        SelnotoButton yes = SelnotoButton.Builder.ok().setText(ResourceBundle.getInstance().getString("YES").toUpperCase()).build();
        SelnotoButton no = SelnotoButton.Builder.cancel().setText(ResourceBundle.getInstance().getString("NO").toUpperCase()).build();
        Options yesNo = new Options(message, false, no, yes);
        new Modal(titleText, yesNo).show();
        return yesNo.getSelected() != null && yesNo.getSelected() == yes;
    }

    /**
     * Three-way variant: true for YES, false for NO, and null when the modal was closed without
     * pressing either.
     */
    public static Boolean yesNoNull(String titleText, String message) {
        SelnotoButton yes = SelnotoButton.Builder.ok().setText(ResourceBundle.getInstance().getString("YES").toUpperCase()).build();
        SelnotoButton no = SelnotoButton.Builder.cancel().setText(ResourceBundle.getInstance().getString("NO").toUpperCase()).build();
        Options yesNo = new Options(message, false, no, yes);
        new Modal(titleText, yesNo).show();
        Boolean b = null;
        if(yesNo.getSelected() == yes) {
            b = true;
        } else if(yesNo.getSelected() == no) {
            b = false;
        }
        return b;
    }

    /**
     * Returns the pressed button, or null if cancel was pressed or the modal was closed another
     * way.
     */
    public static SelnotoButton show(String titleText, String message, boolean includeCancel, SelnotoButton... buttons) {
        Options options = new Options(message, includeCancel, buttons);
        new Modal(titleText, options).show();
        return options.getSelected();
    }
}
