/*
 * Holds one valutec message's values in a field map and turns them into a URL with a query string.
 * Its MetaData decides both the parameter order and which parameters are required.
 */
package com.selnoto.host.valutec;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;

import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {

    protected Message() {
    }
    
    public Message(MetaData metaData) throws ProtocolException {
        this.metaData = metaData;
    }
    
     /**
      * The clone shares this message's MetaData but gets its own Hashtable copy of the map, so
      * entries added to or removed from the clone leave this message unchanged.
      */
     public Object clone() {
        Message msg = new Message();
        msg.metaData = metaData;
        msg.fields = new Hashtable<String, Object>(fields);
        return msg;
    }

    public String getURL(String baseURL) throws ProtocolException  {
        StringBuilder url = new StringBuilder();
        boolean firstParam = true;
        url.append(baseURL);
        if (metaData instanceof ReportingRequest) {
            url.append("Reporting_ByTID");
        } else {
            url.append("Transaction_Generic");
        }
        url.append("?");
        Enumeration f = metaData.getFields();
        while (f.hasMoreElements()){
            String field = f.nextElement().toString();
            Object value = fields.get(field);
            // Parameters are written in metadata order and joined with &. A field with no value is
            // skipped unless the metadata marks it required, in which case no URL is produced.
            if (value != null) {
                if (!firstParam) {
                    url.append("&");
                }
                url.append(field);
                url.append("=");
                url.append((String)getValue(field));
                firstParam = false;
            }
            else if (metaData.isRequired(field)) {
                throw new ProtocolException("Missing required field " + field);
            }
        }
        return url.toString();
    }
}
