/*
 * Represents a kitchen display announcer. It reads the ids of dependent displays and links them,
 * and it finds the store terminal whose numeric id is held in its URL. From that terminal's "SUM_"
 * parameters it collects recipes and preparations for a summary, and it blocks the deletion of any
 * recipe or area it still uses.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.Serializable;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class KitchenDisplay extends Announcer {
    
    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        List<String> dependentAnnouncerList;
        // A missing "dependentAnnouncers" key is treated as an empty list, so no dependents are
        // added.
        if(map.get("dependentAnnouncers") == null) {
            dependentAnnouncerList = new ArrayList<String>();
        }else {
            dependentAnnouncerList = (List<String>)map.get("dependentAnnouncers");
        }
        for(String acId : dependentAnnouncerList) {
            // Each id string is resolved through the factory as a KitchenDisplay before it is
            // linked as a dependent.
            addDependent(factory.get(KitchenDisplay.class, acId));
        }        
    }

    public Terminal getTerminal(Store s) {
        Terminal t = null;
        // The URL must be a non-empty numeric string. Otherwise no terminals are searched and null
        // is returned.
        if(getURL() != null && !getURL().isEmpty() && StringUtils.isNumeric(getURL())) {
            Enumeration e = s.getTerminals();
            
            while(e.hasMoreElements()) {
                Terminal tc = (Terminal)e.nextElement();
                // For example, URL "12" matches the terminal whose id is 12. If no terminal
                // matches, null is returned.
                if(tc.getId() == Long.parseLong(getURL())) {
                    t = tc;
                    break;
                }
            }
        }
        return t;
    }

    public ArrayList<Serializable> getSummaryItems(Store s, Terminal t) {
        // Build set of summary item keys
        TreeSet<String> keys = new TreeSet<String>(t.getParamKeySet("SUM_"));
        ArrayList<Serializable> items = new ArrayList<Serializable>(keys.size());
        // The keys come from a TreeSet, so items are added in key order. A key ending "_R" is
        // looked up as a recipe and one ending "_P" as a preparation, with the parameter value
        // parsed as the id. For example, "SUM_1_R" with value "42" adds recipe 42. Unknown ids and
        // other suffixes are skipped.
        for (String key : keys) {
            if (key.endsWith("_R")) {
                Recipe r = s.getRecipe(Long.parseLong(t.getParam(key)));
                if (r != null) {
                    items.add(r);
                }
            } else if (key.endsWith("_P")) {
                Preparation p = s.getPreparation(Long.parseLong(t.getParam(key)));
                if (p != null) {
                    items.add(p);
                }
            }            
        }
        return items;
    }

    @Override
    public void deleting(EventObject e) throws DeleteVetoException {
        Object obj = e.getSource();
        // A recipe or area still held in this display's recipes or areas vetoes the deletion, and
        // the message names both the item and this display.
        if(obj instanceof Recipe && recipes.contains((Recipe)obj)) {
            String[] parms = {((Recipe)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("KITCHEN_DISPLAY_RECIPE_X_IS_PART_OF_KITCHEN_DISPLAY_Y", parms));
        }else if(obj instanceof Area  && areas.contains((Area)obj)) {
            String[] parms = {((Area)obj).getName(), getName()};
            throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("KITCHEN_DISPLAY_AREA_X_IS_PART_OF_KITCHEN_DISPLAY_Y", parms));        
        }
    }

}
