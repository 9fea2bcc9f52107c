package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Ingredient;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Selection;
import com.selnoto.Tax;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.AdditionalIngredient;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;

/**
 * REST handlers for the checked-out order's selections. Each one works only on the order held by
 * the order manager, and only when its remote id matches the one in the request.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Builds the menu of ingredient change buttons for one selection. The number at the end of
     * each button URL is the change type that addIngredient parses and switches on.
     */
    private static UIResponseEventMessage modifyIngredientMenu(UIRequestEventMessage requestEventMessage,
        Store store, String remoteId, String selectionRemoteId, String ingredientId) {

        UIResponseEventMessage responseEventMessage = null;
        // The lock is taken before the try, so a failed lock() never reaches the unlock in
        // finally. Every path after it, including exceptions, releases the lock.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if (selection != null) {

                        User user = Manager.getUser();
                        String locale = user.getLocale();
                        ResourceBundle resource = ResourceBundle.getInstance(locale);

                        ArrayList<Mappable> buttons = new ArrayList<>();
                        // A non-numeric ingredientId throws here and comes back as an error Status
                        // from the catch block.
                        com.selnoto.touchscreen.Ingredient ingredient = (com.selnoto.touchscreen.Ingredient) store.getIngredient(Long.parseLong(ingredientId));
                        
                        // Current change applied to this ingredient on the selection
                        int changeType = selection.getChangeType(ingredient);
                        String changeIngredientFontColor = store.getParam("CHANGE_INGREDIENT_FONT_COLOR");
                        String changeIngredientButtonColor = store.getParam("CHANGE_INGREDIENT_BUTTON_COLOR");
                        // Ingredients in the selection's recipe get change options. Any other
                        // ingredient gets only a remove button.
                        if (selection.getRecipe() != null && selection.getRecipe().contains(ingredient)) {

                            // The button for the change type already applied is left out. An
                            // unchanged ingredient (type 0) therefore shows no NO_CHANGE button.
                            if (changeType != 0) {
                                Button button = new Button("NO_CHANGE", resource.getString("NO_CHANGE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + selectionRemoteId + "/ingredient/" + ingredientId + "/" + 0);
                                button.setFontColor(changeIngredientFontColor);
                                button.setBackgroundColor(changeIngredientButtonColor);
                                buttons.add(button);
                            }
                            // Required recipe ingredients are never offered type 1.
                            if (changeType != 1 && !selection.getRecipe().isRequired(ingredient)) {
                                Button button = new Button("CHANGE_NONE", resource.getString("CHANGE_NONE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + selectionRemoteId + "/ingredient/" + ingredientId + "/" + 1);
                                button.setFontColor(changeIngredientFontColor);
                                button.setBackgroundColor(changeIngredientButtonColor);
                                buttons.add(button);
                            }
                            if (changeType != 4) {

                                Button button = new Button("CHANGE_ON_THE_SIDE", resource.getString("CHANGE_ON_THE_SIDE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + selectionRemoteId + "/ingredient/" + ingredientId + "/" + 4);
                                button.setFontColor(changeIngredientFontColor);
                                button.setBackgroundColor(changeIngredientButtonColor);
                                buttons.add(button);
                            }

                        } else {
                            // This sends type 1, the only type addIngredient acts on for an
                            // ingredient outside the recipe.
                            Button button = new Button("REMOVE", resource.getString("REMOVE").toUpperCase(), "cancel", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + selectionRemoteId + "/ingredient/" + ingredientId + "/" + 1);
                            button.setFontColor(changeIngredientFontColor);
                            button.setBackgroundColor(changeIngredientButtonColor);
                            buttons.add(button);
                        }

                        // When the selection is not found, no message is built and the method
                        // returns null.
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, buttons);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Applies change type changeType to one ingredient of a selection and returns the refreshed
     * order view, or a failure Status.
     */
    private static UIResponseEventMessage addIngredient(UIRequestEventMessage requestEventMessage,
        Store store, String remoteId, String selectionRemoteId, String ingredientId, String changeType) throws Exception {

        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if (selection != null) {

                        // Read before the change so the later repricing uses the selection's
                        // paid-credit flag. A null flag is treated as false.
                        Boolean paidCredit = selection.getPaidCredit();
                        com.selnoto.touchscreen.Ingredient ingredient = (com.selnoto.touchscreen.Ingredient) store.getIngredient(Long.parseLong(ingredientId));
                        int type = Integer.parseInt(changeType);
                        Status status = new Status();
                        
                        if (selection.getRecipe() != null && selection.getRecipe().contains(ingredient)) {
                            
                            // A type outside 0 to 4 changes nothing here, but the selection is
                            // still repriced.
                            switch (type) {
                                case 0:
                                    selection.reset(ingredient);
                                    break;
                                case 2:
                                    // Reset first so the removal is applied to the unchanged
                                    // ingredient rather than on top of an earlier change.
                                    selection.reset(ingredient);
                                    selection.remove(ingredient, true);
                                    break;
                                case 1:
                                    selection.remove(ingredient, false);
                                    break;
                                case 4:
                                    selection.add(ingredient, true);
                                    break;
                                case 3:
                                    selection.add(ingredient, false);
                                    break;
                            }

                            // Runs after every recipe change so the selection's pricing reflects
                            // the new state.
                            selection.switchPricing(store, paidCredit != null && paidCredit);
                        } else {
                            // For an ingredient outside the recipe only type 1 acts. Any other
                            // type returns the order unchanged.
                            if (type == 1) {
                                // An ingredient with no charge is removed without any permission
                                // check or log.
                                if(selection.getCharge(ingredient) != 0L) {
                                    Selection.Change change = selection.getChange(ingredient);
                                    Selection.Change oldChange = Manager.getOrderBackupManager().getBackupOrderSelectionChange(change);
                                    // Authorization is asked only when the backup order already
                                    // holds this change. A change with no backup entry is removed
                                    // freely.
                                    if(oldChange == null || requestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection, ingredient), status)) {
                                        if(oldChange != null) {
                                            boolean promptRemoveComments = Boolean.parseBoolean(store.getParam("REMOVE_ADDL_INGRED_COMMENTS"));
                                            String description = getComment(requestEventMessage);
                                            // When the store parameter asks for comments and none
                                            // came with the request, the status is handed to the
                                            // reason prompt. The removal below goes ahead only if
                                            // the status still reports success.
                                            if(promptRemoveComments && description == null) {
                                                Application.generatePromptForReason(status);
                                            }
                                            if(status.isSuccess()) {
                                                User forcedBy = requestEventMessage.getForcedByUser(store);
                                                long charge = change.getCharge();
                                                
                                                // Quantities and charge are scaled by the
                                                // selection's absolute quantity. For example, an
                                                // absolute quantity of 2, an old quantity of 3 and a
                                                // charge of 50 log 6 before, 4 after and 100. A
                                                // missing forced-by user is logged as -1.
                                                order.add(new OrderActivityLog(StoreManager.generateRemoteId(Manager.getTerminal()), store, order.getId(),
                                                    Manager.getTerminal().getId(), Manager.getUser().getId(), forcedBy == null ? -1L : forcedBy.getId(), 
                                                        4, selection.getAbsoluteQuantity() * oldChange.getQuantity(), 
                                                            selection.getAbsoluteQuantity() * (oldChange.getQuantity() - 1), selection.getAbsoluteQuantity() * charge, 
                                                            0L, ingredient.getName(), description));
                                            }
                                        }
                                        if(status.isSuccess()) {
                                            selection.remove(ingredient, false);
                                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
                                        }
                                    }
                                } else {
                                    selection.remove(ingredient, false);
                                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
                                }
                            }
                        }
                        
                        // This sets the final response for every path above, so a failure status
                        // from authorization or the reason prompt is what the caller receives.
                        if(status.isSuccess()) {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status); 
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Adds an item as an additional ingredient on a selection. The item is looked up by id and
     * cast to AdditionalIngredient.
     */
    private static UIResponseEventMessage addAdditionalIngredient(UIRequestEventMessage requestEventMessage,
        Store store, String remoteId, String selectionRemoteId, String id) throws Exception {

        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if (selection != null) {

                        AdditionalIngredient additionalIngredient = (AdditionalIngredient) store.getItem(Long.parseLong(id));
                        
                        Boolean paidCredit = selection.getPaidCredit();
                        // The add uses the order's paid-credit flag. The repricing below uses the
                        // selection's flag read just before.
                        selection.add(additionalIngredient.getRecipe(), additionalIngredient.getPrice(), 
                            Long.valueOf(additionalIngredient.getPrice()), additionalIngredient.getPriceCredit(), order.getPaidCredit());
                        // Tax amounts are attached to the first ingredient of the item's recipe.
                        // An empty recipe throws here and is reported through the catch block.
                        Ingredient i = (Ingredient) additionalIngredient.getRecipe().getIngredients().iterator().next();
                        for(Tax t : additionalIngredient.getTaxAmounts()){
                            CustomerOrderTax tax = (CustomerOrderTax)order.getTax(t.getName());
                            // Taxes the order does not carry are skipped.
                            if(tax != null) {
                                selection.addTaxAmount(i, tax, additionalIngredient.getTaxAmount(t).longValue());
                            }
                        }

                        selection.switchPricing(store, paidCredit != null && paidCredit);
                    }
                    // The order view is returned even when the selection is not found.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager())); 
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Prints a label for one main selection and then returns the selections menu with that
     * selection.
     */
    private static UIResponseEventMessage printSelection(UIRequestEventMessage requestEventMessage,
        Store store, Terminal terminal, String remoteId, String selectionRemoteId, String printerId) throws Exception {
        
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    MainSelection selection = (MainSelection) order.getSelection(selectionRemoteId);
                    // Weigh-only selections are not printed, but the menu is still returned.
                    if(!selection.isWeighOnly(store)) {
                        Printer printer = (Printer)store.getPrinter(Long.parseLong(printerId));
                        Receipt.printLabel(store, printer, selection);
                    }
                    
                    responseEventMessage = getSelectionsMenu(requestEventMessage, store,
                        remoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling printSelection."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Removes the selections named in the request. The reason from the request is passed along
     * with any decrement.
     */
    private static UIResponseEventMessage removeSelections(UIRequestEventMessage requestEventMessage,
        Store store, Terminal terminal, String remoteId) {

        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    String reason = getReason(requestEventMessage);
                    Status status = new Status();
                    // With several selections, all are decremented together, whatever their types.
                    if (selections.size() > 1) {
                        decrementSelections(requestEventMessage, order, selections, true, reason, status);
                    } else {
                        if (selections.size() == 1) {
                            MainSelection selection = (MainSelection) selections.get(0);
                            // The type checks run in this order, so the first matching type
                            // decides which voidSelection overload handles the selection. Types
                            // not listed fall through to a decrement.
                            if (selection instanceof GiftCardSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (GiftCardSelection) selection, status);
                            } else if (selection instanceof DepositSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (DepositSelection) selection, status);
                            } else if (selection instanceof DeliveryChargeSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (DeliveryChargeSelection) selection, status);
                            } else if (selection instanceof RoundingSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (RoundingSelection) selection, status);
                            } else if(selection instanceof SacoaSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (SacoaSelection)selection, status); 
                            } else if(selection instanceof PercentageSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (PercentageSelection)selection, status);
                            } else if(selection instanceof DonationSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (DonationSelection)selection, status); 
                            } else if(selection instanceof OverageSelection) {
                                voidSelection(requestEventMessage, store, terminal, order, (OverageSelection)selection, status);
                            } else {
                                decrementSelections(requestEventMessage, order, selections, true, reason, status);
                            }
                        }
                    }
                    // A failure from voiding or decrementing is returned as the status instead of
                    // the menu.
                    if (status.isSuccess()) {
                        responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                            new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage,
                        new Status(true, 0, "Use checkout endpoint to check out order before calling removeSelections."));
            } 
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, 
                    new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Returns the selections menu with no selection passed.
     */
    private static UIResponseEventMessage getSelectionsMenu(UIRequestEventMessage requestEventMessage,
        Store store, String remoteId, Order o, String message) {
        return getSelectionsMenu(requestEventMessage, store, remoteId, o, null, message);
    }
}
