/*
 * Serializes a message's field values into a JSON object and writes it as UTF-8 bytes. The
 * MetaData given at construction supplies the field names to consider. write looks up each of
 * those names in the inherited fields table, sorts the recognized ones into nested header,
 * account, amount and search objects, and hands the result to the shared object mapper. clone
 * copies the field table while sharing the same MetaData.
 */
package com.selnoto.host.factor4;

import com.codename1.io.Log;
import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class Message extends MessageAdapter {

    /**
     * Leaves metaData unset; clone relies on this constructor and assigns metaData itself
     * afterwards.
     */
    protected Message() {
        super();
    }

    public Message(MetaData metaData) throws ProtocolException {
        this.metaData = metaData;
    }

    @Override
    public Object clone() {
        // The copy shares the same MetaData instance. Its field table is a new Hashtable with the
        // same mappings, so later puts on either message do not affect the other.
        Message m = new Message();
        m.metaData = metaData;
        m.fields = new Hashtable(fields);
        return m;            
    }  
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int write(OutputStream out) throws IOException, ProtocolException, ValidationException {                
        Map<String, Object> json = new HashMap<String, Object>();
        Map<String, String> standardHeader = new HashMap<String, String>();
        Map<String, String> account = new HashMap<String, String>();
        Map<String, String> amount = new HashMap<String, String>();
        Map<String, String> search = new HashMap<String, String>();
        // Only names listed by the MetaData are emitted. A value stored in fields under a name
        // that MetaData does not list is never written.
        Enumeration names = metaData.getFields();
        while(names.hasMoreElements()) {
            String field = names.nextElement().toString();
            // The cast requires String values; a value of any other type throws ClassCastException
            // here.
            String value = (String)fields.get(field);
            // Null and empty values are skipped, so they never create keys or nested objects.
            if (value == null || value.isEmpty()) {
                continue;
            }
            // Names matching no case are silently dropped. For example, requestId is not written
            // even when MetaData lists it and it has a value.
            switch(field) {
                case Fields.SYSTEM_ID:
                case Fields.CLIENT_ID:
                case Fields.LOCATION_ID:
                case Fields.TERMINAL_ID:
                    standardHeader.put(field, value);
                    break;
                case Fields.ACCOUNT_ID:
                case Fields.ENTRY_TYPE:
                    account.put(field, value);
                    break;
                case Fields.ENTERED_AMOUNT:
                case Fields.VALUE_CODE:
                    amount.put(field, value);
                    break;
                case Fields.ACTIVATING:
                    json.put(Fields.ACTIVATING, value);
                    break;
                case Fields.TRANSACTION_ID:
                    search.put(field, value);
                    break;
            }
        }

        // Each group is added only if it received at least one value. For example, systemId "S1"
        // and accountId "A" alone yield only standardHeader and account, with no amount or search.
        if (!standardHeader.isEmpty()) {
            json.put(Fields.STANDARD_HEADER, standardHeader);
        }

        if (!account.isEmpty()) {
            json.put(Fields.ACCOUNT, account);
        }

        if (!amount.isEmpty()) {
            json.put(Fields.AMOUNT, amount);
        }

        if (!search.isEmpty()) {
            json.put(Fields.SEARCH, search);
        }

        // HashMap key order is unspecified, so the order of properties in the output is not fixed.
        final String jsonStr = ObjectMapperProvider.getDefaultMapper().writeValueAsString(json);

        try {
            out.write(jsonStr.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(e);
            throw new IOException("Failed to write message to output stream", e);
        }
        // Returns 0 whatever the number of bytes written.
        return 0;
    }
       
}
