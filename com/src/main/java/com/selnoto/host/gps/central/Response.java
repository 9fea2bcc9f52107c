/*
 * Parses a host reply made of fixed 20-byte text records into a table of string fields keyed by
 * field number, and offers typed getters over that table. read picks a layout from the first
 * record's label and then reads a fixed sequence of further records, taking each value from fixed
 * byte offsets. Every getter records in wasNull whether its lookup found nothing.
 */
package com.selnoto.host.gps.central;

import com.codename1.io.Log;
import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Response implements com.selnoto.host.Response {
    
    /**
     * Set by each getter, so it reflects only the most recent lookup.
     */
    private boolean wasNull = false;
    /**
     * Keys are field numbers as strings, such as "30"; read stores only Strings, which the getters
     * cast and parse.
     */
    private Hashtable fields = new Hashtable(20);
    private MetaData metaData = null;  
    
    public Enumeration getFields() {
        return fields.keys();
    }
    
    /**
     * A missing field yields "" here, so wasNull is the only way to tell it apart from a field
     * stored as an empty string.
     */
    public String getString(String index) {
        String value = (String)fields.get(index);
        wasNull = value == null ? true : false;
        return value == null ? "" : value;
    }
    public byte getByte(String index) {
        String value = (String)fields.get(index);
        wasNull = value == null ? true : false;
        // Parsing throws NumberFormatException for text that is not a number, such as field "91",
        // which holds a label.
        return value == null ? (byte)0 : Byte.parseByte(value);
    }
    
    public long getLong(String index) {
        String value = (String)fields.get(index);
        wasNull = value == null ? true : false;
        return value == null ? 0 : Long.parseLong(value);
    }
    public int getInt(String index) {
        String value = (String)fields.get(index);
        wasNull = value == null ? true : false;
        return value == null ? 0 : Integer.parseInt(value);
    }
    /**
     * The int overloads look up Integer.toString(index), so getInt(30) and getInt("30") read the
     * same entry.
     */
    public String getString(int index) {
        String value = (String)fields.get(Integer.toString(index));
        wasNull = value == null ? true : false;
        return value == null ? "" : value;
    }
    public byte getByte(int index) {
        String value = (String)fields.get(Integer.toString(index));
        wasNull = value == null ? true : false;
        return value == null ? (byte)0 : Byte.parseByte(value);
    }
    public long getLong(int index) {
        String value = (String)fields.get(Integer.toString(index));
        wasNull = value == null ? true : false;
        return value == null ? 0 : Long.parseLong(value);
    }
    public int getInt(int index) {
        String value = (String)fields.get(Integer.toString(index));
        wasNull = value == null ? true : false;
        return value == null ? 0 : Integer.parseInt(value);
    }
    public boolean wasNull() {
        return wasNull;
    }
    
    public MetaData getMetaData() {
        return metaData;
    }
    
    /**
     * Fields are added without clearing earlier ones, so reading a second reply into the same
     * object keeps any keys the new reply does not set. The single buffer is reused: each
     * readFully overwrites all 20 bytes, so values must be taken from a record before the next one
     * is read.
     */
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        byte[] buffer = new byte[20];

        // A reply that ends before the first 20 bytes is treated as a protocol error.
        int i = read(in, buffer);
        if (i < buffer.length){
            throw new ProtocolException("Unable to read approval label from response");
        } else if("CAPTURE".equals(new String(buffer, 0, 7))){
            Log.p("Captured!");
                    
            fields.put("91", new String(buffer, 0, 7));
            fields.put("30", new String(buffer, 8, 11).trim());
            // After the label come an optional AVS record, then an optional SALE, CREDIT or PAUTH
            // record, then three fixed records for "32", "93" and "38"; e.g. with both optional
            // records the reply takes 6 records (120 bytes), and with neither it takes 4.
            readFully(in, buffer);
            
            if("AVS".equals(new String(buffer,0,3))){
                // A full "AVS RESPONSE" label gives a 6-byte code at bytes 13–18; any other AVS
                // record gives single untrimmed characters at byte 4 (field "40") and byte 13
                // (field "92").
                if("AVS RESPONSE".equals(new String(buffer,0,12))){
                    fields.put("40", new String(buffer,13,6).trim());
                }
                else{
                    fields.put("40", new String(buffer,4,1));
                    fields.put("92", new String(buffer,13,1));
                }
                readFully(in, buffer);
            }
            
            // Each prefix takes the rest of the record as field "20", e.g. SALE gives bytes 4
            // through 18 trimmed; when none matches, no record is consumed, and the current one is
            // parsed as the "32" record.
            if("SALE".equals(new String(buffer, 0, 4))){
                fields.put("20", new String(buffer, 4, 15).trim());
                readFully(in, buffer);
            }
            else if ("CREDIT".equals(new String(buffer, 0, 6))){
                fields.put("20", new String(buffer, 6, 13).trim());
                readFully(in, buffer);
            }
            else if("PAUTH".equals(new String(buffer, 0, 5))){
                fields.put("20", new String(buffer, 5, 14).trim());
                readFully(in, buffer);
            }
            
            fields.put("32", new String(buffer, 6, 13).trim());
            readFully(in, buffer);
            fields.put("93", new String(buffer, 3, 16).trim());
            readFully(in, buffer);
            fields.put("38", new String(buffer, 0, 4).trim());
        } else if ("  APPROVAL".equals(new String(buffer, 0, 10))) {
            Log.p("Approval!");
            fields.put("91", new String(buffer, 0, 10).trim());
            fields.put("30", new String(buffer, 11, 8).trim());
            readFully(in, buffer);
            
            if("AVS".equals(new String(buffer,0,3))){
                if("AVS RESPONSE".equals(new String(buffer,0,12))){
                    fields.put("40", new String(buffer,13,6).trim());
                }
                else{
                    fields.put("40", new String(buffer,4,1));
                    fields.put("92", new String(buffer,13,1));
                }
                readFully(in, buffer);   
            }
            

            if("SALE".equals(new String(buffer, 0, 4))){
                fields.put("20", new String(buffer, 4, 15).trim());
                readFully(in, buffer);
            }
            else if ("CREDIT".equals(new String(buffer, 0, 6))){
                fields.put("20", new String(buffer, 6, 13).trim());
                readFully(in, buffer);
            }
            else if("PAUTH".equals(new String(buffer, 0, 5))){
                fields.put("20", new String(buffer, 5, 14).trim());
                readFully(in, buffer);
            }
            
            fields.put("32", new String(buffer, 6, 13).trim());
            readFully(in, buffer);
            fields.put("93", new String(buffer, 3, 16).trim());
            readFully(in, buffer);
            fields.put("38", new String(buffer, 0, 4).trim());
        } else if ("VOID".equals(new String(buffer, 0, 4))) {
            Log.p("VOID");
            fields.put("91", new String(buffer, 0, 4));
            fields.put("30", new String(buffer, 5, 14).trim());
            readFully(in, buffer);
            fields.put("20", new String(buffer, 3, 16).trim());
            readFully(in, buffer);
            fields.put("32", new String(buffer, 7, 12).trim());
            readFully(in, buffer);
            fields.put("93", new String(buffer, 7, 12).trim());
            readFully(in, buffer);
            fields.put("38", new String(buffer, 0, 4).trim());
        } else if("CLS".equals(new String(buffer, 0, 3)) || "OPN".equals(new String(buffer, 0, 3)) ||
                "PND".equals(new String(buffer, 0, 3))
          ) {
            Log.p(new String(buffer, 0, 3));
            fields.put("91", new String(buffer, 0, 3));
            // Status replies take 2 records; "38" keeps its 4 bytes at positions 3 through 6
            // untrimmed, and "30" is fixed at "1".
            fields.put("38", new String(buffer, 3, 4));
            readFully(in, buffer);
            fields.put("93", new String(buffer, 3, 16).trim());
            fields.put("30", new String("1"));
        } else {
            // For any other label, the whole first record plus everything up to the end of the
            // stream becomes field "91", and "30" is set to "-1", so getInt(30) returns -1.
            Log.p("Unformatted Response");
            int n = 0;
            StringBuffer response = new StringBuffer(new String(buffer));
            while ((n = in.read(buffer)) > 0) {
                response.append(new String(buffer, 0, n));
            }
            fields.put("91", response.toString().trim());
            fields.put("30", new Integer(-1).toString());
        }        
    }

    /**
     * Reads until the 20-byte record is full or the stream ends, as a socket may deliver a record
     * in pieces. Returns the number of bytes read.
     */
    private static int read(InputStream in, byte[] buffer) throws IOException {
        int i = 0;
        for (int n; i < buffer.length && (n = in.read(buffer, i, buffer.length - i)) > 0; i += n) {
        }
        return i;
    }

    private static void readFully(InputStream in, byte[] buffer) throws ProtocolException, IOException {
        // Every record after the first must be complete; a short one aborts read, and fields
        // already stored stay in place.
        if (read(in, buffer) < buffer.length) {
            throw new ProtocolException("Response ended inside a record");
        }
    }
}
