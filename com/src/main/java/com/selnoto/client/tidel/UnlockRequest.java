/*
 * Builds an Unlock command with no child elements, which the base Request serializes.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;

public class UnlockRequest extends Request {

	public UnlockRequest() {
	}

	protected Element getRoot() {
		Element root = new Element("ROOT");
		Element unLock = new Element("Unlock");
		root.addChild(unLock);
		return root;
	}

}
