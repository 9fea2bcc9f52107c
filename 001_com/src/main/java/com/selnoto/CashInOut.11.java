package com.selnoto;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.SerializableAdapter;
import java.util.TreeMap;

@SuppressWarnings({"serial","unchecked"})
public class CashInOut extends SerializableAdapter {

    // Running amounts for a cash in or out record, grouped by payment kind. An instance can be
    // split by key with divideByKey and cleared in two halves with the reset methods.
    public static class CashInOutTotals extends MappableAdapter {

        /**
         * Every amount starts at 0. Each payment kind has a subtotal, gratuity and tip. Some kinds
         * also have a surcharge and a discount amount, and cash also tracks the part of its
         * gratuity and tip held in the cash drawer. A field added here must also be added to
         * divideByKey, to equals and to one of the two reset methods, or it will be dropped when
         * totals are split, ignored when totals are compared, or left standing after a reset.
         */
        protected long cashSubTotal = 0;
        protected long cashGratuity = 0;
        protected long cashGratuityInCashDrawer = 0;
        protected long cashTip = 0;
        protected long cashTipInCashDrawer = 0;
        protected long nonCashSubTotal = 0;
        protected long nonCashSurcharge = 0;
        protected long nonCashGratuity = 0;
        protected long nonCashTip = 0;
        protected long nonCashDiscountAmount = 0;
        protected long creditSubTotal = 0;
        protected long creditSurcharge = 0;
        protected long creditGratuity = 0;
        protected long creditTip = 0;
        protected long creditDiscountAmount = 0;
        protected long extCreditSubTotal = 0;
        protected long extCreditSurcharge = 0;
        protected long extCreditGratuity = 0;
        protected long extCreditTip = 0;
        protected long extCreditDiscountAmount = 0;
        protected long debitSubTotal = 0;
        protected long debitGratuity = 0;
        protected long debitTip = 0;
        protected long debitDiscountAmount = 0;
        protected long extDebitSubTotal = 0;
        protected long extDebitGratuity = 0;
        protected long extDebitTip = 0;
        protected long extDebitDiscountAmount = 0;
        protected long couponSubTotal = 0;
        protected long couponGratuity = 0;
        protected long couponTip = 0;
        protected long checkSubTotal = 0;
        protected long checkGratuity = 0;
        protected long checkTip = 0;
        protected long giftSubTotal = 0;
        protected long giftGratuity = 0;
        protected long giftTip = 0;
        protected long extGiftSubTotal = 0;
        protected long extGiftGratuity = 0;
        protected long extGiftTip = 0;
        protected long billSubTotal = 0;
        protected long billGratuity = 0;
        protected long billTip = 0;
        protected long roomChargeSubTotal = 0;
        protected long roomChargeGratuity = 0;
        protected long roomChargeTip = 0;
        protected long onlineCreditSubTotal = 0;
        protected long onlineCreditSurcharge = 0;
        protected long onlineCreditGratuity = 0;
        protected long onlineCreditTip = 0;
        protected long onlineCreditDiscountAmount = 0;
        protected long playCardSubTotal = 0;
        protected long playCardGratuity = 0;
        protected long playCardTip = 0;
        protected long nosherSubTotal = 0;
        protected long nosherGratuity = 0;
        protected long nosherTip = 0;
        protected long otherSubTotal = 0;
        protected long otherGratuity = 0;
        protected long otherTip = 0;
        protected long gratuityTaxAmount = 0;
        protected long deliveryCharges = 0;
        
        /**
         * Builds a new totals object holding the share of every field of t that falls to key. Each
         * field is split on its own call, so the share of one field depends only on that field's
         * total in t and on chargesByKey. t is only read through its getters and is not changed
         * here. Fields left unset on the new object would stay 0, so every field has to be
         * assigned below.
         */
        public static CashInOutTotals divideByKey(CashInOutTotals t, TreeMap<? extends Object, Long> chargesByKey, Object key) {           
           CashInOutTotals total = new CashInOutTotals();   
           
           // Only the entry for key is kept from each split result. The Map get call gives null
           // when key has no entry, and whether the setter accepts that depends on its parameter
           // type.
           total.setCashSubTotal(CashInOut.divideByKey(chargesByKey, t.getCashSubTotal()).get(key));
           total.setCashGratuity(CashInOut.divideByKey(chargesByKey, t.getCashGratuity()).get(key));
           total.setCashGratuityInCashDrawer(CashInOut.divideByKey(chargesByKey, t.getCashGratuityInCashDrawer()).get(key));
           total.setCashTip(CashInOut.divideByKey(chargesByKey, t.getCashTip()).get(key));
           total.setCashTipInCashDrawer(CashInOut.divideByKey(chargesByKey, t.getCashTipInCashDrawer()).get(key));
           total.setNonCashSubTotal(CashInOut.divideByKey(chargesByKey, t.getNonCashSubTotal()).get(key));
           total.setNonCashSurcharge(CashInOut.divideByKey(chargesByKey, t.getNonCashSurcharge()).get(key));
           total.setNonCashGratuity(CashInOut.divideByKey(chargesByKey, t.getNonCashGratuity()).get(key));
           total.setNonCashTip(CashInOut.divideByKey(chargesByKey, t.getNonCashTip()).get(key));
           total.setNonCashDiscountAmount(CashInOut.divideByKey(chargesByKey, t.getNonCashDiscountAmount()).get(key));
           total.setCreditSubTotal(CashInOut.divideByKey(chargesByKey, t.getCreditSubTotal()).get(key));
           total.setCreditSurcharge(CashInOut.divideByKey(chargesByKey, t.getCreditSurcharge()).get(key));
           total.setCreditGratuity(CashInOut.divideByKey(chargesByKey, t.getCreditGratuity()).get(key));
           total.setCreditTip(CashInOut.divideByKey(chargesByKey, t.getCreditTip()).get(key));
           total.setCreditDiscountAmount(CashInOut.divideByKey(chargesByKey, t.getCreditDiscountAmount()).get(key));
           total.setExtCreditSubTotal(CashInOut.divideByKey(chargesByKey, t.getExtCreditSubTotal()).get(key));
           total.setExtCreditSurcharge(CashInOut.divideByKey(chargesByKey, t.getExtCreditSurcharge()).get(key));
           total.setExtCreditGratuity(CashInOut.divideByKey(chargesByKey, t.getExtCreditGratuity()).get(key));
           total.setExtCreditTip(CashInOut.divideByKey(chargesByKey, t.getExtCreditTip()).get(key));
           total.setExtCreditDiscountAmount(CashInOut.divideByKey(chargesByKey, t.getExtCreditDiscountAmount()).get(key));
           total.setDebitSubTotal(CashInOut.divideByKey(chargesByKey, t.getDebitSubTotal()).get(key));
           total.setDebitGratuity(CashInOut.divideByKey(chargesByKey, t.getDebitGratuity()).get(key));
           total.setDebitTip(CashInOut.divideByKey(chargesByKey, t.getDebitTip()).get(key));
           total.setDebitDiscountAmount(CashInOut.divideByKey(chargesByKey, t.getDebitDiscountAmount()).get(key));
           total.setExtDebitSubTotal(CashInOut.divideByKey(chargesByKey, t.getExtDebitSubTotal()).get(key));
           total.setExtDebitGratuity(CashInOut.divideByKey(chargesByKey, t.getExtDebitGratuity()).get(key));
           total.setExtDebitTip(CashInOut.divideByKey(chargesByKey, t.getExtDebitTip()).get(key));
           total.setExtDebitDiscountAmount(CashInOut.divideByKey(chargesByKey, t.getExtDebitDiscountAmount()).get(key));
           total.setCouponSubTotal(CashInOut.divideByKey(chargesByKey, t.getCouponSubTotal()).get(key));
           total.setCouponGratuity(CashInOut.divideByKey(chargesByKey, t.getCouponGratuity()).get(key));
           total.setCouponTip(CashInOut.divideByKey(chargesByKey, t.getCouponTip()).get(key));
           total.setCheckSubTotal(CashInOut.divideByKey(chargesByKey, t.getCheckSubTotal()).get(key));
           total.setCheckGratuity(CashInOut.divideByKey(chargesByKey, t.getCheckGratuity()).get(key));
           total.setCheckTip(CashInOut.divideByKey(chargesByKey, t.getCheckTip()).get(key));
           total.setGiftSubTotal(CashInOut.divideByKey(chargesByKey, t.getGiftSubTotal()).get(key));
           total.setGiftGratuity(CashInOut.divideByKey(chargesByKey, t.getGiftGratuity()).get(key));
           total.setGiftTip(CashInOut.divideByKey(chargesByKey, t.getGiftTip()).get(key));
           total.setExtGiftSubTotal(CashInOut.divideByKey(chargesByKey, t.getExtGiftSubTotal()).get(key));
           total.setExtGiftGratuity(CashInOut.divideByKey(chargesByKey, t.getExtGiftGratuity()).get(key));
           total.setExtGiftTip(CashInOut.divideByKey(chargesByKey, t.getExtGiftTip()).get(key));
           total.setBillSubTotal(CashInOut.divideByKey(chargesByKey, t.getBillSubTotal()).get(key));
           total.setBillGratuity(CashInOut.divideByKey(chargesByKey, t.getBillGratuity()).get(key));
           total.setBillTip(CashInOut.divideByKey(chargesByKey, t.getBillTip()).get(key));
           total.setRoomChargeSubTotal(CashInOut.divideByKey(chargesByKey, t.getRoomChargeSubTotal()).get(key));
           total.setRoomChargeGratuity(CashInOut.divideByKey(chargesByKey, t.getRoomChargeGratuity()).get(key));
           total.setRoomChargeTip(CashInOut.divideByKey(chargesByKey, t.getRoomChargeTip()).get(key));
           total.setOnlineCreditSubTotal(CashInOut.divideByKey(chargesByKey, t.getOnlineCreditSubTotal()).get(key));
           total.setOnlineCreditSurcharge(CashInOut.divideByKey(chargesByKey, t.getOnlineCreditSurcharge()).get(key));
           total.setOnlineCreditGratuity(CashInOut.divideByKey(chargesByKey, t.getOnlineCreditGratuity()).get(key));
           total.setOnlineCreditTip(CashInOut.divideByKey(chargesByKey, t.getOnlineCreditTip()).get(key));
           total.setOnlineCreditDiscountAmount(CashInOut.divideByKey(chargesByKey, t.getOnlineCreditDiscountAmount()).get(key));
           total.setPlayCardSubTotal(CashInOut.divideByKey(chargesByKey, t.getPlayCardSubTotal()).get(key));
           total.setPlayCardGratuity(CashInOut.divideByKey(chargesByKey, t.getPlayCardGratuity()).get(key));
           total.setPlayCardTip(CashInOut.divideByKey(chargesByKey, t.getPlayCardTip()).get(key));
           total.setNosherSubTotal(CashInOut.divideByKey(chargesByKey, t.getNosherSubTotal()).get(key));
           total.setNosherGratuity(CashInOut.divideByKey(chargesByKey, t.getNosherGratuity()).get(key));
           total.setNosherTip(CashInOut.divideByKey(chargesByKey, t.getNosherTip()).get(key));
           total.setOtherSubTotal(CashInOut.divideByKey(chargesByKey, t.getOtherSubTotal()).get(key));
           total.setOtherGratuity(CashInOut.divideByKey(chargesByKey, t.getOtherGratuity()).get(key));
           total.setOtherTip(CashInOut.divideByKey(chargesByKey, t.getOtherTip()).get(key));
           // Gratuity tax is split independently of the gratuity fields it relates to.
           total.setGratuityTaxAmount(CashInOut.divideByKey(chargesByKey, t.getGratuityTaxAmount()).get(key));
           // Delivery charges are split by key the same way as the payment amounts.
           total.setDeliveryCharges(CashInOut.divideByKey(chargesByKey, t.getDeliveryCharges()).get(key));           
           return total;
        }
        
        /**
         * Zeroes only the subtotal and surcharge fields. Gratuities, tips, discount amounts,
         * gratuity tax and delivery charges are left as they are. Together with
         * resetTipAndGratuity it covers every field, so calling both leaves t all zero.
         */
        public static void resetSubTotalsAndSurcharges(CashInOutTotals t) {
            t.setCashSubTotal(0);
            t.setNonCashSubTotal(0);
            // Only the non-cash, credit, external credit and online credit kinds carry a
            // surcharge, so those are the only surcharge fields cleared here.
            t.setNonCashSurcharge(0);
            t.setCreditSubTotal(0);
            t.setCreditSurcharge(0);
            t.setExtCreditSubTotal(0);
            t.setExtCreditSurcharge(0);
            t.setDebitSubTotal(0);
            t.setExtDebitSubTotal(0);
            t.setCouponSubTotal(0);
            t.setCheckSubTotal(0);
            t.setGiftSubTotal(0);
            t.setExtGiftSubTotal(0);
            t.setBillSubTotal(0);
            t.setRoomChargeSubTotal(0);
            t.setOnlineCreditSubTotal(0);
            t.setOnlineCreditSurcharge(0);
            t.setPlayCardSubTotal(0);
            t.setNosherSubTotal(0);
            t.setOtherSubTotal(0);
        }
        
        /**
         * Zeroes every field not handled by resetSubTotalsAndSurcharges. Despite the name, this
         * includes discount amounts, gratuity tax and delivery charges, so a caller that resets
         * only tips will also lose those values.
         */
        public static void resetTipAndGratuity(CashInOutTotals t) {
            t.setCashGratuity(0);
            // The in-drawer cash amounts are cleared along with the cash gratuity and tip, so they
            // cannot stay larger than an amount that is now 0.
            t.setCashGratuityInCashDrawer(0);
            t.setCashTip(0);
            t.setCashTipInCashDrawer(0);
            t.setNonCashGratuity(0);
            t.setNonCashTip(0);
            // Discount amounts are reset here with the tips, not with the subtotals. Moving one of
            // them to the other method changes what survives for callers that use only one reset.
            t.setNonCashDiscountAmount(0);
            t.setCreditGratuity(0);
            t.setCreditTip(0);
            t.setCreditDiscountAmount(0);
            t.setExtCreditGratuity(0);
            t.setExtCreditTip(0);
            t.setExtCreditDiscountAmount(0);
            t.setDebitGratuity(0);
            t.setDebitTip(0);
            t.setDebitDiscountAmount(0);
            t.setExtDebitGratuity(0);
            t.setExtDebitTip(0);
            t.setExtDebitDiscountAmount(0);
            t.setCouponGratuity(0);
            t.setCouponTip(0);
            t.setCheckGratuity(0);
            t.setCheckTip(0);
            t.setGiftGratuity(0);
            t.setGiftTip(0);
            t.setExtGiftGratuity(0);
            t.setExtGiftTip(0);
            t.setBillGratuity(0);
            t.setBillTip(0);
            t.setRoomChargeGratuity(0);
            t.setRoomChargeTip(0);
            t.setOnlineCreditGratuity(0);
            t.setOnlineCreditTip(0);
            t.setOnlineCreditDiscountAmount(0);
            t.setPlayCardGratuity(0);
            t.setPlayCardTip(0);
            t.setNosherGratuity(0);
            t.setNosherTip(0);
            t.setOtherGratuity(0);
            t.setOtherTip(0);
            // Gratuity tax and delivery charges have no payment kind, and they are cleared here
            // rather than in the subtotal reset.
            t.setGratuityTaxAmount(0);
            t.setDeliveryCharges(0);
        }

        /**
         * {@inheritDoc}
         */        
        @Override
        public boolean equals(Object o) {
            // Two totals are equal when every amount field matches. The && terms bind tighter than
            // ||, so the same instance returns true at once. A null argument fails the instanceof
            // test and gives false without any cast. Because the test is instanceof, a subclass
            // instance with the same amounts also compares equal. State held by the superclass is
            // not part of the comparison.
            return this == o || o instanceof CashInOutTotals &&
                    cashSubTotal == ((CashInOutTotals)o).cashSubTotal &&
                    cashGratuity == ((CashInOutTotals)o).cashGratuity &&
                    cashGratuityInCashDrawer == ((CashInOutTotals)o).cashGratuityInCashDrawer &&
                    cashTip == ((CashInOutTotals)o).cashTip &&
                    cashTipInCashDrawer == ((CashInOutTotals)o).cashTipInCashDrawer && 
                    nonCashSubTotal == ((CashInOutTotals)o).nonCashSubTotal &&
                    nonCashSurcharge == ((CashInOutTotals)o).nonCashSurcharge &&
                    nonCashGratuity == ((CashInOutTotals)o).nonCashGratuity &&
                    nonCashTip == ((CashInOutTotals)o).nonCashTip &&
                    nonCashDiscountAmount == ((CashInOutTotals)o).nonCashDiscountAmount &&
                    creditSubTotal == ((CashInOutTotals)o).creditSubTotal &&
                    creditSurcharge == ((CashInOutTotals)o).creditSurcharge &&
                    creditGratuity == ((CashInOutTotals)o).creditGratuity &&
                    creditTip == ((CashInOutTotals)o).creditTip &&
                    creditDiscountAmount == ((CashInOutTotals)o).creditDiscountAmount &&
                    extCreditSubTotal == ((CashInOutTotals)o).extCreditSubTotal &&
                    extCreditSurcharge == ((CashInOutTotals)o).extCreditSurcharge &&
                    extCreditGratuity == ((CashInOutTotals)o).extCreditGratuity &&
                    extCreditTip == ((CashInOutTotals)o).extCreditTip &&
                    extCreditDiscountAmount == ((CashInOutTotals)o).extCreditDiscountAmount &&
                    debitSubTotal == ((CashInOutTotals)o).debitSubTotal &&
                    debitGratuity == ((CashInOutTotals)o).debitGratuity &&
                    debitTip == ((CashInOutTotals)o).debitTip &&
                    debitDiscountAmount == ((CashInOutTotals)o).debitDiscountAmount &&
                    extDebitSubTotal == ((CashInOutTotals)o).extDebitSubTotal &&
                    extDebitGratuity == ((CashInOutTotals)o).extDebitGratuity &&
                    extDebitTip == ((CashInOutTotals)o).extDebitTip &&
                    extDebitDiscountAmount == ((CashInOutTotals)o).extDebitDiscountAmount &&
                    couponSubTotal == ((CashInOutTotals)o).couponSubTotal &&
                    couponGratuity == ((CashInOutTotals)o).couponGratuity &&
                    couponTip == ((CashInOutTotals)o).couponTip &&
                    checkSubTotal == ((CashInOutTotals)o).checkSubTotal &&
                    checkGratuity == ((CashInOutTotals)o).checkGratuity &&
                    checkTip == ((CashInOutTotals)o).checkTip &&
                    giftSubTotal == ((CashInOutTotals)o).giftSubTotal &&
                    giftGratuity == ((CashInOutTotals)o).giftGratuity &&
                    giftTip == ((CashInOutTotals)o).giftTip &&
                    extGiftSubTotal == ((CashInOutTotals)o).extGiftSubTotal &&
                    extGiftGratuity == ((CashInOutTotals)o).extGiftGratuity &&
                    extGiftTip == ((CashInOutTotals)o).extGiftTip &&
                    billSubTotal == ((CashInOutTotals)o).billSubTotal &&
                    billGratuity == ((CashInOutTotals)o).billGratuity &&
                    billTip == ((CashInOutTotals)o).billTip &&
                    roomChargeSubTotal == ((CashInOutTotals)o).roomChargeSubTotal &&
                    roomChargeGratuity == ((CashInOutTotals)o).roomChargeGratuity &&
                    roomChargeTip == ((CashInOutTotals)o).roomChargeTip &&
                    onlineCreditSubTotal == ((CashInOutTotals)o).onlineCreditSubTotal &&
                    onlineCreditSurcharge == ((CashInOutTotals)o).onlineCreditSurcharge &&
                    onlineCreditGratuity == ((CashInOutTotals)o).onlineCreditGratuity &&
                    onlineCreditTip == ((CashInOutTotals)o).onlineCreditTip &&
                    onlineCreditDiscountAmount == ((CashInOutTotals)o).onlineCreditDiscountAmount &&
                    playCardSubTotal == ((CashInOutTotals)o).playCardSubTotal &&
                    playCardGratuity == ((CashInOutTotals)o).playCardGratuity &&
                    playCardTip == ((CashInOutTotals)o).playCardTip &&
                    nosherSubTotal == ((CashInOutTotals)o).nosherSubTotal &&
                    nosherGratuity == ((CashInOutTotals)o).nosherGratuity &&
                    nosherTip == ((CashInOutTotals)o).nosherTip &&
                    otherSubTotal == ((CashInOutTotals)o).otherSubTotal &&
                    otherGratuity == ((CashInOutTotals)o).otherGratuity &&
                    otherTip == ((CashInOutTotals)o).otherTip &&
                    gratuityTaxAmount == ((CashInOutTotals)o).gratuityTaxAmount &&
                    deliveryCharges == ((CashInOutTotals)o).deliveryCharges;
        }

    }
       
}
