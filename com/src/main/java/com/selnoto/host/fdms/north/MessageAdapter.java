/*
 * Serializes a field map into the byte framing of this message family, on top of the base adapter
 * that holds metaData and fields. write sends a 0x1C, the bitmap from getBitMap, then each value
 * in metaData order, folding every byte it sends into a running XOR value that the caller passes
 * in and gets back. The metaData object decides the field order, which fields get a leading 0x1C
 * and which must be present.
 */
package com.selnoto.host.fdms.north;

import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public class MessageAdapter extends com.selnoto.host.MessageAdapter {

    protected MessageAdapter() {
        super();
    }
    
    public MessageAdapter(MetaData metaData) throws ProtocolException {
        super(metaData);
    }
    
    /**
     * Bytes already sent stay on the stream when a missing required field raises the
     * ProtocolException. A field absent from the map but not required is skipped together with its
     * separator.
     */
    public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
        String bitMap = getBitMap();
        byte[] b = null;
        int i = 0;
        out.write('\u001c');
        lrc ^= '\u001c';

        b = bitMap.getBytes();
        out.write(b);
        for (i = 0; i < b.length; i++) {
            lrc ^= b[i];
        }
        Enumeration fieldNames = metaData.getFields();
        while (fieldNames.hasMoreElements()) {
            String field = fieldNames.nextElement().toString();
            String value = (String) fields.get(field);
            if (value != null) {
                if (metaData.isSeparated(field)) {
                    out.write('\u001c');
                    lrc ^= '\u001c';
                }
                b = value.getBytes();
                for (i = 0; i < b.length; i++) {
                    lrc ^= b[i];
                }
                out.write(b);
            } else if (metaData.isRequired(field)) {
                throw new ProtocolException("Missing required field " + field);
            }
        }
        out.flush();
        
        return lrc;
    }

    /**
     * Field n with a value sets bit 64 - n, landing in byte (n - 1) / 8 under mask 0x80 >> ((n -
     * 1) % 8); field 29, for example, gives 0x08 in byte 3, which reads 0x48 once 0x40 is added.
     * Names that don't parse as numbers, such as HEADER, are skipped. Only 4 bytes are produced
     * unless the highest set field exceeds 32, then 8.
     */
    public String getBitMap() {
        StringBuffer hexBitMap = new StringBuffer();
        int max = 0;

        long bitMap = 0;
        int bitMask = 0xff;

        Enumeration fieldNames = metaData.getFields();
        while (fieldNames.hasMoreElements()) {
            String field = fieldNames.nextElement().toString();
            String value = (String) fields.get(field);
            try {
                if (value != null) {
                    max = Math.max(max, Integer.parseInt(field));
                    bitMap |= (1L << (64 - Integer.parseInt(field)));
                }
            } catch(NumberFormatException e) {
            }

        }
        // every bitmap byte carries 0x40
        bitMap |= 0x4000000000000000L;
        bitMap |= 0x40000000000000L;
        bitMap |= 0x400000000000L;
        bitMap |= 0x4000000000L;
        if(max > 32) {
            // extended bitmap flag (field 32) plus 0x40 in the four extra bytes
            bitMap |= 0x100000000L;
            bitMap |= 0x40000000L;
            bitMap |= 0x400000L;
            bitMap |= 0x4000L;
            bitMap |= 0x40L;
        }
        
        for (int i=0; i < (max > 32 ? 8 : 4); i++) {
            // Shifting right by 56, 48, 40 and so on moves byte i to the low end, and the mask
            // keeps just those 8 bits as one char.
            long current = (bitMap >> (56 - i * 8));
            hexBitMap.append((char) (current & bitMask));
        }
        return hexBitMap.toString();
    }
    
    /**
     * Appends to field 21 rather than replacing it, starting from an empty string when the field
     * holds nothing; clearTableFields resets it.
     */
    public void addTableField(String value) throws ProtocolException {
        String current = (String) getValue(Fields.TABLE_FIELDS);
        if(current == null) {
            current = "";
        }
        setString(Fields.TABLE_FIELDS, current + value);
    }
    
    public void clearTableFields() throws ProtocolException {
        clear(Fields.TABLE_FIELDS);
    }
}
