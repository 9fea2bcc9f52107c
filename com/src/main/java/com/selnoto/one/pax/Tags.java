/*
 * Shared String constants for a payment terminal: transaction type names, batch and SAF selectors,
 * report and reprint types, result codes, card brands, entry modes, signature states, and the keys
 * for card data and batch totals. Interface fields are implicitly public static final, so other
 * classes read them as Tags.X or by implementing Tags. Several groups reuse the same short digit
 * strings, so a value only has meaning next to the field or request it belongs to.
 */
package com.selnoto.one.pax;

public interface Tags {

    /**
     * Transaction and command names. Most values equal their constant name, but the two-word VOID_
     * and FORCED_ entries hold a space where the name has an underscore; for example, VOID_SALE is
     * "VOID SALE". Code must therefore use the constant rather than build the string from the
     * name.
     */
    String UNKNOWN = "UNKNOWN";
    String AUTH = "AUTH";
    String SALE = "SALE";
    String RETURN = "RETURN";
    String VOID = "VOID";
    String POSTAUTH = "POSTAUTH";
    String FORCEAUTH = "FORCEAUTH";
    String CAPTURE = "CAPTURE";
    String REPEATSALE = "REPEATSALE";
    String CAPTUREALL = "CAPTUREALL";
    String ADJUST = "ADJUST";
    String INQUIRY = "INQUIRY";
    String ACTIVATE = "ACTIVATE";
    String DEACTIVATE = "DEACTIVATE";
    String RELOAD = "RELOAD";
    String VOID_SALE = "VOID SALE";
    String VOID_RETURN = "VOID RETURN";
    String VOID_AUTH = "VOID AUTH";
    String VOID_POSTAUTH = "VOID POSTAUTH";
    String VOID_FORCEAUTH = "VOID FORCEAUTH";
    String VOID_WITHDRAWAL = "VOID WITHDRAWAL";
    String REVERSAL = "REVERSAL";
    String WITHDRAWAL = "WITHDRAWAL";
    String ISSUE = "ISSUE";
    String CASHOUT = "CASHOUT";
    String REPLACE = "REPLACE";
    String MERGE = "MERGE";
    String REPORTLOST = "REPORTLOST";
    String REDEEM = "REDEEM";
    String STATUS_CHECK = "STATUS_CHECK";
    String SETUP = "SETUP";
    String INIT = "INIT";
    String VERIFY = "VERIFY";
    String REACTIVATE = "REACTIVATE";
    String FORCED_ISSUE = "FORCED ISSUE";
    String FORCED_ADD = "FORCED ADD";
    String UNLOAD = "UNLOAD";
    String RENEW = "RENEW";
    String TOKENIZE = "TOKENIZE";
    String BATCHCLOSE = "BATCHCLOSE";
    String FORCEBATCHCLOSE = "FORCEBATCHCLOSE";
    String SAFUPLOAD = "SAFUPLOAD";
    String DELETESAFFILE = "DELETESAFFILE";
    String GETSIGNATURE = "GETSIGNATURE";
    String REBOOT = "REBOOT";
    String INPUTACCOUNT = "INPUTACCOUNT";
    String CLEARMESSAGE = "CLEARMESSAGE";
    String RESET = "RESET";
    String SHOWITEM = "SHOWITEM";
    String SETSAFPARAMETERS = "SETSAFPARAMETERS";

    /**
     * Selectors for which stored transactions to act on: new, failed or all, as "0", "1" and "2".
     * The same three digits reappear below as SAF_INDICATOR_* and in other groups.
     */
    String NEW_TRANSACTIONS = "0";
    String FAILED_TRANSACTIONS = "1";
    String ALL_TRANSACTIONS = "2";

    /**
     * Online or offline mode, with four values "0" to "3". ONLINE shares "0" with
     * NEW_TRANSACTIONS, ADD, SAF_INDICATOR_NEW and MANUAL.
     */
    String ONLINE = "0";
    String OFFLINE = "1";
    String OFFLINE_TILL_BATCH = "2";
    String ON_DEMAND_AUTO = "3";

    // SAF Constants
    String ADD = "0";
    /**
     * Record operation codes for the SAF group: ADD above holds "0", and UPDATE and DELETE follow
     * as "1" and "2".
     */
    String UPDATE = "1";
    String DELETE = "2";

    // Report Types
    String LOCALTOTALREPORT = "LOCALTOTALREPORT";
    /**
     * Report type names, each equal to its constant name.
     */
    String LOCALDETAILREPORT = "LOCALDETAILREPORT";
    String LOCALFAILEDREPORT = "LOCALFAILEDREPORT";
    String HOSTREPORT = "HOSTREPORT";
    String HISTORYREPORT = "HISTORYREPORT";
    String SAFSUMMARYREPORT = "SAFSUMMARYREPORT";

    /**
     * Same new, failed and all digits as NEW_TRANSACTIONS through ALL_TRANSACTIONS, kept as a
     * separate set for the SAF indicator.
     */
    String SAF_INDICATOR_NEW = "0";
    String SAF_INDICATOR_FAILED = "1";
    String SAF_INDICATOR_ALL = "2";

    // Reprint Types
    String ALL = "ALL";
    /**
     * Reprint type names, each equal to its constant name, starting with ALL just above.
     */
    String CREDIT = "CREDIT";
    String DEBIT = "DEBIT";
    String GIFT = "GIFT";
    String CHECK = "CHECK";
    String LOYALTY = "LOYALTY";

    /**
     * Result codes are six-digit strings and are matched as strings, since parsing them as numbers
     * would turn OK's "000000" into 0 and lose the width. The 1000xx run skips "100006" and
     * "100026", so not every number in that range has a constant here.
     */
    String OK = "000000";
    String DECLINE = "000100";
    String TIMEOUT = "100001";
    String ABORTED = "100002";
    String FORMAT_ERROR  = "100003";
    String UNSUPPORTED_TRANS = "100004";
    String UNSUPPORTED_EDC = "100005";
    String BATCH_FAILED = "100007";
    String SEND_ERROR = "100008";
    String RECEIVE_ERROR = "100009";
    String COMM_ERROR = "100010";
    String DUP_TRANSACTION = "100011";
    String GET_VAR_ERROR = "100012";
    String SET_VAR_ERROR = "100013";
    String INVALID_DATA_ENTRY = "100014";
    String CVV_ERROR = "100015";
    String AVS_ERROR = "100016";
    String HALO_EXCEED = "100017";
    String SWIPE_ONLY = "100018";
    String TRACK_INVALID = "100019";
    String CANNOT_ADJUST = "100020";
    String ALREADY_VOIDED = "100021";
    String PINPAD_ERROR = "100022";
    String UNKONWN_ERROR = "100023";
    String NO_HOST_APP = "100024";
    String PLEASE_SETTLE = "100025";
    String UNSUPPORTED_COMMAND = "100027";
    String TAX_EXCEED_AMT = "100028";
    String TERMINAL_ERROR = "199999";

    /**
     * Card brand names, each equal to its constant name.
     */
    String VISA = "VISA";
    String MASTERCARD = "MASTERCARD";
    String AMEX = "AMEX";
    String DISCOVER = "DISCOVER";
    String DINERCLUB = "DINERCLUB";
    String ENROUTE = "ENROUTE";
    String JCB = "JCB";
    String REVOLUTIONCARD = "REVOLUTIONCARD";
    String OTHER = "OTHER";

    /**
     * Card entry modes, held as the string digits "0" through "5".
     */
    String MANUAL = "0";
    String SWIPE = "1";
    String CONTACTLESS = "2";
    String SCANNER = "3";
    String CHIP = "4";
    String CHIP_FALLBACK_SWIPE = "5";

    /**
     * Signature status values run from "1" to "6"; no constant in this group is "0".
     */
    String SIGN_STATUS_CAPTURED_LOCALLY = "1";
    String SIGN_STATUS_ABORTED = "2";
    String SIGN_STATUS_TIMEOUT = "3";
    String SIGN_STATUS_NA = "4";
    String SIGN_STATUS_SUCCESSFUL_UPLOAD = "5";
    String SIGN_STATUS_UPLOAD_FAILED = "6";

    /**
     * These are field keys, not values, and their strings differ from the constant names; for
     * example, NAME_ON_CARD is "PLNameOnCard" and CARD_ENTRY_MODE is "PLEntryMode". Code should
     * use the constants rather than the names.
     */
    String NAME_ON_CARD = "PLNameOnCard";
    String CASH_BACK_AMOUNT = "CashBackAmout";
    String TIP_AMOUNT = "TipAmount";
    String CARD_ENTRY_MODE = "PLEntryMode";
    String SIGN_STATUS_NUM = "SignStatusNum";

    // Totals
    String CREDIT_SALE_COUNT = "CreditSaleCount";
    /**
     * Keys for batch totals, paired as a Count and an Amount for each tender and transaction kind,
     * written as CamelCase strings.
     */
    String CREDIT_SALE_AMOUNT = "CreditSaleAmount";
    String CREDIT_FORCED_COUNT = "CreditForcedCount";
    String CREDIT_FORCED_AMOUNT = "CreditForcedAmount";
    String CREDIT_RETURN_COUNT = "CreditReturnCount";
    String CREDIT_RETURN_AMOUNT = "CreditReturnAmount";
    String CREDIT_AUTH_COUNT = "CreditAuthCount";
    String CREDIT_AUTH_AMOUNT = "CreditAuthAmount";
    String CREDIT_POST_AUTH_COUNT = "CreditPostAuthCount";
    String CREDIT_POST_AUTH_AMOUNT = "CreditPostAuthAmount";
    String DEBIT_SALE_COUNT = "DebitSaleCount";
    String DEBIT_SALE_AMOUNT = "DebitSaleAmount";
    String DEBIT_RETURN_COUNT = "DebitReturnCount";
    String DEBIT_RETURN_AMOUNT = "DebitReturnAmount";
    String EBT_SALE_COUNT = "EBTSaleCount";
    String EBT_SALE_AMOUNT = "EBTSaleAmount";
    String EBT_RETURN_COUNT = "EBTReturnCount";
    String EBT_RETURN_AMOUNT = "EBTReturnAmount";
    String EBT_WITHDRAWAL_COUNT = "EBTWithdrawalCount";
    String EBT_WITHDRAWAL_AMOUNT = "EBTWithdrawalAmount";
    String GIFT_SALE_COUNT = "GiftSaleCount";
    String GIFT_SALE_AMOUNT = "GiftSaleAmount";
    String GIFT_AUTH_COUNT = "GiftAuthCount";
    String GIFT_AUTH_AMOUNT = "GiftAuthAmount";
    String GIFT_POST_AUTH_COUNT = "GiftPostAuthCount";
    String GIFT_POST_AUTH_AMOUNT = "GiftPostAuthAmount";
    String GIFT_ACTIVATE_COUNT = "GiftActivateCount";
    String GIFT_ACTIVATE_AMOUNT = "GiftActivateAmount";
    String GIFT_ISSUE_COUNT = "GiftIssueCount";
    String GIFT_ISSIE_AMOUNT = "GiftIssueAmount";
    String GIFT_RELOAD_COUNT = "GiftReloadCount";
    String GIFT_RELOAD_AMOUNT = "GiftReloadAmount";
    String GIFT_RETURN_COUNT = "GiftReturnCount";
    String GIFT_RETURN_AMOUNT = "GiftReturnAmount";
    String GIFT_FORCED_COUNT = "GiftForcedCount";
    String GIFT_FORCED_AMOUNT = "GiftForcedAmount";
    String GIFT_CASH_OUT_COUNT = "GiftCashoutCount";
    String GIFT_CASH_OUT_AMOUNT = "GiftCashoutAmount";
    String GIFT_DEACTIVATE_COUNT = "GiftDeactivateCount";
    String GIFT_DEACTIVATE_AMOUNT = "GiftDeactivateAmount";
    String GIFT_ADJUST_COUNT = "GiftAdjustCount";
    String GIFT_ADJUST_AMOUNT = "GiftAdjustAmount";
    String LOYALTY_REDEEEM_COUNT = "LoyaltyRedeemCount";
    String LOYALTY_REDEEM_AMOUNT = "LoyaltyRedeemAmount";
    String LOYALTY_ISSUE_COUNT = "LoyaltyIssueCount";
    String LOYALTY_ISSUE_AMOUNT = "LoyaltyIssueAmount";
    String LOYALTY_RELOAD_COUNT = "LoyaltyReloadCount";
    String LOYALTY_RELOAD_AMOUNT = "LoyaltyReloadAmount";
    String LOYALTY_RETURN_COUNT = "LoyaltyReturnCount";
    String LOYALTY_RETURN_AMOUNT = "LoyaltyReturnAmount";
    String LOYALTY_FORCED_COUNT = "LoyaltyForcedCount";
    String LOYALTY_FORCED_AMOUNT = "LoyaltyForcedAmount";
    String LOYALTY_ACTIVATE_COUNT = "LoyaltyActivateCount";
    String LOYALTY_AXCTIVATE_AMOUNT = "LoyaltyActivateAmount";
    String LOYALTY_DEACTIVATE_COUNT = "LoyaltyDectivateCount";
    String LOYALTY_DEACTIVATE_AMOUNT = "LoyaltyDeactivateAmount";
    String CASH_SALE_COUNT = "CashSaleCount";
    String CASH_SALE_AMOUNT = "CashSaleAmount";
    String CASH_RETURN_COUNT = "CashReturnCount";
    String CASH_RETURN_AMOUNT = "CashReturnAmount";
    String CHECK_SALE_COUNT = "CheckSaleCount";
    String CHECK_SALE_AMOUNT = "CheckSaleAmount";
    String CHECK_ADJUST_COUNT = "CheckAdjustCount";
    String CHECK_ADJUST_AMOUNT = "CheckAdjustAmount";

    /**
     * Further keys, such as EDC_TYPE, whose value is "EDCType".
     */
    String AID = "AID";
    String TC = "TC";
    String APPLAB = "APPLAB";
    String EDC_TYPE = "EDCType";
}
