/*
 * Decodes a report reply, given as positional string fields, into a ReportResponse that unpack
 * fills in place. unpack scatters the fields into slots through SLOT_MAPS, splits each slot into
 * items, then runs every FIELD_RULES row: it picks an item or a whole slot, formats it, and then
 * sets a response field, adds an ExtData element, or adds a TransTotal element while summing per
 * payment family. Slot 17's key=value items then feed annotated groups and ExtData, the sums
 * replace the per-family counts, and both documents are serialized with their root tags stripped.
 * TAG_NAMES, FIELD_RULES and the switch cases share one tag index.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ExtDataHelper;
import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.poslink.internal.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns the positional fields of a report reply into a ReportResponse, driven by the static tables
 * SLOT_MAPS and FIELD_RULES.
 */
final class ReportParser {
   /**
    * Maps ExtData keys from the reply to the element names used in ExtData. TIC and ADDLRSPDATA
    * are listed so unpack can intercept them before any renaming.
    */
   private static final Map<String, String> TAG_ALIASES = MapBuilder.<String, String>create().put("TABLE", "TableNum").put("GUEST", "GuestNum").put("TICKET", "TicketNum").put("DISAMT", "DisamtNum").put("CHGAMT", "ChgamtNum").put("SIGNSTATUS", "SignStatusNum").put("FPS", "FPSOffline").put("FPSSIGN", "FPSSignStatusNum").put("FPSRECEIPT", "FPSReceiptModeNum").put("REPORTSTATUS", "ReportStatusNum").put("TOKEN", "Token").put("ADDLRSPDATA", "AddlRspData").put("MM_NAME", "MM_Name").put("HOSTECHODATA", "HostEchoData").put("VALCODE", "ValCode").put("USERLANGUAGESTATUS", "UserLanguageStatus").put("GLOBALUID", "GlobalUID").put("TIC", "TIC").getMap();
   /**
    * This is replaced by every call to unpack, so one parser must not unpack two replies at once.
    */
   private ReportParser.ReportFields currentFields = null;
   /**
    * This is indexed by column 0 of FIELD_RULES and by the tag cases in unpack, so entries must
    * never be inserted or reordered. The "" entries have no element name, and their rows write
    * only to response fields.
    */
   static String[] TAG_NAMES = new String[]{"ResultCode", "ResultTxt", "EDCType", "CreditSaleCount", "CreditSaleAmount", "CreditForcedCount", "CreditForcedAmount", "CreditReturnCount", "CreditReturnAmount", "CreditAuthCount", "CreditAuthAmount", "CreditPostAuthCount", "CreditPostAuthAmount", "CreditVoidCount", "CreditVoidAmount", "DebitSaleCount", "DebitSaleAmount", "DebitReturnCount", "DebitReturnAmount", "EBTSaleCount", "EBTSaleAmount", "EBTReturnCount", "EBTReturnAmount", "EBTWithdrawalCount", "EBTWithdrawalAmount", "EBTVoidCount", "EBTVoidAmount", "GiftSaleCount", "GiftSaleAmount", "GiftAuthCount", "GiftAuthAmount", "GiftPostAuthCount", "GiftPostAuthAmount", "GiftActivateCount", "GiftActivateAmount", "GiftIssueCount", "GiftIssueAmount", "GiftReloadCount", "GiftReloadAmount", "GiftReturnCount", "GiftReturnAmount", "GiftForcedCount", "GiftForcedAmount", "GiftCashoutCount", "GiftCashoutAmount", "GiftDeactivateCount", "GiftDeactivateAmount", "GiftVoidCount", "GiftVoidAmount", "GiftAdjustCount", "GiftAdjustAmount", "LoyaltyRedeemCount", "LoyaltyRedeemAmount", "LoyaltyIssueCount", "LoyaltyIssueAmount", "LoyaltyReloadCount", "LoyaltyReloadAmount", "LoyaltyReturnCount", "LoyaltyReturnAmount", "LoyaltyForcedCount", "LoyaltyForcedAmount", "LoyaltyActivateCount", "LoyaltyActivateAmount", "LoyaltyDectivateCount", "LoyaltyDeactivateAmount", "LoyaltyVoidCount", "LoyaltyVoidAmount", "CashSaleCount", "CashSaleAmount", "CashReturnCount", "CashReturnAmount", "CashVoidCount", "CashVoidAmount", "CheckSaleCount", "CheckSaleAmount", "CheckAdjustCount", "CheckAdjustAmount", "CheckVoidCount", "CheckVoidAmount", "TotalRecord", "RecordNumber", "PaymentType", "OrigPaymentType", "HostTraceNum", "BatchNum", "AuthCode", "HostCode", "HostResponse", "Message", "ApprovedAmount", "RemainingBalance", "ExtraBalance", "BogusAccountNum", "CardType", "CvResponse", "RefNum", "ECRRefNum", "Timestamp", "ClerkID", "ShiftID", "ReportType", "CreditCount", "CreditAmount", "DebitCount", "DebitAmount", "EBTCount", "EBTAmount", "GiftCount", "GiftAmount", "LoyaltyCount", "LoyaltyAmount", "CashCount", "CashAmount", "CHECKCount", "CHECKAmount", "PLEntryMode", "PLNameOnCard", "PLCardPresent", "PLZip", "PLPONumber", "PLCustCode", "AmountDue", "TipAmount", "CashBackAmount", "MerchantFee", "TaxAmount", "ExpDate", "EBTType", "VoucherNum", "NewAccountNo", "CVVMessage", "CheckSaleType", "CheckRoutingNum", "CheckNum", "CheckType", "CheckIDType", "CheckIDValue", "Birth", "PhoneNum", "TaxExempt", "TaxExemptID", "TableNum", "GuestNum", "TicketNum", "Line", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "DebitAuthCount", "DebitAuthAmount", "DebitPostAuthCount", "DebitPostAuthAmount", "EBTAuthCount", "EBTAuthAmount", "EBTPostAuthCount", "EBTPostAuthAmount"};
   // for each layout, the slot that every incoming field is copied to
   static int[][] SLOT_MAPS = new int[][]{{-1}, {0, 1, 2, 3, 4, 5, 17}, {-1}, {0, 1, 2, 3, 6, 7, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27}, {-1}, {0, 1, 2, 3, 8, 4, 9, 11, 12, 13}, {-1}, {0, 1, 2, 3, 18, 19, 20, 21}, {-1}, {0, 1, 2, 3, 22, 23, 21, 24}, {-1}, {0, 1, 2, 3, 25, 26}, {-1}, {0, 1, 2, 3, 8, 4, 9, 10, 11, 12, 13, 14, 15, 16, 17, 27, 28, 29}};
   // columns: tag index, slot, position in the slot, value format, 0 to set a response field,
   // enabled flag, and two values whose meaning depends on the format
   static int[][] FIELD_RULES = new int[][]{
      {0, 2, -1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {1, 3, -1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {2, 4, -1, POSLinkCommon.FieldFormat.EDC_TYPE - 1, 0, 1, -1, -1},
      {3, 5, 0, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {4, 5, 1, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {5, 5, 2, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {6, 5, 3, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {7, 5, 4, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {8, 5, 5, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {9, 5, 6, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {10, 5, 7, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {11, 5, 8, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {12, 5, 9, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 0, 1},
      {13, 5, 10, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 0, 1},
      {14, 5, 11, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 0, 1},
      {15, 5, 0, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 1, 2},
      {16, 5, 1, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 1, 2},
      {17, 5, 2, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 1, 2},
      {18, 5, 3, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 1, 2},
      {230, 5, 4, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 1, 2},
      {231, 5, 5, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 1, 2},
      {232, 5, 6, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 1, 2},
      {233, 5, 7, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 1, 2},
      {19, 5, 0, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {20, 5, 1, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {21, 5, 2, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {22, 5, 3, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {23, 5, 4, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {24, 5, 5, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {25, 5, 6, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 2, 4},
      {26, 5, 7, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 2, 4},
      {234, 5, 6, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {235, 5, 7, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {236, 5, 8, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {237, 5, 9, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 2, 4},
      {27, 5, 0, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {28, 5, 1, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {29, 5, 2, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {30, 5, 3, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {31, 5, 4, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {32, 5, 5, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {33, 5, 6, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {34, 5, 7, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {35, 5, 8, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {36, 5, 9, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {37, 5, 10, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {38, 5, 11, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {39, 5, 12, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {40, 5, 13, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {41, 5, 14, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {42, 5, 15, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {43, 5, 16, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {44, 5, 17, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {45, 5, 18, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {46, 5, 19, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {47, 5, 20, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 3, 5},
      {48, 5, 21, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 3, 5},
      {49, 5, 20, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {50, 5, 21, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 3, 5},
      {51, 5, 0, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {52, 5, 1, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {53, 5, 2, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {54, 5, 3, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {55, 5, 4, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {56, 5, 5, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {57, 5, 6, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {58, 5, 7, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {59, 5, 8, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {60, 5, 9, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {61, 5, 10, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {62, 5, 11, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {63, 5, 12, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {64, 5, 13, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 4, 6},
      {65, 5, 14, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 4, 6},
      {66, 5, 15, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 4, 6},
      {67, 5, 0, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 5, 7},
      {68, 5, 1, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 5, 7},
      {69, 5, 2, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 5, 7},
      {70, 5, 3, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 5, 7},
      {71, 5, 4, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 5, 7},
      {72, 5, 5, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 5, 7},
      {73, 5, 0, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 6, 3},
      {74, 5, 1, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 6, 3},
      {75, 5, 2, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 6, 3},
      {76, 5, 3, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 1, 6, 3},
      {77, 5, 4, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 6, 3},
      {78, 5, 5, POSLinkCommon.FieldFormat.TOTAL - 1, 1, 0, 6, 3},
      {79, 6, -1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {80, 7, -1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {81, 9, -1, POSLinkCommon.FieldFormat.PAYMENT_TYPE - 1, 0, 1, -1, -1},
      {82, 10, -1, POSLinkCommon.FieldFormat.PAYMENT_TYPE - 1, 0, 1, -1, -1},
      {83, 8, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {84, 24, -1, POSLinkCommon.FieldFormat.FALLBACK - 1, 0, 1, 8, 5},
      {85, 8, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {86, 8, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {87, 8, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {88, 8, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {178, 8, 6, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {207, 8, 7, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {208, 8, 8, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {206, 8, 9, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {209, 8, 10, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {212, 8, 10, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {218, 8, 11, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {89, 11, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {90, 11, 6, POSLinkCommon.FieldFormat.BALANCE - 1, 0, 1, -1, -1},
      {91, 11, 7, POSLinkCommon.FieldFormat.BALANCE - 1, 0, 1, -1, -1},
      {92, 12, 0, POSLinkCommon.FieldFormat.ACCOUNT - 1, 0, 1, 16, 2},
      {115, 12, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {126, 12, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {127, 12, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {128, 12, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {129, 12, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {93, 12, 6, POSLinkCommon.FieldFormat.CARD_TYPE - 1, 0, 1, -1, -1},
      {116, 12, 7, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {94, 12, 8, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {130, 12, 9, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {117, 12, 10, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {193, 12, 11, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {194, 12, 12, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {228, 12, 13, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {229, 12, 14, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {95, 13, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {96, 13, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {177, 13, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {210, 13, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {211, 13, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {213, 13, 6, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {227, 13, 7, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {97, 21, -1, POSLinkCommon.FieldFormat.FALLBACK - 1, 0, 1, 13, 2},
      {98, 14, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {99, 14, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {100, 20, -1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {101, 22, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {102, 23, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {103, 22, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {104, 23, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {105, 22, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {106, 23, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {107, 22, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {108, 23, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {109, 22, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {110, 23, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {111, 22, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {112, 23, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {113, 22, 6, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {114, 23, 6, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {118, 16, 9, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {119, 15, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {120, 15, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {121, 11, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {122, 11, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {123, 11, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {124, 11, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {125, 11, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {192, 11, 9, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {214, 11, 10, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {215, 11, 11, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {216, 11, 12, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {217, 11, 13, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {131, 16, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {132, 16, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {133, 16, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {134, 16, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {135, 16, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {136, 16, 6, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {137, 16, 7, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {138, 16, 8, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {139, 15, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {140, 15, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 1, 1, -1, -1},
      {144, 19, -1, POSLinkCommon.FieldFormat.LINES - 1, 1, 1, -1, -1},
      {145, 25, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {146, 25, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {147, 25, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {148, 25, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {149, 25, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {150, 25, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {151, 25, 6, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {152, 25, 7, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {161, 25, 8, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {162, 25, 9, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {163, 25, 10, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {164, 25, 11, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {165, 25, 12, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {166, 25, 13, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {167, 25, 14, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {168, 25, 15, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {219, 25, 16, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {220, 25, 17, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {221, 25, 18, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {222, 25, 19, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {153, 26, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {154, 26, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {155, 26, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {156, 26, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {157, 26, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {158, 26, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {159, 26, 6, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {160, 26, 7, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {169, 26, 8, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {170, 26, 9, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {171, 26, 10, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {172, 26, 11, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {173, 26, 12, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {174, 26, 13, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {175, 26, 14, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {176, 26, 15, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {223, 26, 16, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {224, 26, 17, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {225, 26, 18, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {226, 26, 19, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {179, 27, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {180, 27, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {181, 27, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {182, 27, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {183, 27, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {184, 27, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {185, 27, 6, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {186, 27, 7, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {187, 27, 8, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {188, 27, 9, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {189, 27, 10, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {190, 27, 11, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {191, 27, 12, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {195, 28, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {196, 28, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {197, 28, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {198, 28, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {199, 28, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {200, 29, 0, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {201, 29, 1, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {202, 29, 2, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {203, 29, 3, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {204, 29, 4, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1},
      {205, 29, 5, POSLinkCommon.FieldFormat.PLAIN - 1, 0, 1, -1, -1}};

   /**
    * This splits one report reply into a response. layout must index SLOT_MAPS, and fields are
    * taken positionally. defaultEdcType stands in when the reply carries no EDC type, and a
    * negative value means none. The method returns 0 on success and -1 on a table or format error,
    * with the response partly filled.
    */
   public final int unpack(int layout, String[] fields, ReportResponse response, int defaultEdcType) {
      // A fresh ReportFields on each call means nothing from an earlier reply survives in
      // currentFields. After the copy below it holds the raw text of slots 0 to 29. The rule loop
      // does not read it and works from slots and slotItems instead.
      this.currentFields = new ReportParser.ReportFields();
      // There are 32 slots, but only 0 to 29 are split and read by rules. Slot columns in
      // FIELD_RULES must stay below 30.
      String[] slots = new String[32];
      // Fields beyond the layout's map are ignored. Fields the reply does not send leave their
      // slots "".
      int count = fields.length < SLOT_MAPS[layout].length ? fields.length : SLOT_MAPS[layout].length;

      // Every slot starts as "" so that split and length further on never meet null.
      for(int index = 0; index < 32; ++index) {
         slots[index] = "";
      }

      // Example with layout 1, whose map is {0, 1, 2, 3, 4, 5, 17}: fields[0] to fields[5] land in
      // slots 0 to 5, fields[6] lands in slot 17 (the key=value slot), and fields[7] onward are
      // dropped. layout must lie between 0 and 13, because SLOT_MAPS has 14 rows, and every even
      // layout maps to {-1}.
      for(int index = 0; index < count; ++index) {
         int slot;
         // Layouts whose map is {-1} discard every field. Entries outside 0 to 31 are skipped.
         if ((slot = SLOT_MAPS[layout][index]) >= 0 && slot < 32) {
            // The map does not follow slot order. In layout 3, fields[4] to fields[6] go to slots
            // 6 to 8, and fields[7] goes back to slot 4. Every mapped slot is below 30 and is
            // split further on, so fields must hold no null within the mapped range.
            slots[slot] = fields[index];
         }
      }

      // Each ReportFields field k receives slot k and is named after TAG_NAMES[k]. That is not the
      // slot the rules read for that tag. ResultCode here gets slot 0, while the ResultCode rule
      // reads slot 2 and the EDC type rule reads slot 4.
      this.currentFields.ResultCode = slots[0];
      this.currentFields.ResultTxt = slots[1];
      this.currentFields.EDCType = slots[2];
      this.currentFields.CreditSaleCount = slots[3];
      this.currentFields.CreditSaleAmount = slots[4];
      this.currentFields.CreditForcedCount = slots[5];
      this.currentFields.CreditForcedAmount = slots[6];
      this.currentFields.CreditReturnCount = slots[7];
      this.currentFields.CreditReturnAmount = slots[8];
      this.currentFields.CreditAuthCount = slots[9];
      this.currentFields.CreditAuthAmount = slots[10];
      this.currentFields.CreditPostAuthCount = slots[11];
      this.currentFields.CreditPostAuthAmount = slots[12];
      this.currentFields.CreditVoidCount = slots[13];
      this.currentFields.CreditVoidAmount = slots[14];
      this.currentFields.DebitSaleCount = slots[15];
      this.currentFields.DebitSaleAmount = slots[16];
      this.currentFields.DebitReturnCount = slots[17];
      this.currentFields.DebitReturnAmount = slots[18];
      this.currentFields.EBTSaleCount = slots[19];
      this.currentFields.EBTSaleAmount = slots[20];
      this.currentFields.EBTReturnCount = slots[21];
      this.currentFields.EBTReturnAmount = slots[22];
      this.currentFields.EBTWithdrawalCount = slots[23];
      this.currentFields.EBTWithdrawalAmount = slots[24];
      this.currentFields.EBTVoidCount = slots[25];
      this.currentFields.EBTVoidAmount = slots[26];
      this.currentFields.GiftSaleCount = slots[27];
      this.currentFields.GiftSaleAmount = slots[28];
      this.currentFields.GiftAuthCount = slots[29];
      // Each payment family gets a count sum, an amount sum and a found flag. The sums start at 0,
      // so a family that is found but whose items add nothing ends up as "0" rather than keeping
      // its slot value.
      int creditCount = 0;
      int creditAmount = 0;
      int creditFound = -1;
      int debitCount = 0;
      int debitAmount = 0;
      int debitFound = -1;
      int ebtCount = 0;
      int ebtAmount = 0;
      int ebtFound = -1;
      int giftCount = 0;
      int giftAmount = 0;
      int giftFound = -1;
      int loyaltyCount = 0;
      int loyaltyAmount = 0;
      int loyaltyFound = -1;
      int cashCount = 0;
      int cashAmount = 0;
      int cashFound = -1;
      int checkCount = 0;
      int checkAmount = 0;
      int checkFound = -1;
      // Two separate DOM documents are built per call. This one collects ExtData elements from the
      // rules and from slot 17, and the second collects only the totals elements.
      Document extDocument = null;

      try {
         // A failure here is only logged, and extDocument and extRoot stay null.
         extDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      } catch (ParserConfigurationException e) {
         Log.exceptionLog(e);
      }

      // extRoot is the parent of every ExtData element this call adds, including the Line elements
      // and the slot 17 items.
      Element extRoot = null;
      if (extDocument != null) {
         // The root name fixes the tag lengths that the serialization step strips by fixed
         // offsets: 9 characters for the opening tag and 10 for the closing one. Renaming the root
         // means changing those offsets as well.
         extRoot = extDocument.createElement("ExtData");
         extDocument.appendChild(extRoot);
      }

      Document totalDocument = null;

      // The totals document is built in its own try block, so a failure creating one document does
      // not stop the other from being created.
      try {
         // A failure here is only logged, and totalDocument and totalRoot stay null.
         totalDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      } catch (ParserConfigurationException e) {
         Log.exceptionLog(e);
      }

      Element totalRoot = null;
      if (totalDocument != null) {
         // As with ExtData, the serialization step removes this root by fixed offsets of 12 and 13
         // characters, which depend on the exact name "TransTotal".
         totalRoot = totalDocument.createElement("TransTotal");
         totalDocument.appendChild(totalRoot);
      }

      // There is one item array per slot, indexed by the slot column of FIELD_RULES.
      String[][] slotItems = new String[30][];
      // This is a one-character string so it can be passed to split, which treats its argument as
      // a regular expression. 0x1F has no special meaning in a pattern, so it matches literally.
      // The LINES format reuses it.
      String unitSeparator = "" + '\u001f';
      // This is also used by split as a pattern. "=" is not a regex metacharacter, so items break
      // at each literal equals sign.
      String equalsSign = "=";

      // Only slots 0 to 29 get item arrays. Slots 30 and 31 are never split, and no rule reads
      // them.
      for(int index = 0; index < 30; ++index) {
         // Slots 5, 22, 23, 25 and 26 hold number lists joined by "=", and all other slots are
         // split on 0x1F. String.split drops trailing empty strings, so "3=1500==" gives two items
         // and positions 2 and 3 later read as "". An empty slot gives a single item, the empty
         // string.
         if (index != 22 && index != 23 && index != 5 && index != 25 && index != 26) {
            // A slot with no 0x1F becomes a single item 0 holding the full text, so a position-0
            // rule reads the whole slot.
            slotItems[index] = slots[index].split(unitSeparator);
         } else {
            // Slot 22 holds counts and slot 23 holds amounts in the order credit, debit, EBT,
            // gift, loyalty, cash, check, following the rows for tags 101 to 114. Slots 25 and 26
            // carry the counts and amounts for tags 145 to 176 and 219 to 226.
            slotItems[index] = slots[index].split(equalsSign);
         }
      }

      // Rules run in table order, and several rows may read the same slot position. Tags 209 and
      // 212 both take slot 8 item 10. A return of -1 midway leaves every response field set by
      // earlier rows in place.
      for(int rule = 0; rule < FIELD_RULES.length; ++rule) {
         // The value is reset for each row. Without the reset, a row that finds no item would
         // inherit the previous row's text and write it to its own response field.
         String value = "";
         // Rows whose enabled column is 0 are skipped entirely, for example the CreditVoid and
         // EBTVoid totals rows. No response field, ExtData element or sum comes from them.
         if (FIELD_RULES[rule][5] != 0) {
            // Rows with a non-negative position read one item of the split slot. Some disabled
            // rows share a position with an enabled row. In slot 5, position 6 of the EBT rows
            // belongs to the enabled tag 234 row, not the disabled tag 25 row. Positions 20 and 21
            // of the gift rows go to tags 49 and 50, not to 47 and 48.
            if (FIELD_RULES[rule][2] >= 0 && FIELD_RULES[rule][1] >= 0) {
               // A position beyond the items of the slot leaves value "". A short reply therefore
               // yields empty fields instead of an error.
               if (slotItems[FIELD_RULES[rule][1]].length > FIELD_RULES[rule][2]) {
                  // Example: with EDC type CREDIT and slot 5 "3=1500=0=0", the tag 3 row at
                  // position 0 reads "3" and the tag 4 row at position 1 reads "1500".
                  value = slotItems[FIELD_RULES[rule][1]][FIELD_RULES[rule][2]];
               }
            } else {
               // A row with position -1 takes the whole slot, unsplit. A negative slot is a table
               // error and stops the unpack.
               if (FIELD_RULES[rule][1] < 0) {
                  LogStaticWrapper.getLog().e("unpackReport program error");
                  // No row of FIELD_RULES has a negative slot, so this return is reached only
                  // after the table is edited.
                  return -1;
               }

               // The whole-slot rows are tags 0, 1, 2, 79, 80, 81, 82, 84, 97, 100 and 144. Their
               // text may still contain separators, and only the LINES format splits it
               // afterwards.
               value = slots[FIELD_RULES[rule][1]];
            }

            // Column 3 holds a FieldFormat constant minus one, and each case label subtracts the
            // same one. Each label therefore matches exactly the rows built with that constant.
            switch(FIELD_RULES[rule][3]) {
            // BALANCE is used only by the tag 90 and 91 rows, and here it passes values through
            // exactly as PLAIN does.
            case POSLinkCommon.FieldFormat.PLAIN - 1:
            case POSLinkCommon.FieldFormat.BALANCE - 1:
               break;
            // Only the tag 92 row uses this format. It reads slot 12 item 0, with slot 16 item 2
            // as its alternate, and no other row reads that alternate item.
            case POSLinkCommon.FieldFormat.ACCOUNT - 1:
               // This format needs both alternate columns. A row without them aborts with -1, and
               // unlike the other failures nothing is logged.
               if (FIELD_RULES[rule][6] >= 0 && FIELD_RULES[rule][7] >= 0) {
                  String alternate;
                  // The length check lets a short slot 16 produce an empty alternate instead of an
                  // index error.
                  if (slotItems[FIELD_RULES[rule][6]].length > FIELD_RULES[rule][7]) {
                     alternate = slotItems[FIELD_RULES[rule][6]][FIELD_RULES[rule][7]];
                  } else {
                     alternate = "";
                  }

                  // A value shorter than 4 characters gives way to an alternate of at least 4.
                  // Value "12" with alternate "000123" yields "000123". Value "1234" is kept
                  // whatever the alternate is.
                  if (value.length() < 4 && alternate.length() >= 4) {
                     value = alternate;
                  }
                  break;
               }

               // The one ACCOUNT row carries both alternate columns, so with the table as it
               // stands this return is not reached.
               return -1;
            // Only the tag 93 row uses this format. It turns a numeric code from slot 12 item 6
            // into a name from CARD_TYPE_NAMES. An empty item skips the conversion, and "" is then
            // written to response.CardType.
            case POSLinkCommon.FieldFormat.CARD_TYPE - 1:
               if (value.length() != 0) {
                  int code;
                  // Code 0 reads entry 17, so CARD_TYPE_NAMES needs at least 18 entries whenever a
                  // reply sends code 0.
                  if ((code = StringUtils.parseInt(value)) >= 0 && code < POSLinkCommon.CARD_TYPE_NAMES.length) {
                     // Code 0 maps to CARD_TYPE_NAMES[17], a code n from 1 upward maps to
                     // CARD_TYPE_NAMES[n - 1], and 99 maps to CARD_TYPE_NAMES[8]. Any other
                     // non-empty code aborts the unpack.
                     if (code == 0) {
                        value = POSLinkCommon.CARD_TYPE_NAMES[17];
                        break;
                     }

                     // Example: code 1 gives CARD_TYPE_NAMES[0] and code 5 gives
                     // CARD_TYPE_NAMES[4]. The highest code accepted on this path is
                     // CARD_TYPE_NAMES.length - 1.
                     value = POSLinkCommon.CARD_TYPE_NAMES[code - 1];
                     break;
                  }

                  // This is reached only when code is outside 0 to CARD_TYPE_NAMES.length - 1.
                  if (code == 99) {
                     value = POSLinkCommon.CARD_TYPE_NAMES[8];
                     break;
                  }

                  LogStaticWrapper.getLog().e("unpackReport format error");
                  return -1;
               }
               break;
            // Only the tag 144 row uses this format. It reads slot 19 whole and has column 4 set,
            // so no response field is written. A leading 0x1F gives an empty first piece and so an
            // empty Line element, while trailing separators add nothing.
            case POSLinkCommon.FieldFormat.LINES - 1:
               if (value.length() > 0) {
                  // Each 0x1F-separated piece becomes its own Line element in ExtData. The branch
                  // further on skips this format, so the text is not added again as a single
                  // element.
                  String[] lines = value.split(unitSeparator);

                  for(int line = 0; line < lines.length; ++line) {
                     Element element;
                     (element = extDocument.createElement("Line")).appendChild(extDocument.createTextNode(lines[line]));
                     // Line elements are appended in piece order, and always ahead of any slot 17
                     // items, because the rule loop runs before the slot 17 loop.
                     extRoot.appendChild(element);
                  }
               }
               break;
            // For a TOTAL row, the item taken from the "=" split of slot 5 only decides whether
            // the row goes on, and selectField picks the final text. Example: slot 5
            // "3=1500&2=400" with type ALL gives the flat items "3", "1500&2" and "400". The
            // DebitSaleCount row at position 0 sees "3", goes on, and selectField returns "2" from
            // group 1.
            case POSLinkCommon.FieldFormat.TOTAL - 1:
               // The substitution runs only when the item read directly from the slot is
               // non-empty. An empty item stays empty even for ALL, so nothing is looked up in the
               // combined totals for it.
               if (value.length() > 0) {
                  // The rows for tags 0 to 2 come before every totals row in FIELD_RULES, so by
                  // now response.EDCType already holds this reply's EDC name. It is "" when the
                  // reply left that field empty or used an unknown code. Moving those rows later
                  // would make this read a value the caller set.
                  if (response.EDCType.length() > 0) {
                     String edcName;
                     int edcType;
                     // This numbering (CREDIT 1, DEBIT 2, CHECK 3, EBT 4, GIFT 5, LOYALTY 6, CASH
                     // 7, ALL 0) matches column 7 of the totals rows. It is not the two-digit
                     // reply code, where "03" is EBT and "07" is CHECK. The two schemes meet only
                     // through the name string.
                     if ((edcType = (edcName = response.EDCType).compareTo("ALL") == 0 ? 0 : (edcName.compareTo("CREDIT") == 0 ? 1 : (edcName.compareTo("DEBIT") == 0 ? 2 : (edcName.compareTo("CHECK") == 0 ? 3 : (edcName.compareTo("EBT") == 0 ? 4 : (edcName.compareTo("GIFT") == 0 ? 5 : (edcName.compareTo("LOYALTY") == 0 ? 6 : (edcName.compareTo("CASH") == 0 ? 7 : -1)))))))) == -1) {
                        // The tag 2 row writes response.EDCType through the EDC_TYPE format, which
                        // yields only these eight names or "". This error therefore needs a change
                        // to the table before it can be reached.
                        LogStaticWrapper.getLog().e("unpackReport edc type error");
                        return -1;
                     }

                     // Column 7 is the EDC type the row belongs to, column 6 is its group in the
                     // combined totals of slot 5, and column 2 is its position. When a specific
                     // type is requested, rows of other types come back "" and are then dropped
                     // from TransTotal and from the sums.
                     value = selectField(FIELD_RULES[rule][7], edcType, FIELD_RULES[rule][6], value, slots[5], FIELD_RULES[rule][2]);
                     // Example: with EDC name DEBIT (number 2), the DebitSaleCount row, whose
                     // column 7 is 2, keeps its item. Every credit row, whose column 7 is 1,
                     // becomes "", so the credit found flag stays -1.
                     break;
                  }

                  // A negative defaultEdcType means there is no fallback. A non-empty totals item
                  // then aborts the whole unpack with -1.
                  if (defaultEdcType >= 0) {
                     // defaultEdcType uses the same 0 to 7 numbering as column 7. A value of 0
                     // reads the combined totals and 1 keeps only the credit rows. A value above 7
                     // matches no row, so every totals item becomes "" without an error.
                     value = selectField(FIELD_RULES[rule][7], defaultEdcType, FIELD_RULES[rule][6], value, slots[5], FIELD_RULES[rule][2]);
                     break;
                  }

                  LogStaticWrapper.getLog().e("unpackReport edc type missing");
                  return -1;
               }
               break;
            // Two rows use this format. Tag 84 reads slot 24 whole, with slot 8 item 5 as its
            // alternate, and tag 97 reads slot 21 whole, with slot 13 item 2 as its alternate.
            // Example: slot 24 "5" with alternate "12" gives BatchNum "12", and slot 24 "5" with
            // an empty alternate keeps "5".
            case POSLinkCommon.FieldFormat.FALLBACK - 1:
               // Any non-empty alternate replaces the value, even a non-empty one. An empty
               // alternate keeps the original. A row without alternate columns aborts with -1.
               if (FIELD_RULES[rule][6] >= 0 && FIELD_RULES[rule][7] >= 0) {
                  String alternate;
                  if (slotItems[FIELD_RULES[rule][6]].length > FIELD_RULES[rule][7]) {
                     alternate = slotItems[FIELD_RULES[rule][6]][FIELD_RULES[rule][7]];
                  } else {
                     alternate = "";
                  }

                  if (alternate.length() > 0) {
                     value = alternate;
                  }
                  break;
               }

               // The log text names the timestamp even when the failing row is the tag 84 row.
               LogStaticWrapper.getLog().e("unpackReport timestamp error");
               return -1;
            // Only the tag 2 row uses this format, and it reads slot 4 whole.
            case POSLinkCommon.FieldFormat.EDC_TYPE - 1:
               if (value.length() > 0) {
                  String code = value;
                  String name = "";
                  // Only the two-digit codes "00" to "07" are known. Any other non-empty code
                  // becomes "", and for the EDC type that later sends totals to defaultEdcType.
                  if (code.compareTo("00") == 0) {
                     name = "ALL";
                  } else if (code.compareTo("01") == 0) {
                     name = "CREDIT";
                  } else if (code.compareTo("02") == 0) {
                     name = "DEBIT";
                  } else if (code.compareTo("03") == 0) {
                     name = "EBT";
                  } else if (code.compareTo("04") == 0) {
                     name = "GIFT";
                  } else if (code.compareTo("05") == 0) {
                     name = "LOYALTY";
                  } else if (code.compareTo("06") == 0) {
                     name = "CASH";
                  } else if (code.compareTo("07") == 0) {
                     name = "CHECK";
                  }

                  // An unrecognised code such as "08" therefore replaces the raw text with ""
                  // instead of keeping it.
                  value = name;
               }
               break;
            // The tag 81 and 82 rows use this format and read slots 9 and 10 whole. Example: a
            // code that parses to 1 yields the trimmed PAYMENT_TYPE_NAMES[1].
            case POSLinkCommon.FieldFormat.PAYMENT_TYPE - 1:
               if (value.length() > 0) {
                  String code = value;
                  String name = "";
                  int number;
                  // A numeric code indexes PAYMENT_TYPE_NAMES and the name is trimmed. 99 gives
                  // "REVERSAL", and anything else gives "" without failing.
                  if ((number = StringUtils.parseInt(code)) >= 0 && number < POSLinkCommon.PAYMENT_TYPE_NAMES.length) {
                     name = POSLinkCommon.PAYMENT_TYPE_NAMES[number].trim();
                  } else if (number == 99) {
                     name = "REVERSAL";
                  }

                  value = name;
               }
               break;
            // An unknown format code aborts the unpack with -1, whatever the message says.
            default:
               LogStaticWrapper.getLog().e("unpackReport payment type error");
               return -1;
            }

            // A zero in column 4 writes the value to a response field even when it is empty, which
            // clears whatever the field held. Any other value routes non-empty values into ExtData
            // or TransTotal instead.
            if (FIELD_RULES[rule][4] == 0) {
               // Column 0 picks the field and column 1 picks the slot, so two rows may fill
               // different fields from one item. A new scalar tag needs both a FIELD_RULES row and
               // a case here.
               switch(FIELD_RULES[rule][0]) {
               case 0:
                  response.ResultCode = value;
                  break;
               case 1:
                  response.ResultTxt = value;
                  break;
               case 2:
                  response.EDCType = value;
                  break;
               // Tags 79 and 80 copy slots 6 and 7 as they are. Tags 81 and 82 arrive already
               // converted to payment type names.
               case 79:
                  response.TotalRecord = value;
                  break;
               case 80:
                  response.RecordNumber = value;
                  break;
               case 81:
                  response.PaymentType = value;
                  break;
               case 82:
                  response.OrigPaymentType = value;
                  break;
               case 83:
                  response.HostTraceNum = value;
                  break;
               // BatchNum receives the FALLBACK result, so a non-empty slot 8 item 5 takes
               // precedence over slot 24.
               case 84:
                  response.BatchNum = value;
                  break;
               case 85:
                  response.AuthCode = value;
                  break;
               case 86:
                  response.HostCode = value;
                  break;
               case 87:
                  response.HostResponse = value;
                  break;
               case 88:
                  response.Message = value;
                  break;
               case 89:
                  response.ApprovedAmount = value;
                  break;
               case 90:
                  response.RemainingBalance = value;
                  break;
               case 91:
                  response.ExtraBalance = value;
                  break;
               case 92:
                  response.BogusAccountNum = value;
                  break;
               case 93:
                  response.CardType = value;
                  break;
               case 94:
                  response.CvResponse = value;
                  break;
               case 95:
                  response.RefNum = value;
                  break;
               case 96:
                  response.ECRRefNum = value;
                  break;
               // Timestamp likewise takes slot 13 item 2 over slot 21 whenever that item is
               // non-empty.
               case 97:
                  response.Timestamp = value;
                  break;
               case 98:
                  response.ClerkID = value;
                  break;
               case 99:
                  response.ShiftID = value;
                  break;
               case 100:
                  response.ReportType = value;
                  break;
               // Example: slot 22 item 0 "7" sets CreditCount "7" here. If the totals then carry
               // CreditSaleCount 3 and CreditReturnCount 1, the end of unpack replaces it with
               // "4".
               case 101:
                  response.CreditCount = value;
                  break;
               case 102:
                  response.CreditAmount = value;
                  break;
               case 103:
                  response.DebitCount = value;
                  break;
               case 104:
                  response.DebitAmount = value;
                  break;
               case 105:
                  response.EBTCount = value;
                  break;
               case 106:
                  response.EBTAmount = value;
                  break;
               case 107:
                  response.GiftCount = value;
                  break;
               case 108:
                  response.GiftAmount = value;
                  break;
               case 109:
                  response.LoyaltyCount = value;
                  break;
               case 110:
                  response.LoyaltyAmount = value;
                  break;
               case 111:
                  response.CashCount = value;
                  break;
               case 112:
                  response.CashAmount = value;
                  break;
               case 113:
                  response.CHECKCount = value;
                  break;
               case 114:
                  response.CHECKAmount = value;
                  break;
               case 145:
                  response.VisaCount = value;
                  break;
               case 146:
                  response.MasterCardCount = value;
                  break;
               case 147:
                  response.AMEXCount = value;
                  break;
               case 148:
                  response.DinersCount = value;
                  break;
               case 149:
                  response.DiscoverCount = value;
                  break;
               case 150:
                  response.JCBCount = value;
                  break;
               case 151:
                  response.enRouteCount = value;
                  break;
               case 152:
                  response.ExtendedCount = value;
                  break;
               case 153:
                  response.VisaAmount = value;
                  break;
               case 154:
                  response.MasterCardAmount = value;
                  break;
               case 155:
                  response.AMEXAmount = value;
                  break;
               case 156:
                  response.DinersAmount = value;
                  break;
               case 157:
                  response.DiscoverAmount = value;
                  break;
               case 158:
                  response.JCBAmount = value;
                  break;
               case 159:
                  response.enRouteAmount = value;
                  break;
               case 160:
                  response.ExtendedAmount = value;
                  break;
               case 161:
                  response.VisaFleetCount = value;
                  break;
               case 162:
                  response.MasterCardFleetCount = value;
                  break;
               case 163:
                  response.FleetOneCount = value;
                  break;
               case 164:
                  response.FleetwideCount = value;
                  break;
               case 165:
                  response.FuelmanCount = value;
                  break;
               case 166:
                  response.GascardCount = value;
                  break;
               case 167:
                  response.VoyagerCount = value;
                  break;
               case 168:
                  response.WrightExpressCount = value;
                  break;
               case 169:
                  response.VisaFleetAmount = value;
                  break;
               case 170:
                  response.MasterCardFleetAmount = value;
                  break;
               case 171:
                  response.FleetOneAmount = value;
                  break;
               case 172:
                  response.FleetwideAmount = value;
                  break;
               case 173:
                  response.FuelmanAmount = value;
                  break;
               case 174:
                  response.GascardAmount = value;
                  break;
               case 175:
                  response.VoyagerAmount = value;
                  break;
               case 176:
                  response.WrightExpressAmount = value;
                  break;
               case 177:
                  response.InvNum = value;
                  break;
               case 178:
                  response.TransactionIdentifier = value;
                  break;
               // These cases write into nested objects. Rows with column 4 zero assign even empty
               // values, so response.TORResponseInfo, AVSInformation and MOTOECommerce must be
               // non-null before every call.
               case 179:
                  response.TORResponseInfo.RecordType = value;
                  break;
               case 180:
                  response.TORResponseInfo.ReversalTimeStamp = value;
                  break;
               case 181:
                  response.TORResponseInfo.HostResponseCode = value;
                  break;
               case 182:
                  response.TORResponseInfo.HostResponseMessage = value;
                  break;
               case 183:
                  response.TORResponseInfo.HostReferenceNumber = value;
                  break;
               case 184:
                  response.TORResponseInfo.GatewayTransactionID = value;
                  break;
               case 185:
                  response.TORResponseInfo.OrigAmount = value;
                  break;
               case 186:
                  response.TORResponseInfo.MaskedPAN = value;
                  break;
               case 187:
                  response.TORResponseInfo.BatchNo = value;
                  break;
               case 188:
                  response.TORResponseInfo.ReversalAuthCode = value;
                  break;
               case 189:
                  response.TORResponseInfo.OrigTransType = value;
                  break;
               case 190:
                  response.TORResponseInfo.OrigTransDateTime = value;
                  break;
               case 191:
                  response.TORResponseInfo.OrigTransAuthCode = value;
                  break;
               case 192:
                  response.TransactionRemainingAmount = value;
                  break;
               case 193:
                  response.GiftCardType = value;
                  break;
               case 194:
                  response.DebitAccountType = value;
                  break;
               case 195:
                  response.AVSInformation.AVSApprovalCode = value;
                  break;
               case 196:
                  response.AVSInformation.AVSMessage = value;
                  break;
               case 197:
                  response.AVSInformation.ZipCode = value;
                  break;
               case 198:
                  response.AVSInformation.Address = value;
                  break;
               case 199:
                  response.AVSInformation.Address2 = value;
                  break;
               case 200:
                  response.MOTOECommerce.MOTOECommerceMode = value;
                  break;
               case 201:
                  response.MOTOECommerce.TransactionType = value;
                  break;
               case 202:
                  response.MOTOECommerce.SecureType = value;
                  break;
               case 203:
                  response.MOTOECommerce.OrderNumber = value;
                  break;
               case 204:
                  response.MOTOECommerce.Installments = value;
                  break;
               case 205:
                  response.MOTOECommerce.CurrentInstallment = value;
                  break;
               // A TIC item in slot 17 is handled after this loop and overwrites the value set
               // here.
               case 206:
                  response.TransactionIntegrityClass = value;
                  break;
               case 207:
                  response.GatewayTransactionID = value;
                  break;
               case 208:
                  response.HostDetailedMessage = value;
                  break;
               // Tags 209 and 212 read the same slot 8 item, so RetrievalReferenceNumber and
               // IssuerResponseCode receive identical text.
               case 209:
                  response.RetrievalReferenceNumber = value;
                  break;
               case 210:
                  response.PaymentService2000 = value;
                  break;
               case 211:
                  response.AuthorizationResponse = value;
                  break;
               case 212:
                  response.IssuerResponseCode = value;
                  break;
               case 213:
                  response.ECRTransID = value;
                  break;
               case 214:
                  response.ApprovedTipAmount = value;
                  break;
               case 215:
                  response.ApprovedCashBackAmount = value;
                  break;
               case 216:
                  response.ApprovedMerchantFee = value;
                  break;
               case 217:
                  response.ApprovedTaxAmount = value;
                  break;
               case 218:
                  response.PaymentAccountReferenceID = value;
                  break;
               case 219:
                  response.InteracCount = value;
                  break;
               case 220:
                  response.CUPCount = value;
                  break;
               case 221:
                  response.MaestroCount = value;
                  break;
               case 222:
                  response.SinclairCount = value;
                  break;
               case 223:
                  response.InteracAmount = value;
                  break;
               case 224:
                  response.CUPAmount = value;
                  break;
               case 225:
                  response.MaestroAmount = value;
                  break;
               case 226:
                  response.SinclairAmount = value;
                  break;
               case 227:
                  response.HostTimeStamp = value;
                  break;
               case 228:
                  response.HostAccount = value;
                  break;
               case 229:
                  response.HostCardType = value;
                  break;
               // Tag indices with no case here are dropped without any message.
               default:
                  break;
               }
            } else if (value.length() > 0 && FIELD_RULES[rule][5] > 0 && FIELD_RULES[rule][3] != POSLinkCommon.FieldFormat.LINES - 1 && FIELD_RULES[rule][3] != POSLinkCommon.FieldFormat.TOTAL - 1) {
               // Only non-empty values reach this branch, from rows with column 4 set that are
               // neither LINES nor TOTAL, which are the rows for tags 115 to 140. Example: the tag
               // 122 row with slot 11 item 2 "150" appends <TipAmount>150</TipAmount>.
               Element element;
               (element = extDocument.createElement(tagName(FIELD_RULES[rule][0]))).appendChild(extDocument.createTextNode(value));
               extRoot.appendChild(element);
            } else if (value.length() > 0 && FIELD_RULES[rule][5] > 0 && FIELD_RULES[rule][3] == POSLinkCommon.FieldFormat.TOTAL - 1) {
               // Only TOTAL rows get here, so names come from indices 3 to 78 and 230 to 237, all
               // non-empty. The family tests below match by substring in a fixed order, and the
               // first match wins. GiftCashoutAmount contains both "Gift" and "Cash" and goes to
               // the gift sums because Gift is tested first.
               String tag = tagName(FIELD_RULES[rule][0]);
               Element element;
               (element = totalDocument.createElement(tag)).appendChild(totalDocument.createTextNode(value));
               // TransTotal keeps every non-empty totals item as its own element, in table order,
               // whether or not that item feeds a sum.
               totalRoot.appendChild(element);
               // accumulate per-EDC totals; returns and refunds reduce the amount
               if (tag.contains("Credit")) {
                  // The flag is set before parsing, so a family counts as found even if parsing
                  // its only item throws.
                  creditFound = 0;
                  // Every count tag is added, returns included. CreditSaleCount 3 plus
                  // CreditReturnCount 1 gives CreditCount 4. Sums are plain int and wrap silently
                  // on overflow.
                  if (tag.contains("Count")) {
                     try {
                        creditCount += StringUtils.parseInt(value);
                     } catch (Exception e) {
                        Log.exceptionLog(e);
                     }
                  } else if (tag.contains("Amount")) {
                     // Return amounts subtract and CreditAuthAmount is left out; every other
                     // credit amount adds. Sale 1000 plus forced 200 minus return 250 gives 950.
                     if (tag.contains("Return")) {
                        try {
                           // Example: sale 1000 and return 250 give CreditAmount 750, while the
                           // return count is still added on the count side.
                           creditAmount -= StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     } else if (!tag.contains("CreditAuthAmount")) {
                        try {
                           // CreditPostAuthAmount does not contain the string "CreditAuthAmount",
                           // so post-auth amounts are added.
                           creditAmount += StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     }
                  }
               } else if (tag.contains("Debit")) {
                  // Unlike credit, no debit amount is excluded. DebitAuthAmount and
                  // DebitPostAuthAmount both add, and only DebitReturnAmount subtracts.
                  debitFound = 0;
                  if (tag.contains("Count")) {
                     try {
                        debitCount += StringUtils.parseInt(value);
                     } catch (Exception e) {
                        Log.exceptionLog(e);
                     }
                  } else if (tag.contains("Amount")) {
                     if (tag.contains("Return")) {
                        try {
                           // Example: sale 2000 with return 500 gives DebitAmount 1500.
                           debitAmount -= StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     } else {
                        try {
                           debitAmount += StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     }
                  }
               } else if (tag.contains("EBT")) {
                  // EBTWithdrawalAmount, EBTAuthAmount and EBTPostAuthAmount all add, and only
                  // EBTReturnAmount subtracts. The disabled EBTVoid rows never reach this point.
                  ebtFound = 0;
                  if (tag.contains("Count")) {
                     try {
                        ebtCount += StringUtils.parseInt(value);
                     } catch (Exception e) {
                        Log.exceptionLog(e);
                     }
                  } else if (tag.contains("Amount")) {
                     if (tag.contains("Return")) {
                        try {
                           ebtAmount -= StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     } else {
                        try {
                           ebtAmount += StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     }
                  }
               } else if (tag.contains("Gift")) {
                  giftFound = 0;
                  if (tag.contains("Count")) {
                     try {
                        giftCount += StringUtils.parseInt(value);
                     } catch (Exception e) {
                        Log.exceptionLog(e);
                     }
                  } else if (tag.contains("Amount")) {
                     // Return, Reload, Activate and Issue amounts subtract, GiftAuthAmount is
                     // skipped, and the rest add. The match is case-sensitive, so
                     // GiftDeactivateAmount does not contain "Activate" and is added. Sale 1000,
                     // reload 500 and return 200 give 300.
                     if (!tag.contains("Return") && !tag.contains("Reload") && !tag.contains("Activate") && !tag.contains("Issue")) {
                        // Only this exact name is excluded, so GiftPostAuthAmount is still added.
                        if (!tag.equals("GiftAuthAmount")) {
                           try {
                              giftAmount += StringUtils.parseInt(value);
                           } catch (Exception e) {
                              Log.exceptionLog(e);
                           }
                        }
                     } else {
                        try {
                           giftAmount -= StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     }
                  }
               } else if (tag.contains("Loyalty")) {
                  // Loyalty follows the gift rule, except that any tag containing "Auth" is
                  // skipped. No loyalty name in TAG_NAMES contains it. Redeem 800 with issue 300
                  // gives LoyaltyAmount 500.
                  loyaltyFound = 0;
                  if (tag.contains("Count")) {
                     try {
                        loyaltyCount += StringUtils.parseInt(value);
                     } catch (Exception e) {
                        Log.exceptionLog(e);
                     }
                  } else if (tag.contains("Amount")) {
                     if (!tag.contains("Return") && !tag.contains("Reload") && !tag.contains("Activate") && !tag.contains("Issue")) {
                        if (!tag.contains("Auth")) {
                           try {
                              loyaltyAmount += StringUtils.parseInt(value);
                           } catch (Exception e) {
                              Log.exceptionLog(e);
                           }
                        }
                     } else {
                        try {
                           loyaltyAmount -= StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     }
                  }
               } else if (tag.contains("Cash")) {
                  // The Cash test comes after Gift, so only the CashSale and CashReturn tags
                  // arrive here. The cash void rows are disabled.
                  cashFound = 0;
                  if (tag.contains("Count")) {
                     try {
                        cashCount += StringUtils.parseInt(value);
                     } catch (Exception e) {
                        Log.exceptionLog(e);
                     }
                  } else if (tag.contains("Amount")) {
                     if (tag.contains("Return")) {
                        try {
                           cashAmount -= StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     } else {
                        try {
                           cashAmount += StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     }
                  }
               } else if (tag.contains("Check")) {
                  // The check tags are CheckSale, CheckAdjust and the disabled CheckVoid, and none
                  // of them contains "Return", so with this table the subtraction below is not
                  // used. Sale 700 and adjust 50 give CHECKAmount 750.
                  checkFound = 0;
                  if (tag.contains("Count")) {
                     try {
                        checkCount += StringUtils.parseInt(value);
                     } catch (Exception e) {
                        Log.exceptionLog(e);
                     }
                  } else if (tag.contains("Amount")) {
                     if (tag.contains("Return")) {
                        try {
                           checkAmount -= StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     } else {
                        try {
                           checkAmount += StringUtils.parseInt(value);
                        } catch (Exception e) {
                           Log.exceptionLog(e);
                        }
                     }
                  }
               }
            }
         }
      }

      // Slot 17 carries 0x1F-separated "key=value" items, and items without "=" are ignored. The
      // key becomes an XML element name, and createElement rejects names that are not legal XML
      // with a DOMException.
      for(int index = 0; index < slotItems[17].length; ++index) {
         String item;
         int separator;
         // The split is at the first "=", so a value may itself contain "=". "A=b=c" gives key "A"
         // and value "b=c".
         if ((separator = (item = slotItems[17][index]).indexOf("=")) != -1) {
            // Example: item "TABLE=12" gives key "TABLE" and value "12". An item "=5" gives an
            // empty key, and createElement further on throws a DOMException for it. That exception
            // is not caught here, so it leaves unpack with the response partly filled.
            String key = item.substring(0, separator);
            String itemValue = item.substring(separator + 1);
            // Each key is offered to the annotated groups in this order, and the first that
            // accepts it stops the chain. FleetCard is tried last. Whether or not a group accepts
            // it, the item still goes on to ExtData below.
            if (!ExtDataHelper.setAnnotatedField(key, itemValue, response.Restaurant) && !ExtDataHelper.setAnnotatedField(key, itemValue, response.MultiMerchant) && !ExtDataHelper.setAnnotatedField(key, itemValue, response.CardInfo) && !ExtDataHelper.setAnnotatedField(key, itemValue, response.ReportTransInfo) && !ExtDataHelper.setAnnotatedField(key, itemValue, response.ReportEmvTag)) {
               // FleetCard's result is not tested, because nothing comes after it in the chain.
               ExtDataHelper.setAnnotatedField(key, itemValue, response.FleetCard);
            }

            // TIC and ADDLRSPDATA are consumed here and never reach ExtData. Other aliased keys
            // are renamed, for example "TABLE" becomes "TableNum". Keys that are not aliased keep
            // their reply spelling.
            if (TAG_ALIASES.containsKey(key)) {
               if ("TIC".equals(key)) {
                  // This runs after the rule loop, so it overwrites the value the tag 206 row put
                  // in TransactionIntegrityClass.
                  response.TransactionIntegrityClass = itemValue;
                  continue;
               }

               if ("ADDLRSPDATA".equals(key)) {
                  // The continue skips the ExtData element, so this data is exposed only through
                  // response.AddlRspData.
                  unpackAddlRspData(itemValue, response);
                  continue;
               }

               // The renamed key becomes the element name, so "GUEST=4" produces
               // <GuestNum>4</GuestNum>.
               key = TAG_ALIASES.get(key);
            }

            Element element;
            (element = extDocument.createElement(key)).appendChild(extDocument.createTextNode(itemValue));
            // Repeated keys are not merged. Each item appends its own element, in reply order.
            extRoot.appendChild(element);
         }
      }

      // A family's summed values replace CreditCount, CreditAmount and the like, which the slot 22
      // and 23 rules set earlier in this call. This happens only when at least one non-empty
      // totals item of that family was seen. Otherwise the slot values stay.
      if (creditFound != -1) {
         // Integer.toString keeps the sign, so returns larger than sales yield an amount such as
         // "-250".
         response.CreditCount = Integer.toString(creditCount);
         response.CreditAmount = Integer.toString(creditAmount);
      }

      if (debitFound != -1) {
         response.DebitCount = Integer.toString(debitCount);
         response.DebitAmount = Integer.toString(debitAmount);
      }

      if (ebtFound != -1) {
         response.EBTCount = Integer.toString(ebtCount);
         response.EBTAmount = Integer.toString(ebtAmount);
      }

      if (giftFound != -1) {
         response.GiftCount = Integer.toString(giftCount);
         response.GiftAmount = Integer.toString(giftAmount);
      }

      if (loyaltyFound != -1) {
         response.LoyaltyCount = Integer.toString(loyaltyCount);
         response.LoyaltyAmount = Integer.toString(loyaltyAmount);
      }

      if (cashFound != -1) {
         response.CashCount = Integer.toString(cashCount);
         response.CashAmount = Integer.toString(cashAmount);
      }

      if (checkFound != -1) {
         // The check sums land in CHECKCount and CHECKAmount, the same fields that slot 22 and 23
         // item 6 filled earlier.
         response.CHECKCount = Integer.toString(checkCount);
         response.CHECKAmount = Integer.toString(checkAmount);
      }

      // extData stays "" if any step below throws, and the length test further on turns that into
      // an empty response.ExtData.
      String extData = "";
      TransformerFactory factory = TransformerFactory.newInstance();

      try {
         // This enables the JAXP secure-processing feature before the transformer is built. If it
         // is unsupported, setFeature throws TransformerConfigurationException and extData stays
         // "".
         factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
         // newTransformer with no stylesheet gives an identity transform, which writes the DOM out
         // unchanged as XML text.
         Transformer transformer = factory.newTransformer();
         DOMSource source = new DOMSource(extDocument);
         transformer.setOutputProperty("indent", "no");
         // Omitting the declaration makes the output start with "<ExtData>", which the fixed
         // offset of 9 further on relies on.
         transformer.setOutputProperty("omit-xml-declaration", "yes");
         ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
         // The writer encodes to UTF-8, and the bytes are decoded with the same charset, so
         // non-ASCII item text round-trips.
         PrintWriter writer = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));
         StreamResult result = new StreamResult(writer);
         transformer.transform(source, result);
         // The bytes are written and decoded as UTF-8. toString(String) declares
         // UnsupportedEncodingException, which is caught below.
         extData = stream.toString("UTF-8");
      } catch (TransformerConfigurationException e) {
         Log.exceptionLog(e);
      } catch (IllegalArgumentException e) {
         // setOutputProperty throws IllegalArgumentException for a property the transformer does
         // not support, and that case ends with extData "".
         Log.exceptionLog(e);
      } catch (TransformerException e) {
         Log.exceptionLog(e);
      } catch (UnsupportedEncodingException e) {
         Log.exceptionLog(e);
      }

      // strip the surrounding <ExtData> and </ExtData> tags
      if (extData.length() < 19) {
         // An empty root serializes as "<ExtData/>", which is 10 characters and lands here. So
         // does a failed transform, which leaves extData "".
         response.ExtData = "";
      } else {
         // "<ExtData>" is 9 characters and "</ExtData>" is 10. For example,
         // "<ExtData><A>1</A></ExtData>" becomes "<A>1</A>".
         response.ExtData = extData.substring(9, extData.length() - 10);
      }

      // The totals document goes through the same serialize-and-strip steps, using its own factory
      // and transformer.
      String transTotal = "";
      TransformerFactory totalFactory = TransformerFactory.newInstance();

      try {
         factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
         Transformer transformer = totalFactory.newTransformer();
         DOMSource source = new DOMSource(totalDocument);
         transformer.setOutputProperty("indent", "no");
         // As with ExtData, omitting the declaration keeps "<TransTotal>" at the start, where the
         // offset of 12 expects it.
         transformer.setOutputProperty("omit-xml-declaration", "yes");
         ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
         // This writer names no charset, so encoding and the later decode both follow the platform
         // default.
         PrintWriter writer = new PrintWriter(stream);
         StreamResult result = new StreamResult(writer);
         transformer.transform(source, result);
         // The bytes are decoded with the platform default charset.
         transTotal = stream.toString();
      } catch (TransformerConfigurationException e) {
         Log.exceptionLog(e);
      } catch (IllegalArgumentException e) {
         Log.exceptionLog(e);
      } catch (TransformerException e) {
         Log.exceptionLog(e);
      }

      // strip the surrounding <TransTotal> and </TransTotal> tags
      if (transTotal.length() < 25) {
         // An empty root serializes as "<TransTotal/>", which is 13 characters and shorter than
         // the 25 needed for both tags.
         response.TransTotal = "";
      } else {
         // "<TransTotal>" is 12 characters and "</TransTotal>" is 13.
         // "<TransTotal><X>5</X></TransTotal>" becomes "<X>5</X>".
         response.TransTotal = transTotal.substring(12, transTotal.length() - 13);
      }

      // Returning 0 means every enabled rule passed. Serialization failures are only logged and
      // leave ExtData or TransTotal "".
      return 0;
   }

   /**
    * Called only for an ADDLRSPDATA item from slot 17, this writes into response.AddlRspData in
    * place, so that object must be non-null. Example: "5", then 0x1E, then "ABC" sets ACI "5" and
    * TransID "ABC".
    */
   private static void unpackAddlRspData(String data, ReportResponse response) {
      // Subfields are separated by 0x1E and mapped by position, ACI first. Parts past index 24 are
      // ignored, and trailing empty parts are dropped by split.
      String separator = "\u001e";
      // The contains check chooses between the positional split and storing the whole text. One
      // 0x1E is enough to split, even when one side of it is empty.
      if (data.contains(separator)) {
         // split treats the one-character string as a pattern, and 0x1E matches itself literally.
         // A leading separator yields an empty first part, which writes "" to ACI.
         String[] parts = data.split(separator);

         for(int index = 0; index < parts.length; ++index) {
            // Fields are mapped by index, so each subfield must stay in its position. An empty
            // middle part writes "" to its field instead of being skipped.
            switch(index) {
            case 0:
               response.AddlRspData.ACI = parts[index];
               break;
            case 1:
               response.AddlRspData.TransID = parts[index];
               break;
            case 2:
               response.AddlRspData.CardLevelResult = parts[index];
               break;
            case 3:
               response.AddlRspData.SourceReasonCode = parts[index];
               break;
            case 4:
               response.AddlRspData.BankNetData = parts[index];
               break;
            case 5:
               response.AddlRspData.POSEntryModeChg = parts[index];
               break;
            case 6:
               response.AddlRspData.TranEditErrCode = parts[index];
               break;
            case 7:
               response.AddlRspData.DiscProcCode = parts[index];
               break;
            case 8:
               response.AddlRspData.DiscPOSEntry = parts[index];
               break;
            case 9:
               response.AddlRspData.DiscRespCode = parts[index];
               break;
            case 10:
               response.AddlRspData.POSData = parts[index];
               break;
            case 11:
               response.AddlRspData.DiscTransQualifier = parts[index];
               break;
            case 12:
               response.AddlRspData.DiscNRID = parts[index];
               break;
            case 13:
               response.AddlRspData.TrnmsnDateTime = parts[index];
               break;
            case 14:
               response.AddlRspData.OrigSTAN = parts[index];
               break;
            case 15:
               response.AddlRspData.CVVErrorCode = parts[index];
               break;
            case 16:
               response.AddlRspData.XCodeResp = parts[index];
               break;
            case 17:
               response.AddlRspData.AthNtwkID = parts[index];
               break;
            case 18:
               response.AddlRspData.TermEntryCapablt = parts[index];
               break;
            case 19:
               response.AddlRspData.POSEntryMode = parts[index];
               break;
            case 20:
               response.AddlRspData.ServCode = parts[index];
               break;
            case 21:
               response.AddlRspData.SpendQInd = parts[index];
               break;
            case 22:
               response.AddlRspData.WltID = parts[index];
               break;
            case 23:
               response.AddlRspData.LocalDateTime = parts[index];
               break;
            case 24:
               response.AddlRspData.EMVTags = parts[index];
               break;
            default:
               break;
            }
         }
         // Returning here keeps the whole-text path below from overwriting ACI with the unsplit
         // data.
         return;
      }

      // Data without a separator is stored whole as ACI and the other fields are left untouched.
      response.AddlRspData.ACI = data;
   }

   // For ALL the total is read from the combined totals; otherwise the value is kept only for its own EDC type
   private static String selectField(int edcType, int requestedEdcType, int group, String value, String allTotals, int position) {
      // Column 6 of the totals rows gives the group order in slot 5: credit 0, debit 1, EBT 2,
      // gift 3, loyalty 4, cash 5 and check 6.
      String result = "";
      // For ALL, slot 5 is split on "&" into up to 7 groups, one per EDC type, and each group is
      // split on "=". With allTotals "3=1500&2=400", group 1 and position 1 give "400".
      if (requestedEdcType == 0) {
         String groupSeparator = "&";
         String itemSeparator = "=";
         String[] defaults = new String[]{"", "", "", "", "", "", ""};
         // Trailing empty groups vanish in the split, so "3=1500&&" yields one group, and groups 1
         // to 6 become empty arrays below.
         String[] groups = allTotals.split(groupSeparator);
         String[][] groupItems = new String[7][];

         // Groups the reply leaves out become empty arrays, so their positions read "".
         for(int index = 0; index < 7; ++index) {
            if (index < groups.length) {
               // Inside a group, items follow column 2 of that family's rows. The gift group, for
               // example, runs from position 0 to 21.
               groupItems[index] = groups[index].split(itemSeparator);
            } else {
               groupItems[index] = new String[0];
            }
         }

         // A group index of 7 or more, or a position past the group's items, yields "".
         if (group < 7 && position < groupItems[group].length) {
            result = groupItems[group][position];
         }

         return result;
      }

      // When a specific type is requested, the value survives only for a row of that same type.
      // Every other row gets "".
      if (requestedEdcType == edcType) {
         // The incoming value is the flat slot 5 item, so for a specific type TransTotal receives
         // that item unchanged.
         return value;
      }

      return result;
   }

   /**
    * Maps a tag index to the element name used in ExtData or TransTotal. The index must be zero or
    * more.
    */
   private static String tagName(int index) {
      String name = "";
      // Indices past the table give "". Names are trimmed before use.
      if (index >= TAG_NAMES.length) {
         return name;
      }

      // Trimming means padded entries in TAG_NAMES still give element names without surrounding
      // spaces.
      return TAG_NAMES[index].trim();
   }

   /**
    * Holds the raw text of slots 0 to 29 by position, in the order unpack copies them. No
    * conversion is applied.
    */
   final class ReportFields {
      /**
       * ReportFields is an inner class, so each instance belongs to the ReportParser that created
       * it. Its fields mirror TAG_NAMES 0 to 29 and are set from the slots with the same numbers.
       */
      public String ResultCode;
      public String ResultTxt;
      public String EDCType;
      public String CreditSaleCount;
      public String CreditSaleAmount;
      public String CreditForcedCount;
      public String CreditForcedAmount;
      public String CreditReturnCount;
      public String CreditReturnAmount;
      public String CreditAuthCount;
      public String CreditAuthAmount;
      public String CreditPostAuthCount;
      public String CreditPostAuthAmount;
      public String CreditVoidCount;
      public String CreditVoidAmount;
      public String DebitSaleCount;
      public String DebitSaleAmount;
      public String DebitReturnCount;
      public String DebitReturnAmount;
      public String EBTSaleCount;
      public String EBTSaleAmount;
      public String EBTReturnCount;
      public String EBTReturnAmount;
      public String EBTWithdrawalCount;
      public String EBTWithdrawalAmount;
      public String EBTVoidCount;
      public String EBTVoidAmount;
      public String GiftSaleCount;
      public String GiftSaleAmount;
      public String GiftAuthCount;

      /**
       * Every field starts as "" instead of null.
       */
      ReportFields() {
         this.ResultCode = "";
         this.ResultTxt = "";
         this.EDCType = "";
         this.CreditSaleCount = "";
         this.CreditSaleAmount = "";
         this.CreditForcedCount = "";
         this.CreditForcedAmount = "";
         this.CreditReturnCount = "";
         this.CreditReturnAmount = "";
         this.CreditAuthCount = "";
         this.CreditAuthAmount = "";
         this.CreditPostAuthCount = "";
         this.CreditPostAuthAmount = "";
         this.CreditVoidCount = "";
         this.CreditVoidAmount = "";
         this.DebitSaleCount = "";
         this.DebitSaleAmount = "";
         this.DebitReturnCount = "";
         this.DebitReturnAmount = "";
         this.EBTSaleCount = "";
         this.EBTSaleAmount = "";
         this.EBTReturnCount = "";
         this.EBTReturnAmount = "";
         this.EBTWithdrawalCount = "";
         this.EBTWithdrawalAmount = "";
         this.EBTVoidCount = "";
         this.EBTVoidAmount = "";
         this.GiftSaleCount = "";
         this.GiftSaleAmount = "";
         this.GiftAuthCount = "";
      }
   }
}
