/*
 * Builds the desktop payment screen as a split view, with the checked-out order on one side and a
 * payment panel on the other. The payment panel has a bar of payment-type buttons on top, a table
 * of card and amount fields in the middle, and cancel, force and process actions at the bottom.
 * The fields are read-only; tapping one opens a Numpad dialog, and its result goes to the setters
 * of PaymentAdapter. The overridden hooks let the adapter show the swipe button, read or change
 * the selected payment type, refresh the order and enable force or split. As an order listener, it
 * refreshes the order view when the displayed order changes.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.selnoto.Payment;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PayByQrCode;
import com.selnoto.one.ui.PaymentAdapter;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.util.Barcode;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter drives payment logic and calls back into the overridden hooks;
 * FormManager.OrderListener delivers order updates to orderChanged.
 */
public class OrderPayment extends PaymentAdapter implements FormManager.OrderListener {
    /**
     * Width percentages for the form table columns; the first column right-aligns its labels
     * against the fields beside it.
     */
    private final TableLayout.Constraint col1 = new TableLayout.Constraint().wp(15).ha(Component.RIGHT);
    private final TableLayout.Constraint col2 = new TableLayout.Constraint().wp(25);
    private final TableLayout.Constraint col3 = new TableLayout.Constraint().wp(15);
    private final TableLayout.Constraint col4 = new TableLayout.Constraint().wp(15);
    private static final int disabledColor = Utilities.manipulateColor(0xffffff, 0.8f);
    private final Order order;
    private final Container payment = new Container(new BorderLayout());
    /**
     * Maps the numeric action of each payment type to its button, so a type given as an Integer
     * can be turned back into the button to select.
     */
    private final HashMap<Integer, SelnotoButton> paymentTypesMap = new HashMap<>();
    private final ButtonBar paymentTypeBar = new ButtonBar();

    private SelnotoButton cancel;
    private SelnotoButton force;
    private SelnotoButton process;
    private SelnotoButton split;
    private SelnotoButton splitBySeats;
    private PlainButton swipe;
    private ButtonBar actionBar;
    private Container orderBar;
    private PlainButton qrCode;
    
    /**
     * The order of steps matters: the form is filled before the payment types are built, and
     * selectPaymentType runs only after every button exists and is mapped.
     */
    public OrderPayment() {
        // The split position from Configuration is used both by the layout here and by the order
        // width computed below, so both halves agree.
        super(new SplitLayout(Configuration.getPaymentDetailSplitPanePos(), Utilities.getMargin()));
        cancel = new SelnotoButton.Builder().cancel().addActionListener(ev -> cancel()).build();
        force = new SelnotoButton.Builder()
            .setBgColor(561351)
            .setFontColor(0xffffff)
            .setText(ResourceBundle.getInstance().getString("FORCE").toUpperCase())
            .setIcon("force")
            .addActionListener(ev -> process(true))
            .build();
        process = new SelnotoButton.Builder()
            .setBgColor(4767929)
            .setFontColor(0xffffff)
            .setText(ResourceBundle.getInstance().getString("PROCESS").toUpperCase())
            .setIcon("pay")
            .addActionListener(ev -> process(false))
            .build();
        split = new SelnotoButton.Builder()
            .setBgColor(Utilities.FONT_COLOR)
            .setIcon("split")
            .setText(ResourceBundle.getInstance().getString("SPLIT").toUpperCase())
            .addActionListener(ev -> split())
            .build();
        splitBySeats = new SelnotoButton.Builder()
            .setBgColor(Utilities.FONT_COLOR)
            .setIcon("seat")
            .setText(ResourceBundle.getInstance().getString("SPLIT_BY_SEATS").toUpperCase())
            .addActionListener(ev -> splitBySeats())
            .build();
        swipe = new PlainButton(Utilities.getIcon("credit", 561351,
                Math.max(Configuration.getMinButtonHeight(), Utilities.ptToPixel(Configuration.getSystemButtonFontSize() * 2))));
        actionBar = new ButtonBar(cancel, force, process);
        orderBar = BoxLayout.encloseY(split, splitBySeats);
        qrCode = new PlainButton();

        // The order column gets a share of what is left of the display width after three times m,
        // e.g. width 1000, m 10, split 40: round(970 * 40 / 100f) = 388 pixels.
        int orderWidth = Math.round((Display.getInstance().getDisplayWidth() - (m * 3)) * Configuration.getPaymentDetailSplitPanePos() / 100f);
        getAllStyles().setMargin(m, m, m, m);

        // The Order panel is built around whichever order FormManager reports as checked out at
        // construction time.
        order = new Order(orderWidth, FormManager.getCheckedOutOrder());
        // Rows are made unselectable because order lines are not edited from the payment screen.
        order.getTable().setSelectable(false);
        order.setButtons(orderBar);

        actionBar.getAllStyles().setMarginTop(m);
        payment.add(BorderLayout.SOUTH, actionBar);

        Container form = new Container(new LayeredLayout());
        Container table = new Container(new TableLayout(8, 6));
        form.getAllStyles().setBgColor(0xf7f8fa);
        form.getAllStyles().setBgTransparency(255);

        // Boolean.parseBoolean gives false for a missing param or any text other than "true" in
        // any case, so gratuity is hidden unless the store turns it on. The hidden gratuity field
        // is then left out of the equal-height group.
        if (!Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))) {
            gratuityLabel.setHidden(true);
            gratuityField.setVisible(false);
            Component.setSameHeight(numberField, expDateField, securityCodeField, tenderedField, amountField, tipField);
        } else
            Component.setSameHeight(numberField, expDateField, securityCodeField, tenderedField, amountField, gratuityField, tipField);

        // Kept in a field rather than passed inline so the same listener can be found again later.
        numberListener = ev -> {
            getNumber();
        };
        
        numberField.setFocusable(true);
        numberField.setGrabsPointerEvents(true);
        numberField.addPointerReleasedListener(numberListener);

        expDateField.setFocusable(true);
        expDateField.setGrabsPointerEvents(true);
        // The expiry Numpad takes exactly four digits and shows the current date as a hint. An
        // empty or cancelled entry leaves the stored date alone; otherwise card data is cleared
        // first and the new date set after.
        expDateField.addPointerReleasedListener(ev -> {
            Numpad numpad = new Numpad();
            numpad.setMin(4);
            numpad.setMax(4);
            if (newPaymentInfo.getExpDate() != null && !newPaymentInfo.getExpDate().isEmpty()) numpad.setHint(newPaymentInfo.getExpDate());
            String expDate = Numpad.getNumberStr(ResourceBundle.getInstance().getString("EXP_DATE"), numpad);
            if (expDate != null && !expDate.isEmpty()) {
                clearPaymentCardData();
                setExpDate(expDate);
            }
        });

        securityCodeField.setFocusable(true);
        securityCodeField.setGrabsPointerEvents(true);
        // Allows zero to four digits, but an empty result is ignored, so the previous code stays
        // in place.
        securityCodeField.addPointerReleasedListener(ev -> {
            Numpad numpad = new Numpad();
            numpad.setMin(0);
            numpad.setMax(4);
            if (newPaymentInfo.getSecurityCode() != null && !newPaymentInfo.getSecurityCode().isEmpty()) numpad.setHint(newPaymentInfo.getSecurityCode());
            String securityCode = Numpad.getNumberStr(ResourceBundle.getInstance().getString("SECURITY_CODE"), numpad);
            if (securityCode != null && !securityCode.isEmpty()) setSecurityCode(securityCode);
        });

        tenderedField.setFocusable(true);
        tenderedField.setGrabsPointerEvents(true);
        // The Numpad starts from the current tendered value and its text is parsed as a long
        // before it is stored.
        tenderedField.addPointerReleasedListener(ev -> Numpad.getAmount(ResourceBundle.getInstance().getString("TENDERED"), newPaymentInfo.getTendered(), input -> setTendered(Long.parseLong(input))));

        amountField.setFocusable(true);
        amountField.setGrabsPointerEvents(true);
        // The starting amount is the subtotal, plus the surcharge when cashDiscount is set, e.g.
        // 1000 + 35 = 1035. The entry goes through modifyAmount, not a plain setter.
        amountField.addPointerReleasedListener(ev -> Numpad.getAmount(ResourceBundle.getInstance().getString("AMOUNT"), newPaymentInfo.getSubTotal() + (cashDiscount ? newPaymentInfo.getSurcharge() : 0), input -> modifyAmount(amountField, Long.parseLong(input))));

        gratuityField.setFocusable(true);
        gratuityField.setGrabsPointerEvents(true);
        // Gratuity and tip share modifyAmount with the amount field; the field passed in tells it
        // which value changed.
        gratuityField.addPointerReleasedListener(ev -> Numpad.getAmount(ResourceBundle.getInstance().getString("GRATUITY"), newPaymentInfo.getGratuity(), input -> modifyAmount(gratuityField, Long.parseLong(input))));

        tipField.setFocusable(true);
        tipField.setGrabsPointerEvents(true);
        tipField.addPointerReleasedListener(ev -> Numpad.getAmount(ResourceBundle.getInstance().getString("TIP"), newPaymentInfo.getTip(), input -> modifyAmount(tipField, Long.parseLong(input))));

        // The four choices for the security code dropdown, in this fixed order.
        List<String> securityCodeConfs = Arrays.asList(
                ResourceBundle.getInstance().getString("CARD_CONF_VALUE_NOT_PROVIDED"),
                ResourceBundle.getInstance().getString("CARD_CONF_VALUE_PRESENT"),
                ResourceBundle.getInstance().getString("CARD_CONF_VALUE_ILLEGIBLE"),
                ResourceBundle.getInstance().getString("CARD_CONF_VALUE_NOT_ON_CARD")
        );

        Font font = Utilities.font(Configuration.getSystemButtonFontSize());

        securityCodeDropdown.setItems(securityCodeConfs, null);

        // Input only comes through the Numpad listeners above, so the fields cannot be typed into.
        numberField.setEditable(false);
        expDateField.setEditable(false);
        securityCodeField.setEditable(false);
        tenderedField.setEditable(false);
        amountField.setEditable(false);
        gratuityField.setEditable(false);
        tipField.setEditable(false);

        // Opacity runs from 0 to 255, so 100 makes disabled labels and fields show at about 40
        // percent instead of fading out entirely.
        numberLabel.getDisabledStyle().setOpacity(100);
        expDateLabel.getDisabledStyle().setOpacity(100);
        securityCodeLabel.getDisabledStyle().setOpacity(100);
        tenderedLabel.getDisabledStyle().setOpacity(100);
        amountLabel.getDisabledStyle().setOpacity(100);
        gratuityLabel.getDisabledStyle().setOpacity(100);
        tipLabel.getDisabledStyle().setOpacity(100);

        numberField.getDisabledStyle().setOpacity(100);
        expDateField.getDisabledStyle().setOpacity(100);
        securityCodeField.getDisabledStyle().setOpacity(100);
        tenderedField.getDisabledStyle().setOpacity(100);
        amountField.getDisabledStyle().setOpacity(100);
        gratuityField.getDisabledStyle().setOpacity(100);
        tipField.getDisabledStyle().setOpacity(100);

        nameLabel.getAllStyles().setFont(font);
        balanceLabel.getAllStyles().setFont(font);
        surchargeLabel.getAllStyles().setFont(font);

        numberLabel.getAllStyles().setFont(font);
        expDateLabel.getAllStyles().setFont(font);
        securityCodeLabel.getAllStyles().setFont(font);
        tenderedLabel.getAllStyles().setFont(font);
        amountLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFont(font);
        tipLabel.getAllStyles().setFont(font);
        manualEntry.getAllStyles().setFont(font);

        numberField.setFont(font);
        expDateField.setFont(font);
        securityCodeField.setFont(font);
        tenderedField.setFont(font);
        amountField.setFont(font);
        gratuityField.setFont(font);
        tipField.setFont(font);

        // The split notice uses a bold font and a red-pink color to stand out from the plain field
        // labels.
        splitLabel.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize(), "MainBold"));
        splitLabel.getTextAllStyles().setFgColor(0xd5305a);
        splitLabel.setTextBlockAlign(Component.CENTER);

        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        numberLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        expDateLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        securityCodeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tenderedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        manualEntry.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        numberField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        expDateField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        securityCodeField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tenderedField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipField.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        numberField.getAllStyles().setBgColor(0xffffff);
        expDateField.getAllStyles().setBgColor(0xffffff);
        securityCodeField.getAllStyles().setBgColor(0xffffff);
        tenderedField.getAllStyles().setBgColor(0xffffff);
        amountField.getAllStyles().setBgColor(0xffffff);
        gratuityField.getAllStyles().setBgColor(0xffffff);
        tipField.getAllStyles().setBgColor(0xffffff);

        // Pixel units are set so the m-based padding and margins below are read as pixels.
        numberField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        expDateField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        securityCodeField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        tenderedField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        amountField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        gratuityField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        tipField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        numberField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        expDateField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        securityCodeField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        tenderedField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        amountField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        gratuityField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        tipField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        numberField.getAllStyles().setPaddingLeft(m);
        expDateField.getAllStyles().setPaddingLeft(m);
        securityCodeField.getAllStyles().setPaddingLeft(m);
        tenderedField.getAllStyles().setPaddingLeft(m);
        amountField.getAllStyles().setPaddingLeft(m);
        gratuityField.getAllStyles().setPaddingLeft(m);
        tipField.getAllStyles().setPaddingLeft(m);

        numberLabel.getAllStyles().setMarginRight(m / 2);
        expDateLabel.getAllStyles().setMarginRight(m / 2);
        securityCodeLabel.getAllStyles().setMarginRight(m / 2);
        tenderedLabel.getAllStyles().setMarginRight(m / 2);
        amountLabel.getAllStyles().setMarginRight(m / 2);
        gratuityLabel.getAllStyles().setMarginRight(m / 2);
        tipLabel.getAllStyles().setMarginRight(m / 2);

        numberField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        expDateField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        securityCodeField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        tenderedField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        amountField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        gratuityField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        tipField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);

        // The table has 8 rows and 6 columns, filled left to right. hs and vs make a cell span
        // that many columns or rows, and the empty strings add blank cells that keep later cells
        // aligned. The QR code spans three rows and two columns beside the tendered and amount
        // rows.
        table.add(col1, numberLabel).add(new TableLayout.Constraint().hs(3), numberField).add(new TableLayout.Constraint().hs(2), balanceLabel).add(col1, "").add(col2, nameLabel).add(new TableLayout.Constraint().hs(2), surchargeLabel).add(new TableLayout.Constraint().hs(2), "").add(col1, expDateLabel).add(col2, expDateField).add(new TableLayout.Constraint().hs(2), "").add(new TableLayout.Constraint().vs(3).hs(2), qrCode).add(col1, tenderedLabel).add(col2, tenderedField).add(col3, add1).add(col4, add5).add(col1, amountLabel).add(col2, amountField).add(col3, add10).add(col4, add20).add(col1, gratuityLabel).add(col2, gratuityField).add(col3, add100).add(col4, nextUp).add(new TableLayout.Constraint().wp(15).hs(2), splitLabel).add(col1, tipLabel).add(col2, tipField).add(col3, tip1).add(col4, tip2).add(col4, tip3).add(col4, tipOpen).add(col1, securityCodeLabel).add(col2, securityCodeField).add(new TableLayout.Constraint().hs(2), securityCodeDropdown).add(col4, "").add(col4, "").add(col1, "").add(col2, manualEntry);

        // Integer division, so font size 24 gives 3 pixels and any size below 8 gives no padding.
        int padding = Configuration.getSystemButtonFontSize()/8;

        swipe.addActionListener(ev -> swipe());
        swipe.getAllStyles().setBgTransparency(0);
        swipe.getAllStyles().setBgColor(0xeceff4);
        swipe.getAllStyles().setBorder(null);
        swipe.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        swipe.getAllStyles().setPadding(padding, padding, padding, padding);
        swipe.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        swipe.getAllStyles().setMargin(m * 3, 0, 0, m * 3);
        swipe.getPressedStyle().setBgTransparency(255);

        // Pads the swipe button up to the minimum button height, e.g. minimum 60 and preferred 48
        // adds 12 to both the left and bottom padding.
        if (swipe.getPreferredH() < Configuration.getMinButtonHeight()) {
            swipe.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - swipe.getPreferredH());
            swipe.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - swipe.getPreferredH());
        }

        // The button starts hidden and is shown only through showSwipe.
        swipe.setHidden(true);
        // LayeredLayout draws the right-aligned swipe button on top of the field table instead of
        // beside it.
        form.addAll(table, FlowLayout.encloseRight(swipe));
        table.getAllStyles().setMargin(16, 16, 0, 16);
        payment.add(BorderLayout.CENTER, form);

        ArrayList<Button> buttons = getPaymentTypes();
        ArrayList<SelnotoButton> paymentTypeButtons = new ArrayList<>();
        String defaultPaymentType = Manager.getStore().getParam("DEFAULT_PAYMENT_TYPE");
        SelnotoButton defaultPaymentButton = null;
        int fontSize = Configuration.getSystemButtonFontSize();

        // Each payment type becomes a button whose click selects that type by its action string.
        // Actions that are not integers are left out of paymentTypesMap, so getSelectedPaymentType
        // returns null for them.
        for (Button button : buttons) {
            SelnotoButton selnotoButton = new SelnotoButton(button, fontSize);
            selnotoButton.addActionListener(ev -> selectPaymentType(button.getAction()));
            selnotoButton.setTextPosition(Component.BOTTOM);
            paymentTypeButtons.add(selnotoButton);
            try {
                paymentTypesMap.put(Integer.parseInt(button.getAction()), selnotoButton);
            } catch (NumberFormatException ignore) {}
            // The default is used only if its action matches and the button is enabled. For
            // PAYMENT_CREDIT_AUTH_ONLY there is a further condition: the balance due must be zero
            // or the order must have no payments yet.
            if (defaultPaymentType != null && defaultPaymentType.equals(button.getAction()) && !button.isDisabled() &&
                    (!defaultPaymentType.equals(Integer.toString(Payment.PAYMENT_CREDIT_AUTH_ONLY)) || (FormManager.getCheckedOutOrder().getBalanceDue() == 0 || FormManager.getCheckedOutOrder().getPaymentCount() == 0)))
                defaultPaymentButton = selnotoButton;
        }

        // Two rows of buttons in a group, so only one payment type is selected at a time.
        paymentTypeBar.setRows(2);
        paymentTypeBar.getAllStyles().setMarginBottom(m);
        paymentTypeBar.setButtons(paymentTypeButtons);
        paymentTypeBar.setGroup();
        payment.add(BorderLayout.NORTH, paymentTypeBar);

        // Falls back to the first payment type when no default qualified. The group selection is
        // set to match, and the bar scrolls to show the chosen button.
        selectPaymentType(defaultPaymentButton == null ? buttons.get(0).getAction() : ((Button)defaultPaymentButton.getSource()).getAction());
        if (defaultPaymentButton != null) {
            paymentTypeBar.getGroup().setSelected(defaultPaymentButton);
        }
        else
        {
            paymentTypeBar.getGroup().setSelected(0);
        }

        paymentTypeBar.openToComponent(paymentTypeBar.getGroup().getSelected());

        // The QR code is shown only when the native Barcode interface is supported and the payment
        // info carries a code; otherwise it is hidden. Any failure is logged and the screen is
        // still built.
        try {
            Barcode barcode = NativeLookup.create(Barcode.class);
            if (barcode.isSupported()) {
                int height = expDateField.getPreferredH();
                String code = newPaymentInfo.getQrCode();
                if (code != null) {
                    // The image side is four times the expiry field height, but never under 100,
                    // e.g. height 30 gives 120 and height 20 gives 100.
                    EncodedImage image = EncodedImage.create(barcode.generate(code, "QR_CODE", Math.max(100, 4 * height), Math.max(100, 4 * height)));
                    qrCode.getAllStyles().setAlignment(Component.CENTER);
                    qrCode.getAllStyles().setMargin(0, 6, 6, 6);
                    qrCode.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                    qrCode.setIcon(image);
                    qrCode.addActionListener(ev -> {
                        try {
                            if (code != null)  {
                                MappingFactory factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());                                

                                // Copies the payment info by writing it out and reading it into a
                                // new object, so setting the type here does not touch
                                // newPaymentInfo.
                                NewPaymentInfo npi = new NewPaymentInfo();
                                npi.read(factory, newPaymentInfo.write(factory, false));
                                npi.setType(Payment.PAYMENT_NOSHER);
                                PayByQrCode payByQrCode = new PayByQrCode(ResourceBundle.getInstance().getString("PAY").toUpperCase(), ResourceBundle.getInstance().getString("QR_CODE_PAYMENT_PLEASE_WAIT"), npi);
                                payByQrCode.show();
                            } else {
                                Notification notification = new Notification(ResourceBundle.getInstance().getString("PAY").toUpperCase(), "");
                                notification.setImage(EncodedImage.create(barcode.generate("https://www.payments.example/menu", "QR_CODE", 500, 500)));
                                notification.show();
                            }
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    });
                } else {
                    qrCode.setHidden(true);
                }
            } else {
                qrCode.setHidden(true);
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // The order panel and the payment panel become the two sides of the SplitLayout, in that
        // order.
        addAll(order, payment);
    }

    @Override
    protected void showSwipe(final boolean show) {
        swipe.setHidden(!show);
    }

    @Override
    protected Integer getSelectedPaymentType() {
        Integer selected = null;
        SelnotoButton button = paymentTypeBar.getGroup().getSelected();
        if (button != null) {
            try {
                selected = Integer.parseInt(((Button)button.getSource()).getAction());
            } catch (NumberFormatException ignore) {}

        }
        return selected;
    }

    @Override
    protected void selectPaymentTypeButton(Integer type) {
        SelnotoButton selectButton = paymentTypesMap.get(type);
        selectPaymentType(((Button)selectButton.getSource()).getAction());
        paymentTypeBar.getGroup().setSelected(selectButton);
        paymentTypeBar.openToComponent(paymentTypeBar.getGroup().getSelected());
    }

    @Override
    protected void updateOrder(com.selnoto.touchscreen.ui.Order orderObj) {
        order.setOrder(orderObj);
        order.refreshForm();
    }

    @Override
    protected void setForceEnabled(boolean enabled) {
        force.setEnabled(enabled);
    }

    @Override
    protected void setSplitEnabled(boolean enabled) {
        split.setHidden(!enabled);
    }

    @Override
    protected void setSplitBySeatsEnabled(boolean enabled) {
        splitBySeats.setHidden(!enabled);
    }

    @Override
    public void orderChanged(final com.selnoto.touchscreen.ui.Order order) {
        if (FormManager.getCheckedOutOrder() != null && order != null && order.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId()) && order.getRemoteId().equals(this.order.getOrder().getRemoteId())) {
            this.order.setOrder(order);
            this.order.refreshForm();
        }
    }
}
