/*
 * Provides a numpad for entering one of two prices, cash or card, for the checked-out order. The
 * input holds the price for the current mode, which starts as card when the order is paid by
 * credit. The other price is kept in otherPrice and shown in a label inside the numpad. The swap
 * button exchanges the two, and getPrice(boolean) reads whichever side is asked for. The title and
 * label use the configured DP_LABEL_CASH and DP_LABEL_CARD names when they are set, and resource
 * strings otherwise.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Dialog;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.ResourceBundle;

public class DualPriceNumpad extends Numpad {
    private final int m = Utilities.getMargin();
    private final Label otherPriceLabel = new Label();

    private final String dpLabelCash = Configuration.getParam("DP_LABEL_CASH");
    private final String dpLabelCard = Configuration.getParam("DP_LABEL_CARD");

    /**
     * True while the input holds the card price; false while it holds the cash price.
     */
    private boolean credit = false;
    /**
     * The price not currently in the input, which swapPrice and getPrice(boolean) hand back.
     */
    private long otherPrice;

    public DualPriceNumpad(long price, long priceCash, long priceCredit) {
        otherPriceLabel.getAllStyles().setFont(Utilities.font(Configuration.getNumpadFontSize() / 3, "MainBold"));
        otherPriceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        otherPriceLabel.getAllStyles().setMarginTop(m);
        otherPriceLabel.getAllStyles().setMarginBottom(m * 2);
        add(Integer.valueOf(4), otherPriceLabel);
        addSubmitAction(ResourceBundle.getInstance().getString("ENTER").toUpperCase(), "ok", input -> {
            if (getComponentForm() instanceof Dialog) {
                ((Dialog) getComponentForm()).dispose();
            }
        });

        setMin(0);
        setMax(8);
        setFilter(CURRENCY);

        // Example: with a credit order, priceCash 500 and priceCredit 520, the hint shows "520"
        // and the label shows the other price, 500.
        credit = FormManager.getCheckedOutOrder().isPaidCredit();
        otherPrice = credit ? priceCash : priceCredit;

        setHint(String.valueOf(credit ? priceCredit : priceCash));

        updateLabel();
    }

    /**
     * Reads the input before clearing it; reversing that order would lose the typed value.
     * Example: in card mode with input 520 and otherPrice 500, the hint becomes "500", otherPrice
     * becomes 520 and the mode becomes cash. An empty input is stored as 0.
     */
    private void swapPrice(Modal modal) {
        long price = getPrice(credit);
        clearAndShowHint(String.valueOf(otherPrice));

        otherPrice = price;
        credit = !credit;

        updateLabel();

        modal.setText(getTitle());
        revalidate();
    }

    /**
     * Uses the configured name for the current mode when it is non-empty, and falls back to the
     * ENTER_CARD_PRICE or ENTER_CASH_PRICE resource otherwise.
     */
    private String getTitle() {
        String title;
        if (dpLabelCard != null && !dpLabelCard.isEmpty() && credit
                || dpLabelCash != null && !dpLabelCash.isEmpty() && !credit) {
            String labelStr = credit ? dpLabelCard : dpLabelCash;
            title = ResourceBundle.getInstance().getString("ENTER_PRICE") + " (" + labelStr + ")";
        } else {
            title = ResourceBundle.getInstance().getString(credit ? "ENTER_CARD_PRICE" : "ENTER_CASH_PRICE");
        }
        return title;
    }

    /**
     * The label describes the price that is not being edited, so it tests and uses the opposite
     * mode's configured name.
     */
    private void updateLabel() {
        if (dpLabelCard != null && !dpLabelCard.isEmpty() && !credit
                || dpLabelCash != null && !dpLabelCash.isEmpty() && credit) {
            String labelStr = credit ? dpLabelCash : dpLabelCard;
            otherPriceLabel.setText("(" + ResourceBundle.getInstance().getString("MODIFY_PRICE") + " (" + labelStr + "): " + Utilities.formatCurrency(otherPrice) + ")");
        } else {
            otherPriceLabel.setText("(" + ResourceBundle.getInstance().getString(credit ? "CASH_PRICE" : "CARD_PRICE") + ": " + Utilities.formatCurrency(otherPrice) + ")");
        }
    }

    public long getPrice() {
        // Follows the order's payment type, not the current mode, so after a swap it may return
        // otherPrice rather than the input.
        return FormManager.getCheckedOutOrder().isPaidCredit() ? getPrice(true) : getPrice(false);
    }

    public long getPrice(boolean credit) {
        long price = 0L;
        if (credit == this.credit) {
            // Empty or unparsable input yields 0.
            Long parsedPrice = Utilities.parseLong(getInput());
            if (parsedPrice != null) {
                price = parsedPrice;
            }
        } else {
            price = otherPrice;
        }

        return price;
    }

    /**
     * Shows the modal with the swap button at its top right, then returns the numpad so the caller
     * can read the prices through getPrice.
     */
    public static DualPriceNumpad getPrice(long price, long priceCash, long priceCredit) {
        DualPriceNumpad dualPriceNumpad = new DualPriceNumpad(price, priceCash, priceCredit);
        Modal modal = new Modal(dualPriceNumpad.getTitle(), BoxLayout.encloseXCenter(dualPriceNumpad));
        SelnotoButton swapPricing = new SelnotoButton.Builder()
                .setBgColor(0xffffff)
                .setFontColor(Utilities.FONT_COLOR).setBorderColor(Utilities.FONT_COLOR).setBorderThickness(1)
                .setFont(Utilities.font(Configuration.getLargeFontSize() / 2, "MainBold"))
                .setIcon("refresh")
                .setSquare()
                .addActionListener(ev -> dualPriceNumpad.swapPrice(modal))
                .build();
        swapPricing.setActiveBgColor(Utilities.FONT_COLOR);
        swapPricing.setActiveFontColor(0xffffff);
        modal.addTopRight(swapPricing);
        modal.show();
        return dualPriceNumpad;
    }
}
