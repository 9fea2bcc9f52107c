/*
 * Parses a coin-acceptance completion reply into a name, a register, status and extended status
 * text, per-currency totals and a per-currency coin breakdown. The constructor does all parsing.
 * Both maps are created before the null-root check, so the getters never return a null map. The
 * maps are returned live.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

public class CoinAcceptanceCompleteResponse extends Response {

	protected String name = null;
	protected int register = -1;
	protected String status = null;
	protected String extendedStatus = null;
	protected TreeMap<String, Long> cashAccepted;
	/**
	 * Maps a currency code to (denomination to coin count). The inner map is created the first
	 * time a currency appears.
	 */
	protected TreeMap<String, TreeMap<Long, Integer>> cashQuantity;
	
	public CoinAcceptanceCompleteResponse(Element root) {
		super(root);
		cashAccepted = new TreeMap<String, Long>();
		cashQuantity = new TreeMap<String, TreeMap<Long,Integer>>();
		// With a null root, name, status and extendedStatus stay null, register stays -1 and both
		// maps stay empty.
		if(root != null) {
			Vector accepted = XmlUtils.getChildElements(root, "CashAccepted"),
					quantity = XmlUtils.getChildElements(root, "CashQuantity");
			name = XmlUtils.getValue(root, "Name").trim();
			register = Integer.parseInt(XmlUtils.getValue(root, "Register").trim());
			status = XmlUtils.getValue(root, "Status").trim();
			extendedStatus = XmlUtils.getValue(root, "ExtendedStatus").trim();
			for(Enumeration e = accepted.elements(); e.hasMoreElements();) {
				Element element= (Element)e.nextElement();
				cashAccepted.put(element.getAttribute("currencyCode"), 
						Long.parseLong(XmlUtils.getValue(element).trim()));
			}
			for(Enumeration e = quantity.elements(); e.hasMoreElements();) {
				Element element = (Element)e.nextElement();
				// The currency is read as a child element named currencyCode, while the
				// CashAccepted loop above reads an attribute of that name.
				String currencyCode = XmlUtils.getValue(element, "currencyCode").trim();
				TreeMap<Long, Integer> breakDown = cashQuantity.get(currencyCode);
				if(breakDown == null) {
					breakDown = new TreeMap<Long, Integer>();
					cashQuantity.put(currencyCode, breakDown);
				}
				// A repeated denomination for the same currency overwrites the earlier count; two
				// 25 entries with counts 4 and 6 leave 6.
				breakDown.put(Long.parseLong(XmlUtils.getValue(element, "Denomination").trim()), 
						Integer.parseInt(XmlUtils.getValue(element, "CoinCount").trim()));
			}
		}
	}

	public String getName() {
		return name;
	}

	public int getRegister() {
		return register;
	}

	public String getStatus() {
		return status;
	}

	public String getExtendedStatus() {
		return extendedStatus;
	}

	public TreeMap<String, Long> getCashAccepted() {
		return cashAccepted;
	}

	public TreeMap<String, TreeMap<Long, Integer>> getCashQuantity() {
		return cashQuantity;
	}
	
}
