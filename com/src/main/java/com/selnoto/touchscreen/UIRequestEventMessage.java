/*
 * Extends the base UI request message with a list of users and a note that become the recipients
 * of a new auth request when a guarded action is refused. read and write carry the users under
 * "authRequestUsers" as decimal id strings. The isGranted overloads check the current user, then
 * the forced-by user. The store-wide overload also accepts an earlier approved auth request, or
 * files a new one. A denial is reported by filling the passed Status through
 * Application.generatePermissionDenied.
 */
package com.selnoto.touchscreen;

import com.selnoto.UserManager;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class UIRequestEventMessage extends com.selnoto.event.UIRequestEventMessage {

    /**
     * Recipients for an auth request raised by isGranted. It stays null when the message carried
     * none, and an empty list is treated like null both when writing and when deciding whether to
     * send.
     */
    protected ArrayList<com.selnoto.User> authRequestUsers;
    protected String authRequestNote;

    public UIRequestEventMessage() {
    }

    public UIRequestEventMessage(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public UIRequestEventMessage(long id, int timeout, String method, String url, Mappable mappable) {
        super(id, timeout, method, url, mappable);
    }
    
    @Override
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);
        
        // The list is installed before it is filled, and the same instance is filled afterwards.
        // Each entry must parse as a long, so an id like "12a" throws NumberFormatException out of
        // read.
        if (map.get("authRequestUsers") != null) {
            ArrayList<com.selnoto.User> authRequestUsers = new ArrayList<com.selnoto.User>();
            this.setAuthRequestUsers(authRequestUsers);
            for (String userId : (ArrayList<String>)map.get("authRequestUsers")) {
                authRequestUsers.add(Manager.getStore().getUser(Long.parseLong(userId)));
            }
        }
        this.setAuthRequestNote(mf.getString(map, "authRequestNote"));
    }

    @Override
    public Map write(MappingFactory mf, boolean forStorage) {
        Map map = super.write(mf, forStorage);
        
        // An empty list writes no key, so reading the written map back leaves authRequestUsers
        // null rather than empty.
        if (this.authRequestUsers != null && !this.authRequestUsers.isEmpty()) {
            ArrayList<String> userIds = new ArrayList<String>();
            map.put("authRequestUsers", userIds);
            
            for (com.selnoto.User u : this.authRequestUsers) {
                userIds.add(Long.toString(u.getId()));
            }
        }
        mf.put(map, "authRequestNote", this.getAuthRequestNote());
        return map;
    }

    /**
     * Returns the user whose grant allowed the action: the current user first, then the forced-by
     * user, found by id or by employee number. On refusal it returns null, and isGranted is called
     * only so that status carries the permission-denied result.
     */
    public User isGrantedReturnUser(UserManager manager, String permission, Status status) throws Exception {
        User grantedUser = null;
        
        if (Manager.getUser() != null && Manager.getUser().isGranted(permission)) {
            grantedUser = Manager.getUser();
        }
        else if (getForcedBy() != null || getForcedByEmployeeNumber() != null) {
            User forcedByUser = getForcedByUser(manager);
            if (forcedByUser.isGranted(permission)) {
                grantedUser = forcedByUser;
            } else {
                isGranted(manager, permission, status);
            }
        } else {
            isGranted(manager, permission, status);
        }
        
        return grantedUser;
    }
    
    
    public boolean isGranted(Store store, UserManager manager, String permission, Map<String, String> params, Status status) throws Exception {
        ArrayList<String> securityObjs = new ArrayList<String>();
        securityObjs.add(permission);
        return isGranted(store, manager, securityObjs, params, status);
    }
    
    /**
     * Tries the plain grant check first, which on failure has already put a PermissionDenied into
     * status. It then looks for an approved auth request from the current user that has equal
     * params and names any of securityObjs; null params compare as an empty map. A match grants,
     * resets status, sets forcedBy to the approver's id and stamps the request as applied.
     */
    public boolean isGranted(Store store, UserManager manager, ArrayList<String> securityObjs, Map<String, String> params, Status status) throws Exception {
        boolean isGranted = isGranted(manager, securityObjs, status);
        if (!isGranted) {
            Enumeration e = store.getAuthRequests();
            while(e.hasMoreElements()) {
                AuthRequest authRequest = (AuthRequest) e.nextElement();
                
                //Searching for pending, current user's, same perms (one matching), same params
                if (authRequest.getStatus() == AuthRequest.STATUS_APPROVED && 
                    authRequest.getCreator().getId() == Manager.getUser().getId() &&
                    authRequest.equalsParams(params == null ? new HashMap<String, String>() : new HashMap<String, String>(params))) {
                    for (String perm : authRequest.getPermissions()) {
                        if (securityObjs.contains(perm)) {
                            isGranted = true;
                            status.reset();
                            forcedBy = ((User)authRequest.getDecisionMaker()).getId();
                            authRequest.setAppliedOn(new Date());
                            Manager.getStoreManager().fireEvent(authRequest);
                            Manager.getStoreManager().saveStoreLater(authRequest);
                            // This break leaves only the permission loop, and the scan goes on
                            // over the remaining requests.
                            break;
                        }
                    }
                }
            }
        }
        // Only these four permissions file a new auth request when nothing granted the action. Any
        // other permission returns false, with status as the denial left it.
        if (!isGranted && securityObjs != null &&
            (securityObjs.contains("REMOVE_ITEM") ||
             securityObjs.contains("COMPLIMENTARY") ||
             securityObjs.contains("APPLY_PETTY_CASH") ||
             securityObjs.contains("CLOSE_STORE"))) {
            AuthRequest authRequest = new AuthRequest();
            authRequest.setRemoteId(StoreManager.generateRemoteId(Manager.getTerminal()));
            authRequest.setLocalCreated();
            authRequest.setCreator(Manager.getUser());
            authRequest.setNote("");
            authRequest.addPermissions(securityObjs);
            if (params != null) {
                for (String key : params.keySet()) {
                    authRequest.addParam(key, params.get(key));
                }
            }
            
            // With recipients chosen, the request is stored, sent and announced, and the order
            // named by its ORDER_REMOTE_ID param is signalled as changed. Without recipients
            // nothing is stored, and a PermissionDenied in status is handed the authorized users
            // through setPromptAuthRequest.
            if (authRequestUsers != null && !authRequestUsers.isEmpty()) {
                authRequest.setNote(authRequestNote);
                authRequest.addRecipients(authRequestUsers);
                store.add(authRequest);
                authRequest.send(store);
                
                Manager.getUIManager().fireOrderChange(authRequest.getParam("ORDER_REMOTE_ID"));
                Manager.getStoreManager().fireEvent(authRequest);
                Manager.getStoreManager().saveStoreLater(authRequest);
            }
            else {
                if (status.getStatus() instanceof PermissionDenied) {
                    TreeSet<User> setUsers = AuthRequest.getAuthorizedUsers(store, authRequest, Manager.getUser());
                    PermissionDenied permissionDenied = (PermissionDenied)status.getStatus();
                    permissionDenied.setPromptAuthRequest(new ArrayList<>(setUsers));
                }
            }
        }
        
        return isGranted;
    }
    

    /**
     * The quick check runs first and leaves status alone. Only on failure does the collection
     * overload run the same check again, this time writing the denial into status.
     */
    public boolean isGranted(UserManager manager, String permission, Status status) throws Exception {
        boolean isGranted = isGranted(manager, permission);
        
        if (!isGranted) {
            ArrayList<String> securityObjs = new ArrayList<String>();
            securityObjs.add(permission);
            isGranted = isGranted(manager, securityObjs, status);
        }
        
        return isGranted;
    }

    /**
     * Stops at the first element that grants. Elements that are not a String, Permission or Role
     * are skipped. An empty collection counts as denied, so status then gets a permission-denied
     * result.
     */
    public boolean isGranted(UserManager manager, Collection<? extends Object> securityObjs, Status status) throws Exception {
        boolean isGranted = false;
        
        for (Object securityObj : securityObjs) {
            if (securityObj instanceof String) {
                isGranted = isGranted(manager, (String)securityObj);
            }
            else if (securityObj instanceof Permission) {
                isGranted = isGranted(manager, (Permission)securityObj);
            }
            else if (securityObj instanceof Role) {
                isGranted = isGranted(manager, (Role)securityObj);
            }
            if (isGranted) {
                break;
            }
        }
        if (!isGranted) {
            Application.generatePermissionDenied(status);
        }
        
        return isGranted;
    }


    /**
     * Unlike isGrantedReturnUser, this fallback needs a forcedBy id. A message carrying only an
     * employee number gets no second check here.
     */
    private boolean isGranted(UserManager manager, String permission) throws Exception {
        return  (Manager.getUser() != null && Manager.getUser().isGranted(permission)) ||
                (getForcedBy() != null && getForcedByUser(manager).isGranted(permission));
    }

    private boolean isGranted(UserManager manager, Permission permission) throws Exception {
        return  (Manager.getUser() != null && Manager.getUser().isGranted(permission)) ||
                (getForcedBy() != null && getForcedByUser(manager).isGranted(permission));
    }

    private boolean isGranted(UserManager manager, Role role) throws Exception {
        return  (Manager.getUser() != null && Manager.getUser().isGranted(role)) ||
                (getForcedBy() != null && getForcedByUser(manager).isGranted(role));
    }
    
    /**
     * A forcedBy id takes precedence over the employee number. The employee number is looked up
     * through manager cast to Store, and with neither value set the result is null.
     */
    public User getForcedByUser(UserManager manager) throws Exception {
        return getForcedBy() == null ? 
              ( getForcedByEmployeeNumber() == null ? null : (User) manager.getUser((Store)manager, getForcedByEmployeeNumber()) ) 
            : (User) manager.getUser(getForcedBy().longValue());
    }

    public ArrayList<com.selnoto.User> getAuthRequestUsers() {
        return authRequestUsers;
    }

    public void setAuthRequestUsers(ArrayList<com.selnoto.User> authRequestUsers) {
        this.authRequestUsers = authRequestUsers;
    }

    public String getAuthRequestNote() {
        return authRequestNote;
    }

    public void setAuthRequestNote(String authRequestNote) {
        this.authRequestNote = authRequestNote;
    }
    
}
