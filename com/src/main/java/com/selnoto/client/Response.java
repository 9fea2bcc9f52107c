/*
 * Contract for an inbound message that parses itself from an input stream and returns an int.
 */
package com.selnoto.client;

import java.io.IOException;
import java.io.InputStream;

public interface Response {
	
	public int read(InputStream input) throws IOException;
	
}
