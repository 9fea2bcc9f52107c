/*
 * Holds one host reply as a table of text fields keyed by the decimal string of a position number.
 * read splits the input stream at each 0x1c byte and stores the pieces under consecutive keys,
 * starting at 101 unless another start is given. The typed getters look fields up by int or by the
 * same key as a String. Every getter records in wasNull whether its field was absent, so wasNull
 * must be called right after the getter it refers to.
 */
package com.selnoto.host.spaysys;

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

	/**
	 * Reflects only the most recent getter call, and stays false until a getter has run.
	 */
	private boolean	wasNull = false;
	private Hashtable fields;
	
	public Response(){
		fields = new Hashtable(20);
	}
	
	public Enumeration getFields(){
		return fields.keys();
	}

	public boolean contains(int field){
		return contains(Integer.toString(field));
	}
	
	public boolean contains(String field){
		return fields.containsKey(field);
	}
	
	public String getString(String index) {
		Object value = fields.get(index);
		wasNull = value == null;
		return value == null ? "" : value.toString();
	}
	
	/**
	 * An absent field gives 0 with wasNull true, but a stored value such as "12x", or one outside
	 * -128..127, makes parseByte throw NumberFormatException.
	 */
	public byte getByte(String index) {
		Object value = fields.get(index);
		wasNull = value == null;
		return value == null ? 0 : Byte.parseByte(value.toString());
	}
	
	public long getLong(String index) {
		Object value = fields.get(index);
		wasNull = value == null;
		return value == null ? 0 : Long.parseLong(value.toString());
	}
	
	public int getInt(String index) {
		Object value = fields.get(index);
		wasNull = value == null;
		return value == null ? 0 : Integer.parseInt(value.toString());
	}

	/**
	 * The int is turned into its decimal key, so getString(101) and getString("101") read the same
	 * field.
	 */
	public String getString(int index) {
		Object value = fields.get(Integer.toString(index));
		wasNull = value == null;
		return value == null ? "" : value.toString();
	}
	
	public byte getByte(int index) {
		Object value = fields.get(Integer.toString(index));
		wasNull = value == null;
		return value == null ? 0 : Byte.parseByte(value.toString());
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
		read(in, 101);
	}
	
	/**
	 * Each outer pass collects one field, and the inner loop stops at a 0x1c or at end of stream
	 * with the bytes so far still stored. Starting at 101, "A",0x1c,"B",end gives 101="A" and
	 * 102="B". A stream ending right after a separator adds an empty last field, and an empty
	 * stream stores 101="".
	 */
	public void read(InputStream in, int index) throws ProtocolException, IOException, NAKException, EOTException {
		int b = 0;
		while (b > -1) {
			ByteArrayOutputStream field =  new ByteArrayOutputStream();
			b = -1;
			while ((b = in.read()) != 0x1c) {
				if(b > -1){					
					field.write(b);
				} else {
					break;					
				}
			}

			fields.put(Integer.toString(index++), new String(field.toByteArray()));
		}		
	}
	
	/**
	 * Keys come out in Hashtable enumeration order, which is not sorted by field number.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer("Response:\n");
		Enumeration e = fields.keys();
		while(e.hasMoreElements()){
			String key = e.nextElement().toString();
			buffer.append(key + "=" + fields.get(key));
			if(e.hasMoreElements()){
				buffer.append("\n");
			}
		}
		return buffer.toString();
	}

}
