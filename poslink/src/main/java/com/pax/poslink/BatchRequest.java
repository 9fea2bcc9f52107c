package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

public class BatchRequest extends BaseRequest<BatchRequest> {
	public int TransType = -1; /** batch operation type */
	public int EDCType = -1; /** merchant type of POS */
	public String Timestamp = ""; /** batch identfication number */
	public String SAFIndicator = ""; /** mode of SAF uploads */
	public int CardType = -1; /** card type */
	public int PaymentType = -1; /** payment type */
	public String RecordNum = ""; /** record number */
	public String RefNum = ""; /** host reference number */
	public String AuthCode  ="";       /** Authorization Code */
	public String ECRRefNum = "";	/** poslink transaction no */
	public MultiMerchant MultiMerchant = new MultiMerchant(); // multiple merchants parameters
	public String ExtData = "";	 	/** extended request field */


	/**
	 * Returns itself unchanged, so the public fields above are the request as sent.
	 */
	@Override
	protected BatchRequest pack() {
		return this;
	}

	/**
	 * Returns the 1-based position of the trimmed name in POSLinkCommon.batchTransTypes, or -1 if
	 * none matches. Matching is exact and case-sensitive, and a null argument throws.
	 */
	public int ParseTransType(String strTransType) {
		int ret = -1;
		String tmp = strTransType.trim();

		for (int i = 0; i < POSLinkCommon.batchTransTypes.length; i++) {
			String tmp1 = POSLinkCommon.batchTransTypes[i].trim();

			if (tmp.compareTo(tmp1) == 0) {
				ret = i + 1;
				break;
			}
		}

		return ret;
	}

	/**
	 * Unlike ParseTransType, this returns the 0-based index into POSLinkCommon.edcTypes, so the
	 * first entry gives 0. It returns -1 when nothing matches.
	 */
	public int ParseEDCType(String strEDCType) {
		int ret = -1;
		String tmp = strEDCType.trim();
		for (int i = 0; i < POSLinkCommon.edcTypes.length; i++) {
			String tmp1 = POSLinkCommon.edcTypes[i].trim();
			if (tmp.compareTo(tmp1) == 0) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	public int ParseCardType(String ct) {
		return POSLinkCommon.parseCardType(ct);
	}

	public int ParsePaymentType(String pt) {
		return POSLinkCommon.parsePaymentTransType(pt, POSLinkCommon.paymentTransTypes);
	}
}
