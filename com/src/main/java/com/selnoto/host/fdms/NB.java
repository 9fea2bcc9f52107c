/*
 * Two-character field labels used as keys in the request layouts and in the field table of this
 * package's Response. Response.read stores each field under the two bytes it reads as a tag, so a
 * reply value is looked up as getString(NB.AUTH_CODE), for example. Labels are text, not numbers,
 * and some mix letters with digits, such as "A3", "B0" and "K6".
 */
package com.selnoto.host.fdms;

/** Data labels for NB. messages. */
public interface NB {

    /**
     * Always first in every layout's send order, and required by every layout except
     * SettlementUploadRequest.
     */
    String PROC_FLAGS      = "00";
    /**
     * Message's constructor fills this from MetaData.getTransactionCode, such as "0100" or "0500".
     */
    String MSG_TYPE        = "01";
    String PROC_CODE       = "02";
    String ECHO_BACK       = "03";
    String ACCT_NUMBER     = "08";
    String EXP_DATE        = "09";
    String TRACK_2         = "10";
    String TRACK_1         = "11";
    String SIC_CODE        = "12";
    String PROC_CAPABILITY = "13";
    String TRAN_AMOUNT     = "14";
    String TRAN_NUMBER     = "15";
    String POS_INDICATOR   = "16";
    String TRAN_DATE       = "17";
    String TRAN_TIME       = "18";
    String CHECK_ENTRY     = "19";
    String CHECK_ACCT_NUM  = "20";
    String CHECK_NUM       = "21";
    String STATE_CODE      = "22";
    String BIRTH_DATE      = "23";
    String DRIVER_LIC      = "24";
    String ABA_NUM         = "26";
    String SE_NUM          = "27";       
    String MICR_DATA       = "30";
    String MICR_FORMAT     = "31";
    String ZIP_CODE        = "34";
    String BILL_TO_ADDR    = "35";
    /**
     * Holds the same text as POS_INDICATOR, so a lookup by either constant reaches the same field.
     */
    String NAME            = "16";
    String ADD_AMOUNT      = "40";
    String AUTH_CODE       = "41";
    String CRD_RESP_CODE   = "42";
    String TEXT_RESP       = "43";
    String AVS_RESP        = "45";
    String ADD_CHECK_RESP  = "46";
    String ADD_CRD_RESP    = "47";
    String ARRIVAL_DATE    = "58";
    String FOLIO_NUMBER    = "61";
    String MARKET_IND      = "62";
    String DEPARTURE_DATE  = "74";
    String ROOM_RATE       = "75";
    String SPC             = "77";     
    String FOOD_BEV_AMT    = "79";
    String TIP_AMOUNT      = "80";
    String CREDIT_PLAN_NUM = "87";
    String CLIENT_ORDER_ID = "88";
    String STORE_NUM_CODE  = "89";
    String CRD_CLOSE_INFO  = "90";
    String TERM_APP_ID     = "95";
    String ROOM_TAX        = "A3";
    String CUST_CODE       = "A5";
    String TAX_AMOUNT      = "A6";
    String ADD_POS_INFO    = "B0";
    
    String CARD_CONF_REQ   = "B3";
    String CARD_CONF_RESP  = "B4";
    String RECUR_PMT_RESP  = "B5";
    
    /**
     * Appears only in ReversalRequest's layout, where it is required.
     */
    String REVERSAL_DATA   = "K3";
    String TERMINAL_ID     = "K6";
    String TPP_ID          = "K9";
}
