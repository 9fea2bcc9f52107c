/*
 * Writes a field table to a byte stream in the order a MetaData gives, folding every written byte
 * into an XOR checksum that the caller passes in and gets back.
 */
package com.selnoto.host.tsys;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {

	protected Message(){
	}
	
	public Message(MetaData metaData) throws ProtocolException {
		this.metaData = metaData;
	}

	/**
	 * Hashtable.clone is shallow, so the clone gets its own key table but shares metaData and the
	 * value objects.
	 */
	public Object clone() {
		Message clone = new Message();
		clone.metaData = metaData;
		clone.fields = (Hashtable) fields.clone();
		return clone;
	}
	
	/**
	 * Byte values go out as one byte, others as their toString bytes in the default charset. For
	 * "AB", lrc is XORed with 0x41 and 0x42, a net 0x03. Separators are XORed in too and are
	 * written even for absent fields. A missing required field throws after earlier fields may
	 * already be in out.
	 */
	public int write(OutputStream out, int lrc) throws IOException, ProtocolException, ValidationException {
		Enumeration fields = metaData.getFields();
		while (fields.hasMoreElements()) {
			String field = fields.nextElement().toString();
			Object value = this.fields.get(field);
			if (value != null) {
				if (value instanceof Byte) {
					out.write(((Byte) value).byteValue());
					lrc ^= ((Byte) value).byteValue();
				} else {
					byte[] bytes = value.toString().getBytes();
					out.write(bytes);
					for (int i = 0; i < bytes.length; i++){
						lrc ^= bytes[i];
					}
				}
			} else {
				if (metaData.isRequired(field)) {
					throw new ProtocolException("Missing required field " + field);
				}
			}
			if(metaData.isSeparated(field)){
				out.write(0x1c);
				lrc ^= 0x1c;
			}
		}
		out.flush();
		return lrc;
	}
}
