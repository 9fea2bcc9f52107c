/*
 * Tracks one shift, tied to a user or to a cash drawer, from cash in to cash out. It records which
 * payments and petty cash entries the shift answers for, the counted cash breakdowns and the
 * persisted totals per payment type, and it rebuilds those totals from payments or orders on
 * demand. Setters share one rule: a null or unchanged value is ignored, and a real change sets the
 * inherited updated flag; the three breakdown maps also track whether they changed since the last
 * written event. read and write map every field to and from a MappingFactory map. The inner
 * TipPool and TimeBasedTipPool run the per-member calculations and split the sums with
 * divideByKey.
 */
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
import com.selnoto.util.EventObject;
import com.codename1.io.Log;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import java.util.Collection;
import java.util.Enumeration;
import com.selnoto.db.MappableAdapter;
import java.util.Iterator;
import java.util.TreeSet;
import com.selnoto.security.Role;

/**
 * The id, the updated flag and the read, write, written and release hooks come from
 * SerializableAdapter; this class fills them in for its own fields.
 */
public class CashInOut extends SerializableAdapter {

    /**
     * Result of one totals calculation: domestic totals plus one ForeignCurrencyCashOutTotals per
     * foreign currency code. calculateTotals fills both parts. The selection creator and tip pool
     * calculations fill only the domestic part and leave the map empty.
     */
    public static class CalculatedCashInOutTotals {
        public CashInOutTotals cashInOutTotals = new CashInOutTotals();
        public TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals =
                new TreeMap<String, ForeignCurrencyCashOutTotals>();

        public CalculatedCashInOutTotals() {
        }

        /**
         * Keeps both objects by reference. getCalculatedTotals passes in the live totals and
         * foreignCurrencyTotals fields, so changes made through the result reach this CashInOut.
         */
        public CalculatedCashInOutTotals(CashInOutTotals cashInOutTotals,
                                         TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals) {
            this.cashInOutTotals = cashInOutTotals;
            this.foreignCurrencyTotals = foreignCurrencyTotals;
        }

        /**
         * Equal when both parts are equal. The domestic part uses CashInOutTotals.equals, which
         * skips calculatedCashOutAmount. The foreign map compares its entries with
         * ForeignCurrencyCashOutTotals.equals, which does include that field.
         */
        public boolean equals(Object o) {
            return this == o ||
                    o instanceof CalculatedCashInOutTotals &&
                            cashInOutTotals.equals(((CalculatedCashInOutTotals) o).cashInOutTotals) &&
                            foreignCurrencyTotals.equals(((CalculatedCashInOutTotals) o).foreignCurrencyTotals);
        }
    }

    /**
     * Shared all-zero instances. ZERO_TOTALS is the baseline for hasZeroTotals and hasAdjustments.
     * These objects are mutable, so writing to one would change the outcome of every later
     * comparison against it.
     */
    public static final CalculatedCashInOutTotals ZERO_CALCULATED_TOTALS = new CalculatedCashInOutTotals();
    public static final CashInOutTotals ZERO_TOTALS = new CashInOutTotals();
    public static final ForeignCurrencyCashOutTotals ZERO_FOREIGN_CURRENCY_TOTALS = new ForeignCurrencyCashOutTotals();

    /**
     * Supplies parameters, orders, payments, roles and the cashed-out registers. The payment and
     * petty cash methods call it directly, so it must be set before entries are added.
     */
    protected Store store = null;
    protected User user = null;
    /**
     * add(CashInOutPettyCash) accepts an entry only when the entry's batch id equals this value.
     * This is why read sets it before it restores petty cash.
     */
    protected long batchId;
    /**
     * Null for a user cash out. When set, payments taken into the same drawer count toward this
     * subtotal, delivery charges are not collected, and the drawer cash out rules (postponement,
     * shortage recovery) apply.
     */
    protected CashDrawer cashDrawer = null;
    protected long cashInAmount = 0;
    protected Date cashInDate = null;
    protected Terminal cashInTerminal;
    protected User cashInForcedBy;
    /**
     * Counted cash at cash in, keyed by denomination with the number of pieces as value.
     * getBreakDownTotal turns it into an amount.
     */
    protected TreeMap<Long, Integer> cashInBreakDown = new TreeMap<Long, Integer>();
    /**
     * 0 before any cash out and for a drawer deassignment, -1 while a drawer cash out is
     * postponed, otherwise a count that setCashOutCount only lets grow.
     */
    protected int cashOutCount = 0;
    protected long cashOutAmount = 0;
    protected Date cashOutDate = null;
    protected Terminal cashOutTerminal;
    protected User cashOutForcedBy;
    /**
     * Counted cash at cash out, per currency code. Each inner map is keyed by denomination, as in
     * cashInBreakDown.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDown = new TreeMap<String, TreeMap<Long, Integer>>();
    /**
     * Filler entries per currency that cashOut records when the counted cash falls short of the
     * calculated amount, using denominations 100 and 1.
     */
    protected TreeMap<String, TreeMap<Long, Integer>> cashOutRecoverShortageBreakDown =
            new TreeMap<String, TreeMap<Long, Integer>>();
    /**
     * Totals built by calculateTotals from the two payment registers. When
     * gratuityAndTipBySelectionCreator is false, the aggregate getters add adjustmentTotals to
     * them.
     */
    protected CashInOutTotals totals = new CashInOutTotals();
    protected CashInOutTotals adjustmentTotals = new CashInOutTotals();
    /**
     * The pair the aggregate getters and getCashDue deductions use in place of totals and
     * adjustmentTotals when gratuityAndTipBySelectionCreator is true.
     */
    protected CashInOutTotals selectionCreatorTotals = new CashInOutTotals();
    protected CashInOutTotals selectionCreatorAdjustmentTotals = new CashInOutTotals();
    /**
     * Per-currency cash out figures for currencies other than currencyCode. read fills in empty
     * entries so that every known foreign code has one.
     */
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals =
            new TreeMap<String, ForeignCurrencyCashOutTotals>();
    /**
     * Adjustment cash tendered per foreign currency code. read gives every code in
     * foreignCurrencyTotals an entry, at least 0.
     */
    protected TreeMap<String, Long> adjustmentForeignCurrencyTendered = new TreeMap<String, Long>();
    /**
     * When true, a payment without a cash drawer, and the gratuity and tip of any payment, belong
     * to the user who owns the order. When false, they belong to the user who created the payment.
     */
    protected boolean paymentsByOrderCreator = true;
    protected boolean gratuityAndTipBySelectionCreator = false;
    /**
     * Payment remote id mapped to order remote id, for the payments whose subtotal this shift
     * answers for. The order id lets getPayment find the payment through an OrderManager.
     */
    protected Hashtable<String, String> paymentsSubTotal = new Hashtable<String, String>();
    /**
     * Same layout as paymentsSubTotal, for the payments whose gratuity and tip this shift
     * receives. A payment id may sit in both registers.
     */
    protected Hashtable<String, String> paymentsGratuityAndTip = new Hashtable<String, String>();
    /**
     * Petty cash entries grouped by their own currency code. Each entry added through add is also
     * registered with the store, and removeAllPettyCash deregisters it.
     */
    protected TreeMap<String, Vector<CashInOutPettyCash>> pettyCash =
            new TreeMap<String, Vector<CashInOutPettyCash>>();
    /**
     * Tip pool membership. hasTipPool and calculateTipPoolTotals treat a null or empty id as no
     * pool.
     */
    protected String tipPoolRemoteId;
    protected String tipPoolName;
    /**
     * Cash tips this member declared to the pool. TipPool and TimeBasedTipPool add them to the
     * pooled cash tips only when the ALLOW_CASH_TIP store parameter is not true.
     */
    protected long tipPoolCashTipTotal;
    /**
     * Share weight within an interval of a non-time-based pool. In a time-based pool, 0 means the
     * group weight comes from the store role named by tipPoolTimeBasedGroup.
     */
    protected int tipPoolWeight;
    protected boolean tipPoolTimeBased;
    protected String tipPoolTimeBasedGroup;
    /**
     * Rates applied to gratuity plus tip of card payments. They are divided by 10000 in the
     * calculations: rate 250 on a gratuity plus tip of 1000 gives Math.round(1000 * 250 / 10000.0)
     * = 25.
     */
    protected long creditCardDiscountRate;
    protected long onlineCreditCardDiscountRate;
    protected long debitCardDiscountRate;
    /**
     * The USD default stays only when no store was given. setStore replaces it with the store's
     * code, and read takes it from the map.
     */
    protected String currencyCode = "USD";
    /**
     * When true, getCashDue rounds its result to a multiple of 100.
     */
    protected boolean roundCashDue = false;
    protected String attendanceRemoteId;

    /**
     * Each flag is false while its breakdown has changes not yet followed by a written event for
     * this object. The is...New methods return the inverse.
     */
    protected boolean cashInBreakDownSerialized = true;
    protected boolean cashOutBreakDownSerialized = true;
    protected boolean cashOutRecoverShortageBreakDownSerialized = true;

    /**
     * Marked transient. They hold the pools built by the most recent calculateTipPoolTotals call,
     * one per pool kind, and stay null until such a call takes that branch.
     */
    protected transient TipPool tipPool;
    protected transient TimeBasedTipPool timeBasedTipPool;

    /**
     * Creates an instance without a store. read assigns the store and every other field
     * afterwards.
     */
    protected CashInOut() {
    }

    /**
     * Refers to an existing record by id. setStore copies the store's flags, rates and currency
     * into the fields first.
     */
    public CashInOut(Store store, long id) {
        setStore(store);
        this.id = id;
    }

    /**
     * Starts a new shift for a user within a batch. The user and batch are assigned directly, so
     * updated is not set by this constructor.
     */
    public CashInOut(Store store, User user, long batchId) {
        setStore(store);
        this.user = user;
        this.batchId = batchId;
    }

    /**
     * Restores the object from a map in the layout write produces. Order matters: store and
     * batchId are set before the payment registers and petty cash, because those entries are
     * registered with the store and petty cash is accepted only for a matching batch id. Values go
     * through the setters, so a null in the map leaves the field unchanged.
     */
    @SuppressWarnings("rawtypes")
	public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // The stored flag is applied first. The setters below still set updated whenever they
        // change a field, so the flag can end up true even when the map holds false.
        setUpdated(factory.getBoolean(map, "updated"));
        // Assigned directly instead of through setStore, so the store's parameters are not copied
        // here. The flags, rates and currency code are read from the map further down.
        store = factory.get(Store.class, factory.getLong(map, "store"), factory.getString(map, "@url"));
        setUser(factory.get(User.class, factory.getLong(map, "user"), factory.getString(map, "@url")));
        setBatchId(factory.getLong(map, "batchId"));
        // A cash drawer id that is present but cannot be resolved aborts the whole read with an
        // exception naming that id. An absent key simply leaves the record without a drawer.
        if ((map.get("cashDrawer")) != null) {
            setCashDrawer(factory.get(CashDrawer.class, factory.getLong(map, "cashDrawer"),
                    factory.getString(map, "@url")));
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
        // Breakdowns store both denomination and count as strings; the entry "500" -> "2" becomes
        // 500L -> 2. setCashInBreakDown then marks the breakdown as not yet serialized. An absent
        // or empty map keeps the current breakdown.
        if ((map.get("cashInBreakDown")) != null) {
            TreeMap<Long, Integer> m = new TreeMap<Long, Integer>();
            for (Map.Entry<String, String> e : ((Map<String, String>) map.get("cashInBreakDown")).entrySet()) {
                m.put(Long.parseLong(e.getKey()), Integer.parseInt(e.getValue()));
            }
            setCashInBreakDown(m);
        }
        // setCashOutCount only raises the count or accepts -1, so a stored count below the current
        // one is ignored.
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
        // Inner maps are put straight into the field, without setCashOutBreakDown, so neither
        // updated nor the serialized flag changes during this step.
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
        // Same layout and direct assignment as the cash out breakdown above.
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
        // The four totals and the foreign currency values are read only when the map holds a cash
        // out date. Before cash out they keep their zero defaults, even though write always emits
        // the four totals maps.
        if ((map.get("cashOutDate")) != null) {
            // Reads into the existing objects, so their setters overwrite every field in place.
            totals.read(factory, (Map) map.get("totals"));
            adjustmentTotals.read(factory, (Map) map.get("adjustmentTotals"));
            selectionCreatorTotals.read(factory, (Map) map.get("selectionCreatorTotals"));
            selectionCreatorAdjustmentTotals.read(factory, (Map) map.get("selectionCreatorAdjustmentTotals"));
            if (map.get("foreignCurrencyTotals") != null) {
                // Each foreign entry is built by the factory from its nested map. It replaces any
                // entry already held for that code, without setting updated.
                for (Map.Entry<String, Map> entry :
                        ((HashMap<String, Map>) map.get("foreignCurrencyTotals")).entrySet()) {
                    foreignCurrencyTotals.put(entry.getKey(),
                            factory.create(ForeignCurrencyCashOutTotals.class, entry.getValue()));
                }
            }
            if (map.get("adjustmentForeignCurrencyTendered") != null) {
                for (Map.Entry<String, String> entry :
                        ((Map<String, String>) map.get("adjustmentForeignCurrencyTendered")).entrySet()) {
                    // Values are strings parsed to long. The setter stores the code and sets
                    // updated when the value is new or different.
                    setAdjustmentForeignCurrencyTendered(entry.getKey(), Long.parseLong(entry.getValue()));
                }
            }
        }
        setPaymentsByOrderCreator(factory.getBoolean(map, "paymentsByOrderCreator"));
        setGratuityAndTipBySelectionCreator(factory.getBoolean(map, "gratuityAndTipBySelectionCreator"));
        // The two-argument add informs the store for each id and skips ids already held. This is
        // why store must already be set at this point.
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
        // Entries of every currency are gathered into one list. setPettyCash passes each entry to
        // add, which regroups them by their own currency code and drops any whose batch id differs
        // from the one set above.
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
        // The tip pool group is read only when a remote id is present, matching write, which emits
        // the group under the same condition.
        if (map.get("tipPoolRemoteId") != null) {
            setTipPoolRemoteId((String) map.get("tipPoolRemoteId"));
            setTipPoolName((String) map.get("tipPoolName"));
            setTipPoolCashTipTotal(factory.getLong(map, "tipPoolCashTipTotal"));
            setTipPoolWeight(factory.getInteger(map, "tipPoolWeight"));
            setTipPoolTimeBased(factory.getBoolean(map, "tipPoolTimeBased"));
            setTipPoolTimeBasedGroup((String) map.get("tipPoolTimeBasedGroup"));
        }
        setCreditCardDiscountRate(factory.getLong(map, "creditCardDiscountRate"));
        setOnlineCreditCardDiscountRate(factory.getLong(map, "onlineCreditCardDiscountRate"));
        setDebitCardDiscountRate(factory.getLong(map, "debitCardDiscountRate"));
        setCurrencyCode((String) map.get("currencyCode"));
        setRoundCashDue(factory.getBoolean(map, "roundCashDue"));
        setAttendanceRemoteId((String) map.get("attendanceRemoteId"));
        // Every foreign code known from foreign totals, adjustment tendered or petty cash gets a
        // zero totals entry if it has none, so later lookups by code find an object.
        // getForeignCurrencyCodes leaves out the domestic code.
        for (String code : getForeignCurrencyCodes()) {
            if (getForeignCurrencyTotals(code) == null) {
                setForeignCurrencyCashOutTotals(code, new ForeignCurrencyCashOutTotals());
            }
        }
        // Each code in foreignCurrencyTotals, including codes just added above, gets an adjustment
        // tendered entry of 0 when it has none.
        for (String code : foreignCurrencyTotals.keySet()) {
            if (getAdjustmentForeignCurrencyTendered(code) == null) {
                setAdjustmentForeignCurrencyTendered(code, 0L);
            }
        }
    }

    /**
     * Builds the map that read consumes, under the same keys. getStore and getUser are
     * dereferenced, so both must be set. Optional references, empty breakdowns and empty maps are
     * left out, and read then keeps its defaults for them.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
	public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "updated", isUpdated());
        // Only ids are written for store, user, drawer, terminals and forcing users; read resolves
        // them again through the factory.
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
        // Denominations and counts are written as strings, the form read parses back with
        // Long.parseLong and Integer.parseInt.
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
        // Iterates the outer copy returned by getCashOutBreakDownByCurrencyCode. The inner maps
        // are the live ones but are only read here.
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
        // All four totals are written even before cash out, while read restores them only when
        // cashOutDate is present.
        map.put("totals", totals.write(factory, forStorage));
        map.put("adjustmentTotals", adjustmentTotals.write(factory, forStorage));
        map.put("selectionCreatorTotals", selectionCreatorTotals.write(factory, forStorage));
        map.put("selectionCreatorAdjustmentTotals", selectionCreatorAdjustmentTotals.write(factory, forStorage));
        // Foreign totals go through ObjectMapper.generate, while read rebuilds each entry with
        // factory.create from its nested map.
        if (!foreignCurrencyTotals.isEmpty()) {
            map.put("foreignCurrencyTotals", ObjectMapper.generate(factory, foreignCurrencyTotals));
        }
        // Amounts are written as strings, matching the Long.parseLong in read.
        if (!adjustmentForeignCurrencyTendered.isEmpty()) {
            Map<String, String> m = new HashMap<String, String>();
            map.put("adjustmentForeignCurrencyTendered", m);
            for (Map.Entry<String, Long> entry : adjustmentForeignCurrencyTendered.entrySet()) {
                m.put(entry.getKey(), entry.getValue().toString());
            }
        }
        factory.put(map, "paymentsByOrderCreator", isPaymentsByOrderCreator());
        factory.put(map, "gratuityAndTipBySelectionCreator", isGratuityAndTipBySelectionCreator());
        // Register contents are copied from the Hashtables into plain HashMaps for the output map.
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
                // Inside this loop the name pettyCash refers to the single entry, not the field of
                // the same name.
                for (CashInOutPettyCash pettyCash : entry.getValue()) {
                    pc.add(pettyCash.write(factory, forStorage));
                }
            }
        }
        // The tip pool group is written only together with a remote id. read applies the same
        // condition.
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
     * Copies store settings into the fields the calculations use later. Boolean.parseBoolean gives
     * false for a missing parameter or any value other than true, so each flag defaults to false.
     * A null store leaves the field defaults, including USD. No updated flag is set here.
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
     * Pattern shared by the reference setters below. A null argument is ignored, so a field cannot
     * be cleared this way. Only a value that differs by equals replaces the field and sets
     * updated.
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
     * The primitive setters compare by value. Passing the same value again leaves updated
     * untouched.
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
     * The date passes through DateUtils.stripMillis before the comparison and is stored in that
     * form. A null date is ignored, so a cash in date cannot be removed this way.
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
     * Finds when the drawer's current session began by looking across every CashInOut of the same
     * drawer in the given store. It first takes, among the other records, the latest cash out with
     * a non-zero count that comes before this record's own cash out, or any such cash out when
     * this record is still open. It then returns the earliest cash in after that point. It returns
     * null when this record has no cash in date or no drawer.
     */
    public Date getOriginalCashInDate(Store store) {
        Date originalCashInDate = null;
        if (cashInDate != null && cashDrawer != null) {
            Date lastCashOut = null;
            Vector<CashInOut> cashDrawerCashInOuts = store.getCashInOut(this.cashDrawer);
            // Example: drawer records A (in 8:00, out 12:00, count 1), B (in 12:30, out 14:00,
            // count 0) and this record C (in 14:05, open). B's count of 0 disqualifies it, so
            // 12:00 is the last cash out. The second loop then picks the earliest cash in after
            // 12:00, which is B's 12:30.
            for (CashInOut c : cashDrawerCashInOuts) {
                if (!equals(c) && c.getCashOutDate() != null && c.getCashOutCount() != 0 &&
                        (lastCashOut == null || lastCashOut.getTime() < c.getCashOutDate().getTime()) &&
                        (cashOutDate == null || c.getCashOutDate().getTime() < cashOutDate.getTime())) {
                    lastCashOut = c.getCashOutDate();
                }
            }
            // This loop includes the current record. With no qualifying earlier cash out, it
            // returns the earliest cash in among all records of the drawer.
            for (CashInOut c: cashDrawerCashInOuts) {
                if (!(lastCashOut != null && c.getCashInDate().getTime() <= lastCashOut.getTime()) &&
                        (originalCashInDate == null || c.getCashInDate().getTime() < originalCashInDate.getTime())) {
                    originalCashInDate = c.getCashInDate();
                }
            }
        }
        return originalCashInDate;
    }

    public Terminal getCashInTerminal() {
        return cashInTerminal;
    }

    public void setCashInTerminal(Terminal cashInTerminal) {
        if(cashInTerminal != null && (this.cashInTerminal == null || !this.cashInTerminal.equals(cashInTerminal))) {
            this.cashInTerminal = cashInTerminal;
            this.updated = true;
        }
    }

    public User getCashInForcedBy() {
        return cashInForcedBy;
    }

    public void setCashInForcedBy(User cashInForcedBy) {
        if(cashInForcedBy != null && (this.cashInForcedBy == null || !this.cashInForcedBy.equals(cashInForcedBy))) {
            this.cashInForcedBy = cashInForcedBy;
            this.updated = true;
        }
    }

    /**
     * Sums denomination times count: {100: 3, 25: 2} gives 300 + 50 = 350. An empty map gives 0.
     */
    public static long getBreakDownTotal(TreeMap<Long, Integer> breakDown) {
        long total = 0;
        for(Long amount : breakDown.keySet()) {
            Integer count = breakDown.get(amount);
            total += (amount*count);
        }
        return total;
    }

    public TreeMap<Long, Integer> getCashInBreakDown() {
        return cashInBreakDown;
    }

    /**
     * A null or empty map is ignored, so clearCashInBreakDown is the way to empty the breakdown.
     * The argument itself is stored rather than a copy, so later changes the caller makes to that
     * map show up here. A change marks the breakdown as not yet serialized.
     */
    public void setCashInBreakDown(TreeMap<Long, Integer> cashInBreakDown) {
        if(cashInBreakDown != null && cashInBreakDown.size() > 0 &&
                (this.cashInBreakDown == null || !this.cashInBreakDown.equals(cashInBreakDown))) {
            this.cashInBreakDown = cashInBreakDown;
            updated = true;
            cashInBreakDownSerialized = false;
        }
    }

    /**
     * Replaces the count for that denomination instead of adding to it: (500, 2) followed by (500,
     * 3) leaves 3. Marks updated and unserialized even when the count did not change.
     */
    public void addCashInBreakDown(long amount, int count) {
        cashInBreakDown.put(amount, count);
        updated = true;
        cashInBreakDownSerialized = false;
    }

    /**
     * Empties the map in place, so anyone holding the map from getCashInBreakDown sees it empty
     * too.
     */
    public void clearCashInBreakDown() {
        cashInBreakDown.clear();
        updated = true;
        cashInBreakDownSerialized = false;
    }

    /**
     * True when the cash in breakdown changed after the last written event for this object.
     */
    public boolean isCashInBreakDownNew() {
        return !cashInBreakDownSerialized;
    }

    /**
     * Domestic value held in totals. calculateTotals builds it from subtotal plus gratuity plus
     * tip of domestic cash payments, minus change, with refunds negative.
     */
    public long getCalculatedCashOutAmount() {
        return totals.getCalculatedCashOutAmount();
    }

    /**
     * Returns 0 when the code has no foreign totals entry.
     */
    public long getCalculatedCashOutAmount(String currencyCode) {
        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        return fct == null ? 0 :  fct.getCalculatedCashOutAmount();
    }

    /**
     * Creates the entry for a new code. Unlike most setters in this class, it does not set
     * updated.
     */
    public void setCalculatedCashOutAmount(String currencyCode, long calculatedCashOutAmount) {
        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        if(fct == null) {
            fct = new ForeignCurrencyCashOutTotals();
            foreignCurrencyTotals.put(currencyCode, fct);
        }
        fct.setCalculatedCashOutAmount(calculatedCashOutAmount);
    }

    /**
     * Read from selectionCreatorTotals. calculateSelectionCreatorTotals never fills that field, so
     * the value comes from setCashInOutSelectionCreatorTotals or from read.
     */
    public long getSelectionCreatorCalculatedCashOutAmount() {
        return selectionCreatorTotals.getCalculatedCashOutAmount();
    }

    public int getCashOutCount() {
        return cashOutCount;
    }

    /**
     * Returns 0 when the code has no foreign totals entry.
     */
    public int getCashOutCount(String currencyCode) {
        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        return fct == null ? 0 :  fct.getCashOutCount();
    }

    /**
     * The count only grows, except that -1 is always accepted to mark a postponed drawer cash out.
     * With 2 stored, 1 is ignored, while 3 and -1 are both taken. After -1, any count of 0 or more
     * is accepted again.
     */
    public void setCashOutCount(int cashOutCount) {
        if(this.cashOutCount < cashOutCount || cashOutCount == -1) {
            this.cashOutCount = cashOutCount;
            this.updated = true;
        }
    }

    public long getCashOutAmount() {
        return cashOutAmount;
    }

    public long getCashOutAmount(String currencyCode) {
        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        return fct == null ? 0 :  fct.getCashOutAmount();
    }

    /**
     * A value of 0 is never stored, so an amount once set can be changed to another non-zero value
     * but not cleared.
     */
    public void setCashOutAmount(long cashOutAmount) {
        if(this.cashOutAmount != cashOutAmount && cashOutAmount != 0) {
            this.cashOutAmount = cashOutAmount;
            this.updated = true;
        }
    }

    public Date getCashOutDate() {
        return cashOutDate;
    }

    /**
     * Same normalisation and null rule as setCashInDate.
     */
    public void setCashOutDate(Date cashOutDate) {
        if(cashOutDate != null) {
            Date date = DateUtils.stripMillis(cashOutDate);
            if(this.cashOutDate == null || !this.cashOutDate.equals(date)) {
                this.cashOutDate = date;
                this.updated = true;
            }
        }
    }

    public Terminal getCashOutTerminal() {
        return cashOutTerminal;
    }

    public void setCashOutTerminal(Terminal cashOutTerminal) {
        if(cashOutTerminal != null && (this.cashOutTerminal == null || !this.cashOutTerminal.equals(cashOutTerminal))) {
            this.cashOutTerminal = cashOutTerminal;
            this.updated = true;
        }
    }

    public User getCashOutForcedBy() {
        return cashOutForcedBy;
    }

    public void setCashOutForcedBy(User cashOutForcedBy) {
        if(cashOutForcedBy != null && (this.cashOutForcedBy == null || !this.cashOutForcedBy.equals(cashOutForcedBy))) {
            this.cashOutForcedBy = cashOutForcedBy;
            this.updated = true;
        }
    }

    /**
     * Returns a shallow copy: the outer map is new, but the inner breakdown maps are the live
     * ones.
     */
    public TreeMap<String, TreeMap<Long, Integer>> getCashOutBreakDownByCurrencyCode() {
        return new TreeMap<>(cashOutBreakDown);
    }

    /**
     * Returns the live inner map, or null when the code has no breakdown.
     */
    public TreeMap<Long, Integer> getCashOutBreakDown(String currencyCode) {
        return cashOutBreakDown.get(currencyCode);
    }

    /**
     * Ignores a null, empty or equal map. The argument is stored by reference, and the breakdown
     * is marked unserialized.
     */
    public void setCashOutBreakDown(String currencyCode, TreeMap<Long, Integer> cashOutBreakDown) {
        TreeMap<Long, Integer> cobd = this.cashOutBreakDown.get(currencyCode);
        if(cashOutBreakDown != null && cashOutBreakDown.size() > 0 &&
                (cobd == null || !cobd.equals(cashOutBreakDown))) {
            this.cashOutBreakDown.put(currencyCode, cashOutBreakDown);
            updated = true;
            cashOutBreakDownSerialized = false;
        }
    }

    /**
     * Creates the currency's map on first use. As with the cash in breakdown, the count for a
     * denomination is replaced, not summed.
     */
    public void addCashOutBreakDown(String currencyCode, long amount, int count) {
        TreeMap<Long, Integer> cobd = cashOutBreakDown.get(currencyCode);
        if(cobd == null) {
            cobd = new TreeMap<>();
            cashOutBreakDown.put(currencyCode, cobd);
        }
        cobd.put(amount, count);
        updated = true;
        cashOutBreakDownSerialized = false;
    }

    /**
     * Clears the breakdowns of every currency at once, not of a single code.
     */
    public void clearCashOutBreakDown() {
        cashOutBreakDown.clear();
        updated = true;
        cashOutBreakDownSerialized = false;
    }

    public boolean isCashOutBreakDownNew() {
        return !cashOutBreakDownSerialized;
    }

    /**
     * Shallow copy, as in getCashOutBreakDownByCurrencyCode.
     */
    public TreeMap<String, TreeMap<Long, Integer>> getCashOutRecoverShortageBreakDownByCurrencyCode() {
        return new TreeMap<>(cashOutRecoverShortageBreakDown);
    }

    public TreeMap<Long, Integer> getCashOutRecoverShortageBreakDown(String currencyCode) {
        return cashOutRecoverShortageBreakDown.get(currencyCode);
    }

    /**
     * Same rules as setCashOutBreakDown, applied to the recover shortage map and its own
     * serialized flag.
     */
    public void setCashOutRecoverShortageBreakDown(String currencyCode, TreeMap<Long, Integer> cashOutRecoverShortageBreakDown) {
        TreeMap<Long, Integer> cobd = this.cashOutRecoverShortageBreakDown.get(currencyCode);
        if(cashOutRecoverShortageBreakDown != null && cashOutRecoverShortageBreakDown.size() > 0 &&
                (cobd == null || !cobd.equals(cashOutRecoverShortageBreakDown))) {
            this.cashOutRecoverShortageBreakDown.put(currencyCode, cashOutRecoverShortageBreakDown);
            updated = true;
            cashOutRecoverShortageBreakDownSerialized = false;
        }
    }

    /**
     * cashOut calls this twice per currency with a shortfall, once for denomination 100 and once
     * for denomination 1. Each call replaces the count already held for that denomination.
     */
    public void addCashOutRecoverShortageBreakDown(String currencyCode, long amount, int count) {
        TreeMap<Long, Integer> cobd = cashOutRecoverShortageBreakDown.get(currencyCode);
        if(cobd == null) {
            cobd = new TreeMap<>();
            cashOutRecoverShortageBreakDown.put(currencyCode, cobd);
        }
        cobd.put(amount, count);
        updated = true;
        cashOutRecoverShortageBreakDownSerialized = false;
    }

    /**
     * Clears every currency's recover shortage entries at once.
     */
    public void clearCashOutRecoverShortageBreakDown() {
        cashOutRecoverShortageBreakDown.clear();
        updated = true;
        cashOutRecoverShortageBreakDownSerialized = false;
    }

    public boolean isCashOutRecoverShortageBreakDownNew() {
        return !cashOutRecoverShortageBreakDownSerialized;
    }

    /**
     * Sums only the entries flagged as interim deposits for the code. getPettyCashTotal sums the
     * others, so together the two cover every entry. An unknown code gives 0.
     */
    public long getInterimDepositTotal(String currencyCode) {
        long interimDepositTotal = 0;
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        if(p != null) {
            for(CashInOutPettyCash pc : p) {
                if(pc.isInterimDeposit()) {
                    interimDepositTotal += pc.getAmount();
                }
            }
        }
        return interimDepositTotal;
    }

    public long getPettyCashTotal(String currencyCode) {
        long pettyCashTotal = 0;
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        if(p != null) {
            for(CashInOutPettyCash pc : p) {
                if(!pc.isInterimDeposit()) {
                    pettyCashTotal += pc.getAmount();
                }
            }
        }
        return pettyCashTotal;
    }

    /**
     * Returns the live object, so changes made through it bypass the updated flag.
     */
    public CashInOutTotals getCashInOutTotals() {
        return totals;
    }

    protected void setCashInOutTotals(CashInOutTotals totals) {
        // equals() does not compare the calculated cash out amount, so it is checked separately
        if(totals != null && (this.totals == null || !this.totals.equals(totals) ||
                this.totals.getCalculatedCashOutAmount() != totals.getCalculatedCashOutAmount())) {
            this.totals = totals;
            updated = true;
        }
    }

    /**
     * Builds a fresh CashInOutTotals from the arguments, one per field, and passes it to the
     * protected setter, which replaces totals only when some field, calculatedCashOutAmount
     * included, differs. The parameters are all long and follow the field order of
     * CashInOutTotals, so two swapped arguments would compile and silently land in the wrong
     * fields.
     */
    public void setCashInOutTotals(long cashSubTotal, long cashGratuity,
            long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer,long nonCashSubTotal,
            long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount,
            long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip,
            long creditDiscountAmount, long extCreditSubTotal, long extCreditSurcharge,
            long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount,long debitSubTotal,
            long debitGratuity, long debitTip, long debitDiscountAmount, long extDebitSubTotal,
            long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount,long couponSubTotal,
            long couponGratuity, long couponTip, long checkSubTotal, long checkGratuity, long checkTip,
            long giftSubTotal, long giftGratuity, long giftTip, long extGiftSubTotal,
            long extGiftGratuity, long extGiftTip,long billSubTotal, long billGratuity, long billTip,
            long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip,
            long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity,
            long onlineCreditTip, long onlineCreditDiscountAmount,long playCardSubTotal,
            long playCardGratuity, long playCardTip, long nosherSubTotal, long nosherGratuity,
            long nosherTip, long otherSubTotal, long otherGratuity, long otherTip,
            long gratuityTaxAmount, long deliveryCharges, long calculatedCashOutAmount) {
        CashInOutTotals t = new CashInOutTotals();
        t.setCashSubTotal(cashSubTotal);
        t.setCashGratuity(cashGratuity);
        t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        t.setCashTip(cashTip);
        t.setCashTipInCashDrawer(cashTipInCashDrawer);
        t.setNonCashSubTotal(nonCashSubTotal);
        t.setNonCashSurcharge(nonCashSurcharge);
        t.setNonCashGratuity(nonCashGratuity);
        t.setNonCashTip(nonCashTip);
        t.setNonCashDiscountAmount(nonCashDiscountAmount);
        t.setCreditSubTotal(creditSubTotal);
        t.setCreditSurcharge(creditSurcharge);
        t.setCreditGratuity(creditGratuity);
        t.setCreditTip(creditTip);
        t.setCreditDiscountAmount(creditDiscountAmount);
        t.setExtCreditSubTotal(extCreditSubTotal);
        t.setExtCreditSurcharge(extCreditSurcharge);
        t.setExtCreditGratuity(extCreditGratuity);
        t.setExtCreditTip(extCreditTip);
        t.setExtCreditDiscountAmount(extCreditDiscountAmount);
        t.setDebitSubTotal(debitSubTotal);
        t.setDebitGratuity(debitGratuity);
        t.setDebitTip(debitTip);
        t.setDebitDiscountAmount(debitDiscountAmount);
        t.setExtDebitSubTotal(extDebitSubTotal);
        t.setExtDebitGratuity(extDebitGratuity);
        t.setExtDebitTip(extDebitTip);
        t.setExtDebitDiscountAmount(extDebitDiscountAmount);
        t.setCouponSubTotal(couponSubTotal);
        t.setCouponGratuity(couponGratuity);
        t.setCouponTip(couponTip);
        t.setCheckSubTotal(checkSubTotal);
        t.setCheckGratuity(checkGratuity);
        t.setCheckTip(checkTip);
        t.setGiftSubTotal(giftSubTotal);
        t.setGiftGratuity(giftGratuity);
        t.setGiftTip(giftTip);
        t.setExtGiftSubTotal(extGiftSubTotal);
        t.setExtGiftGratuity(extGiftGratuity);
        t.setExtGiftTip(extGiftTip);
        t.setBillSubTotal(billSubTotal);
        t.setBillGratuity(billGratuity);
        t.setBillTip(billTip);
        t.setRoomChargeSubTotal(roomChargeSubTotal);
        t.setRoomChargeGratuity(roomChargeGratuity);
        t.setRoomChargeTip(roomChargeTip);
        t.setOnlineCreditSubTotal(onlineCreditSubTotal);
        t.setOnlineCreditSurcharge(onlineCreditSurcharge);
        t.setOnlineCreditGratuity(onlineCreditGratuity);
        t.setOnlineCreditTip(onlineCreditTip);
        t.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        t.setPlayCardSubTotal(playCardSubTotal);
        t.setPlayCardGratuity(playCardGratuity);
        t.setPlayCardTip(playCardTip);
        t.setNosherSubTotal(nosherSubTotal);
        t.setNosherGratuity(nosherGratuity);
        t.setNosherTip(nosherTip);
        t.setOtherSubTotal(otherSubTotal);
        t.setOtherGratuity(otherGratuity);
        t.setOtherTip(otherTip);
        t.setGratuityTaxAmount(gratuityTaxAmount);
        t.setDeliveryCharges(deliveryCharges);
        t.setCalculatedCashOutAmount(calculatedCashOutAmount);
        setCashInOutTotals(t);
    }

    /**
     * Returns the live adjustment totals.
     */
    public CashInOutTotals getCashInOutAdjustmentTotals() {
        return adjustmentTotals;
    }

    /**
     * Replaces adjustmentTotals only when equals reports a difference. The long-argument overload
     * has no calculatedCashOutAmount parameter, so adjustments built there carry 0 in that field.
     */
    protected void setCashInOutAdjustmentTotals(CashInOutTotals adjustmentTotals) {
        if(adjustmentTotals != null && (this.adjustmentTotals == null || !this.adjustmentTotals.equals(adjustmentTotals))) {
            this.adjustmentTotals = adjustmentTotals;
            updated = true;
        }
    }


    /**
     * Same construction as setCashInOutTotals, without the calculated cash out amount.
     */
    public void setCashInOutAdjustmentTotals(long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer, long nonCashSubTotal, long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount, long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount, long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount, long debitSubTotal, long debitGratuity, long debitTip, long debitDiscountAmount, long extDebitSubTotal, long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount, long couponSubTotal, long couponGratuity, long couponTip, long checkSubTotal, long checkGratuity, long checkTip, long giftSubTotal, long giftGratuity, long giftTip, long extGiftSubTotal, long extGiftGratuity, long extGiftTip, long billSubTotal, long billGratuity, long billTip, long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip, long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip, long onlineCreditDiscountAmount, long playCardSubTotal, long playCardGratuity, long playCardTip, long nosherSubTotal, long nosherGratuity, long nosherTip, long otherSubTotal, long otherGratuity, long otherTip, long gratuityTaxAmount, long deliveryCharges) {
        CashInOutTotals t = new CashInOutTotals();
        t.setCashSubTotal(cashSubTotal);
        t.setCashGratuity(cashGratuity);
        t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        t.setCashTip(cashTip);
        t.setCashTipInCashDrawer(cashTipInCashDrawer);
        t.setNonCashSubTotal(nonCashSubTotal);
        t.setNonCashSurcharge(nonCashSurcharge);
        t.setNonCashGratuity(nonCashGratuity);
        t.setNonCashTip(nonCashTip);
        t.setNonCashDiscountAmount(nonCashDiscountAmount);
        t.setCreditSubTotal(creditSubTotal);
        t.setCreditSurcharge(creditSurcharge);
        t.setCreditGratuity(creditGratuity);
        t.setCreditTip(creditTip);
        t.setCreditDiscountAmount(creditDiscountAmount);
        t.setExtCreditSubTotal(extCreditSubTotal);
        t.setExtCreditSurcharge(extCreditSurcharge);
        t.setExtCreditGratuity(extCreditGratuity);
        t.setExtCreditTip(extCreditTip);
        t.setExtCreditDiscountAmount(extCreditDiscountAmount);
        t.setDebitSubTotal(debitSubTotal);
        t.setDebitGratuity(debitGratuity);
        t.setDebitTip(debitTip);
        t.setDebitDiscountAmount(debitDiscountAmount);
        t.setExtDebitSubTotal(extDebitSubTotal);
        t.setExtDebitGratuity(extDebitGratuity);
        t.setExtDebitTip(extDebitTip);
        t.setExtDebitDiscountAmount(extDebitDiscountAmount);
        t.setCouponSubTotal(couponSubTotal);
        t.setCouponGratuity(couponGratuity);
        t.setCouponTip(couponTip);
        t.setCheckSubTotal(checkSubTotal);
        t.setCheckGratuity(checkGratuity);
        t.setCheckTip(checkTip);
        t.setGiftSubTotal(giftSubTotal);
        t.setGiftGratuity(giftGratuity);
        t.setGiftTip(giftTip);
        t.setExtGiftSubTotal(extGiftSubTotal);
        t.setExtGiftGratuity(extGiftGratuity);
        t.setExtGiftTip(extGiftTip);
        t.setBillSubTotal(billSubTotal);
        t.setBillGratuity(billGratuity);
        t.setBillTip(billTip);
        t.setRoomChargeSubTotal(roomChargeSubTotal);
        t.setRoomChargeGratuity(roomChargeGratuity);
        t.setRoomChargeTip(roomChargeTip);
        t.setOnlineCreditSubTotal(onlineCreditSubTotal);
        t.setOnlineCreditSurcharge(onlineCreditSurcharge);
        t.setOnlineCreditGratuity(onlineCreditGratuity);
        t.setOnlineCreditTip(onlineCreditTip);
        t.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        t.setPlayCardSubTotal(playCardSubTotal);
        t.setPlayCardGratuity(playCardGratuity);
        t.setPlayCardTip(playCardTip);
        t.setNosherSubTotal(nosherSubTotal);
        t.setNosherGratuity(nosherGratuity);
        t.setNosherTip(nosherTip);
        t.setOtherSubTotal(otherSubTotal);
        t.setOtherGratuity(otherGratuity);
        t.setOtherTip(otherTip);
        t.setGratuityTaxAmount(gratuityTaxAmount);
        t.setDeliveryCharges(deliveryCharges);
        setCashInOutAdjustmentTotals(t);
    }


    public CashInOutTotals getCashInOutSelectionCreatorTotals() {
        return selectionCreatorTotals;
    }

    /**
     * Like setCashInOutTotals, this also compares calculatedCashOutAmount, which equals leaves
     * out. A change in that one field still replaces the totals.
     */
    protected void setCashInOutSelectionCreatorTotals(CashInOutTotals selectionCreatorTotals) {
        if (selectionCreatorTotals != null && (this.selectionCreatorTotals == null || !this.selectionCreatorTotals.equals(selectionCreatorTotals) || this.selectionCreatorTotals.getCalculatedCashOutAmount() != selectionCreatorTotals.getCalculatedCashOutAmount())) {
            this.selectionCreatorTotals = selectionCreatorTotals;
            updated = true;
        }
    }

    /**
     * Same construction as setCashInOutTotals, applied to the selection creator totals.
     */
    public void setCashInOutSelectionCreatorTotals(long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer, long nonCashSubTotal, long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount, long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount, long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount, long debitSubTotal, long debitGratuity, long debitTip, long debitDiscountAmount, long extDebitSubTotal, long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount, long couponSubTotal, long couponGratuity, long couponTip, long checkSubTotal, long checkGratuity, long checkTip, long giftSubTotal, long giftGratuity, long giftTip, long extGiftSubTotal, long extGiftGratuity, long extGiftTip, long billSubTotal, long billGratuity, long billTip, long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip, long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip, long onlineCreditDiscountAmount, long playCardSubTotal, long playCardGratuity, long playCardTip, long nosherSubTotal, long nosherGratuity, long nosherTip, long otherSubTotal, long otherGratuity, long otherTip, long gratuityTaxAmount, long deliveryCharges, long calculatedCashOutAmount) {
        CashInOutTotals t = new CashInOutTotals();
        t.setCashSubTotal(cashSubTotal);
        t.setCashGratuity(cashGratuity);
        t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        t.setCashTip(cashTip);
        t.setCashTipInCashDrawer(cashTipInCashDrawer);
        t.setNonCashSubTotal(nonCashSubTotal);
        t.setNonCashSurcharge(nonCashSurcharge);
        t.setNonCashGratuity(nonCashGratuity);
        t.setNonCashTip(nonCashTip);
        t.setNonCashDiscountAmount(nonCashDiscountAmount);
        t.setCreditSubTotal(creditSubTotal);
        t.setCreditSurcharge(creditSurcharge);
        t.setCreditGratuity(creditGratuity);
        t.setCreditTip(creditTip);
        t.setCreditDiscountAmount(creditDiscountAmount);
        t.setExtCreditSubTotal(extCreditSubTotal);
        t.setExtCreditSurcharge(extCreditSurcharge);
        t.setExtCreditGratuity(extCreditGratuity);
        t.setExtCreditTip(extCreditTip);
        t.setExtCreditDiscountAmount(extCreditDiscountAmount);
        t.setDebitSubTotal(debitSubTotal);
        t.setDebitGratuity(debitGratuity);
        t.setDebitTip(debitTip);
        t.setDebitDiscountAmount(debitDiscountAmount);
        t.setExtDebitSubTotal(extDebitSubTotal);
        t.setExtDebitGratuity(extDebitGratuity);
        t.setExtDebitTip(extDebitTip);
        t.setExtDebitDiscountAmount(extDebitDiscountAmount);
        t.setCouponSubTotal(couponSubTotal);
        t.setCouponGratuity(couponGratuity);
        t.setCouponTip(couponTip);
        t.setCheckSubTotal(checkSubTotal);
        t.setCheckGratuity(checkGratuity);
        t.setCheckTip(checkTip);
        t.setGiftSubTotal(giftSubTotal);
        t.setGiftGratuity(giftGratuity);
        t.setGiftTip(giftTip);
        t.setExtGiftSubTotal(extGiftSubTotal);
        t.setExtGiftGratuity(extGiftGratuity);
        t.setExtGiftTip(extGiftTip);
        t.setBillSubTotal(billSubTotal);
        t.setBillGratuity(billGratuity);
        t.setBillTip(billTip);
        t.setRoomChargeSubTotal(roomChargeSubTotal);
        t.setRoomChargeGratuity(roomChargeGratuity);
        t.setRoomChargeTip(roomChargeTip);
        t.setOnlineCreditSubTotal(onlineCreditSubTotal);
        t.setOnlineCreditSurcharge(onlineCreditSurcharge);
        t.setOnlineCreditGratuity(onlineCreditGratuity);
        t.setOnlineCreditTip(onlineCreditTip);
        t.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        t.setPlayCardSubTotal(playCardSubTotal);
        t.setPlayCardGratuity(playCardGratuity);
        t.setPlayCardTip(playCardTip);
        t.setNosherSubTotal(nosherSubTotal);
        t.setNosherGratuity(nosherGratuity);
        t.setNosherTip(nosherTip);
        t.setOtherSubTotal(otherSubTotal);
        t.setOtherGratuity(otherGratuity);
        t.setOtherTip(otherTip);
        t.setGratuityTaxAmount(gratuityTaxAmount);
        t.setDeliveryCharges(deliveryCharges);
        t.setCalculatedCashOutAmount(calculatedCashOutAmount);
        setCashInOutSelectionCreatorTotals(t);
    }

    public CashInOutTotals getCashInOutSelectionCreatorAdjustmentTotals() {
        return selectionCreatorAdjustmentTotals;
    }

    /**
     * Compares with equals only, like the adjustment setter for the base totals.
     */
    protected void setCashInOutSelectionCreatorAdjustmentTotals(CashInOutTotals selectionCreatorAdjustmentTotals) {
        if (selectionCreatorAdjustmentTotals != null && (this.selectionCreatorAdjustmentTotals == null || !this.selectionCreatorAdjustmentTotals.equals(selectionCreatorAdjustmentTotals))) {
            this.selectionCreatorAdjustmentTotals = selectionCreatorAdjustmentTotals;
            updated = true;
        }
    }

    /**
     * Same construction as setCashInOutAdjustmentTotals, for the selection creator pair.
     */
    public void setCashInOutSelectionCreatorAdjustmentTotals(long cashSubTotal, long cashGratuity, long cashGratuityInCashDrawer, long cashTip, long cashTipInCashDrawer, long nonCashSubTotal, long nonCashSurcharge, long nonCashGratuity, long nonCashTip, long nonCashDiscountAmount, long creditSubTotal, long creditSurcharge, long creditGratuity, long creditTip, long creditDiscountAmount, long extCreditSubTotal, long extCreditSurcharge, long extCreditGratuity, long extCreditTip, long extCreditDiscountAmount, long debitSubTotal, long debitGratuity, long debitTip, long debitDiscountAmount, long extDebitSubTotal, long extDebitGratuity, long extDebitTip, long extDebitDiscountAmount, long couponSubTotal, long couponGratuity, long couponTip, long checkSubTotal, long checkGratuity, long checkTip, long giftSubTotal, long giftGratuity, long giftTip, long extGiftSubTotal, long extGiftGratuity, long extGiftTip, long billSubTotal, long billGratuity, long billTip, long roomChargeSubTotal, long roomChargeGratuity, long roomChargeTip, long onlineCreditSubTotal, long onlineCreditSurcharge, long onlineCreditGratuity, long onlineCreditTip, long onlineCreditDiscountAmount, long playCardSubTotal, long playCardGratuity, long playCardTip, long nosherSubTotal, long nosherGratuity, long nosherTip, long otherSubTotal, long otherGratuity, long otherTip, long gratuityTaxAmount, long deliveryCharges) {
        CashInOutTotals t = new CashInOutTotals();
        t.setCashSubTotal(cashSubTotal);
        t.setCashGratuity(cashGratuity);
        t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer);
        t.setCashTip(cashTip);
        t.setCashTipInCashDrawer(cashTipInCashDrawer);
        t.setNonCashSubTotal(nonCashSubTotal);
        t.setNonCashSurcharge(nonCashSurcharge);
        t.setNonCashGratuity(nonCashGratuity);
        t.setNonCashTip(nonCashTip);
        t.setNonCashDiscountAmount(nonCashDiscountAmount);
        t.setCreditSubTotal(creditSubTotal);
        t.setCreditSurcharge(creditSurcharge);
        t.setCreditGratuity(creditGratuity);
        t.setCreditTip(creditTip);
        t.setCreditDiscountAmount(creditDiscountAmount);
        t.setExtCreditSubTotal(extCreditSubTotal);
        t.setExtCreditSurcharge(extCreditSurcharge);
        t.setExtCreditGratuity(extCreditGratuity);
        t.setExtCreditTip(extCreditTip);
        t.setExtCreditDiscountAmount(extCreditDiscountAmount);
        t.setDebitSubTotal(debitSubTotal);
        t.setDebitGratuity(debitGratuity);
        t.setDebitTip(debitTip);
        t.setDebitDiscountAmount(debitDiscountAmount);
        t.setExtDebitSubTotal(extDebitSubTotal);
        t.setExtDebitGratuity(extDebitGratuity);
        t.setExtDebitTip(extDebitTip);
        t.setExtDebitDiscountAmount(extDebitDiscountAmount);
        t.setCouponSubTotal(couponSubTotal);
        t.setCouponGratuity(couponGratuity);
        t.setCouponTip(couponTip);
        t.setCheckSubTotal(checkSubTotal);
        t.setCheckGratuity(checkGratuity);
        t.setCheckTip(checkTip);
        t.setGiftSubTotal(giftSubTotal);
        t.setGiftGratuity(giftGratuity);
        t.setGiftTip(giftTip);
        t.setExtGiftSubTotal(extGiftSubTotal);
        t.setExtGiftGratuity(extGiftGratuity);
        t.setExtGiftTip(extGiftTip);
        t.setBillSubTotal(billSubTotal);
        t.setBillGratuity(billGratuity);
        t.setBillTip(billTip);
        t.setRoomChargeSubTotal(roomChargeSubTotal);
        t.setRoomChargeGratuity(roomChargeGratuity);
        t.setRoomChargeTip(roomChargeTip);
        t.setOnlineCreditSubTotal(onlineCreditSubTotal);
        t.setOnlineCreditSurcharge(onlineCreditSurcharge);
        t.setOnlineCreditGratuity(onlineCreditGratuity);
        t.setOnlineCreditTip(onlineCreditTip);
        t.setOnlineCreditDiscountAmount(onlineCreditDiscountAmount);
        t.setPlayCardSubTotal(playCardSubTotal);
        t.setPlayCardGratuity(playCardGratuity);
        t.setPlayCardTip(playCardTip);
        t.setNosherSubTotal(nosherSubTotal);
        t.setNosherGratuity(nosherGratuity);
        t.setNosherTip(nosherTip);
        t.setOtherSubTotal(otherSubTotal);
        t.setOtherGratuity(otherGratuity);
        t.setOtherTip(otherTip);
        t.setGratuityTaxAmount(gratuityTaxAmount);
        t.setDeliveryCharges(deliveryCharges);
        setCashInOutSelectionCreatorAdjustmentTotals(t);
    }

    /**
     * Returns the live map, so entries put through it bypass updated.
     */
    public TreeMap<String,ForeignCurrencyCashOutTotals> getForeignCurrencyTotals() {
        return foreignCurrencyTotals;
    }

    public ForeignCurrencyCashOutTotals getForeignCurrencyTotals(String currencyCode) {
        return foreignCurrencyTotals.get(currencyCode);
    }

    /**
     * Replaces the entry for the code when the new totals differ.
     * ForeignCurrencyCashOutTotals.equals compares all four of its fields.
     */
    protected void setForeignCurrencyCashOutTotals(String currencyCode, ForeignCurrencyCashOutTotals totals) {
        if (totals != null && (foreignCurrencyTotals.get(currencyCode) == null || !foreignCurrencyTotals.get(currencyCode).equals(totals))) {
            foreignCurrencyTotals.put(currencyCode, totals);
            updated = true;
        }
    }

    /**
     * Replaces the whole map by reference when it differs from the current one.
     */
    protected void setForeignCurrencyCashOutTotals(TreeMap<String,ForeignCurrencyCashOutTotals> totals) {
        if (totals != null && (foreignCurrencyTotals == null || !foreignCurrencyTotals.equals(totals))) {
            foreignCurrencyTotals = totals;
            updated = true;
        }
    }

    /**
     * Builds the entry through the nested setters, so a count below 1 other than -1 stays 0 and a
     * cashOutAmount of 0 stays 0. It is then stored through the protected setter.
     */
    public void setForeignCurrencyCashOutTotals(String currencyCode, long cashTendered, long calculatedCashOutAmount, int cashOutCount, long cashOutAmount) {
        ForeignCurrencyCashOutTotals t = new ForeignCurrencyCashOutTotals();
        t.setCashTendered(cashTendered);
        t.setCalculatedCashOutAmount(calculatedCashOutAmount);
        t.setCashOutCount(cashOutCount);
        t.setCashOutAmount(cashOutAmount);
        setForeignCurrencyCashOutTotals(currencyCode, t);
    }

    public TreeMap<String,Long> getAdjustmentForeignCurrencyTendered() {
        return adjustmentForeignCurrencyTendered;
    }

    /**
     * Returns null for an unknown code. read fills in 0 for every code in foreignCurrencyTotals.
     */
    public Long getAdjustmentForeignCurrencyTendered(String currencyCode) {
        return adjustmentForeignCurrencyTendered.get(currencyCode);
    }

    /**
     * Replaces the whole map by reference when it differs.
     */
    protected void setAdjustmentForeignCurrencyTendered(TreeMap<String,Long> tendered) {
        if (tendered != null && (adjustmentForeignCurrencyTendered == null || !adjustmentForeignCurrencyTendered.equals(tendered))) {
            adjustmentForeignCurrencyTendered = tendered;
            updated = true;
        }
    }

    /**
     * Stores the amount when the code is new or its value differs, and sets updated only in that
     * case.
     */
    public void setAdjustmentForeignCurrencyTendered(String currencyCode, long cashTendered) {
        Long t = adjustmentForeignCurrencyTendered.get(currencyCode);
        if(t == null || t.longValue() != cashTendered) {
            adjustmentForeignCurrencyTendered.put(currencyCode, cashTendered);
            updated = true;
        }
    }

    /**
     * Wraps the live totals and foreign map without copying them.
     */
    public CalculatedCashInOutTotals getCalculatedTotals() {
        return new CalculatedCashInOutTotals(totals, foreignCurrencyTotals);
    }

    public boolean isPaymentsByOrderCreator() {
        return paymentsByOrderCreator;
    }

    public void setPaymentsByOrderCreator(boolean paymentsByOrderCreator) {
        if(this.paymentsByOrderCreator != paymentsByOrderCreator) {
            this.paymentsByOrderCreator = paymentsByOrderCreator;
            updated = true;
        }
    }

    public boolean isGratuityAndTipBySelectionCreator() {
        return gratuityAndTipBySelectionCreator;
    }

    public void setGratuityAndTipBySelectionCreator(boolean gratuityAndTipBySelectionCreator) {
        if (this.gratuityAndTipBySelectionCreator != gratuityAndTipBySelectionCreator) {
            this.gratuityAndTipBySelectionCreator = gratuityAndTipBySelectionCreator;
            updated = true;
        }
    }

    /**
     * Tries both registers. Each one decides separately whether this shift answers for the
     * payment, so a payment can land in one, both or neither.
     */
    public void add(Payment payment) {
        addPaymentSubTotal(payment);
        addPaymentGratuityAndTip(payment);
    }

    /**
     * Adds only a non-null payment that this shift is responsible for and that is not yet listed.
     * It is keyed by payment remote id, with the order remote id as value, and registered with the
     * store. Returns true only when it was actually added.
     */
    public boolean addPaymentSubTotal(Payment payment) {
        boolean added = false;
        if (payment != null && isResponsibleForSubTotal(payment) && !paymentsSubTotal.containsKey(payment.getRemoteId())) {
            paymentsSubTotal.put(payment.getRemoteId(), payment.getOrder().getRemoteId());
            store.addCashedOutSubTotal(payment.getRemoteId(), this);
            updated = true;
            added = true;
        }
        return added;
    }

    /**
     * Adds by ids alone, without the responsibility check, and informs the store. read uses this
     * overload.
     */
    public boolean addPaymentSubTotal(String remoteId, String orderRemoteId) {
        return addPaymentSubTotal(remoteId, orderRemoteId, true);
    }

    /**
     * With informStore false, only the local register changes. A repeated id is ignored either
     * way.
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

    /**
     * Same as addPaymentSubTotal(Payment), but gated by receivesGratuityAndTip and registered in
     * the store's gratuity and tip register.
     */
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

    /**
     * Removes the payment from both registers. The payment must not be null, since its remote id
     * is read.
     */
    public void remove(Payment payment) {
        removePaymentSubTotal(payment);
        removePaymentGratuityAndTip(payment);
    }

    /**
     * Deregisters from the store only when the id was actually held here, and reports whether it
     * was.
     */
    public boolean removePaymentSubTotal(Payment payment) {
        boolean removed = false;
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

    /**
     * Ids from both registers, each listed once.
     */
    public Iterable<String> getPayments() {
        return getPaymentsHashtable().keySet();
    }

    /**
     * Iterates a copy, so callers may add or remove payments while looping.
     */
    public Iterable<String> getPaymentsSubTotal() {
        return new Hashtable<String, String>(paymentsSubTotal).keySet();
    }

    public Iterable<String> getPaymentsGratuityAndTip() {
        return new Hashtable<String, String>(paymentsGratuityAndTip).keySet();
    }

    /**
     * Merged copy of both registers. An id held in both appears once, with the order id from the
     * gratuity register, which is put last.
     */
    public Hashtable<String, String> getPaymentsHashtable() {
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

    /**
     * Deregisters every id from the store before clearing. updated is set only for a register that
     * was not already empty.
     */
    public void removeAllPayments() {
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

    /**
     * Runs after a write. Only when the event's source is this object are the three breakdowns
     * marked serialized and every petty cash entry's updated flag cleared; other events only reach
     * the inherited handler.
     */
    @Override
    public void written(EventObject event) {
        super.written(event);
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

    /**
     * Takes effect only once: after cashInDate is set, later calls change nothing. The setters
     * ignore null arguments, so for example a missing forcing user leaves that field empty. The
     * cash in date is the current time.
     */
    public void cashIn(
            CashDrawer cashDrawer,
            long cashInAmount,
            Terminal cashInTerminal,
            User cashInForcedBy,
            TreeMap<Long, Integer> cashInBreakDown) {

        if (cashInDate == null) {
            setCashDrawer(cashDrawer);
            setCashInAmount(cashInAmount);
            setCashInTerminal(cashInTerminal);
            setCashInBreakDown(cashInBreakDown);
            setCashInDate(new Date());
            setCashInForcedBy(cashInForcedBy);
        }

    }

    /**
     * Records a join to a tip pool at the given date, without drawer, amount or breakdown. Like
     * cashIn, it acts only while no cash in date exists.
     */
    public void tipPoolAddUser(
            Terminal cashInTerminal,
            User cashInForcedBy,
            String tipPoolRemoteId,
            String tipPoolName,
            int tipPoolWeight,
            Date cashInDate) {

        if (this.cashInDate == null) {
            setCashInTerminal(cashInTerminal);
            setCashInDate(cashInDate);
            setCashInForcedBy(cashInForcedBy);
            setTipPoolRemoteId(tipPoolRemoteId);
            setTipPoolName(tipPoolName);
            setTipPoolWeight(tipPoolWeight);
        }

    }

    /**
     * Cash out stamped with the current time.
     */
    public void cashOut(
            int cashOutCount,
            long cashOutAmount,
            Terminal cashOutTerminal,
            User cashOutForcedBy,
            TreeMap<Long, Integer> cashOutBreakDown) {

        cashOut(cashOutCount, cashOutAmount, cashOutTerminal, cashOutForcedBy, cashOutBreakDown, new Date());

    }

    /**
     * Acts when the record is not cashed out yet, or while a drawer cash out is postponed, so a
     * postponed cash out can be completed by a later call. Counts and amounts pass through their
     * setters, so a lower count or a zero amount is ignored. The cash out date is set last.
     */
    public void cashOut(
            int cashOutCount,
            long cashOutAmount,
            Terminal cashOutTerminal,
            User cashOutForcedBy,
            TreeMap<Long, Integer> cashOutBreakDown,
            Date cashOutDate) {

        if (this.cashOutDate == null || isCashDrawerCashOutPostponed()) {
            setCashOutCount(cashOutCount);
            // A count of 0 is a deassignment. The domestic calculated amount is cleared, and the
            // shortage step below is skipped because it needs a positive count.
            if (cashOutCount == 0) {
                totals.setCalculatedCashOutAmount(0L);
            }
            setCashOutAmount(cashOutAmount);
            setCashOutTerminal(cashOutTerminal);
            setCashOutForcedBy(cashOutForcedBy);
            // The domestic counted breakdown is filed under this record's own currency code.
            setCashOutBreakDown(currencyCode, cashOutBreakDown);
            // Cash Out Drawer Recover Shortage
            if (cashDrawer != null && cashOutCount > 0 && Boolean.parseBoolean(store.getParam("CASH_OUT_DRAWER_RECOVER_SHORTAGE"))) {

                long calculatedCashOutAmount = getCalculatedCashOutAmount();
                // Example: calculated 12345 and counted 12000 give a diff of 345, stored as 3
                // pieces of 100 and 45 pieces of 1. A diff that is an exact multiple of 100 still
                // stores a count of 0 for denomination 1.
                long diff = calculatedCashOutAmount - getBreakDownTotal(cashOutBreakDown);
                if (diff > 0) {
                    addCashOutRecoverShortageBreakDown(currencyCode, 100, (int) (diff - diff % 100) / 100);
                    addCashOutRecoverShortageBreakDown(currencyCode, 1, (int) (diff % 100));
                }

                // A foreign code without a counted breakdown counts as 0, so its whole calculated
                // amount is recorded as shortage.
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
            setCashOutDate(cashOutDate);
        }

    }

    /**
     * Creates the foreign entry if needed and applies count and amount through its setters, so a
     * lower count or a zero amount is ignored. updated is set even then, and the breakdown is
     * stored under the given code.
     */
    public void cashOutForeignCurrency(String currencyCode, int cashOutCount, long cashOutAmount, TreeMap<Long, Integer> cashOutBreakDown) throws Exception {

        ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
        if (fct == null) {
            fct = new ForeignCurrencyCashOutTotals();
            foreignCurrencyTotals.put(currencyCode, fct);
        }
        fct.setCashOutCount(cashOutCount);
        fct.setCashOutAmount(cashOutAmount);
        updated = true;
        setCashOutBreakDown(currencyCode, cashOutBreakDown);

    }

    /**
     * Cash the shift owes: the cash subtotal plus its adjustments, less cash gratuity and tips
     * that went into a cash drawer. Optionally it also deducts non-cash gratuity and tips net of
     * card discount, and delivery charges. In selection creator mode the deductions come from the
     * selection creator pair, while the cash subtotal still comes from totals and
     * adjustmentTotals.
     */
    public long getCashDue(boolean payOutNonCashTips, boolean payOutDeliveryCharges) {

        long cashDue;
        if (gratuityAndTipBySelectionCreator) {
            cashDue = totals.getCashSubTotal()
                    - selectionCreatorTotals.getCashGratuityInCashDrawer()
                    - selectionCreatorTotals.getCashTipInCashDrawer()
                    + adjustmentTotals.getCashSubTotal()
                    - selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()
                    - selectionCreatorAdjustmentTotals.getCashTipInCashDrawer();
            if (payOutNonCashTips) {
                // Discount amounts reduce what is deducted. Example: cash subtotal 5000 with
                // in-drawer gratuity 300 and tip 200 gives 4500. Non-cash gratuity 400, tip 100
                // and discount 15 then deduct 485, leaving 4015.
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
            // Same formula on totals and adjustmentTotals when gratuity and tip follow the
            // payments rather than the selection creator.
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
            // Math.round on cashDue / 100.0 rounds halves upward: 4015 gives 4000, 4050 gives
            // 4100, and -4050 gives -4000.
            cashDue = 100 * Math.round(cashDue / 100.0);
        }

        return cashDue;

    }

    /**
     * A payment taken into a cash drawer belongs to the record holding that same drawer. A payment
     * without a drawer belongs to the user who owns its order, or who created it when
     * paymentsByOrderCreator is false. A drawer payment therefore never matches a record without
     * that drawer. Neither side may be null, since the payment's order and creator are
     * dereferenced.
     */
    public boolean isResponsibleForSubTotal(Payment payment) {
        return (payment.getCashDrawer() != null && cashDrawer != null && payment.getCashDrawer().equals(cashDrawer))
                || (payment.getCashDrawer() == null
                && ((paymentsByOrderCreator
                && payment.getOrder().getOwner() != null
                && payment.getOrder().getOwner().equals(user))
                || (!paymentsByOrderCreator
                && payment.getCreatedBy().equals(user))));
    }

    /**
     * Static form that reads the store parameter on each call. It returns null for drawer
     * payments, whose subtotal follows the drawer rather than a user.
     */
    public static User getResponsibleUserForSubTotal(Store store, Payment payment) {
        User responsibleUser = null;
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
     * Unlike the subtotal rule, this ignores the cash drawer, so gratuity and tip follow the order
     * owner or the payment creator even for drawer payments.
     */
    public boolean receivesGratuityAndTip(Payment payment) {
        return (paymentsByOrderCreator
                && payment.getOrder().getOwner() != null
                && payment.getOrder().getOwner().equals(user))
                || (!paymentsByOrderCreator
                && payment.getCreatedBy().equals(user));
    }

    /**
     * Static form of receivesGratuityAndTip that reads the store parameter directly instead of any
     * record's stored flag.
     */
    public static User getReceiverOfGratuityAndTip(Store store, Payment payment) {
        User receiver;
        if (Boolean.parseBoolean(store.getParam("PAYMENTS_BY_ORDER_CREATOR"))) {
            receiver = payment.getOrder().getOwner();
        } else {
            receiver = payment.getCreatedBy();
        }
        return receiver;
    }

    /**
     * Looks a payment up in order of preference: through the OrderManager, using the order id
     * stored in source; otherwise in the given table; otherwise in the store. Returns null when
     * the order or the payment cannot be found.
     */
    protected Payment getPayment(OrderManager orderManager, Hashtable<String, Payment> payments, Hashtable<String, String> source, String remoteId) {
        Payment payment;
        String orderRemoteId = source.get(remoteId);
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

    /**
     * Entry points that choose the payment source. The full form prefers the OrderManager, then
     * the table, then the store.
     */
    public CalculatedCashInOutTotals calculateTotals(OrderManager orderManager) {
        return calculateTotals(orderManager, null);
    }

    public CalculatedCashInOutTotals calculateTotals(Hashtable<String, Payment> payments) {
        return calculateTotals(null, payments);
    }

    public CalculatedCashInOutTotals calculateTotals() {
        return calculateTotals(null, null);
    }

    /**
     * Calculates all totals for current selection passed payments list
     *
     * @param payments list
     * @return totals
     */
    protected CalculatedCashInOutTotals calculateTotals(OrderManager orderManager, Hashtable<String, Payment> payments) {
        // Rebuilds the totals from scratch from the two registers and returns them without
        // touching the stored fields. Void and unresolvable payments are skipped. The subtotal
        // loop books domestic cash, foreign cash tendered and change. The gratuity loop books
        // gratuity tax, cash gratuity and tip, and every non-cash amount by payment type.
        CalculatedCashInOutTotals tmpCalculatedTotals = new CalculatedCashInOutTotals();
        CashInOutTotals tmpTotals = tmpCalculatedTotals.cashInOutTotals;
        // Delivery charges are collected only when this parameter is true and the record has no
        // cash drawer.
        boolean payOutDeliveryCharge = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));

        // Iterates the live register, so the register must not change while a calculation runs.
        for (String remoteId : paymentsSubTotal.keySet()) {
            Payment payment = getPayment(orderManager, payments, paymentsSubTotal, remoteId);
            if (payment != null && !payment.isVoid()) {
                // Every amount from a refund order is added with its sign flipped. Change is
                // the exception; it is handled separately below.
                int multiplier = payment.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1;
                if (payment.getType() == Payment.PAYMENT_CASH) {
                    // Domestic cash adds its subtotal to cashSubTotal, while the calculated cash
                    // out amount also takes gratuity and tip.
                    if (payment.getForeignCurrencyCode() == null) {
                        tmpTotals.setCashSubTotal(tmpTotals.getCashSubTotal()
                                + multiplier * payment.getSubTotal());
                        // Domestic cash out counts subtotal, gratuity and tip together. For
                        // example, 1000 + 150 + 50 gives 1200, or -1200 for a refund order.
                        tmpTotals.setCalculatedCashOutAmount(tmpTotals.getCalculatedCashOutAmount()
                                + (multiplier * (payment.getSubTotal() + payment.getGratuity() + payment.getTip())));
                    } else {
                        ForeignCurrencyCashOutTotals tmpForeignCurrencyCashOutTotals
                                = tmpCalculatedTotals.foreignCurrencyTotals.get(payment.getForeignCurrencyCode());
                        if (tmpForeignCurrencyCashOutTotals == null) {
                            tmpForeignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
                            tmpCalculatedTotals.foreignCurrencyTotals.put(payment.getForeignCurrencyCode(), tmpForeignCurrencyCashOutTotals);
                        }
                        // Foreign cash is tracked only in its own currency. The tendered amount
                        // feeds both the cash tendered and the calculated cash out amount of that
                        // currency's entry, and nothing is added to the domestic subtotal.
                        tmpForeignCurrencyCashOutTotals.setCashTendered(tmpForeignCurrencyCashOutTotals.getCashTendered()
                                + (multiplier * payment.getForeignCurrencyTendered()));
                        tmpForeignCurrencyCashOutTotals.setCalculatedCashOutAmount(tmpForeignCurrencyCashOutTotals.getCalculatedCashOutAmount()
                                + (multiplier * payment.getForeignCurrencyTendered()));
                        // Change is always given in domestic cash, so it reduces the domestic
                        // totals even for a foreign-currency payment. It is skipped for refund
                        // orders and is never multiplied.
                        if (payment.getChange() != 0 && payment.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                            // Example: 20 tendered in a foreign currency with 300 change in
                            // domestic cash lowers the domestic subtotal and calculated amount by
                            // 300 each.
                            tmpTotals.setCashSubTotal(tmpTotals.getCashSubTotal()
                                    - payment.getChange());
                            tmpTotals.setCalculatedCashOutAmount(tmpTotals.getCalculatedCashOutAmount()
                                    - payment.getChange());
                        }
                    }

                } else if (payment.getChange() != 0 && payment.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                    // Change on a non-cash payment reduces domestic cash in the same way, again
                    // only for non-refund orders.
                    tmpTotals.setCashSubTotal(tmpTotals.getCashSubTotal()
                            - payment.getChange());
                    tmpTotals.setCalculatedCashOutAmount(tmpTotals.getCalculatedCashOutAmount()
                            - payment.getChange());
                }

                // The delivery charge is counted at most once per order: only for the order's
                // first non-void payment, only on the owner's record, and without the refund
                // multiplier.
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

        // Iterates the live gratuity register. A payment held in both registers is visited in both
        // loops, but each loop books different fields.
        for (String remoteId : paymentsGratuityAndTip.keySet()) {
            Payment payment = getPayment(orderManager, payments, paymentsGratuityAndTip, remoteId);
            if (payment != null && !payment.isVoid()) {
                int multiplier = payment.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1;
                // getGratuityTaxAmount returns the order's tax only for its first non-void payment
                // with a gratuity, so each order's tax is counted once.
                long gratuityTaxAmount = getGratuityTaxAmount(payment);
                tmpTotals.setGratuityTaxAmount(tmpTotals.getGratuityTaxAmount()
                        + multiplier * gratuityTaxAmount);
                if (payment.getType() == Payment.PAYMENT_CASH) {
                    // Cash gratuity and tip are split by where the cash went. Without a drawer
                    // they go to cashGratuity and cashTip; with a drawer they go to the in-drawer
                    // fields, which getCashDue deducts.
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
                    // Non-cash subtotal and surcharge are booked here, in the gratuity loop, so
                    // they follow paymentsGratuityAndTip rather than paymentsSubTotal.
                    tmpTotals.setNonCashSubTotal(tmpTotals.getNonCashSubTotal()
                            + multiplier * payment.getSubTotal());
                    tmpTotals.setNonCashSurcharge(tmpTotals.getNonCashSurcharge()
                            + multiplier * payment.getSurcharge());

                    tmpTotals.setNonCashGratuity(tmpTotals.getNonCashGratuity()
                            + multiplier * payment.getGratuity());
                    tmpTotals.setNonCashTip(tmpTotals.getNonCashTip()
                            + multiplier * payment.getTip());

                    // Cash never reaches this switch. Types without a case, such as credit auth
                    // only and other, fall into the "other" totals.
                    switch (payment.getType()) {
                        case Payment.PAYMENT_CREDIT:
                            tmpTotals.setCreditSubTotal(tmpTotals.getCreditSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setCreditSurcharge(tmpTotals.getCreditSurcharge()
                                    + multiplier * payment.getSurcharge());
                            tmpTotals.setCreditGratuity(tmpTotals.getCreditGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setCreditTip(tmpTotals.getCreditTip()
                                    + multiplier * payment.getTip());

                            // Example: gratuity 150 and tip 50 at a credit rate of 300 give
                            // Math.round(200 * 300 / 10000.0) = 6, added to both the credit
                            // discount and the non-cash discount.
                            tmpTotals.setCreditDiscountAmount(tmpTotals.getCreditDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity()
                                            + payment.getTip()) * creditCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity()
                                            + payment.getTip()) * creditCardDiscountRate / 10000.0))));

                            break;
                        // Debit has no surcharge field, so a debit surcharge reaches only
                        // nonCashSurcharge above.
                        case Payment.PAYMENT_DEBIT:
                            tmpTotals.setDebitSubTotal(tmpTotals.getDebitSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setDebitGratuity(tmpTotals.getDebitGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setDebitTip(tmpTotals.getDebitTip()
                                    + multiplier * payment.getTip());
                            tmpTotals.setDebitDiscountAmount(tmpTotals.getDebitDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000.0))));

                            break;
                        case Payment.PAYMENT_GIFT:
                            tmpTotals.setGiftSubTotal(tmpTotals.getGiftSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setGiftGratuity(tmpTotals.getGiftGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setGiftTip(tmpTotals.getGiftTip()
                                    + multiplier * payment.getTip());
                            break;
                        case Payment.PAYMENT_COUPON:
                            tmpTotals.setCouponSubTotal(tmpTotals.getCouponSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setCouponGratuity(tmpTotals.getCouponGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setCouponTip(tmpTotals.getCouponTip()
                                    + multiplier * payment.getTip());
                            break;
                        case Payment.PAYMENT_CHECK:
                            tmpTotals.setCheckSubTotal(tmpTotals.getCheckSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setCheckGratuity(tmpTotals.getCheckGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setCheckTip(tmpTotals.getCheckTip()
                                    + multiplier * payment.getTip());
                            break;
                        case Payment.PAYMENT_BILL:
                            tmpTotals.setBillSubTotal(tmpTotals.getBillSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setBillGratuity(tmpTotals.getBillGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setBillTip(tmpTotals.getBillTip()
                                    + multiplier * payment.getTip());
                            break;
                        // External credit mirrors credit, including the credit card rate for its
                        // discount.
                        case Payment.PAYMENT_EXT_CREDIT:
                            tmpTotals.setExtCreditSubTotal(tmpTotals.getExtCreditSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setExtCreditSurcharge(tmpTotals.getExtCreditSurcharge()
                                    + multiplier * payment.getSurcharge());

                            tmpTotals.setExtCreditGratuity(tmpTotals.getExtCreditGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setExtCreditTip(tmpTotals.getExtCreditTip()
                                    + multiplier * payment.getTip());

                            tmpTotals.setExtCreditDiscountAmount(tmpTotals.getExtCreditDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000.0))));

                            break;
                        case Payment.PAYMENT_EXT_DEBIT:
                            tmpTotals.setExtDebitSubTotal(tmpTotals.getExtDebitSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setExtDebitGratuity(tmpTotals.getExtDebitGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setExtDebitTip(tmpTotals.getExtDebitTip()
                                    + multiplier * payment.getTip());
                            tmpTotals.setExtDebitDiscountAmount(tmpTotals.getExtDebitDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000.0))));

                            break;
                        case Payment.PAYMENT_EXT_GIFT:
                            tmpTotals.setExtGiftSubTotal(tmpTotals.getExtGiftSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setExtGiftGratuity(tmpTotals.getExtGiftGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setExtGiftTip(tmpTotals.getExtGiftTip()
                                    + multiplier * payment.getTip());
                            break;
                        case Payment.PAYMENT_ROOM_CHARGE:
                            tmpTotals.setRoomChargeSubTotal(tmpTotals.getRoomChargeSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setRoomChargeGratuity(tmpTotals.getRoomChargeGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setRoomChargeTip(tmpTotals.getRoomChargeTip()
                                    + multiplier * payment.getTip());
                            break;
                        // Online credit uses its own rate for the discount.
                        case Payment.PAYMENT_ONLINE_CREDIT:
                            tmpTotals.setOnlineCreditSubTotal(tmpTotals.getOnlineCreditSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setOnlineCreditSurcharge(tmpTotals.getOnlineCreditSurcharge()
                                    + multiplier * payment.getSurcharge());

                            tmpTotals.setOnlineCreditGratuity(tmpTotals.getOnlineCreditGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setOnlineCreditTip(tmpTotals.getOnlineCreditTip()
                                    + multiplier * payment.getTip());

                            tmpTotals.setOnlineCreditDiscountAmount(tmpTotals.getOnlineCreditDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * onlineCreditCardDiscountRate / 10000.0))));
                            tmpTotals.setNonCashDiscountAmount(tmpTotals.getNonCashDiscountAmount()
                                    + (multiplier * Math.round(((payment.getGratuity() + payment.getTip()) * onlineCreditCardDiscountRate / 10000.0))));

                            break;
                        case Payment.PAYMENT_PLAY_CARD:
                            tmpTotals.setPlayCardSubTotal(tmpTotals.getPlayCardSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setPlayCardGratuity(tmpTotals.getPlayCardGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setPlayCardTip(tmpTotals.getPlayCardTip()
                                    + multiplier * payment.getTip());
                            break;
                        case Payment.PAYMENT_NOSHER:
                            tmpTotals.setNosherSubTotal(tmpTotals.getNosherSubTotal()
                                    + multiplier * payment.getSubTotal());
                            tmpTotals.setNosherGratuity(tmpTotals.getNosherGratuity()
                                    + multiplier * payment.getGratuity());
                            tmpTotals.setNosherTip(tmpTotals.getNosherTip()
                                    + multiplier * payment.getTip());
                            break;
                        // Any type without its own case books subtotal, gratuity and tip as other.
                        // Its surcharge appears only in the non-cash surcharge.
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

                    // Uses the same eligibility test as the subtotal loop, so an order's charge
                    // still enters the totals at most once.
                    tmpTotals.setDeliveryCharges(tmpTotals.getDeliveryCharges()
                            + payment.getOrder().getDeliveryCharge(false));
                }

            }
        }

        return tmpCalculatedTotals;
    }

    /**
     * Entry points for the selection creator calculation. The full form prefers the orders vector,
     * then the OrderManager, then the store's orders.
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

    /**
     * One span of a non-time-based tip pool between two consecutive event dates. It holds the
     * members active in the span, their charges per server and their weights.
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

        /**
         * Adds a member. Weights are keyed by user, so two records of one user in the same
         * interval keep the later record's weight.
         */
        public void add(CashInOut c){
            cashInOuts.addElement(c);
            userWeights.put(c.getUser(), new Long(c.getTipPoolWeight()));
        }

        /**
         * Accumulates signed charges per user. With a multiplier of -1, a refund charge of 200
         * lowers a stored 1000 to 800.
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
        // Computes totals from orders rather than from the registers. For each non-future order
        // created before endDate in which this user has charges between cashInDate and endDate, it
        // takes the user's share per payment type from the order's by-server breakdowns. Nothing
        // is written to the stored fields, and foreign currencies are not tracked.
        CalculatedCashInOutTotals tmpCalculatedTotals = new CalculatedCashInOutTotals();
        CashInOutTotals tmpTotals = tmpCalculatedTotals.cashInOutTotals;
        boolean payOutDeliveryCharge = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));

        // The orders vector wins over the OrderManager, which wins over the store's full order
        // list.
        Enumeration o = orders == null ? (orderManager == null ? store.getOrders() : orderManager.getOrders()) : orders.elements();
        while (o.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder) o.nextElement();
            if (!order.isFutureOrder() && order.getLocalCreated() < endDate.getTime()) {
                // Charges per server in the window from this shift's cash in to endDate.
                TreeMap<User, Long> chargesByServer = order.getChargesByServer(cashInDate, endDate);
                // Refund orders are counted with a multiplier of -1, so every amount they
                // contribute below, including discounts and gratuity tax, is subtracted from the
                // totals.
                int multiplier = order.getType() == CustomerOrder.TYPE_REFUND ? -1 : 1;
                // Orders in which this user has no charges in the window contribute nothing at
                // all, not even delivery charges.
                if(chargesByServer.containsKey(user)) {
                    // The by-server lookups are per payment type, so each type is booked once per
                    // order even when the order holds several payments of that type.
                    Vector<Integer> paymentTypesProcessed = new Vector<>();
                    for (Payment payment : order.getPayments()) {
                        Integer type = payment.getType();
                        if (!paymentTypesProcessed.contains(type)) {
                            long subTotal = 0;
                            long surcharge = 0;
                            long gratuity = 0;
                            long tip = 0;
                            // Gratuity tax is added for each processed type, but
                            // getGratuityTaxAmount is non-zero only for the order's first payment
                            // with a gratuity.
                            long gratuityTaxAmount = getGratuityTaxAmount(payment);
                            // A map without an entry for this user leaves that part at 0.
                            HashMap<User, Long> byServer = order.getSubTotalByServer(payment.getType(), chargesByServer);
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
                            // Every type except cash also feeds the non-cash totals. Cash goes only
                            // to the cash fields.
                            if (payment.getType() != Payment.PAYMENT_CASH) {
                                tmpTotals.setNonCashSubTotal((tmpTotals.getNonCashSubTotal()) + (multiplier * subTotal));
                                tmpTotals.setNonCashSurcharge((tmpTotals.getNonCashSurcharge()) + (multiplier * surcharge));
                                tmpTotals.setNonCashGratuity((tmpTotals.getNonCashGratuity()) + (multiplier * gratuity));
                                tmpTotals.setNonCashTip((tmpTotals.getNonCashTip()) + (multiplier * tip));
                            }
                            switch (payment.getType()) {
                                case Payment.PAYMENT_CASH:
                                    tmpTotals.setCashSubTotal((tmpTotals.getCashSubTotal()) + (multiplier * subTotal));
                                    // Whether gratuity and tip go to the in-drawer fields depends
                                    // on the drawer of the first payment of this type in the
                                    // order.
                                    if (payment.getCashDrawer() == null) {
                                        tmpTotals.setCashGratuity((tmpTotals.getCashGratuity()) + (multiplier * gratuity));
                                        tmpTotals.setCashTip((tmpTotals.getCashTip()) + (multiplier * tip));
                                    } else {
                                        tmpTotals.setCashGratuityInCashDrawer((tmpTotals.getCashGratuityInCashDrawer()) + (multiplier * gratuity));
                                        tmpTotals.setCashTipInCashDrawer((tmpTotals.getCashTipInCashDrawer()) + (multiplier * tip));
                                    }
                                    break;
                                case Payment.PAYMENT_CREDIT:
                                    tmpTotals.setCreditSubTotal((tmpTotals.getCreditSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setCreditSurcharge((tmpTotals.getCreditSurcharge()) + (multiplier * surcharge));
                                    tmpTotals.setCreditGratuity((tmpTotals.getCreditGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setCreditTip((tmpTotals.getCreditTip()) + (multiplier * tip));
                                    tmpTotals.setCreditDiscountAmount((tmpTotals.getCreditDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * creditCardDiscountRate / 10000.0)));
                                    // The non-cash discount total gets the same amount as the
                                    // type-specific discount. This happens for credit, debit,
                                    // external credit, external debit and online credit, so it
                                    // always equals the sum of those discount fields.
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * creditCardDiscountRate / 10000.0)));
                                    // The non-cash total receives the same rounded amount as the
                                    // credit discount.
                                    break;
                                case Payment.PAYMENT_DEBIT:
                                    tmpTotals.setDebitSubTotal((tmpTotals.getDebitSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setDebitGratuity((tmpTotals.getDebitGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setDebitTip((tmpTotals.getDebitTip()) + (multiplier * tip));
                                    tmpTotals.setDebitDiscountAmount((tmpTotals.getDebitDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * debitCardDiscountRate / 10000.0)));
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * debitCardDiscountRate / 10000.0)));
                                    break;
                                case Payment.PAYMENT_GIFT:
                                    tmpTotals.setGiftSubTotal((tmpTotals.getGiftSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setGiftGratuity((tmpTotals.getGiftGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setGiftTip((tmpTotals.getGiftTip()) + (multiplier * tip));
                                    break;
                                case Payment.PAYMENT_COUPON:
                                    tmpTotals.setCouponSubTotal((tmpTotals.getCouponSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setCouponGratuity((tmpTotals.getCouponGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setCouponTip((tmpTotals.getCouponTip()) + (multiplier * tip));
                                    break;
                                case Payment.PAYMENT_CHECK:
                                    tmpTotals.setCheckSubTotal((tmpTotals.getCheckSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setCheckGratuity((tmpTotals.getCheckGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setCheckTip((tmpTotals.getCheckTip()) + (multiplier * tip));
                                    break;
                                case Payment.PAYMENT_BILL:
                                    tmpTotals.setBillSubTotal((tmpTotals.getBillSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setBillGratuity((tmpTotals.getBillGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setBillTip((tmpTotals.getBillTip()) + (multiplier * tip));
                                    break;
                                case Payment.PAYMENT_EXT_CREDIT:
                                    tmpTotals.setExtCreditSubTotal((tmpTotals.getExtCreditSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setExtCreditSurcharge((tmpTotals.getExtCreditSurcharge()) + (multiplier * surcharge));
                                    tmpTotals.setExtCreditGratuity((tmpTotals.getExtCreditGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setExtCreditTip((tmpTotals.getExtCreditTip()) + (multiplier * tip));
                                    // External credit uses the credit card rate, external debit
                                    // the debit rate and online credit the online credit rate.
                                    tmpTotals.setExtCreditDiscountAmount((tmpTotals.getExtCreditDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * creditCardDiscountRate / 10000.0)));
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * creditCardDiscountRate / 10000.0)));
                                    break;
                                case Payment.PAYMENT_EXT_DEBIT:
                                    tmpTotals.setExtDebitSubTotal((tmpTotals.getExtDebitSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setExtDebitGratuity((tmpTotals.getExtDebitGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setExtDebitTip((tmpTotals.getExtDebitTip()) + (multiplier * tip));
                                    tmpTotals.setExtDebitDiscountAmount((tmpTotals.getExtDebitDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * debitCardDiscountRate / 10000.0)));
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * debitCardDiscountRate / 10000.0)));
                                    break;
                                case Payment.PAYMENT_EXT_GIFT:
                                    tmpTotals.setExtGiftSubTotal((tmpTotals.getExtGiftSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setExtGiftGratuity((tmpTotals.getExtGiftGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setExtGiftTip((tmpTotals.getExtGiftTip()) + (multiplier * tip));
                                    break;
                                case Payment.PAYMENT_ROOM_CHARGE:
                                    tmpTotals.setRoomChargeSubTotal((tmpTotals.getRoomChargeSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setRoomChargeGratuity((tmpTotals.getRoomChargeGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setRoomChargeTip((tmpTotals.getRoomChargeTip()) + (multiplier * tip));
                                    break;
                                case Payment.PAYMENT_ONLINE_CREDIT:
                                    tmpTotals.setOnlineCreditSubTotal((tmpTotals.getOnlineCreditSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setOnlineCreditSurcharge((tmpTotals.getOnlineCreditSurcharge()) + (multiplier * surcharge));
                                    tmpTotals.setOnlineCreditGratuity((tmpTotals.getOnlineCreditGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setOnlineCreditTip((tmpTotals.getOnlineCreditTip()) + (multiplier * tip));
                                    tmpTotals.setOnlineCreditDiscountAmount((tmpTotals.getOnlineCreditDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * onlineCreditCardDiscountRate / 10000.0)));
                                    tmpTotals.setNonCashDiscountAmount((tmpTotals.getNonCashDiscountAmount()) + (multiplier * Math.round((gratuity + tip) * onlineCreditCardDiscountRate / 10000.0)));
                                    break;
                                case Payment.PAYMENT_PLAY_CARD:
                                    tmpTotals.setPlayCardSubTotal((tmpTotals.getPlayCardSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setPlayCardGratuity((tmpTotals.getPlayCardGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setPlayCardTip((tmpTotals.getPlayCardTip()) + (multiplier * tip));
                                    break;
                                case Payment.PAYMENT_NOSHER:
                                    tmpTotals.setNosherSubTotal((tmpTotals.getNosherSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setNosherGratuity((tmpTotals.getNosherGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setNosherTip((tmpTotals.getNosherTip()) + (multiplier * tip));
                                    break;
                                // Any type not listed, for example credit auth only or other, is
                                // booked as other.
                                default:
                                    tmpTotals.setOtherSubTotal((tmpTotals.getOtherSubTotal()) + (multiplier * subTotal));
                                    tmpTotals.setOtherGratuity((tmpTotals.getOtherGratuity()) + (multiplier * gratuity));
                                    tmpTotals.setOtherTip((tmpTotals.getOtherTip()) + (multiplier * tip));
                                    break;
                            }
                            paymentTypesProcessed.addElement(type);
                        }

                        // Checked for every payment, but isEligibleForOrderAndSeatCount passes
                        // only the order's first non-void payment, so the charge is still added at
                        // most once per order.
                        if (cashDrawer == null &&  payOutDeliveryCharge && isEligibleForOrderAndSeatCount(payment) && payment.getOrder().getDeliveryCharge(false) != 0 && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user) ) {
                            tmpTotals.setDeliveryCharges(tmpTotals.getDeliveryCharges() + payment.getOrder().getDeliveryCharge(false));
                        }
                    }
                }
            }
        }
        return tmpCalculatedTotals;
    }

    /**
     * Entry points for the tip pool share. Each builds a new pool object from the sources given,
     * or from the store's.
     */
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
     * Returns this member's share of its tip pool, or zero totals when it has no pool. A new pool
     * is built on each call and kept in the matching transient field.
     */
    public CalculatedCashInOutTotals calculateTipPoolTotals(OrderManager orderManager, Hashtable<String, Payment> payments, Vector<CustomerOrder> orders, Vector<CashInOut> tipPoolCashInOuts, Date endDate) {
        CalculatedCashInOutTotals tmpCalculatedTotals = new CalculatedCashInOutTotals();

        if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {

            if(tipPoolTimeBased){
                // Time-based pools divide by group weight and then by worked time. The result may
                // be null when this record is not among the pool's members.
                this.timeBasedTipPool = new TimeBasedTipPool(orderManager, payments, orders, tipPoolCashInOuts, endDate);
                tmpCalculatedTotals.cashInOutTotals = timeBasedTipPool.getCashInOutTotals(this);
            } else {
                this.tipPool = new TipPool(orderManager, payments, orders, tipPoolCashInOuts, endDate);
                // For each interval this member took part in, every member's totals are first
                // reduced to the part earned in that interval, in proportion to the interval's
                // total charges among that member's own intervals. The sum is then split by the
                // users' weights in the interval.
                Vector<TipPoolInterval> tpis = tipPool.intervalsByCashInOut.get(this);
                for (TipPoolInterval tpi : tpis) {
                    CashInOutTotals intervalCashInOutTotals = new CashInOutTotals();
                    for (CashInOut c : tpi.cashInOuts) {
                        CalculatedCashInOutTotals calculatedCashInOutTotals = tipPool.totals.get(c);
                        CashInOutTotals cashInOutTotals = calculatedCashInOutTotals.cashInOutTotals;
                        TreeMap<Date, Long> currentIntervalTotals = new TreeMap<Date, Long>();
                        // The member's intervals map to their total charges. These are the divisor
                        // keys used to cut the member's totals down to the current interval.
                        Vector<TipPoolInterval> currentTpis = tipPool.intervalsByCashInOut.get(c);
                        for (TipPoolInterval ctpi : currentTpis) {
                            Date start = ctpi.start;
                            currentIntervalTotals.put(start, tipPool.intervalTotalCharges.get(start));
                        }
                        // Example: member totals of 900 over two intervals with charges 2000 and
                        // 1000 give 600 for the first. With weights of 2 for this user and 1 for
                        // another, the next step gives this user 400.
                        intervalCashInOutTotals = intervalCashInOutTotals.plus(CashInOutTotals.divideByKey(cashInOutTotals, currentIntervalTotals, tpi.start));
                    }
                    tmpCalculatedTotals.cashInOutTotals = tmpCalculatedTotals.cashInOutTotals.plus(CashInOutTotals.divideByKey(intervalCashInOutTotals, tpi.userWeights, user));
                }
                // Pooled cash tips declared by members are spread over all remaining intervals by
                // their total charges and then by weight. Only intervals where this user holds a
                // weight receive a share.
                if (tipPool.tipPoolCashTipGrandTotal != 0) {
                    Set<Date> keys = tipPool.intervalTotalCharges.keySet();
                    for (Date start : keys) {
                        TipPoolInterval tpi = tipPool.intervals.get(start);
                        // Only intervals the user has a weight in share in the pooled cash tips
                        if (tpi.userWeights.containsKey(user)) {
                            // A totals object carrying only the grand total as cash tip, so the
                            // two divisions below move only that field.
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

    /**
     * Accepts an entry only for this record's batch; entries from other batches are reported and
     * dropped. Entries are grouped by their own currency code. An equal entry already held by the
     * cash drawer is used in place of the argument, so both hold the same instance.
     */
    public void add(CashInOutPettyCash pc) {
        if(pc.getBatchId() == getBatchId()) {
            Vector<CashInOutPettyCash> p = pettyCash.get(pc.getCurrencyCode());
            if (p == null) {
                p = new Vector<CashInOutPettyCash>();
                pettyCash.put(pc.getCurrencyCode(), p);
            }
            if (getCashDrawer() != null && getCashDrawer().contains(pc)) {
                pc = getCashDrawer().get(pc);
            }
            // An entry already listed is not added again, so duplicates neither touch the store
            // register nor set updated.
            if (!p.contains(pc)) {
                p.addElement(pc);
                // An entry without a drawer takes this record's drawer.
                if (pc.getCashDrawer() == null && getCashDrawer() != null) {
                    pc.setCashDrawer(getCashDrawer());
                }
                store.addCashedOutPettyCash(pc, this);
                updated = true;
            }
        } else {
            // Report the batch mismatch instead of adding the petty cash
            try {
                // The report carries both batch ids and the entry as JSON. The mail subject adds
                // the store name and, when known, the terminal name and id. A failure while
                // reporting is only logged.
                String subject = "CashInOut.add(CashInOutPettyCash pc) wrong batchID (cashInOut batchID: " + getBatchId() + ", pettyCash batchID: " + pc.getBatchId() + ")";
                String data = ObjectMapperProvider.getDefaultMapper().writeValueAsString(pc);

                Log.p("***** " + subject + " *****");
                Log.p(data);

                Manager.sendExceptionEmail(store.getExtendedName() + ": " + subject + ": " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), data, new Exception());
            } catch (Exception e){
                Log.e(e);
            }
        }
    }

    /**
     * Deregisters every entry from the store before clearing. updated is set only when something
     * was held.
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

    public boolean contains(CashInOutPettyCash pc, String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        return p == null ? false : p.contains(pc);
    }

    /**
     * Returns the held instance equal to pc, which may be a different object than the argument, or
     * null.
     */
    public CashInOutPettyCash get(CashInOutPettyCash pc, String currencyCode) {
        Vector<CashInOutPettyCash> p = pettyCash.get(currencyCode);
        int pos = p == null ? -1 : p.indexOf(pc);
        return pos == -1 ? null : pettyCash.get(currencyCode).elementAt(pos);
    }

    /**
     * Returns a copy, empty for an unknown code.
     */
    public Iterable<CashInOutPettyCash> getPettyCash(String currencyCode) {
        Vector<CashInOutPettyCash> pc = pettyCash.get(currencyCode);
        if(pc == null) {
            pc = new Vector<>();
        }
        return new Vector<>(pc);
    }

    /**
     * All entries as a new vector, grouped in currency code order.
     */
    public Iterable<CashInOutPettyCash> getPettyCash() {
        Vector<CashInOutPettyCash> pc = new Vector<>();
        for(Vector<CashInOutPettyCash> value : pettyCash.values()) {
            pc.addAll(value);
        }
        return pc;
    }

    /**
     * Used by read. Each entry goes through add, including its batch check and store registration.
     */
    @SuppressWarnings("unused")
    private void setPettyCash(Iterable<CashInOutPettyCash> pc) {
        for(CashInOutPettyCash cashInOutPettyCash : pc) {
            add(cashInOutPettyCash);
        }
    }
    
    /**
     * Removes every payment and petty cash entry of this record from the store's registers and
     * empties the local ones.
     */
    @Override
    public void release() {
        removeAllPayments();
        removeAllPettyCash();
    }

    /**
     * True when there are no payments and no petty cash groups. Totals and breakdowns are not
     * considered.
     */
    public boolean isEmpty() {
        return paymentsSubTotal.isEmpty() && 
                paymentsGratuityAndTip.isEmpty() &&
                pettyCash.isEmpty();
    }

    /**
     * Checks the pair the aggregate getters use in the current mode. calculatedCashOutAmount does
     * not count, since equals skips it.
     */
    public boolean hasZeroTotals() {
        return (!gratuityAndTipBySelectionCreator 
                && totals.equals(ZERO_TOTALS) 
                && adjustmentTotals.equals(ZERO_TOTALS))
                || 
                (gratuityAndTipBySelectionCreator 
                && selectionCreatorTotals.equals(ZERO_TOTALS) 
                && selectionCreatorAdjustmentTotals.equals(ZERO_TOTALS));
    }

    /**
     * True when the adjustments of the pair in use hold any non-zero amount.
     */
    public boolean hasAdjustments() {
        return (!gratuityAndTipBySelectionCreator 
                && !adjustmentTotals.equals(ZERO_TOTALS))
                ||
                (gratuityAndTipBySelectionCreator 
                && !selectionCreatorAdjustmentTotals.equals(ZERO_TOTALS));
    }

    /**
     * The aggregate getters from here on all follow one rule: base totals plus their adjustments,
     * taken from the selection creator pair when gratuityAndTipBySelectionCreator is true and from
     * totals and adjustmentTotals otherwise. Example: totals of 5000 and adjustments of -200 give
     * 4800.
     */
    public long getCashSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashSubTotal() + selectionCreatorAdjustmentTotals.getCashSubTotal()) : (totals.getCashSubTotal() + adjustmentTotals.getCashSubTotal());
    }

    public long getCashGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashGratuity() + selectionCreatorAdjustmentTotals.getCashGratuity()) : (totals.getCashGratuity() + adjustmentTotals.getCashGratuity());
    }

    public long getCashGratuityInCashDrawer() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashGratuityInCashDrawer() + selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()) : (totals.getCashGratuityInCashDrawer() + adjustmentTotals.getCashGratuityInCashDrawer());
    }

    public long getCashTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashTip() + selectionCreatorAdjustmentTotals.getCashTip()) : (totals.getCashTip() + adjustmentTotals.getCashTip());
    }

    public long getCashTipInCashDrawer() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCashTipInCashDrawer() + selectionCreatorAdjustmentTotals.getCashTipInCashDrawer()) : (totals.getCashTipInCashDrawer() + adjustmentTotals.getCashTipInCashDrawer());
    }

    /**
     * Adds all five cash parts, both the drawer-less and the in-drawer gratuity and tip.
     */
    public long getCashTotal() {
        return getCashSubTotal() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer();
    }

    public long getNonCashSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashSubTotal() + selectionCreatorAdjustmentTotals.getNonCashSubTotal()) : (totals.getNonCashSubTotal() + adjustmentTotals.getNonCashSubTotal());
    }

    public long getNonCashSurcharge() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashSurcharge() + selectionCreatorAdjustmentTotals.getNonCashSurcharge()) : (totals.getNonCashSurcharge() + adjustmentTotals.getNonCashSurcharge());
    }

    public long getNonCashGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashGratuity() + selectionCreatorAdjustmentTotals.getNonCashGratuity()) : (totals.getNonCashGratuity() + adjustmentTotals.getNonCashGratuity());
    }

    public long getNonCashTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashTip() + selectionCreatorAdjustmentTotals.getNonCashTip()) : (totals.getNonCashTip() + adjustmentTotals.getNonCashTip());
    }

    public long getNonCashDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getNonCashDiscountAmount() + selectionCreatorAdjustmentTotals.getNonCashDiscountAmount()) : (totals.getNonCashDiscountAmount() + adjustmentTotals.getNonCashDiscountAmount());
    }

    /**
     * Subtotal, surcharge, gratuity and tip. The discount amount is not subtracted.
     */
    public long getNonCashTotal() {
        return getNonCashSubTotal() + getNonCashSurcharge() + getNonCashGratuity() + getNonCashTip();
    }

    public long getCreditSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditSubTotal() + selectionCreatorAdjustmentTotals.getCreditSubTotal()) : (totals.getCreditSubTotal() + adjustmentTotals.getCreditSubTotal());
    }

    public long getCreditSurcharge() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditSurcharge() + selectionCreatorAdjustmentTotals.getCreditSurcharge()) : (totals.getCreditSurcharge() + adjustmentTotals.getCreditSurcharge());
    }


    public long getCreditGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditGratuity() + selectionCreatorAdjustmentTotals.getCreditGratuity()) : (totals.getCreditGratuity() + adjustmentTotals.getCreditGratuity());
    }

    public long getCreditTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditTip() + selectionCreatorAdjustmentTotals.getCreditTip()) : (totals.getCreditTip() + adjustmentTotals.getCreditTip());
    }

    public long getCreditDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCreditDiscountAmount() + selectionCreatorAdjustmentTotals.getCreditDiscountAmount()) : (totals.getCreditDiscountAmount() + adjustmentTotals.getCreditDiscountAmount());
    }

    /**
     * Includes the surcharge. The credit discount stays a separate figure.
     */
    public long getCreditTotal() {
        return getCreditSubTotal() + getCreditSurcharge() + getCreditGratuity() + getCreditTip();
    }

    public long getExtCreditSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditSubTotal() + selectionCreatorAdjustmentTotals.getExtCreditSubTotal()) : (totals.getExtCreditSubTotal() + adjustmentTotals.getExtCreditSubTotal());
    }

    public long getExtCreditSurcharge() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditSurcharge() + selectionCreatorAdjustmentTotals.getExtCreditSurcharge()) : (totals.getExtCreditSurcharge() + adjustmentTotals.getExtCreditSurcharge());
    }

    public long getExtCreditGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditGratuity() + selectionCreatorAdjustmentTotals.getExtCreditGratuity()) : (totals.getExtCreditGratuity() + adjustmentTotals.getExtCreditGratuity());
    }

    public long getExtCreditTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditTip() + selectionCreatorAdjustmentTotals.getExtCreditTip()) : (totals.getExtCreditTip() + adjustmentTotals.getExtCreditTip());
    }

    public long getExtCreditDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtCreditDiscountAmount() + selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount()) : (totals.getExtCreditDiscountAmount() + adjustmentTotals.getExtCreditDiscountAmount());
    }

    public long getExtCreditTotal() {
        return getExtCreditSubTotal() + getExtCreditSurcharge() + getExtCreditGratuity() + getExtCreditTip();
    }

    public long getDebitSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getDebitSubTotal() + selectionCreatorAdjustmentTotals.getDebitSubTotal()) : (totals.getDebitSubTotal() + adjustmentTotals.getDebitSubTotal());
    }

    public long getDebitGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getDebitGratuity() + selectionCreatorAdjustmentTotals.getDebitGratuity()) : (totals.getDebitGratuity() + adjustmentTotals.getDebitGratuity());
    }

    public long getDebitTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getDebitTip() + selectionCreatorAdjustmentTotals.getDebitTip()) : (totals.getDebitTip() + adjustmentTotals.getDebitTip());
    }

    public long getDebitDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getDebitDiscountAmount() + selectionCreatorAdjustmentTotals.getDebitDiscountAmount()) : (totals.getDebitDiscountAmount() + adjustmentTotals.getDebitDiscountAmount());
    }

    /**
     * Debit has no surcharge field, so the total is subtotal, gratuity and tip.
     */
    public long getDebitTotal() {
        return getDebitSubTotal() + getDebitGratuity() + getDebitTip();
    }

    public long getExtDebitSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtDebitSubTotal() + selectionCreatorAdjustmentTotals.getExtDebitSubTotal()) : (totals.getExtDebitSubTotal() + adjustmentTotals.getExtDebitSubTotal());
    }

    public long getExtDebitGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtDebitGratuity() + selectionCreatorAdjustmentTotals.getExtDebitGratuity()) : (totals.getExtDebitGratuity() + adjustmentTotals.getExtDebitGratuity());
    }

    public long getExtDebitTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtDebitTip() + selectionCreatorAdjustmentTotals.getExtDebitTip()) : (totals.getExtDebitTip() + adjustmentTotals.getExtDebitTip());
    }

    public long getExtDebitDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtDebitDiscountAmount() + selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount()) : (totals.getExtDebitDiscountAmount() + adjustmentTotals.getExtDebitDiscountAmount());
    }

    /**
     * Like debit, external debit has no surcharge in its total.
     */
    public long getExtDebitTotal() {
        return getExtDebitSubTotal() + getExtDebitGratuity() + getExtDebitTip();
    }

    public long getCouponSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCouponSubTotal() + selectionCreatorAdjustmentTotals.getCouponSubTotal()) : (totals.getCouponSubTotal() + adjustmentTotals.getCouponSubTotal());
    }

    public long getCouponGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCouponGratuity() + selectionCreatorAdjustmentTotals.getCouponGratuity()) : (totals.getCouponGratuity() + adjustmentTotals.getCouponGratuity());
    }

    public long getCouponTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCouponTip() + selectionCreatorAdjustmentTotals.getCouponTip()) : (totals.getCouponTip() + adjustmentTotals.getCouponTip());
    }

    /**
     * Sum of the three coupon parts under the current mode's pair.
     */
    public long getCouponTotal() {
        return getCouponSubTotal() + getCouponGratuity() + getCouponTip();
    }

    public long getCheckSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCheckSubTotal() + selectionCreatorAdjustmentTotals.getCheckSubTotal()) : (totals.getCheckSubTotal() + adjustmentTotals.getCheckSubTotal());
    }

    public long getCheckGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCheckGratuity() + selectionCreatorAdjustmentTotals.getCheckGratuity()) : (totals.getCheckGratuity() + adjustmentTotals.getCheckGratuity());
    }

    public long getCheckTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getCheckTip() + selectionCreatorAdjustmentTotals.getCheckTip()) : (totals.getCheckTip() + adjustmentTotals.getCheckTip());
    }

    public long getCheckTotal() {
        return getCheckSubTotal() + getCheckGratuity() + getCheckTip();
    }

    public long getGiftSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getGiftSubTotal() + selectionCreatorAdjustmentTotals.getGiftSubTotal()) : (totals.getGiftSubTotal() + adjustmentTotals.getGiftSubTotal());
    }

    public long getGiftGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getGiftGratuity() + selectionCreatorAdjustmentTotals.getGiftGratuity()) : (totals.getGiftGratuity() + adjustmentTotals.getGiftGratuity());
    }

    public long getGiftTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getGiftTip() + selectionCreatorAdjustmentTotals.getGiftTip()) : (totals.getGiftTip() + adjustmentTotals.getGiftTip());
    }

    public long getGiftTotal() {
        return getGiftSubTotal() + getGiftGratuity() + getGiftTip();
    }

    public long getExtGiftSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtGiftSubTotal() + selectionCreatorAdjustmentTotals.getExtGiftSubTotal()) : (totals.getExtGiftSubTotal() + adjustmentTotals.getExtGiftSubTotal());
    }

    public long getExtGiftGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtGiftGratuity() + selectionCreatorAdjustmentTotals.getExtGiftGratuity()) : (totals.getExtGiftGratuity() + adjustmentTotals.getExtGiftGratuity());
    }

    public long getExtGiftTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getExtGiftTip() + selectionCreatorAdjustmentTotals.getExtGiftTip()) : (totals.getExtGiftTip() + adjustmentTotals.getExtGiftTip());
    }

    public long getExtGiftTotal() {
        return getExtGiftSubTotal() + getExtGiftGratuity() + getExtGiftTip();
    }

    public long getBillSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getBillSubTotal() + selectionCreatorAdjustmentTotals.getBillSubTotal()) : (totals.getBillSubTotal() + adjustmentTotals.getBillSubTotal());
    }

    public long getBillGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getBillGratuity() + selectionCreatorAdjustmentTotals.getBillGratuity()) : (totals.getBillGratuity() + adjustmentTotals.getBillGratuity());
    }

    public long getBillTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getBillTip() + selectionCreatorAdjustmentTotals.getBillTip()) : (totals.getBillTip() + adjustmentTotals.getBillTip());
    }

    public long getBillTotal() {
        return getBillSubTotal() + getBillGratuity() + getBillTip();
    }

    public long getRoomChargeSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getRoomChargeSubTotal() + selectionCreatorAdjustmentTotals.getRoomChargeSubTotal()) : (totals.getRoomChargeSubTotal() + adjustmentTotals.getRoomChargeSubTotal());
    }

    public long getRoomChargeGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getRoomChargeGratuity() + selectionCreatorAdjustmentTotals.getRoomChargeGratuity()) : (totals.getRoomChargeGratuity() + adjustmentTotals.getRoomChargeGratuity());
    }

    public long getRoomChargeTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getRoomChargeTip() + selectionCreatorAdjustmentTotals.getRoomChargeTip()) : (totals.getRoomChargeTip() + adjustmentTotals.getRoomChargeTip());
    }

    public long getRoomChargeTotal() {
        return getRoomChargeSubTotal() + getRoomChargeGratuity() + getRoomChargeTip();
    }

    public long getOnlineCreditSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditSubTotal() + selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal()) : (totals.getOnlineCreditSubTotal() + adjustmentTotals.getOnlineCreditSubTotal());
    }

    public long getOnlineCreditSurcharge() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditSurcharge() + selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge()) : (totals.getOnlineCreditSurcharge() + adjustmentTotals.getOnlineCreditSurcharge());
    }

    public long getOnlineCreditGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditGratuity() + selectionCreatorAdjustmentTotals.getOnlineCreditGratuity()) : (totals.getOnlineCreditGratuity() + adjustmentTotals.getOnlineCreditGratuity());
    }

    public long getOnlineCreditTip() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditTip() + selectionCreatorAdjustmentTotals.getOnlineCreditTip()) : (totals.getOnlineCreditTip() + adjustmentTotals.getOnlineCreditTip());
    }

    public long getOnlineCreditDiscountAmount() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getOnlineCreditDiscountAmount() + selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount()) : (totals.getOnlineCreditDiscountAmount() + adjustmentTotals.getOnlineCreditDiscountAmount());
    }

    /**
     * Includes the online credit surcharge. The discount stays separate.
     */
    public long getOnlineCreditTotal() {
        return getOnlineCreditSubTotal() + getOnlineCreditSurcharge() + getOnlineCreditGratuity() + getOnlineCreditTip();
    }

    public long getPlayCardSubTotal() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getPlayCardSubTotal() + selectionCreatorAdjustmentTotals.getPlayCardSubTotal()) : (totals.getPlayCardSubTotal() + adjustmentTotals.getPlayCardSubTotal());
    }

    public long getPlayCardGratuity() {
        return gratuityAndTipBySelectionCreator ? (selectionCreatorTotals.getPlayCardGratuity() + selectionCreatorAdjustmentTotals.getPlayCardGratuity()) : (totals.getPlayCardGratuity() + adjustmentTotals.getPlayCardGratuity());
    }
    
    /**
     * Flat set of long amounts per payment type and part, plus gratuity tax, delivery charges and
     * the calculated cash out amount, all starting at 0. The arithmetic helpers return new objects
     * and never change their operands.
     */
    public static class CashInOutTotals extends MappableAdapter {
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
        protected long calculatedCashOutAmount = 0;
    
        /**
         * Sets every field through its setter, under the keys write emits.
         */
        @Override
        public void read(final MappingFactory factory, final Map properties) throws Exception {
            super.read(factory, properties);
            setCashSubTotal(factory.getLong(properties, "cashSubTotal"));
            setCashGratuity(factory.getLong(properties, "cashGratuity"));
            setCashGratuityInCashDrawer(factory.getLong(properties, "cashGratuityInCashDrawer"));
            setCashTip(factory.getLong(properties, "cashTip"));
            setCashTipInCashDrawer(factory.getLong(properties, "cashTipInCashDrawer"));
            setNonCashSubTotal(factory.getLong(properties, "nonCashSubTotal"));
            setNonCashSurcharge(factory.getLong(properties, "nonCashSurcharge"));
            setNonCashGratuity(factory.getLong(properties, "nonCashGratuity"));
            setNonCashTip(factory.getLong(properties, "nonCashTip"));
            setNonCashDiscountAmount(factory.getLong(properties, "nonCashDiscountAmount"));
            setCreditSubTotal(factory.getLong(properties, "creditSubTotal"));
            setCreditSurcharge(factory.getLong(properties, "creditSurcharge"));            
            setCreditGratuity(factory.getLong(properties, "creditGratuity"));            
            setCreditTip(factory.getLong(properties, "creditTip"));            
            setCreditDiscountAmount(factory.getLong(properties, "creditDiscountAmount"));            
            setExtCreditSubTotal(factory.getLong(properties, "extCreditSubTotal"));
            setExtCreditSurcharge(factory.getLong(properties, "extCreditSurcharge"));            
            setExtCreditGratuity(factory.getLong(properties, "extCreditGratuity"));            
            setExtCreditTip(factory.getLong(properties, "extCreditTip"));            
            setExtCreditDiscountAmount(factory.getLong(properties, "extCreditDiscountAmount"));
            setDebitSubTotal(factory.getLong(properties, "debitSubTotal"));
            setDebitGratuity(factory.getLong(properties, "debitGratuity"));            
            setDebitTip(factory.getLong(properties, "debitTip"));            
            setDebitDiscountAmount(factory.getLong(properties, "debitDiscountAmount"));
            setExtDebitSubTotal(factory.getLong(properties, "extDebitSubTotal"));
            setExtDebitGratuity(factory.getLong(properties, "extDebitGratuity"));            
            setExtDebitTip(factory.getLong(properties, "extDebitTip"));            
            setExtDebitDiscountAmount(factory.getLong(properties, "extDebitDiscountAmount"));
            setCouponSubTotal(factory.getLong(properties, "couponSubTotal"));
            setCouponGratuity(factory.getLong(properties, "couponGratuity"));            
            setCouponTip(factory.getLong(properties, "couponTip"));            
            setCheckSubTotal(factory.getLong(properties, "checkSubTotal"));
            setCheckGratuity(factory.getLong(properties, "checkGratuity"));            
            setCheckTip(factory.getLong(properties, "checkTip"));            
            setGiftSubTotal(factory.getLong(properties, "giftSubTotal"));
            setGiftGratuity(factory.getLong(properties, "giftGratuity"));            
            setGiftTip(factory.getLong(properties, "giftTip"));            
            setExtGiftSubTotal(factory.getLong(properties, "extGiftSubTotal"));
            setExtGiftGratuity(factory.getLong(properties, "extGiftGratuity"));            
            setExtGiftTip(factory.getLong(properties, "extGiftTip"));            
            setBillSubTotal(factory.getLong(properties, "billSubTotal"));
            setBillGratuity(factory.getLong(properties, "billGratuity"));            
            setBillTip(factory.getLong(properties, "billTip"));            
            setRoomChargeSubTotal(factory.getLong(properties, "roomChargeSubTotal"));
            setRoomChargeGratuity(factory.getLong(properties, "roomChargeGratuity"));            
            setRoomChargeTip(factory.getLong(properties, "roomChargeTip"));            
            setOnlineCreditSubTotal(factory.getLong(properties, "onlineCreditSubTotal"));
            setOnlineCreditSurcharge(factory.getLong(properties, "onlineCreditSurcharge"));            
            setOnlineCreditGratuity(factory.getLong(properties, "onlineCreditGratuity"));            
            setOnlineCreditTip(factory.getLong(properties, "onlineCreditTip"));            
            setOnlineCreditDiscountAmount(factory.getLong(properties, "onlineCreditDiscountAmount"));
            setPlayCardSubTotal(factory.getLong(properties, "playCardSubTotal"));
            setPlayCardGratuity(factory.getLong(properties, "playCardGratuity"));            
            setPlayCardTip(factory.getLong(properties, "playCardTip"));            
            setNosherSubTotal(factory.getLong(properties, "nosherSubTotal"));
            setNosherGratuity(factory.getLong(properties, "nosherGratuity"));            
            setNosherTip(factory.getLong(properties, "nosherTip"));
            setOtherSubTotal(factory.getLong(properties, "otherSubTotal"));
            setOtherGratuity(factory.getLong(properties, "otherGratuity"));            
            setOtherTip(factory.getLong(properties, "otherTip"));
            setGratuityTaxAmount(factory.getLong(properties, "gratuityTaxAmount"));
            setDeliveryCharges(factory.getLong(properties, "deliveryCharges"));
            setCalculatedCashOutAmount(factory.getLong(properties, "calculatedCashOutAmount"));
        }        


        /**
         * Emits every field, calculatedCashOutAmount included, under the keys read expects.
         */
        @Override
        public Map<String, Object> write(MappingFactory mf, boolean forStorage) {
            Map<String, Object> d = super.write(mf, forStorage);
            mf.put(d, "cashSubTotal", getCashSubTotal());
            mf.put(d, "cashGratuity", getCashGratuity());
            mf.put(d, "cashGratuityInCashDrawer", getCashGratuityInCashDrawer());
            mf.put(d, "cashTip", getCashTip());
            mf.put(d, "cashTipInCashDrawer", getCashTipInCashDrawer());
            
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
            mf.put(d, "calculatedCashOutAmount", getCalculatedCashOutAmount());
            return d;
        }


        public long getCashSubTotal() {
            return cashSubTotal;
        }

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
         * The three nosher setters take a Long and store 0 for null. The other setters take a
         * primitive.
         */
        public void setNosherSubTotal(Long nosherSubTotal) {
            this.nosherSubTotal = (nosherSubTotal == null ? 0L : nosherSubTotal);
        }

        public long getNosherGratuity() {
            return nosherGratuity;
        }

        public void setNosherGratuity(Long nosherGratuity) {
            this.nosherGratuity = (nosherGratuity == null ? 0L : nosherGratuity);
        }

        public long getNosherTip() {
            return nosherTip;
        }

        public void setNosherTip(Long nosherTip) {
            this.nosherTip = (nosherTip == null ? 0L : nosherTip);
        }

        public long getOtherSubTotal() {
            return otherSubTotal;
        }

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
         * as a CashInOutTotals.
         */
        public CashInOutTotals minus(CashInOutTotals other) {
            return minus(other, true, true);
        }
        
        /**
         * Returns this minus totals, field by field. includingCash false keeps this object's
         * cashSubTotal, cashGratuity and cashTip, and includingCashInCashDrawer false keeps the
         * in-drawer gratuity and tip. calculatedCashOutAmount is never set, so the result holds 0
         * there. Example: a cashSubTotal of 900 minus 300 gives 600, or stays 900 with
         * includingCash false.
         */
        public CashInOutTotals minus(CashInOutTotals totals, boolean includingCash, boolean includingCashInCashDrawer) {
            CashInOutTotals t = new CashInOutTotals();
            t.setCashSubTotal(cashSubTotal - (includingCash ? totals.getCashSubTotal() : 0L));
            t.setCashGratuity(cashGratuity - (includingCash ? totals.getCashGratuity() : 0));
            t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer - (includingCashInCashDrawer ? totals.getCashGratuityInCashDrawer() : 0));
            t.setCashTip(cashTip - (includingCash ? totals.getCashTip() : 0));
            t.setCashTipInCashDrawer(cashTipInCashDrawer - (includingCashInCashDrawer ? totals.getCashTipInCashDrawer() : 0));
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
            t.setGratuityTaxAmount(gratuityTaxAmount - totals.getGratuityTaxAmount());
            t.setDeliveryCharges(deliveryCharges - totals.getDeliveryCharges());
            return t;
        }

        /**
         * Sums with both flags true, so every field is added.
         */
        public CashInOutTotals plus(CashInOutTotals totals) {
            return plus(totals, true, true);
        }

        /**
         * Field-by-field sum with the same flags and the same handling of calculatedCashOutAmount
         * as minus. Tip pool sums built with plus therefore carry 0 in that field.
         */
        public CashInOutTotals plus(CashInOutTotals totals, boolean includingCash, boolean includingCashInCashDrawer) {
            CashInOutTotals t = new CashInOutTotals();
            t.setCashSubTotal(cashSubTotal + (includingCash ? totals.getCashSubTotal() : 0L));
            t.setCashGratuity(cashGratuity + (includingCash ? totals.getCashGratuity() : 0));
            t.setCashGratuityInCashDrawer(cashGratuityInCashDrawer + (includingCashInCashDrawer ? totals.getCashGratuityInCashDrawer() : 0));
            t.setCashTip(cashTip + (includingCash ? totals.getCashTip() : 0));
            t.setCashTipInCashDrawer(cashTipInCashDrawer + (includingCashInCashDrawer ? totals.getCashTipInCashDrawer() : 0));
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
        
        /**
         * Gives key's proportional share of every field, computed with CashInOut.divideByKey
         * against chargesByKey. Each field runs its own division, so rounding remainders fall to
         * the map's last key field by field. key must be present in chargesByKey: a missing key
         * yields null, which unboxing into the long setters turns into a NullPointerException,
         * while the nosher setters store 0. calculatedCashOutAmount stays 0.
         */
        public static CashInOutTotals divideByKey(CashInOutTotals t, TreeMap<? extends Object, Long> chargesByKey, Object key) {           
           CashInOutTotals total = new CashInOutTotals();   
           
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
           total.setGratuityTaxAmount(CashInOut.divideByKey(chargesByKey, t.getGratuityTaxAmount()).get(key));
           total.setDeliveryCharges(CashInOut.divideByKey(chargesByKey, t.getDeliveryCharges()).get(key));           
           return total;
        }
        
        /**
         * Zeroes subtotals and surcharges in place. Gratuity, tip, discounts, gratuity tax,
         * delivery charges and calculatedCashOutAmount are kept.
         */
        public static void resetSubTotalsAndSurcharges(CashInOutTotals t) {
            t.setCashSubTotal(0);
            t.setNonCashSubTotal(0);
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
            t.setNosherSubTotal(0L);
            t.setOtherSubTotal(0);
        }
        
        /**
         * Zeroes the gratuity, tip and discount fields, plus gratuity tax and delivery charges, in
         * place. Together with resetSubTotalsAndSurcharges it clears every field except
         * calculatedCashOutAmount.
         */
        public static void resetTipAndGratuity(CashInOutTotals t) {
            t.setCashGratuity(0);
            t.setCashGratuityInCashDrawer(0);
            t.setCashTip(0);
            t.setCashTipInCashDrawer(0);
            t.setNonCashGratuity(0);
            t.setNonCashTip(0);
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
            t.setNosherGratuity(0L);
            t.setNosherTip(0L);
            t.setOtherGratuity(0);
            t.setOtherTip(0);
            t.setGratuityTaxAmount(0);
            t.setDeliveryCharges(0);
        }

        /**
         * {@inheritDoc}
         */        
        @Override
        public boolean equals(Object o) {
            // Compares each amount field by value, without calculatedCashOutAmount. hasZeroTotals
            // and hasAdjustments depend on this against ZERO_TOTALS.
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

    
    /**
     * Same mode rule as the other aggregate getters.
     */
    public long getPlayCardTip() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getPlayCardTip() + selectionCreatorAdjustmentTotals.getPlayCardTip() : totals.getPlayCardTip() + adjustmentTotals.getPlayCardTip(); }
    
    /**
     * Sum of the three play card parts under the current mode's pair.
     */
    public long getPlayCardTotal() { return getPlayCardSubTotal() + getPlayCardGratuity() + getPlayCardTip(); }    
    
    public long getNosherSubTotal() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherSubTotal() + selectionCreatorAdjustmentTotals.getNosherSubTotal() : totals.getNosherSubTotal() + adjustmentTotals.getNosherSubTotal(); }
    
    public long getNosherGratuity() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherGratuity() + selectionCreatorAdjustmentTotals.getNosherGratuity() : totals.getNosherGratuity() + adjustmentTotals.getNosherGratuity(); }
    
    public long getNosherTip() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getNosherTip() + selectionCreatorAdjustmentTotals.getNosherTip() : totals.getNosherTip() + adjustmentTotals.getNosherTip(); }
    
    /**
     * Sum of the three nosher parts under the current mode's pair.
     */
    public long getNosherTotal() { return getNosherSubTotal() + getNosherGratuity() + getNosherTip(); }    

    public long getOtherSubTotal() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherSubTotal() + selectionCreatorAdjustmentTotals.getOtherSubTotal() : totals.getOtherSubTotal() + adjustmentTotals.getOtherSubTotal(); }
    
    public long getOtherGratuity() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherGratuity() + selectionCreatorAdjustmentTotals.getOtherGratuity() : totals.getOtherGratuity() + adjustmentTotals.getOtherGratuity(); }
    
    public long getOtherTip() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getOtherTip() + selectionCreatorAdjustmentTotals.getOtherTip() : totals.getOtherTip() + adjustmentTotals.getOtherTip(); }
    
    /**
     * Totals of types without their own case in the calculations.
     */
    public long getOtherTotal() { return getOtherSubTotal() + getOtherGratuity() + getOtherTip(); }    
    
    /**
     * Gratuity tax of the pair in use. Each order contributes it once, through its first payment
     * with a gratuity.
     */
    public long getGratuityTaxAmount() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getGratuityTaxAmount() + selectionCreatorAdjustmentTotals.getGratuityTaxAmount() : totals.getGratuityTaxAmount() + adjustmentTotals.getGratuityTaxAmount(); }

    /**
     * Delivery charges are collected only for records without a drawer and only when
     * PAY_OUT_DELIVERY_CHARGES is true, so this is 0 otherwise.
     */
    public long getDeliveryCharges() { return gratuityAndTipBySelectionCreator ? selectionCreatorTotals.getDeliveryCharges() + selectionCreatorAdjustmentTotals.getDeliveryCharges() : totals.getDeliveryCharges() + adjustmentTotals.getDeliveryCharges(); }
    
    /**
     * A drawer cash out with a non-zero count, which includes a postponed one at -1.
     * isCashDrawerDeassignment covers count 0, and isUserCashOut covers the drawer-less case.
     */
    public boolean isCashDrawerCashOut() { return cashOutDate != null && cashDrawer != null && cashOutCount != 0; }

    /**
     * For the domestic code, the record's own count decides. For any other code, the foreign
     * entry's count decides, and a missing entry means not postponed. Both cases require a cash
     * out date and a drawer.
     */
    public boolean isCashDrawerCashOutPostponed(final String currencyCode) { 
        boolean postponed = false;
        if (cashOutDate != null && cashDrawer != null) {
            if (this.currencyCode.equals(currencyCode) && cashOutCount == -1) {
                postponed = true;
            } else {            
                final ForeignCurrencyCashOutTotals fct = foreignCurrencyTotals.get(currencyCode);
                postponed = fct == null ? false : fct.isCashDrawerCashOutPostponed();
            }
        }
        return postponed;
    }

    /**
     * Postponed when the domestic count is -1 or any of the store's currency codes reports
     * postponement. The loop stops at the first hit.
     */
    public boolean isCashDrawerCashOutPostponed() { 
        boolean postponed = false;        
        if (cashOutDate != null && cashDrawer != null) {
            if (this.cashOutCount == -1) {
                postponed = true;
            } else {
                // The store's list may include the domestic code. It is handled by the first
                // branch of the single-code check.
                for (final String cc : store.getCurrencyCodes()) {
                    if (isCashDrawerCashOutPostponed(cc)) {
                        postponed = true;
                        break;
                    }
                }
            }
        }
        return postponed;
    }
    
    public boolean isCashDrawerDeassignment() { return cashOutDate != null && cashDrawer != null && cashOutCount == 0; }
    
    public boolean isUserCashOut() { return cashOutDate != null && cashDrawer == null; }

    public String getTipPoolRemoteId() { return tipPoolRemoteId; }
    
    public void setTipPoolRemoteId(final String tipPoolRemoteId) {
        if (tipPoolRemoteId != null && (this.tipPoolRemoteId == null || !this.tipPoolRemoteId.equals(tipPoolRemoteId))) {
            this.tipPoolRemoteId = tipPoolRemoteId;
            updated = true;
        }
    }
    
    public String getTipPoolName() { return tipPoolName; }
    
    public void setTipPoolName(final String tipPoolName) {
        if (tipPoolName != null && (this.tipPoolName == null || !this.tipPoolName.equals(tipPoolName))) {
            this.tipPoolName = tipPoolName;
            updated = true;
        }
    }

    public long getTipPoolCashTipTotal() { return tipPoolCashTipTotal; }
    
    public void setTipPoolCashTipTotal(final long tipPoolCashTipTotal) {
        if (this.tipPoolCashTipTotal != tipPoolCashTipTotal) {
            this.tipPoolCashTipTotal = tipPoolCashTipTotal;
            updated = true;
        }
    }
    
    public int getTipPoolWeight() { return tipPoolWeight; }
    
    public void setTipPoolWeight(final int tipPoolWeight) {
        if (this.tipPoolWeight != tipPoolWeight) {
            this.tipPoolWeight = tipPoolWeight;
            updated = true;
        }
    }

    public boolean isTipPoolTimeBased() { return tipPoolTimeBased; }

    /**
     * A drawer-less pool member counts as active until it cashes out. A time-based member with
     * weight 0 stays active even after cash out.
     */
    public boolean isActiveTipPool() { 
        return cashDrawer == null && tipPoolRemoteId != null && tipPoolRemoteId.length() > 0 && (cashOutDate == null || tipPoolWeight == 0 && tipPoolTimeBased); 
    }

    public void setTipPoolTimeBased(final boolean tipPoolTimeBased) {
        if (this.tipPoolTimeBased != tipPoolTimeBased) {
            this.tipPoolTimeBased = tipPoolTimeBased;
            updated = true;
        }
    }
    
    public String getTipPoolTimeBasedGroup() { return tipPoolTimeBasedGroup; }
    
    public void setTipPoolTimeBasedGroup(final String tipPoolTimeBasedGroup) {
        if (tipPoolTimeBasedGroup != null && (this.tipPoolTimeBasedGroup == null || !this.tipPoolTimeBasedGroup.equals(tipPoolTimeBasedGroup))) {
            this.tipPoolTimeBasedGroup = tipPoolTimeBasedGroup;
            updated = true;
        }
    }

    public boolean hasTipPool() { return tipPoolRemoteId != null && tipPoolRemoteId.length() > 0; }
    
    
    /**
     * Overlap test with open ends: the member joined before end, and either is still in or left
     * after start. Example: in at 10:00 and out at 14:00 overlaps 13:00–17:00 but not 14:00–18:00.
     */
    public boolean isPartOfTipPool(final Date start, final Date end) { 
        return cashInDate != null && cashInDate.getTime() < end.getTime() && (cashOutDate == null || cashOutDate.getTime() > start.getTime());
    }

    /**
     * Copied from the store by setStore, or read from the map. calculateTotals and
     * calculateSelectionCreatorTotals apply it to credit and external credit.
     */
    public long getCreditCardDiscountRate() { return creditCardDiscountRate; }
    
    public void setCreditCardDiscountRate(final long creditCardDiscountRate) {
        if (this.creditCardDiscountRate != creditCardDiscountRate) {
            this.creditCardDiscountRate = creditCardDiscountRate;
            updated = true;
        }
    }

    public long getOnlineCreditCardDiscountRate() { return onlineCreditCardDiscountRate; }
    
    public void setOnlineCreditCardDiscountRate(final long onlineCreditCardDiscountRate) {
        if (this.onlineCreditCardDiscountRate != onlineCreditCardDiscountRate) {
            this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
            updated = true;
        }
    }

    public long getDebitCardDiscountRate() { return debitCardDiscountRate; }
    
    public void setDebitCardDiscountRate(final long debitCardDiscountRate) {
        if (this.debitCardDiscountRate != debitCardDiscountRate) {
            this.debitCardDiscountRate = debitCardDiscountRate;
            updated = true;
        }
    }

    public String getCurrencyCode() { return currencyCode; }
    
    /**
     * A null code is ignored, so the record always keeps a code.
     */
    public void setCurrencyCode(final String currencyCode) {
        if (currencyCode != null && !this.currencyCode.equals(currencyCode)) {
            this.currencyCode = currencyCode;
            updated = true;
        }
    }
    
    /**
     * Sorted union of the codes in foreign totals, adjustment tendered and petty cash, without
     * this record's own currency. The result is a new set.
     */
    public Set<String> getForeignCurrencyCodes() {
        final TreeSet<String> set = new TreeSet<>(foreignCurrencyTotals.keySet());
        set.addAll(adjustmentForeignCurrencyTendered.keySet());
        set.addAll(pettyCash.keySet());
        set.remove(currencyCode);
        return set;
    }
    
    /**
     * These return live key set views, so removing a code through them removes its breakdown.
     */
    public Set<String> getCashOutBreakDownCurrencyCodes() { return cashOutBreakDown.keySet(); }
    
    public Set<String> getCashOutRecoverShortageBreakDownCurrencyCodes() { return cashOutRecoverShortageBreakDown.keySet(); }

    public Set<String> getPettyCashCurrencyCodes() { return pettyCash.keySet(); }
    
    /**
     * True only for the first non-void payment in the order's payment list. With payments [void
     * P1, P2, P3], only P2 qualifies. The calculations use it so that per-order amounts such as
     * delivery charges are counted once.
     */
    public static boolean isEligibleForOrderAndSeatCount(final Payment payment) {
        boolean eligible = false;
        for (final Payment p : payment.getOrder().getPayments()) {
            if (!p.isVoid()) {
                eligible = payment.equals(p);
                break;
            }
        }
        return eligible;
    }
    
    /**
     * Returns the order's suggested gratuity tax for exactly one payment per order: the first
     * non-void payment with a non-zero gratuity. With [void P1, P2 without gratuity, P3 with
     * gratuity 200], only P3 gets the tax. Void payments, payments without gratuity and orders
     * that do not tax gratuity give 0.
     */
    public static long getGratuityTaxAmount(final Payment payment) {
        boolean match = false;
        long gratuityTaxAmount = 0;
        if (!payment.isVoid() && payment.getGratuity() != 0 && payment.getOrder().isTaxGratuity()) {
            gratuityTaxAmount = payment.getOrder().getGratuitySuggestedTax();
            if (gratuityTaxAmount != 0) {
                
                for (final Payment p : payment.getOrder().getPayments()) {
                    if (!p.isVoid() && p.getGratuity() != 0) {
                        match = payment.equals(p);
                        break;
                    }
                }
                
            }
        }
        return match ? gratuityTaxAmount : 0;
    }
    
    
    public boolean isRoundCashDue() { return roundCashDue; }

    public void setRoundCashDue(final boolean roundCashDue) {
        if (this.roundCashDue != roundCashDue) {
            this.roundCashDue = roundCashDue;
            updated = true;
        }
    }

    /**
     * Per-currency figures: cash tendered in that currency, the calculated amount to cash out, and
     * the counted cash out count and amount.
     */
    public static class ForeignCurrencyCashOutTotals extends MappableAdapter {
        protected long cashTendered = 0;
        protected long calculatedCashOutAmount = 0;
        protected int cashOutCount = 0;
        protected long cashOutAmount = 0;

        /**
         * Goes through the setters, so a stored count below 1 other than -1, or a stored amount of
         * 0, leaves the field at 0.
         */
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
         * As with CashInOut.setCashOutAmount, 0 never replaces a stored amount.
         */
        public void setCashOutAmount(long cashOutAmount) {
            if (this.cashOutAmount != cashOutAmount && cashOutAmount != 0) {
                this.cashOutAmount = cashOutAmount;
            }
        }

        /**
         * Results pass through the setters, so a count that comes out below 1 other than -1, or an
         * amount of 0, stays 0. Counts of 3 minus 1 give 2, but 1 minus 3 leaves 0.
         */
        public ForeignCurrencyCashOutTotals minus(ForeignCurrencyCashOutTotals totals) {
            ForeignCurrencyCashOutTotals t = new ForeignCurrencyCashOutTotals();
            t.setCashTendered(this.cashTendered - totals.getCashTendered());
            t.setCalculatedCashOutAmount(this.calculatedCashOutAmount - totals.getCalculatedCashOutAmount());
            t.setCashOutCount(this.cashOutCount - totals.getCashOutCount());
            t.setCashOutAmount(this.cashOutAmount - totals.getCashOutAmount());
            return t;
        }

        /**
         * The same setter rules apply to the sums.
         */
        public ForeignCurrencyCashOutTotals plus(ForeignCurrencyCashOutTotals totals) {
            ForeignCurrencyCashOutTotals t = new ForeignCurrencyCashOutTotals();
            t.setCashTendered(this.cashTendered + totals.getCashTendered());
            t.setCalculatedCashOutAmount(this.calculatedCashOutAmount + totals.getCalculatedCashOutAmount());
            t.setCashOutCount(this.cashOutCount + totals.getCashOutCount());
            t.setCashOutAmount(this.cashOutAmount + totals.getCashOutAmount());
            return t;
        }

        /**
         * Only cashTendered is divided; the other three fields stay 0. key must be in
         * chargesByKey, since the result is unboxed.
         */
        public static ForeignCurrencyCashOutTotals divideByKey(ForeignCurrencyCashOutTotals totals, TreeMap<Object, Long> chargesByKey, Object key) {
            ForeignCurrencyCashOutTotals t = new ForeignCurrencyCashOutTotals();
            t.setCashTendered(CashInOut.divideByKey(chargesByKey, totals.getCashTendered()).get(key));
            return t;
        }

        /**
         * Clears only cashTendered. The count, amount and calculated amount are kept.
         */
        public static void resetSubTotals(ForeignCurrencyCashOutTotals t) {
            t.setCashTendered(0);
        }

        /**
         * Compares all four fields, calculatedCashOutAmount included.
         */
        public boolean equals(Object o) {
            return this == o || o instanceof ForeignCurrencyCashOutTotals
                    && this.cashTendered == ((ForeignCurrencyCashOutTotals)o).cashTendered
                    && this.calculatedCashOutAmount == ((ForeignCurrencyCashOutTotals)o).calculatedCashOutAmount
                    && this.cashOutCount == ((ForeignCurrencyCashOutTotals)o).cashOutCount
                    && this.cashOutAmount == ((ForeignCurrencyCashOutTotals)o).cashOutAmount;
        }
    }

    // Splits toBeDivided proportionally to each key's share; the last key receives the remainder.
    public static HashMap<? extends Object, Long> divideByKey(TreeMap<? extends Object, Long> totalsByKey, long toBeDivided) {
        // Example: shares {A: 30, B: 70} with 1001 to divide give a total of 100. A gets 1001 * 30
        // / 100 = 300 by integer division, and B, the last key, gets 1001 - 300 = 701. When the
        // shares sum to 0, every key gets 0.
        HashMap<Object, Long> byKey = new HashMap<Object, Long>();
        long total = getTotal(totalsByKey);

        if (total != 0) {
            long value, dividedSoFar = 0;
            Long charge;
            for (Object key : totalsByKey.keySet()) {
                charge = totalsByKey.get(key);
                // The multiplication happens before the division, which truncates toward zero. The
                // last key absorbs whatever the truncations left over.
                value = (toBeDivided * charge) / total;
                if (totalsByKey.lastKey() != key) {
                    // Once adding a share would take the running sum past toBeDivided in size, this
                    // key gets only what is left, toBeDivided - dividedSoFar.
                    if (Math.abs(dividedSoFar + value) > Math.abs(toBeDivided)) {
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
            for (Object key : totalsByKey.keySet()) {
                byKey.put(key, new Long(0));
            }
        }

        return byKey;
    }

    /**
     * Plain sum of the values. An empty map gives 0.
     */
    public static long getTotal(TreeMap<? extends Object, Long> totals) {
        long total = 0;
        for (Long value : totals.values()) {
            total += value;
        }
        return total;
    }

    /**
     * Splits a time-based pool in two steps. The summed totals of all members are divided among
     * groups by group weight, then each group's share is divided among its members by time worked.
     * calculateTipPoolTotals builds a new instance on every call.
     */
    public class TimeBasedTipPool {
        public CashInOutTotals totals = new CashInOutTotals();
        public TreeMap<String, Vector<CashInOut>> cashInOutsByGroup = new TreeMap<String, Vector<CashInOut>>();
        public TreeMap<String, Long> weightByGroup = new TreeMap<String, Long>();
        public Hashtable<String, CashInOutTotals> totalsByGroup = new Hashtable<String, CashInOutTotals>();
        public TreeMap<String, Long> totalTime = new TreeMap<String, Long>();
        public Hashtable<String, TreeMap<CashInOut, Long>> timeByGroupByCashInOut = new Hashtable<String, TreeMap<CashInOut, Long>>();
        public Hashtable<CashInOut, CashInOutTotals> totalsByCashInOut = new Hashtable<CashInOut, CashInOutTotals>();

        public TimeBasedTipPool(final OrderManager orderManager, final Hashtable<String, Payment> payments, final Vector<CustomerOrder> orders, final Vector<CashInOut> tipPoolCashInOuts, final Date endDate) {

            // Uses the given members when there are any, otherwise asks the store for every record
            // of this pool.
            Vector<CashInOut> cashInOuts = tipPoolCashInOuts != null && !tipPoolCashInOuts.isEmpty() ? tipPoolCashInOuts : store.getTipPoolCashInOut(tipPoolRemoteId);

            String group;
            Vector<CashInOut> c;
            Role role;
            Long time;
            long millis;
            TreeMap<CashInOut, Long> timeByCashInOut;

            for (CashInOut cashInOut : cashInOuts) {
                // A member without a group joins the group keyed by the empty string.
                group = (cashInOut.getTipPoolTimeBasedGroup() == null ? "" : cashInOut.getTipPoolTimeBasedGroup());
                c = cashInOutsByGroup.get(group);
                time = totalTime.get(group);
                // Worked time is cash out minus cash in, in milliseconds. A member not yet cashed
                // out counts 0, so its proportional share is 0 apart from any rounding remainder
                // that falls to the group's last member.
                millis = cashInOut.getCashOutDate() == null ? 0 : (cashInOut.getCashOutDate().getTime() - cashInOut.getCashInDate().getTime());
                timeByCashInOut = timeByGroupByCashInOut.get(group);
                // The store role named like the group is looked up only when the member's weight
                // is 0.
                role = (cashInOut.getTipPoolWeight() == 0) ? store.getRole(group) : null;

                // Each member's payment-based totals are summed into one pool total, regardless of
                // group.
                totals = totals.plus((cashInOut.calculateTotals(orderManager, payments)).cashInOutTotals);

                // Declared cash tips join the pool's cash tip only when the ALLOW_CASH_TIP
                // parameter is not true.
                if (!Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    totals.setCashTip(totals.getCashTip() + cashInOut.getTipPoolCashTipTotal());
                }

                if (c == null) {
                    c = new Vector<CashInOut>();
                    cashInOutsByGroup.put(group, c);
                }
                c.addElement(cashInOut);

                // The group weight is overwritten for each member, so the last member processed in
                // a group sets it. That is its own weight, or the role's tip weight when its
                // weight is 0 and the role exists.
                weightByGroup.put(group, new Long(cashInOut.getTipPoolWeight() == 0 && role != null ? (long)role.getTipWeight() : cashInOut.getTipPoolWeight()));

                if (timeByCashInOut == null) {
                    timeByCashInOut = new TreeMap<CashInOut, Long>();
                    timeByGroupByCashInOut.put(group, timeByCashInOut);
                }
                timeByCashInOut.put(cashInOut, millis);

                // Running worked time per group. divideByKey recomputes the same total from the
                // per-member map below.
                totalTime.put(group, time == null ? millis : millis + time.longValue());
            }

            for (String key : weightByGroup.keySet()) {
                // Example: a pool cash tip of 900 with group A at weight 2 and group B at weight 1
                // gives A 600 and B 300.
                totalsByGroup.put(key, CashInOutTotals.divideByKey(totals, weightByGroup, key));
            }

            for (CashInOut cashInOut : cashInOuts) {
                group = (cashInOut.getTipPoolTimeBasedGroup() == null ? "" : cashInOut.getTipPoolTimeBasedGroup());
                // Each member then takes its share of the group total by time: in A, members with
                // 2 and 1 hours of work get 400 and 200.
                totalsByCashInOut.put(cashInOut, CashInOutTotals.divideByKey(totalsByGroup.get(group), timeByGroupByCashInOut.get(group), cashInOut));
            }
        }

        /**
         * Null for a record that was not among the pool's members.
         */
        public CashInOutTotals getCashInOutTotals(CashInOut cashInOut) {
            return totalsByCashInOut.get(cashInOut);
        }
    }

    /**
     * Pair form of one register entry, used to turn the payment maps into lists and back.
     */
    public static class PaymentInfo {
        String paymentRemoteId;
        String orderRemoteId;

        public PaymentInfo() { }

        public PaymentInfo(String p, String o) {
            paymentRemoteId = p;
            orderRemoteId = o;
        }
    }

    /**
     * Pair form of one breakdown entry: denomination and count.
     */
    public static class BreakDownInfo {
        Long amount;
        Integer count;

        public BreakDownInfo() { }

        public BreakDownInfo(Long a, Integer c) {
            amount = a;
            count = c;
        }
    }

    /**
     * Lists entries in ascending denomination order, since the map is a TreeMap.
     */
    private static ArrayList<BreakDownInfo> getBreakDownInfo(TreeMap<Long, Integer> breakDown) {
        ArrayList<BreakDownInfo> info = new ArrayList<BreakDownInfo>();
        for (Long amount : breakDown.keySet()) {
            info.add(new BreakDownInfo(amount, breakDown.get(amount)));
        }
        return info;
    }

    /**
     * Rebuilds a sorted breakdown. A repeated denomination keeps the later count.
     */
    private static TreeMap<Long, Integer> getBreakDownInfo(ArrayList<BreakDownInfo> info) {
        TreeMap<Long, Integer> breakDown = new TreeMap<Long, Integer>();
        for (BreakDownInfo i : info) {
            breakDown.put(i.amount, i.count);
        }
        return breakDown;
    }

    /**
     * Hashtable iteration order is not defined, so the list order may vary between runs.
     */
    private static ArrayList<PaymentInfo> getPaymentInfo(Hashtable<String, String> payments) {
        ArrayList<PaymentInfo> info = new ArrayList<PaymentInfo>();
        for (String k : payments.keySet()) {
            info.add(new PaymentInfo(k, payments.get(k)));
        }
        return info;
    }

    /**
     * A repeated payment id keeps the later order id.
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

    /**
     * Replaces the contents in place without setting updated or the serialized flag.
     */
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
     * Clears every currency and rebuilds from the lists, again without setting updated or the
     * serialized flag.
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
     * Orders by cash in date, then cash out date, then hashCode. A date comparison is skipped when
     * either side lacks that date. Returns 0 for an equal object and throws ClassCastException for
     * anything that is not a CashInOut.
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
        if (attendanceRemoteId != null && (this.attendanceRemoteId == null || !this.attendanceRemoteId.equals(attendanceRemoteId))) {
            this.attendanceRemoteId = attendanceRemoteId;
            this.updated = true;
        }
    }

    /**
     * The pool from the last non-time-based calculation, or null before one has run.
     */
    public TipPool getTipPool() {
        return this.tipPool;
    }

    /**
     * Non-time-based pool. It cuts the span covered by endDate and all member cash in and cash out
     * dates into intervals, attaches to each interval the members active in it and the charges
     * they made there, and keeps every member's totals so calculateTipPoolTotals can divide them.
     */
    public class TipPool {
        public TreeSet<Date> dates = new TreeSet<Date>();
        public Hashtable<CashInOut, CalculatedCashInOutTotals> totals = new Hashtable<CashInOut, CalculatedCashInOutTotals>();
        public TreeMap<Date, TipPoolInterval> intervals = new TreeMap<Date, TipPoolInterval>();
        public TreeMap<Date, Long> intervalTotalCharges = new TreeMap<Date, Long>();
        public Hashtable<CashInOut, Vector<TipPoolInterval>> intervalsByCashInOut = new Hashtable<CashInOut, Vector<TipPoolInterval>>();
        public long tipPoolCashTipGrandTotal = 0;
        public TipPool(final OrderManager orderManager, final Hashtable<String, Payment> payments, final Vector<CustomerOrder> orders, final Vector<CashInOut> tipPoolCashInOuts, final Date endDate) {
            // Uses the given members when there are any, otherwise the store's records for this
            // pool.
            Vector<CashInOut> cashInOuts = tipPoolCashInOuts != null && !tipPoolCashInOuts.isEmpty() ? tipPoolCashInOuts : store.getTipPoolCashInOut(tipPoolRemoteId);
            dates.add(endDate);
            for (CashInOut c : cashInOuts) {
                dates.add(c.getCashInDate());
                // A member still in is totalled up to endDate, and a member who left is totalled
                // up to its cash out. The payment-based calculation used outside selection creator
                // mode takes no date at all.
                if (c.getCashOutDate() == null) {
                    totals.put(c, gratuityAndTipBySelectionCreator ? c.calculateSelectionCreatorTotals(orderManager, orders, endDate) : c.calculateTotals(orderManager, payments));
                } else {
                    dates.add(c.getCashOutDate());
                    totals.put(c, gratuityAndTipBySelectionCreator ? c.calculateSelectionCreatorTotals(orderManager, orders, c.getCashOutDate()) : c.calculateTotals(orderManager, payments));
                }
                // Declared cash tips are pooled separately, and only when the ALLOW_CASH_TIP
                // parameter is not true.
                if (!Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    tipPoolCashTipGrandTotal += c.getTipPoolCashTipTotal();
                }
            }
            // Consecutive dates form the intervals of the pool.
            Iterator<Date> iter = dates.iterator();
            Date date, start = null, end = null;
            TipPoolInterval tipPoolInterval;
            while (iter.hasNext()) {
                date = iter.next();
                // The first pass consumes two dates to form the first interval, and each later
                // date closes an interval that starts where the previous one ended. Dates 9:00,
                // 12:00 and 17:00 give 9:00–12:00 and 12:00–17:00.
                if (start == null) {
                    start = date;
                    end = iter.next();
                } else {
                    end = date;
                }
                tipPoolInterval = new TipPoolInterval(start, end);
                intervals.put(start, tipPoolInterval);
                // A member joins every interval it overlaps, as decided by isPartOfTipPool.
                for (CashInOut c : cashInOuts) {
                    if (c.isPartOfTipPool(start, end)) {
                        Vector<TipPoolInterval> tpis = intervalsByCashInOut.get(c);
                        tipPoolInterval.add(c);

                        if (tpis == null) {
                            tpis = new Vector<TipPoolInterval>();
                            intervalsByCashInOut.put(c, tpis);
                        }
                        tpis.addElement(tipPoolInterval);
                    }
                }
                // The end of this interval becomes the start of the next.
                start = end;
            }

            // Same order source rule as calculateSelectionCreatorTotals.
            Enumeration o = orders == null ? (orderManager == null ? store.getOrders() : orderManager.getOrders()) : orders.elements();
            CustomerOrder order;
            while (o.hasMoreElements()) {
                order = (CustomerOrder)o.nextElement();
                // After the interval loop, end holds the latest date, so only non-future orders
                // created before it count. Charges of refund orders are subtracted.
                if (!order.isFutureOrder() && order.getLocalCreated() < end.getTime()) {
                    for (TipPoolInterval t : intervals.values()) {
                        // Charges by server within each interval window are added for every
                        // interval of every qualifying order, with refunds subtracted.
                        t.addTotalsByServer(order.getChargesByServer(t.start, t.end), (order.getType() == CustomerOrder.TYPE_REFUND ? -1 : 1));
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
                start = intervalsIter.next();
                tipPoolInterval = intervals.get(start);
                users = new Vector<User>();
                for (CashInOut c : tipPoolInterval.cashInOuts) {
                    users.addElement(c.getUser());
                }
                // Charges of servers who are not members of the interval are dropped, so only
                // members' charges set the interval's weight in the split.
                for (userIter = tipPoolInterval.totalsByServer.keySet().iterator(); userIter.hasNext();) {
                    user = userIter.next();
                    if (!users.contains(user)) {
                        userIter.remove();
                    }
                }
                total = getTotal(tipPoolInterval.totalsByServer);
                // An interval whose members made no charges is removed, along with its date and
                // its place in each member's list. The one interval left at the end is kept even
                // at 0.
                if (total == 0 && intervals.size() != 1) {
                    intervalsIter.remove();
                    dates.remove(start);
                    for (CashInOut c : tipPoolInterval.cashInOuts) {
                        tpis = intervalsByCashInOut.get(c);
                        if (tpis != null) {
                            tpis.remove(tipPoolInterval);
                        }
                    }
                } else {
                    // Total charges per interval start. calculateTipPoolTotals uses them as the
                    // divisor keys to cut member totals and pooled cash tips into interval parts.
                    intervalTotalCharges.put(start, total);
                }
            }
        }
    }
}
