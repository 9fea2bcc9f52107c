/*
 * Protocol message contract: field values addressed by int or String key, a MetaData describing
 * the fields, and a list of child messages. write serialises the message to a stream and returns
 * an LRC checksum; the second form takes a starting LRC and returns the updated one, so successive
 * writes can share one checksum.
 */
package com.selnoto.host;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public interface Message {
  public MetaData getMetaData();
  public void setMetaData(MetaData metaData);

  /**
   * Clear Field data, but keep metadata
   */
  public void clear();

  public void clear(String name);

  /**
   * In MessageAdapter an int field is stored under its decimal string, so clear(12) and
   * clear("12") remove the same entry; the same holds for contains and getValue.
   */
  public void clear(int field);

    public boolean contains(int field);
    public boolean contains(String name);

    public Object clone();
  /**
   * Write the message to an Output stream
   *
   * @param out
   * @return LRC
   * @throws IOException
   * @throws ProtocolException
   */
  public int write(OutputStream out) throws IOException, ProtocolException, ValidationException;

  /**
   * Write the message to an Output stream
   *
   * @param out
   * @param LRC
   * @return LRC
   * @throws IOException
   * @throws ProtocolException
   */
  public int write(OutputStream out, int LRC) throws IOException, ProtocolException, ValidationException;

  /**
   * The typed setters differ only in the boxed value they store; int and String keys share one
   * field space.
   */
  public void setString(int field, String value) throws ProtocolException;
  public void setInt(int field, int value) throws ProtocolException;
  public void setShort(int field, short value) throws ProtocolException;
  public void setLong(int field, long value) throws ProtocolException;
  public void setBoolean(int field, boolean value) throws ProtocolException;
  public void setByte(int field, byte value) throws ProtocolException;
  public void setBytes(int field, byte[] value) throws ProtocolException;
  public void setString(String field, String value) throws ProtocolException;
  public void setInt(String field, int value) throws ProtocolException;
  public void setShort(String field, short value) throws ProtocolException;
  public void setLong(String field, long value) throws ProtocolException;
  public void setBoolean(String field, boolean value) throws ProtocolException;
  public void setByte(String field, byte value) throws ProtocolException;
  public void setBytes(String field, byte[] value) throws ProtocolException;

    /**
     * Keys currently set, not the MetaData field list.
     */
    public Enumeration    getFields();

  public Object getValue(String name);
  public Object getValue(int field);

  public int getLength();

  /**
   * Child messages, kept apart from the field values.
   */
  public void addMessage(Message message);
  public boolean removeMessage(Message message);
  public void clearMessages();
  public Iterable<Message> getMessages();
}
