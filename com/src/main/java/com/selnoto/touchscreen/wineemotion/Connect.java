/*
 * Token-based request that also carries a remote URL and a store id, each read from and written to
 * a map key of the same name after the token's own entries.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Connect extends Token {

    protected String remoteUrl;
    protected String storeId;

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // Both fields are assigned on every read from what getString gives, so values from an
        // earlier read are never kept.
        setRemoteUrl(mappingFactory.getString(map, "remoteUrl"));
        setStoreId(mappingFactory.getString(map, "storeId"));
    }

    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map map = super.write(mappingFactory, complete);
        mappingFactory.put(map, "remoteUrl", getRemoteUrl());
        mappingFactory.put(map, "storeId", getStoreId());
        return map;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }
}
