/*
 * Builds the mobile payment form on top of PaymentAdapter: a two-row bar of payment type buttons
 * at the top, a table of card and amount fields in the middle, and two button rows at the bottom.
 * The input fields are read-only. A tap opens a Numpad, seeded from newPaymentInfo, and its result
 * goes to the adapter's setters or to modifyAmount. The overridden hooks select a type button,
 * enable force, and insert or remove the swipe, split and split-by-seats buttons in the top row.
 * Each insert or removal rebuilds the top row's grid and margins.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.selnoto.Payment;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PaymentAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PaymentScreen extends PaymentAdapter {
    
    /**
     * Column constraints for the field table. col1 holds the right-aligned labels with no fixed
     * percentage, col2 gives the fields 30%, and col3 gives each of the four small buttons 10%.
     * Together col2 and four col3 cells take 70% of the width.
     */
    private final TableLayout.Constraint col1 = new TableLayout.Constraint().wp(-1).ha(Component.RIGHT);
    private final TableLayout.Constraint col2 = new TableLayout.Constraint().wp(30);
    private final TableLayout.Constraint col3 = new TableLayout.Constraint().wp(10);
    
    private static final int disabledColor = com.selnoto.one.ui.Utilities.manipulateColor(0xFFFFFF, 0.8f);
    
    /**
     * Filled in the constructor from each button's action parsed as an integer; this is the lookup
     * used by selectPaymentTypeButton.
     */
    private final HashMap<Integer,SelnotoButton> paymentTypesMap = new HashMap<>();
    private final ButtonBar paymentTypeBar = new ButtonBar();
    /**
     * Starts empty; swipe, split and split by seats are inserted later, and updateButtonMargins
     * replaces this grid with one column per button present.
     */
    private final Container topButtons = new Container(new GridLayout(1, 3));
    private final Container bottomButtons = new Container(new GridLayout(1, 3));

    private final Font font = com.selnoto.one.ui.Utilities.font(Configuration.getFontSize());
    /**
     * Used as a pixel count for the field paddings and margins, whose units are switched to pixels
     * in the constructor.
     */
    private final int margin = com.selnoto.one.ui.Utilities.getMargin();

    private final SelnotoButton swipe = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("SWIPE_CARD").toUpperCase())
            .setIcon("credit")
            .setMargin(0, 0, 0, margin)
            .setIconScalar(2f)
            .setTextPosition(Label.BOTTOM)
            .addActionListener(event -> swipe())
            .build();

    /**
     * Force and process both call process, with true and false respectively, so both take the same
     * path and differ only in that flag.
     */
    private SelnotoButton force = new SelnotoButton.Builder()
            .setText(ResourceBundle.getInstance().getString("FORCE").toUpperCase())
            .setIcon("force")
            .setMargin(0,0,margin/2, margin/2)
            .setTextPosition(Label.BOTTOM)
            .setIconScalar(2f)
            .addActionListener(ev -> process(true))
            .build();

    private SelnotoButton process = new SelnotoButton.Builder()
            .setBgColor(0x48c0b9)
            .setText(ResourceBundle.getInstance().getString("PROCESS").toUpperCase())
            .setIcon("pay")
            .setMargin(0, 0, margin/2, 0)
            .setIconScalar(2f)
            .setTextPosition(Label.BOTTOM)
            .addActionListener(ev -> process(false))
            .build();

    private SelnotoButton split = new SelnotoButton.Builder()
            .setIcon("split")
            .setMargin(0,0,0,0)
            .setIconScalar(2f)
            .setText(ResourceBundle.getInstance().getString("SPLIT").toUpperCase())
            .setTextPosition(Label.BOTTOM)
            .addActionListener((ev) -> split())
            .build();

    private SelnotoButton splitBySeats = new SelnotoButton.Builder()
            .setIcon("seat").setMargin(0, 0, 0, 0)
            .setIconScalar(2f)
            .setText(ResourceBundle.getInstance().getString("SPLIT_BY_SEATS").toUpperCase())
            .setTextPosition(Label.BOTTOM)
            .addActionListener((ev) -> splitBySeats())
            .build();

    private SelnotoButton cancel = SelnotoButton.Builder.cancel()
            .addActionListener(ev -> cancel())
            .setMargin(0,0,0,margin/2)
            .setIconScalar(2f).setTextPosition(Label.BOTTOM)
            .build();

    /**
     * Styles and wires every field before laying out the table, then builds the payment type bar
     * and picks its default, so selectPaymentType runs once during construction.
     */
    public PaymentScreen() {
        super(new BorderLayout());

        Container container = new Container(new BorderLayout());
        Container form = new Container(new BorderLayout());
        Container center = new Container(new TableLayout(8, 6));
        
        setSafeArea(true);
        form.getAllStyles().setBgColor(0xf7f8fa);
        form.getAllStyles().setBgTransparency(0xFF);
                
        center.setScrollableY(true);
        center.setScrollVisible(false);
        
        // Boolean.parseBoolean gives false for a missing or non-"true" value, so gratuity is
        // hidden unless MODULE_GRATUITY is true; the hidden field is also left out of the
        // same-height group.
        if (!Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))) {
            gratuityLabel.setHidden(true);
            gratuityField.setHidden(true);
            Component.setSameHeight(numberField, expDateField, securityCodeField, tenderedField, amountField, tipField);
        } else {
            Component.setSameHeight(numberField, expDateField, securityCodeField, tenderedField, amountField, gratuityField, tipField);
        }

        // The bottom row is fixed as cancel, force, process; only the top row changes later.
        bottomButtons.addAll(cancel, force, process);
        tip1.setText("" + tipPercentage1);
        tip2.setText("" + tipPercentage2);
        tip3.setText("" + tipPercentage3);

        // The fields are made non-editable below; focus and pointer grabbing let a tap reach the
        // released listener, which opens a Numpad for the value.
        numberField.setFocusable(true);
        numberField.setGrabsPointerEvents(true);
        numberField.addPointerReleasedListener(numberListener);
        
        expDateField.setFocusable(true);
        expDateField.setGrabsPointerEvents(true);
        expDateField.addPointerReleasedListener((ev) -> {
            // A null or empty stored expiry opens the Numpad with no starting value; otherwise its
            // digits are the starting value. Accepting an expiry first calls clearPaymentCardData
            // and then stores the input, which the security code edit below does not do.
            Long expDate = newPaymentInfo.getExpDate() == null || newPaymentInfo.getExpDate().isEmpty() ? null : Long.parseLong(newPaymentInfo.getExpDate());        
            Numpad.getNumber(ResourceBundle.getInstance().getString("EXP_DATE"), expDate, 4, 4, input -> {
                clearPaymentCardData();
                setExpDate(input);
            });
        });
        
        securityCodeField.setFocusable(true);
        securityCodeField.setGrabsPointerEvents(true);
        securityCodeField.addPointerReleasedListener((ev) -> {
            Long securityCode = newPaymentInfo.getSecurityCode() == null || newPaymentInfo.getSecurityCode().isEmpty() ? null : Long.parseLong(newPaymentInfo.getSecurityCode());        
            Numpad.getNumber(ResourceBundle.getInstance().getString("SECURITY_CODE"), securityCode, 0, 4, input -> setSecurityCode(input));
        });

        tenderedField.setFocusable(true);
        tenderedField.setGrabsPointerEvents(true);
        // Numpad amounts arrive as strings and are parsed to long. Tendered goes to setTendered,
        // while amount, gratuity and tip all go through modifyAmount along with the field that was
        // edited.
        tenderedField.addPointerReleasedListener(ev -> 
            Numpad.getAmount(ResourceBundle.getInstance().getString("TENDERED"), newPaymentInfo.getTendered(), input -> setTendered(Long.parseLong(input))));

        amountField.setFocusable(true);
        amountField.setGrabsPointerEvents(true);
        amountField.addPointerReleasedListener((ev) -> 
            Numpad.getAmount(ResourceBundle.getInstance().getString("AMOUNT"), newPaymentInfo.getSubTotal(), input -> modifyAmount(amountField, Long.parseLong(input))));

        gratuityField.setFocusable(true);
        gratuityField.setGrabsPointerEvents(true);
        gratuityField.addPointerReleasedListener((ev) -> 
            Numpad.getAmount(ResourceBundle.getInstance().getString("GRATUITY"), newPaymentInfo.getGratuity(), input -> modifyAmount(gratuityField, Long.parseLong(input))));

        tipField.setFocusable(true);
        tipField.setGrabsPointerEvents(true);
        tipField.addPointerReleasedListener((ev) -> 
            Numpad.getAmount(ResourceBundle.getInstance().getString("TIP"), newPaymentInfo.getTip(), input -> modifyAmount(tipField, Long.parseLong(input))));

        // Localized confirmation choices for the security code, in the order not provided,
        // present, illegible, not on card.
        List<String> securityCodeConfs = Arrays.asList(
                ResourceBundle.getInstance().getString("CARD_CONF_VALUE_NOT_PROVIDED"),
                ResourceBundle.getInstance().getString("CARD_CONF_VALUE_PRESENT"),
                ResourceBundle.getInstance().getString("CARD_CONF_VALUE_ILLEGIBLE"),
                ResourceBundle.getInstance().getString("CARD_CONF_VALUE_NOT_ON_CARD")
        );
        
        securityCodeDropdown.setItems(securityCodeConfs, null);
        
        // With editing off, a field's text can change only through the Numpad callbacks above.
        numberField.setEditable(false);
        expDateField.setEditable(false);
        securityCodeField.setEditable(false);
        tenderedField.setEditable(false);
        amountField.setEditable(false);
        gratuityField.setEditable(false);
        tipField.setEditable(false);

        // Disabled labels and fields are drawn with a set opacity of 100 rather than whatever
        // their disabled style would otherwise use.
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

        numberField.setFont(font);
        expDateField.setFont(font);
        securityCodeField.setFont(font);
        tenderedField.setFont(font);
        amountField.setFont(font);
        gratuityField.setFont(font);
        tipField.setFont(font);

        // The split label uses the bold font and a centered text block, and it spans the whole
        // table width in the last row.
        splitLabel.getTextAllStyles().setFont(com.selnoto.one.ui.Utilities.font(Configuration.getFontSize(), "MainBold"));
        splitLabel.getTextAllStyles().setFgColor(0xd5305a);
        splitLabel.setTextBlockAlign(Component.CENTER);

        nameLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        surchargeLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        numberLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        expDateLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        securityCodeLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        tenderedLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        tipLabel.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        
        numberField.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        expDateField.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        securityCodeField.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        tenderedField.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        amountField.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        gratuityField.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);
        tipField.getAllStyles().setFgColor(com.selnoto.one.ui.Utilities.FONT_COLOR);

        numberField.getAllStyles().setBgColor(0xffffff);
        expDateField.getAllStyles().setBgColor(0xffffff);
        securityCodeField.getAllStyles().setBgColor(0xffffff);
        tenderedField.getAllStyles().setBgColor(0xffffff);
        amountField.getAllStyles().setBgColor(0xffffff);
        gratuityField.getAllStyles().setBgColor(0xffffff);
        tipField.getAllStyles().setBgColor(0xffffff);

        // The units are set to pixels before the padding and margin values below, so margin and
        // margin/2 are applied as pixels.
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

        numberField.getAllStyles().setPaddingLeft(margin);
        expDateField.getAllStyles().setPaddingLeft(margin);
        securityCodeField.getAllStyles().setPaddingLeft(margin);
        tenderedField.getAllStyles().setPaddingLeft(margin);
        amountField.getAllStyles().setPaddingLeft(margin);
        gratuityField.getAllStyles().setPaddingLeft(margin);
        tipField.getAllStyles().setPaddingLeft(margin);

        // Labels get margin/2 on the right, and fields get margin/2 on every side. The gap between
        // a label and its field is therefore margin/2 + margin/2 = margin.
        numberLabel.getAllStyles().setMarginRight(margin/2);
        expDateLabel.getAllStyles().setMarginRight(margin/2);
        securityCodeLabel.getAllStyles().setMarginRight(margin/2);
        tenderedLabel.getAllStyles().setMarginRight(margin/2);
        amountLabel.getAllStyles().setMarginRight(margin/2);
        gratuityLabel.getAllStyles().setMarginRight(margin/2);
        tipLabel.getAllStyles().setMarginRight(margin/2);

        numberField.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        expDateField.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        securityCodeField.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        tenderedField.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        amountField.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        gratuityField.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        tipField.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        
        add1.setFont(font);
        add5.setFont(font);
        add10.setFont(font);
        add20.setFont(font);
        add100.setFont(font);
        nextUp.setFont(font);
        tip1.setFont(font);
        tip2.setFont(font);
        tip3.setFont(font);
        tipOpen.setFont(font);

        // The first row of six empty cells fixes the column widths. Every later row fills exactly
        // six columns through spans. For example, the number row is label 1 + field hs(3) +
        // balance hs(2) = 6. The tendered row is label 1 + field 1 + two hs(2) quick-add buttons =
        // 6. Adding a cell to a row without shrinking a span pushes every later cell into the
        // wrong column.
        center.add(col1, "")
                .add(col2, "")
                .add(col3, "")
                .add(col3, "")
                .add(col3, "")
                .add(col3, "")
                .add(col1, numberLabel).add(new TableLayout.Constraint().hs(3), numberField)
                .add(new TableLayout.Constraint().hs(2), balanceLabel).add(col1, "").add(col2, nameLabel).add(new TableLayout.Constraint().hs(4), surchargeLabel)
                .add(col1, expDateLabel).add(col2, expDateField).add(new TableLayout.Constraint().hs(4), "")
                .add(col1, tenderedLabel)
                    .add(col2, tenderedField)
                    .add(new TableLayout.Constraint().wp(15).hs(2), add1)
                    .add(new TableLayout.Constraint().wp(15).hs(2), add5)
                    .add(col1, amountLabel)
                    .add(col2, amountField)
                    .add(new TableLayout.Constraint().wp(15).hs(2), add10)
                    .add(new TableLayout.Constraint().wp(15).hs(2), add20)
                    .add(col1, gratuityLabel)
                    .add(col2, gratuityField)
                    .add(new TableLayout.Constraint().wp(15).hs(2), add100)
                    .add(new TableLayout.Constraint().wp(15).hs(2), nextUp)
                .add(col1, tipLabel).add(col2, tipField).add(col3, tip1).add(col3, tip2).add(col3, tip3).add(col3, tipOpen)
                .add(col1, securityCodeLabel).add(col2, securityCodeField).add(new TableLayout.Constraint().hs(4), securityCodeDropdown)
                .add(new TableLayout.Constraint().hs(6), splitLabel)
                ;

        // The table sits inside a margin of margin*2 on each side, on top of the outer container's
        // margin.
        center.getAllStyles().setMargin(margin*2, margin*2, margin*2, margin*2);

        // Each configured payment type becomes a bar button, and a tap selects that type by its
        // action string.
        ArrayList<com.selnoto.touchscreen.ui.Button> buttons = getPaymentTypes();
        ArrayList<SelnotoButton> paymentTypeButtons = new ArrayList<>();
        String defaultPaymentType = Manager.getStore().getParam("DEFAULT_PAYMENT_TYPE");
        SelnotoButton defaultPaymentButton = null;

        int fontSize = Configuration.getSystemButtonFontSize();
        for (com.selnoto.touchscreen.ui.Button button : buttons) {
            SelnotoButton selnotoButton = new SelnotoButton(fontSize);
            selnotoButton.setIconScalar(2f);
            selnotoButton.setButton(button);
            selnotoButton.addActionListener((ev) -> selectPaymentType(button.getAction()));
            selnotoButton.setTextPosition(Label.BOTTOM);
            
            paymentTypeButtons.add(selnotoButton);
            // A non-numeric action throws NumberFormatException, which is swallowed. The button
            // stays on the bar but is not added to paymentTypesMap.
            try {
                paymentTypesMap.put(Integer.parseInt(button.getAction()), selnotoButton);
            } catch(NumberFormatException e) {}
            
            // The configured default is used only if it matches an enabled button.
            // PAYMENT_CREDIT_AUTH_ONLY has one more condition: it is used only when nothing is due
            // or no payment has been made yet. Otherwise the first button is selected.
            if (defaultPaymentType != null && defaultPaymentType.equals(button.getAction()) && !button.isDisabled() && 
                (!defaultPaymentType.equals(Integer.toString(Payment.PAYMENT_CREDIT_AUTH_ONLY)) || 
                FormManager.getCheckedOutOrder().getBalanceDue() == 0 || FormManager.getCheckedOutOrder().getPaymentCount() == 0)) {
                defaultPaymentButton = selnotoButton;
            }
        }
                
        // The bar is grouped so only one payment type is selected at a time.
        paymentTypeBar.getAllStyles().setMarginBottom(margin);
        paymentTypeBar.setButtons(paymentTypeButtons);
        paymentTypeBar.setGroup(); 
        // The bar is as wide as the display minus the container's margin on both sides, and it
        // lays its buttons over two rows.
        paymentTypeBar.setFixedWidth(Display.getInstance().getDisplayWidth() - (margin * 2));
        paymentTypeBar.setRows(2);
        // A default found by the loop wins; without one, the first button's action is used, which
        // needs at least one payment type. The adapter's selection and the group's selected button
        // are set to the same choice, and then the bar opens at it.
        selectPaymentType(defaultPaymentButton == null ? buttons.get(0).getAction() : ((com.selnoto.touchscreen.ui.Button) defaultPaymentButton.getSource()).getAction());  
        if (defaultPaymentButton != null) {
            paymentTypeBar.getGroup().setSelected(defaultPaymentButton);
        } else {
            paymentTypeBar.getGroup().setSelected(0);
        }
        
        paymentTypeBar.openToComponent(paymentTypeBar.getGroup().getSelected());

        form.add(BorderLayout.CENTER, center);

        // The type bar goes on top and the field form in the center. The two button rows are
        // stacked at the bottom, top row first.
        container.add(BorderLayout.NORTH, paymentTypeBar);
        container.add(BorderLayout.CENTER, form);
        container.add(BorderLayout.SOUTH, BoxLayout.encloseY(topButtons, bottomButtons));
        container.getAllStyles().setMargin(margin, margin, margin, margin);
        
        bottomButtons.getAllStyles().setMarginTop(margin);
        
        add(BorderLayout.CENTER, container);
    }

    @Override
    protected Integer getSelectedPaymentType() {
        // Stays null when nothing is selected or the selected button's action is not a number.
        Integer selected = null;
        SelnotoButton button = paymentTypeBar.getGroup().getSelected();
        if (button != null) {
            try {
                selected = Integer.parseInt(((com.selnoto.touchscreen.ui.Button)button.getSource()).getAction());
            } catch(NumberFormatException e) {}
        }

        return selected;
    }

    @Override
    protected void selectPaymentTypeButton(Integer type) {
        // type must be a key of paymentTypesMap, meaning the numeric action of a bar button. The
        // adapter selection, the group selection and the bar position are updated in the same
        // order as in the constructor.
        SelnotoButton selectButton = paymentTypesMap.get(type);
        selectPaymentType(((com.selnoto.touchscreen.ui.Button) selectButton.getSource()).getAction());
        paymentTypeBar.getGroup().setSelected(selectButton);
        paymentTypeBar.openToComponent(paymentTypeBar.getGroup().getSelected());
    }

    @Override
    protected void updateOrder(Order orderObj) {
    }

    @Override
    protected void setForceEnabled(boolean enabled) {
        force.setEnabled(enabled);
    }

    @Override
    protected void setSplitEnabled(boolean enabled) {
        // Insertion indices keep the order swipe, split, split by seats. Split goes right after
        // swipe when swipe is present, otherwise at index 0.
        boolean splitEnabled = topButtons.contains(split);
        if (enabled && !splitEnabled) {
            topButtons.addComponent(topButtons.contains(swipe) ? 1 : 0, split);
        } else if (!enabled && splitEnabled) {
            split.remove();
        }

        updateButtonMargins();
    }

    @Override
    protected void setSplitBySeatsEnabled(boolean enabled) {
        // Inserted at min(2, count). Swipe and split are the only other top-row buttons, so count
        // is at most 2 here and split by seats always lands last. For example, [swipe] gives index
        // 1, which makes [swipe, splitBySeats].
        boolean splitBySeatsEnabled = topButtons.contains(splitBySeats);
        if (enabled && !splitBySeatsEnabled) {
            topButtons.addComponent(Math.min(2, topButtons.getComponentCount()), splitBySeats);
        } else if (!enabled && splitBySeatsEnabled) {
            splitBySeats.remove();
        }

        updateButtonMargins();
    }

    /**
     * Rebuilds the top row's grid with one column per button and sets spacing so that neighbours
     * are margin/2 + margin/2 apart while the outer edges stay flush. With three buttons, the
     * left/right margins are 0/m2, m2/m2, m2/0, where m2 = margin/2. An empty row gets no top
     * margin, so it leaves no gap above the bottom row.
     */
    private void updateButtonMargins() {
        if (topButtons.getComponentCount() > 0) {
            topButtons.getAllStyles().setMarginTop(margin);
            topButtons.setLayout(new GridLayout(1, topButtons.getComponentCount()));
            for(int i = 0; i < topButtons.getComponentCount(); i++) {
                Component button = topButtons.getComponentAt(i);
                if (i < topButtons.getComponentCount() - 1) {
                    button.getAllStyles().setMarginRight(margin/2);
                } else {
                    button.getAllStyles().setMarginRight(0);
                }

                if (i == 0) {
                    button.getAllStyles().setMarginLeft(0);
                } else {
                    button.getAllStyles().setMarginLeft(margin/2);
                }
            }
        } else {
            topButtons.getAllStyles().setMarginTop(0);
        }

        // Needed so the new grid and margins are laid out after each insert or removal.
        topButtons.revalidate();
    }

    @Override
    protected void showSwipe(boolean show) {
        boolean swipeEnabled = topButtons.contains(swipe);
        if (show && !swipeEnabled) {
            // min(0, count) is always 0, so swipe is always inserted first, ahead of split and
            // split by seats.
            topButtons.addComponent(Math.min(0, topButtons.getComponentCount()), swipe);
        } else if (!show && swipeEnabled) {
            swipe.remove();
        }

        updateButtonMargins();
    }
}
