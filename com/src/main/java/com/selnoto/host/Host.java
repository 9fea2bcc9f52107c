/*
 * Holds a list of Merchant records and maps it to and from a Map under the key "merchants",
 * building each element with factory.create and writing each with Merchant.write.
 */
package com.selnoto.host;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class Host extends MappableAdapter {

    protected ArrayList<Merchant> merchants;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // An absent key leaves merchants untouched rather than clearing it.
        if(map.get("merchants") != null) {
            merchants = new ArrayList<>();
            for(Object o : (ArrayList)map.get("merchants")) {
                merchants.add(factory.create(Merchant.class, (Map)o));
            }
        }
        
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        // A null or empty list writes no "merchants" key, so an empty list written out reads back
        // into a fresh Host as null.
        if(merchants != null && !merchants.isEmpty()) {
            ArrayList list = new ArrayList<>();
            map.put("merchants", list);
            for(Merchant merchant : merchants) {
                list.add(merchant.write(factory, forStorage));
            }
        }
        return map;
    }

    public ArrayList<Merchant> getMerchants() {
        return merchants;
    }

    public void setMerchants(ArrayList<Merchant> merchants) {
        this.merchants = merchants;
    }
 

}
