/*
 * Contract for an outbound message that writes itself onto a given output stream.
 */
package com.selnoto.client;

import java.io.IOException;
import java.io.OutputStream;

public interface Request {

	public void write(OutputStream output) throws IOException;
	
}
