/*
 * Parses a generic command reply into its command status, text and optional extended status.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class CommandResponse extends Response {

	protected String commandStatus = null;
	protected String text = null;
	protected String extendedStatus = null;
	
	public CommandResponse(Element root) {
		super(root);
		if(root != null) {
			commandStatus = XmlUtils.getValue(root, "CommandStatus").trim();
			text = XmlUtils.getValue(root, "Text").trim();
			// ExtendedStatus is trimmed only when it is found; otherwise it stays null.
			extendedStatus = XmlUtils.getValue(root, "ExtendedStatus");
			if(extendedStatus != null) {
				extendedStatus = extendedStatus.trim();
			}
		}
	}

	public String getCommandStatus() {
		return commandStatus;
	}

	public String getText() {
		return text;
	}

	public String getExtendedStatus() {
		return extendedStatus;
	}	
	
}
