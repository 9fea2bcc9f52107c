/*
 * Describes cash added to a cash drawer, with an optional safe id and a breakdown holding a count
 * for each long key, and converts it to and from a map. The breakdown is written with keys and
 * values as strings and parsed back into a TreeMap, which keeps its keys in ascending order.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CashInCashDrawer extends MappableAdapter {

    protected long cashDrawer;
    /**
     * Boxed so it can be null when no safe is set.
     */
    protected Long safe;
    /**
     * Null until it is set; write treats a null breakdown and an empty one the same way.
     */
    protected TreeMap<Long, Integer> cashInBreakDown;

    @Override
    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);

        setCashDrawer(factory.getLong(m, "cashDrawer"));
        setSafe(factory.getLong(m, "safe"));
        // An absent key leaves the current breakdown as it was. Present entries are parsed from
        // strings, so each key must be a long and each value an int in text form, or parsing
        // throws NumberFormatException; for example "500" -> "3" becomes 500 -> 3.
        if (m.get("cashInBreakDown") != null) {
            TreeMap<Long, Integer> map = new TreeMap<Long, Integer>();
            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) ((Map) m.get("cashInBreakDown")).entrySet()) {
                map.put(Long.parseLong(entry.getKey()), Integer.parseInt(entry.getValue()));
            }
            setCashInBreakDown(map);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map m = super.write(factory, forStorage);

        factory.put(m, "cashDrawer", getCashDrawer());
        factory.put(m, "safe", getSafe());
        // A null or empty breakdown is left out of the map; otherwise each entry is converted to
        // strings, so 500 -> 3 becomes "500" -> "3".
        if (cashInBreakDown != null && !cashInBreakDown.isEmpty()) {
            Map<String, String> map = new HashMap();
            m.put("cashInBreakDown", map);
            for (Map.Entry<Long, Integer> entry : cashInBreakDown.entrySet()) {
                map.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        return m;
    }

    public long getCashDrawer() {
        return cashDrawer;
    }

    public void setCashDrawer(long cashDrawer) {
        this.cashDrawer = cashDrawer;
    }

    public Long getSafe() {
        return safe;
    }

    public void setSafe(Long safe) {
        this.safe = safe;
    }

    public TreeMap<Long, Integer> getCashInBreakDown() {
        return cashInBreakDown;
    }

    public void setCashInBreakDown(TreeMap<Long, Integer> cashInBreakDown) {
        this.cashInBreakDown = cashInBreakDown;
    }

}
