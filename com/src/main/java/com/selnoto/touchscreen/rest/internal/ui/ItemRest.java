/*
 * Routes item requests from the touchscreen UI to handlers, choosing the handler from the path
 * segments left in a tokenizer. Handlers can search the store's items by name or bar code, list
 * shortcut items, fetch one item, or change an item's price through the server. Each handler wraps
 * its result, or an error status, in a UIResponseEventMessage built by Application. The search
 * handlers share one filter: when the store parameter MENU_ORDER_TYPES is true, an item's menu
 * must exist, be valid and support the current order's type, and it must be enabled unless the
 * handler allows disabled menus.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.db.Mappable;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.ComboItem;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ItemRest {

    /**
     * Returns null when no route matches, for example a non-GET search or extra segments after
     * "shortcut", so callers must cope with null. Examples: "42/price/1500" goes to itemPrice with
     * id "42" and price "1500"; "42/force" goes to getItem with force on; "42" on a GET goes to
     * getItem with force off; no segment on a GET lists all items.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, Store store,
                                                       Terminal terminal, StringTokenizer urlTokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if (urlTokenizer.hasMoreElements()) {
            String token = urlTokenizer.nextToken();
            switch (token) {
                case "name":
                    if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                        responseEventMessage = getItemsByName(requestEventMessage, store, urlTokenizer.nextToken());
                    }
                    break;

                case "barCode":
                    if (urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                        responseEventMessage = getItemsByBarCode(requestEventMessage, store, urlTokenizer.nextToken());
                    }
                    break;

                case "shortcut":
                    // The shortcut list matches only when "shortcut" is the last segment.
                    if (!urlTokenizer.hasMoreElements() && requestEventMessage.isGet()) {
                        responseEventMessage = getShortcuts(requestEventMessage, store, terminal);
                    }
                    break;

                default:
                    // Any other first segment is taken as an item id; it is parsed later with
                    // Long.parseLong, so a non-numeric id throws NumberFormatException to the
                    // caller.
                    final String itemId = token;
                    if (urlTokenizer.hasMoreElements()) {
                        token = urlTokenizer.nextToken();
                        if (token.equals("price")) {
                            // Only the segment after "price" is read; any later segments are
                            // ignored.
                            if (urlTokenizer.hasMoreTokens() && requestEventMessage.isGet()) {
                                responseEventMessage = itemPrice(requestEventMessage, store, itemId, urlTokenizer.nextToken());
                            }
                        } else if (token.equals("force")) {
                            // Unlike the other routes, the force route does not check that the
                            // request is a GET.
                            responseEventMessage = getItem(requestEventMessage, store, itemId, true);
                        }
                    } else if (requestEventMessage.isGet()) {
                        responseEventMessage = getItem(requestEventMessage, store, itemId, false);
                    }
                    break;
            }
        } else if (requestEventMessage.isGet()) {
            responseEventMessage = getItems(requestEventMessage, store);
        }
        return responseEventMessage;
    }

    /**
     * Asks the server to set the price first, and changes the local item, sends the alert and
     * fires the activity only after the server reports success. The returned item is mapped from
     * the server's JSON reply, not taken from the local item. An unknown id gives the
     * ITEM_MENU_INVALID error, and a non-success server status gives SERVER_COMM_ERROR.
     */
    private static UIResponseEventMessage itemPrice(UIRequestEventMessage requestEventMessage,
                                                    Store store, String itemId, String price) throws Exception {
        UIResponseEventMessage responseEventMessage = null;

        boolean error = true;

        Item item = store.getItem(Long.parseLong(itemId));
        if (item == null) {
            return Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("ITEM_MENU_INVALID")));
        }
        // Captured before setPrice so the alert can report the previous price.
        long oldPrice = item.getPrice();

        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // The price string goes into the URL as given, and the request authenticates with the
        // store id and the device UDID.
        FetchResult result = FetchResult.fetchAsString(
                Rest.get(RestClient.getServerUrl(store) + "/item/" + itemId + "/price/" + price)
                        .timeout(connectTimeout)
                        .readTimeout(readTimeout)
                        .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                        .jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            error = false;

            try {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map<String, Object> data = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));

                // Parsing happens only here, after the server call, so a non-numeric price throws
                // inside the try and reaches the catch.
                item.setPrice(Long.parseLong(price));
                // The cast assumes a MainItem; a ClassCastException also lands in the catch below,
                // after the new price has already been set.
                AlertManager.sendMainItemPriceChange(store, (com.selnoto.MainItem)item, Manager.getUser(), oldPrice);
                Manager.fireActivity(new ActivityEvent(ActivityEvent.MENU_PRICE_CHANGE, item, Manager.getUser()));

                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.Item(store, factory.create(Item.class, data), false));
            } catch (Exception e) {
                // Exceptions in the parsing or mapping steps give a Status built from the
                // exception message instead of the server error, because error was already
                // cleared.
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            }
        }
        // error stays true only when the server status was not a success.
        if (error) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR")));
        }

        return responseEventMessage;
    }

    /**
     * Lists every touchscreen MainItem in the store. When MENU_ORDER_TYPES is false, no menu check
     * is made at all.
     */
    private static UIResponseEventMessage getItems(UIRequestEventMessage requestEventMessage, Store store) throws Exception{
        ArrayList<Mappable> searchItems = new ArrayList<>();

        boolean menuOrderTypes = Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"));
        Enumeration i = store.getItems();
        while (i.hasMoreElements()) {
            Item item = (Item)i.nextElement();
            if (item instanceof com.selnoto.touchscreen.MainItem) {
                if (menuOrderTypes) {
                    Menu m = (Menu)store.getMenu(item);
                    // With no current order, any order type is accepted.
                    if (m != null && !m.isDisabled() && m.isValid() && (Manager.getOrderManager().getOrder() == null || m.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {
                        searchItems.add(new SearchItem(store, (com.selnoto.touchscreen.MainItem)item));
                    }
                } else {
                    searchItems.add(new SearchItem(store, (com.selnoto.touchscreen.MainItem)item));
                }
            }
        }

        return Application.generateResponseMessage(requestEventMessage, searchItems);
    }

    /**
     * The formatter takes a product id from the scanned code, and getRecipes turns it into
     * non-disabled recipes. Every store item is then scanned once per recipe, so the cost grows
     * with recipes times items. Each match keeps the scanned code in its SearchItem.
     */
    private static UIResponseEventMessage getItemsByBarCode(UIRequestEventMessage requestEventMessage, Store store, String barCode) throws Exception{
        ArrayList<Mappable> searchItems = new ArrayList<>();

        BarCodeFormatter formatter = Configuration.getBarCodeFormatter(barCode);
        boolean menuOrderTypes = Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"));
        boolean searchDisabledMenus = Boolean.parseBoolean(store.getParam("BAR_CODE_READER_SEARCH_DISABLED_MENUS"));
        for (Recipe recipe : getRecipes(store, formatter.getProductId())) {
            Enumeration i = store.getItems();
            while (i.hasMoreElements()) {
                Item item = (Item)i.nextElement();
                if ((item instanceof MainItem && item.getRecipe() != null && item.getRecipe().equals(recipe))) {
                    if (menuOrderTypes) {
                        Menu m = (Menu)store.getMenu(item);
                        // Differs from the name search in one way: a disabled menu passes when
                        // BAR_CODE_READER_SEARCH_DISABLED_MENUS is true.
                        if (m != null && (!m.isDisabled() || searchDisabledMenus) && m.isValid() && (Manager.getOrderManager().getOrder() == null || m.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {
                            searchItems.add(new SearchItem(store, (com.selnoto.touchscreen.MainItem) item, barCode));
                        }
                    } else {
                        searchItems.add(new SearchItem(store, (com.selnoto.touchscreen.MainItem) item, barCode));
                    }
                }
            }
        }
        return Application.generateResponseMessage(requestEventMessage, searchItems);
    }

    /**
     * Matching is a case-insensitive substring test, so "bur" matches an item named
     * "Cheeseburger". Items without a recipe are never returned.
     */
    private static UIResponseEventMessage getItemsByName(UIRequestEventMessage requestEventMessage, Store store, String nameString) throws Exception{
        ArrayList<Mappable> searchItems = new ArrayList<>();

        boolean menuOrderTypes = Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"));
        Enumeration i = store.getItems();
        while (i.hasMoreElements()) {
            Item item = (Item)i.nextElement();
            if (item instanceof MainItem && item.getRecipe() != null &&
                    item.getName().toLowerCase().contains(nameString.toLowerCase())) {
                if (menuOrderTypes) {
                    Menu m = (Menu)store.getMenu(item);
                    if (m != null && !m.isDisabled() && m.isValid() && (Manager.getOrderManager().getOrder() == null || m.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {
                        searchItems.add(new SearchItem(store, (com.selnoto.touchscreen.MainItem)item));
                    }
                } else {
                    searchItems.add(new SearchItem(store, (com.selnoto.touchscreen.MainItem)item));
                }
            }
        }

        return Application.generateResponseMessage(requestEventMessage, searchItems);
    }

    /**
     * Ordering comes from MENU_SHORTCUTS_AUTO_SORT. If the parameter is absent, the store's own
     * order is kept; "ascending", in any case, uses the items' natural order; any other value uses
     * the reverse order.
     */
    private static UIResponseEventMessage getShortcuts(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) throws Exception {
        ArrayList<Mappable> items = new ArrayList<>();
        String autoSort = store.getParam("MENU_SHORTCUTS_AUTO_SORT");
        Collection<Item> shortcuts = null;
        if (autoSort != null) {
            if (autoSort.equalsIgnoreCase("ascending")) {
                // A TreeSet needs the items to be Comparable, and it keeps only one of any items
                // that compare as equal.
                shortcuts = new TreeSet<>();
            } else {
                shortcuts = new TreeSet<>(Collections.reverseOrder());
            }
            shortcuts.addAll(store.getItemShortcuts());
        } else {
            shortcuts = new ArrayList<>(store.getItemShortcuts());
        }

        for (Item item : shortcuts) {
            Menu menu = (Menu)store.getMenu((item));
            // Both the item and its menu must be enabled, and the menu must be valid.
            if (!item.isDisabled() && menu != null && !menu.isDisabled() && menu.isValid()) {
                // The area check passes when the terminal has no area, the menu lists no areas, or
                // the menu contains the terminal's area.
                if ((terminal.getArea() == null || menu.getAreaCount() == 0 || menu.contains(terminal.getArea())) && (Manager.getOrderManager().getOrder() == null || menu.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {
                    boolean allowed = true;
                    // A combo item is shown only if no component has a menu that is present but
                    // invalid; a component with no menu does not block it.
                    if (item instanceof ComboItem) {
                        ComboItem comboItem = (ComboItem)item;
                        for (Enumeration e = comboItem.getMainItems();e.hasMoreElements();) {
                            com.selnoto.touchscreen.MainItem i = (com.selnoto.touchscreen.MainItem)e.nextElement();
                            Menu m = (Menu)store.getMenu(i);
                            if (m != null && !m.isValid()) {
                                allowed = false;
                                break;
                            }
                        }
                    }
                    if (allowed) {
                        com.selnoto.touchscreen.ui.Item i = new com.selnoto.touchscreen.ui.Item(store, item, false);
                        // The menu id is attached so the UI knows which menu the shortcut came
                        // from.
                        i.setMenu(menu.getId());
                        items.add(i);
                    }
                }
            }
        }

        return Application.generateResponseMessage(requestEventMessage, items);
    }

    /**
     * Keeps only the non-disabled recipes that the store returns for the given key, in the store's
     * order.
     */
    private static ArrayList<Recipe> getRecipes(Store store, String barCode) {
        ArrayList<Recipe> recipes = new ArrayList<>();
        for (Enumeration recipesEnum = store.getRecipes(barCode).elements();recipesEnum.hasMoreElements();) {
            Recipe recipe = (Recipe)recipesEnum.nextElement();
            if (!recipe.isDisabled()) {
                recipes.add(recipe);
            }
        }
        return recipes;
    }

    /**
     * force skips the disabled and validity checks, but the item must still have a menu. Without
     * force, a disabled menu is accepted only when BAR_CODE_READER_SEARCH_DISABLED_MENUS is true,
     * and an invalid menu is always rejected.
     */
    private static UIResponseEventMessage getItem(UIRequestEventMessage requestEventMessage, Store store, String id, boolean force) {
        UIResponseEventMessage responseEventMessage = null;

        Item item = store.getItem(Long.parseLong(id));
        if (item != null) {
            com.selnoto.Menu menu = store.getMenu(item);
            if (menu == null || ((!force && menu.isDisabled() && !Boolean.parseBoolean(store.getParam("BAR_CODE_READER_SEARCH_DISABLED_MENUS"))) || (!force && !menu.isValid()))) {
                item = null;
            }
            if (item != null) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.selnoto.touchscreen.ui.Item(store, item));
            }
        }
        // Both an unknown id and a rejected item end here and get the same ITEM_MENU_INVALID
        // error.
        if (responseEventMessage == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("ITEM_MENU_INVALID")));
        }

        return responseEventMessage;
    }
}
