/*
 * Keeps one order's selections, discounts, payments, order-level taxes and pricing rules, and
 * derives every money total from them, flipping signs for refund orders. Children join through the
 * add and remove methods, which link them back to this order and register it as a delete-veto
 * listener; written() clears the selection and discount change lists once this order itself is
 * written. Discount totals are spread over selections by calculateSelectionDiscounts into a cache
 * that getSelectionDiscount only reads, so a discount total must run first. Rules sit in a
 * name-keyed table with a second index by remote id, and both are guarded by locking on rules.
 * read() and write() map the order to and from a MappingFactory map.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.codename1.util.StringUtil;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.db.Serializable;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.layout.AreaLocation;
import com.selnoto.rule.Rule;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.touchscreen.rule.CustomerOrderDefaultItem;
import com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups;
import com.selnoto.touchscreen.rule.CustomerOrderTaxExempt;
import com.selnoto.touchscreen.rule.Donation;
import com.selnoto.touchscreen.rule.NonCompableRecipeGroups;
import com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups;
import com.selnoto.touchscreen.rule.PercentageDefaultItem;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.Filter;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.RoundingUtils;
import com.selnoto.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * An order's selections, discounts, payments, taxes and rules. It keeps its totals signed by order
 * type and records per-write change lists for selections and discounts. It vetoes deletion of
 * objects it still references.
 */
public class CustomerOrder extends RemoteSerializableAdapter implements DeleteVetoListener {
    /**
     * Order type codes are all negative. The in-store types run from -1 down to -14 and the online
     * variants from -100 down to -106. isOnlineOrder tests only the online block. getLabel maps
     * each code to a resource key and any other value to UNKNOWN.
     */
    public static final int TYPE_TAKE_OUT = -1;
    public static final int TYPE_DELIVERY = -2;
    public static final int TYPE_DINE_IN = -3;
    public static final int TYPE_BANQUET = -4;
    public static final int TYPE_ROOM_SERVICE = -5;
    public static final int TYPE_BEVERAGE_CART = -6;
    public static final int TYPE_TOURNAMENT = -7;
    public static final int TYPE_PETTY_CASH = -8;
    public static final int TYPE_REFUND = -9;
    public static final int TYPE_DRIVE_THRU = -10;
    public static final int TYPE_CATERING = -11;
    public static final int TYPE_PICK_UP = -12;
    public static final int TYPE_RETAIL = -13;
    public static final int TYPE_CURBSIDE = -14;

    public static final int TYPE_ONLINE_TAKE_OUT = -100;
    public static final int TYPE_ONLINE_DELIVERY = -101;
    public static final int TYPE_ONLINE_BANQUET = -102;
    public static final int TYPE_ONLINE_CATERING = -103;
    public static final int TYPE_ONLINE_PICK_UP = -104;
    public static final int TYPE_ONLINE_DINE_IN = -105;
    public static final int TYPE_ONLINE_CURBSIDE = -106;

    /**
     * Results of getTipAdjustStatus, ordered from no adjustable payments up to every adjustable
     * payment adjusted.
     */
    public static final int NOT_TIP_ADJUSTABLE = 0;
    public static final int NOT_TIP_ADJUSTED = 1;
    public static final int PARTIALLY_TIP_ADJUSTED = 2;
    public static final int TIP_ADJUSTED = 3;

    /**
     * Key of the requested date inside the description's JSON object, used by getRequestedDate and
     * setRequestedDate.
     */
    public static final String TAG_REQUESTED_DATE = "requested";

    /**
     * One shared mapper for every description read and write in this class. setDescriptionValue
     * writes through Result.fromContent, while removeDescriptionValue writes through this mapper.
     */
    protected static final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();

    protected User server = null;
    protected User driver = null;
    /**
     * New orders default to dine-in with one seat until read() or the setters change them.
     */
    protected int type = TYPE_DINE_IN;
    protected int seats = 1;
    protected String phoneNumber = null;
    protected String address = null;
    protected String city = null;
    protected String state = null;
    protected String postalCode = null;
    /**
     * Written by getTotal on each call, and so also refreshed by switchPricing, which calls
     * getTotal.
     */
    protected long totalAmount = 0;
    /**
     * Holds the real close time for a closed order, or the scheduled date for a future order
     * (batchId -1). processFutureOrder moves that scheduled date into the description before
     * clearing this field.
     */
    protected Date closeDate = null;
    protected Date clearedDate = null;
    protected Vector<MainSelection> selections = new Vector<MainSelection>();
    protected Vector<CustomerOrderDiscount> discounts = new Vector<CustomerOrderDiscount>();
    /**
     * Per-selection share of the order discounts. calculateSelectionDiscounts clears and rebuilds
     * it. remove(MainSelection), removeAllSelections and release also clear entries. write() does
     * not emit it.
     */
    protected Hashtable<Selection,Long> selectionDiscounts = new Hashtable<Selection,Long>();
    protected Vector<Payment> payments = new Vector<Payment>(1);
    protected Vector<CustomerOrderTax> taxes = new Vector<CustomerOrderTax>(2);
    /**
     * Keyed by exact rule name. The table is final, so every method can lock on it, and that lock
     * also guards ruleMapping.
     */
    protected final Hashtable<String, Rule> rules = new Hashtable<String, Rule>();
    /**
     * Index from a remote-id string to the rules linked to it. add(Rule) and add(Rule, Selection)
     * fill it, and remove(Rule, Selection) drops a key once its list is empty.
     */
    protected final Hashtable<String, Vector<Rule>> ruleMapping = new Hashtable<String, Vector<Rule>>();
    protected Terminal terminal = null;
    protected Customer customer = null;
    /**
     * The default of 0 yields no suggested gratuity, because getGratuitySuggested requires a
     * nonzero value.
     */
    protected int gratuityPercentage = 0;
    /**
     * The default of 0 is seat mode with a minimum of zero seats.
     */
    protected int gratuityMinSeats = 0;
    protected Area area = null;
    protected AreaLocation areaLocation = null;
    /**
     * Integer rather than int so that null can mean no floating position. The Integer setters
     * accept null.
     */
    protected Integer floatingLocationX = null;
    protected Integer floatingLocationY = null;
    /**
     * A new order starts at -1, so isFutureOrder is true and isClosed is false until a real batch
     * id is set.
     */
    protected long batchId = -1;
    protected Date driverAssignedDate = null;
    protected Date lastPrinted = null;
    protected boolean quickSale = false;
    protected boolean taxOverride = false;
    /**
     * These four calculation flags default to true for new orders. setLocalCreated overwrites them
     * by comparing the creation time with fixed cutoffs. write() does not emit them and read()
     * does not read them.
     */
    protected boolean newTaxCalc = true;
    protected boolean newXForYCalc = true;
    protected boolean newXForYTaxCalc = true;
    protected boolean newCompCalc = true;
    protected boolean tipAndGratuityAfterTax = false;
    protected boolean tipAndGratuityBeforeCompAndDisc = false;
    /**
     * Starts as an empty string rather than null. setExtOrderId marks the order updated only when
     * the value changes.
     */
    protected String extOrderId = "";
    /**
     * Change lists since the last write of this order. add and remove maintain them, and written()
     * empties them when the written object is this order.
     */
    protected Vector<Selection> addedSelections = new Vector<Selection>();
    protected Vector<Selection> removedSelections = new Vector<Selection>();
    protected Vector<CustomerOrderDiscount> addedDiscounts = new Vector<CustomerOrderDiscount>();
    protected Vector<CustomerOrderDiscount> removedDiscounts = new Vector<CustomerOrderDiscount>();

    /**
     * An order built this way has no taxes until they are added or read.
     */
    public CustomerOrder() {
    }

    /**
     * Copies each store tax into an order-level tax, so later store changes do not alter this
     * order.
     */
    public CustomerOrder(Store store) {
        Enumeration taxesEnum = store.getTaxes();
        while (taxesEnum.hasMoreElements()) {
            CustomerOrderTax tax = new CustomerOrderTax();
            tax.copy((Tax)taxesEnum.nextElement());
            add(tax);
        }
    }

    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);
        // lastUpdated is only written for storage. Otherwise it is rebuilt from the elapsed value,
        // which write() always emits.
        if(m.get("lastUpdated") == null) {
            if(m.get("elapsed") != null) {
                setLastUpdated(RemoteSerializableAdapter.getLastUpdatedFromElapsed(factory.getLong(m, "elapsed")));
            }
        } else {
            setLastUpdated(factory.getLong(m, "lastUpdated"));
        }
        // The server and terminal are looked up without a presence check. Driver, area and area
        // location are set only when their keys are present.
        setServer(factory.get(User.class, factory.getLong(m, "server"), factory.getString(m, "@url")));
        if(m.get("driver") != null) {
            setDriver(factory.get(User.class, factory.getLong(m, "driver"), factory.getString(m, "@url")));
        }
        setDriverAssignedDate(factory.getDate(m, "driverAssignedDate"));
        setTerminal(factory.get(Terminal.class, factory.getLong(m, "terminal"), factory.getString(m, "@url")));
        if(m.get("area") != null) {
            setArea(factory.get(Area.class, factory.getLong(m, "area"), factory.getString(m, "@url")));
        }
        if(m.get("areaLocation") != null) {
            setAreaLocation(factory.get(AreaLocation.class, factory.getLong(m, "areaLocation"), factory.getString(m, "@url")));
        }
        setType(factory.getInteger(m, "type"));
        setSeats(factory.getInteger(m, "seats"));
        setAddress(factory.getString(m, "address"));
        setCity(factory.getString(m, "city"));
        setState(factory.getString(m, "state"));
        setPostalCode(factory.getString(m, "zip"));
        setPhoneNumber(factory.getString(m, "phoneNumber"));
        this.closeDate = factory.getDate(m, "closeDate");
        // Marks the order changed by hand, because the direct assignment above skips the setter
        // that would do so.
        updated = true;
        // setClearedDate ignores null, so a map without clearedDate leaves any existing cleared
        // date in place.
        setClearedDate(factory.getDate(m, "clearedDate"));
        if(m.get("gratuityPercentage") != null) {
            setGratuityPercentage(factory.getInteger(m, "gratuityPercentage"));
        }
        // gratuityPercentage and gratuityAmount write the same field. write() emits only one of
        // them, but if both keys arrive the amount wins because it is read second.
        if(m.get("gratuityAmount") != null) {
            setGratuityAmount(factory.getLong(m, "gratuityAmount"));
        }
        if(m.get("gratuityMinSeats") != null) {
            setGratuityMinSeats(factory.getInteger(m, "gratuityMinSeats"));
        }
        if(m.get("gratuityMinAmount") != null) {
            // The seat minimum and the amount minimum share gratuityMinSeats. If both keys arrive,
            // the amount is read second and wins.
            setGratuityMinAmount(factory.getInteger(m, "gratuityMinAmount"));
        }
        // These calls go through the Integer overloads, so a missing key clears the position
        // instead of failing.
        setFloatingLocationX(factory.getInteger(m, "floatingLocationX"));
        setFloatingLocationY(factory.getInteger(m, "floatingLocationY"));
        // closeDate is assigned directly above, without the balance and payment checks of
        // setCloseDate, which cannot pass before selections and payments are read.
        setBatchId(factory.getInteger(m, "batchId"));
        setLastPrinted(factory.getDate(m, "lastPrinted"));
        setQuickSale(factory.getBoolean(m, "quickSale"));
        setTaxOverride(factory.getBoolean(m, "taxOverride"));
        setTipAndGratuityAfterTax(factory.getBoolean(m, "tipAndGratuityAfterTax"));
        setTipAndGratuityBeforeCompAndDisc(factory.getBoolean(m, "tipAndGratuityBeforeCompAndDisc"));
        setExtOrderId(factory.getString(m, "extOrderId"));
        setMaster(factory.getString(m, "master"));
        setVersion(factory.getString(m, "version"));

        if(m.get("customer") != null) {
            // The customer is always created as a new object, and setCustomer compares by
            // identity, so reading a customer marks the order updated.
            setCustomer(factory.create(Customer.class, (Map)m.get("customer")));
        }
        if(m.get("taxes") != null) {
            for (Map map : (ArrayList<Map>)m.get("taxes")) {
                // add(CustomerOrderTax) skips a tax already present and does not mark the order
                // updated.
                add(factory.create(CustomerOrderTax.class, map));
            }
        }
        if(m.get("selections") != null) {
            for (Map map : (ArrayList<Map>)m.get("selections")) {
                // The selection map gets a reference to this order before the selection is created
                // from it.
                map.put("customerOrder", this);
                // Selections read here pass through add, so they are recorded in addedSelections
                // and count as new until this order's written event clears the list.
                add(factory.create(MainSelection.class, map));
            }
        }
        if(m.get("discounts") != null) {
            for (Map map : (ArrayList<Map>)m.get("discounts")) {
                // As with selections, each discount read here is recorded in addedDiscounts until
                // the next write event of this order.
                add(factory.create(CustomerOrderDiscount.class, map));
            }
        }
        if(m.get("payments") != null) {
            for (Map map : (ArrayList<Map>)m.get("payments")) {
                // add(Payment) has no change list and registers no veto listener, so reading
                // payments only links them to this order.
                add(factory.create(Payment.class, map));
            }
        }
        // An incoming rule whose name already exists is read into the existing object rather than
        // replacing it. Only unknown names create a new rule.
        if(m.get("rules") != null) {
            for (Map map : (ArrayList<Map>)m.get("rules")) {
                String classname = (String) map.get("@class");
                Rule rule = getRule((String)map.get("name"));
                if(rule == null) {
                    // Class names under older packages are rewritten to com.selnoto.touchscreen.rule
                    // before the switch, so stored orders keep resolving to the current rule
                    // classes.
                    if(classname.startsWith("com.selnoto.rule.")) {
                        classname = StringUtil.replaceAll(classname, "com.selnoto.rule.", "com.selnoto.touchscreen.rule.");
                    } else if(classname.startsWith("com.restoware.rule.")) {
                        classname = StringUtil.replaceAll(classname, "com.restoware.rule.", "com.selnoto.touchscreen.rule.");
                    } else if(classname.startsWith("com.restoware.touchscreen.rule.")) {
                        classname = StringUtil.replaceAll(classname, "com.restoware.touchscreen.rule.", "com.selnoto.touchscreen.rule.");
                    }
                    switch(classname) {
                        case "com.selnoto.touchscreen.rule.CustomerOrderDefaultItem":
                        case "com.restoware.touchscreen.rule.CustomerOrderDefaultItem":
                            rule = new CustomerOrderDefaultItem();
                            break;
                        case "com.selnoto.touchscreen.rule.CustomerOrderRecipeGroups":
                        case "com.restoware.touchscreen.rule.CustomerOrderRecipeGroups":
                            rule = new CustomerOrderRecipeGroups();
                            break;
                        case "com.selnoto.touchscreen.rule.CustomerOrderTaxExempt":
                        case "com.restoware.touchscreen.rule.CustomerOrderTaxExempt":
                            rule = new CustomerOrderTaxExempt();
                            break;
                        case "com.selnoto.touchscreen.rule.Donation":
                        case "com.restoware.touchscreen.rule.Donation":
                            rule = new Donation();
                            break;
                        case "com.selnoto.touchscreen.rule.NonCompableRecipeGroups":
                        case "com.restoware.touchscreen.rule.NonCompableRecipeGroups":
                            rule = new NonCompableRecipeGroups();
                            break;
                        case "com.selnoto.touchscreen.rule.NonDiscountableRecipeGroups":
                        case "com.restoware.touchscreen.rule.NonDiscountableRecipeGroups":
                            rule = new NonDiscountableRecipeGroups();
                            break;
                        case "com.selnoto.touchscreen.rule.PercentageDefaultItem":
                        case "com.restoware.touchscreen.rule.PercentageDefaultItem":
                            rule = new PercentageDefaultItem();
                            break;
                        case "com.selnoto.touchscreen.rule.XForY":
                        case "com.restoware.touchscreen.rule.XForY":
                            rule = new XForY();
                            break;
                        // Unknown rule classes still load as a plain Rule. Their data is kept and
                        // written back out.
                        default:
                            rule = new Rule();
                    }
                }
                // The rule, new or existing, fills itself from the map. add then re-indexes its
                // remote-id parameters, so ruleMapping matches the values just read.
                rule.read(factory, map);
                add(rule);
            }
        }
    }

    /**
     * Produces the map that read() consumes, with the same key names, including zip for the postal
     * code.
     */
    public Map write(MappingFactory factory, boolean forStorage) {
        Map m = super.write(factory, forStorage);
        if(forStorage) {
            factory.put(m, "lastUpdated", getLastUpdated());
        }
        factory.put(m, "elapsed", getElapsed());
        factory.put(m, "latestElapsed", getLatestElapsed());
        // Server and terminal are written without a null check, so an order must have both before
        // it is written.
        factory.put(m, "server", getServer().getId());
        // Optional references are written as null when unset, and read() skips a null driver, area
        // or area location.
        factory.put(m, "driver", getDriver() == null ? null : getDriver().getId());
        factory.put(m, "driverAssignedDate", getDriverAssignedDate());
        factory.put(m, "terminal", getTerminal().getId());
        factory.put(m, "area", getArea() == null ? null : getArea().getId());
        factory.put(m, "areaLocation", getAreaLocation() == null ? null : getAreaLocation().getId());
        factory.put(m, "type", getType());
        factory.put(m, "seats", getSeats());
        factory.put(m, "address", getAddress());
        factory.put(m, "city", getCity());
        factory.put(m, "state", getState());
        factory.put(m, "zip", getPostalCode());
        factory.put(m, "phoneNumber", getPhoneNumber());
        factory.put(m, "closeDate", getCloseDate());
        factory.put(m, "clearedDate", getClearedDate());
        if(isGratuityPercentage()) {
            factory.put(m, "gratuityPercentage", getGratuityPercentage());
        }
        if(isGratuityAmount()) {
            // The field stores the amount negated, so negating it again writes the positive
            // amount. read() passes it back through setGratuityAmount, which negates it for
            // storage.
            factory.put(m, "gratuityAmount", -getGratuityPercentage());
        }
        if(isGratuityMinSeats()) {
            factory.put(m, "gratuityMinSeats", getGratuityMinSeats());
        }
        if(isGratuityMinAmount()) {
            factory.put(m, "gratuityMinAmount", getGratuityMinAmount());
        }
        factory.put(m, "floatingLocationX", getFloatingLocationX());
        factory.put(m, "floatingLocationY", getFloatingLocationY());
        factory.put(m, "batchId", getBatchId());
        factory.put(m, "lastPrinted", getLastPrinted());
        factory.put(m, "quickSale", isQuickSale());
        factory.put(m, "taxOverride", isTaxOverride());
        factory.put(m, "tipAndGratuityAfterTax", isTipAndGratuityAfterTax());
        factory.put(m, "tipAndGratuityBeforeCompAndDisc", isTipAndGratuityBeforeCompAndDisc());
        factory.put(m, "extOrderId", getExtOrderId());
        factory.put(m, "master", getMaster());
        factory.put(m, "version", getVersion());

        // Child collections are emitted only when non-empty, which lets read()'s null checks skip
        // them.
        if(getCustomer() != null) {
            m.put("customer", getCustomer().write(factory, forStorage));
        }
        if(getTaxCount() > 0) {
            ArrayList list = new ArrayList();
            m.put("taxes", list);
            for (CustomerOrderTax tax : getTaxes()) {
                list.add(tax.write(factory, forStorage));
            }
        }
        // getSelections is not filtered, so selections flagged deleted are written too.
        if(!selections.isEmpty()) {
            ArrayList list = new ArrayList();
            m.put("selections", list);
            for (MainSelection selection : getSelections()) {
                list.add(selection.write(factory, forStorage));
            }
        }
        if(getDiscountCount() > 0) {
            ArrayList list = new ArrayList();
            m.put("discounts", list);
            for (CustomerOrderDiscount customerOrderDiscount : getDiscounts()) {
                list.add(customerOrderDiscount.write(factory, forStorage));
            }
        }
        if(getPaymentCount() > 0) {
            ArrayList list = new ArrayList();
            m.put("payments", list);
            for (Payment payment : getPayments()) {
                list.add(payment.write(factory, forStorage));
            }
        }
        if(getRuleCount() > 0) {
            ArrayList list = new ArrayList();
            m.put("rules", list);
            // getRules returns a copy, so the rule table is not locked while each rule writes
            // itself.
            for (Rule rule : getRules()) {
                list.add(rule.write(factory, forStorage));
            }
        }
        return m;
    }

    /**
     * The description is read as a JSON object of string values. An empty or null description, a
     * missing key or a parse failure returns null.
     */
    public String getDescriptionValue(String key) {
        String value = null;
        try {
            if (this.description != null && !this.description.isEmpty()) {
                // The description is expected to be a JSON object whose values are strings. Any
                // other shape ends in the catch block and yields null.
                Map<String, String> map = mapper.readValue(description, Map.class);
                value = map.get(key);
            }
        } catch(Exception e) {
            Log.e(e);
        }
        return value;
    }

    /**
     * Other keys in the description are kept. A description that fails to parse is logged and left
     * unchanged.
     */
    public void setDescriptionValue(String key, String value) {
        try {
            Map<String, String> map = (this.description != null && !this.description.isEmpty()) ? mapper.readValue(description, Map.class) : new HashMap<>();
            map.put(key, value);
            // Result.fromContent turns the map back into JSON text, which then replaces the whole
            // description.
            setDescription(Result.fromContent(map).toString());
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * The requested date lives as a string inside the description's JSON object. Surrounding
     * quotes are stripped before parsing because the stored value may itself carry JSON quotes.
     * Any parse failure is logged and yields null.
     */
    public Date getRequestedDate() {
        Date requested = null;
        try {
            if (this.description != null && !this.description.isEmpty()) {
                Map map = mapper.readValue(description, Map.class);
                String tag = (String)map.get(TAG_REQUESTED_DATE);
                if (tag != null) {
                    // The adapter is built without any context and is used only for its date
                    // parsing.
                    MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
                    if(tag.startsWith("\"")) {
                        tag = tag.substring(1);
                    }
                    if(tag.endsWith("\"")) {
                        tag = tag.substring(0, tag.length() - 1);
                    }
                    // The stripped text is put back into the map because factory.getDate reads the
                    // value from the map, not from the local variable.
                    map.put(TAG_REQUESTED_DATE, tag);
                    requested = factory.getDate(map, TAG_REQUESTED_DATE);
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
        return requested;
    }

    /**
     * The date is formatted through the same MappingFactoryAdapter that getRequestedDate parses
     * with, so the two round-trip. A null date removes the key.
     */
    public void setRequestedDate(Date requested) {
        try {
            if (requested == null) {
                removeDescriptionValue(TAG_REQUESTED_DATE);
            } else {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
                Map map = new HashMap();
                // The adapter formats the date into a scratch map. The cast assumes that the
                // stored form is a String, which is then saved under the same key.
                factory.put(map, TAG_REQUESTED_DATE, requested);
                setDescriptionValue(TAG_REQUESTED_DATE, (String)map.get(TAG_REQUESTED_DATE));
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * The description is rewritten even when the key was absent, so a null or empty description
     * becomes the serialized empty map.
     */
    public void removeDescriptionValue(String key) {
        try {
            Map map = (this.description != null&& !this.description.isEmpty()) ? mapper.readValue(description, Map.class) : new HashMap();
            map.remove(key);
            setDescription(mapper.writeValueAsString(map));
        } catch(Exception e) {
            Log.e(e);
        }
    }

    public boolean isNewTaxCalc() {
        return newTaxCalc;
    }

    public void setNewTaxCalc(boolean newTaxCalc) {
        this.newTaxCalc = newTaxCalc;
    }

    public boolean isNewXForYCalc() {
        return newXForYCalc;
    }

    public void setNewXForYCalc(boolean newXForYCalc) {
        this.newXForYCalc = newXForYCalc;
    }

    public boolean isNewXForYTaxCalc() {
        return newXForYTaxCalc;
    }

    public void setNewXForYTaxCalc(boolean newXForYTaxCalc) {
        this.newXForYTaxCalc = newXForYTaxCalc;
    }

    public boolean isNewCompCalc() {
        return newCompCalc;
    }

    public void setNewCompCalc(boolean newCompCalc) {
        this.newCompCalc = newCompCalc;
    }

    public boolean isTipAndGratuityAfterTax() {
        return tipAndGratuityAfterTax;
    }

    public void setTipAndGratuityAfterTax(boolean tipAndGratuityAfterTax) {
        this.tipAndGratuityAfterTax = tipAndGratuityAfterTax;
    }

    public boolean isTipAndGratuityBeforeCompAndDisc() {
        return tipAndGratuityBeforeCompAndDisc;
    }

    public void setTipAndGratuityBeforeCompAndDisc(boolean tipAndGratuityBeforeCompAndDisc) {
        this.tipAndGratuityBeforeCompAndDisc = tipAndGratuityBeforeCompAndDisc;
    }

    /**
     * Marks the order updated only on an actual change. Both null and non-null values are handled.
     */
    public void setExtOrderId(String extOrderId) {
        if((extOrderId == null && this.extOrderId != null) ||
                (this.extOrderId == null && extOrderId != null) ||
                (this.extOrderId != null && extOrderId != null && !this.extOrderId.equals(extOrderId))) {
            this.extOrderId = extOrderId;
            updated = true;
        }
    }

    public String getExtOrderId() {
        return extOrderId;
    }

    /**
     * Lists selections removed since the last write of this order, as kept by remove,
     * removeAllSelections and written.
     */
    public Enumeration getRemovedSelections() {
        return removedSelections.elements();
    }

    /**
     * True for selections added since the last write, which includes every selection loaded by
     * read().
     */
    public boolean isNew(Selection selection) {
        return addedSelections.contains(selection);
    }

    /**
     * The loop condition stops at the first payment that reports itself new.
     */
    public boolean containsNewPayments() {
        boolean isNew = false;
        for (Enumeration e = payments.elements();e.hasMoreElements() && !isNew;) {
            Payment p = (Payment) e.nextElement();
            isNew = p.isNew();
        }
        return isNew;
    }

    /**
     * Adding a tax does not mark the order updated, unlike adding a selection or a discount.
     */
    public synchronized void add(CustomerOrderTax tax) {
        if (tax != null && !taxes.contains(tax)) {
            taxes.addElement(tax);
        }
    }

    /**
     * Counts unfinalized payments of every type. The two methods below each limit the check to one
     * payment type.
     */
    public boolean hasUnfinalizedPayments() {
        boolean found = false;
        for(Payment p : payments) {
            if(p.isUnfinalized()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Only auth-only payments count here. close and setCloseDate refuse to close while any of them
     * is unfinalized.
     */
    public boolean hasUnfinalizedTabs() {
        boolean found = false;
        for(Payment p : payments) {
            if(p.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY && p.isUnfinalized()) {
                found = true;
                break;
            }
        }
        return found;
    }

    public boolean hasUnfinalizedNosherPayments() {
        boolean found = false;
        for(Payment p : payments) {
            if(p.getType() == Payment.PAYMENT_NOSHER && p.isUnfinalized()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Only time-based selections can be unfinalized. Selections of any other type never make this
     * true.
     */
    public boolean hasUnfinalizedSelections() {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof TimeBasedSelection && !((TimeBasedSelection)s).isFinalized()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Asks whether any active selection is held past the current time.
     */
    public boolean isHold() {
        return isHold(new Date());
    }

    /**
     * Delegates to each selection's own isHold and looks only at the given course. It returns true
     * on the first held selection found.
     */
    public boolean isHold(int course) {
        boolean isHold = false;
        for(MainSelection sel : getActiveSelections()) {
            if(sel.getCourse() == course && sel.isHold()) {
                isHold = true;
                break;
            }
        }
        return isHold;
    }

    /**
     * Counts only holds strictly after the given time. A hold equal to the time is treated as
     * released.
     */
    public boolean isHold(Date date) {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s.getHold() != null && s.getHold().getTime() > date.getTime()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * The distinct future hold times as of now.
     */
    public TreeSet<Date> getHold() {
        return getHold(new Date());
    }

    /**
     * False for an order with no active selections. Each hold must equal the date exactly.
     */
    public boolean isAllHold(Date date) {
        boolean isAllHold = true;
        // The emptiness test comes first because, without it, an order with no active selections
        // would fall through the loop and report true.
        if(getActiveSelections().iterator().hasNext()) {
            for(MainSelection s : getActiveSelections()) {
                if(s.getHold() == null || !s.getHold().equals(date)) {
                    isAllHold = false;
                    break;
                }
            }
        } else {
            isAllHold = false;
        }
        return isAllHold;
    }

    /**
     * Distinct future hold times, sorted ascending.
     */
    public TreeSet<Date> getHold(Date date) {
        // The TreeSet merges equal hold times and keeps them sorted, so first() is the earliest
        // upcoming release.
        TreeSet<Date> hold = new TreeSet<Date>();
        for(MainSelection s : getActiveSelections()) {
            if(s.getHold() != null && s.getHold().getTime() > date.getTime()) {
                hold.add(s.getHold());
            }
        }
        return hold;
    }

    /**
     * Counts any hold, past or future, unlike isHold(Date), which counts only holds after the
     * given time.
     */
    public boolean containsHold() {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s.getHold() != null) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Staggers hold times so that selections with different prep times finish together, and
     * returns whether any hold was changed. Without kitchen display status, each selection is held
     * until now + (max prep time - its own). Example: prep times of 10 and 4 minutes fire the
     * 10-minute item now and hold the 4-minute item for 6 minutes. Selections with a prep time of
     * 0 are never touched.
     */
    public boolean checkHoldBasedOnPrepTimes(Store store, boolean setHoldIfNeeded) {
        boolean holdModified = false;
        Date now = new Date();
        HashMap<MainSelection, Long> prepTimes = new HashMap<MainSelection, Long>();
        ArrayList<KitchenDisplay> kvds = new ArrayList<KitchenDisplay>();
        long maxPrepTime = 0;
        // With the store-level flag off, terminals that have a kitchen display and their own flag
        // turn display mode on below. The kvds list is filled only on that path, and only those
        // displays are consulted for status later.
        boolean useKvdPrepStatus = Boolean.parseBoolean(store.getParam("TS_KVD_PREP_STATUS"));
        boolean kvdPrepStatusSet = false;
        boolean indefinitePrepTimeHoldInitialized = false;

        // Get any extra KVDs
        if(!useKvdPrepStatus) {
            Enumeration e = store.getTerminals();
            while (e.hasMoreElements()) {
                Terminal terminal = (Terminal)e.nextElement();
                // Disabled terminals are not consulted even if their flag is set.
                if(!terminal.isDisabled()) {
                    KitchenDisplay kitchenDisplay = terminal.getKitchenDisplay(store);
                    if (kitchenDisplay != null && Boolean.parseBoolean(terminal.getParam("TS_KVD_PREP_STATUS"))) {
                        useKvdPrepStatus = true;
                        kvds.add(kitchenDisplay);
                    }
                }
            }
        }

        // Build list of prep times and determine max prep time
        for(MainSelection s : getActiveSelections()) {
            // Selections that already carry a hold are skipped unless it is the indefinite
            // prep-time hold set by an earlier pass. Seeing such a hold marks this as a later
            // pass.
            if(s.getHold() != null && !s.isIndefinitePrepTimeHold()) {
                continue;
            }
            long prepTime = s.getPrepTime();
            if(s.getHold() != null) {
                indefinitePrepTimeHoldInitialized = true;
            }
            if(prepTime != 0) {
                prepTimes.put(s, prepTime);
                maxPrepTime = Math.max(maxPrepTime, prepTime);
            }
        }

        // On a later pass the selections outside prepTimes are the ones already fired. The highest
        // announcer status among them decides whether the waiting selections can be released.
        if(useKvdPrepStatus && indefinitePrepTimeHoldInitialized && !prepTimes.isEmpty()) {
            // The later-pass check needs display mode, at least one selection still under the
            // indefinite hold, and at least one waiting selection with a prep time.
            AnnouncerStatus status = null;
            for(MainSelection s : getActiveSelections()) {
                if(prepTimes.containsKey(s)) {
                    continue;
                }
                long currentPrepTime = s.getPrepTime();
                if (currentPrepTime != 0) {
                    for (KitchenDisplay kitchenDisplay : kvds) {
                        if (kitchenDisplay.belongsToAnnouncer(store, s)) {
                            try {
                                // first() throws NoSuchElementException when a display has no
                                // status for the selection, and the catch skips that display.
                                AnnouncerStatus current = kitchenDisplay.getLatestAnnouncerStatus(s).first();
                                // A null status takes the first value found, even a null one.
                                // After that, only a strictly higher status replaces it.
                                if (status == null || (current != null && current.getStatus() > status.getStatus())) {
                                    status = current;
                                }
                            } catch (NoSuchElementException e) {
                                // Ignore
                            }
                        }
                    }
                }
            }

            // Get max prep time
            if (status != null && status.getStatus() >= AnnouncerStatus.PREPARING) {
                kvdPrepStatusSet = true;
                // Looks up the selection by the status's remote id among top-level selections
                // only.
                long latestCompletedPrepTime = getSelection(status.getSelectionRemoteId()).getPrepTime();
                maxPrepTime = latestCompletedPrepTime;
            }
        }

        for(Map.Entry<MainSelection, Long> e : prepTimes.entrySet()) {
            MainSelection s = e.getKey();
            Long prepTime = e.getValue();
            if(useKvdPrepStatus) {
                // First pass in display mode: selections with the longest prep time fire now and
                // every other selection gets an indefinite hold. maxPrepTime is a long and
                // prepTime is a Long, so the comparison is by value after unboxing.
                if(!indefinitePrepTimeHoldInitialized) {
                    if (maxPrepTime != prepTime) {
                        s.setIndefinitePrepTimeHold();
                        holdModified = true;
                    } else {
                        // The longest-prep selections get a hold at the current instant, which
                        // releases them at once under the strictly-after test in isHold(Date).
                        s.setHold(new Date(now.getTime()));
                        holdModified = true;
                    }
                } else if(kvdPrepStatusSet) {
                    s.setHold(new Date(now.getTime() + (maxPrepTime - prepTime)));
                    holdModified = true;
                }
            } else {
                // Without display mode every selection in prepTimes is restaggered on every call,
                // so holdModified is true whenever any selection has a prep time.
                s.setHold(new Date(now.getTime() + (maxPrepTime - prepTime)));
                holdModified = true;
            }
        }
        return holdModified;
    }

    /**
     * Type probes over active selections. Each stops at the first selection of the given class.
     */
    public boolean hasDeliveryCharge() {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof DeliveryChargeSelection) {
                found = true;
                break;
            }
        }
        return found;
    }

    public boolean hasOverageSelection() {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof OverageSelection) {
                found = true;
                break;
            }
        }
        return found;
    }

    public boolean hasRoundingSelection() {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof RoundingSelection) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Petty cash orders close without any checks. Every other order needs no unfinalized auth-only
     * payments, no unfinalized time-based selections, a zero balance, and must not be a future
     * order.
     */
    public void close() throws Exception {
        // The checks run in this order, so a tab error is reported before a selection error, and
        // both before a balance error.
        if(type != TYPE_PETTY_CASH) {
            if (hasUnfinalizedTabs()) {
                throw new Exception(ResourceBundle.getInstance().getString("ORDER_CLOSE_AUTH_ONLY_PAYMENT_ERROR"));
            }

            if (hasUnfinalizedSelections()) {
                throw new Exception(ResourceBundle.getInstance().getString("ORDER_CLOSE_UNFINALIZED_SELECTION_ERROR"));
            }

            // getBalanceDue recomputes the totals, including a fresh spread of the discounts, so
            // the check uses current values.
            if (getBalanceDue() != 0) {
                throw new Exception(ResourceBundle.getInstance().getString("ORDER_CLOSE_ERROR"));
            }

            if (isFutureOrder()) {
                throw new Exception(ResourceBundle.getInstance().getString("ORDER_CLOSE_FUTURE_ORDER_ERROR"));
            }
        }
        // The close time is the current clock. batchId is not changed, so closing a future order
        // leaves isClosed false.
        closeDate = new Date();
        updated = true;
    }

    /**
     * Clears the close time without checks. isClosed then becomes false, whatever the batch id is.
     */
    public void reOpen() {
        closeDate = null;
        updated = true;
    }

    /**
     * The closing checks run only when a date is set on an order that is not a future order. On a
     * future order closeDate is the scheduled date, so any date passes. Clearing the date of a
     * closed order goes through reOpen.
     */
    public void setCloseDate(Date closeDate) throws Exception {
        if(closeDate != null && !isFutureOrder()) {
            if (hasUnfinalizedTabs()) {
                throw new Exception(ResourceBundle.getInstance().getString("ORDER_CLOSE_AUTH_ONLY_PAYMENT_ERROR"));
            }

            if (hasUnfinalizedSelections()) {
                throw new Exception(ResourceBundle.getInstance().getString("ORDER_CLOSE_UNFINALIZED_SELECTION_ERROR"));
            }

            if (getBalanceDue() != 0) {
                throw new Exception(ResourceBundle.getInstance().getString("ORDER_CLOSE_ERROR"));
            }
        }

        // Only a change from non-null to null goes through reOpen. Setting null on an already open
        // order still assigns null and marks the order updated.
        if(this.closeDate != null && closeDate == null) {
            reOpen();
        } else {
            this.closeDate = closeDate;
            updated = true;
        }
    }

    public void setClearedDate(Date clearedDate) {
        // Marks the order updated only when the new date differs from the old one.
        if(clearedDate != null && (this.clearedDate == null || !this.clearedDate.equals(clearedDate))) {
            this.clearedDate = clearedDate;
            updated = true;
        }
    }

    public Date getClearedDate() {
        return clearedDate;
    }

    /**
     * Cleared is true from the first non-null date, and setClearedDate cannot set it back to null.
     */
    public boolean isCleared() {
        return clearedDate != null;
    }

    public void setLastPrinted(Date lastPrinted) {
        if(lastPrinted != null && (this.lastPrinted == null || !this.lastPrinted.equals(lastPrinted))) {
            this.lastPrinted = lastPrinted;
            updated = true;
        }
    }

    public Date getLastPrinted() {
        return lastPrinted;
    }

    /**
     * Printed means a print time has been recorded at least once.
     */
    public boolean isPrinted() {
        return lastPrinted != null;
    }

    /**
     * Checks the order flag, then selections, discounts and payments. Changes to taxes, rules or
     * the customer only count once they set the order's own flag.
     */
    public boolean isUpdated() {
        boolean isUpdated = updated;
        if(!isUpdated) {
            // getSelections includes deleted selections, so a changed deleted selection still
            // makes the order count as updated.
            isUpdated = isUpdated(getSelections());
            if(!isUpdated) {
                isUpdated = isUpdated(discounts);
                if(!isUpdated) {
                    isUpdated = isUpdated(payments);
                }
            }
        }
        return isUpdated;
    }

    /**
     * Stops at the first child that reports a change.
     */
    private boolean isUpdated(Iterable<? extends Serializable> serializables) {
        boolean isUpdated = false;
        for(Serializable o : serializables) {
            if(o.isUpdated()) {
                isUpdated = true;
                break;
            }
        }
        return isUpdated;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    /**
     * Assumes the order's dateUpdated and every child's date are non-null.
     */
    public synchronized Date getDateUpdated() {
        // Deleted selections are included, because getSelections is not filtered. Taxes and rules
        // do not affect the result.
        Date lastUpdate = getLatestUpdatedDate(getSelections(), dateUpdated);
        lastUpdate = getLatestUpdatedDate(discounts, lastUpdate);
        lastUpdate = getLatestUpdatedDate(payments, lastUpdate);
        if(customer != null && customer.getDateUpdated().getTime() > lastUpdate.getTime()) {
            lastUpdate = customer.getDateUpdated();
        }
        return lastUpdate;
    }

    /**
     * Only a strictly later date replaces the current one, so on a tie the earlier argument is
     * kept.
     */
    private Date getLatestUpdatedDate(Iterable<? extends Serializable> serializables, Date date) {
        Date lastUpdate = date;
        for(Serializable o : serializables) {
            Date updatedDate = o.getDateUpdated();
            if(updatedDate.getTime() > lastUpdate.getTime()) {
                lastUpdate = updatedDate;
            }
        }
        return lastUpdate;
    }

    /**
     * gratuityPercentage holds two things. A value >= 0 is a percentage in hundredths, where 1800
     * means 18%. A negative value is a fixed amount stored negated, where -500 means an amount of
     * 500. Zero counts as a percentage.
     */
    public boolean isGratuityPercentage() {
        return gratuityPercentage >= 0;
    }

    public boolean isGratuityAmount() {
        return gratuityPercentage < 0;
    }

    /**
     * Returns the raw field, which is negative in amount mode. write() negates it to emit a
     * positive gratuityAmount.
     */
    public int getGratuityPercentage() {
        return gratuityPercentage;
    }

    /**
     * gratuityMinSeats is encoded the same way. A value >= 0 is a minimum seat count, and a
     * negative value is a minimum subtotal stored negated.
     */
    public boolean isGratuityMinSeats() {
        return gratuityMinSeats >= 0;
    }

    public boolean isGratuityMinAmount() {
        return gratuityMinSeats < 0;
    }

    /**
     * Only meaningful in amount mode. Example: a stored -2500 returns 2500, while in seat mode a
     * stored 4 would return -4.
     */
    public long getGratuityMinAmount() {
        return -gratuityMinSeats;
    }

    /**
     * Returns the raw field, which is negative in amount mode. Callers should check
     * isGratuityMinSeats first.
     */
    public int getGratuityMinSeats() {
        return gratuityMinSeats;
    }

    /**
     * A negative argument switches the field into amount mode, with the same effect as
     * setGratuityMinAmount of its magnitude.
     */
    public void setGratuityMinSeats(int gratuityMinSeats) {
        this.gratuityMinSeats = gratuityMinSeats;
        updated = true;
    }

    /**
     * Shares the field with the minimum seat count. Setting an amount replaces any seat minimum,
     * and the reverse is also true.
     */
    public void setGratuityMinAmount(long amount) {
        // The amount is negated and cast to int, so only amounts within int range keep their
        // value.
        this.gratuityMinSeats = (int)-amount;
        updated = true;
    }

    /**
     * A negative argument switches the field into amount mode, with the same effect as
     * setGratuityAmount of its magnitude.
     */
    public void setGratuityPercentage(int gratuityPercentage) {
        this.gratuityPercentage = gratuityPercentage;
        updated = true;
    }

    /**
     * Stored negated in the int percentage field, so only amounts within int range survive the
     * cast.
     */
    public void setGratuityAmount(long amount) {
        this.gratuityPercentage = (int)-amount;
        updated = true;
    }

    /**
     * The plain setters here mark the order updated on every call, even when the value is
     * unchanged, unlike the null-aware setters such as setTerminal.
     */
    public void setType(int type) {
        this.type = type;
        updated = true;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        updated = true;
    }

    public void setAddress(String address) {
        this.address = address;
        updated = true;
    }

    public void setCity(String city) {
        this.city = city;
        updated = true;
    }

    public void setState(String state) {
        this.state = state;
        updated = true;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        updated = true;
    }

    public void setServer(User server) {
        this.server = server;
        updated = true;
    }

    public void setDriver(User driver) {
        this.driver = driver;
        updated = true;
    }

    public void setDriverAssignedDate(Date date) {
        // Milliseconds are stripped before the date is stored.
        this.driverAssignedDate = date == null ? date : DateUtils.stripMillis(date);
        updated = true;
    }

    public void setSeats(int seats) {
        this.seats = seats;
        updated = true;
    }

    public void setQuickSale(boolean quickSale) {
        this.quickSale = quickSale;
        updated = true;
    }

    public boolean isQuickSale() {
        return quickSale;
    }

    public void setTaxOverride(boolean taxOverride) {
        this.taxOverride = taxOverride;
        updated = true;
    }

    public boolean isTaxOverride() {
        return taxOverride;
    }

    /**
     * True only when the order-level override is on, the selection is not a gift card, deposit,
     * delivery charge, overage or rounding line, and some active selection is not exempt from the
     * tax. That selection's tax amount must also be unset or nonzero.
     */
    public boolean isTaxOverride(CustomerOrderTax tax, Selection sel) {
        boolean override = false;
        if(tax != null && isTaxOverride() && !(sel instanceof GiftCardSelection || sel instanceof DepositSelection || sel instanceof DeliveryChargeSelection ||
                sel instanceof OverageSelection || sel instanceof RoundingSelection)) {
            for (MainSelection s : getActiveSelections()) {
                Long taxAmount = s.getTaxAmount(tax);
                // A selection whose tax amount was never set counts as taxed, the same as one with
                // a nonzero amount.
                if (!s.isExempt(tax) && (taxAmount == null || taxAmount != 0)) {
                    override = true;
                    break;
                }
            }
        }
        return override;
    }

    /**
     * Zeroes the main tax amounts and clears the cash and credit amounts per ingredient and
     * preparation for every order tax. This runs before taxes are recalculated.
     */
    public void clearTaxes() {
        for(CustomerOrderTax tax : taxes) {
            // Only active selections are reset, so deleted selections keep their previous tax
            // amounts.
            for(MainSelection selection : getActiveSelections()) {
                selection.addTaxAmount(tax, 0L);
                for(Ingredient ingredient : selection.getChangedIngredients()) {
                    selection.addTaxAmount(ingredient, tax, 0L);
                    selection.addTaxAmountCash(ingredient, tax, null);
                    selection.addTaxAmountCredit(ingredient, tax, null);
                }
                for(Preparation preparation : selection.getPreparations()) {
                    selection.addTaxAmount(preparation, tax, 0L);
                    selection.addTaxAmountCash(preparation, tax, null);
                    selection.addTaxAmountCredit(preparation, tax, null);
                }
            }
        }
    }

    /**
     * The added and removed lists record changes since the last write of this order. Re-adding a
     * selection removed since that write cancels the removal instead of marking it new. Duplicates
     * and null are ignored.
     */
    public synchronized void add(MainSelection selection) {
        if(selection != null && !selections.contains(selection)) {
            selections.addElement(selection);
            // The selection gets this order as both its order and its parent, so parent-based
            // checks such as the combo test in print see a top-level selection.
            selection.setOrder(this);
            selection.setParent(this);
            selection.getSerializer().addDeleteVetoListener(this);
            if(!removedSelections.remove(selection)) {
                addedSelections.addElement(selection);
            }
            updated = true;
        }
    }

    /**
     * Clears the selection's tax amounts and its cached discount share. It also stops vetoing the
     * selection's deletion, because the selection is no longer part of this order.
     */
    public synchronized void remove(MainSelection selection) {
        if (selections.remove(selection)) {
            selection.removeAllTaxAmounts();
            selection.removeAllAdditionTaxAmounts();
            selection.getSerializer().removeDeleteVetoListener(this);
            // A selection added and then removed before the next write ends up in
            // removedSelections only, because it is also dropped from addedSelections.
            removedSelections.addElement(selection);
            addedSelections.remove(selection);
            selectionDiscounts.remove(selection);
            updated = true;
        }
    }

    /**
     * True for discounts added since the last write of this order, including every discount loaded
     * by read().
     */
    public boolean isNew(CustomerOrderDiscount discount) {
        return addedDiscounts.contains(discount);
    }

    public Enumeration getRemovedDiscounts() {
        return removedDiscounts.elements();
    }

    /**
     * Uses the same added/removed bookkeeping as selections. A discount removed and re-added
     * before a write ends up in neither list.
     */
    public synchronized void add(CustomerOrderDiscount discount) {
        if (discount != null && !discounts.contains(discount)) {
            discounts.addElement(discount);
            discount.setOrder(this);
            discount.getSerializer().addDeleteVetoListener(this);
            if(!removedDiscounts.remove(discount)) {
                addedDiscounts.addElement(discount);
            }
            updated = true;
        }
    }

    /**
     * selectionDiscounts is not touched here. The next discount total rebuilds it without this
     * discount.
     */
    public synchronized void remove(CustomerOrderDiscount discount) {
        if (discounts.remove(discount)) {
            discount.getSerializer().removeDeleteVetoListener(this);
            removedDiscounts.addElement(discount);
            addedDiscounts.remove(discount);
            updated = true;
        }
    }

    /**
     * ruleMapping keys are remote-id strings, so this is true when any rule is linked to this
     * selection's id. remove(Rule, Selection) drops a key once its list is empty.
     */
    public boolean hasRule(Selection selection) {
        synchronized(rules) {
            return ruleMapping.containsKey(selection.getRemoteId());
        }
    }

    public Rule getSelectionChargeRule(Selection selection) {
        synchronized(rules) {
            // Found by the class name string, which is resolved through Class.forName in getRules.
            Vector<Rule> r = getRules(selection, "com.selnoto.rule.SelectionChargeRule");
            // Returns the first match in the order rules were linked to this selection.
            return r.isEmpty() ? null : r.firstElement();
        }
    }

    public boolean hasSelectionChargeRule(Selection selection) {
        // synchronized(rules) also guards ruleMapping. Every method that touches either map locks
        // on rules, so new code must do the same.
        return getSelectionChargeRule(selection) != null;
    }

    public int getRuleCount() {
        return rules.size();
    }

    /**
     * The copy lets callers iterate without holding the lock and without seeing later changes.
     */
    public Iterable<Rule> getRules() {
        synchronized(rules) {
            Vector<Rule> r = new Vector<Rule>(rules.size());
            r.addAll(rules.values());
            return r;
        }
    }

    /**
     * The enumeration runs over a snapshot Vector, not over the live table.
     */
    public Enumeration<Rule> getSelectionChargeRules() {
        synchronized(rules) {
            Vector<Rule> r = new Vector<Rule>();
            for(Enumeration e = rules.elements();e.hasMoreElements();) {
                Rule rule = (Rule) e.nextElement();
                if(rule instanceof SelectionChargeRule) {
                    r.addElement(rule);
                }
            }
            return r.elements();
        }
    }

    /**
     * An unknown class name yields an empty result.
     */
    public Vector<Rule> getRules(String classname) {
        Vector result = new Vector();
        try {
            Class c = Class.forName(classname);
            synchronized(rules) {
                // Hashtable enumeration order is unspecified, so the order of the result is too.
                for(Enumeration e = rules.elements();e.hasMoreElements();) {
                    Rule rule = (Rule) e.nextElement();
                    if(c.isInstance(rule)) {
                        result.addElement(rule);
                    }
                }
            }
        } catch(ClassNotFoundException e) {
            // Ignore
        }
        return result;
    }

    public Vector<Rule> getRules(Selection selection) {
        synchronized(rules) {
            Vector<Rule> r = ruleMapping.get(selection.getRemoteId());
            // A copy is returned so that callers cannot change the index through the result.
            return r == null ? new Vector<Rule>() : new Vector<Rule>(r);
        }
    }

    /**
     * Returns an empty Vector when the selection has no rules or the class name cannot be loaded.
     */
    public Vector getRules(Selection selection, String classname) {
        synchronized(rules) {
            Vector<Rule> result = new Vector<Rule>();
            Vector<Rule> r = ruleMapping.get(selection.getRemoteId());
            if (r != null) {
                try {
                    Class c = Class.forName(classname);
                    for (Enumeration e = r.elements(); e.hasMoreElements(); ) {
                        Rule rule = (Rule) e.nextElement();
                        if (c.isInstance(rule)) {
                            result.addElement(rule);
                        }
                    }
                } catch (ClassNotFoundException e) {
                    // Ignore
                }
            }
            return result;
        }
    }

    /**
     * Matches the exact name used as the key, while getRule ignores case. The two can disagree on
     * names that differ only in case.
     */
    public boolean contains(Rule rule) {
        synchronized(rules) {
            return rules.containsKey(rule.getName());
        }
    }

    public boolean uses(Recipe recipe) {
        boolean uses = false;
        for(MainSelection s : getActiveSelections()) {
            if(s.uses(recipe)) {
                uses = true;
                break;
            }
        }
        return uses;
    }

    public boolean hasPercentageSelection() {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof PercentageSelection) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * The charge is negated on refunds, in the same way as getSubTotal.
     */
    public long getPercentageSelectionCharge() {
        long charge = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof PercentageSelection) {
                charge += type == TYPE_REFUND ? -s.getCharge() : s.getCharge();
            }
        }
        return charge;
    }

    /**
     * Exact, case-sensitive name match over active percentage selections.
     */
    public boolean containsPercentageSelection(String name) {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof PercentageSelection && s.getName().equals(name) ) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the first active percentage selection with that name, or null.
     */
    public PercentageSelection getPercentageSelection(String name) {
        PercentageSelection sel = null;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof PercentageSelection && s.getName().equals(name) ) {
                sel = (PercentageSelection)s;
                break;
            }
        }
        return sel;
    }

    public boolean hasTaxAdjustmentSelection() {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof TaxAdjustmentSelection) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the first active tax adjustment selection, or null when there is none.
     */
    public TaxAdjustmentSelection getTaxAdjustmentSelection() {
        TaxAdjustmentSelection sel = null;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof TaxAdjustmentSelection) {
                sel = (TaxAdjustmentSelection)s;
                break;
            }
        }
        return sel;
    }

    public boolean hasDonationSelection() {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof DonationSelection) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Compares only top-level active selections, not the items inside combos.
     */
    public boolean containsMenuId(long menuId) {
        boolean found = false;
        for(MainSelection s : getActiveSelections()) {
            if(s.getMenuId() == menuId) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Matches names ignoring case, unlike the exact-name key used by add and contains. read()
     * therefore reuses an existing rule whose name differs only in case.
     */
    public Rule getRule(String name) {
        synchronized(rules) {
            Rule rule = null;
            for (Enumeration e = rules.elements(); e.hasMoreElements() && rule == null; ) {
                Rule r = (Rule) e.nextElement();
                if (r.getName().equalsIgnoreCase(name)) {
                    rule = r;
                }
            }
            return rule;
        }
    }

    /**
     * Rules are keyed by exact name. A rule owned by the store is cloned before it is stored, so
     * remote-id mapping done on the order never touches the store's copy. If a rule with the same
     * name already exists, the argument is dropped and the existing rule is returned. The existing
     * rule's remote-id parameters are then re-indexed into ruleMapping.
     */
    public Rule add(Rule rule) {
        synchronized(rules) {
            Rule r = null;
            if (rule != null) {
                r = rules.get(rule.getName());
                if (r == null) {
                    if (rule.getParent() instanceof Store) {
                        r = rule.cloneRule();
                    } else {
                        r = rule;
                    }
                    rules.put(r.getName(), r);
                    updated = true;
                }
                // ruleMapping is keyed by the value of each remote-id parameter of the rule, not
                // by the parameter name. A rule appears at most once per key.
                for(String key : r.getRemoteIdKeys()) {
                    String value = r.getParam(key);
                    Vector<Rule> mapping = ruleMapping.get(value);
                    if(mapping == null) {
                        mapping = new Vector<Rule>();
                        ruleMapping.put(value, mapping);
                    }
                    if(!mapping.contains(r)) {
                        mapping.addElement(r);
                    }
                    // updated is set for every remote-id key, even when the rule was already
                    // indexed, so re-adding an existing rule that has keys still marks the order
                    // changed.
                    updated = true;
                }
            }
            return r;
        }
    }

    /**
     * Same dedup and cloning as add(Rule). It links the rule to the selection's remote id only
     * when the rule does not already contain it, and records that id in the rule itself.
     */
    public Rule add(Rule rule, Selection selection) {
        synchronized(rules) {
            Rule r = null;
            if (rule != null) {
                r = rules.get(rule.getName());
                if (r == null) {
                    if (rule.getParent() instanceof Store) {
                        r = rule.cloneRule();
                    } else {
                        r = rule;
                    }
                    rules.put(r.getName(), r);
                    updated = true;
                }
                if (!r.containsRemoteId(selection.getRemoteId())) {
                    Vector<Rule> mapping = ruleMapping.get(selection.getRemoteId());
                    if (mapping == null) {
                        mapping = new Vector<Rule>();
                        ruleMapping.put(selection.getRemoteId(), mapping);
                    }
                    if (!mapping.contains(r)) {
                        mapping.addElement(r);
                    }
                    // The rule records the selection too, so the containsRemoteId check above
                    // skips it on the next call and a selection is linked once.
                    r.addRemoteId(selection);
                    updated = true;
                }
            }
            return r;
        }
    }

    /**
     * Unlinks the selection and drops its ruleMapping entry once the entry is empty. The rule
     * itself stays in rules even when it no longer maps to any selection.
     */
    public void remove(Rule rule, Selection selection) {
        synchronized(rules) {
            if (rule != null) {
                Rule r = rules.get(rule.getName());
                if (r != null) {
                    r.removeRemoteId(selection.getRemoteId());
                    Vector<Rule> mapping = ruleMapping.get(selection.getRemoteId());
                    if (mapping != null) {
                        if (mapping.remove(r) && mapping.isEmpty()) {
                            ruleMapping.remove(selection.getRemoteId());
                        }
                    }
                    // The order is marked updated whenever the rule exists, even if the selection
                    // was not linked to it.
                    updated = true;
                }
            }
        }
    }

    public void removeAllRules() {
        synchronized(rules) {
            // Both maps are cleared together, so the index never points at rules that are gone.
            rules.clear();
            ruleMapping.clear();
            updated = true;
        }
    }

    /**
     * Asks each selection-charge rule to drop its own cache.
     */
    public void clearCache() {
        for(Enumeration r = getSelectionChargeRules();r.hasMoreElements();) {
            ((SelectionChargeRule)r.nextElement()).clearCache();
        }
    }

    /**
     * Unlike selections and discounts, a payment is only linked. The order is not marked updated,
     * no veto listener is registered and no change list records it.
     */
    public void add(Payment payment) {
        if (payment != null && !payments.contains(payment)) {
            payments.addElement(payment);
            payment.setOrder(this);
        }
    }

    public void written(EventObject event) {
        Object o = event.getSource();
        // The superclass sees the event before this order resets its change lists.
        super.written(event);
        // Only a write of this order resets the change lists. Payments and taxes written elsewhere
        // for this order are attached here if they are missing.
        if(o.equals(this)) {
            addedSelections.removeAllElements();
            removedSelections.removeAllElements();
            addedDiscounts.removeAllElements();
            removedDiscounts.removeAllElements();
        } else if(o instanceof Payment && !payments.contains((Payment) o)) {
            // The payment is also linked back to this order, as add(Payment) does.
            payments.addElement((Payment)o);
            ((Payment)o).setOrder(this);
        } else if(o instanceof CustomerOrderTax && !taxes.contains((CustomerOrderTax) o)) {
            taxes.addElement((CustomerOrderTax) o);
        }
    }

    /**
     * Deleting this order releases everything it holds. Deleted payments and taxes are dropped
     * from the lists.
     */
    public void deleted(EventObject event) {
        Serializable obj = (Serializable)event.getSource();
        if (obj == this) {
            release();
        } else if (obj instanceof Payment) {
            payments.removeElement(obj);
        } else if (obj instanceof CustomerOrderTax && taxes.contains((CustomerOrderTax) obj)) {
            taxes.removeElement((CustomerOrderTax) obj);
        }
        // The superclass handles the event last, after this order has dropped its own references.
        super.deleted(event);
    }

    /**
     * Null is ignored, as it is in setClearedDate and setLastPrinted, so these values cannot be
     * unset here.
     */
    public void setTerminal(Terminal terminal) {
        if(terminal != null && (this.terminal == null || !this.terminal.equals(terminal))) {
            this.terminal = terminal;
            updated = true;
        }
    }

    /**
     * Moves the veto listener from the old area to the new one. A null area is ignored, so the
     * area cannot be cleared through this setter.
     */
    public void setArea(Area area) {
        // Unlike setTerminal, this setter registers the order as a veto listener on the new object
        // and unregisters it from the old one.
        if(area != null && (this.area == null || !this.area.equals(area))) {
            if (this.area != null) {
                this.area.getSerializer().removeDeleteVetoListener(this);
            }
            area.getSerializer().addDeleteVetoListener(this);
            this.area = area;
            updated = true;
        }
    }

    public void setAreaLocation(AreaLocation areaLocation) {
        // Null is accepted, so this setter can clear the location, unlike setArea. The order is
        // marked updated only on an actual change.
        if((this.areaLocation != null || areaLocation != null) && (this.areaLocation == null || areaLocation == null || !this.areaLocation.equals(areaLocation))) {
            updated = true;
            this.areaLocation = areaLocation;
        }
    }

    public void setFloatingLocationX(int floatingLocationX) {
        // The int form boxes the value and uses the null-aware Integer setter, so it too marks
        // updated only on a change.
        setFloatingLocationX(new Integer(floatingLocationX));
    }

    public void setFloatingLocationX(Integer floatingLocationX) {
        if ((this.floatingLocationX != null || floatingLocationX != null) && (this.floatingLocationX == null || floatingLocationX == null || !this.floatingLocationX.equals(floatingLocationX))) {
            this.floatingLocationX = floatingLocationX;
            updated = true;
        }
    }

    public Integer getFloatingLocationX() {
        return floatingLocationX;
    }

    public void setFloatingLocationY(int floatingLocationY) {
        setFloatingLocationY(new Integer(floatingLocationY));
    }

    public void setFloatingLocationY(Integer floatingLocationY) {
        if ((this.floatingLocationY != null || floatingLocationY != null) && (this.floatingLocationY == null || floatingLocationY == null || !this.floatingLocationY.equals(floatingLocationY))) {
            this.floatingLocationY = floatingLocationY;
            updated = true;
        }
    }

    public Integer getFloatingLocationY() {
        return floatingLocationY;
    }

    /**
     * Compares by identity, so an equal but distinct customer still counts as a change.
     */
    public void setCustomer(Customer customer) {
        if(this.customer != customer) {
            this.customer = customer;
            updated = true;
        }
    }

    /**
     * Settled needs a closed order. With payments, every payment must be settled. With none, the
     * close must fall at or before the store's last close.
     */
    public boolean isSettled(Store store) {
        boolean settled = false;
        if(isClosed()) {
            if (!payments.isEmpty()) {
                settled = true;
                for (Enumeration p = payments.elements(); p.hasMoreElements(); ) {
                    if (!((Payment) p.nextElement()).isSettled()) {
                        settled = false;
                        break;
                    }
                }
            } else if (store != null && store.getLastClose() != null && getCloseDate().getTime() <= store.getLastClose().getTime()) {
                settled = true;
            }
        }
        return settled;
    }

    /**
     * True as soon as any payment, void or not, has the bill type.
     */
    public boolean isBill() {
        boolean bill = false;
        for(Payment payment : getPayments()) {
            if(payment.getType() == Payment.PAYMENT_BILL) {
                bill = true;
                break;
            }
        }
        return bill;
    }

    /**
     * A reopened order has a null closeDate and a future order has batchId -1, and either one
     * makes this false.
     */
    public boolean isClosed() {
        return getBatchId() != -1 && closeDate != null;
    }

    /**
     * A batchId of -1 marks a future order. Such an order never counts as closed, even with a
     * closeDate set.
     */
    public boolean isFutureOrder() {
        return getBatchId() == -1;
    }

    /**
     * Orders whose remote id starts with "F" were created as future orders.
     */
    public boolean wasFutureOrder() {
        return getRemoteId().startsWith("F");
    }

    /**
     * batchId is set to -1 first so the following setCloseDate takes the future date without
     * running the closing checks. Any requested date is dropped, and all active selections get an
     * indefinite hold when fire-hold is enabled.
     */
    public void makeFutureOrder(Store store, Date futureDate) throws Exception {
        setBatchId(-1);
        setCloseDate(futureDate);
        setRequestedDate(null);
        setIndefiniteHold(store);
    }

    /**
     * For a future order the scheduled date in closeDate becomes the requested date before
     * closeDate is cleared. Reversing these two steps would lose the date. With fire set,
     * selections are released as of now.
     */
    public void processFutureOrder(Store store, boolean fire) throws Exception {
        if(isFutureOrder()) {
            // The store's current batch id ends the future state. That lets setCloseDate(null)
            // below go through reOpen with no closing checks.
            setBatchId(store.getBatchId());
            setRequestedDate(getCloseDate());
            setCloseDate(null);
        }
        if(fire) {
            // Releasing as of now sets each hold to the current time, which isHold(Date) treats as
            // released.
            setHold(store, new Date());
        }
    }

    /**
     * Unlike the two-argument form, this one runs whether or not the order is a future order and
     * always applies the hold. Callers can derive holdUntil with getHoldUntil.
     */
    public void processFutureOrder(Store store, Date requested, Date holdUntil) throws Exception {
        setBatchId(store.getBatchId());
        setRequestedDate(requested);
        setCloseDate(null);
        setHold(store, holdUntil);
    }

    /**
     * Moves the hold earlier by the store's default prep minutes. Example: a request at 18:00 with
     * a parameter of "20" gives 17:40. A missing, empty or non-numeric parameter leaves the
     * requested time unchanged.
     */
    public static Date getHoldUntil(Store store, Date requested) {
        Date holdUntil = requested;
        String defaultPrepTime = store.getParam("FUTURE_ORDER_DEFAULT_PREP_TIME");
        if(defaultPrepTime != null && !defaultPrepTime.isEmpty()) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(requested);
                // A negative parameter moves the hold later. Example: "-10" with a request at
                // 18:00 gives 18:10. Any text parseInt rejects, such as "20 " with a trailing
                // space, leaves the request time unchanged.
                calendar.add(Calendar.MINUTE, -Integer.parseInt(defaultPrepTime));
                holdUntil = calendar.getTime();
            } catch(NumberFormatException e) {
                // Ignore
            }
        }
        return holdUntil;
    }

    /**
     * Does nothing unless the fire-hold module is on. With timed hold disabled, every active
     * selection's hold is cleared instead of set.
     */
    public void setHold(Store store, Date holdUntil) throws Exception {
        if(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"))) {
            boolean disableTimedHold = Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"));
            for (MainSelection selection : getActiveSelections()) {
                if (disableTimedHold) {
                    selection.setHold(null);
                } else {
                    // A null holdUntil clears each hold, the same as the disabled timed-hold
                    // branch.
                    selection.setHold(holdUntil);
                }
            }
        }
    }

    /**
     * Puts every active selection under the indefinite hold, but only when the fire-hold module is
     * on.
     */
    public void setIndefiniteHold(Store store) throws Exception {
        if(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"))) {
            for (MainSelection selection : getActiveSelections()) {
                selection.setIndefiniteHold();
            }
        }
    }

    public String getAddress() {
        return address;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    /**
     * Finds the terminal whose non-empty network name equals this order's master value. Returns
     * null when there is no match.
     */
    public Terminal getMasterTerminal(Store store) {
        // Both empty and null master values return null without scanning the terminals.
        Terminal masterTerminal = null;
        if(getMaster() != null && !getMaster().isEmpty()) {
            for (Enumeration e = store.getTerminals(); e.hasMoreElements(); ) {
                Terminal t = (Terminal) e.nextElement();
                if (t.getNetworkName() != null && !t.getNetworkName().isEmpty() && getMaster().equals(t.getNetworkName())) {
                    masterTerminal = t;
                    break;
                }
            }
        }
        return masterTerminal;
    }

    public Area getArea() {
        return area;
    }

    public AreaLocation getAreaLocation() {
        return areaLocation;
    }

    /**
     * Passes no store and load=false, so this form only returns the field.
     */
    public Customer getCustomer() {
        return getCustomer(null, false);
    }

    public Customer getCustomer(Store store) {
        return getCustomer(store, false);
    }

    public Customer getCustomer(Store store, boolean load) {
        return getCustomer(store, load, false);
    }
    public Customer getCustomer(Store store, boolean load, boolean forceLoad) {
        if (customer != null && load && !customer.isNew() && (forceLoad || !customer.isUpdated())) {
            try {
                String url = store.getParam("CUSTOMERS_URL");
                if(url != null && !url.isEmpty()) {
                    url = url + "/rest";
                    customer.setUpdated(false);
                }
            } catch(Exception e) {
                Log.e(e);
                if(forceLoad) {
                    throw new RuntimeException(e);
                }
            }
        }
        return customer;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public int getSeats() {
        return seats;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Returns the internal Vector itself. Changes made through it affect this order without the
     * checks in add.
     */
    public Iterable<CustomerOrderTax> getTaxes() {
        return taxes;
    }

    /**
     * The order is marked updated only if existing taxes were cleared. add(tax) does not mark it
     * for the new ones.
     */
    private void setTaxes(Iterable<CustomerOrderTax> taxes) {
        if(!this.taxes.isEmpty()) {
            this.taxes.clear();
            this.updated = true;
        }
        for(CustomerOrderTax tax : taxes) {
            add(tax);
        }
    }

    public int getTaxCount() {
        return taxes.size();
    }

    public long getGratuityPercent() {
        long exactPercent = 0;
        if(isGratuityPercentage()) {
            // In percentage mode the stored hundredths are returned unchanged, so 1800 returns
            // 1800.
            exactPercent = gratuityPercentage;
        } else {
            boolean beforeCompAndDisc = tipAndGratuityBeforeCompAndDisc;
            boolean afterTax = tipAndGratuityAfterTax;
            // Converts a fixed gratuity amount into a percentage in hundredths on the same base
            // getGratuitySuggested uses. Example: an amount of 500 against 5000 owed gives
            // round(500 / 5000 * 10000) = 1000, i.e. 10.00%. When the base is zero or negative the
            // result stays 0, which avoids dividing by zero.
            long amountOwed = getSubTotal() - getRoundingAmount() + (beforeCompAndDisc? 0 : getCompTotal() + getDiscountTotal()) + (afterTax? getTax(!beforeCompAndDisc, false) : 0);
            if(amountOwed > 0) {
                exactPercent = Math.round((double) Math.abs(gratuityPercentage) / (double) amountOwed * 10000.0D);
            }
        }
        return exactPercent;
    }

    public long getGratuitySuggested() {
        return getGratuitySuggested(tipAndGratuityAfterTax, tipAndGratuityBeforeCompAndDisc);
    }

    /**
     * Suggested gratuity. It is nonzero only when gratuityPercentage is nonzero and the order
     * passes the active minimum. In seat mode the order needs seats >= the minimum seats. In
     * amount mode the order needs a subtotal strictly above the minimum amount. Because
     * gratuityMinSeats defaults to 0, the seat test passes for every order until a minimum is set.
     * Example for percentage mode: 1800 on an amount owed of 5000 gives round(5000 * 1800 / 10000)
     * = 900.
     */
    private long getGratuitySuggested(boolean afterTax, boolean beforeCompAndDisc) {
        long gratSuggested = 0;
        if(gratuityPercentage != 0 && ((isGratuityMinSeats() && seats >= getGratuityMinSeats()) || (isGratuityMinAmount() && getSubTotal() > getGratuityMinAmount()))) {
            if(isGratuityAmount()) {
                // In amount mode the fixed amount is returned whatever the base is, once the
                // minimum test passes.
                gratSuggested = -gratuityPercentage;
            } else {
                // Comp and discount totals are negative on a normal order, so adding them reduces
                // the base; with beforeCompAndDisc they are left out. The rounding selection is
                // always taken out. The tax is requested without suggested gratuity tax. That
                // matters because getTax(true) calls getGratuitySuggestedTax(), which calls back
                // into this method, so passing true here would recurse without end.
                long amountOwed = getSubTotal() - getRoundingAmount() + (beforeCompAndDisc? 0 : getCompTotal() + getDiscountTotal()) + (afterTax? getTax(!beforeCompAndDisc, false) : 0);
                if (amountOwed > 0) {
                    gratSuggested = Math.round((amountOwed * gratuityPercentage) / 10000.0D);
                }
            }
        }
        return gratSuggested;
    }

    public long getGratuitySuggestedTax(CustomerOrderTax tax) {
        // Uses the suggested gratuity as computed now with the order's own flags.
        return getGratuitySuggestedTax(tax, getGratuitySuggested());
    }

    public long getGratuitySuggestedTax(CustomerOrderTax tax, long gratuitySuggested) {
        long taxTotal = 0;
        // Taxed only when the tax applies to gratuity. A tax marked auto-exempt is skipped when
        // every active selection is exempt from it, which includes an order with no active
        // selections. Example: gratuity 900 at a percentage of 825 gives 74.25 before the tax's
        // own rounding.
        if (tax.isTaxGratuity() && !(tax.isAutoExemptTaxGratuity() && isExempt(tax))) {
            double t = gratuitySuggested * tax.getPercentage() / 10000.0D;
            taxTotal = RoundingUtils.round(t, tax.getRoundingMethod());
        }
        return taxTotal;
    }

    public long getGratuitySuggestedTax() {
        return getGratuitySuggestedTax(getGratuitySuggested());
    }

    /**
     * Sums the gratuity tax across all order taxes. Each tax applies its own gratuity and
     * exemption checks.
     */
    public long getGratuitySuggestedTax(long gratuitySuggested) {
        long taxTotal = 0;
        for(Enumeration t = taxes.elements();t.hasMoreElements();) {
            CustomerOrderTax tax = (CustomerOrderTax)t.nextElement();
            taxTotal += getGratuitySuggestedTax(tax, gratuitySuggested);
        }
        return taxTotal;
    }

    /**
     * True when at least one order tax applies to gratuity.
     */
    public boolean isTaxGratuity() {
        boolean taxGratuity = false;
        for(Enumeration t = taxes.elements();t.hasMoreElements();) {
            if(((CustomerOrderTax)t.nextElement()).isTaxGratuity()) {
                taxGratuity = true;
                break;
            }
        }
        return taxGratuity;
    }

    public long getGratuity() {
        long gratuity = 0;
        // Void and auth-only payments add nothing. The sum is negated on refunds, as with the other
        // payment-derived tip, gratuity and surcharge totals.
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                gratuity += p.getGratuity();
            }
        }
        return type == TYPE_REFUND ? -gratuity : gratuity;
    }

    /**
     * The cash total comes through getGratuity(int), which excludes void payments and negates the
     * sum on refunds.
     */
    public long getCashGratuity() {
        return getGratuity(Payment.PAYMENT_CASH);
    }

    public long getNonCashGratuity() {
        long gratuity = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CASH && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                gratuity += p.getGratuity();
            }
        }
        return type == TYPE_REFUND ? -gratuity : gratuity;
    }

    /**
     * Only void payments are excluded here, so asking for the auth-only type does count auth-only
     * gratuity.
     */
    public long getGratuity(int paymentType) {
        long gratuity = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() == paymentType) {
                gratuity += p.getGratuity();
            }
        }
        return type == TYPE_REFUND ? -gratuity : gratuity;
    }

    public long getGratuityBySeat(int seat) {
        long gratuity = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                String s = p.getValue("seat");
                // Matches the payment's seat value as the exact decimal string of the seat number.
                if(s != null && s.equals(Integer.toString(seat))) {
                    gratuity += p.getGratuity();
                }
            }
        }
        return type == TYPE_REFUND ? -gratuity : gratuity;
    }

    /**
     * Sums tips the same way getGratuity sums gratuity. Void and auth-only payments add nothing,
     * and refunds negate the sum.
     */
    public long getTip() {
        long tip = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                tip += p.getTip();
            }
        }
        return type == TYPE_REFUND ? -tip : tip;
    }

    public long getCashTip() {
        return getTip(Payment.PAYMENT_CASH);
    }

    public long getNonCashTip() {
        long tip = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CASH && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                tip += p.getTip();
            }
        }
        return type == TYPE_REFUND ? -tip : tip;
    }

    public long getTip(int paymentType) {
        long tip = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() == paymentType) {
                tip += p.getTip();
            }
        }
        return type == TYPE_REFUND ? -tip : tip;
    }

    public long getTipBySeat(int seat) {
        long tip = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                String s = p.getValue("seat");
                // The seat value must equal the decimal text of the seat number exactly, as in
                // getGratuityBySeat.
                if(s != null && s.equals(Integer.toString(seat))) {
                    tip += p.getTip();
                }
            }
        }
        return type == TYPE_REFUND ? -tip : tip;
    }

    /**
     * Surcharges follow the same exclusions and refund sign as tips and gratuity.
     */
    public long getSurcharge() {
        long surcharge = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                surcharge += p.getSurcharge();
            }
        }
        return type == TYPE_REFUND ? -surcharge : surcharge;
    }

    /**
     * Every active selection counts here, including deposits, gift cards, delivery charges,
     * donations and rounding lines.
     */
    public long getSubTotal() {
        long subTotal = 0;
        for(MainSelection s : getActiveSelections()) {
            subTotal += s.getCharge();
        }
        return type == TYPE_REFUND ? -subTotal : subTotal;
    }

    /**
     * Deposits, gift cards and delivery charges are left out. Donations and rounding lines still
     * count.
     */
    public long getNetTotal() {
        long net = 0;
        for(MainSelection s : getActiveSelections()) {
            if(!(s instanceof DepositSelection || s instanceof GiftCardSelection || s instanceof DeliveryChargeSelection)) {
                net += s.getCharge();
            }
        }
        return type == TYPE_REFUND ? -net : net;
    }

    public long getSubTotalExcludingPercentageSelection() {
        long subTotal = 0;
        for(MainSelection s : getActiveSelections()) {
            if(!(s instanceof PercentageSelection)) {
                subTotal += s.getCharge();
            }
        }
        return type == TYPE_REFUND ? -subTotal : subTotal;
    }

    /**
     * Sums payment subtotals of one type, excluding voids, and negates on refunds, unlike
     * getAmountPaid(int), which never negates.
     */
    public long getSubTotal(int paymentType) {
        long subTotal = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() == paymentType) {
                subTotal += p.getSubTotal();
            }
        }
        return type == TYPE_REFUND ? -subTotal : subTotal;
    }

    public long getCashSubTotal(int paymentType) {
        return getSubTotal(Payment.PAYMENT_CASH);
    }

    public long getNonCashSubTotal(int paymentType) {
        long subTotal = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CASH && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                subTotal += p.getSubTotal();
            }
        }
        return type == TYPE_REFUND ? -subTotal : subTotal;
    }

    /**
     * Only active selections whose recipe is in the group count. A selection without a recipe is
     * skipped.
     */
    public long getSubTotal(Store store, RecipeGroup group) {
        long subTotal = 0;
        for(MainSelection s : getActiveSelections()) {
            if(s.getRecipe() != null && group.contains(s.getRecipe())) {
                subTotal += s.getCharge();
            }
        }
        return type == TYPE_REFUND ? -subTotal : subTotal;
    }

    /**
     * Per-type surcharge. Only voids are excluded, and the sum is negated on refunds.
     */
    public long getSurcharge(int paymentType) {
        long surcharge = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() == paymentType) {
                surcharge += p.getSurcharge();
            }
        }
        return type == TYPE_REFUND ? -surcharge : surcharge;
    }

    /**
     * Reads the cache built by the last calculateSelectionDiscounts call. It is current only after
     * getDiscountTotal or one of the per-category discount totals has run since the selections or
     * discounts last changed.
     */
    public long getSelectionDiscount(Selection selection) {
        long sd = 0L;
        Long selectionDiscount = selectionDiscounts.get(selection);
        if(selectionDiscount != null) {
            sd = selectionDiscount.longValue();
        }
        return sd;
    }

    /**
     * Flattens the buckets into one list, keeping the ascending tax percentage order.
     */
    private Vector getSelectionsByTaxPercentage() {
        Vector selectionsByPercentage = new Vector();
        Iterator byPercentage = getHashedSelectionsByTaxPercentage();
        while (byPercentage.hasNext()) {
            selectionsByPercentage.addAll((Vector) byPercentage.next());
        }
        return selectionsByPercentage;
    }

    /**
     * The TreeMap keys the selections by tax percentage, so iterating its values yields the
     * lowest-taxed selections first. This is the order in which calculateSelectionDiscounts uses
     * up the discount.
     */
    private Iterator<Vector<MainSelection>> getHashedSelectionsByTaxPercentage() {
        TreeMap<Long, Vector<MainSelection>> treeMap = new TreeMap<Long, Vector<MainSelection>>();
        Iterator<Vector<MainSelection>> iter = null;
        for(MainSelection s : getActiveSelections()) {
            Long taxPercentage = s.getTaxPercentage();
            Vector<MainSelection> t = treeMap.get(taxPercentage);
            if(t == null) {
                t = new Vector<MainSelection>();
                treeMap.put(taxPercentage, t);
            }
            t.addElement(s);
        }
        iter = treeMap.values().iterator();
        return iter;
    }

    /**
     * Spreads the sum of order discounts across active selections and rebuilds the
     * selectionDiscounts cache on every call. Selections go in ascending tax percentage order, and
     * delivery charges with refId >= 1 are moved to the end. Each selection absorbs at most its
     * charge minus its comp. The return value is whatever could not be placed. Example: 1000 of
     * discount over A (charge 600, comp 100) and B (charge 800) gives A 500, B 500 and returns 0.
     */
    private long calculateSelectionDiscounts() {
        long discLeft = getDiscountsTotal();
        // The cache is cleared before it is refilled, so selections removed since the last call
        // drop out of it.
        selectionDiscounts.clear();
        // With a zero or negative discount sum nothing is assigned, the cache stays empty, and the
        // sum itself is returned as the leftover.
        if(discLeft > 0) {
            Vector<MainSelection> list = new Vector<MainSelection>();
            Vector<MainSelection> deliveryCharges = new Vector<MainSelection>();
            for(Enumeration e = getSelectionsByTaxPercentage().elements(); e.hasMoreElements();) {
                MainSelection s = (MainSelection)e.nextElement();
                // Only delivery charges with refId of 1 or more are moved last. Other delivery
                // charges keep their place in tax order.
                if(s instanceof DeliveryChargeSelection && s.getRefId() >= 1) {
                    deliveryCharges.add(s);
                } else {
                    list.add(s);
                }
            }
            list.addAll(deliveryCharges);
            // The loop stops once the discount is used up, so later selections get no cache entry
            // rather than a zero.
            for (Enumeration e = list.elements(); e.hasMoreElements() && discLeft > 0; ) {
                MainSelection s = (MainSelection)e.nextElement();
                // A selection whose comp equals or exceeds its charge has nothing left to discount
                // and is skipped.
                long availForDiscount = s.getCharge() - s.getComplimentaryAmount();
                if (availForDiscount > 0) {
                    long discToApply;
                    if (discLeft >= availForDiscount) {
                        discToApply = availForDiscount;
                    } else {
                        discToApply = discLeft;
                    }
                    discLeft = discLeft - discToApply;
                    selectionDiscounts.put(s, discToApply);
                }
            }
        }
        return discLeft;
    }

    /**
     * Sums only the amounts placed on selections. Any leftover returned by
     * calculateSelectionDiscounts is not included.
     */
    private long getSelectionsDiscountTotal() {
        long selDiscountsTotal = 0L;
        for(Long sd : selectionDiscounts.values()) {
            selDiscountsTotal += sd.longValue();
        }
        return selDiscountsTotal;
    }

    public long getDepositDiscountTotal() {
        long discountTotal = 0L;
        // Each per-category total rebuilds the cache first, so it never reads stale shares.
        calculateSelectionDiscounts();
        for(Selection s : selectionDiscounts.keySet()) {
            if(s instanceof DepositSelection) {
                discountTotal += selectionDiscounts.get(s).longValue();
            }
        }
        // The sign follows getDiscountTotal: negative on normal orders and positive on refunds.
        return type == TYPE_REFUND ? discountTotal : -discountTotal;
    }

    public long getGiftCardDiscountTotal() {
        long discountTotal = 0L;
        calculateSelectionDiscounts();
        for(Selection s : selectionDiscounts.keySet()) {
            if(s instanceof GiftCardSelection) {
                discountTotal += selectionDiscounts.get(s).longValue();
            }
        }
        return type == TYPE_REFUND ? discountTotal : -discountTotal;
    }

    public long getDeliveryChargeDiscountTotal() {
        long discountTotal = 0L;
        calculateSelectionDiscounts();
        for(Selection s : selectionDiscounts.keySet()) {
            if(s instanceof DeliveryChargeSelection) {
                discountTotal += selectionDiscounts.get(s).longValue();
            }
        }
        return type == TYPE_REFUND ? discountTotal : -discountTotal;
    }

    public long getDonationDiscountTotal() {
        long discountTotal = 0L;
        calculateSelectionDiscounts();
        for(Selection s : selectionDiscounts.keySet()) {
            if(s instanceof DonationSelection) {
                discountTotal += selectionDiscounts.get(s).longValue();
            }
        }
        return type == TYPE_REFUND ? discountTotal : -discountTotal;
    }

    public long getDiscountTotal() {
        // The leftover plus the assigned amounts always adds back to the raw discount sum. The
        // split only matters for the per-category totals and for getSelectionDiscount. The result
        // is negated for normal orders, so a discount of 1000 reports -1000.
        long discountTotal = calculateSelectionDiscounts() + getSelectionsDiscountTotal();
        return type == TYPE_REFUND ? discountTotal : -discountTotal;
    }

    /**
     * The raw sum of discount amounts, with no refund sign and no spreading over selections.
     */
    protected long getDiscountsTotal() {
        long discountsTotal = 0;
        for(CustomerOrderDiscount d : discounts) {
            discountsTotal += d.getAmount();
        }
        return discountsTotal;
    }

    public long getNetDiscountTotal() {
        // Each part is signed the same way as the whole. Subtracting the deposit, gift card and
        // delivery shares leaves only the discount placed on other items. Example: -1000 total
        // with -300 on a deposit gives -700.
        return getDiscountTotal() - getDepositDiscountTotal() - getGiftCardDiscountTotal() - getDeliveryChargeDiscountTotal();
    }

    /**
     * Comps are negative on normal orders and positive on refunds. Example: comps of 200 report
     * -200.
     */
    public long getCompTotal() {
        long compTotal = 0L;
        for(MainSelection s : getActiveSelections()) {
            compTotal += s.getComplimentaryAmount();
        }
        return type == TYPE_REFUND ? compTotal : -compTotal;
    }

    public long getNetCompTotal() {
        // Each part uses the same sign as the whole, so only the comp on other items remains, as
        // with getNetDiscountTotal.
        return getCompTotal() - getDepositCompTotal() - getGiftCardCompTotal() - getDeliveryChargeCompTotal();
    }

    /**
     * Category charges flip like getSubTotal and category comps like getCompTotal, so a category's
     * charge plus its comp plus its discount share equals what it adds to getTotal.
     */
    public long getDepositAmount() {
        long amount = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof DepositSelection) {
                amount += s.getCharge();
            }
        }
        return type == TYPE_REFUND ? -amount : amount;
    }

    public long getDepositCompTotal() {
        long compTotal = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof DepositSelection) {
                compTotal += s.getComplimentaryAmount();
            }
        }
        return type == TYPE_REFUND ? compTotal : -compTotal;
    }

    public long getGiftCardAmount() {
        long amount = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof GiftCardSelection) {
                amount += s.getCharge();
            }
        }
        return type == TYPE_REFUND ? -amount : amount;
    }

    public long getGiftCardCompTotal() {
        long compTotal = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof GiftCardSelection) {
                compTotal += s.getComplimentaryAmount();
            }
        }
        return type == TYPE_REFUND ? compTotal : -compTotal;
    }

    public long getDeliveryChargeAmount() {
        long amount = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof DeliveryChargeSelection) {
                amount += s.getCharge();
            }
        }
        return type == TYPE_REFUND ? -amount : amount;
    }

    public long getDeliveryChargeCompTotal() {
        long compTotal = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof DeliveryChargeSelection) {
                compTotal += s.getComplimentaryAmount();
            }
        }
        return type == TYPE_REFUND ? compTotal : -compTotal;
    }

    public long getDonationAmount() {
        long amount = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof DonationSelection) {
                amount += s.getCharge();
            }
        }
        return type == TYPE_REFUND ? -amount : amount;
    }

    public long getDonationCompTotal() {
        long compTotal = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof DonationSelection) {
                compTotal += s.getComplimentaryAmount();
            }
        }
        return type == TYPE_REFUND ? compTotal : -compTotal;
    }

    /**
     * Comps of active selections whose recipe is in the group, signed like getCompTotal.
     */
    public long getCompTotal(Store store, RecipeGroup group) {
        long compTotal = 0;
        for(MainSelection s : getActiveSelections()) {
            if(s.getRecipe() != null && group.contains(s.getRecipe())) {
                compTotal += s.getComplimentaryAmount();
            }
        }
        return type == TYPE_REFUND ? compTotal : -compTotal;
    }

    /**
     * Selections inside combos are counted as well as top-level ones, using absolute quantities,
     * so negative quantities still add.
     */
    public int getSelectionQuantity(RecipeGroup group) {
        int q = 0;
        for(MainSelection s : getActiveSelections()) {
            if(s.getRecipe() != null && group.contains(s.getRecipe())) {
                // A combo whose own recipe is in the group counts both itself and its matching
                // children.
                q += s.getAbsoluteQuantity();
            }
            if(s instanceof ComboSelection) {
                for(MainSelection main : ((ComboSelection)s).getActiveSelections()) {
                    if(main.getRecipe() != null && group.contains(main.getRecipe())) {
                        q += main.getAbsoluteQuantity();
                    }
                }
            }
        }
        return q;
    }

    /**
     * Also caches the result in totalAmount. Comp and discount totals are already negative, so
     * they are added. On a refund every term is flipped, so the total is negative.
     */
    public long getTotal() {
        totalAmount = getSubTotal() + getCompTotal() + getDiscountTotal() + getTax();
        return totalAmount;
    }

    public long getTotalExcludingOtherIncome() {
        // Removes deposit, gift card, delivery charge and donation lines from the total. For each
        // it takes out charge, comp and discount share, which are already signed, so each group
        // nets to what that group added to getTotal.
        return  getSubTotal() + getCompTotal() + getDiscountTotal() + getTax() -
                (getDepositAmount() + getDepositCompTotal() + getDepositDiscountTotal()) -
                (getGiftCardAmount() + getGiftCardCompTotal() + getGiftCardDiscountTotal()) -
                (getDeliveryChargeAmount() + getDeliveryChargeCompTotal() + getDeliveryChargeDiscountTotal()) -
                (getDonationAmount() + getDonationCompTotal() + getDonationDiscountTotal());
    }

    /**
     * Payments are not sign-flipped. A refund's total is negated before the amount paid is
     * subtracted, so both order types reach zero when fully paid.
     */
    public long getBalanceDue() {
        return type == TYPE_REFUND ? -getTotal() - getAmountPaid() : getTotal() - getAmountPaid();
    }

    /**
     * This is an exact equality, so any under- or over-payment is false. With no suggested
     * gratuity and none paid, it is true.
     */
    public boolean isGratuityPaid() {
        return getGratuitySuggested() == getGratuity();
    }

    /**
     * Void payments and auth-only payments are excluded. The sum is not negated on refunds, unlike
     * the tip, gratuity and per-type subtotal sums.
     */
    public long getAmountPaid() {
        long amountPaid = 0;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                amountPaid += p.getSubTotal();
            }
        }
        return amountPaid;
    }

    /**
     * The parameter shadows the type field, so type here is a payment type. Only voids are
     * excluded, so auth-only payments count when asked for.
     */
    public long getAmountPaid(int type) {
        long amount = 0L;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() == type) {
                amount += p.getSubTotal();
            }
        }
        return amount;
    }

    /**
     * Seat matching works like getTipBySeat, but the sum is not negated on refunds.
     */
    public long getAmountPaidBySeat(int seat) {
        long amountPaid = 0L;
        for(Payment p : payments) {
            if(!p.isVoid() && p.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                String s = p.getValue("seat");
                if(s != null && s.equals(Integer.toString(seat))) {
                    amountPaid += p.getSubTotal();
                }
            }
        }
        return amountPaid;
    }

    /**
     * The default tax is after comp and discount and includes the suggested gratuity tax.
     */
    public long getTax() {
        return getTax(true);
    }

    public long getTax(boolean afterCompAndDisc) {
        return getTax(afterCompAndDisc, true);
    }

    /**
     * Sums per-selection tax. The suggested gratuity tax is added by default. Pass false when
     * calling from gratuity code to avoid recursion.
     */
    public long getTax(boolean afterCompAndDisc, boolean includingGratuitySuggestedTax) {
        long taxTotal = 0;
        for(MainSelection s : getActiveSelections()) {
            taxTotal += s.getTax(afterCompAndDisc);
        }
        return taxTotal + (includingGratuitySuggestedTax ? getGratuitySuggestedTax() : 0);
    }

    public long getTax(CustomerOrderTax tax) {
        return getTax(tax, true);
    }

    public long getTax(CustomerOrderTax tax, boolean afterCompAndDisc) {
        return getTax(tax, afterCompAndDisc, true);
    }

    public long getTax(CustomerOrderTax tax, boolean afterCompAndDisc, boolean includingGratuitySuggestedTax) {
        return getTax(tax, afterCompAndDisc, includingGratuitySuggestedTax, true);
    }
    /**
     * Unlike the no-tax overload, this one flips the sign on refunds. It can leave out tax
     * adjustment selections.
     */
    public long getTax(CustomerOrderTax tax, boolean afterCompAndDisc, boolean includingGratuitySuggestedTax, boolean includingTaxAdjustment) {
        long taxTotal = 0L;
        for(MainSelection s : getActiveSelections()) {
            // Tax adjustment selections are skipped only when the caller asks to leave them out.
            if(!includingTaxAdjustment && s instanceof TaxAdjustmentSelection) {
                continue;
            }
            taxTotal += s.getTax(tax, afterCompAndDisc);
        }
        if(includingGratuitySuggestedTax) {
            taxTotal += getGratuitySuggestedTax(tax);
        }
        return type == TYPE_REFUND ? -taxTotal : taxTotal;
    }

    /**
     * Adds the percentage of each tax that at least one active selection is not exempt from. An
     * empty order returns 0.
     */
    public long getTaxRate() {
        long taxRate = 0;
        for(Enumeration t = taxes.elements();t.hasMoreElements();) {
            CustomerOrderTax tax = (CustomerOrderTax)t.nextElement();
            boolean used = false;
            for(MainSelection s : getActiveSelections()) {
                if(!s.isExempt(tax)) {
                    used = true;
                    break;
                }
            }
            if(used) {
                // Percentages are in hundredths, as the division by 10000 in
                // getGratuitySuggestedTax implies. Example: 825 plus 500 gives 1325, i.e. 13.25%.
                taxRate += (long) tax.getPercentage();
            }
        }
        return taxRate;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the first payment with that local id, or null.
     */
    public Payment getPayment(long id) {
        Payment payment = null;
        for(Payment p : payments) {
            if(p.getId() == id) {
                payment = p;
                break;
            }
        }
        return payment;
    }

    public Payment getPayment(String remoteId) {
        Payment payment = null;
        for(Payment p : payments) {
            // Payments without a remote id are skipped instead of compared.
            if(p.getRemoteId() != null && p.getRemoteId().equals(remoteId)) {
                payment = p;
                break;
            }
        }
        return payment;
    }

    /**
     * Returns the internal Vector, void payments included.
     */
    public Iterable<Payment> getPayments() {
        return payments;
    }

    private void setPayments(Iterable<Payment> payments) {
        if(!this.payments.isEmpty()) {
            this.payments.clear();
            this.updated = true;
        }
        for(Payment p : payments) {
            this.payments.addElement(p);
            p.order = this;
        }
    }

    public int getPaymentCount() {
        // The default count includes void payments.
        return getPaymentCount( true);
    }

    public int getPaymentCount(boolean includeVoids) {
        int count = payments.size();
        if(!includeVoids) {
            count = 0;
            for(Payment payment : getPayments()) {
                if(!payment.isVoid()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Only credit, auth-only and debit payments are compared against the given last digits. The
     * result is true if any of them matches.
     */
    public boolean containsLast4(String paymentLast4) {
        boolean found = false;
        for(Payment p : payments) {
            if((p.getType() == Payment.PAYMENT_CREDIT || p.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY || p.getType() == Payment.PAYMENT_DEBIT) &&
                    p.getNumber() != null && p.getNumber().equals(paymentLast4)) {
                found = true;
            }
        }
        return found;
    }

    /**
     * Tax adjustment selections alone leave the order counted as empty.
     */
    public boolean isEmpty() {
        boolean empty = true;
        for(MainSelection s : getActiveSelections()) {
            if(!(s instanceof TaxAdjustmentSelection)) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * Each type predicate is an exact comparison with one constant.
     */
    public boolean isTakeOut() {
        return type == TYPE_TAKE_OUT;
    }

    public boolean isRoomService() {
        return type == TYPE_ROOM_SERVICE;
    }

    public boolean isBanquet() {
        return type == TYPE_BANQUET;
    }

    public boolean isDelivery() {
        return type == TYPE_DELIVERY;
    }

    public boolean isDineIn() {
        return type == TYPE_DINE_IN;
    }

    public boolean isDriveThru() {
        return type == TYPE_DRIVE_THRU;
    }

    public boolean isCatering() {
        return type == TYPE_CATERING;
    }

    public boolean isPickUp() {
        return type == TYPE_PICK_UP;
    }

    public boolean isRetail() {
        return type == TYPE_RETAIL;
    }

    public boolean isCurbside() {
        return type == TYPE_CURBSIDE;
    }

    public boolean isOnlineTakeOut() {
        return type == TYPE_ONLINE_TAKE_OUT;
    }

    public boolean isOnlineDelivery() {
        return type == TYPE_ONLINE_DELIVERY;
    }

    public boolean isOnlineBanquet() {
        return type == TYPE_ONLINE_BANQUET;
    }

    public boolean isOnlineCatering() {
        return type == TYPE_ONLINE_CATERING;
    }

    public boolean isOnlinePickUp() {
        return type == TYPE_ONLINE_PICK_UP;
    }

    public boolean isOnlineDineIn() {
        return type == TYPE_ONLINE_DINE_IN;
    }

    public boolean isOnlineCurbside() {
        return type == TYPE_ONLINE_CURBSIDE;
    }

    public boolean isOnlineOrder() {
        return isOnlineOrder(getType());
    }

    /**
     * Static so callers can test a raw type code. Every in-store type returns false.
     */
    public static boolean isOnlineOrder(int type) {
        return type == TYPE_ONLINE_BANQUET ||
                type == TYPE_ONLINE_CATERING ||
                type == TYPE_ONLINE_DELIVERY ||
                type == TYPE_ONLINE_PICK_UP ||
                type == TYPE_ONLINE_TAKE_OUT ||
                type == TYPE_ONLINE_DINE_IN ||
                type == TYPE_ONLINE_CURBSIDE;
    }

    /**
     * True when at least one payment can still have its tip adjusted.
     */
    public boolean isTipAdjustable(Store store) {
        boolean tipAdjustable = false;
        for(Payment payment : getPayments()) {
            if(payment.isTipAdjustable(store)) {
                tipAdjustable = true;
                break;
            }
        }
        return tipAdjustable;
    }

    /**
     * Vacuously true for an order without payments.
     */
    public boolean isTipAdjusted(Store store) {
        boolean tipAdjusted = true;
        for(Payment payment : getPayments()) {
            if(!payment.isTipAdjusted(store)) {
                tipAdjusted = false;
                break;
            }
        }
        return tipAdjusted;
    }

    /**
     * Counts only tip-adjustable payments. Example: 3 adjustable with 1 adjusted gives
     * PARTIALLY_TIP_ADJUSTED. With none adjustable the result is NOT_TIP_ADJUSTABLE.
     */
    public int getTipAdjustStatus(Store store) {
        int result = NOT_TIP_ADJUSTABLE;
        int tipAdjustableCount = 0;
        int tipAdjustedCount = 0;
        for(Payment payment : getPayments()) {
            if(payment.isTipAdjustable(store)) {
                tipAdjustableCount++;
                if(payment.isTipAdjusted(store)) {
                    tipAdjustedCount++;
                }
            }
        }
        if(tipAdjustableCount > 0) {
            if (tipAdjustableCount == tipAdjustedCount) {
                result = TIP_ADJUSTED;
            } else if (tipAdjustedCount > 0) {
                result = PARTIALLY_TIP_ADJUSTED;
            } else {
                result = NOT_TIP_ADJUSTED;
            }
        }
        return result;
    }

    /**
     * True when at least one payment is not void.
     */
    public boolean hasPayments() {
        boolean hasPayments = false;
        for(Payment payment : getPayments()) {
            if(!payment.isVoid()) {
                hasPayments = true;
                break;
            }
        }
        return hasPayments;
    }

    /**
     * True when there are no non-void payments at all.
     */
    public boolean isCashOnly() {
        boolean cashOnly = true;
        for(Payment payment : getPayments()) {
            if(!payment.isVoid() && payment.getType() != Payment.PAYMENT_CASH) {
                cashOnly = false;
                break;
            }
        }
        return cashOnly;
    }

    public User getServer() {
        return server;
    }

    public User getDriver() {
        return driver;
    }

    /**
     * An assigned driver takes ownership over the server.
     */
    public User getOwner() {
        return driver == null ? server : driver;
    }

    public Date getDriverAssignedDate() {
        return driverAssignedDate;
    }

    /**
     * Clamped to 0 when the assigned time is later than the current clock.
     */
    public long getDriverAssignedElapsed() {
        long elapsed = driverAssignedDate == null ? 0 : (System.currentTimeMillis() - driverAssignedDate.getTime());
        return elapsed > 0 ? elapsed : 0;
    }

    public Selection getSelection(long id) {
        return getSelection(id, false);
    }

    /**
     * A deep search looks only inside combo selections.
     */
    public Selection getSelection(long id, boolean deep) {
        // A deep search looks inside a combo only when the combo's own id did not match.
        Selection item = null;
        for(MainSelection s : getSelections()) {
            if(s.getId() == id) {
                item = s;
            } else if(deep && s instanceof ComboSelection) {
                item = ((ComboSelection)s).getMainSelection(id);
            }
            if(item != null) {
                break;
            }
        }
        return item;
    }

    public Selection getSelection(String remoteId) {
        return getSelection(remoteId, false);
    }

    public Selection getSelection(String remoteId, boolean deep) {
        Selection selection = null;
        for(MainSelection s : getSelections()) {
            // Each top-level selection's own remote id is compared first. A deep search then asks
            // that selection to search its children.
            if(s.getRemoteId().equals(remoteId)) {
                selection = s;
            } else if(deep) {
                selection = s.getSelection(remoteId);
            }
            if(selection != null) {
                break;
            }
        }
        return selection;
    }

    public Selection getSelectionByReferenceNumber(String referenceNumber) {
        return getSelectionByReferenceNumber(referenceNumber, false);
    }

    public Selection getSelectionByReferenceNumber(String referenceNumber, boolean deep) {
        Selection selection = null;
        for(MainSelection s : getSelections()) {
            // Selections without a reference number are skipped at the top level but can still be
            // searched deeply.
            if(s.getReferenceNumber() != null && s.getReferenceNumber().equals(referenceNumber)) {
                selection = s;
            } else if(deep) {
                selection = s.getSelectionByReferenceNumber(referenceNumber);
            }
            if(selection != null) {
                break;
            }
        }
        return selection;
    }

    public TreeSet<String> getSelectionRemoteIds(boolean deep) {
        // The TreeSet sorts and removes duplicates. Deleted selections are included because
        // getSelections is not filtered.
        TreeSet<String> remoteIds = new TreeSet<String>();
        for(MainSelection s : getSelections()) {
            remoteIds.add(s.getRemoteId());
            if(deep) {
                remoteIds.addAll(s.getSelectionRemoteIds(deep));
            }
        }
        return remoteIds;
    }

    public CustomerOrderDiscount getDiscount(long id) {
        CustomerOrderDiscount disc = null;
        // Returns the first discount with that local id, or null.
        for(CustomerOrderDiscount d : discounts) {
            if(d.getId() == id) {
                disc = d;
                break;
            }
        }
        return disc;
    }

    public CustomerOrderDiscount getDiscount(String remoteId) {
        CustomerOrderDiscount disc = null;
        for(CustomerOrderDiscount d : discounts) {
            if(d.getRemoteId().equals(remoteId)) {
                disc = d;
                break;
            }
        }
        return disc;
    }

    public CustomerOrderTax getTax(long id) {
        CustomerOrderTax tax = null;
        Enumeration e = taxes.elements();
        while (e.hasMoreElements()) {
            CustomerOrderTax o = (CustomerOrderTax) e.nextElement();
            if (o.getId() == id) {
                tax = o;
                break;
            }
        }
        return tax;
    }

    /**
     * Matches the tax name exactly and returns the first hit, or null.
     */
    public CustomerOrderTax getTax(String name) {
        CustomerOrderTax tax = null;
        Enumeration e = taxes.elements();
        while(e.hasMoreElements()) {
            CustomerOrderTax o = (CustomerOrderTax)e.nextElement();
            if(o.getName().equals(name)) {
                tax = o;
                break;
            }
        }
        return tax;
    }

    public TreeMap<User, Long> getChargesByServer() {
        // Both bounds are null, so every active selection counts.
        return getChargesByServer(null, null);
    }

    /**
     * The window includes start and excludes end on each selection's local creation time. A null
     * bound is open. Charges are negated on refunds.
     */
    public TreeMap<User, Long> getChargesByServer(Date start, Date end) {
        TreeMap<User, Long> charges = new TreeMap<User, Long>();
        for(MainSelection s : getActiveSelections()) {
            if((start == null || s.getLocalCreated() >= start.getTime()) && (end == null || s.getLocalCreated() < end.getTime())) {
                User user = s.getOrderedBy();
                Long total = charges.get(user);
                long charge = type == TYPE_REFUND ? -s.getCharge() : s.getCharge();
                charges.put(user, total == null ? charge : total + charge);
            }
        }
        return charges;
    }

    /**
     * Comps per user are positive on normal orders and negated on refunds, the reverse of
     * getCompTotal.
     */
    public TreeMap<User, Long> getCompsByServer(Date start, Date end) {
        TreeMap<User, Long> comps = new TreeMap<User, Long>();
        for(MainSelection s : getActiveSelections()) {
            if((start == null || s.getLocalCreated() >= start.getTime()) && (end == null || s.getLocalCreated() < end.getTime())) {
                User user = s.getOrderedBy();
                Long total = comps.get(user);
                long comp = type == TYPE_REFUND ? -s.getComplimentaryAmount() : s.getComplimentaryAmount();
                comps.put(user, total == null ? comp : total + comp);
            }
        }
        return comps;
    }

    /**
     * The whole order total is split in proportion to the charges inside the window, even though
     * those charges may cover only part of the order.
     */
    public HashMap<User, Long> getTotalByServer(Date start, Date end) {
        return getTotalByServer(getChargesByServer(start, end));
    }

    /**
     * Each ...ByServer overload passes one order-level amount to divideByServer together with the
     * same charge weights.
     */
    public HashMap<User, Long> getTotalByServer(TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getTotal());
    }

    public HashMap<User, Long> getDiscountByServer(Date start, Date end) {
        return getDiscountByServer(getChargesByServer(start, end));
    }

    public HashMap<User, Long> getDiscountByServer(TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getDiscountTotal());
    }

    public HashMap<User, Long> getTaxByServer(Date start, Date end) {
        return getTaxByServer(getChargesByServer(start, end));
    }

    public HashMap<User, Long> getTaxByServer(TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getTax());
    }

    public HashMap<User, Long> getSubTotalByServer(int paymentType, Date start, Date end) {
        return getSubTotalByServer(paymentType, getChargesByServer(start, end));
    }

    public HashMap<User, Long> getSubTotalByServer(int paymentType, TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getSubTotal(paymentType));
    }

    public HashMap<User, Long> getSurchargeByServer(int paymentType, Date start, Date end) {
        return getSurchargeByServer(paymentType, getChargesByServer(start, end));
    }

    public HashMap<User, Long> getSurchargeByServer(int paymentType, TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getSurcharge(paymentType));
    }

    public HashMap<User, Long> getCashSubTotalByServer(int paymentType, Date start, Date end) {
        return getCashSubTotalByServer(paymentType, getChargesByServer(start, end));
    }

    public HashMap<User, Long> getCashSubTotalByServer(int paymentType, TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getCashSubTotal(paymentType));
    }

    public HashMap<User, Long> getNonCashSubTotalByServer(int paymentType, Date start, Date end) {
        return getNonCashSubTotalByServer(paymentType, getChargesByServer(start, end));
    }

    public HashMap<User, Long> getNonCashSubTotalByServer(int paymentType, TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getNonCashSubTotal(paymentType));
    }

    public HashMap<User, Long> getTipByServer(Date start, Date end) {
        return getTipByServer(getChargesByServer(start, end));
    }

    public HashMap<User, Long> getTipByServer(TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getTip());
    }

    public HashMap<User, Long> getCashTipByServer(Date start, Date end) {
        return getCashTipByServer(getChargesByServer(start, end));
    }

    public HashMap<User, Long> getCashTipByServer(TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getCashTip());
    }

    public HashMap<User, Long> getNonCashTipByServer(Date start, Date end) {
        return getNonCashTipByServer(getChargesByServer(start, end));
    }

    public HashMap<User, Long> getNonCashTipByServer(TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getNonCashTip());
    }

    public HashMap<User, Long> getTipByServer(int paymentType, Date start, Date end) {
        return getTipByServer(paymentType, getChargesByServer(start, end));
    }

    public HashMap<User, Long> getTipByServer(int paymentType, TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getTip(paymentType));
    }

    public HashMap<User, Long> getGratuityByServer(Date start, Date end) {
        return getGratuityByServer(getChargesByServer(start, end));
    }

    public HashMap<User, Long> getGratuityByServer(TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getGratuity());
    }

    public HashMap<User, Long> getCashGratuityByServer(Date start, Date end) {
        return getCashGratuityByServer(getChargesByServer(start, end));
    }

    public HashMap<User, Long> getCashGratuityByServer(TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getCashGratuity());
    }

    public HashMap<User, Long> getNonCashGratuityByServer(Date start, Date end) {
        return getNonCashGratuityByServer(getChargesByServer(start, end));
    }

    public HashMap<User, Long> getNonCashGratuityByServer(TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getNonCashGratuity());
    }

    public HashMap<User, Long> getGratuityByServer(int paymentType, Date start, Date end) {
        return getGratuityByServer(paymentType, getChargesByServer(start, end));
    }

    public HashMap<User, Long> getGratuityByServer(int paymentType, TreeMap<User, Long> chargesByServer) {
        return divideByServer(chargesByServer, getGratuity(paymentType));
    }

    /**
     * Splits an order-level amount across users in proportion to their charges, using CashInOut.
     */
    public static HashMap<User, Long> divideByServer(TreeMap<User, Long> chargesByServer, long toBeDivided) {
        return (HashMap<User, Long>)CashInOut.divideByKey(chargesByServer, toBeDivided);
    }

    /**
     * True when any active selection was ordered by an equal user. Selections with no ordering
     * user are skipped.
     */
    public boolean orderedItems(User user) {
        boolean orderedItems = false;
        for(MainSelection s : getActiveSelections()) {
            if(s.getOrderedBy() != null && s.getOrderedBy().equals(user)) {
                orderedItems = true;
                break;
            }
        }
        return orderedItems;
    }

    /**
     * Returns the internal Vector, deleted selections included.
     */
    public Iterable<MainSelection> getSelections() {
        return selections;
    }

    private void setSelections(Iterable<MainSelection> selections) {
        if(!this.selections.isEmpty()) {
            this.selections.clear();
            this.updated = true;
        }
        for(MainSelection selection : selections) {
            add(selection);
        }
    }

    /**
     * The copy allows callers to add or remove selections while iterating the result.
     */
    public Iterable<MainSelection> getActiveSelections() {
        return ACTIVE_SELECTIONS.filter(new Vector(this.selections));
    }

    /**
     * A filtered copy that holds only selections flagged deleted.
     */
    public Iterable<MainSelection> getDeletedSelections() {
        return DELETED_SELECTIONS.filter(new Vector(this.selections));
    }

    /**
     * Returns the internal Vector of discounts.
     */
    public Iterable<CustomerOrderDiscount> getDiscounts() {
        return discounts;
    }

    /**
     * Also empties the discount spread, so no share from the old discounts remains.
     */
    private void setDiscounts(Iterable<CustomerOrderDiscount> discounts) {
        if(!this.discounts.isEmpty()) {
            this.discounts.clear();
            this.selectionDiscounts.clear();
            this.updated = true;
        }
        for(CustomerOrderDiscount discount : discounts) {
            add(discount);
        }
    }

    public int getDiscountCount() {
        return discounts.size();
    }

    /**
     * Uses the default resource bundle. The overload below picks a bundle by locale.
     */
    public static String getLabel(int type) {
        ResourceBundle resource = ResourceBundle.getInstance();
        return getLabel(type, resource);
    }

    public static String getLabel(int type, String locale) {
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        return getLabel(type, resource);
    }

    private static String getLabel(int type, ResourceBundle resource) {
        // Starts from UNKNOWN, so a code not listed in the switch keeps that label.
        String label = resource.getString("UNKNOWN");
        switch(type) {
            case TYPE_TAKE_OUT:
                label = resource.getString("TAKE_OUT");
                break;
            case TYPE_DELIVERY:
                label = resource.getString("DELIVERY");
                break;
            case TYPE_DINE_IN:
                label = resource.getString("DINE_IN");
                break;
            case TYPE_ROOM_SERVICE:
                label = resource.getString("ROOM_SERVICE");
                break;
            case TYPE_BANQUET:
                label = resource.getString("BANQUET");
                break;
            case TYPE_BEVERAGE_CART:
                label = resource.getString("BEVERAGE_CART");
                break;
            case TYPE_PETTY_CASH:
                label = resource.getString("PETTY_CASH");
                break;
            case TYPE_TOURNAMENT:
                label = resource.getString("TOURNAMENT");
                break;
            case TYPE_REFUND:
                label = resource.getString("REFUND");
                break;
            case TYPE_DRIVE_THRU:
                label = resource.getString("DRIVE_THRU");
                break;
            case TYPE_CATERING:
                label = resource.getString("CATERING");
                break;
            case TYPE_PICK_UP:
                label = resource.getString("PICK_UP");
                break;
            case TYPE_RETAIL:
                label = resource.getString("RETAIL");
                break;
            case TYPE_CURBSIDE:
                label = resource.getString("CURBSIDE");
                break;
            case TYPE_ONLINE_TAKE_OUT:
                label = resource.getString("ONLINE_TAKE_OUT");
                break;
            case TYPE_ONLINE_DELIVERY:
                label = resource.getString("ONLINE_DELIVERY");
                break;
            case TYPE_ONLINE_BANQUET:
                label = resource.getString("ONLINE_BANQUET");
                break;
            case TYPE_ONLINE_CATERING:
                label = resource.getString("ONLINE_CATERING");
                break;
            case TYPE_ONLINE_PICK_UP:
                label = resource.getString("ONLINE_PICK_UP");
                break;
            case TYPE_ONLINE_DINE_IN:
                label = resource.getString("ONLINE_DINE_IN");
                break;
            case TYPE_ONLINE_CURBSIDE:
                label = resource.getString("ONLINE_CURBSIDE");
                break;
        }
        return label;
    }

    /**
     * Does not mark the order updated, even though it decides isFutureOrder and isClosed.
     */
    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public long getBatchId() {
        return batchId;
    }

    /**
     * Each flag selects the newer calculation only for orders created after its cutoff time. Older
     * orders keep the earlier calculation when reloaded.
     */
    public void setLocalCreated(long localCreated) {
        super.setLocalCreated(localCreated);
        setNewTaxCalc(localCreated > 1397560269881L);
        setNewXForYCalc(localCreated > 1313490210080L);
        setNewXForYTaxCalc(localCreated > 1492599168257L);
        setNewCompCalc(localCreated > 1336115000000L);
    }

    /**
     * Covers the order, every selection including deleted ones, discounts and payments. Taxes,
     * rules and the customer are not included.
     */
    public long getLatestUpdate() {
        long latestUpdate = super.getLatestUpdate();
        for(MainSelection s : getSelections()) {
            latestUpdate = Math.max(latestUpdate, s.getLastUpdated());
        }
        for(CustomerOrderDiscount discount : getDiscounts()) {
            latestUpdate = Math.max(latestUpdate, discount.getLastUpdated());
        }
        for(Payment payment : getPayments()) {
            latestUpdate = Math.max(latestUpdate, payment.getLastUpdated());
        }
        return latestUpdate;
    }

    /**
     * Blocks deletion of any selection, discount, terminal or area that this order still
     * references. The order registers as a veto listener on them when they are added.
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        // The membership check means a selection that has already been removed from the order can
        // be deleted.
        if (obj instanceof MainSelection && selections.contains((MainSelection) obj)) {
            String[] parms = {((MainSelection)obj).getName(), this.getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("CUSTORDER_SELECTION_X_IS_PART_OF_ORDER_Y", parms));
        }
        if (obj instanceof CustomerOrderDiscount && discounts.contains((CustomerOrderDiscount) obj)) {
            String[] parms = {((CustomerOrderDiscount)obj).getName(), this.getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("CUSTORDER_TERMINAL_X_IS_PART_OF_ORDER_Y", parms));
        }
        if (obj instanceof Terminal && terminal.equals(obj)) {
            String[] parms = {((Terminal) obj).getName(), this.getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("CUSTORDER_TERMINAL_X_IS_PART_OF_ORDER_Y", parms));
        }
        if (obj instanceof Area && area.equals(obj)) {
            String[] parms = {((Area)obj).getName(), this.getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("CUSTORDER_AREA_X_IS_PART_OF_ORDER_Y", parms));
        }
    }

    /**
     * Every current selection is recorded as removed, including ones added since the last write.
     * The added list is cleared.
     */
    public synchronized void removeAllSelections() {
        removedSelections.addAll(this.selections);
        // Veto listeners are removed so that the removed selections can be deleted later.
        for(MainSelection s : getSelections()) {
            s.getSerializer().removeDeleteVetoListener(this);
        }
        addedSelections.removeAllElements();
        // The discount spread is cleared because every selection it refers to is gone.
        selectionDiscounts.clear();
        this.selections.removeAllElements();
        updated = true;
    }

    /**
     * Records every discount as removed. selectionDiscounts is left as is and is rebuilt on the
     * next discount total.
     */
    public synchronized void removeAllDiscounts() {
        removedDiscounts.addAll(this.discounts);
        for(CustomerOrderDiscount d : discounts) {
            d.getSerializer().removeDeleteVetoListener(this);
        }
        addedDiscounts.removeAllElements();
        this.discounts.removeAllElements();
        updated = true;
    }

    /**
     * Collects the active selections of one selection group in order. Selections without a group
     * id are skipped.
     */
    public Vector<MainSelection> getSelectionGroup(String selectionGroupRemoteId) {
        Vector<MainSelection> group = new Vector<MainSelection>();
        for(MainSelection s : getActiveSelections()) {
            if(s.hasSelectionGroupRemoteId() && s.getSelectionGroupRemoteId().equals(selectionGroupRemoteId)) {
                group.addElement(s);
            }
        }
        return group;
    }

    /**
     * Uses the signed quantity, unlike getSelectionQuantity, which adds absolute quantities.
     */
    public int getSelectionGroupQuantity(String selectionGroupRemoteId) {
        int quantity = 0;
        Vector group = getSelectionGroup(selectionGroupRemoteId);
        for(Enumeration g = group.elements();g.hasMoreElements();) {
            MainSelection s = (MainSelection)g.nextElement();
            quantity += s.getQuantity();
        }
        return quantity;
    }

    /**
     * The group charge is not negated on refunds, unlike getSubTotal.
     */
    public long getSelectionGroupCharge(String selectionGroupRemoteId) {
        long charge = 0;
        Vector group = getSelectionGroup(selectionGroupRemoteId);
        for(Enumeration g = group.elements();g.hasMoreElements();) {
            MainSelection s = (MainSelection)g.nextElement();
            charge += s.getCharge();
        }
        return charge;
    }

    /**
     * The group tax is not negated on refunds either.
     */
    public long getSelectionGroupTax(String selectionGroupRemoteId) {
        long tax = 0;
        Vector group = getSelectionGroup(selectionGroupRemoteId);
        for(Enumeration g = group.elements();g.hasMoreElements();) {
            MainSelection s = (MainSelection)g.nextElement();
            tax += s.getTax();
        }
        return tax;
    }

    /**
     * The group setters apply the same change to each active member of the group.
     */
    public void setSelectionGroupDescription(String selectionGroupRemoteId, String description) {
        for(MainSelection s : getActiveSelections()) {
            if(s.hasSelectionGroupRemoteId() && s.getSelectionGroupRemoteId().equals(selectionGroupRemoteId)) {
                s.setDescription(description);
            }
        }
    }

    public void setSelectionGroupSeat(String selectionGroupRemoteId, int seat) {
        for(MainSelection s : getActiveSelections()) {
            if(s.hasSelectionGroupRemoteId() && s.getSelectionGroupRemoteId().equals(selectionGroupRemoteId)) {
                s.setSeat(seat);
            }
        }
    }

    public void setSelectionGroupCourse(String selectionGroupRemoteId, int course) {
        for(MainSelection s : getActiveSelections()) {
            if(s.hasSelectionGroupRemoteId() && s.getSelectionGroupRemoteId().equals(selectionGroupRemoteId)) {
                s.setCourse(course);
            }
        }
    }

    public void setSelectionGroupTax(String selectionGroupRemoteId, CustomerOrderTax tax) {
        for(MainSelection s : getActiveSelections()) {
            if(s.hasSelectionGroupRemoteId() && s.getSelectionGroupRemoteId().equals(selectionGroupRemoteId)) {
                s.add(tax);
            }
        }
    }

    public void selectionGroupRemoveAllExemptions(String selectionGroupRemoteId) {
        for(MainSelection s : getActiveSelections()) {
            if(s.hasSelectionGroupRemoteId() && s.getSelectionGroupRemoteId().equals(selectionGroupRemoteId)) {
                s.removeAllExemptions();
            }
        }
    }

    /**
     * Sums active delivery charges, optionally with their tax, and does not negate on refunds.
     */
    public long getDeliveryCharge(boolean includingTax) {
        long charge = 0L;
        for(MainSelection s : getActiveSelections()) {
            if(s instanceof DeliveryChargeSelection) {
                charge += s.getCharge();
                if(includingTax) {
                    charge += s.getTax();
                }
            }
        }
        return charge;
    }

    /**
     * Children are released before the lists are cleared. Veto listeners on the terminal and area
     * are removed so those objects can be deleted later.
     */
    public void release() {
        for(MainSelection s : getSelections()) {
            s.release();
        }
        // removeAllSelections fills removedSelections and unregisters the listeners. The lines
        // after it then empty the change lists, so no removal stays pending.
        removeAllSelections();
        addedSelections.removeAllElements();
        removedSelections.removeAllElements();
        selectionDiscounts.clear();
        removeAllDiscounts();
        addedDiscounts.removeAllElements();
        removedDiscounts.removeAllElements();
        taxes.removeAllElements();
        // Payments are released before the list is emptied. Their veto listeners are not touched
        // because add(Payment) never registered any.
        for(Enumeration p = payments.elements();p.hasMoreElements();) {
            ((Payment)p.nextElement()).release();
        }
        payments.removeAllElements();
        if(terminal != null) {
            terminal.getSerializer().removeDeleteVetoListener(this);
            terminal = null;
        }
        if(area != null) {
            area.getSerializer().removeDeleteVetoListener(this);
            area = null;
        }
        customer = null;
    }

    public String toString() {
        // The currency marker appears once the order has any payment, void ones included.
        return name + (getPaymentCount() > 0 ? " (" + ResourceBundle.getInstance().getString("CURRENCY_SYMBOL") + ")" : "");
    }

    /* Filters */

    public static final Filter<MainSelection> ACTIVE_SELECTIONS = new Filter<MainSelection>() {
        // Active means not flagged deleted. Deleted selections stay in the list until they are
        // removed.
        public boolean passes(MainSelection selection) {
            return !selection.isDeleted();
        }
    };

    public static final Filter<MainSelection> DELETED_SELECTIONS = new Filter<MainSelection>() {
        public boolean passes(MainSelection selection) {
            return selection.isDeleted();
        }
    };

    /**
     * The printout is built in memory and logged as one message.
     */
    public void log(ResourceBundle resource, Store store, OrderManager orderManager, String locale, boolean detailed, boolean debug) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bout);
        print(resource, store, orderManager, out, locale, detailed, debug);
        Log.p(bout.toString());
    }

    /**
     * The short form prints without an order manager, detail or debug markers.
     */
    public void print(ResourceBundle resource, Store store, PrintStream out, String locale) {
        print(resource, store, null, out, locale, false, false);
    }

    public void print(ResourceBundle resource, Store store, OrderManager orderManager, PrintStream out, String locale, boolean detailed, boolean debug) {
        long gratSuggested = getGratuitySuggested();
        long grat = getGratuity();
        // The gratuity still owed, negated on refunds. Example: 900 suggested with 500 paid leaves
        // 400.
        long gratDue = getType() == TYPE_REFUND ? -(gratSuggested - grat) : gratSuggested - grat;

        if(debug) {
            out.println("************ " + toString() + "(ID: " + getId() + ", REMOTE_ID: " + getRemoteId() + ", MASTER: " + isMaster() + ") ************");
        } else {
            out.println(toString());
        }

        if(debug && isClosed()) {
            out.println("************ CLOSED ************");
        }

        if(debug && isNew()) {
            out.println("************ IS NEW ************");
        }

        if(debug && orderManager != null && orderManager.isUpdated(this)) {
            out.println("************ HAS UPDATES PENDING ************");
        }

        for(MainSelection selection : getActiveSelections()) {
            out.println(selection.getQuantity() + "-" + selection.getName() + " (" + resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(selection.getCharge()) + ")" +
                    (orderManager != null && orderManager.isUpdated(selection) ? "**** HAS UPDATES PENDING ****" : ""));
            print(resource, out, this, selection, detailed);
            for(MainSelection.Side side : selection.getActiveSides()) {
                out.println("    " + side.getSelection().getQuantity() + "-" + side.getSelection().getName() + (debug ? "(" + resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(side.getSelection().getCharge()) + ")" : ""));
                print(resource, out, this, side.getSelection(), detailed);
            }
        }

        // Deleted selections are listed only in debug mode with an order manager.
        if(orderManager != null && debug && getDeletedSelections().iterator().hasNext()) {
            out.println("************ PENDING DELETED SELECTIONS ************");
            for (MainSelection selection : getDeletedSelections()) {
                out.println(selection.getQuantity() + "-" + selection.getName() + " (ID: " + selection.getId() + ")");
            }
            out.println();
        }

        for(CustomerOrderDiscount discount : discounts) {
            out.println(discount.getName() + " (" + resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(discount.getAmount()) + ")" + (orderManager != null && orderManager.isUpdated(discount) ? "**** HAS UPDATES PENDING ****" : ""));
        }

        if(orderManager != null) {
            Vector deletedDiscounts = orderManager.getDeletedDiscount(this);
            if(debug && deletedDiscounts != null && deletedDiscounts.size() > 0) {
                out.println("************ PENDING DELETED DISCOUNTS ************");
                for(Enumeration e = deletedDiscounts.elements();e.hasMoreElements();) {
                    CustomerOrderDiscount discount = (CustomerOrderDiscount)e.nextElement();
                    out.println(discount.getName() + " (ID: " + discount.getId() + ")");
                }
            }
        }

        out.println();
        out.println(resource.getString("SUB_TOTAL") + ": " + Formatter.formatAmount(getSubTotal()));
        // The combined line adds two totals that are already negative on normal orders.
        out.println(resource.getString("COMP_DISC_TOTAL") + ": " + Formatter.formatAmount(getDiscountTotal() + getCompTotal()));
        if(debug) {
            out.println(resource.getString("COMP_TOTAL") + ": " + Formatter.formatAmount(getCompTotal()));
            out.println(resource.getString("DISCOUNT_TOTAL") + ": " + Formatter.formatAmount(getDiscountTotal()));
        }
        out.println(resource.getString("TAX") + " (" + Formatter.formatPercentage(getTaxRate()) + "%): " + Formatter.formatAmount(getTax()));
        out.println(resource.getString("GRATUITY") + (isGratuityPercentage() ? " (" + Formatter.formatPercentage(getGratuityPercentage()) + "%)" : "") + ": " + Formatter.formatAmount(gratSuggested));
        // The printed total adds the suggested gratuity, which getTotal does not include.
        out.println(resource.getString("TOTAL") + ": " + Formatter.formatAmount(getTotal() + gratSuggested));
        out.println();
        // Amount paid shows payment subtotals plus gratuity received.
        out.println(resource.getString("AMOUNT_PAID") + ": " + Formatter.formatAmount(getAmountPaid() + grat));
        // Adds the unpaid suggested gratuity to the amount due only when it is positive. Overpaid
        // gratuity does not reduce the amount shown.
        out.println(resource.getString("AMOUNT_DUE").toUpperCase() + ": " + Formatter.formatAmount(getBalanceDue() + (gratDue <= 0 ? 0 : gratDue)));
        out.println(resource.getString("TIP") + ": " + Formatter.formatAmount(getTip()));
        // The absolute value prints refund gratuity as a positive amount.
        out.println(resource.getString("GRATUITY_PAID") + ": " + Formatter.formatAmount(Math.abs(grat)));
        out.println(resource.getString("ORDER_TYPE") + ": " + getLabel(getType()).toUpperCase());
        if(getPaymentCount() > 0) {
            out.println();
            out.println("PAYMENTS:");
            for(Enumeration pEnum = payments.elements();pEnum.hasMoreElements();) {
                Payment payment = (Payment)pEnum.nextElement();
                out.println();
                payment.print(resource, store, out, locale, debug);
            }
        }
    }

    protected void print(ResourceBundle resource, PrintStream out, Serializable parent, Selection selection, boolean detailed) {
        if(selection instanceof MainSelection) {
            if (((MainSelection)selection).isComplimentary()) {
                print(new CompInfo(parent, (MainSelection)selection), out, detailed);
            }

            // Loyalty details are skipped for selections inside a combo.
            if (((MainSelection)selection).isLoyaltyRedemption() && !(selection.getParent() instanceof ComboSelection)) {
                print(new LoyaltyInfo(resource, parent, (MainSelection)selection), out, detailed);
            }

            for (Enumeration taxesEnum = ((MainSelection)selection).getExemptions(); taxesEnum.hasMoreElements(); ) {
                print(new CustomerOrderTaxInfo(parent, (MainSelection)selection, (CustomerOrderTax) taxesEnum.nextElement()), out, detailed);
            }
        }

        if(selection.getDescription() != null && selection.getDescription().length() > 0) {
            print(new SelectionDescriptionInfo(parent, selection), out, detailed);
        }

        for(Preparation preparation : selection.getPreparations()) {
            print(new PreparationInfo(parent, selection, preparation), out, detailed);
        }

        for(Ingredient ingredient : selection.getChangedIngredients()) {
            int t = selection.getChangeType(ingredient);
            // Only ingredients with a nonzero change type are printed.
            if(t != 0) {
                print(new ChangeInfo(resource, parent, selection, ingredient, selection.getRecipe(ingredient)), out, detailed);
            }
        }

        if(selection instanceof ComboSelection) {
            ComboSelection comboSelection = (ComboSelection)selection;
            for(MainSelection main : comboSelection.getActiveSelections()) {
                // The combo becomes the parent of its children, so print(Info) indents them one
                // step further.
                print(resource, out, comboSelection, main, detailed);
            }
        }
    }

    protected void print(Info info, PrintStream out, boolean detailed) {
        // Selections printed under a combo get two extra spaces. Child selections are indented
        // further than main selections.
        String tab = info.getParent() instanceof CustomerOrder ? "" : "  ";
        if(info.getSelection() instanceof MainSelection) {
            out.println(tab + "    " + info.toString(detailed));
        } else if(info.getSelection() instanceof Selection){
            out.println(tab + "      " + info.toString(detailed));
        }
    }

    /**
     * True when any active selection counts as a split item for the store.
     */
    public boolean isSplitOrder(Store store) {
        boolean isSplit = false;
        for(MainSelection selection : getActiveSelections()) {
            if(selection.isSplitItem(store)) {
                isSplit = true;
                break;
            }
        }
        return isSplit;
    }

    /**
     * Sums the price, not the charge, of rounding selections.
     */
    public long getRoundingAmount() {
        long amount = 0;
        for(MainSelection selection : getActiveSelections()) {
            if(selection instanceof RoundingSelection) {
                amount += selection.getPrice();
            }
        }
        return amount;
    }

    /**
     * Always false unless the store enables weigh-only handling, whatever the selections are.
     */
    public boolean isWeighOnly(Store store) {
        boolean isWeighOnly = false;
        if(Boolean.parseBoolean(store.getParam("USE_WEIGH_ONLY"))) {
            for(MainSelection s : getActiveSelections()) {
                if(s.isWeighOnly(store)) {
                    isWeighOnly = true;
                    break;
                }
            }
        }
        return isWeighOnly;
    }

    public boolean isExempt(CustomerOrderTax tax) {
        // Starts as true, so an order with no active selections is exempt from every tax.
        boolean isExempt = true;
        for(MainSelection selection : getActiveSelections()) {
            if(!selection.isExempt(tax)) {
                isExempt = false;
                break;
            }
        }
        return isExempt;
    }

    /**
     * Server, driver, terminal, area and area location are compared by identity. The cleared date
     * is compared only for presence, and only when checkCloseDate is set.
     */
    public boolean isEquivalent(Object obj, boolean checkGratuity, boolean checkCloseDate, boolean checkOrderName, boolean checkSeats, boolean checkLastPrinted, boolean checkServer, boolean checkDriver, boolean checkType, boolean checkLocation) {
        boolean equivalent = true;
        if(getClass().isInstance(obj)) {
            CustomerOrder order = (CustomerOrder)obj;
            // Description, batch id, the four flags, phone and address fields, terminal, area and
            // customer are always compared. The check flags control only name, server, driver,
            // type, seats, location, dates and gratuity.
            equivalent =
                    (!checkOrderName || StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(order.getName()))) &&
                    StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(order.getDescription())) &&
                    getBatchId() == order.getBatchId() &&
                    (!checkServer || server == order.getServer()) &&
                    (!checkDriver || driver == order.getDriver()) &&
                    (!checkType || type == order.getType()) &&
                    quickSale == order.isQuickSale() &&
                    taxOverride == order.isTaxOverride() &&
                    tipAndGratuityAfterTax == order.isTipAndGratuityAfterTax() &&
                    tipAndGratuityBeforeCompAndDisc == order.isTipAndGratuityBeforeCompAndDisc() &&
                    (!checkDriver || (driverAssignedDate == null && order.getDriverAssignedDate() == null || driverAssignedDate != null && driverAssignedDate.equals(order.getDriverAssignedDate()))) &&
                    (!checkSeats || seats == order.getSeats()) &&
                    StringUtils.getNonNullValue(phoneNumber).equals(StringUtils.getNonNullValue(order.getPhoneNumber())) &&
                    StringUtils.getNonNullValue(address).equals(StringUtils.getNonNullValue(order.getAddress())) &&
                    StringUtils.getNonNullValue(city).equals(StringUtils.getNonNullValue(order.getCity())) &&
                    StringUtils.getNonNullValue(state).equals(StringUtils.getNonNullValue(order.getState())) &&
                    StringUtils.getNonNullValue(postalCode).equals(StringUtils.getNonNullValue(order.getPostalCode())) &&
                    terminal == order.getTerminal() &&
                    area == order.getArea() &&
                    (!checkLocation || (areaLocation == order.getAreaLocation() &&
                    (floatingLocationX == null && order.getFloatingLocationX() == null || floatingLocationX != null && floatingLocationX.equals(order.getFloatingLocationX())) &&
                    (floatingLocationY == null && order.getFloatingLocationY() == null || floatingLocationY != null && floatingLocationY.equals(order.getFloatingLocationY())))) &&
                    (customer == null && order.getCustomer() == null || customer != null && (customer.isEquivalent(order.getCustomer()))) &&
                    (!checkCloseDate || (closeDate == null && order.getCloseDate() == null || closeDate != null && order.getCloseDate() != null && closeDate.equals(order.getCloseDate())) &&
                    (clearedDate == null && order.getClearedDate() == null || clearedDate != null && order.getClearedDate() != null)) &&
                    (!checkLastPrinted || lastPrinted == null && order.getLastPrinted() == null || lastPrinted != null && order.getLastPrinted() != null && lastPrinted.equals(order.getLastPrinted())) &&
                    (!checkGratuity || gratuityPercentage == order.getGratuityPercentage() && gratuityMinSeats == order.getGratuityMinSeats());
        }
        return equivalent;
    }

    /**
     * Returns TRUE or null, never FALSE.
     */
    public Boolean getPaidCredit() {
        Boolean paidCredit = null;
        for(MainSelection s : getActiveSelections()) {
            if(s.getPaidCredit() != null && s.getPaidCredit().booleanValue()) {
                paidCredit = Boolean.TRUE;
                break;
            }
        }
        return paidCredit;
    }

    public void switchPricing(Store store, boolean credit) {
        // Prices switch only when the store enables dual pricing.
        if(Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
            switchPricing(credit);
        }
    }

    /**
     * getTotal is called afterwards to refresh the cached totalAmount with the switched prices.
     */
    protected void switchPricing(boolean credit) {
        for(MainSelection s : getActiveSelections()) {
            s.switchPricing(credit);
        }
        getTotal();
    }

    /**
     * Credit pricing applies unless this is a new cash payment and every existing non-void payment
     * is cash. Prices switch only when that differs from the current state, which getPaidCredit
     * reports as true or null.
     */
    public boolean switchPricingNewPayment(Store store, boolean newCashPayment) {
        boolean switchedPricing = false;
        if(Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
            Boolean paidCredit = getPaidCredit();
            // Example: a new cash payment next to an existing card payment keeps credit pricing. A
            // first cash payment with no other non-void payments picks cash pricing.
            boolean credit = !newCashPayment || !isCashOnly();
            // A null getPaidCredit counts as false. Example: with credit pricing on and a first
            // cash payment, credit is false and the prices switch.
            if((paidCredit != null && paidCredit.booleanValue()) != credit) {
                switchPricing(store, credit);
                switchedPricing = true;
            }
        }
        return switchedPricing;
    }
}
