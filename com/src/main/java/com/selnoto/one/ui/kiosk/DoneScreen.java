/*
 * Builds the kiosk screen shown after an order is paid: a dark top band with the store logo, a
 * checkmark with the payment-processed text and the order name, receipt buttons, and a dark bottom
 * band whose round cancel button shows a new StartScreen. print() fetches the order's payment info
 * from the web service, may print the order itself, lets the user pick a printer when the receipt
 * print asks for one, and posts one customer-copy print request per payment. email() reads an
 * address from the on-screen keyboard and stores it on the checked-out order's customer. If the
 * order has no customer, email() creates one, attaches it to the order, and then queues the
 * receipt with the email manager. The constructor also sets the form's kiosk timeout to the
 * done-screen value.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.FontImage;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundBorder;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Keyboard;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

public class DoneScreen extends Container {
    /**
     * Base margin unit; the layout below uses multiples of it (m, m * 2, m * 3, m * 4).
     */
    private final int m = Utilities.getMargin();
    private final Order order;
    /**
     * Kept as a field so print() can disable it and give it the "ok" icon once printing has been
     * attempted. It is built during field initialisation, before the constructor body runs, so the
     * constructor can place it in either the two-button grid or the centered flow.
     */
    private final SelnotoButton print = new SelnotoButton.Builder()
            .setBgColor(0xd6d6dc)
            .setFontColor(0x0c0d34)
            .setText(ResourceBundle.getInstance().getString("PRINT_RECEIPT").toUpperCase())
            .setMargin(0, 0, 0, 0)
            .addActionListener(ev -> print())
            .build();
    /**
     * Stays null unless the constructor adds the email button; email() is wired only to that
     * button, so it is set whenever email() runs.
     */
    private SelnotoButton emailButton = null;

    public DoneScreen(Order order) {
        super(new BorderLayout());

        // Both bands force their preferred height to 18% of Utilities.getDisplayHeight(false) and
        // keep the width from super. For example, a value of 1920 gives (int)(1920 * .18f) = 345
        // pixels.
        Container north = new Container(new BorderLayout()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                dim.setHeight((int)(Utilities.getDisplayHeight(false) * .18f));
                return dim;
            }
        };
        Container south = new Container(new BorderLayout()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                dim.setHeight((int)(Utilities.getDisplayHeight(false) * .18f));
                return dim;
            }
        };
        // The two icons and borders are swapped by the button's state hooks below: a dark icon on
        // a white translucent border while pressed, and a white icon on a blue border otherwise.
        // Both icons are 3.5% of the display height.
        Image pressedIcon = Utilities.getIcon("cancel", 0x0c0d34, (int)(Utilities.getDisplayHeight(false) * .035f));
        Image unpressedIcon = Utilities.getIcon("cancel", 0xffffff, (int)(Utilities.getDisplayHeight(false) * .035f));
        Border unpressedBorder = RoundBorder.create().color(0x50b9de);
        Border pressedBorder = RoundBorder.create().color(0xffffff).opacity(100);

        // The pressed look is applied only when the state really is pressed. It is restored on
        // release, on setReleased and when a drag starts, so a press that turns into a drag does
        // not leave the button looking pressed. keyReleased is overridden with an empty body, so
        // key releases get no release handling from the base class.
        Button x = new Button(unpressedIcon) {
            @Override
            public void pressed() {
                super.pressed();
                if(getState() == STATE_PRESSED) {
                    if(pressedIcon != null) {
                        getAllStyles().setBorder(pressedBorder);
                        setIcon(pressedIcon);
                    }
                }
            }

            @Override
            public void released(int x, int y) {
                super.released(x, y);
                if(getState() == STATE_ROLLOVER) {
                    if(unpressedIcon != null) {
                        getAllStyles().setBorder(unpressedBorder);
                        setIcon(unpressedIcon);
                    }
                }
            }

            @Override
            public void keyReleased(int k) {}

            @Override
            public void setReleased() {
                super.setReleased();
                if(getState() == STATE_ROLLOVER) {
                    if(unpressedIcon != null) {
                        getAllStyles().setBorder(unpressedBorder);
                        setIcon(unpressedIcon);
                    }
                }
            }

            @Override
            protected void dragInitiated() {
                super.dragInitiated();
                if(getState() == STATE_ROLLOVER || getState() == STATE_DEFAULT) {
                    if(unpressedIcon != null) {
                        getAllStyles().setBorder(unpressedBorder);
                        setIcon(unpressedIcon);
                    }
                }
            }
        };

        Container center = new Container(BoxLayout.yCenter());

        Container checkContainer = new Container(new LayeredLayout());

        Image storeLogoImage = Utilities.getStoreLogo();
        Label storeLogo = new Label();
        Label check = new Label(Utilities.getIcon("ok", 0x1c056, (float)Configuration.getKioskDoneCheckmarkSize()));
 
	// The circle is three times the configured checkmark size, converted from points to pixels, so
	// the check drawn on top of it in the LayeredLayout sits inside it.
	int circleSize = Utilities.ptToPixel(Configuration.getKioskDoneCheckmarkSize() * 3f);
        Label circle = new Label(FontImage.createFixed(String.valueOf((char)0xef4a), FontImage.getMaterialDesignFont(), 0xd6d6dc, circleSize, circleSize));

        SpanLabel paymentProcessed = new SpanLabel(ResourceBundle.getInstance().getString("PAYMENT_PROCESSED_MESSAGE"));
        SpanLabel orderNumLabel = new SpanLabel(ResourceBundle.getInstance().getString("YOUR_ORDER_NUMBER_IS") + ":");
        SpanLabel orderNum = new SpanLabel(order.getName());
        
	// Side margin for the center column, 10% of the display width; a 1080-pixel-wide display gives
	// Math.round(108.0) = 108 on each side.
	int margin = Math.round(Display.getInstance().getDisplayWidth() * .1f);

        // The logo is scaled down only when it is taller than 10% of the display height, keeping
        // its aspect through scaledHeight; smaller logos keep their natural size. Without a logo
        // the label stays empty, but the band keeps its forced height.
        if (storeLogoImage != null) {
            int maxHeight = (int)(Utilities.getDisplayHeight(false) * .1f);
            if (storeLogoImage.getHeight() > maxHeight) {
                storeLogoImage = storeLogoImage.scaledHeight(maxHeight);
            }
            storeLogo.setIcon(storeLogoImage);
            storeLogo.getAllStyles().setAlignment(CENTER);
        }

        x.addActionListener(ev -> FormManager.show(new StartScreen()));
        circle.getAllStyles().setAlignment(CENTER);
        
        check.getAllStyles().setAlignment(CENTER);
        paymentProcessed.getTextAllStyles().setFgColor(0x0c0d34);
        paymentProcessed.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskDonePaymentSuccessFontSize(), "MainBold"));
        paymentProcessed.getTextAllStyles().setAlignment(CENTER);
        paymentProcessed.getAllStyles().setMargin(m * 2, m * 3, 0, 0);
        orderNumLabel.getTextAllStyles().setFgColor(0x86869a);
        orderNumLabel.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskDoneOrderNumberLabelFontSize(), "MainBold"));
        orderNumLabel.getTextAllStyles().setAlignment(CENTER);
        orderNumLabel.getAllStyles().setMarginBottom(m);
        orderNum.getTextAllStyles().setFgColor(0x0c0d34);
        orderNum.getTextAllStyles().setFont(Utilities.font(Configuration.getKioskDoneOrderNumberFontSize(), "MainBold"));
        orderNum.getTextAllStyles().setAlignment(CENTER);
        orderNum.getAllStyles().setMarginBottom(m * 4);
        x.getAllStyles().setBorder(unpressedBorder);
        // Padding is a fifth of the preferred height on every side. It is read after the border is
        // set and before the button is added to its container.
        x.getAllStyles().setPadding(x.getPreferredH() / 5, x.getPreferredH() / 5, x.getPreferredH() / 5, x.getPreferredH() / 5);
        center.getAllStyles().setMargin(0, m * 2, margin, margin);
        north.getAllStyles().setBgColor(0x0c0d34);
        north.getAllStyles().setBgTransparency(255);

        // Layer order matters: the circle is added first, so the check is painted over it.
        checkContainer.addAll(circle, check);
	center.addAll(checkContainer, paymentProcessed, orderNumLabel, orderNum);
	south.getAllStyles().setBgColor(0x0c0d34);
        south.getAllStyles().setBgTransparency(255);

        north.add(BorderLayout.CENTER, FlowLayout.encloseCenterMiddle(storeLogo));
        south.add(BorderLayout.CENTER, FlowLayout.encloseCenterMiddle(x));

        add(BorderLayout.NORTH, north);
        add(BorderLayout.CENTER, center);
        add(BorderLayout.SOUTH, south);

        // The email button appears only when an email manager exists and the store parameter
        // parses as true. Boolean.parseBoolean ignores case and returns false for null. The 1x2
        // grid gives both buttons equal widths; otherwise the print button sits alone, centered.
        if (Manager.getEmailManager() != null && Boolean.parseBoolean(Manager.getStore().getParam("EMAIL_CUSTOMER_RECEIPT"))) {
            Container buttonBox = new Container(new GridLayout(1, 2));
            emailButton = new SelnotoButton.Builder()
                    .setBgColor(0xd6d6dc)
                    .setFontColor(0x0c0d34)
                    .setText(ResourceBundle.getInstance().getString("EMAIL_RECEIPT").toUpperCase())
                    .setMargin(0, 0, 0, m * 2)
                    .addActionListener(ev -> email())
                    .build();
            buttonBox.addAll(emailButton, print);
            center.add(buttonBox);
        } else {
            center.add(FlowLayout.encloseCenter(print));
        }
        // print() reads this field; the buttons that call print() can only be pressed after
        // construction, so it is set by then.
        this.order = order;

        FormManager.getForm().setKioskTimeout(Configuration.getKioskDoneScreenTimeout());
    }

    /**
     * The processing modal is always disposed in the finally block, and the button is then
     * disabled whatever happened. A failed request or a reply that is not an OrderPaymentInfo
     * prints nothing, and the receipt cannot be retried from this screen.
     */
    private void print() {
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + order.getRemoteId() + "/paymentInfo");
            Mappable mappable = response.getMappable();
            if (mappable instanceof OrderPaymentInfo) {
                OrderPaymentInfo orderPaymentInfo = (OrderPaymentInfo)response.getMappable();
                if (orderPaymentInfo.getPayments() != null) {
                    // The order is printed separately when there is more than one payment or when
                    // PRINT_CUSTOMER_COPY_ORDER_DETAILS is not true. For example, a single payment
                    // with that parameter set to "true" skips this order print.
                    if (orderPaymentInfo.getPayments().size() > 1 || !Boolean.parseBoolean(Manager.getStore().getParam("PRINT_CUSTOMER_COPY_ORDER_DETAILS"))) {
                        FormManager.printOrder(order.getRemoteId());
                    }
                    // One PaymentPrint, flagged as a customer copy only, is reused for every
                    // payment; only its remote id changes inside the loop.
                    PaymentPrint paymentPrint = new PaymentPrint(Manager.getStore(), Manager.getTerminal(), false);
                    boolean process = true;
                    paymentPrint.setMerchantCopy(false);
                    paymentPrint.setCustomerCopy(true);
                    // When the print asks for a printer, the user picks one from the dropdown.
                    // Dismissing the dropdown yields null and skips every payment print, while any
                    // order print above has already been sent.
                    if (paymentPrint.getPromptForPrinter() != null && !paymentPrint.getPromptForPrinter().isEmpty()) {
                        Printer printer = (Printer)Dropdown.pickOne(ResourceBundle.getInstance().getString("PRINTER"), paymentPrint.getPromptForPrinter());
                        if (printer != null) {
                            paymentPrint.setPrinterConnType(printer.getConnType());
                            paymentPrint.setPrinterUrl(printer.getConnURL());
                        } else {
                            process = false;
                        }
                    }
                    if (process) {
                        for(PaymentInfo paymentInfo : orderPaymentInfo.getPayments()) {
                            paymentPrint.setRemoteId(paymentInfo.getRemoteId());
                            // Each payment is posted on its own, so a failure is logged and the
                            // loop moves on to the next payment.
                            try {
                                FormManager.WSSERVICE.postRequest("/ui/order/" + order.getRemoteId() + "/printPayment", new Mappable[]{paymentPrint});
                            } catch (Exception e) {
                                Log.e(e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
        print.setEnabled(false);
        print.setIcon("ok");
        revalidate();
    }

    /**
     * The keyboard is prefilled with the customer's stored address, if any. A null result from the
     * keyboard ends the method with no action.
     */
    private void email() {
        Customer customer = FormManager.getCheckedOutOrder().getCustomer();
        String title = ResourceBundle.getInstance().getString("ENTER_EMAIL_FOR_RECEIPT");
        String emailAddress = Keyboard.show(title, customer == null ? null : customer.getEmailAddress(), null, null, false, false, new Keyboard.EmailValidator());
        if (emailAddress != null) {
            // An empty or invalid address, or a missing email manager, only shows an error
            // notification; nothing is sent.
            if (emailAddress.isEmpty() || !Utilities.isEmail(emailAddress) || Manager.getEmailManager() == null) {
                new Notification(ResourceBundle.getInstance().getString("ERROR"), ResourceBundle.getInstance().getString("INVALID_EMAIL")).show();
            } else {
                // This outer processing modal is disposed in the outer finally block. The inner
                // customer requests nest their own show/dispose pairs inside it.
                AsyncModal.showProcessing();
                try {
                    Mappable m;
                    // An existing customer gets the entered address only when none is on file,
                    // saved with a PUT. An address already on file is not overwritten, but the
                    // receipt still goes to the entered address.
                    if (customer != null) {
                        if (customer.getEmailAddress() == null || customer.getEmailAddress().isEmpty()) {
                            customer.setEmailAddress(emailAddress);
                            AsyncModal.showProcessing();
                            try {
                                FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                            } catch (Exception ex) {
                                Log.e(ex);
                            } finally {
                                AsyncModal.disposeProcessing();
                            }
                        }
                    } else {
                        // With no customer on the order, a new one is created with empty first and
                        // last names and the address as both name and email. The PUT reply may
                        // hold the Customer directly or inside a Status; either way it is attached
                        // to the order through UpdateOrder. Any other reply, or an exception,
                        // leaves the order unchanged, but the receipt is still queued below.
                        customer = new Customer();
                        customer.setFirstName("");
                        customer.setLastName("");
                        customer.setName(emailAddress);
                        customer.setEmailAddress(emailAddress);
                        AsyncModal.showProcessing();
                        try {
                            RequestEventMessage r = FormManager.WSSERVICE.putRequest("/ui/customer", customer);
                            m = r.getMappable();
                            if (m instanceof Customer) {
                                customer = (Customer)m;
                                UpdateOrder updateOrder = new UpdateOrder();
                                updateOrder.setCustomer(customer);
                                FormManager.updateOrder(updateOrder);
                            } else if (m instanceof Status) {
                                Status status = (Status)m;
                                m = status.getStatus();
                                if (m instanceof Customer) {
                                    customer = (Customer)m;
                                    UpdateOrder updateOrder = new UpdateOrder();
                                    updateOrder.setCustomer(customer);
                                    FormManager.updateOrder(updateOrder);
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(ex);
                        } finally {
                            AsyncModal.disposeProcessing();
                        }
                    }
                   
                    // The receipt is keyed to FormManager.getCheckedOutOrder(), not to the order
                    // field. Closing and marking the button "ok" happen only after addOrderReceipt
                    // returns without throwing.
                    Manager.getEmailManager().addOrderReceipt(emailAddress, FormManager.getCheckedOutOrder().getRemoteId());
                    Utilities.close(this);
                    emailButton.setIcon("ok");
                    revalidate();
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        }
    }
}
