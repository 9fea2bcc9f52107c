/*
 * Holds the details of one payment and maps them to and from a Map through a MappingFactory: a
 * type code, name and label text, card number and expiry text, amount parts, reference and
 * response fields, and a link to a PaymentTerminal. read copies each key into its setter and
 * resolves the terminal by id. write emits the same keys but stores the terminal only as its id.
 * change and balance are nullable Longs; the change getter turns null into zero, so an unset
 * change is written as 0 while an unset balance is written as null.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.PaymentTerminal;

import java.util.Map;

public class Payment extends MappableAdapter {

    protected String remoteId;
    /**
     * Numeric type code stored as given; nothing in this class interprets it.
     */
    protected int type;
    protected String name;
    protected String label;
    protected String number;
    protected String expDate;
    /**
     * The amount parts are independent longs; no total is derived from them here.
     */
    protected long subTotal;
    protected long surcharge;
    protected long gratuity;
    protected long tip;
    /**
     * Boxed so that absence can be told apart from zero; getChange decides how null is reported.
     */
    protected Long change;
    protected Long balance;
    protected String referenceNumber;
    protected String responseCode;
    protected String responseMsg;
    /**
     * Held as an object in memory but serialized only as its id; read rebuilds it through the
     * factory.
     */
    protected PaymentTerminal paymentTerminal;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        setRemoteId(factory.getString(map, "remoteId"));
        setType(factory.getInteger(map, "type"));
        setName(factory.getString(map, "name"));
        setLabel(factory.getString(map, "label"));
        setNumber(factory.getString(map, "number"));
        setExpDate(factory.getString(map, "expDate"));
        setSubTotal(factory.getLong(map, "subTotal"));
        setSurcharge(factory.getLong(map, "surcharge"));
        setGratuity(factory.getLong(map, "gratuity"));
        setTip(factory.getLong(map, "tip"));
        setChange(factory.getLong(map, "change"));
        setBalance(factory.getLong(map, "balance"));
        setReferenceNumber(factory.getString(map, "referenceNumber"));
        setResponseCode(factory.getString(map, "responseCode"));
        setResponseMsg(factory.getString(map, "responseMsg"));
        // The terminal is looked up only when the key is present, so a map without one keeps the
        // current terminal field (null on a new object).
        if(map.get("paymentTerminal") != null) {
            // factory.get receives the stored id together with the map's @url entry, so the
            // terminal is resolved as a reference rather than read from embedded data.
            setPaymentTerminal(factory.get(PaymentTerminal.class, factory.getLong(map, "paymentTerminal"), factory.getString(map, "@url")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "type", getType());
        factory.put(map, "name", getName());
        factory.put(map, "label", getLabel());
        factory.put(map, "number", getNumber());
        factory.put(map, "expDate", getExpDate());
        factory.put(map, "subTotal", getSubTotal());
        factory.put(map, "surcharge", getSurcharge());
        factory.put(map, "gratuity", getGratuity());
        factory.put(map, "tip", getTip());
        // getChange returns a primitive, so a null change is written as 0, not null.
        factory.put(map, "change", getChange());
        // balance is written as the boxed value, so null stays null in the map.
        factory.put(map, "balance", getBalance());
        factory.put(map, "referenceNumber", getReferenceNumber());
        factory.put(map, "responseCode", getResponseCode());
        factory.put(map, "responseMsg", getResponseMsg());
        // Writes just the terminal's id, or null when none is set; this is the id read later
        // passes back to factory.get.
        factory.put(map, "paymentTerminal", getPaymentTerminal() == null ? null : getPaymentTerminal().getId());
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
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

    /**
     * Reports an unset change as zero, e.g. after setChange(null) this returns 0; write also goes
     * through this getter.
     */
    public long getChange() {
        return change == null ? 0L : change;
    }

    public void setChange(Long change) {
        this.change = change;
    }

    /**
     * Unlike getChange, this returns the raw boxed value, so callers must handle null.
     */
    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public PaymentTerminal getPaymentTerminal() {
        return paymentTerminal;
    }

    public void setPaymentTerminal(PaymentTerminal paymentTerminal) {
        this.paymentTerminal = paymentTerminal;
    }
}
