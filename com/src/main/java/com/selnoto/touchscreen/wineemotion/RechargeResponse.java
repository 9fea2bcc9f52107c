/*
 * Adds an optional nested TransactionReference to the WineRestResponse mapping. read builds it
 * from a sub-map through the factory, and write stores it back as a sub-map under the same
 * "transactionReference" key.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class RechargeResponse extends WineRestResponse {

    protected TransactionReference transactionReference;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // A missing or null entry leaves the field untouched, so write then omits the key and an
        // absent reference stays absent after a round trip.
        if(map.get("transactionReference") != null) {
            transactionReference = factory.create(TransactionReference.class, (Map) map.get("transactionReference"));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        if(transactionReference != null) {
            map.put("transactionReference", transactionReference.write(factory, forStorage));
        }
        return map;
    }

    public TransactionReference getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(TransactionReference transactionReference) {
        this.transactionReference = transactionReference;
    }
}
