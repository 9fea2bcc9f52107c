/*
 * Shows a Menu inside a modal sized to 95% of the available content area, with an OK button below
 * that closes it.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.util.ResourceBundle;

public class Sacoa extends Container {

    private Sacoa(int width, int height) {
        super(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder
                .ok()
                .addActionListener(ev -> {
                    Utilities.close(this);
                })
                .build();
        // Shrinks the Menu's height by the OK button's preferred height and vertical margins, so
        // both fit in the given height.
        height = height - ok.getPreferredH() - ok.getStyle().getVerticalMargins();
        add(BorderLayout.CENTER, new Menu(null, true, false, true, width, height));
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
    }

    /**
     * The only way to open this view, since the constructor is private.
     */
    public static void show() {
        Sacoa sacoa = new Sacoa(Modal.getContentWidthFromPercentage(.95f), Modal.getContentHeightFromPercentage(.95f));
        new Modal(ResourceBundle.getInstance().getString("SACOA"), sacoa).show(95, 95);
    }

}
