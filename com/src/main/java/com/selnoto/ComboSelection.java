/*
 * Models a purchased combo as a parent selection that holds child MainSelection objects in a
 * Vector and keeps them in step with the parent. The order, seat, course, multiplier and hold
 * setters pass their values down to the children, and add() copies these values onto each new
 * child. Pricing adds the children's charges and tax to the combo's own extras, using one of two
 * formulas chosen by a flag set from the order's creation time. read() and write() map the
 * children to and from nested maps. verifyComboItem() checks the children against the combo item's
 * main items and combo groups.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.EventObject;
import com.selnoto.util.Filter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This class represents a combo item that has been purchased.
 */
public class ComboSelection extends MainSelection {
    
    /**
     * The combo item.
     */
    protected ComboItem comboItem = null;
    
    /**
     * The main selections that make up this combo.
     */
    protected Vector<MainSelection> selections = new Vector<MainSelection>();
    
    /**
     * Chooses the formula in getSelectionsCharge and decides whether getSelectionsTaxAmount counts
     * child tax at all. The constructor and setOrder both set it from the order's creation time,
     * so a value set directly is replaced whenever the order is set again.
     */
    protected boolean fixedAdditionalPriceCalc = true;
    
    // Static filters
    
    /**
     * Filters out deleted selections.
     */
    public static final Filter<MainSelection> ACTIVE_SELECTIONS = new Filter<MainSelection>() {
        // Used by getActiveSelections, which many pricing, status and lookup methods iterate, so
        // deleted children stay stored but drop out of those results.
        public boolean passes(MainSelection selection) {
            return !selection.isDeleted();
        }
    };
    
    /**
     * Filters out active selections.
     */
    public static final Filter<MainSelection> DELETED_SELECTIONS = new Filter<MainSelection>() {
        public boolean passes(MainSelection selection) {
            return selection.isDeleted();
        }
    };

    /**
     * Constructor for a <code>ComboSelection</code>
     * @param order the order
     */
    public ComboSelection(CustomerOrder order){
        super(order);
        // Orders created after this timestamp use the fixed additional price calculation
        setFixedAdditionalPriceCalc(order.getLocalCreated() > 1230210980301L);
    }
    
    /**
     * {@inheritDoc}
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        // Reads the combo's own fields first, then rebuilds the child list. Each child map is
        // matched to an existing child by id, then by remote id, and only then created, so
        // repeated reads update children in place instead of duplicating them.
        super.read(factory, map);
        if(map.get("comboItem") != null){
            setComboItem(factory.get(ComboItem.class, factory.getLong(map, "comboItem").longValue(), factory.getString(map, "@url")));
        }
        ArrayList<Long> selectionIds = new ArrayList<Long>();

        // A missing selections key counts as an empty list, which means every current child is
        // removed below.
        List<Map> selectionList = map.get("selections") == null ? new ArrayList() : (List)map.get("selections");

        // Selections that are no longer present in the map get removed
        ArrayList<MainSelection> removableSelections = new ArrayList<MainSelection>();
        for(Map m : selectionList) {
            // Each child map gets this selection's order under customerOrder before it is read or
            // used to create a child, so a new child is built against the same order.
            m.put("customerOrder", getOrder());
            Long selectionId = factory.getLong(m, "id");
            
            // Look for a matching selection prior to creating a new one.

            MainSelection selection = null;

            if (selectionId != null) {
                selection = (MainSelection)getSelection(selectionId.longValue());
            }
            
            if (selection == null) {
                String selectionRemoteId = factory.getString(m, "remoteId");
                // getSelection(String) also searches the children's own nested selections, so a
                // remote id match may come from below the top level.
                selection = (MainSelection)getSelection(selectionRemoteId);
            }

            if (selection == null) {
                selection = factory.create(MainSelection.class, m);
                // add() also sets the new child's order, parent, multiplier, course and seat, and
                // registers this combo as its delete veto listener.
                add(selection);
            } else {
                selection.read(factory, m);
            }

            // The ids collected here decide which children survive; any child whose id was not
            // read is removed below.
            selectionIds.add(selection.getId());
        }
        
        for(MainSelection selection : getSelections()) {
            if (!selectionIds.contains(selection.getId())) {
                removableSelections.add(selection);
            }
        }

        // Removal happens in a second pass over a separate list, so the Vector is not changed
        // while getSelections() is being iterated.
        for(MainSelection selection : removableSelections) {
            remove(selection);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Map write(MappingFactory factory, boolean forStorage) {
        // Children are written only when the list is non-empty, so an empty combo has no
        // selections key; read() treats that absence as an empty list, so a round trip keeps the
        // combo empty.
        Map map = super.write(factory, forStorage);
        if(comboItem != null){
            // Only the combo item's id is stored; read() resolves it back through factory.get
            // together with the map's @url value.
            factory.put(map, "comboItem", comboItem.getId());
        }
        if(!selections.isEmpty()){
            ArrayList<Map> list = new ArrayList<Map>();
            map.put("selections", list);
            for(MainSelection selection : selections){
                list.add(selection.write(factory, forStorage));
            }
        }
        return map;
    }
    
    
    /**
     * {@inheritDoc}
     */
    public void setOrder(CustomerOrder order){
        // Sets the order on every child, deleted ones included, unlike the seat, course and
        // multiplier setters, which reach only active children. It then recomputes the pricing
        // flag from the new order, as the constructor does.
        super.setOrder(order);
        for(MainSelection selection : getSelections()){
            selection.setOrder(order);
        }
        setFixedAdditionalPriceCalc(order.getLocalCreated() > 1230210980301L);
    }
    
    
    /**
     * {@inheritDoc}
     */
    public void setHold(Date hold, boolean deep) {
        super.setHold(hold, deep);
        // Children get the hold only for a deep call, and only active children.
        if (deep) {
            for (MainSelection selection : getActiveSelections()) {
                selection.setHold(hold, deep);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void setIndefiniteHold(boolean deep) {
        super.setIndefiniteHold(deep);
        if (deep) {
            for (MainSelection selection : getActiveSelections()) {
                selection.setIndefiniteHold(deep);
            }
        }
    }    
    
    /**
     * {@inheritDoc}
     */
    public void clearPricing() {
        super.clearPricing();
        // Clears pricing on all children, deleted ones included, and then sets the updated flag.
        for (MainSelection selection : getSelections()) {
            selection.clearPricing();
        }
        updated = true;
    }    
    
    public boolean isFixedAdditionalPriceCalc() {
        return fixedAdditionalPriceCalc;
    }

    public void setFixedAdditionalPriceCalc(boolean fixedAdditionalPriceCalc) {
        this.fixedAdditionalPriceCalc = fixedAdditionalPriceCalc;
    }
    
    /**
     * Getter for property comboItem.
     */    
    public ComboItem getComboItem() {
        return comboItem;
    }
    
    /**
     * Setter for property comboItem.
     */    
    public void setComboItem(ComboItem comboItem) {
        this.comboItem = comboItem;
    }    
    
    /**
     * {@inheritDoc}
     */
    public void setSeat(int seat) {
        // Only active children take the new seat; deleted children keep their old value.
        super.setSeat(seat);
        for (MainSelection selection : getActiveSelections()) {
            selection.setSeat(seat);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void setCourse(int course) {
        super.setCourse(course);
        for (MainSelection selection : getActiveSelections()) {
            selection.setCourse(course);
        }
    }    
    
    /**
     * {@inheritDoc}
     */
    public void setMultiplier(int multiplier) {
        super.setMultiplier(multiplier);
        for (MainSelection selection : getActiveSelections()) {
            selection.setMultiplier(multiplier);
        }
    }        
    
    /**
     * Gets the <code>MainSelection</code> object identified by <code>id</code>.
     *
     * @param id the selection id
     * @return the selection or null if not found.
     */
    public MainSelection getMainSelection(long id) {
        // Searches only direct children, deleted ones included, and returns the first id match;
        // getSelection(String), by contrast, also searches nested selections.
        MainSelection selection = null;
        for(MainSelection s : getSelections()){
            if (s.getId() == id) {
                selection = s;
                break;
            }
        }        
        return selection;
    }
    
    /**
     * Gets the <code>MainSelection</code> object identified by <code>remoteId</code>.
     *
     * @param remoteId the selection remote id
     * @return the selection or null if not found.
     */
    public MainSelection getMainSelection(String remoteId) {
        // Requires each child to have a non-null remote id, since equals is called on it; a null
        // argument simply matches nothing.
        MainSelection selection = null;
        for(MainSelection s : getSelections()){
            if (s.getRemoteId().equals(remoteId)) {
                selection = s;
                break;
            }
        }        
        return selection;
    }    
    
    /**
     * Gets the selection for the specified recipe
     * @param recipe the search criteria
     * @return the non-deleted selection or null if not found
     */
    public MainSelection getMainSelection(Recipe recipe) {
        // Only active children that have a recipe are considered, and the first equal recipe wins.
        MainSelection selection = null;
        for(MainSelection s : getActiveSelections()) {
            if (s.getRecipe() != null && s.getRecipe().equals(recipe)) {
                selection = s;
                break;
            }
        }
        return selection;
    }    
        
    /**
     * {@inheritDoc}
     */
    public Selection getSelection(String remoteId) {
        // Searches depth first: each direct child is checked by remote id and, if it does not
        // match, searched through its own getSelection before the next child is tried. A match
        // nested under an earlier child therefore wins over a direct match under a later one.
        Selection selection = null;
        for(MainSelection m : getSelections()){
            if(m.getRemoteId().equals(remoteId)){
                selection = m;
                break;
            }else{
                selection = m.getSelection(remoteId);
                if(selection != null){
                    break;
                }
            }
        }        
        return selection;
    }    

    /**
     * {@inheritDoc}
     */
    public int indexOf(String remoteId) {
        // The index counts every direct child, deleted ones included, so it is a position in the
        // Vector, and nested selections are not searched. For children with remote ids a, b and c,
        // looking up b gives 1 and looking up z gives -1.
        int index = -1;
        Selection selection = null;
        for(MainSelection m : getSelections()){
            index++;
            if(m.getRemoteId().equals(remoteId)){
                selection = m;
                break;
            }
        }        
        return selection == null ? -1 : index;
    }
    
    /**
     * {@inheritDoc}
     */
    public Selection getSelectionByReferenceNumber(String referenceNumber) {
        // Follows the same depth-first order as getSelection, but a child whose reference number
        // is null is searched inside rather than compared.
        Selection selection = null;
        for(MainSelection m : getSelections()){
            if(m.getReferenceNumber() != null && m.getReferenceNumber().equals(referenceNumber)){
                selection = m;
                break;
            }else{
                selection = m.getSelectionByReferenceNumber(referenceNumber);
                if(selection != null){
                    break;
                }
            }
        }        
        return selection;
    }    
    
    /**
     * {@inheritDoc}
     */
    public TreeSet<String> getSelectionRemoteIds(boolean deep) {
        // The TreeSet sorts the ids and drops duplicates; with deep set, each child's nested ids
        // are added as well.
        TreeSet<String> remoteIds = new TreeSet<String>();
        for(MainSelection m : getSelections()){
            remoteIds.add(m.getRemoteId());
            if(deep){
                remoteIds.addAll(m.getSelectionRemoteIds(deep));
            }
        }        
        return remoteIds;
    }    

    /**
     * Called before this object is deleted.
     * 
     * @param event an event 
     * @throws DeleteVetoException when this delete is vetoed
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        // The superclass check runs first, so a veto it throws propagates before this one. The
        // veto here fires when the object being deleted is a direct child of this combo, deleted
        // or not, since containsMainSelection checks the whole Vector; the message names the child
        // first and then the combo.
        Object obj = event.getSource();
        super.deleting(event);
        if(obj instanceof MainSelection && containsMainSelection((MainSelection)obj)){
            String[] parms = {((MainSelection)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("MAINSEL_SELECTION_X_IS_PART_OF_COMBOSEL_Y", parms));
        }
    }    
    
    /**
     * {@inheritDoc}
     */
    public void release(){
        // Releasing a combo does the same work as freeing it.
        free();
    }
    
    /**
     * {@inheritDoc}
     */
    public void free(){
        // Releases every child and then empties the list, which also removes this combo as each
        // child's delete veto listener.
        super.free();
        for(MainSelection s : getSelections()){
            s.release();
        }
        removeAllMainSelections();
    }
    
    /**
     * Gets the charge of the active main selections.
     */
    protected long getSelectionsCharge(boolean ignoreLoyaltyBy, CustomerOrderTax tax) {
        // With the fixed calculation, each active child is charged through the five-argument
        // getCharge at its own price, with no factor for the combo's quantity. Otherwise each
        // child's getCharge(ignoreLoyaltyBy) is multiplied by the combo's quantity: with quantity
        // 2 and children charging 150 and 50, that gives 2 × 150 + 2 × 50 = 400.
        long charge = 0;
        for(MainSelection selection : getActiveSelections()){
            if(isFixedAdditionalPriceCalc()) {
                charge += selection.getCharge(selection.getPrice(), ignoreLoyaltyBy, false, tax, true);
            } else {
                charge += getQuantity() * selection.getCharge(ignoreLoyaltyBy);
            }
        }
        return charge;
    }
    
    /**
     * Gets the extra tax amount of the active main selections.
     */
    protected long getSelectionsTaxAmount(boolean ignoreLoyaltyBy, CustomerOrderTax tax) {
        // Child tax is added only under the fixed calculation; otherwise this returns 0, and the
        // combo's extra tax comes from ingredients, preparations and sides alone.
        long taxAmount = 0;
        if(isFixedAdditionalPriceCalc()) {
            for(MainSelection selection : getActiveSelections()){
                taxAmount += selection.getExtraTaxAmount(tax);
            }            
        }
        return taxAmount;
    }
    

    /**
     * {@inheritDoc}
     */
    protected long getExtraCharge(CustomerOrderTax tax) {
        // The children's charges form part of the combo's extra charge, computed with loyalty not
        // ignored.
        return getIngredientsCharge(tax) + getPreparationsCharge(tax) + getSidesCharge(tax) + getSelectionsCharge(false, tax);
    }    
    
    /**
     * {@inheritDoc}
     */
    protected long getExtraTaxAmount(CustomerOrderTax tax) {
        return getIngredientsTaxAmount(tax) + getPreparationsTaxAmount(tax) + getSidesTaxAmount(tax) + getSelectionsTaxAmount(false, tax);
    }     

    /**
     * Adds an mainSelection.
     *
     * @param selection an mainSelection
     */
    public synchronized void add(MainSelection selection){
        // A null selection is ignored. A child already present is neither added again nor
        // re-initialised, yet updated is still set. A new child takes this combo's order,
        // multiplier, course and seat, and gets this combo as its delete veto listener, which lets
        // deleting() block its deletion while it belongs here.
        if (selection != null) {
            if(!containsMainSelection(selection)){
                selections.addElement(selection);
                selection.setOrder(order);
                selection.setParent(this);
                selection.setMultiplier(multiplier);
                selection.setCourse(course);
                selection.setSeat(seat);
                selection.getSerializer().addDeleteVetoListener(this);
            }
            updated = true;
        }
    }
    
    /**
     * Removes a mainSelection.
     *
     * @param selection an mainSelection
     */
    public synchronized void remove(MainSelection selection){
        // Cleanup runs only when the child was actually present: it clears the child's tax and
        // addition tax amounts and unregisters the veto listener, but leaves the child's parent
        // and order as they were.
        if(selections.remove(selection)){
            selection.removeAllTaxAmounts();
            selection.removeAllAdditionTaxAmounts();
            selection.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * Getter for property selections.
     */    
    public Iterable<MainSelection> getSelections() {
        // Returns the Vector itself rather than a copy, so callers see later additions and
        // removals.
        return selections;
    }  
    
    /**
     * Getter for property selections.
     */  
    public Iterable<MainSelection> getActiveSelections() {
        return ACTIVE_SELECTIONS.filter((Iterable<MainSelection>)selections);
    }    
    
    /**
     * Getter for property selections.
     */  
    public Iterable<MainSelection> getDeletedSelections() {
        return DELETED_SELECTIONS.filter((Iterable<MainSelection>)selections);
    }    
    
    /**
     * Gets the count of mainSelections that aren't deleted.
     */  
    public int getActiveSelectionCount() {
        // Counts by iterating because the filtered view is only an Iterable;
        // getMainSelectionCount, by contrast, includes deleted children.
        int count = 0;
        for (MainSelection selection : getActiveSelections()) {
            ++count;
        }
        return count;
    }      
    
    /**
     * Gets the mainSelection count.
     */  
    public int getMainSelectionCount() {
        return selections.size();
    }
    
    /**
     * Empties the mainSelection collection.
     */
    public synchronized void removeAllMainSelections(){
        // Listeners are removed before the Vector is cleared, since afterwards the children can no
        // longer be reached to unregister them.
        for(MainSelection selection : getSelections()){
            selection.getSerializer().removeDeleteVetoListener(this);
        }
        selections.removeAllElements();
        updated = true;
    }    
    
    /**
     * Tests if an mainSelection is contained in this collection.
     *
     * @return Whether the specified mainSelection is contained in this collection.
     */
    public boolean containsMainSelection(MainSelection selection){
        return selections.contains(selection);
    }     
    
    /**
     * {@inheritDoc}
     */
    public boolean contains(Selection selection){
        // Checks each direct child by equals and then through the child's own contains, so nested
        // selections are found as well; deleted children are included.
        boolean found = false;
        for(MainSelection m : getSelections()){
            if(m.equals(selection) || m.contains(selection)){
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean contains(String remoteId){
        boolean found = false;
        for(MainSelection m : getSelections()){
            if(m.getRemoteId().equals(remoteId) || m.contains(remoteId)){
                found = true;
                break;
            }
        }
        return found;        
    }     
            
    /**
     * Gets the total quantity of the active selections belonging to the given combo group.
     */
    public int getComboGroupItemCount(ComboGroup comboGroup){
        // Sums quantities rather than counting children: two active children in the group with
        // quantities 2 and 1 give 3.
        int count = 0;
        for(MainSelection m : getActiveSelections()){
            if(m.getRefId() == comboGroup.getId()){
                count += m.getQuantity();
            }
        }
        return count;
    }    
                     
    /**
     * Gets the selection that represents the combo group item on the given menu 
     * @param menu the menu
     * @param comboGroup the combo group
     * @param mainItem the main item within the combo group to search for
     * @return the non-deleted selection or null if not found
     */
    public MainSelection getMainSelection(Menu menu, ComboGroup comboGroup, MainItem mainItem){
        MainSelection selection = null;
        for (MainSelection main : getActiveSelections()){
            if (main.getRefId() == comboGroup.getId()){
                // A match needs the same combo group, a recipe id equal to the main item's recipe
                // id, and the same menu id; the first active match is returned.
                if (main.getRecipe() != null && main.getRecipe().getId() == mainItem.getRecipe().getId() && main.getMenuId() == menu.getId()){
                    selection = main;
                    break;
                }
            }
        }
        return selection;    
    }
    
    /**
     * Verifies whether or not the given combo group and menu is used by this combo selection
     * @param menu the menu
     * @param comboGroup the combo group
     * @param mainItem a specific item within the combo group to test for
     * @return true or false
     */
    public boolean contains(Menu menu, ComboGroup comboGroup, MainItem mainItem){
        return getMainSelection(menu, comboGroup, mainItem) != null;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean contains(Recipe r){
        boolean found = false;
        for (MainSelection main : getActiveSelections()) {
            if (main.getRecipe() != null && main.getRecipe().equals(r)) {
                found = true;
                break;
            }
        }        
        return found;
    }    
    
    
    
    /**
     * {@inheritDoc}
     */
    public boolean isEquivalent(Object obj, boolean checkComp, boolean checkTax, boolean checkPrice,
            boolean checkQuantity, boolean checkOrderedBy, boolean checkLoyaltyBy, boolean checkSeat,
            boolean checkCourse, boolean checkHold){
        // Requires obj to be an instance of this runtime class, the superclass checks to pass and
        // both combos to hold the same number of children, deleted ones included. Children are
        // then compared pairwise in list order, so the same children in a different order are not
        // equivalent.
        boolean equivalent = false;
        if (getClass().isInstance(obj)) {
            ComboSelection selection = (ComboSelection)obj;
            equivalent = super.isEquivalent(obj, checkComp, checkTax, checkPrice, checkQuantity, checkOrderedBy, checkLoyaltyBy, checkSeat, checkCourse, checkHold);
            if (equivalent) {
                if (selections.size() == selection.selections.size()) {
                    Iterator<MainSelection> iter = selection.getSelections().iterator();
                    for (MainSelection sel : getSelections()) {
                        equivalent = sel.isEquivalent(iter.next(), checkComp, checkTax, checkPrice, checkQuantity, checkOrderedBy, checkLoyaltyBy, checkSeat, checkCourse, checkHold);
                        if (!equivalent) {
                            break;
                        }
                    }
                } else {
                    equivalent = false;
                }
            }
        } else {
            equivalent = false;
        }
        return equivalent;
    }

        
    
    /**
     * {@inheritDoc}
     */
    public Integer getAvailable() {
        // Each active child's availability is rounded down to a multiple of 100 times its quantity
        // and then divided by that quantity, giving what that child allows per combo in steps of
        // 100. For example, 750 with quantity 2 gives remainder 150 and (750 − 150) / 2 = 300. The
        // combo's value is the smallest of these, and null means no child reported a limit.
        Integer available = null;
        for(MainSelection s : getActiveSelections()){
            Integer avail = s.getAvailable();
            if(avail != null){
                int remainder = avail % (s.getQuantity() * 100);
                avail = (avail - remainder) / s.getQuantity();
            }
            if(available == null && avail != null){
                available = avail;
            }else if(avail != null){
                available = new Integer(Math.min(available, avail));
            }
        }
        return available;
    }    
    
    /**
     * Verifies that the components of this combo selection match that of this combo selections combo item.
     * @param store the store
     * @return true or false
     */
    public boolean verifyComboItem(Store store){
        // Defaults to no inventory check and accepts partial combos.
        return verifyComboItem(store, false, true);
    }
    
    /**
     * Verifies that the components of this combo selection match that of this combo selections combo item.
     * @param store the store
     * @param checkInventory whether or not to check for availability
     * @param partialComboAllowed whether or not partial combos should be considered passing
     * @return true or false
     */
    public boolean verifyComboItem(Store store, boolean checkInventory, boolean partialComboAllowed){
        // Fails at once when there is no combo item. Active children with refId -1 must match one
        // of the combo item's main items; children with any other refId are set aside in s, and
        // each must be matched to a main item of the combo group with that id.
        boolean passed = true;
        if(comboItem != null){
            ArrayList s = new ArrayList();
            ArrayList<MainItem> comboMainItems = Collections.list(comboItem.getMainItems());
            for(MainSelection ms : getActiveSelections()){
                if(checkInventory){
                    Integer available = ms.getAvailable();
                    // With inventory checking, a child passes when it reports no availability or
                    // at least 100 per unit of its quantity; quantity 3 needs 300.
                    passed = available == null || available >= 100 * ms.getQuantity();
                    if(!passed){
                        break;
                    }
                }
                if(ms.getRefId() == -1){
                    boolean valid = false;
                    for(MainItem comboMainItem : comboMainItems){
                        Item item = ms.getItem(store, false, checkInventory);
                        // A match by name lets a child pass even when its item id differs from
                        // that of the combo's main item.
                        if(item != null && (comboMainItem.getId() == item.getId() || comboMainItem.getName().equals(ms.getName()))){
                            valid = true;
                            break;
                        }
                    }
                    passed = valid;
                    if(!passed){
                        break;
                    }
                }else{
                    s.add(ms);
                }
            }
            // For a full combo, the number of refId -1 children must equal the number of the combo
            // item's main items: 4 active children, 2 of them group picks, leave 2, which must
            // equal that count.
            if (passed && !partialComboAllowed && getActiveSelectionCount() - s.size() != comboMainItems.size()) {
                passed = false;
            }
            if (passed) {
                HashMap<Long, Integer> itemCount = new HashMap<Long, Integer>();
                // The loop stops early once every group child has been matched. Each group child
                // whose refId equals the group id is counted in itemCount before any recipe check,
                // so the count covers children left unmatched too.
                for (Enumeration g = comboItem.getComboItemComboGroups(); g.hasMoreElements() && s.size() > 0;) {
                    ComboItem.ComboItemComboGroup group = (ComboItem.ComboItemComboGroup) g.nextElement();
                    for (Iterator m = s.iterator(); m.hasNext();) {
                        MainSelection main = (MainSelection) m.next();
                        boolean removed = false;
                        if (main.getRefId() == group.getComboGroup().getId()) {
                            Integer currentItemCount = itemCount.get(main.getRefId());
                            itemCount.put(main.getRefId(), currentItemCount == null ? 1 : currentItemCount + 1);
                            for (Enumeration e = group.getComboGroup().getComboGroupMainItems(); e.hasMoreElements() && !removed;) {
                                ComboGroup.ComboGroupMainItem item = (ComboGroup.ComboGroupMainItem) e.nextElement();
                                // A group child is removed from s when its recipe id equals that
                                // of a group main item and the store's menu for the child's menu
                                // id resolves that recipe to that same main item; removed stops
                                // the inner loop after the first match.
                                if (item.getMainItem().getRecipe() != null && main.getRecipe() != null && item.getMainItem().getRecipe().getId() == main.getRecipe().getId()) {
                                    Menu menu = store.getMenu(main.getMenuId());
                                    Item i = menu == null ? null : menu.getMainItem(main.getRecipe());
                                    if (i != null && i.equals(item.getMainItem())) {
                                        m.remove();
                                        removed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // Passing requires every group child to have been matched to some group.
                passed = s.isEmpty();
                if (passed && !partialComboAllowed) {
                    for (Iterator it = itemCount.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<Long, Integer> pair = (Map.Entry) it.next();
                        ComboGroup cg = store.getComboGroup(pair.getKey());
                        // For a full combo, no group may hold more children than its configured
                        // item count; each child counts as one here, whatever its quantity.
                        if (pair.getValue() > comboItem.getComboItemComboGroup(cg).getItemCount()) {
                            passed = false;
                            break;
                        }
                    }
                }
            }
        }else{
            passed = false;
        }
        return passed;
    }
    
    /**
     * {@inheritDoc}
     */
    public Integer getDependentAnnouncerStatus(Store store, Announcer announcer) {
        Integer status = super.getDependentAnnouncerStatus(store, announcer);
        // A superclass status of READY is kept. Otherwise the result comes from the active
        // children. It is READY when all report READY, which includes having no children. It is
        // PREPARING when at least one reports PREPARING or READY, and null otherwise.
        if(status == null || status.intValue() != AnnouncerStatus.READY){
            boolean ready = true;
            status = null;
            for(MainSelection selection : getActiveSelections()){
                Integer s = selection.getDependentAnnouncerStatus(store, announcer);
                if(s != null && s.intValue() == AnnouncerStatus.READY){
                    status = AnnouncerStatus.PREPARING;
                }else{
                    ready = false;  
                    if(s != null && s.intValue() == AnnouncerStatus.PREPARING){
                        status = AnnouncerStatus.PREPARING;
                    }
                }    
            }
            if(ready){
                status = AnnouncerStatus.READY;
            }            
        }
        return status;
    }

    /**
     * {@inheritDoc}
     */
    public boolean uses(Recipe recipe) {
        boolean uses = false;
        for(MainSelection s : getActiveSelections()){
            if(s.uses(recipe)){
                uses = true;
                break;
            }
        }
        return uses;
    }

    /**
     * {@inheritDoc}
     */
    public long getPrepTime() {
        // Prep times of active children are summed rather than maximised, and the combo's own
        // inherited prep time is not added.
        long prepTime = 0;
        for(MainSelection selection : getActiveSelections()){
            prepTime += selection.getPrepTime();
        }
        return prepTime;        
    }    

    /**
     * {@inheritDoc}
     */  
    protected void switchPricing(boolean credit) {
        // Pricing is switched on the combo first and then on active children only, so deleted
        // children are not switched.
        super.switchPricing(credit);
        for(Selection selection : getActiveSelections()){
            selection.switchPricing(credit);
        }
    }    
}
