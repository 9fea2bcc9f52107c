/*
 * Builds, in its constructor, the list of item buttons for the shortcut items returned by the web
 * service. Each button gets a one-unit Selection for its item and the item's menu, plus the given
 * font, menu and course, seat and quantity selectors. exist becomes true only when the response
 * holds mappables and is not a Status. Any exception is logged and leaves the list with whatever
 * buttons were added before it.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Font;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class Shortcuts extends ArrayList<ItemButton> {
    protected ArrayList<Item> shortcuts = new ArrayList();
    protected ResponseEventMessage response;
    protected boolean exist;
    
    public Shortcuts(CourseSeatSelector courseSelector, CourseSeatSelector seatSelector, CourseSeatSelector quantitySelector, Menu menu, Font font) {
        try {        
            response = FormManager.WSSERVICE.getRequest("/ui/item/shortcut");

            // A Status response or an empty mappable list leaves the list empty and exist false.
            if(response != null && !(response.getMappable() instanceof Status) && !response.getMappables().isEmpty()) {
                exist = true;
                for(Mappable m : response.getMappables()) {
                    // Every mappable is cast to Item, so a response of another type ends in the
                    // logged exception.
                    shortcuts.add((Item)m);
                }

                for(Item shortcut : shortcuts) {
                    Selection selection = new Selection();
                    selection.setItem(shortcut.getId());
                    selection.setMenu(shortcut.getMenu());
                    selection.setQuantity(1);

                    ItemButton button = new ItemButton(shortcut, selection);
                    // Items that are not valid are still listed, but their buttons are disabled.
                    if(!shortcut.isValid()) {
                        button.setEnabled(false);
                    }
                    button.setFont(font);
                    button.setMenu(menu);
                    button.setCourseSelector(courseSelector);
                    button.setSeatSelector(seatSelector);
                    button.setQuantitySelector(quantitySelector);
                    add(button);
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }
}
