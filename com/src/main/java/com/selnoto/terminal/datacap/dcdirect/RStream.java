package com.selnoto.terminal.datacap.dcdirect;

import com.codename1.io.Log;
import com.codename1.l10n.ParseException;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.xml.Element;
import com.selnoto.ordyximpl.DecimalFormat;
import com.selnoto.util.XmlUtils;

import java.util.Date;

/**
 * Response read from an RStream XML element. Every field is optional. On a fresh instance,
 * purchase, cashBack, authorize and date stay null unless their elements are present.
 */
public class RStream {
    private String responseOrigin;
    private Integer dsixReturnCode;
    private String cmdStatus;
    private String textResponse;
    private String sequenceNo;
    private String userTrace;
    private String merchantID;
    private String batchNo;
    private Integer batchItemCount;
    /**
     * The totals below are filled through getChildAmount and the counts through getChildLong.
     * Purchase, cashBack and authorize use a separate parsing path.
     */
    private Long netBatchTotal;
    private Long creditPurchaseCount;
    private Long creditPurchaseAmount;
    private Long creditReturnCount;
    private Long creditReturnAmount;
    private Long debitPurchaseCount;
    private Long debitPurchaseAmount;
    private Long debitReturnCount;
    private Long debitReturnAmount;
    private String acctNo;
    private String cardType;
    private String tranCode;
    private String authCode;
    private Long operatorID;
    private Long purchase;
    private Long cashBack;
    private Long authorize;
    private String cardholderName;
    private String postProcess;
    private String acqRefData;
    private String processData;
    private String recordNo;
    private String entryMethod;
    /**
     * Built from the separate Date and Time elements rather than read from a single element.
     */
    private Date date;
    private String invoiceNo;
    private String refNo;
    private String signature;
    private String CVM;
    private String AID;
    private String applicationLabel;

    /**
     * Parses during construction. An element whose tag is not RStream leaves every field at its
     * default of null.
     */
    public RStream(Element xml) {
        readElement(xml);
    }

    /**
     * Fills fields from the children of an RStream element; any other tag name is ignored without
     * error. Most setters run unconditionally, so a second call on the same instance overwrites
     * those fields. Purchase, cashBack, authorize and date are overwritten only when their
     * elements are present; otherwise they keep their earlier values.
     */
    public void readElement(Element e) {
        if (e.getTagName().equals("RStream")) {
            // These five are read as raw text first so each one can be checked for presence before
            // it is parsed below.
            String purchase = XmlUtils.getChildValue(e, "Purchase");
            String cashBack = XmlUtils.getChildValue(e, "CashBack");
            String authorize = XmlUtils.getChildValue(e, "Authorize");
            String date = XmlUtils.getChildValue(e, "Date");
            String time = XmlUtils.getChildValue(e, "Time");
            
            setResponseOrigin(XmlUtils.getChildValue(e, "ResponseOrigin"));
            // DSIXReturnCode and BatchItemCount are held as Integer, while counts such as
            // CreditPurchaseCount are Long. Keep each setter's type aligned with the XmlUtils
            // getter that feeds it.
            setDsixReturnCode(XmlUtils.getChildInteger(e, "DSIXReturnCode"));
            setCmdStatus(XmlUtils.getChildValue(e, "CmdStatus"));
            setTextResponse(XmlUtils.getChildValue(e, "TextResponse"));
            setSequenceNo(XmlUtils.getChildValue(e, "SequenceNo"));
            setMerchantID(XmlUtils.getChildValue(e, "MerchantID"));
            setBatchNo(XmlUtils.getChildValue(e, "BatchNo"));
            setBatchItemCount(XmlUtils.getChildInteger(e, "BatchItemCount"));
            setNetBatchTotal(XmlUtils.getChildAmount(e, "NetBatchTotal"));
            setCreditPurchaseCount(XmlUtils.getChildLong(e, "CreditPurchaseCount"));
            setCreditPurchaseAmount(XmlUtils.getChildAmount(e, "CreditPurchaseAmount"));
            setCreditReturnCount(XmlUtils.getChildLong(e, "CreditReturnCount"));
            setCreditReturnAmount(XmlUtils.getChildAmount(e, "CreditReturnAmount"));
            setDebitPurchaseCount(XmlUtils.getChildLong(e, "DebitPurchaseCount"));
            setDebitPurchaseAmount(XmlUtils.getChildAmount(e, "DebitPurchaseAmount"));
            setDebitReturnCount(XmlUtils.getChildLong(e, "DebitReturnCount"));
            setDebitReturnAmount(XmlUtils.getChildAmount(e, "DebitReturnAmount"));
            setAcctNo(XmlUtils.getChildValue(e, "AcctNo"));
            setInvoiceNo(XmlUtils.getChildValue(e, "InvoiceNo"));
            setUserTrace(XmlUtils.getChildValue(e, "UserTrace"));
            setCardType(XmlUtils.getChildValue(e, "CardType"));
            setTranCode(XmlUtils.getChildValue(e, "TranCode"));
            setAuthCode(XmlUtils.getChildValue(e, "AuthCode"));
            setRefNo(XmlUtils.getChildValue(e, "RefNo"));
            setOperatorID(XmlUtils.getChildLong(e, "OperatorID"));
            setCardholderName(XmlUtils.getChildValue(e, "CardholderName"));
            setPostProcess(XmlUtils.getChildValue(e, "PostProcess"));
            setAcqRefData(XmlUtils.getChildValue(e, "AcqRefData"));
            setProcessData(XmlUtils.getChildValue(e, "ProcessData"));
            setRecordNo(XmlUtils.getChildValue(e, "RecordNo"));
            setEntryMethod(XmlUtils.getChildValue(e, "EntryMethod"));
            setSignature(XmlUtils.getChildValue(e, "Signature"));
            setCVM(XmlUtils.getChildValue(e, "CVM"));
            setAID(XmlUtils.getChildValue(e, "AID"));
            setApplicationLabel(XmlUtils.getChildValue(e, "ApplicationLabel"));
            // Purchase, CashBack and Authorize go through DecimalFormat.parse rather than
            // XmlUtils.getChildAmount, so changing one parsing path does not affect the other.
            if (purchase != null) {
                setPurchase(new DecimalFormat().parse(purchase));
            }
            if (cashBack != null) {
                setCashBack(new DecimalFormat().parse(cashBack));            
            }
            if (authorize != null) {
                setAuthorize(new DecimalFormat().parse(authorize));            
            }
            // Date and time are combined only when both are present. A lone Date or Time leaves
            // date untouched.
            if (date != null && time != null) {
                try {
                    // The two values are joined with one space to fit the pattern, so Date must be
                    // MM/dd/yy and Time must be HH:mm:ss. Any other layout fails the parse.
                    setDate(new SimpleDateFormat("MM/dd/yy HH:mm:ss").parse(date + " " + time));
                } catch (ParseException ex) {
                    Log.e(ex);
                }
            }            
        }
    }    

    /**
     * @return the responseOrigin
     */
    public String getResponseOrigin() {
        return responseOrigin;
    }

    /**
     * @param responseOrigin the responseOrigin to set
     */
    public void setResponseOrigin(String responseOrigin) {
        this.responseOrigin = responseOrigin;
    }

    /**
     * @return the dsixReturnCode
     */
    public Integer getDsixReturnCode() {
        return dsixReturnCode;
    }

    /**
     * @param dsixReturnCode the dsixReturnCode to set
     */
    public void setDsixReturnCode(Integer dsixReturnCode) {
        this.dsixReturnCode = dsixReturnCode;
    }

    /**
     * @return the cmdStatus
     */
    public String getCmdStatus() {
        return cmdStatus;
    }

    /**
     * @param cmdStatus the cmdStatus to set
     */
    public void setCmdStatus(String cmdStatus) {
        this.cmdStatus = cmdStatus;
    }

    /**
     * @return the textResponse
     */
    public String getTextResponse() {
        return textResponse;
    }

    /**
     * @param textResponse the textResponse to set
     */
    public void setTextResponse(String textResponse) {
        this.textResponse = textResponse;
    }

    /**
     * @return the sequenceNo
     */
    public String getSequenceNo() {
        return sequenceNo;
    }

    /**
     * @param sequenceNo the sequenceNo to set
     */
    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    /**
     * @return the userTrace
     */
    public String getUserTrace() {
        return userTrace;
    }

    /**
     * @param userTrace the userTrace to set
     */
    public void setUserTrace(String userTrace) {
        this.userTrace = userTrace;
    }

    /**
     * @return the merchantID
     */
    public String getMerchantID() {
        return merchantID;
    }

    /**
     * @param merchantID the merchantID to set
     */
    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    /**
     * @return the batchNo
     */
    public String getBatchNo() {
        return batchNo;
    }

    /**
     * @param batchNo the batchNo to set
     */
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    /**
     * @return the batchItemCount
     */
    public Integer getBatchItemCount() {
        return batchItemCount;
    }

    /**
     * @param batchItemCount the batchItemCount to set
     */
    public void setBatchItemCount(Integer batchItemCount) {
        this.batchItemCount = batchItemCount;
    }

    /**
     * @return the netBatchTotal
     */
    public Long getNetBatchTotal() {
        return netBatchTotal;
    }

    /**
     * @param netBatchTotal the netBatchTotal to set
     */
    public void setNetBatchTotal(Long netBatchTotal) {
        this.netBatchTotal = netBatchTotal;
    }

    /**
     * @return the creditPurchaseCount
     */
    public Long getCreditPurchaseCount() {
        return creditPurchaseCount;
    }

    /**
     * @param creditPurchaseCount the creditPurchaseCount to set
     */
    public void setCreditPurchaseCount(Long creditPurchaseCount) {
        this.creditPurchaseCount = creditPurchaseCount;
    }

    /**
     * @return the creditPurchaseAmount
     */
    public Long getCreditPurchaseAmount() {
        return creditPurchaseAmount;
    }

    /**
     * @param creditPurchaseAmount the creditPurchaseAmount to set
     */
    public void setCreditPurchaseAmount(Long creditPurchaseAmount) {
        this.creditPurchaseAmount = creditPurchaseAmount;
    }

    /**
     * @return the creditReturnCount
     */
    public Long getCreditReturnCount() {
        return creditReturnCount;
    }

    /**
     * @param creditReturnCount the creditReturnCount to set
     */
    public void setCreditReturnCount(Long creditReturnCount) {
        this.creditReturnCount = creditReturnCount;
    }

    /**
     * @return the creditReturnAmount
     */
    public Long getCreditReturnAmount() {
        return creditReturnAmount;
    }

    /**
     * @param creditReturnAmount the creditReturnAmount to set
     */
    public void setCreditReturnAmount(Long creditReturnAmount) {
        this.creditReturnAmount = creditReturnAmount;
    }

    /**
     * @return the debitPurchaseCount
     */
    public Long getDebitPurchaseCount() {
        return debitPurchaseCount;
    }

    /**
     * @param debitPurchaseCount the debitPurchaseCount to set
     */
    public void setDebitPurchaseCount(Long debitPurchaseCount) {
        this.debitPurchaseCount = debitPurchaseCount;
    }

    /**
     * @return the debitPurchaseAmount
     */
    public Long getDebitPurchaseAmount() {
        return debitPurchaseAmount;
    }

    /**
     * @param debitPurchaseAmount the debitPurchaseAmount to set
     */
    public void setDebitPurchaseAmount(Long debitPurchaseAmount) {
        this.debitPurchaseAmount = debitPurchaseAmount;
    }

    /**
     * @return the debitReturnCount
     */
    public Long getDebitReturnCount() {
        return debitReturnCount;
    }

    /**
     * @param debitReturnCount the debitReturnCount to set
     */
    public void setDebitReturnCount(Long debitReturnCount) {
        this.debitReturnCount = debitReturnCount;
    }

    /**
     * @return the debitReturnAmount
     */
    public Long getDebitReturnAmount() {
        return debitReturnAmount;
    }

    /**
     * @param debitReturnAmount the debitReturnAmount to set
     */
    public void setDebitReturnAmount(Long debitReturnAmount) {
        this.debitReturnAmount = debitReturnAmount;
    }

    /**
     * @return the acctNo
     */
    public String getAcctNo() {
        return acctNo;
    }

    /**
     * @param acctNo the acctNo to set
     */
    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    /**
     * @return the cardType
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * @param cardType the cardType to set
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * @return the tranCode
     */
    public String getTranCode() {
        return tranCode;
    }

    /**
     * @param tranCode the tranCode to set
     */
    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    /**
     * @return the authCode
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * @param authCode the authCode to set
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * @return the operatorID
     */
    public Long getOperatorID() {
        return operatorID;
    }

    /**
     * @param operatorID the operatorID to set
     */
    public void setOperatorID(Long operatorID) {
        this.operatorID = operatorID;
    }

    /**
     * @return the purchase
     */
    public Long getPurchase() {
        return purchase;
    }

    /**
     * @param purchase the purchase to set
     */
    public void setPurchase(Long purchase) {
        this.purchase = purchase;
    }

    /**
     * @return the cashBack
     */
    public Long getCashBack() {
        return cashBack;
    }

    /**
     * @param cashBack the cashBack to set
     */
    public void setCashBack(Long cashBack) {
        this.cashBack = cashBack;
    }

    /**
     * @return the authorize
     */
    public Long getAuthorize() {
        return authorize;
    }

    /**
     * @param authorize the authorize to set
     */
    public void setAuthorize(Long authorize) {
        this.authorize = authorize;
    }

    /**
     * @return the cardholderName
     */
    public String getCardholderName() {
        return cardholderName;
    }

    /**
     * @param cardholderName the cardholderName to set
     */
    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    /**
     * @return the postProcess
     */
    public String getPostProcess() {
        return postProcess;
    }

    /**
     * @param postProcess the postProcess to set
     */
    public void setPostProcess(String postProcess) {
        this.postProcess = postProcess;
    }

    /**
     * @return the acqRefData
     */
    public String getAcqRefData() {
        return acqRefData;
    }

    /**
     * @param acqRefData the acqRefData to set
     */
    public void setAcqRefData(String acqRefData) {
        this.acqRefData = acqRefData;
    }

    /**
     * @return the processData
     */
    public String getProcessData() {
        return processData;
    }

    /**
     * @param processData the processData to set
     */
    public void setProcessData(String processData) {
        this.processData = processData;
    }

    /**
     * @return the recordNo
     */
    public String getRecordNo() {
        return recordNo;
    }

    /**
     * @param recordNo the recordNo to set
     */
    public void setRecordNo(String recordNo) {
        this.recordNo = recordNo;
    }

    /**
     * @return the entryMethod
     */
    public String getEntryMethod() {
        return entryMethod;
    }

    /**
     * @param entryMethod the entryMethod to set
     */
    public void setEntryMethod(String entryMethod) {
        this.entryMethod = entryMethod;
    }

    /**
     * @return the date
     */
    public Date getDate() {
        // Null when the reply lacked Date or Time, or when the joined text could not be parsed.
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * @return the invoiceNo
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * @param invoiceNo the invoiceNo to set
     */
    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * @return the refNo
     */
    public String getRefNo() {
        return refNo;
    }

    /**
     * @param refNo the refNo to set
     */
    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    /**
     * @return the signature
     */
    public String getSignature() {
        return signature;
    }

    /**
     * @param signature the signature to set
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * @return the CVM
     */
    public String getCVM() {
        return CVM;
    }

    /**
     * @param CVM the CVM to set
     */
    public void setCVM(String CVM) {
        this.CVM = CVM;
    }

    /**
     * @return the AID
     */
    public String getAID() {
        return AID;
    }

    /**
     * @param AID the AID to set
     */
    public void setAID(String AID) {
        this.AID = AID;
    }

    /**
     * @return the applicationLabel
     */
    public String getApplicationLabel() {
        return applicationLabel;
    }

    /**
     * @param applicationLabel the applicationLabel to set
     */
    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }
    
}
