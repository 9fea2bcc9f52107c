/*
 * Describes a payment terminal whose whole configuration lives in a string parameter map held by a
 * ParamsAdapter. Every Params method delegates to that adapter. Only addParam and removeParam also
 * raise the inherited updated flag, and only on a real change. read and write copy the map to and
 * from the stored "params" entry. Typed getters parse the strings on demand: numbers through
 * Integer.valueOf, and flags through Boolean.parseBoolean, so a missing flag reads as false. Keys
 * tied to one terminal, but stored on a Terminal, carry this terminal's id as a prefix.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PaymentTerminal extends SerializableAdapter implements Params {
    protected ParamsAdapter params = new ParamsAdapter();

    public PaymentTerminal() {
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // A missing "params" entry counts as an empty map, so the loop below then removes every
        // key currently held.
        Map params = map.get("params") == null ? new HashMap() : (Map) map.get("params");
        ArrayList<String> removableKeys = new ArrayList<>();
        // Going through addParam means updated is set only for keys that are new or whose value
        // changed.
        for (Map.Entry<String, String> e : ((Map<String, String>)params).entrySet()) {
            addParam(e.getKey(), e.getValue());
        }
        // Stale keys are gathered first and removed in a second pass, so the key set is not
        // changed while it is being looped over.
        for (String key : getParamKeySet()) {
            if (!params.containsKey(key)) {
                removableKeys.add(key);
            }
        }
        for (String key : removableKeys) {
            removeParam(key);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // An empty map is not written at all; read treats the absent entry as empty, so both cases
        // read back the same way. The stored map is a new HashMap filled from getParams().
        if (getParamCount() > 0) {
            map.put("params", new HashMap(getParams()));
        }
        return map;
    }

    public String getType() {
        return getParam("TYPE");
    }

    public String getIp() {
        return getParam("IP");
    }

    public Integer getPort() {
        String port = getParam("PORT");
        // An absent PORT gives null, "9100" gives 9100, and a non-numeric value makes
        // Integer.valueOf throw NumberFormatException. The two timeout getters below behave the
        // same way.
        return port == null ? null : Integer.valueOf(port);
    }

    public Integer getConnectTimeout() {
        String connectTimeout = getParam("CONNECT_TIMEOUT");
        return connectTimeout == null ? null : Integer.valueOf(connectTimeout);
    }

    public Integer getReadTimeout() {
        String readTimeout = getParam("READ_TIMEOUT");
        return readTimeout == null ? null : Integer.valueOf(readTimeout);
    }

    public boolean isDebug() {
        // parseBoolean is true only for "true" in any case. A missing key (null) or any other text
        // gives false.
        return Boolean.parseBoolean(getParam("DEBUG"));
    }

    public boolean isMobile() {
        return Boolean.parseBoolean(getParam("MOBILE"));
    }

    public boolean isStandalone() {
        //Clients are standalone except for below.
        boolean standalone = true;
        // Requires TYPE to be set, and IP too for the pax types. Each client type has an selnoto and
        // a restoware package name, and both are checked.
        if (getType().equals("com.selnoto.terminal.teamsable.TerminalClient") ||
                getType().equals("com.restoware.terminal.teamsable.TerminalClient")) {
            standalone = false;
        } else if (getType().equals("com.selnoto.terminal.pax.TerminalClient") ||
                getType().equals("com.restoware.terminal.pax.TerminalClient")) {
            //Pax is not standalone when reached on localhost or over USB.
            if (getIp().startsWith("127.0.0.") || getIp().equals("USB")) {
                standalone = false;
            }
        }
        return standalone;
    }

    public boolean supports(int paymentType) {
        boolean isSupported = false;
        // Only credit, debit, gift and auth-only can be supported. Any other type reads as
        // unsupported.
        switch (paymentType) {
            case Payment.PAYMENT_CREDIT:
                isSupported = Boolean.parseBoolean(getParam("SUPPORTS_CREDIT"));
                break;
            case Payment.PAYMENT_DEBIT:
                isSupported = Boolean.parseBoolean(getParam("SUPPORTS_DEBIT"));
                break;
            case Payment.PAYMENT_GIFT:
                isSupported = Boolean.parseBoolean(getParam("SUPPORTS_GIFT"));
                break;
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                isSupported = Boolean.parseBoolean(getParam("SUPPORTS_AUTHORIZE"));
                break;
        }
        return isSupported;
    }

    public boolean supportsTipAdjust() {
        return Boolean.parseBoolean(getParam("SUPPORTS_TIP_ADJUST"));
    }

    public boolean supportsGratuityAdjust() {
        // With no TYPE set this returns false. Any other non-clover string, including an
        // unrecognised one, returns true.
        String type = getType();
        //Every known type except clover supports gratuity adjust.
        return type == null ? false : !(type.equals("com.selnoto.terminal.clover.TerminalClient") ||
                type.equals("com.restoware.terminal.clover.TerminalClient"));
    }

    public boolean supportsDisplayLineItem() {
        return Boolean.parseBoolean(getParam("SUPPORTS_DISPLAY_LINE_ITEM"));
    }

    public boolean supportsPrint() {
        return Boolean.parseBoolean(getParam("SUPPORTS_PRINT"));
    }

    public boolean supportsReprint() {
        return Boolean.parseBoolean(getParam("SUPPORTS_REPRINT"));
    }

    public boolean supportsReprintLast() {
        return Boolean.parseBoolean(getParam("SUPPORTS_REPRINT_LAST"));
    }

    public boolean supportsSignatureCapture() {
        return Boolean.parseBoolean(getParam("SUPPORTS_SIGNATURE_CAPTURE"));
    }

    public boolean supportsOpenDrawer() {
        return Boolean.parseBoolean(getParam("SUPPORTS_OPEN_DRAWER"));
    }

    /**
     * The value lives on the given Terminal's params under a key prefixed with this terminal's id,
     * not on this object.
     */
    public String getTerminalParam(Terminal terminal, String key) {
        return terminal.getParam(getTerminalParamKey(key));
    }

    public String addTerminalParam(Terminal terminal, String key, String value) {
        return terminal.addParam(getTerminalParamKey(key), value);
    }

    public String removeTerminalParam(Terminal terminal, String key) {
        return terminal.removeParam(getTerminalParamKey(key));
    }

    /**
     * For example, id 7 and key "PIN" give "PAYMENT_TERMINAL_7_PIN". This lets several payment
     * terminals keep settings on one Terminal without their keys clashing.
     */
    public String getTerminalParamKey(String key) {
        return "PAYMENT_TERMINAL_" + getId() + "_" + key;
    }

    @Override
    public String addParam(String key, String value) {
        // Re-adding an identical value leaves updated untouched. Adding "9100" over "9101", or
        // over a missing key, sets it.
        String oldValue = params.addParam(key, value);
        if (oldValue == null || !oldValue.equals(value)) {
            updated = true;
        }
        return oldValue;
    }

    @Override
    public String removeParam(String key) {
        String value = params.removeParam(key);
        // Removing a key that is not present returns null and does not mark the object updated.
        if (value != null) {
            updated = true;
        }
        return value;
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
    public Set<String> getParamKeys(String prefix) {
        return params.getParamKeys(prefix);
    }

    @Override
    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    @Override
    public Set<String> getParamKeySet(String prefix) {
        return params.getParamKeySet(prefix);
    }

    @Override
    public String getParam(String key) {
        return params.getParam(key);
    }

    /**
     * This terminal's own value wins; the store is consulted only when that value is null. A null
     * store then gives null.
     */
    public String getParam(Store store, String key) {
        String value = getParam(key);
        if (value == null) {
            value = store == null ? null : store.getParam(key);
        }
        return value;
    }

    /**
     * Only a delete event whose source is this terminal has any effect.
     */
    @Override
    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            // A Date payload marks the terminal disabled as of that date. Without one, the id
            // becomes -1 and both creation and update dates take the current time. In both
            // branches updated is cleared afterwards.
            if (event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date) event.getData();
                dateUpdated = (Date) event.getData();
            } else {
                Date date = new Date();
                dateCreated = date;
                dateUpdated = date;
                id = -1;
            }
            updated = false;
        }
    }

    @Override
    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    @Override
    public boolean containsTransientKey(String key) {
        return params.containsTransientKey(key);
    }

    @Override
    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }

    @Override
    public boolean containsValue(String value) {
        return params.containsValue(value);
    }

    @Override
    public boolean equalsParams(HashMap params) {
        return this.params.equals(params);
    }

    @Override
    public int getParamCount() {
        return params.getParamCount();
    }

    @Override
    public int getParamCount(String prefix) {
        return params.getParamCount(prefix);
    }

    @Override
    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    @Override
    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

    @Override
    public int getTransientParamCount(String prefix) {
        return params.getTransientParamCount(prefix);
    }

    @Override
    public boolean removeAllParams() {
        return params.removeAllParams();
    }

    @Override
    public void setParamDateUpdated(Date date) {
        params.setParamDateUpdated(date);
    }

    @Override
    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }

    @Override
    public void setTransientParamDateUpdated(Date date) {
        params.setTransientParamDateUpdated(date);
    }

    @Override
    public String addTransientParam(String key, String value) {
        return params.addTransientParam(key, value);
    }

    @Override
    public String getTransientParam(String key) {
        return params.getTransientParam(key);
    }

    @Override
    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    @Override
    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }

    @Override
    public Set<String> getTransientParamKeys(String prefix) {
        return params.getTransientParamKeys(prefix);
    }

    @Override
    public String removeTransientParam(String key) {
        return params.removeTransientParam(key);
    }

    @Override
    public String addBooleanParam(String key, boolean value) {
        // A false value removes the key instead of storing "false". getBooleanParam reads a
        // missing key as false, so both forms read back the same.
        if (value) {
            return addParam(key, "true");
        }
        return removeParam(key);
    }

    @Override
    public boolean getBooleanParam(String key) {
        return Boolean.parseBoolean(getParam(key));
    }

    /**
     * Both terminals must be dcdirect types and carry identical TYPE strings. This also means the
     * other terminal's TYPE is read only after this one has qualified.
     */
    public boolean hasSharedBatch(PaymentTerminal paymentTerminal) {
        // The exact type strings must match, so the selnoto and restoware variants of the same
        // client never share a batch.
        return hasSharedBatch () && paymentTerminal.hasSharedBatch() &&
                getType().equals(paymentTerminal.getType());
    }

    public boolean hasSharedBatch() {
        // The null check comes first, so a terminal with no TYPE reports no shared batch. The
        // methods that call this rely on it before calling equals.
        return getType() != null && (
                getType().equals("com.selnoto.terminal.datacap.dcdirect.TerminalClient")
                        || getType().equals("com.restoware.terminal.datacap.dcdirect.TerminalClient"));
    }

    public String getSharedBatchName() {
        String sharedBatchName = null;
        // Both dcdirect variants map to the same name "DCDirect", so the name alone does not tell
        // them apart, though hasSharedBatch(PaymentTerminal) does.
        if (hasSharedBatch()) {
            if (getType().equals("com.selnoto.terminal.datacap.dcdirect.TerminalClient")
                || getType().equals("com.restoware.terminal.datacap.dcdirect.TerminalClient")) {
                sharedBatchName = "DCDirect";
            }
        }
        return sharedBatchName;
    }
}
