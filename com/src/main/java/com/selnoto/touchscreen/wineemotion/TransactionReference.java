package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * The reference WineEmotion returns for a card recharge. Its id is the id of the card transaction
 * the recharge created, as text.
 */
public class TransactionReference extends MappableAdapter {
    protected String id;

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setId(mappingFactory.getString(map, "id"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        mappingFactory.put(map, "id", getId());
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
