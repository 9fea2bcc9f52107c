/*
 * Keeps an ordered list of entries, each tying a main item to an addition price, an optional
 * addition price credit and per-tax amounts and credits. read and write convert the group and its
 * entries to and from a Map through a MappingFactory. Entries read from a map carry only an id, so
 * they set needsCompleting, and completeItems later resolves them against a Store. The group
 * registers itself as a delete-veto listener on every resolved main item, so deleting that item is
 * refused while it is in the group. Removed items are recorded in removedMainItems until the next
 * written event clears them.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A delete-veto listener on its main items; most mutators set the inherited updated flag so that a
 * change is noticed.
 */
public class ComboGroup extends SerializableAdapter implements DeleteVetoListener {
    /**
     * Order matters: write emits entries in this order and moveTo rearranges it; matching against
     * entries relies on ComboGroupMainItem.equals, which is identity.
     */
    protected Vector<ComboGroupMainItem>    mainItems       = new Vector<ComboGroupMainItem>();
    /**
     * True while at least one entry may still hold only an id with no resolved MainItem;
     * completeItems clears it once every entry resolves.
     */
    protected boolean needsCompleting = false;
    /**
     * Holds MainItem objects, not entries, removed since the last written event; only entries with
     * a resolved MainItem are recorded.
     */
    protected Vector                        removedMainItems    = new Vector();

    public ComboGroup() {
        super();
    }

    /**
     * Merges by id rather than rebuilding: each incoming entry replaces any existing entry with
     * the same id, and existing ids absent from the map are dropped. Example: current ids [5,7]
     * and map ids [7,9] give [5,7,9] after the loop, then [7,9] once 5 is removed. Replaced
     * entries come back unresolved, so completeItems must run again.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        if(map.get("mainItems") != null) {
            ArrayList<Long> mainItemIds = new ArrayList<Long>();
            List<Map> mainItemList = (List<Map>)map.get("mainItems");
            ArrayList<ComboGroupMainItem> removableMainItems = new ArrayList<ComboGroupMainItem>();
            for (Map m : mainItemList) {
                ComboGroupMainItem item = new ComboGroupMainItem();
                item.read(factory, m);
                // add(ComboGroupMainItem) removes an existing entry with the same id first and
                // appends the new one, so a replaced entry moves to the end.
                this.add(item);
                mainItemIds.add(item.getMainItemId());
            }
            // Stale entries are collected first and removed afterwards, so the Vector is not
            // changed while it is being enumerated.
            Enumeration itemsEnum = getComboGroupMainItems();
            while (itemsEnum.hasMoreElements()) {
                ComboGroupMainItem item = (ComboGroupMainItem)itemsEnum.nextElement();
                if (!mainItemIds.contains(item.getMainItemId())) {
                    removableMainItems.add(item);
                }
            }
            for (ComboGroupMainItem item : removableMainItems) {
                remove(item);
            }
        } else {
            // A missing key means an empty group, matching write, which omits the key when the
            // list is empty.
            removeAllMainItems();
        }
    }
    
    /**
     * The "mainItems" key is written only when the list is non-empty, and each entry is serialized
     * in list order.
     */
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        if(!mainItems.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("mainItems", list);
            for (ComboGroupMainItem comboGroupMainItem : mainItems) {
                list.add(comboGroupMainItem.write(factory, forStorage));                    
            }
        }
        return map;
    }

    public Enumeration getRemovedMainItems() {
        return removedMainItems.elements();
    }
    
    /**
     * Resolves every entry whose MainItem is null by looking up its id in the store and registers
     * the veto listener on each one found. Returns true when nothing is left unresolved; otherwise
     * needsCompleting stays true so a later call retries. Returns true without scanning when
     * nothing is pending.
     */
    public boolean completeItems(Store store) {
        boolean completed = true;
        if(needsCompleting) {
            Enumeration e = mainItems.elements();
            while(e.hasMoreElements()) {
                ComboGroupMainItem m = (ComboGroupMainItem)e.nextElement();
                if(m.mainItem == null) {
                    // The store result is cast to MainItem, so an id that names another kind of
                    // item fails with a ClassCastException.
                    m.mainItem = (MainItem)store.getItem(m.mainItemId);
                    if(m.mainItem == null) {
                        completed = false;
                    } else {
                        m.mainItem.getSerializer().addDeleteVetoListener(this);
                    }
                }
            }
        }
        needsCompleting = !completed;
        return completed;
    }    

    /**
     * The overloads without a credit pass null, and those given a MainItem take the id from it, so
     * a null MainItem there throws.
     */
    public synchronized void add(MainItem mainItem, long additionPrice) {
        add(mainItem, mainItem.getId(), additionPrice, null);
    }

    public synchronized void add(long mainItemId, long additionPrice) {
        add(null, mainItemId, additionPrice, null);
    }

    public synchronized void add(MainItem mainItem, long mainItemId, long additionPrice) {
        add(mainItem, mainItemId, additionPrice, null);
    }


    public synchronized void add(MainItem mainItem, long additionPrice, Long additionPriceCredit) {
        add(mainItem, mainItem.getId(), additionPrice, additionPriceCredit);
    }

    public synchronized void add(long mainItemId, long additionPrice, Long additionPriceCredit) {
        add(null, mainItemId, additionPrice, additionPriceCredit);
    }

    /**
     * The existing-entry lookup runs only when mainItem is non-null and matches by MainItem
     * equality; an existing entry then has its prices updated in place. Given only an id, a new
     * unresolved entry is always appended and needsCompleting is set.
     */
    public synchronized void add(MainItem mainItem, long mainItemId, long additionPrice, Long additionPriceCredit) {

        ComboGroupMainItem m = null;

        if(mainItem != null) {
            m = getComboGroupMainItem(mainItem);
        }

        if(m == null) {
            if(mainItem == null) {
                needsCompleting = true;
            } else {
                // Registering here lets deleting veto removal of this MainItem while it is in the
                // group.
                mainItem.getSerializer().addDeleteVetoListener(this);
            }
            mainItems.addElement(new ComboGroupMainItem(mainItem, mainItemId, additionPrice, additionPriceCredit));
        } else {
            m.setAdditionPrice(additionPrice);
            m.setAdditionPriceCredit(additionPriceCredit);
        }
        updated = true;
    }

    /**
     * Replaces by id. An old resolved entry goes through remove(MainItem), which unregisters the
     * listener and records the item; an old unresolved entry is simply dropped.
     */
    protected synchronized void add(ComboGroupMainItem comboGroupMainItem) {
        ComboGroupMainItem m = getComboGroupMainItem(comboGroupMainItem.getMainItemId());
        if(m != null) {
            if(m.getMainItem() != null) {
                remove(m.getMainItem());
            } else {
                mainItems.remove(m);
            }
        }
        if(comboGroupMainItem.getMainItem() == null) {
            needsCompleting = true;
        } else {
            comboGroupMainItem.getMainItem().getSerializer().addDeleteVetoListener(this);
        }
        mainItems.addElement(comboGroupMainItem);
        updated = true;
    }

    /**
     * Does nothing unless this exact entry is in the list; only a resolved MainItem is
     * unregistered and recorded in removedMainItems.
     */
    protected synchronized void remove(ComboGroupMainItem comboGroupMainItem) {
        if(mainItems.removeElement(comboGroupMainItem)) {
            if(comboGroupMainItem.getMainItem() != null) {
                comboGroupMainItem.getMainItem().getSerializer().removeDeleteVetoListener(this);
                removedMainItems.addElement(comboGroupMainItem.getMainItem());
            }
            updated = true;
        }
    }

    /**
     * Finds the first entry whose MainItem equals the argument; unresolved entries are never
     * matched.
     */
    public synchronized void remove(MainItem mainItem) {
        ComboGroupMainItem m = getComboGroupMainItem(mainItem);
        if(m != null) {
            if(mainItems.removeElement(m)) {
                mainItem.getSerializer().removeDeleteVetoListener(this);
                removedMainItems.addElement(mainItem);
                updated = true;
            }
        }
    }

    /**
     * Returns 0 when the item has no entry, so a zero price and an absent item look the same.
     */
    public long getAdditionPrice(MainItem mainItem) {
       ComboGroupMainItem item = getComboGroupMainItem(mainItem);
       return item == null ? 0 : item.getAdditionPrice();
    }

    /**
     * Returns null both when the item has no entry and when its entry has no credit.
     */
    public Long getAdditionPriceCredit(MainItem mainItem) {
       ComboGroupMainItem item = getComboGroupMainItem(mainItem);
       return item == null ? null : item.getAdditionPriceCredit();
    }

    public int indexOf(ComboGroupMainItem item) {
        return mainItems.indexOf(item);
    }

    public int indexOf(ComboGroupMainItem item, int index) {
        return mainItems.indexOf(item, index);
    }

    /**
     * A negative toIndex or an entry not in the list is ignored. After removal, an index beyond
     * the shortened size appends. Example: [a,b,c] with moveTo(a,2) becomes [b,c] after removal
     * and then [b,c,a]; moveTo(a,5) appends, giving the same result.
     */
    public synchronized void moveTo(ComboGroupMainItem o, int toIndex) {
        if (toIndex >= 0) {
            int i = indexOf(o);
            if (i != -1 && i != toIndex) {
                if(mainItems.remove(o)) {
                    if (toIndex > mainItems.size()) {
                        mainItems.addElement(o);
                    } else {
                        mainItems.insertElementAt(o, toIndex);
                    }                    
                    updated = true;
                }                    
            }
        }
    }

    /**
     * Skips entries still holding only an id, so an item added by id is not found this way until
     * completeItems resolves it; returns the first match or null.
     */
    public ComboGroupMainItem getComboGroupMainItem(MainItem mainItem) {
        ComboGroupMainItem comboGroupMainItem = null;
        Enumeration e = mainItems.elements();
        while(e.hasMoreElements()) {
            ComboGroupMainItem m = (ComboGroupMainItem)e.nextElement();
            if(m.mainItem != null && m.mainItem.equals(mainItem)) {
                comboGroupMainItem = m;
                break;
            }
        }
        return comboGroupMainItem;
    }

    /**
     * Matches by stored id, so unresolved entries are found as well; returns the first match or
     * null.
     */
    public ComboGroupMainItem getComboGroupMainItem(long mainItemId) {
        ComboGroupMainItem comboGroupMainItem = null;
        Enumeration e = mainItems.elements();
        while(e.hasMoreElements()) {
            ComboGroupMainItem m = (ComboGroupMainItem)e.nextElement();
            if(m.mainItemId == mainItemId) {
                comboGroupMainItem = m;
                break;
            }
        }
        return comboGroupMainItem;
    }

    public boolean contains(MainItem mainItem) {
        return getComboGroupMainItem(mainItem) != null;
    }

    public boolean contains(long mainItemId) {
        return getComboGroupMainItem(mainItemId) != null;
    }

    public int getComboGroupMainItemCount() {
        return mainItems.size();
    }

    public Enumeration getComboGroupMainItems() {
        return mainItems.elements();
    }

    /**
     * Unregisters from and records each resolved MainItem before clearing; unresolved entries are
     * dropped without a record.
     */
    public synchronized void removeAllMainItems() {
        Enumeration e = mainItems.elements();
        while(e.hasMoreElements()) {
            ComboGroupMainItem m = (ComboGroupMainItem)e.nextElement();
            if(m.mainItem != null) {
                m.mainItem.getSerializer().removeDeleteVetoListener(this);
                removedMainItems.addElement(m.mainItem);
            }
        }
        mainItems.removeAllElements();
        updated = true;
    }

    /**
     * The tax methods taking a MainItem call getId on it, so a null item throws; all of them look
     * entries up by id, so they also work on unresolved entries. An unknown id leaves the group
     * unchanged.
     */
    public synchronized void addAdditionTaxAmount(MainItem mainItem, Tax tax, long amount) {
        addAdditionTaxAmount(mainItem.getId(), tax, amount);
    }

    public synchronized void addAdditionTaxAmount(long mainItemId, Tax tax, long amount) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        if(i != null) {
            i.addAdditionTaxAmount(tax, amount);
            updated = true;
        }
    }

    public synchronized void removeAdditionTaxAmount(MainItem mainItem, Tax tax) {
        removeAdditionTaxAmount(mainItem.getId(), tax);
    }

    public synchronized void removeAdditionTaxAmount(long mainItemId, Tax tax) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        if(i != null) {
            i.removeAdditionTaxAmount(tax);
            updated = true;
        }
    }

    public synchronized void removeAllAdditionTaxAmounts(MainItem mainItem) {
        removeAllAdditionTaxAmounts(mainItem.getId());
    }

    public synchronized void removeAllAdditionTaxAmounts(long mainItemId) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        if(i != null) {
            i.removeAllAdditionTaxAmounts();
            updated = true;
        }
    }

    public Long getAdditionTaxAmount(MainItem mainItem, Tax tax) {
        return getAdditionTaxAmount(mainItem.getId(), tax);
    }

    public Long getAdditionTaxAmount(long mainItemId, Tax tax) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        return i ==  null ? null : i.getAdditionTaxAmount(tax);
    }

    public boolean containsAdditionTaxAmount(MainItem mainItem, Tax tax) {
        return containsAdditionTaxAmount(mainItem.getId(), tax);
    }

    public boolean containsAdditionTaxAmount(long mainItemId, Tax tax) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        return i ==  null ? false : i.containsAdditionTaxAmount(tax);
    }

    public int getAdditionTaxAmountCount(MainItem mainItem) {
        return getAdditionTaxAmountCount(mainItem.getId());
    }

    public int getAdditionTaxAmountCount(long mainItemId) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        return i ==  null ? 0 : i.getAdditionTaxAmountCount();
    }

    public Set<Tax> getAdditionTaxAmounts(MainItem mainItem) {
        return getAdditionTaxAmounts(mainItem.getId());
    }

    /**
     * Returns a new empty TreeSet when no entry exists; otherwise it returns the entry's key set,
     * which is a live view of its tax map.
     */
    public Set<Tax> getAdditionTaxAmounts(long mainItemId) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        return i ==  null ? new TreeSet<Tax>() : i.getAdditionTaxAmounts();
    }

    public synchronized void addAdditionTaxAmountCredit(MainItem mainItem, Tax tax, Long amountCredit) {
        addAdditionTaxAmountCredit(mainItem.getId(), tax, amountCredit);
    }

    /**
     * A null credit removes the tax credit instead of storing null.
     */
    public synchronized void addAdditionTaxAmountCredit(long mainItemId, Tax tax, Long amountCredit) {
        if(amountCredit == null) {
            removeAdditionTaxAmountCredit(mainItemId, tax);
        } else {
            ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
            if(i != null) {
                i.addAdditionTaxAmountCredit(tax, amountCredit);
                updated = true;
            }
        }
    }

    public synchronized void removeAdditionTaxAmountCredit(MainItem mainItem, Tax tax) {
        removeAdditionTaxAmountCredit(mainItem.getId(), tax);
    }

    public synchronized void removeAdditionTaxAmountCredit(long mainItemId, Tax tax) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        if(i != null) {
            i.removeAdditionTaxAmountCredit(tax);
            updated = true;
        }
    }

    public synchronized void removeAllAdditionTaxAmountsCredit(MainItem mainItem) {
        removeAllAdditionTaxAmountsCredit(mainItem.getId());
    }

    public synchronized void removeAllAdditionTaxAmountsCredit(long mainItemId) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        if(i != null) {
            i.removeAllAdditionTaxAmountsCredit();
            updated = true;
        }
    }

    public Long getAdditionTaxAmountCredit(MainItem mainItem, Tax tax) {
        return getAdditionTaxAmountCredit(mainItem.getId(), tax);
    }

    public Long getAdditionTaxAmountCredit(long mainItemId, Tax tax) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        return i ==  null ? null : i.getAdditionTaxAmountCredit(tax);
    }

    public boolean containsAdditionTaxAmountCredit(MainItem mainItem, Tax tax) {
        return containsAdditionTaxAmountCredit(mainItem.getId(), tax);
    }

    public boolean containsAdditionTaxAmountCredit(long mainItemId, Tax tax) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        return i ==  null ? false : i.containsAdditionTaxAmountCredit(tax);
    }

    public int getAdditionTaxAmountCreditCount(MainItem mainItem) {
        return getAdditionTaxAmountCreditCount(mainItem.getId());
    }

    public int getAdditionTaxAmountCreditCount(long mainItemId) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        return i ==  null ? 0 : i.getAdditionTaxAmountCreditCount();
    }

    public Set<Tax> getAdditionTaxAmountsCredit(MainItem mainItem) {
        return getAdditionTaxAmountsCredit(mainItem.getId());
    }

    public Set<Tax> getAdditionTaxAmountsCredit(long mainItemId) {
        ComboGroupMainItem i = getComboGroupMainItem(mainItemId);
        return i ==  null ? new TreeSet<Tax>() : i.getAdditionTaxAmountsCredit();
    }
    
    /**
     * A non-static inner class, so each entry belongs to an enclosing ComboGroup; equality is
     * identity, which the enclosing Vector lookups depend on.
     */
    public class ComboGroupMainItem extends SerializableAdapter {
        /**
         * Null until the enclosing group resolves it through add or completeItems; entries read
         * from a map start with only mainItemId.
         */
        protected MainItem mainItem         = null;
        protected long mainItemId           = -1;
        protected long additionPrice        = 0;
        protected Long additionPriceCredit  = null;
        /**
         * Both tax maps are TreeMaps without a comparator, so Tax keys are ordered by their
         * natural ordering and must be mutually comparable.
         */
        protected TreeMap<Tax, Long> additionTaxes = new TreeMap<Tax, Long>();
        protected TreeMap<Tax, Long> additionTaxesCredit = new TreeMap<Tax, Long>();
        /**
         * Set true by the enclosing group's written handler; isNew reports its negation.
         */
        protected boolean serialized = false;

        public ComboGroupMainItem() {
        }

        public ComboGroupMainItem(MainItem mainItem, long mainItemId, long additionPrice) {
            this(mainItem, mainItemId, additionPrice, null);
        }

        public ComboGroupMainItem(MainItem mainItem, long mainItemId, long additionPrice, Long additionPriceCredit) {
            super();
            this.mainItem = mainItem;
            this.mainItemId = mainItemId;
            this.additionPrice = additionPrice;
            this.additionPriceCredit = additionPriceCredit;
        }

        @SuppressWarnings("unchecked")
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            mainItemId = factory.getLong(map, "mainItem");
            setAdditionPrice(factory.getLong(map, "additionPrice"));
            setAdditionPriceCredit(factory.getLong(map, "additionPriceCredit"));
            if(map.get("additionTaxes") != null) {
                Set<String> taxes = ((Map)map.get("additionTaxes")).keySet();
                ArrayList<Tax> removableTaxes = new ArrayList<Tax>();
                for (Tax tax : this.getAdditionTaxAmounts()) {
                    if (!taxes.contains(Long.toString(tax.getId()))) {
                        removableTaxes.add(tax);
                    }
                }
                for (Tax tax : removableTaxes) {
                    removeAdditionTaxAmount(tax);
                }
                for(Map.Entry<String, String> entry : ((Map<String, String>)((Map)map.get("additionTaxes"))).entrySet()) {
                    Tax tax = factory.get(Tax.class, entry.getKey(), factory.getString(map, "@url"));
                    // Amounts arrive as decimal strings, as write produces them; a non-numeric
                    // value throws NumberFormatException and aborts the read.
                    addAdditionTaxAmount(tax, Long.parseLong(entry.getValue()));
                }
            } else {
                removeAllAdditionTaxAmounts();
            }
            if(map.get("additionTaxesCredit") != null) {
                Set<String> taxes = ((Map)map.get("additionTaxesCredit")).keySet();
                ArrayList<Tax> removableTaxes = new ArrayList<Tax>();
                for (Tax tax : this.getAdditionTaxAmountsCredit()) {
                    if (!taxes.contains(Long.toString(tax.getId()))) {
                        removableTaxes.add(tax);
                    }
                }
                for (Tax tax : removableTaxes) {
                    removeAdditionTaxAmountCredit(tax);
                }
                for(Map.Entry<String, String> entry : ((Map<String, String>)((Map)map.get("additionTaxesCredit"))).entrySet()) {
                    Tax tax = factory.get(Tax.class, entry.getKey(), factory.getString(map, "@url"));
                    addAdditionTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
                }
            } else {
                removeAllAdditionTaxAmountsCredit();
            }
        }

        /**
         * Tax maps are written keyed by the tax id as a string with the amount as a string, the
         * form read parses back; empty maps are left out.
         */
        public Map write(MappingFactory factory, boolean forStorage) {
            Map map = super.write(factory, forStorage);
            factory.put(map, "mainItem", getMainItemId());
            factory.put(map, "additionPrice", getAdditionPrice());
            factory.put(map, "additionPriceCredit", getAdditionPriceCredit());
            if(!additionTaxes.isEmpty()) {
                HashMap m = new HashMap();
                map.put("additionTaxes", m);
                for (Map.Entry<Tax, Long> entry : additionTaxes.entrySet()) {
                    m.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
                }
            }
            if(!additionTaxesCredit.isEmpty()) {
                HashMap m = new HashMap();
                map.put("additionTaxesCredit", m);
                for (Map.Entry<Tax, Long> entry : additionTaxesCredit.entrySet()) {
                    m.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
                }
            }
            return map;

        }

        public boolean isNew() {
            return !serialized;
        }

        public MainItem getMainItem() {
            return mainItem;
        }

        public long getMainItemId() {
            return mainItemId;
        }

        public long getAdditionPrice() {
            return additionPrice;
        }

        /**
         * updated is set only on an actual change, so re-reading identical data leaves the entry
         * unmarked.
         */
        protected void setAdditionPrice(long additionPrice) {
            if(this.additionPrice != additionPrice) {
                this.additionPrice = additionPrice;
                updated = true;
            }                
        }

        /**
         * A null tax is ignored; an existing amount for the same tax is replaced.
         */
        public synchronized  void addAdditionTaxAmount(Tax tax, long amount) {
            if(tax != null) {
                additionTaxes.put(tax, new Long(amount));
                updated = true;
            }                
        }

        public synchronized  void removeAdditionTaxAmount(Tax tax) {
            if(this.additionTaxes.remove(tax) != null) {
                updated = true;
            }                
        }

        public synchronized  void removeAllAdditionTaxAmounts() {
            if(this.additionTaxes.size() > 0) {
                this.additionTaxes.clear();
                updated = true;
            }                
        }

        public Long getAdditionTaxAmount(Tax tax) {
            return this.additionTaxes.get(tax);
        }

        public boolean containsAdditionTaxAmount(Tax tax) {
            return this.additionTaxes.containsKey(tax);
        }

        public int getAdditionTaxAmountCount() {
            return this.additionTaxes.size();
        }

        public Set<Tax> getAdditionTaxAmounts() {
            return this.additionTaxes.keySet();
        }

        public Long getAdditionPriceCredit() {
            return additionPriceCredit;
        }

        /**
         * The condition is true exactly when old and new values differ, with null treated as a
         * distinct value. Example: null to 5 and 5 to null both update; 5 to 5 does not.
         */
        protected void setAdditionPriceCredit(Long additionPriceCredit) {
            if((additionPriceCredit == null && this.additionPriceCredit != null) ||
               (this.additionPriceCredit == null && additionPriceCredit != null) ||
               ((this.additionPriceCredit != null && additionPriceCredit != null) && (!additionPriceCredit.equals(this.additionPriceCredit)))) {
                this.additionPriceCredit = additionPriceCredit;
                updated = true;
            }
        }

        /**
         * A null tax is ignored, and a null credit removes any credit stored for that tax.
         */
        public synchronized  void addAdditionTaxAmountCredit(Tax tax, Long amountCredit) {
            if(tax != null) {
                if(amountCredit == null) {
                    removeAdditionTaxAmountCredit(tax);
                } else {
                    additionTaxesCredit.put(tax, amountCredit);
                    updated = true;
                }
            }                
        }

        public synchronized  void removeAdditionTaxAmountCredit(Tax tax) {
            if(this.additionTaxesCredit.remove(tax) != null) {
                updated = true;
            }                
        }

        public synchronized  void removeAllAdditionTaxAmountsCredit() {
            if(this.additionTaxesCredit.size() > 0) {
                this.additionTaxesCredit.clear();
                updated = true;
            }                
        }

        public Long getAdditionTaxAmountCredit(Tax tax) {
            return this.additionTaxesCredit.get(tax);
        }

        public boolean containsAdditionTaxAmountCredit(Tax tax) {
            return this.additionTaxesCredit.containsKey(tax);
        }

        public int getAdditionTaxAmountCreditCount() {
            return this.additionTaxesCredit.size();
        }

        public Set<Tax> getAdditionTaxAmountsCredit() {
            return this.additionTaxesCredit.keySet();
        }

        /**
         * Identity equality without a hashCode override stays consistent with Object's hashCode.
         */
        public boolean equals(Object o) {
            return this == o;
        }
    }


    /**
     * When the event is about this group, each entry is marked serialized and its updated flag is
     * reset; removedMainItems is cleared on every written event, whatever its source.
     */
    public void written(EventObject event) {
        super.written(event);

        if(event.getSource().equals(this)) {
            Enumeration e = mainItems.elements();
            while(e.hasMoreElements()) {
                ComboGroupMainItem m = (ComboGroupMainItem)e.nextElement();
                m.serialized = true;
                m.setUpdated(false);                
            }
        }
        removedMainItems.removeAllElements();
    }

    /**
     * Refuses the deletion when the source is a MainItem held by a resolved entry; the message is
     * taken from the resource bundle with the item name and the group name.
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
            
        if(obj instanceof MainItem && contains((MainItem)obj)) {
            String[] parms = new String[] { ((MainItem)obj).getName(), getName() };
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MAIN_ITEM_X_IS_PART_OF_COMBO_GROUP_Y", parms));
        } 
    }

    /**
     * When this group itself is deleted, it detaches from every resolved MainItem and empties the
     * list without recording the items in removedMainItems, and then lets the superclass handle
     * the event.
     */
    public void deleted(EventObject event) {
        if(event.getSource() == this) {
            Enumeration e = mainItems.elements();
            while(e.hasMoreElements()) {
                ComboGroupMainItem m = (ComboGroupMainItem)e.nextElement();
                if(m.mainItem != null) {
                    m.mainItem.getSerializer().removeDeleteVetoListener(this);
                }
            }
            mainItems.removeAllElements();
        }
        super.deleted(event);
    }

}
