/*
 * Modal for editing item availability: tapping an item in the menu opens an editor, and the result
 * is written to the item and its button. A flag records whether any value really changed, and
 * closing refreshes Availability86 only when the close succeeds and that flag is set. show sizes
 * the content to 95% of the modal area.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.ItemButton;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.util.ResourceBundle;

public class EditAvailability extends Container {

    /**
     * Once set it stays true for the life of the dialog.
     */
    private boolean availabilityChanged = false;

    private EditAvailability(int width, int height) {
        super(new BorderLayout());

        SelnotoButton ok = SelnotoButton.Builder.ok()
                .addActionListener(ev -> close()).build();        

        // Takes the OK button's height and vertical margins off the menu height so both fit in the
        // content area.
        height = height - ok.getPreferredH() -  ok.getStyle().getVerticalMargins();

        add(BorderLayout.CENTER, new Menu((item, itemButton) -> processAvailability(item, itemButton),
                true, 
                false,
                false,
                width,
                height));

        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
    }
    
    /**
     * A null result leaves everything as it was, and -1 becomes null. With a previous 5, a result
     * of -1 clears the value and sets the flag, while a result of 5 writes 5 again without setting
     * it.
     */
    private void processAvailability(Item item, ItemButton itemButton) {
        
        Integer available = item.getAvailable();
        Long newAvailable = FormManager.editAvailability(item.getName(), item.getRecipe(), item.getAvailable());
        if (newAvailable != null) {
            if (newAvailable == -1L) {
                newAvailable = null;
            }
            if (itemButton != null) {
                itemButton.setAvailable(newAvailable == null ? null : newAvailable.intValue());
            }
        
            item.setAvailable(newAvailable == null ? null : newAvailable.intValue());
            
            if (!availabilityChanged && ((available == null && newAvailable != null) || (newAvailable == null && available != null) || 
                    (newAvailable != null && available != null && newAvailable.longValue() != available.longValue()))) {
               availabilityChanged = true;
            }
        }
    }
    
    /**
     * Utilities.close reports whether the dialog actually closed; the refresh runs only then.
     */
    private void close() {
        boolean closed = Utilities.close(this);
        if (closed && availabilityChanged) {
            Availability86.update();
        }
    }
    
    public static void show() {

        EditAvailability editAvailability = new EditAvailability(Modal.getContentWidthFromPercentage(.95f), Modal.getContentHeightFromPercentage(.95f));
        Modal modal = new Modal(ResourceBundle.getInstance().getString("AVAILABILITY"), editAvailability);
        // The X button goes through the same close path, so changes are still refreshed.
        modal.setXListener(ev -> editAvailability.close());
        modal.show(95, 95);
    }
}
