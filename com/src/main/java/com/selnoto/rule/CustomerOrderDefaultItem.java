/*
 * Stores a rule's settings as string params: one default item id plus numbered lists of area ids
 * and order types. Each list setter removes its own prefixed keys and rewrites the list from 1
 * under the params lock. Each list getter reads upward from 1 and stops at the first missing key,
 * so a list is only read correctly while its numbering has no gaps. The item and area getters
 * resolve the stored ids against the store passed in.
 */
package com.selnoto.rule;

import com.selnoto.Area;
import com.selnoto.MainItem;
import com.selnoto.Store;

import java.util.Enumeration;
import java.util.Vector;

public class CustomerOrderDefaultItem extends Rule {
    
    /**
     * Returns the default item.
     * 
     * @param store store
     * 
     * @return the default item.
     */
    public MainItem getDefaultItem(final Store store){
        String itemId = getParam("DEFAULT_ITEM_ID");
        // Returns null when the id is unset; a non-numeric id throws NumberFormatException, and an
        // item of another type fails the cast.
        return itemId == null ? null : (MainItem) store.getItem(Long.parseLong(itemId));
    }

    /**
     * Sets the default item.
     * 
     * @param item item
     */
    public void setDefaultItem(final MainItem item){
        // A null item throws NullPointerException before any param is written.
        addParam("DEFAULT_ITEM_ID", Long.toString(item.getId()));
    }
    
    /**
     * Returns the areas.
     * 
     * @param store store
     * 
     * @return the areas.
     */
    public Vector<Area> getAreas(final Store store) {
        Vector<Area> areas = new Vector<Area>();
        Vector<String> ids = new Vector<String>();
        // The scan stops at the first gap: with AREA_ID_1, AREA_ID_2 and AREA_ID_4 set, only the
        // first two ids are read.
        for (int i=1; ;i++){
            String id = getParam("AREA_ID_" + i);
            if (id != null){
                ids.addElement(id);
            } else {
                break;
            }
        }
        if (!ids.isEmpty()){
            // Results follow the store's area order, not the param numbering, and stored ids with
            // no matching area are dropped.
            for (Enumeration<Area> e = store.getAreas(); e.hasMoreElements();) {
                Area area = e.nextElement();
                if (ids.contains(Long.toString(area.getId()))){
                    areas.addElement(area);
                }
            }
        }
        return areas;
    }

    /**
     * Sets the areas.
     * 
     * @param areas areas
     */
    public void setAreas(final Vector<Area> areas){
        synchronized (params){
            int i = 1;
            // Old keys go first so a shorter list leaves no stale entries: replacing three areas
            // with one leaves only AREA_ID_1.
            for (String key : getParamKeys("AREA_ID_")){
                removeParam(key);
            }
            for (Enumeration<Area> e = areas.elements(); e.hasMoreElements();) {
                Area area = e.nextElement();
                addParam("AREA_ID_" + i++, Long.toString(area.getId()));
            }
        }
    }
    
    /**
     * Returns the order types.
     * 
     * @return the order types.
     */
    public Vector<Integer> getOrderTypes() {
        Vector<Integer> orderTypes = new Vector<Integer>();
        for (int i=1; ;i++){
            String type = getParam("ORDER_TYPE_" + i);
            if (type != null){
                // Each value must parse as an integer, or NumberFormatException is thrown.
                orderTypes.addElement(Integer.valueOf(type));
            } else {
                break;
            }
        }
        return orderTypes;
    }
    
    /**
     * Sets the order types.
     * 
     * @param orderTypes order types
     */
    public void setOrderTypes(final Vector<Integer> orderTypes){
        synchronized (params){
            int i = 1;
            for (String key : getParamKeys("ORDER_TYPE_")){
                removeParam(key);
            }
            for (Enumeration<Integer> e = orderTypes.elements(); e.hasMoreElements();) {
                Integer type = e.nextElement();
                addParam("ORDER_TYPE_" + i++, type.toString());
            }
        }
    }
        
}
