/*
 * Defines the messages for asking about and carrying customer orders, plus static helpers that
 * copy received order data onto local objects. Each message class turns its fields into a map in
 * write and fills them back from a map in read, using a MappingFactory and calling the superclass
 * first. The input classes describe which orders a caller already holds, and OrderData and
 * PaymentData nest an order's own map with its selections, discounts, logs or one payment. The
 * setX helpers copy a source object onto a target field by field, and the remove helpers detach
 * child selections, write the parent, then delete the children. The static debug flag is shared by
 * every caller and only gates the payment dump in setPayment.
 */
package com.selnoto.rest.internal;

import com.codename1.io.Log;
import com.selnoto.ComboItem;
import com.selnoto.ComboSelection;
import com.selnoto.Customer;
import com.selnoto.CustomerOrder;
import com.selnoto.CustomerOrderDiscount;
import com.selnoto.CustomerOrderTax;
import com.selnoto.Ingredient;
import com.selnoto.MainSelection;
import com.selnoto.MappingFactoryAdapter;
import com.selnoto.OrderActivityLog;
import com.selnoto.Payment;
import com.selnoto.Preparation;
import com.selnoto.Selection;
import com.selnoto.Store;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.rule.Rule;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class CustomerOrderRest {
    /**
     * Values for the type field of GetOrdersInput and GetNewOrdersInput; both default to the
     * regular-orders value when no type has been set.
     */
    public final static int ORDERS_BY_REMOTE_ID_REGULAR_ORDERS  = 1;
    public final static int ORDERS_BY_REMOTE_ID_ONLINE_ORDERS   = 2;
    public final static int ORDERS_BY_REMOTE_ID_OPEN_ORDERS     = 3;  
    /**
     * Static and shared process-wide, so turning it on for one caller turns on payment logging for
     * all of them.
     */
    protected static boolean debug = false;
    
    public static void setDebug(boolean d) {
        debug = d;
    }

    public static boolean isDebug() {
        return debug;
    }     
    
    /**
     * Describes one order the caller already has, by remote id, update date, elapsed value and
     * version; read and write use the same four keys, so a written map reads back into an equal
     * object.
     */
    public static class GetOrderInput extends MappableAdapter {
        protected String remoteId = null;
        protected Date dateUpdated = null;
        protected Long latestElapsed = null;
        protected String version = null;
        
        /**
         * Reads each key through the factory's typed getters after super.read; what a missing key
         * yields depends on those getters.
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setRemoteId(factory.getString(map, "remoteId"));
            setDateUpdated(factory.getDate(map, "dateUpdated"));
            setLatestElapsed(factory.getLong(map, "latestElapsed"));
            setVersion(factory.getString(map, "version"));
        }
        
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "remoteId", getRemoteId());
            factory.put(map, "dateUpdated", getDateUpdated());
            factory.put(map, "latestElapsed", getLatestElapsed());
            factory.put(map, "version", getVersion());
            return map;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }

        public Date getDateUpdated() {
            return dateUpdated;
        }

        public void setDateUpdated(Date dateUpdated) {
            this.dateUpdated = dateUpdated;
        }

        public Long getLatestElapsed() {
            return latestElapsed;
        }

        public void setLatestElapsed(Long latestElapsed) {
            this.latestElapsed = latestElapsed;
        }
        
        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        } 
    }
    
    /**
     * Lists the orders a caller holds as full GetOrderInput entries, sent in a compact string
     * form, so the other side can compare each order's state.
     */
    public static class GetOrdersInput extends MappableAdapter {
        /**
         * Keyed by remote id, so a second entry with the same id replaces the first; insertion
         * order is not kept.
         */
        protected Map<String, GetOrderInput> ordersByRemoteId = new HashMap<String, GetOrderInput>();
        protected Long terminal = null;
        protected int type = ORDERS_BY_REMOTE_ID_REGULAR_ORDERS;
        protected Integer maxOrders = null;

        /**
         * Clears the held orders first, so reading into a reused object replaces its contents
         * instead of merging. When both keys are present, "list" wins and "orders" is ignored.
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            ordersByRemoteId.clear();
            // Compact form: each entry is "remoteId;dateUpdated;latestElapsed;version"
            if(map.get("list") != null) {
                // Every element must be a String; any other element type throws ClassCastException
                // at this cast.
                for(String data : (ArrayList<String>) map.get("list")) {
                    Map m = new HashMap();
                    // StringTokenizer with delimiters not returned merges consecutive semicolons,
                    // so an empty field shifts later fields left: "A;;5;v" yields tokens A, 5 and
                    // v, which land in remoteId, dateUpdated and latestElapsed, leaving version
                    // unset.
                    StringTokenizer st = new StringTokenizer(data, ";", false);
                    int i = 0;
                    while(st.hasMoreTokens()) {
                        String token = st.nextToken();
                        // Tokens beyond the fourth fall through the switch and are ignored.
                        switch(i++) {
                            case 0:
                                factory.put(m, "remoteId", token);
                                break;
                            case 1:
                                // The token is epoch milliseconds; a non-numeric token throws
                                // NumberFormatException, which leaves read with the map already
                                // cleared.
                                factory.put(m, "dateUpdated", new Date(Long.parseLong(token)));
                                break;
                            case 2:
                                // Stored as the raw string token, unlike dateUpdated, which is
                                // converted here; GetOrderInput.read then fetches it with
                                // factory.getLong.
                                factory.put(m, "latestElapsed", token);
                                break;
                            case 3:
                                factory.put(m, "version", token); 
                                break; 
                        }
                    }
                    
                    // Names GetOrderInput's binary class name under the "@class" key of the map
                    // built from the tokens before that map is passed to factory.create.
                    m.put("@class", "com.selnoto.rest.internal.CustomerOrderRest$GetOrderInput"); 
                    GetOrderInput getOrderInput = factory.create(GetOrderInput.class, m);
                    // A later line with the same remote id overwrites an earlier one.
                    ordersByRemoteId.put(getOrderInput.getRemoteId(), getOrderInput);
                }
            } else if(map.get("orders") != null) {
                for(Map m : (ArrayList<Map>) map.get("orders")) {
                    GetOrderInput i = factory.create(GetOrderInput.class, m);
                    ordersByRemoteId.put(i.getRemoteId(), i);
                }
            }
            setTerminal(factory.getLong(map, "terminal"));
            // setType takes an int, so the Integer from the factory is unboxed here; a map without
            // a usable type value throws NullPointerException.
            setType(factory.getInteger(map, "type"));    
            setMaxOrders(factory.getInteger(map, "maxOrders"));    
        }
        
        /**
         * Always emits the compact "list" form, never "orders". Example: remote id A, date at 1000
         * ms, latestElapsed 5 and version 3 become "A;1000;5;3". Entries follow the HashMap's
         * iteration order.
         */
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            // With no orders, no "list" key is written, and read then finds neither key and leaves
            // the map empty.
            if(!ordersByRemoteId.isEmpty()) {
                ArrayList<String> list = new ArrayList<String>();
                map.put("list", list);
                for(GetOrderInput input : ordersByRemoteId.values()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(input.getRemoteId());
                    sb.append(";");
                    // dateUpdated must be set on every entry, since getTime() is called on it
                    // directly.
                    sb.append(Long.toString(input.getDateUpdated().getTime()));
                    sb.append(";");
                    // latestElapsed is unboxed by Long.toString(long), so every entry needs a
                    // value or this throws NullPointerException.
                    sb.append(Long.toString(input.getLatestElapsed()));
                    sb.append(";");
                    // A null version is appended as the text "null", and reading that back gives
                    // the string "null".
                    sb.append(input.getVersion());
                    list.add(sb.toString());
                }
            }
            factory.put(map, "terminal", getTerminal());
            factory.put(map, "type", getType());
            factory.put(map, "maxOrders", getMaxOrders());
            return map;
        }
        
        public Long getTerminal() {
            return terminal;
        }

        public void setTerminal(Long terminal) {
            this.terminal = terminal;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }        
        
        public boolean contains(String remoteId) {
            return ordersByRemoteId.containsKey(remoteId);
        }
        
        /**
         * Replaces any held entry with the same remote id.
         */
        public void add(GetOrderInput orderInput) {
            ordersByRemoteId.put(orderInput.getRemoteId(), orderInput);
        }

        /**
         * Returns the HashMap's live values view, so removing through it removes from this input.
         */
        public Collection<GetOrderInput> getOrders() {
            return ordersByRemoteId.values();
        }   
        
        public Integer getMaxOrders() {
            return maxOrders;
        }

        public void setMaxOrders(Integer maxOrders) {
            this.maxOrders = maxOrders;
        } 
    }
    
    /**
     * Lists only the remote ids the caller already has, with no per-order state, plus the same
     * terminal, type and limit fields as GetOrdersInput.
     */
    public static class GetNewOrdersInput extends MappableAdapter {
        /**
         * A list, so duplicate ids are kept and contains is a linear scan.
         */
        protected ArrayList<String> existingOrders = new ArrayList<String>();
        protected Long terminal = null;
        protected int type = ORDERS_BY_REMOTE_ID_REGULAR_ORDERS;
        protected Integer maxOrders = null;

        /**
         * Clears first so that a reused object holds only the ids from this map.
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            existingOrders.clear();
            
            if(map.get("existingOrders") != null) {
                // Elements must be Strings; the list is copied element by element into the field.
                for(String remoteId : (ArrayList<String>) map.get("existingOrders")) {
                    existingOrders.add(remoteId);
                }
            }
            
            setTerminal(factory.getLong(map, "terminal"));
            // The Integer is unboxed into setType's int parameter, so a missing type throws
            // NullPointerException.
            setType(factory.getInteger(map, "type"));    
            setMaxOrders(factory.getInteger(map, "maxOrders"));    
        }
        
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            // The field's own list is put into the map, not a copy, so ids added later also appear
            // in an already written map. An empty list writes no key.
            if(!existingOrders.isEmpty()) {
                map.put("existingOrders", existingOrders);
            }
            factory.put(map, "terminal", getTerminal());
            factory.put(map, "type", getType());
            factory.put(map, "maxOrders", getMaxOrders());
            return map;
        }
        
        public Long getTerminal() {
            return terminal;
        }

        public void setTerminal(Long terminal) {
            this.terminal = terminal;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }        
        
        public boolean contains(String remoteId) {
            return existingOrders.contains(remoteId);
        }
        
        /**
         * Returns the backing list itself; changes through it change this input.
         */
        public Collection<String> getOrders() {
            return existingOrders;
        }
        
        public void add(String remoteId) {
            existingOrders.add(remoteId);
        }  
        
        public Integer getMaxOrders() {
            return maxOrders;
        }

        public void setMaxOrders(Integer maxOrders) {
            this.maxOrders = maxOrders;
        } 
    }    
    
    /**
     * Bundles one order with its current and removed selections and discounts and its activity
     * logs. A null list means the key is absent from the map, which is distinct from an empty
     * list.
     */
    public static class OrderData extends MappableAdapter {
        protected CustomerOrder order;
        protected ArrayList<MainSelection> selections;
        protected ArrayList<MainSelection> removedSelections;
        protected ArrayList<CustomerOrderDiscount> discounts;
        protected ArrayList<CustomerOrderDiscount> removedDiscounts;
        protected ArrayList<OrderActivityLog> logs;
        
        /**
         * Set only by read, so release frees only objects this instance built itself, never ones
         * handed in through the setters.
         */
        private boolean read = false;
        
        /**
         * Does nothing unless read has run, then releases the order and every current and removed
         * selection.
         */
        public void release() {
            if(read) {
                if(order != null) {
                    order.release();
                }
                if(selections != null) {
                    for(MainSelection selection : selections) {
                        selection.release();
                    }
                }
                if(removedSelections != null) {
                    for(MainSelection selection : removedSelections) {
                        selection.release();
                    }
                }
            }
        }
        
        /**
         * The order must be built before the selections, because each selection map is given that
         * order under "customerOrder" before creation. Without an "order" key the selections get
         * whatever order is already held, possibly null.
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            read = true;
            if(map.get("order") != null) {
                setOrder(factory.create(CustomerOrder.class, (Map)map.get("order")));
            }
            if(map.get("selections") != null) {
                ArrayList<MainSelection> list = new ArrayList<MainSelection>();
                for(Map m : (ArrayList<Map>)map.get("selections")) {
                    // Modifies the caller's map in place by adding the order object to it.
                    m.put("customerOrder", getOrder());
                    list.add(factory.create(MainSelection.class, m));
                }   
                setSelections(list);
            }
            if(map.get("removedSelections") != null) {
                ArrayList<MainSelection> list = new ArrayList<MainSelection>();
                for(Map m : (ArrayList<Map>)map.get("removedSelections")) {
                    m.put("customerOrder", getOrder());
                    list.add(factory.create(MainSelection.class, m));
                }   
                setRemovedSelections(list);
            }
            if(map.get("discounts") != null) {
                ArrayList<CustomerOrderDiscount> list = new ArrayList<CustomerOrderDiscount>();
                for(Map m : (ArrayList<Map>)map.get("discounts")) {
                    list.add(factory.create(CustomerOrderDiscount.class, m));
                }   
                setDiscounts(list);
            }   
            if(map.get("removedDiscounts") != null) {
                ArrayList<CustomerOrderDiscount> list = new ArrayList<CustomerOrderDiscount>();
                for(Map m : (ArrayList<Map>)map.get("removedDiscounts")) {
                    list.add(factory.create(CustomerOrderDiscount.class, m));
                }   
                setRemovedDiscounts(list);
            }           
            if(map.get("logs") != null) {
                ArrayList<OrderActivityLog> list = new ArrayList<OrderActivityLog>();
                for(Map m : (ArrayList<Map>)map.get("logs")) {
                    list.add(factory.create(OrderActivityLog.class, m));
                }   
                setLogs(list);
            }              
        }
        
        /**
         * The order is nested as its own map under "order". Each list goes out as a list of
         * element maps, and a null list writes no key.
         */
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            if(getOrder() != null) {
                Map orderMap = getOrder().write(factory, forStorage);
                // Drops any "selections" or "payments" entries that super.write may have put on
                // the outer map. This must happen before the selections list below is put, or this
                // removal would erase it.
                map.remove("selections");
                map.remove("payments");
                map.put("order", orderMap);
            }
            // An empty but non-null list still writes an empty "selections" list, which read turns
            // back into an empty list, not null.
            if(getSelections() != null) {
                ArrayList<Map> list = new ArrayList<Map>();
                map.put("selections", list);
                for(MainSelection selection : getSelections()) {
                    list.add(selection.write(factory, forStorage));
                }
            }
            if(getRemovedSelections() != null) {
                ArrayList<Map> list = new ArrayList<Map>();
                map.put("removedSelections", list);
                for(MainSelection selection : getRemovedSelections()) {
                    list.add(selection.write(factory, forStorage));
                }
            }            
            if(getDiscounts() != null) {
                ArrayList<Map> list = new ArrayList<Map>();
                map.put("discounts", list);
                for(CustomerOrderDiscount discount : getDiscounts()) {
                    list.add(discount.write(factory, forStorage));
                }
            }
            if(getRemovedDiscounts() != null) {
                ArrayList<Map> list = new ArrayList<Map>();
                map.put("removedDiscounts", list);
                for(CustomerOrderDiscount discount : getRemovedDiscounts()) {
                    list.add(discount.write(factory, forStorage));
                }
            }            
            if(getLogs() != null) {
                ArrayList<Map> list = new ArrayList<Map>();
                map.put("logs", list);
                for(OrderActivityLog log : getLogs()) {
                    list.add(log.write(factory, forStorage));
                }
            }            
            return map;
        }

        public CustomerOrder getOrder() {
            return order;
        }

        public void setOrder(CustomerOrder order) {
            this.order = order;
        }

        public ArrayList<MainSelection> getSelections() {
            return selections;
        }

        public void setSelections(ArrayList<MainSelection> selections) {
            this.selections = selections;
        }

        public ArrayList<MainSelection> getRemovedSelections() {
            return removedSelections;
        }

        public void setRemovedSelections(ArrayList<MainSelection> removedSelections) {
            this.removedSelections = removedSelections;
        }

        public ArrayList<CustomerOrderDiscount> getDiscounts() {
            return discounts;
        }

        public void setDiscounts(ArrayList<CustomerOrderDiscount> discounts) {
            this.discounts = discounts;
        }               

        public ArrayList<CustomerOrderDiscount> getRemovedDiscounts() {
            return removedDiscounts;
        }

        public void setRemovedDiscounts(ArrayList<CustomerOrderDiscount> removedDiscounts) {
            this.removedDiscounts = removedDiscounts;
        }   

        public ArrayList<OrderActivityLog> getLogs() {
            return logs;
        }

        public void setLogs(ArrayList<OrderActivityLog> logs) {
            this.logs = logs;
        }        
    }
    
    /**
     * Pairs an order with one payment for transfer, following the same read, write and release
     * pattern as OrderData.
     */
    public static class PaymentData extends MappableAdapter {
        protected CustomerOrder order;
        protected Payment payment;
        
        /**
         * Marks objects built by read, so release frees only those and leaves caller-supplied
         * objects alone.
         */
        private boolean read = false;
        
        public void release() {
            if(read) {
                if(order != null) {
                    order.release();
                }
                if(payment != null) {
                    payment.release();
                }
            }
        }
        
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            read = true;
            if(map.get("order") != null) {
                setOrder(factory.create(CustomerOrder.class, (Map)map.get("order")));
            }
            if(map.get("payment") != null) {
                setPayment(factory.create(Payment.class, (Map)map.get("payment")));
            }
        }
        
        /**
         * Nests the order map under "order" after removing any top-level "selections" and
         * "payments" entries, then nests the payment under "payment" when one is set.
         */
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            if(getOrder() != null) {
                Map orderMap = getOrder().write(factory, forStorage);
                map.remove("selections");
                map.remove("payments");
                map.put("order", orderMap);
            }
            if(getPayment() != null) {
                map.put("payment", getPayment().write(factory, forStorage));
            }
            return map;
        }

        public CustomerOrder getOrder() {
            return order;
        }

        public void setOrder(CustomerOrder order) {
            this.order = order;
        }  

        public Payment getPayment() {
            return payment;
        }

        public void setPayment(Payment payment) {
            this.payment = payment;
        }   
    }
    
    /**
     * Copies a source selection onto a target: scalar fields first, then ingredient changes, then
     * preparations, then whole-selection taxes. Each tax is looked up by name on the target's own
     * order, so the target must already belong to an order holding taxes with those names.
     */
    protected static void setSelection(Selection selection, Store store, Selection source) {
        selection.setRemoteId(source.getRemoteId());
        selection.setDescription(source.getDescription());
        selection.setRefId(source.getRefId());
        // A refId of -1 means no referenced item; for combos the item is looked up in the store
        // and cast to ComboItem.
        if(selection.getRefId() != -1 && selection instanceof ComboSelection) {
            ((ComboSelection)selection).setComboItem((ComboItem) store.getItem(selection.getRefId()));
        }
        selection.setMenuId(source.getMenuId());
        selection.setName(source.getName());
        selection.setPrice(source.getPrice());
        selection.setPriceCash(source.getPriceCash());
        selection.setPriceCredit(source.getPriceCredit());
        selection.setAdditionPrice(source.getAdditionPrice());
        selection.setAdditionPriceCash(source.getAdditionPriceCash());
        selection.setAdditionPriceCredit(source.getAdditionPriceCredit());
        selection.setSideCount(source.getSideCount());
        selection.setSeat(source.getSeat());
        selection.setCourse(source.getCourse());
        selection.setQuantity(source.getQuantity());
        selection.setOrderedBy(source.getOrderedBy());
        selection.setLastUpdated(source.getLastUpdated());
        selection.setLocalCreated(source.getLocalCreated());
        selection.setReferenceNumber(source.getReferenceNumber());
        selection.setMultiplier(source.getMultiplier());
        selection.setComplimentaryId(source.getComplimentaryId());
        selection.setComplimentaryName(source.getComplimentaryName());
        selection.setComplimentaryPercentage(source.getComplimentaryPercentage());
        selection.setComplimentaryBy(source.getComplimentaryBy());
        selection.setComplimentaryDescription(source.getComplimentaryDescription());
        selection.setSetCharge(source.getSetCharge());
        selection.setSetChargeCash(source.getSetChargeCash());
        selection.setSetChargeCredit(source.getSetChargeCredit());
        // Clears existing changes before replaying the source's, so copying twice does not double
        // them.
        selection.removeAllChanges();
        for(Ingredient ingredient : source.getChangedIngredients()) {
            Selection.Change change = source.getChange(ingredient);
            // CHANGE_NONE and CHANGE_LIGHT remove the ingredient, passing false and true
            // respectively. CHANGE_EXTRA and CHANGE_ON_THE_SIDE add, with CHANGE_ON_THE_SIDE
            // passing true. Any other type changes nothing, but its taxes are still copied below.
            switch(change.getType()) {
                case Selection.CHANGE_NONE:
                    selection.remove(ingredient, false);
                    break;
                case Selection.CHANGE_LIGHT:
                    selection.remove(ingredient, true);
                    break;
                case Selection.CHANGE_EXTRA:
                case Selection.CHANGE_ON_THE_SIDE:
                    // Applies the add once per unit: a change quantity of 3 adds three times, and
                    // a quantity of 0 or less adds nothing.
                    for(int i=0; i<change.getQuantity(); i++) {
                        // When the target's recipe equals the change's recipe, the ingredient is
                        // added with the on-the-side flag; otherwise the change's recipe is added
                        // with its three charges and paid credit.
                        if(selection.getRecipe() != null && selection.getRecipe().equals(change.getRecipe())) {
                            selection.add(ingredient, change.getType() == Selection.CHANGE_ON_THE_SIDE);
                        } else {
                            selection.add(change.getRecipe(), change.getCharge(), change.getChargeCash(), 
                                    change.getChargeCredit(), change.getPaidCredit());
                        }
                    }
                    break;
            
            }

            // A null amount for a listed tax removes that tax from the ingredient instead of
            // adding it.
            for(CustomerOrderTax tax : source.getTaxAmounts(ingredient)) {
                Long amount = source.getTaxAmount(ingredient, tax);
                if(amount != null) {
                    selection.addTaxAmount(ingredient, selection.getOrder().getTax(tax.getName()), amount);
                } else {
                    selection.removeTaxAmount(ingredient, selection.getOrder().getTax(tax.getName()));
                }
            }
            // The cash and credit loops add every listed amount without a null check, unlike the
            // general amounts above.
            for(CustomerOrderTax tax : source.getTaxAmountsCash(ingredient)) {
                selection.addTaxAmountCash(ingredient, selection.getOrder().getTax(tax.getName()), 
                        source.getTaxAmountCash(ingredient, tax));
            }   
            for(CustomerOrderTax tax : source.getTaxAmountsCredit(ingredient)) {
                selection.addTaxAmountCredit(ingredient, selection.getOrder().getTax(tax.getName()), 
                        source.getTaxAmountCredit(ingredient, tax));
            }    
        }        
        // Cleared first so that preparations are replaced, not added to those already on the
        // target.
        selection.removeAllPreparations();
        for(Preparation preparation : source.getPreparations()) {
            selection.add(preparation, source.getPreparationCharge(preparation).getCharge(), 
                    source.getPreparationCharge(preparation).getChargeCash(),
                    source.getPreparationCharge(preparation).getChargeCredit());
            for(CustomerOrderTax tax : source.getTaxAmounts(preparation)) {
                Long amount = source.getTaxAmount(preparation, tax);
                if(amount != null) {
                    selection.addTaxAmount(preparation, selection.getOrder().getTax(tax.getName()), amount);
                } else {
                    selection.removeTaxAmount(preparation, selection.getOrder().getTax(tax.getName()));
                }
            }
            for(CustomerOrderTax tax : source.getTaxAmountsCash(preparation)) {
                selection.addTaxAmountCash(preparation, selection.getOrder().getTax(tax.getName()), 
                        source.getTaxAmountCash(preparation, tax));
            }   
            for(CustomerOrderTax tax : source.getTaxAmountsCredit(preparation)) {
                selection.addTaxAmountCredit(preparation, selection.getOrder().getTax(tax.getName()), 
                        source.getTaxAmountCredit(preparation, tax));
            }     
        }        
        selection.setLoyaltyBy(source.getLoyaltyBy());
        selection.setSelectionGroupRemoteId(source.getSelectionGroupRemoteId());
        selection.setCombineSides(source.getCombineSides());
        selection.setHold(source.getHold());
        // Both tax sets are cleared before copying, so only the source's taxes remain afterward.
        selection.removeAllTaxAmounts();
        selection.removeAllAdditionTaxAmounts();
        for(CustomerOrderTax tax : source.getTaxAmounts()) {
            Long amount = source.getTaxAmount(tax);
            if(amount != null) {
                selection.addTaxAmount(selection.getOrder().getTax(tax.getName()), amount);
            } else {
                selection.removeTaxAmount(selection.getOrder().getTax(tax.getName()));
            }
        }
        for(CustomerOrderTax tax : source.getTaxAmountsCash()) {
            selection.addTaxAmountCash(selection.getOrder().getTax(tax.getName()), 
                    source.getTaxAmountCash(tax));
        }   
        for(CustomerOrderTax tax : source.getTaxAmountsCredit()) {
            selection.addTaxAmountCredit(selection.getOrder().getTax(tax.getName()), 
                    source.getTaxAmountCredit(tax));
        }                 
        // Addition taxes follow the same pattern: a null general amount removes, while cash and
        // credit amounts are added as they come.
        for(CustomerOrderTax tax : source.getAdditionTaxAmounts()) {
            Long amount = source.getAdditionTaxAmount(tax);
            if(amount != null) {
                selection.addAdditionTaxAmount(selection.getOrder().getTax(tax.getName()), amount);
            } else {
                selection.removeAdditionTaxAmount(selection.getOrder().getTax(tax.getName()));
            }
        }
        for(CustomerOrderTax tax : source.getAdditionTaxAmountsCash()) {
            selection.addAdditionTaxAmountCash(selection.getOrder().getTax(tax.getName()), 
                    source.getAdditionTaxAmountCash(tax));
        }   
        for(CustomerOrderTax tax : source.getAdditionTaxAmountsCredit()) {
            selection.addAdditionTaxAmountCredit(selection.getOrder().getTax(tax.getName()), 
                    source.getAdditionTaxAmountCredit(tax));
        }           
    }
    
    /**
     * Copies the customer by writing the source to a map with forStorage false and reading it into
     * the target. Any exception is logged and swallowed, so the target may be left partly updated.
     */
    protected static void setCustomer(MappingFactoryAdapter factory, Customer customer, Store store, Customer source, boolean server) {
        try {
            customer.read(factory, source.write(factory, false), false);
            // Guarantees a non-null description after a successful copy.
            if(customer.getDescription() == null) {
                customer.setDescription("");
            }
        } catch(Exception e) {
            Log.e(e);
        } 
    }  
    
    /**
     * Copies the source order's fields onto the target, then its taxes and rules. The order is
     * given the customer passed in, not the source's own customer.
     */
    protected static void setOrder(CustomerOrder order, Store store, Customer customer, CustomerOrder source) {
        order.setRemoteId(source.getRemoteId());
        order.setServer(source.getServer());
        order.setDriver(source.getDriver());
        order.setDriverAssignedDate(source.getDriverAssignedDate());
        order.setArea(source.getArea());
        order.setCustomer(customer);
        order.setType(source.getType());
        // The name is passed through Formatter.trunc with a limit of 250.
        order.setName(Formatter.trunc(source.getName(), 250));
        order.setSeats(source.getSeats());
        order.setAddress(source.getAddress());
        order.setCity(source.getCity());
        order.setState(source.getState());
        order.setPostalCode(source.getPostalCode());
        order.setPhoneNumber(source.getPhoneNumber());
        order.setTerminal(source.getTerminal());
        order.setGratuityPercentage(source.getGratuityPercentage());
        order.setGratuityMinSeats(source.getGratuityMinSeats());
        order.setAreaLocation(source.getAreaLocation());
        order.setFloatingLocationX(source.getFloatingLocationX());
        order.setFloatingLocationY(source.getFloatingLocationY());
        order.setMaster(source.getMaster());
        order.setLastUpdated(source.getLastUpdated());
        order.setVersion(source.getVersion());
        order.setBatchId(source.getBatchId());
        order.setLocalCreated(source.getLocalCreated());
        order.setQuickSale(source.isQuickSale());
        order.setTaxOverride(source.isTaxOverride());
        order.setClearedDate(source.getClearedDate());
        order.setLastPrinted(source.getLastPrinted());
        order.setTipAndGratuityAfterTax(source.isTipAndGratuityAfterTax());
        order.setTipAndGratuityBeforeCompAndDisc(source.isTipAndGratuityBeforeCompAndDisc());
        order.setExtOrderId(source.getExtOrderId());
        order.setDescription(source.getDescription());
        // Taxes are copied before rules, and setOrderTaxes acts only on a new order that has no
        // taxes yet.
        setOrderTaxes(order, source);
        setOrderRules(order, source);
    }
    
    /**
     * Copies taxes only once: only a new order with zero taxes receives them, so later calls leave
     * existing tax settings untouched even if the source's differ.
     */
    protected static void setOrderTaxes(CustomerOrder order, CustomerOrder source) { 
        if(order.isNew() && order.getTaxCount() == 0) {
            for(CustomerOrderTax taxSource : source.getTaxes()) {
                try {
                    // Creates a new instance of the same runtime class as the source tax, which
                    // needs an accessible no-argument constructor; a failure is logged and only
                    // that tax is skipped.
                    CustomerOrderTax tax = taxSource.getClass().newInstance();
                    tax.setName(taxSource.getName());
                    // Description is set to an empty string rather than copied from the source.
                    tax.setDescription("");
                    tax.setType(taxSource.getType());
                    tax.setPercentage(taxSource.getPercentage());
                    tax.setRoundingMethod(taxSource.getRoundingMethod());
                    tax.setBeforeLoyalty(taxSource.isBeforeLoyalty());
                    tax.setTaxGratuity(taxSource.isTaxGratuity());
                    tax.setAutoExemptTaxGratuity(taxSource.isAutoExemptTaxGratuity());
                    order.add(tax);
                } catch (Exception e) {
                    Log.e(e);
                } 
            }
        } 
    }
    
    /**
     * Reuses the order's rule with the same name, or else creates one of the source rule's class,
     * then sets the name and parameters. Rules on the order that the source lacks are left in
     * place.
     */
    protected static void setOrderRules(CustomerOrder order, CustomerOrder source) { 
        for(Rule sourceRule : source.getRules()) {
            try { 
                Rule rule = order.getRule(sourceRule.getName());
                if(rule == null) {
                    try {
                        // If creation fails, rule stays null, rule.setName then throws, and the
                        // outer catch logs it and moves on to the next rule.
                        rule = sourceRule.getClass().newInstance();
                    } catch(Exception e) {
                        Log.e(e);
                    } 
                }
                rule.setName(sourceRule.getName());
                rule.setParams(sourceRule.getParams());
                // Called for reused rules as well as new ones.
                order.add(rule);
            } catch (Exception e) {
                Log.e(e);
            } 
        }
    }    
    
    /**
     * Overwrites the payment only when the source is strictly newer: with source lastUpdated 1000
     * and local 1000 nothing is copied, while 1001 copies. The copy is a write and read round
     * trip, and its exceptions propagate to the caller.
     */
    protected static void setPayment(MappingFactoryAdapter factory, Payment payment, Store store, 
            CustomerOrder order, Payment source) throws Exception {
        long lastUpdated = source.getLastUpdated();  
        if(lastUpdated > payment.getLastUpdated()) {
            payment.read(factory, source.write(factory, false));
            // The field dump below runs only while the shared debug flag is on.
            if(isDebug()) {
                Log.p("TYPE:        "+payment.getType());
                Log.p("VOID_BY:     "+payment.getVoidBy());
                Log.p("CREATED_BY:  "+payment.getCreatedBy());
                Log.p("NUMBER:      "+payment.getNumber());
                Log.p("REF NUMBER:  "+payment.getReferenceNumber());
                Log.p("TOTAL:       "+payment.getTotal());
                Log.p("SURCHARGE:   "+payment.getSurcharge());
                Log.p("GRATUITY:    "+payment.getGratuity());
                Log.p("TIP:         "+payment.getTip());
                Log.p("CHANGE:      "+payment.getChange());
                // Balance may be null, and null prints as an empty string here.
                Log.p("BALANCE:     "+(payment.getBalance() == null ? "" : payment.getBalance().toString()));
                Log.p("APPROVAL:    "+payment.getApproval());
                Log.p("RESP_CODE:   "+payment.getResponseCode());
                Log.p("RESP_MSG:    "+payment.getResponseMsg());
                Log.p("PAYROLL_TIP: "+payment.isPayrollTip());
                Log.p("HOST_DATA:   "+payment.getHostData());
                Log.p("JSON_DATA:   "+payment.getJsonData());

                if(payment.getResponseMsg() != null) {
                    Log.p("RESP_MSG LENGTH:  "+payment.getResponseMsg().length());
                    Log.p("RESP_MSG BYTES: ");
                    if(payment.getResponseMsg().length() > 0) {
                        // getBytes uses the platform default charset, and each byte is logged
                        // twice, once bare and once in parentheses.
                        byte[] msg = payment.getResponseMsg().getBytes();
                        for(int i=0; i<msg.length; i++) {
                            Log.p(""+msg[i]);
                            Log.p("("+msg[i]+")");
                        }
                    }
                    Log.p("");
                }
            }
        }
    }
     
    /**
     * Removes the sides first, then, for combos only, the main selections held inside the combo.
     */
    protected static void removeAll(Connection conn, Store store, MainSelection selection) throws SQLException, DeleteVetoException {
        removeAllSides(conn, store, selection);
        if(selection instanceof ComboSelection) {
            removeAllMainSelections(conn, store, (ComboSelection)selection);
        }
    }
    
    /**
     * Snapshots the sides before detaching them, so they can still be deleted after removeAllSides
     * empties the selection. The parent is written without them before any side row is deleted,
     * and a failed delete stops the loop with the remaining sides undeleted.
     */
    protected static void removeAllSides(Connection conn, Store store, MainSelection selection) throws SQLException, DeleteVetoException {
        Vector sides = new Vector();
        for(MainSelection.Side side : selection.getSides()) {
            sides.addElement(side);
        }
        selection.removeAllSides();
        selection.getSerializer(store).write(conn);        
        for(Enumeration sideEnum = sides.elements(); sideEnum.hasMoreElements(); ) {
            MainSelection.Side side = (MainSelection.Side)sideEnum.nextElement();
            side.getSelection().getSerializer(store).delete(conn);
        }         
    }
    
    /**
     * Same order as removeAllSides: snapshot the combo's members, detach them, write the combo,
     * then delete each member, with exceptions propagating as they occur.
     */
    protected static void removeAllMainSelections(Connection conn, Store store, ComboSelection selection) 
            throws SQLException, DeleteVetoException {
        Vector selections = new Vector();
        for(MainSelection main : selection.getSelections()) {
            selections.addElement(main);
        }
        selection.removeAllMainSelections();
        selection.getSerializer(store).write(conn);        
        for(Enumeration selEnum = selections.elements(); selEnum.hasMoreElements(); ) {
            MainSelection m = (MainSelection)selEnum.nextElement();
            m.getSerializer(store).delete(conn);
        }         
    }    
    
    /**
     * Holder returning a selection together with an applyChanges flag, defaulting to null and
     * false.
     */
    public static class RetSelection {
        public Selection selection = null;
        public boolean applyChanges = false; 
    }
    
    /**
     * Holder returning a discount together with an applyChanges flag, defaulting to null and
     * false.
     */
    public static class RetDiscount {
        public CustomerOrderDiscount discount = null;
        public boolean applyChanges = false;       
    }    
}
