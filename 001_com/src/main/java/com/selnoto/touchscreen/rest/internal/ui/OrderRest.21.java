package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Charity;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Comp;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.Discount;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RecipeGroup;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;

public class OrderRest extends CustomerOrderRest {
    
    /**
     * The order lock is held only to read the order type and check discountability. The button
     * list is built from the store after the lock is released.
     */
    private static UIResponseEventMessage getOrderDiscounts(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        int orderType = 0;
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                orderType = order.getType();
                // A maximum allowed discount of zero means no discount can apply, so the client
                // gets a message instead of a list.
                if (order.getMaxDiscountAllowed(Manager.getStore(), true) == 0) {
                    ResourceBundle resource = Selnoto.getResourceBundle();
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("ORDER_NOT_DISCOUNTABLE")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderDiscounts."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
        // Still null only when an order is checked out and can take a discount.
        if (responseEventMessage == null) {
            ArrayList<Mappable> discounts = new ArrayList<Mappable>();
            Enumeration discountsEnum = store.getDiscounts();
            while (discountsEnum.hasMoreElements()) {
                Discount discount = (Discount) discountsEnum.nextElement();
                if (!discount.isDisabled()) {
                    Button button = new Button("DISCOUNT_" + discount.toString(), discount.toString(), "", "POST", "http://localhost/rest/internal/ui/order/" + remoteId + "/discount/" + discount.getId());
                    // Discounts that do not cover this order type are shown disabled rather than
                    // left out.
                    button.setDisabled(!discount.contains(orderType));
                    discounts.add(button); 
                }
            }                  
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, discounts);
        }
        return responseEventMessage;        
    }          
    /**
     * Resolves the selections under the order lock, after checking that remoteId matches the
     * checked-out order, then hands off to the list overload.
     */
    private static UIResponseEventMessage addRemoveOrderSelectionsComp(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String compId, String percentage) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();
        try {                
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    responseEventMessage = addRemoveOrderSelectionsComp(requestEventMessage, store, remoteId, compId, percentage, getSelections(order, requestEventMessage));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }                        
        return responseEventMessage;
    }
    /**
     * Same as above, but the selections are the order's items in the named recipe group.
     */
    private static UIResponseEventMessage addRemoveOrderRecipeGroupSelectionComp(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String compId, String percentage, String recipeGroupName) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();
        try {                
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    responseEventMessage = addRemoveOrderSelectionsComp(requestEventMessage, store, remoteId, compId, percentage, getSelections(store, order, recipeGroupName));
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderRecipeGroupSelectionComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }                        
        return responseEventMessage;
    }    
    private static UIResponseEventMessage addRemoveOrderSelectionsComp(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String compId, String percentage, ArrayList<MainSelection> selections) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Status status = new Status();
        ResourceBundle resource = Selnoto.getResourceBundle();
        // A null compId means an open comp or a removal. A non-numeric id throws
        // NumberFormatException before the lock is taken.
        Comp comp = ((compId == null) ? null : (Comp) store.getComp(Long.parseLong(compId)));
        User compBy = Manager.getUser();
        User forcedBy = requestEventMessage.getForcedByUser(store);
        // The override grant is checked once, up front, with a throwaway status, so no prompt
        // comes from this check.
        boolean compNonCompable = requestEventMessage.isGranted(store, "OVERRIDE_NON_COMPABLE", new Status()); 
        // The two overloads above call this method while already holding the order lock. Taking it
        // again here relies on the lock allowing the same thread to enter again.
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    if (comp == null) {
                        // Id -1 marks a comp that is not in the store. With no percentage it has
                        // an empty name and 0 percent, which clears any comp on the selections.
                        comp = new Comp(-1L);
                        if (percentage != null) {
                            comp.setName(resource.getString("OPEN_COMP"));
                            // A percentage passed as an argument is parsed and used as given, with
                            // no scaling.
                            comp.setPercentage(Integer.parseInt(percentage));
                        } else {
                            comp.setName("");
                            comp.setPercentage(0);
                        }
                    } else {
                        if (comp.getPercentage() == 0) {
                            Long percent = (requestEventMessage.getMappable() == null ? null : (Long) ((MappableMap) requestEventMessage.getMappable()).getMap().get("percentage"));
                            if (percent != null) {
                                comp = new Comp(comp);
                                // Request percentages are whole numbers scaled by 100 here, so 15
                                // becomes 1500. A new Comp is built from the store's comp rather
                                // than setting the percentage on the store's instance.
                                comp.setPercentage(percent.intValue() * 100);
                            }
                        }
                    }
                    // A permission check runs only for a comp that applies a non-zero percentage
                    // and needs permission. Clearing a comp (percentage 0) never asks.
                    if (comp.getPercentage() != 0 && comp.needsPermission() && !requestEventMessage.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams(Manager.getOrderManager().getOrder(), comp), status)) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    } else {
                        String description = getComment(requestEventMessage);
                        boolean promptComments = Boolean.parseBoolean(store.getParam("COMP_COMMENTS"));
                        boolean enforceComment = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                        // When comment prompting is off, the comp goes ahead. When it is on, a
                        // comment must be present. If comments are also enforced, the comment must
                        // be non-empty. Otherwise the client is asked for comments.
                        if (!promptComments || (promptComments && description != null && (!enforceComment || (enforceComment && !description.isEmpty())))) {                        
                            if (forcedBy != null) {
                                compBy = forcedBy;
                            }
                            long maxComp = compBy.getMaxComp();
                            // A max comp of -1 means no cap. In that case the running total is not
                            // computed and the exceed-cap grant is treated as already given.
                            long compAndDiscountTotal = (maxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(compBy, Manager.getOrderManager().getOrder()));
                            boolean grantedExceedMaxComp = maxComp == -1 ? true : requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());        
                            Status tmpStatus = new Status();
                            boolean processed = false;
                            for (MainSelection selection : selections) {
                                // A selection is skipped if any of these hold: it is of a type the
                                // user lacks the grant for, it is an overage or rounding line, it
                                // is a loyalty redemption, it falls outside the comp's recipe
                                // groups, or its recipe is not compable without the override.
                                // Failed grant checks write into tmpStatus, which is only returned
                                // when nothing was processed.
                                if (!(selection instanceof GiftCardSelection && !requestEventMessage.isGranted(store, "COMP_GIFT_CARD", tmpStatus)) &&
                                    !(selection instanceof DepositSelection && !requestEventMessage.isGranted(store, "COMP_DEPOSIT", tmpStatus)) &&
                                    !(selection instanceof DeliveryChargeSelection && !requestEventMessage.isGranted(store, "COMP_DELIVERY_CHARGE", tmpStatus)) &&
                                    !(selection instanceof OverageSelection) &&
                                    !(selection instanceof RoundingSelection) &&
                                    !(selection instanceof SacoaSelection && !requestEventMessage.isGranted(store, "COMP_SACOA_SELECTION", tmpStatus)) &&
                                    !selection.isLoyaltyRedemption() &&
                                    !(selection.getRecipe() != null && comp.getRecipeGroupCount() != 0 && !comp.contains(store.getRecipeGroup(selection.getRecipe()))) &&
                                    !(selection.getRecipe() != null && comp.getPercentage() != 0 && !compNonCompable && !((Recipe) selection.getRecipe()).isCompable(store))) {
                                    processed = true;
                                    if (maxComp == -1) {                                 
                                        selection.setComplimentary(comp, compBy);                            
                                        selection.setComplimentaryDescription(description);
                                        // Event 16 is fired when the selection ends up comped, 17
                                        // when it does not.
                                        Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? 16 : 17, selection));
                                    } else {                                                                    
                                        // Snapshot of the selection's current comp fields. If the
                                        // new comp pushes the user past the cap and the override
                                        // is refused, these values are written back.
                                        long origCompId = selection.getComplimentaryId();
                                        String origCompName = selection.getComplimentaryName();
                                        int origCompPercentage = selection.getComplimentaryPercentage();
                                        User origCompBy = (User) selection.getComplimentaryBy();
                                        long origCompAmount = selection.getComplimentaryAmount();
                                        String origCompDescription = selection.getComplimentaryDescription();
                                        selection.setComplimentary(comp, compBy);                            
                                        selection.setComplimentaryDescription(description);
                                        // When the same user already comped this selection, its
                                        // old amount is already in the running total, so it is
                                        // taken out before the new amount is added. For example,
                                        // with a cap of 1000, a total of 800 that includes 300
                                        // from this selection, and a new comp of 400, the total
                                        // becomes 800 - 300 + 400 = 900, which is within the cap.
                                        if (origCompBy != null && origCompBy.equals(selection.getComplimentaryBy())) {
                                            compAndDiscountTotal -= origCompAmount;
                                        }                
                                        compAndDiscountTotal += selection.getComplimentaryAmount();          
                                        // A zero percentage clears the comp, so it is never
                                        // checked against the cap.
                                        if (comp.getPercentage() == 0 || compAndDiscountTotal <= maxComp || grantedExceedMaxComp) {
                                            Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? 16 : 17, selection));
                                        } else {
                                            // This check uses the real status, so a denial is
                                            // returned to the client. Once granted, the flag is
                                            // set so later selections in the same request are not
                                            // asked again.
                                            if (requestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                                                grantedExceedMaxComp = true;
                                                Manager.fireActivity(new ActivityEvent(selection.isComplimentary() ? 16 : 17, selection));
                                            } else {
                                                String[] params = new String[] {Formatter.formatAmount(maxComp)};
                                                selection.setComplimentaryId(origCompId);
                                                selection.setComplimentaryName(origCompName);
                                                selection.setComplimentaryPercentage(origCompPercentage);
                                                selection.setComplimentaryBy(origCompBy);
                                                selection.setComplimentaryDescription(origCompDescription);
                                                status.setError(true);
                                                status.setMessage(resource.getString("USER_MAX_COMP_OF_X_REACHED", params));          
                                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                                                // Stops at the first selection that would break the
                                                // cap. Selections already handled earlier in this
                                                // loop keep their new comp. Because a response is
                                                // now set, the selections menu is not built below.
                                                break;                                                    
                                            }
                                        }
                                    }
                                } else {
                                    // The not-compable message is only set when a single selection
                                    // was requested, so a mixed batch is not rejected for one such
                                    // item.
                                    if (selections.size() == 1 && !compNonCompable && selection.getRecipe() != null && !((Recipe) selection.getRecipe()).isCompable(store)) {
                                        tmpStatus.setError(true);
                                        tmpStatus.setMessage(resource.getString("ITEM_NOT_COMPABLE"));
                                    }
                                }
                            }
                            // Nothing was comped, so whatever tmpStatus collected is returned. It
                            // carries no error when no check failed, for example with an empty
                            // list.
                            if (!processed) {
                                responseEventMessage = Application.generateResponseMessage(requestEventMessage, tmpStatus);
                            } else {
                                if (responseEventMessage == null) {
                                    responseEventMessage = getSelectionsMenu(requestEventMessage, store, remoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                                }
                            }
                            // The total due is redisplayed after every pass, including one stopped
                            // by the cap, since earlier selections may have changed.
                            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
                        } else {                            
                            Application.generatePromptFor("promptForComments", Boolean.valueOf(true), status);
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;        
    }
    /**
     * Lists every valid comp, whatever its recipe groups. Each button's id is the comp percentage.
     */
    private static UIResponseEventMessage getOrderComps(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<Mappable> comps = new ArrayList<Mappable>();
                    Enumeration compsEnum = store.getComps();
                    while (compsEnum.hasMoreElements()) {
                        Comp comp = (Comp) compsEnum.nextElement();
                        if (comp.isValid()) {
                            comps.add( 
                                new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/comp/" + comp.getId()));
                        }
                    }
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, comps);                
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderComps."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;        
    }
    private static UIResponseEventMessage getOrderSelectionsComps(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    // With no selections, no response is built and null is returned.
                    if (selections.size() > 1) {
                        responseEventMessage = getOrderComps(requestEventMessage, store, remoteId, selections);
                    } else if (selections.size() == 1) {
                        responseEventMessage = getOrderComps(requestEventMessage, store, remoteId, selections.get(0));                        
                    } 
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderSelectionsComps."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }            
        return responseEventMessage;
    }
    private static UIResponseEventMessage getOrderRecipeGroupComps(UIRequestEventMessage requestEventMessage, Store store, String remoteId, String recipeGroupName) throws Exception {
        return getOrderComps(requestEventMessage, store, remoteId, store.getRecipeGroup(recipeGroupName));    
    }        
    /**
     * The source may be a single Selection, a RecipeGroup or a list of MainSelections. A list
     * yields a recipe group only when every selection with a recipe shares the same one.
     */
    private static UIResponseEventMessage getOrderComps(UIRequestEventMessage requestEventMessage, Store store, String remoteId, Object source) throws Exception {
        ArrayList<Mappable> comps = new ArrayList<Mappable>();
        RecipeGroup recipeGroup = null;
        if (source instanceof Selection && ((Selection) source).getRecipe() != null) {
            recipeGroup = (RecipeGroup) store.getRecipeGroup(((Selection) source).getRecipe());
        } else if (source instanceof RecipeGroup) {        
            recipeGroup = (RecipeGroup) source;
        } else if (source instanceof ArrayList) {
            ArrayList<MainSelection> selections = (ArrayList<MainSelection>) source;
            for (MainSelection sel : selections) {
                if (sel.getRecipe() != null) {
                    RecipeGroup rg = (RecipeGroup) store.getRecipeGroup(sel.getRecipe());
                    if (recipeGroup == null) {
                        recipeGroup = rg;
                    } else {
                        // Groups are compared by reference. Any mismatch clears the group, so only
                        // comps without recipe groups are offered.
                        if (recipeGroup != rg) {
                            recipeGroup = null;
                            break;
                        }
                    }
                }
            }
        }
        Enumeration compsEnum = store.getComps();
        while (compsEnum.hasMoreElements()) {
            Comp comp = (Comp) compsEnum.nextElement();
            if (comp.isValid()) {
                // A comp with no recipe groups applies to any item. Others are listed only when
                // they contain the resolved group.
                if (comp.getRecipeGroupCount() == 0 || (recipeGroup != null && comp.contains(recipeGroup))) {            
                    comps.add( 
                        new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", "http://localhost/rest/internal/ui/order/" + remoteId + "/comp/" + comp.getId()));
                }
            }
        }
        return Application.generateResponseMessage(requestEventMessage, comps);        
    }
    
    private static UIResponseEventMessage getCharities(UIRequestEventMessage requestEventMessage, Store store, String remoteId) throws Exception {
        ArrayList<Mappable> charities = new ArrayList<Mappable>();
        for (Charity charity : store.getCharities()) {
            if (!charity.isDisabled()) {            
                charities.add(new Button("CHARITY_" + charity.getName(), charity.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + remoteId + "/charity/" + charity.getId()));
            }
        }
        return Application.generateResponseMessage(requestEventMessage, charities);
    }
    private static UIResponseEventMessage addDonation(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String remoteId, String charityId, String amount) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        ResourceBundle resource = Selnoto.getResourceBundle();
        Charity charity = charityId == null ? null : store.getCharity(Long.parseLong(charityId));        
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try {        
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    long donationAmount = Long.parseLong(amount);
                    // Negative amounts are refused; zero is accepted. A non-numeric amount throws
                    // NumberFormatException while the lock is held, and the finally block still
                    // releases it.
                    if (donationAmount < 0) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Donation amount cannot be negative."));
                    } else {
                        DonationSelection sel = new DonationSelection(order);
                        Manager.getOrderManager().initSelection(sel, true);
                        // The donation starts with each of the order's taxes as a default.
                        for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            sel.addDefault(tax);
                        }                    
                        sel.setName(charity.getName());
                        sel.setPrice(donationAmount);
                        sel.setPriceCash(donationAmount);
                        sel.setOrderedBy(user);
                        sel.setSeat(0);
                        sel.setCourse(0);
                        sel.setRefId(charity.getId());
                        // The add-item activity is fired before the selection joins the order.
                        Display.displaySelectionLock(sel, false);
                        Manager.fireAddItemActivity(sel, sel.getQuantity(), store, terminal, user, false);
                        order.add(sel);
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                    }
                } else {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resource.getString("UNAUTHORIZED")));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addDonation."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }    
        return responseEventMessage;
    }
    
    /**
     * Same list, with the extra flag fixed to false.
     */
    private static UIResponseEventMessage orderList(UIRequestEventMessage requestEventMessage, Store store, Boolean closed, Boolean payments, boolean oneTabOnly, boolean accessibleOnly, boolean excludeCurrent) throws Exception {
        return orderList(requestEventMessage, store, closed, payments, oneTabOnly, accessibleOnly, excludeCurrent, false);
    }    
}
