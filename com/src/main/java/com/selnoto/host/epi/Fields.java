/*
 * Defines the String keys that name message fields. Inquiry and Post use them to index their field
 * order, required-field and width tables, and Response stores parsed values under them.
 */
package com.selnoto.host.epi;

public interface Fields {
    /**
     * Each value equals its constant's name. Lookups in Vector and Hashtable compare keys by
     * equals, so no two constants may share a value.
     */
    static final String STATION = "STATION";
    static final String ESTABLISHMENT = "ESTABLISHMENT";
    static final String MESSAGE_TYPE = "MESSAGE_TYPE";
    static final String BLANK = "BLANK";
    static final String TRAILING_BLANKS = "TRAILING_BLANKS";
    static final String RETRANSMIT_FLAG = "RETRANSMIT_FLAG";
    static final String ROOM_NUMBER = "ROOM_NUMBER";
    static final String POSTING_SUB_FOLIO = "POSTING_SUB_FOLIO";
    static final String POSTING_ENTRY = "POSTING_ENTRY";
    static final String REVENUE_CENTER = "REVENUE_CENTER";
    static final String CHECK_NUMBER = "CHECK_NUMBER";
    static final String TRANS_NUMBER = "TRANS_NUMBER";
    static final String TOTAL_AMOUNT = "TOTAL_AMOUNT";
    static final String SALES_FOOD = "SALES_FOOD";
    static final String SALES_LIQUOR = "SALES_LIQUOR";
    static final String SALES_3 = "SALES_3";
    static final String SALES_4 = "SALES_4";
    static final String TIP = "TIP";
    static final String TAX_1 = "TAX_1";
    static final String TAX_2 = "TAX_2";
    static final String TAX_3 = "TAX_3";
    static final String TAX_4 = "TAX_4";
    static final String ANSWER = "ANSWER";
    /**
     * Response builds keys as "FOLIO_" plus a counter starting at 1, so these values must keep
     * that exact spelling for lookups to find parsed folios.
     */
    static final String FOLIO_1 = "FOLIO_1";
    static final String FOLIO_2 = "FOLIO_2";
    static final String FOLIO_3 = "FOLIO_3";
    static final String FOLIO_4 = "FOLIO_4";
    static final String SELNOTO_TIME = "SELNOTO_TIME";
    static final String SELNOTO_VOIDED = "SELNOTO_VOIDED";
}
