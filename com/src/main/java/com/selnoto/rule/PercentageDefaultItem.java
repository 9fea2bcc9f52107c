/*
 * Keeps a percentage, a rounding method and numbered lists of area ids, order types and tax names
 * in the rule's string params. Each list setter clears its prefix and renumbers from 1 under the
 * params lock. Each list getter reads from 1 until the first missing key. Areas and taxes are
 * resolved against the store passed in, areas by numeric id and taxes by name.
 */
package com.selnoto.rule;

import com.selnoto.Area;
import com.selnoto.Store;
import com.selnoto.Tax;

import java.util.Enumeration;
import java.util.Vector;

public class PercentageDefaultItem extends Rule {
    
    /**
     * Returns the percentage.
     * 
     * @return the percentage
     */
    public int getPercentage(){
        // Throws NumberFormatException when PERCENTAGE is unset, so setPercentage must run before
        // this is read.
        return Integer.parseInt(getParam("PERCENTAGE"));
    }
    
    /**
     * Sets the percentage.
     * 
     * @param percentage percentage
     */
    public void setPercentage(final int percentage){
        addParam("PERCENTAGE", Integer.toString(percentage));
    }    
    
    /**
     * Returns the rounding method.
     * 
     * @return the rounding method.
     */
    public int getRoundingMethod(){
       // Throws NumberFormatException when ROUNDING_METHOD is unset, as getPercentage does for its
       // key.
       return Integer.parseInt(getParam("ROUNDING_METHOD"));
    }

    /**
     * Sets the rounding method.
     * 
     * @param roundingMethod rounding method
     */
    public void setRoundingMethod(final int roundingMethod){
       addParam("ROUNDING_METHOD", Integer.toString(roundingMethod));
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
        // With AREA_ID_1 and AREA_ID_3 set, only the first id is read, because AREA_ID_2 ends the
        // scan.
        for (int i=1; ;i++){
            String id = getParam("AREA_ID_" + i);
            if (id != null){
                ids.addElement(id);
            } else {
                break;
            }
        }
        // With no stored ids the store's areas are not enumerated and an empty vector is returned.
        if (!ids.isEmpty()){
            for (Enumeration<Area> e = store.getAreas(); e.hasMoreElements();) {
                Area area = e.nextElement();
                // Ids are compared as decimal strings: an area with id 15 matches the stored "15".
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
            // Old keys are removed first so a shorter list leaves no stale higher-numbered
            // entries.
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
        // Each value must parse as an integer, or NumberFormatException is thrown.
        for (int i=1; ;i++){
            String type = getParam("ORDER_TYPE_" + i);
            if (type != null){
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
    
    /**
     * Returns the taxes.
     * 
     * @param store store
     * 
     * @return the taxes.
     */
    public Vector<Tax> getTaxes(final Store store) {
        Vector<Tax> taxes = new Vector<Tax>();
        Vector<String> names = new Vector<String>();
        // Tax names are collected in order until the first missing TAX_NAME_ number.
        for (int i=1; ;i++){
            String taxName = getParam("TAX_NAME_" + i);
            if (taxName != null){
                names.addElement(taxName);
            } else {
                break;
            }
        }
        if (!names.isEmpty()){
            for (Enumeration<Tax> e = store.getTaxes(); e.hasMoreElements();) {
                Tax tax = e.nextElement();
                // Names are matched exactly with equals; a name stored twice still adds each store
                // tax at most once.
                if (names.contains(tax.getName())){
                    taxes.addElement(tax);
                }
            }
        }
        return taxes;
    }

    /**
     * Sets the taxes.
     * 
     * @param taxes taxes
     */
    public void setTaxes(final Vector<Tax> taxes){
        synchronized (params){
            int i = 1;
            // Clearing and rewriting share one lock, so another block locking params cannot run
            // between them.
            for (String key : getParamKeys("TAX_NAME_")){
                removeParam(key);
            }
            for (Enumeration<Tax> e = taxes.elements(); e.hasMoreElements();) {
                Tax tax = e.nextElement();
                addParam("TAX_NAME_" + i++, tax.getName());
            }
        }
    }
 
}
