/*
 * Validates a framed reply from Printer.send and keeps only its payload. Byte 0 must be STX and
 * the second-to-last byte ETX, and the last byte must equal the XOR of everything between them,
 * ETX included. For STX 'A' ETX LRC the stored payload is just "A", so subclass offsets count from
 * the first byte after STX.
 */
package com.selnoto.device.fiscal.panama;

import com.codename1.io.Log;
import com.selnoto.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Response {
	ByteArrayOutputStream response = new ByteArrayOutputStream();
	
	public Response(byte[] data) throws IOException {
		Log.p("***** Response: " + new String(data));
		Log.p("***** Response: " + ByteUtils.bytesToHex(data));
		
		if (data[0] == 2) { // STX
			if (data[data.length - 2] == 3) { // ETX
				int checksum = 0;
				for (int i = 1; i < data.length - 1; i++) {
					checksum = Request.checksum(data[i], checksum);
					// ETX takes part in the LRC but is not copied into the payload.
					if (i < data.length - 2) {
						response.write(data[i]);
					}
				} 
				// The last byte is sign-extended before the comparison, which matches how
				// Request.checksum widens each byte.
				if (data[data.length - 1] != checksum) {
					response = null;
					throw new IOException("Wrong format. LRC does not match.");
				}
			} else {
				throw new IOException("Wrong format. Data does not end with ETX");
			}
		} else {
			throw new IOException("Wrong format. Data does not start with STX");
		}
	}
	
	public byte[] getResponse() {
		return response.toByteArray();
	}
}
