/*
 * Extends the Token mapping with one string, recharge. read and write first let Token handle its
 * own entries, then copy this field under the map key "recharge", so both directions use the same
 * key.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Recharge extends Token {

    protected String recharge;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setRecharge(factory.getString(map, "recharge"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "recharge", getRecharge());
        return map;
    }

    public String getRecharge() {
        return recharge;
    }

    public void setRecharge(String recharge) {
        this.recharge = recharge;
    }
}
