/*
 * Serializes a request as name=value pairs joined by '&', taking the names and their order from
 * the attached MetaData layout and the values from the inherited fields table.
 */
package com.selnoto.host.mysinglelink;

import com.codename1.io.Util;
import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {
    
    private static final char EQUAL = '=';
    private static final char PLUS = '+';
    private static final char AND = '&';

    /**
     * The fields table is copied, so puts on the clone leave the original untouched, but the
     * MetaData object and the value strings are shared.
     */
    public Object clone() {
        Message clone = new Message();
        clone.metaData = metaData;
        clone.fields = new Hashtable(fields);
        return clone;
    }
    
    public Message() {
    }    
    
    public Message(MetaData metaData) {
        this.metaData = metaData;
    }

    /**
     * Builds the whole string before touching out, so a missing required key throws
     * ProtocolException with nothing written; lrc is returned unchanged.
     */
    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
        StringBuffer data = new StringBuffer();
        boolean and = false;
        for(Enumeration f = metaData.getFields();f.hasMoreElements();) {
            String field = f.nextElement().toString();
            String value = (String)fields.get(field);
            if(value != null) {
                // The flag puts '&' only between pairs, so with keys A and C present and optional
                // B absent the result is "A=…&C=…", with no leading or doubled separator.
                if(and == true) {
                    data.append(AND);
                } else {
                    and = true;
                }
                data.append(Util.encodeUrl(field) + EQUAL + Util.encodeUrl(value));
            } else if(metaData.isRequired(field)) {
                throw new ProtocolException("Missing required field " + field);
            }
        }

        // The writer is flushed but not closed, which leaves out open for the caller.
        OutputStreamWriter wr = new OutputStreamWriter(out);
        wr.write(data.toString());
        wr.flush();
        return lrc;
    }    
}
