package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An item that can carry default side items.
 */
public class MainItem extends Item implements DeleteVetoListener {
    /**
     * Order is kept and can be changed with moveTo.
     */
    protected Vector<SideItem> defaultSides = new Vector<SideItem>();    
    
    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        List<String> sideItemList;
        if(map.get("defaultSides") == null) {
            sideItemList = new ArrayList<String>();
        }else {
            sideItemList = (List<String>)map.get("defaultSides");
        }
        // Drop default sides that are no longer listed
        ArrayList<SideItem> l = new ArrayList<SideItem>();
        // Removals are collected first, because removing from the Vector while iterating over it
        // would throw ConcurrentModificationException.
        for(SideItem si : defaultSides) {
            if(!sideItemList.contains(Long.toString(si.getId()))) {
                l.add(si);
            }
        }
        for(SideItem si : l) {
            remove(si);
        }
        // Ids are resolved against the map's "@url". add ignores nulls and sides already present,
        // so existing sides keep their position and new ones are appended.
        for (String siId : sideItemList) {
            add(factory.get(SideItem.class, siId, factory.getString(map, "@url")));            
        }        
        // This runs after stale sides are dropped. A count below the number of listed sides
        // throws here, and the old count is kept. A missing value is ignored the same way.
        try {
            setSideCount(factory.getInteger(map, "sideCount"));
        }catch(Exception e) {            
        }
    }

    @Override
    public Map write(final MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        if(!defaultSides.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("defaultSides", list);
            for(SideItem type : defaultSides) {
                list.add(Long.toString(type.getId()));
            }            
        }
        return map;
    }

    /** Adds a sideItem to the vector.
     * @param si Side item to be added to the vector of sides.
     */
    public synchronized void add(SideItem si) {
        if (si != null && !defaultSides.contains(si)) {
            defaultSides.addElement(si);
            // Keeps sideCount at least the number of default sides, the rule that setSideCount
            // enforces.
            if (defaultSides.size() > sideCount) {
                sideCount = defaultSides.size();
            }
            // Listening lets this item veto deleting a side while the side is listed.
            si.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /** Removes a side item from the vector of sides.
     * @param si Side item to be removed.
     */
    public synchronized void remove(SideItem si) {
        // Removing a side does not lower sideCount.
        if (defaultSides.remove(si)) {
            si.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    /** Queries the vector and checks to see if the side is in the vector of sides.
     * @param si Side item to query the vector with.
     * @return Result of the query.
     */
    public boolean contains(SideItem si) {
        return defaultSides.contains(si);
    }

    /** Finds the side item in the default sides and returns its index.
     * @param item SideItem to find in the default sides.
     * @return Index of the SideItem that was found. This returns -1 if the item is not found.
     */
    public int indexOf(SideItem item) {
        return defaultSides.indexOf(item);
    }

    /** Finds the side item in the default sides, searching from index, and returns its index.
     * @param item SideItem to find in the default sides.
     * @return Index of the SideItem that was found. This returns -1 if the item is not found.
     */
    public int indexOf(SideItem item, int index) {
        return defaultSides.indexOf(item, index);
    }

    /**
     * Negative indexes and items not in the list are ignored. With [A, B, C], moving A to 2
     * removes it to give [B, C] and inserts it to give [B, C, A]. An index beyond the size appends
     * the item.
     */
    public synchronized void moveTo(SideItem item, int index) {
        if (index >= 0) {
            int oi = indexOf(item);
            if (oi != -1 && oi != index && defaultSides.remove(item)) {
                if (index > defaultSides.size()) {
                    defaultSides.addElement(item);
                } else {
                    defaultSides.insertElementAt(item, index);
                }
                updated = true;
            }
        }
    }

    /** Sets then number of sides for this item.
     * @param sc Side Item count parameter to be set.
     * @throws Exception - If the number of sides is less than the number of
     * existing default sides.
     */
    public void setSideCount(int sc) throws Exception {
        if (sc < defaultSides.size()) {
            throw new Exception(ResourceBundle.getInstance().getString("MAINITEM_REMOVED_SIDES_B4_DECREM"));
        }
        sideCount = sc;
        updated = true;
    }

    /** Retrieves the number of default sides connected with this main item.
     * @return Primitive integer number corresponding to number of default sides.
     */
    public int getDefaultSideCount() {
        return defaultSides.size();
    }

    /** Retrieves the default sides connected to this item.
     * @return Enumeration of sides.
     */
    public Enumeration getDefaultSides() {
        return defaultSides.elements();
    }

    public void deleted(EventObject e) {
        if(e.getSource() == this) {
            // Listeners are detached before clearing, so that sides of a deleted item can be
            // deleted afterwards.
            Enumeration sides = defaultSides.elements();
            while(sides.hasMoreElements()) {
                ((SideItem)sides.nextElement()).getSerializer().removeDeleteVetoListener(this);
            }
            defaultSides.removeAllElements();
        }
        super.deleted(e);
    }

    public void deleting(EventObject e) throws DeleteVetoException {
        Object obj = e.getSource();
        // The parent's veto is checked first, so it takes precedence over the side check.
        super.deleting(e);
        if(obj instanceof SideItem && defaultSides.contains(obj)) {
            String[] parms = {((SideItem)obj).getName(), getName()};
            throw new DeleteVetoException(this,
                    ResourceBundle.getInstance().getString("MAINITEM_SIDEITEM_X_IS_PART_OF_MAINITEM_Y", parms));
        }
    }
}
