/*
 * Parses a host reply from a character stream into a Hashtable keyed by Fields constants as
 * decimal strings, then serves typed lookups over it. read clears the table and takes a
 * fixed-width block, then an optional segment ended by 0x1c, then two more fixed fields. After
 * those come any number of two-character tagged segments, each ended by 0x1c or end of stream. The
 * getters share a wasNull flag with wasNull(), so the flag describes only the most recent lookup,
 * and the object holds one reply at a time.
 */
package com.selnoto.host.paymentech;

import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class Response implements com.selnoto.host.Response {

    /**
     * Set by every getter; true when that lookup found no entry for its key.
     */
    private boolean wasNull = false;
    /**
     * Every value read puts here is a String.
     */
    private Hashtable fields;

    public Response() {
        fields = new Hashtable(20);
    }

    @Override
    public Enumeration getFields() {
        return fields.keys();
    }
    
    /**
     * Converts with Integer.toString, so contains(Fields.CARD_TYPE) tests the key "98".
     */
    public boolean contains(int field) {
        return contains(Integer.toString(field));
    }
   
    public boolean contains(String field) {
        return fields.containsKey(field);
    }

    /**
     * A missing key returns "" and sets wasNull, so an empty stored field and an absent one differ
     * only through wasNull.
     */
    @Override
    public String getString(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }

    @Override
    public byte getByte(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        // Parses the stored text. A missing key gives 0 with wasNull set, while text that is not a
        // plain number, such as one with spaces, throws NumberFormatException.
        return value == null ? 0 : Byte.parseByte(value.toString());
    }

    @Override
    public long getLong(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    @Override
    public int getInt(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
    
    /**
     * The int overloads build the key with Integer.toString and then behave as the String ones.
     */
    @Override
    public String getString(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }
    
    @Override
    public byte getByte(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Byte.parseByte(value.toString());
    }

    @Override
    public long getLong(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    @Override
    public int getInt(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    /**
     * Returns null; a Response has no layout object.
     */
    @Override
    public MetaData getMetaData() {
        return null;
    }

    // 28 is the field separator character
    @Override
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        
        // Buffers sized to the fixed reply block: 1+1+6+6+8+6+32+2 = 62 characters before the
        // variable part begins.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        char[] actionCode = new char[1];
        char[] responseCode = new char[1];
        char[] authCode = new char[6];
        char[] batchNumber = new char[6];
        char[] refNumber = new char[8];
        char[] seqNumber = new char[6];
        char[] response = new char[32];
        char[] cardType = new char[2];
        char[] authId = new char[2];
        char[] authSource = new char[1];
        char[] trailingFS = new char[8];
        
        // Drops entries from an earlier read, so a reused Response does not mix replies.
        fields.clear();
        reader.read(actionCode);
        fields.put(Integer.toString(Fields.ACTION_CODE), new String(actionCode));
        reader.read(responseCode);
        fields.put(Integer.toString(Fields.AVS_RESPONSE_CODE), new String(responseCode));
        reader.read(authCode);
        fields.put(Integer.toString(Fields.AUTHORIZATION_CODE), new String(authCode));
        reader.read(batchNumber);
        fields.put(Integer.toString(Fields.BATCH_NUMBER), new String(batchNumber));
        reader.read(refNumber);
        fields.put(Integer.toString(Fields.REFERENCE_NUMBER), new String(refNumber));
        reader.read(seqNumber);
        fields.put(Integer.toString(Fields.SEQUENCE_NUMBER), new String(seqNumber));
        reader.read(response);
        fields.put(Integer.toString(Fields.RESPONSE_MESSAGE), new String(response));
        reader.read(cardType);
        fields.put(Integer.toString(Fields.CARD_TYPE), new String(cardType));
        // One character after the card type is consumed and discarded.
        reader.read();
        int charRead;
         // If the next character is not 0x1c, it starts a segment collected up to the next 0x1c or
         // end of stream and stored as INTERCHANGE_COMPLIANCE. An immediate 0x1c leaves that key
         // absent. Either way, the separator is consumed.
         if ((charRead = reader.read()) != 28) {
            ByteArrayOutputStream iccData = new ByteArrayOutputStream(40); 
            do {
                iccData.write(charRead);
            } while ((charRead = reader.read()) != -1 && charRead != 28);
            fields.put(Integer.toString(Fields.INTERCHANGE_COMPLIANCE), iccData.toString());
         }
        // The two-character network id and one-character auth source follow directly after that
        // separator.
        reader.read(authId);
        fields.put(Integer.toString(Fields.AUTH_NETWORK_ID), new String(authId));
        reader.read(authSource);
        fields.put(Integer.toString(Fields.AUTH_SOURCE), new String(authSource));
        // Reads up to eight characters that are consumed without being stored; tagged segments are
        // parsed only when more than two arrive.
        if(reader.read(trailingFS) > 2) {
            char[] tokenIndicator = new char[2];
            // Each pass takes a two-character tag and then its data up to 0x1c or end of stream.
            // The loop ends when the tag read hits end of stream. Tags not matched below are read
            // and dropped.
            while(reader.read(tokenIndicator) != -1) {
                String indicator = new String(tokenIndicator);
                CharArrayWriter writer = new CharArrayWriter();
                while ((charRead = reader.read()) != -1 && charRead != 28) {
                    writer.write(charRead);
                }
                if(indicator.equals("CV") || indicator.equals("CD")) {
                    fields.put(Integer.toString(Fields.CARD_CONF_RESP_DATA), writer.toString());
                } else if (indicator.equals("ER")) {
                    fields.put(Integer.toString(Fields.TOKEN_ERROR_DATA), writer.toString());
                } else if (indicator.equals("Q8")) {
                    String dataSent = writer.toString();
                    // Split by position: for "AB1 25 ", AUTH_TYPE is "AB", AUTH_CARD_TYPE_PREPAID
                    // is "1" and PARTIAL_AUTH_AMOUNT is "25". A blank remainder leaves the amount
                    // absent.
                    fields.put(Integer.toString(Fields.AUTH_TYPE), dataSent.substring(0, 2));
                    fields.put(Integer.toString(Fields.AUTH_CARD_TYPE_PREPAID), Character.toString(dataSent.charAt(2)));
                    if(dataSent.length() > 3 && dataSent.substring(3).trim().length() > 0) {
                        fields.put(Integer.toString(Fields.PARTIAL_AUTH_AMOUNT), dataSent.substring(3).trim());
                    }
                } else if (indicator.equals("B1")) {
                    // B1, B3 and B4 store their trimmed data only when something remains after
                    // trimming.
                    String dataSent = writer.toString().trim();
                    if(dataSent.length() > 0) {
                        fields.put(Integer.toString(Fields.CURRENT_BALANCE_INFO), dataSent);
                    }
                } else if (indicator.equals("B3")) {
                    String dataSent = writer.toString().trim();
                    if(dataSent.length() > 0) {
                        fields.put(Integer.toString(Fields.PREVIOUS_BALANCE_INFO), dataSent);
                    }
                } else if (indicator.equals("B4")) {
                    String dataSent = writer.toString().trim();
                    if(dataSent.length() > 0) {
                        fields.put(Integer.toString(Fields.APPROVED_AMOUNT), dataSent);
                    }
                } else if (indicator.equals("B6")) {
                    String dataSent = writer.toString();
                    // The first three characters go into currency, which is not put in the table;
                    // the trimmed rest, if any, becomes AVAILABLE_BALANCE_1.
                    String currency = dataSent.substring(0, 3);
                    if(dataSent.length() > 3 && dataSent.substring(3).trim().length() > 0) {
                        fields.put(Integer.toString(Fields.AVAILABLE_BALANCE_1), dataSent.substring(3).trim());
                    }                    
                } else if (indicator.equals("B7")) {
                    String dataSent = writer.toString();
                    String currency = dataSent.substring(0, 3);
                    if(dataSent.length() > 3 && dataSent.substring(3).trim().length() > 0) {
                        fields.put(Integer.toString(Fields.AVAILABLE_BALANCE_2), dataSent.substring(3).trim());
                    }                    
                } else if (indicator.equals("PC")) {
                    // PC data is stored untrimmed, separator excluded.
                    fields.put(Integer.toString(Fields.COMMERCIAL_PURCH_INFO), writer.toString());
                }
            }
        }
    }
    
    /**
     * Lists key=value pairs one per line under a "Response:" heading, in Hashtable enumeration
     * order rather than wire order. No newline follows the last pair.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("Response:\n");
        Enumeration e = fields.keys();
        while(e.hasMoreElements()) {
            String key = e.nextElement().toString();
            buffer.append(key + "=" + fields.get(key));
            if(e.hasMoreElements()) {
                buffer.append("\n");
            }
        }
        return buffer.toString();     
    }
}
