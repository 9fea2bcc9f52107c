/*
 * Holds the parsed result of a payment command, and every field starts filled so callers can read
 * it without null checks. Plain values are strings that default to "", and each nested group is
 * created along with the response. PaymentTransInfo and PaymentEmvTag extend the shared TransInfo
 * and EmvTag types with extra string fields. Each extra field is bound by @ExtDataName to an
 * uppercase key. ConvertSigToPic hands saved signature data to SignatureImageUtil, which writes it
 * out as an image file.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;
import com.pax.poslink.internal.model.ExtDataName;

import java.io.IOException;

/**
 * API <b>PAYMENT</b> command response class,  It is used to contain information about response.
 *
 */
public class PaymentResponse extends BaseResponse<PaymentResponse> {
    /**
     * String fields default to "" rather than null, so a value the terminal never sent reads as an
     * empty string.
     */
    public String AuthCode = "";
    public String ApprovedAmount = "";
    public String AvsResponse = "";
    public String BogusAccountNum = "";
    public String CardType = "";
    public String CvResponse = "";
    public String HostCode = "";
    public String HostResponse = "";
    public String Message = "";
    public String RefNum = "";
    public String RawResponse = "";
    public String RemainingBalance = "";
    public String ExtraBalance = "";
    public String RequestedAmount = "";
    public String ResultCode = "";
    public String ResultTxt = "";
    public String Timestamp = "";
    public String SigFileName = "";
    public String SignData = "";
    public String TransactionIntegrityClass = "";

    /**
     * Nested groups are built eagerly with the response, so a caller can drill into
     * VASResponseInfo, CardInfo and the rest without checking for null first.
     */
    public VASResponseInfo VASResponseInfo = new VASResponseInfo();
    public TORResponseInfo TORResponseInfo = new TORResponseInfo();
    public AddlRspData AddlRspData = new AddlRspData();
    public Restaurant Restaurant = new Restaurant();
    public MultiMerchant MultiMerchant = new MultiMerchant();
    public CardInfo CardInfo = new CardInfo();
    public FleetCard FleetCard = new FleetCard();
    public PaymentTransInfo PaymentTransInfo = new PaymentTransInfo();
    public PaymentEmvTag PaymentEmvTag = new PaymentEmvTag();
    public HostCredentialInfo HostCredentialInfo = new HostCredentialInfo();
    /**
     * ExtData is a single string, separate from the annotated fields in the nested groups below.
     */
    public String ExtData = "";
    public String GiftCardType = "";
    public String TransactionRemainingAmount = "";
    public String DebitAccountType = "";
    public String HostDetailedMessage = "";
    public String GatewayTransactionID = "";
    public String RetrievalReferenceNumber = "";
    public String MaskedPAN = "";
    public String Track1Data = "";
    public String Track2Data = "";
    public String Track3Data = "";
    public String EDCType = "";
    public String PaymentService2000 = "";
    public String AuthorizationResponse = "";
    public String IssuerResponseCode = "";
    public String ECRTransID = "";
    public String ApprovedTipAmount = "";
    public String ApprovedCashBackAmount = "";
    public String ApprovedMerchantFee = "";
    public String ApprovedTaxAmount = "";
    public String PaymentAccountReferenceID = "";
    public String PayloadData = "";
    public String HostTimeStamp = "";
    public String HostAccount = "";
    public String HostCardType = "";

    public static class PaymentTransInfo extends TransInfo {

        @ExtDataName("ORIGTIP")
        public String OrigTip = "";
        @ExtDataName("EDCTYPE")
        public String EdcType = "";
        @ExtDataName("PRINTLINE1")
        public String PrintLine1 = "";
        @ExtDataName("PRINTLINE2")
        public String PrintLine2 = "";
        @ExtDataName("PRINTLINE3")
        public String PrintLine3 = "";
        @ExtDataName("PRINTLINE4")
        public String PrintLine4 = "";
        @ExtDataName("PRINTLINE5")
        public String PrintLine5 = "";
        @ExtDataName("EWICBENEFITEXPD")
        public String EwicBenefitExpd = "";
        @ExtDataName("EWICBALANCE")
        public String EwicBalance = "";
        @ExtDataName("EWICDETAIL")
        public String EwicDetail = "";
        @ExtDataName("REVERSEDAMT")
        public String ReverseAmount = "";
        /**
         * The field name ReversalStatus differs from its key REVERSALSTATUSNUM, so the annotation,
         * not the field name, gives the key.
         */
        @ExtDataName("REVERSALSTATUSNUM")
        public String ReversalStatus = "";
        @ExtDataName("TOKENSERIALNUMBER")
        public String TokenSerialNum = "";
    }

    public static class PaymentEmvTag extends EmvTag {

        @ExtDataName("AC")
        public String Ac = "";
        @ExtDataName("AIP")
        public String Aip = "";
        @ExtDataName("AVN")
        public String Avn = "";
        /**
         * IssuerAuthData is the one field here whose name is spelled out in full. Its key stays
         * IAUTHD.
         */
        @ExtDataName("IAUTHD")
        public String IssuerAuthData = "";
        @ExtDataName("CDOL2")
        public String Cdol2 = "";
        @ExtDataName("HRED")
        public String Hred = "";
        @ExtDataName("TACDEFAULT")
        public String TacDefault = "";
        @ExtDataName("TACDENIAL")
        public String TacDenial = "";
        @ExtDataName("TACONLINE")
        public String TacOnline = "";
        @ExtDataName("IACDEFAULT")
        public String IacDefault = "";
        @ExtDataName("IACDENIAL")
        public String IacDenial = "";
        @ExtDataName("IACONLINE")
        public String IacOnline = "";
        @ExtDataName("AUC")
        public String Auc = "";
        @ExtDataName("PANSEQNUM")
        public String PanSeqNum = "";
    }

    /**
     * Writes the signature data saved in the response to an image file.
     *
     * @param sigdata ： sigdata (base64) saved backed in Response
     * @param type    :  image type
     * @param outFilepath :  output image filepath
     */
    public int ConvertSigToPic(String sigdata, String type, String outFilepath) throws IOException {
        // Returns the int status from writeSignatureImage unchanged, and any IOException from
        // writing the file reaches the caller.
        return  SignatureImageUtil.writeSignatureImage(sigdata, type, outFilepath);
    }

    @Override
    protected void unpack(PaymentResponse srcResponse) {

    }
}
