/*
 * Stores field values in a Hashtable keyed by String, with int field numbers converted to their
 * decimal string. write walks the MetaData field list in order and, for each field holding a
 * value, writes its name bytes and then its value's toString bytes, with a 0x1C byte first for
 * fields MetaData marks as separated, XORing every byte into the LRC. getLength runs the same
 * write into a byte buffer to measure it. Child messages sit in a Vector that write does not
 * touch.
 */
package com.selnoto.host;

import com.codename1.io.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MessageAdapter implements Message {

  protected Hashtable<String, Object> fields = new Hashtable<>(20);
  protected Vector<Message> messages = new Vector<>();

  /**
   * Must be set before write, getLength or getName, each of which dereferences it.
   */
  protected MetaData metaData = null;


  protected MessageAdapter()  {
  }

  public MessageAdapter(MetaData metaData) throws ProtocolException {
      this.metaData = metaData;
  }

  public Object clone() {
    MessageAdapter clone = new MessageAdapter();
    clone.metaData = metaData;
    // A new table with the same entries, so later puts on either message leave the other alone,
    // but the value objects and metaData are shared; child messages are not carried over.
    clone.fields = new Hashtable<>(fields);
    return clone;
  }

  public MetaData getMetaData() {
    return metaData;
  }

  public void setMetaData(MetaData metaData) {
    this.metaData = metaData;
  }

  public void clear() {
    fields.clear();
  }



  public void clear(String name) {
    fields.remove(name);
  }

  public void clear(int field) {
    fields.remove(Integer.toString(field));
  }

  public boolean contains(int field) {
      return contains(Integer.toString(field));
  }

  public boolean contains(String field) {
      return fields.containsKey(field);
  }

    public Enumeration getFields() {
      return fields.keys();
    }

  public Object getValue(String field) {
    return fields.get(field);
  }

  public Object getValue(int field) {
    return fields.get(Integer.toString(field));
  }

  public String getName() {
    return metaData.getName();
  }

  public void setString(String field, String value) throws ProtocolException {
      fields.put(field, value);
  }

  public void setLong(String field, long value) throws ProtocolException {
      fields.put(field, Long.valueOf(value));
  }

  public void setShort(String field, short value) throws ProtocolException {
      fields.put(field, Short.valueOf(value));
  }

  public void setInt(String field, int value) throws ProtocolException {
      fields.put(field, Integer.valueOf(value));
  }

  public void setBoolean(String field, boolean value) throws ProtocolException {
      fields.put(field, value ? Boolean.TRUE : Boolean.FALSE);
  }

  public void setByte(String field, byte value) throws ProtocolException {
      fields.put(field, Byte.valueOf(value));
  }

  /**
   * The bytes are stored as a String decoded with the default charset, and write re-encodes them
   * with getBytes.
   */
  public void setBytes(String field, byte[] value) throws ProtocolException {
      fields.put(field, new String(value));
  }

  public void setString(int field, String value) throws ProtocolException {
      fields.put(String.valueOf(field), value);
  }

  public void setInt(int field, int value) throws ProtocolException {
      fields.put(String.valueOf(field), Integer.valueOf(value));
  }

  public void setLong(int field, long value) throws ProtocolException {
      fields.put(String.valueOf(field), Long.valueOf(value));
  }

  public void setShort(int field, short value) throws ProtocolException {
      fields.put(String.valueOf(field), Short.valueOf(value));
  }

  public void setBoolean(int field, boolean value) throws ProtocolException {
      fields.put(String.valueOf(field), value);
  }

  public void setByte(int field, byte value) throws ProtocolException {
      fields.put(String.valueOf(field), Byte.valueOf(value));
  }

  public void setBytes(int field, byte[] value) throws ProtocolException {
      fields.put(String.valueOf(field), new String(value));
  }

  /**
   * Throw ProtocolException on missing required fields
   *
   * @param out
   * @throws IOException
   * @throws ProtocolException
   * @return LRC
   */
  public int write(OutputStream out) throws IOException, ProtocolException, ValidationException {
    return write(out, 0);
  }

  public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {

    // Fields go out in the order metaData lists them. write sends each stored value in its String
    // form.
    Enumeration f = metaData.getFields();
    String field;
    String value;

    while (f.hasMoreElements()) {
      field = f.nextElement().toString();
      // Values go out as toString(), so a Boolean writes as "true" or "false" and a Long as
      // decimal digits.
      value = fields.get(field) == null ? null : fields.get(field).toString();
      if (value != null) {
        if (metaData.isSeparated(field)) {
          out.write((byte) 0x1C);
          lrc ^= (byte) 0x1C;
        }
        byte[] bytes = field.getBytes();
        for (int i = 0; i < bytes.length; i++) {
          // Name bytes, then value bytes, with no delimiter between them. Example: field "A" with
          // value "1" and no separator gives 0 ^ 0x41 ^ 0x31 = 0x70. Bytes are sign-extended into
          // the int, so a byte above 0x7F sets the upper bits of the LRC.
          lrc ^= bytes[i];
        }
        out.write(bytes);

        bytes = value.getBytes();
        for (int i = 0; i < bytes.length; i++) {
          lrc ^= bytes[i];
        }
        out.write(bytes);
      } else if (metaData.isRequired(field)) {
        // Bytes of earlier fields are already on the stream when this is thrown.
        throw new ProtocolException("Missing required field " + field);
      }
    }
    out.flush();
    return lrc;
  }

  protected int writeBytes(OutputStream out, byte[] bytes, int lrc) throws IOException {
    for (int i = 0; i < bytes.length; i++) {
      lrc ^= bytes[i];
    }
    out.write(bytes);
    return lrc;
  }

    /**
     * Any exception, such as a missing required field or a null metaData, is logged and 0 is
     * returned.
     */
    public int getLength() {
        int length = 0;
        try {
            ByteArrayOutputStream test = new ByteArrayOutputStream();
            write(test, 0);
            length = test.size();
        } catch (Exception e) {
            Log.e(e);
        }
        return length;

    }


  public void addMessage(Message message) {
    // Equal messages are added only once.
    if(! (messages.contains(message))) messages.addElement(message);
  }

  public boolean removeMessage(Message message) {
      return messages.remove(message);
  }
  
  
  public void clearMessages() {
    messages.clear();
  }

    public Iterable<Message> getMessages() {
        // Returns the internal Vector itself, not a copy.
        return messages;
    }

}
