/*
 * Parses a lock reply, whose SuccessCode decides the outcome.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class LockResponse extends Response {

	protected String successCode = null;
	protected String text = null;
	
	public LockResponse(Element root) {
		super(root);
		if(root != null) {
			successCode = XmlUtils.getValue(root, "SuccessCode").trim();
			// Text is read only for a Failed code, so it stays null for Locked or any other code.
			if(successCode.equals("Failed")) {
				text = XmlUtils.getValue(root, "Text").trim();
			}
		}
	}

	public String getSuccessCode() {
		return successCode;
	}

	public String getText() {
		return text;
	}	
	
	/**
	 * False for a null root and for any code other than Locked.
	 */
	public boolean isSuccess() {
		return successCode != null && successCode.equals("Locked");
	}
	
}
