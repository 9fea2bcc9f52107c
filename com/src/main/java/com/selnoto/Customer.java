/*
 * Customer extends Contact with named string params and two per-store account maps, and reads and
 * writes itself to nested maps through a MappingFactory. The first map holds order statistics,
 * comps, messages and subscription flags; the second holds track bytes, card number, netOn,
 * allowance and loyalty points. Nearly every per-store accessor first fetches or lazily creates
 * the entry for that Store, then delegates to it. Each setter marks the outer Customer's updated
 * flag only when the value actually changes. Order totals are adjusted through increment and
 * decrement, and loyalty promotion enrolment is recorded through LoyaltyPromotionEnrolled over a
 * JDBC-style Connection, recursing into nested selections.
 */
package com.selnoto;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Params is implemented by delegating to a ParamsAdapter, with mutating calls also setting the
 * inherited updated flag so the customer is known to need saving.
 */
public class Customer extends Contact implements Params {

    /**
     * Holds the persistent and transient key/value params; read replaces the persistent set with
     * the incoming map's "params" entry.
     */
    protected ParamsAdapter params = new ParamsAdapter();
    /**
     * Per-store statistics and settings, keyed by Store; entries are created lazily by
     * getStoreAccountInfo, so any per-store getter adds a key for a store not seen before.
     */
    protected HashMap<Store, Customer.StoreAccountInfo> storeAccountInfo = new HashMap<Store, Customer.StoreAccountInfo>();
    /**
     * Per-store group account data; validate may map several stores to one shared instance, so a
     * change made through one store is then visible through all of them.
     */
    protected HashMap<Store, Customer.CustomerStoreGroupAccountInfo> customerStoreGroupAccountInfo = new HashMap<Store, Customer.CustomerStoreGroupAccountInfo>();

    /**
     * A single static instance shared by every Customer and handed out only through
     * getCustomerSafe.
     */
    protected static final ObjectSafe customerSafe = new ObjectSafe();

    /** Constructor
     */
    public Customer() {
    }

    /** 
     * {@inheritDoc}
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        // Defaults to reading statistics too; the three-argument overload lets callers skip order
        // totals and loyalty counters.
        read(factory, map, true);
    }

    /**
     * Merges the map into this object rather than rebuilding it, so existing per-store entries and
     * their comps are updated in place and keep their identity.
     */
    public void read(MappingFactory factory, Map map, boolean includeStats) throws Exception {
        super.read(factory, map);
        if (getDescription() == null) {
            setDescription("");
        }
        // A missing "params" entry is treated as an empty map, which makes the removal pass below
        // delete every current param.
        Map<String, String> params = (map.get("params") == null ? new HashMap<String, String>() : (Map)map.get("params"));
        // Keys to drop are gathered first and removed afterwards so the param key set is not
        // modified while the loop walks it.
        ArrayList<String> removableKeys = new ArrayList<String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
        // After adding, any key still held that the incoming map lacks is stale; for incoming keys
        // {a, b} and held keys {a, b, c}, only c is removed.
        for (String key : getParamKeySet()) {
            if (!params.containsKey(key)) {
                removableKeys.add(key);
            }
        }
        for (String key : removableKeys) {
            removeParam(key);
        }

        // Map keys are store ids as strings, matching what write produces with Long.toString.
        if (map.get("storeAccountInfo") != null) {
            for (Map.Entry<String, Map> entry : ((Map<String, Map>)map.get("storeAccountInfo")).entrySet()) {
                // Stores are resolved through the factory with the parent's "@url", so the same
                // Store object is reused as the HashMap key across reads.
                com.selnoto.Store store = factory.get(Store.class, entry.getKey(), factory.getString(map, "@url"));
                Customer.StoreAccountInfo info = getStoreAccountInfo(store);
                if (info == null) {
                    info = new StoreAccountInfo();
                    storeAccountInfo.put(store, info);
                }
                // The parent's "@url" is copied into each nested map because the nested read
                // resolves comps with factory.getString(map, "@url") on its own map.
                factory.put(entry.getValue(), "@url", factory.getString(map, "@url"));
                info.read(factory, entry.getValue(), includeStats);
            }
        }

        // Same merge as above for group account data; an entry shared between stores is read once
        // per store key, so the last one read wins.
        if (map.get("customerStoreGroupAccountInfo") != null) {
            for (Map.Entry<String, Map> entry : ((Map<String, Map>)map.get("customerStoreGroupAccountInfo")).entrySet()) {
                com.selnoto.Store store = factory.get(Store.class, entry.getKey(), factory.getString(map, "@url"));
                Customer.CustomerStoreGroupAccountInfo info = getCustomerStoreGroupAccountInfo(store);
                if (info == null) {
                    info = new CustomerStoreGroupAccountInfo();
                    customerStoreGroupAccountInfo.put(store, info);
                }
                factory.put(entry.getValue(), "@url", factory.getString(map, "@url"));
                info.read(factory, entry.getValue(), includeStats);
            }
        }

    }

    /** 
     * {@inheritDoc}
     */
    public Map write(MappingFactory factory, boolean forStorage) {
        return write(factory, forStorage, true);
    }

    /**
     * Mirrors read: params only when present, then the two per-store maps keyed by store id, each
     * nested map written with the same includeStats choice.
     */
    public Map write(MappingFactory factory, boolean forStorage, boolean includeStats) {
        Map map = super.write(factory, forStorage);
        // Params are omitted when empty; read treats the missing key as empty, so the round trip
        // still clears params.
        if (getParamCount() > 0) {
            map.put("params", new HashMap<String, String>(getParams()));   
        }
        // The container map is added before filtering, so when every entry is skipped an empty map
        // is still written.
        if (!storeAccountInfo.isEmpty()) {
            HashMap m = new HashMap();
            map.put("storeAccountInfo", m);
            for (Map.Entry<Store, Customer.StoreAccountInfo> entry : storeAccountInfo.entrySet()) {
                // When the factory is writing on behalf of one Store and asks to limit output to
                // it, other stores' entries are skipped; with entries for stores 3 and 7 and main
                // store 7, only key "7" is written.
                if (factory.getMainMappable() instanceof com.selnoto.Store && factory.limitToMainMappable()) {
                    if (((com.selnoto.Store)factory.getMainMappable()).getId() != entry.getKey().getId()) {
                        continue;
                    }
                }
                m.put(Long.toString(entry.getKey().getId()), entry.getValue().write(factory, includeStats));
            }
        }
        // Uses the same per-store filter as above; an info shared by several stores is written
        // once under each store id.
        if (!customerStoreGroupAccountInfo.isEmpty()) {
            HashMap m = new HashMap();
            map.put("customerStoreGroupAccountInfo", m);
            for (Map.Entry<Store, Customer.CustomerStoreGroupAccountInfo> entry : customerStoreGroupAccountInfo.entrySet()) {
                if (factory.getMainMappable() instanceof com.selnoto.Store && factory.limitToMainMappable()) {
                    if (((com.selnoto.Store)factory.getMainMappable()).getId() != entry.getKey().getId()) {
                        continue;
                    }
                }
                m.put(Long.toString(entry.getKey().getId()), entry.getValue().write(factory, includeStats));
            }
        }
        return map;
    }

	/**
	 * Sets the id
	 * @param id the id
	 */
    public void setId(long id) {
        // An id of -1 is ignored here, so this setter can never reset the id; deleted assigns -1
        // directly to the field instead.
        if (id != -1) {
            super.id = id;
        }
    }

    public static ObjectSafe getCustomerSafe() {
        return customerSafe;
    }

	@Override
	public void resetGeoLocationInfo() {
		// After the inherited location reset, every store's driving directions are cleared as
		// well, each clear marking the customer updated if it had a value.
		super.resetGeoLocationInfo();
		for (StoreAccountInfo sai : storeAccountInfo.values()) {
			sai.setDrivingDirections(null);
		}
	}
	
    /**
     * Never returns null: a missing entry is created and stored, so callers may chain onto the
     * result without checks.
     */
    protected StoreAccountInfo getStoreAccountInfo(Store store) {
        StoreAccountInfo info = storeAccountInfo.get(store);
        if (info == null) {
            info = new StoreAccountInfo();
            storeAccountInfo.put(store, info);
        }
        return info;
    }

    /**
     * Returns the live key set of the map, so it reflects stores added later by lazy lookups or
     * validate.
     */
    public Set<Store> getStoreAccountStores() {
        return storeAccountInfo.keySet();
    }

    /**
     * Fills in an empty StoreAccountInfo for each listed store that has none, and marks the
     * customer updated only when something was added.
     */
    private void validateStoreAccountInfo(Vector<Store> stores) {
        // The containsAll test skips the loop entirely in the common case where every store
        // already has an entry.
        if (!storeAccountInfo.keySet().containsAll(stores)) {
            for (Enumeration elements = stores.elements(); elements.hasMoreElements();) {
                Store s = (Store)elements.nextElement();
                if (!storeAccountInfo.containsKey(s)) {
                    storeAccountInfo.put(s, new StoreAccountInfo());
                    updated = true;
                }
            }
        }
    }

    protected CustomerStoreGroupAccountInfo getCustomerStoreGroupAccountInfo(Store store) {
        CustomerStoreGroupAccountInfo info = customerStoreGroupAccountInfo.get(store);
        if (info == null) {
            info = new CustomerStoreGroupAccountInfo();
            customerStoreGroupAccountInfo.put(store, info);
        }
        return info;
    }

    public Set<Store> getCustomerStoreGroupAccountStores() {
        return customerStoreGroupAccountInfo.keySet();
    }

    /**
     * Gives every listed store lacking group data the same instance, reusing the first existing
     * entry found among the listed stores or else one new shared entry.
     */
    private void validateCustomerStoreGroupAccountInfo(Vector<Store> stores) {
        if (!customerStoreGroupAccountInfo.keySet().containsAll(stores)) {
            CustomerStoreGroupAccountInfo info = null;
            // The loop stops as soon as any listed store yields an existing entry; for stores A,
            // B, C where only B has data, B's info is chosen and also put under A and C.
            for (Enumeration elements = stores.elements(); elements.hasMoreElements() && info == null;) {
                Store s = (Store)elements.nextElement();
                info = customerStoreGroupAccountInfo.get(s);
            }
            if (info == null) {
                info = new CustomerStoreGroupAccountInfo();
            }
            // Only missing stores receive the chosen info; existing entries that differ from it
            // are left as they are.
            for (Enumeration elements = stores.elements(); elements.hasMoreElements();) {
                Store s = (Store)elements.nextElement();
                if (!customerStoreGroupAccountInfo.containsKey(s)) {
                    customerStoreGroupAccountInfo.put(s, info);
                    updated = true;
                }
            }
        }
    }

    /**
     * Ensures each of the given stores has both kinds of account entry before callers rely on
     * them.
     */
    public void validate(Vector<Store> stores) {
        validateStoreAccountInfo(stores);
        validateCustomerStoreGroupAccountInfo(stores);
    }

    /**
     * Group-level fields such as track bytes, netOn, allowance, card number and loyalty points go
     * through the group map, while order statistics and comps go through the store map.
     */
    public void setTrack1(Store store, byte[] track1) {
        getCustomerStoreGroupAccountInfo(store).setTrack1(track1);
    }

    public byte[] getTrack1(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getTrack1();
    }

    public void setTrack2(Store store, byte[] track2) {
        getCustomerStoreGroupAccountInfo(store).setTrack2(track2);
    }

    public byte[] getTrack2(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getTrack2();
    }

    public void setTrack3(Store store, byte[] track3) {
        getCustomerStoreGroupAccountInfo(store).setTrack3(track3);
    }

    public byte[] getTrack3(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getTrack3();
    }

    public void setNetOn(Store store, int netOn) {
        getCustomerStoreGroupAccountInfo(store).setNetOn(netOn);
    }

    public int getNetOn(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getNetOn();
    }

    public void setAllowance(Store store, boolean allowance) {
        getCustomerStoreGroupAccountInfo(store).setAllowance(allowance);
    }

    public boolean isAllowance(Store store) {
        return getCustomerStoreGroupAccountInfo(store).isAllowance();
    }

    public void setCardNumber(Store store, String cardNumber) {
        getCustomerStoreGroupAccountInfo(store).setCardNumber(cardNumber);
    }

    public String getCardNumber(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getCardNumber();
    }

    /**
     * Driving directions, comp percentage, totals, messages, comps and subscription flags are kept
     * per individual store in storeAccountInfo.
     */
    public void setDrivingDirections(Store store, String drivingDirections) {
        getStoreAccountInfo(store).setDrivingDirections(drivingDirections);
    }
    
    public String getDrivingDirections(Store store) {
        return getStoreAccountInfo(store).getDrivingDirections();
    }
    
    public void setCompPercentage(Store store, int compPercentage) {
        getStoreAccountInfo(store).setCompPercentage(compPercentage);
    }

    public int getCompPercentage(Store store) {
        return getStoreAccountInfo(store).getCompPercentage();
    }

    public void setLoyaltyPoints(Store store, int loyaltyPoints) {
        getCustomerStoreGroupAccountInfo(store).setLoyaltyPoints(loyaltyPoints);
    }

    public void setLifetimeLoyaltyPoints(Store store, int lifetimeLoyaltyPoints) {
        getCustomerStoreGroupAccountInfo(store).setLifetimeLoyaltyPoints(lifetimeLoyaltyPoints);
    }

    public int getLoyaltyPoints(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getLoyaltyPoints();
    }

    public int getLifetimeLoyaltyPoints(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getLifetimeLoyaltyPoints();
    }

    /**
     * Updates both per-store records under the Customer's lock and returns the loyalty points
     * earned from the group record, which is zero when the loyalty module is off.
     */
    public synchronized int increment(CustomerOrder order, Store store) {
        getStoreAccountInfo(store).increment(order, store);
        return getCustomerStoreGroupAccountInfo(store).increment(order, store);
    }

    /**
     * Reverses increment for both records; the value returned is the negated point count from the
     * group record.
     */
    public synchronized int decrement(CustomerOrder order, Store store) {
        getStoreAccountInfo(store).decrement(order, store);
        return getCustomerStoreGroupAccountInfo(store).decrement(order, store);
    }

    /**
     * Synchronized on the Customer, whereas the inner setOrders locks the StoreAccountInfo, so the
     * two locks guard different monitors.
     */
    public synchronized void setOrders(Store store, int orders) {
        getStoreAccountInfo(store).setOrders(orders);
    }

    public synchronized int getOrders(Store store) {
        return getStoreAccountInfo(store).getOrders();
    }
        
    public long getTotalGratuity(Store store) {
        return getStoreAccountInfo(store).getTotalGratuity();
    } 

    public void setTotalGratuity(Store store, long totalGratuity) {
        getStoreAccountInfo(store).setTotalGratuity(totalGratuity);
    } 

    public long getTotalTip(Store store) {
        return getStoreAccountInfo(store).getTotalTip();
    } 

    public void setTotalTip(Store store, long totalTip) {
        getStoreAccountInfo(store).setTotalTip(totalTip);
    } 

    public long getTotal(Store store) {
        return getStoreAccountInfo(store).getTotal();
    } 

    public void setTotal(Store store, long total) {
        getStoreAccountInfo(store).setTotal(total);
    } 

    public long getTotalTax(Store store) {
        return getStoreAccountInfo(store).getTotalTax();
    } 

    public void setTotalTax(Store store, long totalTax) {
        getStoreAccountInfo(store).setTotalTax(totalTax);
    } 

    public long getTotalComp(Store store) {
        return getStoreAccountInfo(store).getTotalComp();
    } 

    public void setTotalComp(Store store, long totalComp) {
        getStoreAccountInfo(store).setTotalComp(totalComp);
    } 

    public long getTotalDiscount(Store store) {
        return getStoreAccountInfo(store).getTotalDiscount();
    } 

    public void setTotalDiscount(Store store, long totalDiscount) {
        getStoreAccountInfo(store).setTotalDiscount(totalDiscount);
    } 

    public void setMessage(Store store, String message) {
        getStoreAccountInfo(store).setMessage(message);
    }

    public String getMessage(Store store) {
        return getStoreAccountInfo(store).getMessage();
    }

    public Date getDateLastOrder(Store store) {
        return getStoreAccountInfo(store).getDateLastOrder();
    }
    
    public void setDateLastOrder(Store store, Date dateLastOrder) {
        getStoreAccountInfo(store).setDateLastOrder(dateLastOrder);
    }

    public Date getDateLastLoyalty(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getDateLastLoyalty();
    }

    public void setDateLastLoyalty(Store store, Date dateLastLoyalty) {
        getCustomerStoreGroupAccountInfo(store).setDateLastLoyalty(dateLastLoyalty);
    }

    /**
     * expiresAfter is a number of days added to the last loyalty date; with no loyalty date
     * recorded the points never count as expired.
     */
    public boolean isLoyaltyPointsExpired(Store store, int expiresAfter) {
        return getCustomerStoreGroupAccountInfo(store).isLoyaltyPointsExpired(expiresAfter);
    }

    /**
     * The enumeration walks the store's live comps vector.
     */
    public Enumeration getComps(Store store) {
        return getStoreAccountInfo(store).getComps();
    }

    public Vector<Comp> getCompsVector(Store store) {
        return getStoreAccountInfo(store).getCompsVector();
    }

    public boolean contains(Store store, Comp comp) {
        return getStoreAccountInfo(store).contains(comp);
    }

    /**
     * Matches by comp id rather than object identity, unlike contains.
     */
    public boolean containsComp(Store store, long compId) {
        return getStoreAccountInfo(store).containsComp(compId);
    }

    /**
     * Null comps and comps already present are ignored by the inner add.
     */
    public synchronized void add(Store store, Comp comp) {
        getStoreAccountInfo(store).add(comp);
    }

    public synchronized void remove(Store store, Comp comp) {
        getStoreAccountInfo(store).remove(comp);
    }

    public synchronized void removeAllComps(Store store) {
        getStoreAccountInfo(store).removeAllComps();
    }

    public int getCompCount(Store store) {
        return getStoreAccountInfo(store).getCompCount();
    }

    public void setSubscribe(Store store, boolean subscribe) {
        getStoreAccountInfo(store).setSubscribe(subscribe);
    } 

    public boolean isSubscribe(Store store) {
        return getStoreAccountInfo(store).isSubscribe();
    }

    public void setUnsubscribe(Store store, boolean unsubscribe) {
        getStoreAccountInfo(store).setUnsubscribe(unsubscribe);
    }

    public boolean isUnsubscribe(Store store) {
        return getStoreAccountInfo(store).isUnsubscribe();
    }

    /**
     * Reacts only to events whose source is this customer; other events are ignored.
     */
    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            // A Date payload marks the customer disabled at that time and keeps the id, while any
            // other payload resets the creation and update times to now and sets the id to -1.
            if (event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date)event.getData();
                dateUpdated = (Date)event.getData();
            } else {
                Date date = new Date();
                dateCreated = date;
                dateUpdated = date; 
                // Writes the field directly because setId ignores -1.
                id = -1;
            }
            // Cleared in both branches, so the state set here is not itself seen as a pending
            // change.
            updated = false;
        }
    }

    /**
     * Compares contact fields, then requires both per-store maps to have identical key sets and
     * equivalent entries; order statistics, comps, messages and loyalty points are not part of the
     * comparison.
     */
    public boolean isEquivalent(Object obj) {
        boolean equivalent = false;
        // getClass().isInstance accepts the same class or any subclass of this object's runtime
        // class.
        if (getClass().isInstance(obj)) {
            Customer customer = (Customer)obj;
            // Each string pair goes through StringUtils.getNonNullValue before equals, so two
            // nulls match without a separate null test; the date of birth needs the explicit check
            // because it is not a string.
            equivalent = StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(customer.getName())) && 
                         StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(customer.getDescription())) && 
                         StringUtils.getNonNullValue(title).equals(StringUtils.getNonNullValue(customer.getTitle())) && 
                         StringUtils.getNonNullValue(firstName).equals(StringUtils.getNonNullValue(customer.getFirstName())) && 
                         StringUtils.getNonNullValue(middleInitial).equals(StringUtils.getNonNullValue(customer.getMiddleInitial())) && 
                         StringUtils.getNonNullValue(lastName).equals(StringUtils.getNonNullValue(customer.getLastName())) && 
                         StringUtils.getNonNullValue(emailAddress).equals(StringUtils.getNonNullValue(customer.getEmailAddress())) && 
                         StringUtils.getNonNullValue(homeNumber).equals(StringUtils.getNonNullValue(customer.getHomeNumber())) && 
                         StringUtils.getNonNullValue(cellNumber).equals(StringUtils.getNonNullValue(customer.getCellNumber())) && 
                         ((dateOfBirth == null && customer.getDateOfBirth() == null) || (dateOfBirth != null && customer.getDateOfBirth() != null && dateOfBirth.equals(customer.getDateOfBirth()))) && 
                         StringUtils.getNonNullValue(address).equals(StringUtils.getNonNullValue(customer.getAddress())) && 
                         StringUtils.getNonNullValue(city).equals(StringUtils.getNonNullValue(customer.getCity())) && 
                         StringUtils.getNonNullValue(state).equals(StringUtils.getNonNullValue(customer.getState())) && 
                         StringUtils.getNonNullValue(postalCode).equals(StringUtils.getNonNullValue(customer.getPostalCode())) && 
                         StringUtils.getNonNullValue(latitude).equals(StringUtils.getNonNullValue(customer.getLatitude())) && 
                         StringUtils.getNonNullValue(longitude).equals(StringUtils.getNonNullValue(customer.getLongitude())) && 
                         StringUtils.getNonNullValue(password).equals(StringUtils.getNonNullValue(customer.getPassword()));
            if (equivalent) {
                // Checking containment in both directions proves the key sets are equal, which
                // also guarantees the lookup on the other customer below finds an existing entry
                // instead of creating one.
                if (storeAccountInfo.keySet().containsAll(customer.storeAccountInfo.keySet()) && 
                    customer.storeAccountInfo.keySet().containsAll(storeAccountInfo.keySet())) {
                    loop:
                    for (Iterator iter = storeAccountInfo.keySet().iterator(); iter.hasNext();) {
                        Store store = (Store)iter.next();
                        StoreAccountInfo sai = customer.getStoreAccountInfo(store);
                        if (!storeAccountInfo.get(store).isEquivalent(sai)){
                            equivalent = false;
                            break loop;
                        }
                    }
                } else {
                    equivalent = false;
                }
            }
            // Runs only if the contact fields and store account entries already matched.
            if (equivalent) {
                if (customerStoreGroupAccountInfo.keySet().containsAll(customer.customerStoreGroupAccountInfo.keySet()) && 
                    customer.customerStoreGroupAccountInfo.keySet().containsAll(customerStoreGroupAccountInfo.keySet())) {
                    loop:
                    for (Iterator iter = customerStoreGroupAccountInfo.keySet().iterator(); iter.hasNext();) {
                        Store store = (Store)iter.next();
                        CustomerStoreGroupAccountInfo csgai = customer.getCustomerStoreGroupAccountInfo(store);
                        if (!customerStoreGroupAccountInfo.get(store).isEquivalent(csgai)){
                            equivalent = false;
                            break loop;
                        }
                    }
                } else {
                    equivalent = false;
                }
            }
        }
        return equivalent;
    }

    /**
     * Applies every active selection of the order to each eligible promotion of the store.
     */
    public void loyaltyPromotionsAddOrder(Connection conn, Store store, CustomerOrder order) throws SQLException {
        for (MainSelection ms : order.getActiveSelections()) {
            loyaltyPromotionsAddSelection(conn, store, ms);
        }
    }

    public void loyaltyPromotionsRemoveOrder(Connection conn, Store store, CustomerOrder order) throws SQLException {
        for (MainSelection ms : order.getActiveSelections()) {
            loyaltyPromotionsRemoveSelection(conn, store, ms);
        }
    }

    /**
     * Disabled promotions are skipped and eligibility is checked once per promotion for the
     * top-level selection; nested selections reached by recursion are not rechecked.
     */
    public void loyaltyPromotionsAddSelection(Connection conn, Store store, Selection selection) throws SQLException {
        for (LoyaltyPromotion loyaltyPromotion : store.getLoyaltyPromotions()) {
            if (!loyaltyPromotion.isDisabled()) {
                if (LoyaltyPromotionEnrolled.checkEligible(conn, this, loyaltyPromotion)) {
                    loyaltyPromotionsAddSelection(conn, store, loyaltyPromotion, selection);
                }
            }
        }
    }

    /**
     * Records the selection against the promotion and credits its points, then recurses into child
     * selections, so points are credited at every level of nesting.
     */
    private void loyaltyPromotionsAddSelection(Connection conn, Store store, LoyaltyPromotion loyaltyPromotion, Selection selection) throws SQLException {
        LoyaltyPromotionEnrolled.add(conn, store, this, loyaltyPromotion, selection);
        // The last argument is always zero here; only the earned amount varies.
        LoyaltyPromotionEnrolled.addPointsEarned(conn, store, this, loyaltyPromotion, store.getLoyalty().getPoints(selection), 0);
        // A combo contributes each of its active selections and a main selection contributes the
        // selection of each side; other selection types end the recursion.
        if (selection instanceof ComboSelection) {
            ComboSelection comboSelection = (ComboSelection)selection;
            for (MainSelection ms : comboSelection.getActiveSelections()) {
                loyaltyPromotionsAddSelection(conn, store, loyaltyPromotion, ms);
            }
        } else if (selection instanceof MainSelection) {
            MainSelection mainSelection = (MainSelection)selection;
            for (MainSelection.Side s : mainSelection.getSides()) {
                loyaltyPromotionsAddSelection(conn, store, loyaltyPromotion, s.getSelection());
            }
        }
    }

    /**
     * Mirrors loyaltyPromotionsAddSelection, including the same eligibility check per promotion.
     */
    public void loyaltyPromotionsRemoveSelection(Connection conn, Store store, Selection selection) throws SQLException {
        for (LoyaltyPromotion loyaltyPromotion : store.getLoyaltyPromotions()) {
            if (!loyaltyPromotion.isDisabled()) {
                if (LoyaltyPromotionEnrolled.checkEligible(conn, this, loyaltyPromotion)) {
                    loyaltyPromotionsRemoveSelection(conn, store, loyaltyPromotion, selection);
                }
            }
        }
    }

    /**
     * Undoes the add path by removing the enrolment record and crediting the negated points,
     * recursing through the same children.
     */
    private void loyaltyPromotionsRemoveSelection(Connection conn, Store store, LoyaltyPromotion loyaltyPromotion, Selection selection) throws SQLException {
        LoyaltyPromotionEnrolled.remove(conn, store, this, loyaltyPromotion, selection);
        // Negating the same getPoints value makes add followed by remove net to zero when the
        // selection and loyalty rules are unchanged in between.
        LoyaltyPromotionEnrolled.addPointsEarned(conn, store, this, loyaltyPromotion, - store.getLoyalty().getPoints(selection), 0);
        if (selection instanceof ComboSelection) {
            ComboSelection comboSelection = (ComboSelection)selection;
            for (MainSelection ms : comboSelection.getActiveSelections()) {
                loyaltyPromotionsRemoveSelection(conn, store, loyaltyPromotion, ms);
            }
        } else if (selection instanceof MainSelection) {
            MainSelection mainSelection = (MainSelection)selection;
            for (MainSelection.Side s : mainSelection.getSides()) {
                loyaltyPromotionsRemoveSelection(conn, store, loyaltyPromotion, s.getSelection());
            }
        }
    }

    /**
     * Enrolment is expressed as a points record with zero in both amounts.
     */
    public void enroll(Connection conn, Store store, LoyaltyPromotion loyaltyPromotion) throws SQLException {
        LoyaltyPromotionEnrolled.addPointsEarned(conn, store, this, loyaltyPromotion, 0, 0);
    }

    /**
     * Customer Store Account Info
     */
    public class StoreAccountInfo extends MappableAdapter {

        /**
         * Null means no directions; resetGeoLocationInfo sets it back to null for every store.
         */
        protected String drivingDirections = null;
        protected int compPercentage = 0;

        /**
         * Statistics below are read and written only when includeStats is true and are adjusted by
         * increment and decrement.
         */
        protected int orders = 0;
        protected long totalGratuity = 0;
        protected long totalTip = 0;
        protected long total = 0;
        protected long totalTax = 0;
        protected long totalComp = 0;
        protected long totalDiscount = 0;
        protected String message = null;
        protected Date dateLastOrder = null;
        /**
         * Holds comps without duplicates or nulls, since add filters both; write stores only their
         * ids.
         */
        protected Vector<Comp> comps = new Vector<Comp>();
        protected boolean subscribe = false;
        protected boolean unsubscribe = false;

        /** Constructor
         */
        public StoreAccountInfo() {
        }
        
        /** 
         * {@inheritDoc}
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            read(factory, map, true);
        }

        /**
         * Fields outside the includeStats block are always overwritten, so a missing key resets
         * them to what the factory returns for absent values.
         */
        public void read(MappingFactory factory, Map map, boolean includeStats) throws Exception {
            super.read(factory, map);
            setDrivingDirections((String)map.get("drivingDirections"));
            setCompPercentage(factory.getInteger(map, "compPercentage")); 
            // With includeStats false the existing counters are left untouched rather than
            // cleared.
            if (includeStats) { 
                setOrders(factory.getInteger(map, "orders"));
                setTotalGratuity(factory.getLong(map, "totalGratuity")); 
                setTotalTip(factory.getLong(map, "totalTip")); 
                setTotal(factory.getLong(map, "total")); 
                setTotalTax(factory.getLong(map, "totalTax")); 
                setTotalComp(factory.getLong(map, "totalComp")); 
                setTotalDiscount(factory.getLong(map, "totalDiscount")); 
            }
            setMessage((String)map.get("message"));
            setDateLastOrder(factory.getDate(map, "dateLastOrder"));
            setSubscribe(factory.getBoolean(map, "subscribe")); 
            setUnsubscribe(factory.getBoolean(map, "unsubscribe")); 

            // Comps are synchronised with the incoming id list: held comps not listed are removed,
            // then every listed id is resolved and added.
            List<String> compList = (map.get("comps") == null ? new ArrayList<String>() : (List)map.get("comps"));
            ArrayList<Comp> removableComps = new ArrayList<Comp>();
            // Removal candidates are collected first so the vector is not modified while it is
            // iterated.
            for (Comp comp : getCompsVector()) {
                if (!compList.contains(Long.toString(comp.getId()))) {
                    removableComps.add(comp);
                }
            }
            for (Comp comp : removableComps) {
                remove(comp);
            }
            // Ids already present resolve to comps that add ignores as duplicates, so existing
            // ones stay where they are in the vector.
            for (String compId : compList) {
                // Long.parseLong throws NumberFormatException on a non-numeric id, which
                // propagates out of read.
                Comp comp = factory.get(Comp.class, Long.parseLong(compId), factory.getString(map, "@url"));
                add(comp);
            }
        }

        /** 
         * {@inheritDoc}
         */
        public Map write(MappingFactory factory, boolean forStorage) {
            return write(factory, forStorage, true);
        }

        /**
         * Writes the same keys read expects; comps appear as a list of id strings and only when at
         * least one comp is held.
         */
        public Map write(MappingFactory factory, boolean forStorage, boolean includeStats) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "drivingDirections", getDrivingDirections());
            factory.put(map, "compPercentage", getCompPercentage());
            // Statistics are left out when includeStats is false, matching a read with the same
            // flag.
            if (includeStats) {
                factory.put(map, "orders", getOrders());
                factory.put(map, "totalGratuity", getTotalGratuity());
                factory.put(map, "totalTip", getTotalTip());
                factory.put(map, "total", getTotal());
                factory.put(map, "totalTax", getTotalTax());
                factory.put(map, "totalComp", getTotalComp());
                factory.put(map, "totalDiscount", getTotalDiscount());
            }
            factory.put(map, "message", getMessage());
            factory.put(map, "dateLastOrder", getDateLastOrder());
            factory.put(map, "subscribe", isSubscribe());
            factory.put(map, "unsubscribe", isUnsubscribe());
            // An empty comps vector writes no "comps" key; read treats the absence as an empty
            // list and removes all comps.
            if (!comps.isEmpty()) {
                ArrayList<String> list = new ArrayList<String>();
                map.put("comps", list);
                for (Comp comp : comps) {
                    list.add(Long.toString(comp.getId()));
                }
            }
            return map;
        }

        /**
         * Same change test as the other string setters: null and non-null count as different, and
         * two non-null values are compared with equals.
         */
        public void setDrivingDirections(String drivingDirections) {
            // Only a real change marks the owning Customer updated, so repeated reads of unchanged
            // data do not flag it for saving.
            if ((drivingDirections == null && this.drivingDirections != null) || (this.drivingDirections == null && drivingDirections != null) || (this.drivingDirections != null && drivingDirections != null && !this.drivingDirections.equals(drivingDirections))) {
                this.drivingDirections = drivingDirections;
                Customer.this.updated = true;
            }
        }

        public String getDrivingDirections() {
            return drivingDirections;
        }

        /**
         * Ints and longs use a plain inequality test before storing and flagging the customer.
         */
        public void setCompPercentage(int compPercentage) {
            if (this.compPercentage != compPercentage) {
                this.compPercentage = compPercentage;
                Customer.this.updated = true;
            }
        }

        public int getCompPercentage() {
            return compPercentage;
        }

        /**
         * Adds one order's figures to this store's totals; the store argument is not used here.
         */
        public synchronized void increment(CustomerOrder order, Store store) {
            // The order's local creation time advances the last-order date only when it is later,
            // so replaying an older order leaves the date alone.
            Date localCreated = new Date(order.getLocalCreated());

            // Account Date Last Order
            if ((getDateLastOrder() == null || (localCreated.getTime() > getDateLastOrder().getTime()))) {
                setDateLastOrder(localCreated);
            }

            // Account Info
            orders++;
            // Each total goes through its setter; with a total of 5000 and an order total of 1250,
            // setTotal receives 6250.
            setTotalGratuity(getTotalGratuity() + order.getGratuity());
            setTotalTip(getTotalTip() + order.getTip());
            setTotal(getTotal() + order.getTotal());
            setTotalTax(getTotalTax() + order.getTax());
            setTotalComp(getTotalComp() + order.getCompTotal());
            setTotalDiscount(getTotalDiscount() + order.getDiscountTotal());
            // Set unconditionally because orders was incremented on the field directly, bypassing
            // setOrders and its change check.
            Customer.this.updated = true;
        }

        /**
         * Subtracts the same figures increment added, but leaves the last-order date unchanged.
         */
        public synchronized void decrement(CustomerOrder order, Store store) {

            // Account Info
            orders--;
            // Totals may go negative if an order is decremented that was never incremented; no
            // lower bound is applied.
            setTotalGratuity(getTotalGratuity() - order.getGratuity());
            setTotalTip(getTotalTip() - order.getTip());
            setTotal(getTotal() - order.getTotal());
            setTotalTax(getTotalTax() - order.getTax());
            setTotalComp(getTotalComp() - order.getCompTotal());
            setTotalDiscount(getTotalDiscount() - order.getDiscountTotal());
            Customer.this.updated = true;
        }
        
        /**
         * Locks on this StoreAccountInfo so it serialises with increment and decrement, which
         * change orders on the same monitor.
         */
        public synchronized void setOrders(int orders) {
            if (this.orders != orders) {
                this.orders = orders;
                Customer.this.updated = true;
            }
        }

        /**
         * Synchronized like setOrders so a read sees the count left by a finished increment or
         * decrement.
         */
        public synchronized int getOrders() {
            return orders;
        }
            
        public long getTotalGratuity() {
            return totalGratuity;
        } 

        /**
         * All long totals follow this pattern and carry whatever units CustomerOrder reports.
         */
        public void setTotalGratuity(long totalGratuity) {
            if (this.totalGratuity != totalGratuity) {
                this.totalGratuity = totalGratuity;
                Customer.this.updated = true;
            }
        } 

        public long getTotalTip() {
            return totalTip;
        } 

        public void setTotalTip(long totalTip) {
            if (this.totalTip != totalTip) {
                this.totalTip = totalTip;
                Customer.this.updated = true;
            }
        } 

        public long getTotal() {
            return total;
        } 

        public void setTotal(long total) {
            if (this.total != total) {
                this.total = total;
                Customer.this.updated = true;
            }
        } 

        public long getTotalTax() {
            return totalTax;
        } 

        public void setTotalTax(long totalTax) {
            if (this.totalTax != totalTax) {
                this.totalTax = totalTax;
                Customer.this.updated = true;
            }
        } 

        public long getTotalComp() {
            return totalComp;
        } 

        public void setTotalComp(long totalComp) {
            if (this.totalComp != totalComp) {
                this.totalComp = totalComp;
                Customer.this.updated = true;
            }
        } 

        public long getTotalDiscount() {
            return totalDiscount;
        } 

        public void setTotalDiscount(long totalDiscount) {
            if (this.totalDiscount != totalDiscount) {
                this.totalDiscount = totalDiscount;
                Customer.this.updated = true;
            }
        } 

        /**
         * Null and non-null differ and two non-null messages are compared with equals; only a
         * change sets the updated flag.
         */
        public void setMessage(String message) {
            if ((this.message == null && message != null) || (this.message != null && message == null) || (this.message != null && message != null && !this.message.equals(message))) {
                this.message = message;
                Customer.this.updated = true;
            }
        }

        public String getMessage() {
            return message;
        }

        public Date getDateLastOrder() {
            return dateLastOrder;
        }
        
        /**
         * Equal dates are compared with Date.equals, so only a different instant marks the
         * customer updated.
         */
        public void setDateLastOrder(Date dateLastOrder) {
            if ((dateLastOrder == null && this.dateLastOrder != null) || (this.dateLastOrder == null && dateLastOrder != null) || (this.dateLastOrder != null && dateLastOrder != null && !this.dateLastOrder.equals(dateLastOrder))) {
                this.dateLastOrder = dateLastOrder;
                Customer.this.updated = true;
            }
        }

        /**
         * The enumeration is over the live vector, so changes made while enumerating affect what
         * it returns.
         */
        public Enumeration getComps() {
            return comps.elements();
        }

        /**
         * Returns the internal vector itself; changes made directly through it bypass the updated
         * flag.
         */
        public Vector<Comp> getCompsVector() {
            return comps;
        }

        public boolean contains(Comp comp) {
            return comps.contains(comp);
        }

        /**
         * Linear scan that stops at the first comp whose id matches.
         */
        public boolean containsComp(long compId) {
            boolean found = false;
            for (Enumeration elements = comps.elements(); elements.hasMoreElements() && !found;) {
                Comp comp = (Comp)elements.nextElement();
                if (comp.getId() == compId) {
                    found = true;
                }
            }
            return found;
        }

        /**
         * Nulls and comps already contained, by Vector.contains equality, are ignored and leave
         * the updated flag alone.
         */
        public synchronized void add(Comp comp) {
            if (comp != null && !comps.contains(comp)) {
                comps.addElement(comp);
                Customer.this.updated = true;
            }
        }

        /**
         * Marks the customer updated only when Vector.remove found the comp.
         */
        public synchronized void remove(Comp comp) {
            if (comps.remove(comp)) {
                Customer.this.updated = true;
            } 
        }

        /**
         * Marks the customer updated even when there were no comps to remove.
         */
        public synchronized void removeAllComps() {
            comps.removeAllElements();
            Customer.this.updated = true;
        }

        public int getCompCount() {
            return comps.size();
        }

        /**
         * Subscribe and unsubscribe are independent flags; setting one does not clear the other.
         */
        public void setSubscribe(boolean subscribe) {
            if (this.subscribe != subscribe) {
                this.subscribe = subscribe;
                Customer.this.updated = true;
            }
        } 

        public boolean isSubscribe() {
            return subscribe;
        }

        public void setUnsubscribe(boolean unsubscribe) {
            if (this.unsubscribe != unsubscribe) {
                this.unsubscribe = unsubscribe;
                Customer.this.updated = true;
            }
        }

        public boolean isUnsubscribe() {
            return unsubscribe;
        }

        /**
         * Compares only the settings fields; statistics, comps, message and last-order date do not
         * affect equivalence.
         */
        public boolean isEquivalent(Object obj) {
            boolean equivalent = false;
            if (getClass().isInstance(obj)) {
                StoreAccountInfo info = (StoreAccountInfo)obj;
                // Null and the getNonNullValue replacement are treated alike on both sides, so two
                // null directions compare equal.
                equivalent = StringUtils.getNonNullValue(drivingDirections).equals(StringUtils.getNonNullValue(info.getDrivingDirections())) &&
                             compPercentage == info.getCompPercentage() &&
                             subscribe == info.isSubscribe() &&
                             unsubscribe == info.isUnsubscribe();
            }
            return equivalent;
        }

    }

    /**
     * Customer Store Group Account Info
     */
    public class CustomerStoreGroupAccountInfo extends MappableAdapter {

        /**
         * Track arrays are stored as given and handed out only as copies through the getters.
         */
        protected byte[] track1 = null;
        protected byte[] track2 = null;
        protected byte[] track3 = null;
        /**
         * Kept non-negative because setNetOn ignores negative values.
         */
        protected int netOn = 0;
        protected boolean allowance = false;
        
        /**
         * Loyalty fields below are read and written only when includeStats is true.
         */
        protected String cardNumber = null;
        protected Date dateLastLoyalty = null;
        protected int loyaltyPoints = 0;
        protected int lifetimeLoyaltyPoints = 0;

        /** Constructor
         */
        public CustomerStoreGroupAccountInfo() {
        }

        /** 
         * {@inheritDoc}
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            read(factory, map, true);
        }

        /**
         * Each track is Base64 text in the map, turned into bytes with UTF-8 before decoding; a
         * missing key clears the track to null.
         */
        public void read(MappingFactory factory, Map map, boolean includeStats) throws Exception {
            super.read(factory, map);
            // getBytes("UTF-8") declares UnsupportedEncodingException, which this method's throws
            // clause passes on.
            if (map.get("track1") != null) {
                setTrack1(Base64.decode(((String)map.get("track1")).getBytes("UTF-8")));
            } else {
                setTrack1(null);
            }
            if (map.get("track2") != null) {
                setTrack2(Base64.decode(((String)map.get("track2")).getBytes("UTF-8")));
            } else {
                setTrack2(null);
            }
            if (map.get("track3") != null) {
                setTrack3(Base64.decode(((String)map.get("track3")).getBytes("UTF-8")));
            } else {
                setTrack3(null);
            }
            // netOn passes through setNetOn, so a negative value in the map leaves the current
            // value unchanged.
            setNetOn(factory.getInteger(map, "netOn"));
            setAllowance(factory.getBoolean(map, "allowance"));
            setCardNumber((String)map.get("cardNumber"));
            // Without stats, the loyalty date and both point balances keep their current values.
            if (includeStats) {
                setDateLastLoyalty(factory.getDate(map, "dateLastLoyalty"));
                setLoyaltyPoints(factory.getInteger(map, "loyaltyPoints"));
                setLifetimeLoyaltyPoints(factory.getInteger(map, "lifetimeLoyaltyPoints"));
            }

        }

        /** 
         * {@inheritDoc}
         */
        public Map write(MappingFactory factory, boolean forStorage) {
            return write(factory, forStorage, true);
        }

        /**
         * Null tracks are omitted entirely, which read then turns back into null.
         */
        public Map write(MappingFactory factory, boolean forStorage, boolean includeStats) {
            Map map = super.write(factory, forStorage);
            // The encoded bytes become a String with the platform default charset; Base64 output
            // is ASCII, so that decodes back the same way read encodes it.
            if (getTrack1() != null) {
                factory.put(map, "track1", new String(Base64.encode(getTrack1())));
            }
            if (getTrack2() != null) {
                factory.put(map, "track2", new String(Base64.encode(getTrack2())));
            }
            if (getTrack3() != null) {
                factory.put(map, "track3", new String(Base64.encode(getTrack3())));
            }
            factory.put(map, "netOn", getNetOn());
            factory.put(map, "allowance", isAllowance());
            factory.put(map, "cardNumber", getCardNumber());
            if (includeStats) {
                factory.put(map, "dateLastLoyalty", getDateLastLoyalty());
                factory.put(map, "loyaltyPoints", getLoyaltyPoints());
                factory.put(map, "lifetimeLoyaltyPoints", getLifetimeLoyaltyPoints());
            }
            return map;
        }

        /**
         * Array contents are compared with ByteUtils.equals rather than reference, so setting an
         * equal copy does not flag an update.
         */
        public void setTrack1(byte[] track1) {
            if ((track1 == null && this.track1 != null) || (this.track1 == null && track1 != null) || (this.track1 != null && track1 != null && !ByteUtils.equals(this.track1, track1))) {
                this.track1 = track1;
                Customer.this.updated = true;
            }
        }

        /**
         * Returns a fresh copy so callers cannot change the stored bytes; a null track returns
         * null.
         */
        public byte[] getTrack1() {
            byte[] track = null;
            if (track1 != null) {
                track = new byte[track1.length];
                System.arraycopy(track1, 0, track, 0, track1.length);
            }
            return track;
        }

        public void setTrack2(byte[] track2) {
            if ((track2 == null && this.track2 != null) || (this.track2 == null && track2 != null) || (this.track2 != null && track2 != null && !ByteUtils.equals(this.track2, track2))) {
                this.track2 = track2;
                Customer.this.updated = true;
            }
        }

        public byte[] getTrack2() {
            byte[] track = null;
            if (track2 != null) {
                track = new byte[track2.length];
                System.arraycopy(track2, 0, track, 0, track2.length);
            }
            return track;
        }

        public void setTrack3(byte[] track3) {
            if ((track3 == null && this.track3 != null) || (this.track3 == null && track3 != null) || (this.track3 != null && track3 != null && !ByteUtils.equals(this.track3, track3))) {
                this.track3 = track3;
                Customer.this.updated = true;
            }
        }

        public byte[] getTrack3() {
            byte[] track = null;
            if (track3 != null) {
                track = new byte[track3.length];
                System.arraycopy(track3, 0, track, 0, track3.length);
            }
            return track;
        }

        /**
         * Negative values are silently ignored, keeping netOn at zero or above.
         */
        public void setNetOn(int netOn) {
            if (netOn >= 0) {
                if (this.netOn != netOn) {
                    this.netOn = netOn;
                    Customer.this.updated = true;
                }
            }
        }

        public int getNetOn() {
            return netOn;
        }

        public void setAllowance(boolean allowance) {
            if (this.allowance != allowance) {
                this.allowance = allowance;
                Customer.this.updated = true;
            }
        }

        public boolean isAllowance() {
            return allowance;
        }

        public void setCardNumber(String cardNumber) {
            if ((cardNumber == null && this.cardNumber != null) || (this.cardNumber == null && cardNumber != null) || (this.cardNumber != null && cardNumber != null && !this.cardNumber.equals(cardNumber))) {
                this.cardNumber = cardNumber;
                Customer.this.updated = true;
            }
        }

        public String getCardNumber() {
            return cardNumber;
        }

        /**
         * The balance may be lowered by decrement and can go below zero; nothing here clamps it.
         */
        public void setLoyaltyPoints(int loyaltyPoints) {
            if (this.loyaltyPoints != loyaltyPoints) {
                this.loyaltyPoints = loyaltyPoints;
                Customer.this.updated = true;
            }
        }

        public int getLoyaltyPoints() {
            return loyaltyPoints;
        }

        /**
         * Changes together with loyaltyPoints in increment and decrement, so both move by the same
         * amount.
         */
        public void setLifetimeLoyaltyPoints(int lifetimeLoyaltyPoints) {
            if (this.lifetimeLoyaltyPoints != lifetimeLoyaltyPoints) {
                this.lifetimeLoyaltyPoints = lifetimeLoyaltyPoints;
                Customer.this.updated = true;
            }
        }

        public int getLifetimeLoyaltyPoints() {
            return lifetimeLoyaltyPoints;
        }

        /**
         * Awards points for one order only when the store's MODULE_LOYALTY param reads as true,
         * and returns the amount awarded.
         */
        public synchronized int increment(CustomerOrder order, Store store) {
            // Boolean.parseBoolean is true only for "true" ignoring case; a missing param gives
            // false and disables points.
            boolean moduleLoyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
            Date localCreated = new Date(order.getLocalCreated());

            // Account Loyalty Points Earned
            int points = (moduleLoyalty ? store.getLoyalty().getPoints(order) : 0);
            // The loyalty date moves only for orders that earn points and are newer than the
            // current date.
            if (points > 0 && (getDateLastLoyalty() == null || (localCreated.getTime() > getDateLastLoyalty().getTime()))) {
                setDateLastLoyalty(localCreated);
            }
            // With a balance of 100, lifetime 200 and 15 points earned, the balances become 115
            // and 215 and 15 is returned.
            setLoyaltyPoints(getLoyaltyPoints() + points);
            setLifetimeLoyaltyPoints(getLifetimeLoyaltyPoints() + points);
            // Set unconditionally, so the customer is flagged even when zero points were earned.
            Customer.this.updated = true;
            return points;
        }

        /**
         * Recomputes points from the current loyalty rules rather than remembering what increment
         * awarded, so a rule change in between leaves a difference.
         */
        public synchronized int decrement(CustomerOrder order, Store store) {
            boolean moduleLoyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));

            // The loyalty date is never rolled back here.
            int points = (moduleLoyalty ? store.getLoyalty().getPoints(order) : 0);
            setLoyaltyPoints(getLoyaltyPoints() - points);
            setLifetimeLoyaltyPoints(getLifetimeLoyaltyPoints() - points);
            Customer.this.updated = true;
            // Returned negated so callers can add the result to a running total; 15 points removed
            // returns -15.
            return -points;
        }

        public Date getDateLastLoyalty() {
            return dateLastLoyalty;
        }

        /**
         * Setting null clears the date, but a non-null date only replaces an earlier one; passing
         * an older date when one is already set is ignored.
         */
        public void setDateLastLoyalty(Date dateLastLoyalty) {
            // With a stored date 10 days ago, a date 5 days ago is accepted while a date 20 days
            // ago is dropped.
            if ((dateLastLoyalty == null && this.dateLastLoyalty != null) || (this.dateLastLoyalty == null && dateLastLoyalty != null) || (this.dateLastLoyalty != null && dateLastLoyalty != null && this.dateLastLoyalty.getTime() < dateLastLoyalty.getTime())) {
                this.dateLastLoyalty = dateLastLoyalty;
                Customer.this.updated = true;
            }
        }

        /**
         * Expired means the last loyalty date plus expiresAfter calendar days is already past; a
         * date 40 days ago with expiresAfter 30 lies 10 days in the past, so it is expired.
         */
        public boolean isLoyaltyPointsExpired(int expiresAfter) {
            boolean expired = false;
            if (dateLastLoyalty != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateLastLoyalty);
                // Calendar.add rolls month and year boundaries, and a negative expiresAfter moves
                // the cut-off earlier.
                calendar.add(Calendar.DATE, expiresAfter);
                if (calendar.getTime().getTime() < System.currentTimeMillis()) {
                    expired = true;
                }
            }
            return expired;
        }

        /**
         * Compares tracks, card number, netOn and allowance; loyalty balances and the loyalty date
         * are left out.
         */
        public boolean isEquivalent(Object obj) {
            boolean equivalent = false;
            if (getClass().isInstance(obj)) {
                CustomerStoreGroupAccountInfo info = (CustomerStoreGroupAccountInfo)obj;
                // Each track matches when both are null or when ByteUtils.equals holds; the
                // getters return copies, so the other object's stored arrays are not exposed.
                equivalent = (track1 == null && info.getTrack1() == null || (track1 != null && ByteUtils.equals(track1, info.getTrack1()))) && 
                             (track2 == null && info.getTrack2() == null || (track2 != null && ByteUtils.equals(track2, info.getTrack2()))) && 
                             (track3 == null && info.getTrack3() == null || (track3 != null && ByteUtils.equals(track3, info.getTrack3()))) && 
                             StringUtils.getNonNullValue(cardNumber).equals(StringUtils.getNonNullValue(info.getCardNumber())) &&
                             netOn == info.getNetOn() &&
                             allowance == info.isAllowance();
            }
            return equivalent;
        }

    }

	@Override
	public String addParam(String key, String value) {
		String oldValue = params.addParam(key, value);
		// The update flag is set when the key is new or its value changed; re-adding the same
		// value leaves it alone.
		if (oldValue == null || !oldValue.equals(value)) {
			updated = true;
		}
		return oldValue;
	}

	/**
	 * Only an existing key counts as a change.
	 */
	@Override
	public String removeParam(String key) {
		String value = params.removeParam(key);
		if (value != null) {
			updated = true;
		}
		return value;
	}

	@Override
	public Date getParamDateUpdated() {
		return params.getParamDateUpdated();
	}

	@Override
	public String addTransientParam(String key, String value) {
		// Transient params always mark the customer updated, even when the value is unchanged.
		updated = true;
		return params.addTransientParam(key, value);
	}

	/**
	 * Like removeParam, a missing key leaves the updated flag untouched.
	 */
	@Override
	public String removeTransientParam(String key) {
		String oldValue = params.removeTransientParam(key);
		if (oldValue != null) {
			updated = true;
		}
		return oldValue;
	}

	@Override
	public Date getTransientParamDateUpdated() {
		return params.getTransientParamDateUpdated();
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
	public Set<String> getParamKeySet() {
		return params.getParamKeySet();
	}

	@Override
	public Set<String> getParamKeySet(String prefix) {
		return params.getParamKeySet(prefix);
	}

	@Override
	public String getParam(String key) {
		return params.getParam(key);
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
	public String getTransientParam(String key) {
		return params.getTransientParam(key);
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
		return this.params.equals(params);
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
	public HashMap<String, String> getParams() {
		return params.getParams();
	}

	@Override
	public int getTransientParamCount() {
		return params.getTransientParamCount();
	}

	@Override
	public int getTransientParamCount(String prefix) {
		return params.getTransientParamCount(prefix);
	}

	/**
	 * Bulk changes made here, and through setParams and the date setters, do not touch the updated
	 * flag.
	 */
	@Override
	public boolean removeAllParams() {
		return params.removeAllParams();
	}

	@Override
	public void setParamDateUpdated(Date date) {
		params.setParamDateUpdated(date);
	}

	@Override
	public void setParams(HashMap<String, String> params) {
		this.params.setParams(params);
	}

	@Override
	public void setTransientParamDateUpdated(Date date) {
		params.setTransientParamDateUpdated(date);		
	}

	/**
	 * True is stored as the string "true" and false removes the key, so false and absent look the
	 * same.
	 */
	@Override
	public String addBooleanParam(String key, boolean value) {
		if (value) {
			return addParam(key, "true");
		} else {
			return removeParam(key);
		}
	}

	/**
	 * A missing key or any value other than "true" ignoring case reads as false.
	 */
	@Override
	public boolean getBooleanParam(String key) {
		return Boolean.parseBoolean(getParam(key));
	}

}
