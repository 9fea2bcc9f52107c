/*
 * Converts the state of a cash-drawer cash-out between typed fields and a map form, in both
 * directions. read calls the superclass first, pulls the scalar values through the MappingFactory,
 * and then rebuilds three per-currency maps from maps whose keys and values are all strings. write
 * reverses this: it starts from the superclass's map, adds the scalar keys, and turns every number
 * back into text with toString. read leaves a map field untouched when its key is absent, and
 * write skips null or empty maps. So a map written empty reads back as whatever the field already
 * held, which is null on a new object.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CashOutCashDrawer extends MappableAdapter {
    protected Long cashDrawer;

    protected Long postponedCashInOutUser;
    protected Date postponedCashInOutCashInDate;
    protected Date postponedCashInOutCashOutDate;
    protected Long safe;
    protected boolean ignoreCashOutLastCashDrawer;

    /**
     * Count per currency code. read fills this with a TreeMap, so codes come back sorted, although
     * the setter accepts any Map.
     */
    protected Map<String,Integer> cashOutCountByCurrencyCode;
    /**
     * Amount per currency code as a Long. In the map form both the code and the amount are
     * strings.
     */
    protected Map<String,Long> cashOutAmountByCurrencyCode;
    /**
     * For each currency code, a sorted map from a Long key to an Integer count. In the map form
     * the inner keys and counts are strings too.
     */
    protected TreeMap<String,TreeMap<Long,Integer>> cashOutBreakDownByCurrencyCode;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setCashDrawer(factory.getLong(map, "cashDrawer")); 
        setPostponedCashInOutUser(factory.getLong(map, "postponedCashInOutUser"));
        setPostponedCashInOutCashInDate(factory.getDate(map, "postponedCashInOutCashInDate"));
        setPostponedCashInOutCashOutDate(factory.getDate(map, "postponedCashInOutCashOutDate"));
        setSafe(factory.getLong(map, "safe")); 
        setIgnoreCashOutLastCashDrawer(factory.getBoolean(map, "ignoreCashOutLastCashDrawer"));  
        // The value is cast to a map of strings without checking its shape. A different shape
        // throws ClassCastException, and text such as "" or "3.5" makes Integer.parseInt throw
        // NumberFormatException. For example, {"USD":"4"} becomes {USD=4}.
        if (map.get("cashOutCountByCurrencyCode") != null) {
            TreeMap<String,Integer> m = new TreeMap<String,Integer>();
            for (Map.Entry<String,String> entry : ((Map<String,String>)map.get("cashOutCountByCurrencyCode")).entrySet()) {
                m.put(entry.getKey(), Integer.parseInt(entry.getValue()));
            }
            setCashOutCountByCurrencyCode(m);
        }
        // Amounts are parsed as Long, so values beyond the int range, such as "3000000000", still
        // fit.
        if (map.get("cashOutAmountByCurrencyCode") != null) {
            TreeMap<String,Long> m = new TreeMap<String,Long>();
            for (Map.Entry<String,String> entry : ((Map<String,String>)map.get("cashOutAmountByCurrencyCode")).entrySet()) {
                m.put(entry.getKey(), Long.parseLong(entry.getValue()));
            }
            setCashOutAmountByCurrencyCode(m);
        }
        // Two levels are parsed here: each code maps to a string map whose keys become Long and
        // whose values become Integer. For example, {"EUR":{"500":"2"}} becomes {EUR={500=2}}. The
        // inner map is put into the outer one before it is filled, which works because the same
        // reference is then filled in place.
        if (map.get("cashOutBreakDownByCurrencyCode") != null) {
            TreeMap<String,TreeMap<Long,Integer>> breakDownByCurrencyCode = new TreeMap<String,TreeMap<Long,Integer>>();
            for (Map.Entry<String,Map<String,String>> entry : ((Map<String,Map<String,String>>)map.get("cashOutBreakDownByCurrencyCode")).entrySet()) {
                TreeMap<Long,Integer> m = new TreeMap<Long, Integer>();
                breakDownByCurrencyCode.put(entry.getKey(), m);
                for (Map.Entry<String,String> bd: entry.getValue().entrySet()) {
                    m.put(Long.parseLong(bd.getKey()), Integer.parseInt(bd.getValue()));
                }
            }
            setCashOutBreakDownByCurrencyCode(breakDownByCurrencyCode);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // The superclass writes its entries first, and this class's keys are added to that same
        // map.
        Map map = super.write(factory, forStorage);
        factory.put(map, "cashDrawer", getCashDrawer());
        factory.put(map, "postponedCashInOutUser", getPostponedCashInOutUser());
        factory.put(map, "postponedCashInOutCashInDate", getPostponedCashInOutCashInDate());
        factory.put(map, "postponedCashInOutCashOutDate", getPostponedCashInOutCashOutDate());
        factory.put(map, "safe", getSafe());
        factory.put(map, "ignoreCashOutLastCashDrawer", isIgnoreCashOutLastCashDrawer());
        // A null map and an empty map are both left out, so read cannot tell them apart. Counts
        // are stored as strings so that read's Integer.parseInt can take them back.
        if (cashOutCountByCurrencyCode != null && !cashOutCountByCurrencyCode.isEmpty()) {
            Map<String,String> m = new HashMap<String, String>();
            map.put("cashOutCountByCurrencyCode", m);
            for (Map.Entry<String,Integer> entry : cashOutCountByCurrencyCode.entrySet()) {
                m.put(entry.getKey(), entry.getValue().toString());
            }
        }
        if (cashOutAmountByCurrencyCode != null && !cashOutAmountByCurrencyCode.isEmpty()) {
            Map<String,String> m = new HashMap<String, String>();
            map.put("cashOutAmountByCurrencyCode", m);
            for (Map.Entry<String,Long> entry : cashOutAmountByCurrencyCode.entrySet()) {
                m.put(entry.getKey(), entry.getValue().toString());
            }
        }
        if (cashOutBreakDownByCurrencyCode != null && !cashOutBreakDownByCurrencyCode.isEmpty()) {
            // HashMaps are used on the way out, so the map form keeps no order. read restores the
            // ordering by rebuilding TreeMaps.
            Map<String,Map<String,String>> m = new HashMap<String, Map<String,String>>();
            map.put("cashOutBreakDownByCurrencyCode", m);
            for (Map.Entry<String,TreeMap<Long,Integer>> entry : cashOutBreakDownByCurrencyCode.entrySet()) {
                Map<String,String> breakDown = new HashMap<String,String>();
                m.put(entry.getKey(), breakDown);
                for (Map.Entry<Long,Integer> bdentry : entry.getValue().entrySet()) {
                    breakDown.put(bdentry.getKey().toString(), bdentry.getValue().toString());
                }
            }
        }
        return map;
    }

    public Long getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(Long cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    public Long getPostponedCashInOutUser() {
        return postponedCashInOutUser;
    }

    public void setPostponedCashInOutUser(Long postponedCashInOutUser) {
        this.postponedCashInOutUser = postponedCashInOutUser;
    }

    public Date getPostponedCashInOutCashInDate() {
        return postponedCashInOutCashInDate;
    }

    public void setPostponedCashInOutCashInDate(Date postponedCashInOutCashInDate) {
        this.postponedCashInOutCashInDate = postponedCashInOutCashInDate;
    }

    public Date getPostponedCashInOutCashOutDate() {
        return postponedCashInOutCashOutDate;
    }

    public void setPostponedCashInOutCashOutDate(Date postponedCashInOutCashOutDate) {
        this.postponedCashInOutCashOutDate = postponedCashInOutCashOutDate;
    }

    public Long getSafe() {
        return safe;
    }

    public void setSafe(Long safe) {
        this.safe = safe;
    }

    public boolean isIgnoreCashOutLastCashDrawer() {
        return ignoreCashOutLastCashDrawer;
    }

    public void setIgnoreCashOutLastCashDrawer(boolean ignoreCashOutLastCashDrawer) {
        this.ignoreCashOutLastCashDrawer = ignoreCashOutLastCashDrawer;
    }

    /**
     * Returns the stored map itself, not a copy, so changes a caller makes show up in later write
     * calls.
     */
    public Map<String,Integer> getCashOutCountByCurrencyCode() {
        return cashOutCountByCurrencyCode;
    }

    public void setCashOutCountByCurrencyCode(Map<String,Integer> cashOutCountByCurrencyCode) {
        this.cashOutCountByCurrencyCode = cashOutCountByCurrencyCode;
    }

    public Map<String,Long> getCashOutAmountByCurrencyCode() {
        return cashOutAmountByCurrencyCode;
    }

    public void setCashOutAmountByCurrencyCode(Map<String,Long> cashOutAmountByCurrencyCode) {
        this.cashOutAmountByCurrencyCode = cashOutAmountByCurrencyCode;
    }

    public TreeMap<String,TreeMap<Long,Integer>> getCashOutBreakDownByCurrencyCode() {
        return cashOutBreakDownByCurrencyCode;
    }

    /**
     * Stores the reference it is given, so the caller and this object share one map.
     */
    public void setCashOutBreakDownByCurrencyCode(TreeMap<String,TreeMap<Long,Integer>> cashOutBreakDownByCurrencyCode) {
        this.cashOutBreakDownByCurrencyCode = cashOutBreakDownByCurrencyCode;
    }
}
