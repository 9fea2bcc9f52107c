/*
 * Records one petty-cash entry and maps it to and from a Map. The entry holds a drawer id, an
 * amount, a note, a date, type text, an interim-deposit flag, a currency code and an optional
 * breakdown of integers keyed by longs. The breakdown travels as a map of strings: write renders
 * each key and value with toString, and read parses them back into a TreeMap sorted by key.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class PettyCash extends MappableAdapter {
    protected long cashDrawer;
    protected long amount;
    protected String note;
    protected Date date;
    protected String type;
    protected boolean interimDeposit;
    protected String currencyCode;
    /**
     * Null until set or read; write skips it when it is null or empty.
     */
    protected TreeMap<Long, Integer> cashBreakDown;

    /**
     * Leaves note, date, type, currency code and the breakdown null, to be filled through read or
     * the setters.
     */
    public PettyCash() {
    }

    /**
     * The breakdown is not a parameter here and stays null until setCashBreakDown or read provides
     * one.
     */
    public PettyCash(long cashDrawer, long amount, String note, Date date, String type, boolean interimDeposit, String currencyCode) {
        this.cashDrawer = cashDrawer;
        this.amount = amount;
        // A null note is stored as an empty string here; setNote and read make no such
        // replacement, so getNote can still return null.
        this.note = note == null ? "" : note;
        // The date is stored as returned by DateUtils.stripMillis, not as passed.
        this.date = DateUtils.stripMillis(date);
        this.type = type;
        this.interimDeposit = interimDeposit;
        this.currencyCode = currencyCode;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setCashDrawer(factory.getLong(map, "cashDrawer"));
        setAmount(factory.getLong(map, "amount"));
        setNote(factory.getString(map, "note"));
        setDate(factory.getDate(map, "date"));
        setType(factory.getString(map, "type"));
        setInterimDeposit(factory.getBoolean(map, "interimDeposit"));
        setCurrencyCode(factory.getString(map, "currencyCode"));
        // A missing breakdown key leaves the field as it was; a present one replaces it with a
        // freshly built map.
        if(map.get("cashBreakDown") != null) {
            TreeMap<Long, Integer> m = new TreeMap<Long, Integer>();
            for(Map.Entry<String, String> entry : ((Map<String, String>)map.get("cashBreakDown")).entrySet()) {
                // Keys and values must be decimal text, or Long.parseLong and Integer.parseInt
                // throw NumberFormatException, which escapes read; e.g. the entry "500" to "3"
                // becomes 500 to 3.
                m.put(Long.parseLong(entry.getKey()), Integer.parseInt(entry.getValue()));
            }
            setCashBreakDown(m);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "cashDrawer", getCashDrawer());
        factory.put(map, "amount", getAmount());
        factory.put(map, "note", getNote());
        factory.put(map, "date", getDate());
        factory.put(map, "type", getType());
        factory.put(map, "interimDeposit", isInterimDeposit());
        factory.put(map, "currencyCode", getCurrencyCode());
        // An empty breakdown is dropped rather than written, so reading the result into a new
        // object leaves the field null, not an empty map.
        if(cashBreakDown != null && !cashBreakDown.isEmpty()) {
            // A HashMap of strings loses the key order; read restores ascending order by
            // rebuilding a TreeMap.
            Map<String, String> m = new HashMap<String, String>();
            map.put("cashBreakDown", m);
            for(Map.Entry<Long, Integer> entry : cashBreakDown.entrySet()) {
                m.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return map;
    }

    public long getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(long cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isInterimDeposit() {
        return interimDeposit;
    }

    public void setInterimDeposit(boolean interimDeposit) {
        this.interimDeposit = interimDeposit;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public TreeMap<Long, Integer> getCashBreakDown() {
        return cashBreakDown;
    }

    public void setCashBreakDown(TreeMap<Long, Integer> cashBreakDown) {
        this.cashBreakDown = cashBreakDown;
    }
}
