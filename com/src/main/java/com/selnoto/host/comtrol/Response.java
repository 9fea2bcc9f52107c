/*
 * Parses one incoming message into a string map served by typed getters. read takes a fixed
 * header: 2-byte type, 3-byte DMM, two skipped bytes, 4-byte transaction ID and 4-byte sequence.
 * It then reads field-code, length and value groups up to an ETX byte (3), XORing bytes into a
 * check value that must equal the byte after ETX. Header parts go into the same map under the H_
 * keys, so getFields lists them too. Each getter sets wasNull for its own lookup.
 */
package com.selnoto.host.comtrol;

import com.codename1.io.Log;
import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Response implements com.selnoto.host.Response {
    private boolean wasNull = false;
    private Hashtable fields = new Hashtable(20);
    private Hashtable header = new Hashtable(5);

    public Enumeration getFields(){
        return fields.keys();
    }
    
    /**
     * An absent key yields "" with wasNull set, so only wasNull() tells a missing field from an
     * empty one.
     */
    public String getString(final String index){
        Object value = fields.get(index);
        wasNull = (value == null);
        return value == null ? "" : value.toString();
    }

    public byte getByte(final String index){
        Object value = fields.get(index);
        wasNull = (value == null);
        // A present value that is not a valid number throws NumberFormatException; getLong and
        // getInt behave the same way.
        return value == null ? 0 : Byte.parseByte(value.toString());
    }

    public long getLong(final String index){
        Object value = fields.get(index);
        wasNull = (value == null);
        return value == null ? 0l : Long.parseLong(value.toString());
    }

    public int getInt(final String index){
        Object value = fields.get(index);
        wasNull = (value == null);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * The int becomes a plain decimal key, so 1 looks up "1", while read stores body fields under
     * their raw three bytes such as "001".
     */
    public String getString(final int index){
        Object value = fields.get(Integer.toString(index));
        wasNull = (value == null);
        return value == null ? "" : value.toString();
    }

    public byte getByte(final int index){
        Object value = fields.get(Integer.toString(index));
        wasNull = (value == null);
        return value == null ? 0 : Byte.parseByte(value.toString());
    }

    public long getLong(final int index){
        Object value = fields.get(Integer.toString(index));
        wasNull = (value == null);
        return value == null ? 0l : Long.parseLong(value.toString());
    }

    public int getInt(final int index){
        Object value = fields.get(Integer.toString(index));
        wasNull = (value == null);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public boolean wasNull() {
        return wasNull;
    }

    public MetaData getMetaData(){
        // Returns null for every parsed response.
        return null;
    }

    public void read(final InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        int lrc = 0, byteRead = -1;
        byte []type = new byte[2];
        byte []DMM = new byte[3];
        byte []transId = new byte[4];
        byte []sequence = new byte[4];
        byte []field = new byte[3];
        byte []length = new byte[3];
        

        readFully(in, type, 0, type.length);
        fields.put(Fields.HEADER_MESSAGE_TYPE, new String(type));
        lrc = getLRC(lrc, type);
        Log.p("Type:" + new String(type));
        
        readFully(in, DMM, 0, DMM.length);
        fields.put(Fields.HEADER_DMM, new String(DMM));
        lrc = getLRC(lrc, DMM);
        Log.p("DMM:" + new String(DMM));

        // Read 2 padding bytes
        lrc ^= in.read();
        lrc ^= in.read();
        
        // Read transaction number
        readFully(in, transId, 0, transId.length);
        fields.put(Fields.HEADER_TRANSACTION_ID, new String(transId));
        lrc = getLRC(lrc, transId);
        Log.p("Transaction:" + new String(transId));
        
        // Read sequence number
        readFully(in, sequence, 0, sequence.length);
        fields.put(Fields.HEADER_SEQUENCE_NUMBER, new String(sequence));
        lrc = getLRC(lrc, sequence);
        Log.p("Sequence:" + new String(sequence));
        
        // Read the rest now, up to ETX (3)
        while((byteRead = in.read()) != -1){
            // ETX where a field code would start ends the body.
            if(byteRead == 3){
                break;
            }
            field[0] = (byte)byteRead;
            
            // The loop test already took the first code byte, so only the other two are read here.
            readFully(in, field, 1, field.length - 1);
            Log.p("Field:" + new String(field));
            
            // If ETX comes right after a code, the body ends with that code unstored and outside
            // the check value, because field bytes are XORed in only once a length is read.
            if((byteRead = in.read()) != 3) {
                length[0] = (byte)byteRead;
                
                readFully(in, length, 1, length.length - 1);
                // The length is three ASCII digits, e.g. "012" gives 12.
                int l = Integer.parseInt(new String(length));
                
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                lrc = getLRC(lrc, field);
                lrc = getLRC(lrc, length);
                // Stops after l bytes or at ETX; an early ETX keeps the partial value and ends the
                // whole body.
                while(l > 0 && (byteRead = in.read()) != 3){
                    value.write(byteRead);
                    lrc ^= byteRead;
                    l--;
                }
                Log.p("Value:" + new String(value.toString()));
                
                fields.put(new String(field), new String(value.toByteArray()));
                if(byteRead == 3){
                    break;
                }
            } else {
                break;
            }
        }
        // ETX is XORed in however the loop ended, and the next byte must match the result.
        lrc ^= 3;
        byteRead = in.read();
        if(byteRead != lrc) throw new ProtocolException("LRC mismatch");
        Log.p("DONE");
    }

    /**
     * Loops because read may return fewer bytes than asked; reaching end of stream first becomes a
     * ProtocolException.
     */
    private void readFully(InputStream in, byte[] b, int off, int len) throws IOException, ProtocolException {
        while(len > 0){
            int n = in.read(b, off, len);
            if(n < 0) throw new ProtocolException("Unexpected end of message");
            off += n;
            len -= n;
        }
    }

    /**
     * E.g. starting from 0 over "45" (0x34, 0x35), the result is 0x01.
     */
    private int getLRC(int lrc, byte[] bytes){
        int newLrc = lrc;
        for(int i = 0; i < bytes.length; i++){
            newLrc ^= bytes[i];
        }
        return newLrc;
    }
}
