/*
 * Carries extra payment data: an optional signature, a string-to-string config map, two
 * PaymentCardData objects (cardData and cardDataFrom), and a list of reference strings. read
 * builds the nested objects through the MappingFactory and copies the collections. write does the
 * reverse and leaves out anything null or empty.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.Signature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentRest {
    public static class Data extends MappableAdapter {
        protected Signature signature;
        protected Map<String, String> config;
        protected PaymentCardData cardData;
        protected PaymentCardData cardDataFrom;
        protected ArrayList<String> refs;
           
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // A missing signature, cardData or cardDataFrom leaves that field as it was, which is
            // null on a fresh object, whereas config and refs are always replaced.
            if(map.get("signature") != null) {
                setSignature(factory.create(Signature.class, (Map)map.get("signature")));
            }
            if(map.get("config") != null) {
                // The incoming config and refs are copied into new collections, so later changes
                // to the source map do not reach this object. Absent keys give empty collections,
                // never null.
                setConfig(new HashMap<>((Map)map.get("config")));
            } else {
                setConfig(new HashMap<>());            
            }
            if(map.get("cardData") != null) {
                setCardData(factory.create(PaymentCardData.class, (Map)map.get("cardData")));
            }
            if(map.get("cardDataFrom") != null) {
                setCardDataFrom(factory.create(PaymentCardData.class, (Map)map.get("cardDataFrom")));
            }
            if(map.get("refs") != null) {
                // The cast requires "refs" to be an ArrayList, so any other List type would throw
                // ClassCastException.
                setRefs(new ArrayList<>((ArrayList)map.get("refs")));
            } else {
                setRefs(new ArrayList<>());            
            }                       
        }

        @Override
        public Map write(MappingFactory factory, boolean forStorage) {
            // Each nested object is written through its own write method with the same forStorage
            // flag.
            Map map = super.write(factory, forStorage);            
            if(signature != null) {
                map.put("signature", signature.write(factory, forStorage));     
            }
            // An empty config or refs is left out, and read turns the missing key back into an
            // empty collection, so empty and absent round-trip to the same result.
            if(config != null && !config.isEmpty()) {               
                map.put("config", new HashMap<>(config));          
            }
            if(cardData != null) {
                map.put("cardData", cardData.write(factory, forStorage));     
            }
            if(cardDataFrom != null) {
                map.put("cardDataFrom", cardDataFrom.write(factory, forStorage));     
            }
            if(refs != null && !refs.isEmpty()) {               
                map.put("refs", new ArrayList<>(refs));          
            }
            return map;            
        }

        public Signature getSignature() {
            return signature;
        }

        public void setSignature(Signature signature) {
            this.signature = signature;
        }

        public Map<String, String> getConfig() {
            return config;
        }

        public void setConfig(Map<String, String> config) {
            this.config = config;
        }

        public PaymentCardData getCardData() {
            return cardData;
        }

        public void setCardData(PaymentCardData cardData) {
            this.cardData = cardData;
        }

        public PaymentCardData getCardDataFrom() {
            return cardDataFrom;
        }

        public void setCardDataFrom(PaymentCardData cardDataFrom) {
            this.cardDataFrom = cardDataFrom;
        }

        public ArrayList<String> getRefs() {
            return refs;
        }

        public void setRefs(ArrayList<String> refs) {
            this.refs = refs;
        }
    }      
}
