/*
 * Models an authorization request: a set of permission names, a set of recipient users keyed by
 * id, string parameters, and decision data such as status, decision maker and dates. read and
 * write turn the object into a map and back through a MappingFactory. Every mutator sets the
 * inherited updated flag only when the stored value really changes. The getDescription overloads
 * walk the permissions and read the parameter keys that the static getAuthParams builders produce.
 * They look up orders, selections, comps, preparations and ingredients in a Store and return plain
 * text, or HTML with order links when a response is given.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.ordyximpl.HttpServletResponse;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Params methods are passed straight to the params field. Only addParam, removeParam and the
 * transient variants add change tracking on top.
 */
public class AuthRequest extends RemoteSerializableAdapter implements Params  {

    /**
     * Status values stored in status and carried by read and write as a plain integer. A new
     * request starts as pending.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_APPROVED = -1;
    public static final int STATUS_DECLINED = -2;

    protected User creator = null;
    protected String note = null;
    protected int status  = STATUS_PENDING;
    /**
     * Keyed by user id, so two User objects with the same id count as one recipient. Guarded by
     * locking on the map itself.
     */
    protected final HashMap<Long, User> recipients = new HashMap<Long, User>();
    /**
     * Permission names. getDescription recognises REMOVE_ITEM, COMPLIMENTARY and APPLY_PETTY_CASH.
     * Guarded by locking on the set itself.
     */
    protected final HashSet<String> permissions = new HashSet<String>();
    /**
     * Holds both persistent and transient parameters. Only the persistent ones are written by
     * write.
     */
    protected final ParamsAdapter params = new ParamsAdapter();
    
    protected User decisionMaker = null;
    protected String decisionReason = null;
    protected Date decidedOn = null;
    protected Date appliedOn = null;
    
    public AuthRequest(){
        
    }

    /**
     * Brings this object in line with a map produced by write, through the setters and add/remove
     * methods, so updated is raised only for fields that differ. Any optional key missing from the
     * map clears the matching field to null or empty, because write leaves out null fields and
     * empty collections.
     */
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);
        
        setUpdated(mf.getBoolean(map, "updated"));
        // lastUpdated is only written in full mode, while elapsed is always written. A map without
        // lastUpdated has it rebuilt from elapsed, and with neither key the current value is kept.
        if(map.get("lastUpdated") == null) {
            if(map.get("elapsed") != null) {
                setLastUpdated(RemoteSerializableAdapter.getLastUpdatedFromElapsed(mf.getLong(map, "elapsed")));
            }
        } else {
            setLastUpdated(mf.getLong(map, "lastUpdated"));
        }
        
        if(map.get("creator") == null) {
            setCreator(null);
        } else {
            // Users are resolved by id through the factory, using the map's @url entry as the
            // source.
            setCreator(mf.get(User.class, mf.getLong(map, "creator"), mf.getString(map, "@url")));
        }
        setNote((String)map.get("note"));
        setStatus(mf.getInteger(map, "status"));

        if(map.get("decisionMaker") == null) {
            setDecisionMaker(null);
        } else {
            setDecisionMaker(mf.get(User.class, mf.getLong(map, "decisionMaker"), mf.getString(map, "@url")));
        }

        setDecisionReason((String)map.get("decisionReason"));
        setDecidedOn(mf.getDate(map, "decidedOn"));
        setAppliedOn(mf.getDate(map, "appliedOn"));
        
        // The recipients list holds ids as strings, which is why each current user's id goes
        // through Long.toString before the contains check. Removals are gathered first because
        // getRecipients returns the live values view of the map, and removing while walking it
        // would break the iteration.
        List<String> list = (List<String>)(map.get("recipients") == null ? new ArrayList() : map.get("recipients"));
        ArrayList<User> removables = new ArrayList<User>();
        for(User u : getRecipients()) {
            if(!list.contains(Long.toString(u.getId()))) {
                removables.add(u);
            }
        }
        for(User u : removables) {
            removeRecipient(u);
        }
        // Ids the factory cannot resolve to a User are skipped, so an unknown id leaves no
        // recipient. Ids already present cause no change because addRecipient keys by id.
        for(String s : list) {
            User u = mf.get(User.class, s, mf.getString(map, "@url"));
            if(u != null) {
                addRecipient(u);
            }
        }
        
        // Same sync pattern as recipients: drop names absent from the incoming list, then add all
        // incoming names. addPermission ignores duplicates, so repeated names are harmless.
        List<String> permissions = (List<String>)(map.get("permissions") == null ? new ArrayList() : map.get("permissions"));
        ArrayList<String> removablePermissions = new ArrayList<String>();
        for(String s : getPermissions()) {
            if(!permissions.contains(s)) {
                removablePermissions.add(s);
            }
        }
        for(String s : removablePermissions) {
            removePermission(s);
        }
        for(String s : permissions) {
            addPermission(s);
        }

        // Here incoming params are added first and stale keys removed after. Example: current
        // {a=1, b=2} and incoming {a=1, c=3}: adding leaves a unchanged and adds c, then b is
        // found missing and removed, giving {a=1, c=3}.
        Map<String, String> p = (Map<String, String>)(map.get("params") == null ? new HashMap<String, String>() : map.get("params"));
        ArrayList<String> paramsToRemove = new ArrayList<String>();
        for(Map.Entry<String, String> e : p.entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
        for(String key : getParamKeySet()) {
            if(!p.containsKey(key)) {
                paramsToRemove.add(key);
            }
        }
        for(String key : paramsToRemove) {
            removeParam(key);
        }
        
    }
    
    
    /**
     * Builds a map that read can consume. Null fields and empty collections are left out, and read
     * treats their absence as null or empty. With full false, lastUpdated is omitted and the
     * receiver derives it from elapsed.
     */
    public Map write(MappingFactory mf, boolean full){
        Map map = super.write(mf, full);
        
        if(full) {
            mf.put(map, "lastUpdated", getLastUpdated());
        }
        mf.put(map, "updated", isUpdated());
        mf.put(map, "elapsed", getElapsed());
        
        if(getCreator() != null) {
            mf.put(map, "creator", getCreator().getId());
        }
        if(getNote() != null) {
            mf.put(map, "note", getNote());
        }
        mf.put(map, "status", getStatus());

        if(getDecisionMaker() != null) {
            mf.put(map, "decisionMaker", getDecisionMaker().getId());
        }
        if(getDecisionReason() != null) {
            mf.put(map, "decisionReason", getDecisionReason());
        }
        if(getDecidedOn() != null) {
            mf.put(map, "decidedOn", getDecidedOn());
        }
        if(getAppliedOn() != null) {
            mf.put(map, "appliedOn", getAppliedOn());
        }

        // Recipients go out as id strings, matching the string comparison read makes when syncing.
        if(!recipients.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("recipients", list);
            
            for(User u : recipients.values()) {
                list.add(Long.toString(u.getId()));
            }
        }

        if(!permissions.isEmpty()) {
            ArrayList<String> list = new ArrayList<String>();
            map.put("permissions", list);
            for(String s : permissions) {
                list.add(s);
            }
        }
        
        if(getParamCount() > 0){
            // The params are copied into a new HashMap, so the written map does not share the
            // HashMap object that getParams returned.
            map.put("params", new HashMap<String, String>(getParams()));
        }
        
        return map;
    }

    /**
     * The condition is a null-safe inequality test. The field and updated are touched only when
     * exactly one side is null, or both are non-null and not equal. The other object setters
     * follow the same pattern.
     */
    public void setCreator(User creator){
        if( (this.creator == null && creator != null) || (this.creator != null && creator == null) || (this.creator != null && creator != null && !this.creator.equals(creator))) {
            this.creator = creator;
            updated = true;
        }
    }
    
    public User getCreator(){
        return creator;
    }
    
    public void setNote(String note){
        if((this.note == null && note != null) || (this.note != null && note == null) || (this.note != null && note != null && !this.note.equals(note))) {
            this.note = note;
            updated = true;
        }
    }
    
    public String getNote(){
        return note;
    }

    /**
     * Example: setting status to STATUS_APPROVED while it is already -1 leaves updated as it was.
     */
    public void setStatus(int status){
        if(this.status != status) {
            this.status = status;
            updated = true;
        }
    }
    
    public int getStatus(){
        return status;
    }

    public void setDecisionMaker(User decisionMaker){
        if((this.decisionMaker == null && decisionMaker != null) || (this.decisionMaker != null && decisionMaker == null) || (this.decisionMaker != null && decisionMaker != null && !this.decisionMaker.equals(decisionMaker))) {
            this.decisionMaker = decisionMaker;
            updated = true;
        }
    }
    
    public User getDecisionMaker(){
        return decisionMaker;
    }
    
    public void setDecisionReason(String decisionReason){
        if((this.decisionReason == null && decisionReason != null) || (this.decisionReason != null && decisionReason == null) || (this.decisionReason != null && decisionReason != null && !this.decisionReason.equals(decisionReason))) {
            this.decisionReason = decisionReason;
            updated = true;
        }
    }
    
    public String getDecisionReason(){
        return decisionReason;
    }
    
    public void setDecidedOn(Date decidedOn){
        if((this.decidedOn == null && decidedOn != null) || (this.decidedOn != null && decidedOn == null) || (this.decidedOn != null && decidedOn != null && !this.decidedOn.equals(decidedOn))) {
            this.decidedOn = decidedOn;
            updated = true;
        }
    }
    
    public Date getDecidedOn(){
        return decidedOn;
    }

    public void setAppliedOn(Date appliedOn){
        if((this.appliedOn == null && appliedOn != null) || (this.appliedOn != null && appliedOn == null) || (this.appliedOn != null && appliedOn != null && !this.appliedOn.equals(appliedOn))) {
            this.appliedOn = appliedOn;
            updated = true;
        }
    }
    
    public Date getAppliedOn(){
        return appliedOn;
    }
    
    /**
     * HashMap.put returns the previous value for the id. So updated is raised only when the id was
     * new, and a different User with an existing id replaces the old one silently.
     */
    public void addRecipient(User user) {
        synchronized(recipients) {
            if(recipients.put(user.getId(), user) == null) {
                updated = true;
            }
        }
    }

    /**
     * Holds the lock across the whole loop so the batch is added in one go. Java monitors are
     * reentrant, so the inner lock in addRecipient does not block.
     */
    public void addRecipients(Collection<User> users) {
        synchronized(recipients) {
            for(User u : users) {
                addRecipient(u);
            }
        }
    }

    /**
     * Removal is by id, so any User with the same id removes the stored one. Returns true only
     * when something was removed.
     */
    public boolean removeRecipient(User user) {
        boolean ret = false;
        synchronized(recipients) {
            ret = recipients.remove(user.getId()) != null;
            if(ret) {
                updated = true;
            }
        }
        return ret;
    }
    
    public boolean isRecipient(User user) {
        boolean ret = false;
        synchronized(recipients) {
            // The isEmpty test short-circuits the lookup when there are no recipients. The result
            // is the same as containsKey alone.
            ret = !recipients.isEmpty() && recipients.containsKey(user.getId());
        }
        return ret;
    }

    public boolean isRecipient(long userId) {
        boolean ret = false;
        synchronized(recipients) {
            ret = recipients.containsKey(userId);
        }
        return ret;
    }

    public int getRecipientCount() {
        return recipients.size();
    }
    
    /**
     * Returns the map's values view, not a copy, so it reflects later adds and removes. Callers
     * must not remove through it while also iterating it, which is why read gathers removals
     * first.
     */
    public Collection<User> getRecipients() {
        Collection<User> u = null;
        synchronized(recipients) {
            u = recipients.values();
        }
        return u;
    }

    
    public void addPermission(String permission) {
        synchronized(permissions) {
            if(permissions.add(permission)) {
                updated = true;
            }
        }
    }
    
    /**
     * Removes from the caller's collection the names already held, so after the call p contains
     * only the names that were new. updated is raised only when at least one name was added.
     */
    public void addPermissions(Collection<String> p) {
        synchronized(permissions) {
            p.removeAll(permissions);
            if(!p.isEmpty()) {
                permissions.addAll(p);
                updated = true;
            }
        }
    }
    
    public boolean removePermission(String permission) {
        boolean ret = false;
        synchronized(permissions) {
            ret = permissions.remove(permission);
            if(ret) {
                updated = true;
            }
        }
        return ret;
    }
    
    public boolean contains(String permission) {
        boolean ret = false;
        synchronized(permissions) {
            ret = permissions.contains(permission);
        }
        return ret;
    }

    /**
     * Despite its lock on permissions, this checks the parameters: it is true only when key has a
     * value equal to value. An absent key gives false.
     */
    public boolean contains(String key, String value) {
        boolean ret = false;
        synchronized(permissions) {
            String v = getParam(key);
            ret = v != null && v.equals(value);
        }
        return ret;
    }
    
    public int getPermissionCount() {
        return permissions.size();
    }
    
    /**
     * Returns a copy taken under the lock, so callers may change or iterate it freely.
     */
    public HashSet<String> getPermissions() {
        HashSet<String> s = null;
        synchronized(permissions) {
            s = new HashSet<String>(permissions);
        }
        return s;
    }
    
    /**
     * HashSet equality compares contents, so passing the same names in any order leaves the set
     * and updated unchanged.
     */
    public void setPermissions(HashSet<String> p) {
        synchronized(permissions) {
            if(!permissions.equals(p)) {
                permissions.clear();
                permissions.addAll(p);
                updated = true;
            }
        }
    }
    
    /**
     * Example: adding "x" to a key that already holds "x" returns "x" and leaves updated
     * unchanged. A new key, or a different value, raises updated.
     */
    public String addParam(String key, String value) {
        String oldValue = params.addParam(key, value);
        
        if(oldValue == null || !oldValue.equals(value)){
            updated = true;
        }

        return oldValue;
    }

    public String removeParam(String key) {
        String oldValue = params.removeParam(key);
        
        if(oldValue != null){
            updated = true;
        }

        return oldValue;
    }

    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    /**
     * Unlike addParam, this raises updated on every call, even when the value is unchanged.
     */
    public String addTransientParam(String key, String value) {
        updated = true;
        return params.addTransientParam(key, value);
    }

    public String removeTransientParam(String key) {
        String oldValue = params.removeTransientParam(key);
        
        if(oldValue != null){
            updated = true;
        }

        return oldValue;
    }

    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    public Set<String> getParamKeys(String prefix) {
        return params.getParamKeys(prefix);
    }

    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    public Set<String> getParamKeySet(String prefix) {
        return params.getParamKeySet(prefix);
    }

    public String getParam(String key) {
        return params.getParam(key);
    }

    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }

    public Set<String> getTransientParamKeys(String prefix) {
        return params.getTransientParamKeys(prefix);
    }

    public String getTransientParam(String key) {
        return params.getTransientParam(key);
    }

    /**
     * Compares by id key and User equality, so two requests with the same users under the same ids
     * are equal.
     */
    public boolean equalsRecipients(AuthRequest authRequest){
        return recipients.equals(authRequest.recipients);
    }
    
    public boolean equalsPermissions(AuthRequest authRequest){
        return permissions.equals(authRequest.permissions);
    }
    
    /**
     * && binds tighter than ||. So a null argument counts as equal only when this request has no
     * params, and otherwise the result comes from ParamsAdapter.equals.
     */
    public boolean equalsParams(ParamsAdapter params){
        return params == null && this.params.isEmpty() || this.params.equals(params);
    }

    public boolean equalsParams(HashMap params){
        return params == null && this.params.isEmpty() || this.params.equalsParams(params);
    }

    public boolean equalsParams(AuthRequest authRequest){
        return equalsParams(authRequest.params);
    }
    
    /**
     * The four getDescription overloads only differ in how they pick the ResourceBundle, default
     * or by locale, and whether a response is passed for HTML output.
     */
    public String getDescription(Store store) {
        ResourceBundle rb = ResourceBundle.getInstance();
        return getDescription(store, rb, null);
    }

    public String getDescription(Store store, HttpServletResponse response) {
        ResourceBundle rb = ResourceBundle.getInstance();
        return getDescription(store, rb, response);
    }

    public String getDescription(Store store, HttpServletResponse response, String locale) {
        ResourceBundle rb = ResourceBundle.getInstance(locale);
        return getDescription(store, rb, response);
    }

    public String getDescription(Store store, String locale) {
        ResourceBundle rb = ResourceBundle.getInstance(locale);
        return getDescription(store, rb, null);
    }
    
    /**
     * Each permission adds one sentence: ". " goes between sentences and "." after the last one,
     * driven by the countdown in count. Example: two permissions give "A. B.". A permission name
     * with no branch, or a branch whose parameters are missing, adds only the period. Sentence
     * order follows HashSet iteration order.
     */
    public String getDescription(Store store, ResourceBundle rb, HttpServletResponse response) {
        StringBuffer description = new StringBuffer();
        
        int count = permissions.size();
        for(String permission : permissions) {
            count--;
            if(permission.equals("REMOVE_ITEM")) {
                String orderRemoteId = getParam("ORDER_REMOTE_ID");
                String selectionRemoteId = getParam("SELECTION_REMOTE_ID");
                String preparationId = getParam("PREPARATION_ID");
                String ingredientId = getParam("INGREDIENT_ID");
                
                // For REMOVE_ITEM the parameters pick the case. Order and selection with a
                // preparation id describe a preparation removal, which takes precedence over an
                // ingredient id. Without either it is an item removal, and an order alone means
                // voiding the order.
                if(orderRemoteId != null) {
                    if(selectionRemoteId != null) {
                        if(preparationId != null) {
                            description.append(getRemovePreparationDescription(store, orderRemoteId, selectionRemoteId, preparationId, rb, response));
                        } else if(ingredientId != null) {
                            description.append(getRemoveIngredientDescription(store, orderRemoteId, selectionRemoteId, ingredientId, rb, response));
                        } else {
                            description.append(getRemoveItemDescription(store, orderRemoteId, selectionRemoteId, rb, response));
                        }
                    } else {
                        description.append(getVoidOrderDescription(store, orderRemoteId, rb, response));
                    }
                }
            } else if(permission.equals("COMPLIMENTARY")) {
                String orderRemoteId = getParam("ORDER_REMOTE_ID");
                String selectionRemoteId = getParam("SELECTION_REMOTE_ID");
                String compId = getParam("COMP_ID");
                
                // A comp id is required in both branches. With a selection it describes a comped
                // item, without one a comped order. No comp id adds nothing but the period.
                if(orderRemoteId != null) {
                    if(selectionRemoteId != null && compId != null) {
                        description.append(getCompItemDescription(store, orderRemoteId, selectionRemoteId, compId, rb, response));
                    } else if(compId != null){
                        description.append(getCompOrderDescription(store, orderRemoteId, compId, rb, response));
                    }
                }
            } else if(permission.equals("APPLY_PETTY_CASH")) {
                String pettyCashType = getParam("PETTY_CASH_TYPE");
                description.append(getPettyCashDescription(store, pettyCashType, rb, response));
            }
            description.append(count > 0 ? ". " : ".");
        }
        
        return description.toString();
    }
    
    /**
     * An unset order id gives an empty string. An id the store does not know still yields the bare
     * VOID_ORDER label through the order overload.
     */
    public String getVoidOrderDescription(Store store, String orderRemoteId, ResourceBundle rb, HttpServletResponse response){
        String description = "";
        if(orderRemoteId != null){
            CustomerOrder order = store.getOrder(orderRemoteId);
            description = getVoidOrderDescription(store, order, rb, response);
        }
        return description;
    }

    /**
     * With no response the text is plain. Otherwise the order name is HTML-escaped and wrapped in
     * a link to Order.jsp whose URL passes through response.encodeURL. The same split is used by
     * every description method below.
     */
    public String getVoidOrderDescription(Store store, CustomerOrder order, ResourceBundle rb, HttpServletResponse response){
        StringBuffer description = new StringBuffer();
        if(order != null){
            if(response == null){
                description.append(rb.getString("VOID_ORDER") + ": " + order.getName());
            } else {
                description.append(rb.getString("VOID_ORDER") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
            }
        } else {
            description.append(rb.getString("VOID_ORDER"));
        }
        return description.toString();
    }

    /**
     * Long.parseLong throws NumberFormatException if compId is not a decimal number.
     * getDescription only calls this with a non-null compId.
     */
    public String getCompOrderDescription(Store store, String orderRemoteId, String compId, ResourceBundle rb, HttpServletResponse response){
        String description = "";
        if(orderRemoteId != null && compId != null){
            CustomerOrder order = store.getOrder(orderRemoteId);
            Comp comp = store.getComp(Long.parseLong(compId));
            description = getCompOrderDescription(store, order, comp, rb, response);
        }
        return description;
    }

    /**
     * Example in plain mode: a comp named Staff on order T5 gives the COMP_ORDER text, then " -
     * Staff (-", the formatted percentage, "%): T5". If the order or comp is missing, only the
     * label is returned.
     */
    public String getCompOrderDescription(Store store, CustomerOrder order, Comp comp, ResourceBundle rb, HttpServletResponse response){
        StringBuffer description = new StringBuffer();
        if(order != null && comp != null){
            if(response == null){
                description.append(rb.getString("COMP_ORDER") + " - " + comp.getName() + " (-" + Formatter.formatPercentage(comp.getPercentage()) + "%): " + order.getName());
            } else {
                description.append(rb.getString("COMP_ORDER") + " - " + escapeHtml(comp.getName()) + " (-" + Formatter.formatPercentage(comp.getPercentage()) + "%): <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
            }
        } else {
            description.append(rb.getString("COMP_ORDER"));
        }
        return description.toString();
    }

    /**
     * The selection is only looked up when the order exists. A missing order therefore yields the
     * bare REMOVE_ITEM label rather than a failure.
     */
    public String getRemoveItemDescription(Store store, String orderRemoteId, String selectionRemoteId, ResourceBundle rb, HttpServletResponse response) {
        String description = "";
        if(orderRemoteId != null && selectionRemoteId != null) {
            CustomerOrder order = store.getOrder(orderRemoteId);
            Selection selection = order == null ? null : order.getSelection(selectionRemoteId, true);
            description = getRemoveItemDescription(store, order, selection, rb, response);
        }
        return description;
    }

    /**
     * Three outcomes. With order and selection, the text is like "2-Soup (T5)", using the absolute
     * quantity and the selection's full name. An order without its selection gives the
     * ITEM_REMOVED label with the order name. No order gives just REMOVE_ITEM.
     */
    public String getRemoveItemDescription(Store store, CustomerOrder order, Selection selection, ResourceBundle rb, HttpServletResponse response) {
        StringBuffer description = new StringBuffer();
        if(order != null) {
            if(selection != null) {
                if(response == null) {
                    description.append(rb.getString("REMOVE_ITEM") + ": " + selection.getAbsoluteQuantity() + "-" + selection.getNameIncludingMultiplierAndPrefix() + " (" + order.getName() + ")");
                } else {
                    description.append(rb.getString("REMOVE_ITEM") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + selection.getAbsoluteQuantity() + "-" + escapeHtml(selection.getNameIncludingMultiplierAndPrefix()) + " (" + escapeHtml(order.getName()) + ")</a>");
                }
            } else {
                if(response == null) {
                    description.append(rb.getString("ITEM_REMOVED") + ": " + order.getName());
                } else {
                    description.append(rb.getString("ITEM_REMOVED") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
                }
            }
        } else {
            description.append(rb.getString("REMOVE_ITEM"));
        }
        return description.toString();
    }
    
    /**
     * The preparation is only looked up when the order exists. Long.parseLong fails on a null or
     * non-numeric preparationId, which getDescription avoids by checking for null first.
     */
    public String getRemovePreparationDescription(Store store, String orderRemoteId, String selectionRemoteId, String preparationId, ResourceBundle rb, HttpServletResponse response) {
        String description = "";
        if(orderRemoteId != null && selectionRemoteId != null) {
            CustomerOrder order = store.getOrder(orderRemoteId);
            Selection selection = order == null ? null : order.getSelection(selectionRemoteId, true);
            Preparation preparation = order == null ? null : store.getPreparation(Long.parseLong(preparationId));
            description = getRemovePreparationDescription(store, order, selection, preparation, rb, response);
        }
        return description;
    }

    public String getRemovePreparationDescription(Store store, CustomerOrder order, Selection selection, Preparation preparation , ResourceBundle rb, HttpServletResponse response) {
        StringBuffer description = new StringBuffer();
        if(order != null) {
            if(selection != null && preparation != null) {
                // The preparation name fills the placeholder of the REMOVE_PREPARATION_X message.
                // It is escaped only in HTML mode, because the bundle output is appended to the
                // HTML as is.
                String[] params = {response == null ? preparation.getName() : escapeHtml(preparation.getName())};
                if(response == null) {
                    description.append(rb.getString("REMOVE_PREPARATION_X", params) + " " + selection.getAbsoluteQuantity() + "-" + selection.getNameIncludingMultiplierAndPrefix() + " (" + order.getName() + ")");
                } else {
                    description.append(rb.getString("REMOVE_PREPARATION_X", params) + " <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + selection.getAbsoluteQuantity() + "-" + escapeHtml(selection.getNameIncludingMultiplierAndPrefix()) + " (" + escapeHtml(order.getName()) + ")</a>");
                }
            } else {
                if(response == null) {
                    description.append(rb.getString("PREPARATION_REMOVED") + ": " + order.getName());
                } else {
                    description.append(rb.getString("PREPARATION_REMOVED") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
                }
            }
        } else {
            // With no order, the message is formatted with an empty name, so the placeholder does
            // not appear in the text.
            String[] params = {""};
            description.append(rb.getString("REMOVE_PREPARATION_X", params));
        }
        return description.toString();
    }
    
    /**
     * Mirrors the preparation variant: the ingredient is only looked up when the order exists, and
     * the ingredientId is parsed as a long.
     */
    public String getRemoveIngredientDescription(Store store, String orderRemoteId, String selectionRemoteId, String ingredientId, ResourceBundle rb, HttpServletResponse response) {
        String description = "";
        if(orderRemoteId != null && selectionRemoteId != null) {
            CustomerOrder order = store.getOrder(orderRemoteId);
            Selection selection = order == null ? null : order.getSelection(selectionRemoteId, true);
            Ingredient ingredient = order == null ? null : store.getIngredient(Long.parseLong(ingredientId));
            description = getRemoveIngredientDescription(store, order, selection, ingredient, rb, response);
        }
        return description;
    }

    /**
     * Same three-way structure as the preparation description, using the REMOVE_INGREDIENT_X and
     * INGREDIENT_REMOVED messages.
     */
    public String getRemoveIngredientDescription(Store store, CustomerOrder order, Selection selection, Ingredient ingredient, ResourceBundle rb, HttpServletResponse response) {
        StringBuffer description = new StringBuffer();
        if(order != null) {
            if(selection != null && ingredient != null) {
                String[] params = {response == null ? ingredient.getName() : escapeHtml(ingredient.getName())};
                if(response == null) {
                    description.append(rb.getString("REMOVE_INGREDIENT_X", params) + " " + selection.getAbsoluteQuantity() + "-" + selection.getNameIncludingMultiplierAndPrefix() + " (" + order.getName() + ")");
                } else {
                    description.append(rb.getString("REMOVE_INGREDIENT_X", params) + " <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + selection.getAbsoluteQuantity() + "-" + escapeHtml(selection.getNameIncludingMultiplierAndPrefix()) + " (" + escapeHtml(order.getName()) + ")</a>");
                }
            } else {
                if(response == null) {
                    description.append(rb.getString("INGREDIENT_REMOVED") + ": " + order.getName());
                } else {
                    description.append(rb.getString("INGREDIENT_REMOVED") + ": <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + escapeHtml(order.getName()) + "</a>");
                }
            }
        } else {
            String[] params = {""};
            description.append(rb.getString("REMOVE_INGREDIENT_X", params));
        }
        return description.toString();
    }

    /**
     * The comp is only looked up when the order exists, so compId is parsed only then. A missing
     * compId would make Long.parseLong throw NumberFormatException, which getDescription avoids by
     * requiring compId.
     */
    public String getCompItemDescription(Store store, String orderRemoteId, String selectionRemoteId, String compId, ResourceBundle rb, HttpServletResponse response){
        String description = "";
        if(orderRemoteId != null && selectionRemoteId != null){
            CustomerOrder order = store.getOrder(orderRemoteId);
            Selection selection = order == null ? null : order.getSelection(selectionRemoteId, true);
            Comp comp = order == null ? null : store.getComp(Long.parseLong(compId));
            description = getCompItemDescription(store, order, selection, comp, rb, response);
        }
        return description;
    }

    public String getCompItemDescription(Store store, CustomerOrder order, Selection selection, Comp comp, ResourceBundle rb, HttpServletResponse response){
        StringBuffer description = new StringBuffer();
        // All three objects must resolve; if any is missing, only the COMP_ITEM label is returned,
        // with no partial detail.
        if(order != null && selection != null && comp != null){
            if(response == null){
                description.append(rb.getString("COMP_ITEM") + " - " + comp.getName() + " (-" + Formatter.formatPercentage(comp.getPercentage()) + "%): " + selection.getAbsoluteQuantity() + "-" + selection.getNameIncludingMultiplierAndPrefix() + " (" + order.getName() + ")");
            } else {
                description.append(rb.getString("COMP_ITEM") + " - " + escapeHtml(comp.getName()) + " (-" + Formatter.formatPercentage(comp.getPercentage()) + "%): <a href=\"" + response.encodeURL("Order.jsp?order_id=" + order.getId()) + "\">" + selection.getAbsoluteQuantity() + "-" + escapeHtml(selection.getNameIncludingMultiplierAndPrefix()) + " (" + escapeHtml(order.getName()) + ")</a>");
            }
        } else {
            description.append(rb.getString("COMP_ITEM"));
        }
        return description.toString();
    }

    /**
     * A null type gives an empty string, so getDescription then adds just the period for that
     * permission.
     */
    public String getPettyCashDescription(Store store, String pettyCashType, ResourceBundle rb, HttpServletResponse response) {
        String description = "";
        if(pettyCashType != null) {
            description = rb.getString("PETTY_CASH") + " - " + (response == null ? pettyCashType : escapeHtml(pettyCashType));
        }
        return description;
    }

    /**
     * Escapes the five characters that matter in HTML text and quoted attributes. For example a<b
     * & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String s) {
        // String.valueOf turns null into the text "null", so a null input returns "null" rather
        // than throwing.
        String value = String.valueOf(s);
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch(c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    @Override
    public int compareTo(Object object){
        int ret = 0;
        
        if(!equals(object)){
            if(!(object instanceof AuthRequest)){
                throw new ClassCastException();
            }
            
            if(creator != null && ((AuthRequest)object).getCreator() != null) {
                ret = (creator.getName() + "          " + getRemoteId()).toUpperCase().compareTo((((AuthRequest)object).getCreator().getName() + "          " + ((RemoteSerializableAdapter)object).getRemoteId()).toUpperCase());
            }
            if(ret == 0){
                ret = hashCode() < object.hashCode() ? -1 : hashCode() == object.hashCode() ? 0 : 1;
            }
        }
        return ret;
    }
    
    public void send(Store store) {
        throw new RuntimeException("AuthRequest.send not implemented.");
    }

    public boolean isExpired() {
        Date now = new Date();
        
        // A request expires one hour after localCreated.
        return now.getTime() > (localCreated + DateUtils.MILLIS_PER_HOUR);
    }

    /**
     * A request is hidden only when it names an order through ORDER_REMOTE_ID and the store no
     * longer has that order. Requests without an order parameter are always displayable.
     */
    public boolean isDisplayable(Store store) {
        boolean ret = true;
        
        String orderRemoteId = getParam("ORDER_REMOTE_ID");
        if(orderRemoteId != null) {
            CustomerOrder o = store.getOrder(orderRemoteId);
            if(o == null) {
                ret = false;
            }
        }
        
        return ret;
    }
    
    /**
     * The getAuthParams builders produce the parameter keys that getDescription reads, so each
     * combination picks a description branch. Example: order plus selection plus preparation leads
     * REMOVE_ITEM to the preparation text. Ids of preparations, ingredients and comps are stored
     * as decimal strings to suit the later Long.parseLong.
     */
    public static HashMap<String, String> getAuthParams(CustomerOrder order) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ORDER_REMOTE_ID", order.getRemoteId());

        return params;
    }

    public static HashMap<String, String> getAuthParams(CustomerOrder order, Selection selection) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ORDER_REMOTE_ID", order.getRemoteId());
        params.put("SELECTION_REMOTE_ID", selection.getRemoteId());
        
        return params;
    }

    public static HashMap<String, String> getAuthParams(CustomerOrder order, Selection selection, Preparation preparation) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ORDER_REMOTE_ID", order.getRemoteId());
        params.put("SELECTION_REMOTE_ID", selection.getRemoteId());
        params.put("PREPARATION_ID", Long.toString(preparation.getId()));
        
        return params;
    }

    public static HashMap<String, String> getAuthParams(CustomerOrder order, Selection selection, Ingredient ingredient) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ORDER_REMOTE_ID", order.getRemoteId());
        params.put("SELECTION_REMOTE_ID", selection.getRemoteId());
        params.put("INGREDIENT_ID", Long.toString(ingredient.getId()));
        
        return params;
    }
    
    public static HashMap<String, String> getAuthParams(CustomerOrder order, Comp comp) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ORDER_REMOTE_ID", order.getRemoteId());
        params.put("COMP_ID", Long.toString(comp.getId()));

        return params;
    }

    public static HashMap<String, String> getAuthParams(CustomerOrder order, Selection selection, Comp comp) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ORDER_REMOTE_ID", order.getRemoteId());
        params.put("SELECTION_REMOTE_ID", selection.getRemoteId());
        params.put("COMP_ID", Long.toString(comp.getId()));

        return params;
    }
    
    /**
     * The petty cash type is stored by name, and getPettyCashDescription shows that name directly.
     */
    public static HashMap<String, String> getAuthParams(CashInOutPettyCashType pettyCashType) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("PETTY_CASH_TYPE", pettyCashType.getName());
        
        return params;
    }

	public boolean containsKey(String key) {
		return params.containsKey(key);
	}

	public boolean containsTransientKey(String key) {
		return params.containsTransientKey(key);
	}

	public boolean containsTransientValue(String value) {
		return params.containsTransientValue(value);
	}

	public boolean containsValue(String value) {
		return params.containsValue(value);
	}

	public int getParamCount() {
		return params.getParamCount();
	}

	public int getParamCount(String prefix) {
		return params.getParamCount(prefix);
	}

	public HashMap<String, String> getParams() {
		return params.getParams();
	}

	public int getTransientParamCount() {
		return params.getTransientParamCount();
	}

	public int getTransientParamCount(String prefix) {
		return params.getTransientParamCount(prefix);
	}

	public boolean removeAllParams() {
		return params.removeAllParams();
	}

	public void setParamDateUpdated(Date date) {
		params.setParamDateUpdated(date);
	}

	public void setParams(HashMap<String, String> params) {
		this.params.setParams(params);
	}

	public void setTransientParamDateUpdated(Date date) {
		params.setTransientParamDateUpdated(date);
	}
	
	/**
	 * True stores the string "true", while false removes the key instead of storing "false".
	 * Returns the value the key held before.
	 */
	public String addBooleanParam(String name, boolean value) {
		if(value) {
			return addParam(name, "true");
		} else {
			return removeParam(name);
		}
	}

	/**
	 * Boolean.parseBoolean gives false for a missing key and for any text other than "true"
	 * ignoring case, which matches addBooleanParam removing the key for false.
	 */
	public boolean getBooleanParam(String key) {
		return Boolean.parseBoolean(getParam(key));
	}

}
