/*
 * Base for the alert classes: it holds recipients, an optional user, an activation code and
 * per-alert string parameters, and layers these over a separately held AlertSystemParams of
 * defaults. read and write move all of this to and from a plain map through a MappingFactory. The
 * setters and the parameter mutators raise the inherited updated flag only when a value really
 * changes, so reading an unchanged map leaves the alert unchanged. Subject and body text are
 * looked up by keys built from the concrete class's simple name, so each subclass gets its own
 * templates without extra code. getString fills %name% placeholders in a template string from a
 * table of values.
 */
package com.selnoto.alert;

import com.selnoto.User;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Params calls are delegated to the params field, but only addParam and removeParam (and
 * addBooleanParam through them) raise updated; bulk and transient operations pass straight
 * through.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public abstract class AlertAdapter  extends SerializableAdapter implements Alert, Params {

    // Shared by all instances, so every activation code comes from one cryptographically strong
    // generator.
    private static final SecureRandom ACTIVATION_CODE_RANDOM = new SecureRandom();

    // Per-alert parameters; in getSubject and getBody a value here wins over the same key in
    // alertSystemParams.
    protected ParamsAdapter params = new ParamsAdapter();

    // Defaults used for template lookups; may be null, which getSubject, getBody, write and
    // getDateUpdated check for.
    protected AlertSystemParams alertSystemParams = null;
    
    protected User user = null;
    
    protected String to = null;
    
    protected String cc = null;
    
    protected String bcc = null;

    protected String sms = null;
    
    // Filled from stored data, by setActivationCode, or by generateActivationCode.
    protected String activationCode = null;

    public AlertAdapter(AlertSystemParams alertSystemParams) {
        this.alertSystemParams = alertSystemParams;
    }


    // Restores fields from a map in the shape write produces; a key missing from the map sets that
    // field to null, and each setter flags updated only when the value differs.
    @Override
    public void read(MappingFactory factory, Map uo) throws Exception {
        super.read(factory, uo);

        // The map holds the user's id; the object is resolved through the factory from that id and
        // the map's "@url" entry, and a missing entry clears the user.
        setUser(uo.get("user") == null ? null : factory.get(
            User.class, factory.getLong(uo, "user"),factory.getString(uo, "@url")));
        setTo((String)uo.get("to"));
        setCc((String)uo.get("cc"));
        setBcc((String)uo.get("bcc"));
        setSms((String)uo.get("sms"));
        setActivationCode((String)uo.get("activationCode"));

        // A missing params entry counts as empty, so the removal step below then drops every
        // current key.
        Map<String,String> p = uo.get("params") == null ? new HashMap<String,String>() : (Map<String,String>)uo.get("params");
        ArrayList<String> removableKeys = new ArrayList<String>();
        for(Map.Entry<String,String> e : p.entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
        // Stale keys are collected first and removed afterwards, not during the loop over the key
        // set, leaving params equal to the stored map; for example, current {a, b} and map {b, c}
        // end as {b, c}.
        for(String key : getParamKeySet()) {
            if (!p.containsKey(key)) {
                removableKeys.add(key);
            }
        }
        for(String key : removableKeys) {
            removeParam(key);
        }
        
        // System params are mirrored the same way: entries are added or replaced from the map,
        // then keys absent from it are removed.
        Map<String,String> sp = uo.get("alertSystemParams") == null ? 
                new HashMap<String,String>() : (Map<String,String>)uo.get("alertSystemParams");
        // The list is reused, so it must be emptied of the per-alert keys first.
        removableKeys.clear();
        for(Map.Entry<String,String> e : sp.entrySet()) {
            alertSystemParams.addParam(e.getKey(), e.getValue().toString());
        }
        if (alertSystemParams != null) {
            for(Enumeration k = alertSystemParams.getParamKeys();k.hasMoreElements();) {
                String key = (String)k.nextElement();
                if (!sp.containsKey(key)) {
                    removableKeys.add(key);
                }
            }
        }
        for(String key : removableKeys) {
            alertSystemParams.removeParam(key);
        }
    }
    
    // Emits only non-null fields, matching read, which treats an absent key as null.
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map uo = super.write(factory, forStorage);

        if (getUser() != null) {
            factory.put(uo, "user", getUser().getId());
        }

        if (getTo() != null) {
            factory.put(uo, "to", getTo());
        }

        if (getCc() != null) {
            factory.put(uo, "cc", getCc());
        }

        if (getBcc() != null) {
            factory.put(uo, "bcc", getBcc());
        }
        
        if (getSms() != null) {
            factory.put(uo, "sms", getSms());
        }
        
        if (getActivationCode() != null) {
            factory.put(uo, "activationCode", getActivationCode());
        }

        if (getParamCount() > 0) {
            // A new HashMap holds a copy of the entries as they are at this moment.
            uo.put("params", new HashMap(getParams()));
        }
        
        // The table is read directly within the package; when it is empty no entry is written, and
        // a later read then clears the system params.
        if (alertSystemParams != null && !alertSystemParams.params.isEmpty()) {
            HashMap m = new HashMap();
            uo.put("alertSystemParams", m);
            
            for(Enumeration k = alertSystemParams.getParamKeys();k.hasMoreElements();) {
                String key = (String)k.nextElement();

                // subject/body templates are only written for this alert type
                boolean subjectKey = key.indexOf(".SUBJECT_") != -1;
                boolean bodyKey = key.indexOf(".BODY_") != -1;
                // Example for AlertStoreClosed: "AlertStoreClosed.BODY_US" and any key without
                // .SUBJECT_ or .BODY_ are written, while "AlertStoreOpened.BODY_US" is skipped.
                if ((!subjectKey && !bodyKey) || key.startsWith(getClass().getSimpleName())) {
                    m.put(key, alertSystemParams.getParam(key));
                }
            }
        }
        
        return uo;
    }

    public User getUser() {
        return user;
    }

    // Null-safe change test: the value is assigned and updated is set only when t differs from the
    // current value by equals; the setters below follow the same pattern.
    public void setUser(User t) {
        if ((t == null && user != null) ||
            (user == null && t != null) ||
            (user != null && t != null && !user.equals(t))) {
            user = t;
            updated = true;
        }
    }

    @Override
    public String getTo() {
        return to;
    }

    public void setTo(String t) {
        if ((t == null && to != null) ||
            (to == null && t != null) ||
            (to != null && t != null && !to.equals(t))) {
            to = t;
            updated = true;
        }
    }

    @Override
    public String getCc() {
        return cc;
    }

    public void setCc(String t) {
        if ((t == null && cc != null) ||
            (cc == null && t != null) ||
            (cc != null && t != null && !cc.equals(t))) {
            cc = t;
            updated = true;
        }
    }

    @Override
    public String getBcc() {
        return bcc;
    }

    public void setBcc(String t) {
        if ((t == null && bcc != null) ||
            (bcc == null && t != null) ||
            (bcc != null && t != null && !bcc.equals(t))) {
            bcc = t;
            updated = true;
        }
    }
    
    @Override
    public String getSms() {
        return sms;
    }
    
    public void setSms(String t) {
        if ((t == null && sms != null) ||
            (sms == null && t != null) ||
            (sms != null && t != null && !sms.equals(t))) {
            sms = t;
            updated = true;
        }
    }
    
    // Returns the first non-null of four lookups: this alert's params, then alertSystemParams, for
    // the given locale, and then both again for "US"; returns null if none match. Example:
    // AlertStoreClosed with locale "FR" and sms true tries "AlertStoreClosed.SUBJECT_SMS_FR" and
    // then "AlertStoreClosed.SUBJECT_SMS_US".
    public String getSubject(String locale, boolean sms) {
        String subject = getParam(this.getClass().getSimpleName() + ".SUBJECT_" + (sms ? "SMS_" : "") + locale);
        if (subject == null && alertSystemParams != null) {
            subject = alertSystemParams.getParam(this.getClass().getSimpleName() + ".SUBJECT_" + (sms ? "SMS_" : "") + locale);
        }
        if (subject == null) {
            subject = getParam(this.getClass().getSimpleName() + ".SUBJECT_" + (sms ? "SMS_" : "") + "US");
        }
        if (subject == null && alertSystemParams != null) {
            subject = alertSystemParams.getParam(this.getClass().getSimpleName() + ".SUBJECT_" + (sms ? "SMS_" : "") + "US");
        }
        return subject;
    }
    
    // Same four-step fallback as getSubject, with ".BODY_" in place of ".SUBJECT_"; a null locale
    // becomes the text "null" in the key, so it falls through to the "US" keys unless such a key
    // exists.
    public String getBody(String locale, boolean sms) {
        String body = getParam(this.getClass().getSimpleName() + ".BODY_" + (sms ? "SMS_" : "") + locale);
        if (body == null && alertSystemParams != null) {
            body = alertSystemParams.getParam(this.getClass().getSimpleName() + ".BODY_" + (sms ? "SMS_" : "") + locale);
        }
        if (body == null) {
            body = getParam(this.getClass().getSimpleName() + ".BODY_" + (sms ? "SMS_" : "") + "US");
        }
        if (body == null && alertSystemParams != null) {
            body = alertSystemParams.getParam(this.getClass().getSimpleName() + ".BODY_" + (sms ? "SMS_" : "") + "US");
        }
        return body;
    }

    // Returns the previous value reported by the wrapped store and marks updated when there was
    // none or when it differs from v.
    @Override
    public String addParam(String k, String v) {
        String oldValue = params.addParam(k, v);

        if (oldValue == null || !oldValue.equals(v)) {
            updated = true;
        }

        return oldValue;
    }

    // Marks updated only when a value was actually removed.
    @Override
    public String removeParam(String key) {
        String value = params.removeParam(key);

        if (value != null) {
            updated = true;
        }

        return value;
    }

    @Override
    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    @Override
    public Set<String> getParamKeys(String startingWith) {
        return params.getParamKeys(startingWith);
    }

    @Override
    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    @Override
    public Set<String> getParamKeySet(String startingWith) {
        return params.getParamKeySet(startingWith);
    }

    @Override
    public String getParam(String key) {
        return params.getParam(key);
    }
    
    // Masking with Long.MAX_VALUE clears the sign bit, so the code is a non-negative decimal
    // string of at most 19 digits. The field is assigned directly, so updated is not raised here.
    public String generateActivationCode() {
        activationCode = Long.toString(ACTIVATION_CODE_RANDOM.nextLong() & Long.MAX_VALUE);
        return activationCode;
    }
    
    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String t) {
        if ((t == null && activationCode != null) ||
            (activationCode == null && t != null) ||
            (activationCode != null && t != null && !activationCode.equals(t))) {
            activationCode = t;
            updated = true;
        }
    }

    // Reports the later of this alert's own date and its system params' date; both must be
    // non-null, and on a tie the alert's own date is returned.
    @Override
    public Date getDateUpdated() {
        return alertSystemParams == null ? super.getDateUpdated() : 
            (alertSystemParams.getDateUpdated().getTime() > super.getDateUpdated().getTime()? 
            alertSystemParams.getDateUpdated() : super.getDateUpdated());
    }

    public AlertSystemParams getAlertSystemParams() {
        return alertSystemParams;
    }
    
    // Replaces each %key% with its value from params. The search resumes after the inserted text,
    // so a value that itself contains %key% is not expanded again. Example: "Store %name% closed"
    // with name=Main gives "Store Main closed". A null string is returned as null.
    protected String getString(String string, Hashtable<String, String> params) {
        if (string != null) {
            for (String k : params.keySet()) {
                String v = params.get(k);
                for (int pos = string.indexOf("%" + k + "%");
                    pos != -1; pos = string.indexOf("%" + k + "%", pos + v.length())) {
                    string = string.substring(0, pos) + v + string.substring(pos + k.length() + 2);
                }
            }
        }
        return string;
    }

    // True when any one of to, cc or bcc is non-null and non-empty.
    public boolean isEmailAddressAvailable() {
        return (getTo() != null && getTo().length() != 0) || 
                    (getCc() != null && getCc().length() != 0) || 
                        (getBcc() != null && getBcc().length() != 0);
    }
        
    // An SMS target counts only when it is non-null and non-empty.
    public boolean isSmsAvailable() {
        return getSms() != null && getSms().length() != 0;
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

    public boolean equalsParams(HashMap params) {
        return this.params.equals(params);
    }

    public int getParamCount() {
        return params.getParamCount();
    }

    public int getParamCount(String start) {
        return params.getParamCount(start);
    }

    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

    public int getTransientParamCount(String start) {
        return params.getTransientParamCount(start);
    }

    // Goes straight to the wrapped store without raising updated, as do setParams and the
    // transient-parameter methods.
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

    public String addTransientParam(String key, String value) {
        return params.addTransientParam(key, value);
    }

    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    public String getTransientParam(String key) {
        return params.getTransientParam(key);
    }

    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }

    public Set<String> getTransientParamKeys(String start) {
        return params.getTransientParamKeys(start);
    }

    public String removeTransientParam(String key) {
        return params.removeTransientParam(key);
    }

    // true is stored as the string "true" and false removes the key, so getBooleanParam reads an
    // absent key as false.
    public String addBooleanParam(String key, boolean b) {
        if (b) {
            return addParam(key, "true");
        } else {
            return removeParam(key);
        }

    }

    // Boolean.parseBoolean gives false for null and for any text other than "true" in any letter
    // case.
    public boolean getBooleanParam(String key) {
        return Boolean.parseBoolean(getParam(key));
    }
}
