package com.selnoto;
import com.selnoto.db.SerializableAdapter;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Tracks one selection of payments for a cash-in/cash-out, keyed by remote id in two tables: one
 * whose payments feed the cash subtotal, and one whose payments feed gratuity, tip and non-cash
 * totals. A remote id may sit in both tables.
 */
public class CashInOut extends SerializableAdapter {
    
    protected Store store = null;

    protected User user = null;

    protected CashDrawer cashDrawer = null;

    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals
            = new TreeMap<>();

    protected Hashtable<String, String> paymentsSubTotal
            = new Hashtable<>();

    protected Hashtable<String, String> paymentsGratuityAndTip
            = new Hashtable<>();

    /**
     * Card discount rates are divided by 10000 when applied, so a rate of 250 takes 2.5% of
     * gratuity plus tip.
     */
    protected long creditCardDiscountRate = 0;
    protected long onlineCreditCardDiscountRate = 0;
    protected long debitCardDiscountRate = 0;
 
    public static class CalculatedCashInOutTotals {
        public CashInOutTotals cashInOutTotals = new CashInOutTotals();
        public TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals
                = new TreeMap<>();

        public CalculatedCashInOutTotals() {
        }

        /**
         * Stores the given instances as they are, so later changes to either argument show through
         * this object.
         */
        public CalculatedCashInOutTotals(CashInOutTotals cashInOutTotals,
                TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
            this.cashInOutTotals = cashInOutTotals;
            this.foreignCurrencyTotals = foreignCurrencyTotals;

        }

        @Override
        public boolean equals(Object o) {
            // Two results are equal when both the domestic totals and the per-currency map are
            // equal.
            return (this == o) || (o instanceof CalculatedCashInOutTotals
                    && cashInOutTotals.equals(((CalculatedCashInOutTotals) o).cashInOutTotals)
                    && foreignCurrencyTotals.equals(((CalculatedCashInOutTotals) o).foreignCurrencyTotals));
        }

    }

    /**
     * Calculates all totals for current selection passed payments list
     *
     * @param payments list
     * @return totals
     */
    protected CalculatedCashInOutTotals calculateTotals(OrderManager orderManager, Hashtable<String, Payment> payments) {
        // Builds a new result on each call and reads, but never changes, this object's fields.
        CalculatedCashInOutTotals tmpCalculatedTotals = new CalculatedCashInOutTotals();
        CashInOutTotals tmpTotals = tmpCalculatedTotals.cashInOutTotals;
        // parseBoolean yields false for a missing parameter or any text other than "true" in any
        // letter case.
        boolean payOutDeliveryCharge = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));

        for (String remoteId : paymentsSubTotal.keySet()) {
            // Payments that cannot be resolved, or that are void, add nothing.
            Payment payment = getPayment(orderManager, payments, paymentsSubTotal, remoteId);
            if (payment != null && !payment.isVoid()) {
                // Every amount from an order of type -9 is added with its sign flipped. Change is
                // the exception; it is handled separately below.
                int multiplier = payment.getOrder().getType() == -9 ? -1 : 1;
                if (payment.getType() == 1) {
                    if (payment.getForeignCurrencyCode() == null) {
                        tmpTotals.setCashSubTotal(tmpTotals.getCashSubTotal()
                                + multiplier * payment.getSubTotal());
                        // Domestic cash out counts subtotal, gratuity and tip together. For
                        // example, 1000 + 150 + 50 gives 1200, or -1200 for a type -9 order.
                        tmpTotals.setCalculatedCashOutAmount(tmpTotals.getCalculatedCashOutAmount()
                                + (multiplier * (payment.getSubTotal() + payment.getGratuity() + payment.getTip())));
                    } else {
                        // Foreign cash is kept per currency code and counted by the amount
                        // tendered in that currency, not by subtotal. A null code takes the
                        // domestic branch above, so the TreeMap never gets a null key.
                        ForeignCurrencyCashOutTotals tmpForeignCurrencyCashOutTotals
                                = tmpCalculatedTotals.foreignCurrencyTotals.get(payment.getForeignCurrencyCode());
                        if (tmpForeignCurrencyCashOutTotals == null) {
                            tmpForeignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
                            tmpCalculatedTotals.foreignCurrencyTotals.put(payment.getForeignCurrencyCode(), tmpForeignCurrencyCashOutTotals);
                        }
                        tmpForeignCurrencyCashOutTotals.setCashTendered(tmpForeignCurrencyCashOutTotals.getCashTendered()
                                + (multiplier * payment.getForeignCurrencyTendered()));
                        tmpForeignCurrencyCashOutTotals.setCalculatedCashOutAmount(tmpForeignCurrencyCashOutTotals.getCalculatedCashOutAmount()
                                + (multiplier * payment.getForeignCurrencyTendered()));
                        // Change is always given in domestic cash, so it reduces the domestic
                        // totals even for a foreign-currency payment. It is skipped for type -9
                        // orders and is never multiplied.
                        if (payment.getChange() != 0 && payment.getOrder().getType() != -9) {
                            tmpTotals.setCashSubTotal(tmpTotals.getCashSubTotal()
                                    - payment.getChange());
                            tmpTotals.setCalculatedCashOutAmount(tmpTotals.getCalculatedCashOutAmount()
                                    - payment.getChange());
                        }
                    }

                } else if (payment.getChange() != 0 && payment.getOrder().getType() != -9) {
                    tmpTotals.setCashSubTotal(tmpTotals.getCashSubTotal()
                            - payment.getChange());
                    tmpTotals.setCalculatedCashOutAmount(tmpTotals.getCalculatedCashOutAmount()
                            - payment.getChange());
                }

                // Delivery charges are paid out only when there is no cash drawer, the store
                // parameter is on, the order qualifies, it has a charge, and it is owned by this
                // user. The charge is added unsigned, whatever the order type.
                if (cashDrawer == null
                        && payOutDeliveryCharge
                        && isEligibleForOrderAndSeatCount(payment)
                        && payment.getOrder().getDeliveryCharge(false) != 0
                        && payment.getOrder().getOwner() != null
                        && payment.getOrder().getOwner().equals(user)) {
                    tmpTotals.setDeliveryCharges(tmpTotals.getDeliveryCharges()
                            + payment.getOrder().getDeliveryCharge(false));
                }
            }
        }

        // This second pass uses the gratuity-and-tip table. Non-cash subtotals come only from
        // payments listed here, never from the subtotal table.
        for (String remoteId : paymentsGratuityAndTip.keySet()) {
            Payment payment = getPayment(orderManager, payments, paymentsGratuityAndTip, remoteId);
            if (payment != null && !payment.isVoid()) {
                int multiplier = payment.getOrder().getType() == -9 ? -1 : 1;
                // Gratuity tax is collected for every payment type, including cash.
                long gratuityTaxAmount = getGratuityTaxAmount(payment);
                tmpTotals.setGratuityTaxAmount(tmpTotals.getGratuityTaxAmount()
                        + multiplier * gratuityTaxAmount);
                // Cash gratuity and tip are split by whether the payment carries its own cash
                // drawer.
                if (payment.getType() == 1) {
                    if (payment.getCashDrawer() == null) {
                        tmpTotals.setCashGratuity(tmpTotals.getCashGratuity()
                                + multiplier * payment.getGratuity());
                        tmpTotals.setCashTip(tmpTotals.getCashTip()
                                + multiplier * payment.getTip());
                    } else {
                        tmpTotals.setCashGratuityInCashDrawer(tmpTotals.getCashGratuityInCashDrawer()
                                + multiplier * payment.getGratuity());
                        tmpTotals.setCashTipInCashDrawer(tmpTotals.getCashTipInCashDrawer()
                                + multiplier * payment.getTip());
                    }
                } else {
                    // Every non-cash type adds to these overall non-cash totals as well as to its
                    // own per-type totals below.
                    tmpTotals.setNonCashSubTotal(tmpTotals.getNonCashSubTotal()
                            + multiplier * payment.getSubTotal());
                    tmpTotals.setNonCashSurcharge(tmpTotals.getNonCashSurcharge()
                            + multiplier * payment.getSurcharge());

                    tmpTotals.setNonCashGratuity(tmpTotals.getNonCashGratuity()
                            + multiplier * payment.getGratuity());
                    tmpTotals.setNonCashTip(tmpTotals.getNonCashTip()
                            + multiplier * payment.getTip());

                    // Type 1 never reaches this switch. Types without a case, such as 10 and 13,
                    // fall into the "other" totals.
                    switch (payment.getType()) {
                        case 2:
                            tmpTotals.setCreditSubTotal(tmpTotals.getCreditSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setCreditSurcharge(tmpTotals.getCreditSurcharge()
                                    + multiplier * payment.getSurcharge());
                            tmpTotals.setCreditGratuity(tmpTotals.getCreditGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setCreditTip(tmpTotals.getCreditTip()
                                    + multiplier * payment.getTip());

                            // The discount applies only to gratuity plus tip, not to subtotal.
                            // Each payment is rounded on its own, so the sum of the rounded parts
                            // can differ from rounding the sum. For example, (500 + 300) * 250 /
                            // 10000.0 = 20. The same amount goes into both the per-type discount
                            // and the non-cash discount, so the non-cash discount equals the sum
                            // of the per-type discounts.
                            tmpTotals.setCreditDiscountAmount(tmpTotals.getCreditDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity()
                                            + payment.getTip()) * creditCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity()
                                            + payment.getTip()) * creditCardDiscountRate / 10000.0))));

                            break;
                        case 3:
                            tmpTotals.setDebitSubTotal(tmpTotals.getDebitSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setDebitGratuity(tmpTotals.getDebitGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setDebitTip(tmpTotals.getDebitTip()
                                    + multiplier * payment.getTip());
                            // Debit uses the debit rate, kept in step with the non-cash discount
                            // on the next line.
                            tmpTotals.setDebitDiscountAmount(tmpTotals.getDebitDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000.0))));

                            break;
                        case 4:
                            // Gift, coupon, check, bill, external gift, room charge, play card,
                            // nosher and other payments take no discount and record no surcharge
                            // by type. Their surcharge still counts in the non-cash surcharge.
                            tmpTotals.setGiftSubTotal(tmpTotals.getGiftSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setGiftGratuity(tmpTotals.getGiftGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setGiftTip(tmpTotals.getGiftTip()
                                    + multiplier * payment.getTip());
                            break;
                        case 5:
                            tmpTotals.setCouponSubTotal(tmpTotals.getCouponSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setCouponGratuity(tmpTotals.getCouponGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setCouponTip(tmpTotals.getCouponTip()
                                    + multiplier * payment.getTip());
                            break;
                        case 6:
                            tmpTotals.setCheckSubTotal(tmpTotals.getCheckSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setCheckGratuity(tmpTotals.getCheckGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setCheckTip(tmpTotals.getCheckTip()
                                    + multiplier * payment.getTip());
                            break;
                        case 7:
                            tmpTotals.setBillSubTotal(tmpTotals.getBillSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setBillGratuity(tmpTotals.getBillGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setBillTip(tmpTotals.getBillTip()
                                    + multiplier * payment.getTip());
                            break;
                        case 8:
                            tmpTotals.setExtCreditSubTotal(tmpTotals.getExtCreditSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setExtCreditSurcharge(tmpTotals.getExtCreditSurcharge()
                                    + multiplier * payment.getSurcharge());

                            tmpTotals.setExtCreditGratuity(tmpTotals.getExtCreditGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setExtCreditTip(tmpTotals.getExtCreditTip()
                                    + multiplier * payment.getTip());

                            // External credit uses the regular credit card rate, not a rate of its
                            // own.
                            tmpTotals.setExtCreditDiscountAmount(tmpTotals.getExtCreditDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000.0))));

                            break;
                        case 9:
                            tmpTotals.setExtDebitSubTotal(tmpTotals.getExtDebitSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setExtDebitGratuity(tmpTotals.getExtDebitGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setExtDebitTip(tmpTotals.getExtDebitTip()
                                    + multiplier * payment.getTip());
                            // External debit uses the debit card rate.
                            tmpTotals.setExtDebitDiscountAmount(tmpTotals.getExtDebitDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000.0))));

                            break;
                        case 11:
                            tmpTotals.setExtGiftSubTotal(tmpTotals.getExtGiftSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setExtGiftGratuity(tmpTotals.getExtGiftGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setExtGiftTip(tmpTotals.getExtGiftTip()
                                    + multiplier * payment.getTip());
                            break;
                        case 12:
                            tmpTotals.setRoomChargeSubTotal(tmpTotals.getRoomChargeSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setRoomChargeGratuity(tmpTotals.getRoomChargeGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setRoomChargeTip(tmpTotals.getRoomChargeTip()
                                    + multiplier * payment.getTip());
                            break;
                        case 14:
                            tmpTotals.setOnlineCreditSubTotal(tmpTotals.getOnlineCreditSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setOnlineCreditSurcharge(tmpTotals.getOnlineCreditSurcharge()
                                    + multiplier * payment.getSurcharge());

                            tmpTotals.setOnlineCreditGratuity(tmpTotals.getOnlineCreditGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setOnlineCreditTip(tmpTotals.getOnlineCreditTip()
                                    + multiplier * payment.getTip());

                            // Online credit uses its own rate.
                            tmpTotals.setOnlineCreditDiscountAmount(tmpTotals.getOnlineCreditDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * onlineCreditCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * onlineCreditCardDiscountRate / 10000.0))));

                            break;
                        case 15:
                            tmpTotals.setPlayCardSubTotal(tmpTotals.getPlayCardSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setPlayCardGratuity(tmpTotals.getPlayCardGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setPlayCardTip(tmpTotals.getPlayCardTip()
                                    + multiplier * payment.getTip());
                            break;
                        case 16:
                            tmpTotals.setNosherSubTotal(tmpTotals.getNosherSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setNosherGratuity(tmpTotals.getNosherGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setNosherTip(tmpTotals.getNosherTip()
                                    + multiplier * payment.getTip());
                            break;
                        default:
                            tmpTotals.setOtherSubTotal(tmpTotals.getOtherSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setOtherGratuity(tmpTotals.getOtherGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setOtherTip(tmpTotals.getOtherTip()
                                    + multiplier * payment.getTip());
                    }

                }

                // Delivery charge of a payment not already counted in the subtotal loop
                if (!paymentsSubTotal.containsKey(remoteId)
                        && cashDrawer == null
                        && payOutDeliveryCharge
                        && isEligibleForOrderAndSeatCount(payment)
                        && payment.getOrder().getDeliveryCharge(false) != 0
                        && payment.getOrder().getOwner() != null
                        && payment.getOrder().getOwner().equals(user)) {

                    // Without the containsKey check above, a payment found in both tables would
                    // have its delivery charge counted twice.
                    tmpTotals.setDeliveryCharges(tmpTotals.getDeliveryCharges()
                            + payment.getOrder().getDeliveryCharge(false));
                }

            }
        }

        return tmpCalculatedTotals;
    }

    /**
     * The overloads pass null for any order manager or order list they do not take.
     */
    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(Date endDate) {
        return calculateSelectionCreatorTotals(null, null, endDate);
    }

    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(OrderManager orderManager, Date endDate) {
        return calculateSelectionCreatorTotals(orderManager, null, endDate);
    }

    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(Vector<CustomerOrder> orders, Date endDate) {
        return calculateSelectionCreatorTotals(null, orders, endDate);
    }
}
