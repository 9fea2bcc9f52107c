package com.selnoto;

import com.codename1.io.Log;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class CashInOut extends SerializableAdapter {
    protected Store store = null;
    protected User user = null;
    protected CashDrawer cashDrawer = null;
    protected Date cashInDate = null;
    protected CashInOutTotals totals = new CashInOutTotals();
    /**
     * Petty cash entries are grouped by currency code. TreeMap keeps the groups in code order.
     */
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<String, Vector<CashInOutPettyCash>>();
    /**
     * A null or empty id turns tip pool calculation off.
     */
    protected String tipPoolRemoteId = null;
   /**
    * Selects TimeBasedTipPool instead of TipPool.
    */
   protected boolean tipPoolTimeBased = false;

    /**
     * Card discount rates are in hundredths of a percent, since each is divided by 10000.0 where
     * used.
     */
    protected long creditCardDiscountRate = 0;
    protected long onlineCreditCardDiscountRate = 0;
    protected long debitCardDiscountRate = 0;

    /**
     * Both pools are derived from orders on demand and are not part of the saved state.
     */
    protected transient TipPool tipPool = null;
    protected transient TimeBasedTipPool timeBasedTipPool = null;

    /**
     * Pairs the totals for the base currency with per-currency totals. Equality compares both
     * parts.
     */
    public static class CalculatedCashInOutTotals {
        public CashInOutTotals cashInOutTotals = new CashInOutTotals();
        public TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();

        public CalculatedCashInOutTotals(){
        }

        public CalculatedCashInOutTotals(CashInOutTotals cashInOutTotals, TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
            this.cashInOutTotals = cashInOutTotals;
            this.foreignCurrencyTotals = foreignCurrencyTotals;
        }

        public boolean equals(Object o) {
            return (this == o) || (o instanceof CalculatedCashInOutTotals && cashInOutTotals.equals(((CalculatedCashInOutTotals) o).cashInOutTotals) &&
                    foreignCurrencyTotals.equals(((CalculatedCashInOutTotals) o).foreignCurrencyTotals));
        }
    }

    /**
     * One time slice of a tip pool. It holds the CashInOuts active in that slice, their weights by
     * user, and the running totals by server.
     */
    public class TipPoolInterval {
        public Date start;
        public Date end;
        public Vector<CashInOut> cashInOuts = new Vector<>();
        public TreeMap<User, Long> totalsByServer = new TreeMap<>();
        public TreeMap<User, Long> userWeights = new TreeMap<>();

        public TipPoolInterval(Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        public void add(CashInOut c){
            cashInOuts.addElement(c);
            // The weight is keyed by user. A second CashInOut for the same user replaces that
            // user's weight, but both stay in cashInOuts.
            userWeights.put(c.getUser(), new Long(c.getTipPoolWeight()));
        }

        /**
         * Adds each server's total, scaled by multiplier, to the running totals. A multiplier of
         * -1 subtracts them.
         */
        public void addTotalsByServer(TreeMap<User, Long> t, int multiplier){
            for(User user : t.keySet()){
                Long total = totalsByServer.get(user);
                if(total == null){
                    totalsByServer.put(user, multiplier * t.get(user));
                }else{
                    totalsByServer.put(user, total + multiplier * t.get(user));
                }
            }
        }
    }

    /**
     *
     * @param orderManager orderManager instance. If null the store's orders are used
     * @param orders vector of orders. If not null takes precedence over orderManager
     * @param endDate cash out end date
     * @return calculated totals
     */

    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(OrderManager orderManager, Vector<CustomerOrder> orders, Date endDate){
        CalculatedCashInOutTotals tmpCalculatedTotals = new CalculatedCashInOutTotals();
        CashInOutTotals tmpTotals = tmpCalculatedTotals.cashInOutTotals;
        // parseBoolean yields false for a missing parameter or for anything other than "true",
        // ignoring case.
        boolean payOutDeliveryCharge = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));

        // Source precedence is: the orders vector, then the orderManager, then the store's own
        // orders.
        Enumeration o = orders == null ? (orderManager == null ? store.getOrders() : orderManager.getOrders()) : orders.elements();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) o.nextElement();
            // Future orders are skipped. Orders created at or after endDate are also excluded,
            // because the comparison is strict.
            if (!order.isFutureOrder() && order.getLocalCreated() < endDate.getTime()) {
                TreeMap<User, Long> chargesByServer = order.getChargesByServer(cashInDate, endDate);
                // Orders of type -9 are counted with a multiplier of -1, so every amount they
                // contribute below, including discounts and gratuity tax, is subtracted from the
                // totals.
                int multiplier = order.getType() == -9 ? -1 : 1;
                // Only orders where this user has charges between cashInDate and endDate
                // contribute.
                if(chargesByServer.containsKey(user)) {
                    Vector<Integer> paymentTypesProcessed = new Vector<>();
                    for (Payment payment : order.getPayments()) {
                        Integer type = payment.getType();
                        // The by-server amounts are fetched per payment type and cover the whole
                        // order, so each type is counted only once per order. Without this check,
                        // a second payment of the same type would add the same amounts again.
                        if (!paymentTypesProcessed.contains(type)) {
                            long subTotal = 0;
                            long surcharge = 0;
                            long gratuity = 0;
                            long tip = 0;
                            long gratuityTaxAmount = getGratuityTaxAmount(payment);
                            HashMap<User, Long> byServer = order.getSubTotalByServer(payment.getType(), chargesByServer);
                            // Gratuity tax is added for the first payment of each type, even when
                            // the user has no by-server amount for that type.
                            tmpTotals.setGratuityTaxAmount((tmpTotals.getGratuityTaxAmount()) + (multiplier * gratuityTaxAmount));
                            if (byServer.get(user) != null) {
                                subTotal = byServer.get(user);
                            }
                            byServer = order.getSurchargeByServer(payment.getType(), chargesByServer);
                            if (byServer.get(user) != null) {
                                surcharge = byServer.get(user);
                            }
                            byServer = order.getGratuityByServer(payment.getType(), chargesByServer);
                            if (byServer.get(user) != null) {
                                gratuity = byServer.get(user);
                            }
                            byServer = order.getTipByServer(payment.getType(), chargesByServer);
                            if (byServer.get(user) != null) {
                                tip = byServer.get(user);
                            }
                            // Every type except 1 also feeds the non-cash totals. Type 1 goes only
                            // to the cash fields.
                            if (payment.getType() != 1) {
                                tmpTotals.setNonCashSubTotal((tmpTotals.getNonCashSubTotal()) + (multiplier * subTotal));
                                tmpTotals.setNonCashSurcharge((tmpTotals.getNonCashSurcharge()) + (multiplier * surcharge));
                                tmpTotals.setNonCashGratuity((tmpTotals.getNonCashGratuity()) + (multiplier * gratuity));
                                tmpTotals.setNonCashTip((tmpTotals.getNonCashTip()) + (multiplier * tip));
                            }
                            switch (payment.getType()) {
                                case 1:
                                    tmpTotals.setCashSubTotal((tmpTotals.getCashSubTotal()) + (multiplier * subTotal));
                                    // Cash gratuity and tip are split by whether the payment went
                                    // through a cash drawer. Cash not in a drawer is kept apart
                                    // from cash that is.
                                    if (payment.getCashDrawer() == null) {
                                        tmpTotals.setCashGratuity((tmpTotals.getCashGratuity()) + (multiplier * gratuity));
                                        tmpTotals.setCashTip((tmpTotals.getCashTip()) + (multiplier * tip));
                                    } else {
                                        tmpTotals.setCashGratuityInCashDrawer((tmpTotals.getCashGratuityInCashDrawer()) + (multiplier * gratuity));
                                        tmpTotals.setCashTipInCashDrawer((tmpTotals.getCashTipInCashDrawer()) + (multiplier * tip));
                                    }
                                    break;
                                case 2:
                                    tmpTotals.setCreditSubTotal((tmpTotals.getCreditSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setCreditSurcharge((tmpTotals.getCreditSurcharge()) + (multiplier * surcharge));
                                    tmpTotals.setCreditGratuity((tmpTotals.getCreditGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setCreditTip((tmpTotals.getCreditTip()) + (multiplier * tip));
                                    // The card discount is charged on gratuity plus tip only,
                                    // never on the subtotal. The rate is in hundredths of a
                                    // percent: a rate of 350 on 1000 of gratuity and tip gives
                                    // round(1000 * 350 / 10000.0) = 35.
                                    tmpTotals.setCreditDiscountAmount((tmpTotals.getCreditDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * creditCardDiscountRate / 10000.0)));
                                    // The non-cash discount total gets the same amount as the
                                    // type-specific discount. This happens for types 2, 3, 8, 9
                                    // and 14, so it always equals the sum of those discount
                                    // fields.
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * creditCardDiscountRate / 10000.0)));
                                    break;
                                case 3:
                                    tmpTotals.setDebitSubTotal((tmpTotals.getDebitSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setDebitGratuity((tmpTotals.getDebitGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setDebitTip((tmpTotals.getDebitTip()) + (multiplier * tip));
                                    tmpTotals.setDebitDiscountAmount((tmpTotals.getDebitDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * debitCardDiscountRate / 10000.0)));
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * debitCardDiscountRate / 10000.0)));
                                    break;
                                case 4:
                                    tmpTotals.setGiftSubTotal((tmpTotals.getGiftSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setGiftGratuity((tmpTotals.getGiftGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setGiftTip((tmpTotals.getGiftTip()) + (multiplier * tip));
                                    break;
                                case 5:
                                    tmpTotals.setCouponSubTotal((tmpTotals.getCouponSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setCouponGratuity((tmpTotals.getCouponGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setCouponTip((tmpTotals.getCouponTip()) + (multiplier * tip));
                                    break;
                                case 6:
                                    tmpTotals.setCheckSubTotal((tmpTotals.getCheckSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setCheckGratuity((tmpTotals.getCheckGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setCheckTip((tmpTotals.getCheckTip()) + (multiplier * tip));
                                    break;
                                case 7:
                                    tmpTotals.setBillSubTotal((tmpTotals.getBillSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setBillGratuity((tmpTotals.getBillGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setBillTip((tmpTotals.getBillTip()) + (multiplier * tip));
                                    break;
                                case 8:
                                    tmpTotals.setExtCreditSubTotal((tmpTotals.getExtCreditSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setExtCreditSurcharge((tmpTotals.getExtCreditSurcharge()) + (multiplier * surcharge));
                                    tmpTotals.setExtCreditGratuity((tmpTotals.getExtCreditGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setExtCreditTip((tmpTotals.getExtCreditTip()) + (multiplier * tip));
                                    // Type 8 uses the credit card rate, type 9 the debit rate and
                                    // type 14 the online credit rate.
                                    tmpTotals.setExtCreditDiscountAmount((tmpTotals.getExtCreditDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * creditCardDiscountRate / 10000.0)));
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * creditCardDiscountRate / 10000.0)));
                                    break;
                                case 9:
                                    tmpTotals.setExtDebitSubTotal((tmpTotals.getExtDebitSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setExtDebitGratuity((tmpTotals.getExtDebitGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setExtDebitTip((tmpTotals.getExtDebitTip()) + (multiplier * tip));
                                    tmpTotals.setExtDebitDiscountAmount((tmpTotals.getExtDebitDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * debitCardDiscountRate / 10000.0)));
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * debitCardDiscountRate / 10000.0)));
                                    break;
                                case 11:
                                    tmpTotals.setExtGiftSubTotal((tmpTotals.getExtGiftSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setExtGiftGratuity((tmpTotals.getExtGiftGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setExtGiftTip((tmpTotals.getExtGiftTip()) + (multiplier * tip));
                                    break;
                                case 12:
                                    tmpTotals.setRoomChargeSubTotal((tmpTotals.getRoomChargeSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setRoomChargeGratuity((tmpTotals.getRoomChargeGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setRoomChargeTip((tmpTotals.getRoomChargeTip()) + (multiplier * tip));
                                    break;
                                case 14:
                                    tmpTotals.setOnlineCreditSubTotal((tmpTotals.getOnlineCreditSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setOnlineCreditSurcharge((tmpTotals.getOnlineCreditSurcharge()) + (multiplier * surcharge));
                                    tmpTotals.setOnlineCreditGratuity((tmpTotals.getOnlineCreditGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setOnlineCreditTip((tmpTotals.getOnlineCreditTip()) + (multiplier * tip));
                                    tmpTotals.setOnlineCreditDiscountAmount((tmpTotals.getOnlineCreditDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * onlineCreditCardDiscountRate / 10000.0)));
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * onlineCreditCardDiscountRate / 10000.0)));
                                    break;
                                case 15:
                                    tmpTotals.setPlayCardSubTotal((tmpTotals.getPlayCardSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setPlayCardGratuity((tmpTotals.getPlayCardGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setPlayCardTip((tmpTotals.getPlayCardTip()) + (multiplier * tip));
                                    break;
                                case 16:
                                    tmpTotals.setNosherSubTotal((tmpTotals.getNosherSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setNosherGratuity((tmpTotals.getNosherGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setNosherTip((tmpTotals.getNosherTip()) + (multiplier * tip));
                                    break;
                                // Any type not listed, for example 10 or 13, is booked as other.
                                default:
                                    tmpTotals.setOtherSubTotal((tmpTotals.getOtherSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setOtherGratuity((tmpTotals.getOtherGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setOtherTip((tmpTotals.getOtherTip()) + (multiplier * tip));
                                    break;
                            }
                            paymentTypesProcessed.addElement(type);
                        }

                        // This check runs for every payment, not only for the first payment of
                        // each type. The delivery charge is counted only for a CashInOut with no
                        // cash drawer, when PAY_OUT_DELIVERY_CHARGES is set, and when this user
                        // owns the order.
                        if (cashDrawer == null &&  payOutDeliveryCharge && isEligibleForOrderAndSeatCount(payment) && payment.getOrder().getDeliveryCharge(false) != 0 && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user) ) {
                            tmpTotals.setDeliveryCharges(tmpTotals.getDeliveryCharges() + payment.getOrder().getDeliveryCharge(false));
                        }
                    }
                }
            }
        }
        return tmpCalculatedTotals;
    }

    public CalculatedCashInOutTotals calculateTipPoolTotals(Date endDate) {
        return calculateTipPoolTotals(null, null, null, null, endDate);
    }

    public CalculatedCashInOutTotals calculateTipPoolTotals(OrderManager orderManager, Date endDate) {
        return calculateTipPoolTotals(orderManager, null, null, null, endDate);
    }

    public CalculatedCashInOutTotals calculateTipPoolTotals(Hashtable<String, Payment> payments, Date endDate) {
        return calculateTipPoolTotals(null, payments, null, null, endDate);
    }

    public CalculatedCashInOutTotals calculateTipPoolTotals(Hashtable<String, Payment> payments, Vector<CustomerOrder> orders, Vector<CashInOut> tipPoolCashInOuts, Date endDate) {
        return calculateTipPoolTotals(null, payments, orders, tipPoolCashInOuts, endDate);
    }

    /**
     * Shared body of the overloads above, which pass null for the sources they don't take.
     */
    public CalculatedCashInOutTotals calculateTipPoolTotals(OrderManager orderManager, Hashtable<String, Payment> payments, Vector<CustomerOrder> orders, Vector<CashInOut> tipPoolCashInOuts, Date endDate) {
        CalculatedCashInOutTotals tmpCalculatedTotals = new CalculatedCashInOutTotals();

        // Without a tip pool id, empty totals are returned and neither pool field is rebuilt.
        if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {

            if(tipPoolTimeBased){
                // The pool is kept in a transient field, so it is rebuilt on every call and never
                // serialized.
                this.timeBasedTipPool = new TimeBasedTipPool(orderManager, payments, orders, tipPoolCashInOuts, endDate);
                tmpCalculatedTotals.cashInOutTotals = timeBasedTipPool.getCashInOutTotals(this);
            } else {
                this.tipPool = new TipPool(orderManager, payments, orders, tipPoolCashInOuts, endDate);
                // This relies on the new TipPool having registered this CashInOut among its
                // intervals.
                Vector<TipPoolInterval> tpis = tipPool.intervalsByCashInOut.get(this);
                for (TipPoolInterval tpi : tpis) {
                    CashInOutTotals intervalCashInOutTotals = new CashInOutTotals();
                    for (CashInOut c : tpi.cashInOuts) {
                        CalculatedCashInOutTotals calculatedCashInOutTotals = tipPool.totals.get(c);
                        CashInOutTotals cashInOutTotals = calculatedCashInOutTotals.cashInOutTotals;
                        TreeMap<Date, Long> currentIntervalTotals = new TreeMap<Date, Long>();
                        Vector<TipPoolInterval> currentTpis = tipPool.intervalsByCashInOut.get(c);
                        for (TipPoolInterval ctpi : currentTpis) {
                            Date start = ctpi.start;
                            currentIntervalTotals.put(start, tipPool.intervalTotalCharges.get(start));
                        }
                        // currentIntervalTotals maps the start of each interval that c takes part
                        // in to that interval's total charges. c's totals are divided over those
                        // keys, and the part for this interval's start is kept.
                        intervalCashInOutTotals = intervalCashInOutTotals.plus(CashInOutTotals.divideByKey(cashInOutTotals, currentIntervalTotals, tpi.start));
                    }
                    // The interval's combined totals are then divided by the participants' tip
                    // pool weights, keeping this user's part.
                    tmpCalculatedTotals.cashInOutTotals = tmpCalculatedTotals.cashInOutTotals.plus(CashInOutTotals.divideByKey(intervalCashInOutTotals, tpi.userWeights, user));
                }
                // Pooled cash tips are handled separately. They are spread over all intervals by
                // total charges, then by weight within each interval. The whole step is skipped
                // when the grand total is zero.
                if (tipPool.tipPoolCashTipGrandTotal != 0) {
                    Set<Date> keys = tipPool.intervalTotalCharges.keySet();
                    for (Date start : keys) {
                        // Every key of intervalTotalCharges must have an entry in intervals, or
                        // tpi is null here.
                        TipPoolInterval tpi = tipPool.intervals.get(start);
                        // Only intervals the user has a weight in share in the pooled cash tips
                        if (tpi.userWeights.containsKey(user)) {
                            CashInOutTotals cashInOutTotals = new CashInOutTotals();
                            cashInOutTotals.setCashTip(tipPool.tipPoolCashTipGrandTotal);
                            cashInOutTotals = CashInOutTotals.divideByKey(cashInOutTotals, tipPool.intervalTotalCharges, start);
                            tmpCalculatedTotals.cashInOutTotals = tmpCalculatedTotals.cashInOutTotals.plus(CashInOutTotals.divideByKey(cashInOutTotals, tpi.userWeights, user));
                        }
                    }
                }
            }
        }

        return tmpCalculatedTotals;
    }

    public void add(CashInOutPettyCash pc) {
        // Only petty cash from this CashInOut's batch is accepted. A mismatch is reported and
        // nothing is added.
        if(pc.getBatchId() == getBatchId()) {
            Vector<CashInOutPettyCash> p = pettyCash.get(pc.getCurrencyCode());
            if (p == null) {
                p = new Vector<CashInOutPettyCash>();
                pettyCash.put(pc.getCurrencyCode(), p);
            }
            // If the drawer already holds an equal entry, its instance is used, so the drawer and
            // this CashInOut share one object.
            if (getCashDrawer() != null && getCashDrawer().contains(pc)) {
                pc = getCashDrawer().get(pc);
            }
            // Duplicates are ignored. Store registration and the updated flag happen only on the
            // first add.
            if (!p.contains(pc)) {
                p.addElement(pc);
                // An existing drawer on the entry is never overwritten.
                if (pc.getCashDrawer() == null && getCashDrawer() != null) {
                    pc.setCashDrawer(getCashDrawer());
                }
                store.addCashedOutPettyCash(pc, this);
                updated = true;
            }
        } else {
            // Report the batch mismatch instead of adding the petty cash
            try {
                String subject = "CashInOut.add(CashInOutPettyCash pc) wrong batchID (cashInOut batchID: " + getBatchId() + ", pettyCash batchID: " + pc.getBatchId() + ")";
                String data = ObjectMapperProvider.getDefaultMapper().writeValueAsString(pc);

                Log.p("***** " + subject + " *****");
                Log.p(data);

                // The new Exception carries the call stack of this add. Any failure while
                // reporting is logged and swallowed, so add never throws from this branch.
                Manager.sendExceptionEmail(store.getExtendedName() + ": " + subject + ": " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), data, new Exception());
            } catch (Exception e){
                Log.e(e);
            }
        }
    }

    /**
     * Each entry is removed from the store before the map is cleared. Nothing is marked updated
     * when there was no petty cash.
     */
    public void removeAllPettyCash() {
        if (pettyCash.size() > 0) {
            Collection<Vector<CashInOutPettyCash>> values = pettyCash.values();
            for (Vector<CashInOutPettyCash> value : values) {
                for (CashInOutPettyCash pc : value) {
                    store.removeCashedOutPettyCash(pc);
                }
            }
            pettyCash.clear();
            updated = true;
        }
    }

    /**
     * Looks only in the given currency's group. The same entry under another code is not found.
     */
    public boolean contains(CashInOutPettyCash pc, String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        return p == null ? false : p.contains(pc);
    }

    /**
     * Returns the stored instance equal to pc, or null when the currency has no group or no match.
     */
    public CashInOutPettyCash get(CashInOutPettyCash pc, String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        int pos = p == null ? -1 : p.indexOf(pc);
        return pos == -1 ? null : pettyCash.get(currencyCode).elementAt(pos);
    }
}
