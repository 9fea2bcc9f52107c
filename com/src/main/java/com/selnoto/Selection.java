package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.Measurement;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**Customer orders consist of 0 or more items. A selection is the base class for items which are added to a customer order.
 */
public class Selection
	extends RemoteSerializableAdapter
	implements DeleteVetoListener
{
	/** Used only to check fit within Integer range */
	public static final int INTEGER_MAX_DIGITS = Integer.toString(Integer.MAX_VALUE).length();

    /** Year which is used to indicate an indefinite hold */
    public static final int INDEFINITE_HOLD_YEAR = 9999;

    /** Year which is used to indicate an indefinite prep time hold */
    public static final int INDEFINITE_PREP_TIME_HOLD_YEAR = 9998;
    
    /** No change */
    public static final int NO_CHANGE = 0;
    /** Change type none */
    public static final int CHANGE_NONE = 1;
    /** Change type light */
    public static final int CHANGE_LIGHT = 2;
    /** Change type extra */
    public static final int CHANGE_EXTRA = 3;
    /** Change type on the side */
    public static final int CHANGE_ON_THE_SIDE = 4;

    /** The amount which represents 1 */
    public static final int DEFAULT_MULTIPLIER = 10000;

    /** Used to convert json strings into maps */
    protected static final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper(); 
    
	/** What seat this selection is assigned to */
	protected int seat = 1;
	/** What course this selection is part of */
	protected int course = 1;
	/** Quantity ordered */
	protected int quantity = 1;
	/** The multiplier converts the quantity to an absolute quantity is 1 quantity = 4, .25 = 1, 2.5 = 1, etc... */
	protected int multiplier = DEFAULT_MULTIPLIER;
    /** The price charged to the customer */
	protected long price = 0;
    /** The price charged to the customer using cash */
	protected Long priceCash = null;
    /** The price charged to the customer using credit */
	protected Long priceCredit = null;
	/** The price charged to the customer if a seat or course item */
	protected long additionPrice = 0;
    /** The addition price charged to the customer using cash */
	protected Long additionPriceCash = null;
    /** The addition price charged to the customer using credit */
	protected Long additionPriceCredit = null;
    /** The set up charge for this item */
	protected Long setCharge = null;
    /** The set up charge to the customer using cash */
	protected Long setChargeCash = null;
    /** The set up charge to the customer using credit */
	protected Long setChargeCredit = null;
    /** Whether or not the set up charge was paid using credit */
	protected Boolean paidCredit = null;
    /** The number of allowed sides for the item */
	protected int sideCount = 0;
	/** Complimentary id */
	protected long compId = -1;
	/** Complimentary name */
	protected String compName = null;
	/** Complimentary percentage */
	protected int compPercentage = 0;
	/** Complimentary signed by */
	protected User compBy = null;
	/** Complimentary description */
	protected String compDescription = null;
	/** Loyalty redemption by */
	protected User loyaltyBy = null;
	/** Owning customer order */
	protected CustomerOrder order = null;
	/** If the selection is based off a recipe */
	protected Recipe recipe = null;
	/** Reference id for the item (ComboItem, MainItem ...) */
	protected long refId = -1;
    /** List of ingredient changes for this selection */
	protected Vector<Change> changes = new Vector<Change>();
	/** List of preparations for this selection */
	protected Vector<PreparationCharge> preparations = new Vector<PreparationCharge>();
    /** The user who ordered the selection */
    protected User orderedBy = null;
    /** The date the selection is to be placed in the routing queue */
    protected Date hold = null;
    /** The menu id this selection is from */
    protected long menuId = -1;
    /** The reference number used to split the bill by */
    protected String referenceNumber = null;
    /** For remote synchronization */
    protected String selectionGroupRemoteId = null;
    /** At the check level, this is the tax amount used to calculate the prescribed tax amount */
    protected final TreeMap<CustomerOrderTax, Long> taxes = new TreeMap<CustomerOrderTax, Long>();
    /** At the check level, this is the tax amount used to calculate the prescribed tax amount if paid with cash*/
    protected final TreeMap<CustomerOrderTax, Long> taxesCash = new TreeMap<CustomerOrderTax, Long>();
    /** At the check level, this is the tax amount used to calculate the prescribed tax amount if paid with credit*/
    protected final TreeMap<CustomerOrderTax, Long> taxesCredit = new TreeMap<CustomerOrderTax, Long>();
    /** At the check level, this is the tax amount used to calculate the prescribed tax amount if the price is for 1 item and the quantity is > 1 */
    protected final TreeMap<CustomerOrderTax, Long> additionTaxes = new TreeMap<CustomerOrderTax, Long>();
    /** At the check level, this is the tax amount used to calculate the prescribed tax amount if the price is for 1 item and the quantity is > 1 and the price is paid with cash*/
    protected final TreeMap<CustomerOrderTax, Long> additionTaxesCash = new TreeMap<CustomerOrderTax, Long>();
    /** At the check level, this is the tax amount used to calculate the prescribed tax amount if the price is for 1 item and the quantity is > 1 and the price is paid with credit*/
    protected final TreeMap<CustomerOrderTax, Long> additionTaxesCredit = new TreeMap<CustomerOrderTax, Long>();
    /** Used for the Combine sides with default sides enabled */
    protected Integer combineSides = null;
    /** Selection null or not indicates a delete */
    protected User deletedBy = null;
    /** Indicates a force deletion */
    protected User deletedForcedBy = null;
    /** Indicates the reason for deletion */
    protected String deletedReason = null;
    /** Additional data */
    protected String jsonData = null;
        
    /** Tracks deleted ingredients */
	protected Vector<Ingredient> removedChanges = new Vector<Ingredient>();
	/** Tracks deleted preparations */
	protected Vector<Preparation> removedPreparations = new Vector<Preparation>();

    /** Create a selection for a customer order
     * @param order The customer order for this selection or null if this is for a receive order
     */
	public Selection(CustomerOrder order) {
		// order may be null for a receive order. Tax lookups in read and copySelectionProperties,
		// and comp calculations, all need an order.
		this.order = order;
	}

    /** Read in the selection properties
     * @param factory a MappingFactory instance used to deserialize HashMap values into objects
     * @param map a given HashMap
     * @exception Exception Any uncaught exception
     */
    public void read(MappingFactory factory, Map map)
    	throws Exception
    {
    	super.read(factory, map);
    	// The timestamp is rebuilt from the transmitted elapsed value. write always sends
    	// "elapsed" but sends "lastUpdated" only for storage.
    	setLastUpdated(RemoteSerializableAdapter.getLastUpdatedFromElapsed(factory.getLong(map, "elapsed")));
    	setSeat(factory.getInteger(map, "seat"));
    	setCourse(factory.getInteger(map, "course"));
    	// setQuantity ignores 0, so a zero quantity in the map keeps the current quantity.
    	setQuantity(factory.getInteger(map, "quantity"));
    	setMultiplier(factory.getInteger(map, "multiplier"));
    	setPrice(factory.getLong(map, "price"));
    	setPriceCash(factory.getLong(map, "priceCash"));
    	setPriceCredit(factory.getLong(map, "priceCredit"));
    	setAdditionPrice(factory.getLong(map, "additionPrice"));
    	setAdditionPriceCash(factory.getLong(map, "additionPriceCash"));
    	setAdditionPriceCredit(factory.getLong(map, "additionPriceCredit"));
    	setSetCharge(factory.getLong(map, "setCharge"));
    	setSetChargeCash(factory.getLong(map, "setChargeCash"));
    	setSetChargeCredit(factory.getLong(map, "setChargeCredit"));
    	setPaidCredit(factory.getBoolean(map, "paidCredit", null));
    	setSideCount(factory.getInteger(map, "sideCount"));
    	setJsonData(factory.getString(map, "jsonData"));
    	
        // Comp fields are read only when a comp user is present. The name must be set first,
        // because setComplimentaryBy keeps the user only while isComplimentary() is true.
        // Reversing the order would drop the user.
        if (map.get("compBy") != null) {
            setComplimentaryName((String)map.get("compName"));
            setComplimentaryBy(factory.get(User.class, factory.getLong(map, "compBy"), factory.getString(map, "@url")));
            setComplimentaryId(factory.getLong(map, "compId"));
            setComplimentaryDescription((String)map.get("compDescription"));
            setComplimentaryPercentage(factory.getInteger(map, "compPercentage"));
        }

        if (map.get("loyaltyBy") != null) {
            setLoyaltyBy(factory.get(User.class, factory.getLong(map, "loyaltyBy"), factory.getString(map, "@url")));
        }

        if (map.get("recipe") != null) {
	    	setRecipe(factory.get(Recipe.class, factory.getLong(map, "recipe"), factory.getString(map, "@url")));
        }
        
       	setRefId(factory.getLong(map, "refId"));
       	
        if (map.get("orderedBy") != null) {
	    	setOrderedBy(factory.get(User.class, factory.getLong(map, "orderedBy"), factory.getString(map, "@url")));
        }
        
       	setHold(factory.getDate(map, "hold"));
       	
       	setMenuId(factory.getLong(map, "menuId"));
       	
       	setReferenceNumber((String)map.get("referenceNumber"));
       	
       	setSelectionGroupRemoteId((String)map.get("selectionGroupRemoteId"));
       	
       	setCombineSides(factory.getInteger(map, "combineSides"));

        // The deletion setters ignore null. A map without these keys therefore never undeletes a
        // selection.
        if (map.get("deletedBy") != null) {
	    	setDeletedBy(factory.get(User.class, factory.getLong(map, "deletedBy"), factory.getString(map, "@url")));
        }
        if (map.get("deletedForcedBy") != null) {
	    	setDeletedForcedBy(factory.get(User.class, factory.getLong(map, "deletedForcedBy"), factory.getString(map, "@url")));
        }
        if (map.get("deletedReason") != null) {
           	setDeletedReason((String)map.get("deletedReason"));
        }
        
        // Changes are merged, not replaced. Each incoming change overwrites any change for the
        // same ingredient, and then any change whose ingredient was not in the incoming list is
        // dropped. A missing "changes" key clears them all, which matches write omitting the key
        // when there are none.
        if (map.get("changes") != null) {
        	ArrayList<Long> ingedientIds = new ArrayList<>();
        	@SuppressWarnings("unchecked")
			List<Map> changeList = (List<Map>)map.get("changes");
        	ArrayList<Change> removableChanges = new ArrayList<>();
        	for (Map m: changeList) {
                m.put("customerOrder", getOrder());
                Change change = factory.create(Change.class, m);
                add(change);
                ingedientIds.add(change.getIngredient().getId());
            }

            for (Change change: getChanges()) {
            	/* If this exists in the previous object and not the updated object it is removed */
            	if (!ingedientIds.contains(change.getIngredient().getId())) {
            		removableChanges.add(change);
            	}
            }
        	
            // Removals are gathered first and applied after the loop. getChanges returns the live
            // vector, and removing from it while iterating would throw
            // ConcurrentModificationException.
            for (Change change: removableChanges) {
                remove(change);
            }            	
        }
        else {
        	removeAllChanges();
        }
        // Preparations are merged by preparation id, the same way as changes. A missing key clears
        // them all.
        if (map.get("preparations") != null) {
        	ArrayList<Long> preparationIds = new ArrayList<>();
        	ArrayList<Preparation> removablePreparations = new ArrayList<>();
		    for (Map m: (ArrayList<Map>)map.get("preparations")) {
		    	// PreparationCharge.read resolves its tax names through the "customerOrder" entry.
		    	// That entry is added to each incoming map before the charge is created.
		    	m.put("customerOrder", getOrder());
		        PreparationCharge pc = factory.create(PreparationCharge.class, m);
		        add(pc);
		        preparationIds.add(pc.getPreparation().getId());
		    }

		    // getPreparations returns a copy, so this loop is not disturbed by the removals. They
		    // are still applied afterwards, as for the other collections.
		    for (Preparation preparation: getPreparations()) {
		    	/* If this exists in the previous object and not the updated object it is removed */
		    	if (!preparationIds.contains(preparation.getId())) {
		    		removablePreparations.add(preparation);
		    	}
		    }
		    
		    for (Preparation preparation: removablePreparations) {
		        remove(preparation);
		    }            	

        }
        else {
        	removeAllPreparations();
        }
        
        // Tax maps arrive keyed by tax name, with each amount as a decimal string, which is the
        // form write produces. Each name is resolved through the owning order, so an order is
        // required here. The merge itself compares tax ids.
        if (map.get("taxes") != null) {
        	ArrayList<Long> taxIds = new ArrayList<>();
        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("taxes")).entrySet()) {
                CustomerOrderTax tax = getOrder().getTax(entry.getKey());
                addTaxAmount(tax, Long.parseLong(entry.getValue()));
                taxIds.add(tax.getId());
            }

            for (CustomerOrderTax tax: getTaxAmounts()) {
            	/* If this exists in the previous object and not the updated object it is removed */
            	if (!taxIds.contains(tax.getId())) {
            		removableTaxes.add(tax);
            	}
            }
            
        	// Removals are collected first, because removing from the key set being iterated would
        	// throw ConcurrentModificationException.
        	for (CustomerOrderTax tax: removableTaxes) {
                removeTaxAmount(tax);
            }        	

        }
        else {
        	removeAllTaxAmounts();
        }

        if (map.get("taxesCash") != null) {
        	ArrayList<Long> taxIds = new ArrayList<>();
        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("taxesCash")).entrySet()) {
                CustomerOrderTax tax = getOrder().getTax(entry.getKey());
                addTaxAmountCash(tax, Long.parseLong(entry.getValue()));
                taxIds.add(tax.getId());
            }

            for (CustomerOrderTax tax: getTaxAmountsCash()) {
            	/* If this exists in the previous object and not the updated object it is removed */
            	if (!taxIds.contains(tax.getId())) {
            		removableTaxes.add(tax);
            	}
            }
            
        	for (CustomerOrderTax tax: removableTaxes) {
                removeTaxAmountCash(tax);
            }        	

        }
        else {
        	removeAllTaxAmountsCash();
        }

        if (map.get("taxesCredit") != null) {
        	ArrayList<Long> taxIds = new ArrayList<>();
        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("taxesCredit")).entrySet()) {
                CustomerOrderTax tax = getOrder().getTax(entry.getKey());
                addTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
                taxIds.add(tax.getId());
            }

            for (CustomerOrderTax tax: getTaxAmountsCredit()) {
            	/* If this exists in the previous object and not the updated object it is removed */
            	if (!taxIds.contains(tax.getId())) {
            		removableTaxes.add(tax);
            	}
            }
            
        	for (CustomerOrderTax tax: removableTaxes) {
                removeTaxAmountCredit(tax);
            }        	

        }
        else {
        	removeAllTaxAmountsCredit();
        }
        
        if (map.get("additionTaxes") != null) {
        	ArrayList<Long> taxIds = new ArrayList<>();
        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("additionTaxes")).entrySet()) {
                CustomerOrderTax tax = getOrder().getTax(entry.getKey());
                addAdditionTaxAmount(tax, Long.parseLong(entry.getValue()));
                taxIds.add(tax.getId());
            }

            for (CustomerOrderTax tax: getAdditionTaxAmounts()) {
            	/* If this exists in the previous object and not the updated object it is removed */
            	if (!taxIds.contains(tax.getId())) {
            		removableTaxes.add(tax);
            	}
            }
            
        	for (CustomerOrderTax tax: removableTaxes) {
                removeAdditionTaxAmount(tax);
            }        	

        }
        else {
        	removeAllAdditionTaxAmounts();
        }

        if (map.get("additionTaxesCash") != null) {
        	ArrayList<Long> taxIds = new ArrayList<>();
        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("additionTaxesCash")).entrySet()) {
                CustomerOrderTax tax = getOrder().getTax(entry.getKey());
                addAdditionTaxAmountCash(tax, Long.parseLong(entry.getValue()));
                taxIds.add(tax.getId());
            }

            for (CustomerOrderTax tax: getAdditionTaxAmountsCash()) {
            	/* If this exists in the previous object and not the updated object it is removed */
            	if (!taxIds.contains(tax.getId())) {
            		removableTaxes.add(tax);
            	}
            }
            
        	for (CustomerOrderTax tax: removableTaxes) {
                removeAdditionTaxAmountCash(tax);
            }        	

        }
        else {
        	removeAllAdditionTaxAmountsCash();
        }

        if (map.get("additionTaxesCredit") != null) {
        	ArrayList<Long> taxIds = new ArrayList<>();
        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("additionTaxesCredit")).entrySet()) {
                CustomerOrderTax tax = getOrder().getTax(entry.getKey());
                addAdditionTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
                taxIds.add(tax.getId());
            }

            for (CustomerOrderTax tax: getAdditionTaxAmountsCredit()) {
            	/* If this exists in the previous object and not the updated object it is removed */
            	if (!taxIds.contains(tax.getId())) {
            		removableTaxes.add(tax);
            	}
            }
            
        	for (CustomerOrderTax tax: removableTaxes) {
                removeAdditionTaxAmountCredit(tax);
            }        	

        }
        else {
        	removeAllAdditionTaxAmountsCredit();
        }
    }

    /** Create a selection for around the system
     * @param forStorage false if for if for transmission to remote system true for a local database
     * @return a Map representing the selection
     */
    @SuppressWarnings("rawtypes")
	public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // The absolute time is kept only for local storage. Remote copies rely on the elapsed
        // value, which read converts back.
        if (forStorage) {
	        factory.put(map, "lastUpdated", getLastUpdated());
        }
        factory.put(map, "elapsed", getElapsed());
        factory.put(map, "seat", getSeat());
        factory.put(map, "course", getCourse());
        factory.put(map, "quantity", getQuantity());
        factory.put(map, "multiplier", getMultiplier());
        factory.put(map, "price", getPrice());
        factory.put(map, "priceCash", getPriceCash());
        factory.put(map, "priceCredit", getPriceCredit());
        factory.put(map, "additionPrice", getAdditionPrice());
        factory.put(map, "additionPriceCash", getAdditionPriceCash());
        factory.put(map, "additionPriceCredit", getAdditionPriceCredit());
        factory.put(map, "setCharge", getSetCharge());
        factory.put(map, "setChargeCash", getSetChargeCash());
        factory.put(map, "setChargeCredit", getSetChargeCredit());
        factory.put(map, "paidCredit", getPaidCredit());
        factory.put(map, "sideCount", getSideCount());
	    factory.put(map, "jsonData", getJsonData());
	        
        // Comp fields are written only when a comp user is set. This matches read, which looks for
        // them only when "compBy" is present.
        if (getComplimentaryBy() != null) {
	        factory.put(map, "compName", getComplimentaryName());
	        factory.put(map, "compBy", getComplimentaryBy().getId());
	        factory.put(map, "compId", getComplimentaryId());
	        factory.put(map, "compDescription", getComplimentaryDescription());
	        factory.put(map, "compPercentage", getComplimentaryPercentage());
        }
        
	    factory.put(map, "loyaltyBy", getLoyaltyBy() == null ? null : getLoyaltyBy().getId());
	    factory.put(map, "recipe", getRecipe() == null ? null : getRecipe().getId());	
	    factory.put(map, "refId", getRefId());
	    factory.put(map, "orderedBy", getOrderedBy() == null ? null : getOrderedBy().getId());
	    factory.put(map, "hold", getHold());
	    factory.put(map, "menuId", getMenuId());
        factory.put(map, "referenceNumber", getReferenceNumber());
	    factory.put(map, "selectionGroupRemoteId", getSelectionGroupRemoteId());
	    factory.put(map, "combineSides", getCombineSides());
	    factory.put(map, "deletedBy", getDeletedBy() == null ? null : getDeletedBy().getId());
	    factory.put(map, "deletedForcedBy", getDeletedForcedBy() == null ? null : getDeletedForcedBy().getId());
	    // An empty reason is not written. read leaves the existing reason alone when the key is
	    // absent.
	    if (getDeletedReason() != null && !getDeletedReason().isEmpty()) {
        factory.put(map, "deletedReason", getDeletedReason());
	    }
	    
        // Empty collections are omitted entirely. read treats a missing key as removing
        // everything, so an emptied collection round-trips as empty.
        if (!changes.isEmpty()) {
		    List<Map> list = new ArrayList<Map>();
		    map.put("changes", list);
		    for (Change change: changes) {
		        list.add(change.write(factory, forStorage));
		    }
        }
	    
		if (!preparations.isEmpty()) {
		    List<Map> list = new ArrayList<Map>();
		    map.put("preparations", list);
		    for (PreparationCharge preparationCharge: preparations) {
		        list.add(preparationCharge.write(factory, forStorage));
            }
        }
		
        // Taxes are keyed by name, not id, with amounts written as strings. read parses them back
        // with Long.parseLong.
        if (!taxes.isEmpty()) {
    		HashMap<String, String> m = new HashMap<String, String>();
    		map.put("taxes", m);
	        for (Map.Entry<CustomerOrderTax,Long> entry: taxes.entrySet()) {
            	m.put(entry.getKey().getName(), entry.getValue().toString());
            } 			
		}
		
        if (!taxesCash.isEmpty()) {
    		HashMap<String, String> m = new HashMap<String, String>();
    		map.put("taxesCash", m);
	        for (Map.Entry<CustomerOrderTax,Long> entry: taxesCash.entrySet()) {
            	m.put(entry.getKey().getName(), entry.getValue().toString());
            } 			
		}

        if (!taxesCredit.isEmpty()) {
    		HashMap<String, String> m = new HashMap<String, String>();
    		map.put("taxesCredit", m);
	        for (Map.Entry<CustomerOrderTax,Long> entry: taxesCredit.entrySet()) {
            	m.put(entry.getKey().getName(), entry.getValue().toString());
            } 			
		}
		
        if (!additionTaxes.isEmpty()) {
    		HashMap<String, String> m = new HashMap<String, String>();
    		map.put("additionTaxes", m);
	        for (Map.Entry<CustomerOrderTax,Long> entry: additionTaxes.entrySet()) {
            	m.put(entry.getKey().getName(), entry.getValue().toString());
            } 			
		}
		
        if (!additionTaxesCash.isEmpty()) {
    		HashMap<String, String> m = new HashMap<String, String>();
    		map.put("additionTaxesCash", m);
	        for (Map.Entry<CustomerOrderTax,Long> entry: additionTaxesCash.entrySet()) {
            	m.put(entry.getKey().getName(), entry.getValue().toString());
            } 			
		}

        if (!additionTaxesCredit.isEmpty()) {
    		HashMap<String, String> m = new HashMap<String, String>();
    		map.put("additionTaxesCredit", m);
	        for (Map.Entry<CustomerOrderTax,Long> entry: additionTaxesCredit.entrySet()) {
            	m.put(entry.getKey().getName(), entry.getValue().toString());
            } 			
		}
		
        return map;
    }
    
    /** Fetch a value from the JSON data
     * @param key The key to lookup
     * @return The value stored for the key
     */
    @SuppressWarnings("unchecked")
	public String getValue(String key) {
    	String value = null;
    	try {
	    	if (jsonData != null && !jsonData.isEmpty()) {
	        	// The JSON is parsed on every call. A parse failure, or a value that is not a
	        	// string and fails the cast, is caught and printed, and null is returned.
	        	Map map = mapper.readValue(jsonData, Map.class);
	        	value = (String)map.get(key);
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return value;
    }

    /** Set a value within the JSON data
     * @param key The key to lookup
     * @param value The value to store
     */
    @SuppressWarnings("unchecked")
	public void setValue(String key, String value) {
    	try {
        	Map map;
	    	if (jsonData != null && !jsonData.isEmpty()) {
	        	map = mapper.readValue(jsonData, Map.class);
	    	}
	    	else {
	    		map = new HashMap<>();
	    	}
    		// A null value is stored as an explicit JSON null instead of removing the key. If
    		// parsing fails, jsonData is left unchanged.
    		map.put(key, value);
	    	setJsonData(mapper.writeValueAsString(map));
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /** Remove a value within the JSON data
     * @param key The key to lookup
     * @return The removed object
     */
    @SuppressWarnings("unchecked")
	public String removeValue(String key) {
    	String value = null;
    	try {
	    	if (jsonData != null && !jsonData.isEmpty()) {
	        	Map map = mapper.readValue(jsonData, Map.class);
	        	value = (String)map.remove(key);
	    		// An emptied map is stored as null rather than "{}", so the other accessors treat
	    		// it as having no data. If the removed value is not a string, the cast fails
	    		// before this line and jsonData is left unchanged.
	    		setJsonData(map.isEmpty() ? null : mapper.writeValueAsString(map));
	    	}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	return value;
    }
    
    /**  Test if the selection is for a system defined item
     * @return True if it is a system generated false otherwise
     */
    public boolean isSystemSelection() {
        return (this instanceof DeliveryChargeSelection || this instanceof DepositSelection || 
        		this instanceof GiftCardSelection || this instanceof OverageSelection ||
        		this instanceof RoundingSelection || this instanceof DonationSelection ||
        		this instanceof TaxAdjustmentSelection || this instanceof PercentageSelection);
    }

    /** Set the owning customer order
     * @param order the owning customer order
     * @see getOrder()
     */
	public void setOrder(CustomerOrder order) {
    	this.order = order;
        updated = true;
	}

	 /** Set the reference number used for split by check 
	 * This is used internally.
	 * @param The reference number
	 */
    public void setReferenceNumber(String reference) {
    	// A null reference number is ignored, so it cannot be cleared through this setter.
    	if (reference != null && (referenceNumber == null || !referenceNumber.equals(reference))) {
    		referenceNumber = reference;
    		updated = true;
    	}
    }

	 /** Return the reference number used for split by check 
	 * This is used internally.
	 * @return The reference number
	 */
    public String getReferenceNumber() {
    	return referenceNumber;
    }

	 /** Set the selection group remote id used for split items
	 * @param remoteId The remote id for selection group
	 */
    public void setSelectionGroupRemoteId(String remoteId) {
    	// Unlike setReferenceNumber, this setter accepts null and uses it to clear the group id.
    	if (selectionGroupRemoteId !=  null || remoteId !=  null) {
	    	if (selectionGroupRemoteId ==  null || remoteId == null || !selectionGroupRemoteId.equals(remoteId)) {
	    		selectionGroupRemoteId = remoteId;
	    		updated = true;
    		}
    	}
    }

	 /** Return the selection group remote id used for split items
	 * This is used internally.
	 * @return The remote id for selection group
	 */
    public String getSelectionGroupRemoteId() {
    	return selectionGroupRemoteId;
    }

	 /** Indicates is a selection has the selection group remote id used for split items
	 * This is used internally.
	 * @return True if the selection group remote id is set
	 */
    public boolean hasSelectionGroupRemoteId() {
    	return selectionGroupRemoteId != null && selectionGroupRemoteId.length() > 0;
    }
    
    /** Return a list of deleted ingredient changes
     * @return The ingredients deleted from the selection
     * @see remove()
     * @see removeAllChanges()
     * @see Ingredient
     */
    public Iterable<Ingredient> getRemovedChanges() {
    	// This holds ingredients removed since the last written event. The list is emptied there
    	// and in release.
    	return removedChanges;
    }


    /** Return a list of deleted preparations
     * @return The preparations deleted from this selection
     * @see remove()
     * @see removeAllPreparations()
     */
    public Iterable<Preparation> getRemovedPreparations() {
    	return removedPreparations;
    }

    /** Return the owning customer order
     * @return The owning customer order
     */
	public CustomerOrder getOrder() {
		return order;
	}

    /** Clear all pricing for a customer order. Used for re-pricing an order.
     * @see CustomerOrder.price()
     */
	public void clearPricing() {
		// This resets the working prices and every tax map so CustomerOrder can price the order
		// again. Changes and preparations keep their cash and credit charges; only their working
		// charge and main tax map are cleared.
		price = 0;
		priceCash = 0L;
		priceCredit = null;
		additionPrice = 0;
		additionPriceCash = null;
		additionPriceCredit = null;
		paidCredit = null;
		for (Change change: changes) {
			change.setCharge(0);
			change.removeAllTaxAmounts();
		}
		for (PreparationCharge pc: preparations) {
			pc.setCharge(0);
			pc.removeAllTaxAmounts();
		}
		removeAllTaxAmounts();
		removeAllTaxAmountsCash();
		removeAllTaxAmountsCredit();
		removeAllAdditionTaxAmounts();
		removeAllAdditionTaxAmountsCash();
		removeAllAdditionTaxAmountsCredit();
        updated = true;
	}

    /** Set the recipe for this selection. Not used by child classes of Selection.
     * @param recipe the selection's recipe 
     * @see Recipe
     */
	public void setRecipe(Recipe recipe) {
		// Null is ignored, so the recipe cannot be cleared here; only release does that. Switching
		// recipes moves the veto registration from the old recipe to the new one.
		if (recipe != null && (this.recipe == null || !this.recipe.equals(recipe))) {
			if (this.recipe != null) {
				this.recipe.getSerializer().removeDeleteVetoListener(this);
			}
			recipe.getSerializer().addDeleteVetoListener(this);
			this.recipe = recipe;
        	updated = true;
		}
	}

    /** Return the recipe for this selection.
     * @return the selection's recipe 
     * @see Recipe
     */
	public Recipe getRecipe() {
		return recipe;
	}

    /** Set the reference id for the customer order. For Main or Side items this is the category ((noun)
     * ready, (noun) on side or ($0.00 option)) id. For Combo items this is the item id.
     * @param id the category or item id for the selection
     * @see Customerorder
     */
	public void setRefId(long id) {
		if (refId != id) {
			refId = id;
			updated = true;
		}
	}

    /** Get the reference id for the customer order. For Main or Side items this is the category ((noun)
     * ready, (noun) on side or ($0.00 option)) id. For Combo items this is the item id.
     * @return the category or item id for the selection
     * @see Customerorder
     */
	public long getRefId() {
		return refId;
	}

    /** Seat being charged for this selection
     * @param seat A positive integer.
     * @see getSeat()
     */
	public void setSeat(int seat) {
		this.seat = seat;
        updated = true;
	}

    /** Return the seat being charged for this selection
     * @return The seat being charged for this selection
     * @see setSeat(int seat)
     */
	public int getSeat() {
		return seat;
	}

    /** Course being charged for this selection
     * @param course A positive integer.
     * @see getCourse()
     */
	public void setCourse(int course) {
		this.course = course;
        updated = true;
	}

    /** Return the course being charged for this selection
     * @return The course being charged for this selection
     * @see setCourse(int course)
     */
	public int getCourse() {
		return course;
	}

    /** Set the base price and addition price
     * @param price The base price for the selection including rule and tax override adjustments
     * @see getPrice()
     * @see getAdditionPrice()
     */
	public void setPrice(long price) {
		this.price = price;
        // Plain setters like this one always mark the selection updated, even when the value is
        // unchanged.
        updated = true;
	}

    /** Return the base price 
     * @return The base price
     * @see setPrice(long price)
     */
	public long getPrice() {
		return price;
	}

    /** Set the base price if paid with cash 
     * @param price The selection price if paid with cash
     * @see getPriceCash()
     */
	public void setPriceCash(Long priceCash) {
		// This three-way test marks the selection updated only on a real change, including changes
		// to or from null. The other nullable setters use the same pattern.
		if ((this.priceCash == null && priceCash != null) ||
			(this.priceCash != null && priceCash == null) ||
			(this.priceCash != null && priceCash != null && !this.priceCash.equals(priceCash))) {
			this.priceCash = priceCash;
        	updated = true;
		}
	}

    /** Return the base price if paid with cash
     * @return The selection price if paid with cash
     * @see getPriceCash(long priceCash)
     */
	public Long getPriceCash() {
		return priceCash;
	}

    /** Set the base price if paid with credit 
     * @param price The selection price if paid with credit
     * @see getPriceCredit()
     */
	public void setPriceCredit(Long priceCredit) {
		if ((this.priceCredit == null && priceCredit != null) ||
			(this.priceCredit != null && priceCredit == null) ||
			(this.priceCredit != null && priceCredit != null && !this.priceCredit.equals(priceCredit))) {
			this.priceCredit = priceCredit;
        	updated = true;
		}
	}

    /** Return the base price if paid with credit
     * @return The selection price if paid with credit
     * @see getPriceCredit(long priceCredit)
     */
	public Long getPriceCredit() {
		return priceCredit;
	}

    /** Set the addition price which is charged for additional quantity of the base item
     * @param price The addition price for the selection including rule and tax override adjustments
     * if quantity > 1 and the item is a Seat or Course item
     * @see getAdditionPrice()
     */
	public void setAdditionPrice(long additionPrice) {
		this.additionPrice = additionPrice;
		updated = true;
	}

    /** Return the addition price 
     * @return The addition price
     * @see setAdditionPrice(long price)
     */
	public long getAdditionPrice() {
		return additionPrice;
	}

    /** Set the base price for additional quantity if paid with cash
     * @param price The selection price if paid with cash
     * @see getAdditionPriceCash()
     */
	public void setAdditionPriceCash(Long additionPriceCash) {
		if ((this.additionPriceCash == null && additionPriceCash != null) ||
			(this.additionPriceCash != null && additionPriceCash == null) ||
			(this.additionPriceCash != null && additionPriceCash != null && !this.additionPriceCash.equals(additionPriceCash))) {
			this.additionPriceCash = additionPriceCash;
			updated = true;
		}
	}

    /** Return the base price for additional quantity if paid with cash
     * @return The selection price if paid with cash
     * @see setAdditionPriceCash(long additionPriceCash)
     */
	public Long getAdditionPriceCash() {
		return additionPriceCash;
	}

    /** Set the addition price for additional quantity if paid with credit 
     * @param price The selection price if paid with credit
     * @see getAdditionPriceCredit()
     */
	public void setAdditionPriceCredit(Long additionPriceCredit) {
		if ((this.additionPriceCredit == null && additionPriceCredit != null) ||
			(this.additionPriceCredit != null && additionPriceCredit == null) ||
			(this.additionPriceCredit != null && additionPriceCredit != null && !this.additionPriceCredit.equals(additionPriceCredit))) {
			this.additionPriceCredit = additionPriceCredit;
        	updated = true;
		}
	}

    /** Return the addition price for additional quantity if paid with credit
     * @return The selection price if paid with credit
     * @see getAdditionPriceCredit(long additionPriceCredit)
     */
	public Long getAdditionPriceCredit() {
		return additionPriceCredit;
	}

    /** Set the setup charge to be invoked once for the selection
     * @param price The setup charge for the selection including rule and tax override adjustments
     * @see getSetCharge() and getCharge(long p, boolean ignoreLoyaltyBy, boolean checkRules) which calculates the prescribed charge
     * @see setQuantity()
     */
	public void setSetCharge(Long setCharge) {
		if ((this.setCharge == null && setCharge != null) ||
			(this.setCharge != null && setCharge == null) ||
			(this.setCharge != null && setCharge != null && !this.setCharge.equals(setCharge))) {
			// A changed set charge drops the main and addition tax amounts. The cash and credit
			// tax maps stay as they are.
			removeAllTaxAmounts();
			removeAllAdditionTaxAmounts();
			this.setCharge = setCharge;
        	updated = true;
		}
	}

    /** Return the setup charge for the selection
     * @return The setup charge for the selection
     * @see setSetCharge(long setCharge)
     */
	public Long getSetCharge() {
		return setCharge;
	}

    /** Set the setup charge if paid with cash
     * @param price The setup charge if paid with cash
     * @see getSetChargeCash(long setChargeCash)
     */
	public void setSetChargeCash(Long setChargeCash) {
		if ((this.setChargeCash == null && setChargeCash != null) ||
			(this.setChargeCash != null && setChargeCash == null) ||
			(this.setChargeCash != null && setChargeCash != null && !this.setChargeCash.equals(setChargeCash))) {
			this.setChargeCash = setChargeCash;
        	updated = true;
		}
	}

    /** Return the setup charge if paid with cash
     * @return The setup charge if paid with cash
     * @see setSetChargeCash(long setChargeCash)
     */
	public Long getSetChargeCash() {
		return setChargeCash;
	}

    /** Set the setup charge if paid with credit 
     * @param price The setup charge if paid with credit
     * @see getSetChargeCredit(long setChargeCredit)
     */
	public void setSetChargeCredit(Long setChargeCredit) {
		if ((this.setChargeCredit == null && setChargeCredit != null) ||
			(this.setChargeCredit != null && setChargeCredit == null) ||
			(this.setChargeCredit != null && setChargeCredit != null && !this.setChargeCredit.equals(setChargeCredit))) {
			this.setChargeCredit = setChargeCredit;
			updated = true;
		}
	}

    /** Return the setup charge if paid with credit
     * @return The setup charge if paid with credit
     * @see setSetChargeCredit(long setChargeCredit)
     */
	public Long getSetChargeCredit() {
		return setChargeCredit;
	}

    /** Set if setup charge was paid with credit
     * @param True if setup charge was paid with credit
     * @see getPaidCredit()
     */
	public void setPaidCredit(Boolean paidCredit) {
		if ((this.paidCredit == null && paidCredit != null) ||
			(this.paidCredit != null && paidCredit == null) ||
			(this.paidCredit != null && paidCredit != null && !this.paidCredit.equals(paidCredit))) {
			this.paidCredit = paidCredit;
			updated = true;
		}
	}

    /** Return the setup charge if paid with credit
     * @return The setup charge if paid with credit
     * @see setPaidCredit(boolean paidCredit)
     */
	public Boolean getPaidCredit() {
		return paidCredit;
	}

    /** Set the number of sides associated for this item. 
     * @param sideCount The number of sides
     * @see getSideCount()
     */
	public void setSideCount(int sideCount) {
		this.sideCount = sideCount;
        updated = true;
	}

    /** Return the number of sides associated to this item. 
     * @return the number of sides associated to this item
     * @see setSideCount(int sideCount)
     */
	public int getSideCount() {
		return sideCount;
	}
	
	/** Set the JSON data
	 * @param jsonData a valid JSON string
	 * @see getJsonData()
	 */
	public void setJsonData(String jsonData) {
    	if ((this.jsonData == null && jsonData != null) ||
    		(this.jsonData != null && jsonData == null) ||
    		(this.jsonData != null && jsonData != null && !this.jsonData.equals(jsonData))) {
    		this.jsonData = jsonData;
			updated = true;
    	}
	}
		
	/** Return the JSON data
	 * @return a valid JSON string
	 * @see setJsonData(String jsonData)
	 */
	public String getJsonData() {
        return jsonData;
	}
		
	/** Set the quantity of this selection.
	 * @param quantity The quantity of this selection
	 * @see getQuantity()
	 */
	public void setQuantity(int quantity) {
		// 0 means don't vary from current 
		if (quantity != 0) {
			this.quantity = quantity;
			updated = true;
		}
	}

    /** Return the quantity of this selection.
     * @return The quantity of this selection.
     * @see setQuantity(int quantity)
     */
	public int getQuantity() {
		return quantity;
	}

    /** Return the absolute quantity of this selection relative to the quantity of the parent.
     * If the parent is a selection, the absolute quantity is
     * {quantity of this selection} * {absolute quantity of parent}
     * @return The absolute quantity of this selection relative to the quantity of the parent
     */
	public int getAbsoluteQuantity() {
		// Quantity compounds through selection parents. Example: quantity 2 under a parent of 3,
		// whose own parent has 1, gives 6.
		return quantity * (parent != null && parent instanceof Selection ? ((Selection)parent).getAbsoluteQuantity() : 1);
	}

    /** Set the multiplier of this selection. 
	 * The multiplier converts the quantity to an absolute quantity i.e.
	 * 1 quantity = 4, .25 = 1, 2.5 = 1, etc...
	 * @param quantity The multiplier of this selection
	 * @see getMultiplier()
	 * @see DEFAULT_MULTIPLIER
	 */
	public void setMultiplier(int multiplier) {
		this.multiplier = multiplier;
		updated = true;
	}

    /** Return the multiplier of this selection.
     * The multiplier converts the quantity to an absolute quantity i.e.
	 * 1 quantity = 4, .25 = 1, 2.5 = 1, etc...
     * @return The multiplier of this selection.
     * @see setMultiplier(int multiplier)
	 * @see DEFAULT_MULTIPLIER
     */
	public int getMultiplier() {
		return multiplier;
	}

	/** Apply the multiplier to an amount
	 * @param charge the charge before the multiplier is applied
	 * @return the charge after the multiplier is applied
	 * @see DEFAULT_MULTIPLIER
	 */
	public long applyMultiplier(long charge) {
		// The default multiplier returns the charge untouched. Any other multiplier rounds to the
		// nearest unit. Example: a charge of 400 gives 100 with multiplier 2500, and round(133.33)
		// = 133 with multiplier -3.
		return multiplier == DEFAULT_MULTIPLIER ? charge : Math.round(charge * getMultiplierForCalculation());
	}
	
	/** Indicates if the selection should be weighed using a weigh scale
	 * @param store the owning store
	 * @return True if the selection should be weighed
	 */
	public boolean isWeighOnly(Store store) {
		// Boolean.parseBoolean treats a missing parameter as false. A selection with a reference
		// number is never weigh-only.
		return Boolean.parseBoolean(store.getParam("USE_WEIGH_ONLY")) && 
				(getReferenceNumber() == null || getReferenceNumber().isEmpty()) && usesScale(store);
	}
	
	/** Indicates if the selection uses a scale for weighing
	 * @param store the owning store
	 * @return True if the selection should be weighed
	 */
	public boolean usesScale(Store store) {
		boolean usesScale = false;
		// A scale is used only with both a recipe and a menu id. A missing menu or item means no
		// scale.
		if (getRecipe() != null && getMenuId() != -1) {
			Menu menu = store.getMenu(getMenuId());
			Item item = menu == null ? null : menu.getItem(getRecipe());
			if (item != null && item.useScale()) {
				usesScale = true;
			}
		}
		return usesScale;
	}

	/** Return the multiplier for calculations
	 * @return the multiplier as a double
	 * @see DEFAULT_MULTIPLIER
	 */
	public double getMultiplierForCalculation() {
		return getMultiplierForCalculation(multiplier);
	}

	/** Return the multiplier for calculations
	 * @param multiplier the multiplier
	 * @return the multiplier as a double
	 * @see DEFAULT_MULTIPLIER
	 */
	public static double getMultiplierForCalculation(int multiplier) {
		// DEFAULT_MULTIPLIER (10000) stands for 1, so 2500 gives 0.25 and 15000 gives 1.5. A
		// negative value n stands for 1/-n, so -3 gives about 0.3333. The default returns exactly
		// 1 so that no floating point factor is applied.
		return multiplier < 0 ? 1d/-multiplier : 
					multiplier == DEFAULT_MULTIPLIER ? 1 : multiplier/(double)DEFAULT_MULTIPLIER;
	}

	/** Return string representation of the multiplier (4 decimal places)
	 * @return the multiplier string representation or null if the default multiplier
	 * @see DEFAULT_MULTIPLIER
	 */
	public String getMultiplierToString() {
		return getMultiplierToString(multiplier);
	}

	/** Return string representation of the multiplier (4 decimal places)
	 * @param multiplier the multiplier
	 * @return the multiplier string representation or null if the default multiplier
	 * @see DEFAULT_MULTIPLIER
	 */
	public static String getMultiplierToString(int multiplier) {
		return getMultiplierToString(multiplier, false);
	}

	/** Return string representation of the multiplier (4 decimal places)
	 * @param multiplier the multiplier
	 * @param showDefaultMultiplier indicates if the default multiplier should be expressed
	 * @return the multiplier string representation or null if the default multiplier
	 * @see DEFAULT_MULTIPLIER
	 */
	public static String getMultiplierToString(int multiplier, boolean showDefaultMultiplier) {
		String mult = null;
		// Negative multipliers and the common halves, thirds and quarters are shown as fractions.
		// 3300 is the only value shown as "1/3".
		if (multiplier < 0) {
			mult = "1/" + -multiplier;
		}
		else if (multiplier == 5000) {
			mult = "1/2";
		}
		else if (multiplier == 3300) {
			mult = "1/3";
		}
		else if (multiplier == 2500) {
			mult = "1/4";
		}
		else if (multiplier != DEFAULT_MULTIPLIER || showDefaultMultiplier) {
	        // The decimal point is inserted at s.length()-4, so the digit string needs at least
	        // four characters. Values below 1000 are padded through Formatter.lpad with '0' first.
	        // Example: 7500 becomes ".7500" and 15000 becomes "1.5000".
	        StringBuilder s = new StringBuilder(multiplier < 1000 ? Formatter.lpad(Integer.toString(multiplier), '0', 4) : Integer.toString(multiplier));
	        s.insert(s.length()-4, '.');
	        mult = s.toString();
		}
		
		if (mult != null) {
			int len = mult.length(); 
			int decimalPointPos = mult.indexOf('.');
			// Trailing zeros are trimmed, but at least one digit is kept after the decimal point.
			// Examples: 15000 gives "1.5", 7500 gives ".75", and 10000 with the default shown
			// gives "1.0".
			while (len > decimalPointPos+2 && mult.charAt(len-1) == '0') {
				len--;
			}
			mult = mult.substring(0, len);
		}
		return mult;
	}

	/** Return a comma separated list of the item preparations
	 * @return the comma separated list of preparations or an empty string if no preparations
	 */
	public String getPreparationString() {
		StringBuilder preps = new StringBuilder();
		for (Preparation prep: getPreparations()) {
			// Prefix preparations are left out of this list because they appear in front of the
			// name instead.
			if (!prep.isPrefix()) {
				if (preps.length() > 0) {
					preps.append(",");
				}
				preps.append(prep.getAnnouncerName());
			}
		}
		
		return preps.toString();
	}

	/** Return selection name including prefix preparation
	 * @return the name
	 */
	public String getNameIncludingPrefix() {
		String prefix = getPreparationPrefix();
		return (prefix == null ? "" : prefix + " ") + name;
	}

	/** Return selection name including prefix preparation and multiplier
	 * @return the name
	 */
	public String getNameIncludingMultiplierAndPrefix() {
		String mult = getMultiplierToString();
		String prefix = getPreparationPrefix();
		return (mult == null ? "" : mult + " ") + (prefix == null ? "" : prefix + " ") + name;
	}
	
	/** Return announcer name including prefix preparation 
	 * @return the announcer name
	 */
	public String getAnnouncerNameIncludingPrefix() {
		String prefix = getPreparationPrefix();
		// The recipe's announcer name is used only while the selection name still equals the
		// recipe name, so a renamed selection keeps its own name.
		return (prefix == null ? "" : prefix + " ") + (recipe != null && recipe.getName().equals(name) ? recipe.getAnnouncerName() : name);
	}

	/** Return announcer name including prefix preparation and multiplier
	 * @return the announcer name
	 */
	public String getAnnouncerNameIncludingMultiplierAndPrefix() {
		String mult = getMultiplierToString();
		String prefix = getPreparationPrefix();
		return (mult == null ? "" : mult + " ") + (prefix == null ? "" : prefix + " ") + (recipe != null && recipe.getName().equals(name) ? recipe.getAnnouncerName() : name);
	}
	
	/** Return OLO name including prefix preparation 
	 * @param store the store 
	 * @return the OLO name
	 */
	public String getOloNameIncludingPrefix(Store store) {
		// A combo takes the OLO name of its item, found without the menu disabled or validity
		// checks.
		String prefix = getPreparationPrefix();
		return (prefix == null ? "" : prefix + " ") + 
				(this instanceof ComboSelection ? ((ComboSelection)this).getItem(store, false, false).getOloName() : 
				 (recipe != null && recipe.getName().equals(name) ? recipe.getOloName() : name));
	}

	/** Return OLO name including prefix preparation and multiplier
	 * @return the OLO name
	 */
	public String getOloNameIncludingMultiplierAndPrefix() {
		String mult = getMultiplierToString();
		String prefix = getPreparationPrefix();
		return (mult == null ? "" : mult + " ") + (prefix == null ? "" : prefix + " ") + (recipe != null && recipe.getName().equals(name) ? recipe.getOloName() : name);
	}
	
	/** Set the user placing this order.
	 * @param orderedBy The user placing this order
	 */
	public void setOrderedBy(User orderedBy) {
		this.orderedBy = orderedBy;
        updated = true;
	}

    /** Return the user placing this order.
     * @return The user placing this order.
     */
	public User getOrderedBy() {
		return orderedBy;
	}

    /** Place the order on indefinite hold which prevents its release
     * @see setHold(Date hold)
     * @see getHold()
     * @see isHold()
     */
	public void setIndefiniteHold() {
		setIndefiniteHold(true);
	}

    /** Place the order on indefinite hold which prevents its release
     * @param deep True if it should iterate over children as well
     * @see setHold(Date hold)
     * @see getHold()
     * @see isHold()
     */
	public void setIndefiniteHold(boolean deep) {
		Calendar calendar = Calendar.getInstance();
		// Today's date and time are kept with the year replaced. isIndefiniteHold tests only the
		// year, so any date in INDEFINITE_HOLD_YEAR is treated as indefinite. Since that date lies
		// far ahead, isHold stays true and getRemainingHold is very large.
		calendar.set(Calendar.YEAR, INDEFINITE_HOLD_YEAR);
		setHold(calendar.getTime(), true);
	}

    /** Test if the customer order is on indefinite hold
     * @return True if the customer order is on indefinite hold
     * @see setIndefiniteHold()
     * @see setHold(Date hold)
     * @see getHold()
     * @see isHold(Date date)
     */
	public boolean isIndefiniteHold() {
        return isIndefiniteHold(getHold());
	}

    /** Test if the customer order is on indefinite hold
     * @param hold The hold date to test
     * @return True if the customer order is on indefinite hold
     * @see setIndefiniteHold()
     * @see setHold(Date hold)
     * @see getHold()
     * @see isHold(Date date)
     */
	public static boolean isIndefiniteHold(Date hold) {
		boolean indefiniteHold = false;
		if (hold!= null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(hold);
			// The year is read with the default Calendar, the same kind that set it. Only the year
			// is compared.
			if (calendar.get(Calendar.YEAR) == INDEFINITE_HOLD_YEAR) {
				indefiniteHold = true;
			}
		}
		
        return indefiniteHold;
	}

    /** Place the order on indefinite prep time hold which only prevents preparation time items
     * from being released. Items with no preparation time will be released normally
     * @see setIndefinitePrepTimeHold()
     * @see setHold(Date hold)
     * @see isIndefinitePrepTimeHold(Date date)
     */
	public void setIndefinitePrepTimeHold() {
		setIndefinitePrepTimeHold(true);
	}

    /** Place the selection on indefinite prep time hold.
     * @param deep True if it should iterate over children as well
     * @see setIndefinitePrepTimeHold()
     * @see setHold(Date hold)
     * @see isIndefinitePrepTimeHold(Date date)
     */
	public void setIndefinitePrepTimeHold(boolean deep) {
		Calendar calendar = Calendar.getInstance();
		// This uses the same scheme with INDEFINITE_PREP_TIME_HOLD_YEAR, so isHold is also true
		// for this kind of hold.
		calendar.set(Calendar.YEAR, INDEFINITE_PREP_TIME_HOLD_YEAR);
		setHold(calendar.getTime(), true);
	}

    /** Test if the selection is on indefinite prep time hold
     * @return True if the customer order is on indefinite prep time hold
     * @see isIndefinitePrepTimeHold(Date date)
     */
	public boolean isIndefinitePrepTimeHold() {
        return isIndefinitePrepTimeHold(getHold());
	}

    /** Test if the hold date is an indefinite prep time hold
     * @param hold The hold date to test
     * @return True if the hold date is an indefinite prep time hold
     * @see setIndefinitePrepTimeHold()
     * @see setHold(Date hold)
     * @see getHold()
     * @see isHold(Date date)
     */
	public static boolean isIndefinitePrepTimeHold(Date hold) {
		boolean indefinitePrepTimeHold = false;
		if (hold!= null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(hold);
			if (calendar.get(Calendar.YEAR) == INDEFINITE_PREP_TIME_HOLD_YEAR) {
				indefinitePrepTimeHold = true;
			}
		}
		
        return indefinitePrepTimeHold;
	}

    /** Place the order on hold for a given number of milliseconds
     * @param millis The number of milliseconds to place on hold
     * @see setHold(Date hold)
     * @see getRemainingHold()
     * @see isHold()
     */
 	public void setHold(int millis) {
		Calendar calendar = Calendar.getInstance();
		// millis is an int, so a hold set this way lasts at most about 24.8 days. A negative value
		// puts the hold in the past and isHold returns false at once. Example: 30000 holds for 30
		// seconds.
		calendar.add(Calendar.MILLISECOND, millis);
		setHold(calendar.getTime(), true);
	}

 	/** Get the remaining hold  
     * @return The remaining milliseconds left on hold
     * @see setHold(Date hold)
     * @see isHold()
     */
 	public long getRemainingHold() {
 		long remaining = 0;
 		if (hold != null) {
 			remaining = hold.getTime() - System.currentTimeMillis();
 		}
 		// The result is never negative; an expired hold reports 0.
 		return remaining > 0 ? remaining : 0;
 	}

    /** Place the order on hold until a given date/time
     * @param hold The date/time to place the order on hold
     * @see getHold()
     * @see isHold()
     */
	public void setHold(Date hold) {
		setHold(hold, true);
	}

    /** Place the order on hold until a given date/time
     * @param hold The date/time to place the order on hold
     * @param deep True if it should iterate over children as well
     * @see getHold()
     * @see isHold()
     */
	public void setHold(Date hold, boolean deep) {
		// The selection is marked updated only when the hold really changes. A null hold clears
		// it.
		if ((this.hold == null && hold != null) ||
			(this.hold != null && hold == null) ||
			(this.hold != null && hold != null && !this.hold.equals(hold))) {
			this.hold = hold;
			updated = true;
		}
	}

    /** Return the date/time the order will released
     * @return The date/time the order will released
     * @see setHold(Date hold)
     * @see isHold()
     */
	public Date getHold() {
		return hold;
	}

    /** Test if the order is on hold
     * @return True if the order is on hold
     * @see isHold(Date date)
     * @see setHold(Date hold)
     * @see getHold()
     */
	public boolean isHold() {
		return isHold(new Date());
	}

    /** Test if the order is on hold
     * @param date The current date/time
     * @return True if the order is on hold
     * @see isHold()
     * @see setHold(Date hold)
     * @see getHold()
     */
	public boolean isHold(Date date) {
		// A hold equal to the given time counts as released; only a strictly later time holds.
		return (getHold() != null && getHold().getTime() > date.getTime());
	}

    /** Set the menu this selection is from. Items do not need to be on the current menu.
     * @param menuId The menu id
     * @see getMenuId()
     */
	public void setMenuId(long menuId) {
		this.menuId = menuId;
        updated = true;
	}

    /** Return the menu id
     * @return The menu id
     * @see setMenuId(long menuId)
     */
	public long getMenuId() {
		return menuId;
	}
	
	/** Set the entire comp object
	 * @param comp the Comp
	 * @param user the user comping the item
	 */
	public void setComplimentary(Comp comp, User user) {
		compId = comp.getId();
		compName = comp.getName();
		compPercentage = comp.getPercentage();
		// compBy is set after the name, so the user is kept only when the new comp has a non-empty
		// name. The description is not changed here.
		compBy = isComplimentary() ? user : null;
        updated = true;
	}

	/** Set the comp id
	 * @param id the id of the comp which must exist in the destination store
	 */
	public void setComplimentaryId(long id) {
		compId = id;
        updated = true;
	}

	/** Set the comp name
	 * @param name the name of the comp
	 */
	public void setComplimentaryName(String name) {
		compName = name;

		/* If the name is null then the user should also be null since the user should be comping the item */
		if (!isComplimentary()) {
			compBy = null;
		}
        updated = true;
	}

	/** Set the comp percentage
	 * @param percentage the comp percentage
	 */
	public void setComplimentaryPercentage(int percentage) {
		compPercentage = percentage;
        updated = true;
	}

	/** Set the comp description
	 * @param description the comp description
	 */
	public void setComplimentaryDescription(String description) {
		compDescription = description;
        updated = true;
	}

    /** Test if a selection is complimentary (comped)
     * @return True if the prescribed selection is complimentary
     * @see setComplimentaryName(String compName)
     * @see getCharge()
     * @see getComplimentaryName()
     * @see getComplimentaryPercentage()
     * @see getComplimentaryDescription()
     */
	public boolean isComplimentary() {
		// A selection is complimentary only when it has a non-empty comp name. The id and the
		// percentage alone do not count.
		return (compName != null && compName.length() > 0);
	}
	
    /** Remove the complimentary from the selection
     * @see setComplimentaryId(long compId)
     * @see getComplimentaryId()
     */
	public void removeComplimentary() {
		compId = -1;
		compName = null;
		compBy = null;
		compDescription = null;
		compPercentage = 0;
	}

	/** Return the comp id
	 * @return the id of the comp which must exist in the destination store
	 */
	public long getComplimentaryId() {
		return compId;
	}
	
	/** Return the item for this selection.
	 * @param store The store which contains the database 
	 * @return The item powering the selection
	 */
	public Item getItem(Store store) {
		return getItem(store, true, true);
	}

	/** Return the item for this selection.
	 * @param store The store which contains the database 
	 * @param checkIfMenuIsDisabled true if the menu disabled checked
	 * @return The item or null of item not found
	 */
	public Item getItem(Store store, boolean checkIfMenuIsDisabled) {
		return getItem(store, checkIfMenuIsDisabled, true);
	}

	/** Return the item for this selection.
	 * @param store The store which contains the database 
	 * @param checkIfMenuIsDisabled true if the menu disabled checked
	 * @param checkIfMenuIsValid true if the menu validity checked
	 * @return The item or null of item not found
	 */
	public Item getItem(Store store, boolean checkIfMenuIsDisabled, boolean checkIfMenuIsValid) {
		Item item = null;
		Menu menu = store.getMenu(getMenuId());
		// The menu must exist and, when requested, be enabled and valid; otherwise the result is
		// null. Without a recipe, only a combo selection is looked up directly, using refId as the
		// item id.
		if (menu != null && (!checkIfMenuIsDisabled || !menu.isDisabled())  && (!checkIfMenuIsValid || menu.isValid())) {
			if (getRecipe() == null) {
				if (this instanceof ComboSelection) {
					item = store.getItem(getRefId());
				}
			}
			else {
				item = menu.getItem(getRecipe());
			}
			
			/* Search to see if there is an item with the same name
			 * which belongs to the correct class */ 
			if (item == null) {
				// The fallback compares exact names among all store items of the matching kind.
				// The loop does not stop at the first match, so the last match in enumeration
				// order wins.
				for (Enumeration e = store.getItems(); e.hasMoreElements(); ) {
					Item i = (Item)e.nextElement();
					if (i.getName().equals(getName())) {
						if ((this instanceof ComboSelection && i instanceof ComboItem) ||
							(this instanceof MainSelection && i instanceof MainItem) ||
							(this instanceof SideSelection && i instanceof SideItem)) {
							item = i;
						}
					}
				}
			}
		}
		return item;
	}

	/** Return the name of the comp or null if this item is not comp'd
	 * @return the name
     * @see isComplimentary()
     * @see setComplimentaryName(String compName)
     * @see getComplimentaryName()
     * @see getComplimentaryPercentage()
     * @see getComplimentaryDescription()
     */
	public String getComplimentaryName() {
		return compName;
	}

	/** Return the percentage of the comp or 0 if this item is not comp'd
	 * @return the percntage
     * @see isComplimentary()
     * @see setComplimentaryName(String compName)
     * @see getComplimentaryName()
     * @see getComplimentaryPercentage()
     * @see getComplimentaryDescription()
     */
	public int getComplimentaryPercentage() {
		return compPercentage;
	}

	/** Return the description of the comp
	 * @return the description
     * @see isComplimentary()
     * @see setComplimentaryName(String compName)
     * @see getComplimentaryName()
     * @see getComplimentaryPercentage()
     * @see getComplimentaryDescription()
     */
	public String getComplimentaryDescription() {
		return compDescription;
	}

	/** Return the charge to be adjusted by the comp.
	 * @return the charge which may be adjusted by the comp. This is 0 if not complimentary.
     * @see getPrice()
     * @see isComplimentary()
     * @see getComplimentaryPercentage()
     */
	public long getComplimentaryAmount() {
		return getComplimentaryAmount(null);
	}

	/** Return the charge to be adjusted by the comp.
	 * @param charge the charge to comp or null to use the selection charge
	 * @return the charge which may be adjusted by the comp. This is 0 if not complimentary.
     * @see getPrice()
     * @see isComplimentary()
     * @see getComplimentaryPercentage()
     */
	public long getComplimentaryAmount(Long charge) {
		long compAmount = 0;
		
		if (isComplimentary()) {
			// Loyalty redemptions get no comp amount. This includes redemptions inherited from a
			// parent selection.
			if (!isLoyaltyRedemption()) {
				/* New comp calculation will create
				 * a penny adjustment if the comp amount
				 * has a remainder */
				if (order.isNewCompCalc()) {
					// The comp is calculated per unit. The charge is split by quantity with
					// integer division, the comp is floored per unit, and the result is multiplied
					// back up. Example: charge 1000, quantity 3 and percentage 5000 give 1000 / 3
					// = 333, then 333 * 5000 / 10000 = 166.5, floored to 166, times 3 = 498.
					compAmount = (charge == null ? getCharge() : charge.longValue())/quantity * compPercentage;
					compAmount = compAmount == 0 ? 0 : quantity * Math.round(Math.floor(compAmount / 10000d));
				}
				/* Saves comp amount calculation to the nearest penny */
				else {
					// The comp is calculated on the whole charge and floored once. The same
					// example gives 1000 * 5000 / 10000 = 500. The two methods can differ by a few
					// units when the charge does not divide evenly by the quantity.
					compAmount = (charge == null ? getCharge() : charge.longValue()) * compPercentage;
					compAmount = compAmount == 0 ? 0 : Math.round(Math.floor(compAmount / 10000d));
				}
			}
		}
		return compAmount;
	}

	/** Set the user signing the comp
	 * @param compBy the user signing the comp
	 */
	public void setComplimentaryBy(User compBy) {
		// The user is kept only while a comp name is set, so callers set the name first.
		if (isComplimentary()) {
			this.compBy = compBy;
		}
		else {
			this.compBy = null;
		}
        updated = true;
	}
	
	/** Return user signing the comp
	 * @return the user signing the comp or null if the item is not comp'd
	 */
	public User getComplimentaryBy() {
		return compBy;
	}

	/** Set the user signing the loyalty redemption
	 * @param loyaltyBy the user signing the loyalty redemption
	 */
	public void setLoyaltyBy(User loyaltyBy) {
		this.loyaltyBy = loyaltyBy;
        updated = true;
	}
	
	/** Return user signing the loyalty redemption
	 * @return the user signing the loyalty redemption or null if the item is not a redemption
	 */
	public User getLoyaltyBy() {
		return loyaltyBy;
	}

	/** Test whether or not the item is redeemed for loyalty
	 * @return true if the item is a loyalty redemption false otherwise
	 */
	public boolean isLoyaltyRedemption() {
		// A selection counts as a redemption when it, or any selection above it, has a loyalty
		// user. getCharge checks only this selection's own loyaltyBy.
		return (loyaltyBy != null || (getParent() instanceof Selection && ((Selection)getParent()).isLoyaltyRedemption()));
	}

	 /** Add the item and preparation as a prefix to the selection.
	  * If the preparation is already set the prep charge is updated
	  * @param preparation the preparation
	  * @param charge the preparation charge
	  * @param chargeCash the preparation charge if paid with cash
	  * @param chargeCredit the preparation charge if paid with credit
	  * @return true if the preparation was successfully added false if it was already added
	  */
	public synchronized boolean add(Preparation preparation, long charge, Long chargeCash, Long chargeCredit) {
    	boolean added = false;
		if (preparation != null) {
			PreparationCharge pc = getPreparationCharge(preparation);
			// For a preparation already present, only the main charge is updated. The cash and
			// credit charges keep their old values and the method returns false, though the
			// selection is still marked updated.
			if (pc == null) {
				preparations.addElement(new PreparationCharge(preparation, charge, chargeCash, chargeCredit));
		        preparation.getSerializer().addDeleteVetoListener(this);
				added = true;
			}
			else {
				pc.setCharge(charge);
			}
        	updated = true;
        }
		return added;
    }

     /** Add the item and preparation charge as a prefix to the selection. If the preparation is already
      * added it becomes overwritten.
      * @param preparationCharge the preparation charge
      */
	protected synchronized void add(PreparationCharge preparationCharge) {
		// Replacement goes through remove(Preparation), so a replaced preparation is also queued
		// in removedPreparations until the next written event.
		remove(preparationCharge.getPreparation());
		preparations.addElement(preparationCharge);
        preparationCharge.getPreparation().getSerializer().addDeleteVetoListener(this);
    	updated = true;
	}

     /** Remove the preparation as a prefix for the selection.
      * @param preparation to be removed
      * @return true if the preparation was successfully removed false if it was not previously added
      */
	public synchronized boolean remove(Preparation preparation) {
     	boolean removed = false;
		// The loop stops right after the removal, so the vector is not iterated after being
		// modified. Vector.remove uses PreparationCharge.equals, which matches by preparation.
		for (PreparationCharge pc: preparations) {
     		if (pc.preparation.equals(preparation)) {
	   	        if (preparations.remove(pc)) {
	   		    	preparation.getSerializer().removeDeleteVetoListener(this);
	   		    	removedPreparations.addElement(preparation);
		        	updated = true;
		        	removed = true;
		        	break;
	   	        }
			}
		}
		
		return removed;
    }

    /** Return a list of PreparationCharges
     * @return A list of PreparationCharges
     * @see PreparationCharge
     */
	public Iterable<PreparationCharge> getPreparationCharges() {
		return preparations;
	}

    /** Return a list of preparations prefixed to the name of the selection.
     * @return A list of preparations
     */
	public Iterable<Preparation> getPreparations() {
		// A copy is returned, so callers may add or remove preparations while iterating over it.
		Vector<Preparation> p = new Vector<Preparation>();
		for (PreparationCharge pc: preparations) {
			p.addElement(pc.preparation);
		}
		return p;
	}

    /** Return the PreparationCharge for a given preparation
     * @param preparation The preparation to lookup
     * @return The PreparationCharge object or null if not found
     */
	public PreparationCharge getPreparationCharge(Preparation preparation) {
		PreparationCharge preparationCharge = null;
		for (PreparationCharge pc: preparations) {
			if (pc.getPreparation().equals(preparation)) {
				preparationCharge = pc;
				break;
			}
		}
		return preparationCharge;
	}

    /** Return the charge for a given preparation or 0 if the preparation was not added before this method was called
     * @param preparation the preparation to lookup
     * @return The charge for a given preparation or 0 if the preparation was not added before this method was called 
     */
	public long getCharge(Preparation preparation) {
		return getCharge(preparation, null);
	}

    /** Return the charge if paid with cash for a given preparation or 0 if the preparation was not added before this method was called
     * @param preparation the preparation to lookup
     * @return The charge if paid with cash for a given preparation or 0 if the preparation was not added before this method was called 
     */
	public Long getChargeCash(Preparation preparation) {
		return getChargeCash(preparation, null);
	}

    /** Return the charge if paid with credit for a given preparation or 0 if the preparation was not added before this method was called
     * @param preparation the preparation to lookup
     * @return The charge if paid with credit for a given preparation or 0 if the preparation was not added before this method was called 
     */
	public Long getChargeCredit(Preparation preparation) {
		return getChargeCredit(preparation, null);
	}

    /** Return the charge for a given preparation or 0 if the preparation was not added before this method was called
     * @param preparation the preparation to lookup
     * @param tax the tax specific charge
     * @return The charge for a given preparation or 0 if the preparation was not added before this method was called 
     */
	public long getCharge(Preparation preparation, CustomerOrderTax tax) {
		PreparationCharge pc = getPreparationCharge(preparation);
		// A preparation charge is scaled by the multiplier but not by any change quantity. For a
		// given tax it is 0 when a tax amount is recorded on the preparation and either the tax is
		// not overridden here or that amount is nonzero.
		return (pc == null ? 0 : 
				(tax != null && pc.containsTaxAmount(tax) && 
			     (!order.isTaxOverride(tax, this) || (pc.getTaxAmount(tax).longValue() != 0))) ? 0 :
				 applyMultiplier(pc.charge));
	}

    /** Return the charge if paid with cash for a given preparation or 0 if the preparation was not added before this method was called
     * @param preparation the preparation to lookup
     * @param tax the tax specific charge
     * @return The charge if paid with cash for a given preparation or 0 if the preparation was not added before this method was called 
     */
	public long getChargeCash(Preparation preparation, CustomerOrderTax tax) {
		PreparationCharge pc = getPreparationCharge(preparation);
		// A missing cash charge counts as 0 instead of falling back to the main charge.
		return (pc == null ? 0 : 
				(tax != null && pc.containsTaxAmountCash(tax) && 
			     (!order.isTaxOverride(tax, this) || (pc.getTaxAmountCash(tax).longValue() != 0))) ? 0 :
					 applyMultiplier(pc.chargeCash == null ? 0 : pc.chargeCash.longValue()));
	}

    /** Return the charge if paid with credit for a given preparation or 0 if the preparation was not added before this method was called
     * @param preparation the preparation to lookup
     * @param tax the tax specific charge
     * @return The charge if paid with credit for a given preparation or 0 if the preparation was not added before this method was called 
     */
	public long getChargeCredit(Preparation preparation, CustomerOrderTax tax) {
		PreparationCharge pc = getPreparationCharge(preparation);
		return (pc == null ? 0 : 
				(tax != null && pc.containsTaxAmountCredit(tax) && 
			     (!order.isTaxOverride(tax, this) || (pc.getTaxAmountCredit(tax).longValue() != 0))) ? 0 :
					 applyMultiplier(pc.chargeCredit == null ? 0 : pc.chargeCredit.longValue()));
	}

	 /** Return the combined preparation multipliers as a percentage for the item
	  * @return the multiplier
	  */
	public int getPreparationMultiplier() {
		// Preparation multipliers are percentages applied one after another, with integer division
		// at each step. Example: 150 then 50 gives 100 * 150 / 100 = 150, then 150 * 50 / 100 =
		// 75. Applying 33 twice gives 33 and then 10.
		int m = 100;
		for (PreparationCharge pc: preparations) {
			if (pc.preparation.getMultiplier() != 100) {
	    		m = (m * pc.getPreparation().getMultiplier()) / 100;
			}
		}
		return m;
	}

     /** Remove all preparations prefixed to the selection
      */
	public synchronized void removeAllPreparations() {
		for (PreparationCharge pc: preparations) {
	        pc.preparation.getSerializer().removeDeleteVetoListener(this);
	    	removedPreparations.addElement(pc.preparation);
		}
		preparations.removeAllElements();
    	updated = true;
     }

     /** Test if a preparation has been added to the selection
      * @param preparation any preparation
      * @return True if the preparation has been already add
      */
	public boolean contains(final Preparation preparation) {
		PreparationCharge pc = getPreparationCharge(preparation);
     	return (pc != null);
     }

	/** Return the preparation prefix or null if there isn't one
	 * @return the preparation prefix or null if there isn't one
	 */
	public String getPreparationPrefix() {
		String prefix = null;
		for (PreparationCharge pc: preparations) {
			// Only the first prefix preparation found is used.
			if (pc.getPreparation().isPrefix()) {
				prefix = pc.getPreparation().getName();
				break;
			}
		}
		return prefix;
 	 }

	/** Return the announcer preparation prefix or null if there isn't one
	 * @return the announcer preparation prefix or null if there isn't one
	 */
	public String getAnnouncerPreparationPrefix() {
		String prefix = null;
		for (PreparationCharge pc: preparations) {
			if (pc.getPreparation().isPrefix()) {
				prefix = pc.getPreparation().getAnnouncerName();
				break;
			}
		}
		return prefix;
 	 }

     /** Add additional ingredient to the selection with a quantity = 1. The additional charge is determined
      * by the recipe from the item, recipe and change type.
      * @param ingredient the additional ingredient
      */
     public void add(Ingredient ingredient) {
     	add(ingredient, false);
     }

     /** Add ingredient to the selection on the side with a quantity = 1. The additional charge is determined
      * by the recipe from the item, recipe and change type.
      * @param ingredient the additional ingredient
      * @param onTheSide true if the ingredient should be added on the side
      */
     public void add(Ingredient ingredient, boolean onTheSide) {
    	 // Only ingredients in this selection's recipe can be added this way, and they are added
    	 // with a charge of 0, so the selection must have a recipe. Other ingredients go through
    	 // add(Recipe, ...), which carries the charge.
    	 if (recipe.contains(ingredient)) {
    		 add(ingredient, recipe, 0, null, null, null, onTheSide);
    	 }
    	 else {
    		 throw new RuntimeException("Ingredient is not part of recipe from item, recipe and additional charge must be specified");
    	 }
     }

     /** Add ingredients based recipe. The additional charge determined by the override paramter.
      * @param recipe the recipe specific ingredient
      * @param charge The additional charge for the recipe overriding the the ingredient default charge
      * @param chargeCash The additional charge for the recipe overriding the the ingredient default cash charge
      * @param chargeCredit The additional charge for the recipe overriding the the ingredient default credit charge
      * @param paidCredit True if the extra was paid with credit
      */
     public void add(Recipe recipe, long charge, Long chargeCash, Long chargeCredit, Boolean paidCredit) {
    	 // The recipe stands in for a single added ingredient. Any other ingredient count throws.
    	 if (recipe.getIngredientCount() == 1) {
    		 add(recipe.getIngredients().iterator().next(), recipe, charge, chargeCash, chargeCredit, paidCredit);
    	 }
    	 else {
    		 throw new RuntimeException("Recipe for additional ingredient can only contain 1 ingredient");
    	 }
     }

     /** Add additional ingredient to the selection with a quantity = 1. The additional charge is determined
      * by the recipe from the item and the recipe. Overriding the charge is allowed, however overriding
      * a charge and specifying a different quantity is not allowed. The same applies to the recipe, if overriding
      * the recipe, the quantity must be 1 and the recipe must be valid.
      * @param ingredient the additional ingredient
      * @param recipe the type of change to the ingredient
      * @param charge The additional charge for the recipe overriding the the ingredient default charge
      * @param chargeCash The additional charge for the recipe overriding the the ingredient default cash charge
      * @param chargeCredit The additional charge for the recipe overriding the the ingredient default cash charge
      * @param paidCredit True if the extra was paid with credit
      */
     private synchronized void add(Ingredient ingredient, Recipe recipe, long charge, Long chargeCash, 
    		 Long chargeCredit, Boolean paidCredit) {
    	 add(ingredient, recipe, charge, chargeCash, chargeCredit, paidCredit, false);
     }
     
     /** Add additional ingredient to the selection with a quantity = 1. The additional charge is determined
      * by the recipe from the item and the recipe. Overriding the charge is allowed, however overriding
      * a charge and specifying a different quantity is not allowed. The same applies to the recipe, if overriding
      * the recipe, the quantity must be 1 and the recipe must be valid.
      * @param ingredient the additional ingredient
      * @param recipe the type of change to the ingredient
      * @param charge The additional charge for the recipe overriding the the ingredient default charge
      * @param chargeCash The additional charge for the recipe overriding the the ingredient default cash charge
      * @param chargeCredit The additional charge for the recipe overriding the the ingredient default cash charge
      * @param paidCredit True if the extra was paid with credit
      * @param onTheSide True if the ingredient should be added on the side
      */
     private synchronized void add(Ingredient ingredient, Recipe recipe, long charge, Long chargeCash, 
    		 Long chargeCredit, Boolean paidCredit, boolean onTheSide) {
    	 if (ingredient != null) {
 	    	Change change = getChange(ingredient);
 	    	if (change == null) {
 	    		// A new change starts at quantity 1. It registers this selection on the ingredient
 	    		// and, when one is given, on the recipe.
 	    		changes.addElement(new Change(ingredient, onTheSide ? CHANGE_ON_THE_SIDE : CHANGE_EXTRA, 
 	    				1, recipe, charge, chargeCash, chargeCredit, paidCredit));
 		        ingredient.getSerializer().addDeleteVetoListener(this);
 				if (recipe != null) {
 			        recipe.getSerializer().addDeleteVetoListener(this);
 				}
 	    	}
         	else {
         		// Adding the same kind again increments the quantity, meaning extra on extra or on
         		// the side on on the side. Any other existing change, including a NONE or LIGHT
         		// one, is reset to quantity 1 of the requested kind. Example: EXTRA x2 added again
         		// on the side becomes ON_THE_SIDE x1.
         		if ((change.getType() == CHANGE_EXTRA && !onTheSide) || (change.getType() == CHANGE_ON_THE_SIDE && onTheSide)) {
         			change.setQuantity(change.getQuantity() + 1);
         		}
         		else {
         			change.setQuantity(1);
         		}
         		change.setType(onTheSide ? CHANGE_ON_THE_SIDE : CHANGE_EXTRA);
         	}
         	updated = true;
        }
     }	

     /** Add the change object to the selection. If the change is already added it becomes overwritten.
      * @param change the change object
      */
	protected synchronized void add(Change change) {
    	// Replacement goes through remove(Change), so the ingredient is also queued in
    	// removedChanges until the next written event.
    	Change c = getChange(change.getIngredient());
    	if (c != null) {
    		remove(c);
    	}
        changes.addElement(change);
        change.getIngredient().getSerializer().addDeleteVetoListener(this);
		if (change.getRecipe() != null) {
	        change.getRecipe().getSerializer().addDeleteVetoListener(this);
		}
    	updated = true;
	}

     /** Remove the change object from the selection
      * @param change the change object
      */
	protected synchronized void remove(Change change) {
	    	removedChanges.add(change.getIngredient());
	        // Vector.remove uses Change.equals, which matches on ingredient only. The first change
	        // for that ingredient is removed.
	        changes.remove(change);
	        change.getIngredient().getSerializer().removeDeleteVetoListener(this);
			if (change.getRecipe() != null) {
		        change.getRecipe().getSerializer().removeDeleteVetoListener(this);
			}
	        updated = true;
	}

    /** Reset the ingredient as a change to the selection
     * @param ingredient the ingredient to be reset i.e. is not part of the recipe
     */
	public synchronized void reset(Ingredient ingredient) {
		// The change is dropped whatever its type or quantity, which returns the ingredient to the
		// plain recipe.
		Change change = getChange(ingredient);
		if (change != null) {
	        if (changes.removeElement(change)) {
	   	        ingredient.getSerializer().removeDeleteVetoListener(this);
				if (change.getRecipe() != null) {
			        change.getRecipe().getSerializer().removeDeleteVetoListener(this);
				}
	   	    	removedChanges.addElement(ingredient);
 	            updated = true;
	        }
		}
    }
	
    /** Remove/Reduce the ingredient as a change to the selection
     * @param ingredient the ingredient to remove
     * @see reset()
     */
	public synchronized void remove(Ingredient ingredient) {
		remove(ingredient, false);
	}

    /** Remove/Reduce the ingredient as a change to the selection
     * @param ingredient the ingredient to remove
     * @param light if true type of change will be LIGHT otherwise NONE
     */
    public synchronized void remove(Ingredient ingredient, boolean light) {
    	Change change = getChange(ingredient);
    	// With no existing change, only a recipe ingredient can be removed. NONE is recorded with
    	// quantity 0 and LIGHT with quantity 1.
    	if (change == null) {
    		if (recipe.contains(ingredient)) {
		    	changes.addElement(new Change(ingredient, light ? CHANGE_LIGHT : CHANGE_NONE, light ? 1 : 0, recipe, 0, null, null, null));
		        ingredient.getSerializer().addDeleteVetoListener(this);
	    		updated = true;
    		}
    		else {
    			throw new RuntimeException("Cannot remove an ingredient which is not part of the recipe");
    		}
    	}
    	else {
    		// An extra or on-the-side change is reduced one unit at a time and dropped entirely at
    		// quantity 1. Example: EXTRA x2 becomes EXTRA x1 and then disappears. A NONE or LIGHT
    		// change only switches between those two types.
    		if (change.type == CHANGE_EXTRA || change.type == CHANGE_ON_THE_SIDE) {
    			if (change.getQuantity() == 1) {
	    	        if (changes.remove(change)) {
	    	   	        ingredient.getSerializer().removeDeleteVetoListener(this);
		    			if (change.getRecipe() != null) {
		    		        change.getRecipe().getSerializer().removeDeleteVetoListener(this);
		    			}
     		   	    	removedChanges.addElement(ingredient);
	    			    updated = true;
	    	        }
    			}
    			else {
    				change.quantity--;
    			    updated = true;
    			}
    		}
    		else {
            	change.type = light ? CHANGE_LIGHT : CHANGE_NONE;
    			updated = true;
    		}
	    }
     }

	 /** Indicates a change is either new or has been updated meaning it is not in the db
	  * @param ingredient the ingredient to check
	  * @return true if not in the db
	  */
	 public boolean isNew(Ingredient ingredient) {
		 Change c = getChange(ingredient);
		 return c == null || c.isNew();
	 }

	 /** Indicates a change is either new or has been updated meaning it is not sync'd
	  * @param ingredient the ingredient to check
	  * @return true if not sync'd
	  */
	 public boolean isUpdated(Ingredient ingredient) {
		 Change c = getChange(ingredient);
		 return c == null || c.isUpdated();
	 }

    /** Get a list of changes to this selection
     * @return a list of ingedients which are different than the base item's recipe
     * @see Change
     */
 	public Iterable<Change> getChanges() {
    	// The live vector is returned. Adding or removing changes while iterating over it throws
    	// ConcurrentModificationException.
    	return changes;
    }

     /** Add change lists
     * @param changes the list of changes
     */
	private void setChanges(final Iterable<Change> changes) {
		if (!this.changes.isEmpty()) {
			this.changes.clear();
        	updated = true;
		}
		for (Change change: changes) {
	        this.changes.addElement(change);
		}
	}

   /** Return a list of ingredients which are changed from the recipe
     * @return A list of ingredients changed from the recipe
     */
	public Iterable<Ingredient> getChangedIngredients() {
		Vector<Ingredient> ingredients = new Vector<Ingredient>();
		for (Change change: changes) {
			ingredients.addElement(change.ingredient);
		}
		return ingredients;
	}

     /** Return the change type for a given ingredient
      * @param ingredient the ingredient to lookup
      * @return The change type for a given ingredient
     */
	public int getChangeType(Ingredient ingredient) {
		Change change = getChange(ingredient);
		return change == null ? NO_CHANGE : change.type;
	}

     /** Return the charge for a given ingredient or 0 if the ingredient was not added before this method was called
      * @param ingredient the ingredient to lookup
      * @return The charge for a given ingredient or 0 if the ingredient was not added before this method was called 
     */
	public long getCharge(Ingredient ingredient) {
		return getCharge(ingredient, null);
	}

     /** Return the charge for a given ingredient or 0 if the ingredient was not added before this method was called
      * @param ingredient the ingredient to lookup
      * @return The charge for a given ingredient or 0 if the ingredient was not added before this method was called 
     */
	public long getCharge(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
		// The change charge counts once per unit of the change and is scaled by the selection
		// multiplier. Example: charge 75, quantity 2 and multiplier 5000 give round(37.5) = 38,
		// times 2 = 76. For a tax, the same override test as the selection charge can make it 0.
		return (change == null ? 0 : 
			    (tax != null && change.containsTaxAmount(tax) && 
				(!order.isTaxOverride(tax, this) || (change.getTaxAmount(tax).longValue() != 0))) ? 0 :
				 change.quantity * applyMultiplier(change.charge));
	}

     /** Return the quantity for a given ingredient
      * @param ingredient the ingredient to lookup
      * @return The quantity for a given ingredient
     */
	public int getQuantity(Ingredient ingredient) {
		Change change = getChange(ingredient);
		return change == null ? 0 : change.quantity;
	}

     /** Return the recipe for a given ingredient
      * @param ingredient the ingredient to lookup
      * @return The recipe for a given ingredient
      * @see Recipe
     */
	public Recipe getRecipe(Ingredient ingredient) {
		Change change = getChange(ingredient);
		return change == null ? null : change.recipe;
	}

     /** Return the measurement for a given ingredient
      * @param ingredient the ingredient to lookup
      * @return The measurement for a given ingredient
      * @see Measurement
     */
	public Measurement getMeasurement(Ingredient ingredient) {
		Change change = getChange(ingredient);
		return change == null || change.recipe == null ? null : change.recipe.getQuantity(ingredient);
	}

     /** Clear all changes. Like undo. 
      * @see setChanges(Iterable<Change> changes)
      */
	public synchronized void removeAllChanges() {
		for (Change change: changes) {
        	Ingredient ingredient = change.getIngredient();
        	removedChanges.addElement(ingredient);
	        ingredient.getSerializer().removeDeleteVetoListener(this);
			if (change.getRecipe() != null) {
		        change.getRecipe().getSerializer().removeDeleteVetoListener(this);
			}
		}
		changes.removeAllElements();
    	updated = true;
	}

     /** Test if a change has been added to the selection
      * @param ingredient the ingredient
      * @return True if the ingredient change has already added
      */
	public boolean contains(Ingredient ingredient) {
      	return getChange(ingredient) != null;
	}

	/** Return the change object for a given ingredient
     * @param ingredient the ingredient
     * @return The change or null if not found
     * @see Change
     */
	public Change getChange(Ingredient ingredient) {
    	Change change = null;
		for (Change c : changes) {
          	if (c.ingredient.equals(ingredient)) {
          		change = c;
          		break;
          	}
        }
    	return change;
	}

    /** Test if a recipe has been added to the selection
     * @param recipe the recipe
     * @return True if the recipe has already added
     */
	protected boolean contains(Recipe recipe) {
     	return getChange(recipe) != null;
	}

    /** Test if a selection has been added to the selection
     * @param selection a selection
     * @return True if the selection has already added
     */
	public boolean contains(Selection selection) {
     	// This is always false at this level.
     	return false;
	}

    /** Test if a selection has been added to the selection
     * @param remoteId a selection remote id
     * @return True if the selection has already added
     */
	public boolean contains(String remoteId) {
     	return false;
	}

 	/** Return the change object for a given recipe
     * @param recipe the recipe
     * @return The change or null if not found
     * @see Change
     */
	protected Change getChange(Recipe recipe) {
    	Change change = null;
		for (Change c : changes) {
          	if (c.recipe.equals(recipe)) {
          		change = c;
          		break;
          	}
        }
    	return change;
	}

     /** Return the prescribed selection charge
      * @return the the selection adjusted for rules i.e. large fries = 50% off, thick shake
      * only requires $.25 up charge, $.05 clubcard promotion plus number of sides multiplied
      * by the item quantity. The price does not take into account preparations or ingredient
      * times quantity. The 
      * @see getPrice()
      * @see getQuantity()
      * @see getTaxAmount(CustomerOrderTax tax)
      * @see setQuantity(int quantity)
     */
	public long getCharge() {
		return getCharge(getPrice(), false, true);
	}	

	/** Return the prescribed selection charge used for calculating a given tax
	 * @param tax the tax being calculated
	 * @return the charge for the tax calculation
	 */
	public long getChargeForTaxCalculation(CustomerOrderTax tax) {
		// Taxes flagged as before loyalty use the charge as it was before the redemption, so a
		// redeemed item still has a taxable base.
		return getCharge(getPrice(), tax.isBeforeLoyalty(), true, tax);
	}
	
     /** Return the prescribed selection charge
      * @param ignoreLoyaltyBy true if a loyalty redemption should be disregarded
      * @return the the selection adjusted for rules i.e. large fries = 50% off, thick shake
      * only requires $.25 up charge, $.05 clubcard promotion plus number of sides multiplied
      * by the item quantity. The price does not take into account preparations or ingredient
      * times quantity. The 
      * @see getPrice()
      * @see getQuantity()
      * @see getTaxAmount(CustomerOrderTax tax)
      * @see setQuantity(int quantity)
     */
     public long getCharge(boolean ignoreLoyaltyBy) {
 		return getCharge(getPrice(), ignoreLoyaltyBy, true);
 	}	
 	
     /** Return the prescribed selection charge
      * @param p the the price to compute the charge
      * @param ignoreLoyaltyBy true if a loyalty redemption should be disregarded
      * @return the the selection adjusted for rules i.e. large fries = 50% off, thick shake
      * only requires $.25 up charge, $.05 clubcard promotion plus number of sides multiplied
      * by the item quantity. The price does not take into account preparations or ingredient
      * times quantity. The 
      * @param checkRules true if the prescribed charge should take rules in to account
      * @see getPrice()
      * @see getQuantity()
      * @see getTaxAmount(CustomerOrderTax tax)
      * @see setQuantity(int quantity)
     */
 	public long getCharge(long p, boolean ignoreLoyaltyBy, boolean checkRules) {
 	    return getCharge(p, ignoreLoyaltyBy, checkRules, null);
	}	

     /** Return the prescribed selection charge
      * @param p the the price to compute the charge
      * @param ignoreLoyaltyBy true if a loyalty redemption should be disregarded
      * @return the the selection adjusted for rules i.e. large fries = 50% off, thick shake
      * only requires $.25 up charge, $.05 clubcard promotion plus number of sides multiplied
      * by the item quantity. The price does not take into account preparations or ingredient
      * times quantity. The 
      * @param checkRules true if the prescribed charge should take rules in to account
      * @param tax the tax specific charge
      * @see getPrice()
      * @see getQuantity()
      * @see getTaxAmount(CustomerOrderTax tax)
      * @see setQuantity(int quantity)
     */
 	public long getCharge(long p, boolean ignoreLoyaltyBy, boolean checkRules, CustomerOrderTax tax) {
 		return getCharge(p, ignoreLoyaltyBy, checkRules, tax, false);
 	}
 	
     /** Return the prescribed selection charge
      * @param p the the price to compute the charge
      * @param checkRules true if the prescribed charge should take rules in to account
      * @param additionTax indicates that the charge is for an additional quantity of 1 item where the price and 
      * addition price are passed in as a parameters. i.e. Seat and Course items.
      * @return the the selection adjusted for rules i.e. large fries = 50% off, thick shake
      * only requires $.25 up charge, $.05 clubcard promotion plus number of sides multiplied
      * by the item quantity. The price does not take into account preparations or ingredient
      * times quantity. The 
      * @see getPrice()
      * @see getQuantity()
      * @see getTaxAmount(CustomerOrderTax tax)
      * @see setQuantity(int quantity)
     */
 	public long getCharge(long p, boolean ignoreLoyaltyBy, boolean checkRules, CustomerOrderTax tax, boolean additionTax) {
        // Computes the charge for the whole quantity. When a selection charge rule applies, the
        // rule decides the amount. Otherwise the base price or the set charge is combined with the
        // ingredient and preparation extras. A loyalty redemption on this selection turns any
        // result into 0 unless ignoreLoyaltyBy is true.
        long charge = 0;
        // The rule is looked up only when rules are wanted and an owning order exists. A selection
        // without an order always takes the standard path.
        SelectionChargeRule rule = checkRules && order != null ? (SelectionChargeRule)order.getSelectionChargeRule(this) : null;
        if (rule != null) {
         	charge = rule.getCharge(this, ignoreLoyaltyBy, tax);
         
         	/* If the item is free but the free items are taxable then determine if
        	 * the tax was already over ridden by the rule. If not then it needs to be
        	 * charged the full price; however, only the full price modified for:
        	 * 1) Preparation(s)
        	 * 2) Ingredient(s)
        	 */
            if (tax != null && charge == 0 && rule.isFreeItemsTaxable()) {
            	// The charge is recomputed with checkRules false, so the rule is not consulted a
            	// second time. The result is the standard price with preparations and ingredients,
            	// used only as the tax base of a free item.
            	charge = getCharge(p, ignoreLoyaltyBy, false, tax);
            }
        }
        else {
        	boolean addSetCharge = setCharge != null;
        	
			// This test applies to a tax-specific charge. It uses the addition map when
			// additionTax is true. If this selection holds an amount for the tax, and either the
			// order does not treat the tax as overridden here or the stored amount is nonzero, the
			// base price and the set charge are both left out. Only the extras then reach the tax
			// base.
			if (tax != null && (additionTax ? containsAdditionTaxAmount(tax) : containsTaxAmount(tax)) && 
				(!order.isTaxOverride(tax, this) || (additionTax ? getAdditionTaxAmount(tax).longValue() != 0 : getTaxAmount(tax).longValue() != 0))) {
				addSetCharge = false;
			}
			else if (!addSetCharge) {
				// The base price is used only when there is no set charge, because a set charge
				// takes its place. Example: price 500, extras 50, quantity 2 and no set charge
				// gives (500 + 50) * 2 = 1100.
				charge = applyMultiplier(p);
			}
			
   			// This runs before the extras are summed, so an overriding class can refresh its side
   			// charges first. It does nothing at this level.
   			calculateSidesCharge();
   			
        	charge += getExtraCharge(tax);
        	
            // The base price and the extras are multiplied by quantity together. Each ingredient
            // extra already includes its own change quantity.
            charge *= quantity;

            // The set charge is added once, after the quantity multiply, and is not scaled by the
            // multiplier. Example: set charge 300, extras 50 and quantity 2 give 50 * 2 + 300 =
            // 400, and the price of 500 is ignored.
            if (addSetCharge) {
    		   charge += setCharge;
            }
        }
    	
    	/* Loyalty redemptions */
        return loyaltyBy != null && !ignoreLoyaltyBy ? 0 : charge;
 	}

     /** Return true if a selection charge rule applies to this selection
      * or false if the item uses standard pricing
      * @return true if a selection charge rule applies to this selection
      */
	public boolean isSelectionChargeRuleApplied() {
		boolean isApplied = false;
		SelectionChargeRule rule = order == null ? null : (SelectionChargeRule)order.getSelectionChargeRule(this);
		if (rule != null) {
			isApplied = rule.isApplied(this);
	    }
	    return isApplied;
	}

	 /** Return the charge for ingredient changes and preparations. 
	  * @param tax for tax over rides
	  * @see getIngredientsCharge()
	  * @see getPreparationsCharge()
	  */
	 protected long getExtraCharge(CustomerOrderTax tax) {
 		return getIngredientsCharge(tax) + getPreparationsCharge(tax);
 	}

	 /** Return the tax amount for ingredient changes and preparations. 
	  * @param tax the tax
	  * @see getIngredientsTaxAmount()
	  * @see getPreparationsTaxAmount()
	  */
	 protected long getExtraTaxAmount(CustomerOrderTax tax) {
 		return getIngredientsTaxAmount(tax) + getPreparationsTaxAmount(tax);
 	}

	 /** Update the side charge. No op by default
	  * @see getCharge()
	  */
 	protected synchronized void calculateSidesCharge() {
 	}

 	/** Return the total ingredient charge
 	 * @see getPreparationsCharge()
 	 */
 	protected long getIngredientsCharge(CustomerOrderTax tax) {
 		// Each term already includes its change quantity. getCharge later multiplies the sum by
 		// the selection quantity, so EXTRA x2 at 50 on a selection of quantity 3 adds 300.
 		long charge = 0;
	   	for (Ingredient ingredient: getChangedIngredients()) {
	   		charge += getCharge(ingredient, tax);
	   	}
	   	return charge;
	 }
 	
 	/** Return the total preparation charge
 	 * @see getIngredientsCharge()
 	 */
 	protected long getPreparationsCharge(CustomerOrderTax tax) {
 		long charge = 0;
	   	for (Preparation preparation: getPreparations()) {
	   		charge += getCharge(preparation, tax);
	   	}
	   	return charge;
	 }

 	/** Return the total ingredient tax amount for a given tax
 	 * @see getPreparationsTaxAmount()
 	 */
 	protected long getIngredientsTaxAmount(CustomerOrderTax tax) {
 		long taxAmount = 0;
	   	for (Ingredient ingredient: getChangedIngredients()) {
	   		// The summed amounts are already scaled by the multiplier, and a missing amount counts
	   		// as 0.
	   		Long ta = getTaxAmount(ingredient, tax);
	   		taxAmount += ta == null ? 0 : ta.longValue();
	   	}
	   	return taxAmount;
	 }

 	/** Return the total preparation tax amount for a given tax
 	 * @see getIngredientsTaxAmount()
 	 */
 	protected long getPreparationsTaxAmount(CustomerOrderTax tax) {
 		long taxAmount = 0;
	   	for (Preparation preparation: getPreparations()) {
	   		Long ta = getTaxAmount(preparation, tax);
	   		taxAmount += ta == null ? 0 : ta.longValue();
	   	}
	   	return taxAmount;
	 }

	/** Set the tax amount for a given tax.
	 * @param tax the customer order tax
	 * @param amount the amount of tax
	 */
	public synchronized void addTaxAmount(CustomerOrderTax tax, long amount) {
    	if (tax != null) {
    		taxes.put(tax, amount);
            // Registering stops this tax from being deleted while the selection still refers to
            // it; see deleting.
            tax.getSerializer().addDeleteVetoListener(this);
	    	updated = true;
    	}
	}
	
	/** Remove the previously set tax from this item
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeTaxAmount(CustomerOrderTax tax) {
		if (taxes.remove(tax) != null) {
			// One veto registration covers all three tax maps of the same group. It is dropped
			// only when neither the cash map nor the credit map still holds this tax.
			if (!taxesCash.containsKey(tax) && !taxesCredit.containsKey(tax)) {
	            tax.getSerializer().removeDeleteVetoListener(this);
			}
	        updated = true;
		}
	}
	
	/** Remove all previously set taxed from this item 
	 */
	public synchronized void removeAllTaxAmounts() {
		// Only taxes absent from both the cash map and the credit map lose the listener before the
		// map is cleared.
		if (taxes.size() > 0) {
			for (CustomerOrderTax tax: taxes.keySet()) {
				if (!taxesCash.containsKey(tax) && !taxesCredit.containsKey(tax)) {
		         	tax.getSerializer().removeDeleteVetoListener(this);
				}
	        }
	    	taxes.clear();
	        updated = true;
		}
	}
	
	/** Return the tax amount for a given tax.
	 * @param tax the customer order tax
	 * @return the amount of tax
	 */
	public Long getTaxAmount(CustomerOrderTax tax) {
		return taxes.get(tax);
	}

	/** Test if a tax id has been added to the selection
      * @param tax the tax
      * @return True if the tax has already added
      */
	public boolean containsTaxAmount(CustomerOrderTax tax) {
      	return taxes.containsKey(tax);
	}
     
	/** Count the number of added taxes to the selection
	 * @return The number of taxes added
	 */
	public int getTaxAmountCount() {
		return taxes.size();
	}
     
	/** Return a set of customer order taxes which adjust this item
	 * @return A set of taxes which adjust this item
	 */
	public Set<CustomerOrderTax> getTaxAmounts() {
		// This is the live key set of the map, so it reflects later adds and removes. Iterating it
		// while changing the map throws ConcurrentModificationException.
		return taxes.keySet();
	}
     
	/** Set the tax amount if paid with cash for a given tax.
	 * @param tax the customer order tax
	 * @param amountCash the amount of tax
	 */
	public synchronized void addTaxAmountCash(CustomerOrderTax tax, Long amountCash) {
    	// A null amount removes the entry instead of storing null. A null result from
    	// getTaxAmountCash therefore always means the tax is absent.
    	if (tax != null) {
    		if (amountCash == null) {
    			removeTaxAmountCash(tax);
    		}
    		else {
	    		taxesCash.put(tax, amountCash);
	    		tax.getSerializer().addDeleteVetoListener(this);
		    	updated = true;
    		}
    	}
	}
	
	/** Remove the previously set tax if paid with cash from this item
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeTaxAmountCash(CustomerOrderTax tax) {
		if (taxesCash.remove(tax) != null) {
			if (!taxes.containsKey(tax) && !taxesCredit.containsKey(tax)) {
	            tax.getSerializer().removeDeleteVetoListener(this);
			}
	        updated = true;
		}
	}
	
	/** Remove all previously set taxed if paid with cash from this item 
	 */
	public synchronized void removeAllTaxAmountsCash() {
		if (taxesCash.size() > 0) {
			for (CustomerOrderTax tax: taxesCash.keySet()) {
				if (!taxes.containsKey(tax) && !taxesCredit.containsKey(tax)) {
		         	tax.getSerializer().removeDeleteVetoListener(this);
				}
	        }
	    	taxesCash.clear();
	        updated = true;
		}
	}
	
	/** Return the tax amount if paid with cash for a given tax.
	 * @param tax the customer order tax
	 * @return the amount of tax
	 */
	public Long getTaxAmountCash(CustomerOrderTax tax) {
		return taxesCash.get(tax);
	}

	/** Test if a tax id has been added to the selection
      * @param tax the tax
      * @return True if the tax has already added
      */
	public boolean containsTaxAmountCash(CustomerOrderTax tax) {
      	return taxesCash.containsKey(tax);
	}
     
	/** Count the number of added taxes if paid with cash to the selection
	 * @return The number of taxes added
	 */
	public int getTaxAmountCashCount() {
		return taxesCash.size();
	}
     
	/** Return a set of customer order taxes which adjust this item
	 * @return A set of taxes which adjust this item
	 */
	public Set<CustomerOrderTax> getTaxAmountsCash() {
		return taxesCash.keySet();
	}
	
	/** Set the tax amount if paid with credit for a given tax.
	 * @param tax the customer order tax
	 * @param amountCredit the amount of tax
	 */
	public synchronized void addTaxAmountCredit(CustomerOrderTax tax, Long amountCredit) {
    	if (tax != null) {
    		if (amountCredit == null) {
    			removeTaxAmountCredit(tax);
    		}
    		else {
	    		taxesCredit.put(tax, amountCredit);
	    		tax.getSerializer().addDeleteVetoListener(this);
		    	updated = true;
    		}
    	}
	}
	
	/** Remove the previously set tax if paid with credit from this item
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeTaxAmountCredit(CustomerOrderTax tax) {
		if (taxesCredit.remove(tax) != null) {
			if (!taxes.containsKey(tax) && !taxesCash.containsKey(tax)) {
				tax.getSerializer().removeDeleteVetoListener(this);
			}
			updated = true;
		}
	}
	
	/** Remove all previously set taxed if paid with credit from this item 
	 */
	public synchronized void removeAllTaxAmountsCredit() {
		if (taxesCredit.size() > 0) {
			for (CustomerOrderTax tax: taxesCredit.keySet()) {
				if (!taxes.containsKey(tax) && !taxesCash.containsKey(tax)) {
		         	tax.getSerializer().removeDeleteVetoListener(this);
				}
	        }
	    	taxesCredit.clear();
	        updated = true;
		}
	}
	
	/** Return the tax amount if paid with credit for a given tax.
	 * @param tax the customer order tax
	 * @return the amount of tax
	 */
	public Long getTaxAmountCredit(CustomerOrderTax tax) {
		return taxesCredit.get(tax);
	}

	/** Test if a tax id has been added to the selection
      * @param tax the tax
      * @return True if the tax has already added
      */
	public boolean containsTaxAmountCredit(CustomerOrderTax tax) {
      	return taxesCredit.containsKey(tax);
	}
     
	/** Count the number of added taxes if paid with credit to the selection
	 * @return The number of taxes added
	 */
	public int getTaxAmountCreditCount() {
		return taxesCredit.size();
	}
     
	/** Return a set of customer order taxes which adjust this item
	 * @return A set of taxes which adjust this item
	 */
	public Set<CustomerOrderTax> getTaxAmountsCredit() {
		return taxesCredit.keySet();
	}

	/** Set the tax amount for a given tax.
	 * @param tax the customer order tax
	 * @param amount the amount of tax
	 */
	public synchronized void addAdditionTaxAmount(CustomerOrderTax tax, long amount) {
    	if (tax != null) {
    		additionTaxes.put(tax, amount);
            tax.getSerializer().addDeleteVetoListener(this);
	    	updated = true;
    	}
	}
	
	/** Remove the previously set tax from this item
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeAdditionTaxAmount(CustomerOrderTax tax) {
		if (additionTaxes.remove(tax) != null) {
			if (!additionTaxesCash.containsKey(tax) && !additionTaxesCredit.containsKey(tax)) {
				tax.getSerializer().removeDeleteVetoListener(this);
			}
	        updated = true;
		}
	}
	
	/** Remove all previously set taxed from this item 
	 */
	public synchronized void removeAllAdditionTaxAmounts() {
		if (additionTaxes.size() > 0) {
			for (CustomerOrderTax tax: additionTaxes.keySet()) {
				if (!additionTaxesCash.containsKey(tax) && !additionTaxesCredit.containsKey(tax)) {
		         	tax.getSerializer().removeDeleteVetoListener(this);
				}
	        }
			additionTaxes.clear();
	        updated = true;
		}
	}
	
	/** Return the tax amount for a given tax.
	 * @param tax the customer order tax
	 * @return the amount of tax
	 */
	public Long getAdditionTaxAmount(CustomerOrderTax tax) {
		return additionTaxes.get(tax);
	}

	/** Test if a tax id has been added to the selection
      * @param tax the tax
      * @return True if the tax has already added
      */
	public boolean containsAdditionTaxAmount(CustomerOrderTax tax) {
      	return additionTaxes.containsKey(tax);
	}
     
	/** Count the number of added taxes to the selection
	 * @return The number of taxes added
	 */
	public int getAdditionTaxAmountCount() {
		return additionTaxes.size();
	}
     
	/** Return a set of customer order taxes which adjust this item
	 * @return A set of taxes which adjust this item
	 */
	public Set<CustomerOrderTax> getAdditionTaxAmounts() {
		return additionTaxes.keySet();
	}

	/** Set the tax amount if paid with cash for a given tax.
	 * @param tax the customer order tax
	 * @param amountCash the amount of tax
	 */
	public synchronized void addAdditionTaxAmountCash(CustomerOrderTax tax, Long amountCash) {
    	if (tax != null) {
    		if (amountCash == null) {
    			removeAdditionTaxAmountCash(tax);
    		}
    		else {
	    		additionTaxesCash.put(tax, amountCash);
	    		tax.getSerializer().addDeleteVetoListener(this);
		    	updated = true;
    		}
    	}
	}
	
	/** Remove the previously set tax if paid with cash from this item
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeAdditionTaxAmountCash(CustomerOrderTax tax) {
		if (additionTaxesCash.remove(tax) != null) {
			if (!additionTaxes.containsKey(tax) && !additionTaxesCredit.containsKey(tax)) {
				tax.getSerializer().removeDeleteVetoListener(this);
			}
	        updated = true;
		}
	}
	
	/** Remove all previously set taxed if paid with cash from this item 
	 */
	public synchronized void removeAllAdditionTaxAmountsCash() {
		if (additionTaxesCash.size() > 0) {
			for (CustomerOrderTax tax: additionTaxesCash.keySet()) {
				if (!additionTaxes.containsKey(tax) && !additionTaxesCredit.containsKey(tax)) {
		         	tax.getSerializer().removeDeleteVetoListener(this);
				}
	        }
	    	additionTaxesCash.clear();
	        updated = true;
		}
	}
	
	/** Return the tax amount if paid with cash for a given tax.
	 * @param tax the customer order tax
	 * @return the amount of tax
	 */
	public Long getAdditionTaxAmountCash(CustomerOrderTax tax) {
		return additionTaxesCash.get(tax);
	}

	/** Test if a tax id has been added to the selection
      * @param tax the tax
      * @return True if the tax has already added
      */
	public boolean containsAdditionTaxAmountCash(CustomerOrderTax tax) {
      	return additionTaxesCash.containsKey(tax);
	}
     
	/** Count the number of added taxes if paid with cash to the selection
	 * @return The number of taxes added
	 */
	public int getAdditionTaxAmountCashCount() {
		return additionTaxesCash.size();
	}
     
	/** Return a set of customer order taxes which adjust this item
	 * @return A set of taxes which adjust this item
	 */
	public Set<CustomerOrderTax> getAdditionTaxAmountsCash() {
		return additionTaxesCash.keySet();
	}

	/** Set the tax amount if paid with credit for a given tax.
	 * @param tax the customer order tax
	 * @param amountCredit the amount of tax
	 */
	public synchronized void addAdditionTaxAmountCredit(CustomerOrderTax tax, Long amountCredit) {
    	if (tax != null) {
    		if (amountCredit == null) {
    			removeAdditionTaxAmountCredit(tax);
    		}
    		else {
	    		additionTaxesCredit.put(tax, amountCredit);
	    		tax.getSerializer().addDeleteVetoListener(this);
		    	updated = true;
    		}
    	}
	}
	
	/** Remove the previously set tax if paid with credit from this item
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeAdditionTaxAmountCredit(CustomerOrderTax tax) {
		if (additionTaxesCredit.remove(tax) != null) {
			if (!additionTaxes.containsKey(tax) && !additionTaxesCash.containsKey(tax)) {
				tax.getSerializer().removeDeleteVetoListener(this);
			}
	        updated = true;
		}
	}
	
	/** Remove all previously set taxed if paid with credit from this item 
	 */
	public synchronized void removeAllAdditionTaxAmountsCredit() {
		if (additionTaxesCredit.size() > 0) {
			for (CustomerOrderTax tax: additionTaxesCredit.keySet()) {
				if (!additionTaxes.containsKey(tax) && !additionTaxesCash.containsKey(tax)) {
		         	tax.getSerializer().removeDeleteVetoListener(this);
				}
	        }
	    	additionTaxesCredit.clear();
	        updated = true;
		}
	}
	
	/** Return the tax amount if paid with credit for a given tax.
	 * @param tax the customer order tax
	 * @return the amount of tax
	 */
	public Long getAdditionTaxAmountCredit(CustomerOrderTax tax) {
		return additionTaxesCredit.get(tax);
	}

	/** Test if a tax id has been added to the selection
      * @param tax the tax
      * @return True if the tax has already added
      */
	public boolean containsAdditionTaxAmountCredit(CustomerOrderTax tax) {
      	return additionTaxesCredit.containsKey(tax);
	}
     
	/** Count the number of added taxes if paid with credit to the selection
	 * @return The number of taxes added
	 */
	public int getAdditionTaxAmountCreditCount() {
		return additionTaxesCredit.size();
	}
     
	/** Return a set of customer order taxes which adjust this item
	 * @return A set of taxes which adjust this item
	 */
	public Set<CustomerOrderTax> getAdditionTaxAmountsCredit() {
		return additionTaxesCredit.keySet();
	}

	/** Set the tax amount for a given preparation.
	 * @param preparation the preparation
	 * @param tax the customer order tax
	 * @param amount the amount of tax
	 */
	public synchronized void addTaxAmount(Preparation preparation, CustomerOrderTax tax, long amount) {
    	PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.addTaxAmount(tax, amount);
    	}
   	}

	/** Remove the previously set tax from this preparation
	 * @param preparation the preparation
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeTaxAmount(Preparation preparation, CustomerOrderTax tax) {
    	PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.removeTaxAmount(tax);
    	}
	}

	/** Remove all previously set taxes from this preparation 
	 * @param preparation the preparation
	 */
	public synchronized void removeAllTaxAmounts(Preparation preparation) {
    	PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.removeAllTaxAmounts();
    	}
	}

	/** Return the tax amount for a given tax and preparation
	 * @param preparation the preparation
	 * @param tax the customer order tax
	 * @return the amount of tax or null if the tax is not found
	 */
	public Long getTaxAmount(Preparation preparation, CustomerOrderTax tax) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	// Stored preparation tax amounts are scaled by the selection multiplier on the way out,
    	// like the charges.
    	return pc == null || pc.getTaxAmount(tax) == null ? null : applyMultiplier(pc.getTaxAmount(tax).longValue());
	}

	/** Test if a tax id has been added to the preparation
	 * @param preparation the preparation
     * @param tax the tax
     * @return True if the tax has already added
     */
	public boolean containsTaxAmount(Preparation preparation, CustomerOrderTax tax) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null ? false : pc.containsTaxAmount(tax);
	}
     
	/** Count the number of added taxes to the preparation
	 * @param preparation the preparation
	 * @return The number of taxes added or 0 if the preparation is not found
	 */
	public int getTaxAmountCount(Preparation preparation) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null ? 0 : pc.getTaxAmountCount();
	}
     
	/** Return a set of customer order taxes which adjust this preparation
	 * @param preparation the preparation
	 * @return A set of taxes which adjust this preparation
	 */
	public Set<CustomerOrderTax> getTaxAmounts(Preparation preparation) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	// An unknown preparation yields an empty set rather than null.
    	return pc == null ? new TreeSet<CustomerOrderTax>() : pc.getTaxAmounts();
	}

	
	/** Set the tax amount if paid with cash for a given preparation.
	 * @param preparation the preparation
	 * @param tax the customer order tax
	 * @param amountCash the amount of tax
	 */
	public synchronized void addTaxAmountCash(Preparation preparation, CustomerOrderTax tax, Long amountCash) {
    	PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.addTaxAmountCash(tax, amountCash);
    	}
   	}

	/** Remove the previously set tax if paid with cash from this preparation
	 * @param preparation the preparation
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeTaxAmountCash(Preparation preparation, CustomerOrderTax tax) {
    	PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.removeTaxAmountCash(tax);
    	}
	}

	/** Remove all previously set taxes if paid with cash from this preparation 
	 * @param preparation the preparation
	 */
	public synchronized void removeAllTaxAmountsCash(Preparation preparation) {
    	PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.removeAllTaxAmountsCash();
    	}
	}

	/** Return the tax amount if paid with cash for a given tax and preparation
	 * @param preparation the preparation
	 * @param tax the customer order tax
	 * @return the amount of tax or null if the tax is not found
	 */
	public Long getTaxAmountCash(Preparation preparation, CustomerOrderTax tax) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null || pc.getTaxAmountCash(tax) == null ? null : applyMultiplier(pc.getTaxAmountCash(tax).longValue());
	}

	/** Test if a tax id has been added if paid with cash to the preparation
	 * @param preparation the preparation
     * @param tax the tax
     * @return True if the tax has already added
     */
	public boolean containsTaxAmountCash(Preparation preparation, CustomerOrderTax tax) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null ? false : pc.containsTaxAmountCash(tax);
	}
     
	/** Count the number of added taxes if paid with cash to the preparation
	 * @param preparation the preparation
	 * @return The number of taxes added or 0 if the preparation is not found
	 */
	public int getTaxAmountCashCount(Preparation preparation) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null ? 0 : pc.getTaxAmountCashCount();
	}
     
	/** Return a set of customer order taxes if paid with cash which adjust this preparation
	 * @param preparation the preparation
	 * @return A set of taxes which adjust this preparation
	 */
	public Set<CustomerOrderTax> getTaxAmountsCash(Preparation preparation) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null ? new TreeSet<CustomerOrderTax>() : pc.getTaxAmountsCash();
	}
	
	/** Set the tax amount if paid with credit for a given preparation.
	 * @param preparation the preparation
	 * @param tax the customer order tax
	 * @param amountCredit the amount of tax
	 */
	public synchronized void addTaxAmountCredit(Preparation preparation, CustomerOrderTax tax, Long amountCredit) {
    	PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.addTaxAmountCredit(tax, amountCredit);
    	}
   	}

	/** Remove the previously set tax if paid with credit from this preparation
	 * @param preparation the preparation
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeTaxAmountCredit(Preparation preparation, CustomerOrderTax tax) {
    	PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.removeTaxAmountCredit(tax);
    	}
	}

	/** Remove all previously set taxes if paid with credit from this preparation 
	 * @param preparation the preparation
	 */
	public synchronized void removeAllTaxAmountsCredit(Preparation preparation) {
    	PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.removeAllTaxAmountsCredit();
    	}
	}

	/** Return the tax amount if paid with credit for a given tax and preparation
	 * @param preparation the preparation
	 * @param tax the customer order tax
	 * @return the amount of tax or null if the tax is not found
	 */
	public Long getTaxAmountCredit(Preparation preparation, CustomerOrderTax tax) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null || pc.getTaxAmountCredit(tax) == null ? null : applyMultiplier(pc.getTaxAmountCredit(tax).longValue());
	}

	/** Test if a tax id has been added if paid with credit to the preparation
	 * @param preparation the preparation
     * @param tax the tax
     * @return True if the tax has already added
     */
	public boolean containsTaxAmountCredit(Preparation preparation, CustomerOrderTax tax) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null ? false : pc.containsTaxAmountCredit(tax);
	}
     
	/** Count the number of added taxes if paid with credit to the preparation
	 * @param preparation the preparation
	 * @return The number of taxes added or 0 if the preparation is not found
	 */
	public int getTaxAmountCreditCount(Preparation preparation) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null ? 0 : pc.getTaxAmountCreditCount();
	}
     
	/** Return a set of customer order taxes if paid with credit which adjust this preparation
	 * @param preparation the preparation
	 * @return A set of taxes which adjust this preparation
	 */
	public Set<CustomerOrderTax> getTaxAmountsCredit(Preparation preparation) {
    	PreparationCharge pc = getPreparationCharge(preparation); 
    	return pc == null ? new TreeSet<CustomerOrderTax>() : pc.getTaxAmountsCredit();
	}
     
	
	/** Set the tax amount for a given ingredient.
	 * @param ingredient the ingredient
	 * @param tax the customer order tax
	 * @param amount the amount of tax
	 */
	public synchronized void addTaxAmount(Ingredient ingredient, CustomerOrderTax tax, long amount) {
    	Change change = getChange(ingredient);
    	if (change != null) {
    		change.addTaxAmount(tax, amount);
    	}
	}

	/** Remove the previously set tax from this ingredient
	 * @param ingredient the ingredient
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeTaxAmount(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
    	if (change != null) {
    		change.removeTaxAmount(tax);
    	}
	}

	/** Remove all previously set taxes from this ingredient 
	 * @param ingredient the ingredient
	 */
	public synchronized void removeAllTaxAmounts(Ingredient ingredient) {
		Change change = getChange(ingredient);
    	if (change != null) {
    		change.removeAllTaxAmounts();
    	}
	}

	/** Return the tax amount for a given tax and ingredient
	 * @param ingredient the ingredient
	 * @param tax the customer order tax
	 * @return the amount of tax or null if the tax is not found
	 */
	public Long getTaxAmount(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
		return change == null || change.getTaxAmount(tax) == null ? null : applyMultiplier(change.getTaxAmount(tax).longValue());
	}

	/** Test if a tax id has been added to the ingredient
	 * @param ingredient the ingredient
     * @param tax the tax
     * @return True if the tax has already added
     */
	public boolean containsTaxAmount(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
		return change == null ? false : change.containsTaxAmount(tax);
	}
     
	/** Count the number of added taxes to the ingredient
	 * @param ingredient the ingredient
	 * @return The number of taxes added or 0 if the ingredient is not found
	 */
	public int getTaxAmountCount(Ingredient ingredient) {
		Change change = getChange(ingredient);
		return change == null ? 0 : change.getTaxAmountCount();
	}
     
	/** Return a set of customer order taxes which adjust this ingredient
	 * @param ingredient the ingredient
	 * @return A set of taxes which adjust this ingredient
	 */
	public Set<CustomerOrderTax> getTaxAmounts(Ingredient ingredient) {
		Change change = getChange(ingredient);
		// An unknown ingredient gives null here, whereas the preparation version returns an empty
		// set.
		return change == null ? null : change.getTaxAmounts();
	}

	
	/** Set the tax amount if paid with cash for a given ingredient.
	 * @param ingredient the ingredient
	 * @param tax the customer order tax
	 * @param amountCash the amount of tax
	 */
	public synchronized void addTaxAmountCash(Ingredient ingredient, CustomerOrderTax tax, Long amountCash) {
		Change change = getChange(ingredient);
		if (change != null) {
			change.addTaxAmountCash(tax, amountCash);
		}
   	}

	/** Remove the previously set tax if paid with cash from this ingredient
	 * @param ingredient the ingredient
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeTaxAmountCash(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
		if (change != null) {
			change.removeTaxAmountCash(tax);
		}
	}

	/** Remove all previously set taxes if paid with cash from this ingredient 
	 * @param ingredient the ingredient
	 */
	public synchronized void removeAllTaxAmountsCash(Ingredient ingredient) {
		Change change = getChange(ingredient);
		if (change != null) {
			change.removeAllTaxAmountsCash();
		}
	}

	/** Return the tax amount if paid with cash for a given tax and ingredient
	 * @param ingredient the ingredient
	 * @param tax the customer order tax
	 * @return the amount of tax if paid with cash or null if the tax is not found
	 */
	public Long getTaxAmountCash(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
		return change == null || change.getTaxAmountCash(tax) == null ? null : applyMultiplier(change.getTaxAmountCash(tax).longValue());
	}

	/** Test if a tax id has been added if paid with cash to the ingredient
	 * @param ingredient the ingredient
     * @param tax the tax
     * @return True if the tax has already added
     */
	public boolean containsTaxAmountCash(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
		return change == null ? false : change.containsTaxAmountCash(tax);
	}
     
	/** Count the number of added taxes if paid with cash to the ingredient
	 * @param ingredient the ingredient
	 * @return The number of taxes added if paid with cash or 0 if the ingredient is not found
	 */
	public int getTaxAmountCashCount(Ingredient ingredient) {
		Change change = getChange(ingredient);
		return change == null ? 0 : change.getTaxAmountCashCount();
	}
     
	/** Return a set of customer order taxes if paid with cash which adjust this ingredient
	 * @param ingredient the ingredient
	 * @return A set of taxes if paid with cash which adjust this ingredient
	 */
	public Set<CustomerOrderTax> getTaxAmountsCash(Ingredient ingredient) {
		Change change = getChange(ingredient);
		return change == null ? null : change.getTaxAmountsCash();
	}

	/** Set the tax amount if paid with credit for a given ingredient.
	 * @param ingredient the ingredient
	 * @param tax the customer order tax
	 * @param amountCredit the amount of tax
	 */
	public synchronized void addTaxAmountCredit(Ingredient ingredient, CustomerOrderTax tax, Long amountCredit) {
		Change change = getChange(ingredient);
		if (change != null) {
			change.addTaxAmountCredit(tax, amountCredit);
		}
   	}

	/** Remove the previously set tax if paid with credit from this ingredient
	 * @param ingredient the ingredient
	 * @param tax A customer order tax which is part of the order
	 */
	public synchronized void removeTaxAmountCredit(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
		if (change != null) {
			change.removeTaxAmountCredit(tax);
		}
	}

	/** Remove all previously set taxes if paid with credit from this ingredient 
	 * @param ingredient the ingredient
	 */
	public synchronized void removeAllTaxAmountsCredit(Ingredient ingredient) {
		Change change = getChange(ingredient);
		if (change != null) {
			change.removeAllTaxAmountsCredit();
		}
	}

	/** Return the tax amount if paid with credit for a given tax and ingredient
	 * @param ingredient the ingredient
	 * @param tax the customer order tax
	 * @return the amount of tax if paid with credit or null if the tax is not found
	 */
	public Long getTaxAmountCredit(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
		return change == null || change.getTaxAmountCredit(tax) == null ? null : applyMultiplier(change.getTaxAmountCredit(tax).longValue());
	}

	/** Test if a tax id has been added if paid with credit to the ingredient
	 * @param ingredient the ingredient
     * @param tax the tax
     * @return True if the tax has already added
     */
	public boolean containsTaxAmountCredit(Ingredient ingredient, CustomerOrderTax tax) {
		Change change = getChange(ingredient);
		return change == null ? false : change.containsTaxAmountCredit(tax);
	}
     
	/** Count the number of added taxes if paid with credit to the ingredient
	 * @param ingredient the ingredient
	 * @return The number of taxes added if paid with credit or 0 if the ingredient is not found
	 */
	public int getTaxAmountCreditCount(Ingredient ingredient) {
		Change change = getChange(ingredient);
		return change == null ? 0 : change.getTaxAmountCreditCount();
	}
     
	/** Return a set of customer order taxes if paid with credit which adjust this ingredient
	 * @param ingredient the ingredient
	 * @return A set of taxes if paid with credit which adjust this ingredient
	 */
	public Set<CustomerOrderTax> getTaxAmountsCredit(Ingredient ingredient) {
		Change change = getChange(ingredient);
		return change == null ? null : change.getTaxAmountsCredit();
	}
    
	/** Set if the prescribed preparation was paid with credit 
     * @param preparation the prescribed preparation
     * @param paidCredit true if paid with credit
     */
	public void setPaidCredit(Preparation preparation, Boolean paidCredit) {
		PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		pc.setPaidCredit(paidCredit);
    	}
	}
	
	/** Return if the prescribed preparation was paid with credit 
     * @param preparation the prescribed preparation
     * @return true if paid with credit
     */
 	public Boolean getPaidCredit(Preparation preparation) { 		
		// The result is null when the preparation is not on this selection.
		Boolean paidCredit = null;
 		PreparationCharge pc = getPreparationCharge(preparation);
    	if (pc != null) {
    		paidCredit = pc.getPaidCredit();
    	}
 		return paidCredit;
 	}
	
     /** Event handler called when the selection has been updated
      * @param event the written event
      */
    @Override public void written(EventObject event) {
    	super.written(event);
    	// Only this selection's own write event counts. Children are marked serialized so that
    	// their isNew turns false. The removed lists hold deletions pending since the last write
    	// and are emptied here.
    	if (event.getSource().equals(this)) {
        	for (Change change: changes) {
        		change.serialized = true;
        		change.setUpdated(false);
        	}
        	for (PreparationCharge pc: preparations) {
        		pc.serialized = true;
        		pc.setUpdated(false);
        	}
            removedChanges.removeAllElements();
            removedPreparations.removeAllElements();
        }
    }

	/** For Combo items which use combine sides - set if the combine side used default side
	 * @param The combine side default side
	 */
	public void setCombineSides(Integer combineSides) {
    	if ((this.combineSides == null && combineSides != null) ||
    		(this.combineSides != null && combineSides == null) ||
    		(this.combineSides != null && combineSides != null && !this.combineSides.equals(combineSides))) {
    		this.combineSides = combineSides;
        	updated = true;
    	}
	}

	/** For Combo items which use combine sides - get if the combine side used default side
	 * @return The combine side default side
	 */
	public Integer getCombineSides() {
		return combineSides;
	}

    /** Notification of deleting the object has occurred
     * @param event the deleted event
     */
    @Override public void deleted(EventObject event) {
    	// For this selection's own delete event, release drops every veto registration before the
    	// superclass handles the event.
    	if (event.getSource() == this) {
    		release();
    	}
		super.deleted(event);
	}
	
     /** Veto any deletion of any change and preparation parts of the selection
      * @param event event the deleting event
      * @exception DeleteVetoException Indicates the ingredient, recipe or preparation is contained in the customer order selection and cannot be deleted
      * @see release()
      */
    @Override public void deleting(EventObject event)
    	throws DeleteVetoException
    {
    	Object obj = event.getSource();
        // Deletion is vetoed for the selection's own recipe and for any recipe used by one of its
        // changes. The check runs only when the selection has a recipe.
        if (obj instanceof Recipe && recipe != null && (recipe.equals(obj) || contains((Recipe)obj))) {
	    		String[] parms = new String[]{((Recipe)obj).getName(),getName()};
		    	throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_RECIPE_X_IS_PART_OF_SELECTION_Y", parms));
        }
       	if (obj instanceof Preparation && contains((Preparation)obj)) {
    		String[] parms = new String[]{((Preparation)obj).getName(),getName()};
	    	throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_PREPS_X_IS_PART_OF_SELECTION_Y", parms));
       	}
       	if (obj instanceof Ingredient && contains((Ingredient)obj)) {
    		String[] parms = new String[]{((Ingredient)obj).getName(),getName()};
	    	throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_INGREDIENT_X_IS_PART_OF_SELECTION_Y", parms));
       	}
       	// Only the main and addition tax maps are checked. A tax held only in a cash or credit map
       	// does not veto its deletion.
       	if (obj instanceof CustomerOrderTax && taxes.containsKey(obj)) {
    		String[] parms = new String[]{((CustomerOrderTax)obj).getName(),getName()};
	    	throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_TAX_X_IS_PART_OF_SELECTION_Y", parms));
       	}
       	if (obj instanceof CustomerOrderTax && additionTaxes.containsKey(obj)) {
    		String[] parms = new String[]{((CustomerOrderTax)obj).getName(),getName()};
	    	throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_TAX_X_IS_PART_OF_SELECTION_Y", parms));
       	}
   }

     /** Un-registers the serializer items. */
    public void release() {
    	// The recipe is cleared directly because setRecipe ignores null. The removed lists are
    	// emptied after the remove-all calls, which would otherwise queue every change and
    	// preparation as a pending removal.
    	if (recipe != null) {
	        recipe.getSerializer().removeDeleteVetoListener(this);
	        recipe = null;
        }
        
        removeAllChanges();
        removedChanges.removeAllElements();

        removeAllPreparations();
        removedPreparations.removeAllElements();

        removeAllTaxAmounts();
        removeAllTaxAmountsCash();
        removeAllTaxAmountsCredit();
        removeAllAdditionTaxAmounts();
        removeAllAdditionTaxAmountsCash();
        removeAllAdditionTaxAmountsCredit();
    }

     /** Compare the selections are the equal
      * @param obj the selection to compare with
      * @return true if the selections are equal
      */
	public boolean isEquivalent(Object obj, boolean checkComp, boolean checkTax,
								boolean checkPrice, boolean checkQuantity, 
								boolean checkOrderedBy, boolean checkLoyaltyBy,
								boolean checkSeat, boolean checkCourse,
								boolean checkHold) {
		boolean equivalent = false;
		// obj must be an instance of this selection's class. Users and the recipe are compared by
		// reference.
		if (getClass().isInstance(obj)) {
			Selection selection = (Selection)obj;
			equivalent = StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(selection.getName())) &&
			    StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(selection.getDescription())) &&
			    (!checkSeat || seat == selection.getSeat()) &&
			    (!checkCourse || course == selection.getCourse()) &&
			    (!checkQuantity || quantity == selection.getQuantity()) &&
			    multiplier == selection.getMultiplier() &&
			    (!checkPrice || getPrice() == selection.getPrice()) &&
			    (!checkPrice || ((getSetCharge() == null && selection.getSetCharge() == null) || (getSetCharge() != null && selection.getSetCharge() != null && getSetCharge().equals(selection.getSetCharge())))) &&
			    (!checkPrice || additionPrice == selection.getAdditionPrice()) &&
			    sideCount == selection.getSideCount() &&
			    StringUtils.getNonNullValue(jsonData).equals(StringUtils.getNonNullValue(selection.getJsonData())) &&
			    (!checkComp || StringUtils.getNonNullValue(compName).equals(StringUtils.getNonNullValue(selection.getComplimentaryName()))) &&
			    (!checkComp || compPercentage == selection.getComplimentaryPercentage()) &&
			    (!checkComp || compBy == selection.getComplimentaryBy()) &&
			    (!checkComp || StringUtils.getNonNullValue(compDescription).equals(StringUtils.getNonNullValue(selection.getComplimentaryDescription()))) && 
			    (!checkLoyaltyBy || loyaltyBy == selection.getLoyaltyBy()) &&
			    recipe == selection.getRecipe() &&
			    (!checkOrderedBy || orderedBy == selection.getOrderedBy()) &&
			    menuId == selection.getMenuId() &&
			    (!checkHold || ((hold == null && selection.getHold() == null) || (hold != null && selection.getHold() != null && hold.equals(selection.getHold())))) &&
			    isDeleted() == selection.isDeleted();
			
			if (equivalent) {
				// Changes are matched by ingredient. They must agree on type, on the charge (which
				// includes quantity and multiplier) and on their taxes, compared by tax name.
				if (changes.size() == selection.changes.size()) {
					for (Ingredient ingredient: getChangedIngredients()) {
						equivalent = selection.contains(ingredient);
						if (!equivalent) {
							break;
						}
						else if (getChangeType(ingredient) != selection.getChangeType(ingredient)) {
							equivalent = false;
							break;
						}
						else if (getCharge(ingredient) != selection.getCharge(ingredient)) {
							equivalent = false;
							break;
						}
						else {
							Recipe recipe = getRecipe(ingredient);
							Recipe selRecipe = selection.getRecipe(ingredient);
							if ((recipe != null || selRecipe != null) && recipe != null && !recipe.equals(selRecipe)) {
								equivalent = false;
								break;
							}
							else if (getTaxAmountCount(ingredient) != selection.getTaxAmountCount(ingredient)) {
								equivalent = false;
								break;
							}
							else {
								for (CustomerOrderTax tax: getTaxAmounts(ingredient)) {
									boolean contains = false;
									for (CustomerOrderTax t: selection.getTaxAmounts(ingredient)) {
										if (tax.getName().equals(t.getName()) && getTaxAmount(ingredient, tax).equals(selection.getTaxAmount(ingredient, t))) {
											contains = true;
											break;
										}
									}
									if (!contains) {
										equivalent = false;
										break;
									}
								}
								if (!equivalent) {
									break;
								}
							}
						}
					}
				}
				else {
					equivalent = false;
				}
			}
			
			
			if (equivalent) {
				if (preparations.size() == selection.preparations.size()) {
					for (Preparation prep: getPreparations()) {
						PreparationCharge pc = getPreparationCharge(prep);
						PreparationCharge selPc = selection.getPreparationCharge(prep);
						// Preparations are looked up by preparation, and their raw charges are
						// compared without the multiplier.
						if (selPc == null || pc.getCharge() != selPc.getCharge()) {
							equivalent = false;
							break;
						}							
						else if (pc.getTaxAmountCount() != selPc.getTaxAmountCount()) {
							equivalent = false;
							break;
						}
						else {
							for (CustomerOrderTax tax: pc.getTaxAmounts()) {
								boolean contains = false;
								for (CustomerOrderTax t: selPc.getTaxAmounts()) {
									if (tax.getName().equals(t.getName()) && pc.getTaxAmount(tax).equals(selPc.getTaxAmount(t))) {
										contains = true;
										break;
									}
								}
								if (!contains) {
									equivalent = false;
									break;
								}
							}
						}
					}
				}
				else {
					equivalent = false;
				}
			}
			if (equivalent) {
				// Tax maps are matched by tax name, not identity, so selections on different
				// orders can still be equivalent. The cash and credit maps are not compared.
				if (taxes.size() == selection.taxes.size()) {
					for (CustomerOrderTax tax: taxes.keySet()) {
						boolean contains = false;
						for (CustomerOrderTax t: selection.taxes.keySet()) {
							if (tax.getName().equals(t.getName()) && taxes.get(tax).equals(selection.taxes.get(t))) {
								contains = true;
								break;
							}
						}
						if (!contains) {
							equivalent = false;
							break;
						}
					}
				}
				else {
					equivalent = false;
				}
			}

			if (equivalent) {
				if (additionTaxes.size() == selection.additionTaxes.size()) {
					for (CustomerOrderTax tax: additionTaxes.keySet()) {
						boolean contains = false;
						for (CustomerOrderTax t: selection.additionTaxes.keySet()) {
							if (tax.getName().equals(t.getName()) && additionTaxes.get(tax).equals(selection.additionTaxes.get(t))) {
								contains = true;
								break;
							}
						}
						if (!contains) {
							equivalent = false;
							break;
						}
					}
				}
				else {
					equivalent = false;
				}
			}
		}
		return equivalent;
	}
	
	/** Indicates is the item is available from inventory
	 * @return True if item is available false otherwise
	 */
	public boolean isAvailable() {
		Integer available = getAvailable();
        // A null availability means there is no inventory control and counts as available.
        // Otherwise at least 100 is required.
        return available == null || available.intValue() >= 100;
    }

	/** Indicates is the item is available from inventory
	 * @return the inventory available or null if inventory controls are not enabled
	 */
	public Integer getAvailable() {
		Integer available = null;
        if (recipe != null) {
			available = recipe.getAvailability();
			if (available != null) {
				// Availability is converted into whole units of this selection. Example:
				// availability 10 with multiplier 15000 (1.5) leaves a remainder of 1.0, and (10 -
				// 1) / 1.5 = 6. With multiplier 2500 (0.25) it gives 40.
				double remainder = available %getMultiplierForCalculation();
	    		available = (int)((available - remainder) / getMultiplierForCalculation());
			}
        }
    	return available;
    }
	
	/** Return the selection string with quantity and multiplier
     * @return the quantity followed by a dash and then the name 
     */
	public String toStringWithoutCharge() {
		return getQuantity() + " - " + getNameIncludingMultiplierAndPrefix();
	}

	/** Return the selection string with quantity and charge
     * @return the quantity followed by a dash, the name and the charge
     */
	public String toString() {
		return toStringWithoutCharge() + " (" + Formatter.formatAmount(getCharge()) + ")";
	}

     /** Copy the properties, taxes, changes and preparations from a selection
      * This method is not prescribed to add grouping items like
      * combo or main selections
      * @param selection The selection to be copied
      */
     public void copySelectionProperties(final Selection selection) {
     	setRecipe(selection.getRecipe());
     	setRefId(selection.getRefId());
     	setMenuId(selection.getMenuId());
     	setName(selection.getName());
     	setDescription(selection.getDescription());
     	setPrice(selection.getPrice());
     	setPriceCash(selection.getPriceCash());
     	setPriceCredit(selection.getPriceCredit());
     	setAdditionPrice(selection.getAdditionPrice());
     	setAdditionPriceCash(selection.getAdditionPriceCash());
     	setAdditionPriceCredit(selection.getAdditionPriceCredit());
     	setSetCharge(selection.getSetCharge());
     	setSetChargeCash(selection.getSetChargeCash());
     	setSetChargeCredit(selection.getSetChargeCredit());
     	setSideCount(selection.getSideCount());
     	setSeat(selection.getSeat());
     	setCourse(selection.getCourse());
     	setQuantity(selection.getQuantity());
     	setMultiplier(selection.getMultiplier());
     	setOrderedBy(selection.getOrderedBy());
     	setComplimentaryId(selection.getComplimentaryId());
     	// The comp name comes before the comp user for the same reason as in read:
     	// setComplimentaryBy keeps the user only once a name is set.
     	setComplimentaryName(selection.getComplimentaryName());
     	setComplimentaryPercentage(selection.getComplimentaryPercentage());
     	setComplimentaryBy(selection.getComplimentaryBy());
     	setComplimentaryDescription(selection.getComplimentaryDescription());
     	setLoyaltyBy(selection.getLoyaltyBy());
     	setLastUpdated(selection.getLastUpdated());
     	setReferenceNumber(selection.getReferenceNumber());
     	setPaidCredit(selection.getPaidCredit());
     	for (CustomerOrderTax t: selection.getTaxAmounts()) {
     		// Taxes are resolved by name in this selection's own order, so an owning order is
     		// required. A name missing from that order is skipped.
     		CustomerOrderTax tax = getOrder().getTax(t.getName());
     		if (tax != null) {
		    	Long amount = selection.getTaxAmount(t);
		    	if (amount == null) {
		    		removeTaxAmount(tax);
		    	}
		    	else {
		    		addTaxAmount(tax, amount.longValue());
		    	}
     		}
     	}
     	for (CustomerOrderTax t: selection.getTaxAmountsCash()) {
     		CustomerOrderTax tax = getOrder().getTax(t.getName());
     		if (tax != null) {
		    	Long amount = selection.getTaxAmountCash(t);
		    	if (amount == null) {
		    		removeTaxAmountCash(tax);
		    	}
		    	else {
		    		addTaxAmountCash(tax, amount);
		    	}
     		}
     	}
     	for (CustomerOrderTax t: selection.getTaxAmountsCredit()) {
     		CustomerOrderTax tax = getOrder().getTax(t.getName());
     		if (tax != null) {
		    	Long amount = selection.getTaxAmountCredit(t);
		    	if (amount == null) {
		    		removeTaxAmountCredit(tax);
		    	}
		    	else {
		    		addTaxAmountCredit(tax, amount);
		    	}
     		}
     	}
     	for (CustomerOrderTax t: selection.getAdditionTaxAmounts()) {
     		CustomerOrderTax tax = getOrder().getTax(t.getName());
     		if (tax != null) {
		    	Long amount = selection.getAdditionTaxAmount(t);
		    	if (amount == null) {
		    		removeAdditionTaxAmount(tax);
		    	}
		    	else {
		    		addAdditionTaxAmount(tax, amount.longValue());
		    	}
     		}
     	}
     	for (CustomerOrderTax t: selection.getAdditionTaxAmountsCash()) {
     		CustomerOrderTax tax = getOrder().getTax(t.getName());
     		if (tax != null) {
		    	Long amount = selection.getAdditionTaxAmountCash(t);
		    	if (amount == null) {
		    		removeAdditionTaxAmountCash(tax);
		    	}
		    	else {
		    		addAdditionTaxAmountCash(tax, amount);
		    	}
     		}
     	}
     	for (CustomerOrderTax t: selection.getAdditionTaxAmountsCredit()) {
     		CustomerOrderTax tax = getOrder().getTax(t.getName());
     		if (tax != null) {
		    	Long amount = selection.getAdditionTaxAmountCredit(t);
		    	if (amount == null) {
		    		removeAdditionTaxAmountCredit(tax);
		    	}
		    	else {
		    		addAdditionTaxAmountCredit(tax, amount);
		    	}
     		}
     	}
     	for (Ingredient ingredient: selection.getChangedIngredients()) {
          	Change change = selection.getChange(ingredient);
    		int type = change.getType();
    		int q = change.getQuantity();
    		long charge = change.getCharge();
    		Recipe r = change.getRecipe();
        	switch (type) {
        		case CHANGE_EXTRA: 
        		case CHANGE_ON_THE_SIDE:
        			// Extras are replayed one unit at a time through add, so they add to any
        			// same-kind extras already on this selection. When the recipe differs,
        			// add(Recipe, ...) requires that recipe to hold exactly one ingredient.
        			for (int i=0; i<q; i++) {
            			if (getRecipe() != null && getRecipe().equals(r)) {
            				add(ingredient, type == CHANGE_ON_THE_SIDE);
            			}
            			else {
	                    	add(r, charge, change.getChargeCash(), change.getChargeCredit(), change.getPaidCredit());
            			}
        			}
                    break;
                case CHANGE_LIGHT:
                	// LIGHT and NONE are replayed through remove, which requires the ingredient to
                	// be in this selection's recipe when no change exists yet.
                	remove(ingredient, true);
                    break;
                case CHANGE_NONE:
                	remove(ingredient, false);
        			break;
        	}
        	
	     	for (CustomerOrderTax t: change.getTaxAmounts()) {
	     		CustomerOrderTax tax = getOrder().getTax(t.getName());
		    	Long amount = change.getTaxAmount(tax);
		    	if (amount == null) {
		    		removeTaxAmount(ingredient, tax);
		    	}
		    	else {
		    		addTaxAmount(ingredient, tax, amount);
		    	}
	     	}
	     	for (CustomerOrderTax t: change.getTaxAmountsCash()) {
	     		CustomerOrderTax tax = getOrder().getTax(t.getName());
		    	Long amount = change.getTaxAmountCash(tax);
		    	if (amount == null) {
		    		removeTaxAmountCash(ingredient, tax);
		    	}
		    	else {
		    		addTaxAmountCash(ingredient, tax, amount);
		    	}
	     	}
	     	for (CustomerOrderTax t: change.getTaxAmountsCredit()) {
	     		CustomerOrderTax tax = getOrder().getTax(t.getName());
		    	Long amount = change.getTaxAmountCredit(tax);
		    	if (amount == null) {
		    		removeTaxAmountCredit(ingredient, tax);
		    	}
		    	else {
		    		addTaxAmountCredit(ingredient, tax, amount);
		    	}
	     	}
        }
     	// For a preparation already present, add updates only the main charge, and its cash and
     	// credit charges are kept.
     	for (PreparationCharge pc: selection.getPreparationCharges()) {
            add(pc.getPreparation(), pc.getCharge(), pc.getChargeCash(), pc.getChargeCredit());
         	for (CustomerOrderTax t: pc.getTaxAmounts()) {
         		CustomerOrderTax tax = getOrder().getTax(t.getName());
         		if (tax != null) {
    		    	Long amount = pc.getTaxAmount(t);
    		    	if (amount == null) {
    		    		removeTaxAmount(pc.getPreparation(), tax);
    		    	}
    		    	else {
    		    		addTaxAmount(pc.getPreparation(), tax, amount.longValue());
    		    	}
         		}
         	}
         	for (CustomerOrderTax t: pc.getTaxAmountsCash()) {
         		CustomerOrderTax tax = getOrder().getTax(t.getName());
         		if (tax != null) {
    		    	Long amount = pc.getTaxAmountCash(t);
    		    	if (amount == null) {
    		    		removeTaxAmountCash(pc.getPreparation(), tax);
    		    	}
    		    	else {
    		    		addTaxAmountCash(pc.getPreparation(), tax, amount);
    		    	}
         		}
         	}
         	for (CustomerOrderTax t: pc.getTaxAmountsCredit()) {
         		CustomerOrderTax tax = getOrder().getTax(t.getName());
         		if (tax != null) {
    		    	Long amount = pc.getTaxAmountCredit(t);
    		    	if (amount == null) {
    		    		removeTaxAmountCredit(pc.getPreparation(), tax);
    		    	}
    		    	else {
    		    		addTaxAmountCredit(pc.getPreparation(), tax, amount);
    		    	}
         		}
         	}
        }

     	setCombineSides(selection.getCombineSides());
     	setHold(selection.getHold(), false);
     }
	 
    /** Internal helper class used which stores the price prescribed from the ingredient
     * and if required the ingredient changes and preparations like NO, EXTRA or LIGHT ONION, or
     * RARE etc...
     */
     public static class Change
     	extends SerializableAdapter
     {
     	/** The change type i.e. NONE, LIGHT, EXTRA */
    	protected int type = CHANGE_NONE;
        /** The quantity of the ingredient */
     	protected int quantity = 1;
        /** The additional charge for this ingredient should the ingredient be modified */
    	protected long charge = 0L;
        /** The additional charge for this ingredient if paid with cash should the ingredient be modified */
    	protected Long chargeCash = null;
        /** The additional charge for this ingredient if paid with credit should the ingredient be modified */
    	protected Long chargeCredit = null;
        /** True if the change was paid with credit */
    	protected Boolean paidCredit = null;

    	/**
    	 * Set to true by Selection.written; isNew returns its inverse.
    	 */
    	protected boolean serialized = false;
 		/** The recipe from the item */
    	protected Recipe recipe = null;
		/** The ingredient being changed */
    	protected Ingredient ingredient = null;
		/** At the item level, this is the item tax amount used to calculate the prescribed tax amount */
	    protected final TreeMap<CustomerOrderTax, Long> taxes = new TreeMap<CustomerOrderTax, Long>();
		/** At the item level, this is the item tax amount used to calculate the prescribed tax amount if paid with cash */
	    protected final TreeMap<CustomerOrderTax, Long> taxesCash = new TreeMap<CustomerOrderTax, Long>();
		/** At the item level, this is the item tax amount used to calculate the prescribed tax amount if paid with credit */
	    protected final TreeMap<CustomerOrderTax, Long> taxesCredit = new TreeMap<CustomerOrderTax, Long>();
     	
         /** Clear the change object */
    	protected Change() {
    	}
    	
         /** Create an instance of a change containing the ingredient and ingredient charge for an item, recipe and change type
          * @param ingredient the changed ingredient
          * @param type the change type i.e. NO, EXTRA or LITE
          * @param quantity the quantity for the ingredient
          * @param recipe the recipe the ingredient is added to the item
          * @param charge the prescribed ingredient charge
          * @param chargeCash the prescribed ingredient charge if paid with cash
          * @param chargeCredit the prescribed ingredient charge if paid with credit
          * @param paidCredit true if paid with credit
          */
    	public Change(Ingredient ingredient, int type, int quantity, Recipe recipe, long charge, 
    					Long chargeCash, Long chargeCredit, Boolean paidCredit) {
    		this.ingredient = ingredient;
    		this.type = type;
    		this.quantity = quantity;
    		this.recipe = recipe;
    		this.charge = charge;
    		this.chargeCash = chargeCash;
    		this.chargeCredit = chargeCredit;
    		this.paidCredit = paidCredit;
    	}

         /** Read in the change properties
          * @param factory a MappingFactory instance used to deserialize HashMap values into objects
          * @param map a given HashMap
          * @exception Exception Any uncaught exception
          */
        @SuppressWarnings("unchecked")
    	public void read(MappingFactory factory, Map map)
        	throws Exception
        {
        	super.read(factory, map);
        	setType(factory.getInteger(map, "type"));
        	setQuantity(factory.getInteger(map, "quantity"));
        	setCharge(factory.getLong(map, "charge"));
        	setChargeCash(factory.getLong(map, "chargeCash"));
        	setChargeCredit(factory.getLong(map, "chargeCredit"));
        	setPaidCredit(factory.getBoolean(map, "paidCredit", null));
        	// The recipe and ingredient are assigned directly, without veto registration;
        	// Selection.add(Change) registers them.
        	if (map.get("recipe") != null) {
        		recipe = factory.get(Recipe.class, factory.getLong(map, "recipe"), factory.getString(map, "@url"));
        	}
        	
        	if (map.get("ingredient") != null) {
        		ingredient = factory.get(Ingredient.class, factory.getLong(map, "ingredient"), factory.getString(map, "@url"));
        	}
        	
	        if (map.get("taxes") != null) {
	        	ArrayList<Long> taxIds = new ArrayList<>();
	        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
	            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("taxes")).entrySet()) {
	                // Tax names are resolved through the order passed in under "customerOrder".
	                CustomerOrderTax tax = ((CustomerOrder)map.get("customerOrder")).getTax(entry.getKey());
	                addTaxAmount(tax, Long.parseLong(entry.getValue()));
	                taxIds.add(tax.getId());
	            }

	            for (CustomerOrderTax tax: getTaxAmounts()) {
	            	/* If this exists in the previous object and not the updated object it is removed */
	            	if (!taxIds.contains(tax.getId())) {
	            		removableTaxes.add(tax);
	            	}
	            }
	            
	        	for (CustomerOrderTax tax: removableTaxes) {
	                removeTaxAmount(tax);
	            }        	
	
	        }
	        else {
	        	removeAllTaxAmounts();
	        }
	
	        if (map.get("taxesCash") != null) {
	        	ArrayList<Long> taxIds = new ArrayList<>();
	        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
	            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("taxesCash")).entrySet()) {
	                CustomerOrderTax tax = ((CustomerOrder)map.get("customerOrder")).getTax(entry.getKey());
	                addTaxAmountCash(tax, Long.parseLong(entry.getValue()));
	                taxIds.add(tax.getId());
	            }
	
	            for (CustomerOrderTax tax: getTaxAmountsCash()) {
	            	/* If this exists in the previous object and not the updated object it is removed */
	            	if (!taxIds.contains(tax.getId())) {
	            		removableTaxes.add(tax);
	            	}
	            }
	            
	        	for (CustomerOrderTax tax: removableTaxes) {
	                removeTaxAmountCash(tax);
	            }        	
	
	        }
	        else {
	        	removeAllTaxAmountsCash();
	        }

	        if (map.get("taxesCredit") != null) {
	        	ArrayList<Long> taxIds = new ArrayList<>();
	        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
	            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("taxesCredit")).entrySet()) {
	                CustomerOrderTax tax = ((CustomerOrder)map.get("customerOrder")).getTax(entry.getKey());
	                addTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
	                taxIds.add(tax.getId());
	            }
	
	            for (CustomerOrderTax tax: getTaxAmountsCredit()) {
	            	/* If this exists in the previous object and not the updated object it is removed */
	            	if (!taxIds.contains(tax.getId())) {
	            		removableTaxes.add(tax);
	            	}
	            }
	            
	        	for (CustomerOrderTax tax: removableTaxes) {
	                removeTaxAmountCredit(tax);
	            }        	
	
	        }
	        else {
	        	removeAllTaxAmountsCredit();
	        }
        }

         /** Create an HashMap representing the ingredient change
          * @param forStorage true if being stored in the local database or false if being
          * transmitted to a remote database
          * @return A HashMap representing the ingredient change
          */
    	@SuppressWarnings("rawtypes")
    	public Map write(MappingFactory factory, boolean forStorage) {
             Map map = super.write(factory, forStorage);
             factory.put(map, "type", getType());
             factory.put(map, "quantity", getQuantity());
             factory.put(map, "charge", getCharge());
             factory.put(map, "chargeCash", getChargeCash());
             factory.put(map, "chargeCredit", getChargeCredit());
             factory.put(map, "paidCredit", getPaidCredit());
             if (getRecipe() != null) { 
	             factory.put(map, "recipe", getRecipe().getId());
             }
             if (getIngredient() != null) { 
	             factory.put(map, "ingredient", getIngredient().getId());
             }
         	if (!taxes.isEmpty()) {
         		HashMap<String, String> m = new HashMap<String, String>();
         		map.put("taxes", m);
 		        for (Map.Entry<CustomerOrderTax,Long> entry: taxes.entrySet()) {
                 	m.put(entry.getKey().getName(), entry.getValue().toString());
                 } 			
 			}
         	if (!taxesCash.isEmpty()) {
         		HashMap<String, String> m = new HashMap<String, String>();
         		map.put("taxesCash", m);
 		        for (Map.Entry<CustomerOrderTax,Long> entry: taxesCash.entrySet()) {
                 	m.put(entry.getKey().getName(), entry.getValue().toString());
                 } 			
 			}
         	if (!taxesCredit.isEmpty()) {
         		HashMap<String, String> m = new HashMap<String, String>();
         		map.put("taxesCredit", m);
 		        for (Map.Entry<CustomerOrderTax,Long> entry: taxesCredit.entrySet()) {
                 	m.put(entry.getKey().getName(), entry.getValue().toString());
                 } 			
 			}
             return map;
         }

 		 /** Indicates the change has not been serialized
 		  * @return true if new false otherwise
 		  */
 		 public boolean isNew() {
 			 return !serialized;
 		 }

         /** Get the change type
          * @return the change type
          * @see setType(int type)
          */
    	public int getType() {
    		return type;
    	}

         /** Get the change quantity
          * @return the change quantity
          * @see setQuantity(int quantity)
          */
    	public int getQuantity() {
    		return quantity;
    	}

        /** The ingredient being changed
         * @return The ingredient being changed
         */
        public Ingredient getIngredient() {
     		return ingredient;
     	}

         /** Get the ingredient charge
          * @return the ingredient charge
          * @see setCharge(long charge)
          */
    	public long getCharge() {
    		return charge;
    	}

         /** Return the recipe the ingredient was added to
          * @return The recipe the ingredient was added to
          */
         public Recipe getRecipe() {
      		return recipe;
      	}

         /** Set the change type i.e. NONE, LIGHT, EXTRA
          * @param type the change type
          * @see getType()
          */
 	     public void setType(int type) {
    		this.type = type;
			updated = true;
    	}
    	
         /** Set the change quantity
          * @param quantity the change quantity
          * @see getQuantity()
          */
 	     public void setQuantity(int quantity) {
    		this.quantity = quantity;
			updated = true;
    	}

 		/** Set the charge for an additional ingredient
 		 * @param charge the prescribed ingredient charge
 		 * @see getCharge()
 		 */
 		public void setCharge(long charge) {
    		this.charge = charge;
			updated = true;
 		}

         /** Set the ingredient charge if paid with cash
          * @param chargeCash the ingredient charge if paid with cash
          * @see getChargeCash()
          */
 	     public void setChargeCash(Long chargeCash) {
         	if ((this.chargeCash == null && chargeCash != null) ||
         		(this.chargeCash != null && chargeCash == null) ||
         		(this.chargeCash != null && chargeCash != null && !this.chargeCash.equals(chargeCash))) {
         		this.chargeCash = chargeCash;
     			updated = true;
         	}
		}

         /** Return the ingredient charge if paid with cash
         * @return the ingredient charge if paid with cash
         * @see setChargeCash(long chargeCash)
         */
    	public Long getChargeCash() {
    		return chargeCash;
    	}

         /** Set the ingredient charge if paid with credit
          * @param chargeCredit the ingredient charge if paid with credit
          * @see getChargeCredit()
          */
 	     public void setChargeCredit(Long chargeCredit) {
         	if ((this.chargeCredit == null && chargeCredit != null) ||
         		(this.chargeCredit != null && chargeCredit == null) ||
         		(this.chargeCredit != null && chargeCredit != null && !this.chargeCredit.equals(chargeCredit))) {
         		this.chargeCredit = chargeCredit;
     			updated = true;
         	}
		}

         /** Return the ingredient charge if paid with credit
          * @return the ingredient charge if paid with credit
          * @see setChargeCredit
          */
    	public Long getChargeCredit() {
    		return chargeCredit;
    	}

 		
        /** Set if the ingredient was added with credit
         * @param paidCredit true if paid with credit
         * @see getPaidCredit()
         */
    	public void setPaidCredit(Boolean paidCredit) {
    		if ((this.paidCredit == null && paidCredit != null) ||
    			(this.paidCredit != null && paidCredit == null) ||
    			(this.paidCredit != null && paidCredit != null && !this.paidCredit.equals(paidCredit))) {
    			this.paidCredit = paidCredit;
    			updated = true;
    		}
    	}
    	
        /** Return true if the ingredient was add with credit
         * @return the true if the ingredient was add with credit
         */
    	public Boolean getPaidCredit() {
    		return paidCredit;
    	}

 		/** Set the tax amount for a given tax.
 		 * @param tax the customer order tax
 		 * @param amount the amount of tax
 		 */
 		public synchronized void addTaxAmount(CustomerOrderTax tax, long amount) {
        	if (tax != null) {
        		taxes.put(tax, amount);
		    	updated = true;
        	}
 		}
 		
 		/** Remove the previously set tax from this item
 		 * @param tax A customer order tax which is part of the order
 		 */
 		public synchronized void removeTaxAmount(CustomerOrderTax tax) {
			if (taxes.remove(tax) != null) {
		        updated = true;
			}
 		}
 		
 		/** Remove all previously set taxed from this item 
 		 */
 		public synchronized void removeAllTaxAmounts() {
			if (taxes.size() > 0) {
		    	taxes.clear();
		        updated = true;
			}
 		}
 		
 		/** Return the tax amount for a given tax.
 		 * @param tax the customer order tax
 		 * @return the amount of tax
 		 */
 		public Long getTaxAmount(CustomerOrderTax tax) {
 			return taxes.get(tax);
 		}
 	
 		/** Test if a tax id has been added to the change
 	      * @param tax the tax
 	      * @return True if the tax has already added
 	      */
 		public boolean containsTaxAmount(CustomerOrderTax tax) {
 	      	return taxes.containsKey(tax);
 		}
 	     
 		/** Count the number of added taxes to the change
 		 * @return The number of taxes added
 		 */
 		public int getTaxAmountCount() {
 			return taxes.size();
 		}
 	     
 		/** Return a set of customer order taxes which adjust this item
 		 * @return A set of taxes which adjust this item
 		 */
 		public Set<CustomerOrderTax> getTaxAmounts() {
 			return taxes.keySet();
 		}
 	     
 		/** Set the tax amount if paid with cash for a given tax.
 		 * @param tax the customer order tax
 		 * @param amountCash the amount of tax
 		 */
 		public synchronized void addTaxAmountCash(CustomerOrderTax tax, Long amountCash) {
        	if (tax != null) {
            		if (amountCash == null) {
            			removeTaxAmountCash(tax);
            		}
            		else {
        		    	taxesCash.put(tax, amountCash);
        		    	updated = true;
            		}
        	}
 		}
 		
 		/** Remove the previously set tax if paid with cash from this item
 		 * @param tax A customer order tax which is part of the order
 		 */
 		public synchronized void removeTaxAmountCash(CustomerOrderTax tax) {
			if (taxesCash.remove(tax) != null) {
		        updated = true;
			}
 		}
 		
 		/** Remove all previously set taxed if paid with cash from this item 
 		 */
 		public synchronized void removeAllTaxAmountsCash() {
			if (taxesCash.size() > 0) {
		    	taxesCash.clear();
		        updated = true;
			}
 		}
 		
 		/** Return the tax amount if paid with cash for a given tax.
 		 * @param tax the customer order tax
 		 * @return the amount of tax
 		 */
 		public Long getTaxAmountCash(CustomerOrderTax tax) {
 			return taxesCash.get(tax);
 		}
 	
 		/** Test if a tax id has been added if paid with cash to the change
 	      * @param tax the tax
 	      * @return True if the tax has already added
 	      */
 		public boolean containsTaxAmountCash(CustomerOrderTax tax) {
 	      	return taxesCash.containsKey(tax);
 		}
 	     
 		/** Count the number of added taxes if paid with cash to the change
 		 * @return The number of taxes added
 		 */
 		public int getTaxAmountCashCount() {
 			return taxesCash.size();
 		}
 	     
 		/** Return a set of customer order taxes which adjust this item
 		 * @return A set of taxes which adjust this item
 		 */
 		public Set<CustomerOrderTax> getTaxAmountsCash() {
 			return taxesCash.keySet();
 		}
 		
 		/** Set the tax amount if paid with credit for a given tax.
 		 * @param tax the customer order tax
 		 * @param amountCredit the amount of tax
 		 */
 		public synchronized void addTaxAmountCredit(CustomerOrderTax tax, Long amountCredit) {
        	if (tax != null) {
            		if (amountCredit == null) {
            			removeTaxAmountCredit(tax);
            		}
            		else {
        		    	taxesCredit.put(tax, amountCredit);
        		    	updated = true;
            		}
        	}
 		}
 		
 		/** Remove the previously set tax if paid with credit from this item
 		 * @param tax A customer order tax which is part of the order
 		 */
 		public synchronized void removeTaxAmountCredit(CustomerOrderTax tax) {
			if (taxesCredit.remove(tax) != null) {
		        updated = true;
			}
 		}
 		
 		/** Remove all previously set taxed if paid with credit from this item 
 		 */
 		public synchronized void removeAllTaxAmountsCredit() {
			if (taxesCredit.size() > 0) {
		    	taxesCredit.clear();
		        updated = true;
			}
 		}
 		
 		/** Return the tax amount if paid with credit for a given tax.
 		 * @param tax the customer order tax
 		 * @return the amount of tax
 		 */
 		public Long getTaxAmountCredit(CustomerOrderTax tax) {
 			return taxesCredit.get(tax);
 		}
 	
 		/** Test if a tax id has been added if paid with credit to the change
 	      * @param tax the tax
 	      * @return True if the tax has already added
 	      */
 		public boolean containsTaxAmountCredit(CustomerOrderTax tax) {
 	      	return taxesCredit.containsKey(tax);
 		}
 	     
 		/** Count the number of added taxes if paid with credit to the change
 		 * @return The number of taxes added
 		 */
 		public int getTaxAmountCreditCount() {
 			return taxesCredit.size();
 		}
 	     
 		/** Return a set of customer order taxes which adjust this item
 		 * @return A set of taxes which adjust this item
 		 */
 		public Set<CustomerOrderTax> getTaxAmountsCredit() {
 			return taxesCredit.keySet();
 		}
 
         /** Return true if the passed in object has a matching ingredient
          * @param obj the ingredient to be tested for equality with this object
          * @return true if the passed in object has a matching item
          */
         public boolean equals(final Object obj) {
    		// Two changes are equal when they share an ingredient, whatever their type, quantity
    		// or charge. The Vector lookups and removals in Selection rely on this.
    		boolean equal = false;
    		if (obj != null && obj.getClass().isInstance(this)) {
    			Change change = (Change)obj;
    			if (change.getIngredient().equals(ingredient)) {
    				equal = true;
    			}
    		}
    		return equal;
    	}

         /** Switch pricing based on store configuration
          * @param store the store for configuration
          * @param credit True if paid with credit false otherwise
          */
         public void switchPricing(Store store, boolean credit) {
     		if (Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
                 switchPricing(credit);
     		}
         }

         /** Switch pricing for dual pricing
          * @param credit True if paid with credit false otherwise
          */
         protected void switchPricing(boolean credit) {
     		// This follows the same scheme as the selection: a null variant keeps the current
     		// charge, and the main tax map is replaced by the cash or credit map.
     		if (credit) {
         		setCharge(chargeCredit == null ? charge : chargeCredit.longValue());
    		}
    		else {
         		setCharge(chargeCash == null ? charge : chargeCash.longValue());
    		}
     		
     		removeAllTaxAmounts();
     		taxes.putAll(credit ? this.taxesCredit : this.taxesCash);
     		if (!taxes.isEmpty()) {
     			updated = true;
     		}
     		
     		setPaidCredit(credit);
         }
     }

	/** Set the user deleting this selection
	 * @param deletedBy the user deleting the selection
	 * @see getDeletedBy()
	 */
	public void setDeletedBy(User deletedBy) {
		// A null user is ignored. Once set, the deletion mark cannot be removed here and isDeleted
		// stays true.
		if ((this.deletedBy == null && deletedBy != null) ||
			(this.deletedBy != null && deletedBy != null && !this.deletedBy.equals(deletedBy))) {
			this.deletedBy = deletedBy;
	        updated = true;
		}
	}

    /** Return the user deleting this selection
     * @return The user deleting this selection
     * @see setDeletedBy(User deletedBy)
     */
	public User getDeletedBy() {
		return deletedBy;
	}
	
	/** Set the user force deleting this selection
	 * @param deletedForcedBy the user force deleting the selection
	 * @see getDeletedForcedBy()
	 */
	public void setDeletedForcedBy(User deletedForcedBy) {
		// This follows the same rule as deletedBy: null is ignored, so a forced deletion cannot be
		// reverted here.
		if ((this.deletedForcedBy == null && deletedForcedBy != null) ||
			(this.deletedForcedBy != null && deletedForcedBy != null && !this.deletedForcedBy.equals(deletedForcedBy))) {
			this.deletedForcedBy = deletedForcedBy;
	        updated = true;
		}
	}

    /** Return the user force deleting this selection
     * @return The user force deleting this selection
     * @see setDeletedForcedBy(User deletedForcedBy)
     */
	public User getDeletedForcedBy() {
		return deletedForcedBy;
	}

	/** Set the deleting reason
	 * @param deletedReason the deleting reason
	 * @see getDeletedReason()
	 */
	public void setDeletedReason(String deletedReason) {
		// A null reason is ignored, so an existing reason is kept.
		if ((this.deletedReason == null && deletedReason != null) ||
			(this.deletedReason != null && deletedReason != null && !this.deletedReason.equals(deletedReason))) {
			this.deletedReason = deletedReason;
	        updated = true;
		}
	}

    /** Return the deleting reason
     * @return The deleting reason
     * @see setDeletedReason(String deletedReason)
     */
	public String getDeletedReason() {
		return deletedReason;
	}

    /** Indicates if the selection is deleted or not
     * @return true if the selection is deleted
     */
	public boolean isDeleted() {
        return (deletedBy != null || deletedForcedBy != null);
	}

	public Date getDateDeleted() {
		// The last update time is used as the time of deletion.
		return new Date(getLastUpdated());
	}

	/** Return the total announced quantity for an announcer.
	 * @param announcer the announcer
	 * @return the total announced quantity for an announcer
	 */
	public int getAnnouncerQuantity(Announcer announcer) {
		return announcer.getAnnouncerQuantity(getRemoteId());
	}
	
	/** Return the total announced quantity for an announcer with a given status.
	 * @param announcer the announcer
	 * @param status the status to count
	 * @return the total announced quantity for an announcer
	 */
	public int getAnnouncerQuantity(Announcer announcer, int status) {
		int announcerQuantity = 0;
		for (AnnouncerStatus as: announcer.getLatestAnnouncerStatus(this)) {
			if (as.getStatus() == status) {
				// Voided quantities are subtracted from each matching status.
				announcerQuantity += as.getQuantity() - as.getVoided();
			}
		}
		return announcerQuantity;
	}

	/** Return the announced status for an announcer. Note that for a KitchenDisplay
	 * to mark an item ready all dependent announcers must have the bumped status.
	 * @param store the store 
	 * @param announcer the announcer
	 * @param level the level for the announcer status
	 * @return the announced status for an announcer
	 */
	public Integer getAnnouncerStatus(final Store store, final Announcer announcer, int level) {
		Integer status = announcer.getAnnouncerStatus(this, level);
		// Only a KitchenDisplay with dependents can upgrade. ANNOUNCED or PREPARING becomes READY
		// when every dependent that claims this selection reports BUMPED at the same level. The
		// result is returned but not stored.
		if (announcer instanceof KitchenDisplay && announcer.getDependentAnnouncerCount() > 0 && 
			(status.intValue() == AnnouncerStatus.ANNOUNCED || status.intValue() == AnnouncerStatus.PREPARING)) {
			boolean ready = true;
			for (Announcer a: announcer.getDependentAnnouncers()) {
				if (a.belongsToAnnouncer(store, this) && 
				    a.getAnnouncerStatus(this, level).intValue() != AnnouncerStatus.BUMPED) {
					ready = false;
					break;
				}
			};
			if (ready) {
				status = AnnouncerStatus.READY;
			}
		}
		return status;	
	}
	
	/** Return the announced status for an announcer. Note that for a KitchenDisplay
	 * to mark an item ready all dependent announcers must have the bumped status.
	 * @param store the store 
	 * @param announcer the announcer
	 * @return the announced status for an announcer
	 */
	public Integer getAnnouncerStatus(final Store store, final Announcer announcer) {
		Integer status = announcer.getAnnouncerStatus(this);
		if (announcer instanceof KitchenDisplay && announcer.getDependentAnnouncerCount() > 0 && 
			(status.intValue() == AnnouncerStatus.ANNOUNCED || status.intValue() == AnnouncerStatus.PREPARING)) {
			boolean ready = true;
			int announcerQuantity = getAnnouncerQuantity(announcer);
			for (Announcer a: announcer.getDependentAnnouncers()) {
				// Dependents must also report the same quantity as this announcer. Unlike the
				// level overload, a successful upgrade is stored through announcer.setStatus.
				if (a.belongsToAnnouncer(store, this, false) && 
					(a.getAnnouncerStatus(this) != AnnouncerStatus.BUMPED || 
					 a.getAnnouncerQuantity(getRemoteId()) != announcerQuantity)) {
					ready = false;
					break;
				}
			};
			if (ready) {
				/* Update the status only this way*/
				announcer.setStatus(store, this, AnnouncerStatus.READY, true, false);
				status = AnnouncerStatus.READY;
			}
		}
		return status;	
	}

	/** Return the dependent announced status for an announcer
	 * If the status is ready then it is returned unchanged, otherwise
	 * the status is derived from the dependent announcers.
	 * @param store the store 
	 * @param announcer the announcer
	 * @return the announced status for an announcer
	 * @see getAnnouncerStatus(Store store, Announcer announcer)
	 */
	public Integer getDependentAnnouncerStatus(Store store, Announcer announcer) {
		Integer status = getAnnouncerStatus(store, announcer); 
		// READY and null are returned unchanged. Otherwise the result comes from the dependents
		// alone: null with none, BUMPED when all report BUMPED, PREPARING when any reports BUMPED
		// or PREPARING, and ANNOUNCED otherwise. Example: dependents at BUMPED and ANNOUNCED give
		// PREPARING.
		if (status != null && status.intValue() != AnnouncerStatus.READY) {
			boolean bumped = false;
			status = null;
			if (announcer.getDependentAnnouncerCount() > 0) {
				bumped = true;
				status = AnnouncerStatus.ANNOUNCED;
				for (Announcer a: announcer.getDependentAnnouncers()) {
					int s = a.getAnnouncerStatus(this);
					if (s != AnnouncerStatus.BUMPED) {
						bumped = false;
						if (s == AnnouncerStatus.PREPARING) {
							status = AnnouncerStatus.PREPARING;
						}
					}
					else {
						status = AnnouncerStatus.PREPARING;
					}
				}
			}
			if (bumped) {
				status = AnnouncerStatus.BUMPED;
			}
		}
		
		return status;	
	}
	
    /** Copies the references announcer status to a new set
     * This method is used for checking existing references
     * when the item hasn't been previously saved
     * @param store the store 
     * @param announcer the announcer
     * @return the TreeSet of announcer status referenced for the given announcer
     */
	public TreeSet<AnnouncerStatus> copyReferencedAnnouncerStatus(final Store store, final Announcer announcer) {
	    TreeSet<AnnouncerStatus> announcerStatus = new TreeSet<AnnouncerStatus>();
		// Nothing is copied without a non-empty reference number, or for a disabled announcer, or
		// for an announcer this selection does not belong to.
		if (getReferenceNumber() != null && !getReferenceNumber().isEmpty() && !announcer.isDisabled() && announcer.belongsToAnnouncer(store, this)) {
    	    int currentQuantity = getAbsoluteQuantity();

    		/* Non-printer announcers copy the status announced for the reference number */
    	    if (!(announcer instanceof Printer)) {
	    	    // The current absolute quantity is spread over the reference number's status
	    	    // levels in order. Each level takes at most what is still left, and levels are
	    	    // renumbered from 0. Example: quantity 5 over levels of 2 and 4 gives entries of 2
	    	    // and 3. Over levels of 1 and 2, the leftover 2 gets a new ANNOUNCED entry with
	    	    // the store's batch id.
	    	    int toBeAnnounced = currentQuantity;
	    	    int l = 0;
	    	    for (Integer level: announcer.getAnnouncerStatusLevels(getReferenceNumber())) {
	    	    	if (toBeAnnounced <= 0) {
	    	    		break;
	    	    	}
	    	    	AnnouncerStatus as = announcer.getLatestAnnouncerStatus(getReferenceNumber(), level.intValue());
	    	    	int q = as.getQuantity() <= toBeAnnounced ? as.getQuantity() : toBeAnnounced;
	    	        announcerStatus.add(new AnnouncerStatus(as.getBatchId(), as.getAnnouncer(), getRemoteId(), as.getStatus(), l++, q, 0));
	            	toBeAnnounced -= q;
	    	    }
	    	    if (toBeAnnounced > 0) {
        	    	announcerStatus.add(new AnnouncerStatus(store.getBatchId(), announcer, getRemoteId(), AnnouncerStatus.ANNOUNCED, l++, toBeAnnounced, 0));
	    	    }
    	    }
    		/* Printers only get a status if the reference number was announced */
    	    else {
    	    	// A printer gets a single entry for the full quantity, and only when the reference
    	    	// number has a level 0 status.
    	    	if (announcer.getAnnouncerStatus(getReferenceNumber(), 0) != null) {
    	    		announcerStatus.add(new AnnouncerStatus(store.getBatchId(), announcer, getRemoteId(), AnnouncerStatus.ANNOUNCED, 0, currentQuantity, 0));
    	    	}
    	    }
		}
    	return announcerStatus;
	}
	
	/** Return true if the selection has partial announcer status given a specific status
	 * @param store the store 
	 * @param announcer the announcer
	 * @param status the status to check
	 * @return true if the selection has partial announcer status
	 */
	public boolean hasPartialAnnouncerStatus(Store store, Announcer announcer, int status) {
		int statusCount = 0;
		TreeSet<AnnouncerStatus> latestAnnouncerStatus = announcer.getLatestAnnouncerStatus(this);
		for (AnnouncerStatus as: latestAnnouncerStatus) {
			if (as.getStatus() == status) {
				statusCount++;
			}
		}
	   	// This is true only when some, but not all, of the latest statuses match. Example: 3
	   	// entries with 1 matching is true, while 0 or 3 matching is false.
	   	return statusCount > 0 ? latestAnnouncerStatus.size() != statusCount : false;
	}

	/** This will test if the id matches the customer order remote id pattern
	 * If the remote id is determined to be a remote id then it is split item
	 * @param remoteId the remote id for this selection
	 * @return true if this is a remote id
	 */
	public static boolean isRemoteId(Store store, String remoteId) {
		// INTEGER_MAX_DIGITS is 10. The first form is therefore a 20-character string whose first
		// 10 characters parse as a terminal id known to the store; a non-numeric prefix makes
		// Long.parseLong throw. The other form is any string starting with "RID-". remoteId must
		// not be null.
		return (remoteId.length() == INTEGER_MAX_DIGITS*2 && store.getTerminal(Long.parseLong(remoteId.substring(0, INTEGER_MAX_DIGITS))) != null) ||
				remoteId.startsWith("RID-");
	}
	
	
	/** This will test if the reference number matches the customer order remote id pattern
	 * If the reference number is determined to be a remote id then it is split item
	 * @param store the database
	 * @return true if this is a split item
	 */
	public boolean isSplitItem(Store store) {
        // Gift card and time-based selections are never split items, whatever their reference
        // number.
        return !(this instanceof GiftCardSelection) && !(this instanceof TimeBasedSelection) &&
        		getReferenceNumber() != null && 
        		getReferenceNumber().length() > 0 && 
        		isRemoteId(store,getReferenceNumber());
	}
    /** Indicates if the selection uses the recipe directly 
     * @param recipe the recipe to check against
     * @return True if the selection uses this recipe
     */
    public boolean uses(Recipe recipe) {
        return this.recipe == null ? false : this.recipe.equals(recipe);
    }

    /** Return a list of selection ids
     * @param deep true to disregard matching include sides as the default items
     * @return a list of selections ids
     */
    public TreeSet<String> getSelectionRemoteIds(boolean deep) {
        return new TreeSet<String>();
    }
    
    /** Return the estimated prep time
     * @return the estimated prep time
     */
    public long getPrepTime() {
    	// The prep time is the sum of the selection recipe, every change recipe and every
    	// preparation.
    	long prepTime = 0;
    	if (recipe != null) {
			prepTime += recipe.getPrepTime();
    	}
    	 
		for (Change change: changes) {
			if (change.getRecipe() != null) {
				prepTime += change.getRecipe().getPrepTime();
			}
		}

		for (PreparationCharge pc: preparations) {
			if (pc.getPreparation() != null) {
				prepTime += pc.getPreparation().getPrepTime();
			}
		}
		return prepTime;
    }

    /** Switch pricing based on store configuration
     * @param store the store for configuration
     * @param credit True if paid with credit false otherwise
     */
    public void switchPricing(Store store, boolean credit) {
		// Dual pricing runs only when the store enables MODULE_DUAL_PRICE. Otherwise prices and
		// taxes stay as they are.
		if (Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
	        switchPricing(credit);
    	}
    }

    /** Switch pricing for dual pricing
     * @param credit True if paid with credit false otherwise
     */
    protected void switchPricing(boolean credit) {
		// The cash or credit variant is copied into the working price fields, and a null variant
		// leaves the working value as it is. Prices and the set charge go first because a changed
		// set charge makes setSetCharge clear the tax and addition tax maps. Those maps are
		// rebuilt just below.
		if (credit) {
   			setPrice(priceCredit == null ? price : priceCredit.longValue());
   			setAdditionPrice(additionPriceCredit == null ? additionPrice : additionPriceCredit.longValue());
   			setSetCharge(setChargeCredit == null ? setCharge : setChargeCredit);
		}
		else {
   			setPrice(priceCash == null ? price : priceCash.longValue());
   			setAdditionPrice(additionPriceCash == null ? additionPrice : additionPriceCash.longValue());
   			setSetCharge(setChargeCash == null ? setCharge : setChargeCash);
		}

		// removeAllTaxAmounts keeps the veto listener for any tax still present in the cash or
		// credit map. That covers every key about to be copied back in.
		removeAllTaxAmounts();
		// putAll bypasses addTaxAmount. This is acceptable because every key comes from the cash
		// or credit map, whose add method already registered this selection as a listener for that
		// tax.
		taxes.putAll(credit ? this.taxesCredit : this.taxesCash);
		if (!taxes.isEmpty()) {
			updated = true;
		}

		removeAllAdditionTaxAmounts();
		additionTaxes.putAll(credit ? this.additionTaxesCredit : this.additionTaxesCash);
		if (!additionTaxes.isEmpty()) {
			updated = true;
		}

 		// Ingredient changes and preparation charges switch too, so getExtraCharge uses the same
 		// payment variant as the base price.
 		for (Change change: changes) {
 			change.switchPricing(credit);
 		}

 		for (PreparationCharge pc: preparations) {
 			pc.switchPricing(credit);
 		}
 		
 		setPaidCredit(Boolean.valueOf(credit));
    }

    /** Internal helper class encapsulating a preparation and charge
     */
	public static class PreparationCharge
		extends SerializableAdapter
	{
		/**
		 * Set to true by Selection.written; isNew returns its inverse.
		 */
		protected boolean serialized = false;
		/** The preparation */
 		protected Preparation preparation = null;
		/** The preparation charge */
 		protected long charge = 0;
		/** The preparation charge if paid with cash */
 		protected Long chargeCash = null;
		/** The preparation charge if paid with credit */
 		protected Long chargeCredit = null;
		/** True if the preparation was paid with credit */
 		protected Boolean paidCredit = null;
		/** At the preparation level, this is the preparation tax amount used to calculate the prescribed tax amount */
	    protected final TreeMap<CustomerOrderTax, Long> taxes = new TreeMap<CustomerOrderTax, Long>();
		/** At the preparation level, this is the preparation tax amount used to calculate the prescribed tax amount if paid with cash */
	    protected final TreeMap<CustomerOrderTax, Long> taxesCash = new TreeMap<CustomerOrderTax, Long>();
		/** At the preparation level, this is the preparation tax amount used to calculate the prescribed tax amount if paid with credit */
	    protected final TreeMap<CustomerOrderTax, Long> taxesCredit = new TreeMap<CustomerOrderTax, Long>();
        
         /** Instantiate a preparation charge object
          */
    	protected PreparationCharge() {
    	}
    	
         /** Instantiate a preparation charge object
          * @param preparation The preparation
          * @param charge The preparation charge
          * @param chargeCash The preparation charge if paid with cash
          * @param chargeCredit The preparation charge if paid with credit
          */
    	public PreparationCharge(Preparation preparation, long charge, Long chargeCash, Long chargeCredit) {
    		this.preparation = preparation;
    		this.charge = charge;
    		this.chargeCash = chargeCash;
    		this.chargeCredit = chargeCredit;
    	}
    	
         /** Read in the preparation charge properties
          * @param factory a MappingFactory instance used to deserialize HashMap values into objects
          * @param map a given HashMap
          * @exception Exception Any uncaught exception
          */
        @SuppressWarnings("unchecked")
    	public void read(MappingFactory factory, Map map)
        	throws Exception
        {
        	super.read(factory, map);
 			preparation = map.get("preparation") == null ? null : factory.get(Preparation.class, factory.getLong(map, "preparation"), factory.getString(map, "@url"));
            setCharge(factory.getLong(map, "charge"));
            setChargeCash(factory.getLong(map, "chargeCash"));
            setChargeCredit(factory.getLong(map, "chargeCredit"));
            setPaidCredit(factory.getBoolean(map, "paidCredit", null));
	        if (map.get("taxes") != null) {
	        	CustomerOrder order = (CustomerOrder)map.get("customerOrder");
	        	// Unlike Selection.read, this merge compares tax names rather than ids.
	        	ArrayList<String> taxNames = new ArrayList<>();
	        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
	            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("taxes")).entrySet()) {
	                CustomerOrderTax tax = order.getTax(entry.getKey());
	                addTaxAmount(tax, Long.parseLong(entry.getValue()));
	                taxNames.add(tax.getName());
	            }
	            for (CustomerOrderTax tax: getTaxAmounts()) {
	            	if (!taxNames.contains(tax.getName())) {
	            		removableTaxes.add(tax);
	            	}
	            }
	        	for (CustomerOrderTax tax: removableTaxes) {
	                removeTaxAmount(tax);
	            }        	
	        }
	        else {
	        	removeAllTaxAmounts();
	        }
	
	        if (map.get("taxesCash") != null) {
	        	CustomerOrder order = (CustomerOrder)map.get("customerOrder");
	        	ArrayList<String> taxNames = new ArrayList<>();
	        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
	            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("taxesCash")).entrySet()) {
	                CustomerOrderTax tax = order.getTax(entry.getKey());
	                addTaxAmountCash(tax, Long.parseLong(entry.getValue()));
	                taxNames.add(tax.getName());
	            }
	            for (CustomerOrderTax tax: getTaxAmountsCash()) {
	            	if (!taxNames.contains(tax.getName())) {
	            		removableTaxes.add(tax);
	            	}
	            }
	        	for (CustomerOrderTax tax: removableTaxes) {
	                removeTaxAmountCash(tax);
	            }        	
	        }
	        else {
	        	removeAllTaxAmountsCash();
	        }

	        if (map.get("taxesCredit") != null) {
	        	CustomerOrder order = (CustomerOrder)map.get("customerOrder");
	        	ArrayList<String> taxNames = new ArrayList<>();
	        	ArrayList<CustomerOrderTax> removableTaxes = new ArrayList<>();
	            for (Map.Entry<String,String> entry: ((Map<String,String>)map.get("taxesCredit")).entrySet()) {
	                CustomerOrderTax tax = order.getTax(entry.getKey());
	                addTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
	                taxNames.add(tax.getName());
	            }
	            for (CustomerOrderTax tax: getTaxAmountsCredit()) {
	            	if (!taxNames.contains(tax.getName())) {
	            		removableTaxes.add(tax);
	            	}
	            }
	        	for (CustomerOrderTax tax: removableTaxes) {
	                removeTaxAmountCredit(tax);
	            }        	
	        }
	        else {
	        	removeAllTaxAmountsCredit();
	        }

        }
    	
         /** Create an HashMap representing the PreparationCharge
         * @param forStorage true if being goin to a local database false if transmitted to a remote host
         * @return A HashMap representing the preparation charge
          */
    	public Map write(MappingFactory factory, boolean forStorage) {
             Map map = super.write(factory, forStorage);
             if (getPreparation() != null) {
            	 factory.put(map, "preparation", getPreparation().getId());
             }
             factory.put(map, "charge", getCharge());
             factory.put(map, "chargeCash", getChargeCash());
             factory.put(map, "chargeCredit", getChargeCredit());
             factory.put(map, "paidCredit", getPaidCredit());
         	if (!taxes.isEmpty()) {
         		HashMap<String, String> m = new HashMap<String, String>();
         		map.put("taxes", m);
 		        for (Map.Entry<CustomerOrderTax,Long> entry: taxes.entrySet()) {
                 	m.put(entry.getKey().getName(), entry.getValue().toString());
                 } 			
 			}
         	if (!taxesCash.isEmpty()) {
         		HashMap<String, String> m = new HashMap<String, String>();
         		map.put("taxesCash", m);
 		        for (Map.Entry<CustomerOrderTax,Long> entry: taxesCash.entrySet()) {
                 	m.put(entry.getKey().getName(), entry.getValue().toString());
                 } 			
 			}
         	if (!taxesCredit.isEmpty()) {
         		HashMap<String, String> m = new HashMap<String, String>();
         		map.put("taxesCredit", m);
 		        for (Map.Entry<CustomerOrderTax,Long> entry: taxesCredit.entrySet()) {
                 	m.put(entry.getKey().getName(), entry.getValue().toString());
                 } 			
 			}
             return map;
         }

		/** Indicates the preparation has not been serialized
		  * @return true if new false otherwise
		  */
		public boolean isNew() {
			 return !serialized;
		}

        /** Return the preparation
         * @return The preparation
         */
        public Preparation getPreparation() {
        	return preparation;
        }

        /** Return the charge 
         * @return The charge
         * @see setCharge(long charge)
         */
        public long getCharge() {
        	return charge;
        }

        /** Set the charge 
         * @param charge The charge
         * @see getCharge()
         */
        public void setCharge(long charge) {
        	this.charge = charge;
			updated = true;
        }

        /** Set the charge if paid with cash 
         * @param chargeCash The charge if paid with cash
         * @see getChargeCash()
         */
        public void setChargeCash(Long chargeCash) {
    		if ((this.chargeCash == null && chargeCash != null) ||
    			(this.chargeCash != null && chargeCash == null) ||
        		(this.chargeCash != null && chargeCash != null && !this.chargeCash.equals(chargeCash))) {
    			this.chargeCash = chargeCash;
    			updated = true;
    		}
        }

        /** Return the charge if paid with cash 
         * @return The charge if paid with cash
         * @see setChargeCash(long chargeCash)
         */
        public Long getChargeCash() {
        	return chargeCash;
        }

        /** Set the charge if paid with credit 
         * @param chargeCredit The charge if paid with credit
         * @see getChargeCredit()
         */
        public void setChargeCredit(Long chargeCredit) {
	   		if ((this.chargeCredit == null && chargeCredit != null) ||
	   			(this.chargeCredit != null && chargeCredit == null) ||
	       		(this.chargeCredit != null && chargeCredit != null && !this.chargeCredit.equals(chargeCredit))) {
	   			this.chargeCredit = chargeCredit;
	   			updated = true;
	   		}
        }

        /** Return the charge if paid with credit 
         * @return The charge if paid with credit
         * @see setChargeCredit(long chargeCredit)
         */
        public Long getChargeCredit() {
        	return chargeCredit;
        }

        /** Set if the preparation was paid with credit 
         * @param paidCredit true if paid with credit
         * @see getPaidCredit()
         */
        public void setPaidCredit(Boolean paidCredit) {
    		if ((this.paidCredit == null && paidCredit != null) ||
    			(this.paidCredit != null && paidCredit == null) ||
    			(this.paidCredit != null && paidCredit != null && !this.paidCredit.equals(paidCredit))) {
    			this.paidCredit = paidCredit;
    			updated = true;
    		}
        }

        /** Return true if the preparation was paid with credit
         * @return true if the preparation was paid with credit
         */
        public Boolean getPaidCredit() {
        	return paidCredit;
        }

		/** Set the tax amount for a given tax.
		 * @param tax the customer order tax
		 * @param amount the amount of tax
		 */
		public synchronized void addTaxAmount(CustomerOrderTax tax, long amount) {
	    	if (tax != null) {
	    		taxes.put(tax, amount);
			    updated = true;
	    	}
		}
		
		/** Remove the previously set tax 
		 * @param tax A customer order tax which is part of the order
		 */
		public synchronized void removeTaxAmount(CustomerOrderTax tax) {
			if (taxes.remove(tax) != null) {
		        updated = true;
			}
		}
		
		/** Remove all previously set taxed 
		 */
		public synchronized void removeAllTaxAmounts() {
			if (taxes.size() > 0) {
			    taxes.clear();
			    updated = true;
			}
		}
		
		/** Return the tax amount for a given tax.
		 * @param tax the customer order tax
		 * @return the amount of tax
		 */
		public Long getTaxAmount(CustomerOrderTax tax) {
			return taxes.get(tax);
		}
	
		/** Test if a tax id has been added to the preparation charge
	      * @param tax the tax
	      * @return True if the tax has already added
	      */
		public boolean containsTaxAmount(CustomerOrderTax tax) {
	      	return taxes.containsKey(tax);
		}
	     
		/** Count the number of added taxes to the preparation charge
		 * @return The number of taxes added
		 */
		public int getTaxAmountCount() {
			return taxes.size();
		}
	     
		/** Return a set of customer order taxes which adjust this item
		 * @return A set of taxes which adjust this item
		 */
		public Set<CustomerOrderTax> getTaxAmounts() {
			return taxes.keySet();
		}
	     
		/** Set the tax amount if paid with cash for a given tax.
		 * @param tax the customer order tax
		 * @param amountCash the amount of tax
		 */
		public synchronized void addTaxAmountCash(CustomerOrderTax tax, Long amountCash) {
	    	if (tax != null) {
	    		if (amountCash == null) {
	    			removeTaxAmountCash(tax);
	    		}
	    		else {
		    		taxesCash.put(tax,  amountCash);
		    		updated = true;
	    		}
	    	}
		}
		
		/** Remove the previously set tax if paid with cash
		 * @param tax A customer order tax which is part of the order
		 */
		public synchronized void removeTaxAmountCash(CustomerOrderTax tax) {
			if (taxesCash.remove(tax) != null) {
		        updated = true;
			}
		}
		
		/** Remove all previously set taxed if paid with cash
		 */
		public synchronized void removeAllTaxAmountsCash() {
			if (taxesCash.size() > 0) {
			    taxesCash.clear();
			    updated = true;
			}
		}
		
		/** Return the tax amount if paid with cash for a given tax.
		 * @param tax the customer order tax
		 * @return the amount of tax
		 */
		public Long getTaxAmountCash(CustomerOrderTax tax) {
			return taxesCash.get(tax);
		}
	
		/** Test if a tax id has been added if paid with cash
	     * @param tax the tax
	     * @return True if the tax has already added
	     */
		public boolean containsTaxAmountCash(CustomerOrderTax tax) {
	      	return taxesCash.containsKey(tax);
		}
	     
		/** Count the number of added taxes if paid with cash
		 * @return The number of taxes added
		 */
		public int getTaxAmountCashCount() {
			return taxesCash.size();
		}
	     
		/** Return a set of customer order taxes which adjust this item
		 * @return A set of taxes which adjust this item
		 */
		public Set<CustomerOrderTax> getTaxAmountsCash() {
			return taxesCash.keySet();
		}
	     
		/** Set the tax amount if paid with credit for a given tax.
		 * @param tax the customer order tax
		 * @param amountCredit the amount of tax
		 */
		public synchronized void addTaxAmountCredit(CustomerOrderTax tax, Long amountCredit) {
	    	if (tax != null) {
	    		if (amountCredit == null) {
	    			removeTaxAmountCredit(tax);
	    		}
	    		else {
		    		taxesCredit.put(tax,  amountCredit);
		    		updated = true;
	    		}
	    	}
		}
		
		/** Remove the previously set tax if paid with credit
		 * @param tax A customer order tax which is part of the order
		 */
		public synchronized void removeTaxAmountCredit(CustomerOrderTax tax) {
			if (taxesCredit.remove(tax) != null) {
		        updated = true;
			}
		}
		
		/** Remove all previously set taxed if paid with credit
		 */
		public synchronized void removeAllTaxAmountsCredit() {
			if (taxesCredit.size() > 0) {
			    taxesCredit.clear();
			    updated = true;
			}
		}
		
		/** Return the tax amount if paid with credit for a given tax.
		 * @param tax the customer order tax
		 * @return the amount of tax
		 */
		public Long getTaxAmountCredit(CustomerOrderTax tax) {
			return taxesCredit.get(tax);
		}
	
		/** Test if a tax id has been added if paid with credit
	     * @param tax the tax
	     * @return True if the tax has already added
	     */
		public boolean containsTaxAmountCredit(CustomerOrderTax tax) {
	      	return taxesCredit.containsKey(tax);
		}
	     
		/** Count the number of added taxes if paid with credit 
		 * @return The number of taxes added
		 */
		public int getTaxAmountCreditCount() {
			return taxesCredit.size();
		}
	     
		/** Return a set of customer order taxes which adjust this item
		 * @return A set of taxes which adjust this item
		 */
		public Set<CustomerOrderTax> getTaxAmountsCredit() {
			return taxesCredit.keySet();
		}
	     
     	/** Compare whether the passed in object has a matching preparation
         * @param obj the object to compare with
         * @return true if the object has a matching preparation 
         */
    	public boolean equals(final Object obj) {
    		// Two preparation charges are equal when they hold the same preparation, whatever
    		// their charges or taxes.
    		boolean equal = false;
    		if (obj != null && obj.getClass().isInstance(this) && ((PreparationCharge)obj).getPreparation().equals(preparation)) {
   				equal = true;
    		}
    		return equal;
    	}

         /** Switch pricing based on store configuration
          * @param store the store for configuration
          * @param credit True if paid with credit false otherwise
          */
         public void switchPricing(Store store, boolean credit) {
     		if (Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
                 switchPricing(credit);
             }
         }

         /** Switch pricing for dual pricing
          * @param credit True if paid with credit false otherwise
          */
         protected void switchPricing(boolean credit) {
     		// This follows the same scheme as the selection: a null variant keeps the current
     		// charge, and the main tax map is replaced by the cash or credit map.
     		if (credit) {
         		setCharge(chargeCredit == null ? charge : chargeCredit.longValue());
    		}
    		else {
         		setCharge(chargeCash == null ? charge : chargeCash.longValue());
    		}
     		
     		removeAllTaxAmounts();
     		taxes.putAll(credit ? this.taxesCredit : this.taxesCash);
     		if (!taxes.isEmpty()) {
     			updated = true;
     		}

     		setPaidCredit(credit);
         }
     }
}
