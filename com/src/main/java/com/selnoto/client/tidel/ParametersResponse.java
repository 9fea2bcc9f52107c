/*
 * Parses a parameters reply into three hardware flags.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class ParametersResponse extends Response {

	protected boolean hasBillAcceptorSolenoid = false;
	protected boolean hasCoinAcceptor = false;
	protected boolean hasDropChute = false;
	
	public ParametersResponse(Element root) {
		super(root);
		// With a null root all three flags stay false.
		if(root != null) {
			// Boolean.parseBoolean ignores case and returns false for anything but true, so TRUE
			// reads as true and any other text reads as false.
			hasBillAcceptorSolenoid = Boolean.parseBoolean(XmlUtils.getValue(root, "HasBillAcceptorSolenoid").trim());
			hasCoinAcceptor = Boolean.parseBoolean(XmlUtils.getValue(root, "HasCoinAcceptor").trim());
			hasDropChute = Boolean.parseBoolean(XmlUtils.getValue(root, "HasDropChute").trim());
		}
	}

	public boolean hasBillAcceptorSolenoid() {
		return hasBillAcceptorSolenoid;
	}

	public boolean hasCoinAcceptor() {
		return hasCoinAcceptor;
	}

	public boolean hasDropChute() {
		return hasDropChute;
	}
	
}
