/*
 * Two-character data labels in a set separate from NB. Some values appear in both sets with
 * different names, such as "B0", so a label is only meaningful within its own set.
 */
package com.selnoto.host.fdms;

/** Data label constants. */
public interface SV {
    
    String TRAN_AMOUNT         = "04";
    String ESCHEATABLE_TRAN    = "07";
    String USER_1              = "09";
    String USER_2              = "10";
    String SYSTEM_TRACE_NUM    = "11";
    String LOCAL_TRANS_TIME    = "12";
    String LOCAL_TRANS_DATE    = "13";
    String TERMINAL_TRAN_NUM   = "15";
    String TRACK_2             = "35";
    String AUTHORIZATION_CODE  = "38";
    String RESPONSE_CODE       = "39";
    String MERCHANT_TERM_ID    = "42";
    String ALT_MERCHANT_ID     = "44";
    String CLERK_ID            = "62";
    String PRINTED_CARD_NUM    = "70";
    String PREVIOUS_BALANCE    = "75";
    String NEW_BALANCE         = "76";
    String LOCK_AMOUNT         = "78";
    /**
     * Like "A0", "C0" and "EA", this label mixes letters and digits, so handle it as text, not as
     * a number.
     */
    String ECHO_BACK           = "7F";
    String EXPIRATION_DATE     = "A0";
    String EXPIRATION_DATE_OLD = "A1";
    String CARD_CLASS          = "B0";
    String LOCAL_CURRENCY      = "C0";
    String SOURCE_CODE         = "EA";
    String ORIGINAL_TRAN_REQUEST = "F6";
}
