package com.pax.poslink;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables and helpers of the terminal protocol shared by the packers and unpackers.
 * <p>
 * A frame is STX, the message, ETX and the LRC (the XOR of every byte after STX up to and
 * including ETX). A message is the command code ("T00", "A10", "B00", "R02" ...), FS, the protocol
 * version "1.61" and the command's fields, each separated by FS (0x1C); sub-fields are separated
 * by US (0x1F). Replies start with the package flag ("0" = last package) and FS before the reply
 * code ("T01" ...), and then carry version, result code and result text.
 * <p>
 * The names a caller passes to the Parse methods index these tables: payment transaction types
 * and tenders from 0, management, batch and report commands from 1, EDC types from 0, card types
 * from 1.
 */
public class POSLinkCommon {

    // ---------------------------------------------------------------- payment

    /**
     * Payment transaction types; the index is the type number and, as two digits, the code sent
     * in the message ("SALE" is 2, sent as "02"). UNKNOWN (0) has no code.
     */
    public static final String[] PAYMENT_TRANS_TYPE_NAMES = {
            "UNKNOWN", "AUTH", "SALE", "RETURN", "VOID", "POSTAUTH", "FORCEAUTH", "ADJUST",
            "INQUIRY", "ACTIVATE", "DEACTIVATE", "RELOAD", "VOID SALE", "VOID RETURN", "VOID AUTH",
            "VOID POSTAUTH", "VOID FORCEAUTH", "VOID WITHDRAWAL", "REVERSAL", "WITHDRAWAL", "ISSUE",
            "CASHOUT", "REPLACE", "MERGE", "REPORTLOST", "REDEEM", "VERIFY", "REACTIVATE",
            "FORCED ISSUE", "FORCED ADD", "UNLOAD", "RENEW", "GETCONVERTDETAIL", "CONVERT",
            "TOKENIZE", "INCREMENTALAUTH", "BALANCEWITHLOCK", "REDEMPTIONWITHUNLOCK", "REWARDS",
            "FINALIZE", "DEPOSIT", "ACCOUNT PAYMENT"};

    /**
     * Names of the payment type codes a report reply carries ("02" is SALE).
     */
    public static final String[] PAYMENT_TYPE_NAMES = PAYMENT_TRANS_TYPE_NAMES;

    /**
     * The names BatchRequest.ParsePaymentType accepts.
     */
    public static final String[] paymentTransTypes = PAYMENT_TRANS_TYPE_NAMES;

    /**
     * The names ReportRequest.ParsePaymentType accepts.
     */
    public static final String[] m = PAYMENT_TRANS_TYPE_NAMES;

    /**
     * Tender types, by PaymentRequest.TenderType. EBT_FOODSTAMP (4), EBT_CASHBENEFIT (5) and EBT
     * (9) share the EBT message; ALL (0) is the message that reads a card before its tender is
     * known.
     */
    public static final String[] TENDER_TYPE_NAMES = {
            "ALL", "CREDIT", "DEBIT", "CHECK", "EBT_FOODSTAMP", "EBT_CASHBENEFIT", "GIFT", "LOYALTY",
            "CASH", "EBT"};

    /**
     * Tender type number to the payment command that carries it.
     */
    public static final String[][] tenderTypeTags = {
            {"0", "T14"}, {"1", "T00"}, {"2", "T02"}, {"3", "T12"}, {"4", "T04"}, {"5", "T04"},
            {"6", "T06"}, {"7", "T08"}, {"8", "T10"}, {"9", "T04"}};

    // ---------------------------------------------------------------- EDC and card types

    /**
     * EDC types, by the EDCType field of the requests; requests send the name itself. (Replies
     * carry two-digit codes instead, which ReportParser maps back to these names.)
     */
    public static final String[] EDC_TYPE_NAMES = {
            "ALL", "CREDIT", "DEBIT", "CHECK", "EBT", "GIFT", "LOYALTY", "CASH"};
    public static final String[] edcTypeNames = EDC_TYPE_NAMES;
    public static final String[] edcTypes = EDC_TYPE_NAMES;
    public static final String[] g = EDC_TYPE_NAMES;

    /**
     * Card types; the card type number (1-based) is the code, sent as two digits. A reply's code 0
     * and code 99 are mapped by the unpackers to UNKNOWN and OTHER.
     */
    public static final String[] CARD_TYPE_NAMES = {
            "VISA", "MASTERCARD", "AMEX", "DINERCLUB", "DISCOVER", "JCB", "ENROUTE", "REVOLUTIONCARD",
            "OTHER", "VISAFLEET", "MASTERCARDFLEET", "FLEETONE", "FLEETWIDE", "FUELMAN", "GASCARD",
            "VOYAGER", "WRIGHTEXPRESS", "UNKNOWN", "INTERAC", "CUP", "MAESTRO", "SINCLAIR"};

    /**
     * The card types a payment reply may name; the last one also stands for code 99.
     */
    public static final String[] cardTypeNames = {
            "VISA", "MASTERCARD", "AMEX", "DINERCLUB", "DISCOVER", "JCB", "ENROUTE", "REVOLUTIONCARD",
            "OTHER"};

    // ---------------------------------------------------------------- management

    /**
     * Management commands, by ManageRequest.TransType - 1.
     */
    public static final String[] MANAGE_TRANS_TYPE_NAMES = {
            "INIT", "GETVAR", "SETVAR", "SHOWDIALOG", "GETSIGNATURE", "SHOWMESSAGE", "CLEARMESSAGE",
            "RESET", "UPDATERESOURCE", "DOSIGNATURE", "DELETEIMAGE", "SHOWTHANKYOU", "REBOOT",
            "GETPINBLOCK", "INPUTACCOUNT", "RESETMSR", "INPUTTEXT", "CHECKFILE", "AUTHORIZECARD",
            "COMPLETEONLINEEMV", "REMOVECARD", "GETEMVTLVDATA", "SETEMVTLVDATA",
            "INPUTACCOUNTWITHEMV", "COMPLETECONTACTLESSEMV", "SETSAFPARAMETERS", "SHOWTEXTBOX",
            "REPRINT", "PRINTER", "SHOWITEM", "CARDINSERTDETECTION", "TOKENADMINISTRATIVE",
            "SHOWDIALOGFORM", "CAMERASCAN", "VASSETMERCHANTPARAMETERS", "VASPUSHDATA", "MIFARECARD",
            "GETPEDINFORMATION", "GETSAFPARAMETERS", "INJECTKEY", "MACCALCULATION", "GETKEYINFO",
            "UPLOADFILE", "DELETEKEY"};

    /**
     * Management command number to its command code. UPDATERESOURCE (9) and UPLOADFILE (43) both
     * send a file in A18 chunks.
     */
    public static final String[][] transTypeTable = {
            {"1", "A00"}, {"2", "A02"}, {"3", "A04"}, {"4", "A06"}, {"5", "A08"}, {"6", "A10"},
            {"7", "A12"}, {"8", "A16"}, {"9", "A18"}, {"10", "A20"}, {"11", "A22"}, {"12", "A24"},
            {"13", "A26"}, {"14", "A28"}, {"15", "A30"}, {"16", "A32"}, {"17", "A36"}, {"18", "A38"},
            {"19", "A40"}, {"20", "A42"}, {"21", "A44"}, {"22", "A46"}, {"23", "A48"}, {"24", "A50"},
            {"25", "A52"}, {"26", "A54"}, {"27", "A56"}, {"28", "A58"}, {"29", "A60"}, {"30", "A62"},
            {"31", "A64"}, {"32", "A66"}, {"33", "A68"}, {"34", "A70"}, {"35", "A72"}, {"36", "A74"},
            {"37", "A76"}, {"38", "A78"}, {"39", "A80"}, {"40", "A82"}, {"41", "A84"}, {"42", "A86"},
            {"43", "A18"}, {"44", "A88"}};

    // ---------------------------------------------------------------- batch

    /**
     * Batch commands, by BatchRequest.TransType - 1.
     */
    public static final String[] BATCH_TRANS_TYPE_NAMES = {
            "BATCHCLOSE", "FORCEBATCHCLOSE", "BATCHCLEAR", "PURGEBATCH", "SAFUPLOAD", "DELETESAFFILE",
            "DELETETRANSACTION"};
    public static final String[] batchTransTypes = BATCH_TRANS_TYPE_NAMES;

    public static final String[][] batchCommands = {
            {"1", "B00"}, {"2", "B02"}, {"3", "B04"}, {"4", "B06"}, {"5", "B08"}, {"6", "B10"},
            {"7", "B12"}};

    // ---------------------------------------------------------------- report

    /**
     * Report commands, by ReportRequest.TransType - 1.
     */
    public static final String[] REPORT_TRANS_TYPE_NAMES = {
            "LOCALTOTALREPORT", "LOCALDETAILREPORT", "LOCALFAILEDREPORT", "HOSTREPORT",
            "HISTORYREPORT", "SAFSUMMARYREPORT", "HOSTDETAILREPORT"};
    public static final String[] p = REPORT_TRANS_TYPE_NAMES;

    public static final String[][] REPORT_TRANS_TYPE_TABLE = {
            {"1", "R00"}, {"2", "R02"}, {"3", "R04"}, {"4", "R06"}, {"5", "R08"}, {"6", "R10"},
            {"7", "R12"}};

    // ---------------------------------------------------------------- pack errors

    /**
     * Text of the negative codes the packers return.
     */
    public static final Map<Integer, String> ERROR_MESSAGES;

    static {
        Map<Integer, String> messages = new HashMap<>();
        messages.put(-995, "FILE PATH ERROR");
        messages.put(-996, "READ DATA ERROR");
        messages.put(-998, "REQUEST IS NULL");
        messages.put(-1000, "TRANS TYPE NOT SET");
        messages.put(-1001, "TENDER TYPE NOT SET");
        messages.put(-1002, "REQUEST NOT SET");
        messages.put(-1003, "TENDER TYPE ERROR");
        messages.put(-1004, "TRANS TYPE ERROR");
        ERROR_MESSAGES = Collections.unmodifiableMap(messages);
    }

    // ---------------------------------------------------------------- unpacker rule codes

    /**
     * Operation column of PaymentResponseUnpacker.fieldRules (stored as value - 1).
     */
    public static final class FieldOperation {
        public static final int plainValue = 1;
        /** take the other field when the value is shorter than 4 characters */
        public static final int accountNumber = 2;
        /** look the code up in cardTypeNames */
        public static final int cardType = 3;
        public static final int balance = 4;
        /** add the other field */
        public static final int requestedAmount = 5;

        private FieldOperation() {
        }
    }

    /**
     * Format column of ReportParser.FIELD_RULES (stored as value - 1).
     */
    public static final class FieldFormat {
        public static final int PLAIN = 1;
        /** take the other field when the value is shorter than 4 characters */
        public static final int ACCOUNT = 2;
        /** look the code up in CARD_TYPE_NAMES */
        public static final int CARD_TYPE = 3;
        public static final int BALANCE = 4;
        /** one Line element per sub-field */
        public static final int LINES = 7;
        /** per-EDC totals */
        public static final int TOTAL = 8;
        /** a non-empty other field replaces the value */
        public static final int FALLBACK = 9;
        /** two-digit EDC code to its name */
        public static final int EDC_TYPE = 10;
        /** payment type code to its name */
        public static final int PAYMENT_TYPE = 11;

        private FieldFormat() {
        }
    }

    /**
     * Type column of BatchResponseUnpacker.fieldRules (stored as value - 1).
     */
    public static final class FieldType {
        public static final int TEXT = 1;
        public static final int LINES = 7;

        private FieldType() {
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * XOR of every char of data; frames take it over the message and ETX.
     */
    public static char lrc(String data) {
        char lrc = 0;
        for (int i = 0; i < data.length(); i++) {
            lrc ^= data.charAt(i);
        }
        return lrc;
    }

    /**
     * True when the last byte of frame is the XOR of the bytes after its first STX (from the
     * start when there is none) up to the byte before it.
     */
    public static boolean checkLrc(List<Byte> frame) {
        if (frame == null || frame.size() < 2) {
            return false;
        }
        int start = frame.indexOf((byte) 0x02) + 1;
        int last = frame.size() - 1;
        if (start >= last) {
            return false;
        }
        byte lrc = 0;
        for (int i = start; i < last; i++) {
            lrc ^= frame.get(i);
        }
        return lrc == frame.get(last);
    }

    /**
     * The two-digit code of a card type number (1-based), "" when out of range.
     */
    public static String getCardType(int cardType) {
        if (cardType < 1 || cardType > CARD_TYPE_NAMES.length) {
            return "";
        }
        return String.format("%02d", cardType);
    }

    /**
     * The two-digit code of a payment transaction type number, "" for UNKNOWN or out of range.
     */
    public static String getPayType(int transType) {
        if (transType < 1 || transType >= PAYMENT_TRANS_TYPE_NAMES.length) {
            return "";
        }
        return String.format("%02d", transType);
    }

    /**
     * The card type number of a name in CARD_TYPE_NAMES (1-based), -1 when unknown. A null name
     * throws.
     */
    public static int parseCardType(String cardType) {
        String name = cardType.trim();
        for (int i = 0; i < CARD_TYPE_NAMES.length; i++) {
            if (name.compareTo(CARD_TYPE_NAMES[i]) == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * The 0-based index of the trimmed name in names, -1 when none matches. A null name throws.
     */
    public static int parsePaymentTransType(String transType, String[] names) {
        String name = transType.trim();
        for (int i = 0; i < names.length; i++) {
            if (name.compareTo(names[i].trim()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The value of the element key in extData, which holds "&lt;Key&gt;value&lt;/Key&gt;" items;
     * "" when extData is null or has no such element.
     */
    public static String readFromExt(String extData, String key) {
        if (extData == null || key == null) {
            return "";
        }
        String open = "<" + key + ">";
        String close = "</" + key + ">";
        int start = extData.indexOf(open);
        if (start < 0) {
            return "";
        }
        start += open.length();
        int end = extData.indexOf(close, start);
        if (end < 0) {
            return "";
        }
        return extData.substring(start, end);
    }

    /**
     * True for the management commands that upload a file (A18).
     */
    public static boolean isUpdateResourceCmd(int transType) {
        String number = Integer.toString(transType);
        for (String[] row : transTypeTable) {
            if (row[0].equals(number)) {
                return "A18".equals(row[1]);
            }
        }
        return false;
    }
}
