/*
 * Converts a user's cash-out between typed fields and a map form. The fields are a user number,
 * drawer and safe values, two confirmation or ignore flags and a cash breakdown. read and write
 * deal with the superclass's keys first and then with this class's own keys. The breakdown is the
 * only value converted here: it goes between a sorted TreeMap<Long,Integer> and a map whose keys
 * and values are strings.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CashOutUser extends MappableAdapter {
    /**
     * A primitive long, unlike the Long drawer and safe fields, so it cannot hold null and is 0 on
     * a new object.
     */
    protected long user;
    protected Long cashDrawer;
    protected Long safe;
    protected boolean confirmedOpenOrders;
    protected boolean ignoreUnadjustedTips;
    protected TreeMap<Long,Integer> cashBreakDown;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setUser(factory.getLong(map, "user"));
        setCashDrawer(factory.getLong(map, "cashDrawer")); 
        setSafe(factory.getLong(map, "safe")); 
        setConfirmedOpenOrders(factory.getBoolean(map, "confirmedOpenOrders"));
        setIgnoreUnadjustedTips(factory.getBoolean(map, "ignoreUnadjustedTips")); 
        // Rebuilt only when present, so an absent key leaves cashBreakDown as it was. For example,
        // {"20":"1","5":"3"} becomes {5=3, 20=1}. Non-numeric text throws NumberFormatException.
        if (map.get("cashBreakDown") != null) {
            TreeMap<Long,Integer> m = new TreeMap<Long,Integer>();
            for (Map.Entry<String,String> entry : ((Map<String,String>)map.get("cashBreakDown")).entrySet()) {
                m.put(Long.parseLong(entry.getKey()), Integer.parseInt(entry.getValue()));
            }
            setCashBreakDown(m);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "user", getUser());
        factory.put(map, "cashDrawer", getCashDrawer());
        factory.put(map, "safe", getSafe());
        factory.put(map, "confirmedOpenOrders", isConfirmedOpenOrders());
        factory.put(map, "ignoreUnadjustedTips", isIgnoreUnadjustedTips());
        // Null and empty breakdowns are both left out of the map form.
        if (cashBreakDown != null && !cashBreakDown.isEmpty()) {
            Map<String,String> m = new HashMap<String, String>();
            map.put("cashBreakDown", m);
            for (Map.Entry<Long,Integer> entry : cashBreakDown.entrySet()) {
                m.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        return map;
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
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

    public TreeMap<Long,Integer> getCashBreakDown() {
        return cashBreakDown;
    }

    public void setCashBreakDown(TreeMap<Long,Integer> cashBreakDown) {
        this.cashBreakDown = cashBreakDown;
    }
}
