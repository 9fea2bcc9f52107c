/*
 * Sends a lone ENQ byte with no framing or LRC, and getRequest returns null here.
 */
package com.selnoto.device.fiscal.panama;

import java.io.IOException;
import java.io.OutputStream;

public class StatusRequest extends Request {
	public StatusRequest() {
		super(null);
	}

	@Override
	public void write(OutputStream out) throws IOException {
		out.write(5); // ENQ
		out.flush();
	}	
}
