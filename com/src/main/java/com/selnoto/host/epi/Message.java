package com.selnoto.host.epi;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.util.Formatter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes a MetaData-described record as fixed-width text framed by STX and ETX.
 */
public class Message extends MessageAdapter {
  /**
   * Constructs an empty Message, used by clone
   */
  protected Message() {
  } 
   
  /**
   * Constructs a Message with the specified MetaData
   * @param metaData the MetaData
   * @throws ProtocolException thrown by the MessageAdapter constructor
   */
  public Message(MetaData metaData) throws ProtocolException {
    super(metaData);
  }    
  
  /**
   * @inheritDoc
   */
  public Object clone() {
    Message clone = new Message();
    clone.metaData = metaData;
    // The table is copied so fields set on the clone do not change this message; the values
    // themselves are shared.
    clone.fields = new Hashtable(fields);
    return clone;
  }
  
  /**
   * @inheritDoc
   */
  public int write(OutputStream out, int lrc) throws IOException, ProtocolException {
    // STX is not folded into lrc; only field bytes and ETX are.
    out.write(2); // STX
    Enumeration f = metaData.getFields();
    while (f.hasMoreElements()) {
      String field = (String)f.nextElement();
      Object value = fields.get(field);
      int precision = metaData.getPrecision(field);
      if (value != null) {
        lrc = writeBytes(out, Formatter.rpad(value.toString(), ' ', precision).getBytes(), lrc);
      } else if (metaData.isRequired(field)) { 
        lrc = writeBytes(out, Formatter.rpad("", ' ', precision).getBytes(), lrc);
      }
    }
    out.write(3); // ETX
    lrc ^= 3;
    return lrc;
  }

}
