package com.selnoto;

import com.selnoto.Preparation.PreparationCharge;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The Section class implements a section of menu Items or other nested
 * Sections.
 * <p>
 * Sections contain Item objects. An item is the entity which contains price and
 * menu information.
 */

public class Section extends SerializableAdapter implements DeleteVetoListener {

    /**
     * Direct items in display order. write() emits this order and moveTo() changes it. Kept in
     * step with itemsById.
     */
    protected Vector<Item> items = new Vector<Item>();
    /**
     * Direct items keyed by the id they had when added. Items in subsections are not in this map.
     */
    protected Hashtable<Long, Item> itemsById = new Hashtable<Long, Item>();
    /**
     * Direct subsections in display order. Deeper sections are held by their own parent section.
     */
    protected Vector<Section> sections = new Vector<Section>();
    /**
     * One charge per preparation. write() emits the key set as preparation ids.
     */
    protected Hashtable<Preparation, PreparationCharge> preparationCharges = new Hashtable<Preparation, PreparationCharge>();

    /**
     * Brings this section into line with the map. Items and subsections end up in exactly the
     * listed order, preparation charges match the map's keys, and anything not listed is dropped.
     * A missing key counts as empty, so it removes everything of that kind.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        int index = 0;
        List<String> itemIds = map.get("items") == null ? new ArrayList() : (List)map.get("items");
        // Removals are collected first and applied after the loop, because removing from items
        // while enumerating it would disturb the enumeration.
        ArrayList<Item> removableItems = new ArrayList<Item>();
        for (Enumeration e = getItems(); e.hasMoreElements();) {
            Item item = (Item)e.nextElement();
            // Ids are compared as strings, the form write() emits.
            if (!itemIds.contains(Long.toString(item.getId()))) {
                removableItems.add(item);
            }
        }

        for (Item item : removableItems) {
            remove(item);
        }

        index = 0;
        // add() ignores items already present, so moveTo() is what puts a kept item into its
        // listed place. Example: current [B, A] and list [A, B]; A moves to 0 and B is then at 1.
        for (String itemId : itemIds) {
            Item item = factory.get(Item.class, itemId, factory.getString(map, "@url"));
            add(item);
            moveTo(item, index++);
        }

        ArrayList<Long> sectionIds = new ArrayList<Long>();
        List<Map> sectionList = map.get("sections") == null ? new ArrayList() : (List)map.get("sections");
        ArrayList<Section> removableSections = new ArrayList<Section>();
        index = 0;
        for (Map m : sectionList) {
            // Sections arrive as full nested maps, not ids. A known section is reread in place;
            // otherwise a new one is created from the map.
            Section section = factory.get(Section.class, (String)m.get("id"), factory.getString(map, "@url"));
            // The child map gets this map's "@url" before it is read or created, so its own
            // lookups resolve against the same source.
            factory.put(m, "@url", factory.getString(map, "@url"));
            if (section == null) {
                section = factory.create(Section.class, m);
            } else {
                section.read(factory, m);
            }
            add(section);
            moveTo(section, index++);
            sectionIds.add(section.getId());
        }
        // Removal runs after the add loop, so every section is checked against the complete set of
        // listed ids.
        for (Section section : sections) {
            if (!sectionIds.contains(section.getId())) {
                removableSections.add(section);
            }
        }
        for (Section section : removableSections) {
            remove(section);
        }

        ArrayList<Long> preparationIds = new ArrayList<Long>();
        // Keys are preparation ids as strings. Each value holds the fields of one charge.
        Map<String, Map> preparartionChargeList = map.get("preparationCharges") == null ? new HashMap() : (Map)map.get("preparationCharges");
        ArrayList<Preparation> removablePreparations = new ArrayList<Preparation>();
        for (Map.Entry<String, Map> entry : preparartionChargeList.entrySet()) {
            Preparation preparation = factory.get(Preparation.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
            PreparationCharge preparationCharge = getPreparationCharge(preparation);
            factory.put(entry.getValue(), "@url", factory.getString(map, "@url"));
            if (preparationCharge == null) {
                // A new charge is first added with its price and price credit, then read in full
                // from the same map.
                add(preparation, factory.getLong(entry.getValue(), "price").longValue(), factory.getLong(entry.getValue(), "priceCredit"));
                getPreparationCharge(preparation).read(factory, entry.getValue());
            } else {
                preparationCharge.read(factory, entry.getValue());
            }
            preparationIds.add(preparation.getId());
        }
        // Collected first, because remove() changes the key set being iterated.
        for (Preparation preparation : preparationCharges.keySet()) {
            if (!preparationIds.contains(preparation.getId())) {
                removablePreparations.add(preparation);
            }
        }
        for (Preparation preparation : removablePreparations) {
            // Unlisted preparations are also deleted through the factory, while items and sections
            // are only detached. Removing first drops this section's veto listener and entry, so
            // deleting() here no longer blocks the delete.
            remove(preparation);
            factory.delete(preparation);
        }
    }

    /**
     * Empty collections are left out. read() treats a missing key as empty, so a round trip still
     * clears them. Items are written as id strings, sections as full nested maps, and charges
     * keyed by preparation id.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        if (!items.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("items", list);
            for (Item item : items) {
                list.add(Long.toString(item.getId()));
            }
        }
        if (!sections.isEmpty()) {
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("sections", list);
            for (Section s : sections) {
                list.add(s.write(factory, forStorage));
            }
        }
        if (!preparationCharges.isEmpty()) {
            Map<String, Map> m = new HashMap<String, Map>();
            map.put("preparationCharges", m);
            for (Map.Entry<Preparation, PreparationCharge> preparationCharge : preparationCharges.entrySet()) {
                m.put(Long.toString(preparationCharge.getKey().getId()), preparationCharge.getValue().write(factory, forStorage));
            }
        }
        return map;
    }

    /**
     * Return true if used
     *
     * @param recipe the recipe of interest
     * @return true if it is used;
     */
    public boolean isUsed(Recipe recipe) {
        // Checks direct items only, not subsections.
        boolean used = false;
        for (Enumeration e = getItems(); e.hasMoreElements();) {
            Item item = (Item)e.nextElement();
            if (item.getRecipe() != null && item.getRecipe().equals(recipe)) {
                used = true;
                break;
            }
        }
        return used;
    }

    /**
     * Given the recipe return the corresponding item in this section or any of
     * its subsections.
     *
     * @param recipe the recipe associated with a particular item
     * @return the associated item for one of the items contained in this or any
     * subsection
     */
    public Item getItem(Recipe recipe) {
        // Depth-first search: direct items first, then each subsection in order. The first match
        // wins; null if none.
        Item item = null;
        for (Item i : items) {
            if (i.getRecipe() != null && i.getRecipe().equals(recipe)) {
                item = i;
                break;
            }
        }
        if (item == null) {
            for (Section s : sections) {
                item = s.getItem(recipe);
                if (item != null) {
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Given the item name return the corresponding item in this section or any
     * of its subsections.
     *
     * @param name the name associated with a particular item
     * @return the associated item for one of the items contained in this or any
     * subsection
     */
    public Item getItem(String name) {
        Item item = null;
        for (Item i : items) {
            // The name match ignores case. The first match in depth-first order wins.
            if (i.getName().equalsIgnoreCase(name)) {
                item = i;
                break;
            }
        }
        if (item == null) {
            for (Section s : sections) {
                item = s.getItem(name);
                if (item != null) {
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Given the id return the corresponding item in this section or any of its
     * subsections.
     *
     * @param itemId the id associated with a particular item
     * @return the associated item for one of the items contained in this or any
     * subsection
     */
    public Item getItem(long itemId) {
        // The map lookup covers direct items only. Subsections are then searched recursively, in
        // order.
        Item item = itemsById.get(new Long(itemId));
        if (item == null) {
            for (Section s : sections) {
                item = s.getItem(itemId);
                if (item != null) {
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Return true if the item belongs to this section, false otherwise
     *
     * @param item the item in question
     * @return true if item belongs to this section or any of this sections
     * subsection
     */
    public boolean contains(Item item) {
        // Searches the whole subtree, not just direct items.
        boolean contained = items.contains(item);
        if (!contained) {
            for (Section s : sections) {
                if (s.contains(item)) {
                    contained = true;
                    break;
                }
            }
        }
        return contained;
    }

    /**
     * Return true if the section belongs to this section, false otherwise
     *
     * @param section the section in question
     * @return true if section belongs to this section or any of this sections
     * subsection
     */
    public boolean contains(Section section) {
        // Searches the whole subtree, so a section nested at any depth counts.
        boolean contained = sections.contains(section);
        if (!contained) {
            for (Section s : sections) {
                if (s.contains(section)) {
                    contained = true;
                    break;
                }
            }
        }
        return contained;
    }

    /**
     * Return the section that this item belongs to
     *
     * @param item the item in question
     * @return the section that this item belongs to
     */
    public Section getSection(Item item) {
        // Returns the innermost section that holds the item directly, or null if the item is not
        // in this subtree.
        Section section = null;
        if (!items.contains(item)) {
            for (Section s : sections) {
                if (s.contains(item)) {
                    section = s.getSection(item);
                    break;
                }
            }
        } else {
            section = this;
        }
        return section;
    }

    /**
     * Return this section or the subsection with the given id
     *
     * @param sectionId the id of the section in question
     * @return the section with the given id, or null if none is found
     */
    public Section getSection(long sectionId) {
        Section section = null;
        // Checks this section's own id before descending. Returns null if no section in the
        // subtree has the id.
        if (this.id != sectionId) {
            Enumeration e = sections.elements();
            while (e.hasMoreElements()) {
                Section s = (Section)e.nextElement();
                section = s.getSection(sectionId);
                if (section != null) {
                    break;
                }
            }
        } else {
            section = this;
        }
        return section;
    }

    public int indexOf(Section section) {
        return sections.indexOf(section);
    }

    public int indexOf(Section section, int index) {
        return sections.indexOf(section, index);
    }

    /**
     * A negative index, or a section that is not a direct child, is ignored. An index past the end
     * appends. Example: for [A, B, C], moveTo(A, 5) removes A to leave [B, C], then appends it,
     * giving [B, C, A].
     */
    public synchronized void moveTo(Section section, int index) {
        if (index < 0) {
            return;
        }
        int i = indexOf(section);
        if (i == -1 || i == index) {
            return;
        }
        if (sections.remove(section)) {
            if (index > sections.size()) {
                sections.addElement(section);
            } else {
                sections.insertElementAt(section, index);
            }
            updated = true;
        }
    }

    public int indexOf(Item item) {
        return items.indexOf(item);
    }

    public int indexOf(Item item, int index) {
        return items.indexOf(item, index);
    }

    /**
     * Same rules as for sections. moveTo(A, 2) on [A, B, C] removes A and inserts it at 2, also
     * giving [B, C, A].
     */
    public synchronized void moveTo(Item item, int index) {
        if (index < 0) {
            return;
        }

        int i = indexOf(item);
        if (i == -1 || i == index) {
            return;
        }
        if (items.remove(item)) {
            if (index > items.size()) {
                items.addElement(item);
            } else {
                items.insertElementAt(item, index);
            }
            updated = true;
        }
    }

    /**
     * The check covers the whole subtree, so a section already nested anywhere below is not added
     * again. Listening for delete vetoes lets this section block deletion of a child it still
     * holds.
     */
    public synchronized void add(Section section) {
        if (section != null && !contains(section)) {
            sections.addElement(section);
            section.setParent(this);
            section.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Only a direct subsection is removed. Its parent is cleared and the veto listener dropped, so
     * the child can then be deleted.
     */
    public synchronized void remove(Section section) {
        if (sections.remove(section)) {
            section.setParent(null);
            section.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized int getSectionCount() {
        return sections.size();
    }

    public Iterable<Section> getSections() {
        return sections;
    }

    @JsonIgnore
    public Menu getMenu() {
        Menu menu = null;
        if (parent instanceof Menu) {
            menu = (Menu)parent;
        } else if (parent instanceof Section) {
            menu = ((Section)parent).getMenu();
        }
        return menu;
    }

    /**
     * The duplicate check covers direct items only, so the same item may also sit in a subsection.
     */
    public synchronized void add(Item item) {
        if (item != null && !items.contains(item)) {
            items.addElement(item);
            itemsById.put(new Long(item.getId()), item);
            item.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void remove(Item item) {
        if (items.remove(item)) {
            itemsById.remove(new Long(item.getId()));
            item.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    @JsonIgnore
    public Enumeration getItems() {
        return items.elements();
    }

    /**
     * Returns the live vector. Changes made through it bypass itemsById, the veto listener and the
     * updated flag.
     */
    @JsonIgnore
    public Vector<Item> getItemsVector() {
        return items;
    }

    @JsonIgnore
    public int getItemCount() {
        return items.size();
    }

    /**
     * Add a preparation to the section
     *
     * @param preparation the preparation
     * @param charge the charge
     */
    public synchronized void add(Preparation preparation, long charge) {
        add(preparation, charge, null);
    }

    /**
     * Add a preparation to the section
     *
     * @param preparation the preparation
     * @param charge the charge
     * @param chargeCredit the charge credit
     */
    public synchronized void add(Preparation preparation, long charge, Long chargeCredit) {
        // A null preparation is ignored. An existing charge is reused, and its price and credit
        // are overwritten with the values passed, including a null credit.
        if (preparation != null) {
            PreparationCharge pc = preparationCharges.get(preparation);
            if (pc == null) {
                pc = new PreparationCharge(this);
                preparationCharges.put(preparation, pc);
            }
            pc.setPrice(charge);
            pc.setPriceCredit(chargeCredit);
            preparation.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Replaces any charge already held for the preparation with the given object.
     */
    public synchronized void add(Preparation preparation, PreparationCharge preparationCharge) {
        preparationCharges.remove(preparation);
        preparationCharges.put(preparation, preparationCharge);
        preparation.getSerializer().addDeleteVetoListener(this);
        updated = true;
    }

    /**
     * Remove a preparation from the section
     *
     * @param preparation the preparation
     */
    public synchronized void remove(Preparation preparation) {
        // The listener is dropped only if the preparation had a charge here.
        if (preparationCharges.remove(preparation) != null) {
            preparation.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Return the charge associated with a particular preparation
     *
     * @param preparation the preparation
     * @return the charge associated with a particular preparation
     */
    public Long getCharge(Preparation preparation) {
        PreparationCharge pc = preparationCharges.get(preparation);
        // Null means this section has no charge for the preparation, which is distinct from a zero
        // price.
        return pc == null ? null : Long.valueOf(pc.getPrice());
    }

    /**
     * Return the charge credit associated with a particular preparation
     *
     * @param preparation the preparation
     * @return the charge credit associated with a particular preparation
     */
    public Long getChargeCredit(Preparation preparation) {
        PreparationCharge pc = preparationCharges.get(preparation);
        return pc == null ? null : pc.getPriceCredit();
    }

    public PreparationCharge getPreparationCharge(Preparation preparation) {
        return preparationCharges.get(preparation);
    }

    public boolean contains(Preparation preparation) {
        return preparationCharges.containsKey(preparation);
    }

    @JsonIgnore
    public int getPreparationCount() {
        return preparationCharges.size();
    }

    @JsonIgnore
    public Enumeration getPreparations() {
        return preparationCharges.keys();
    }

    /**
     * Add a TaxAmount to a preparation
     *
     * @param preparation the preparation
     * @param tax the Tax object
     * @param amount the amount to collect for this preparation
     */
    public synchronized void addTaxAmount(Preparation preparation, Tax tax, long amount) {
        // Creates a charge entry for the preparation if there is none yet.
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc == null) {
            pc = new PreparationCharge(this);
            preparationCharges.put(preparation, pc);
            preparation.getSerializer().addDeleteVetoListener(this);
        }
        pc.addTaxAmount(tax, amount);
    }

    /**
     * Remove a TaxAmount for a preparation
     *
     * @param preparation the preparation
     * @param tax the Tax to remove
     */
    public synchronized void removeTaxAmount(Preparation preparation, Tax tax) {
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            pc.removeTaxAmount(tax);
        }
    }

    /**
     * Remove all TaxAmounts for the preparation
     *
     * @param preparation the preparation
     */
    public synchronized void removeAllTaxAmounts(Preparation preparation) {
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            pc.removeAllTaxAmounts();
        }
    }

    /**
     * Get TaxAmount for a particular tax and preparation
     *
     * @param preparation the preparation
     * @param tax the Tax to get
     */
    public Long getTaxAmount(Preparation preparation, Tax tax) {
        Long taxAmount = null;
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            taxAmount = pc.getTaxAmount(tax);
        }
        return taxAmount;
    }

    /**
     * Return true if preparation contains tax amount.
     *
     * @param preparation the preparation
     * @param tax the Tax to test
     * @return true if it contains the tax amount
     */
    public boolean containsTaxAmount(Preparation preparation, Tax tax) {
        PreparationCharge pc = preparationCharges.get(preparation);
        return pc == null ? false : pc.containsTaxAmount(tax);
    }

    /**
     * Return number of TaxAmounts for a preparation
     *
     * @param preparation the preparation
     * @return int
     */
    public int getTaxAmountCount(Preparation preparation) {
        int count = 0;
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            count = pc.getTaxAmountCount();
        }
        return count;
    }

    /**
     * Never returns null. Without a charge it returns an empty TreeSet.
     */
    public Set<Tax> getTaxAmounts(Preparation preparation) {
        Set set = null;
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            set = pc.getTaxAmounts();
        }
        return set == null ? new TreeSet<Tax>() : set;
    }

    /**
     * Exempt means an explicit amount of zero. Having no amount at all is not exempt.
     */
    public boolean isExempt(Preparation preparation, Tax tax) {
        return getTaxAmount(preparation, tax) != null && getTaxAmount(preparation, tax).longValue() == 0;
    }

    /**
     * Add a TaxAmountCredit to a preparation
     *
     * @param preparation the preparation
     * @param tax the Tax object
     * @param amountCredit the amountCredit to collect for this preparation
     */
    public synchronized void addTaxAmountCredit(Preparation preparation, Tax tax, Long amountCredit) {
        // A null credit removes the credit for that tax instead of storing null.
        if (amountCredit == null) {
            removeTaxAmountCredit(preparation, tax);
        } else {
            PreparationCharge pc = preparationCharges.get(preparation);
            if (pc == null) {
                pc = new PreparationCharge(this);
                preparationCharges.put(preparation, pc);
                preparation.getSerializer().addDeleteVetoListener(this);
            }
            pc.addTaxAmountCredit(tax, amountCredit);
        }
    }

    /**
     * Remove a TaxAmountCredit for a preparation
     *
     * @param preparation the preparation
     * @param tax the Tax to remove
     */
    public synchronized void removeTaxAmountCredit(Preparation preparation, Tax tax) {
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            pc.removeTaxAmountCredit(tax);
        }
    }

    /**
     * Remove all TaxAmountsCredit for the preparation
     *
     * @param preparation the preparation
     */
    public synchronized void removeAllTaxAmountsCredit(Preparation preparation) {
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            pc.removeAllTaxAmountsCredit();
        }
    }

    /**
     * Get TaxAmountCredit for a particular tax and preparation.
     *
     * @param preparation the preparation
     * @param tax the Tax to get
     */
    public Long getTaxAmountCredit(Preparation preparation, Tax tax) {
        Long taxAmountCredit = null;
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            taxAmountCredit = pc.getTaxAmountCredit(tax);
        }
        return taxAmountCredit;
    }

    /**
     * Return true if preparation contains tax amount credit.
     *
     * @param preparation the preparation
     * @param tax the Tax to test
     * @return true if it contains the tax amount credit
     */
    public boolean containsTaxAmountCredit(Preparation preparation, Tax tax) {
        PreparationCharge pc = preparationCharges.get(preparation);
        return pc == null ? false : pc.containsTaxAmountCredit(tax);
    }

    /**
     * Return number of TaxAmountsCredit for a preparation
     *
     * @param preparation the preparation
     * @return int
     */
    public int getTaxAmountCreditCount(Preparation preparation) {
        int count = 0;
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            count = pc.getTaxAmountCreditCount();
        }
        return count;
    }

    public Set<Tax> getTaxAmountsCredit(Preparation preparation) {
        Set set = null;
        PreparationCharge pc = preparationCharges.get(preparation);
        if (pc != null) {
            set = pc.getTaxAmountsCredit();
        }
        return set == null ? new TreeSet<Tax>() : set;
    }

    /**
     * Same rule as isExempt, applied to credits.
     */
    public boolean isExemptCredit(Preparation preparation, Tax tax) {
        return getTaxAmountCredit(preparation, tax) != null && getTaxAmountCredit(preparation, tax).longValue() == 0;
    }

    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        Object obj = event.getSource();
        if (obj instanceof Item && items.contains(obj)) {
            String parms[] = {((Item)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SECTION_ITEM_X_IS_PART_OF_SECTION_Y", parms));
        } else if (obj instanceof Section && sections.contains(obj)) {
            String parms[] = {((Section)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SECTION_SECTION_X_IS_PART_OF_SECTION_Y", parms));
        } else if (obj instanceof Preparation && preparationCharges.containsKey(obj)) {
            String parms[] = {((Preparation)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SECTION_PREPARATION_X_IS_PART_OF_SECTION_Y", parms));
        }
    }

    @Override
    public void deleted(EventObject event) {
        // Runs only when this section itself is deleted. It unregisters from every child and drops
        // them, so they can be deleted later. super.deleted() always runs.
        if (event.getSource() == this) {
            for (Enumeration e = items.elements(); e.hasMoreElements();) {
                ((Item)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            for (Enumeration e = sections.elements(); e.hasMoreElements();) {
                ((Section)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            for (Enumeration e = preparationCharges.keys(); e.hasMoreElements();) {
                ((Preparation)e.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            items.removeAllElements();
            itemsById.clear();
            sections.removeAllElements();
            preparationCharges.clear();
        }
        super.deleted(event);
    }
}
