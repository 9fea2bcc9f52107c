/*
 * Base for parsed device replies; holds the XML root, which may be null, for subclasses to read.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;

public class Response {

	protected Element root = null;
	
	public Response(Element root) {
		this.root = root;
	}
	
	public Element getRoot() {
		return root;
	}

}
