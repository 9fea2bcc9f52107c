/*
 * Builds a stock snapshot for a GET with no further path tokens. Every menu that is not disabled
 * and is valid at the current time is walked section by section, recursing into nested sections.
 * Each item that has a stock count lands in either the not-available list or the available list of
 * one Availability object, which becomes the response. Items with no count are left out, and any
 * other request gets a null response.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Item;
import com.selnoto.Section;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.AvailabilityItem;

import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class AvailabilityRest  {

    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, StringTokenizer urlTokenizer) {
        UIResponseEventMessage responseEventMessage = null;

        
        // An extra path token or a non-GET method leaves the response null.
        if(!urlTokenizer.hasMoreElements()){
            if(requestEventMessage.isGet()) {
                responseEventMessage = availability(requestEventMessage, store);
            }
        }
        
        return responseEventMessage;
    }    
    
    private static UIResponseEventMessage availability(UIRequestEventMessage requestEventMessage, Store store) {
        // The time is taken once, so all menus are judged against the same instant.
        Date now = new Date();
        Availability availability = new Availability();
        Enumeration menus = store.getMenus();
        while (menus.hasMoreElements()) {
            Menu menu = (Menu)menus.nextElement();
            if(!menu.isDisabled() &&  menu.isValid(now)) {
                for (Section section : menu.getSections()) {
                    // Each section is cast to the touchscreen Section type before the recursive
                    // walk.
                    getAvailability((com.selnoto.touchscreen.Section)section, availability, store);
                }
            }
        }
        
        return Application.generateResponseMessage(requestEventMessage, availability);
    }
    
    private static void getAvailability(com.selnoto.touchscreen.Section section, Availability availability, Store store) {

        // Items are handled before child sections, so a parent's items come ahead of its
        // children's items in both lists.
        Enumeration items = section.getItems();
        while (items.hasMoreElements()) {
            Item item = (Item)items.nextElement();
            Integer available = item.getAvailable();
            
            // Stored availability is in hundredths; negative values count as none left
            available = available == null ? null : new Integer(available < 0 ? 0 : (int)Math.floor(available/100.0));
            // Example: a stored 250 becomes floor(2.5) = 2 and goes to the available list; 99
            // becomes 0 and -5 is clamped to 0, so both go to notAvailable; a null count is
            // skipped.
            if (available != null) {
                if (available.intValue() == 0) {
                    availability.notAvailable.add(new AvailabilityItem(item));
                } else {
                    availability.availability.add(new AvailabilityItem(item));
                }
            }
        }

        // The recursion goes as deep as the sections nest, and all levels add to the same
        // Availability object.
        for (Section s : section.getSections()) {
            getAvailability((com.selnoto.touchscreen.Section)s, availability, store);
        }
    }    
}
