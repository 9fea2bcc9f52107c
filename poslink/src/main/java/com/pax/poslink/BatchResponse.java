package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.entity.MultiMerchant;

/**
* Description:  Response object of the BATCH command
*/
public class BatchResponse extends BaseResponse<BatchResponse> {
	/**
	 * Counts and amounts are kept as strings, and every field starts as "", so an unset value
	 * reads as empty rather than null.
	 */
	public String ResultCode = "";	/** response code */
	public String ResultTxt = ""; /** response message */
	public String CreditCount = ""; /** credit card count */
	public String CreditAmount = ""; /** credit card total amount */
	public String DebitCount = ""; /** debit card count */
	public String DebitAmount = ""; /** debit card total amount */
	public String EBTCount = ""; /** EBT food count  */
	public String EBTAmount = ""; /** EBT food total amount */
	public String GiftCount = ""; /** gift card count */
	public String GiftAmount = ""; /** gift card total amount  */
	public String LoyaltyCount = ""; /** loyalty card count */
	public String LoyaltyAmount = ""; /** loyalty card total amount*/
	public String CashCount = ""; /** return cash bill Count */
	public String CashAmount = "";    /** Return Cash Bill Amount  */
	public String CHECKCount = "";    /** Check bill Count  */
	public String CHECKAmount = "";    /** return Check Bill Amount */
	public String Timestamp = "";  /** the batch identfication number */
	public String TID = ""; /** terminal identification number */
	public String MID = ""; /** merchant identification number */
	public String HostTraceNum = "";   /** host trace number */
	public String BatchNum = ""; /** batch number */
	public String AuthCode = "";    /** authorization code */
	public String HostCode = "";    /** host code */
	public String HostResponse = "";   /** host response */
	public String Message = "";      /** message */
	public String ExtData = "";
	public String SAFTotalCount = "";
	public String SAFTotalAmount = "";
	public String SAFUploadedCount = "";
	public String SAFUploadedAmount = "";
	public String SAFFailedCount = "";
	public String SAFFailedTotal = "";
	public String SAFDeletedCount = ""; //the number of deleted SAF transactions
	public String BatchFailedRefNum = ""; //the EcrRefNum of the transaction which caused the batch failure
	public String BatchFailedCount = ""; //the number of transactions that failed in the batch
	/**
	 * Both nested objects are created eagerly, so callers can read their fields without a null
	 * check.
	 */
	public TORResponseInfo TORResponseInfo = new TORResponseInfo(); //The TOR response info
	public MultiMerchant MultiMerchant = new MultiMerchant(); // multiple merchants parameters

	/**
	 * Copies nothing from srcStr, so every field keeps the default it had before the call.
	 */
	@Override
	protected void unpack(BatchResponse srcStr) {
	}
}
