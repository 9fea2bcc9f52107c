package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Ingredient;
import com.selnoto.Item;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.db.Mappable;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.AdditionalIngredient;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.PreparationGroup;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RecipeGroup;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;

public class OrderRest extends CustomerOrderRest {
    

    /**
     * Builds the action menu for one side selection of a main selection in the checked-out order.
     * Every outcome, including a failure, comes back as a response message rather than as a thrown
     * exception.
     */
    private static UIResponseEventMessage getSideSelectionMenu(UIRequestEventMessage requestEventMessage, Store store, String remoteId, 
                                            Order o, String selectionRemoteId, 
                                            String sideRemoteId) {
        UIResponseEventMessage responseEventMessage;
        ResourceBundle resource = ResourceBundle.getInstance();
        // The lock is taken before the try so that the finally block only unlocks a lock this call
        // holds. The return inside the catch still runs the finally block, so the lock is released
        // on every path.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // Only the single order held by the order manager is served. A request for any
                // other order id gets a status instead of a menu.
                if (order.getRemoteId().equals(remoteId)) {
                    // If the selection found is not a MainSelection, the cast throws and the catch
                    // turns it into a status carrying the exception message.
                    MainSelection mainSelection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    Selection s = mainSelection.getSelection(sideRemoteId);
                    String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
                    String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");                
                    String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
                    String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");  
                    boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
                    boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));             
                    boolean showModifiers = Boolean.parseBoolean(store.getParam("SHOW_MODIFIERS"));             
                    SelectionMenu selectionMenu = new SelectionMenu();
                    selectionMenu.setSeatView(seatView);
                    selectionMenu.setCourseView(courseView);
                    selectionMenu.setOrder(o);
                    // A missing selection, or one that is not a SideSelection, still gets a
                    // response. That menu has only the view flags and the order set, with no seat,
                    // course, item or buttons.
                    if(s != null && s instanceof SideSelection){
                        selectionMenu.setSeat(s.getSeat());
                        selectionMenu.setCourse(s.getCourse());
                        Item item = s.getItem(store, false);
                        if(item != null){
                            selectionMenu.setItem(new com.selnoto.touchscreen.ui.Item(store, item));
                        }
                        // Loyalty redemptions get no quantity, void, comment, modify, fire/hold or
                        // info buttons. They can still get inline modifiers below.
                        if (!mainSelection.isLoyaltyRedemption()){                            
                            String commentsFontColor = store.getParam("COMMENTS_FONT_COLOR");
                            String commentsButtonColor = store.getParam("COMMENTS_BUTTON_COLOR");

                            Menu menu = (Menu)store.getMenu(s.getMenuId());                            
                            Recipe recipe = (Recipe)s.getRecipe();
                            item = recipe == null ? null : menu.getSideItem(recipe);
                            // The quantity and void URLs address the side through its main
                            // selection. The comment and info URLs use only the side's own id.
                            Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + s.getRemoteId() + "/decrement");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);                            
                            selectionMenu.getMain().add(button);
                            button = new Button("+", "", "add", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + s.getRemoteId() + "/increment");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);                            
                            selectionMenu.getMain().add(button);
                            button = new Button("VOID", resource.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + s.getRemoteId());
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);                            
                            selectionMenu.getMain().add(button);
                            if(Boolean.parseBoolean(store.getParam("SELECTION_QUANTITY"))){                                
                                button = new Button("QUANTITY", resource.getString("QUANTITY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + s.getRemoteId() + "/quantity");
                                button.setFontColor(quantityFontColor);
                                button.setBackgroundColor(quantityButtonColor);                                
                                selectionMenu.getMain().add(button);                                
                            }
                            button = new Button("COMMENTS", resource.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/comment");
                            button.setFontColor(commentsFontColor);
                            button.setBackgroundColor(commentsButtonColor);                            
                            // The button is disabled once the description reaches 254 characters.
                            // For example, 253 characters gives 254, which is below 255, so the
                            // button stays enabled. 254 characters gives 255, which disables it. A
                            // null description leaves it enabled.
                            button.setDisabled(s.getDescription() != null && s.getDescription().length() + 1 >= 255);
                            selectionMenu.getMain().add(button);
                            // SHOW_MODIFIERS swaps between two layouts. When it is false,
                            // modifiers open from a separate MODIFY button. When it is true, they
                            // are embedded in the menu below.
                            if(!showModifiers){
                                button = new Button("MODIFY", resource.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/modifyMenu");
                                button.setFontColor(ingredientFontColor);
                                button.setBackgroundColor(ingredientButtonColor);                            
                                button.setDisabled(!isModifiable(store, menu, s));
                                selectionMenu.getMain().add(button);
                            }
                            // Fire/hold buttons need the module switched on, and they are never
                            // added for wine or beer dispenser selections. The helper takes a
                            // list, so the single side is wrapped in one.
                            if(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && 
                               !(s instanceof WineEmotionSelection) && !(s instanceof EBeerSelection)){
                                ArrayList<Selection> selections = new ArrayList<Selection>();
                                selections.add(s);
                                addFireHoldButtons(store, selectionMenu, order, selections);
                            }        
                            button = new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/selection/" + s.getRemoteId() + "/info");
                            selectionMenu.getMain().add(button);                            
                        }
                        if(showModifiers){
                            selectionMenu.setModifiers(getModifiers(store, order, s));
                        }
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, selectionMenu);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, selectionMenu);
                    }
                
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));                    
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSideSelectionMenu."));                
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            return responseEventMessage;
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
    
    /**
     * Builds the modifier buttons in a fixed order. First come the recipe's preparation groups,
     * then the store-wide groups not already listed, then the recipe ingredients the guest may
     * change, and last the menu's additional ingredients that are not in the recipe. The
     * "processed" set keeps a group from being listed twice when it belongs to both the recipe and
     * the store.
     */
    private static ArrayList<Mappable> getModifiers(Store store, CustomerOrder order, Selection selection){
        ArrayList<Mappable> modifiers = new ArrayList<Mappable>();
        // A TreeSet orders its elements and checks membership by comparison, not by equals. The
        // objects put in it must therefore be mutually comparable.
        TreeSet<SerializableAdapter> processed = new TreeSet<SerializableAdapter>();
        // The menu may be null. Only the additional-ingredient step depends on it, and that step
        // is skipped when it is null.
        Menu menu = (Menu)store.getMenu(selection.getMenuId());                            
        Recipe recipe = (Recipe)selection.getRecipe();       
        String prepFontColor = store.getParam("PREP_GROUP_FONT_COLOR");
        String prepButtonColor = store.getParam("PREP_GROUP_BUTTON_COLOR");
        String addlIngredientFontColor = store.getParam("ADDITIONAL_INGREDIENT_FONT_COLOR");
        String addlIngredientButtonColor = store.getParam("ADDITIONAL_INGREDIENT_BUTTON_COLOR");                                                    
        String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
        String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");                                                    
        if(recipe != null){
            Enumeration prepGroupsEnum = recipe.getPreparationGroups();
            while(prepGroupsEnum.hasMoreElements()){
                PreparationGroup prepGroup = (PreparationGroup)prepGroupsEnum.nextElement();
                if(!prepGroup.isDisabled()){
                    // Recipe preparation groups always use the store's preparation-group colours.
                    // Store-wide groups below may override them with their own.
                    Button button = new Button(prepGroup.getClass().getName(), prepGroup.getName(), "", 
                                               "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + prepGroup.getId());
                    button.setFontColor(prepFontColor);
                    button.setBackgroundColor(prepButtonColor);                                                    
                    modifiers.add(button);
                    processed.add(prepGroup);
                }
            }
        }
        Enumeration prepGroupsEnum = store.getPreparationGroups(true);
        while(prepGroupsEnum.hasMoreElements()){
            PreparationGroup prepGroup = (PreparationGroup)prepGroupsEnum.nextElement();
            // This check is what keeps a preparation group that is both in the recipe and
            // store-wide from appearing twice.
            if(!prepGroup.isDisabled() && !processed.contains(prepGroup)){
                Button button = new Button(prepGroup.getClass().getName(), prepGroup.getName(), "", 
                                           "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + prepGroup.getId());
               // Group colours are stored as integers and passed as their decimal string, the same
               // form as the store parameters.
               button.setFontColor(prepGroup.hasFontColor() ? Integer.toString(prepGroup.getFontColor()) : prepFontColor);
               button.setBackgroundColor(prepGroup.hasBackgroundColor() ? Integer.toString(prepGroup.getBackgroundColor()) : prepButtonColor);                                                    
                modifiers.add(button);
                processed.add(prepGroup);
            }
        }
        if(recipe != null){
            for(Ingredient ingredient : recipe.getIngredients()){
                if (!ingredient.isDisabled()){
                    // Required ingredients are shown only if they are marked modifiable. Optional
                    // ingredients are always shown, unless they are disabled.
                    if(!recipe.isRequired(ingredient) || recipe.isModifiable(ingredient)){
                        Button button = new Button(ingredient.getClass().getName(), ingredient.getName(), "", 
                                                   "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/ingredient/" + ingredient.getId() + "/menu");
                        button.setFontColor(ingredientFontColor);
                        button.setBackgroundColor(ingredientButtonColor);                                                    
                        modifiers.add(button);
                        processed.add(ingredient);
                    }
                }
            }
        }
        // Additional ingredients are offered only for main selections, and only when the
        // selection's menu was found.
        if(selection instanceof MainSelection && menu != null){
            
            Enumeration itemsEnum = menu.getAdditionalIngredients();
            while(itemsEnum.hasMoreElements()){
                AdditionalIngredient addlIngredient = (AdditionalIngredient)itemsEnum.nextElement();
                com.selnoto.touchscreen.Ingredient ingredient = addlIngredient.getIngredient();
                // When there is no recipe, every enabled additional ingredient is offered.
                // Otherwise, ingredients already in the recipe are left out so they are not listed
                // twice.
                if(!addlIngredient.isDisabled() && (recipe == null || !recipe.contains(ingredient))){
                    Button button = new Button(addlIngredient.getClass().getName(), addlIngredient.getName(), "", 
                                               "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/additionalIngredient/" + addlIngredient.getId());
                    button.setFontColor(addlIngredientFontColor);
                    button.setBackgroundColor(addlIngredientButtonColor);                                                    
                    modifiers.add(button);
                    processed.add(ingredient);
                }
            }
        }
        return modifiers;
    }

    /**
     * Builds the action menu for all active selections that share one recipe group. Comp, quantity
     * and void act on the group, while the tax exemption button acts on the order.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionMenu(UIRequestEventMessage requestEventMessage, Store store, String remoteId, 
                                                   String recipeGroupName) {
        UIResponseEventMessage responseEventMessage;
        ResourceBundle resource = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    // An unknown group name yields an "Invalid group." status, not an empty menu.
                    RecipeGroup recipeGroup = (RecipeGroup)store.getRecipeGroup(recipeGroupName);
                    if(recipeGroup != null){
                        ArrayList<MainSelection> selections = new ArrayList<MainSelection>();
                        String compFontColor = store.getParam("COMP_FONT_COLOR");
                        String compButtonColor = store.getParam("COMP_BUTTON_COLOR");                
                        String taxFontColor = store.getParam("TAX_FONT_COLOR");
                        String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");            
                        String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
                        String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
                        SelectionMenu selectionMenu = new SelectionMenu();
                        // The flag starts true and turns false as soon as any matching selection
                        // is not exempt by default from some order tax. After that the inner loop
                        // is skipped. With no matching selections or no taxes it stays true, and
                        // the tax exemption button is disabled.
                        boolean allTaxesExemptByDefault = true;
                        boolean usesScale = false;
                        for (MainSelection selection : order.getActiveSelections()) {                    
                            if (CustomerOrder.getGroupName(store, selection).equals(recipeGroupName)) {
                                selections.add(selection);
                                // A single scale-weighed selection in the group is enough to
                                // disable the "+" button for the whole group.
                                if (selection.usesScale(store)){
                                    usesScale = true;
                                }                        
                                if(allTaxesExemptByDefault){
                                    for(com.selnoto.CustomerOrderTax tax : order.getTaxes()){
                                        if(!selection.isExemptByDefault(tax)){
                                            allTaxesExemptByDefault = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/decrement");
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);                            
                        selectionMenu.getMain().add(button);
                        // Group increment is sent as PUT, while side-selection increment uses GET.
                        // Each must match the handler registered for its URL.
                        button = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/increment");
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);                            
                        button.setDisabled(usesScale);
                        selectionMenu.getMain().add(button);
                        button = new Button("VOID", resource.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId);
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);                            
                        selectionMenu.getMain().add(button);
                        // The group name goes into the URL path exactly as given.
                        button = new Button("COMPLIMENTARY_BTN", resource.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/recipeGroup/" + recipeGroupName + "/comp");
                        button.setFontColor(compFontColor);
                        button.setBackgroundColor(compButtonColor);                            
                        selectionMenu.getMain().add(button);
                        button = new Button("TAX_EXEMPTION", resource.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                        button.setFontColor(taxFontColor);
                        button.setBackgroundColor(taxButtonColor);                            
                        button.setDisabled(allTaxesExemptByDefault);
                        selectionMenu.getMain().add(button);

                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, selectionMenu);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Invalid group."));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));                    
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getRecipeGroupSelectionMenu."));                
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            return responseEventMessage;
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }

    /**
     * Lists one exemption button per order tax, followed by a NONE button that clears exemption.
     * With no taxes, the menu holds only the NONE button.
     */
    private static UIResponseEventMessage getOrderTaxes(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal,
                                     String remoteId) {
        UIResponseEventMessage responseEventMessage;
        ResourceBundle resource = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<Mappable> taxMenu = new ArrayList<Mappable>();
                    String fontColor = store.getParam("TAX_FONT_COLOR");
                    String buttonColor = store.getParam("TAX_BUTTON_COLOR");
                    for(com.selnoto.CustomerOrderTax tax : order.getTaxes()){
                        // The tax is identified in the URL by its name, so the handler behind this
                        // URL looks the tax up by name. The label uses the tax's string form.
                        Button button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt/" +  tax.getName()); 
                        button.setFontColor(fontColor);
                        button.setBackgroundColor(buttonColor);
                        taxMenu.add(button);
                    }
                    // NONE is sent as DELETE on the bare taxExempt URL. The per-tax buttons use
                    // PUT with the tax name appended.
                    Button button = new Button("TAX", resource.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + remoteId + "/taxExempt");
                    button.setFontColor(fontColor);
                    button.setBackgroundColor(buttonColor);
                    taxMenu.add(button);
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, taxMenu);
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));                    
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderTaxes."));                
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
            return responseEventMessage;
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
}
