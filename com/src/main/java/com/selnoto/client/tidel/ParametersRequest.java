/*
 * Builds a RequestParameters command with no child elements, which the base Request serializes.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;

public class ParametersRequest extends Request {

	public ParametersRequest() {
	}

	protected Element getRoot() {
		Element root = new Element("ROOT");
		Element requestParameters = new Element("RequestParameters");
		root.addChild(requestParameters);
		return root;
	}

}
