/*
 * Implements an "X for Y" selection discount: among qualifying single-quantity selections of an
 * order, each complete run of X items yields X minus Y free ones, picked starting from the
 * cheapest charge level. Rule parameters hold the target item and menu ids, X, Y and the option
 * flags, and changes to remote-id parameters drop the cached results. isApplied first calls
 * generateCache, which sorts the order's active selections into charge buckets, optionally split
 * by selection group and by recipe or reference id, and then memoizes its answer per selection
 * remote id. getCharge uses that answer to zero the charge or cut it down to the part above the
 * per-item free-amount limit.
 */
package com.selnoto.rule;

import com.selnoto.CustomerOrder;
import com.selnoto.CustomerOrderTax;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.Menu;
import com.selnoto.Selection;
import com.selnoto.Store;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class XForY extends Rule implements SelectionChargeRule {

    /**
     * Item and menu ids are stored as parameters keyed by these prefixes plus the id, with the id
     * itself as the value, so lookups and removals go by key.
     */
    public static String ITEM_ID_PARAM_PREFIX = "ITEM_ID_";
    public static String MENU_ID_PARAM_PREFIX = "MENU_ID_";

    /**
     * Whole-order buckets used when grouping is off; null means not built yet, and generateCache
     * builds all three cache fields together only while this is null.
     */
    protected Cache cache = null;
    /**
     * One cache per selection group remote id, filled only when GROUP_ITEMS is true;
     * cacheIsApplied memoizes isApplied answers by selection remote id.
     */
    protected Hashtable<String, Cache> cacheBySelectionGroup = null;
    protected Hashtable<String, Boolean> cacheIsApplied = null;

    // <editor-fold defaultstate="collapsed" desc="Params operations">
    public boolean contains(MainItem item) {
        return contains(item.getId());
    }
    
    @Override
    public boolean contains(long id) {
        return getParam(ITEM_ID_PARAM_PREFIX + id) != null;
    }

    public void addItem(MainItem item) {
        addItem(item.getId());
    }

    public void addItem(long id) {
        addParam(ITEM_ID_PARAM_PREFIX + id, Long.toString(id));
    }
    
    public void removeItem(MainItem item) {
        removeItem(item.getId());
    }

    public void removeItem(long id) {
        removeParam(ITEM_ID_PARAM_PREFIX + id);
    }
    
    /**
     * Resolves each stored item id through the store and skips ids the store does not return; the
     * params lock is held so the key set stays fixed while it is walked. Values written by addItem
     * are decimal ids, so Long.parseLong accepts them.
     */
    public Enumeration getItems(Store store){
        synchronized (params) {
            Vector items = new Vector();
            for(String key : getParamKeys(ITEM_ID_PARAM_PREFIX)){
                String itemId = getParam(key);
                MainItem item = (MainItem) store.getItem(Long.parseLong(itemId));
                if(item != null){
                    items.addElement(item);
                }
            }
            return items.elements();
        }
    }

    public boolean contains(Menu menu) {
        return containsMenu(menu.getId());
    }
    
    @Override
    public boolean containsMenu(long id) {
        return getParam(MENU_ID_PARAM_PREFIX + id) != null;
    }

    public void addMenu(Menu menu) {
        addMenu(menu.getId());
    }

    public void addMenu(long id) {
        addParam(MENU_ID_PARAM_PREFIX + id, Long.toString(id));
    }
    
    public void removeMenu(Menu menu) {
        removeMenu(menu.getId());
    }

    public void removeMenu(long id) {
        removeParam(MENU_ID_PARAM_PREFIX + id);
    }
    
    public Enumeration getMenus(Store store){
        synchronized (params) {
            Vector menus = new Vector();
            for(String key : getParamKeys(MENU_ID_PARAM_PREFIX)){
                String menuId = getParam(key);
                Menu menu = store.getMenu(Long.parseLong(menuId));
                if(menu != null){
                    menus.addElement(menu);
                }
            }
            return menus.elements();
        }
    }

    /**
     * An unset X reads as 0, and isApplied needs X greater than Y, so the rule applies to nothing
     * until X is set.
     */
    public int getX() {
        String x = getParam("X");
        return x == null ? 0 : Integer.parseInt(x);
    }

    public void setX(int x) {
        addParam("X", Integer.toString(x));
    }

    /**
     * Y also defaults to 0; with Y at 0 every position satisfies the first-pass test in isApplied,
     * so whole runs of X become free.
     */
    public int getY() {
        String y = getParam("Y");
        return y == null ? 0 : Integer.parseInt(y);
    }

    public void setY(int y) {
        addParam("Y", Integer.toString(y));
    }

    public void setFreeItemsTaxable(boolean freeItemsTaxable){
        addParam("FREE_ITEMS_TAXABLE", Boolean.valueOf(freeItemsTaxable).toString());
    }
    
    /**
     * Boolean.parseBoolean gives false for a missing parameter, so this flag and the matching and
     * grouping flags all default to false.
     */
    @Override
    public boolean isFreeItemsTaxable() {
        return Boolean.parseBoolean(getParam("FREE_ITEMS_TAXABLE"));
    }

    public void setMatchItems(boolean matchItems){
        addParam("MATCH_ITEMS", Boolean.valueOf(matchItems).toString());
    }
    
    public boolean isMatchItems(){
        return Boolean.parseBoolean(getParam("MATCH_ITEMS"));
    }

    public void setGroupItems(boolean groupItems){
        addParam("GROUP_ITEMS", Boolean.valueOf(groupItems).toString());
    }

    public void setFreeAmountLimitPerItem(long limit){
        addParam("FREE_AMOUNT_LIMIT", Long.toString(limit));
    }

    public boolean hasFreeAmountLimitPerItem(){
        return getParam("FREE_AMOUNT_LIMIT") != null;
    }

    /**
     * Call hasFreeAmountLimitPerItem first: with no limit stored, Long.parseLong receives null and
     * throws NumberFormatException.
     */
    public long getFreeAmountLimitPerItem(){
        return Long.parseLong(getParam("FREE_AMOUNT_LIMIT"));
    }

    public void removeFreeAmountLimitPerItem(){
        removeParam("FREE_AMOUNT_LIMIT");
    }

    public boolean isGroupItems(){
        return Boolean.parseBoolean(getParam("GROUP_ITEMS"));
    }

    @Override
    public String addParam(String key, String value) {
        // Only remote-id keys drop the cache, since the qualifying check and the key count in
        // isApplied read them; changing X, Y or a flag leaves cached results in place until
        // clearCache runs.
        String oldValue = super.addParam(key, value);
        if (key.startsWith(Rule.REMOTE_ID_PARAM_PREFIX)) {
            clearCache();
        }
        return oldValue;
    }

    @Override
    public boolean removeAllParams() {
        boolean removedAny = super.removeAllParams();
        clearCache();
        return removedAny;
    }

    @Override
    public String removeParam(String key) {
        String value = super.removeParam(key);
        if (key.startsWith(Rule.REMOTE_ID_PARAM_PREFIX)) {
            clearCache();
        }
        return value;
    }
    // </editor-fold>

    /**
     * Returns the charge for the selection after applying this discount.
     * @param selection Selection to check.
     * @return Charge amount.
     */
    @Override
    public long getCharge(Selection selection, boolean ignoreLoyaltyBy) {
        return getCharge(selection, ignoreLoyaltyBy, null);
    }
    
    /**
     * Returns the charge for the selection after applying this discount, using the given tax.
     */
    @Override
    public long getCharge(Selection selection, boolean ignoreLoyaltyBy, CustomerOrderTax tax) {
        // The normal charge is computed first; when the discount applies it becomes 0, or, with a
        // per-item limit, only the part above the limit. A charge of 1200 with limit 1000 yields
        // 200, while 800 with limit 1000 yields 0.
        long charge = selection.getCharge(selection.getPrice(), ignoreLoyaltyBy, false, tax);
        synchronized (params) {
            return isApplied(selection) ? 
                (hasFreeAmountLimitPerItem() && charge > getFreeAmountLimitPerItem() ? charge - getFreeAmountLimitPerItem(): 0l) 
                :charge;
        }
    }

    /**
     * Determines if the discount applies to the selection.
     * @param selection Selection to check.
     * @return Is applied or not.
     */
    @Override
    public boolean isApplied(Selection selection) {
        synchronized (params) {
            // Must come before the lookup below, because it creates cacheIsApplied when the caches
            // are null; once built it does nothing until clearCache.
            generateCache(selection.getOrder());
            boolean isApplied = false;
            Boolean cachedValue = cacheIsApplied.get(selection.getRemoteId());
            if (cachedValue == null) {
                // Only single-quantity selections whose remote id the parameters hold can qualify;
                // anything else is cached as false.
                if (selection.getQuantity() == 1 && containsValue(selection.getRemoteId())) {
                    int x = getX();
                    int y = getY();
                    Set<String> keys = getParamKeys(Rule.REMOTE_ID_PARAM_PREFIX);
                    // X must exceed Y so each run has at least one free item, and the number of
                    // remote-id parameters must reach X. With X=3, Y=2 and only two remote ids,
                    // nothing applies.
                    if ((x > y) && (keys.size() >= x)) {
                        isApplied = isApplied(selection, x, y);
                    }
                }
                cacheIsApplied.put(selection.getRemoteId(), isApplied);
            } else {
                isApplied = cachedValue;
            }
            return isApplied;
        }
    }

    /**
     * Determines if the discount applies to the selection.
     * @param selection Selection to check.
     * @param x X value.
     * @param y Y value.
     * @return Is applied or not.
     */
    private boolean isApplied(Selection selection, int x, int y) {
        synchronized (params){
            boolean isApplied = false;
            Charges charges = null;
            // With grouping on, a selection outside any selection group, or whose group has no
            // cache, gets no charges and is not applied.
            if(isGroupItems()){
                if(selection.hasSelectionGroupRemoteId()){
                    String remoteId = selection.getSelectionGroupRemoteId();
                    Cache c = cacheBySelectionGroup.get(remoteId);
                    if(c != null){
                        charges = getCharges(selection, c);
                    }
                }
            }
            else{
                charges = getCharges(selection, cache);
            }
            // free is X-Y per complete run of X. Example: X=3, Y=2 and count 7 give 1*(7-1)/3 = 2
            // free items.
            if(charges != null && charges.count >= x){
                int free = (x - y) * (charges.count - charges.count % x) / x;
                // Buckets are visited lowest charge first, as TreeMap keys ascend; inside each
                // bucket, positions whose index modulo X is Y or more take a free slot, until none
                // remain or the target is found. With X=3, Y=2 and one bucket of 7, positions 2
                // and 5 take both slots.
                Iterator iter = charges.charges.values().iterator();
                while (iter.hasNext() && (free > 0) && !isApplied) {
                    Vector sels = (Vector)iter.next();
                    for(int pos = 0; pos < sels.size() && (free > 0) && !isApplied; pos++){
                        if(pos % x > y -1){
                            Selection sel = (Selection) sels.elementAt(pos);
                            free--;
                            if(sel.getRemoteId().equals(selection.getRemoteId())){
                                isApplied = true;
                            }
                        }
                    }
                }
                // Slots still left, as when buckets hold fewer than X selections, go to the other
                // positions, scanning each bucket from its end, cheapest bucket first. Example:
                // X=3, Y=2 with buckets of 2, 2 and 3 give 2 slots; the first pass takes position
                // 2 of the third bucket, this pass position 1 of the first.
                if(!isApplied && (free > 0)){
                    iter = charges.charges.values().iterator();
                    while (iter.hasNext() && (free > 0) && !isApplied) {
                        Vector sels = (Vector)iter.next();
                        for(int pos = sels.size() - 1; pos >= 0 && (free > 0) && !isApplied; pos--){
                            if(pos % x <= y - 1){
                                Selection sel = (Selection) sels.elementAt(pos);
                                free--;
                                if(sel.getRemoteId().equals(selection.getRemoteId())){
                                    isApplied = true;
                                }
                            }
                        }
                    }
                }
            }
            return isApplied;
        }
    }

    /**
     * Generate discount cache for the entire order.
     * @param order Order.
     */
    @Override
    public void generateCache(CustomerOrder order) {
        synchronized (params){
            // Builds only once; later calls with a different order reuse the first order's buckets
            // until clearCache runs.
            if(cache == null){
                cache = new Cache();
                cacheBySelectionGroup = new Hashtable();
                cacheIsApplied = new Hashtable();
                for(MainSelection s : order.getActiveSelections()){
                    // When the order uses the new calculation only qualifying single-quantity
                    // selections fill the buckets; otherwise every active selection is counted,
                    // which feeds into how many items are free.
                    if((s.getQuantity() == 1 && containsValue(s.getRemoteId())) ||
                            !order.isNewXForYCalc()){
                        if(isGroupItems()){
                            // With grouping on, selections without a selection group are left out
                            // entirely.
                            if(s.hasSelectionGroupRemoteId()){
                                String remoteId = s.getSelectionGroupRemoteId();
                                Cache c = cacheBySelectionGroup.get(remoteId);
                                if(c == null){
                                    c = new Cache();
                                    cacheBySelectionGroup.put(remoteId, c);
                                }
                                generateCache(s, c);
                            }
                        }
                        else{
                            generateCache(s, cache);
                        }
                    }
                }
            }
        }
    }

    /**
     * Generate discount cache for the selection.
     * @param sel Selection.
     * @param cache Cache.
     */
    private void generateCache(Selection sel, Cache cache){
        synchronized (params){
            // The bucket key is the charge from getCharge with both flags false; equal charges
            // share one vector kept in arrival order, and count holds the total.
            Long c = sel.getCharge(sel.getPrice(), false, false);
            Charges charges = getCharges(sel, cache);
            // Null means matching is on and the selection has neither a recipe nor a reference id,
            // so it is not counted.
            if (charges == null) {
                return;
            }
            Vector<Selection> sels = (Vector)charges.charges.get(c);
            if (sels == null) {
                sels = new Vector<Selection>();
                charges.charges.put(c, sels);
            }
            sels.addElement(sel);
            charges.count++;
        }
    }

    /**
     * Get charges for the selection.
     * @param sel Selection.
     * @param cache Cache.
     * @return Charges.
     */
    private Charges getCharges(Selection sel, Cache cache){
        synchronized (params) {
            Charges charges = null;
            // With matching on, selections pool by recipe id, or by reference id when there is no
            // recipe and the id is not -1; otherwise all share one bucket set. Missing entries are
            // created on request, so lookups can add empty ones.
            if(isMatchItems()){
                if (sel.getRecipe() != null) {
                    Long recipeId = sel.getRecipe().getId();
                    charges = cache.chargesByRecipeId.get(recipeId);
                    if (charges == null) {
                        charges = new Charges();
                        cache.chargesByRecipeId.put(recipeId, charges);
                    }
                }
                else if(sel.getRefId() != -1){
                    Long refId = sel.getRefId();
                    charges = cache.chargesByRefId.get(refId);
                    if (charges == null) {
                        charges = new Charges();
                        cache.chargesByRefId.put(refId, charges);
                    }
                }
            }
            else{
                charges = cache.charges;
            }
            return charges;
        }
    }

    /**
     * Deletes all current cached values computed by this discount.
     */
    @Override
    public void clearCache() {
        // The next isApplied or generateCache call rebuilds all three from the order it receives.
        synchronized (params){
            cache = null;
            cacheBySelectionGroup = null;
            cacheIsApplied = null;
        }
    }
    
    /**
     * Cache manager.
     */
    protected class Cache {
        /**
         * getCharges uses charges when matching is off and one of the two id maps when it is on.
         */
        Charges charges;
        Hashtable<Long, Charges> chargesByRecipeId;
        Hashtable<Long, Charges> chargesByRefId;
        
        Cache(){
            charges = new Charges();
            chargesByRecipeId = new Hashtable();
            chargesByRefId = new Hashtable();
        }
    }
    
    /**
     * Charges manager.
     */
    protected class Charges {
        /**
         * Charge amount mapped to the selections with that charge, in ascending key order; count
         * totals the selections across all vectors.
         */
        TreeMap<Long, Vector<Selection>> charges;
        int count;
        
        Charges() {
            charges = new TreeMap<Long, Vector<Selection>>();
            count = 0;
        }
    }
    
}
