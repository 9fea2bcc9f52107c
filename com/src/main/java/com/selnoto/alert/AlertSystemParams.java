/*
 * Keeps system-wide alert settings, such as subject and body templates, in a Hashtable guarded by
 * locking on the table itself. The inherited dateUpdated moves whenever an entry actually changes.
 */
package com.selnoto.alert;

import com.selnoto.db.SerializableAdapter;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AlertSystemParams extends SerializableAdapter{
    
    /**
     * Raw table mapping String keys to String values; Hashtable rejects null keys and null values.
     */
    protected Hashtable params = new Hashtable();

    /**
     * Returns the previous value and stamps the current time only when the entry is new or
     * different.
     */
    public String addParam(String k, String v) {
        String oldValue;

        synchronized (params) {
            oldValue = (String) params.get(k);

            if (oldValue == null || !oldValue.equals(v)) {
                params.put(k, v);
                dateUpdated = new Date();
            }
        }
        return oldValue;
    }

    /**
     * Like addParam, but dateUpdated only moves forward to the given date and never back; both
     * dates must be non-null.
     */
    public String addParam(String k, String v, Date dateUpdated) {
        String oldValue;

        synchronized (params) {
            oldValue = (String) params.get(k);

            if (oldValue == null || !oldValue.equals(v)) {
                params.put(k, v);
                if (dateUpdated.getTime() > this.dateUpdated.getTime()) {
                    this.dateUpdated = dateUpdated;
                }
            }
        }
        return oldValue;
    }

    /**
     * Stamps the time only when the key was present.
     */
    public void removeParam(String key) {
        synchronized (params) {
            if (params.remove(key) != null) {
                dateUpdated = new Date();
            }
        }
    }

    public Enumeration getParamKeys() {
        synchronized (params) {
            return params.keys();
        }
    }

    /**
     * Copies the matching keys into a Vector while holding the lock and returns an enumeration
     * over that copy.
     */
    public Enumeration getParamKeys(String start) {
        synchronized (params) {
            Vector keys = new Vector();
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (key.startsWith(start)) {
                    keys.addElement(key);
                }
            }
            return keys.elements();
        }
    }

    /**
     * Returns null for an absent key, otherwise the stored value's toString.
     */
    public String getParam(String key) {
        synchronized (params) {
            return params.containsKey(key) ? params.get(key).toString() : null;
        }
    }
    
}
