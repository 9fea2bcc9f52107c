/*
 * Turns the positional fields of a payment reply into a PaymentResponse. unpackPayment first
 * places the incoming strings into 23 slots according to the fieldIndexes row for the command, and
 * splits each slot on the 0x1F unit separator. It then walks the fieldRules table: each rule picks
 * a slot or sub-item, transforms it by its operation code, and either stores it on a
 * PaymentResponse field or adds it as a named element to an XML ExtData document. KEY=VALUE items
 * from slot 12 are then offered to the response's annotated sub-objects, renamed through
 * tagAliases and added to that document, which is serialized and stored without its root tags.
 * unpackAddlRspData fills the AddlRspData sub-object from one record-separated value, and the
 * fields member is rebuilt on every call.
 */
package com.pax.poslink;

import com.pax.poslink.POSLinkCommon.FieldOperation;
import com.pax.poslink.internal.ExtDataHelper;
import com.pax.poslink.internal.MapBuilder;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 * @exclude
 */
final class PaymentResponseUnpacker {
	/**
	 * Holds the slot values of the last unpackPayment call under readable names; each field starts
	 * empty, and in the code here only authCode through resultTxt and lastField are assigned, from
	 * slots 0 to 15 and 22.
	 */
	final class ResponseFields {
		@SuppressWarnings("all") public String authCode = "";
		@SuppressWarnings("all") public String approvedAmount = "";
		@SuppressWarnings("all") public String avsResponse = "";
		@SuppressWarnings("all") public String bogusAccountNum = "";
		@SuppressWarnings("all") public String cardType = "";
		@SuppressWarnings("all") public String cvResponse = "";
		@SuppressWarnings("all") public String hostCode = "";
		@SuppressWarnings("all") public String hostResponse = "";
		@SuppressWarnings("all") public String message = "";
		@SuppressWarnings("all") public String refNum = "";
		@SuppressWarnings("all") public String rawResponse = "";
		@SuppressWarnings("all") public String remainingBalance = "";
		@SuppressWarnings("all") public String extraBalance = "";
		@SuppressWarnings("all") public String requestedAmount = "";
		@SuppressWarnings("all") public String resultCode = "";
		@SuppressWarnings("all") public String resultTxt = "";
		@SuppressWarnings("all") public String unusedField1 = "";     //  edcType
		@SuppressWarnings("all") public String unusedField2 = "";    //   maskedPan
		@SuppressWarnings("all") public String unusedField3 = "";
		@SuppressWarnings("all") public String unusedField4 = "";
		@SuppressWarnings("all") public String unusedField5 = "";
		@SuppressWarnings("all") public String unusedField6 = "";
		@SuppressWarnings("all") public String lastField = "";
	}

		
	/**
	 * Element names for ExtData, indexed by the uniq index in column 0 of fieldRules. A rule whose
	 * value goes to ExtData looks its tag up here, so its index must lie inside this array of 86
	 * names; an index past the end leaves the element name empty, which createElement rejects with
	 * a DOMException.
	 */
	static String[] fieldNames = {
		"AuthCode",                     // index 0
		"ApprovedAmount",               // index 1
		"AvsResponse",                  // index 2
		"BogusAccountNum",              // index 3
		"CardType",                     // index 4
		"CvResponse",                   // index 5
		"HostCode",                     // index 6
		"HostResponse",                 // index 7
		"Message",                      // index 8
		"RefNum",                       // index 9
		"RawResponse",                  // index 10
		"RemainingBalance",             // index 11
		"ExtraBalance",                 // index 12
		"RequestedAmount",              // index 13
		"ResultCode",                   // index 14
		"ResultTxt",                    // index 15
		"Timestamp",                    // index 16
		"SignatureResponse",            // index 17
		"PLCardPresent",                // index 18
		"PLStreet",                     // index 19
		"PLEntryMode",                  // index 20
		"PLNameOnCard",                 // index 21
		"PLZip",                        // index 22
		"PLPONumber",                   // index 23
		"PLCustCode",                   // index 24
		"AmountDue",                    // index 25
		"TipAmount",                    // index 26
		"CashBackAmount",               // index 27
		"MerchantFee",                  // index 28
		"TaxAmount",                    // index 29
		"ExpDate",                      // index 30
		"EBTType",                      // index 31
		"VoucherNum",                   // index 32
		"NewAccountNo",                 // index 33
		"CVVMessage",                   // index 34
		"CheckSaleType",                // index 35
		"CheckRoutingNum",              // index 36
		"CheckNum",                     // index 37
		"CheckType",                    // index 38
		"CheckIDType",                  // index 39
		"CheckIDValue",                 // index 40
		"Birth",                        // index 41
		"PhoneNum",                     // index 42
		"ECRRefNum",                    // index 43
		"AVSMessage",                   // index 44
		"TaxExempt",                    // index 45
		"TaxExemptID",                  // index 46
		"MOTOECommerceMode",            // index 47
		"MOTOECommerceTransType",       // index 48
		"ECommerceSecureType",          // index 49
		"MOTOECommerceOrderNum",        // index 50
		"Installments",                 // index 51
		"CurrentInstallment",           // index 52
		"HostTraceNum",                 // index 53 (available in extra response)
		"BatchNum",                     // index 54 (available in extra response)
		"InvNum",                       // index 55 (available in extra response)
		"TransactionIdentifier",        // index 56 (available in extra response)
		"ServiceFee",                   // index 57 (available in extra response)
		"ZipCode",                      // index 58 (available in extra response)
		"Address1",                     // index 59 (available in extra response)
		"Address2",                     // index 60 (available in extra response)
		"MerchantTaxID",                // index 61 (available in extra response)
		"DestinationZipCode",           // index 62 (available in extra response)
		"ProductDescription",           // index 63 (available in extra response)
		"VASCode",                      // index 64
		"VASData",      	    		// index 65
		"NDEFData",	      				// index 66
		"RecordType",      				// index 67
		"ReversalTimeStamp", 			// index 68
		"HostResponseCode", 		 	// index 69
		"HostResponseMessage",		    // index 70
		"HostReferenceNumber", 			// index 71
		"GatewayTransactionID", 			// index 72
		"OrigAmount",              		// index 73
		"MaskedPAN",              		// index 74
		"BatchNo",              			// index 75
		"ReversalAuthCode",              // index 76
		"OrigTransType",              	// index 77
		"OrigTransDateTime",            	// index 78
		"OrigTransAuthCode",            	// index 79
		"GiftCardType", 					// index 80
		"TransactionRemainingAmount", 	// index 81
		"DebitAccountType",         		// index 82
		"TranIntgClass",					// index 83
		"GateWayTransaction",			// index 84
		"HostDetailedMessage",			// index 85
	};
	
	/**
	 * One row per command code, indexed by the cmd argument, so cmd must lie between 0 and 15.
	 * Entry k names the slot (0 to 22) that receives incoming field k, and -1 or any value outside
	 * that range drops the field. Rows holding only -1 copy nothing, leaving every slot empty. For
	 * example, row 13 sends incoming field 7 to slot 13 and field 8 to slot 8, and row 15 sends
	 * fields 4 and 5 to slots 16 and 17, which become EDCType and MaskedPAN.
	 */
	static int[][] fieldIndexes = {
		/* 0 */   { -1 },
		/* 1 */   { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 21, 22 },
		/* 2 */   { -1 },
		/* 3 */   { 0, 1, 2, 3, 4, 5, 6, 7, 8,          12,     14, 15,     22 },
		/* 4 */   { -1 },
		/* 5 */   { 0, 1, 2, 3, 4, 5, 6, 7, 8,          12,     14, 15,     22 },
		/* 6 */   { -1 },
		/* 7 */   { 0, 1, 2, 3, 4, 5, 6, 7, 8,          12,     14, 15,     22 },
		/* 8 */   { -1 },
		/* 9 */   { 0, 1, 2, 3, 4, 5, 6, 7, 8,          12,     14, 15,     22 },
		/* 10 */  { -1 },
		/* 11 */  { 0, 1, 2, 3, 4, 5, 6,    8,          12,     14, 15,     22 },
		/* 12 */  { -1 },
		/* 13 */  { 0, 1, 2, 3, 4, 5, 6,       13,8,     12,     14, 15,     22 },
		/* 14 */  { -1 },
		/* 15 */  { 0, 1, 2, 3, 16, 17, 18, 19, 20 },
		
	};
	
	/**
	 * Replaced with a new instance at the start of each unpackPayment call, so two calls running
	 * at once on one instance would overwrite each other's object.
	 */
	private ResponseFields fields = null;
	//  Operation codes for fields
	//  0 = Use the value directly
	//  1 = Take the other field if the value is shorter than 4 characters
	//  2 = Look the value up in the card type table
	//  3 = Use the value directly
	//  4 = Add the value of the other field
	//  5 = Map the host status letter
	static int[][] fieldRules = {
		/* uniq index, field group, field index, operation, sidefile, how to present, othr grp, othr idx */
		{ 10, -1,-1,  FieldOperation.plainValue-1,          0,           0,          -1,-1},  ///   RawResponse
		{ 17, -1,-1,  FieldOperation.plainValue-1,          1,           0,          -1,-1},  ///   SignatureResponse
		{ 19, -1,-1,  FieldOperation.plainValue-1,          1,           0,          -1,-1},  ///   PLStreet
		{ 14,  2,-1,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   ResultCode
		{ 15,  3,-1,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   ResultTxt
		{  7,  4, 0,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   HostResponse
		{  8,  4, 1,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   Message             
		{  0,  4, 2,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   AuthCode
		{  6,  4, 3,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   HostCode
		{ 53,  4, 4,  FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   HostTraceNum *
		{ 54,  4, 5,  FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   BatchNum *
		{ 56,  4, 6,  FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   TransactionIdentifier *
		{ 84,  4, 7,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   GatewayTransactionID *
		{ 85,  4, 8,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   HostDetailedMessage *
		{ 83,  4, 9,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   TransactionIntegrityClass *
		{ 86,  4,10,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   RetrievalReferenceNumber *
		{ 89,  4,11,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   IssuerResponseCode *
		{ 95,  4,12,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   PaymentAccountReferenceID *
		{  1,  6,0,   FieldOperation.plainValue-1,		  0,		   1,          -1,-1},  ///   ApprovedAmount
		{ 13,  6,0,   FieldOperation.requestedAmount-1,		  0,		   1,          6,1 },   ///   RequestedAmount value and control
		{ 25,  6,1,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   AmountDue
		{ 26,  6,2,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   TipAmount*
		{ 27,  6,3,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   CashBackAmount
		{ 28,  6,4,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   MerchantFee*
		{ 29,  6,5,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   TaxAmount*
		{ 11,  6,6,   FieldOperation.balance-1,          0,		   1,          -1,-1},  ///   RemainingBalance
		{ 12,  6,7,   FieldOperation.balance-1,          0,		   1,          -1,-1},  ///   ExtraBalance
		{ 57,  6,8,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   ServiceFee
		{ 81,  6,9,   FieldOperation.plainValue-1,          0,		   1,          -1,-1},  ///   TransactionRemainingAmount *
		{ 91,  6,10,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   ApprovedTipAmount *
		{ 92,  6,11,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   ApprovedCashBackAmount *
		{ 93,  6,12,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   ApprovedMerchantFee *
		{ 94,  6,13,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   ApprovedTaxAmount *
		{  3,  7,0,   FieldOperation.accountNumber-1,          0,		   1,          13,2},   ///   BogusAccountNum and type
		{ 20,  7,1,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   PLEntryMode     
		{ 30,  7,2,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},	  ///   ExpDate
		{ 31,  7,3,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   EBTType
		{ 32,  7,4,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   VoucherNumber             
		{ 33,  7,5,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   NewAccountNum            
		{  4,  7,6,   FieldOperation.cardType-1,          0,		   1,          -1,-1},	  ///   CardType
		{ 21,  7,7,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   PLNameOnCard
		{  5,  7,8,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   CvResponse
		{ 34,  7,9,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   CVV Message
		{ 18,  7,10,  FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   PLCardPresent
		{ 80,  7,11,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   GiftCardType *
		{ 82,  7,12,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   DebitAccountType *
		{ 98,  7,13,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   HostAccount *
		{ 99,  7,14,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   HostCardType *
		{ 101, 7,15,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   Track1 data *
		{ 102, 7,16,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   Track2 data *
		{ 103, 7,17,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   Track3 data *
		{  9,  8,0,   FieldOperation.plainValue-1,          0,		   1,          -1,-1},	  ///   RefNum
		{ 43,  8,1,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},	  ///   ECRRfNum             
		{ 16,  8,2,   FieldOperation.plainValue-1,          0,		   1,          -1,-1},	  ///   Timestamp
		{ 55,  8,3,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   InvNum *
		{ 87,  8,4,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   PaymentService2000 *
		{ 88,  8,5,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   AuthorizationResponse *
		{ 90,  8,6,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   EcrTransID *
		{ 97,  8,7,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   HostTimeStamp *
		{  2,  9,0,   FieldOperation.plainValue-1,		  0,		   1,          -1,-1},  ///   AvsResponse
		{ 44,  9,1,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   AVSMessage
		{ 58,  9,2,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   ZipCode
		{ 59,  9,3,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   Address1
		{ 60,  9,4,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   Address2
		{ 23, 10,0,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   PLPONumber
		{ 24, 10,1,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   PLCustCode
		{ 45, 10,2,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   TaxExempt
		{ 46, 10,3,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   TaxExemptID
		{ 61, 10,4,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   MerchantTaxID
		{ 62, 10,5,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   DestinationZipCode
		{ 63, 10,6,   FieldOperation.plainValue-1,          1,		   1,          -1,-1},  ///   ProductDescription	
		{ 47, 11,0,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   MOTOECommerceMode
		{ 48, 11,1,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   MOTOECommerceTransType
		{ 49, 11,2,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   ECommerceSecureType
		{ 50, 11,3,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   MOTOECommerceOrderNum
		{ 51, 11,4,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   Installments
		{ 52, 11,5,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   CurrentInstallment
		{ 35, 13,0,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   CheckSaleType
		{ 36, 13,1,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   CheckRoutingNum
		{ 37, 13,3,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///  CheckNum
		{ 38, 13,4,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   CheckType
		{ 39, 13,5,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   CheckIDType
		{ 40, 13,6,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   CheckIDValue
		{ 41, 13,7,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   Birth
		{ 42, 13,8,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   PhoneNum
		{ 22, 13,9,   FieldOperation.plainValue-1,          1,           1,          -1,-1},  ///   PLZip
		{ 64, 14,0,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   VASCode
		{ 65, 14,1,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   VASData
		{ 66, 14,2,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   NDEFData
		{ 67, 15,0,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   RecordType
		{ 68, 15,1,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   ReversalTimeStamp
		{ 69, 15,2,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   HostResponseCode
		{ 70, 15,3,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   HostResponseMessage
		{ 71, 15,4,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   HostReferenceNumber
		{ 72, 15,5,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   GatewayTransactionID
		{ 73, 15,6,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   OrigAmount
		{ 74, 15,7,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   MaskedPAN
		{ 75, 15,8,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   BatchNo
		{ 76, 15,9,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   ReversalAuthCode
		{ 77, 15,10,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   OrigTransType
		{ 78, 15,11,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   OrigTransDateTime
		{ 79, 15,12,  FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   OrigTransAuthCode
		{100, 22,0,   FieldOperation.plainValue-1,          0,           1,          -1,-1},  ///   Host credential info HostTID*
	};
	
	/**
	 * Fills pr from the positional reply fields for command cmd and returns 0. It returns -1 when
	 * a rule's group or companion reference is negative, an operation code is unknown, or a card
	 * type code is out of range. On -1, pr is left partly filled and its ExtData is not set.
	 * tenderType only affects the host-status-letter operation.
	 */
	final public int unpackPayment(int cmd, String[] fieldss, PaymentResponse pr, int tenderType) {
		fields = new ResponseFields();
		// 23 slots, matching the highest slot number 22 that any fieldIndexes row or rule group
		// uses; every slot starts empty, so an absent field reads as an empty string rather than
		// null.
		String[] fieldsOut = new String[23];
		int index = 0;
		int k = 0;
		// Only the shorter of the two lengths is walked, so extra incoming fields are ignored and
		// missing ones leave their slots empty; for example, 5 incoming fields against row 1 (17
		// entries) fill only slots 0 to 4.
		int size = fieldss.length < fieldIndexes[cmd].length ? fieldss.length : fieldIndexes[cmd].length;
		for (k = 0; k < 23; k++) {
			fieldsOut[k] = "";
		}
		for (k = 0; k < size; k++) {
			index = fieldIndexes[cmd][k];
			// Negative placeholders such as the -1 rows, and any value above 22, are skipped
			// instead of indexing outside fieldsOut.
			if ((index >= 0) && (index < 23)) {
				fieldsOut[index] = fieldss[k];
			}
		}
		// The named copies keep each slot's raw text, before any rule splits or transforms it.
		fields.authCode = fieldsOut[0];
		fields.approvedAmount = fieldsOut[1];
		fields.avsResponse = fieldsOut[2];
		fields.bogusAccountNum = fieldsOut[3];
		fields.cardType = fieldsOut[4];
		fields.cvResponse = fieldsOut[5];
		fields.hostCode = fieldsOut[6];
		fields.hostResponse = fieldsOut[7];
		fields.message = fieldsOut[8];
		fields.refNum = fieldsOut[9];
		fields.rawResponse = fieldsOut[10];
		fields.remainingBalance = fieldsOut[11];
		fields.extraBalance = fieldsOut[12];
		fields.requestedAmount = fieldsOut[13];
		fields.resultCode = fieldsOut[14];
		fields.resultTxt = fieldsOut[15];
		// Slots 16, 17 and 21 go straight onto the response; no rule in fieldRules reads these
		// slots.
		pr.EDCType = fieldsOut[16];
		pr.MaskedPAN = fieldsOut[17];
		pr.PayloadData = fieldsOut[21];
		fields.lastField = fieldsOut[22];
		
		// If no parser can be configured, dom stays null and the error is only logged.
		Document dom = null;
		try { 
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder(); 
			dom = db.newDocument();
		} catch (ParserConfigurationException e) {
			Log.exceptionLog(e);
		}
		
		Element rootEle = null;
		if (dom != null) {
			rootEle = dom.createElement("ExtData");
			dom.appendChild(rootEle);
		}

		// Each slot is split into its sub-items. An empty slot yields a one-element array holding
		// an empty string, and String.split drops trailing empty items, so a slot ending in
		// separators has fewer items than separators plus one.
		String[][] splits = new String[23][];
		// The separator is built as a one-character string; String.split treats it as a regex, in
		// which this control character has no special meaning.
		String US = "";
		US += (char) 0x1F;
		for (k = 0; k < fieldsOut.length; k++) {
			splits[k] = fieldsOut[k].split(US);
		}
		
		// Rules run in table order, and each produces one value f. A 0 in column 5 drops the rule,
		// which applies to RawResponse, SignatureResponse and PLStreet. Otherwise column 1 names
		// the slot and column 2 the sub-item within it. Several rules may read the same sub-item,
		// as ApprovedAmount and RequestedAmount both do with slot 6 item 0.
		for (k = 0; k < fieldRules.length; k++) {
			String f = "";
			if (fieldRules[k][5] == 0) {
				continue;
			}
			
			// A negative group cannot be resolved and aborts the whole unpack. A negative index
			// with a valid group, as for ResultCode (group 2, index -1), means the unsplit slot
			// text, separators included.
			if ((fieldRules[k][2] < 0) || (fieldRules[k][1] < 0)) {
				if (fieldRules[k][1] < 0) {
					LogStaticWrapper.getLog().e("unpackPayment program error");
					return -1;
				}
				f = fieldsOut[fieldRules[k][1]];
			} else {
				// The bounds check keeps a short slot from throwing; for example, slot 6 holding
				// three items leaves a rule asking for item 5 with an empty f.
				if (splits[fieldRules[k][1]].length > fieldRules[k][2]) {
					f = splits[fieldRules[k][1]][fieldRules[k][2]];
				}
			}
			
			// Column 3 selects the transformation. Its labels are FieldOperation constants minus
			// one, plus the literal 5, and a code matching no label aborts with -1.
			switch (fieldRules[k][3]) {
			//  Us it directly
			case FieldOperation.plainValue - 1:
				break;
			//  Take best from field group
			case FieldOperation.accountNumber - 1:
				// Pulls the companion value named by columns 6 and 7, which for BogusAccountNum is
				// slot 13 item 2. If the primary is shorter than 4 characters and the companion
				// has at least 4, the companion wins: primary 12 with companion 4321 yields 4321,
				// while primary 12 with companion 99 stays 12.
				String f1 = "";
				if ((fieldRules[k][6] < 0) || (fieldRules[k][7] < 0)) {
					LogStaticWrapper.getLog().e("unpackPayment program error");
					return -1;
				}
				if (splits[fieldRules[k][6]].length > fieldRules[k][7]) {
					f1 = splits[fieldRules[k][6]][fieldRules[k][7]];
				}
				if (f.length() < 4) {
					if (f1.length() >= 4) {
						// Take longer balance fields if answer too short
						f = f1;
					}
				}
				break;
			//  Look the value up in the card type table
			case FieldOperation.cardType - 1:
				// An empty code leaves f empty; otherwise the text must be decimal digits, since
				// Integer.parseInt throws on anything else. Codes from 1 up to one less than the
				// table length map to entry n-1 (code 1 gives cardTypeNames[0]), and 0 maps to
				// CARD_TYPE_NAMES[17]. When not already in the first range, 99 maps to the last
				// entry of cardTypeNames. Any other code, including negatives, aborts with -1.
				if (f.length() != 0) {
					int n = Integer.parseInt(f);
					if ((n > 0)  && (n < POSLinkCommon.cardTypeNames.length)) {
						f = POSLinkCommon.cardTypeNames[n-1];
					} else if (n == 0) {
						f = POSLinkCommon.CARD_TYPE_NAMES[17];
					} else if (n == 99) {
						f = POSLinkCommon.cardTypeNames[POSLinkCommon.cardTypeNames.length-1];
					} else {
						LogStaticWrapper.getLog().e("unpackPayment error");
						return -1;
					}
				}
				break;
			//  Use it directly
			case FieldOperation.balance - 1:
				break;
			//  Add two values together
			case FieldOperation.requestedAmount - 1:
				// Adds the companion amount (slot 6 item 1 for RequestedAmount) to the primary as
				// integers, so both must be decimal text within int range. With slot 6 items 1000
				// and 250, RequestedAmount becomes 1250 while ApprovedAmount stays 1000. With only
				// one side present, the result is that side alone, and leading zeros are lost, so
				// 0100 becomes 100.
				String f2 = "";
				if ((fieldRules[k][6] < 0) || (fieldRules[k][7] < 0)) {
					LogStaticWrapper.getLog().e("unpackPayment program error");
					return -1;
				}
				if (splits[fieldRules[k][6]].length > fieldRules[k][7]) {
					f2 = splits[fieldRules[k][6]][fieldRules[k][7]];
				}
				// Both sides empty keeps f empty instead of producing 0.
				if ((f2.length() == 0) && (f.length() == 0)) {
					break;
				}
				int n = 0;
				if (f.length() > 0) {
					n = Integer.parseInt(f);
				}
				if (f2.length() > 0) {
					n += Integer.parseInt(f2);
				}
				f = Integer.toString(n);
				break;
			//  Map the host status letter
			case 5:
				// For tenderType 4, V becomes T, F or C becomes F, and anything else becomes empty.
				// For tenderType 9, only V survives, as T. Every other tenderType yields an empty
				// string.
				if (tenderType == 4) {
					if (f.compareTo("V") == 0) {
						f = "T";
					} else if ((f.compareTo("F") == 0) || (f.compareTo("C") == 0)) {
						f = "F";
					} else {
						f = "";
					}
				} else if (tenderType == 9) {
					if (f.compareTo("V") == 0) {
						f = "T";
					} else {
						f = "";
					}
				} else {
					f = "";
				}		
				break;
			default:
				LogStaticWrapper.getLog().e("unpackPayment error");
				return -1;
			}
			
			// Column 4 routes the value. A 0 writes it to the PaymentResponse field chosen by the
			// uniq index in column 0, and a uniq index with no case below is ignored. A nonzero
			// value sends it to ExtData instead.
			if (fieldRules[k][4] == 0) {
				switch (fieldRules[k][0]) {
				case 0:
					pr.AuthCode = f;
					break;
				case 1:
					pr.ApprovedAmount = f;
					break;
				case 2:
					pr.AvsResponse = f;
					break;
				case 3:
					pr.BogusAccountNum = f;
					break;
				case 4:
					pr.CardType = f;
					break;
				case 5:
					pr.CvResponse = f;
					break;
				case 6:
					pr.HostCode = f;
					break;
				case 7:
					pr.HostResponse = f;
					break;
				case 8:
					pr.Message = f;
					break;
				case 9:
					pr.RefNum = f;
					break;
				case 10:
					pr.RawResponse = f;
					break;
				case 11:
					pr.RemainingBalance = f;
					break;
				case 12:
					pr.ExtraBalance = f;
					break;
				case 13:
					pr.RequestedAmount = f;
					break;
				case 14:
					pr.ResultCode = f;
					break;
				case 15:
					pr.ResultTxt = f;
					break;
				case 16:
					pr.Timestamp = f;
					break;
				case 64:
					pr.VASResponseInfo.VASCode = f;
					break;
				case 65:
					// An empty VASData leaves the existing array untouched. Otherwise the value is
					// split on the 0x1E record separator, so A, separator, B gives two items,
					// while a value without separators becomes a single-item array.
					if (StringUtils.isEmpty(f)) break;
					String rs = "\u001E";
    				String[] items;
    				if (f.contains(rs)){
    					items = f.split(rs);
    				}else{
    					items = new String[1];
    					items[0] = f;
    				}
    				pr.VASResponseInfo.VASData = items;
					break;
				case 66:
					pr.VASResponseInfo.NDEFData = f;
					break;
				case 67:
					pr.TORResponseInfo.RecordType = f;
					break;
				case 68:
					pr.TORResponseInfo.ReversalTimeStamp = f;
					break;
				case 69:
					pr.TORResponseInfo.HostResponseCode = f;
					break;
				case 70:
					pr.TORResponseInfo.HostResponseMessage = f;
					break;	
				case 71:
					pr.TORResponseInfo.HostReferenceNumber = f;
					break;
				case 72:
					pr.TORResponseInfo.GatewayTransactionID = f;
					break;
				case 73:
					pr.TORResponseInfo.OrigAmount = f;
					break;
				case 74:
					pr.TORResponseInfo.MaskedPAN = f;
					break;
				case 75:
					pr.TORResponseInfo.BatchNo = f;
					break;
				case 76:
					pr.TORResponseInfo.ReversalAuthCode = f;
					break;
				case 77:
					pr.TORResponseInfo.OrigTransType = f;
					break;
				case 78:
					pr.TORResponseInfo.OrigTransDateTime = f;
					break;
				case 79:
					pr.TORResponseInfo.OrigTransAuthCode = f;
					break;
				case 80:
					pr.GiftCardType = f;
					break;
				case 81:
					pr.TransactionRemainingAmount = f;
					break;
				case 82:
					pr.DebitAccountType = f;
					break;
				case 83:
					pr.TransactionIntegrityClass = f;
					break;
				case 84:
					pr.GatewayTransactionID = f;
					break;
				case 85:
					pr.HostDetailedMessage = f;
					break;
				case 86:
					pr.RetrievalReferenceNumber = f;
					break;
				case 87:
					pr.PaymentService2000 = f;
					break;
				case 88:
					pr.AuthorizationResponse = f;
					break;
				case 89:
					pr.IssuerResponseCode = f;
					break;
				case 90:
					pr.ECRTransID = f;
					break;					
				case 91:
					pr.ApprovedTipAmount = f;
					break;
				case 92:
					pr.ApprovedCashBackAmount = f;
					break;
				case 93:
					pr.ApprovedMerchantFee = f;
					break;
				case 94:
					pr.ApprovedTaxAmount = f;
					break;
				case 95:
					pr.PaymentAccountReferenceID = f;
					break;
				case 97:
					pr.HostTimeStamp = f;
					break;
				case 98:
					pr.HostAccount = f;
					break;
				case 99:
					pr.HostCardType = f;
					break;
				case 100:
					pr.HostCredentialInfo.HostTID = f;
					break;
				case 101:
					pr.Track1Data = f;
					break;
				case 102:
					pr.Track2Data = f;
					break;
				case 103:
					pr.Track3Data = f;
					break;
				}
			} 
			else if (f.length() > 0 && fieldRules[k][5] > 0){
				String headingName = "";
				if (fieldRules[k][0] < fieldNames.length)
					headingName = fieldNames[fieldRules[k][0]].trim();
				// Elements are appended in rule order, so the ExtData string lists rule values in
				// fieldRules order, ahead of any KEY=VALUE items from slot 12.
				Element ele = dom.createElement(headingName);
				ele.appendChild(dom.createTextNode(f));
				rootEle.appendChild(ele);
			}
		}
						
		// Slot 12 items of the form KEY=VALUE become extended data. Each item is split at the
		// first equals sign, so the value may itself contain one, and items without any are
		// ignored.
		for (int i = 0; i < splits[12].length; i++) {
			String item = splits[12][i];
			int separator = item.indexOf("=");
			if ((-1) != separator) {
				String key = item.substring(0, separator);
				String val = item.substring(separator + 1);
				
				// The pair is offered to the Restaurant, MultiMerchant, CardInfo, PaymentTransInfo
				// and PaymentEmvTag sub-objects in that order, stopping at the first whose
				// setAnnotatedField returns true. FleetCard is tried only when all five decline.
				// Apart from TIC and ADDLRSPDATA, the item still goes on to ExtData either way.
				if(!ExtDataHelper.setAnnotatedField(key, val, pr.Restaurant)
						&& !ExtDataHelper.setAnnotatedField(key, val, pr.MultiMerchant)
						&& !ExtDataHelper.setAnnotatedField(key, val, pr.CardInfo)
						&& !ExtDataHelper.setAnnotatedField(key, val, pr.PaymentTransInfo)
						&& !ExtDataHelper.setAnnotatedField(key, val, pr.PaymentEmvTag))
				{
					ExtDataHelper.setAnnotatedField(key, val, pr.FleetCard);
				}
				// Known tags are renamed to their element names. TIC and ADDLRSPDATA are instead
				// stored on the response and skipped, so they never appear in ExtData.
				if(tagAliases.containsKey(key)){
					if("TIC".equals(key)){
						pr.TransactionIntegrityClass = val;
						continue;
					}else if("ADDLRSPDATA".equals(key)){
                        unpackAddlRspData(val,pr);
                        continue;
                    }
					key = tagAliases.get(key);
				}
				// SIGNDATA maps to itself, so this test sees the raw tag. The signature file name
				// is Timestamp, an underscore, then RefNum padded to four digits: RefNum 7 gives
				// Timestamp_0007, and 12345 stays whole. RefNum must then be numeric. Both values
				// come from the rule pass above, which must run first.
				if(key.equals("SIGNDATA")){
					if(pr.RefNum.length()>0 && pr.Timestamp.length()>0){
						int num = Integer.valueOf(pr.RefNum);
						pr.SigFileName = String.format("%s_%04d", pr.Timestamp, num);
					}
					pr.SignData = val;
					
				}
				
				// Unaliased keys are used verbatim as element names, so a key that is not a valid
				// XML name makes createElement throw a DOMException.
				Element ele = dom.createElement(key);
				ele.appendChild(dom.createTextNode(val));
				rootEle.appendChild(ele);
			}
		}
		// Serializes the document into UTF-8 text without indentation or XML declaration. Any
		// transform failure is only logged and leaves extData empty, which the step below turns
		// into an empty ExtData.
		String extData = "";
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	        Transformer transformer = factory.newTransformer();
	        DOMSource source = new DOMSource(dom);
	        transformer.setOutputProperty(OutputKeys.INDENT, "no");
	        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); 
	        ByteArrayOutputStream fos = new ByteArrayOutputStream(1024);
	        // The writer encodes to UTF-8 and fos is decoded with the same charset, so non-ASCII
	        // values keep their characters.
	        PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8")); 
	        StreamResult result = new StreamResult(pw);
	        transformer.transform(source, result);
	        extData = fos.toString("UTF-8");
		} catch (TransformerConfigurationException e) {
			Log.exceptionLog(e);
		} catch (IllegalArgumentException e) {
			Log.exceptionLog(e);
		} catch (TransformerException e) {
			Log.exceptionLog(e);
		} catch (UnsupportedEncodingException e) {
			Log.exceptionLog(e);
		}

		// Strip the surrounding <ExtData> and </ExtData> tags
		if (extData.length() < 12) {
			// An ExtData root with no children serializes as <ExtData/>, only 10 characters, so it
			// lands here and yields an empty string.
			pr.ExtData = "";
		} else {
			// The offsets match the 9-character opening tag and the 10-character closing tag; for
			// example, <ExtData><TipAmount>150</TipAmount></ExtData> gives
			// <TipAmount>150</TipAmount>.
			pr.ExtData = extData.substring(9, extData.length() - 10);
		}
		
		// The terminal's result code is only copied, not examined; 0 means every rule was applied.
		return 0;
	}

    /**
     * Spreads an ADDLRSPDATA value over the AddlRspData sub-object. With one or more 0x1E record
     * separators, item i goes to the i-th field in order, from ACI up to EMVTags at position 24.
     * Items past 24 are ignored, and trailing empty items are dropped by String.split, leaving
     * those fields as they were. Without a separator, the whole value, even an empty one, becomes
     * ACI.
     */
    private static void unpackAddlRspData(String addlRspData, PaymentResponse pr) {
        String RS = "\u001E";
        if(addlRspData.contains(RS)){
            String[] items = addlRspData.split(RS);
            for(int i = 0; i<items.length; i++){
                // Position alone decides the field, so an empty item in the middle sets that field
                // to an empty string.
                switch(i){
                    case 0:
                        pr.AddlRspData.ACI = items[i];
                        break;
                    case 1:
                        pr.AddlRspData.TransID = items[i];
                        break;
                    case 2:
                        pr.AddlRspData.CardLevelResult = items[i];
                        break;
                    case 3:
                        pr.AddlRspData.SourceReasonCode = items[i];
                        break;
                    case 4:
                        pr.AddlRspData.BankNetData = items[i];
                        break;
                    case 5:
                        pr.AddlRspData.POSEntryModeChg = items[i];
                        break;
                    case 6:
                        pr.AddlRspData.TranEditErrCode = items[i];
                        break;
                    case 7:
                        pr.AddlRspData.DiscProcCode = items[i];
                        break;
                    case 8:
                        pr.AddlRspData.DiscPOSEntry = items[i];
                        break;
                    case 9:
                        pr.AddlRspData.DiscRespCode = items[i];
                        break;
                    case 10:
                        pr.AddlRspData.POSData = items[i];
                        break;
                    case 11:
                        pr.AddlRspData.DiscTransQualifier = items[i];
                        break;
                    case 12:
                        pr.AddlRspData.DiscNRID = items[i];
                        break;
                    case 13:
                        pr.AddlRspData.TrnmsnDateTime = items[i];
                        break;
                    case 14:
                        pr.AddlRspData.OrigSTAN = items[i];
                        break;
                    case 15:
                        pr.AddlRspData.CVVErrorCode = items[i];
                        break;
                    case 16:
                        pr.AddlRspData.XCodeResp = items[i];
                        break;
                    case 17:
                        pr.AddlRspData.AthNtwkID = items[i];
                        break;
                    case 18:
                        pr.AddlRspData.TermEntryCapablt = items[i];
                        break;
                    case 19:
                        pr.AddlRspData.POSEntryMode = items[i];
                        break;
                    case 20:
                        pr.AddlRspData.ServCode = items[i];
                        break;
                    case 21:
                        pr.AddlRspData.SpendQInd = items[i];
                        break;
                    case 22:
                        pr.AddlRspData.WltID = items[i];
                        break;
                    case 23:
                        pr.AddlRspData.LocalDateTime = items[i];
                        break;
                    case 24:
                        pr.AddlRspData.EMVTags = items[i];
                        break;
                }
            }
        }else
            pr.AddlRspData.ACI = addlRspData;
    }

    /**
     * Maps extended-data tags from slot 12 to the element names used in ExtData. Identity entries
     * such as SIGNDATA and PRINTLINE1 keep the name but still mark the tag as known, and tags not
     * listed here pass through unchanged. TIC and ADDLRSPDATA are intercepted before their mapped
     * names are used.
     */
    private static final Map<String, String> tagAliases
            = MapBuilder.<String, String>create()
            .put("TABLE", "TableNum")
            .put("GUEST", "GuestNum")
            .put("TICKET", "TicketNum")
            .put("DISAMT", "DisamtNum")
            .put("CHGAMT", "ChgamtNum")
            .put("SIGNSTATUS", "SignStatusNum")
            .put("FPS", "FPSOffline")
            .put("FPSSIGN", "FPSSignStatusNum")
            .put("FPSRECEIPT", "FPSReceiptModeNum")
            .put("REPORTSTATUS", "ReportStatusNum")
            .put("TOKEN", "Token")
            .put("ADDLRSPDATA", "AddlRspData")
            .put("SIGNDATA", "SIGNDATA")
            .put("PRINTLINE1", "PRINTLINE1")
            .put("PRINTLINE2", "PRINTLINE2")
            .put("PRINTLINE3", "PRINTLINE3")
            .put("PRINTLINE4", "PRINTLINE4")
            .put("PRINTLINE5", "PRINTLINE5")
            .put("MM_NAME", "MM_Name")
            .put("HOSTECHODATA", "HostEchoData")
            .put("VALCODE", "ValCode")
            .put("USERLANGUAGESTATUS", "UserLanguageStatus")
            .put("GLOBALUID", "GlobalUID")
            .put("REVERSEDAMT", "ReversedAmt")
            .put("REVERSALSTATUSNUM", "ReversalStatusNum")
            .put("TACDEFAULT", "TACDefault")
            .put("TACDENIAL", "TACDenial")
            .put("TACONLINE", "TACOnline")
            .put("IACDEFAULT", "IACDefault")
            .put("IACDENIAL", "IACDenial")
            .put("IACONLINE", "IACOnline")
            .put("TIC", "TIC")
            .getMap();

}
