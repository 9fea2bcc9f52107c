/*
 * Keeps one store's settings, open and batch state, payment and order types, per-user security and
 * the objects the store owns, and converts all of it to and from a MappingFactory map. read
 * overwrites the scalar settings, then replaces params, order types, loyalty promotions and,
 * through readCollections, payment types, petty cash types, store passwords and logo data. write
 * emits the same keys plus id lists of the owned collections. Owned objects arrive through written
 * and leave through deleted, while attendance, cash in/outs and auth requests enter through the
 * add overloads. Separate lock objects guard attendance, cash in/outs, auth requests, safes and
 * store passwords, and their getters let callers hold one lock across several calls; the other
 * collections are Vectors locked on their own monitor while they are scanned.
 */
package com.selnoto;

import com.selnoto.alert.AlertAdapter;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.rule.Rule;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.security.Permission;
import com.selnoto.security.Role;
import com.selnoto.security.Security;
import com.selnoto.util.EventObject;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A store: its settings and params, supported payment and order types, open/close and batch
 * state, per-user security, and every object the store owns (taxes, menus, items, terminals,
 * users, roles, cash drawers, ...). Owned objects join the store's collections when they are
 * written with the store as write listener and leave them when they are deleted; attendance,
 * cash in/outs and auth requests are added explicitly.
 */
public class Store extends SerializableAdapter implements Params {

    /**
     * Delegate for the Params interface. Most mutating Params methods below also set the inherited
     * updated flag when something changes; removeAllParams, setParams and the date setters pass
     * straight through without touching it.
     */
    protected ParamsAdapter params = new ParamsAdapter();
    /**
     * When this is null, getStoreGroupDisabledUsers returns an empty list instead of asking it.
     */
    protected UserManager userManager = null;
    /**
     * Only setLoaded changes this and only isLoaded reads it; nothing else in the class consults
     * it.
     */
    protected boolean loaded = false;

    /**
     * Starts at 0. setBatchId raises updated only when the value actually changes, and read leaves
     * the current value in place when the map has no batchId.
     */
    protected long batchId = 0;
    /**
     * read always passes this key through setLastArchivedBatchId, which maps null to 0, so it is
     * reset rather than kept when the key is missing.
     */
    protected long lastArchivedBatchId = 0;
    /**
     * Starts at the epoch (0 ms) so that the first non-null date with a positive time passes
     * setStoreDateUpdated; after that the date can only move forward.
     */
    protected Date storeDateUpdated = new Date(0);
    /**
     * Same forward-only rule as storeDateUpdated; read feeds it through
     * setPettyCashTypeDateUpdated, so an older date in a map never moves it back.
     */
    protected Date pettyCashTypeDateUpdated = new Date(0);

    /**
     * read assigns these address fields straight from the map on every call. Unlike currencyCode,
     * there is no missing-key guard.
     */
    protected String address = null;
    protected String city = null;
    protected String state = null;
    protected String postalCode = null;
    protected String telNumber = null;
    protected String faxNumber = null;
    protected String website = null;
    /**
     * Kept as the raw id string and turned into a TimeZone only in getTimeZone, where null or
     * empty means the JVM default.
     */
    protected String timeZone = null;
    /**
     * Only a null receipt, display or announcer locale falls back to this one; an empty string is
     * returned as it is.
     */
    protected String locale = null;
    protected String receiptLocale = null;
    protected String displayLocale = null;
    protected String announcerLocale = null;
    /**
     * Defaults to USD. read replaces it only when the key is present, so a map without
     * currencyCode keeps the previous code. The foreign-code getters remove this code from their
     * results.
     */
    protected String currencyCode = "USD";
    /**
     * Currency code to rate as a long. read clears and refills the whole table, while open only
     * adds or overwrites entries, so a code from an earlier open keeps its rate until the next
     * read. The store's own code may appear as a key, which is why the foreign-code getters remove
     * it.
     */
    protected final Hashtable<String, Long> exchangeRates = new Hashtable<String, Long>();
    /**
     * Replaced as a group by open. read resets each one to 0 when its key is missing rather than
     * keeping the previous value. The scale of these longs is not interpreted anywhere in this
     * class.
     */
    protected long creditCardDiscountRate = 0L;
    protected long onlineCreditCardDiscountRate = 0L;
    protected long debitCardDiscountRate = 0L;

    /**
     * isOpen checks only openedBy, so openedFrom and openedOn do not decide whether the store
     * counts as open.
     */
    protected User openedBy = null;
    protected Terminal openedFrom = null;
    protected Date openedOn = null;
    /**
     * Only read sets the closing fields in this class; open leaves them untouched, and isClosing
     * checks closedBy alone.
     */
    protected User closedBy = null;
    protected Terminal closedFrom = null;
    protected Date closedOn = null;
    protected Date lastClose = null;
    /**
     * -1 means there is no online order user. write then omits the key, and getOnlineOrderUser
     * returns null without searching users.
     */
    protected long onlineOrderUserId = -1;

    /**
     * A last-modified value of -1 means the server time is unknown; both last-modified setters
     * turn a null Long into -1.
     */
    protected String logoPath = null;
    protected String logoMimeType = null;
    protected long logoLastModifiedOnServer = -1;
    protected String receiptLogoPath = null;
    protected String receiptLogoMimeType = null;
    protected long receiptLogoLastModifiedOnServer = -1;

    /**
     * Never null. read replaces it only when the map has a loyalty entry and the factory returns
     * an object for it, and write calls loyalty.write without a null check.
     */
    protected Loyalty loyalty = new Loyalty();
    /**
     * read rebuilds this list on every call; promotions that the factory cannot create are left
     * out.
     */
    protected final Vector<LoyaltyPromotion> loyaltyPromotions = new Vector<LoyaltyPromotion>();
    /**
     * Integer codes kept in map order. write emits them as decimal strings and read parses them
     * back with Integer.valueOf, which throws NumberFormatException on a non-numeric entry.
     */
    protected final Vector<Integer> orderTypes = new Vector<Integer>();
    /**
     * Payment type code to its properties. A type is supported exactly when it has a key here, and
     * every flag query below answers false for a type that is absent.
     */
    protected final Hashtable<Integer, PaymentTypeProperties> paymentTypes = new Hashtable<Integer, PaymentTypeProperties>();
    /**
     * Filled in two ways: readCollections replaces it as a whole, and written appends a type that
     * is written with the store as listener if the list does not hold it yet.
     */
    protected final Vector<CashInOutPettyCashType> cashInOutPettyCashTypes = new Vector<CashInOutPettyCashType>();
    /**
     * read and write change and copy this list under storePasswordsLock. clearStorePasswords and
     * addStorePassword do not take that lock themselves, so a clear-and-refill done outside read
     * needs getStorePasswordsLock held the same way.
     */
    protected final Vector<StorePassword> storePasswords = new Vector<StorePassword>();
    /**
     * Security (permissions and roles) of each user in this store, keyed by user id.
     */
    protected final Hashtable<Long, Security> security = new Hashtable<Long, Security>();

    /**
     * Owned collections. Each is a Vector whose own monitor the lookup helpers hold while they
     * scan it. Entries join through written and leave through deleted.
     */
    protected final Vector<User> users = new Vector<User>();
    protected final Vector<Role> roles = new Vector<Role>();
    protected final Vector<Terminal> terminals = new Vector<Terminal>();
    protected final Vector<Tax> taxes = new Vector<Tax>();
    protected final Vector<Menu> menus = new Vector<Menu>();
    /**
     * Keyed by id, so writing an item again replaces the held object with the one just written.
     * For the Vector collections, addNew instead skips an object the list already contains.
     */
    protected final Hashtable<Long, Item> items = new Hashtable<Long, Item>();
    /**
     * Same id-keyed replace-on-write rule as items.
     */
    protected final Hashtable<Long, Recipe> recipes = new Hashtable<Long, Recipe>();
    protected final Vector<RecipeGroup> recipeGroups = new Vector<RecipeGroup>();
    protected final Vector<Ingredient> ingredients = new Vector<Ingredient>();
    protected final Vector<Preparation> preparations = new Vector<Preparation>();
    protected final Vector<PreparationGroup> preparationGroups = new Vector<PreparationGroup>();
    protected final Vector<ComboGroup> comboGroups = new Vector<ComboGroup>();
    protected final Vector<Comp> comps = new Vector<Comp>();
    protected final Vector<Discount> discounts = new Vector<Discount>();
    protected final Vector<Message> messages = new Vector<Message>();
    protected final Vector<BroadcastMessage> broadcastMessages = new Vector<BroadcastMessage>();
    protected final Vector<AlertAdapter> alerts = new Vector<AlertAdapter>();
    protected final Vector<Rule> rules = new Vector<Rule>();
    protected final Vector<Charity> charities = new Vector<Charity>();
    protected final Vector<CustomPaymentType> customPaymentTypes = new Vector<CustomPaymentType>();
    protected final Vector<CustomMeasurementUnit> customMeasurementUnits = new Vector<CustomMeasurementUnit>();
    protected final Vector<Printer> printers = new Vector<Printer>();
    protected final Vector<KitchenDisplay> kitchenDisplays = new Vector<KitchenDisplay>();
    protected final Vector<Area> areas = new Vector<Area>();
    protected final Vector<AreaLocation> areaLocations = new Vector<AreaLocation>();
    protected final Vector<AreaShape> areaShapes = new Vector<AreaShape>();
    protected final Vector<CashDrawer> cashDrawers = new Vector<CashDrawer>();
    protected final Vector<PaymentTerminal> paymentTerminals = new Vector<PaymentTerminal>();
    protected final Vector<Safe> safes = new Vector<Safe>();
    /**
     * Not handled in written: entries join only through add(AuthRequest), which also registers the
     * store as delete listener, so deleted can later remove them.
     */
    protected final Vector<AuthRequest> authRequests = new Vector<AuthRequest>();

    /**
     * Attendance records of the current batch, per user, in Attendance order.
     */
    protected final Hashtable<User, TreeSet<Attendance>> attendance = new Hashtable<User, TreeSet<Attendance>>();
    /**
     * Guarded by cashInOutLock. getCashInOutLock exposes that lock so a caller can hold it across
     * several of the cash in/out and tip pool queries below.
     */
    protected final Vector<CashInOut> cashInOut = new Vector<CashInOut>();
    /**
     * Payments (by remote id) whose subtotal, or gratuity and tip, a cash in/out has taken over,
     * and the petty cash entries already taken over by one.
     */
    protected final Hashtable<String, CashInOut> paymentsCashedOutSubTotal = new Hashtable<String, CashInOut>();
    /**
     * Payment remote id to the cash in/out that took over the payment. Hashtable refuses null keys
     * and values, so adding with a null remote id or a null CashInOut throws NullPointerException.
     */
    protected final Hashtable<String, CashInOut> paymentsCashedOutGratuityAndTip = new Hashtable<String, CashInOut>();
    /**
     * Kept as a Vector, so membership goes through equals via contains, and addNew keeps each
     * equal entry only once.
     */
    protected final Vector<CashInOutPettyCash> pettyCash = new Vector<CashInOutPettyCash>();

    /**
     * One private monitor per area, so work on attendance never waits on cash in/outs, auth
     * requests, safes or passwords and the other way round. In this class, attendance is read and
     * changed only under attendanceLock, and cashInOut only under cashInOutLock except in
     * findCashedInCashInOut.
     */
    private final Object attendanceLock = new Object();
    private final Object cashInOutLock = new Object();
    private final Object authRequestLock = new Object();
    private final Object safeLock = new Object();
    private final Object storePasswordsLock = new Object();

    /**
     * Every field starts from its declared default; nothing is loaded until read is called.
     */
    public Store() {
        super();
    }

    /*
     * The store map (what the store server sends as the first object of PUT store/{id} and what
     * write() produces). Scalars are strings, ids are decimal strings, dates use the factory's
     * date format, booleans are true or absent.
     *
     *   id, name, description, dateCreated, dateUpdated, disabled   (SerializableAdapter)
     *   batchId, lastArchivedBatchId
     *   address, city, state, postalCode, telNumber, faxNumber, website
     *   timeZone (a java.util.TimeZone id), locale, receiptLocale, displayLocale, announcerLocale
     *   currencyCode, exchangeRates {code: rate}
     *   creditCardDiscountRate, onlineCreditCardDiscountRate, debitCardDiscountRate
     *   openedBy (user id), openedFrom (terminal id), openedOn
     *   closedBy (user id), closedFrom (terminal id), closedOn   (set while a close is under way)
     *   lastClose, onlineOrderUser (user id)
     *   params {key: value}
     *   orderTypes ["-1", "-3", ...]
     *   paymentTypes {"<type>": {"@class": "com.selnoto.Store$PaymentTypeProperties", allowCashBack,
     *       allowTendered, beforeTaxOnly, customerReceipt, merchantReceipt, promptForReceipt,
     *       noGratuityByDefault, noTipLine, openDrawer}}
     *   loyalty {"@class": "com.selnoto.Loyalty", ...}, loyaltyPromotions [LoyaltyPromotion maps]
     *   pettyCashTypeDateUpdated, cashInOutPettyCashTypes [CashInOutPettyCashType maps]
     *   storePasswords [StorePassword maps]
     *   logoPath, logoMimeType, logoLastModifiedOnServer,
     *   receiptLogoPath, receiptLogoMimeType, receiptLogoLastModifiedOnServer
     *   id lists: taxes, menus, terminals, users, roles, comps, discounts, messages, printers,
     *       preparationGroups, areas, kitchenDisplays, alerts, rules, authRequests, charities,
     *       broadcastMessages
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The base-class keys are read before the store's own keys.
        super.read(factory, map);

        // A missing batch id keeps the current batch.
        if(map.get("batchId") != null) {
            // setBatchId takes a primitive long, so the presence check keeps a missing key from
            // reaching it. setBatchId also raises updated only on a change, so rereading the same
            // map does not mark the store as changed through this field.
            setBatchId(factory.getLong(map, "batchId"));
        }
        // Unlike batchId, a missing key here resets the value to 0 through the setter.
        setLastArchivedBatchId(factory.getLong(map, "lastArchivedBatchId"));
        address = factory.getString(map, "address");
        city = factory.getString(map, "city");
        state = factory.getString(map, "state");
        postalCode = factory.getString(map, "postalCode");
        telNumber = factory.getString(map, "telNumber");
        faxNumber = factory.getString(map, "faxNumber");
        website = factory.getString(map, "website");
        timeZone = factory.getString(map, "timeZone");
        locale = factory.getString(map, "locale");
        receiptLocale = factory.getString(map, "receiptLocale");
        displayLocale = factory.getString(map, "displayLocale");
        announcerLocale = factory.getString(map, "announcerLocale");
        // The guard means a map without currencyCode keeps the current code, for example USD on a
        // fresh store.
        if(map.get("currencyCode") != null) {
            currencyCode = factory.getString(map, "currencyCode");
        }
        // A missing exchangeRates entry reads as an empty map, so the clear below leaves no rates.
        // Because write omits the key when the table is empty, an empty table survives a round
        // trip.
        Map<String, Object> rates = map.get("exchangeRates") == null ? new HashMap<String, Object>() : (Map<String, Object>)map.get("exchangeRates");
        // Clearing before refilling makes a code that is absent from the map disappear, instead of
        // keeping its old rate.
        exchangeRates.clear();
        for(String code : rates.keySet()) {
            // Each value goes through getLong; write stores the rates as decimal strings, for
            // example 12345 as "12345".
            exchangeRates.put(code, factory.getLong(rates, code));
        }
        // A missing rate reads as 0 rather than keeping the previous value. The same holds for the
        // online credit and debit rates on the next two lines.
        creditCardDiscountRate = map.get("creditCardDiscountRate") == null ? 0L : factory.getLong(map, "creditCardDiscountRate");
        onlineCreditCardDiscountRate = map.get("onlineCreditCardDiscountRate") == null ? 0L : factory.getLong(map, "onlineCreditCardDiscountRate");
        debitCardDiscountRate = map.get("debitCardDiscountRate") == null ? 0L : factory.getLong(map, "debitCardDiscountRate");

        // References are resolved locally only; an unknown user or terminal reads as null.
        openedBy = map.get("openedBy") == null ? null : factory.get(User.class, factory.getLong(map, "openedBy"));
        openedFrom = map.get("openedFrom") == null ? null : factory.get(Terminal.class, factory.getLong(map, "openedFrom"));
        // Taken as the factory parses it. The store still counts as open only if openedBy resolved
        // to a user above.
        openedOn = factory.getDate(map, "openedOn");
        closedBy = map.get("closedBy") == null ? null : factory.get(User.class, factory.getLong(map, "closedBy"));
        closedFrom = map.get("closedFrom") == null ? null : factory.get(Terminal.class, factory.getLong(map, "closedFrom"));
        closedOn = factory.getDate(map, "closedOn");
        lastClose = factory.getDate(map, "lastClose");
        // -1 means there is no online order user, which matches write leaving the key out at -1.
        onlineOrderUserId = map.get("onlineOrderUser") == null ? -1 : factory.getLong(map, "onlineOrderUser");

        // Params are replaced as a whole, as Terminal and User do: a missing "params" key removes
        // every param.
        Map<String, String> p = map.get("params") == null ? new HashMap<String, String>() : (Map<String, String>)map.get("params");
        // Adding first and removing afterwards lets each addParam raise updated only when a key is
        // new or its value differs, so reading an unchanged params map does not flag the store
        // through params.
        for(Map.Entry<String, String> e : p.entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
        // The keys to drop are collected first so that removeParam never runs while getParamKeySet
        // is being iterated. Example: current keys {a, b} and map {a} give removableKeys [b], and
        // b is then removed.
        ArrayList<String> removableKeys = new ArrayList<String>();
        for(String key : getParamKeySet()) {
            if(!p.containsKey(key)) {
                removableKeys.add(key);
            }
        }
        for(String key : removableKeys) {
            removeParam(key);
        }

        // A missing orderTypes key yields an empty list, so the vector below ends up empty rather
        // than keeping the old codes.
        List<String> types = map.get("orderTypes") == null ? new ArrayList<String>() : (List<String>)map.get("orderTypes");
        orderTypes.removeAllElements();
        for(String type : types) {
            // Integer.valueOf throws NumberFormatException on a non-numeric code, which stops read
            // after the fields above have already been changed.
            orderTypes.addElement(Integer.valueOf(type));
        }

        // Both guards keep the current loyalty when the key is missing or the factory returns
        // null, which is what keeps loyalty non-null for write.
        if(map.get("loyalty") != null) {
            Loyalty l = factory.create(Loyalty.class, (Map)map.get("loyalty"));
            if(l != null) {
                loyalty = l;
            }
        }
        // Rebuilt from scratch on every read; a missing key empties the list.
        List<Map> promotions = map.get("loyaltyPromotions") == null ? new ArrayList<Map>() : (List<Map>)map.get("loyaltyPromotions");
        loyaltyPromotions.removeAllElements();
        for(Map m : promotions) {
            LoyaltyPromotion promotion = factory.create(LoyaltyPromotion.class, m);
            // A promotion that the factory cannot create is skipped instead of being stored as
            // null.
            if(promotion != null) {
                loyaltyPromotions.addElement(promotion);
            }
        }
        // Goes through the setter, so only a date later than the current one is kept; a null or
        // older date leaves the field as it is.
        setPettyCashTypeDateUpdated(factory.getDate(map, "pettyCashTypeDateUpdated"));

        // This is the last step and it is dispatched virtually, so a subclass's readCollections
        // runs after all the scalar fields above are set.
        readCollections(factory, map);
    }

    /**
     * Reads the parts of the store map that are collections of the store itself: payment types,
     * petty cash types, store passwords and the logo files. Subclasses that also keep the owned
     * objects in step with the id lists replace this.
     */
    protected void readCollections(MappingFactory factory, Map map) throws Exception {
        // Cleared and rebuilt on every read. Each key is a decimal type code parsed with
        // Integer.valueOf, and each value map becomes a PaymentTypeProperties through the factory.
        Map<String, Map> paymentTypesMap = map.get("paymentTypes") == null ? new HashMap<String, Map>() : (Map<String, Map>)map.get("paymentTypes");
        paymentTypes.clear();
        for(Map.Entry<String, Map> entry : paymentTypesMap.entrySet()) {
            paymentTypes.put(Integer.valueOf(entry.getKey()), factory.create(PaymentTypeProperties.class, entry.getValue()));
        }

        List<Map> types = map.get("cashInOutPettyCashTypes") == null ? new ArrayList<Map>() : (List<Map>)map.get("cashInOutPettyCashTypes");
        // Replaced as a whole, so a type that joined earlier through written disappears unless the
        // map lists it again.
        cashInOutPettyCashTypes.removeAllElements();
        for(Map m : types) {
            CashInOutPettyCashType type = factory.create(CashInOutPettyCashType.class, m);
            if(type != null) {
                cashInOutPettyCashTypes.addElement(type);
            }
        }

        // The clear and the refill happen under one hold of the lock. write takes the same lock,
        // so it sees either the old list or the complete new one, never a half-filled list.
        synchronized(storePasswordsLock) {
            clearStorePasswords();
            List<Map> passwords = map.get("storePasswords") == null ? new ArrayList<Map>() : (List<Map>)map.get("storePasswords");
            for(Map m : passwords) {
                // addStorePassword drops a null result from the factory, so a map the factory
                // cannot turn into a StorePassword is left out.
                addStorePassword(factory.create(StorePassword.class, m));
            }
        }

        // Cast straight from the map, so these values must be strings or null; a missing key gives
        // null.
        setLogoPath((String)map.get("logoPath"));
        setLogoMimeType((String)map.get("logoMimeType"));
        // A null from getLong becomes -1, meaning unknown, inside the setter; the receipt logo
        // time below follows the same rule.
        setLogoLastModifiedOnServer(factory.getLong(map, "logoLastModifiedOnServer"));
        setReceiptLogoPath((String)map.get("receiptLogoPath"));
        setReceiptLogoMimeType((String)map.get("receiptLogoMimeType"));
        setReceiptLogoLastModifiedOnServer(factory.getLong(map, "receiptLogoLastModifiedOnServer"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);

        // batchId is always written, even when it is 0. read only skips the key when it is absent.
        factory.put(map, "batchId", batchId);
        factory.put(map, "lastArchivedBatchId", lastArchivedBatchId);
        factory.put(map, "address", address);
        factory.put(map, "city", city);
        factory.put(map, "state", state);
        factory.put(map, "postalCode", postalCode);
        factory.put(map, "telNumber", telNumber);
        factory.put(map, "faxNumber", faxNumber);
        factory.put(map, "website", website);
        factory.put(map, "timeZone", timeZone);
        factory.put(map, "locale", locale);
        factory.put(map, "receiptLocale", receiptLocale);
        factory.put(map, "displayLocale", displayLocale);
        factory.put(map, "announcerLocale", announcerLocale);
        factory.put(map, "currencyCode", currencyCode);
        // Omitted when the table is empty; read then clears the rates, so an empty table survives
        // a round trip. Each value is written as its decimal string.
        if(!exchangeRates.isEmpty()) {
            Map<String, String> rates = new HashMap<String, String>();
            for(Map.Entry<String, Long> e : exchangeRates.entrySet()) {
                rates.put(e.getKey(), e.getValue().toString());
            }
            map.put("exchangeRates", rates);
        }
        factory.put(map, "creditCardDiscountRate", creditCardDiscountRate);
        factory.put(map, "onlineCreditCardDiscountRate", onlineCreditCardDiscountRate);
        factory.put(map, "debitCardDiscountRate", debitCardDiscountRate);
        // References are written as ids and only when they are set. A null user or terminal leaves
        // the key out, which read turns back into null.
        if(openedBy != null) {
            factory.put(map, "openedBy", openedBy.getId());
        }
        if(openedFrom != null) {
            factory.put(map, "openedFrom", openedFrom.getId());
        }
        factory.put(map, "openedOn", openedOn);
        if(closedBy != null) {
            factory.put(map, "closedBy", closedBy.getId());
        }
        if(closedFrom != null) {
            factory.put(map, "closedFrom", closedFrom.getId());
        }
        factory.put(map, "closedOn", closedOn);
        factory.put(map, "lastClose", lastClose);
        if(onlineOrderUserId != -1) {
            factory.put(map, "onlineOrderUser", onlineOrderUserId);
        }
        // Params are written only when there are some. A map without params makes read remove
        // every param, so an empty set survives a round trip. The written map is a new HashMap
        // built from getParams, so later changes to the store's params do not reach it.
        if(getParamCount() > 0) {
            map.put("params", new HashMap<String, String>(getParams()));
        }

        // Codes are written as strings in list order so that read restores the same order.
        ArrayList<String> types = new ArrayList<String>();
        for(Integer type : orderTypes) {
            types.add(type.toString());
        }
        map.put("orderTypes", types);
        // Keyed by the type code as a decimal string, for example 3 as "3", which read parses back
        // with Integer.valueOf.
        Map<String, Map> paymentTypesMap = new HashMap<String, Map>();
        for(Map.Entry<Integer, PaymentTypeProperties> e : paymentTypes.entrySet()) {
            paymentTypesMap.put(e.getKey().toString(), e.getValue().write(factory, forStorage));
        }
        map.put("paymentTypes", paymentTypesMap);

        // loyalty is never null, as read keeps it, so it is written without a check.
        map.put("loyalty", loyalty.write(factory, forStorage));
        ArrayList<Map> promotions = new ArrayList<Map>();
        for(LoyaltyPromotion promotion : loyaltyPromotions) {
            promotions.add(promotion.write(factory, forStorage));
        }
        map.put("loyaltyPromotions", promotions);
        factory.put(map, "pettyCashTypeDateUpdated", pettyCashTypeDateUpdated);
        ArrayList<Map> pettyCashTypes = new ArrayList<Map>();
        for(CashInOutPettyCashType type : cashInOutPettyCashTypes) {
            pettyCashTypes.add(type.write(factory, forStorage));
        }
        map.put("cashInOutPettyCashTypes", pettyCashTypes);
        // Copied under the same lock that readCollections holds while it clears and refills the
        // list, so the written list is never a half-built one.
        synchronized(storePasswordsLock) {
            ArrayList<Map> passwords = new ArrayList<Map>();
            for(StorePassword password : storePasswords) {
                passwords.add(password.write(factory, forStorage));
            }
            map.put("storePasswords", passwords);
        }

        factory.put(map, "logoPath", logoPath);
        factory.put(map, "logoMimeType", logoMimeType);
        factory.put(map, "logoLastModifiedOnServer", logoLastModifiedOnServer);
        factory.put(map, "receiptLogoPath", receiptLogoPath);
        factory.put(map, "receiptLogoMimeType", receiptLogoMimeType);
        factory.put(map, "receiptLogoLastModifiedOnServer", receiptLogoLastModifiedOnServer);

        // Only ids go out for the owned collections, each as a decimal string built by getIds.
        // readCollections in this class does not rebuild these collections from the lists.
        map.put("taxes", getIds(taxes));
        map.put("menus", getIds(menus));
        map.put("terminals", getIds(terminals));
        map.put("users", getIds(users));
        map.put("roles", getIds(roles));
        map.put("comps", getIds(comps));
        map.put("discounts", getIds(discounts));
        map.put("messages", getIds(messages));
        map.put("printers", getIds(printers));
        // Only store-wide preparation groups are listed here; groups that are not store-wide are
        // left out of the store map.
        map.put("preparationGroups", getIds(getPreparationGroupsVector(true)));
        map.put("areas", getIds(areas));
        map.put("kitchenDisplays", getIds(kitchenDisplays));
        map.put("alerts", getIds(alerts));
        map.put("rules", getIds(rules));
        map.put("authRequests", getIds(authRequests));
        map.put("charities", getIds(charities));
        map.put("broadcastMessages", getIds(broadcastMessages));

        return map;
    }

    /**
     * Holds the list's monitor while collecting ids, so an add or remove on the same Vector from
     * another thread waits until the copy is finished.
     */
    private static ArrayList<String> getIds(Vector<? extends SerializableAdapter> list) {
        ArrayList<String> ids = new ArrayList<String>();
        synchronized(list) {
            for(SerializableAdapter s : list) {
                ids.add(Long.toString(s.getId()));
            }
        }
        return ids;
    }

    /**
     * An owned object written with this store as listener joins its collection; a repeated write
     * changes nothing. The store's own write goes to the base class.
     */
    @Override
    public void written(EventObject event) {
        Object o = event.getSource();
        // The store's own written event goes to the base class. Every other source is sorted by
        // type into its collection.
        if(o == this) {
            super.written(event);
        } else if(o instanceof Terminal) {
            addNew(terminals, (Terminal)o);
        } else if(o instanceof User) {
            addNew(users, (User)o);
        } else if(o instanceof Role && !(o instanceof Security)) {
            addNew(roles, (Role)o);
        } else if(o instanceof Tax) {
            addNew(taxes, (Tax)o);
        } else if(o instanceof Menu) {
            addNew(menus, (Menu)o);
        } else if(o instanceof Item) {
            // Keyed by id, so a repeated write replaces the held item with the object just
            // written.
            items.put(((Item)o).getId(), (Item)o);
        } else if(o instanceof Recipe) {
            recipes.put(((Recipe)o).getId(), (Recipe)o);
        } else if(o instanceof RecipeGroup) {
            addNew(recipeGroups, (RecipeGroup)o);
        } else if(o instanceof Ingredient) {
            addNew(ingredients, (Ingredient)o);
        } else if(o instanceof Preparation) {
            addNew(preparations, (Preparation)o);
        } else if(o instanceof PreparationGroup) {
            addNew(preparationGroups, (PreparationGroup)o);
        } else if(o instanceof ComboGroup) {
            addNew(comboGroups, (ComboGroup)o);
        } else if(o instanceof Comp) {
            addNew(comps, (Comp)o);
        } else if(o instanceof Discount) {
            addNew(discounts, (Discount)o);
        } else if(o instanceof Message) {
            addNew(messages, (Message)o);
        } else if(o instanceof BroadcastMessage) {
            addNew(broadcastMessages, (BroadcastMessage)o);
        } else if(o instanceof AlertAdapter) {
            addNew(alerts, (AlertAdapter)o);
        } else if(o instanceof Rule) {
            addNew(rules, (Rule)o);
        } else if(o instanceof Charity) {
            addNew(charities, (Charity)o);
        } else if(o instanceof CustomPaymentType) {
            addNew(customPaymentTypes, (CustomPaymentType)o);
        } else if(o instanceof CustomMeasurementUnit) {
            addNew(customMeasurementUnits, (CustomMeasurementUnit)o);
        } else if(o instanceof Printer) {
            addNew(printers, (Printer)o);
        } else if(o instanceof KitchenDisplay) {
            addNew(kitchenDisplays, (KitchenDisplay)o);
        } else if(o instanceof Area) {
            addNew(areas, (Area)o);
        } else if(o instanceof AreaLocation) {
            addNew(areaLocations, (AreaLocation)o);
        } else if(o instanceof AreaShape) {
            addNew(areaShapes, (AreaShape)o);
        } else if(o instanceof CashDrawer) {
            addNew(cashDrawers, (CashDrawer)o);
        } else if(o instanceof PaymentTerminal) {
            addNew(paymentTerminals, (PaymentTerminal)o);
        } else if(o instanceof Safe) {
            addNew(safes, (Safe)o);
        } else if(o instanceof CashInOutPettyCashType) {
            addNew(cashInOutPettyCashTypes, (CashInOutPettyCashType)o);
        }
    }

    /**
     * contains and addElement run under one hold of the Vector's monitor, so two threads writing
     * equal objects cannot both add one.
     */
    private static <T> void addNew(Vector<T> list, T o) {
        synchronized(list) {
            if(!list.contains(o)) {
                list.addElement(o);
            }
        }
    }

    /**
     * A deleted object leaves every collection it is in, and a deleted user loses its security.
     */
    @Override
    public void deleted(EventObject event) {
        Object o = event.getSource();
        if(o == this) {
            super.deleted(event);
        } else if(o instanceof Item) {
            items.remove(((Item)o).getId());
        } else if(o instanceof Recipe) {
            recipes.remove(((Recipe)o).getId());
        } else if(o instanceof Attendance) {
            // The set is found through the attendance's user; when that user has no set, nothing
            // is removed.
            synchronized(attendanceLock) {
                TreeSet<Attendance> list = attendance.get(((Attendance)o).getUser());
                if(list != null) {
                    list.remove(o);
                }
            }
        } else if(o instanceof CashInOut) {
            // Taken under cashInOutLock, like every other change to cashInOut.
            synchronized(cashInOutLock) {
                cashInOut.remove(o);
            }
        } else {
            if(o instanceof User) {
                // A deleted user also loses its security entry, keyed by user id.
                security.remove(((User)o).getId());
            }
            // The object's type is not checked here, so every remaining collection is tried and
            // Vector.remove does nothing where the object is absent. Items, recipes, attendance
            // and cash in/outs are handled above and never reach this point.
            Vector[] lists = {users, roles, terminals, taxes, menus, recipeGroups, ingredients, preparations,
                preparationGroups, comboGroups, comps, discounts, messages, broadcastMessages, alerts, rules,
                charities, customPaymentTypes, customMeasurementUnits, printers, kitchenDisplays, areas,
                areaLocations, areaShapes, cashDrawers, paymentTerminals, safes, authRequests, cashInOutPettyCashTypes};
            for(Vector list : lists) {
                list.remove(o);
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * The name with the id, as used in mails and logs, e.g. "Main Street (ID: 12)".
     */
    public String getExtendedName() {
        // A null name shows up as the text "null", for example "null (ID: 12)".
        return getName() + " (ID: " + getId() + ")";
    }

    // Begin store settings

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * An unset time zone gives the default zone; an unknown id gives GMT, as
     * TimeZone.getTimeZone does.
     */
    public TimeZone getTimeZone() {
        return timeZone == null || timeZone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
    }

    public String getLocale() {
        return locale;
    }

    /**
     * The receipt, display and announcer locales fall back to the store locale when unset.
     */
    public String getReceiptLocale() {
        return receiptLocale == null ? locale : receiptLocale;
    }

    public String getDisplayLocale() {
        return displayLocale == null ? locale : displayLocale;
    }

    public String getAnnouncerLocale() {
        return announcerLocale == null ? locale : announcerLocale;
    }

    public Loyalty getLoyalty() {
        return loyalty;
    }

    public Vector<LoyaltyPromotion> getLoyaltyPromotions() {
        return loyaltyPromotions;
    }

    public User getOnlineOrderUser() {
        // Searches users by id on every call, so the result is null while that user is not in the
        // store's list, even though the id is set.
        return onlineOrderUserId == -1 ? null : getUser(users, onlineOrderUserId);
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public void setLogoMimeType(String logoMimeType) {
        this.logoMimeType = logoMimeType;
    }

    public long getLogoLastModifiedOnServer() {
        return logoLastModifiedOnServer;
    }

    /**
     * Null, as for a map without the key, means unknown (-1).
     */
    public void setLogoLastModifiedOnServer(Long logoLastModifiedOnServer) {
        this.logoLastModifiedOnServer = logoLastModifiedOnServer == null ? -1 : logoLastModifiedOnServer.longValue();
    }

    public String getReceiptLogoPath() {
        return receiptLogoPath;
    }

    public void setReceiptLogoPath(String receiptLogoPath) {
        this.receiptLogoPath = receiptLogoPath;
    }

    public void setReceiptLogoMimeType(String receiptLogoMimeType) {
        this.receiptLogoMimeType = receiptLogoMimeType;
    }

    public long getReceiptLogoLastModifiedOnServer() {
        return receiptLogoLastModifiedOnServer;
    }

    public void setReceiptLogoLastModifiedOnServer(Long receiptLogoLastModifiedOnServer) {
        // Same null-to-minus-one rule as setLogoLastModifiedOnServer.
        this.receiptLogoLastModifiedOnServer = receiptLogoLastModifiedOnServer == null ? -1 : receiptLogoLastModifiedOnServer.longValue();
    }

    /**
     * The last path segment, e.g. "logos/12/receipt.png" gives "receipt.png"; "" when unset.
     */
    public String getReceiptLogoFilename() {
        // A path without a slash is returned whole, because lastIndexOf gives -1 and the substring
        // then starts at 0.
        String filename = "";
        if(receiptLogoPath != null && receiptLogoPath.length() > 0) {
            filename = receiptLogoPath.substring(receiptLogoPath.lastIndexOf("/") + 1);
        }
        return filename;
    }

    // End store settings

    // Begin batch and open/close state

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        // Comparing first keeps a repeated id from raising the updated flag.
        if(this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }

    /**
     * Null, as for a map without the key, reads as 0.
     */
    public void setLastArchivedBatchId(Long lastArchivedBatchId) {
        this.lastArchivedBatchId = lastArchivedBatchId == null ? 0 : lastArchivedBatchId.longValue();
    }

    public Date getStoreDateUpdated() {
        return storeDateUpdated;
    }

    /**
     * Only a later date is taken; returns whether it was.
     */
    public boolean setStoreDateUpdated(Date date) {
        // Strictly later only: with the current date at 1000 ms, a date of 1000 ms returns false
        // and 1001 ms is taken.
        boolean changed = date != null && date.getTime() > storeDateUpdated.getTime();
        if(changed) {
            storeDateUpdated = date;
        }
        return changed;
    }

    public Date getPettyCashTypeDateUpdated() {
        return pettyCashTypeDateUpdated;
    }

    /**
     * Only a later date is taken; returns whether it was.
     */
    public boolean setPettyCashTypeDateUpdated(Date date) {
        // Same strictly-later rule as setStoreDateUpdated, applied to the petty cash type date.
        boolean changed = date != null && date.getTime() > pettyCashTypeDateUpdated.getTime();
        if(changed) {
            pettyCashTypeDateUpdated = date;
        }
        return changed;
    }

    /**
     * Records who opened the store, from where and when, with the card discount and exchange
     * rates that hold until the close. An open store refuses.
     */
    public synchronized void open(User user, Terminal terminal, Date date, long creditCardDiscountRate,
            long onlineCreditCardDiscountRate, long debitCardDiscountRate, Map<String, String> exchangeRates) throws Exception {
        // The method is synchronized on the store, so two concurrent opens cannot both pass this
        // check.
        if(isOpen()) {
            throw new StoreAlreadyOpenException(getName());
        }
        // Only the opening fields are set; closedBy, closedFrom and closedOn are left as they
        // were.
        openedBy = user;
        openedFrom = terminal;
        openedOn = date;
        this.creditCardDiscountRate = creditCardDiscountRate;
        this.onlineCreditCardDiscountRate = onlineCreditCardDiscountRate;
        this.debitCardDiscountRate = debitCardDiscountRate;
        // The rates are added on top of the existing table, so a code missing from the argument
        // keeps its earlier rate. Long.valueOf throws NumberFormatException on a non-numeric rate,
        // after the fields above have already been set.
        if(exchangeRates != null) {
            for(Map.Entry<String, String> e : exchangeRates.entrySet()) {
                this.exchangeRates.put(e.getKey(), Long.valueOf(e.getValue()));
            }
        }
        // Marks the store changed so that the new open state is picked up with the other changes.
        updated = true;
    }

    public boolean isOpen() {
        // Open means openedBy is set; openedOn on its own does not count.
        return openedBy != null;
    }

    /**
     * A close under way (closedBy set) while the store is still open.
     */
    public boolean isClosing() {
        return closedBy != null;
    }

    public User getOpenedBy() {
        return openedBy;
    }

    public Terminal getOpenedFrom() {
        return openedFrom;
    }

    public Date getOpenedOn() {
        return openedOn;
    }

    public User getClosedBy() {
        return closedBy;
    }

    public Date getLastClose() {
        return lastClose;
    }

    public long getCreditCardDiscountRate() {
        return creditCardDiscountRate;
    }

    public long getOnlineCreditCardDiscountRate() {
        return onlineCreditCardDiscountRate;
    }

    public long getDebitCardDiscountRate() {
        return debitCardDiscountRate;
    }

    // End batch and open/close state

    // Begin currencies

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Rate of a foreign currency, null for a currency the store does not take.
     */
    public Long getExchangeRate(String code) {
        // Hashtable.get throws NullPointerException for a null code.
        return exchangeRates.get(code);
    }

    /**
     * The foreign currencies the store takes, sorted.
     */
    public Set<String> getForeignCurrencyCodes() {
        // Copying into a TreeSet sorts the codes, and removing the store's own code leaves only
        // foreign ones. Example: rates for USD, CAD and EUR with currency USD give [CAD, EUR].
        TreeSet<String> codes = new TreeSet<String>(exchangeRates.keySet());
        codes.remove(currencyCode);
        return codes;
    }

    public int getForeignCurrencyCodeCount() {
        // Builds the set anew on every call just to count it.
        return getForeignCurrencyCodes().size();
    }

    /**
     * The foreign currencies the store takes plus those still held by a cash in/out of the batch,
     * sorted.
     */
    public Set<String> getStoreHistoryForeignCurrencyCodes() {
        // Codes that only a cash in/out still holds are included too. Example: rates {EUR}, a cash
        // in/out holding GBP and currency USD give [EUR, GBP].
        TreeSet<String> codes = new TreeSet<String>(exchangeRates.keySet());
        synchronized(cashInOutLock) {
            for(CashInOut c : cashInOut) {
                codes.addAll(c.getForeignCurrencyCodes());
            }
        }
        codes.remove(currencyCode);
        return codes;
    }

    public int getStoreHistoryForeignCurrencyCodeCount() {
        return getStoreHistoryForeignCurrencyCodes().size();
    }

    /**
     * The store currency and the foreign ones of getStoreHistoryForeignCurrencyCodes, sorted (the
     * screens' currency menus read a TreeSet).
     */
    public TreeSet<String> getCurrencyCodes() {
        // The store code is added last, so it is present even when the store has no rate for it.
        TreeSet<String> codes = new TreeSet<String>(getStoreHistoryForeignCurrencyCodes());
        codes.add(currencyCode);
        return codes;
    }

    // End currencies

    // Begin payment and order types

    public Enumeration<Integer> getPaymentTypes() {
        // Sorted into a copy, so the enumeration runs in ascending code order and is not affected
        // by later changes to paymentTypes.
        return new Vector<Integer>(new TreeSet<Integer>(paymentTypes.keySet())).elements();
    }

    public void removePaymentType(Integer type) {
        // Removing the key makes the type unsupported, and every flag query then answers false for
        // it.
        paymentTypes.remove(type);
    }

    public boolean isPaymentTypeSupported(int type) {
        // The int is boxed to an Integer to match the table's keys.
        return paymentTypes.containsKey(type);
    }

    /**
     * Like every flag query below, an unsupported type answers false, just as an unset flag does.
     */
    public boolean allowCashBack(int type) {
        PaymentTypeProperties p = paymentTypes.get(type);
        return p != null && p.allowCashBack;
    }

    public boolean allowTendered(int type) {
        PaymentTypeProperties p = paymentTypes.get(type);
        return p != null && p.allowTendered;
    }

    public boolean beforeTaxOnly(int type) {
        PaymentTypeProperties p = paymentTypes.get(type);
        return p != null && p.beforeTaxOnly;
    }

    public boolean customerReceipt(int type) {
        PaymentTypeProperties p = paymentTypes.get(type);
        return p != null && p.customerReceipt;
    }

    public boolean merchantReceipt(int type) {
        PaymentTypeProperties p = paymentTypes.get(type);
        return p != null && p.merchantReceipt;
    }

    public boolean promptForReceipt(int type) {
        PaymentTypeProperties p = paymentTypes.get(type);
        return p != null && p.promptForReceipt;
    }

    public boolean noGratuityByDefault(int type) {
        PaymentTypeProperties p = paymentTypes.get(type);
        return p != null && p.noGratuityByDefault;
    }

    public boolean noTipLine(int type) {
        PaymentTypeProperties p = paymentTypes.get(type);
        return p != null && p.noTipLine;
    }

    public boolean openDrawer(int type) {
        PaymentTypeProperties p = paymentTypes.get(type);
        return p != null && p.openDrawer;
    }

    /**
     * Order type codes in the order the store lists them.
     */
    public Enumeration<Integer> getOrderTypes() {
        // A copy, so the caller's enumeration does not see later changes to orderTypes.
        return new Vector<Integer>(orderTypes).elements();
    }

    public boolean isOrderTypeSupported(int type) {
        // contains boxes the int and compares with equals against the Integer codes.
        return orderTypes.contains(type);
    }

    // End payment and order types

    // Begin security

    public Security getSecurity(User user) {
        // Null when the user has no security in this store. user must not be null, since its id is
        // read.
        return security.get(user.getId());
    }

    /**
     * A null security removes the user's.
     */
    public void setSecurity(User user, Security security) {
        if(security == null) {
            this.security.remove(user.getId());
        } else {
            this.security.put(user.getId(), security);
        }
    }

    /**
     * The get-or-create runs under the table's monitor, so two concurrent grants for one user
     * share a single Security instead of each creating its own.
     */
    private Security getOrCreateSecurity(User user) {
        synchronized(security) {
            Security s = security.get(user.getId());
            if(s == null) {
                s = new Security();
                security.put(user.getId(), s);
            }
            return s;
        }
    }

    public void grant(User user, Permission permission) {
        // The user's Security is created on the first grant.
        getOrCreateSecurity(user).grant(permission);
    }

    public void grant(User user, Role role) {
        getOrCreateSecurity(user).grant(role);
    }

    public void revoke(User user, Permission permission) {
        // Revoking never creates a Security; a user without one is left as is.
        Security s = getSecurity(user);
        if(s != null) {
            s.revoke(permission);
        }
    }

    public void revoke(User user, Role role) {
        Security s = getSecurity(user);
        if(s != null) {
            s.revoke(role);
        }
    }

    /**
     * Granted when the user holds the permission in this store, directly or through a role. A
     * user without security in this store holds nothing.
     */
    public boolean isGranted(User user, String permission) {
        Security s = getSecurity(user);
        return s != null && s.isGranted(permission);
    }

    public boolean isGranted(User user, Permission permission) {
        Security s = getSecurity(user);
        return s != null && s.isGranted(permission);
    }

    public boolean isGranted(User user, Role role) {
        Security s = getSecurity(user);
        return s != null && s.isGranted(role);
    }

    // End security

    // Begin users, roles and terminals

    public Vector<User> getUsers() {
        return users;
    }

    /**
     * Users of the store's group that are disabled for this store, as the user manager knows them.
     */
    public Collection<User> getStoreGroupDisabledUsers() throws Exception {
        return userManager == null ? new ArrayList<User>() : userManager.getStoreGroupDisabledUsers(this);
    }

    private static User getUser(Vector<User> users, long id) {
        synchronized(users) {
            for(User user : users) {
                if(user.getId() == id) {
                    return user;
                }
            }
        }
        return null;
    }

    public Enumeration<Role> getRoles() {
        // Returned enumerations run over the live Vector without taking its monitor, unlike the
        // find helpers.
        return roles.elements();
    }

    public Role getRole(long id) {
        return (Role)find(roles, id);
    }

    public Role getRole(String name) {
        return (Role)findByName(roles, name);
    }

    public Enumeration<Terminal> getTerminals() {
        return terminals.elements();
    }

    public int getTerminalCount() {
        return terminals.size();
    }

    public Terminal getTerminal(long id) {
        return (Terminal)find(terminals, id);
    }

    /**
     * First terminal with this network name, ignoring case.
     */
    public Terminal getTerminal(String networkName) {
        synchronized(terminals) {
            for(Terminal terminal : terminals) {
                // Terminals without a network name are skipped, and a null argument matches
                // nothing, because equalsIgnoreCase returns false for null.
                if(terminal.getNetworkName() != null && terminal.getNetworkName().equalsIgnoreCase(networkName)) {
                    return terminal;
                }
            }
        }
        return null;
    }

    /**
     * Terminals the cash drawer is attached to.
     */
    public Vector<Terminal> getTerminals(CashDrawer cashDrawer) {
        Vector<Terminal> result = new Vector<Terminal>();
        synchronized(terminals) {
            for(Terminal terminal : terminals) {
                // Membership is decided by Terminal.contains; a drawer attached to several
                // terminals yields each of them.
                if(terminal.contains(cashDrawer)) {
                    result.addElement(terminal);
                }
            }
        }
        return result;
    }

    /**
     * True when a terminal, or the store for terminals without their own setting, names a scale
     * protocol.
     */
    public boolean hasScales() {
        synchronized(terminals) {
            for(Terminal terminal : terminals) {
                // An empty protocol counts as none, the same as null.
                String protocol = terminal.getParam(this, Configuration.SCALE_PROTOCOL_TYPE);
                if(protocol != null && !protocol.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    // End users, roles and terminals

    // Begin lookups shared by the collections below

    private static SerializableAdapter find(Vector<? extends SerializableAdapter> list, long id) {
        // Linear scan by id under the list's monitor; returns the first match, or null.
        synchronized(list) {
            for(SerializableAdapter s : list) {
                if(s.getId() == id) {
                    return s;
                }
            }
        }
        return null;
    }

    private static SerializableAdapter findByName(Vector<? extends SerializableAdapter> list, String name) {
        synchronized(list) {
            for(SerializableAdapter s : list) {
                // Exact, case-sensitive comparison. Objects with a null name never match, and a
                // null argument matches nothing.
                if(s.getName() != null && s.getName().equals(name)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Moves o to index (clamped to the end); an object not in the list is ignored.
     */
    private static <T> void moveTo(Vector<T> list, T o, int index) {
        synchronized(list) {
            // Removing first shrinks the list, so the clamp uses the new size. Example: with [A,
            // B, C], moving A to 5 gives [B, C, A] and moving C to 0 gives [C, A, B].
            if(o != null && list.remove(o)) {
                list.insertElementAt(o, Math.min(index, list.size()));
            }
        }
    }

    /**
     * Elements of list that are instances of the named class; an unknown class gives none.
     */
    private static <T> Vector<T> getInstances(Vector<T> list, String classname) {
        Vector<T> result = new Vector<T>();
        try {
            // isInstance is used, so instances of subclasses of the named class are included too.
            Class c = Class.forName(classname);
            synchronized(list) {
                for(T o : list) {
                    if(c.isInstance(o)) {
                        result.addElement(o);
                    }
                }
            }
        } catch(ClassNotFoundException e) {
            // Ignore
        }
        return result;
    }

    // End lookups

    // Begin menus, items and recipes

    public Enumeration<Tax> getTaxes() {
        return taxes.elements();
    }

    public Tax getTax(long id) {
        return (Tax)find(taxes, id);
    }

    public Tax getTax(String name) {
        return (Tax)findByName(taxes, name);
    }

    public Enumeration<Menu> getMenus() {
        return menus.elements();
    }

    public Vector<Menu> getMenusVector() {
        return menus;
    }

    public Menu getMenu(long id) {
        return (Menu)find(menus, id);
    }

    public void moveTo(Menu menu, int index) {
        moveTo(menus, menu, index);
    }

    /**
     * The first menu holding the item in one of its sections, or as one of its side items or
     * additional ingredients.
     */
    public Menu getMenu(Item item) {
        synchronized(menus) {
            for(Menu menu : menus) {
                // Sections are checked first; the side item and additional ingredient lookups only
                // run for items of those types, because && binds tighter than ||.
                if(menu.getSection(item) != null ||
                        item instanceof SideItem && menu.getSideItem(item.getId()) != null ||
                        item instanceof AdditionalIngredient && menu.getAdditionalIngredient(item.getId()) != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    public Menu getMenuByItemName(String name) {
        // Hashtable enumeration order is unspecified, so among several items with this name the
        // one whose menu is returned is not fixed.
        for(Enumeration<Item> e = items.elements(); e.hasMoreElements();) {
            Item item = e.nextElement();
            if(item.getName() != null && item.getName().equals(name)) {
                Menu menu = getMenu(item);
                if(menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    public Menu getMenuByRecipe(Recipe recipe) {
        for(Enumeration<Item> e = items.elements(); e.hasMoreElements();) {
            Item item = e.nextElement();
            // Items are matched with equals on their recipe; the first item with a menu decides,
            // in the Hashtable's unspecified order.
            if(item.getRecipe() != null && item.getRecipe().equals(recipe)) {
                Menu menu = getMenu(item);
                if(menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    /**
     * Sections and schedules are not held by this store; subclasses that hold them find them.
     */
    public Section getSection(long id) {
        return null;
    }

    public Schedule getSchedule(long id) {
        return null;
    }

    public Enumeration<Item> getItems() {
        return items.elements();
    }

    public Item getItem(long id) {
        return items.get(id);
    }

    /**
     * Items with a shortcut, by shortcut number.
     */
    public Vector<Item> getItemShortcuts() {
        // The TreeMap orders the groups by shortcut number, and items sharing a number stay
        // together in Hashtable order. Example: shortcuts 3, 1, 3 give the item with 1 first, then
        // both items with 3.
        TreeMap<Integer, Vector<Item>> byShortcut = new TreeMap<Integer, Vector<Item>>();
        for(Enumeration<Item> e = items.elements(); e.hasMoreElements();) {
            Item item = e.nextElement();
            if(item.hasShortcut()) {
                Vector<Item> v = byShortcut.get(item.getShortcut());
                if(v == null) {
                    v = new Vector<Item>();
                    byShortcut.put(item.getShortcut(), v);
                }
                v.addElement(item);
            }
        }
        Vector<Item> result = new Vector<Item>();
        for(Vector<Item> v : byShortcut.values()) {
            result.addAll(v);
        }
        return result;
    }

    /**
     * Resolves the items combo groups and combo items refer to by id; returns false while any is
     * still missing.
     */
    public boolean completeComboGroups() {
        boolean completed = true;
        synchronized(comboGroups) {
            for(ComboGroup comboGroup : comboGroups) {
                // completeItems is called before the &&, so every group is tried even after one
                // has failed; with completed first, the remaining groups would be skipped.
                completed = comboGroup.completeItems(this) && completed;
            }
        }
        return completed;
    }

    public boolean completeComboItems() {
        boolean completed = true;
        for(Enumeration<Item> e = items.elements(); e.hasMoreElements();) {
            Item item = e.nextElement();
            if(item instanceof ComboItem) {
                // Same ordering as completeComboGroups, so every combo item is tried.
                completed = ((ComboItem)item).completeItems(this) && completed;
            }
        }
        return completed;
    }

    public Enumeration<ComboGroup> getComboGroups() {
        return comboGroups.elements();
    }

    public ComboGroup getComboGroup(long id) {
        return (ComboGroup)find(comboGroups, id);
    }

    public Enumeration<Recipe> getRecipes() {
        return recipes.elements();
    }

    public Recipe getRecipe(long id) {
        return recipes.get(id);
    }

    public Recipe getRecipe(String name) {
        // The first recipe in Hashtable order with this name wins; the name comparison is
        // case-sensitive.
        for(Enumeration<Recipe> e = recipes.elements(); e.hasMoreElements();) {
            Recipe recipe = e.nextElement();
            if(recipe.getName() != null && recipe.getName().equals(name)) {
                return recipe;
            }
        }
        return null;
    }

    /**
     * Recipes with this bar code.
     */
    public Vector<Recipe> getRecipes(String barCode) {
        Vector<Recipe> result = new Vector<Recipe>();
        for(Enumeration<Recipe> e = recipes.elements(); e.hasMoreElements();) {
            Recipe recipe = e.nextElement();
            // A null bar code argument matches nothing, since equals returns false for null.
            if(recipe.getBarCode() != null && recipe.getBarCode().equals(barCode)) {
                result.addElement(recipe);
            }
        }
        return result;
    }

    public Enumeration<RecipeGroup> getRecipeGroups() {
        return recipeGroups.elements();
    }

    public Vector<RecipeGroup> getRecipeGroupsVector() {
        return recipeGroups;
    }

    public RecipeGroup getRecipeGroup(long id) {
        return (RecipeGroup)find(recipeGroups, id);
    }

    public RecipeGroup getRecipeGroup(String name) {
        return (RecipeGroup)findByName(recipeGroups, name);
    }

    public RecipeGroup getRecipeGroup(Recipe recipe) {
        synchronized(recipeGroups) {
            for(RecipeGroup group : recipeGroups) {
                // The first group in list order that contains the recipe wins.
                if(group.contains(recipe)) {
                    return group;
                }
            }
        }
        return null;
    }

    public boolean hasUseForSeatCountRecipeGroup() {
        synchronized(recipeGroups) {
            for(RecipeGroup group : recipeGroups) {
                if(group.isUseForSeatCount()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Enumeration<Ingredient> getIngredients() {
        return ingredients.elements();
    }

    public Ingredient getIngredient(long id) {
        return (Ingredient)find(ingredients, id);
    }

    public Enumeration<Preparation> getPreparations() {
        return preparations.elements();
    }

    public Preparation getPreparation(long id) {
        return (Preparation)find(preparations, id);
    }

    public Preparation getPreparation(String name) {
        return (Preparation)findByName(preparations, name);
    }

    public Enumeration<PreparationGroup> getPreparationGroups() {
        return preparationGroups.elements();
    }

    /**
     * The store-wide groups (true) or the others (false).
     */
    public Enumeration<PreparationGroup> getPreparationGroups(boolean storeWide) {
        return getPreparationGroupsVector(storeWide).elements();
    }

    private Vector<PreparationGroup> getPreparationGroupsVector(boolean storeWide) {
        Vector<PreparationGroup> result = new Vector<PreparationGroup>();
        synchronized(preparationGroups) {
            for(PreparationGroup group : preparationGroups) {
                // Each group lands in exactly one of the two lists, depending on isStoreWide.
                if(group.isStoreWide() == storeWide) {
                    result.addElement(group);
                }
            }
        }
        return result;
    }

    public PreparationGroup getPreparationGroup(long id) {
        return (PreparationGroup)find(preparationGroups, id);
    }

    public void moveTo(PreparationGroup preparationGroup, int index) {
        moveTo(preparationGroups, preparationGroup, index);
    }

    public Enumeration<Comp> getComps() {
        return comps.elements();
    }

    public Comp getComp(long id) {
        return (Comp)find(comps, id);
    }

    public void moveTo(Comp comp, int index) {
        moveTo(comps, comp, index);
    }

    public Enumeration<Discount> getDiscounts() {
        return discounts.elements();
    }

    public Discount getDiscount(long id) {
        return (Discount)find(discounts, id);
    }

    public void moveTo(Discount discount, int index) {
        moveTo(discounts, discount, index);
    }

    public Vector<CustomMeasurementUnit> getCustomMeasurementUnits() {
        return customMeasurementUnits;
    }

    public CustomMeasurementUnit getCustomMeasurementUnit(long id) {
        return (CustomMeasurementUnit)find(customMeasurementUnits, id);
    }

    // End menus, items and recipes

    // Begin rules, alerts, messages and charities

    public Enumeration<Rule> getRules() {
        return rules.elements();
    }

    public Rule getRule(long id) {
        return (Rule)find(rules, id);
    }

    /**
     * Rules that are instances of the named class.
     */
    public Vector<Rule> getRules(String classname) {
        return getInstances(rules, classname);
    }

    /**
     * The first enabled selection charge rule that holds the item.
     */
    public Rule getSelectionChargeRule(MainItem item) {
        synchronized(rules) {
            for(Rule rule : rules) {
                // Disabled rules are skipped; among the enabled ones, the first in list order
                // wins.
                if(!rule.isDisabled() && rule instanceof SelectionChargeRule && ((SelectionChargeRule)rule).contains(item.getId())) {
                    return rule;
                }
            }
        }
        return null;
    }

    public Enumeration<AlertAdapter> getAlerts() {
        return alerts.elements();
    }

    public AlertAdapter getAlert(long id) {
        return (AlertAdapter)find(alerts, id);
    }

    /**
     * Alerts that are instances of the named class.
     */
    public Vector<AlertAdapter> getAlerts(String classname) {
        return getInstances(alerts, classname);
    }

    public Enumeration<Message> getMessages() {
        return messages.elements();
    }

    public Message getMessage(long id) {
        return (Message)find(messages, id);
    }

    /**
     * Enabled messages valid at date: after their valid date (if any) and not past their expire
     * date.
     */
    public Enumeration<Message> getMessages(Date date) {
        Vector<Message> result = new Vector<Message>();
        synchronized(messages) {
            for(Message message : messages) {
                // The valid date is exclusive and the expire date inclusive. Example: with valid
                // 10:00 and expire 12:00, a date of exactly 10:00 is left out and exactly 12:00 is
                // kept. date must not be null.
                if(!message.isDisabled() &&
                        (message.getValidDate() == null || date.getTime() > message.getValidDate().getTime()) &&
                        (message.getExpireDate() == null || date.getTime() <= message.getExpireDate().getTime())) {
                    result.addElement(message);
                }
            }
        }
        return result.elements();
    }

    /**
     * The messages valid at date that the user receives; with unreadOnly, only those the user
     * has not read yet.
     */
    public Enumeration<Message> getMessages(User user, Date date, boolean unreadOnly) {
        Vector<Message> result = new Vector<Message>();
        for(Enumeration<Message> e = getMessages(date); e.hasMoreElements();) {
            Message message = e.nextElement();
            // With unreadOnly false, every message the user receives is kept; with true, those the
            // user has read are dropped.
            if(message.isRecipient(user) && (!unreadOnly || !message.isRead(user))) {
                result.addElement(message);
            }
        }
        return result.elements();
    }

    public Enumeration<BroadcastMessage> getBroadcastMessages() {
        return broadcastMessages.elements();
    }

    public BroadcastMessage getBroadcastMessage(long id) {
        return (BroadcastMessage)find(broadcastMessages, id);
    }

    public Vector<Charity> getCharities() {
        return charities;
    }

    public Charity getCharity(long id) {
        return (Charity)find(charities, id);
    }

    public Charity getCharity(String name) {
        return (Charity)findByName(charities, name);
    }

    public int getCharityCount(boolean enabledOnly) {
        int count = 0;
        synchronized(charities) {
            for(Charity charity : charities) {
                // With enabledOnly false, every charity is counted, disabled ones included.
                if(!enabledOnly || !charity.isDisabled()) {
                    count++;
                }
            }
        }
        return count;
    }

    public Vector<CustomPaymentType> getCustomPaymentTypes() {
        return customPaymentTypes;
    }

    /**
     * Custom payment types are paid with the negated id as payment type.
     */
    public CustomPaymentType getCustomPaymentType(long id) {
        return (CustomPaymentType)find(customPaymentTypes, id);
    }

    // End rules, alerts, messages and charities

    // Begin devices and areas

    public Vector<Printer> getPrinters() {
        return printers;
    }

    public Printer getPrinter(long id) {
        return (Printer)find(printers, id);
    }

    public int getPrinterCount() {
        return printers.size();
    }

    public int getLabelPrinterCount() {
        int count = 0;
        synchronized(printers) {
            for(Printer printer : printers) {
                // Disabled printers are not counted, even when they are label printers.
                if(!printer.isDisabled() && printer.isLabelPrinter()) {
                    count++;
                }
            }
        }
        return count;
    }

    public Vector<KitchenDisplay> getKitchenDisplays() {
        return kitchenDisplays;
    }

    public KitchenDisplay getKitchenDisplay(long id) {
        return (KitchenDisplay)find(kitchenDisplays, id);
    }

    public int getKitchenDisplaysCount() {
        return kitchenDisplays.size();
    }

    /**
     * Printers, then kitchen displays.
     */
    public Vector<Announcer> getAnnouncers() {
        // A new Vector on every call; printers come first, then kitchen displays, each in list
        // order.
        Vector<Announcer> announcers = new Vector<Announcer>(printers);
        announcers.addAll(kitchenDisplays);
        return announcers;
    }

    public Vector<PaymentTerminal> getPaymentTerminals() {
        return paymentTerminals;
    }

    public PaymentTerminal getPaymentTerminal(long id) {
        return (PaymentTerminal)find(paymentTerminals, id);
    }

    public Vector<PaymentTerminal> getPaymentTerminals(boolean enabledOnly) {
        return getPaymentTerminals(enabledOnly, false);
    }

    /**
     * With enabledOnly, disabled payment terminals are left out; with standaloneOnly, those
     * attached to one terminal (not standalone) are.
     */
    public Vector<PaymentTerminal> getPaymentTerminals(boolean enabledOnly, boolean standaloneOnly) {
        Vector<PaymentTerminal> result = new Vector<PaymentTerminal>();
        synchronized(paymentTerminals) {
            for(PaymentTerminal paymentTerminal : paymentTerminals) {
                // Both flags act as filters only when true; with both false, every payment
                // terminal is returned.
                if((!enabledOnly || !paymentTerminal.isDisabled()) && (!standaloneOnly || paymentTerminal.isStandalone())) {
                    result.addElement(paymentTerminal);
                }
            }
        }
        return result;
    }

    public int getPaymentTerminalCount(boolean enabledOnly) {
        return getPaymentTerminals(enabledOnly).size();
    }

    public Enumeration<Area> getAreas() {
        return areas.elements();
    }

    public Area getArea(long id) {
        return (Area)find(areas, id);
    }

    public boolean hasAreaLayout() {
        // True as soon as one area has a layout.
        synchronized(areas) {
            for(Area area : areas) {
                if(area.hasLayout()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Enumeration<AreaLocation> getAreaLocations() {
        return areaLocations.elements();
    }

    public AreaLocation getAreaLocation(long id) {
        return (AreaLocation)find(areaLocations, id);
    }

    public Enumeration<AreaShape> getAreaShapes() {
        return areaShapes.elements();
    }

    public AreaShape getAreaShape(long id) {
        return (AreaShape)find(areaShapes, id);
    }

    public Enumeration<CashDrawer> getCashDrawers() {
        return cashDrawers.elements();
    }

    public CashDrawer getCashDrawer(long id) {
        return (CashDrawer)find(cashDrawers, id);
    }

    public Object getSafeLock() {
        return safeLock;
    }

    public Enumeration<Safe> getSafes() {
        return safes.elements();
    }

    /**
     * A copy: callers drop disabled safes from the list they get.
     */
    public Vector<Safe> getSafesVector() {
        return new Vector<>(safes);
    }

    public Safe getSafe(long id) {
        return (Safe)find(safes, id);
    }

    /**
     * Drops the deposits and withdrawals already sent; those still new stay until they are sent.
     */
    public void cleanSafeDepositWithdrawals() {
        // Walks a copy of safes under safeLock. Iterator.remove lets each deposit list shrink
        // while it is being walked without a concurrent modification.
        synchronized(safeLock) {
            for(Safe safe : getSafesVector()) {
                for(Iterator<Safe.DepositWithdrawal> i = safe.getDepositWithdrawals().iterator(); i.hasNext();) {
                    if(!i.next().isNew()) {
                        i.remove();
                    }
                }
            }
        }
    }

    // End devices and areas

    // Begin petty cash types and store passwords

    public Vector<CashInOutPettyCashType> getCashInOutPettyCashTypes() {
        return cashInOutPettyCashTypes;
    }

    public CashInOutPettyCashType getCashInOutPettyCashType(String name) {
        return (CashInOutPettyCashType)findByName(cashInOutPettyCashTypes, name);
    }

    public Object getStorePasswordsLock() {
        return storePasswordsLock;
    }

    public void clearStorePasswords() {
        // Does not take storePasswordsLock itself.
        storePasswords.removeAllElements();
    }

    /**
     * Null, as created from a map of unknown class, is ignored.
     */
    public void addStorePassword(StorePassword storePassword) {
        if(storePassword != null) {
            storePasswords.addElement(storePassword);
        }
    }

    // End petty cash types and store passwords

    // Begin auth requests and orders

    public Object getAuthRequestLock() {
        return authRequestLock;
    }

    /**
     * The store also listens for the request's deletion, so a deleted request leaves the store.
     */
    public void add(AuthRequest authRequest) {
        synchronized(authRequestLock) {
            // contains, addElement and the listener registration run under authRequestLock, and
            // the listener is added only for a newly held request, so a request is registered at
            // most once from here.
            if(authRequest != null && !authRequests.contains(authRequest)) {
                authRequests.addElement(authRequest);
                authRequest.getSerializer().addDeleteListener(this);
            }
        }
    }

    public Enumeration<AuthRequest> getAuthRequests() {
        return authRequests.elements();
    }

    public Vector<AuthRequest> getAuthRequestsVector() {
        return authRequests;
    }

    public AuthRequest getAuthRequest(long id) {
        return (AuthRequest)find(authRequests, id);
    }

    public AuthRequest getAuthRequest(String remoteId) {
        synchronized(authRequests) {
            for(AuthRequest authRequest : authRequests) {
                // Requests with a null remote id never match.
                if(authRequest.getRemoteId() != null && authRequest.getRemoteId().equals(remoteId)) {
                    return authRequest;
                }
            }
        }
        return null;
    }

    /**
     * Auth requests whose param key holds value, e.g. ("ORDER_REMOTE_ID", order remote id).
     */
    public Enumeration<AuthRequest> getAuthRequests(String key, String value) {
        Vector<AuthRequest> result = new Vector<AuthRequest>();
        synchronized(authRequests) {
            for(AuthRequest authRequest : authRequests) {
                // Requests without that param are skipped, and a null value matches nothing.
                if(authRequest.getParam(key) != null && authRequest.getParam(key).equals(value)) {
                    result.addElement(authRequest);
                }
            }
        }
        return result.elements();
    }

    /**
     * The store's orders. This store manages none itself; a subclass that has an order manager
     * returns its orders.
     */
    public Enumeration getOrders() {
        return new Vector().elements();
    }

    public CustomerOrder getOrder(String remoteId) {
        // Searches whatever getOrders returns. In this class that is always empty, so the result
        // is null unless a subclass supplies orders.
        for(Enumeration e = getOrders(); e.hasMoreElements();) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            if(order.getRemoteId() != null && order.getRemoteId().equals(remoteId)) {
                return order;
            }
        }
        return null;
    }

    public Payment getPayment(String remoteId) {
        for(Enumeration e = getOrders(); e.hasMoreElements();) {
            // Asks each order for the payment; the first order that has it wins.
            Payment payment = ((CustomerOrder)e.nextElement()).getPayment(remoteId);
            if(payment != null) {
                return payment;
            }
        }
        return null;
    }

    // End auth requests and orders

    // Begin attendance

    public Object getAttendanceLock() {
        return attendanceLock;
    }

    public void add(Attendance a) {
        // A user's set is created on the first add. The TreeSet uses Attendance's ordering, so a
        // record that compares equal to one already held is not added.
        if(a != null) {
            synchronized(attendanceLock) {
                TreeSet<Attendance> list = attendance.get(a.getUser());
                if(list == null) {
                    list = new TreeSet<Attendance>();
                    attendance.put(a.getUser(), list);
                }
                list.add(a);
            }
        }
    }

    public Enumeration<Attendance> getAttendance() {
        Vector<Attendance> result = new Vector<Attendance>();
        synchronized(attendanceLock) {
            // Flattens every user's set; users come in Hashtable order, and each user's records in
            // their sorted order.
            for(TreeSet<Attendance> list : attendance.values()) {
                result.addAll(list);
            }
        }
        return result.elements();
    }

    public Vector<Attendance> getAttendanceVector(User user) {
        synchronized(attendanceLock) {
            TreeSet<Attendance> list = attendance.get(user);
            // Returns a copy, so callers can iterate without holding the lock.
            return list == null ? new Vector<Attendance>() : new Vector<Attendance>(list);
        }
    }

    public Attendance getAttendance(long id) {
        // Scans a flattened copy; the first record with the id wins.
        for(Enumeration<Attendance> e = getAttendance(); e.hasMoreElements();) {
            Attendance a = e.nextElement();
            if(a.getId() == id) {
                return a;
            }
        }
        return null;
    }

    public Attendance getAttendance(String remoteId) {
        for(Enumeration<Attendance> e = getAttendance(); e.hasMoreElements();) {
            Attendance a = e.nextElement();
            if(a.getRemoteId() != null && a.getRemoteId().equals(remoteId)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The user's attendance that started at start.
     */
    public Attendance getAttendance(User user, Date start) {
        for(Attendance a : getAttendanceVector(user)) {
            // Compares millisecond times; a null start matches only a record whose start is also
            // null.
            if(a.getStart() == null ? start == null : start != null && a.getStart().getTime() == start.getTime()) {
                return a;
            }
        }
        return null;
    }

    /**
     * The user's latest attendance, null when there is none.
     */
    public Attendance getAttendance(User user) {
        synchronized(attendanceLock) {
            TreeSet<Attendance> list = attendance.get(user);
            // last() is the greatest record in Attendance's ordering.
            return list == null || list.isEmpty() ? null : list.last();
        }
    }

    public Attendance getClockedInAttendance(User user) {
        // The first clocked-in record in the user's sorted order is returned.
        for(Attendance a : getAttendanceVector(user)) {
            if(a.isClockedIn()) {
                return a;
            }
        }
        return null;
    }

    public boolean isClockedIn(User user) {
        return getClockedInAttendance(user) != null;
    }

    // End attendance

    // Begin cash in/out

    public Object getCashInOutLock() {
        return cashInOutLock;
    }

    /**
     * A cash in/out already held is not added again.
     */
    public void add(CashInOut c) {
        synchronized(cashInOutLock) {
            // Checking and adding under one hold of the lock keeps two threads from adding the
            // same record twice.
            if(c != null && !cashInOut.contains(c)) {
                cashInOut.addElement(c);
            }
        }
    }

    public Enumeration<CashInOut> getCashInOut() {
        synchronized(cashInOutLock) {
            // The copy is taken under the lock, so the caller's enumeration is unaffected by later
            // adds and removes.
            return new Vector<CashInOut>(cashInOut).elements();
        }
    }

    public CashInOut getCashInOut(long id) {
        synchronized(cashInOutLock) {
            for(CashInOut c : cashInOut) {
                if(c.getId() == id) {
                    return c;
                }
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        // Null-safe equals: two nulls match, and null never matches a non-null value.
        return a == null ? b == null : a.equals(b);
    }

    private static boolean sameSecond(Date a, Date b) {
        // Both dates are cut to whole seconds. Example: 12:00:00.200 and 12:00:00.900 match, but
        // 12:00:00.900 and 12:00:01.100 do not.
        return a == null ? b == null : b != null && a.getTime() / 1000 == b.getTime() / 1000;
    }

    /**
     * By id first (unless -1); otherwise as getCashInOut(user, cashInDate, cashDrawer, cashOutDate).
     */
    public CashInOut getCashInOut(long id, User user, Date cashInDate, CashDrawer cashDrawer, Date cashOutDate) {
        synchronized(cashInOutLock) {
            // Both lookups run under one hold of the lock, which Java lets the nested calls take
            // again, so the fallback sees the same list as the id lookup.
            CashInOut result = id == -1 ? null : getCashInOut(id);
            return result == null ? getCashInOut(user, cashInDate, cashDrawer, cashOutDate) : result;
        }
    }

    /**
     * The record of that user, cash-in date and cash drawer whose cash-out date is the same or not
     * yet set. Dates compare to the second.
     */
    public CashInOut getCashInOut(User user, Date cashInDate, CashDrawer cashDrawer, Date cashOutDate) {
        synchronized(cashInOutLock) {
            CashInOut result = null;
            // The loop stops at the first match. A record not yet cashed out matches any
            // cashOutDate, including null.
            for(Iterator<CashInOut> i = cashInOut.iterator(); result == null && i.hasNext();) {
                CashInOut c = i.next();
                if(same(c.getUser(), user) && sameSecond(c.getCashInDate(), cashInDate) && same(c.getCashDrawer(), cashDrawer) &&
                        (c.getCashOutDate() == null || sameSecond(c.getCashOutDate(), cashOutDate))) {
                    result = c;
                }
            }
            return result;
        }
    }

    /**
     * The cash in/out linked to the attendance.
     */
    public CashInOut getCashInOut(Attendance a) {
        synchronized(cashInOutLock) {
            for(CashInOut c : cashInOut) {
                // a must not be null; records with a null attendance remote id never match.
                if(c.getAttendanceRemoteId() != null && c.getAttendanceRemoteId().equals(a.getRemoteId())) {
                    return c;
                }
            }
        }
        return null;
    }

    public Vector<CashInOut> getCashInOut(CashDrawer cashDrawer) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        synchronized(cashInOutLock) {
            for(CashInOut c : cashInOut) {
                // cashDrawer must not be null; records without a drawer never match.
                if(cashDrawer.equals(c.getCashDrawer())) {
                    result.addElement(c);
                }
            }
        }
        return result;
    }

    public Vector<CashInOut> getCashInOut(User user) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        synchronized(cashInOutLock) {
            for(CashInOut c : cashInOut) {
                if(user.equals(c.getUser())) {
                    result.addElement(c);
                }
            }
        }
        return result;
    }

    private static boolean isCashedInToCashDrawer(CashInOut c) {
        // Cashed in means a drawer and a cash-in date are set and there is no cash-out date yet.
        return c.getCashDrawer() != null && c.getCashInDate() != null && c.getCashOutDate() == null;
    }

    /**
     * Not locked; callers that need the list stable take the cash in/out lock.
     */
    private Vector<CashInOut> findCashedInCashInOut(User user, CashDrawer cashDrawer) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        // Scans a copy of cashInOut, so the loop cannot be broken by a concurrent change even
        // without the lock. A null user or drawer acts as a wildcard.
        for(CashInOut c : new Vector<CashInOut>(cashInOut)) {
            if(isCashedInToCashDrawer(c) && (user == null || user.equals(c.getUser())) && (cashDrawer == null || cashDrawer.equals(c.getCashDrawer()))) {
                result.addElement(c);
            }
        }
        return result;
    }

    private Vector<CashInOut> getCashedInCashInOut(User user, CashDrawer cashDrawer, boolean lock) {
        // lock false serves the NoLock variants, for callers that do not take cashInOutLock here.
        if(lock) {
            synchronized(cashInOutLock) {
                return findCashedInCashInOut(user, cashDrawer);
            }
        }
        return findCashedInCashInOut(user, cashDrawer);
    }

    /**
     * Cash in/outs of cash drawers that are cashed in and not yet cashed out.
     */
    public Vector<CashInOut> getCashedInCashInOut() {
        return getCashedInCashInOut(null, null, true);
    }

    public Vector<CashInOut> getCashedInCashInOut(CashDrawer cashDrawer) {
        return getCashedInCashInOut(null, cashDrawer, true);
    }

    public Vector<CashInOut> getCashedInCashInOut(User user) {
        return getCashedInCashInOut(user, null, true);
    }

    public CashInOut getCashedInCashInOut(User user, CashDrawer cashDrawer) {
        Vector<CashInOut> v = getCashedInCashInOut(user, cashDrawer, true);
        // When several records match, the first in list order wins.
        return v.isEmpty() ? null : v.firstElement();
    }

    public boolean isCashedIn(CashDrawer cashDrawer) {
        return !getCashedInCashInOut(cashDrawer).isEmpty();
    }

    public boolean isCashedIn(User user, CashDrawer cashDrawer) {
        return getCashedInCashInOut(user, cashDrawer) != null;
    }

    private Vector<CashDrawer> getCashedInCashDrawers(User user, Terminal terminal, boolean lock) {
        Vector<CashDrawer> result = new Vector<CashDrawer>();
        // terminal must not be null. Each drawer is tested once, so it appears once however many
        // records it has.
        for(CashDrawer cashDrawer : terminal.getCashDrawersVector()) {
            if(!getCashedInCashInOut(user, cashDrawer, lock).isEmpty()) {
                result.addElement(cashDrawer);
            }
        }
        return result;
    }

    /**
     * The terminal's cash drawers that are cashed in.
     */
    public Vector<CashDrawer> getCashedInCashDrawers(Terminal terminal) {
        return getCashedInCashDrawers(null, terminal, true);
    }

    /**
     * Same as getCashedInCashDrawers, without taking the cash in/out lock.
     */
    public Vector<CashDrawer> getCashedInCashDrawersNoLock(Terminal terminal) {
        return getCashedInCashDrawers(null, terminal, false);
    }

    /**
     * The terminal's cash drawers the user is cashed in to.
     */
    public Vector<CashDrawer> getCashedInCashDrawers(User user, Terminal terminal) {
        return getCashedInCashDrawers(user, terminal, true);
    }

    public boolean isCashedIn(Terminal terminal) {
        return !getCashedInCashDrawers(terminal).isEmpty();
    }

    public boolean isCashedInNoLock(Terminal terminal) {
        return !getCashedInCashDrawersNoLock(terminal).isEmpty();
    }

    private Vector<CashInOut> getCashedOut(User user, int kind) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        synchronized(cashInOutLock) {
            for(CashInOut c : cashInOut) {
                // kind picks the filter: 0 every cashed-out record, 1 drawer cash-outs, 2 user
                // cash-outs outside a tip pool, 3 tip pool records. Any other kind matches
                // nothing. A null user matches all users.
                if(c.getCashOutDate() != null && (user == null || user.equals(c.getUser())) &&
                        (kind == 0 ||
                         kind == 1 && c.isCashDrawerCashOut() ||
                         kind == 2 && c.isUserCashOut() && !c.hasTipPool() ||
                         kind == 3 && c.hasTipPool())) {
                    result.addElement(c);
                }
            }
        }
        return result;
    }

    /**
     * Every cash in/out with a cash-out date.
     */
    public Vector<CashInOut> getCashedOutCashInOut() {
        return getCashedOut(null, 0);
    }

    /**
     * Cash drawer cash-outs (deassignments left out).
     */
    public Vector<CashInOut> getCashedOutCashDrawerCashInOut() {
        return getCashedOut(null, 1);
    }

    public Vector<CashInOut> getCashedOutCashDrawerCashInOut(User user) {
        return getCashedOut(user, 1);
    }

    /**
     * User cash-outs that are not part of a tip pool.
     */
    public Vector<CashInOut> getCashedOutUserCashInOut() {
        return getCashedOut(null, 2);
    }

    public Vector<CashInOut> getCashedOutUserCashInOut(User user) {
        return getCashedOut(user, 2);
    }

    public Vector<CashInOut> getCashedOutTipPoolCashInOut() {
        return getCashedOut(null, 3);
    }

    /**
     * The latest user cash-out date of the user, null when there is none.
     */
    public Date getMaxUserCashOutDate(User user) {
        return getPreviousUserCashOutDate(user, null);
    }

    /**
     * The latest user cash-out date of the user before date (any date when null).
     */
    public Date getPreviousUserCashOutDate(User user, Date date) {
        Date result = null;
        for(CashInOut c : getCashedOut(user, 0)) {
            // Strictly before date, so a cash-out at exactly date is skipped. Example: user
            // cash-outs at 9:00 and 11:00 with date 11:00 give 9:00. Unlike kind 2, tip pool user
            // cash-outs count here.
            if(c.isUserCashOut() && (date == null || c.getCashOutDate().getTime() < date.getTime()) &&
                    (result == null || c.getCashOutDate().getTime() > result.getTime())) {
                result = c.getCashOutDate();
            }
        }
        return result;
    }

    public void addCashedOutSubTotal(String paymentRemoteId, CashInOut c) {
        // Hashtable refuses nulls, so both the remote id and the cash in/out must be non-null; a
        // second put for one payment replaces the first.
        paymentsCashedOutSubTotal.put(paymentRemoteId, c);
    }

    public void removeCashedOutSubTotal(String paymentRemoteId) {
        paymentsCashedOutSubTotal.remove(paymentRemoteId);
    }

    public boolean isCashedOutSubTotal(String paymentRemoteId) {
        return paymentsCashedOutSubTotal.containsKey(paymentRemoteId);
    }

    public void addCashedOutGratuityAndTip(String paymentRemoteId, CashInOut c) {
        paymentsCashedOutGratuityAndTip.put(paymentRemoteId, c);
    }

    public void removeCashedOutGratuityAndTip(String paymentRemoteId) {
        paymentsCashedOutGratuityAndTip.remove(paymentRemoteId);
    }

    public boolean isCashedOutGratuityAndTip(String paymentRemoteId) {
        return paymentsCashedOutGratuityAndTip.containsKey(paymentRemoteId);
    }

    /**
     * Petty cash entries compare by content, so they are held in a list.
     */
    public void addCashedOutPettyCash(CashInOutPettyCash pc, CashInOut c) {
        // Stored once per equal entry through addNew.
        addNew(pettyCash, pc);
    }

    public void removeCashedOutPettyCash(CashInOutPettyCash pc) {
        pettyCash.remove(pc);
    }

    public boolean isCashedOutPettyCash(CashInOutPettyCash pc) {
        return pettyCash.contains(pc);
    }

    // End cash in/out

    // Begin tip pools

    private Vector<CashInOut> getTipPoolCashInOut(String remoteId, String name, User user, boolean cashedInOnly) {
        Vector<CashInOut> result = new Vector<CashInOut>();
        synchronized(cashInOutLock) {
            for(CashInOut c : cashInOut) {
                // Each null filter acts as a wildcard; with cashedInOnly, only records without a
                // cash-out date are kept.
                if(c.hasTipPool() && (remoteId == null || remoteId.equals(c.getTipPoolRemoteId())) &&
                        (name == null || name.equals(c.getTipPoolName())) &&
                        (user == null || user.equals(c.getUser())) &&
                        (!cashedInOnly || c.getCashOutDate() == null)) {
                    result.addElement(c);
                }
            }
        }
        return result;
    }

    /**
     * Every cash in/out of the tip pool.
     */
    public Vector<CashInOut> getTipPoolCashInOut(String tipPoolRemoteId) {
        return getTipPoolCashInOut(tipPoolRemoteId, null, null, false);
    }

    public Vector<CashInOut> getTipPoolCashInOutByName(String tipPoolName) {
        return getTipPoolCashInOut(null, tipPoolName, null, false);
    }

    /**
     * Every tip pool cash in/out of the user.
     */
    public Vector<CashInOut> getTipPoolCashInOut(User user) {
        return getTipPoolCashInOut(null, null, user, false);
    }

    /**
     * The tip pool's cash in/outs not yet cashed out.
     */
    public Vector<CashInOut> getCashedInTipPoolCashInOut(String tipPoolRemoteId) {
        return getTipPoolCashInOut(tipPoolRemoteId, null, null, true);
    }

    /**
     * The user's tip pool cash in/out not yet cashed out, null when there is none.
     */
    public CashInOut getCashedInTipPoolCashInOut(User user) {
        Vector<CashInOut> v = getTipPoolCashInOut(null, null, user, true);
        return v.isEmpty() ? null : v.firstElement();
    }

    public boolean isCashedInTipPool(User user) {
        return getCashedInTipPoolCashInOut(user) != null;
    }

    public boolean isTipPool(String tipPoolName) {
        return !getTipPoolCashInOutByName(tipPoolName).isEmpty();
    }

    /**
     * A pool with cash in/outs none of which is still cashed in.
     */
    public boolean isTipPoolCashedOut(String tipPoolRemoteId) {
        // A pool without any records does not count as cashed out.
        return !getTipPoolCashInOut(tipPoolRemoteId).isEmpty() && getCashedInTipPoolCashInOut(tipPoolRemoteId).isEmpty();
    }

    public boolean isTimeBasedTipPool(String tipPoolRemoteId) {
        for(CashInOut c : getTipPoolCashInOut(tipPoolRemoteId)) {
            if(c.isTipPoolTimeBased()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tip pools with an active member (CashInOut.isActiveTipPool), remote id to name.
     */
    public Hashtable<String, String> getActiveTipPools() {
        Hashtable<String, String> pools = new Hashtable<String, String>();
        synchronized(cashInOutLock) {
            for(CashInOut c : cashInOut) {
                if(c.isActiveTipPool()) {
                    // A pool without a name maps to "", because Hashtable refuses null values; a
                    // later record with the same remote id overwrites the earlier entry.
                    pools.put(c.getTipPoolRemoteId(), c.getTipPoolName() == null ? "" : c.getTipPoolName());
                }
            }
        }
        return pools;
    }

    public boolean isPartOfActiveTipPool(User user) {
        for(CashInOut c : getTipPoolCashInOut(user)) {
            if(c.isActiveTipPool()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The users of the tip pool, each once.
     */
    public Vector<User> getTipPoolUsers(String tipPoolRemoteId) {
        Vector<User> result = new Vector<User>();
        for(CashInOut c : getTipPoolCashInOut(tipPoolRemoteId)) {
            // Keeps each user once, in the order of first appearance, and skips records without a
            // user.
            if(c.getUser() != null && !result.contains(c.getUser())) {
                result.addElement(c.getUser());
            }
        }
        return result;
    }

    /**
     * The cash tips recorded on the tip pool's cash in/outs so far.
     */
    public long getTipPoolCashTipGrandTotal(String tipPoolRemoteId) {
        long total = 0;
        for(CashInOut c : getTipPoolCashInOut(tipPoolRemoteId)) {
            // Sums over every record of the pool, cashed in or out.
            total += c.getTipPoolCashTipTotal();
        }
        return total;
    }

    /**
     * The cash due of the tip pool's cash in/outs, summed per currency code.
     */
    public TreeMap<String, Long> getTipPoolCashDueTotal(String tipPoolRemoteId, boolean payOutNonCashTips, boolean payOutDeliveryCharges) {
        TreeMap<String, Long> totals = new TreeMap<String, Long>();
        for(CashInOut c : getTipPoolCashInOut(tipPoolRemoteId)) {
            Long total = totals.get(c.getCurrencyCode());
            // Summed per currency; for example, USD records owing 500 and 300 and an EUR record
            // owing 200 give {EUR=200, USD=800}.
            totals.put(c.getCurrencyCode(), (total == null ? 0 : total.longValue()) + c.getCashDue(payOutNonCashTips, payOutDeliveryCharges));
        }
        return totals;
    }

    // End tip pools

    // Begin Params
    @Override
    public String addParam(String key, String value) {
        String oldValue = params.addParam(key, value);
        // Flags updated when the key is new or its value changed, so re-adding the same value
        // leaves the flag untouched.
        if(oldValue == null || !oldValue.equals(value)) {
            updated = true;
        }
        return oldValue;
    }

    @Override
    public String removeParam(String key) {
        String value = params.removeParam(key);
        // Only removing a key that was present flags updated.
        if(value != null) {
            updated = true;
        }
        return value;
    }

    @Override
    public String addBooleanParam(String key, boolean value) {
        // false removes the key instead of storing "false"; getBooleanParam reads both cases back
        // as false.
        return value ? addParam(key, "true") : removeParam(key);
    }

    @Override
    public boolean getBooleanParam(String key) {
        // Only "true", ignoring case, gives true; a missing key gives null, which parseBoolean
        // reads as false.
        return Boolean.parseBoolean(getParam(key));
    }

    @Override
    public String addTransientParam(String key, String value) {
        // Always flags updated, even when the value does not change.
        updated = true;
        return params.addTransientParam(key, value);
    }

    @Override
    public String removeTransientParam(String key) {
        // Only removing a transient key that was present flags updated.
        String oldValue = params.removeTransientParam(key);
        if(oldValue != null) {
            updated = true;
        }
        return oldValue;
    }

    @Override
    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    @Override
    public boolean containsTransientKey(String key) {
        return params.containsTransientKey(key);
    }

    @Override
    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }

    @Override
    public boolean containsValue(String value) {
        return params.containsValue(value);
    }

    @Override
    public boolean equalsParams(HashMap params) {
        return this.params.equalsParams(params);
    }

    @Override
    public String getParam(String key) {
        return params.getParam(key);
    }

    @Override
    public int getParamCount() {
        return params.getParamCount();
    }

    @Override
    public int getParamCount(String prefix) {
        return params.getParamCount(prefix);
    }

    @Override
    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    @Override
    public void setParamDateUpdated(Date date) {
        params.setParamDateUpdated(date);
    }

    @Override
    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    @Override
    public Set<String> getParamKeySet(String prefix) {
        return params.getParamKeySet(prefix);
    }

    @Override
    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    @Override
    public Set<String> getParamKeys(String prefix) {
        return params.getParamKeys(prefix);
    }

    @Override
    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    @Override
    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }

    @Override
    public String getTransientParam(String key) {
        return params.getTransientParam(key);
    }

    @Override
    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

    @Override
    public int getTransientParamCount(String prefix) {
        return params.getTransientParamCount(prefix);
    }

    @Override
    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    @Override
    public void setTransientParamDateUpdated(Date date) {
        params.setTransientParamDateUpdated(date);
    }

    @Override
    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }

    @Override
    public Set<String> getTransientParamKeys(String prefix) {
        return params.getTransientParamKeys(prefix);
    }

    @Override
    public boolean removeAllParams() {
        // Unlike removeParam, this does not set updated.
        return params.removeAllParams();
    }
    // End Params

    /**
     * What the store does with payments of one type. Absent keys read as false.
     */
    public static class PaymentTypeProperties extends MappableAdapter {
        /**
         * Each flag defaults to false, and read overwrites every one of them from the map.
         */
        protected boolean allowCashBack = false;
        protected boolean allowTendered = false;
        protected boolean beforeTaxOnly = false;
        protected boolean customerReceipt = false;
        protected boolean merchantReceipt = false;
        protected boolean promptForReceipt = false;
        protected boolean noGratuityByDefault = false;
        protected boolean noTipLine = false;
        protected boolean openDrawer = false;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            allowCashBack = factory.getBoolean(map, "allowCashBack");
            allowTendered = factory.getBoolean(map, "allowTendered");
            beforeTaxOnly = factory.getBoolean(map, "beforeTaxOnly");
            customerReceipt = factory.getBoolean(map, "customerReceipt");
            merchantReceipt = factory.getBoolean(map, "merchantReceipt");
            promptForReceipt = factory.getBoolean(map, "promptForReceipt");
            noGratuityByDefault = factory.getBoolean(map, "noGratuityByDefault");
            noTipLine = factory.getBoolean(map, "noTipLine");
            openDrawer = factory.getBoolean(map, "openDrawer");
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "allowCashBack", allowCashBack);
            factory.put(map, "allowTendered", allowTendered);
            factory.put(map, "beforeTaxOnly", beforeTaxOnly);
            factory.put(map, "customerReceipt", customerReceipt);
            factory.put(map, "merchantReceipt", merchantReceipt);
            factory.put(map, "promptForReceipt", promptForReceipt);
            factory.put(map, "noGratuityByDefault", noGratuityByDefault);
            factory.put(map, "noTipLine", noTipLine);
            factory.put(map, "openDrawer", openDrawer);
            return map;
        }
    }

    /**
     * A password of the store, kept with the store map ("storePasswords").
     */
    public static class StorePassword extends SerializableAdapter {
    }
}
