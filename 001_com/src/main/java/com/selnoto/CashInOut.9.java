package com.selnoto;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import java.util.Map;

/**
 * Serializable container whose nested CashInOutTotals holds per-tender amounts written out through
 * MappingFactory.
 */
public class CashInOut extends SerializableAdapter {

    /**
     * Flat set of long totals, grouped by tender type. Every field starts at 0, so a fresh
     * instance still writes every key, each with value 0. Any field added here also needs its own
     * mf.put line in write, or it never reaches the map.
     */
    public static class CashInOutTotals extends MappableAdapter {
        /**
         * The InCashDrawer values are kept apart from cashGratuity and cashTip. Nothing in this
         * class relates the two, so each pair is set and written independently.
         */
        protected long cashSubTotal = 0;
        protected long cashGratuity = 0;
        protected long cashGratuityInCashDrawer = 0;
        protected long cashTip = 0;
        protected long cashTipInCashDrawer = 0;
        
        /**
         * Only the nonCash, credit, extCredit and onlineCredit groups carry a Surcharge field.
         * DiscountAmount appears in those groups and also in debit and extDebit.
         */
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
        
        /**
         * The debit and extDebit groups have a discount amount but no surcharge.
         */
        protected long debitSubTotal = 0;
        protected long debitGratuity = 0;
        protected long debitTip = 0;
        protected long debitDiscountAmount = 0;

        protected long extDebitSubTotal = 0;
        protected long extDebitGratuity = 0;
        protected long extDebitTip = 0;
        protected long extDebitDiscountAmount = 0;
        
        /**
         * From coupon through other, each group holds only subtotal, gratuity and tip.
         */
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

        /**
         * Unlike the other groups, the nosher setters take a boxed Long and map null to 0.
         */
        protected long nosherSubTotal = 0;
        protected long nosherGratuity = 0;
        protected long nosherTip = 0;

        protected long otherSubTotal = 0;
        protected long otherGratuity = 0;
        protected long otherTip = 0;

        /**
         * These three are plain stored values. Nothing in this class derives
         * calculatedCashOutAmount from the tender fields; it holds whatever its setter last
         * received.
         */
        protected long gratuityTaxAmount = 0;
        protected long deliveryCharges = 0;
        protected long calculatedCashOutAmount = 0;


        /**
         * Adds every total to the map built by the base class. forStorage is passed only to
         * super.write, so all totals are written in both modes.
         */
        @Override
        public Map<String, Object> write(MappingFactory mf, boolean forStorage) {
            // The base entries go in first and the totals are added to the same map. A total whose
            // key matches a base key would replace the base entry.
            Map<String, Object> d = super.write(mf, forStorage);
            // Keys are string literals that match the field names by convention only. Renaming a
            // field leaves its key unchanged, while renaming a key changes the map for anyone
            // reading it. Each key appears once, so no total overwrites another.
            mf.put(d, "cashSubTotal", getCashSubTotal());
            mf.put(d, "cashGratuity", getCashGratuity());
            mf.put(d, "cashGratuityInCashDrawer", getCashGratuityInCashDrawer());
            mf.put(d, "cashTip", getCashTip());
            mf.put(d, "cashTipInCashDrawer", getCashTipInCashDrawer());
            
            // The key order here follows the field declarations. Keeping new entries in the same
            // place makes a missing put easy to spot.
            mf.put(d, "nonCashSubTotal", getNonCashSubTotal());
            mf.put(d, "nonCashSurcharge", getNonCashSurcharge());
            mf.put(d, "nonCashGratuity", getNonCashGratuity());
            mf.put(d, "nonCashTip", getNonCashTip());
            mf.put(d, "nonCashDiscountAmount", getNonCashDiscountAmount());

            mf.put(d, "creditSubTotal", getCreditSubTotal());
            mf.put(d, "creditSurcharge", getCreditSurcharge());
            mf.put(d, "creditGratuity", getCreditGratuity());
            mf.put(d, "creditTip", getCreditTip());
            mf.put(d, "creditDiscountAmount", getCreditDiscountAmount());

            mf.put(d, "extCreditSubTotal", getExtCreditSubTotal());
            mf.put(d, "extCreditSurcharge", getExtCreditSurcharge());
            mf.put(d, "extCreditGratuity", getExtCreditGratuity());
            mf.put(d, "extCreditTip", getExtCreditTip());
            mf.put(d, "extCreditDiscountAmount", getExtCreditDiscountAmount());

            mf.put(d, "debitSubTotal", getDebitSubTotal());
            mf.put(d, "debitGratuity", getDebitGratuity());
            mf.put(d, "debitTip", getDebitTip());
            mf.put(d, "debitDiscountAmount", getDebitDiscountAmount());

            mf.put(d, "extDebitSubTotal", getExtDebitSubTotal());
            mf.put(d, "extDebitGratuity", getExtDebitGratuity());
            mf.put(d, "extDebitTip", getExtDebitTip());
            mf.put(d, "extDebitDiscountAmount", getExtDebitDiscountAmount());

            mf.put(d, "couponSubTotal", getCouponSubTotal());
            mf.put(d, "couponGratuity", getCouponGratuity());
            mf.put(d, "couponTip", getCouponTip());

            mf.put(d, "checkSubTotal", getCheckSubTotal());
            mf.put(d, "checkGratuity", getCheckGratuity());
            mf.put(d, "checkTip", getCheckTip());

            mf.put(d, "giftSubTotal", getGiftSubTotal());
            mf.put(d, "giftGratuity", getGiftGratuity());
            mf.put(d, "giftTip", getGiftTip());

            mf.put(d, "extGiftSubTotal", getExtGiftSubTotal());
            mf.put(d, "extGiftGratuity", getExtGiftGratuity());
            mf.put(d, "extGiftTip", getExtGiftTip());

            mf.put(d, "billSubTotal", getBillSubTotal());
            mf.put(d, "billGratuity", getBillGratuity());
            mf.put(d, "billTip", getBillTip());

            mf.put(d, "roomChargeSubTotal", getRoomChargeSubTotal());
            mf.put(d, "roomChargeGratuity", getRoomChargeGratuity());
            mf.put(d, "roomChargeTip", getRoomChargeTip());

            mf.put(d, "onlineCreditSubTotal", getOnlineCreditSubTotal());
            mf.put(d, "onlineCreditSurcharge", getOnlineCreditSurcharge());
            mf.put(d, "onlineCreditGratuity", getOnlineCreditGratuity());
            mf.put(d, "onlineCreditTip", getOnlineCreditTip());
            mf.put(d, "onlineCreditDiscountAmount", getOnlineCreditDiscountAmount());

            mf.put(d, "playCardSubTotal", getPlayCardSubTotal());
            mf.put(d, "playCardGratuity", getPlayCardGratuity());
            mf.put(d, "playCardTip", getPlayCardTip());

            mf.put(d, "nosherSubTotal", getNosherSubTotal());
            mf.put(d, "nosherGratuity", getNosherGratuity());
            mf.put(d, "nosherTip", getNosherTip());

            mf.put(d, "otherSubTotal", getOtherSubTotal());
            mf.put(d, "otherGratuity", getOtherGratuity());
            mf.put(d, "otherTip", getOtherTip());

            mf.put(d, "gratuityTaxAmount", getGratuityTaxAmount());
            mf.put(d, "deliveryCharges", getDeliveryCharges());
            // Written as stored. It is not recomputed from the other totals at write time.
            mf.put(d, "calculatedCashOutAmount", getCalculatedCashOutAmount());
            // Returns the same map instance that super.write produced, with the totals added to
            // it.
            return d;
        }


        public long getCashSubTotal() {
            return cashSubTotal;
        }

        /**
         * No range check is made here or in any other setter. Zero and negative amounts are stored
         * and written exactly as given.
         */
        public void setCashSubTotal(long cashSubTotal) {
            this.cashSubTotal = cashSubTotal;
        }

        public long getCashGratuity() {
            return cashGratuity;
        }

        public void setCashGratuity(long cashGratuity) {
            this.cashGratuity = cashGratuity;
        }

        public long getCashGratuityInCashDrawer() {
            return cashGratuityInCashDrawer;
        }

        /**
         * Set independently of cashGratuity. A value larger than cashGratuity is accepted
         * unchanged.
         */
        public void setCashGratuityInCashDrawer(long cashGratuityInCashDrawer) {
            this.cashGratuityInCashDrawer = cashGratuityInCashDrawer;
        }

        public long getCashTip() {
            return cashTip;
        }

        public void setCashTip(long cashTip) {
            this.cashTip = cashTip;
        }

        public long getCashTipInCashDrawer() {
            return cashTipInCashDrawer;
        }

        /**
         * Set independently of cashTip. A value larger than cashTip is accepted unchanged.
         */
        public void setCashTipInCashDrawer(long cashTipInCashDrawer) {
            this.cashTipInCashDrawer = cashTipInCashDrawer;
        }

        public long getNonCashSubTotal() {
            return nonCashSubTotal;
        }

        public void setNonCashSubTotal(long nonCashSubTotal) {
            this.nonCashSubTotal = nonCashSubTotal;
        }

        public long getNonCashSurcharge() {
            return nonCashSurcharge;
        }

        public void setNonCashSurcharge(long nonCashSurcharge) {
            this.nonCashSurcharge = nonCashSurcharge;
        }

        public long getNonCashGratuity() {
            return nonCashGratuity;
        }

        public void setNonCashGratuity(long nonCashGratuity) {
            this.nonCashGratuity = nonCashGratuity;
        }

        public long getNonCashTip() {
            return nonCashTip;
        }

        public void setNonCashTip(long nonCashTip) {
            this.nonCashTip = nonCashTip;
        }

        public long getNonCashDiscountAmount() {
            return nonCashDiscountAmount;
        }

        public void setNonCashDiscountAmount(long nonCashDiscountAmount) {
            this.nonCashDiscountAmount = nonCashDiscountAmount;
        }

        public long getCreditSubTotal() {
            return creditSubTotal;
        }

        public void setCreditSubTotal(long creditSubTotal) {
            this.creditSubTotal = creditSubTotal;
        }

        public long getCreditSurcharge() {
            return creditSurcharge;
        }

        public void setCreditSurcharge(long creditSurcharge) {
            this.creditSurcharge = creditSurcharge;
        }

        public long getCreditGratuity() {
            return creditGratuity;
        }

        public void setCreditGratuity(long creditGratuity) {
            this.creditGratuity = creditGratuity;
        }

        public long getCreditTip() {
            return creditTip;
        }

        public void setCreditTip(long creditTip) {
            this.creditTip = creditTip;
        }

        public long getCreditDiscountAmount() {
            return creditDiscountAmount;
        }

        public void setCreditDiscountAmount(long creditDiscountAmount) {
            this.creditDiscountAmount = creditDiscountAmount;
        }

        public long getExtCreditSubTotal() {
            return extCreditSubTotal;
        }

        public void setExtCreditSubTotal(long extCreditSubTotal) {
            this.extCreditSubTotal = extCreditSubTotal;
        }

        public long getExtCreditSurcharge() {
            return extCreditSurcharge;
        }

        public void setExtCreditSurcharge(long extCreditSurcharge) {
            this.extCreditSurcharge = extCreditSurcharge;
        }

        public long getExtCreditGratuity() {
            return extCreditGratuity;
        }

        public void setExtCreditGratuity(long extCreditGratuity) {
            this.extCreditGratuity = extCreditGratuity;
        }

        public long getExtCreditTip() {
            return extCreditTip;
        }

        public void setExtCreditTip(long extCreditTip) {
            this.extCreditTip = extCreditTip;
        }

        public long getExtCreditDiscountAmount() {
            return extCreditDiscountAmount;
        }

        public void setExtCreditDiscountAmount(long extCreditDiscountAmount) {
            this.extCreditDiscountAmount = extCreditDiscountAmount;
        }

        public long getDebitSubTotal() {
            return debitSubTotal;
        }

        public void setDebitSubTotal(long debitSubTotal) {
            this.debitSubTotal = debitSubTotal;
        }

        public long getDebitGratuity() {
            return debitGratuity;
        }

        public void setDebitGratuity(long debitGratuity) {
            this.debitGratuity = debitGratuity;
        }

        public long getDebitTip() {
            return debitTip;
        }

        public void setDebitTip(long debitTip) {
            this.debitTip = debitTip;
        }

        public long getDebitDiscountAmount() {
            return debitDiscountAmount;
        }

        public void setDebitDiscountAmount(long debitDiscountAmount) {
            this.debitDiscountAmount = debitDiscountAmount;
        }

        public long getExtDebitSubTotal() {
            return extDebitSubTotal;
        }

        public void setExtDebitSubTotal(long extDebitSubTotal) {
            this.extDebitSubTotal = extDebitSubTotal;
        }

        public long getExtDebitGratuity() {
            return extDebitGratuity;
        }

        public void setExtDebitGratuity(long extDebitGratuity) {
            this.extDebitGratuity = extDebitGratuity;
        }

        public long getExtDebitTip() {
            return extDebitTip;
        }

        public void setExtDebitTip(long extDebitTip) {
            this.extDebitTip = extDebitTip;
        }

        public long getExtDebitDiscountAmount() {
            return extDebitDiscountAmount;
        }

        public void setExtDebitDiscountAmount(long extDebitDiscountAmount) {
            this.extDebitDiscountAmount = extDebitDiscountAmount;
        }

        public long getCouponSubTotal() {
            return couponSubTotal;
        }

        public void setCouponSubTotal(long couponSubTotal) {
            this.couponSubTotal = couponSubTotal;
        }

        public long getCouponGratuity() {
            return couponGratuity;
        }

        public void setCouponGratuity(long couponGratuity) {
            this.couponGratuity = couponGratuity;
        }

        public long getCouponTip() {
            return couponTip;
        }

        public void setCouponTip(long couponTip) {
            this.couponTip = couponTip;
        }

        public long getCheckSubTotal() {
            return checkSubTotal;
        }

        public void setCheckSubTotal(long checkSubTotal) {
            this.checkSubTotal = checkSubTotal;
        }

        public long getCheckGratuity() {
            return checkGratuity;
        }

        public void setCheckGratuity(long checkGratuity) {
            this.checkGratuity = checkGratuity;
        }

        public long getCheckTip() {
            return checkTip;
        }

        public void setCheckTip(long checkTip) {
            this.checkTip = checkTip;
        }

        public long getGiftSubTotal() {
            return giftSubTotal;
        }

        public void setGiftSubTotal(long giftSubTotal) {
            this.giftSubTotal = giftSubTotal;
        }

        public long getGiftGratuity() {
            return giftGratuity;
        }

        public void setGiftGratuity(long giftGratuity) {
            this.giftGratuity = giftGratuity;
        }

        public long getGiftTip() {
            return giftTip;
        }

        public void setGiftTip(long giftTip) {
            this.giftTip = giftTip;
        }

        public long getExtGiftSubTotal() {
            return extGiftSubTotal;
        }

        public void setExtGiftSubTotal(long extGiftSubTotal) {
            this.extGiftSubTotal = extGiftSubTotal;
        }

        public long getExtGiftGratuity() {
            return extGiftGratuity;
        }

        public void setExtGiftGratuity(long extGiftGratuity) {
            this.extGiftGratuity = extGiftGratuity;
        }

        public long getExtGiftTip() {
            return extGiftTip;
        }

        public void setExtGiftTip(long extGiftTip) {
            this.extGiftTip = extGiftTip;
        }

        public long getBillSubTotal() {
            return billSubTotal;
        }

        public void setBillSubTotal(long billSubTotal) {
            this.billSubTotal = billSubTotal;
        }

        public long getBillGratuity() {
            return billGratuity;
        }

        public void setBillGratuity(long billGratuity) {
            this.billGratuity = billGratuity;
        }

        public long getBillTip() {
            return billTip;
        }

        public void setBillTip(long billTip) {
            this.billTip = billTip;
        }

        public long getRoomChargeSubTotal() {
            return roomChargeSubTotal;
        }

        public void setRoomChargeSubTotal(long roomChargeSubTotal) {
            this.roomChargeSubTotal = roomChargeSubTotal;
        }

        public long getRoomChargeGratuity() {
            return roomChargeGratuity;
        }

        public void setRoomChargeGratuity(long roomChargeGratuity) {
            this.roomChargeGratuity = roomChargeGratuity;
        }

        public long getRoomChargeTip() {
            return roomChargeTip;
        }

        public void setRoomChargeTip(long roomChargeTip) {
            this.roomChargeTip = roomChargeTip;
        }

        public long getOnlineCreditSubTotal() {
            return onlineCreditSubTotal;
        }

        public void setOnlineCreditSubTotal(long onlineCreditSubTotal) {
            this.onlineCreditSubTotal = onlineCreditSubTotal;
        }

        public long getOnlineCreditSurcharge() {
            return onlineCreditSurcharge;
        }

        public void setOnlineCreditSurcharge(long onlineCreditSurcharge) {
            this.onlineCreditSurcharge = onlineCreditSurcharge;
        }

        public long getOnlineCreditGratuity() {
            return onlineCreditGratuity;
        }

        public void setOnlineCreditGratuity(long onlineCreditGratuity) {
            this.onlineCreditGratuity = onlineCreditGratuity;
        }

        public long getOnlineCreditTip() {
            return onlineCreditTip;
        }

        public void setOnlineCreditTip(long onlineCreditTip) {
            this.onlineCreditTip = onlineCreditTip;
        }

        public long getOnlineCreditDiscountAmount() {
            return onlineCreditDiscountAmount;
        }

        public void setOnlineCreditDiscountAmount(long onlineCreditDiscountAmount) {
            this.onlineCreditDiscountAmount = onlineCreditDiscountAmount;
        }

        public long getPlayCardSubTotal() {
            return playCardSubTotal;
        }

        public void setPlayCardSubTotal(long playCardSubTotal) {
            this.playCardSubTotal = playCardSubTotal;
        }

        public long getPlayCardGratuity() {
            return playCardGratuity;
        }

        public void setPlayCardGratuity(long playCardGratuity) {
            this.playCardGratuity = playCardGratuity;
        }

        public long getPlayCardTip() {
            return playCardTip;
        }

        public void setPlayCardTip(long playCardTip) {
            this.playCardTip = playCardTip;
        }

        public long getNosherSubTotal() {
            return nosherSubTotal;
        }

        /**
         * Takes a boxed Long so callers can pass null; null is stored as 0, keeping the field and
         * its getter primitive. For example, setNosherSubTotal(null) makes getNosherSubTotal()
         * return 0 and write emit "nosherSubTotal" with 0. The primitive long setters elsewhere
         * would throw NullPointerException if handed a null Long, because unboxing happens at the
         * call site.
         */
        public void setNosherSubTotal(Long nosherSubTotal) {
            this.nosherSubTotal = (nosherSubTotal == null ? 0L : nosherSubTotal);
        }

        public long getNosherGratuity() {
            return nosherGratuity;
        }

        /**
         * Same null-to-0 rule as setNosherSubTotal.
         */
        public void setNosherGratuity(Long nosherGratuity) {
            this.nosherGratuity = (nosherGratuity == null ? 0L : nosherGratuity);
        }

        public long getNosherTip() {
            return nosherTip;
        }

        /**
         * Same null-to-0 rule as setNosherSubTotal.
         */
        public void setNosherTip(Long nosherTip) {
            this.nosherTip = (nosherTip == null ? 0L : nosherTip);
        }

        public long getOtherSubTotal() {
            return otherSubTotal;
        }

        /**
         * Primitive long parameter, so unlike the nosher setters a null Long argument fails before
         * this method runs.
         */
        public void setOtherSubTotal(long otherSubTotal) {
            this.otherSubTotal = otherSubTotal;
        }

        public long getOtherGratuity() {
            return otherGratuity;
        }

        public void setOtherGratuity(long otherGratuity) {
            this.otherGratuity = otherGratuity;
        }

        public long getOtherTip() {
            return otherTip;
        }

        public void setOtherTip(long otherTip) {
            this.otherTip = otherTip;
        }

        public long getGratuityTaxAmount() {
            return gratuityTaxAmount;
        }

        public void setGratuityTaxAmount(long gratuityTaxAmount) {
            this.gratuityTaxAmount = gratuityTaxAmount;
        }

        public long getDeliveryCharges() {
            return deliveryCharges;
        }

        public void setDeliveryCharges(long deliveryCharges) {
            this.deliveryCharges = deliveryCharges;
        }

        public long getCalculatedCashOutAmount() {
            return calculatedCashOutAmount;
        }

        public void setCalculatedCashOutAmount(long calculatedCashOutAmount) {
            this.calculatedCashOutAmount = calculatedCashOutAmount;
        }

        /**
         * Delegates to the three-argument minus with both flags set to true and returns its result
         * as a CashInOutTotals. The annotation only silences the IDE hint about the temporary
         * local, which has no effect on behaviour.
         */
        @SuppressWarnings("UnnecessaryLocalVariable")
        public CashInOutTotals minus(CashInOutTotals other) {
            CashInOutTotals totals = minus(other, true, true);
            return totals;
        }

    }
    
}
