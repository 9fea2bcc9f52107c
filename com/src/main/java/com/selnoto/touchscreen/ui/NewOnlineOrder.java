/*
 * Carries only the id of an online order, copied to and from a map under the key id. The
 * no-argument constructor leaves the id at zero until read or setId sets it.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class NewOnlineOrder extends MappableAdapter {
    protected long id;

    public NewOnlineOrder() {
    }

    public NewOnlineOrder(long id) {
        this.id = id;
    }

    public void read(MappingFactory factory, Map mapped) throws Exception {
        super.read(factory, mapped);
        setId(factory.getLong(mapped, "id"));
    }

    public Map write(MappingFactory factory, boolean forStorage) {
        Map mapped = super.write(factory, forStorage);
        factory.put(mapped, "id", getId());
        return mapped;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
