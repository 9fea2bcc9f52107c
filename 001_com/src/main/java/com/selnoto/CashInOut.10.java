package com.selnoto;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.SerializableAdapter;

public class CashInOut extends SerializableAdapter {

    /**
     * A set of long running totals kept per tender type. plus and minus combine two sets field by
     * field. It is a static nested class, so it is created here without an enclosing CashInOut.
     */
    public static class CashInOutTotals extends MappableAdapter {

        protected long cashSubTotal = 0;

        protected long cashGratuity = 0;

        protected long cashGratuityInCashDrawer = 0;

        protected long cashTip = 0;

        /**
         * Has no explicit initializer, but as a Java long field it still starts at 0, like the
         * others.
         */
        protected long cashTipInCashDrawer;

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
         * Returns a new totals object whose every field is this value minus the matching field of
         * totals; neither operand is changed. The result is built from a fresh, all-zero instance,
         * so a field added to the class but not to this method comes back as 0. totals must not be
         * null: fields from this line on read it whatever the flags are.
         */
        public CashInOutTotals minus(CashInOutTotals totals, boolean includingCash, boolean includingCashInCashDrawer) {
            CashInOutTotals t = new CashInOutTotals();
            // includingCash covers only the cash subtotal, gratuity and tip. When it is false,
            // this object's value is copied through unchanged. For example, 1000 minus 300 gives
            // 700 with the flag set and 1000 without it.
            t.setCashSubTotal(cashSubTotal - (includingCash ? totals.getCashSubTotal() : 0L));
            t.setCashGratuity(cashGratuity - (includingCash ? totals.getCashGratuity() : 0));
            // The two in-drawer fields follow includingCashInCashDrawer, not includingCash, so
            // cash totals and in-drawer amounts can be combined independently of each other.
            t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer - (includingCashInCashDrawer ? totals.getCashGratuityInCashDrawer() : 0));
            t.setCashTip(cashTip - (includingCash ? totals.getCashTip() : 0));
            t.setCashTipInCashDrawer(cashTipInCashDrawer - (includingCashInCashDrawer ? totals.getCashTipInCashDrawer() : 0));
            // Non-cash, card, coupon, check, gift, bill, room charge, online, play card, nosher,
            // other, gratuity tax and delivery fields are always subtracted. The flags never
            // affect them.
            t.setNonCashSubTotal(nonCashSubTotal - totals.getNonCashSubTotal());
            t.setNonCashSurcharge(nonCashSurcharge - totals.getNonCashSurcharge());
            t.setNonCashGratuity(nonCashGratuity - totals.getNonCashGratuity());
            t.setNonCashTip(nonCashTip - totals.getNonCashTip());
            t.setNonCashDiscountAmount(nonCashDiscountAmount - totals.getNonCashDiscountAmount());
            t.setCreditSubTotal(creditSubTotal - totals.getCreditSubTotal());
            t.setCreditSurcharge(creditSurcharge - totals.getCreditSurcharge());
            t.setCreditGratuity(creditGratuity - totals.getCreditGratuity());
            t.setCreditTip(creditTip - totals.getCreditTip());
            t.setCreditDiscountAmount(creditDiscountAmount - totals.getCreditDiscountAmount());
            t.setExtCreditSubTotal(extCreditSubTotal - totals.getExtCreditSubTotal());
            t.setExtCreditSurcharge(extCreditSurcharge - totals.getExtCreditSurcharge());
            t.setExtCreditGratuity(extCreditGratuity - totals.getExtCreditGratuity());
            t.setExtCreditTip(extCreditTip - totals.getExtCreditTip());
            t.setExtCreditDiscountAmount(extCreditDiscountAmount - totals.getExtCreditDiscountAmount());
            t.setDebitSubTotal(debitSubTotal - totals.getDebitSubTotal());
            t.setDebitGratuity(debitGratuity - totals.getDebitGratuity());
            t.setDebitTip(debitTip - totals.getDebitTip());
            t.setDebitDiscountAmount(debitDiscountAmount - totals.getDebitDiscountAmount());
            t.setExtDebitSubTotal(extDebitSubTotal - totals.getExtDebitSubTotal());
            t.setExtDebitGratuity(extDebitGratuity - totals.getExtDebitGratuity());
            t.setExtDebitTip(extDebitTip - totals.getExtDebitTip());
            t.setExtDebitDiscountAmount(extDebitDiscountAmount - totals.getExtDebitDiscountAmount());
            t.setCouponSubTotal(couponSubTotal - totals.getCouponSubTotal());
            t.setCouponGratuity(couponGratuity - totals.getCouponGratuity());
            t.setCouponTip(couponTip - totals.getCouponTip());
            t.setCheckSubTotal(checkSubTotal - totals.getCheckSubTotal());
            t.setCheckGratuity(checkGratuity - totals.getCheckGratuity());
            t.setCheckTip(checkTip - totals.getCheckTip());
            t.setGiftSubTotal(giftSubTotal - totals.getGiftSubTotal());
            t.setGiftGratuity(giftGratuity - totals.getGiftGratuity());
            t.setGiftTip(giftTip - totals.getGiftTip());
            t.setExtGiftSubTotal(extGiftSubTotal - totals.getExtGiftSubTotal());
            t.setExtGiftGratuity(extGiftGratuity - totals.getExtGiftGratuity());
            t.setExtGiftTip(extGiftTip - totals.getExtGiftTip());
            t.setBillSubTotal(billSubTotal - totals.getBillSubTotal());
            t.setBillGratuity(billGratuity - totals.getBillGratuity());
            t.setBillTip(billTip - totals.getBillTip());
            t.setRoomChargeSubTotal(roomChargeSubTotal - totals.getRoomChargeSubTotal());
            t.setRoomChargeGratuity(roomChargeGratuity - totals.getRoomChargeGratuity());
            t.setRoomChargeTip(roomChargeTip - totals.getRoomChargeTip());
            t.setOnlineCreditSubTotal(onlineCreditSubTotal - totals.getOnlineCreditSubTotal());
            t.setOnlineCreditSurcharge(onlineCreditSurcharge - totals.getOnlineCreditSurcharge());
            t.setOnlineCreditGratuity(onlineCreditGratuity - totals.getOnlineCreditGratuity());
            t.setOnlineCreditTip(onlineCreditTip - totals.getOnlineCreditTip());
            t.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount - totals.getOnlineCreditDiscountAmount());
            t.setPlayCardSubTotal(playCardSubTotal - totals.getPlayCardSubTotal());
            t.setPlayCardGratuity(playCardGratuity - totals.getPlayCardGratuity());
            t.setPlayCardTip(playCardTip - totals.getPlayCardTip());
            t.setNosherSubTotal(nosherSubTotal - totals.getNosherSubTotal());
            t.setNosherGratuity(nosherGratuity - totals.getNosherGratuity());
            t.setNosherTip(nosherTip - totals.getNosherTip());
            t.setOtherSubTotal(otherSubTotal - totals.getOtherSubTotal());
            t.setOtherGratuity(otherGratuity - totals.getOtherGratuity());
            t.setOtherTip(otherTip - totals.getOtherTip());
            // Gratuity tax and delivery charges are combined the same way as the per-tender
            // fields. Results may be negative, since nothing is clamped.
            t.setGratuityTaxAmount(gratuityTaxAmount - totals.getGratuityTaxAmount());
            t.setDeliveryCharges(deliveryCharges - totals.getDeliveryCharges());
            return t;
        }

        /**
         * Shorthand for combining all fields, cash and in-drawer included.
         */
        public CashInOutTotals plus(CashInOutTotals totals) {
            return plus(totals, true, true);
        }

        /**
         * Field-by-field sum into a new instance, with the same flag rules as minus, so a.plus(b,
         * x, y).minus(b, x, y) gives back a's values. Long arithmetic wraps silently on overflow
         * and is not checked here.
         */
        public CashInOutTotals plus(CashInOutTotals totals, boolean includingCash, boolean includingCashInCashDrawer) {
            CashInOutTotals t = new CashInOutTotals();
            // Same flag split as in minus: cash fields follow includingCash, and the in-drawer
            // fields on the lines after follow includingCashInCashDrawer.
            t.setCashSubTotal(cashSubTotal + (includingCash ? totals.getCashSubTotal() : 0L));
            t.setCashGratuity(cashGratuity + (includingCash ? totals.getCashGratuity() : 0));
            t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer + (includingCashInCashDrawer ? totals.getCashGratuityInCashDrawer() : 0));
            t.setCashTip(cashTip + (includingCash ? totals.getCashTip() : 0));
            t.setCashTipInCashDrawer(cashTipInCashDrawer + (includingCashInCashDrawer ? totals.getCashTipInCashDrawer() : 0));
            // Every field from here on is always added, whatever the flags are.
            t.setNonCashSubTotal(nonCashSubTotal + totals.getNonCashSubTotal());
            t.setNonCashSurcharge(nonCashSurcharge + totals.getNonCashSurcharge());
            t.setNonCashGratuity(nonCashGratuity + totals.getNonCashGratuity());
            t.setNonCashTip(nonCashTip + totals.getNonCashTip());
            t.setNonCashDiscountAmount(nonCashDiscountAmount + totals.getNonCashDiscountAmount());
            t.setCreditSubTotal(creditSubTotal + totals.getCreditSubTotal());
            t.setCreditSurcharge(creditSurcharge + totals.getCreditSurcharge());
            t.setCreditGratuity(creditGratuity + totals.getCreditGratuity());
            t.setCreditTip(creditTip + totals.getCreditTip());
            t.setCreditDiscountAmount(creditDiscountAmount + totals.getCreditDiscountAmount());
            t.setExtCreditSubTotal(extCreditSubTotal + totals.getExtCreditSubTotal());
            t.setExtCreditSurcharge(extCreditSurcharge + totals.getExtCreditSurcharge());
            t.setExtCreditGratuity(extCreditGratuity + totals.getExtCreditGratuity());
            t.setExtCreditTip(extCreditTip + totals.getExtCreditTip());
            t.setExtCreditDiscountAmount(extCreditDiscountAmount + totals.getExtCreditDiscountAmount());
            t.setDebitSubTotal(debitSubTotal + totals.getDebitSubTotal());
            t.setDebitGratuity(debitGratuity + totals.getDebitGratuity());
            t.setDebitTip(debitTip + totals.getDebitTip());
            t.setDebitDiscountAmount(debitDiscountAmount + totals.getDebitDiscountAmount());
            t.setExtDebitSubTotal(extDebitSubTotal + totals.getExtDebitSubTotal());
            t.setExtDebitGratuity(extDebitGratuity + totals.getExtDebitGratuity());
            t.setExtDebitTip(extDebitTip + totals.getExtDebitTip());
            t.setExtDebitDiscountAmount(extDebitDiscountAmount + totals.getExtDebitDiscountAmount());
            t.setCouponSubTotal(couponSubTotal + totals.getCouponSubTotal());
            t.setCouponGratuity(couponGratuity + totals.getCouponGratuity());
            t.setCouponTip(couponTip + totals.getCouponTip());
            t.setCheckSubTotal(checkSubTotal + totals.getCheckSubTotal());
            t.setCheckGratuity(checkGratuity + totals.getCheckGratuity());
            t.setCheckTip(checkTip + totals.getCheckTip());
            t.setGiftSubTotal(giftSubTotal + totals.getGiftSubTotal());
            t.setGiftGratuity(giftGratuity + totals.getGiftGratuity());
            t.setGiftTip(giftTip + totals.getGiftTip());
            t.setExtGiftSubTotal(extGiftSubTotal + totals.getExtGiftSubTotal());
            t.setExtGiftGratuity(extGiftGratuity + totals.getExtGiftGratuity());
            t.setExtGiftTip(extGiftTip + totals.getExtGiftTip());
            t.setBillSubTotal(billSubTotal + totals.getBillSubTotal());
            t.setBillGratuity(billGratuity + totals.getBillGratuity());
            t.setBillTip(billTip + totals.getBillTip());
            t.setRoomChargeSubTotal(roomChargeSubTotal + totals.getRoomChargeSubTotal());
            t.setRoomChargeGratuity(roomChargeGratuity + totals.getRoomChargeGratuity());
            t.setRoomChargeTip(roomChargeTip + totals.getRoomChargeTip());
            t.setOnlineCreditSubTotal(onlineCreditSubTotal + totals.getOnlineCreditSubTotal());
            t.setOnlineCreditSurcharge(onlineCreditSurcharge + totals.getOnlineCreditSurcharge());
            t.setOnlineCreditGratuity(onlineCreditGratuity + totals.getOnlineCreditGratuity());
            t.setOnlineCreditTip(onlineCreditTip + totals.getOnlineCreditTip());
            t.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount + totals.getOnlineCreditDiscountAmount());
            t.setPlayCardSubTotal(playCardSubTotal + totals.getPlayCardSubTotal());
            t.setPlayCardGratuity(playCardGratuity + totals.getPlayCardGratuity());
            t.setPlayCardTip(playCardTip + totals.getPlayCardTip());
            t.setNosherSubTotal(nosherSubTotal + totals.getNosherSubTotal());
            t.setNosherGratuity(nosherGratuity + totals.getNosherGratuity());
            t.setNosherTip(nosherTip + totals.getNosherTip());
            t.setOtherSubTotal(otherSubTotal + totals.getOtherSubTotal());
            t.setOtherGratuity(otherGratuity + totals.getOtherGratuity());
            t.setOtherTip(otherTip + totals.getOtherTip());
            t.setGratuityTaxAmount(gratuityTaxAmount + totals.getGratuityTaxAmount());
            t.setDeliveryCharges(deliveryCharges + totals.getDeliveryCharges());
            return t;
        }

    }


}
