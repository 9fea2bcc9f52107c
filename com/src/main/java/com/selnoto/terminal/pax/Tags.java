/*
 * Holds the shared string constants for the terminal code: command names, numeric option codes,
 * report and card names, six-digit result codes and key names for totals fields. There are no
 * methods or state, only String fields, which an interface makes public, static and final even
 * where the modifiers are left off. Each value is a compile-time constant, so Java copies it into
 * every class that refers to it; after changing a value, recompile those classes too or they keep
 * the old text. Several groups reuse the same digit strings, so a value's meaning depends on which
 * group it is read against.
 */
package com.selnoto.terminal.pax;

/**
 * A class that implements this interface can use every name here without the Tags prefix. Code
 * that does not can reach them through it, as in Tags.SALE.
 */
public interface Tags {

    // INPUT TAGS
    // Command Tag
    public static final String UNKNOWN = "UNKNOWN";
    /**
     * Each command value so far matches its constant name letter for letter and is upper case.
     * Since comparisons on String are case-sensitive, "sale" does not equal SALE.
     */
    public static final String AUTH = "AUTH";
    public static final String SALE = "SALE";
    public static final String RETURN = "RETURN";
    /**
     * VOID is the bare word; the specific voids further down are separate strings. So
     * VOID.equals(VOID_SALE) is false, but a startsWith("VOID") test would match all seven.
     */
    public static final String VOID = "VOID";
    public static final String POSTAUTH = "POSTAUTH";
    public static final String FORCEAUTH = "FORCEAUTH";
    public static final String CAPTURE = "CAPTURE";
    public static final String REPEATSALE = "REPEATSALE";
    public static final String CAPTUREALL = "CAPTUREALL";
    public static final String ADJUST = "ADJUST";
    public static final String INQUIRY = "INQUIRY";
    public static final String ACTIVATE = "ACTIVATE";
    public static final String DEACTIVATE = "DEACTIVATE";
    public static final String RELOAD = "RELOAD";
    /**
     * The value uses a space where the constant name has an underscore: VOID_SALE is "VOID SALE",
     * not "VOID_SALE". Code that builds a command by joining words must use a space for this
     * group.
     */
    public static final String VOID_SALE = "VOID SALE";
    public static final String VOID_RETURN = "VOID RETURN";
    public static final String VOID_AUTH = "VOID AUTH";
    public static final String VOID_POSTAUTH = "VOID POSTAUTH";
    public static final String VOID_FORCEAUTH = "VOID FORCEAUTH";
    public static final String VOID_WITHDRAWAL = "VOID WITHDRAWAL";
    public static final String REVERSAL = "REVERSAL";
    public static final String WITHDRAWAL = "WITHDRAWAL";
    public static final String ISSUE = "ISSUE";
    public static final String CASHOUT = "CASHOUT";
    public static final String REPLACE = "REPLACE";
    public static final String MERGE = "MERGE";
    public static final String REPORTLOST = "REPORTLOST";
    public static final String REDEEM = "REDEEM";
    /**
     * Unlike the VOID and FORCED names, STATUS_CHECK keeps the underscore in its value, so the
     * constant name alone does not show how the text is separated.
     */
    public static final String STATUS_CHECK = "STATUS_CHECK";
    public static final String SETUP = "SETUP";
    public static final String INIT = "INIT";
    public static final String VERIFY = "VERIFY";
    public static final String REACTIVATE = "REACTIVATE";
    /**
     * FORCED_ISSUE and FORCED_ADD also use a space in their values, like the VOID group.
     */
    public static final String FORCED_ISSUE = "FORCED ISSUE";
    public static final String FORCED_ADD = "FORCED ADD";
    public static final String UNLOAD = "UNLOAD";
    public static final String RENEW = "RENEW";
    public static final String TOKENIZE = "TOKENIZE";
    /**
     * From here to the end of the commands, each multi-word name is run together with no
     * separator, for example "INCREMENTALAUTH" and "FORCEBATCHCLOSE".
     */
    public static final String INCREMENTALAUTH = "INCREMENTALAUTH";
    public static final String BATCHCLOSE = "BATCHCLOSE";
    public static final String FORCEBATCHCLOSE = "FORCEBATCHCLOSE";
    public static final String SAFUPLOAD = "SAFUPLOAD";
    public static final String DELETESAFFILE = "DELETESAFFILE";
    public static final String GETSIGNATURE = "GETSIGNATURE";
    public static final String REBOOT = "REBOOT";
    public static final String INPUTACCOUNT = "INPUTACCOUNT";
    public static final String CLEARMESSAGE = "CLEARMESSAGE";
    public static final String RESET = "RESET";
    public static final String SHOWITEM = "SHOWITEM";
    public static final String SHOWMESSAGE = "SHOWMESSAGE";
    public static final String UPDATERESOURCE = "UPDATERESOURCE";
    public static final String DELETEIMAGE = "DELETEIMAGE";
    public static final String SETSAFPARAMETERS = "SETSAFPARAMETERS";

    // Filter
    public static final String NEW_TRANSACTIONS = "0";
    /**
     * The three filter values are single digits held as strings: "0", "1" and "2". They are
     * compared as text, so the integer 1 and the string "01" do not match FAILED_TRANSACTIONS.
     */
    public static final String FAILED_TRANSACTIONS = "1";
    public static final String ALL_TRANSACTIONS = "2";

    // Offline Mode
    public static final String ONLINE = "0";
    /**
     * ONLINE has the same value, "0", as NEW_TRANSACTIONS, ADD, SAF_INDICATOR_NEW and MANUAL. Java
     * sees them as equal strings, so mixing up groups compiles and still compares equal.
     */
    public static final String OFFLINE = "1";
    public static final String OFFLINE_TILL_BATCH = "2";
    public static final String ON_DEMAND_AUTO = "3";

    // Action
    public static final String ADD = "0";
    /**
     * The three action codes run from "0" to "2". Here "2" means DELETE, whereas ALL_TRANSACTIONS
     * and OFFLINE_TILL_BATCH share that same value.
     */
    public static final String UPDATE = "1";
    public static final String DELETE = "2";

    // Report Types
    public static final String LOCALTOTALREPORT = "LOCALTOTALREPORT";
    /**
     * Each report type value is the constant name itself, in upper case with no separators.
     */
    public static final String LOCALDETAILREPORT = "LOCALDETAILREPORT";
    public static final String LOCALFAILEDREPORT = "LOCALFAILEDREPORT";
    public static final String HOSTREPORT = "HOSTREPORT";
    public static final String HISTORYREPORT = "HISTORYREPORT";
    public static final String SAFSUMMARYREPORT = "SAFSUMMARYREPORT";

    // SAF Request Indicator
    public static final String SAF_INDICATOR_NEW = "0";
    /**
     * These indicators are the same three strings as the Filter group, in the same order, so
     * SAF_INDICATOR_FAILED and FAILED_TRANSACTIONS are both "1". The type system does not keep the
     * two apart.
     */
    public static final String SAF_INDICATOR_FAILED = "1";
    public static final String SAF_INDICATOR_ALL = "2";

    // Card Label
    public static final String ALL = "ALL";
    /**
     * In this group "all" is the word "ALL", while the Filter group spells it as the digit "2".
     * Use the constant from the group that matches the field being set.
     */
    public static final String CREDIT = "CREDIT";
    public static final String DEBIT = "DEBIT";
    public static final String GIFT = "GIFT";
    public static final String CHECK = "CHECK";
    public static final String LOYALTY = "LOYALTY";

    // RETURN TAGS
    //PAX Error Codes
    public static final String OK = "000000";
    /**
     * Result codes are six-digit strings and must be compared with equals on the whole text.
     * DECLINE is "000100", so "100".equals(DECLINE) is false, and parsing to int would turn OK
     * into 0 and DECLINE into 100.
     */
    public static final String DECLINE = "000100";
    /**
     * The error codes from here to TAX_EXCEED_AMT all start with "1000", then a two-digit number
     * from 01 to 28 that is not fully consecutive.
     */
    public static final String TIMEOUT = "100001";
    public static final String ABORTED = "100002";
    public static final String FORMAT_ERROR = "100003";
    public static final String UNSUPPORTED_TRANS = "100004";
    public static final String UNSUPPORTED_EDC = "100005";
    public static final String BATCH_FAILED = "100007";
    public static final String SEND_ERROR = "100008";
    public static final String RECEIVE_ERROR = "100009";
    public static final String COMM_ERROR = "100010";
    public static final String DUP_TRANSACTION = "100011";
    public static final String GET_VAR_ERROR = "100012";
    public static final String SET_VAR_ERROR = "100013";
    public static final String INVALID_DATA_ENTRY = "100014";
    public static final String CVV_ERROR = "100015";
    public static final String AVS_ERROR = "100016";
    public static final String HALO_EXCEED = "100017";
    public static final String SWIPE_ONLY = "100018";
    public static final String TRACK_INVALID = "100019";
    public static final String CANNOT_ADJUST = "100020";
    public static final String ALREADY_VOIDED = "100021";
    public static final String PINPAD_ERROR = "100022";
    public static final String UNKONWN_ERROR = "100023";
    public static final String NO_HOST_APP = "100024";
    public static final String PLEASE_SETTLE = "100025";
    public static final String UNSUPPORTED_COMMAND = "100027";
    public static final String TAX_EXCEED_AMT = "100028";
    /**
     * TERMINAL_ERROR, "199999", lies outside the "1000" run, so a prefix test on "1000" does not
     * catch it.
     */
    public static final String TERMINAL_ERROR = "199999";

    // Card Types
    public static final String VISA = "VISA";
    /**
     * Card type values are whole upper-case words. They are a separate group from the card labels:
     * CREDIT and DEBIT are labels, and VISA and the rest are types.
     */
    public static final String MASTERCARD = "MASTERCARD";
    public static final String AMEX = "AMEX";
    public static final String DISCOVER = "DISCOVER";
    public static final String DINERCLUB = "DINERCLUB";
    public static final String ENROUTE = "ENROUTE";
    public static final String JCB = "JCB";
    public static final String REVOLUTIONCARD = "REVOLUTIONCARD";
    public static final String OTHER = "OTHER";

    // Entry Modes
    public static final String MANUAL = "0";
    /**
     * Entry modes are the digits "0" to "5". CHIP_FALLBACK_SWIPE ("5") is not equal to SWIPE
     * ("1"), so a test that matches only SWIPE does not match a fallback swipe.
     */
    public static final String SWIPE = "1";
    public static final String CONTACTLESS = "2";
    public static final String SCANNER = "3";
    public static final String CHIP = "4";
    public static final String CHIP_FALLBACK_SWIPE = "5";

    // Signature Status
    public static final String SIGN_STATUS_CAPTURED_LOCALLY = "1";
    /**
     * Signature status values run from "1" to "6", and none of them is "0". So "0" does not equal
     * any constant in this group.
     */
    public static final String SIGN_STATUS_ABORTED = "2";
    public static final String SIGN_STATUS_TIMEOUT = "3";
    public static final String SIGN_STATUS_NA = "4";
    public static final String SIGN_STATUS_SUCCESSFUL_UPLOAD = "5";
    public static final String SIGN_STATUS_UPLOAD_FAILED = "6";

    // Special Fields
    public static final String NAME_ON_CARD = "PLNameOnCard";
    /**
     * Special field keys are mixed case and compared exactly. Some start with "PL" and some do
     * not, so copy each key from here instead of retyping it.
     */
    public static final String CASH_BACK_AMOUNT = "CashBackAmout";
    public static final String TIP_AMOUNT = "TipAmount";
    public static final String CARD_ENTRY_MODE = "PLEntryMode";
    public static final String SIGN_STATUS_NUM = "SignStatusNum";

    /**
     * Totals keys come in Count and Amount pairs for each card group and transaction kind, such as
     * CreditSaleCount with CreditSaleAmount. The keys give no type or unit for the values they
     * name.
     */
    public static final String CREDIT_SALE_COUNT = "CreditSaleCount";
    public static final String CREDIT_SALE_AMOUNT = "CreditSaleAmount";
    public static final String CREDIT_FORCED_COUNT = "CreditForcedCount";
    public static final String CREDIT_FORCED_AMOUNT = "CreditForcedAmount";
    public static final String CREDIT_RETURN_COUNT = "CreditReturnCount";
    public static final String CREDIT_RETURN_AMOUNT = "CreditReturnAmount";
    public static final String CREDIT_AUTH_COUNT = "CreditAuthCount";
    public static final String CREDIT_AUTH_AMOUNT = "CreditAuthAmount";
    public static final String CREDIT_POST_AUTH_COUNT = "CreditPostAuthCount";
    public static final String CREDIT_POST_AUTH_AMOUNT = "CreditPostAuthAmount";
    public static final String DEBIT_SALE_COUNT = "DebitSaleCount";
    public static final String DEBIT_SALE_AMOUNT = "DebitSaleAmount";
    public static final String DEBIT_RETURN_COUNT = "DebitReturnCount";
    public static final String DEBIT_RETURN_AMOUNT = "DebitReturnAmount";
    /**
     * The EBT keys follow the same pair pattern for Sale, Return and Withdrawal. No EBT entry
     * appears among the card labels above.
     */
    public static final String EBT_SALE_COUNT = "EBTSaleCount";
    public static final String EBT_SALE_AMOUNT = "EBTSaleAmount";
    public static final String EBT_RETURN_COUNT = "EBTReturnCount";
    public static final String EBT_RETURN_AMOUNT = "EBTReturnAmount";
    public static final String EBT_WITHDRAWAL_COUNT = "EBTWithdrawalCount";
    public static final String EBT_WITHDRAWAL_AMOUNT = "EBTWithdrawalAmount";
    /**
     * The gift keys make up the largest set of pairs, from Sale through Adjust. Each value is
     * "Gift" followed by the kind and then Count or Amount.
     */
    public static final String GIFT_SALE_COUNT = "GiftSaleCount";
    public static final String GIFT_SALE_AMOUNT = "GiftSaleAmount";
    public static final String GIFT_AUTH_COUNT = "GiftAuthCount";
    public static final String GIFT_AUTH_AMOUNT = "GiftAuthAmount";
    public static final String GIFT_POST_AUTH_COUNT = "GiftPostAuthCount";
    public static final String GIFT_POST_AUTH_AMOUNT = "GiftPostAuthAmount";
    public static final String GIFT_ACTIVATE_COUNT = "GiftActivateCount";
    public static final String GIFT_ACTIVATE_AMOUNT = "GiftActivateAmount";
    public static final String GIFT_ISSUE_COUNT = "GiftIssueCount";
    public static final String GIFT_ISSIE_AMOUNT = "GiftIssueAmount";
    public static final String GIFT_RELOAD_COUNT = "GiftReloadCount";
    public static final String GIFT_RELOAD_AMOUNT = "GiftReloadAmount";
    public static final String GIFT_RETURN_COUNT = "GiftReturnCount";
    public static final String GIFT_RETURN_AMOUNT = "GiftReturnAmount";
    public static final String GIFT_FORCED_COUNT = "GiftForcedCount";
    public static final String GIFT_FORCED_AMOUNT = "GiftForcedAmount";
    public static final String GIFT_CASH_OUT_COUNT = "GiftCashoutCount";
    public static final String GIFT_CASH_OUT_AMOUNT = "GiftCashoutAmount";
    public static final String GIFT_DEACTIVATE_COUNT = "GiftDeactivateCount";
    public static final String GIFT_DEACTIVATE_AMOUNT = "GiftDeactivateAmount";
    public static final String GIFT_ADJUST_COUNT = "GiftAdjustCount";
    public static final String GIFT_ADJUST_AMOUNT = "GiftAdjustAmount";
    /**
     * The loyalty keys follow the same Count and Amount pattern. Check each value against the
     * constant name rather than assuming they match, because the key text is what gets compared.
     */
    public static final String LOYALTY_REDEEEM_COUNT = "LoyaltyRedeemCount";
    public static final String LOYALTY_REDEEM_AMOUNT = "LoyaltyRedeemAmount";
    public static final String LOYALTY_ISSUE_COUNT = "LoyaltyIssueCount";
    public static final String LOYALTY_ISSUE_AMOUNT = "LoyaltyIssueAmount";
    public static final String LOYALTY_RELOAD_COUNT = "LoyaltyReloadCount";
    public static final String LOYALTY_RELOAD_AMOUNT = "LoyaltyReloadAmount";
    public static final String LOYALTY_RETURN_COUNT = "LoyaltyReturnCount";
    public static final String LOYALTY_RETURN_AMOUNT = "LoyaltyReturnAmount";
    public static final String LOYALTY_FORCED_COUNT = "LoyaltyForcedCount";
    public static final String LOYALTY_FORCED_AMOUNT = "LoyaltyForcedAmount";
    public static final String LOYALTY_ACTIVATE_COUNT = "LoyaltyActivateCount";
    public static final String LOYALTY_AXCTIVATE_AMOUNT = "LoyaltyActivateAmount";
    public static final String LOYALTY_DEACTIVATE_COUNT = "LoyaltyDectivateCount";
    public static final String LOYALTY_DEACTIVATE_AMOUNT = "LoyaltyDeactivateAmount";
    /**
     * The cash and check keys close the totals list, each with Sale and one more kind: Return for
     * cash and Adjust for check.
     */
    public static final String CASH_SALE_COUNT = "CashSaleCount";
    public static final String CASH_SALE_AMOUNT = "CashSaleAmount";
    public static final String CASH_RETURN_COUNT = "CashReturnCount";
    public static final String CASH_RETURN_AMOUNT = "CashReturnAmount";
    public static final String CHECK_SALE_COUNT = "CheckSaleCount";
    public static final String CHECK_SALE_AMOUNT = "CheckSaleAmount";
    public static final String CHECK_ADJUST_COUNT = "CheckAdjustCount";
    public static final String CHECK_ADJUST_AMOUNT = "CheckAdjustAmount";

    /**
     * AID, TC and APPLAB have values equal to their constant names.
     */
    public static final String AID = "AID";
    public static final String TC = "TC";
    public static final String APPLAB = "APPLAB";
    /**
     * EDC_TYPE is the only constant in this last group whose value is mixed case, "EDCType", so it
     * does not equal "EDCTYPE".
     */
    public static final String EDC_TYPE = "EDCType";
}
