/*
 * Reads a reply of the form code|message|receipt from a stream and stores its parts in a table
 * keyed by Fields constants, which the typed getters then read. read has to run before the
 * getters, since the table starts empty, and each read replaces what the previous one stored. Each
 * getter also records in wasNull whether its key was absent, so a caller can tell a stored "" or 0
 * from a missing entry.
 */
package com.selnoto.host.mysinglelink;

import com.selnoto.host.EOTException;
import com.selnoto.host.MetaData;
import com.selnoto.host.NAKException;
import com.selnoto.host.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

public class Response implements com.selnoto.host.Response {
    private boolean wasNull = false;
    
    private Hashtable fields;
    public Response() {
        fields = new Hashtable(20);
    }
        
    public Enumeration getFields() {
        return fields.keys();
    }        

    public String getString(String index) {
        Object value = fields.get(index);
        wasNull = value == null;        
        return value == null ? "" : value.toString();
    }

    /**
     * A missing key gives 0, but a value that is present and not a valid number makes the parse
     * throw NumberFormatException; for example, a code of "A1" read through getInt.
     */
    public byte getByte(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? (byte)0 : Byte.parseByte(value.toString());
    }

    public long getLong(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String index) {
        Object value = fields.get(index);
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * The int becomes a decimal key such as "3", but read stores only RESPONSE_CODE,
     * RESPONSE_MESSAGE, RECEIPT_MESSAGE and AUTH_NUMBER, so these lookups find nothing and set
     * wasNull.
     */
    public String getString(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;        
        return value == null ? "" : value.toString();
    }

    public byte getByte(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? (byte)0 : Byte.parseByte(value.toString());
    }

    public long getLong(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(int index) {
        Object value = fields.get(Integer.toString(index));
        wasNull = value == null;
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public boolean wasNull() {
        return wasNull;
    }

    public MetaData getMetaData() {
        return null;
    }

    public void read(InputStream in) throws ProtocolException, IOException, NAKException, EOTException {
      InputStreamReader reader = new InputStreamReader(in);
      int charRead;
      StringBuilder data = new StringBuilder();
      // Clearing first stops entries such as AUTH_NUMBER from a previous reply from surviving into
      // a reply that lacks them.
      fields.clear();
      
      // Reads with the default charset until the stream ends, so this call blocks until the sender
      // closes or ends the stream.
      while ((charRead = reader.read()) != -1) {
          data.append((char)charRead);
      }
      
      String response = data.toString();

      // Response format: code|message|receipt text
      if(response.length() > 0) {
          int i = 0;
          StringBuffer value = new StringBuffer();
          char read;

          for(; i < response.length() && (read = response.charAt(i)) != '|'; i++) {
              value.append(read);
          }
          fields.put(Fields.RESPONSE_CODE, value.toString());
          // Steps past the separator; when no '|' was found, i ends at length + 1, so a reply like
          // "05" gives code "05", an empty message, and no receipt or authorization entry.
          i++;

          if(i < response.length()) {
              value = new StringBuffer();
              for(; i < response.length() && (read = response.charAt(i)) != '|'; i++) {
                  value.append(read);
              }
              fields.put(Fields.RESPONSE_MESSAGE, value.toString());

              // i is now on the second '|' or at the end: "00|OK" and "00|OK|" both give an empty
              // receipt, while "00|OK|Thanks" gives "Thanks".
              if(i + 1 < response.length()) {
                  fields.put(Fields.RECEIPT_MESSAGE, response.substring(i + 1));
              } else {
                  fields.put(Fields.RECEIPT_MESSAGE, "");
              }

              // Pick the digits following "Authorization:", skipping spaces
              if(response.indexOf("Authorization:") != -1) {
                  boolean done = false;
                  int offset = response.indexOf("Authorization:") + "Authorization:".length();
                  StringBuilder authorization = new StringBuilder();
                  for(; offset < response.length() && !done; offset++) {
                      char currentChar = response.charAt(offset);
                      switch(currentChar) {
                          case ' ':
                              break;
                          case '0':
                          case '1':
                          case '2':
                          case '3':
                          case '4':
                          case '5':
                          case '6':
                          case '7':
                          case '8':
                          case '9':
                              authorization.append(currentChar);
                              break;
                          default:
                              done = true;
                              break;
                      }
                  }
                  fields.put(Fields.AUTH_NUMBER, authorization.toString());
              }
          } else {
              fields.put(Fields.RESPONSE_MESSAGE, "");
          }
      } else {
          // An empty reply, including one from a stream that ends at once, is stored as code "0"
          // with a fixed message instead of leaving the table empty.
          fields.put(Fields.RESPONSE_CODE, "0");
          fields.put(Fields.RESPONSE_MESSAGE, "Unable to read response");          
      }
    }
}
