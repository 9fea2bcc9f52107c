/*
 * Base for device commands. Subclasses supply an XML tree via getRoot, transform renders it into
 * body, and write logs and frames those bytes onto the stream. toString returns null until write
 * has run transform.
 */
package com.selnoto.client.tidel;

import com.codename1.io.Log;
import com.codename1.xml.Element;
import com.codename1.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Request {
	
	protected ByteArrayOutputStream body = null;
	
	public void write(OutputStream output) throws IOException {
		transform();
		Log.p("********** START TIDEL REQUEST **********");
		Log.p(body.toString());
		Log.p("********** END TIDEL REQUEST **********");
		// skip a leading XML declaration tag, when there is one
		int firstTagSize = body.toString().startsWith("<?") ? body.toString().indexOf('>') + 1 : 0;
		// For example, a 320-byte body that starts with a 20-character declaration leaves a size
		// of 300.
		int size = body.size() - firstTagSize;
		// Frame layout: a 0x02 start byte, then the length as three bytes with the low byte first,
		// then the payload. Size 300 is sent as 0x2C, 0x01, 0x00.
		output.write((byte)0x02);
		output.write((byte)(size & 0xFF));
		output.write((byte)((size & 0xFF00) >> 8));
		output.write((byte)((size & 0xFF0000) >> 16));
		output.write(body.toByteArray(), firstTagSize, size);
	}

	/**
	 * Returns null by default; subclasses override it with their command tree.
	 */
	protected Element getRoot() {
		return null;
	}
	
	protected void transform() throws IOException {
		XMLWriter xmlWriter = new XMLWriter(true);
		// Each call rebuilds body, so every write re-reads getRoot; a LockRequest gets a fresh
		// time stamp each time.
		body = new ByteArrayOutputStream();
		body.write(xmlWriter.toXML(getRoot()).getBytes());
	}

	@Override
	public String toString() {
		return body == null? null : body.toString();
	}
	
}
