/*
 * Builds a StartAcceptor command from four flags, each sent as its own child element.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class StartAcceptorRequest extends Request {

	/**
	 * All four flags default to false, but the only constructor sets each one.
	 */
	protected boolean incremental = false;
	protected boolean showStack = false;
	protected boolean hideDoneButton = false;
	protected boolean enforceIdleTimeout = false;
	
	public StartAcceptorRequest(boolean incremental, boolean showStack, boolean hideDoneButton, boolean enforceIdleTimeout) {
		this.incremental = incremental;
		this.showStack = showStack;
		this.hideDoneButton = hideDoneButton;
		this.enforceIdleTimeout = enforceIdleTimeout;
	}

	protected Element getRoot() {
		Element root = new Element("ROOT");
		Element startAcceptor = new Element("StartAcceptor");
		root.addChild(startAcceptor);
		// Each flag is written in upper case, so incremental true gives Incremental TRUE. The
		// children follow this order: Incremental, ShowStack, HideDoneButton, EnforceIdleTimeout.
		startAcceptor.addChild(XmlUtils.createElement("Incremental", Boolean.valueOf(incremental).toString().toUpperCase()));
		startAcceptor.addChild(XmlUtils.createElement("ShowStack", Boolean.valueOf(showStack).toString().toUpperCase()));
		startAcceptor.addChild(XmlUtils.createElement("HideDoneButton", Boolean.valueOf(hideDoneButton).toString().toUpperCase()));
		startAcceptor.addChild(XmlUtils.createElement("EnforceIdleTimeout", Boolean.valueOf(enforceIdleTimeout).toString().toUpperCase()));
		return root;
	}

}
