/*
 * Describes a message type: name, transaction code, fields in write order, and per-field
 * precision, required and separated flags.
 */
package com.selnoto.host;

import java.util.Enumeration;

public interface MetaData {

  public String getName();

  public String getTransactionCode();

  public int getFieldCount();

  public Enumeration getFields();

  public int getPrecision(String field);

  public boolean isRequired(String field);

  public boolean isSeparated(String field);


}
