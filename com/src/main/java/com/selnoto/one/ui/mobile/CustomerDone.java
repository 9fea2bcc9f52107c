/*
 * Shows a full-screen green payment-completed message with a checkmark and, when configured, a
 * print button for the order. A blank exit button is layered over it. exit() runs only after staff
 * authentication, then finishes the check-in and may log out.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AuthKeypad;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.util.ResourceBundle;

public class CustomerDone extends Container {
    /**
     * Reply from an earlier check-in, or null; exit() uses it to decide whether to check the order
     * in and whether to log out.
     */
    private final ResponseEventMessage checkInResponse;
    private final int margin = Utilities.getMargin();

    public CustomerDone(ResponseEventMessage checkInResponse, String orderRemoteId) {
        super(new LayeredLayout());

        Container container = getContainer(orderRemoteId);
        PlainButton exit = new PlainButton();
        // Padding on each side is 5% of display width, in pixels since unit 0 is
        // Style.UNIT_TYPE_PIXELS; e.g. 1080 px gives 54 px.
        int exitSize = Math.round(Display.getInstance().getDisplayWidth() * 0.05f);

        exit.addActionListener(ev -> exit());
        exit.getAllStyles().setPadding(exitSize, exitSize, exitSize, exitSize);
        exit.getAllStyles().setPaddingUnit((byte)0);
        // Keeps the button laid out without text or icon, so its padded area can still be tapped.
        exit.setShowEvenIfBlank(true);

        getAllStyles().setBgColor(0x01c056);
        getAllStyles().setBgTransparency(255);

        // LayeredLayout stacks the exit button over the message, placed at the top left by its
        // FlowLayout.
        addAll(container, FlowLayout.encloseIn(exit));

        this.checkInResponse = checkInResponse;
    }

    private Container getContainer(String orderRemoteId) {
        Container container = new Container(new BorderLayout());
        Container middleBox = new Container(BoxLayout.yCenter());
        SpanLabel paymentCompleted = new SpanLabel(ResourceBundle.getInstance().getString("PAYMENT_COMPLETED").toUpperCase());
        Label checkmark = new Label(Utilities.getIcon("ok", 0xffffff, Configuration.getLargeFontSize() * 2.0f));

        paymentCompleted.getTextAllStyles().setAlignment(Component.CENTER);
        paymentCompleted.getTextAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize() * 2, "MainBold"));
        paymentCompleted.getTextAllStyles().setFgColor(0xffffff);

        checkmark.getAllStyles().setAlignment(Component.CENTER);

        middleBox.addAll(paymentCompleted, checkmark);

        container.add(BorderLayout.CENTER, middleBox);

        // The print button is shown only when CUSTOMER_PAYMENT_PRINT_BUTTON is set, and it prints
        // the order named by orderRemoteId.
        if(Configuration.getBooleanParam("CUSTOMER_PAYMENT_PRINT_BUTTON")) {
            SelnotoButton print = SelnotoButton.Builder.print()
                    .setBgColor(0x0890c7)
                    .addActionListener(ev -> FormManager.printOrder(orderRemoteId))
                    .build();
            print.getAllStyles().setMarginTop(margin);
            middleBox.add(BoxLayout.encloseXCenter(print));
        }

        return container;
    }

    /**
     * A null AuthUser does nothing. With no earlier response and a checked-out order, the order is
     * checked in and the user is logged out. With a response, it goes to handleCheckInResponse and
     * no logout follows. With neither, handleCheckInResponse gets null and logout follows.
     */
    private void exit() {
        AuthUser authUser = AuthKeypad.authenticate();
        if(authUser != null) {
            if(FormManager.getCheckedOutOrder() != null && checkInResponse == null) {
                FormManager.checkInOrder();
            } else {
                FormManager.handleCheckInResponse(checkInResponse, true);
            }
            if(checkInResponse == null) {
                FormManager.logout();
            }
        }
    }
}
