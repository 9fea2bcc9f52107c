/*
 * Defines string codes as constants: three-character field tags grouped by their first digit,
 * two-character command and result codes, one-character option values, and, at the end,
 * multi-transaction keys whose values are their own names rather than digits. There are no
 * methods, no state and no required call order. Values repeat across groups: "00" is SALE,
 * APPROVED and DEBIT, and "0" is TENDER_ALL_CARD_TYPES, MAGNETIC_STRIPE and NO_VERIFICATION. So a
 * code only has meaning together with the field it is read from or written to. Each constant is a
 * compile-time String, so javac copies its value into every class that uses it, and changing a
 * value here needs those classes recompiled.
 */
package com.selnoto.terminal.ingenico.iconnect;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written on each line
 * add nothing. A class can implement Tags to use the names unqualified, or callers can write
 * Tags.SALE. Equal literals are the same interned object, but a value cut out of parsed input at
 * runtime is a separate String, so compare with equals rather than ==.
 */
public interface Tags {
    
    //ECR Narrative Tages
    public static final String ECR_TRANSACTION_AMOUNT           = "001";
    /**
     * Tags in this group all begin with the digit 0, from "001" up. The TENDER_ constants further
     * down are grouped under this tag's name and are single characters, not three.
     */
    public static final String ECR_TENDER_TYPE                  = "002";
    public static final String ECR_CLERK_ID                     = "003";
    public static final String ECR_INVOICE_NUM                  = "004";
    public static final String ECR_ORIG_REF_NUM                 = "006";
    /**
     * "050" and "051" still begin with 0, so a check on the first character alone puts them in the
     * same group as "001" to "006".
     */
    public static final String ECR_REPRINT_TYPE                 = "050";
    public static final String ECR_PARAMETER_TYPE               = "051";
    
    //Financial Nerrative Tags
    public static final String TANSACTION_TYPE                  = "100";
    /**
     * Holds "101". TRANSACTION_STATUS, declared at the end of this interface, holds the text
     * "TRANSACTION_STATUS" instead, so the two names cannot stand in for each other.
     */
    public static final String TANSACTION_STATUS                = "101";
    public static final String TANSACTION_DATE                  = "102";
    public static final String TANSACTION_TIME                  = "103";
    /**
     * Holds "104", a separate tag from ECR_TRANSACTION_AMOUNT "001". Code that reads one will not
     * find a value stored under the other.
     */
    public static final String TANSACTION_AMOUNT                = "104";
    public static final String TIP_AMOUNT                       = "105";
    public static final String CASHBACK_AMOUNT                  = "106";
    public static final String SURCHARGE_AMOUNT                 = "107";
    public static final String TAX_AMOUNT                       = "108";
    /**
     * TOTAL_AMOUNT "109" ends the run of amount tags that starts at TANSACTION_AMOUNT "104". The
     * ORIG_ tags below repeat this run in the same order.
     */
    public static final String TOTAL_AMOUNT                     = "109";
    public static final String INVOICE_NUMBER                   = "110";
    public static final String PO_NUMBER                        = "111";
    public static final String REF_NUMBER                       = "112";
    public static final String TRANSACTION_SEQ_NO               = "113";
    public static final String TABLE_NUMBER                     = "114";
    public static final String TICKET_NUMBER                    = "115";
    public static final String VOUCHER_NUMBER                   = "116";
    public static final String SHIP_TO_POSTAL                   = "117";
    public static final String CLERK_ID                         = "118";
    public static final String CLERK_NAME                       = "119";
    public static final String NUMBER_OF_CARDS                  = "120";
    public static final String DCC_OPT_IN_FLAG                  = "121";
    public static final String DCC_CONVERSION_RATE              = "122";
    public static final String DCC_CURRENCY_ALPHA_CODE          = "124";
    public static final String DCC_TIP_AMOUNT                   = "125";
    public static final String DCC_TOTAL_AMOUNT                 = "126";
    /**
     * The ORIG_ tags "127" to "132" follow TANSACTION_AMOUNT through TOTAL_AMOUNT in the same
     * order, each 23 higher. For example, TIP_AMOUNT 105 + 23 = 128 = ORIG_TIP_AMOUNT, and
     * TOTAL_AMOUNT 109 + 23 = 132 = ORIG_TOTAL_AMOUNT.
     */
    public static final String ORIG_TRANSACTION_AMOUNT          = "127";
    public static final String ORIG_TIP_AMOUNT                  = "128";
    public static final String ORIG_CASHBACK_AMOUNT             = "129";
    public static final String ORIG_SURCHARGE_AMOUNT            = "130";
    public static final String ORIG_TAX_AMOUNT                  = "131";
    public static final String ORIG_TOTAL_AMOUNT                = "132";
    public static final String GIFT_CARD_REF_NUMBER             = "133";
    /**
     * ORIG_TRANSACTION_TYPE "134" is paired by name with TANSACTION_TYPE "100", but it sits
     * outside the +23 run used by the amount tags.
     */
    public static final String ORIG_TRANSACTION_TYPE            = "134";
    public static final String NUMBER_OF_CUSTOMERS              = "135";
    
    //Customer Narrative Tags
    public static final String CUSTOMER_CARD_TYPE               = "300";
    /**
     * Tags in this group run from "300" to "315". None of the constants here has a value that
     * begins with 2.
     */
    public static final String CUSTOMER_CARD_DESC               = "301";
    public static final String CUSTOMER_ACCOUNT_NUMBER          = "302";
    public static final String CUSTOMER_LANGUAGE                = "303";
    public static final String CUSTOMER_NAME                    = "304";
    public static final String CUSTOMER_ACCOUNT_TYPE            = "305";
    /**
     * The Card Entry Mode constants further down, MAGNETIC_STRIPE "0" through
     * CARD_NOT_PRESENT_MANUAL "6", are one-character values grouped under this tag's name.
     */
    public static final String CUSTOMER_CARD_ENTRY_MODE         = "306";
    public static final String CUSTOMER_NUMBER                  = "307";
    public static final String EMV_AID                          = "308";
    public static final String EMV_TVR                          = "309";
    public static final String EMV_TSI                          = "310";
    public static final String EMV_APP_LABEL                    = "311";
    /**
     * The CVM result constants below, NO_VERIFICATION "0" through PIN_AND_SIGNATURE "3", are one
     * character each and are grouped under this tag's name.
     */
    public static final String CVM_RESULT                       = "312";
    /**
     * CARD_NOT_PRESENT is a tag, "313". The CNP_ constants "0" to "3" further down are the
     * one-character values grouped under it, and they reuse the same digits as the tender and
     * entry-mode values.
     */
    public static final String CARD_NOT_PRESENT                 = "313";
    /**
     * AMOUNT_DUE_PAYMENT_TYPE "314" is in the customer group, while AMOUNT_DUE "405" is in the
     * host group. They are two tags, not one.
     */
    public static final String AMOUNT_DUE_PAYMENT_TYPE          = "314";
    public static final String CUSTOMER_REF_NUMBER              = "315";
    
    //Host Nerrative Tags
    public static final String AUTHORIZATION_NUMBER             = "400";
    /**
     * Tags in this group run from "400" to "413", and every one begins with 4.
     */
    public static final String HOST_RESPONSE_CODE               = "401";
    public static final String HOST_RESPONSE_TEXT               = "402";
    public static final String HOST_RESPONSE_ISO_CODE           = "403";
    public static final String RETRIEVAL_REF_NUMBER             = "404";
    public static final String AMOUNT_DUE                       = "405";
    public static final String TRACE_NUMBER                     = "406";
    public static final String AVS_RESULT                       = "407";
    public static final String CVV_RESULT                       = "408";
    /**
     * CARD_BALANCE "409" is a tag. CARD_BALANCE_INQUIRY "06" further down is a command code, and
     * the two are never interchangeable.
     */
    public static final String CARD_BALANCE                     = "409";
    public static final String EBT_FOOD_BALANCE                 = "410";
    public static final String CASH_OUT_AMOUNT                  = "411";
    public static final String HOST_TRANS_REF_NUM               = "412";
    public static final String HOST_VALIDATION_CODE             = "413";
    
    //Pos Totals narrative Tags
    public static final String BATCH_NUMBER                     = "500";
    /**
     * Tags in this group run from "500" to "539". BATCH_NUMBER "500" and BATCH_TOTAL_BALANCE_FLAG
     * "501" come before the first amount and count pair.
     */
    public static final String BATCH_TOTAL_BALANCE_FLAG         = "501";
    /**
     * From "502" to "509", amounts take even values and counts take the next odd value. For
     * example, BATCH_SALE_AMOUNT "504" is followed by BATCH_SALE_COUNT "505", and
     * BATCH_VOID_AMOUNT "508" by BATCH_VOID_COUNT "509".
     */
    public static final String BATCH_TOTAL_AMOUNT               = "502";
    public static final String BATCH_TOTAL_COUNT                = "503";
    public static final String BATCH_SALE_AMOUNT                = "504";
    public static final String BATCH_SALE_COUNT                 = "505";
    public static final String BATCH_REFUND_AMOUNT              = "506";
    public static final String BATCH_REFUND_COUNT               = "507";
    public static final String BATCH_VOID_AMOUNT                = "508";
    public static final String BATCH_VOID_COUNT                 = "509";
    /**
     * From "510" to "517", the alternating pattern stops: every tag is an amount, and each value
     * is paired with its void counterpart at the next odd value, such as BATCH_TIP_AMOUNT "510"
     * and BATCH_VOID_TIP_AMOUNT "511".
     */
    public static final String BATCH_TIP_AMOUNT                 = "510";
    public static final String BATCH_VOID_TIP_AMOUNT            = "511";
    public static final String BATCH_CASHBACK_AMOUNT            = "512";
    public static final String BATCH_VOID_CASHBACK_AMOUNT       = "513";
    public static final String BATCH_SURCHARGE_AMOUNT           = "514";
    public static final String BATCH_VOID_SURCHARGE_AMOUNT      = "515";
    public static final String BATCH_TAX_AMOUNT                 = "516";
    public static final String BATCH_VOID_TAX_AMOUNT            = "517";
    /**
     * The gift pairs return to even amount and odd count, from BATCH_GIFT_AMOUNT "518" and
     * BATCH_GIFT_COUNT "519" to BATCH_GIFT_ZERO_CARD_AMOUNT "528" and BATCH_GIFT_ZERO_CARD_COUNT
     * "529".
     */
    public static final String BATCH_GIFT_AMOUNT                = "518";
    public static final String BATCH_GIFT_COUNT                 = "519";
    public static final String BATCH_GIFT_ACTIVATION_AMOUNT     = "520";
    public static final String BATCH_GIFT_ACTIVATION_COUNT      = "521";
    public static final String BATCH_GIFT_REDEMPTION_AMOUNT     = "522";
    public static final String BATCH_GIFT_REDEMPTION_COUNT      = "523";
    public static final String BATCH_GIFT_REFUND_AMOUNT         = "524";
    public static final String BATCH_GIFT_REFUND_COUNT          = "525";
    public static final String BATCH_GIFT_RELOAD_ISSUANCE_AMOUNT = "526";
    public static final String BATCH_GIFT_RELOAD_ISSUANCE_COUNT = "527";
    public static final String BATCH_GIFT_ZERO_CARD_AMOUNT      = "528";
    public static final String BATCH_GIFT_ZERO_CARD_COUNT       = "529";
    /**
     * The names from here to "539" drop the BATCH_ prefix but keep values beginning with 5. The
     * first digit, not the name, places them with the batch tags.
     */
    public static final String SALE_NETWORK_FEE                 = "530";
    public static final String VOID_NETWORK_FEE                 = "531";
    /**
     * GIFT_ADD_TIP, GIFT_DEACTIVATION and GIFT_REACTIVATION again pair an even amount with an odd
     * count: "532" and "533", "534" and "535", "536" and "537".
     */
    public static final String GIFT_ADD_TIP_AMOUNT              = "532";
    public static final String GIFT_ADD_TIP_COUNT               = "533";
    public static final String GIFT_DEACTIVATION_AMOUNT         = "534";
    public static final String GIFT_DEACTIVATION_COUNT          = "535";
    public static final String GIFT_REACTIVATION_AMOUNT         = "536";
    public static final String GIFT_REACTIVATION_COUNT          = "537";
    public static final String NET_TIP_AMOUNT                   = "538";
    public static final String NET_CASHBACK_AMOUNT              = "539";
    
    
    
    //Host Settings narrative Tags
    public static final String HOST_NAME                        = "550";
    
    //POS Settings narrative Tags
    public static final String DEMO_INDICATOR                   = "600";
    /**
     * Tags in this group run from "600" to "603". DEMO_MODE "1" further down is grouped under
     * DEMO_INDICATOR "600".
     */
    public static final String TERMINAL_ID                      = "601";
    public static final String MID                              = "602";
    public static final String MERCH_CURRENCY_ALPHA_CODE        = "603";
    
    //Print Info narrative Tags
    public static final String RECEIPT_HEADER1                  = "700";
    /**
     * Receipt header n has the value 699 + n, so RECEIPT_HEADER1 is "700" and RECEIPT_HEADER7 is
     * "706". A loop that builds these tags must produce three-digit strings to match.
     */
    public static final String RECEIPT_HEADER2                  = "701";
    public static final String RECEIPT_HEADER3                  = "702";
    public static final String RECEIPT_HEADER4                  = "703";
    public static final String RECEIPT_HEADER5                  = "704";
    public static final String RECEIPT_HEADER6                  = "705";
    public static final String RECEIPT_HEADER7                  = "706";
    /**
     * Receipt footer n has the value 706 + n, so RECEIPT_FOOTER1 is "707" and RECEIPT_FOOTER7 is
     * "713". The footers continue directly after the headers.
     */
    public static final String RECEIPT_FOOTER1                  = "707";
    public static final String RECEIPT_FOOTER2                  = "708";
    public static final String RECEIPT_FOOTER3                  = "709";
    public static final String RECEIPT_FOOTER4                  = "710";
    public static final String RECEIPT_FOOTER5                  = "711";
    public static final String RECEIPT_FOOTER6                  = "712";
    public static final String RECEIPT_FOOTER7                  = "713";
    /**
     * ENDORSEMENT_LINEn has the value 713 + n, giving "714" to "719". CUSTOMER_ENDORSEMENT_LINEn
     * has the value 719 + n, giving "720" to "725". Each set has six lines, not seven.
     */
    public static final String ENDORSEMENT_LINE1                = "714";
    public static final String ENDORSEMENT_LINE2                = "715";
    public static final String ENDORSEMENT_LINE3                = "716";
    public static final String ENDORSEMENT_LINE4                = "717";
    public static final String ENDORSEMENT_LINE5                = "718";
    public static final String ENDORSEMENT_LINE6                = "719";
    public static final String CUSTOMER_ENDORSEMENT_LINE1       = "720";
    public static final String CUSTOMER_ENDORSEMENT_LINE2       = "721";
    public static final String CUSTOMER_ENDORSEMENT_LINE3       = "722";
    public static final String CUSTOMER_ENDORSEMENT_LINE4       = "723";
    public static final String CUSTOMER_ENDORSEMENT_LINE5       = "724";
    public static final String CUSTOMER_ENDORSEMENT_LINE6       = "725";
    /**
     * PRINT_BLANK_TIP_LINE "1" and PRINT_TIP_AND_SIGNATURE_LINE "2" further down are grouped under
     * this tag's name.
     */
    public static final String BLANK_TIP_LINE_INDICATOR         = "726";
    public static final String TIP_ASSIST_LINE                  = "727";
    public static final String TAX_REGISTRATION_NUMBER          = "728";
    public static final String TAX_LABEL                        = "729";
    
    //EMV Contact Capabilities narrative Tags
    public static final String TERMINAL_CAPABILITIES           = "800";
    /**
     * Tags in this group begin with 8 and run from "800" to "849". The run continues past the
     * blank line before RID.
     */
    public static final String ADDITIONAL_CAPABILITIES         = "801";
    public static final String COUNTRY_CODE                    = "802";
    public static final String TERMINAL_TYPE                   = "803";
    public static final String TRANS_CURRENCY_CODE             = "804";
    public static final String TRANS_CURRENCY_EXPONENT         = "805"; 
    public static final String ACQUIRER_ID                     = "806"; 
    public static final String MERCHANT_CAT_CODE               = "807"; 
    public static final String MERCHANT_IDENTIFIER             = "808"; 
    public static final String TRANS_REF_CURRENCY_CODE         = "809"; 
    public static final String TRANS_REF_CURRENCY_IDENTIFIER   = "810"; 
    public static final String REF_CURRENCY_CONVERSION         = "811"; 
    public static final String SCHEME                          = "812";
    public static final String AID                             = "813";
    public static final String APP_NAME                        = "814";
    public static final String APP_VERSION_EMVAVN_SINGLE       = "815";
    public static final String PARTIAL_NAME_SEL                = "816";
    public static final String ENABLE_AUTO_SEL                 = "817";
    public static final String FALLBACK_INDICATOR              = "818";
    public static final String FLOOR_LIMIT                     = "819";
    public static final String THRESHOLD_VAL_RDM_SELECT        = "820";
    public static final String TAC_DEFAULT                     = "821";
    public static final String TAC_DENIAL                      = "822";
    public static final String TAC_ONLINE                      = "823";
    public static final String MAX_TARGET_PERCENT              = "824";
    public static final String TARGET_PERCENT                  = "825";
    public static final String DDOL                            = "826";
    public static final String TDOL                            = "827";
    public static final String EVTRNCAT                        = "828";
    public static final String OPTION                          = "830";
    public static final String CVMLMT                          = "831";
    public static final String TTQ                             = "832";
    public static final String MAGAVN                          = "833";
    /**
     * EMVAVN is "834". EMVAVN_840 is "840", with its own value as a suffix, and
     * APP_VERSION_EMVAVN_SINGLE is "815". These are three separate tags.
     */
    public static final String EMVAVN                          = "834";
    public static final String TCPCVM                          = "835";
    public static final String TCP_NO_CVM                      = "836";
    public static final String MTI                             = "837";
    public static final String UDOL                            = "838";
    public static final String MSTRIPE                         = "839";
    public static final String EMVAVN_840                      = "840";
    public static final String TTI                             = "841";
    public static final String TOS                             = "842";
    public static final String RRL                             = "843";
    
    /**
     * RID through EMV_KEY_DATE take "844" to "848" and still begin with 8, so a first-digit check
     * places them with the tags above.
     */
    public static final String RID                             = "844";
    public static final String KEY_INDEX                       = "845";
    public static final String KEY_MODULUS                     = "846";
    public static final String KEY_EXPONENT                    = "847";
    public static final String EMV_KEY_DATE                    = "848";
    /**
     * SAF_BATCH_COUNT is the tag "849". SAF_BATCH_COUNT_REPORT further down is the two-character
     * command "44", so the two values are never equal.
     */
    public static final String SAF_BATCH_COUNT                 = "849";
    /**
     * The tags from "900" to "940" have no group comment of their own. Several of them come in
     * adjacent pairs, where the first names an item and the next one follows it.
     */
    public static final String TRANSACTION_RECORD              = "900";
    
    
    /**
     * RAW_PRINT_DATA_SIZE "920" comes directly before RAW_PRINT_DATA_TEXT "921".
     */
    public static final String RAW_PRINT_DATA_SIZE             = "920";
    public static final String RAW_PRINT_DATA_TEXT             = "921";
    
    
    /**
     * EMV_DATA_TAG "930" and EMV_DATA_VALUE "931" are adjacent. The same tag-then-value order
     * holds for REPORT_TAG_LABEL "932" and REPORT_TAG_VALUE "933".
     */
    public static final String EMV_DATA_TAG                    = "930";
    public static final String EMV_DATA_VALUE                  = "931";
    
    public static final String REPORT_TAG_LABEL                = "932";
    public static final String REPORT_TAG_VALUE                = "933";
    
    /**
     * ERROR_RESULT_CODE "934" is a tag. The result codes further down, such as FAILED "41", are
     * two-character values and never equal a three-character tag.
     */
    public static final String ERROR_RESULT_CODE               = "934";
    public static final String ERROR_MESSAGE                   = "935";
    
    public static final String ACTIVITY_EVENT                   = "936";
    public static final String ACTIVITY_DATA_EFFECTED           = "937";
    
    /**
     * TOTAL_NUMBER_OF_RECORDS "938" sits in the same 9xx range as TRANSACTION_RECORD "900".
     */
    public static final String TOTAL_NUMBER_OF_RECORDS          = "938";
    /**
     * CASG_DRAWER_STATUS "939" and CASG_DRAWER_CAPABILITY "940" are tags. CD_STATUS "70" and
     * CD_CAPABILITY "72" below are command codes, so their values never match.
     */
    public static final String CASG_DRAWER_STATUS               = "939";
    public static final String CASG_DRAWER_CAPABILITY           = "940";             
                
    // Ecr Command Codes 
    public static final String SALE                            = "00";
    /**
     * Command codes are two characters. Codes "00" to "07" are grouped first, then "20" to "27",
     * reports from "30", gift codes from "50", drawer codes from "70", and RECALL "91".
     */
    public static final String PRE_AUTH                        = "01";
    public static final String PRE_AUTH_COMPLETION             = "02";
    public static final String REFUND                          = "03";
    public static final String FORCE                           = "04";
    public static final String VOID                            = "05";
    public static final String CARD_BALANCE_INQUIRY            = "06";
    public static final String AUTH_ONLY                       = "07";
    /**
     * SETTLEMENT "20" and AUTO_SETTLEMENT "21" begin the "20" to "27" run. The run ends with
     * TAB_DELETE "27".
     */
    public static final String SETTLEMENT                      = "20";
    public static final String AUTO_SETTLEMENT                 = "21";
    public static final String REPRINT_RECEIPT                 = "22";
    public static final String TIP_ADJUST                      = "23";
    public static final String TAB_OPEN                        = "24";
    public static final String TAB_CLOSE                       = "25";
    public static final String TAB_FORCE                       = "26";
    public static final String TAB_DELETE                      = "27";
    public static final String SAF                             = "44";
    /**
     * The report codes run from "30" to "44". TERMINAL_INFO_REPORT "42" and EMV_KEY_DATE_REPORT
     * "43" follow EMV_PUBLIC_KEY_REPORT "41" in order.
     */
    public static final String DETAILED_REPORT                 = "30";
    public static final String SUMMARY_REPORT                  = "31";
    public static final String EMV_LAST_TRANS_REPORT           = "32";
    public static final String CLERK_SUMMARY_REPORT            = "33";
    public static final String PARAMETERS_REPORT               = "34";
    public static final String OPEN_PRE_AUTH_REPORT            = "35";
    public static final String RECENT_ERROR_REPORT             = "36";
    public static final String ACTIVITY_REPORT                 = "37";
    public static final String CLERK_ID_LIST                   = "38";
    public static final String EMV_PARAMETER_REPORT            = "39";
    public static final String EMV_STATISTIC_REPORT            = "40";
    public static final String EMV_PUBLIC_KEY_REPORT           = "41";    
    public static final String TERMINAL_INFO_REPORT            = "42";
    public static final String EMV_KEY_DATE_REPORT             = "43";
    public static final String SAF_BATCH_COUNT_REPORT          = "44";
    /**
     * The gift codes run from ISSUANCE "50" to BLOCK_REACTIVATION "63" in consecutive steps of
     * one, with RELOAD "62" just before the last.
     */
    public static final String ISSUANCE                        = "50";
    public static final String ACTIVATION                      = "51";
    public static final String BLOCK_ACTIVATION                = "52";
    public static final String REDEMPTION                      = "53";
    public static final String ADD_TIP                         = "54";
    public static final String FORCE_ISSUANCE                  = "55";
    public static final String FORCE_ACTIVATION                = "56";
    public static final String FORCE_REDEMPTION                = "57";
    public static final String DEACTIVATION                    = "58";
    public static final String BLOCK_DEACTIVATION              = "59";
    public static final String REACTIVATION                    = "60";
    public static final String ZERO_GIFT_CARD_BALANCE          = "61";
    public static final String RELOAD                          = "62";
    public static final String BLOCK_REACTIVATION              = "63";
    /**
     * CD_STATUS "70", CD_OPEN "71" and CD_CAPABILITY "72" are consecutive. Only status and
     * capability have a matching tag, "939" and "940".
     */
    public static final String CD_STATUS                       = "70";
    public static final String CD_OPEN                         = "71";
    public static final String CD_CAPABILITY                   = "72";
       
    /**
     * RECALL "91" is the only command code above "72".
     */
    public static final String RECALL                          = "91";

    // Result Codes
    public static final String APPROVED                        = "00";
    /**
     * Result codes are two characters and reuse command values. APPROVED "00" equals SALE, and
     * PARTIAL_APPROVED "01" equals PRE_AUTH. So a result must be compared only after it has been
     * taken from the result field.
     */
    public static final String PARTIAL_APPROVED                = "01";
    /**
     * The codes "10" to "16" run from DECLINED_BY_ACQUIRER to DECLINED_BY_MERCHANT with no gaps.
     */
    public static final String DECLINED_BY_ACQUIRER            = "10";
    public static final String COMMUNICATION_ERROR             = "11";
    public static final String CANCELLED_BY_USER               = "12";
    public static final String TIMED_OUT_ON_USER_INPUT         = "13";
    public static final String TRANSACTION_NOT_COMPLETE        = "14";
    public static final String BATCH_EMPTY                     = "15";
    public static final String DECLINED_BY_MERCHANT            = "16";
    /**
     * INVALID_ECR_PARAMETER "30" and BATTERY_LOW "31" share their values with DETAILED_REPORT and
     * SUMMARY_REPORT.
     */
    public static final String INVALID_ECR_PARAMETER           = "30";
    public static final String BATTERY_LOW                     = "31";
    /**
     * SUCCESS "40" and FAILED "41" are separate codes from APPROVED "00". A check against APPROVED
     * alone does not match "40".
     */
    public static final String SUCCESS                         = "40";
    public static final String FAILED                          = "41";

    // ECR_TENDER_TYPE Constants
    public static final String TENDER_ALL_CARD_TYPES           = "0";
    /**
     * Tender values are single characters. "1".equals("01") is false, so a zero-padded value such
     * as "01" matches no TENDER_ constant. TENDER_CASH is "7", not "5".
     */
    public static final String TENDER_DEBIT                    = "1";
    public static final String TENDER_CREDIT                   = "2";
    public static final String TENDER_GIFT                     = "3";
    public static final String TENDER_EBT                      = "4";
    public static final String TENDER_CASH                     = "7";
    
    // CARD_NOT_PRESENT Constants 
    public static final String CNP_CARD_NOT_PRESENT            = "0";
    /**
     * The CNP_ values "0" to "3" are single characters, and CNP_CARD_NOT_PRESENT "0" has the same
     * value as TENDER_ALL_CARD_TYPES and MAGNETIC_STRIPE.
     */
    public static final String CNP_PHONE_ORDER                 = "1";
    public static final String CNP_MAIL_ORDER                  = "2";
    public static final String CNP_E_COMMERCE                  = "3";

    // Card Entry Mode Constants
    public static final String MAGNETIC_STRIPE                 = "0";
    /**
     * Entry modes run "0" to "6" as single characters. CARD_NOT_PRESENT_MANUAL "6" is a value
     * here, while CARD_NOT_PRESENT is the tag "313".
     */
    public static final String INSERT                          = "1";
    public static final String TAP                             = "2";
    public static final String MANUAL_ENTRY                    = "3";
    public static final String CHIP_FALLBACK_TO_SWIPE          = "4";
    public static final String CHIP_FALLBACK_TO_MANUAL         = "5";
    public static final String CARD_NOT_PRESENT_MANUAL         = "6";

    // CVM result Constants
    public static final String NO_VERIFICATION                 = "0";
    /**
     * NO_VERIFICATION "0" through PIN_AND_SIGNATURE "3" are single characters, so "1" also equals
     * TENDER_DEBIT, CNP_PHONE_ORDER and INSERT.
     */
    public static final String VERIFIED_BY_PIN                 = "1";
    public static final String SIGNATURE_REQUIRED              = "2";
    public static final String PIN_AND_SIGNATURE               = "3";

    // Demo Indicactor Constant
    public static final String DEMO_MODE                       = "1";

    // Blank Tip Flag Constants
    public static final String PRINT_BLANK_TIP_LINE            = "1";
    /**
     * PRINT_TIP_AND_SIGNATURE_LINE "2" follows PRINT_BLANK_TIP_LINE "1". The group has no constant
     * for "0".
     */
    public static final String PRINT_TIP_AND_SIGNATURE_LINE    = "2";

    // Card Type Constants
    public static final String DEBIT                           = "00";
    /**
     * Card type values are two characters, "00" to "13". DEBIT "00" is a different value from
     * TENDER_DEBIT "1", so a tender value cannot be compared directly with a card type.
     */
    public static final String VISA                            = "01";
    public static final String MASTER_CARD                     = "02";
    public static final String AMEX                            = "03";
    public static final String DINERS_CLUB                     = "04";
    public static final String DISCOVER_CARD                   = "05";
    public static final String JCB                             = "06";
    public static final String UNION_PAY_CARD                  = "07";
    public static final String OTHER_CREDIT_CARD               = "08";
    /**
     * GIFT_CARD "09" and CASH "10" are card type values. TENDER_GIFT "3" and TENDER_CASH "7" are
     * the one-character tender values with similar names.
     */
    public static final String GIFT_CARD                       = "09";
    public static final String CASH                            = "10";
    /**
     * EBT_FOOD_STAMP "11" and EBT_CASH_BENEFIT "12" are card types. EBT_FOOD_BALANCE "410" is a
     * separate three-character tag.
     */
    public static final String EBT_FOOD_STAMP                  = "11";
    public static final String EBT_CASH_BENEFIT                = "12";
    public static final String PAYPAL                          = "13";
   
    // Multi Tx Tags
    /** A numeric code that returns the status of an array of data. */
    public static final String TRANSACTION_STATUS = "TRANSACTION_STATUS";
    /** A numeric code that reflects if there is another Sub Transaction to follow*/
    public static final String MULTI_TRAN_FLAG = "MULTI_TRAN_FLAG";
    /** A character that prompts for next subtransaction. (Y/N) */
    public static final String MULTI_TRAN_NEXT = "MULTI_TRAN_NEXT";
    /** The starting subtotal amount of a transaction */
    public static final String REQUESTED_SUBTOTAL = "REQUESTED_SUBTOTAL";
    /** The starting surcharge amount of a transaction */
    public static final String REQUESTED_SURCHARGE = "REQUESTED_SURCHARGE";
    /** The starting gratuity amount */
    public static final String REQUESTED_GRATUITY = "REQUESTED_GRATUITY";
    /** The starting tip amount */
    public static final String REQUESTED_TIP = "REQUESTED_TIP";

}
