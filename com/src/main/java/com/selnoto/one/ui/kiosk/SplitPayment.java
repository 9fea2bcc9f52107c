/*
 * Creates a BorderLayout container, an inner order-payment container and two styled buttons
 * labelled with the localized, upper-cased cancel-split and split-payment strings.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.util.ResourceBundle;

public class SplitPayment extends Container {

    public SplitPayment() {
        super(new BorderLayout());

        final Container orderPayment = new Container(new BorderLayout());

        final SelnotoButton cancelSplit = new SelnotoButton.Builder()
                .setText(ResourceBundle.getInstance().getString("CANCEL_SPLIT").toUpperCase())
                .setBgColor(2577016)
                .build();

        final SelnotoButton split = new SelnotoButton.Builder()
                .setText(ResourceBundle.getInstance().getString("SPLIT_PAYMENT").toUpperCase())
                .setBgColor(789812)
                .build();

    }
}
