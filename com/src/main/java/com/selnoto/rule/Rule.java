/*
 * Base for rules whose settings live in a key/value ParamsAdapter: most methods delegate to it,
 * while addParam, removeParam and removeAllParams also set the inherited updated flag when the
 * params change. read replaces the params with the map's "params" entry, and write copies them
 * back out only when there are any. Remote ids are stored as params under a fixed prefix.
 * Subclasses change their numbered settings under the params lock, which clone also takes.
 */
package com.selnoto.rule;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Rule extends SerializableAdapter implements Params {
     
    /**
     * Remote id param.
     */
    public static String REMOTE_ID_PARAM_PREFIX = "REMOTE_ID_";

    /**
     * Params.
     */
    protected final ParamsAdapter params = new ParamsAdapter();
    
    /**
     * Constructor.
     */
    public Rule() {}
    
    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
        // Adding every incoming entry and then removing keys the map lacks leaves the params equal
        // to the map, and sets updated only where a value changed or a key went.
        super.read(factory, map);
        // A missing "params" entry counts as empty, so every current param is removed.
        Map<String, String> p = map.get("params") == null ? new HashMap<String, String>() : (Map<String, String>) map.get("params");
        // Keys are collected first and removed in a separate pass, so no removal happens while the
        // key set is being iterated.
        ArrayList<String> removableKeys = new ArrayList<String>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            this.addParam(e.getKey(), e.getValue());
        }
        for (String key : this.getParamKeySet()) {
            if (!p.containsKey(key)) {
                removableKeys.add(key);
            }
        }
        for (String key : removableKeys) {
            this.removeParam(key);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // With no params the "params" entry is omitted; read then treats it as empty and clears
        // the params.
        if (getParamCount() > 0) {
            // A HashMap copy is put in, not the live params map.
            map.put("params", new HashMap<String, Object>(getParams()));
        }
        return map;
    }

    @SuppressWarnings("UnusedDeclaration")
    private String getClassName() {
        // Returns the runtime subclass's simple name, for example CustomerOrderDefaultItem.
        return this.getClass().getSimpleName();
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setClassName(final String className) {
    }
    
    // ------------------------------------------------------------------------
    // Delegates
    // The following methods are delegated to the ParamsAdapter instance.
    // ------------------------------------------------------------------------
    
    @Override
    public HashMap<String, String> getParams() {
        return params.getParams();
    } 

    @Override
    public void setParams(final HashMap<String, String> params) {
        this.params.setParams(params);
    }

    @Override
    public String addParam(final String key, final String value) {
        String oldValue = params.addParam(key, value);
        // Adding a key that is new, or a different value, sets updated; re-adding an equal value
        // leaves the flag unchanged.
        if (oldValue == null || !oldValue.equals(value)) {
            updated = true;
        }
        return oldValue;
    }

    @Override
    public String removeParam(final String key) {
        String value = params.removeParam(key);
        // updated is set only when a value was actually removed.
        if (value != null) {
            updated = true;
        }
        return value;
    }

    @Override
    public boolean removeAllParams() {
        boolean removedAny = params.removeAllParams();
        if (removedAny) {
            updated = true;
        }
        return removedAny;
    }
    
    @Override
    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    @Override
    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    @Override
    public Set<String> getParamKeys(final String prefix) {
        return params.getParamKeys(prefix);
    }

    @Override
    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }
    
    @Override
    public Set<String> getParamKeySet(final String prefix) {
        return params.getParamKeySet(prefix);
    }

    @Override
    public String getParam(final String key) {
        return params.getParam(key);
    }
    
    public Set<String> getRemoteIdKeys() {
        // Returns the full keys, each still carrying the REMOTE_ID_ prefix.
        return getParamKeys(REMOTE_ID_PARAM_PREFIX);
    }

    @Override
    public boolean containsKey(final String key) {
        return params.containsKey(key);
    }

    @Override
    public boolean containsValue(final String value) {
        return params.containsValue(value);
    }

    public boolean contains(final RemoteSerializableAdapter remoteSerializableAdapter) {
        return containsRemoteId(remoteSerializableAdapter.getRemoteId());
    }

    @Override
    public int getParamCount() {
        return params.getParamCount();
    }

    public boolean containsRemoteId(final String remoteId) {
        // A remote id is stored under the prefix plus itself: id "7" becomes key "REMOTE_ID_7"
        // with value "7".
        return getParam(REMOTE_ID_PARAM_PREFIX + remoteId) != null;
    }

    public void addRemoteId(final RemoteSerializableAdapter remoteSerializableAdapter) {
        addRemoteId(remoteSerializableAdapter.getRemoteId());
    }

    public void addRemoteId(final String remoteId) {
        addParam(REMOTE_ID_PARAM_PREFIX + remoteId, remoteId);
    }

    public void removeRemoteId(final RemoteSerializableAdapter remoteSerializableAdapter) {
        removeRemoteId(remoteSerializableAdapter.getRemoteId());
    }

    public void removeRemoteId(final String remoteId) {
        removeParam(REMOTE_ID_PARAM_PREFIX + remoteId);
    }
    
    /**
     * Clones the rule.
     * 
     * @return clone
     */
     public Rule cloneRule() {
        return (Rule) clone();
    }
    
    /**
     * Clones the rule.
     * 
     * @return clone
     */
    @Override
    protected Object clone(){
        // The lock keeps subclass setters, which clear and rewrite under the same lock, from
        // changing params while they are copied.
        synchronized (params) {
            try {
                // Needs a no-argument constructor on the runtime class; the copy keeps that
                // subclass.
                Rule rule = (Rule) getClass().newInstance();
                rule.setName(getName());
                for (String key : getParamKeys()) {
                    // Only the name and persistent params are copied, not transient params; each
                    // added param also marks the copy updated.
                    rule.addParam(key, getParam(key));
                }
                return rule;
            } catch (Exception e){
                // Any failure returns null, which cloneRule passes on to its caller.
                return null;
            }
        }
    }
    
    @Override
    public boolean containsTransientKey(final String key) { return params.containsTransientKey(key); }
    @Override
    public boolean containsTransientValue(final String value) { return params.containsTransientValue(value); }
    /**
     * Compares only persistent params; transient params are ignored.
     */
    @Override
    public boolean equalsParams(final HashMap params) { return this.params.getParams().equals(params); }
    @Override
    public int getParamCount(final String prefix) { return params.getParamCount(prefix); }
    @Override
    public int getTransientParamCount() { return params.getTransientParamCount(); }
    @Override
    public int getTransientParamCount(final String prefix) { return params.getTransientParamCount(prefix); }
    @Override
    public void setParamDateUpdated(final Date date) { params.setParamDateUpdated(date); }
    /**
     * Unlike addParam, the transient setters leave the updated flag unchanged.
     */
    @Override
    public String addTransientParam(final String key, final String value) { return params.addTransientParam(key, value); }
    @Override
    public String getTransientParam(final String key) { return params.getTransientParam(key); }
    @Override
    public Date getTransientParamDateUpdated() { return params.getTransientParamDateUpdated(); }
    @Override
    public Set<String> getTransientParamKeys() { return params.getTransientParamKeys(); }
    @Override
    public Set<String> getTransientParamKeys(final String prefix) { return params.getTransientParamKeys(prefix); }
    @Override
    public String removeTransientParam(final String key) { return params.removeTransientParam(key); }
    @Override
    public void setTransientParamDateUpdated(final Date date) { params.setTransientParamDateUpdated(date); }
    
    /**
     * Adds a boolean param; a false value removes the param.
     *
     * @param key    key
     * @param value  value
     *
     * @return the previous value, or null if there was none.
     */
    public String addBooleanParam(final String key, final boolean value) {
        if(value) {
            // Stored as the string "true"; a false value is never stored, so a false and an absent
            // key look the same.
            return addParam(key, "true");
        } else {
            return removeParam(key);
        }
    }
    
    /**
     * Gets a boolean param.
     *
     * @param key key
     *
     * @return the specified boolean param.
     */
    public boolean getBooleanParam(final String key) {
        // An absent key yields false, since Boolean.parseBoolean returns false for null; matching
        // of "true" ignores case.
        return Boolean.parseBoolean(getParam(key));
    }
    
}
