/*
 * Shows a modal with one button for each order type the current store supports. The chosen type is
 * stored in a field that show() reads once Modal.show() returns. When the store supports only one
 * type, its button is pressed in code; when it supports none, the container closes itself and
 * nothing is recorded.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.ResourceBundle;

/**
 * Order-type picker. show() returns TYPE_DELIVERY, TYPE_TAKE_OUT or TYPE_DINE_IN, or null when no
 * button submitted.
 */
public class PromptDeliveryTakeOut extends Container {

    /**
     * Stays null unless some button's submit ran, which is how show() reports cancellation or no
     * supported type.
     */
    Integer type;

    private PromptDeliveryTakeOut () {
        super(BoxLayout.y());
        // Template builder for the three buttons, so they all put their text under the icon.
        SelnotoButton.Builder base = new SelnotoButton.Builder().setTextPosition(Component.BOTTOM);

        if(Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DELIVERY)) {
            SelnotoButton delivery = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("DELIVERY").toUpperCase()).setIcon("delivery").addActionListener(ev -> submit(CustomerOrder.TYPE_DELIVERY)).build();
            add(delivery);
        }

        if(Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_TAKE_OUT)) {
            SelnotoButton takeOut = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("TAKE_OUT").toUpperCase()).setIcon("take-out").addActionListener(ev -> submit(CustomerOrder.TYPE_TAKE_OUT)).build();
            add(takeOut);
        }

        if(Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DINE_IN)) {
            SelnotoButton dineIn = new SelnotoButton.Builder(base).setText(ResourceBundle.getInstance().getString("DINE_IN").toUpperCase()).setIcon("dine-in").addActionListener(ev -> submit(CustomerOrder.TYPE_DINE_IN)).build();
            add(dineIn);
        }

        // A lone supported type is pressed in code with press(true) instead of waiting for the
        // user to tap it.
        if(getComponentCount() == 1) {
            ((SelnotoButton)getComponentAt(0)).press(true);

        } else if(getComponentCount() == 0 ) {
            // With no supported type there are no buttons, so the container closes at once and
            // type stays null.
            Utilities.close(this);
        }
    }

    private void submit(int type) {
        this.type = type;
        Utilities.close(this);
    }

    private Integer getType() {
        return type;
    }

    public static Integer show() {
        PromptDeliveryTakeOut PromptDeliveryTakeOut = new PromptDeliveryTakeOut();
        // The title joins the DELIVERY and TAKE_OUT strings with a slash, even when dine-in is the
        // only option offered.
        new Modal(ResourceBundle.getInstance().getString("DELIVERY") + "/" +  ResourceBundle.getInstance().getString("TAKE_OUT") , PromptDeliveryTakeOut).show();
        return PromptDeliveryTakeOut.getType();
    }
}
