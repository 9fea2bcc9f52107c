/*
 * Keeps the running deposit figures for one store batch: tender-type totals, interim deposits,
 * petty cash, overage/shortage, an optional user cash-out total and one deposit record per foreign
 * currency code. Figures come in two ways. add(CashInOut) sums one cash-out into the running
 * values, while setTotals and setForeignCurrencyDeposit overwrite them. read and write turn the
 * object into and out of a map through a MappingFactory. The derived getters combine the stored
 * parts into per-tender totals and cash deposit figures. Mutators set the inherited updated flag;
 * some only do so when a value actually changes.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ObjectMapper;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CashInOutDeposit extends SerializableAdapter {

    /**
     * Used by add() to read store params and by write() for its id, so it must be non-null before
     * either runs. The no-arg constructor leaves it null until read() looks it up.
     */
    protected Store store = null;
    protected long batchId = 0;

    /**
     * add() replaces this reference with the result of plus(), while setTotals changes the same
     * object in place through its setters.
     */
    protected CashInOut.CashInOutTotals totals = new CashInOut.CashInOutTotals();
    /**
     * Keyed by currency code; as a TreeMap its keys iterate in sorted order.
     */
    protected TreeMap<String, ForeignCurrencyDeposit> foreignCurrencyDeposits = new TreeMap<>();

    /**
     * These three are summed by add() from each CashInOut, using that cash-out's own currency
     * code; setTotals overwrites them.
     */
    protected long interimDeposits = 0;
    protected long pettyCash = 0;
    protected long overageShortage = 0;

    /**
     * Null means no user cash-out total has been gathered. add() starts from 0 on first use, and
     * getCashTotalActivity treats null as 0.
     */
    protected Long userCashOutTotal = null;

    /**
     * setCurrencyCode never stores null, but read() assigns this straight from the map without
     * that check.
     */
    protected String currencyCode = "USD";

    /**
     * Leaves store null and batchId 0 until read() fills them.
     */
    protected CashInOutDeposit() {
    }

    public CashInOutDeposit(Store store, long batchId) {
        this.store = store;
        this.batchId = batchId;
    }

    /**
     * Sets the inherited id; batchId stays 0 until set or read.
     */
    public CashInOutDeposit(long id, Store store) {
        this.store = store;
        this.id = id;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The superclass reads its own keys first. The store is then found by its stored id
        // together with the map's "@url" value.
        super.read(factory, map);
        //noinspection ConstantConditions
        store = factory.get(Store.class, factory.getLong(map, "store"), factory.getString(map, "@url"));
        // Goes through the setter, so a batch id that differs from the current one sets updated
        // during the read.
        setBatchId(factory.getLong(map, "batchId"));

        // Replaces the totals object with a new one built from the nested "totals" map rather than
        // updating the old one.
        totals = factory.create(CashInOut.CashInOutTotals.class, (Map)map.get("totals"));

        interimDeposits = factory.getLong(map, "interimDeposits");
        pettyCash = factory.getLong(map, "pettyCash");
        overageShortage = factory.getLong(map, "overageShortage");
        userCashOutTotal = factory.getLong(map, "userCashOutTotal");

        currencyCode = (String)map.get("currencyCode");

        // write() omits the key when there are no foreign currency deposits
        Map foreignCurrencyDepositMap = (Map)map.get("foreignCurrencyDeposits");
        // First drops held codes missing from the incoming map (all of them when the key is
        // absent), then rebuilds every code that is present. Example: held {EUR, GBP} and incoming
        // {CAD, EUR} leaves GBP removed, EUR replaced by a freshly read entry and CAD added.
        ArrayList<String> removableForeignCurrencyDeposits = new ArrayList<>();
        // The loop variable shadows the currencyCode field, so inside this loop the name means the
        // map key.
        for (String currencyCode : foreignCurrencyDeposits.keySet()) {
            if (foreignCurrencyDepositMap == null || !foreignCurrencyDepositMap.containsKey(currencyCode)) {
                removableForeignCurrencyDeposits.add(currencyCode);
            }
        }
        // Codes are removed in a second pass because removing from the TreeMap while iterating its
        // key set would throw ConcurrentModificationException.
        for (String currencyCode : removableForeignCurrencyDeposits) {
            foreignCurrencyDeposits.remove(currencyCode);
        }
        if (foreignCurrencyDepositMap != null) {
            for (Object code : foreignCurrencyDepositMap.keySet()) {
                ForeignCurrencyDeposit deposit = new ForeignCurrencyDeposit();
                deposit.read(factory, (Map)foreignCurrencyDepositMap.get(code));
                foreignCurrencyDeposits.put((String)code, deposit);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // Superclass keys are written first; store.getId() requires store to be set.
        Map map = super.write(factory, forStorage);

        factory.put(map, "store", store.getId());
        factory.put(map, "batchId", getBatchId());

        // The totals are nested as their own map, which read() hands to factory.create.
        map.put("totals", totals.write(factory, forStorage));

        factory.put(map, "interimDeposits", getInterimDeposits());
        factory.put(map, "pettyCash", getPettyCash());
        factory.put(map, "overageShortage", getOverageShortage());
        factory.put(map, "userCashOutTotal", getUserCashOutTotal());

        factory.put(map, "currencyCode", getCurrencyCode());

        // The key is left out when there are no foreign deposits; read() takes its absence to mean
        // all foreign entries are cleared.
        if (!foreignCurrencyDeposits.isEmpty()) {
            map.put("foreignCurrencyDeposits", ObjectMapper.generate(factory, foreignCurrencyDeposits));
        }
        return map;
    }

    public long getBatchId() {
        return batchId;
    }

    /**
     * Sets updated only when the value changes.
     */
    public void setBatchId(long batchId) {
        if (this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }

    public Long getUserCashOutTotal() {
        return userCashOutTotal;
    }

    /**
     * Null-aware comparison: a change between null and a value, or between two different values,
     * stores the value and sets updated. Both null, or equal values, change nothing.
     */
    public void setUserCashOutTotal(Long userCashOutTotal) {
        if (((this.userCashOutTotal == null && userCashOutTotal != null) || (this.userCashOutTotal != null && userCashOutTotal == null)) ||
            (this.userCashOutTotal != null && userCashOutTotal != null && !this.userCashOutTotal.equals(userCashOutTotal))) {
            this.userCashOutTotal = userCashOutTotal;
            updated = true;
        }
    }

    /**
     * Folds one CashInOut into this deposit's running sums. The home-currency figures come first,
     * then one record is added to or created for each foreign currency the cash-out reports.
     */
    public void add(CashInOut cashInOut) {
        long interimDepositTotal = cashInOut.getInterimDepositTotal(cashInOut.getCurrencyCode());
        long pettyCashTotal = cashInOut.getPettyCashTotal(cashInOut.getCurrencyCode());
        // Counted cash-out minus calculated cash-out. For example, 10500 counted against 10000
        // calculated adds +500; 9800 counted adds -200.
        long overageShortageAmount = cashInOut.getCashOutAmount() - cashInOut.getCalculatedCashOutAmount();
        boolean isCashDrawerCashOut = cashInOut.isCashDrawerCashOut();

        // Both the regular and the adjustment totals are added. The flag and its negation are
        // passed as a pair, so exactly one of them is true. plus() returns the result, which is
        // why totals is reassigned.
        totals = totals.plus(cashInOut.getCashInOutTotals(), isCashDrawerCashOut, !isCashDrawerCashOut);
        totals = totals.plus(cashInOut.getCashInOutAdjustmentTotals(), isCashDrawerCashOut, !isCashDrawerCashOut);

        // Boolean.parseBoolean is false for null or any text other than "true" (in any case), so a
        // missing param counts as false. The user total grows only for a user cash-out when
        // automatic petty cash is off and showing the total is on.
        if (cashInOut.isUserCashOut() && !Boolean.parseBoolean(store.getParam("CASH_OUT_USER_AUTO_PETTY_CASH")) &&
                Boolean.parseBoolean(store.getParam("SHOW_USER_CASH_OUT_TOTAL_ON_DEPOSIT"))) {
            // Starts from 0 when nothing has been gathered yet. The two payout params decide what
            // getCashDue includes.
            userCashOutTotal = (userCashOutTotal == null ? 0 : userCashOutTotal) +
                cashInOut.getCashDue(Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")),
                        Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));
        }

        interimDeposits += interimDepositTotal;
        pettyCash += pettyCashTotal;
        overageShortage += overageShortageAmount;

        // Set every time, even when all the added amounts are zero.
        updated = true;

        // The local variables from above are reused here for each foreign code. An entry is
        // created the first time a code is seen, so each code in the TreeMap holds sums across all
        // added cash-outs.
        for (String code : cashInOut.getForeignCurrencyCodes()) {
            CashInOut.ForeignCurrencyCashOutTotals tendered = cashInOut.getForeignCurrencyTotals(code);
            Long adjustmentTendered = cashInOut.getAdjustmentForeignCurrencyTendered(code);
            ForeignCurrencyDeposit foreignCurrencyDeposit = foreignCurrencyDeposits.get(code);
            if (foreignCurrencyDeposit == null) {
                foreignCurrencyDeposit = new ForeignCurrencyDeposit();
                foreignCurrencyDeposits.put(code, foreignCurrencyDeposit);
            }
            interimDepositTotal = cashInOut.getInterimDepositTotal(code);
            pettyCashTotal = cashInOut.getPettyCashTotal(code);
            // With no tendered totals for this code, the overage/shortage contribution is 0.
            overageShortageAmount = tendered == null ? 0 : tendered.getCashOutAmount() - tendered.getCalculatedCashOutAmount();

            // Tendered cash plus any adjustment, with null treated as 0. Example: 2000 tendered
            // and a 300 adjustment adds 2300 to the running cashTendered.
            foreignCurrencyDeposit.cashTendered += (tendered == null ? 0 : tendered.getCashTendered()) + (adjustmentTendered == null ? 0 : adjustmentTendered);

            foreignCurrencyDeposit.interimDeposits += interimDepositTotal;
            foreignCurrencyDeposit.pettyCash += pettyCashTotal;
            foreignCurrencyDeposit.overageShortage += overageShortageAmount;
        }
    }

    /**
     * Overwrites every tender-type total and the three home-currency amounts with the given values
     * instead of adding to them as add() does. userCashOutTotal, currencyCode and the foreign
     * deposits are left as they are, and updated is set even when nothing differs.
     */
    public void setTotals(long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer,
                          long cashTip, long cashTipInCashDrawer, long nonCashSubTotal, long nonCashSurcharge,
                          long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount, long creditSubTotal,
                          long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount,
                          long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip,
                          long extCreditDiscountAmount, long debitSubTotal, long debitGratuity, long debitTip,
                          long debitDiscountAmount, long extDebitSubTotal, long extDebitGratuity, long extDebitTip,
                          long extDebitDiscountAmount, long couponSubTotal, long couponGratuity, long couponTip,
                          long checkSubTotal, long checkGratuity, long checkTip, long giftSubTotal,
                          long giftGratuity, long giftTip, long extGiftSubTotal, long extGiftGratuity,
                          long extGiftTip, long billSubTotal, long billGratuity, long billTip,
                          long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip, long onlineCreditSubTotal,
                          long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip,
                          long onlineCreditDiscountAmount, long playCardSubTotal, long playCardGratuity,
                          long playCardTip, long nosherSubTotal, long nosherGratuity, long nosherTip, long otherSubTotal,
                          long otherGratuity, long otherTip, long gratuityTaxAmount, long deliveryCharges,
                          long interimDeposits, long pettyCash, long overageShortage) {
        totals.setCashSubTotal(cashSubTotal);
        totals.setCashGratuity(cashGratuity);
        totals.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        totals.setCashTip(cashTip);
        totals.setCashTipInCashDrawer(cashTipInCashDrawer);
        totals.setNonCashSubTotal(nonCashSubTotal);
        totals.setNonCashSurcharge(nonCashSurcharge);
        totals.setNonCashGratuity(nonCashGratuity);
        totals.setNonCashTip(nonCashTip);
        totals.setNonCashDiscountAmount(nonCashDiscountAmount);
        totals.setCreditSubTotal(creditSubTotal);
        totals.setCreditSurcharge(creditSurcharge);
        totals.setCreditGratuity(creditGratuity);
        totals.setCreditTip(creditTip);
        totals.setCreditDiscountAmount(creditDiscountAmount);
        totals.setExtCreditSubTotal(extCreditSubTotal);
        totals.setExtCreditSurcharge(extCreditSurcharge);
        totals.setExtCreditGratuity(extCreditGratuity);
        totals.setExtCreditTip(extCreditTip);
        totals.setExtCreditDiscountAmount(extCreditDiscountAmount);
        totals.setDebitSubTotal(debitSubTotal);
        totals.setDebitGratuity(debitGratuity);
        totals.setDebitTip(debitTip);
        totals.setDebitDiscountAmount(debitDiscountAmount);
        totals.setExtDebitSubTotal(extDebitSubTotal);
        totals.setExtDebitGratuity(extDebitGratuity);
        totals.setExtDebitTip(extDebitTip);
        totals.setExtDebitDiscountAmount(extDebitDiscountAmount);
        totals.setCouponSubTotal(couponSubTotal);
        totals.setCouponGratuity(couponGratuity);
        totals.setCouponTip(couponTip);
        totals.setCheckSubTotal(checkSubTotal);
        totals.setCheckGratuity(checkGratuity);
        totals.setCheckTip(checkTip);
        totals.setGiftSubTotal(giftSubTotal);
        totals.setGiftGratuity(giftGratuity);
        totals.setGiftTip(giftTip);
        totals.setExtGiftSubTotal(extGiftSubTotal);
        totals.setExtGiftGratuity(extGiftGratuity);
        totals.setExtGiftTip(extGiftTip);
        totals.setBillSubTotal(billSubTotal);
        totals.setBillGratuity(billGratuity);
        totals.setBillTip(billTip);
        totals.setRoomChargeSubTotal(roomChargeSubTotal);
        totals.setRoomChargeGratuity(roomChargeGratuity);
        totals.setRoomChargeTip(roomChargeTip);
        totals.setOnlineCreditSubTotal(onlineCreditSubTotal);
        totals.setOnlineCreditSurcharge(onlineCreditSurcharge);
        totals.setOnlineCreditGratuity(onlineCreditGratuity);
        totals.setOnlineCreditTip(onlineCreditTip);
        totals.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        totals.setPlayCardSubTotal(playCardSubTotal);
        totals.setPlayCardGratuity(playCardGratuity);
        totals.setPlayCardTip(playCardTip);
        totals.setNosherSubTotal(nosherSubTotal);
        totals.setNosherGratuity(nosherGratuity);
        totals.setNosherTip(nosherTip);
        totals.setOtherSubTotal(otherSubTotal);
        totals.setOtherGratuity(otherGratuity);
        totals.setOtherTip(otherTip);
        totals.setGratuityTaxAmount(gratuityTaxAmount);
        totals.setDeliveryCharges(deliveryCharges);

        // The prefix is required because these parameters shadow the fields of the same names.
        this.interimDeposits = interimDeposits;
        this.pettyCash = pettyCash;
        this.overageShortage = overageShortage;

        updated = true;
    }

    public long getCashSubTotal() {
        return totals.getCashSubTotal();
    }

    public long getCashGratuity() {
        return totals.getCashGratuity();
    }

    public long getCashGratuityInCashDrawer() {
        return totals.getCashGratuityInCashDrawer();
    }

    public long getCashTip() {
        return totals.getCashTip();
    }

    public long getCashTipInCashDrawer() {
        return totals.getCashTipInCashDrawer();
    }

    /**
     * Sums the sub-total, gratuity and tip, including both the in-drawer gratuity and in-drawer
     * tip parts.
     */
    public long getCashTotal() {
        return getCashSubTotal() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer();
    }

    /**
     * Adds petty cash and the user cash-out total (null counts as 0) to the cash total. Example:
     * cash total 5000, petty cash -300 and no user total gives 4700. Interim deposits are not
     * included.
     */
    public long getCashTotalActivity() {
        return getCashTotal() + getPettyCash() +
               (getUserCashOutTotal() == null ? 0 : getUserCashOutTotal());
    }

    /**
     * Adds the overage/shortage to the activity figure. With the 4700 above and an
     * overage/shortage of -200, the result is 4500.
     */
    public long getCashTotalDeposit() {
        return getCashTotalActivity() + getOverageShortage();
    }

    public long getNonCashSubTotal() {
        return totals.getNonCashSubTotal();
    }

    public long getNonCashSurcharge() {
        return totals.getNonCashSurcharge();
    }

    public long getNonCashGratuity() {
        return totals.getNonCashGratuity();
    }

    public long getNonCashTip() {
        return totals.getNonCashTip();
    }

    public long getNonCashDiscountAmount() {
        return totals.getNonCashDiscountAmount();
    }

    /**
     * The discount amount is kept separately and is not part of this total; the same holds for the
     * credit, external credit, debit, external debit and online credit totals.
     */
    public long getNonCashTotal() {
        return getNonCashSubTotal() + getNonCashSurcharge() + getNonCashGratuity() + getNonCashTip();
    }

    public long getCreditSubTotal() {
        return totals.getCreditSubTotal();
    }

    public long getCreditSurcharge() {
        return totals.getCreditSurcharge();
    }

    public long getCreditGratuity() {
        return totals.getCreditGratuity();
    }

    public long getCreditTip() {
        return totals.getCreditTip();
    }

    public long getCreditDiscountAmount() {
        return totals.getCreditDiscountAmount();
    }

    public long getCreditTotal() {
        return getCreditSubTotal() + getCreditSurcharge() + getCreditGratuity() + getCreditTip();
    }

    public long getExtCreditSubTotal() {
        return totals.getExtCreditSubTotal();
    }

    public long getExtCreditSurcharge() {
        return totals.getExtCreditSurcharge();
    }

    public long getExtCreditGratuity() {
        return totals.getExtCreditGratuity();
    }

    public long getExtCreditTip() {
        return totals.getExtCreditTip();
    }

    public long getExtCreditDiscountAmount() {
        return totals.getExtCreditDiscountAmount();
    }

    public long getExtCreditTotal() {
        return getExtCreditSubTotal() + getExtCreditSurcharge() + getExtCreditGratuity() + getExtCreditTip();
    }

    public long getDebitSubTotal() {
        return totals.getDebitSubTotal();
    }

    public long getDebitGratuity() {
        return totals.getDebitGratuity();
    }

    public long getDebitTip() {
        return totals.getDebitTip();
    }

    public long getDebitDiscountAmount() {
        return totals.getDebitDiscountAmount();
    }

    /**
     * Debit has no surcharge part, so this total has three parts, like the coupon, check, gift,
     * bill, room charge, play card, nosher and other totals below.
     */
    public long getDebitTotal() {
        return getDebitSubTotal() + getDebitGratuity() + getDebitTip();
    }

    public long getExtDebitSubTotal() {
        return totals.getExtDebitSubTotal();
    }

    public long getExtDebitGratuity() {
        return totals.getExtDebitGratuity();
    }

    public long getExtDebitTip() {
        return totals.getExtDebitTip();
    }

    public long getExtDebitDiscountAmount() {
        return totals.getExtDebitDiscountAmount();
    }

    public long getExtDebitTotal() {
        return getExtDebitSubTotal() + getExtDebitGratuity() + getExtDebitTip();
    }

    public long getCouponSubTotal() {
        return totals.getCouponSubTotal();
    }

    public long getCouponGratuity() {
        return totals.getCouponGratuity();
    }

    public long getCouponTip() {
        return totals.getCouponTip();
    }

    public long getCouponTotal() {
        return getCouponSubTotal() + getCouponGratuity() + getCouponTip();
    }

    public long getCheckSubTotal() {
        return totals.getCheckSubTotal();
    }

    public long getCheckGratuity() {
        return totals.getCheckGratuity();
    }

    public long getCheckTip() {
        return totals.getCheckTip();
    }

    public long getCheckTotal() {
        return getCheckSubTotal() + getCheckGratuity() + getCheckTip();
    }

    public long getGiftSubTotal() {
        return totals.getGiftSubTotal();
    }

    public long getGiftGratuity() {
        return totals.getGiftGratuity();
    }

    public long getGiftTip() {
        return totals.getGiftTip();
    }

    public long getGiftTotal() {
        return getGiftSubTotal() + getGiftGratuity() + getGiftTip();
    }

    public long getExtGiftSubTotal() {
        return totals.getExtGiftSubTotal();
    }

    public long getExtGiftGratuity() {
        return totals.getExtGiftGratuity();
    }

    public long getExtGiftTip() {
        return totals.getExtGiftTip();
    }

    public long getExtGiftTotal() {
        return getExtGiftSubTotal() + getExtGiftGratuity() + getExtGiftTip();
    }

    public long getBillSubTotal() {
        return totals.getBillSubTotal();
    }

    public long getBillGratuity() {
        return totals.getBillGratuity();
    }

    public long getBillTip() {
        return totals.getBillTip();
    }

    public long getBillTotal() {
        return getBillSubTotal() + getBillGratuity() + getBillTip();
    }

    public long getRoomChargeSubTotal() {
        return totals.getRoomChargeSubTotal();
    }

    public long getRoomChargeGratuity() {
        return totals.getRoomChargeGratuity();
    }

    public long getRoomChargeTip() {
        return totals.getRoomChargeTip();
    }

    public long getRoomChargeTotal() {
        return getRoomChargeSubTotal() + getRoomChargeGratuity() + getRoomChargeTip();
    }

    public long getOnlineCreditSubTotal() {
        return totals.getOnlineCreditSubTotal();
    }

    public long getOnlineCreditSurcharge() {
        return totals.getOnlineCreditSurcharge();
    }

    public long getOnlineCreditGratuity() {
        return totals.getOnlineCreditGratuity();
    }

    public long getOnlineCreditTip() {
        return totals.getOnlineCreditTip();
    }

    public long getOnlineCreditDiscountAmount() {
        return totals.getOnlineCreditDiscountAmount();
    }

    public long getOnlineCreditTotal() {
        return getOnlineCreditSubTotal() + getOnlineCreditSurcharge() + getOnlineCreditGratuity() +
                getOnlineCreditTip();
    }

    public long getPlayCardSubTotal() {
        return totals.getPlayCardSubTotal();
    }

    public long getPlayCardGratuity() {
        return totals.getPlayCardGratuity();
    }

    public long getPlayCardTip() {
        return totals.getPlayCardTip();
    }

    public long getPlayCardTotal() {
        return getPlayCardSubTotal() + getPlayCardGratuity() + getPlayCardTip();
    }

    public long getNosherSubTotal() {
        return totals.getNosherSubTotal();
    }

    public long getNosherGratuity() {
        return totals.getNosherGratuity();
    }

    public long getNosherTip() {
        return totals.getNosherTip();
    }

    public long getNosherTotal() {
        return getNosherSubTotal() + getNosherGratuity() + getNosherTip();
    }

    public long getOtherSubTotal() {
        return totals.getOtherSubTotal();
    }

    public long getOtherGratuity() {
        return totals.getOtherGratuity();
    }

    public long getOtherTip() {
        return totals.getOtherTip();
    }

    public long getOtherTotal() {
        return getOtherSubTotal() + getOtherGratuity() + getOtherTip();
    }

    /**
     * Neither this nor the delivery charges enter any total computed in this class.
     */
    public long getGratuityTaxAmount() {
        return totals.getGratuityTaxAmount();
    }

    public long getDeliveryCharges() {
        return totals.getDeliveryCharges();
    }

    public long getInterimDeposits() {
        return interimDeposits;
    }

    public long getPettyCash() {
        return pettyCash;
    }

    public long getOverageShortage() {
        return overageShortage;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Ignores null and unchanged codes, so updated is set only on a real change.
     */
    public void setCurrencyCode(String currencyCode) {
        if (currencyCode != null && !this.currencyCode.equals(currencyCode)) {
            this.currencyCode = currencyCode;
            updated = true;
        }
    }

    /**
     * Counts only the foreign currency entries; the home currency is not included.
     */
    public int getCurrencyCodeCount() {
        return foreignCurrencyDeposits.size();
    }

    /**
     * Returns the live key set of the map, not a copy.
     */
    public Set<String> getCurrencyCodes() {
        return foreignCurrencyDeposits.keySet();
    }

    /**
     * Returns the live map, so changes made by a caller affect this object without setting
     * updated.
     */
    public TreeMap<String, ForeignCurrencyDeposit> getForeignCurrencyDeposits() {
        return foreignCurrencyDeposits;
    }

    public ForeignCurrencyDeposit getForeignCurrencyDeposit(String currencyCode) {
        return foreignCurrencyDeposits.get(currencyCode);
    }

    /**
     * Null is ignored. The entry is replaced, storing the given instance, and updated is set only
     * when it differs from the current entry by ForeignCurrencyDeposit.equals.
     */
    protected void setForeignCurrencyCashOutTotals(String currencyCode, ForeignCurrencyDeposit totals) {
        if (totals != null && !totals.equals(foreignCurrencyDeposits.get(currencyCode))) {
            foreignCurrencyDeposits.put(currencyCode, totals);
            updated = true;
        }
    }

    /**
     * Builds a fresh entry that replaces any existing one for the code rather than adding to it.
     * Inherited fields other than cashTendered stay at their defaults.
     */
    public void setForeignCurrencyDeposit(String currencyCode, long cashTendered, long interimDeposits, long pettyCash, long overageShortage) {
        ForeignCurrencyDeposit foreignCurrencyDeposit = new ForeignCurrencyDeposit();
        foreignCurrencyDeposit.setCashTendered(cashTendered);
        foreignCurrencyDeposit.interimDeposits = interimDeposits;
        foreignCurrencyDeposit.pettyCash = pettyCash;
        foreignCurrencyDeposit.overageShortage = overageShortage;
        setForeignCurrencyCashOutTotals(currencyCode, foreignCurrencyDeposit);
    }

    /**
     * Extends the foreign cash-out totals with the three deposit amounts. add() in the outer class
     * updates these fields and the inherited cashTendered directly.
     */
    public static class ForeignCurrencyDeposit extends CashInOut.ForeignCurrencyCashOutTotals {
        protected long interimDeposits = 0;
        protected long pettyCash = 0;
        protected long overageShortage = 0;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            // Superclass keys are read first, then the three deposit amounts; write() below
            // mirrors this order.
            super.read(factory, map);
            interimDeposits = factory.getLong(map, "interimDeposits");
            pettyCash = factory.getLong(map, "pettyCash");
            overageShortage = factory.getLong(map, "overageShortage");
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "interimDeposits", getInterimDeposits());
            factory.put(map, "pettyCash", getPettyCash());
            factory.put(map, "overageShortage", getOverageShortage());
            return map;
        }

        public long getInterimDeposits() {
            return interimDeposits;
        }

        public long getPettyCash() {
            return pettyCash;
        }

        public long getOverageShortage() {
            return overageShortage;
        }

        @Override
        public boolean equals(Object o) {
            // && binds tighter than ||, so an identical reference returns true at once. Otherwise
            // the other object must be a ForeignCurrencyDeposit, be equal under the superclass,
            // and match all three amounts.
            return this == o || o instanceof ForeignCurrencyDeposit &&
                    super.equals(o) &&
                    interimDeposits == ((ForeignCurrencyDeposit)o).interimDeposits &&
                    pettyCash == ((ForeignCurrencyDeposit)o).pettyCash &&
                    overageShortage == ((ForeignCurrencyDeposit)o).overageShortage;
        }
    }
}
