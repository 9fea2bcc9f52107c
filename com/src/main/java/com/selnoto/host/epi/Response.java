package com.selnoto.host.epi;

import com.codename1.io.Log;
import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;
import com.selnoto.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parses a reply: 4-byte station, 14-byte establishment, STX, 2-byte type, an optional '/' or '?'
 * retransmit flag, the answer, up to eight 16-byte folios, ETX, then four hex characters of BCC.
 */
public class Response implements com.selnoto.host.Response {
    private boolean wasNull = false;
    /**
     * Keys are Fields names, plus FOLIO_1 to FOLIO_8 as built by read.
     */
    private Hashtable fields = new Hashtable(20);
    private Hashtable header = new Hashtable(5);
    
    /**
     * Returns an Enumeration of fields
     * @return Enumeration of fields
     */
    public Enumeration getFields() {
        return fields.keys();
    }
    
    /**
     * Gets a field
     * @param index the index
     * @return the field
     */
    public String getString(String index) {
        Object value = fields.get(index);
        // Every getter sets this, so wasNull reflects only the most recent call. A missing field
        // comes back as "" or 0.
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }
    
    /**
     * Gets a field
     * @param index the index
     * @return the field
     */
    public byte getByte(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        // Non-numeric text makes the parse throw NumberFormatException.
        return value == null ? 0 : Byte.parseByte(value.toString());
    }
    
    /**
     * Gets a field
     * @param index the index
     * @return the field
     */
    public long getLong(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }
    
    /**
     * Gets a field
     * @param index the index
     * @return the field
     */
    public int getInt(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
    
    /**
     * Gets a field
     * @param index the index
     * @return the field
     */
    public String getString(int index) {
        // The int overloads look up the decimal text of the index; getString(3) reads key "3".
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? "" : value.toString();
    }
    
    /**
     * Gets a field
     * @param index the index
     * @return the field
     */
    public byte getByte(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Byte.parseByte(value.toString());
    }
    
    /**
     * Gets a field
     * @param index the index
     * @return the field
     */
    public long getLong(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Long.parseLong(value.toString());
    }
    
    /**
     * Gets a field
     * @param index the index
     * @return the field
     */
    public int getInt(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
    
    /**
     * Returns whether the last value was null
     * @return  whether the last value was null
     */
    public boolean wasNull() {
        return wasNull;
    }
    
    /**
     * Gets the MetaData for this Response
     * @return always null
     */
    public MetaData getMetaData() {
        return null;
    }
    
    /**
     * Constructs an empty Response
     */
    public Response() {
    }
    
    /**
     * Reads a message from a stream
     * @param in the Stream
     * @throws IOException thrown if read throws IOException
     * @throws ProtocolException thrown if read or parsing fails
     */
    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
        // An arithmetic sum of every byte from station through ETX, not an XOR; unlike Message,
        // STX is included.
        int bcc = 0;
        int byteRead = -1;
	    byte[] station = new byte[4];
	    byte[] name = new byte[14];
	    byte[] type = new byte[2];
	    byte[] answer = null;
	    byte[] folio = new byte[16];
	    byte[] bccReceived = new byte[4];

	    if (readFully(in, station, 0, station.length) != station.length) {
	        throw new ProtocolException("Unable to read station number type");
        }
        fields.put(Fields.STATION, new String(station));
        // The header before STX is part of the checksum.
        bcc = getBCC(bcc, station);
        
	    if (readFully(in, name, 0, name.length) != name.length) {
	        throw new ProtocolException("Unable to read establishment name");
        }
        fields.put(Fields.ESTABLISHMENT, new String(name));
        bcc = getBCC(bcc, name);
	    
	    // 2 = STX
	    if ((byteRead = in.read()) != 2) {
	        throw new ProtocolException("Unable to read start of text, instead read " + Integer.toString(byteRead));
        }
        bcc += byteRead;
	    
        if (readFully(in, type, 0, type.length) != type.length) {
            throw new ProtocolException("Unable to read type");
        }
        fields.put(Fields.MESSAGE_TYPE, new String(type));
        bcc = getBCC(bcc, type);
        
	    if ((byteRead = in.read()) == -1) {
            throw new ProtocolException("Unable to read ? or / ");
        }
        // The flag is added to bcc on its own here; otherwise the byte already read becomes
        // answer[0] and is summed with the answer. Either way 16 bytes follow the type.
        if ('/' == (char)byteRead || '?' == (char)byteRead) {
            fields.put(Fields.RETRANSMIT_FLAG, "" + (char)byteRead);
            bcc += byteRead;
            answer = new byte[15];
	        if (readFully(in, answer, 0, answer.length) != answer.length) {
                throw new ProtocolException("Unable to read answer");
            } 	        
        } else {
            answer = new byte[16];
            answer[0] = (byte)byteRead;
	        if (readFully(in, answer, 1, answer.length - 1) != answer.length - 1) {
                throw new ProtocolException("Unable to read answer");
            } 	        
        }
        fields.put(Fields.ANSWER, new String(answer));
        bcc = getBCC(bcc, answer);

        int folioNumber = 0;
        // 3 = ETX
	    while ((byteRead = in.read()) != -1 && byteRead != 3 && folioNumber < 8) {
            folio[0] = (byte)byteRead;
	        if (readFully(in, folio, 1, folio.length - 1) != folio.length - 1) {
	            throw new ProtocolException("Unable to read folio " + ++folioNumber);
            }
            // The buffer is reused; each String copies it before the next read overwrites it.
            fields.put("FOLIO_" + Integer.toString(++folioNumber), new String(folio));
	        bcc = getBCC(bcc, folio);
	    }
	    // If the loop ended at end of stream, this read also returns -1 and raises Missing ETX.
	    if (byteRead != 3) {
	        if ((byteRead = in.read()) != 3) {
	            throw new ProtocolException("Missing ETX, instead read " + Integer.toString(byteRead));
            } 
	    }
	    
	    // ETX is always 3 at this point, so a constant is added.
	    bcc += 3;
	    // Keeps the sum within four hex digits: 0x1234A becomes 0x234A, matched against received
	    // "234A".
	    bcc &= 0xFFFF;

        if (readFully(in, bccReceived, 0, bccReceived.length) != bccReceived.length) {
            throw new ProtocolException("Unable to read bcc");
        } 
        Log.p("bccReceive[0]: " + bccReceived[0]);
        Log.p("bccReceive[1]: " + bccReceived[1]);
        Log.p("bccReceive[2]: " + bccReceived[2]);
        Log.p("bccReceive[3]: " + bccReceived[3]);
        Log.p("bccReceive: " + ByteUtils.bytesToHex(bccReceived));
        Log.p("new String(bccReceived): " + new String(bccReceived));
        int bccValue;
        try {
            bccValue = Integer.parseInt(new String(bccReceived), 16);
        } catch (NumberFormatException e) {
            throw new ProtocolException("Invalid bcc");
        }
        Log.p("Integer.parseInt(new String(bccReceived), 16): " + bccValue);
        Log.p("bcc: " + bcc);

        // Parsed as base 16, so "234a" and "234A" both match 0x234A.
        if (bccValue != bcc) {
            throw new ProtocolException("BCC mismatch");
        }
    }

    /**
     * Reads until len bytes are filled or the stream ends; returns the count read.
     */
    private int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }
    
    /**
     * Adds each byte as its signed Java value and returns the sum unmasked; read masks once at the
     * end.
     */
    private int getBCC(int bcc, byte[] bytes) {
        int newBCC = bcc;
        Log.p("getBCC: " + bcc);
        for (int i = 0; i < bytes.length; i++) {
            Log.p("bytes[" + i + "]: " + bytes[i]);
            newBCC += (int)bytes[i];
        }
        return newBCC;
    }
    
    /**
     * Overriden to return the fields as String
     * @return the Response as a String
     */
    public String toString() {
        // Order follows Hashtable enumeration, not wire order.
        StringBuilder buffer = new StringBuilder();
        for (Enumeration f = fields.keys(); f.hasMoreElements();) {
            String field = (String)f.nextElement();
            buffer.append(field + "=" + fields.get(field));
            if (f.hasMoreElements()) {
                buffer.append(", ");
            }
        }
        return buffer.toString();
    }
}
