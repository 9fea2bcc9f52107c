/*
 * Turns the values held by the inherited adapter into a Dejavoo XML request, one element per
 * field, in the order the supplied MetaData lists its fields. A field without a value is left out
 * unless MetaData marks it required, in which case the build stops with a ProtocolException.
 */
package com.selnoto.terminal.dejavoo;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;

import java.util.Enumeration;

public class Message extends MessageAdapter {
    
    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
    }

    public String getRequestXml() throws ProtocolException {
        StringBuilder sb = new StringBuilder();
        sb.append("<request>");
        // Values are looked up by listed name, so a value stored under a name the MetaData does
        // not list never reaches the XML.
        Enumeration e = metaData.getFields();
        while (e.hasMoreElements()) {
            String field = e.nextElement().toString();
            String value = (String)fields.get(field);
            if (value != null) {
                sb.append("<").append(field).append(">");
                // Only the text is escaped, not the tag name: A<B under Amount gives
                // <Amount>A&lt;B</Amount>.
                sb.append(escapeXml(value));
                sb.append("</").append(field).append(">");
            } else {
                if (metaData.isRequired(field)) {
                    throw new ProtocolException("Missing required field " + field);
                }
            }
        }
        sb.append("</request>");
        return sb.toString();
    }

    private static String escapeXml(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
