package com.selnoto;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.security.Role;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class CashInOut extends SerializableAdapter {
    protected Store store = null;
    protected User user = null;
    protected Date cashInDate = null;
    /**
     * Maps an amount to its count.
     */
    protected TreeMap<Long, Integer> cashInBreakDown = new TreeMap<Long, Integer>();
    protected int cashOutCount = 0;
    protected long cashOutAmount = 0;
    protected Date cashOutDate = null;
    /**
     * Cash out break downs keyed by currency code.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown = new TreeMap<String, TreeMap<Long, Integer>>();
    protected CashInOutTotals totals = new CashInOutTotals();
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();
    protected boolean gratuityAndTipBySelectionCreator = false;
    /**
     * Both tables map a payment remote id to its order remote id.
     */
    protected Hashtable<String, String> paymentsSubTotal = new Hashtable<String, String>();
    protected Hashtable<String, String> paymentsGratuityAndTip = new Hashtable<String, String>();
    protected String tipPoolRemoteId = null;
    protected String attendanceRemoteId = null;

    public static class ForeignCurrencyCashOutTotals extends MappableAdapter {
        protected long cashTendered = 0;
        protected long calculatedCashOutAmount = 0;
        protected int cashOutCount = 0;
        protected long cashOutAmount = 0;

        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            this.setCashTendered(factory.getLong(map, "cashTendered"));
            this.setCalculatedCashOutAmount(factory.getLong(map, "calculatedCashOutAmount"));
            this.setCashOutCount(factory.getInteger(map, "cashOutCount"));
            this.setCashOutAmount(factory.getLong(map, "cashOutAmount"));
        }

        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "cashTendered", this.getCashTendered());
            factory.put(map, "calculatedCashOutAmount", this.getCalculatedCashOutAmount());
            factory.put(map, "cashOutCount", this.getCashOutCount());
            factory.put(map, "cashOutAmount", this.getCashOutAmount());
            return map;
        }

        public long getCashTendered() {
            return this.cashTendered;
        }

        public void setCashTendered(long cashTendered) {
            this.cashTendered = cashTendered;
        }

        public long getCalculatedCashOutAmount() {
            return this.calculatedCashOutAmount;
        }

        public void setCalculatedCashOutAmount(long calculatedCashOutAmount) {
            this.calculatedCashOutAmount = calculatedCashOutAmount;
        }

        public int getCashOutCount() {
            return this.cashOutCount;
        }

        // The count only grows, except for -1 which marks a postponed cash out.
        public void setCashOutCount(int cashOutCount) {
            if (this.cashOutCount < cashOutCount || cashOutCount == -1) {
                this.cashOutCount = cashOutCount;
            }
        }

        public boolean isCashDrawerCashOutPostponed() {
            return this.cashOutCount == -1;
        }

        public long getCashOutAmount() {
            return this.cashOutAmount;
        }

        /**
         * A zero never replaces the amount, so once set it can only change to another non-zero
         * value.
         */
        public void setCashOutAmount(long cashOutAmount) {
            if (this.cashOutAmount != cashOutAmount && cashOutAmount != 0) {
                this.cashOutAmount = cashOutAmount;
            }
        }

        /**
         * Results pass through the setters, so a count below 0 other than -1 stays 0, and a cash
         * out amount of 0 stays 0.
         */
        public ForeignCurrencyCashOutTotals minus(ForeignCurrencyCashOutTotals totals) {
            ForeignCurrencyCashOutTotals t = new ForeignCurrencyCashOutTotals();
            t.setCashTendered(this.cashTendered - totals.getCashTendered());
            t.setCalculatedCashOutAmount(this.calculatedCashOutAmount - totals.getCalculatedCashOutAmount());
            t.setCashOutCount(this.cashOutCount - totals.getCashOutCount());
            t.setCashOutAmount(this.cashOutAmount - totals.getCashOutAmount());
            return t;
        }

        public ForeignCurrencyCashOutTotals plus(ForeignCurrencyCashOutTotals totals) {
            ForeignCurrencyCashOutTotals t = new ForeignCurrencyCashOutTotals();
            t.setCashTendered(this.cashTendered + totals.getCashTendered());
            t.setCalculatedCashOutAmount(this.calculatedCashOutAmount + totals.getCalculatedCashOutAmount());
            t.setCashOutCount(this.cashOutCount + totals.getCashOutCount());
            t.setCashOutAmount(this.cashOutAmount + totals.getCashOutAmount());
            return t;
        }

        /**
         * Only cashTendered is split; the other fields stay 0. key must be in chargesByKey, else
         * unboxing the missing share throws NullPointerException.
         */
        public static ForeignCurrencyCashOutTotals divideByKey(ForeignCurrencyCashOutTotals totals, TreeMap<Object, Long> chargesByKey, Object key) {
            ForeignCurrencyCashOutTotals t = new ForeignCurrencyCashOutTotals();
            t.setCashTendered((Long)CashInOut.divideByKey(chargesByKey, totals.getCashTendered()).get(key));
            return t;
        }

        /**
         * Only cashTendered is reset; counts and cash out amounts are kept.
         */
        public static void resetSubTotals(ForeignCurrencyCashOutTotals t) {
            t.setCashTendered(0);
        }

        public boolean equals(Object o) {
            return this == o || o instanceof ForeignCurrencyCashOutTotals
                    && this.cashTendered == ((ForeignCurrencyCashOutTotals)o).cashTendered
                    && this.calculatedCashOutAmount == ((ForeignCurrencyCashOutTotals)o).calculatedCashOutAmount
                    && this.cashOutCount == ((ForeignCurrencyCashOutTotals)o).cashOutCount
                    && this.cashOutAmount == ((ForeignCurrencyCashOutTotals)o).cashOutAmount;
        }
    }

    public static class CalculatedCashInOutTotals {
        public CashInOutTotals cashInOutTotals = new CashInOutTotals();
        public TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<String, ForeignCurrencyCashOutTotals>();

        public CalculatedCashInOutTotals() {
        }

        /**
         * Keeps the given objects themselves, not copies, so later changes to them show here.
         */
        public CalculatedCashInOutTotals(CashInOutTotals cashInOutTotals, TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
            this.cashInOutTotals = cashInOutTotals;
            this.foreignCurrencyTotals = foreignCurrencyTotals;
        }

        public boolean equals(Object o) {
            return this == o || o instanceof CalculatedCashInOutTotals
                    && this.cashInOutTotals.equals(((CalculatedCashInOutTotals)o).cashInOutTotals)
                    && this.foreignCurrencyTotals.equals(((CalculatedCashInOutTotals)o).foreignCurrencyTotals);
        }
    }

    /**
     * Transient, so Java serialization leaves it out.
     */
    protected transient TipPool tipPool = null;

    // Splits toBeDivided proportionally to each key's share; the last key receives the remainder.
    public static HashMap<? extends Object, Long> divideByKey(TreeMap<? extends Object, Long> totalsByKey, long toBeDivided) {
        // Example with charges {A: 1, B: 2} and toBeDivided 10: total is 3, A gets 10 * 1 / 3 = 3
        // after truncation, and B, the last key in TreeMap order, gets 10 - 3 = 7, so the parts
        // add up to toBeDivided.
        HashMap<Object, Long> byKey = new HashMap<Object, Long>();
        long total = getTotal(totalsByKey);

        if (total != 0) {
            long value, dividedSoFar = 0;
            Long charge;
            for (Object key : totalsByKey.keySet()) {
                charge = totalsByKey.get(key);
                value = (toBeDivided * charge) / total;
                if (totalsByKey.lastKey() != key) {
                    // Once adding a share would take the running sum above toBeDivided, this key
                    // gets only what is left, toBeDivided - dividedSoFar.
                    if (dividedSoFar + value > toBeDivided) {
                        byKey.put(key, toBeDivided - dividedSoFar);
                        dividedSoFar = toBeDivided;
                    } else {
                        dividedSoFar += value;
                        byKey.put(key, value);
                    }
                } else {
                    byKey.put(key, toBeDivided - dividedSoFar);
                }
            }
        } else {
            // With a zero total every key gets 0, which avoids dividing by zero; an empty map
            // yields an empty result.
            for (Object key : totalsByKey.keySet()) {
                byKey.put(key, new Long(0));
            }
        }

        return byKey;
    }

    /**
     * An empty map totals 0; a null value throws NullPointerException on unboxing.
     */
    public static long getTotal(TreeMap<? extends Object, Long> totals) {
        long total = 0;
        for (Long value : totals.values()) {
            total += value;
        }
        return total;
    }

    public class TimeBasedTipPool {
        public CashInOutTotals totals = new CashInOutTotals();
        public TreeMap<String, Vector<CashInOut>> cashInOutsByGroup = new TreeMap<String, Vector<CashInOut>>();
        public TreeMap<String, Long> weightByGroup = new TreeMap<String, Long>();
        public Hashtable<String, CashInOutTotals> totalsByGroup = new Hashtable<String, CashInOutTotals>();
        public TreeMap<String, Long> totalTime = new TreeMap<String, Long>();
        public Hashtable<String, TreeMap<CashInOut, Long>> timeByGroupByCashInOut = new Hashtable<String, TreeMap<CashInOut, Long>>();
        public Hashtable<CashInOut, CashInOutTotals> totalsByCashInOut = new Hashtable<CashInOut, CashInOutTotals>();

        /**
         * Splits the pool's totals across groups by weight, then within each group by how long
         * each cash in out was open.
         */
        public TimeBasedTipPool(final OrderManager orderManager, final Hashtable<String, Payment> payments, final Vector<CustomerOrder> orders, final Vector<CashInOut> tipPoolCashInOuts, final Date endDate) {

            // A null or empty list falls back to the store's cash in outs for tipPoolRemoteId.
            Vector<CashInOut> cashInOuts = tipPoolCashInOuts != null && !tipPoolCashInOuts.isEmpty() ? tipPoolCashInOuts : store.getTipPoolCashInOut(tipPoolRemoteId);

            String group;
            Vector<CashInOut> c;
            Role role;
            Long time;
            long millis;
            TreeMap<CashInOut, Long> timeByCashInOut;

            for (CashInOut cashInOut : cashInOuts) {
                group = (cashInOut.getTipPoolTimeBasedGroup() == null ? "" : cashInOut.getTipPoolTimeBasedGroup());
                c = cashInOutsByGroup.get(group);
                time = totalTime.get(group);
                // A cash in out with no cash out date counts as 0 ms; 9:00 to 13:00 counts as
                // 14,400,000 ms.
                millis = cashInOut.getCashOutDate() == null ? 0 : (cashInOut.getCashOutDate().getTime() - cashInOut.getCashInDate().getTime());
                timeByCashInOut = timeByGroupByCashInOut.get(group);
                // A weight of 0 falls back to the tip weight of the role named by the group.
                role = (cashInOut.getTipPoolWeight() == 0) ? store.getRole(group) : null;

                totals = totals.plus((cashInOut.calculateTotals(orderManager, payments)).cashInOutTotals);

                // parseBoolean is false for a missing value or anything but "true", so the tip
                // pool cash tip is added unless ALLOW_CASH_TIP is "true".
                if (!Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    totals.setCashTip(totals.getCashTip() + cashInOut.getTipPoolCashTipTotal());
                }

                if (c == null) {
                    c = new Vector<CashInOut>();
                    cashInOutsByGroup.put(group, c);
                }
                c.addElement(cashInOut);

                // The group weight is rewritten for each member, so the last cash in out of a
                // group sets it.
                weightByGroup.put(group, new Long(cashInOut.getTipPoolWeight() == 0 && role != null ? (long)role.getTipWeight() : cashInOut.getTipPoolWeight()));

                if (timeByCashInOut == null) {
                    timeByCashInOut = new TreeMap<CashInOut, Long>();
                    timeByGroupByCashInOut.put(group, timeByCashInOut);
                }
                timeByCashInOut.put(cashInOut, millis);

                totalTime.put(group, time == null ? millis : millis + time.longValue());
            }

            for (String key : weightByGroup.keySet()) {
                totalsByGroup.put(key, CashInOutTotals.divideByKey(totals, weightByGroup, key));
            }

            for (CashInOut cashInOut : cashInOuts) {
                group = (cashInOut.getTipPoolTimeBasedGroup() == null ? "" : cashInOut.getTipPoolTimeBasedGroup());
                // Each cash in out gets a share of its group's totals in proportion to its open
                // time within the group.
                totalsByCashInOut.put(cashInOut, CashInOutTotals.divideByKey(totalsByGroup.get(group), timeByGroupByCashInOut.get(group), cashInOut));
            }
        }

        public CashInOutTotals getCashInOutTotals(CashInOut cashInOut) {
            return totalsByCashInOut.get(cashInOut);
        }
    }

    public static class PaymentInfo {
        String paymentRemoteId;
        String orderRemoteId;

        public PaymentInfo() { }

        public PaymentInfo(String p, String o) {
            paymentRemoteId = p;
            orderRemoteId = o;
        }
    }

    public static class BreakDownInfo {
        Long amount;
        Integer count;

        public BreakDownInfo() { }

        public BreakDownInfo(Long a, Integer c) {
            amount = a;
            count = c;
        }
    }

    private static ArrayList<BreakDownInfo> getBreakDownInfo(TreeMap<Long, Integer> breakDown) {
        ArrayList<BreakDownInfo> info = new ArrayList<BreakDownInfo>();
        for (Long amount : breakDown.keySet()) {
            info.add(new BreakDownInfo(amount, breakDown.get(amount)));
        }
        return info;
    }

    /**
     * A repeated amount keeps its last count.
     */
    private static TreeMap<Long, Integer> getBreakDownInfo(ArrayList<BreakDownInfo> info) {
        TreeMap<Long, Integer> breakDown = new TreeMap<Long, Integer>();
        for (BreakDownInfo i : info) {
            breakDown.put(i.amount, i.count);
        }
        return breakDown;
    }

    private static ArrayList<PaymentInfo> getPaymentInfo(Hashtable<String, String> payments) {
        ArrayList<PaymentInfo> info = new ArrayList<PaymentInfo>();
        for (String k : payments.keySet()) {
            info.add(new PaymentInfo(k, (String)payments.get(k)));
        }
        return info;
    }

    /**
     * Hashtable rejects nulls, so an entry with a null id throws NullPointerException.
     */
    private static Hashtable<String, String> getPaymentInfo(ArrayList<PaymentInfo> info) {
        Hashtable<String, String> payments = new Hashtable<String, String>();
        for (PaymentInfo i : info) {
            payments.put(i.paymentRemoteId, i.orderRemoteId);
        }
        return payments;
    }

    private ArrayList<BreakDownInfo> getCashInBreakDownInfo() {
        return getBreakDownInfo(cashInBreakDown);
    }

    private void setCashInBreakDownInfo(ArrayList<BreakDownInfo> info) {
        this.cashInBreakDown.clear();
        this.cashInBreakDown.putAll(getBreakDownInfo(info));
    }

    public TreeMap<String, ArrayList<BreakDownInfo>> getCashOutBreakDownInfoByCurrencyCode() {
        TreeMap<String, ArrayList<BreakDownInfo>> info = new TreeMap<String, ArrayList<BreakDownInfo>>();
        for (String cc : cashOutBreakDown.keySet()) {
            info.put(cc, getBreakDownInfo(cashOutBreakDown.get(cc)));
        }
        return info;
    }

    /**
     * Replaces every currency's break down with the given ones.
     */
    public void setCashOutBreakDownInfoByCurrencyCode(TreeMap<String, ArrayList<BreakDownInfo>> info) {
        this.cashOutBreakDown.clear();
        for (String cc : info.keySet()) {
            this.cashOutBreakDown.put(cc, getBreakDownInfo(info.get(cc)));
        }
    }

    private ArrayList<PaymentInfo> getPaymentsSubTotalInfo() {
        return getPaymentInfo(paymentsSubTotal);
    }

    private void setPaymentsSubTotalInfo(ArrayList<PaymentInfo> info) {
        this.paymentsSubTotal.clear();
        this.paymentsSubTotal.putAll(getPaymentInfo(info));
    }

    private ArrayList<PaymentInfo> getPaymentsGratuityAndTipInfo() {
        return getPaymentInfo(paymentsGratuityAndTip);
    }

    private void setPaymentsGratuityAndTipInfo(ArrayList<PaymentInfo> info) {
        this.paymentsGratuityAndTip.clear();
        this.paymentsGratuityAndTip.putAll(getPaymentInfo(info));
    }

    /**
     * Orders by cash in date, then cash out date, then hash code. A date is skipped when either
     * side lacks it, and equal objects give 0. This order sorts the time map of TimeBasedTipPool.
     */
    public int compareTo(Object o) {
        int result = 0;
        if (!equals(o)) {
            if (!(o instanceof CashInOut)) {
                throw new ClassCastException();
            }
            CashInOut c = (CashInOut)o;
            if (this.cashInDate != null && c.getCashInDate() != null) {
                result = this.cashInDate.getTime() < c.getCashInDate().getTime() ? -1 : this.cashInDate.getTime() == c.getCashInDate().getTime() ? 0 : 1;
            }
            if (result == 0 && this.cashOutDate != null && c.getCashOutDate() != null) {
                result = this.cashOutDate.getTime() < c.getCashOutDate().getTime() ? -1 : this.cashOutDate.getTime() == c.getCashOutDate().getTime() ? 0 : 1;
            }
            if (result == 0) {
                result = this.hashCode() < o.hashCode() ? -1 : this.hashCode() == o.hashCode() ? 0 : 1;
            }
        }
        return result;
    }

    public String getAttendanceRemoteId() {
        return this.attendanceRemoteId;
    }

    public void setAttendanceRemoteId(String attendanceRemoteId) {
        // A null id is ignored, and updated is set only when the id really changes.
        if (attendanceRemoteId != null && (this.attendanceRemoteId == null || !this.attendanceRemoteId.equals(attendanceRemoteId))) {
            this.attendanceRemoteId = attendanceRemoteId;
            this.updated = true;
        }
    }

    public TipPool getTipPool() {
        return this.tipPool;
    }

    public class TipPool {
        public TreeSet<Date> dates = new TreeSet<Date>();
        public Hashtable<CashInOut, CalculatedCashInOutTotals> totals = new Hashtable<CashInOut, CalculatedCashInOutTotals>();
        public TreeMap<Date, TipPoolInterval> intervals = new TreeMap<Date, TipPoolInterval>();
        public TreeMap<Date, Long> intervalTotalCharges = new TreeMap<Date, Long>();
        public Hashtable<CashInOut, Vector<TipPoolInterval>> intervalsByCashInOut = new Hashtable<CashInOut, Vector<TipPoolInterval>>();
        public long tipPoolCashTipGrandTotal = 0;
        public TipPool(final OrderManager orderManager, final Hashtable<String, Payment> payments, final Vector<CustomerOrder> orders, final Vector<CashInOut> tipPoolCashInOuts, final Date endDate) {
            Vector<CashInOut> cashInOuts = tipPoolCashInOuts != null && !tipPoolCashInOuts.isEmpty() ? tipPoolCashInOuts : store.getTipPoolCashInOut(tipPoolRemoteId);
            // endDate always becomes a boundary; equal dates collapse into one because this is a
            // set.
            dates.add(endDate);
            for (CashInOut c : cashInOuts) {
                dates.add(c.getCashInDate());
                if (c.getCashOutDate() == null) {
                    // A cash in out without a cash out date is still open, so its selection
                    // creator totals run up to endDate.
                    totals.put(c, gratuityAndTipBySelectionCreator ? c.calculateSelectionCreatorTotals(orderManager, orders, endDate) : c.calculateTotals(orderManager, payments));
                } else {
                    dates.add(c.getCashOutDate());
                    totals.put(c, gratuityAndTipBySelectionCreator ? c.calculateSelectionCreatorTotals(orderManager, orders, c.getCashOutDate()) : c.calculateTotals(orderManager, payments));
                }
                if (!Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    tipPoolCashTipGrandTotal += c.getTipPoolCashTipTotal();
                }
            }
            // Consecutive dates form the intervals of the pool.
            Iterator<Date> iter = dates.iterator();
            Date date, start = null, end = null;
            TipPoolInterval tipPoolInterval;
            while (iter.hasNext()) {
                date = (Date)iter.next();
                // The first pass takes two dates, so each interval runs from one date to the next.
                // Dates 9:00, 11:00 and 13:00 give 9:00-11:00 and 11:00-13:00, keyed by their
                // start. At least two distinct dates are needed, otherwise the second next()
                // throws NoSuchElementException.
                if (start == null) {
                    start = date;
                    end = (Date)iter.next();
                } else {
                    end = date;
                }
                tipPoolInterval = new TipPoolInterval(start, end);
                intervals.put(start, tipPoolInterval);
                for (CashInOut c : cashInOuts) {
                    if (c.isPartOfTipPool(start, end)) {
                        Vector<TipPoolInterval> tpi = intervalsByCashInOut.get(c);
                        tipPoolInterval.add(c);

                        if (tpi == null) {
                            tpi = new Vector<TipPoolInterval>();
                            intervalsByCashInOut.put(c, tpi);
                        }
                        tpi.addElement(tipPoolInterval);
                    }
                }
                start = end;
            }

            // Orders come from the given list, else from the order manager, else from the store.
            Enumeration o = orders == null ? (orderManager == null ? store.getOrders() : orderManager.getOrders()) : orders.elements();
            CustomerOrder order;
            while (o.hasMoreElements()) {
                order = (CustomerOrder)o.nextElement();
                // After the interval loop, end holds the latest date, so only non-future orders
                // created before it count. Charges of orders of type -9 are subtracted.
                if (!order.isFutureOrder() && order.getLocalCreated() < end.getTime()) {
                    for (TipPoolInterval t : intervals.values()) {
                        t.addTotalsByServer(order.getChargesByServer(t.start, t.end), (order.getType() == -9 ? -1 : 1));
                    }
                }
            }

            // Keep only the charges of users working in each interval and drop empty intervals.
            Iterator<Date> intervalsIter = intervals.keySet().iterator();
            Long total;
            Vector<TipPoolInterval> tpis;
            Vector<User> users;
            Iterator<User> userIter;
            User user;
            while (intervalsIter.hasNext()) {
                start = (Date)intervalsIter.next();
                tipPoolInterval = (TipPoolInterval)intervals.get(start);
                users = new Vector<User>();
                for (CashInOut c : tipPoolInterval.cashInOuts) {
                    users.addElement(c.getUser());
                }
                // Charges of servers without a cash in out in this interval are dropped before the
                // interval is totaled.
                for (userIter = tipPoolInterval.totalsByServer.keySet().iterator(); userIter.hasNext();) {
                    user = (User)userIter.next();
                    if (!users.contains(user)) {
                        userIter.remove();
                    }
                }
                total = getTotal(tipPoolInterval.totalsByServer);
                // An interval with no charges is removed with its start date and its entry in each
                // cash in out's list. The size is checked as removal goes on, so at least one
                // interval always remains.
                if (total == 0 && intervals.size() != 1) {
                    intervalsIter.remove();
                    dates.remove(start);
                    for (CashInOut c : tipPoolInterval.cashInOuts) {
                        tpis = (Vector<TipPoolInterval>)intervalsByCashInOut.get(c);
                        if (tpis != null) {
                            tpis.remove(tipPoolInterval);
                        }
                    }
                } else {
                    // Only intervals that are kept get a total charge.
                    intervalTotalCharges.put(start, total);
                }
            }
        }
    }

    public class TipPoolInterval {
        public Date start, end;
        public Vector<CashInOut> cashInOuts = new Vector<CashInOut>();
        public TreeMap<User, Long> totalsByServer = new TreeMap<User, Long>();
        public TreeMap<User, Long> userWeights = new TreeMap<User, Long>();
        public TipPoolInterval(Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        /**
         * userWeights holds one weight per user, so a user with several cash in outs in the
         * interval keeps the last one's weight.
         */
        public void add(CashInOut c) {
            cashInOuts.addElement(c);
            userWeights.put(c.getUser(), new Long(c.getTipPoolWeight()));
        }

        /**
         * Here multiplier is 1 or -1, and a server's charges add up across orders.
         */
        public void addTotalsByServer(TreeMap<User, Long> t, int multiplier) {
            Long total;
            for (User user : t.keySet()) {
                total = (Long)totalsByServer.get(user);
                if (total == null) {
                    totalsByServer.put(user, multiplier * t.get(user).longValue());
                } else {
                    totalsByServer.put(user, total.longValue() + multiplier * t.get(user).longValue());
                }
            }
        }
    }
}
