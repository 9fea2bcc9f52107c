/*
 * Converts the choices made while cashing out a tip pool between typed fields and a map form.
 * These are three confirmation or ignore flags, a cash tip total, drawer and safe values, and a
 * breakdown of the cash tips. read and write each deal with the superclass's keys first and then
 * with this class's own. The scalar keys go through the MappingFactory. The breakdown is converted
 * by hand between a TreeMap<Long,Integer> and a map whose keys and values are strings.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CashOutTipPool extends MappableAdapter {

    protected boolean confirmedTipsReportedSoFar;
    protected boolean confirmedOpenOrders;

    protected boolean ignoreUnadjustedTips;

    protected Long cashTipTotal;
    protected Long cashDrawer;
    protected Long safe;

    /**
     * Sorted by its Long key. In the map form both the key and the count are strings.
     */
    protected TreeMap<Long,Integer> cashTipTotalBreakDown;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setConfirmedTipsReportedSoFar(factory.getBoolean(map, "confirmedTipsReportedSoFar"));
        setConfirmedOpenOrders(factory.getBoolean(map, "confirmedOpenOrders"));
        setIgnoreUnadjustedTips(factory.getBoolean(map, "ignoreUnadjustedTips"));
        setCashTipTotal(factory.getLong(map, "cashTipTotal")); 
        setCashDrawer(factory.getLong(map, "cashDrawer")); 
        setSafe(factory.getLong(map, "safe"));
        // The field is rebuilt only when the key is present, so an absent key keeps the current
        // value. For example, {"100":"3","25":"2"} becomes {25=2, 100=3}: the order is numeric,
        // whereas plain string order would put "100" first. Malformed numbers throw
        // NumberFormatException.
        if (map.get("cashTipTotalBreakDown") != null) {
            TreeMap<Long,Integer> breakDown = new TreeMap<Long,Integer>();
            for (Map.Entry<String,String> entry : ((Map<String,String>)map.get("cashTipTotalBreakDown")).entrySet()) {
                breakDown.put(Long.parseLong(entry.getKey()), Integer.parseInt(entry.getValue()));
            }
            setCashTipTotalBreakDown(breakDown);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "confirmedTipsReportedSoFar", isConfirmedTipsReportedSoFar());
        factory.put(map, "confirmedOpenOrders", isConfirmedOpenOrders());
        factory.put(map, "ignoreUnadjustedTips", isIgnoreUnadjustedTips());
        factory.put(map, "cashTipTotal", getCashTipTotal()); 
        factory.put(map, "cashDrawer", getCashDrawer()); 
        factory.put(map, "safe", getSafe());
        // A null breakdown and an empty one are both omitted, so after a round trip an empty
        // breakdown reads back as the field's previous value. Each Long key and Integer count is
        // written with toString, which is the form read parses.
        if (cashTipTotalBreakDown != null && !cashTipTotalBreakDown.isEmpty()) {
            Map<String,String> m = new HashMap<String, String>();
            map.put("cashTipTotalBreakDown", m);
            for (Map.Entry<Long,Integer> entry : cashTipTotalBreakDown.entrySet()) {
                m.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return map;
    }

    public boolean isConfirmedTipsReportedSoFar() {
        return confirmedTipsReportedSoFar;
    }

    public void setConfirmedTipsReportedSoFar(boolean confirmedTipsReportedSoFar) {
        this.confirmedTipsReportedSoFar = confirmedTipsReportedSoFar;
    }

    public boolean isConfirmedOpenOrders() {
        return confirmedOpenOrders;
    }

    public void setConfirmedOpenOrders(boolean confirmedOpenOrders) {
        this.confirmedOpenOrders = confirmedOpenOrders;
    }

    public boolean isIgnoreUnadjustedTips() {
        return ignoreUnadjustedTips;
    }

    public void setIgnoreUnadjustedTips(boolean ignoreUnadjustedTips) {
        this.ignoreUnadjustedTips = ignoreUnadjustedTips;
    }

    public Long getCashTipTotal() {
        return cashTipTotal;
    }

    public void setCashTipTotal(Long cashTipTotal) {
        this.cashTipTotal = cashTipTotal;
    }

    public Long getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(Long cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    public Long getSafe() {
        return safe;
    }

    public void setSafe(Long safe) {
        this.safe = safe;
    }

    public TreeMap<Long,Integer> getCashTipTotalBreakDown() {
        return cashTipTotalBreakDown;
    }

    /**
     * Keeps the given TreeMap by reference, not as a copy.
     */
    public void setCashTipTotalBreakDown(TreeMap<Long,Integer> cashTipTotalBreakDown) {
        this.cashTipTotalBreakDown = cashTipTotalBreakDown;
    }
}
