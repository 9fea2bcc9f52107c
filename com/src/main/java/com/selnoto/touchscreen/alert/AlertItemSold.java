/*
 * Builds and queues the item-sold alert raised when a selection is sold at a terminal. send runs
 * only when the alert is enabled and its params hold a key of ITEM_ID_ followed by the sold item's
 * id, so the params also act as the set of watched items. It then queues an email to To/Cc/Bcc and
 * a message to the SMS address, each only when that address is available. getItemId resolves the
 * item id through the store's menu. getString fills the locale-specific templates with the params
 * plus store, terminal, user, order, quantity, price and selection name.
 */
package com.selnoto.touchscreen.alert;

import com.selnoto.Item;
import com.selnoto.Selection;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.EmailManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SettableId;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Hashtable;

public class AlertItemSold extends com.selnoto.alert.AlertItemSold implements SettableId {
    
    public AlertItemSold() {
        super(new AlertSystemParams());
    }

    /**
     * An id of -1 leaves the current id unchanged.
     */
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    public String getSubject(Store store, Terminal terminal, User user, Selection selection, int quantity, long price, boolean sms) {
        String subject = super.getSubject(Selnoto.getResourceBundleLocale(user), sms);
        return getString(subject, store, terminal, user, selection, quantity, price);
    }

    public String getBody(Store store, Terminal terminal, User user, Selection selection, int quantity, long price, boolean sms) {
        String body = super.getBody(Selnoto.getResourceBundleLocale(user), sms);
        return getString(body, store, terminal, user, selection, quantity, price);
    }

    public String getString(String string, Store store, Terminal terminal, User user, Selection selection, int quantity, long price) {

        Hashtable<String, String> p = new Hashtable<String, String>();
        for (String key : this.params.getParamKeySet()) {
            p.put(key, this.params.getParam(key));
        }
        
        // Fixed keys are put after the params and override any param with the same name.
        p.put("STORE_NAME", store.getName());
        p.put("TERMINAL_NAME", terminal.getName());
        p.put("USER_NAME", user.getName());
        p.put("ORDER_NAME", selection.getOrder().getName());
        p.put("QUANTITY", Integer.toString(quantity));
        // The price arrives as a long amount and is shown through Formatter.formatAmount rather
        // than printed raw.
        p.put("PRICE", Formatter.formatAmount(price));
        p.put("SELECTION_NAME", selection.getNameIncludingMultiplierAndPrefix());
        
        return getString(string, p);
    }
    
    public void send(Store store, Terminal terminal, User user, Selection selection, int quantity, long price) {
        
        // For a selection whose item id is 42 the key checked is ITEM_ID_42. When the id cannot be
        // resolved the key becomes ITEM_ID_-1.
        if (!isDisabled() && params.containsKey("ITEM_ID_" + getItemId(selection, store))) {

            EmailManager emailManager = Manager.getEmailManager();

            if (emailManager != null) {

                ResourceBundle resource = ResourceBundle.getInstance();

                if (isEmailAddressAvailable()) {
                    emailManager.addEmail(getTo(), getCc(), getBcc(),
                            getSubject(store, terminal, user, selection, quantity, price, false),
                            getBody(store, terminal, user, selection, quantity, price, false),
                            resource.getString("ALERT_EMAIL"));
                }

                if (isSmsAvailable()) {
                    emailManager.addEmail(getSms(), null, null,
                            getSubject(store, terminal, user, selection, quantity, price, true),
                            getBody(store, terminal, user, selection, quantity, price, true),
                            resource.getString("ALERT_EMAIL"));
                }
            }
        }
    }

    /**
     * Returns the id as a string, or "-1" when the selection is null, its menu is not in the
     * store, or the menu has no item for its recipe.
     */
    public String getItemId(Selection sel, Store store) {
        long itemId = -1;
        if (sel != null) {
            Menu menu = (Menu) store.getMenu(sel.getMenuId());
            if (menu != null) {
                // A selection without a recipe is treated as a combo and must be a ComboSelection,
                // or the cast throws ClassCastException. Its reference id is then used as the item
                // id.
                if (sel.getRecipe() == null) {
                    ComboSelection comboSelection = (ComboSelection)sel;
                    itemId = comboSelection.getRefId();
                } else {
                    Item item = menu.getItem(sel.getRecipe());
                    if (item != null) {
                        itemId = item.getId();
                    }
                }
            }
        }
        return String.valueOf(itemId);
    }
}
