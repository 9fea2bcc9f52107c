/*
 * Declares a string-to-string parameter store with two separate key spaces, persistent and
 * transient, each with its own last-updated date, key lookups, prefix-filtered key sets and
 * counts, and removal.
 */
package com.selnoto.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public interface Params {
    
    public String addParam(String key, String value);
    /**
     * In ParamsAdapter, true stores the string "true" and false removes the key, so
     * getBooleanParam reads absence as false.
     */
    public String addBooleanParam(String key, boolean value);
    public String addTransientParam(String key, String value);
    public boolean containsKey(String key);
    public boolean containsTransientKey(String key);
    public boolean containsTransientValue(String value);
    public boolean containsValue(String value);
    /**
     * In ParamsAdapter, only the persistent parameters are compared against the given map.
     */
    public boolean equalsParams(HashMap params);
    public String getParam(String key);    
    public boolean getBooleanParam(String key);
    public int getParamCount();    
    public int getParamCount(String prefix);
    public Date getParamDateUpdated();
    public Set<String> getParamKeySet();
    public Set<String> getParamKeySet(String prefix);
    public Set<String> getParamKeys();
    public Set<String> getParamKeys(String prefix);
    public HashMap<String, String> getParams();
    public String getTransientParam(String key);
    public int getTransientParamCount();    
    public int getTransientParamCount(String prefix);
    public Date getTransientParamDateUpdated();
    public Set<String> getTransientParamKeys();
    public Set<String> getTransientParamKeys(String prefix);
    public boolean removeAllParams();
    public String removeParam(String key);
    public String removeTransientParam(String key);    
    public void setParamDateUpdated(Date date);
    public void setParams(HashMap<String, String> params);    
    public void setTransientParamDateUpdated(Date date);    
}
