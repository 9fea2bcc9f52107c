/*
 * Holds the criteria for a report query in public fields, with int selectors defaulting to -1 and
 * text fields to empty. The Parse methods turn names into codes for those int fields, and pack()
 * leaves the fields as set.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.entity.MultiMerchant;

public class ReportRequest extends BaseRequest<ReportRequest> {
    public int TransType = -1;
    public int EDCType = -1;
    public int CardType = -1;
    public int PaymentType = -1;
    public String RecordNum = "";
    public String RefNum = "";
    public String AuthCode = "";
    public String ECRRefNum = "";
    public String SAFIndicator = "";
    public String ExtData = "";
    public String LastTransaction = "";
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public String ECRTransID = "";
    public String HRefNum = "";

    /**
     * Trims both sides and returns the zero-based index of the first exact match in
     * EDC_TYPE_NAMES, or -1 when none matches.
     */
    public int ParseEDCType(String edcType) {
        int ret = -1;

        for (int i = 0; i < POSLinkCommon.EDC_TYPE_NAMES.length; i++) {
            if (edcType.trim().compareTo(POSLinkCommon.EDC_TYPE_NAMES[i].trim()) == 0) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    public int ParseCardType(String cardType) {
        return POSLinkCommon.parseCardType(cardType);
    }

    public int ParsePaymentType(String paymentType) {
        return POSLinkCommon.parsePaymentTransType(paymentType, POSLinkCommon.PAYMENT_TRANS_TYPE_NAMES);
    }

    /**
     * Unlike ParseEDCType, the result is one-based: a match at index 0 of REPORT_TRANS_TYPE_NAMES
     * gives 1, and no match gives -1.
     */
    public int ParseTransType(String transType) {
        int ret = -1;
        for (int i = 0; i < POSLinkCommon.REPORT_TRANS_TYPE_NAMES.length; i++) {
            if (transType.trim().compareTo(POSLinkCommon.REPORT_TRANS_TYPE_NAMES[i].trim()) == 0) {
                ret = i + 1;
                break;
            }
        }

        return ret;
    }

    /**
     * Returns this request with no field changed.
     */
    @Override
    protected ReportRequest pack() {

        return this;
    }
}
