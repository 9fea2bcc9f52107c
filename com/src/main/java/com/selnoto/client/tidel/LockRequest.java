/*
 * Builds a Lock command carrying a name, a register number and the current time stamp. The base
 * Request serializes and frames it.
 */
package com.selnoto.client.tidel;

import com.codename1.system.NativeLookup;
import com.codename1.xml.Element;
import com.selnoto.one.util.DateFormatter;
import com.selnoto.util.XmlUtils;

public class LockRequest extends Request {

	/**
	 * A platform-native formatter shared by all instances. Its pattern is set once in the static
	 * block, so every call gives local time to the second with no zone.
	 */
	private static final DateFormatter nativeFormatter = NativeLookup.create(DateFormatter.class);
	static {
		nativeFormatter.setPattern("yyyy-MM-dd'T'HH:mm:ss");
	}

	protected String name = null;
	protected int register = -1;
	
	public LockRequest(String name, int register) {
		this.name = name;
		this.register = register;
	}

	protected Element getRoot() {
		Element root = new Element("ROOT");
		Element lock = new Element("Lock");
		root.addChild(lock);
		// The name is cut to its first 12 characters and the register is capped at 99, so 150 is
		// sent as 99. A null name throws when the tree is built.
		lock.addChild(XmlUtils.createElement("Name", name.length() > 12? name.substring(0, 12): name));
		lock.addChild(XmlUtils.createElement("Register", Integer.toString(register > 99? 99: register)));
		lock.addChild(XmlUtils.createElement("DateTime", 
				nativeFormatter.format(System.currentTimeMillis())));
		return root;
	}

}
