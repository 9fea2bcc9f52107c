/*
 * Holds string constants that other code can reference by name instead of repeating literals; as
 * interface fields they are implicitly public, static and final, and a class that implements the
 * interface can use them unqualified. The values fall into groups: transaction kinds, batch
 * operations, request envelope and account entries, extra transaction information, response
 * entries, batch summary totals, and a further set of operation names.
 */
package com.selnoto.host.mercury;

public interface Fields {
    
    /**
     * In this group each value is the constant name with the underscores removed and each word
     * capitalized, so a misspelled value only shows up as a mismatched string at run time, never
     * as a compile error.
     */
    String SALE = "Sale";
    String RETURN = "Return";
    String PRE_AUTH = "PreAuth";
    String PRE_AUTH_CAPTURE = "PreAuthCapture";
    String ADJUST = "Adjust";
    String VOICE_AUTH = "VoiceAuth";
    String VOID_SALE = "VoidSale";
    String VOID_RETURN = "VoidReturn";

    String BATCH_CLEAR = "BatchClear";
    String BATCH_SUMMARY = "BatchSummary";
    String ITEM_DETAIL = "ItemDetail";
    
    String TSTREAM = "TStream";
    String TRANSACTION = "Transaction";
    String MERCHANT_ID = "MerchantID";
    String OPERATOR_ID = "OperatorID";
    String TRAN_TYPE = "TranType";
    String TRAN_CODE = "TranCode";
    String INVOICE_NO = "InvoiceNo";
    String REF_NO = "RefNo";
    String MEMO = "Memo";
    String PARTIAL_AUTH = "PartialAuth";

    String ACCOUNT = "Account";
    String TRACK_1 = "Track1";
    String TRACK_2 = "Track2";
    /**
     * The value here is "AcctNo", not a spelling of the constant name, so search by value rather
     * than by constant name when tracing where a string comes from.
     */
    String ACCOUNT_NO = "AcctNo";
    String EXP_DATE = "ExpDate";
    String NAME = "Name";
    String AMOUNT = "Amount";
    String PURCHASE = "Purchase";
    String AUTHORIZE = "Authorize";
    String GRATUITY = "Gratuity";
    String TAX = "Tax";
    
    String TRAN_INFO = "TranInfo";
    String AUTH_CODE = "AuthCode";
    String ACQ_REF_DATA = "AcqRefData";
    String PROCESS_DATA = "ProcessData";
    String CUSTOMER_CODE = "CustomerCode";
    String TERMINAL_NAME = "TerminalName";
    String LANE_ID = "LaneID";
    String SHIFT_ID = "ShiftID";
    String SHIFT_NAME = "ShiftName";
    String AVS = "AVS";
    /**
     * AVS_ADDRESS and AVS_ZIP map to the bare values "Address" and "Zip", which drop the AVS
     * prefix that the constant names carry.
     */
    String AVS_ADDRESS = "Address";
    String AVS_ZIP = "Zip";
    String CVV_DATA = "CVVData";
    
    String ADMIN = "Admin";

    String RSTREAM = "RStream";
    String CMD_RESPONSE = "CmdResponse";
    String DSIX_RETURN_CODE = "DSIXReturnCode";
    String CMD_STATUS = "CmdStatus";
    String TEXT_RESPONSE = "TextResponse";
    String USER_TRACE_DATA = "UserTraceData";
    String TRAN_RESPONSE = "TranResponse";
    String CARD_TYPE = "CardType";
    String AVS_RESPONSE = "AVSResponse";
    String CVV_RESULT = "CVVResult";
    String RESPONSE_ORIGIN = "ResponseOrigin";

    /**
     * Batch totals: a count and an amount for each of credit purchases, credit returns, debit
     * purchases and debit returns, plus the batch number, the item count and the net total.
     */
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

    String IP_PORT = "IpPort";

    /**
     * Further operation names, including VOID_RELOAD and VOID_ISSUE as void variants of RELOAD and
     * ISSUE.
     */
    String ISSUE = "Issue";
    String BALANCE = "Balance";
    String RELOAD = "Reload";
    String NO_NSF_SALE = "NoNSFSale";
    String VOID_RELOAD = "VoidReload";
    String VOID_ISSUE = "VoidIssue";
    String CHILD = "Child";
    String PENDING = "Pending";
    
    /**
     * Distinct from TRAN_CODE, so both keys can appear in one message without colliding.
     */
    String ORIG_TRAN_CODE = "OrigTranCode";
}
