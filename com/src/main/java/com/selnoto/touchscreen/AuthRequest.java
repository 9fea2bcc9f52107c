/*
 * Touchscreen authorization request that turns order and item ids into readable descriptions,
 * notifies recipients by email and SMS, decides whether it can still be shown, and picks eligible
 * approvers. Each description method first takes the order manager's order lock. If the id matches
 * the manager's current order it uses that order directly; otherwise it also takes a per-order
 * read lock from the order safe and loads the order by id. Both locks are released in finally
 * blocks in reverse order, and the text itself comes from same-named overloads that receive the
 * resolved objects.
 */
package com.selnoto.touchscreen;

import com.selnoto.Selection;
import com.selnoto.one.util.Email;
import com.selnoto.ordyximpl.HttpServletResponse;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.ResourceBundle;

import java.util.Date;
import java.util.TreeSet;

public class AuthRequest extends com.selnoto.AuthRequest implements SettableId {
   /**
    * Formats the creation time in notification emails as full month name, day, year and 12-hour
    * time with an AM/PM marker; each request holds its own instance.
    */
   protected SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy hh:mm a");
    
   public AuthRequest() {
    }
    
    protected AuthRequest(long id) {
        this();
        this.id = id;
    }

    @Override
    public void setId(long id) {
        // -1 means no id, so it never replaces an existing one.
        if(id != -1) {
            this.id = id;
        }
    }
    
    /**
     * Clears the inherited updated flag so later changes can be detected.
     */
    public void resetUpdated() {
        this.updated = false;
    }
    
    @Override
    public void setDateUpdated(Date dateUpdated) {
        // Null and unchanged dates are ignored, and the updated flag is not raised.
        if(dateUpdated != null && (this.dateUpdated == null || !this.dateUpdated.equals(dateUpdated))) {
            this.dateUpdated = dateUpdated;
        }
    }
    
    @Override
    public String getVoidOrderDescription(com.selnoto.Store store, 
                String orderRemoteId,
                ResourceBundle resource, 
                HttpServletResponse response) {
        
        // The empty string is returned when there is no order id to resolve.
        String description = "";
        if(orderRemoteId != null) {
            // Held around the whole lookup, including the comparison with the current order's
            // remote id and the description call.
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null && order.getRemoteId().equals(orderRemoteId)) {
                    description = getVoidOrderDescription(store, order, resource, response);
                } else {
                    // The read lock covers both loading the order and building its description,
                    // and is released even if either throws.
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        // If no order has this id, null is passed on to the overload.
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        description = getVoidOrderDescription(store, order, resource, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return description;
    }

    @Override
    public String getCompOrderDescription(com.selnoto.Store store, 
            String orderRemoteId,
            String compId, 
            ResourceBundle resource, 
            HttpServletResponse response) {
        
        String description = "";
        if(orderRemoteId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // The comp is resolved once, before the branch. Long.parseLong throws
                // NumberFormatException for a null or non-numeric compId; the exception escapes,
                // but the finally still releases the order lock.
                Comp comp = (Comp)store.getComp(Long.parseLong(compId));
                if(order != null && order.getRemoteId().equals(orderRemoteId)) {
                    description = getCompOrderDescription(store, order, comp, resource, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        description = getCompOrderDescription(store, order, comp, resource, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return description;
    }

    
    @Override
    public String getRemoveItemDescription(com.selnoto.Store store, 
            String orderRemoteId, 
            String selectionRemoteId, 
            ResourceBundle resource, 
            HttpServletResponse response) {
        
        String description = "";
        // Both ids are required; if either is null no lock is taken and the result is empty.
        if(orderRemoteId != null && selectionRemoteId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Selection selection = null;
                if(order != null && order.getRemoteId().equals(orderRemoteId)) {
                    if(order != null) {
                        selection = order.getSelection(selectionRemoteId, true);
                    }
                    description = getRemoveItemDescription(store, order, selection, resource, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        if(order != null) {
                            // When the order cannot be found, the selection stays null and both
                            // nulls reach the overload.
                            selection = order.getSelection(selectionRemoteId, true);
                        }
                        description = getRemoveItemDescription(store, order, selection, resource, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return description;
    }
    
    @Override
    public String getRemovePreparationDescription(com.selnoto.Store store, 
            String orderRemoteId, 
            String selectionRemoteId,
            String preparationId, 
            ResourceBundle resource, 
            HttpServletResponse response) {
        
        String description = "";
        if(orderRemoteId != null && selectionRemoteId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // Parsed before the order branch, so a malformed preparationId fails early, with
                // the lock released by the finally.
                Preparation preparation = (Preparation)store.getPreparation(Long.parseLong(preparationId));
                Selection selection = null;
                if(order != null && order.getRemoteId().equals(orderRemoteId)) {
                    if(order != null) {
                        selection = order.getSelection(selectionRemoteId, true);
                    }
                    description = getRemovePreparationDescription(store, order, selection, preparation, resource, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        if(order != null) {
                            selection = order.getSelection(selectionRemoteId, true);
                        }
                        description = getRemovePreparationDescription(store, order, selection, preparation, resource, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return description;
    }
    
    
    
    @Override
    public String getRemoveIngredientDescription(com.selnoto.Store store, 
            String orderRemoteId, 
            String selectionRemoteId,
            String ingredientId, 
            ResourceBundle resource, 
            HttpServletResponse response) {
        
        String description = "";
        if(orderRemoteId != null && selectionRemoteId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                // As with preparations, the ingredient is resolved from the store by numeric id
                // whichever order branch runs.
                Ingredient ingredient = (Ingredient)store.getIngredient(Long.parseLong(ingredientId));
                Selection selection = null;
                if(order != null && order.getRemoteId().equals(orderRemoteId)) {
                    if(order != null) {
                        selection = order.getSelection(selectionRemoteId, true);
                    }
                    description = getRemoveIngredientDescription(store, order, selection, ingredient, resource, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        if(order != null) {
                            selection = order.getSelection(selectionRemoteId, true);
                        }
                        description = getRemoveIngredientDescription(store, order, selection, ingredient, resource, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return description;
    }

        
    /**
     * Combines the comp lookup of the comp-order method with the selection lookup of the item
     * methods.
     */
    @Override
    public String getCompItemDescription(com.selnoto.Store store,
            String orderRemoteId,
            String selectionRemoteId,
            String compId, 
            ResourceBundle resource, 
            HttpServletResponse response) {
        
        String description = "";
        if(orderRemoteId != null && selectionRemoteId != null) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Comp comp = (Comp)store.getComp(Long.parseLong(compId));
                Selection selection = null;
                if(order != null && order.getRemoteId().equals(orderRemoteId)) {
                    if(order != null) {
                        selection = order.getSelection(selectionRemoteId, true);
                    }
                    description = getCompItemDescription(store, order, selection, comp, resource, response);
                } else {
                    Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
                    try {
                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
                        if(order != null) {
                            selection = order.getSelection(selectionRemoteId, true);
                        }
                        description = getCompItemDescription(store, order, selection, comp, resource, response);
                    } finally {
                        Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
        return description;
    }

     /**
     {@inheritDoc }
     */
    @Override
    public void send(com.selnoto.Store store) {
        EmailManager emailManager = Manager.getEmailManager();
        // Nothing is sent when no email manager is available.
        if(emailManager != null) {
            ResourceBundle resource = Selnoto.getResourceBundle();
            // Each recipient gets a full message and, if it has a non-empty SMS address, a shorter
            // one; the description is rebuilt on every pass with the same arguments.
            for(com.selnoto.User recipient : recipients.values()) {
                String description = getDescription(store, Selnoto.getResourceBundleLocale());
                // Body lines: creator name, creation time from localCreated, a note line only when
                // a note exists, the description, then a fixed link.
                emailManager.addEmail(recipient.getEmailAddress(), null, null, 
                        resource.getString("AUTH_REQUEST") + ": " +creator.getName(), 
                        creator.getName() + "\n" +
                        dateFormat.format(new Date(localCreated)) + "\n" + 
                        (note == null ? "" : resource.getString("NOTE") + ": " + note + "\n") + 
                        description + "\n\n" + 
                        "https://secure.vendor.example/Home.jsp",
                        resource.getString("ALERT_EMAIL"));
                
                // The SMS text carries only the description and the link; the creator appears in
                // its subject.
                if(recipient.getSms() != null && recipient.getSms().length() > 0) {
                    emailManager.addEmail(recipient.getSms(), null, null, 
                        resource.getString("AUTH_REQUEST") + ": " + creator.getName(),  
                        description + "\n\n" + 
                        "https://secure.vendor.example/Home.jsp",
                        resource.getString("ALERT_EMAIL"));
                }
                
            }
        }
    }

    
    @Override
    public boolean isDisplayable(com.selnoto.Store store) {
        // A request not tied to an order is always displayable.
        boolean displayable = true;
        String orderRemoteId = getParam("ORDER_REMOTE_ID");
        if(orderRemoteId != null) {
            // Only the per-order read lock is taken here, not the order lock used by the
            // description methods.
            Manager.getOrderManager().getOrderSafe().lockReadLock(orderRemoteId);
            try {
                // Hidden once the order manager no longer contains the referenced order.
                if(!Manager.getOrderManager().contains(orderRemoteId)) {
                    displayable = false;
                }
            } finally {
                Manager.getOrderManager().getOrderSafe().unlockReadLock(orderRemoteId);
            }
        }
        return displayable;
    }
    
    /**
     * Collects users who could approve the request: enabled, not excludeUser (compared by id),
     * granted HANDLE_AUTH_REQUEST and at least one of the request's permissions, and reachable at
     * an email or SMS address that passes Email.isValid. A user with HANDLE_AUTH_REQUEST and a
     * matching permission, but a null email and an SMS value that fails Email.isValid, is skipped.
     */
    public static TreeSet<User> getAuthorizedUsers(Store store, 
            AuthRequest authRequest, 
            User excludeUser) {

        // TreeSet orders results by User's natural ordering and drops users that compare equal.
        TreeSet<User> users = new TreeSet<User>();
        for(com.selnoto.User user : store.getUsers()) {
            User u = (User)user;
            if(!u.isDisabled() && (excludeUser == null || u.getId() != excludeUser.getId())) {
                if(u.isGranted("HANDLE_AUTH_REQUEST")) {
                    for(String permission : authRequest.getPermissions()) {
                        if(u.isGranted(permission) &&
                            ((u.getEmailAddress() != null && Email.isValid(u.getEmailAddress())) ||
                            (user.getSms() != null && Email.isValid(user.getSms())))) {
                            users.add(u);
                            // One matching permission is enough; break stops further checks for
                            // this user.
                            break;
                        }
                    }
                }
            }
        }
        return users;
    }
    
    
    /**
     * Builds a new request carrying the remote id, creator, note, status, recipients, permissions,
     * params, decision fields, applied time and local creation time; the local id is not copied.
     */
    public static AuthRequest cloneAuthRequest(AuthRequest authRequest) {
        AuthRequest clone = new AuthRequest();
        clone.setRemoteId(authRequest.getRemoteId());
        clone.setCreator(authRequest.getCreator());
        clone.setNote(authRequest.getNote());
        clone.setStatus(authRequest.getStatus());
        /*RECIPIENTS*/
        clone.addRecipients(authRequest.getRecipients());
        /*PERMISSIONS*/
        clone.addPermissions(authRequest.getPermissions());
        /*Custom properties*/
        for(String key : authRequest.getParamKeys()) {
            clone.addParam(key, authRequest.getParam(key));
        }
        
        clone.setDecisionMaker(authRequest.getDecisionMaker());
        clone.setDecisionReason(authRequest.getDecisionReason());
        clone.setDecidedOn(authRequest.getDecidedOn());
        clone.setAppliedOn(authRequest.getAppliedOn());
        clone.setLocalCreated(authRequest.getLocalCreated());
        
        return clone;
    }
    
   
}
