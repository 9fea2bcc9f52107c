/*
 * Constant strings shared by the request and response code, used as XML element names and also as
 * the fixed text of some elements and fields. TStream uses them as element names through its
 * writeElement, as the Allow and Disallow flag values, and as the default secure device value. The
 * rest are grouped by blank lines, and each one is an exact, case-sensitive string.
 */
package com.selnoto.terminal.datacap.dcdirect;

/**
 * Interface fields are implicitly public static final, so callers refer to them as Tags.NAME or
 * can implement Tags to use the names unqualified.
 */
public interface Tags {
    String TSTREAM = "TStream";
    String MERCHANT_ID = "MerchantID";
    String OPERATOR_ID = "OperatorID";
    String POS_PACKAGE_ID = "POSPackageID";
    String TRAN_TYPE = "TranType";
    String TRAN_CODE = "TranCode";
    String SECURE_DEVICE = "SecureDevice";
    String COLLECT_DATA = "CollectData";
    String INVOICE_NO = "InvoiceNo";
    String REF_NO = "RefNo";
    String LANE_ID = "LaneID";
    String DUPLICATE = "Duplicate";
    String SEQUENCE_NO = "SequenceNo";
    String BATCH_NO = "BatchNo";
    String BATCH_ITEM_COUNT = "BatchItemCount";
    String NET_BATCH_TOTAL = "NetBatchTotal";
    String CREDIT_PURCHASE_COUNT = "CreditPurchaseCount";
    String CREDIT_PURCHASE_AMOUNT = "CreditPurchaseAmount";
    String CREDIT_RETURN_COUNT = "CreditReturnCount";
    String CREDIT_RETURN_AMOUNT = "CreditReturnAmount";
    String DEBIT_PURCHASE_COUNT = "DebitPurchaseCount";
    String DEBIT_PURCHASE_AMOUNT = "DebitPurchaseAmount";
    String DEBIT_RETURN_COUNT = "DebitReturnCount";
    String DEBIT_RETURN_AMOUNT = "DebitReturnAmount";
    String RECORD_NO = "RecordNo";
    String FREQUENCY = "Frequency";
    String USER_TRACE = "UserTrace";
    String PARTIAL_AUTH = "PartialAuth";
    String OK_AMOUNT = "OKAmount";
    String ACQ_REF_DATA = "AcqRefData";
    String PROCESS_DATA = "ProcessData";

    /**
     * RSTREAM pairs with TSTREAM as a root name. In this group, AUTH_CODE is written directly by
     * TStream, while ACCT_NO is written only inside an Account wrapper.
     */
    String RSTREAM = "RStream";
    String RESPONSE_ORIGIN = "ResponseOrigin";
    String DSIX_RETURN_CODE = "DSIXReturnCode";
    String CMD_STATUS = "CmdStatus";
    String TEXT_RESPONSE = "TextResponse";
    String ACCT_NO = "AcctNo";
    String CARD_TYPE = "CardType";
    String AUTH_CODE = "AuthCode";
    String CARDHOLDER_NAME = "CardholderName";
    String POST_PROCESS = "PostProcess";
    String ENTRY_METHOD = "EntryMethod";
    String DATE = "Date";
    String TIME = "Time";
    String SIGNATURE = "Signature";
    String CVM = "CVM";
    String AID = "AID";
    String APP_LABEL = "ApplicationLabel";

    /**
     * ACCOUNT and AMOUNT name wrapper elements, and ALLOW and DISALLOW are element text rather
     * than names: PartialAuth gets Allow and OKAmount gets Disallow.
     */
    String ACCOUNT = "Account";
    String PROMPT = "Prompt";
    String AMOUNT = "Amount";
    String PURCHASE = "Purchase";
    String TAX = "Tax";
    String CASH_BACK = "CashBack";
    String GRATUITY = "Gratuity";
    String GRATUITY_SUGGESTIONS = "GratuitySuggestions";
    String AUTHORIZE = "Authorize";
    String ALLOW = "Allow";
    String DISALLOW = "Disallow";
    String OVERRIDE = "Override";

    /**
     * These are plain text values: TStream writes whatever string its setters hold, so it is the
     * string, not the constant's name, that appears in the XML.
     */
    String TRANSACTION = "Transaction";
    String ADMIN = "Admin";
    String EMV_PARAM_DOWNLOAD = "EMVParamDownload";
    String EMV_PAD_RESET = "EMVPadReset";
    String EMV_SALE = "EMVSale";
    String EMV_PRE_AUTH = "EMVPreAuth";
    String EMV_RETURN = "EMVReturn";
    String VOID_SALE_BY_RECORD_NO = "VoidSaleByRecordNo";
    String VOID_RETURN_BY_RECORD_NO = "VoidReturnByRecordNo";
    String ADJUST_BY_RECORD_NO = "AdjustByRecordNo";
    String PRE_AUTH_BY_RECORD_NO = "PreAuthByRecordNo";
    String PRE_AUTH_CAPTURE_BY_RECORD_NO = "PreAuthCaptureByRecordNo";
    String GET_SIGNATURE = "GetSignature";
    String BATCH_SUMMARY = "BatchSummary";
    String BATCH_CLOSE = "BatchClose";

    String SUCCESS = "Success";
    String APPROVED = "Approved";
    String RECORD_NUMBER_REQUESTED = "RecordNumberRequested";

    String ONE_TIME = "OneTime";
    String RECURRING = "Recurring";
            
    /**
     * Comparisons with String.equals are case-sensitive and exact: MC contains a slash and DEBIT
     * is mixed case while its neighbours are upper case, so use the constant rather than retyping
     * the literal.
     */
    String AMEX = "AMEX";
    String VISA = "VISA";
    String MC = "M/C";
    String DCLB = "DCLB";
    String DCVR = "DCVR";
    String JCB = "JCB";
    String DEBIT = "Debit"; 
    String OTHER = "OTHER";
    String UNDETERMINED = "UNDETERMINED";
    
    String CREDIT = "Credit";
    String ADMINISTRATIVE = "Administrative";
    String SWIPED = "SWIPED";
    String CHIP = "CHIP";
    String CONTACTLESS = "CONTACTLESS";
    String KEY = "KEY";

    /**
     * TStream's constructor puts CLOUD_EMV_2 into secureDevice; any other value, such as
     * MOVE_3500, has to be set afterwards with setSecureDevice.
     */
    String CLOUD_EMV_2 = "CloudEMV2";
    String MOVE_3500 = "EMV_MOVE3500_DATACAP_E2E";
    
    /**
     * PIN_VERIFIED_AND_SIGN contains spaces, so it must be matched as the whole string, spaces
     * included.
     */
    String SIGN = "SIGN";
    String PIN_VERIFIED_AND_SIGN = "PIN VERIFIED AND SIGN";
    String SUGGESTIVE_PROMPT = "SuggestivePrompt";
 
    String EMV_PARAM_DOWNLOAD_REQUIRED = "EMVParamDownloadRequired";

}
