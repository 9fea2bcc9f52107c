/*
 * Holds one command string and frames it for the wire as STX, command bytes, ETX and an LRC byte
 * equal to the XOR of the command bytes and ETX. Its static checksum helpers are also used by
 * Response to recompute the LRC on replies. StatusRequest overrides write to send ENQ instead.
 */
package com.selnoto.device.fiscal.panama;

import com.codename1.io.Log;
import com.selnoto.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Request {
	protected String request;
	
	public Request(String request) {
		this.request = request;
	}
	
	public String getRequest() {
		return request;
	}
	
	public void write(OutputStream out) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] dataBuffer = request.getBytes();
		data.write(2); // STX
		data.write(dataBuffer);
		// Example: "S1" is 0x53 and 0x31, which XOR to 0x62, and XOR with ETX then gives 0x61 as
		// the LRC.
		int checksum = checksum(dataBuffer, 0);
		checksum = checksum((byte) 3, checksum);
		
		data.write(3); // ETX
		// write(int) keeps only the low 8 bits of the checksum.
		data.write(checksum);
		
		Log.p("***** Request: " + new String(data.toByteArray()));
		Log.p("***** Request: " + ByteUtils.bytesToHex(data.toByteArray()));
		
		out.write(data.toByteArray());
		out.flush();
	}    
	
	public static int checksum(byte[] data, int checksum) {
		for  (int i = 0; i < data.length; i++) {
			checksum = checksum(data[i], checksum);
		}
    	return checksum;
    }
    
    public static int checksum(byte data, int checksum) {
    	return checksum ^ data;
    }
	
}
