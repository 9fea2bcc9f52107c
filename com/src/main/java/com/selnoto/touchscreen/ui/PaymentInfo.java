/*
 * Carries a payment summary made of identifiers, a type code, four amount parts and eight boolean
 * switches, and maps it to and from a Map via a MappingFactory. read and write handle the same
 * sixteen keys, one per field and each named like its field, with no nested objects or lookups.
 * The class keeps no logic between fields: flags are stored as given and no amount is derived from
 * another, so any rule linking them is not enforced here.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class PaymentInfo extends MappableAdapter {

    /**
     * Text identifier held as-is; unlike Payment, this class has no terminal link and no card
     * number or expiry text.
     */
    protected String remoteId;
    protected int type;
    protected String name;
    protected String label;
    /**
     * The four amount parts are separate longs and are always written, even when zero, because
     * primitives cannot be absent.
     */
    protected long subTotal;
    protected long surcharge;
    protected long gratuity;
    protected long tip;
    /**
     * Status flag stored beside the amounts; setting it does not zero or alter any amount.
     */
    protected boolean voided;
    /**
     * The enabled flags are independent of the amounts they are named after; setting one changes
     * no value.
     */
    protected boolean subTotalEnabled;
    protected boolean gratuityEnabled;
    protected boolean tipEnabled;
    protected boolean printEnabled;
    /**
     * Two separate flags that this class keeps independent, so either may be true while the other
     * is false.
     */
    protected boolean showIncrementalAuth;
    protected boolean incrementalAuth;
    protected boolean unfinalized;

    /**
     * Reads the keys in field order; it does not call super.read, so only these sixteen keys are
     * taken from the map here.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        setRemoteId(factory.getString(map, "remoteId"));
        setType(factory.getInteger(map, "type"));
        setName(factory.getString(map, "name"));
        setLabel(factory.getString(map, "label"));
        setSubTotal(factory.getLong(map, "subTotal"));
        setSurcharge(factory.getLong(map, "surcharge"));
        setGratuity(factory.getLong(map, "gratuity"));
        setTip(factory.getLong(map, "tip"));
        setVoided(factory.getBoolean(map, "voided"));
        setSubTotalEnabled(factory.getBoolean(map, "subTotalEnabled"));
        setGratuityEnabled(factory.getBoolean(map, "gratuityEnabled"));
        setTipEnabled(factory.getBoolean(map, "tipEnabled"));
        setPrintEnabled(factory.getBoolean(map, "printEnabled"));
        setShowIncrementalAuth(factory.getBoolean(map, "showIncrementalAuth"));
        setIncrementalAuth(factory.getBoolean(map, "incrementalAuth"));
        setUnfinalized(factory.getBoolean(map, "unfinalized"));
    }

    /**
     * Starts from the superclass map and adds every field, so the result holds the base entries
     * plus these sixteen keys; a null string field is passed to factory.put as null.
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "type", getType());
        factory.put(map, "name", getName());
        factory.put(map, "label", getLabel());
        factory.put(map, "subTotal", getSubTotal());
        factory.put(map, "surcharge", getSurcharge());
        factory.put(map, "gratuity", getGratuity());
        factory.put(map, "tip", getTip());
        factory.put(map, "voided", isVoided());
        factory.put(map, "subTotalEnabled", isSubTotalEnabled());
        factory.put(map, "gratuityEnabled", isGratuityEnabled());
        factory.put(map, "tipEnabled", isTipEnabled());
        factory.put(map, "printEnabled", isPrintEnabled());
        factory.put(map, "showIncrementalAuth", isShowIncrementalAuth());
        factory.put(map, "incrementalAuth", isIncrementalAuth());
        factory.put(map, "unfinalized", isUnfinalized());
        return map;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
    }

    public long getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(long surcharge) {
        this.surcharge = surcharge;
    }

    public long getGratuity() {
        return gratuity;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
    }

    public long getTip() {
        return tip;
    }

    public void setTip(long tip) {
        this.tip = tip;
    }

    public boolean isVoided() {
        return voided;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

    public boolean isSubTotalEnabled() {
        return subTotalEnabled;
    }

    public void setSubTotalEnabled(boolean subTotalEnabled) {
        this.subTotalEnabled = subTotalEnabled;
    }

    public boolean isGratuityEnabled() {
        return gratuityEnabled;
    }

    public void setGratuityEnabled(boolean gratuityEnabled) {
        this.gratuityEnabled = gratuityEnabled;
    }

    public boolean isTipEnabled() {
        return tipEnabled;
    }

    public void setTipEnabled(boolean tipEnabled) {
        this.tipEnabled = tipEnabled;
    }

    public boolean isPrintEnabled() {
        return printEnabled;
    }

    public void setPrintEnabled(boolean printEnabled) {
        this.printEnabled = printEnabled;
    }

    public boolean isShowIncrementalAuth() {
        return showIncrementalAuth;
    }

    public void setShowIncrementalAuth(boolean showIncrementalAuth) {
        this.showIncrementalAuth = showIncrementalAuth;
    }

    public boolean isIncrementalAuth() {
        return incrementalAuth;
    }

    public void setIncrementalAuth(boolean incrementalAuth) {
        this.incrementalAuth = incrementalAuth;
    }

    /**
     * unfinalized is the last key in both read and write; a new field needs a key added to both
     * methods and its own getter and setter.
     */
    public boolean isUnfinalized() {
        return unfinalized;
    }

    public void setUnfinalized(boolean unfinalized) {
        this.unfinalized = unfinalized;
    }
}
