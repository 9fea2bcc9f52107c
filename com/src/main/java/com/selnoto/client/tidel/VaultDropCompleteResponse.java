/*
 * Parses a vault-drop completion reply into a name, a register and whether the chute was opened.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class VaultDropCompleteResponse extends Response {

	protected String name = null;
	protected int register = -1;
	protected boolean chuteOpened = false;
	
	public VaultDropCompleteResponse(Element root) {
		super(root);
		// With a null root the name stays null, the register stays -1 and chuteOpened stays false.
		if(root != null) {
			name = XmlUtils.getValue(root, "Name").trim();
			register = Integer.parseInt(XmlUtils.getValue(root, "Register").trim());
			// Reads as true only for the text true in any case; any other text gives false.
			chuteOpened = Boolean.parseBoolean(XmlUtils.getValue(root, "ChuteOpened").trim());
		}
	}

	public String getName() {
		return name;
	}

	public int getRegister() {
		return register;
	}	
	
	public boolean chuteOpened() {
		return chuteOpened;
	}

}
