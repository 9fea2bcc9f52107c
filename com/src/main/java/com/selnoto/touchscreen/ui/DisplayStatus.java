/*
 * Holds a Status for transfer through MappingFactory; write nests the status's own map under
 * "status" only when a status is set, so a null status leaves the key out of the map.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.Status;

import java.util.Map;

public class DisplayStatus extends MappableAdapter {
    protected Status status;

    public DisplayStatus() {
    }

    public DisplayStatus(Status status) {
        this.status = status;
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        if(getStatus() != null) {
            map.put("status", getStatus().write(factory, forStorage));
        }
        return map;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
