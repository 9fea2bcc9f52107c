/*
 * Parses a bill-acceptance completion reply from an already parsed XML tree into a name, a
 * register, a status for each acceptor index, per-currency totals and a per-currency note
 * breakdown. All parsing happens once, in the constructor. The getters return the live maps, so a
 * caller that changes them changes this object's state.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

public class AcceptanceCompleteResponse extends Response {

	protected String name = null;
	protected int register = -1;
	/**
	 * Keyed by the Index child parsed as an int; if an index repeats, the last Status seen wins.
	 */
	protected TreeMap<Integer, String> billAcceptorStatus = new TreeMap<Integer, String>();
	protected TreeMap<String, Long> cashAccepted = new TreeMap<String, Long>();
	/**
	 * Maps a currency code to (denomination to note count). The inner map is created the first
	 * time a currency appears, so two USD Stack entries with denominations 5 and 20 end up in one
	 * inner map with keys 5 and 20.
	 */
	protected TreeMap<String, TreeMap<Long, Integer>> stack = new TreeMap<String, TreeMap<Long, Integer>>();
	
	public AcceptanceCompleteResponse(Element root) {
		super(root);
		// With a null root every field keeps its default: a null name, register -1 and empty maps.
		if(root != null) {
			Vector status = XmlUtils.getChildElements(root, "BillAcceptorStatus"),
					accepted = XmlUtils.getChildElements(root, "CashAccepted"),
					stacks = XmlUtils.getChildElements(root, "Stack");
			name = XmlUtils.getValue(root, "Name").trim();
			// Integer.parseInt throws NumberFormatException when the Register text is not an
			// integer, which aborts construction.
			register = Integer.parseInt(XmlUtils.getValue(root, "Register").trim());
			for(Enumeration e = status.elements(); e.hasMoreElements();) {
				Element element= (Element)e.nextElement();
				billAcceptorStatus.put(Integer.parseInt(XmlUtils.getValue(element, "Index").trim()), 
						XmlUtils.getValue(element, "Status").trim());
			}
			for(Enumeration e = accepted.elements(); e.hasMoreElements();) {
				Element element= (Element)e.nextElement();
				// Here the currency comes from a CurrencyCode attribute, while Stack entries below
				// read CurrencyCode as a child element.
				cashAccepted.put(element.getAttribute("CurrencyCode"), 
						Long.parseLong(XmlUtils.getValue(element).trim()));
			}
			for(Enumeration e = stacks.elements(); e.hasMoreElements();) {
				Element element = (Element)e.nextElement();
				String currencyCode = XmlUtils.getValue(element, "CurrencyCode").trim();
				TreeMap<Long, Integer> breakDown = stack.get(currencyCode);
				if(breakDown == null) {
					breakDown = new TreeMap<Long, Integer>();
					stack.put(currencyCode, breakDown);
				}
				breakDown.put(Long.parseLong(XmlUtils.getValue(element, "Denomination").trim()), 
						Integer.parseInt(XmlUtils.getValue(element, "NoteCount").trim()));
			}
		}
	}

	public String getName() {
		return name;
	}

	public int getRegister() {
		return register;
	}

	public TreeMap<Integer, String> getBillAcceptorStatus() {
		return billAcceptorStatus;
	}

	public TreeMap<String, Long> getCashAccepted() {
		return cashAccepted;
	}

	public TreeMap<String, TreeMap<Long, Integer>> getStack() {
		return stack;
	}
	
}
