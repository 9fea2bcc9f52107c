package com.selnoto;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ObjectMapper;
import com.selnoto.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A user's cash-in and cash-out on a cash drawer with denomination breakdowns, totals per
 * currency, petty cash and tip pool data. It is persisted through read and write as a map.
 */
public class CashInOut extends SerializableAdapter {

    public static class CalculatedCashInOutTotals {
        public CashInOutTotals cashInOutTotals = new CashInOutTotals();
        public TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals =
                new TreeMap<String, ForeignCurrencyCashOutTotals>();

        public CalculatedCashInOutTotals() {
        }

        public CalculatedCashInOutTotals(CashInOutTotals cashInOutTotals,
                                         TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
            this.cashInOutTotals = cashInOutTotals;
            this.foreignCurrencyTotals = foreignCurrencyTotals;
        }

        /**
         * Equal when both the totals and the foreign-currency map are equal. A null field on this
         * instance throws.
         */
        public boolean equals(Object o) {
            return this == o ||
                    o instanceof CalculatedCashInOutTotals &&
                            cashInOutTotals.equals(((CalculatedCashInOutTotals) o).cashInOutTotals) &&
                            foreignCurrencyTotals.equals(((CalculatedCashInOutTotals) o).foreignCurrencyTotals);
        }
    }

    /**
     * These are single shared instances. A change to their public fields is seen by every user of
     * the constant.
     */
    public static final CalculatedCashInOutTotals ZERO_CALCULATED_TOTALS = new CalculatedCashInOutTotals();
    public static final CashInOutTotals ZERO_TOTALS = new CashInOutTotals();
    public static final ForeignCurrencyCashOutTotals ZERO_FOREIGN_CURRENCY_TOTALS = new ForeignCurrencyCashOutTotals();

    protected Store store = null;
    protected User user = null;
    protected long batchId;
    protected CashDrawer cashDrawer = null;
    protected long cashInAmount = 0;
    protected Date cashInDate = null;
    protected Terminal cashInTerminal;
    protected User cashInForcedBy;
    protected TreeMap<Long, Integer> cashInBreakDown = new TreeMap<Long, Integer>();
    protected int cashOutCount = 0;
    protected long cashOutAmount = 0;
    protected Date cashOutDate = null;
    protected Terminal cashOutTerminal;
    protected User cashOutForcedBy;
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown = new TreeMap<String, TreeMap<Long, Integer>>();
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutRecoverShortageBreakDown =
            new TreeMap<String, TreeMap<Long, Integer>>();
    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals =
            new TreeMap<String, ForeignCurrencyCashOutTotals>();
    protected TreeMap<String, Long> adjustmentForeignCurrencyTendered = new TreeMap<String, Long>();
    protected boolean paymentsByOrderCreator = true;
    protected boolean gratuityAndTipBySelectionCreator = false;
    protected Hashtable<String, String> paymentsSubTotal = new Hashtable<String, String>();
    protected Hashtable<String, String> paymentsGratuityAndTip = new Hashtable<String, String>();
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash =
            new TreeMap<String, Vector<CashInOutPettyCash>>();
    protected String tipPoolRemoteId;
    protected String tipPoolName;
    protected long tipPoolCashTipTotal;
    protected int tipPoolWeight;
    protected boolean tipPoolTimeBased;
    protected String tipPoolTimeBasedGroup;
    protected long creditCardDiscountRate;
    protected long onlineCreditCardDiscountRate;
    protected long debitCardDiscountRate;
    protected String currencyCode = "USD";
    protected boolean roundCashDue = false;
    protected String attendanceRemoteId;

    protected boolean cashInBreakDownSerialized = true;
    protected boolean cashOutBreakDownSerialized = true;
    protected boolean cashOutRecoverShortageBreakDownSerialized = true;

    protected transient TipPool tipPool;
    protected transient TimeBasedTipPool timeBasedTipPool;

    protected CashInOut() {
    }

    /**
     * setStore runs first so the store's flags and rates are in place before anything else is set.
     */
    public CashInOut(Store store, long id) {
        setStore(store);
        this.id = id;
    }

    public CashInOut(Store store, User user, long batchId) {
        setStore(store);
        this.user = user;
        this.batchId = batchId;
    }

    @SuppressWarnings("rawtypes")
	public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setUpdated(factory.getBoolean(map, "updated"));
        // The store is assigned directly rather than through setStore, so the store's parameters
        // are not copied here. The flags, rates and currency code are restored from the map
        // further down instead.
        store = factory.get(Store.class, factory.getLong(map, "store"), factory.getString(map, "@url"));
        setUser(factory.get(User.class, factory.getLong(map, "user"), factory.getString(map, "@url")));
        setBatchId(factory.getLong(map, "batchId"));
        if ((map.get("cashDrawer")) != null) {
            setCashDrawer(factory.get(CashDrawer.class, factory.getLong(map, "cashDrawer"),
                    factory.getString(map, "@url")));
            // setCashDrawer ignores null, so a failed lookup is turned into an exception instead
            // of leaving the record without its drawer.
            if (getCashDrawer() == null) {
                throw new Exception("Cash Drawer not found. ID: " + factory.getLong(map, "cashDrawer"));
            }
        }
        setCashInAmount(factory.getLong(map, "cashInAmount"));
        if ((map.get("cashInDate")) != null) {
            setCashInDate(factory.getDate(map, "cashInDate"));
        }
        if ((map.get("cashInTerminal")) != null) {
            setCashInTerminal(factory.get(Terminal.class, factory.getLong(map, "cashInTerminal"),
                    factory.getString(map, "@url")));
        }
        if ((map.get("cashInForcedBy")) != null) {
            setCashInForcedBy(factory.get(User.class, factory.getLong(map, "cashInForcedBy"),
                    factory.getString(map, "@url")));
        }
        // Breakdown keys and counts are stored as decimal strings, as write produces them with
        // toString. A non-numeric entry throws NumberFormatException.
        if ((map.get("cashInBreakDown")) != null) {
            TreeMap<Long, Integer> m = new TreeMap<Long, Integer>();
            for (Map.Entry<String, String> e : ((Map<String, String>) map.get("cashInBreakDown")).entrySet()) {
                m.put(Long.parseLong(e.getKey()), Integer.parseInt(e.getValue()));
            }
            setCashInBreakDown(m);
        }
        // Count and amount are read even when no cash-out date is stored.
        setCashOutCount(factory.getInteger(map, "cashOutCount"));
        setCashOutAmount(factory.getLong(map, "cashOutAmount"));
        if ((map.get("cashOutDate")) != null) {
            setCashOutDate(factory.getDate(map, "cashOutDate"));
        }
        if ((map.get("cashOutTerminal")) != null) {
            setCashOutTerminal(factory.get(Terminal.class, factory.getLong(map, "cashOutTerminal"),
                    factory.getString(map, "@url")));
        }
        if ((map.get("cashOutForcedBy")) != null) {
            setCashOutForcedBy(factory.get(User.class, factory.getLong(map, "cashOutForcedBy"),
                    factory.getString(map, "@url")));
        }
        // Entries are merged into the existing per-currency map, not replacing it. A code already
        // present is overwritten, others are kept.
        if (map.get("cashOutBreakDown") != null) {
            for (Map.Entry<String, Map<String, String>> entry :
                    ((Map<String, Map<String, String>>) map.get("cashOutBreakDown")).entrySet()) {
                TreeMap<Long, Integer> m = new TreeMap<Long, Integer>();
                for (Map.Entry<String, String> e : entry.getValue().entrySet()) {
                    m.put(Long.parseLong(e.getKey()), Integer.parseInt(e.getValue()));
                }
                cashOutBreakDown.put(entry.getKey(), m);
            }
        }
        if (map.get("cashOutRecoverShortageBreakDown") != null) {
            for (Map.Entry<String, Map<String, String>> entry :
                    ((Map<String, Map<String, String>>) map.get("cashOutRecoverShortageBreakDown")).entrySet()) {
                TreeMap<Long, Integer> m = new TreeMap<Long, Integer>();
                for (Map.Entry<String, String> e : entry.getValue().entrySet()) {
                    m.put(Long.parseLong(e.getKey()), Integer.parseInt(e.getValue()));
                }
                cashOutRecoverShortageBreakDown.put(entry.getKey(), m);
            }
        }
        // Totals and foreign-currency data are read only when a cash-out date is present, although
        // write always emits the four totals maps. On a record not cashed out they keep their
        // defaults.
        if ((map.get("cashOutDate")) != null) {
            totals.read(factory, (Map) map.get("totals"));
            adjustmentTotals.read(factory, (Map) map.get("adjustmentTotals"));
            selectionCreatorTotals.read(factory, (Map) map.get("selectionCreatorTotals"));
            selectionCreatorAdjustmentTotals.read(factory, (Map) map.get("selectionCreatorAdjustmentTotals"));
            if (map.get("foreignCurrencyTotals") != null) {
                // The stored value must be a HashMap here; other map fields only need to be a Map.
                for (Map.Entry<String, Map> entry :
                        ((HashMap<String, Map>) map.get("foreignCurrencyTotals")).entrySet()) {
                    foreignCurrencyTotals.put(entry.getKey(),
                            factory.create(ForeignCurrencyCashOutTotals.class, entry.getValue()));
                }
            }
            if (map.get("adjustmentForeignCurrencyTendered") != null) {
                for (Map.Entry<String, String> entry :
                        ((Map<String, String>) map.get("adjustmentForeignCurrencyTendered")).entrySet()) {
                    setAdjustmentForeignCurrencyTendered(entry.getKey(), Long.parseLong(entry.getValue()));
                }
            }
        }
        // These stored flags override whatever the store would supply, since read never calls
        // setStore.
        setPaymentsByOrderCreator(factory.getBoolean(map, "paymentsByOrderCreator"));
        setGratuityAndTipBySelectionCreator(factory.getBoolean(map, "gratuityAndTipBySelectionCreator"));
        if (map.get("paymentsSubTotal") != null) {
            for (Map.Entry<String, String> entry : ((Map<String, String>)
                    map.get("paymentsSubTotal")).entrySet()) {
                addPaymentSubTotal(entry.getKey(), entry.getValue());
            }
        }
        if (map.get("paymentsGratuityAndTip") != null) {
            for (Map.Entry<String, String> entry : ((Map<String, String>)
                    map.get("paymentsGratuityAndTip")).entrySet()) {
                addPaymentGratuityAndTip(entry.getKey(), entry.getValue());
            }
        }
        // All stored groups are flattened into one list, and their keys are dropped before
        // setPettyCash receives it.
        if (map.get("pettyCash") != null) {
            ArrayList<CashInOutPettyCash> list = new ArrayList<CashInOutPettyCash>();
            for (Map.Entry<String, ArrayList<Map>> entry :
                    ((Map<String, ArrayList<Map>>) map.get("pettyCash")).entrySet()) {
                for (Map m : entry.getValue()) {
                    list.add(factory.create(CashInOutPettyCash.class, m));
                }
            }
            setPettyCash(list);
        }
        // Tip pool fields are read only together with a remote id, matching the condition under
        // which write emits them.
        if (map.get("tipPoolRemoteId") != null) {
            setTipPoolRemoteId((String) map.get("tipPoolRemoteId"));
            setTipPoolName((String) map.get("tipPoolName"));
            setTipPoolCashTipTotal(factory.getLong(map, "tipPoolCashTipTotal"));
            setTipPoolWeight(factory.getInteger(map, "tipPoolWeight"));
            setTipPoolTimeBased(factory.getBoolean(map, "tipPoolTimeBased"));
            setTipPoolTimeBasedGroup((String) map.get("tipPoolTimeBasedGroup"));
        }
        // Rates and currency code come from the map as stored, not from the store's current
        // values.
        setCreditCardDiscountRate(factory.getLong(map, "creditCardDiscountRate"));
        setOnlineCreditCardDiscountRate(factory.getLong(map, "onlineCreditCardDiscountRate"));
        setDebitCardDiscountRate(factory.getLong(map, "debitCardDiscountRate"));
        setCurrencyCode((String) map.get("currencyCode"));
        setRoundCashDue(factory.getBoolean(map, "roundCashDue"));
        setAttendanceRemoteId((String) map.get("attendanceRemoteId"));
        // Runs after every stored field is read. Each code from getForeignCurrencyCodes that has
        // no totals gets an empty ForeignCurrencyCashOutTotals.
        for (String code : getForeignCurrencyCodes()) {
            if (getForeignCurrencyTotals(code) == null) {
                setForeignCurrencyCashOutTotals(code, new ForeignCurrencyCashOutTotals());
            }
        }
        // Every currency with totals gets a tendered adjustment of 0 when none was stored, so the
        // two collections cover the same codes.
        for (String code : foreignCurrencyTotals.keySet()) {
            if (getAdjustmentForeignCurrencyTendered(code) == null) {
                setAdjustmentForeignCurrencyTendered(code, 0L);
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
	public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "updated", isUpdated());
        // Store and user must be set before writing; a null store or user throws
        // NullPointerException.
        factory.put(map, "store", getStore().getId());
        factory.put(map, "user", getUser().getId());
        factory.put(map, "batchId", getBatchId());
        if (getCashDrawer() != null) {
            factory.put(map, "cashDrawer", getCashDrawer().getId());
        }
        map.put("cashInAmount", getCashInAmount());
        if (getCashInDate() != null) {
            factory.put(map, "cashInDate", getCashInDate());
        }
        if (getCashInTerminal() != null) {
            factory.put(map, "cashInTerminal", getCashInTerminal().getId());
        }
        if (getCashInForcedBy() != null) {
            factory.put(map, "cashInForcedBy", getCashInForcedBy().getId());
        }
        // Empty breakdowns and maps are omitted. On read, a missing key leaves the field at its
        // current value rather than clearing it.
        if (!getCashInBreakDown().isEmpty()) {
            Map m = new HashMap<String, String>();
            map.put("cashInBreakDown", m);
            for (Map.Entry<Long, Integer> entry : getCashInBreakDown().entrySet()) {
                m.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        factory.put(map, "cashOutCount", getCashOutCount());
        factory.put(map, "cashOutAmount", getCashOutAmount());
        if (getCashOutDate() != null) {
            factory.put(map, "cashOutDate", getCashOutDate());
        }
        if (getCashOutTerminal() != null) {
            factory.put(map, "cashOutTerminal", getCashOutTerminal().getId());
        }
        if (getCashOutForcedBy() != null) {
            factory.put(map, "cashOutForcedBy", getCashOutForcedBy().getId());
        }
        if (!getCashOutBreakDownByCurrencyCode().isEmpty()) {
            HashMap m = new HashMap<String, Map<String, String>>();
            map.put("cashOutBreakDown", m);
            for (Map.Entry<String, TreeMap<Long, Integer>> entry : getCashOutBreakDownByCurrencyCode().entrySet()) {
                Map entries = new HashMap<String, String>();
                m.put(entry.getKey(), entries);
                for (Map.Entry<Long, Integer> e : entry.getValue().entrySet()) {
                    entries.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        if (!getCashOutRecoverShortageBreakDownByCurrencyCode().isEmpty()) {
            HashMap m = new HashMap<String, Map<String, String>>();
            map.put("cashOutRecoverShortageBreakDown", m);
            for (Map.Entry<String, TreeMap<Long, Integer>> entry :
                    getCashOutRecoverShortageBreakDownByCurrencyCode().entrySet()) {
                Map entries = new HashMap<String, String>();
                m.put(entry.getKey(), entries);
                for (Map.Entry<Long, Integer> e : entry.getValue().entrySet()) {
                    entries.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        // Written unconditionally, but read restores them only when cashOutDate is in the map.
        map.put("totals", totals.write(factory, forStorage));
        map.put("adjustmentTotals", adjustmentTotals.write(factory, forStorage));
        map.put("selectionCreatorTotals", selectionCreatorTotals.write(factory, forStorage));
        map.put("selectionCreatorAdjustmentTotals", selectionCreatorAdjustmentTotals.write(factory, forStorage));
        if (!foreignCurrencyTotals.isEmpty()) {
            map.put("foreignCurrencyTotals", ObjectMapper.generate(factory, foreignCurrencyTotals));
        }
        if (!adjustmentForeignCurrencyTendered.isEmpty()) {
            Map<String, String> m = new HashMap<String, String>();
            map.put("adjustmentForeignCurrencyTendered", m);
            for (Map.Entry<String, Long> entry : adjustmentForeignCurrencyTendered.entrySet()) {
                m.put(entry.getKey(), entry.getValue().toString());
            }
        }
        factory.put(map, "paymentsByOrderCreator", isPaymentsByOrderCreator());
        factory.put(map, "gratuityAndTipBySelectionCreator", isGratuityAndTipBySelectionCreator());
        if (!paymentsSubTotal.isEmpty()) {
            map.put("paymentsSubTotal", new HashMap(paymentsSubTotal));
        }
        if (!paymentsGratuityAndTip.isEmpty()) {
            map.put("paymentsGratuityAndTip", new HashMap(paymentsGratuityAndTip));
        }
        if (!pettyCash.isEmpty()) {
            HashMap m = new HashMap<String, ArrayList<Map>>();
            map.put("pettyCash", m);
            for (Map.Entry<String, Vector<CashInOutPettyCash>> entry : pettyCash.entrySet()) {
                ArrayList<Map> pc = new ArrayList<Map>();
                m.put(entry.getKey(), pc);
                for (CashInOutPettyCash pettyCash : entry.getValue()) {
                    pc.add(pettyCash.write(factory, forStorage));
                }
            }
        }
        // Only the tip pool identifiers and figures persist. The transient tipPool and
        // timeBasedTipPool are never written.
        if (getTipPoolRemoteId() != null) {
            factory.put(map, "tipPoolRemoteId", getTipPoolRemoteId());
            factory.put(map, "tipPoolName", getTipPoolName());
            factory.put(map, "tipPoolCashTipTotal", getTipPoolCashTipTotal());
            factory.put(map, "tipPoolWeight", getTipPoolWeight());
            factory.put(map, "tipPoolTimeBased", isTipPoolTimeBased());
            factory.put(map, "tipPoolTimeBasedGroup", getTipPoolTimeBasedGroup());
        }
        factory.put(map, "creditCardDiscountRate", getCreditCardDiscountRate());
        factory.put(map, "onlineCreditCardDiscountRate", getOnlineCreditCardDiscountRate());
        factory.put(map, "debitCardDiscountRate", getDebitCardDiscountRate());
        factory.put(map, "currencyCode", getCurrencyCode());
        factory.put(map, "roundCashDue", isRoundCashDue());
        if (getAttendanceRemoteId() != null) {
            factory.put(map, "attendanceRemoteId", getAttendanceRemoteId());
        }
        return map;
    }

    public Store getStore() {
        return store;
    }

    /**
     * Copies store settings once. Later changes to the store's parameters do not reach this
     * record. Boolean.parseBoolean yields false for a missing parameter or anything other than
     * "true", ignoring case. The store's currency code replaces the "USD" default.
     */
    private void setStore(Store store) {
        this.store = store;
        if (store != null) {
            paymentsByOrderCreator = Boolean.parseBoolean(store.getParam("PAYMENTS_BY_ORDER_CREATOR"));
            gratuityAndTipBySelectionCreator =
                    Boolean.parseBoolean(store.getParam("GRATUITY_AND_TIP_BY_SELECTION_CREATOR"));
            tipPoolTimeBased = Boolean.parseBoolean(store.getParam("TIP_POOL_TIME_BASED"));
            roundCashDue = Boolean.parseBoolean(store.getParam("CASH_OUT_USER_ROUND_CASH_DUE"));
            creditCardDiscountRate = store.getCreditCardDiscountRate();
            onlineCreditCardDiscountRate = store.getOnlineCreditCardDiscountRate();
            debitCardDiscountRate = store.getDebitCardDiscountRate();
            currencyCode = store.getCurrencyCode();
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * A null user is ignored, and updated is set only when the user actually changes.
     */
    public void setUser(User user) {
        if ((user != null) && (this.user == null || !this.user.equals(user))) {
            this.user = user;
            updated = true;
        }
    }

    public long getBatchId() {
        return batchId;
    }

    /**
     * Marks the record updated only when the value differs; the same pattern holds for the other
     * primitive setters.
     */
    public void setBatchId(long batchId) {
        if (this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }

    public CashDrawer getCashDrawer() {
        return cashDrawer;
    }

    /**
     * Like setUser, null is ignored and updated is raised only on a real change.
     */
    public void setCashDrawer(CashDrawer cashDrawer) {
        if ((cashDrawer != null) && (this.cashDrawer == null || !this.cashDrawer.equals(cashDrawer))) {
            this.cashDrawer = cashDrawer;
            updated = true;
        }
    }

    public long getCashInAmount() {
        return cashInAmount;
    }

    public void setCashInAmount(long cashInAmount) {
        if (this.cashInAmount != cashInAmount) {
            this.cashInAmount = cashInAmount;
            updated = true;
        }
    }

    public Date getCashInDate() {
        return cashInDate;
    }

    /**
     * The value is passed through DateUtils.stripMillis before comparing and storing. A null date
     * is ignored.
     */
    public void setCashInDate(Date cashInDate) {
        if (cashInDate != null) {
            Date date = DateUtils.stripMillis(cashInDate);
            if (this.cashInDate == null || !this.cashInDate.equals(date)) {
                this.cashInDate = date;
                updated = true;
            }
        }
    }

    /**
     * Returns null when this record has no cash-in date or no drawer. Records come from the store
     * passed in, not from this.store.
     */
    public Date getOriginalCashInDate(Store store) {
        Date originalCashInDate = null;
        if (cashInDate != null && cashDrawer != null) {
            Date lastCashOut = null;
            // Finds the latest cash-out of another record on the same drawer with a nonzero
            // cash-out count. If this record is already cashed out, only cash-outs strictly before
            // its own count.
            Vector<CashInOut> cashDrawerCashInOuts = store.getCashInOut(this.cashDrawer);
            for (CashInOut c : cashDrawerCashInOuts) {
                if (!equals(c) && c.getCashOutDate() != null && c.getCashOutCount() != 0 &&
                        (lastCashOut == null || lastCashOut.getTime() < c.getCashOutDate().getTime()) &&
                        (cashOutDate == null || c.getCashOutDate().getTime() < cashOutDate.getTime())) {
                    lastCashOut = c.getCashOutDate();
                }
            }
            // Returns the earliest cash-in on this drawer made after lastCashOut, this record
            // included. With A in 9:00 and out 12:00, B in 12:30 and this record in 13:00,
            // lastCashOut is 12:00 and the result is 12:30. Every record for the drawer must have
            // a cash-in date, or getTime throws.
            for (CashInOut c: cashDrawerCashInOuts) {
                if (!(lastCashOut != null && c.getCashInDate().getTime() <= lastCashOut.getTime()) &&
                        (originalCashInDate == null || c.getCashInDate().getTime() < originalCashInDate.getTime())) {
                    originalCashInDate = c.getCashInDate();
                }
            }
        }
        return originalCashInDate;
    }

}
