/*
 * Keeps two string maps, persistent params and transient params, and stamps a separate Date
 * whenever an add or remove actually changes one of them, so callers can compare timestamps to see
 * whether anything changed. Most methods are synchronized on the instance, and the unsynchronized
 * boolean helpers go through the synchronized addParam, removeParam and getParam. initObject sets
 * up empty maps and epoch dates and must run before any other call, which the constructor ensures.
 * Equality and hashing use both maps but ignore the dates.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonIgnoreProperties;
import com.selnoto.ordyximpl.JsonInclude;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParamsAdapter implements Params {
    /**
     * Both dates start at the epoch, set in initObject, so the first real change yields a later
     * timestamp.
     */
    protected Date paramDateUpdated = null;
    protected Date transientParamDateUpdated = null;
    protected HashMap<String, String> params = null;
    protected HashMap<String, String> transientParams = null;
    
    public ParamsAdapter() {
        initObject();
    }  
    
    /**
     * Replaces the maps rather than clearing them; it is final, so a subclass cannot change what
     * the constructor runs.
     */
    public final synchronized void initObject() {
        this.paramDateUpdated = new Date(0);
        this.transientParamDateUpdated = new Date(0);
        this.params = new HashMap<String,String>(20);
        this.transientParams = new HashMap<String,String>();
    }
    
    @Override
    public HashMap<String, String> getParams() {
        return params;
    }

    @Override
    public synchronized void setParams(HashMap<String, String> params) {
        // Only a non-empty store gets a new date here; filling an empty store leaves the date as
        // it was, e.g. at the epoch after construction. The new entries are copied in, so the
        // caller's map is not kept.
        if(!this.params.isEmpty()) {
            this.params.clear();
            this.paramDateUpdated = new Date();
        }
        this.params.putAll(params);
    }
    
    public HashMap<String, String> getTransientParams() {
        return transientParams;
    }

    public void setTransientParams(HashMap<String, String> transientParams) {
        // Unlike setParams, this keeps the caller's map itself and does not touch the transient
        // date.
        this.transientParams = transientParams;
    }    
    
    public synchronized void clear() {
        // Both dates are left as they were.
        this.params.clear();
        this.transientParams.clear();
    }
    
    @Override
    public synchronized String addParam(String key, String value) {
        String oldValue = this.params.put(key, value);
        // Stamps only when the key is new or its value differs; e.g. putting "a"="1" twice stamps
        // once. A null old value counts as new.
        if(oldValue == null || !oldValue.equals(value)) {
            this.paramDateUpdated = new Date();
        }
        return oldValue;
    }

    @Override
    public synchronized String removeParam(String key) {
         String value = this.params.remove(key);
         // Removing an absent key, or one mapped to null, leaves the date unchanged.
         if(value != null) {
             this.paramDateUpdated = new Date();
         }
         return value;
    }    
    
    @Override
    public synchronized boolean removeAllParams() {
        // Returns true when anything was removed; unlike removeParam, it does not stamp the date.
        boolean isEmpty = this.params.isEmpty();
        this.params.clear();
        return !isEmpty;
    }

    @Override
    public synchronized Date getParamDateUpdated() {
        return this.paramDateUpdated;
    }

    @Override
    public synchronized void setParamDateUpdated(Date date) {
        this.paramDateUpdated = date;
    }
    
    @Override
    public synchronized String addTransientParam(String key, String value) {
        String oldValue = this.transientParams.put(key, value);
        if(oldValue == null || !oldValue.equals(value)) {
            this.transientParamDateUpdated = new Date();
        }
        return oldValue;
    }

    @Override
    public synchronized String removeTransientParam(String key) {
         String value = this.transientParams.remove(key);
         if(value != null) {
            this.transientParamDateUpdated = new Date();
         }
         return value;
    }    
    
    @Override
    public synchronized Date getTransientParamDateUpdated() {
        return this.transientParamDateUpdated;
    }

    @Override
    public synchronized void setTransientParamDateUpdated(Date date) {
        this.transientParamDateUpdated = date;
    }    
    
    @Override
    @JsonIgnore
    public synchronized Set<String> getParamKeys() {
        // Returns HashMap's live key view, not a copy, so it reflects later changes, and removing
        // from it removes params.
        return this.params.keySet();   
    }    
    
    @Override
    public synchronized Set<String> getParamKeys(String prefix) {
        // Builds a sorted copy of matching keys; e.g. prefix "ui." over {ui.b, db, ui.a} gives
        // [ui.a, ui.b]. An empty prefix matches every key.
        TreeSet<String> keys = new TreeSet<String>();
        
        for(String key : this.params.keySet()) {
            if(key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        
        return keys;   
    }    

    @Override
    @JsonIgnore
    public synchronized Set<String> getParamKeySet() {
        return this.params.keySet();   
    }    
    
    @Override
    public synchronized Set<String> getParamKeySet(String prefix) {
        // Same filtering as getParamKeys(prefix), with raw types.
        TreeSet keys = new TreeSet();
        
        for(Object key : this.params.keySet()) {
            if(((String)key).startsWith(prefix)) {
                keys.add(key);
            }
        }
        
        return keys;   
    }    
    
    @Override
    public synchronized String getParam(String key) {
        return this.params.get(key);        
    }

    @Override
    @JsonIgnore
    public synchronized Set<String> getTransientParamKeys() {
        return this.transientParams.keySet();   
    }
    
    @Override
    public synchronized Set<String> getTransientParamKeys(String prefix) {
        TreeSet keys = new TreeSet();                
        
        for(Object key : this.transientParams.keySet()) {
            if(((String)key).startsWith(prefix)) {
                keys.add(key);
            }
        }
        
        return keys;   
    }    
    
    @Override
    public synchronized String getTransientParam(String key) {
        return this.transientParams.get(key);
    }

    @Override
    @JsonIgnore
    public synchronized int getParamCount() {
        return this.params.size();
    }

    @JsonIgnore
    public synchronized boolean isEmpty() {
        return this.params.isEmpty();
    }
    
    @Override
    public synchronized int getParamCount(String prefix) {
        // Counts via a fresh sorted copy; this is reentrant, since both methods lock this
        // instance.
        return getParamKeySet(prefix).size();
    }

    @Override
    @JsonIgnore
    public synchronized int getTransientParamCount() {
        return this.transientParams.size();
    }

    @Override
    public synchronized int getTransientParamCount(String prefix) {
        return getTransientParamKeys(prefix).size();
    }

    @Override
    public synchronized boolean containsKey(String key) {
        return this.params.containsKey(key);
    }   
    
    @Override
    public synchronized boolean containsValue(String value) {
        return this.params.containsValue(value);
    }        

    @Override
    public synchronized boolean containsTransientKey(String key) {
        return this.transientParams.containsKey(key);
    } 
    
    @Override
    public synchronized boolean containsTransientValue(String value) {
        return this.transientParams.containsValue(value);
    }            
    
    @Override
    public String addBooleanParam(String key, boolean value) {
        if(value) {
            return addParam(key,"true");
        } else {
            return removeParam(key);
        } 
    }

    @Override
    public boolean getBooleanParam(String key) {
        // Boolean.parseBoolean returns false for a missing key and matches "true"
        // case-insensitively.
        return Boolean.parseBoolean(getParam(key));
    }

    @Override
    public boolean equals(Object o) {
        synchronized(this) {
            if (this == o) {
                return true;
            }
            boolean equal = false;
            // Accepts objects whose class is this class, a subclass or a superclass of it, then
            // compares both maps and ignores the dates.
            if (o instanceof ParamsAdapter && (getClass().isInstance(o) || o.getClass().isInstance(this))) {
                ParamsAdapter p = (ParamsAdapter) o;
                if (this.params.equals(p.params)
                        && this.transientParams.equals(p.transientParams)) {
                    equal = true;
                }
            }

            return equal;
        }
    }       
    
    @Override
    public synchronized int hashCode() {
        // Built from the same two maps that equals compares, so equal objects hash alike.
        return 31 * this.params.hashCode() + this.transientParams.hashCode();
    }

    @Override
    public synchronized boolean equalsParams(HashMap params) {
        // Only the persistent map takes part; transient params are ignored.
        return this.params.equals(params);
    }
    
}
