package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public class CashInOut extends SerializableAdapter {

    public static class CalculatedCashInOutTotals {

        public CashInOutTotals cashInOutTotals = new CashInOutTotals();
        public TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();

        public CalculatedCashInOutTotals() {
        }

        public CalculatedCashInOutTotals(
                CashInOutTotals cashInOutTotals,
                TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {

            this.cashInOutTotals = cashInOutTotals;
            this.foreignCurrencyTotals = foreignCurrencyTotals;

        }

        @Override
        public boolean equals(Object o) {

            return this == o || o instanceof CalculatedCashInOutTotals
                    && cashInOutTotals.equals(((CalculatedCashInOutTotals) o).cashInOutTotals)
                    && foreignCurrencyTotals.equals(((CalculatedCashInOutTotals) o).foreignCurrencyTotals);

        }

    }

    protected Store store = null;
    protected User user = null;
    protected CashDrawer cashDrawer = null;
    protected Date cashInDate = null;
    protected TreeMap<Long, Integer> cashInBreakDown = new TreeMap<Long, Integer>();
    protected Date cashOutDate = null;
    /**
     * Keyed by currency code. The local currency is stored under currencyCode.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown = new TreeMap<String, TreeMap<Long, Integer>>();
    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();
    protected boolean paymentsByOrderCreator = true;
    protected boolean gratuityAndTipBySelectionCreator = false;

    protected Hashtable<String, String> paymentsSubTotal = new Hashtable<String, String>();
    protected Hashtable<String, String> paymentsGratuityAndTip = new Hashtable<String, String>();

    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash = new TreeMap<String, Vector<CashInOutPettyCash>>();

    protected String currencyCode = "USD";

    /**
     * These flags start true and are reset to true after this object is written.
     */
    protected boolean cashInBreakDownSerialized = true;
    protected boolean cashOutBreakDownSerialized = true;
    protected boolean cashOutRecoverShortageBreakDownSerialized = true;

    public boolean isGratuityAndTipBySelectionCreator() {
        return gratuityAndTipBySelectionCreator;
    }

    public void setGratuityAndTipBySelectionCreator(boolean gratuityAndTipBySelectionCreator) {
        // updated is marked only on an actual change, so setting the same value does not force a
        // write.
        if (this.gratuityAndTipBySelectionCreator != gratuityAndTipBySelectionCreator) {
            this.gratuityAndTipBySelectionCreator = gratuityAndTipBySelectionCreator;
            updated = true;
        }
    }

    public void add(Payment payment) {
        addPaymentSubTotal(payment);
        addPaymentGratuityAndTip(payment);
    }

    public boolean addPaymentSubTotal(Payment payment) {
        boolean added = false;
        // Payments are keyed by remote id and a repeat add is ignored and returns false. The value
        // stored is the order's remote id, which getPayment later uses for lookup.
        if (payment != null && isResponsibleForSubTotal(payment) && !paymentsSubTotal.containsKey(payment.getRemoteId())) {
            paymentsSubTotal.put(payment.getRemoteId(), payment.getOrder().getRemoteId());
            store.addCashedOutSubTotal(payment.getRemoteId(), this);
            updated = true;
            added = true;
        }
        return added;
    }

    public boolean addPaymentSubTotal(String remoteId, String orderRemoteId) {
        return addPaymentSubTotal(remoteId, orderRemoteId, true);
    }

    /**
     * With informStore false, the entry is recorded here only and not registered with the store.
     */
    public boolean addPaymentSubTotal(String remoteId, String orderRemoteId, boolean informStore) {
        boolean added = false;
        if (!paymentsSubTotal.containsKey(remoteId)) {
            paymentsSubTotal.put(remoteId, orderRemoteId);
            if (informStore) {
                store.addCashedOutSubTotal(remoteId, this);
            }
            updated = true;
            added = true;
        }
        return added;
    }

    public boolean addPaymentGratuityAndTip(Payment payment) {
        boolean added = false;
        if (payment != null && receivesGratuityAndTip(payment) && !paymentsGratuityAndTip.containsKey(payment.getRemoteId())) {
            paymentsGratuityAndTip.put(payment.getRemoteId(), payment.getOrder().getRemoteId());
            store.addCashedOutGratuityAndTip(payment.getRemoteId(), this);
            updated = true;
            added = true;
        }
        return added;
    }

    public boolean addPaymentGratuityAndTip(String remoteId, String orderRemoteId) {
        return addPaymentGratuityAndTip(remoteId, orderRemoteId, true);
    }

    public boolean addPaymentGratuityAndTip(String remoteId, String orderRemoteId, boolean informStore) {
        boolean added = false;
        if (!paymentsGratuityAndTip.containsKey(remoteId)) {
            paymentsGratuityAndTip.put(remoteId, orderRemoteId);
            if (informStore) {
                store.addCashedOutGratuityAndTip(remoteId, this);
            }
            updated = true;
            added = true;
        }
        return added;
    }

    public void remove(Payment payment) {
        removePaymentSubTotal(payment);
        removePaymentGratuityAndTip(payment);
    }

    public boolean removePaymentSubTotal(Payment payment) {
        boolean removed = false;
        // The payment must not be null. The store is told only when an entry was actually removed.
        if (paymentsSubTotal.remove(payment.getRemoteId()) != null) {
            store.removeCashedOutSubTotal(payment.getRemoteId());
            updated = true;
            removed = true;
        }
        return removed;
    }

    public boolean removePaymentGratuityAndTip(Payment payment) {
        boolean removed = false;
        if (paymentsGratuityAndTip.remove(payment.getRemoteId()) != null) {
            store.removeCashedOutGratuityAndTip(payment.getRemoteId());
            updated = true;
            removed = true;
        }
        return removed;
    }

    public Iterable<String> getPayments() {
        return getPaymentsHashtable().keySet();
    }

    public Iterable<String> getPaymentsSubTotal() {
        // Returns the keys of a copy, so later adds or removes do not change what the caller
        // iterates.
        return new Hashtable<String, String>(paymentsSubTotal).keySet();
    }

    public Iterable<String> getPaymentsGratuityAndTip() {
        return new Hashtable<String, String>(paymentsGratuityAndTip).keySet();
    }

    public Hashtable<String, String> getPaymentsHashtable() {
        // Merges both maps. A payment present in both appears once.
        Hashtable<String, String> payments = new Hashtable<String, String>(paymentsSubTotal);
        payments.putAll(paymentsGratuityAndTip);
        return payments;
    }

    public boolean paymentsSubTotalContains(Payment payment) {
        return paymentsSubTotal.containsKey(payment.getRemoteId());
    }

    public boolean paymentsSubTotalContains(String remoteId) {
        return paymentsSubTotal.containsKey(remoteId);
    }

    public boolean paymentsGratuityAndTipContains(Payment payment) {
        return paymentsGratuityAndTip.containsKey(payment.getRemoteId());
    }

    public boolean paymentsGratuityAndTipContains(String remoteId) {
        return paymentsGratuityAndTip.containsKey(remoteId);
    }

    public void removeAllPayments() {
        // Every payment is deregistered from the store before the map is cleared. updated is set
        // only if something was removed.
        if (paymentsSubTotal.size() > 0) {
            for (String paymentRemoteId : paymentsSubTotal.keySet()) {
                store.removeCashedOutSubTotal(paymentRemoteId);
            }
            paymentsSubTotal.clear();
            updated = true;
        }
        if (paymentsGratuityAndTip.size() > 0) {
            for (String paymentRemoteId : paymentsGratuityAndTip.keySet()) {
                store.removeCashedOutGratuityAndTip(paymentRemoteId);
            }
            paymentsGratuityAndTip.clear();
            updated = true;
        }
    }

    @Override
    public void written(EventObject event) {
        super.written(event);
        // Only a write of this object marks the breakdowns as serialized and clears the updated
        // flag on its petty cash entries.
        if (event.getSource().equals(this)) {
            cashInBreakDownSerialized = true;
            cashOutBreakDownSerialized = true;
            cashOutRecoverShortageBreakDownSerialized = true;
            for (Vector<CashInOutPettyCash> value : pettyCash.values()) {
                for (CashInOutPettyCash pc : value) {
                    pc.setUpdated(false);
                }
            }
        }
    }

    public void cashIn(
            CashDrawer cashDrawer,
            long cashInAmount,
            Terminal cashInTerminal,
            User cashInForcedBy,
            TreeMap<Long, Integer> cashInBreakDown) {

        // Cash in happens once. Later calls are ignored once the cash in date is set.
        if (cashInDate == null) {
            setCashDrawer(cashDrawer);
            setCashInAmount(cashInAmount);
            setCashInTerminal(cashInTerminal);
            setCashInBreakDown(cashInBreakDown);
            setCashInDate(new Date());
            setCashInForcedBy(cashInForcedBy);
        }

    }

    public void tipPoolAddUser(
            Terminal cashInTerminal,
            User cashInForcedBy,
            String tipPoolRemoteId,
            String tipPoolName,
            int tipPoolWeight,
            Date cashInDate) {

        // This uses the same once-only guard as cashIn, but records the given date instead of the
        // current time.
        if (this.cashInDate == null) {
            setCashInTerminal(cashInTerminal);
            setCashInDate(cashInDate);
            setCashInForcedBy(cashInForcedBy);
            setTipPoolRemoteId(tipPoolRemoteId);
            setTipPoolName(tipPoolName);
            setTipPoolWeight(tipPoolWeight);
        }

    }

    public void cashOut(
            int cashOutCount,
            long cashOutAmount,
            Terminal cashOutTerminal,
            User cashOutForcedBy,
            TreeMap<Long, Integer> cashOutBreakDown) {

        cashOut(cashOutCount, cashOutAmount, cashOutTerminal, cashOutForcedBy, cashOutBreakDown, new Date());

    }

    public void cashOut(
            int cashOutCount,
            long cashOutAmount,
            Terminal cashOutTerminal,
            User cashOutForcedBy,
            TreeMap<Long, Integer> cashOutBreakDown,
            Date cashOutDate) {

        // A drawer with postponed cash out may be cashed out again. Each call overwrites count,
        // amount, terminal and breakdown.
        if (this.cashOutDate == null || isCashDrawerCashOutPostponed()) {
            setCashOutCount(cashOutCount);
            // A zero count means nothing was counted, so the calculated cash out amount is forced
            // to 0.
            if (cashOutCount == 0) {
                totals.setCalculatedCashOutAmount(0L);
            }
            setCashOutAmount(cashOutAmount);
            setCashOutTerminal(cashOutTerminal);
            setCashOutForcedBy(cashOutForcedBy);
            setCashOutBreakDown(currencyCode, cashOutBreakDown);
            // Cash Out Drawer Recover Shortage
            if (cashDrawer != null && cashOutCount > 0 && Boolean.parseBoolean(store.getParam("CASH_OUT_DRAWER_RECOVER_SHORTAGE"))) {

                // Read the calculated amount only after the count is set, since a zero count
                // resets it to 0 above. The shortage is what that calculated amount exceeds the
                // counted breakdown by.
                long calculatedCashOutAmount = getCalculatedCashOutAmount();
                long diff = calculatedCashOutAmount - getBreakDownTotal(cashOutBreakDown);
                if (diff > 0) {
                    // The shortage is split into 100-unit and 1-unit entries. For example, diff
                    // 1234 gives 12 of key 100 and 34 of key 1. The int cast applies before
                    // dividing by 100.
                    addCashOutRecoverShortageBreakDown(currencyCode, 100, (int) (diff - diff % 100) / 100);
                    addCashOutRecoverShortageBreakDown(currencyCode, 1, (int) (diff % 100));
                }

                // Each foreign currency is checked the same way. A currency with no counted
                // breakdown counts as 0 counted, so its whole calculated amount becomes the
                // shortage.
                for (String code : getForeignCurrencyCodes()) {
                    TreeMap<Long, Integer> cashOutBD = getCashOutBreakDown(code);
                    calculatedCashOutAmount = getCalculatedCashOutAmount(code);
                    diff = calculatedCashOutAmount - (cashOutBD == null ? 0 : getBreakDownTotal(cashOutBD));
                    if (diff > 0) {
                        addCashOutRecoverShortageBreakDown(code, 100, (int) (diff - diff % 100) / 100);
                        addCashOutRecoverShortageBreakDown(code, 1, (int) (diff % 100));
                    }
                }

            }
            // The date is set last because it is the guard above. Once it is set, later calls do
            // nothing unless cash out is postponed.
            setCashOutDate(cashOutDate);
        }

    }

    public void cashOutForeignCurrency(String currencyCode, int cashOutCount, long cashOutAmount, TreeMap<Long, Integer> cashOutBreakDown) throws Exception {

        // The first cash out in a currency creates its totals. Later calls replace its count and
        // amount.
        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        if (fct == null) {
            fct = new ForeignCurrencyCashOutTotals();
            foreignCurrencyTotals.put(currencyCode, fct);
        }
        fct.setCashOutCount(cashOutCount);
        fct.setCashOutAmount(cashOutAmount);
        setCashOutBreakDown(currencyCode, cashOutBreakDown);

    }

    public long getCashDue(boolean payOutNonCashTips, boolean payOutDeliveryCharges) {

        long cashDue;
        // When gratuity and tip go to the selection creator, only their cash and non-cash tip
        // amounts come from the selection creator totals. The subtotal still comes from totals.
        if (gratuityAndTipBySelectionCreator) {
            cashDue = totals.getCashSubTotal()
                    - selectionCreatorTotals.getCashGratuityInCashDrawer()
                    - selectionCreatorTotals.getCashTipInCashDrawer()
                    + adjustmentTotals.getCashSubTotal()
                    - selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()
                    - selectionCreatorAdjustmentTotals.getCashTipInCashDrawer();
            if (payOutNonCashTips) {
                // The non-cash discount is inside the subtracted sum, so it is added back to the
                // cash due.
                cashDue -= selectionCreatorTotals.getNonCashGratuity()
                        + selectionCreatorAdjustmentTotals.getNonCashGratuity()
                        + selectionCreatorTotals.getNonCashTip()
                        + selectionCreatorAdjustmentTotals.getNonCashTip()
                        - selectionCreatorTotals.getNonCashDiscountAmount()
                        - selectionCreatorAdjustmentTotals.getNonCashDiscountAmount();
            }
            if (payOutDeliveryCharges) {
                cashDue -= selectionCreatorTotals.getDeliveryCharges()
                        + selectionCreatorAdjustmentTotals.getDeliveryCharges();
            }
        } else {
            cashDue = totals.getCashSubTotal()
                    - totals.getCashGratuityInCashDrawer()
                    - totals.getCashTipInCashDrawer()
                    + adjustmentTotals.getCashSubTotal()
                    - adjustmentTotals.getCashGratuityInCashDrawer()
                    - adjustmentTotals.getCashTipInCashDrawer();
            if (payOutNonCashTips) {
                cashDue -= totals.getNonCashGratuity()
                        + adjustmentTotals.getNonCashGratuity()
                        + totals.getNonCashTip()
                        + adjustmentTotals.getNonCashTip()
                        - totals.getNonCashDiscountAmount()
                        - adjustmentTotals.getNonCashDiscountAmount();
            }
            if (payOutDeliveryCharges) {
                cashDue -= totals.getDeliveryCharges()
                        + adjustmentTotals.getDeliveryCharges();
            }
        }
        // Round the cash due to the nearest multiple of 100
        if (isRoundCashDue()) {
            // Math.round rounds half toward positive infinity. For example, 1249 gives 1200, 1250
            // gives 1300 and -1250 gives -1200.
            cashDue = 100 * Math.round(cashDue / 100.0);
        }

        return cashDue;

    }

    public boolean isResponsibleForSubTotal(Payment payment) {
        // A payment on a drawer belongs to the cash out holding that same drawer. A payment with
        // no drawer belongs to the order owner or the payment creator, depending on
        // paymentsByOrderCreator.
        return (payment.getCashDrawer() != null && cashDrawer != null && payment.getCashDrawer().equals(cashDrawer))
                || (payment.getCashDrawer() == null
                && ((paymentsByOrderCreator
                && payment.getOrder().getOwner() != null
                && payment.getOrder().getOwner().equals(user))
                || (!paymentsByOrderCreator
                && payment.getCreatedBy().equals(user))));
    }

    public static User getResponsibleUserForSubTotal(Store store, Payment payment) {
        User responsibleUser = null;
        // Payments tied to a cash drawer have no responsible user, so null is returned. The rule
        // is read from the store parameter, not from this object's flag.
        if (payment.getCashDrawer() == null) {
            if (Boolean.parseBoolean(store.getParam("PAYMENTS_BY_ORDER_CREATOR"))) {
                responsibleUser = payment.getOrder().getOwner();
            } else {
                responsibleUser = payment.getCreatedBy();
            }
        }
        return responsibleUser;
    }

    /**
     * Unlike the subtotal rule, the cash drawer is ignored here. Gratuity and tip always follow
     * the owner or the creator.
     */
    public boolean receivesGratuityAndTip(Payment payment) {
        return (paymentsByOrderCreator
                && payment.getOrder().getOwner() != null
                && payment.getOrder().getOwner().equals(user))
                || (!paymentsByOrderCreator
                && payment.getCreatedBy().equals(user));
    }

    public static User getReceiverOfGratuityAndTip(Store store, Payment payment) {
        User receiver;
        if (Boolean.parseBoolean(store.getParam("PAYMENTS_BY_ORDER_CREATOR"))) {
            receiver = payment.getOrder().getOwner();
        } else {
            receiver = payment.getCreatedBy();
        }
        return receiver;
    }

    protected Payment getPayment(OrderManager orderManager, Hashtable<String, Payment> payments, Hashtable<String, String> source, String remoteId) {
        Payment payment;
        String orderRemoteId = source.get(remoteId);
        // Sources are tried in order: order manager, then the supplied map, then the store. With
        // an order manager, the payment is null when its order is not found.
        if (orderManager != null) {
            CustomerOrder order = orderManager.getOrder(orderRemoteId);
            payment = order == null ? null : order.getPayment(remoteId);
        } else if (payments != null) {
            payment = payments.get(remoteId);
        } else {
            payment = store.getPayment(remoteId);
        }
        return payment;
    }

    public CalculatedCashInOutTotals calculateTotals(OrderManager orderManager) {
        // Payments are looked up through the order manager.
        return calculateTotals(orderManager, null);
    }

    public CalculatedCashInOutTotals calculateTotals(Hashtable<String, Payment> payments) {
        // Payments are looked up in the given map.
        return calculateTotals(null, payments);
    }

    public CalculatedCashInOutTotals calculateTotals() {
        // Payments are looked up in the store.
        return calculateTotals(null, null);
    }

}
