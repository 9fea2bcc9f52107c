/*
 * Lets the customer pick a tip in a modal, either from three percentage buttons or by typing an
 * amount. show builds a new NewPaymentInfo from the written form of the given one, and every
 * change is made to that new object. Choosing a button or editing the input sets the tip,
 * recalculates the tendered total and closes the modal. show then returns the edited object if
 * something was submitted, or null if the modal was dismissed or an exception occurred.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.Style;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;

public class CustomerTip extends Container {
    private final int margin = Utilities.getMargin();
    private final SelnotoInput input = new SelnotoInput(TextField.DECIMAL);
    private final NewPaymentInfo paymentInfo;
    /**
     * Set only by submit, so a modal closed any other way makes show return null.
     */
    private boolean submitted;

    private CustomerTip(NewPaymentInfo paymentInfo) {
        super(new BorderLayout());

        Font font = Utilities.font(Configuration.getSystemButtonFontSize() * 2.0f);

        this.paymentInfo = paymentInfo;
        // The three percentages come from store parameters and fall back to 15, 18 and 20.
        int tipPercentage1 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_1", 15);
        int tipPercentage2 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_2", 18);
        int tipPercentage3 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_3", 20);
        TipButton tip1 = new TipButton(tipPercentage1);
        TipButton tip2 = new TipButton(tipPercentage2);
        TipButton tip3 = new TipButton(tipPercentage3);
        VButtonBar buttonBar = new VButtonBar(tip1, tip2, tip3);

        input.setHint(ResourceBundle.getInstance().getString("OPEN_COMP").toUpperCase());
        input.getAllStyles().setMarginTop(margin);
        // Every data change on the input is taken as the chosen tip and closes the modal through
        // setTip.
        input.addDataChangedListener((type, index) -> openTip());
        input.getAllStyles().setFont(font);
        input.getHintLabel().getAllStyles().setAlignment(Component.CENTER);
        input.getHintLabel().getAllStyles().setFont(font);
        input.setColumns(5);

        input.setName(ResourceBundle.getInstance().getString("TIP"));

        // Gives the three tip buttons and the input field a common width.
        setSameWidth(tip1, tip2, tip3, input);

        add(BorderLayout.CENTER, BoxLayout.encloseYCenter(buttonBar, FlowLayout.encloseCenter(input)));
    }

    private void submit() {
        submitted = true;
        Utilities.close(this);
    }

    private boolean isSubmitted() {
        return submitted;
    }

    private NewPaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    private void openTip() {
        setTip(input.getAmount());
    }

    /**
     * Tendered becomes subtotal plus final surcharge plus gratuity plus the new tip. For example,
     * 5000 + 0 + 0 + 900 gives 5000 + 900 = 5900.
     */
    private void setTip(long amount) {
        paymentInfo.setTip(amount);
        paymentInfo.setTendered(paymentInfo.getSubTotal() + paymentInfo.getFinalSurcharge() + paymentInfo.getGratuity() + paymentInfo.getTip());
        submit();
    }

    /**
     * The base is the subtotal, reduced by its share of comps and discounts when tips are taken
     * before comps and discounts. Its share of tax is removed unless tips are taken after tax.
     * Example: subtotal 10000, order total 10000, tax 800, no reductions, 18% gives round(9200 ×
     * 0.18) = 1656.
     */
    private long getTipFromPercent(int percent) {
        long amount = paymentInfo.getSubTotal();
        amount = amount
                - (paymentInfo.isTipAndGratuityBeforeCompAndDisc() ? getPaymentCompAndDiscountAmount(amount) : 0L)
                - (paymentInfo.isTipAndGratuityAfterTax() ? 0L : getPaymentTaxAmount(amount));
        return Math.round(amount * percent / 100.0);
    }

    /**
     * Returns the full order tax when the amount equals the order total, and otherwise the
     * proportional share. Example: 800 tax on a 10000 total with 5000 gives 400. A zero order
     * total yields 0 and avoids dividing by zero.
     */
    private long getPaymentTaxAmount(long amount) {
        long paymentTaxAmount = 0;

        if (amount == paymentInfo.getOrderTotal()) {
            paymentTaxAmount = paymentInfo.getOrderTaxTotal();
        } else if (paymentInfo.getOrderTotal() != 0) {
            paymentTaxAmount = Math.round(paymentInfo.getOrderTaxTotal()
                    * ((double) amount / paymentInfo.getOrderTotal()));
        }
        return paymentTaxAmount;
    }

    /**
     * Same proportional rule as the tax share, applied to comps plus discounts combined.
     */
    private long getPaymentCompAndDiscountAmount(long amount) {
        long paymentCompAndDiscountAmount = 0;

        if (amount == paymentInfo.getOrderTotal()) {
            paymentCompAndDiscountAmount = paymentInfo.getOrderCompTotal()
                    + paymentInfo.getOrderDiscountTotal();
        } else if (paymentInfo.getOrderTotal() != 0) {
            paymentCompAndDiscountAmount = Math.round((paymentInfo.getOrderCompTotal() + paymentInfo.getOrderDiscountTotal())
                    * ((double) amount / paymentInfo.getOrderTotal()));
        }
        return paymentCompAndDiscountAmount;
    }

    /**
     * A tappable tile showing a percentage with its computed tip amount in a badge underneath. The
     * amount is fixed when the tile is built.
     */
    private class TipButton extends Container {
        private final Button button = new PlainButton();
        private final Label label = new Label();
        private final ArrayList<ActionListener> listeners = new ArrayList<>();
        private final long amount;

        public TipButton(int percent) {
            super(new BorderLayout());

            Font font = Utilities.font(Configuration.getSystemButtonFontSize() * 2.0f);
            Font badgeFont = Utilities.font(Configuration.getSystemButtonFontSize() * 0.9f, "MainBold");
            Label badge = new Label();
            Style style = getAllStyles();
            Style badgeStyle = badge.getAllStyles();

            // Padding is derived from the large font, so the tile grows with the configured button
            // font size.
            int margin = font.getHeight() / 2;

            amount = getTipFromPercent(percent);

            label.getAllStyles().setFont(font);
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getAllStyles().setAlignment(Component.CENTER);

            style.setBgTransparency(255);
            style.setBgColor(0xeceff4);

            style.setBorder(Border.createLineBorder(1, Utilities.FONT_COLOR));
            label.getAllStyles().setPadding(margin, margin / 2, margin, margin);
            label.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

            getPressedStyle().setBgColor(Utilities.manipulateColor(0xeceff4, 0.7f));

            label.setText(percent + "%");
            badge.setText(Utilities.formatCurrency(amount));

            // Making the plain button the lead component lets a tap anywhere on the tile fire the
            // button's listeners.
            setLeadComponent(button);

            badgeStyle.setAlignment(Component.CENTER);
            badgeStyle.setBgColor(0xd5305a);
            badgeStyle.setBgTransparency(255);
            badgeStyle.setFgColor(0xffffff);
            badgeStyle.setFont(badgeFont);
            badgeStyle.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            badgeStyle.setPadding(badgeFont.getHeight() / 8, badgeFont.getHeight() / 8, badgeFont.getHeight() / 3, badgeFont.getHeight() / 3);

            add(BorderLayout.CENTER, label);
            add(BorderLayout.SOUTH, FlowLayout.encloseRight(badge));

            addActionListener(ev -> setTip(amount));
        }

        /**
         * Listeners reach the button only while the tile is enabled, but each one is always
         * recorded in the list.
         */
        public void addActionListener(ActionListener listener) {
            if (isEnabled()) {
                button.addActionListener(listener);
            }
            listeners.add(listener);
        }
    }

    /**
     * Returns null both when the modal closes without a choice and when building the copy or
     * showing the modal throws; the exception is logged.
     */
    public static NewPaymentInfo show(NewPaymentInfo paymentInfo) {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        NewPaymentInfo p = null;
        try {
            CustomerTip customerTip = new CustomerTip(factory.create(com.selnoto.touchscreen.ui.NewPaymentInfo.class, paymentInfo.write(factory, false)));
            new Modal(ResourceBundle.getInstance().getString("TIP"), customerTip).show();
            // The submitted flag is read right after the modal's show call returns.
            p = customerTip.isSubmitted() ? customerTip.getPaymentInfo() : null;
        } catch (Exception e) {
            Log.e(e);
        }

        return p;
    }
}
