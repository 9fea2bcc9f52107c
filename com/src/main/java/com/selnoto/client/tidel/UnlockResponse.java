/*
 * Counts any reply with a non-null root as a successful unlock, without reading its contents.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;

public class UnlockResponse extends Response {

	public UnlockResponse(Element root) {
		super(root);
	}
	
	public boolean isSuccess() {
		return root != null;
	}
	
}
