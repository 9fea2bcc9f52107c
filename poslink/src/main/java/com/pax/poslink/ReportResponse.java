/*
 * A report reply held as public text fields that the parser writes directly. The per-brand totals
 * and the per-record details share one class; a reply sets only the fields of its kind and leaves
 * the rest at "". Nested groups are created with the object, so reading a field of a group the
 * reply did not set gives "" rather than a NullPointerException. unpack copies nothing, so these
 * fields are the only result state.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.CardInfo;
import com.pax.poslink.entity.EmvTag;
import com.pax.poslink.entity.FleetCard;
import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.entity.Restaurant;
import com.pax.poslink.entity.TransInfo;

/**
 * Reply to a ReportRequest, filled by ReportParser. Totals replies set the per-EDC counts and
 * amounts and TransTotal (XML); detail replies set one record (TotalRecord, RecordNumber and the
 * record fields). Every String field starts as "".
 */
public class ReportResponse extends BaseResponse<ReportResponse> {
    /**
     * Card brands come as Amount and Count pairs, all kept as received text. A caller must parse
     * them before adding, because "" stands for a value not sent.
     */
    public String AMEXAmount = "";
    public String AMEXCount = "";
    public String ApprovedAmount = "";
    public String ApprovedCashBackAmount = "";
    public String ApprovedMerchantFee = "";
    public String ApprovedTaxAmount = "";
    public String ApprovedTipAmount = "";
    public String AuthCode = "";
    public String AuthorizationResponse = "";
    public String BatchNum = "";
    public String BogusAccountNum = "";
    public String CHECKAmount = "";
    public String CHECKCount = "";
    public String CUPAmount = "";
    public String CUPCount = "";
    public String CardType = "";
    public String CashAmount = "";
    public String CashCount = "";
    public String ClerkID = "";
    public String CreditAmount = "";
    public String CreditCount = "";
    public String CvResponse = "";
    public String DebitAccountType = "";
    public String DebitAmount = "";
    public String DebitCount = "";
    public String DinersAmount = "";
    public String DinersCount = "";
    public String DiscoverAmount = "";
    public String DiscoverCount = "";
    public String EBTAmount = "";
    public String EBTCount = "";
    public String ECRRefNum = "";
    public String ECRTransID = "";
    public String EDCType = "";
    public String ExtData = "";
    public String ExtendedAmount = "";
    public String ExtendedCount = "";
    public String ExtraBalance = "";
    public String FleetOneAmount = "";
    public String FleetOneCount = "";
    public String FleetwideAmount = "";
    public String FleetwideCount = "";
    public String FuelmanAmount = "";
    public String FuelmanCount = "";
    public String GascardAmount = "";
    public String GascardCount = "";
    public String GatewayTransactionID = "";
    public String GiftAmount = "";
    public String GiftCardType = "";
    public String GiftCount = "";
    public String HostAccount = "";
    public String HostCardType = "";
    public String HostCode = "";
    public String HostDetailedMessage = "";
    public String HostResponse = "";
    public String HostTimeStamp = "";
    public String HostTraceNum = "";
    public String InteracAmount = "";
    public String InteracCount = "";
    public String InvNum = "";
    public String IssuerResponseCode = "";
    public String JCBAmount = "";
    public String JCBCount = "";
    public String LoyaltyAmount = "";
    public String LoyaltyCount = "";
    public String MaestroAmount = "";
    public String MaestroCount = "";
    public String MasterCardAmount = "";
    public String MasterCardCount = "";
    public String MasterCardFleetAmount = "";
    public String MasterCardFleetCount = "";
    public String Message = "";
    public String OrigPaymentType = "";
    public String PaymentAccountReferenceID = "";
    public String PaymentService2000 = "";
    public String PaymentType = "";
    /**
     * RecordNumber and TotalRecord are text as well; parse them before comparing, since "10" sorts
     * before "9" as a string.
     */
    public String RecordNumber = "";
    public String RefNum = "";
    public String RemainingBalance = "";
    public String ReportType = "";
    /**
     * ResultCode and ResultTxt are plain fields here too, so they read "" until the parser fills
     * them.
     */
    public String ResultCode = "";
    public String ResultTxt = "";
    public String RetrievalReferenceNumber = "";
    public String ShiftID = "";
    public String SinclairAmount = "";
    public String SinclairCount = "";
    public String Timestamp = "";
    public String TotalRecord = "";
    public String TransTotal = "";
    public String TransactionIdentifier = "";
    public String TransactionIntegrityClass = "";
    public String TransactionRemainingAmount = "";
    public String VisaAmount = "";
    public String VisaCount = "";
    public String VisaFleetAmount = "";
    public String VisaFleetCount = "";
    public String VoyagerAmount = "";
    public String VoyagerCount = "";
    public String WrightExpressAmount = "";
    public String WrightExpressCount = "";
    public String enRouteAmount = "";
    public String enRouteCount = "";

    /**
     * Each group is its own instance per reply; two ReportResponse objects never share a group
     * unless a caller assigns one to both.
     */
    public AVSInformation AVSInformation = new AVSInformation();
    public AddlRspData AddlRspData = new AddlRspData();
    public CardInfo CardInfo = new CardInfo();
    public FleetCard FleetCard = new FleetCard();
    public MOTOECommerce MOTOECommerce = new MOTOECommerce();
    public MultiMerchant MultiMerchant = new MultiMerchant();
    /**
     * Typed with the report subclasses below rather than the base EmvTag and TransInfo, so report
     * code can tell these groups apart from other replies'.
     */
    public ReportEmvTag ReportEmvTag = new ReportEmvTag();
    public ReportTransInfo ReportTransInfo = new ReportTransInfo();
    public Restaurant Restaurant = new Restaurant();
    public TORResponseInfo TORResponseInfo = new TORResponseInfo();

    /**
     * Adds no members to TransInfo; it exists only as a report-specific type.
     */
    public static class ReportTransInfo extends TransInfo {
    }

    /**
     * Adds no members to EmvTag; like ReportTransInfo it is only a distinct type.
     */
    public static class ReportEmvTag extends EmvTag {
    }

    /**
     * Address verification results, as plain strings with no ExtDataName keys.
     */
    public static class AVSInformation {
        public String AVSApprovalCode = "";
        public String AVSMessage = "";
        public String ZipCode = "";
        public String Address = "";
        public String Address2 = "";
    }

    /**
     * Mail, telephone and e-commerce details, including installment counts kept as text.
     */
    public static class MOTOECommerce {
        public String MOTOECommerceMode = "";
        public String TransactionType = "";
        public String SecureType = "";
        public String OrderNumber = "";
        public String Installments = "";
        public String CurrentInstallment = "";
    }

    /**
     * ReportParser fills the public fields directly; nothing is copied here.
     */
    @Override
    protected void unpack(ReportResponse srcResponse) {
    }
}
