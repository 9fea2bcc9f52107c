/*
 * Builds a VaultDrop command with a media type, media count, value in cents and an optional
 * envelope number. The base Request serializes and frames it.
 */
package com.selnoto.client.tidel;

import com.codename1.xml.Element;
import com.selnoto.util.XmlUtils;

public class VaultDropRequest extends Request {

	/**
	 * Suggested media type values; both constructors accept any string and send it unchanged.
	 */
	public static final String CASH = "Cash";
	public static final String CHECK = "Check";
	public static final String FOOD_STAMPS = "FoodStamps";
	
	protected String mediaType = CASH;
	protected int mediaCount = 1;
	protected long valueInCents = 0;
	/**
	 * -1 means no envelope and keeps EnvelopeNumber out of the message. Passing -1 to the
	 * four-argument constructor has the same effect.
	 */
	protected int envelopeNumber = -1;

	public VaultDropRequest(String mediaType, int mediaCount, long valueInCents, int envelopeNumber) {
		// Delegates to the three-argument constructor, so the only difference is the envelope
		// number.
		this(mediaType, mediaCount, valueInCents);
		this.envelopeNumber = envelopeNumber;
	}
	
	
	public VaultDropRequest(String mediaType, int mediaCount, long valueInCents) {
		this.mediaType = mediaType;
		this.mediaCount = mediaCount;
		this.valueInCents = valueInCents;
	}

	protected Element getRoot() {
		Element root = new Element("ROOT");
		Element vaultDrop = new Element("VaultDrop");
		root.addChild(vaultDrop);
		vaultDrop.addChild(XmlUtils.createElement("MediaType", mediaType));
		vaultDrop.addChild(XmlUtils.createElement("MediaCount", Integer.toString(mediaCount)));
		// The value is sent in whole cents, so 12.50 is passed as 1250.
		vaultDrop.addChild(XmlUtils.createElement("ValueInCents", Long.toString(valueInCents)));
		if(envelopeNumber != -1) {
			vaultDrop.addChild(XmlUtils.createElement("EnvelopeNumber", Integer.toString(envelopeNumber)));
		}
		return root;
	}

}
