/*
 * Parses a host reply from an InputStream into a string-keyed Hashtable and serves typed lookups
 * over it. read takes a one-byte record format; for "E" it walks a 67-byte fixed block, two
 * FS-ended fields and an optional chain of group-3 versions, using read for fixed widths and
 * readVariable for separated values. For any other format it keeps up to 100 bytes of cleaned
 * text. The getters are meant to follow read: each looks up one key, returns "" or 0 when it is
 * absent, and records in wasNull whether that lookup missed.
 */
package com.selnoto.host.tsys;

import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class RequestResponse implements Response {
    /**
     * Shared by every getter and overwritten on each call, so wasNull() reflects only the most
     * recent lookup.
     */
    private boolean wasNull = false;
    protected Hashtable fields;
    protected static final int RESPONSE_DELAY = 2000;
    protected static final int MAX_RESPONSE_DELAY = 30000;

    public RequestResponse() {
        fields = new Hashtable(20);
    }

    /**
     * Turns the number into its decimal string, e.g. 7 becomes "7"; read stores only named keys
     * such as "RESPONSE_CODE", so numeric keys never match what read puts in.
     */
    public boolean contains(int field) {
        return contains(Integer.toString(field));
    }
    
    public boolean contains(String field) {
        return fields.containsKey(field);
    }
    
    public Enumeration getFields() {
        return fields.keys();
    }

    /**
     * A missing key gives "" rather than null; call wasNull() to tell a missing field from a
     * stored empty string.
     */
    public String getString(String index) {
        Object o = fields.get(index);
        wasNull = o == null;
        return o == null ? "" : o.toString();
    }

    /**
     * Fixed-width text is stored untrimmed, so a padded value such as " 5", or one outside
     * -128..127, throws NumberFormatException; a missing key gives 0.
     */
    public byte getByte(String index) {
        Object o = fields.get(index);
        wasNull = o == null;
        return o == null ? (byte) 0 : Byte.parseByte(o.toString());
    }

    public long getLong(String index) {
        Object o = fields.get(index);
        wasNull = o == null;
        return o == null ? 0 : Long.parseLong(o.toString());
    }

    /**
     * Parses the stored text as a decimal int; a missing key gives 0 with wasNull true.
     */
    public int getInt(String index) {
        Object o = fields.get(index);
        wasNull = o == null;
        return o == null ? 0 : Integer.parseInt(o.toString());
    }
    
    /**
     * Same lookups as the String overloads once the index is turned into its decimal string.
     */
    public String getString(int index){
        Object o = fields.get(Integer.toString(index));
        wasNull = o == null;
        return o == null ? "" : o.toString();
    }

    public byte getByte(int index) {
        Object o = fields.get(Integer.toString(index));
        wasNull = o == null;
        return o == null ? (byte) 0 : Byte.parseByte(o.toString());
    }

    public long getLong(int index) {
        Object o = fields.get(Integer.toString(index));
        wasNull = o == null;
        return o == null ? 0 : Long.parseLong(o.toString());
    }

    public int getInt(int index) {
        Object o = fields.get(Integer.toString(index));
        wasNull = o == null;
        return o == null ? 0 : Integer.parseInt(o.toString());
    }

    public boolean wasNull() {
        return wasNull;
    }

    public MetaData getMetaData() {
        return null;
    }

    /**
     * Fields are consumed strictly in wire order, so resizing or inserting one shifts every later
     * field; at end of stream read returns null and Hashtable.put then throws
     * NullPointerException.
     */
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        fields.put("RECORD_FORMAT", read(in, 1));
        // Only "E" is parsed field by field; any other format byte falls to the free-text branch.
        if (fields.get("RECORD_FORMAT").equals("E")){
            fields.put("APPLICATION_TYPE", read(in, 1));
            fields.put("MESSAGE_DELIMITER", read(in, 1));
            fields.put("RETURNED_ACI", read(in, 1));
            fields.put("STORE_NUMBER", read(in, 4));
            fields.put("TERMINAL_NUMBER", read(in, 4));
            fields.put("AUTH_SOURCE_CODE", read(in, 1));
            fields.put("SEQUENCE_NUMBER", read(in, 4));
            fields.put("RESPONSE_CODE", read(in, 2));
            fields.put("APPROVAL_CODE", read(in, 6));
            fields.put("LOCAL_TRANS_DATE", read(in, 6));
            fields.put("LOCAL_TRANS_TIME", read(in, 6));
            fields.put("RESPONSE_TEXT", read(in, 16));
            fields.put("AVS_RESULT", read(in, 1));
            fields.put("RETRIEVAL_REF_NUM", read(in, 12));
            // The fixed block totals 67 bytes: 1+1+1+1+4+4+1+4+2+6+6+6+16+1+12+1.
            fields.put("MARKET_SPEC_DATA", read(in, 1));

            // 28 = ASCII file separator, 29 = ASCII group separator
            fields.put("TRANS_ID", readVariable(in, 15, (byte) 28));
            // readVariable has already consumed the FS ending TRANS_ID, so this field starts on
            // the next byte.
            fields.put("VALIDATION_CODE", readVariable(in, 4, (byte) 28));

            // Tags are tested only in the order 007, 020, 022, 026, 034, and a new tag is read
            // only after a match, so "020" followed by "007" stops parsing and leaves the rest
            // unread.
            String field = read(in, 3);
            if (field != null && field.equals("007")) {
                fields.put("GROUP_3_VER_7", field);
                fields.put("VERIFICATION_CODE_RESULT", readVariable(in, 6, (byte) 29));
                field = read(in, 3);
            }
            if (field != null && field.equals("020")) {
                fields.put("GROUP_3_VER_20", field);
                // The version-20 value is consumed but not stored; only its tag is kept.
                readVariable(in, 22, (byte) 29);
                field = read(in, 3);
            }
            if (field != null && field.equals("022")) {
                fields.put("GROUP_3_VER_22", field);
                String amount,
                amountType;
                // Four entries of five GS-ended subfields each; the first and third subfields are
                // discarded.
                for (int i = 1; i < 5; i++) {
                    readVariable(in, 3, (byte) 29);
                    amountType = readVariable(in, 3, (byte) 29);
                    readVariable(in, 4, (byte) 29);
                    String dor = readVariable(in, 2, (byte) 29);
                    amount = readVariable(in, 13, (byte) 29);
                    // A "D" indicator negates the amount, e.g. "D" with "000000001500" stores
                    // "-000000001500"; any other indicator keeps it as read.
                    amount = dor.equals("D") ? "-" + amount : amount;
                    switch (i) {
                        case 1:
                            fields.put("GROUP_3_VER_22_AMOUNT_1", amount);
                            fields.put("GROUP_3_VER_22_AMOUNT_TYPE_1", amountType);
                            break;
                        case 2:
                            fields.put("GROUP_3_VER_22_AMOUNT_2", amount);
                            fields.put("GROUP_3_VER_22_AMOUNT_TYPE_2", amountType);
                            break;
                        case 3:
                            fields.put("GROUP_3_VER_22_AMOUNT_3", amount);
                            fields.put("GROUP_3_VER_22_AMOUNT_TYPE_3", amountType);
                            break;
                        case 4:
                            fields.put("GROUP_3_VER_22_AMOUNT_4", amount);
                            fields.put("GROUP_3_VER_22_AMOUNT_TYPE_4", amountType);
                            break;
                    }
                }
                // Consumes one trailing subfield after the four entries, before the next tag.
                readVariable(in, 1, (byte) 29);
                field = read(in, 3);
            }
            if (field != null && field.equals("026")) {
                fields.put("GROUP_3_VER_26", field);
                readVariable(in, 1, (byte) 29);
                field = read(in, 3);
            }
            if (field != null && field.equals("034")) {
                fields.put("GROUP_3_VER_34", field);
                fields.put("CARD_LEVEL_RESULTS", readVariable(in, 2, (byte) 29));
            }
        } else {
            // \W turns every character other than letters, digits and underscore into a space,
            // e.g. "CALL-CENTER!" becomes "CALL CENTER ".
            fields.put("RESPONSE_TEXT", read(in, 100).replaceAll("\\W", " "));
        }
    }

    /**
     * Keeps reading until length bytes arrive or the stream ends. The result is shorter than length
     * only at end of stream. Returns null only at end of stream before any byte.
     */
    protected String read(InputStream in, int length) throws IOException {
        byte[] charBuff = new byte[length];
        int total = 0;
        int bytesRead = 0;
        while (total < length && (bytesRead = in.read(charBuff, total, length - total)) != -1) {
            total += bytesRead;
        }
        // bytesRead holds the last read result, so -1 with total 0 means the stream had already
        // ended.
        if (bytesRead == -1 && total == 0) {
            return null;
        } else {
            // Decodes with the platform default charset.
            return new String(charBuff, 0, total);
        }
    }

    // Reads up to max bytes, stopping at the given separator, a file separator (28) or end of stream
    protected String readVariable(InputStream in, int max, byte separator) throws IOException {
        int byteRead = -1;
        int count = 0;
        ByteArrayOutputStream value = new ByteArrayOutputStream();

        // Whatever ends the loop has already been read and is dropped: the separator, the FS, or
        // at the limit the next byte, e.g. max 4 over "ABCDE" returns "ABCD" and discards "E".
        while ((byteRead = in.read()) != separator && byteRead != 28 && byteRead != -1 && count < max) {
            value.write(byteRead);
            count++;
        }
        return new String(value.toByteArray());
    }
}
