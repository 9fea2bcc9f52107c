/*
 * Parses an incremental acceptance update holding one CashAccepted amount into a map keyed by its
 * currency attribute.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

import java.util.TreeMap;

public class AcceptanceUpdateResponse extends Response {

	protected TreeMap<String, Long> cashAccepted = new TreeMap<String, Long>();
	
	public AcceptanceUpdateResponse(Element root) {
		super(root);
		if(root != null) {
			Element element= XmlUtils.getElement(root, "CashAccepted");
			// Reads the lowercase currencyCode attribute, while AcceptanceCompleteResponse reads
			// CurrencyCode.
			cashAccepted.put(element.getAttribute("currencyCode"), 
					Long.parseLong(XmlUtils.getValue(element).trim()));
		}
	}
	
	public TreeMap<String, Long> getCashAccepted() {
		return cashAccepted;
	}
	
}
