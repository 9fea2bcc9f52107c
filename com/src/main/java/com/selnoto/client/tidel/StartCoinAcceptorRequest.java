/*
 * Builds a StartCoinAcceptor command with a single HideDoneButton flag.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class StartCoinAcceptorRequest extends Request {

	protected boolean hideDoneButton = false;
	
	public StartCoinAcceptorRequest(boolean hideDoneButton) {
		this.hideDoneButton = hideDoneButton;
	}

	protected Element getRoot() {
		Element root = new Element("ROOT");
		Element startAcceptor = new Element("StartCoinAcceptor");
		root.addChild(startAcceptor);
		// The flag is sent in upper case, as TRUE or FALSE.
		startAcceptor.addChild(XmlUtils.createElement("HideDoneButton", Boolean.valueOf(hideDoneButton).toString().toUpperCase()));
		return root;
	}

}
