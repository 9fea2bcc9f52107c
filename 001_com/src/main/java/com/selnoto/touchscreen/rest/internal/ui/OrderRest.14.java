package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Item;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Section;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.TaxAdjustmentSelection;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPropertiesMenu;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {	
    /**
     * Builds the tax exemption menu for the selections the request names on the checked-out order.
     * Errors and exceptions come back as a Status in the response and are never thrown.
     */
    private static UIResponseEventMessage getSelectionTaxes(UIRequestEventMessage requestEventMessage, Store store, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = ResourceBundle.getInstance();
        // The lock is taken before the try, so the finally block unlocks only a lock this call
        // holds, and every return path releases it.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                // Only the order currently checked out may be served, and any other remoteId is
                // refused.
                if(order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    if(!selections.isEmpty()) {
                        ArrayList<Mappable> taxMenu = new ArrayList<Mappable>();
                        String fontColor = store.getParam("TAX_FONT_COLOR");
                        String buttonColor = store.getParam("TAX_BUTTON_COLOR");
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            // A tax is listed when at least one selection is still charged it.
                            // Taxes every selection is already exempt from are left out.
                            boolean isExempt = true;
                            for(MainSelection selection : selections) {
                                if(!selection.isExempt(tax)) {
                                    isExempt = false;
                                }
                            }
                            if(!isExempt) {
                                Button button = new Button("TAX", 
                                        tax.toString(), 
                                        null, "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt/" + tax.getName());
                                button.setFontColor(fontColor);
                                button.setBackgroundColor(buttonColor);
                                taxMenu.add(button);
                            }
                        }
                        // The NONE entry is always appended last and sends DELETE to the taxExempt
                        // path with no tax name.
                        Button button = new Button("TAX", 
                                resource.getString("NONE").toUpperCase(), 
                                null, "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                        button.setFontColor(fontColor);
                        button.setBackgroundColor(buttonColor);
                        taxMenu.add(button);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, taxMenu);
                    } else {
                        // An empty selection list is answered with UNAUTHORIZED.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionTaxes."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * This builds the same menu as getSelectionTaxes, but for the selections of one recipe group,
     * and every button URL carries the group name.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionTaxes(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String recipeGroupName) {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(store, order, recipeGroupName);
                    if(!selections.isEmpty()) {
                        ArrayList<Mappable> taxMenu = new ArrayList<Mappable>();
                        String fontColor = store.getParam("TAX_FONT_COLOR");
                        String buttonColor = store.getParam("TAX_BUTTON_COLOR");
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            boolean isExempt = true;
                            for(MainSelection selection : selections) {
                                if(!selection.isExempt(tax)) {
                                    isExempt = false;
                                }
                            }
                            if(!isExempt) {
                                Button button = new Button("TAX", 
                                        tax.toString(), 
                                        null, "PUT", 
                                        "http://localhost/rest/internal/ui/order/" + remoteId + "/recipeGroup/" + recipeGroupName + "/taxExempt/" + tax.getName());
                                button.setFontColor(fontColor);
                                button.setBackgroundColor(buttonColor);
                                taxMenu.add(button);
                            }
                        }
                        Button button = new Button("TAX", 
                                resource.getString("NONE").toUpperCase(), 
                                null, "DELETE",
                                "http://localhost/rest/internal/ui/order/" + remoteId + "/recipeGroup/" + recipeGroupName + "/taxExempt");
                        button.setFontColor(fontColor);
                        button.setBackgroundColor(buttonColor);
                        taxMenu.add(button);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, taxMenu);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getRecipeGroupSelectionTaxes."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;        
    }

    /**
     * Builds the order properties menu from the module flags, the order details and the action
     * buttons, in display order.
     */
    private static UIResponseEventMessage getOrderPropertiesMenu(UIRequestEventMessage requestEventMessage, Store store, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = ResourceBundle.getInstance();
        
        User user = Manager.getUser();
        
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    OrderPropertiesMenu orderPropertiesMenu = new OrderPropertiesMenu();

                    String compFontColor = store.getParam("COMP_FONT_COLOR");
                    String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
                    String discFontColor = store.getParam("DISCOUNT_FONT_COLOR");
                    String discButtonColor = store.getParam("DISCOUNT_BUTTON_COLOR");
                    String taxFontColor = store.getParam("TAX_FONT_COLOR");
                    String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
                    
                    // Boolean.parseBoolean yields false for a missing parameter or for any text
                    // other than "true" in any case, so each option is off unless set.
                    boolean allowIncreasePrice = Boolean.parseBoolean(store.getParam("ALLOW_INCREASE_PRICE"));
                    
                    orderPropertiesMenu.setCustomerAccounts(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")));
                    orderPropertiesMenu.setFireHold(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")));
                    orderPropertiesMenu.setFutureOrders(Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS")));
                    orderPropertiesMenu.setGratuityModule(Boolean.parseBoolean(store.getParam("MODULE_GRATUITY")));

                    // An order the order manager does not yet hold is shown as new.
                    orderPropertiesMenu.setNewOrder(!Manager.getOrderManager().contains(order));
                    orderPropertiesMenu.setId(order.getId());
                    orderPropertiesMenu.setCreated(new Date(order.getLocalCreated()));
                    // Future orders show their close date as the requested time.
                    orderPropertiesMenu.setRequested(order.isFutureOrder() ? order.getCloseDate() : order.getRequestedDate());
                    orderPropertiesMenu.setSeats(order.getSeats());
                    orderPropertiesMenu.setGratuityPercentage(order.isGratuityPercentage());
                    orderPropertiesMenu.setMessage(order.getCustomer() == null ? null : order.getCustomer().getMessage(store));

                    // Gratuity is set only when one is suggested, and always as a non-negative
                    // value.
                    if(order.getGratuitySuggested() > 0) {
                        orderPropertiesMenu.setGratuity(Math.abs(order.getGratuityPercentage()));
                    }
                    // For a percentage gratuity, the current percentage reuses the value set just
                    // above. Otherwise it is the order's computed percent.
                    if(order.isGratuityPercentage()) {
                        orderPropertiesMenu.setCurrentGratuityPercentage(orderPropertiesMenu.getGratuity());
                    } else {
                        orderPropertiesMenu.setCurrentGratuityPercentage(order.getGratuityPercent());
                    }
        
                    Button button = new Button("COMPLIMENTARY_BTN", 
                            resource.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/comp");
                    button.setFontColor(compFontColor);
                    button.setBackgroundColor(compButtonColor);
                    orderPropertiesMenu.getMenu().add(button);
                    
                    button = new Button("DISCOUNT_BTN", 
                            resource.getString("DISCOUNT_BTN").toUpperCase(), "discount", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/discount");
                    button.setFontColor(discFontColor);
                    button.setBackgroundColor(discButtonColor);
                    orderPropertiesMenu.getMenu().add(button);
                    
                    button = new Button("TAX_EXEMPTION", 
                            resource.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                    button.setFontColor(taxFontColor);
                    button.setBackgroundColor(taxButtonColor);
                    orderPropertiesMenu.getMenu().add(button);

                    // The VOID button borrows the discount colors.
                    button = new Button("VOID", 
                            resource.getString("VOID").toUpperCase(), "", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId);
                    button.setFontColor(discFontColor);
                    button.setBackgroundColor(discButtonColor);
                    orderPropertiesMenu.getMenu().add(button);
                    
                    if(orderPropertiesMenu.isCustomerAccounts()) {
                        // Directions and map need customer accounts, a customer on the order, a
                        // GOOGLE_API_KEY and an enabled browser.
                        if(order.getCustomer() != null && 
                                Manager.getStore().getParam("GOOGLE_API_KEY") != null &&
                                !Configuration.disableBrowser()) {
                            Customer customer = (Customer)order.getCustomer();
                            String directions = customer.getDrivingDirections(store);
                            // The map is asked to fetch directions only when the customer has none
                            // stored.
                            boolean getDirections = directions == null || directions.isEmpty();
                            button = new Button("GET_DIRECTIONS", 
                                    resource.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode()));
                            orderPropertiesMenu.getMenu().add(button);
                            button = new Button("GET_MAP", 
                                    resource.getString("GET_MAP").toUpperCase(), "", getMapUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode(), customer.getLatitude(), customer.getLongitude(), order.isDelivery() || order.isOnlineDelivery() || order.isCatering() || order.isOnlineCatering(), getDirections));
                            orderPropertiesMenu.getMenu().add(button);
                        }
                        // Without a customer on the order, this button opens the new-customer
                        // view.
                        button = new Button("CUSTOMER", 
                                resource.getString("CUSTOMER").toUpperCase(), 
                                order.getCustomer() == null ? "new-customer" : "customer", "GET", null);
                        orderPropertiesMenu.getMenu().add(button);
                        
                        button = new Button("LOYALTY", 
                                resource.getString("LOYALTY").toUpperCase(), "loyalty", "GET", null);
                        orderPropertiesMenu.getMenu().add(button);
                    }
                    // Price increases need both the MODIFY_ITEM_PRICE permission and
                    // ALLOW_INCREASE_PRICE.
                    if(user.isGranted("MODIFY_ITEM_PRICE") && allowIncreasePrice) {
                        button = new Button("INCREASE_PRICE", 
                                    resource.getString("INCREASE_PRICE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/increasePrice");
                        orderPropertiesMenu.getMenu().add(button);
                    }
                    // order types -2 and -11 take a delivery charge
                    if(order.getType() == -2 || order.getType() == -11) {
                        button = new Button("DELIVERY_CHARGE", 
                                resource.getString("DELIVERY_CHARGE").toUpperCase(), "", "GET", null);
                        orderPropertiesMenu.getMenu().add(button);
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, orderPropertiesMenu);                
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderPropertiesMenu."));
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;        
    }
    
    /**
     * Voids the given selections, or takes one unit off each, asking REMOVE_ITEM permission for
     * quantities the backup copy already held.
     */
    private static void decrementSelections(UIRequestEventMessage requestEventMessage, CustomerOrder order, 
            ArrayList<MainSelection> selections, boolean isVoid, String reason, Status status) throws Exception {
        Store store = Manager.getStore();
        int removed = 0;
        boolean allowed = false;
        boolean granted = false;
        Vector groupsProcessed = new Vector();
        Vector<MainSelection> s = new Vector<MainSelection>(selections);
        Vector<MainSelection> toBeProcessed = new Vector();
        Vector<MainSelection> selectionsToBeLogged = new Vector();
        // Works on a reversed copy, so the caller's list is untouched and the last selections are
        // visited first.
        Collections.reverse(s);
        
        for(MainSelection sel : s) {
            MainSelection origSel = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(sel);
            boolean process = false;
            if(isVoid) {
                process = true;
            } else {
                // For a decrement, only the first selection met from each selection group is
                // taken, which is the group's last one in the original list. Ungrouped selections
                // are always taken.
                if(!sel.hasSelectionGroupRemoteId() || !groupsProcessed.contains(sel.getSelectionGroupRemoteId())) {
                    if(sel.hasSelectionGroupRemoteId()) {
                        groupsProcessed.addElement(sel.getSelectionGroupRemoteId());
                    }
                    process = true;
                }
            }
            
            if(process) {
                // A void leaves gift cards, delivery charges, deposits, finalized Sacoa
                // selections, WineEmotion and EBeer selections and loyalty redemptions on the
                // order. A decrement processes them like any other selection.
                if(!isVoid || 
                        !(sel instanceof GiftCardSelection ||
                        sel instanceof DeliveryChargeSelection ||
                        sel instanceof DepositSelection ||
                        (sel instanceof SacoaSelection && ((SacoaSelection)sel).isFinalized()) ||
                        sel instanceof WineEmotionSelection ||
                        sel instanceof EBeerSelection ||
                        sel.isLoyaltyRedemption())) {
                    toBeProcessed.addElement(sel);
                    // No permission is needed when the selection has no backup copy, or, for a
                    // decrement, when it now holds more than its backup did. Example: backup
                    // quantity 2 and current 3 lets one unit go freely, but at current 2 the
                    // REMOVE_ITEM check runs. allowed keeps only the result for the last selection
                    // examined.
                    allowed = origSel == null || (!isVoid && origSel.getQuantity() < sel.getQuantity());
                    if(!allowed) {
                        // Once one grant succeeds, the short-circuit skips isGranted for every
                        // later selection, so one authorization covers the whole batch. A refusal
                        // stops the scan at that selection, and with allowed and granted both
                        // false nothing below is changed.
                        granted = granted || 
                                requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, sel), status);
                        if(granted) {
                            selectionsToBeLogged.addElement(sel);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        
        if(!allowed && granted) {
            boolean enforceComment = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));

            // A reason is asked for only when a grant was needed. A null reason always prompts,
            // while an empty one prompts only when ENFORCE_COMMENTS is true.
            if(promptRemoveComments && (reason == null || (enforceComment && reason.isEmpty()))) {
                Application.generatePromptForReason(status);
            }
        }        
        
        // Granted selections change only if status still reports success after any prompt above.
        // Freely allowed ones go through regardless of status.
        if(allowed || (granted && status.isSuccess())) {
            Terminal terminal = Manager.getTerminal();
            User user = Manager.getUser();
            User forcedBy = requestEventMessage.getForcedByUser(store);
            for(MainSelection sel : toBeProcessed) {
                int prevQuantity = sel.getQuantity();
                int newQuantity = isVoid ? 0 : sel.getQuantity() - 1;
                
                // Only selections that needed a grant are written to the activity log and raised
                // as alerts.
                if(selectionsToBeLogged.contains(sel)) {
                    // The amount taken off is the whole charge for a void, or else one unit's
                    // share by integer division. Example: charge 1000 at quantity 3 removes 333,
                    // so the log shows 1000 going to 667.
                    long charge = isVoid ? sel.getCharge() : sel.getCharge() / sel.getQuantity();
                    long oldPrice = sel.getCharge();
                    order.add(new OrderActivityLog(
                            StoreManager.generateRemoteId(terminal), 
                            store, 
                            order.getId(), 
                            terminal.getId(), 
                            user.getId(), 
                            forcedBy == null ? -1L : forcedBy.getId(), 
                            1, 
                            prevQuantity, 
                            newQuantity, 
                            oldPrice, 
                            oldPrice - charge, 
                            sel.getNameIncludingMultiplierAndPrefix(), 
                            reason));
                    AlertManager.sendSelectionRemoved(store, terminal, user, forcedBy, sel, prevQuantity, newQuantity, oldPrice, oldPrice - charge, reason == null ? "" : reason);
                }
                // A last unit is removed as a whole selection instead of being left at quantity 0.
                if(isVoid || sel.getQuantity() <= 1) {
                    removeSelection(order, sel, requestEventMessage.getForcedByUser(store), reason, true);
                    removed++;
                } else {
                    sel.setQuantity(newQuantity);
                    // The adjustment is the multiplier scaled by 100 and negated, so a multiplier
                    // of 0.5 gives -50.
                    order(sel, -(int)Math.round((100.0 * sel.getMultiplierForCalculation())));
                    Display.displaySelection(order, sel, false);
                    if(newQuantity > prevQuantity) {
                        Manager.fireAddItemActivity(sel, newQuantity - prevQuantity, store, terminal, user, false);
                    } else {
                        Manager.fireActivity(new ActivityEvent(10, sel, Integer.valueOf(prevQuantity - newQuantity)));
                    }                
                }
            }
        }

        // If removals leave just one selection and it is a tax adjustment, it is removed as well,
        // so the order is not left holding only an adjustment.
        if(removed > 0 && order.size() == 1) {
            MainSelection selection = (MainSelection)order.getSelections().iterator().next();
            if(selection instanceof TaxAdjustmentSelection) {
                removeSelection(order, selection, requestEventMessage.getForcedByUser(store), reason, false);
            }
        }
    }
    
    /**
     * Adds one selection from the request's Selection mappable: an item when one is named, or else
     * a Sacoa selection when the type names that class. With neither, nothing is added and status
     * stays as constructed.
     */
    private static UIResponseEventMessage addSelection(UIRequestEventMessage requestEventMessage, Store store, 
            Terminal terminal, String remoteId) {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    User user = Manager.getUser();
                    
                    com.selnoto.touchscreen.ui.Selection source = 
                            (com.selnoto.touchscreen.ui.Selection)requestEventMessage.getMappable();
                            
                    if(source.getItem() != null) {
                        Item item = store.getItem(source.getItem());
                        // The menu and section come from the request, and a missing menu raises an
                        // exception that is returned as a Status.
                        Menu menu = (Menu)store.getMenu(source.getMenu());
                        Section section = menu.getSection(item);
                        addSelection(requestEventMessage, store, terminal, user, order, order, item, section, 
                                menu, source, false, status);
                    } else if(source.getType() != null && source.getType().equals(SacoaSelection.class.getName())) {
                        addSacoaSelection(requestEventMessage, store, terminal, user, order, order, source, status);
                    }
                    if(status.isSuccess()) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                                new Order(store, order, Manager.getOrderBackupManager()), status);
                    } else {
                        // A nested status, when present, is reported instead of the outer one.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status.getStatus() == null ? status : status.getStatus());
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));                
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addSelection."));                
            }
        } catch(Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));                
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
}
