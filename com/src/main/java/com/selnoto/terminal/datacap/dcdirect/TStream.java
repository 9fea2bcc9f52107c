/*
 * Builds the XML tree for one request: a TStream root holding a single child element, whose name
 * the caller chooses, filled from the values set on this object. The constructor seeds the
 * merchant ID from the store, a fixed POS package ID and the CloudEMV2 secure device. Callers fill
 * in the rest through setters, then call writeElement for the tree or toString for the same tree
 * as text. Nothing is cached, so each call reads the fields as they stand at that moment, and
 * setters may run between calls. Element names and fixed text values come from Tags.
 */
package com.selnoto.terminal.datacap.dcdirect;

import com.codename1.xml.Element;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Formatter;
import com.selnoto.util.XmlUtils;

/**
 * Mutable and unsynchronized: fields are read only when writeElement runs, so an instance changed
 * by one thread while another writes it can produce a mix of old and new values.
 */
public class TStream {
    
    /**
     * Name of the only child under the TStream root; writeElement uses it as given, so it must
     * hold the intended element name before writing.
     */
    private String dataTag;
    private String merchantID;
    private String operatorID;
    private String posPackageID;
    private String tranType;
    private String tranCode;
    private String secureDevice;
    private String collectData;
    /**
     * Unlike the other strings, this one is not written as a direct child: writeElement wraps it
     * in an Account element, and only when it is non-null.
     */
    private String acctNo;
    private String invoiceNo;
    private String refNo;
    private String authCode;
    /**
     * Optional nested object; when it is non-null, the element its own writeElement returns is
     * added as one child, after the flag elements.
     */
    private Amount amount;
    private String laneID;
    private String duplicate;
    private String sequenceNo;
    private String batchNo;
    /**
     * The counts are handed to XmlUtils as they are, while netBatchTotal and the four amount
     * fields are first run through Formatter.formatAmount, so counts and amounts reach the XML in
     * different text forms.
     */
    private Integer batchItemCount;
    /**
     * Held as a raw Long and formatted only at write time, so the getter returns the unformatted
     * number.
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
    private String recordNo;
    private String frequency;
    private String userTrace;
    /**
     * Defaults to false and then writes nothing; only true adds PartialAuth with the text Allow.
     */
    private boolean partialAuth;
    /**
     * Works the other way round from partialAuth: it defaults to true and then writes nothing, and
     * only false adds OKAmount with the text Disallow, so a fresh instance emits neither flag.
     */
    private boolean okAmount = true;
    private String acqRefData;
    private String processData;
    
    public TStream(String dataTag) {
        // Read once, when the object is built; a later change to the store parameter reaches this
        // request only through setMerchantID.
        merchantID = Manager.getStore().getParam("DATACAP_MERCHANT_ID");
        // Fixed identifier sent in every request unless setPosPackageID replaces it.
        posPackageID = "SelnotoOne:3.51";
        secureDevice = Tags.CLOUD_EMV_2;
        this.dataTag = dataTag;
    }

    /**
     * Child order is fixed: the plain fields in the order below come first, then Account,
     * PartialAuth, OKAmount, Amount and the formatted totals, so moving a line changes the XML
     * order. Example: with acctNo set, partialAuth true and okAmount false, the data element gains
     * Account, then PartialAuth=Allow, then OKAmount=Disallow, before any amount or totals.
     */
    public Element writeElement() {
        Element root = new Element(Tags.TSTREAM);
        
        Element data = new Element(dataTag);
        // These values go through the getters without a null test, so whatever
        // XmlUtils.addChildElement does with a null value applies to them; the optional parts
        // further down are tested against null first instead.
        XmlUtils.addChildElement(data, Tags.MERCHANT_ID, getMerchantID());
        XmlUtils.addChildElement(data, Tags.OPERATOR_ID, getOperatorID());
        XmlUtils.addChildElement(data, Tags.POS_PACKAGE_ID, getPosPackageID());
        XmlUtils.addChildElement(data, Tags.TRAN_TYPE, getTranType());
        XmlUtils.addChildElement(data, Tags.TRAN_CODE, getTranCode());
        XmlUtils.addChildElement(data, Tags.SECURE_DEVICE, getSecureDevice());
        XmlUtils.addChildElement(data, Tags.COLLECT_DATA, getCollectData());
        XmlUtils.addChildElement(data, Tags.INVOICE_NO, getInvoiceNo());
        XmlUtils.addChildElement(data, Tags.REF_NO, getRefNo());
        XmlUtils.addChildElement(data, Tags.AUTH_CODE, getAuthCode());
        XmlUtils.addChildElement(data, Tags.LANE_ID, getLaneID());
        XmlUtils.addChildElement(data, Tags.DUPLICATE, getDuplicate());
        XmlUtils.addChildElement(data, Tags.SEQUENCE_NO, getSequenceNo());
        XmlUtils.addChildElement(data, Tags.BATCH_NO, getBatchNo());
        XmlUtils.addChildElement(data, Tags.BATCH_ITEM_COUNT, getBatchItemCount());
        XmlUtils.addChildElement(data, Tags.CREDIT_PURCHASE_COUNT, getCreditPurchaseCount());
        XmlUtils.addChildElement(data, Tags.CREDIT_RETURN_COUNT, getCreditReturnCount());
        XmlUtils.addChildElement(data, Tags.DEBIT_PURCHASE_COUNT, getDebitPurchaseCount());
        XmlUtils.addChildElement(data, Tags.DEBIT_RETURN_COUNT, getDebitReturnCount());
        XmlUtils.addChildElement(data, Tags.RECORD_NO, getRecordNo());
        XmlUtils.addChildElement(data, Tags.FREQUENCY, getFrequency());
        XmlUtils.addChildElement(data, Tags.USER_TRACE, getUserTrace());
        XmlUtils.addChildElement(data, Tags.ACQ_REF_DATA, getAcqRefData());
        XmlUtils.addChildElement(data, Tags.PROCESS_DATA, getProcessData());
        
        // Only null is tested, so an empty string still produces an Account wrapper with an empty
        // AcctNo.
        if (acctNo != null) {
            Element account = new Element(Tags.ACCOUNT);
            XmlUtils.addChildElement(account, Tags.ACCT_NO, acctNo);
            data.addChild(account);
        }
        
        if (partialAuth) {
            XmlUtils.addChildElement(data, Tags.PARTIAL_AUTH, Tags.ALLOW);
        }
        
        if (!okAmount) {
            XmlUtils.addChildElement(data, Tags.OK_AMOUNT, Tags.DISALLOW);
        }

        if (amount != null) {
            data.addChild(amount.writeElement());
        }

        // Each total is written only when it is set, and only null is skipped: a zero total is
        // still formatted and written.
        if (netBatchTotal != null) {
            XmlUtils.addChildElement(data, Tags.NET_BATCH_TOTAL, Formatter.formatAmount(netBatchTotal, false));
        }
        
        if (creditPurchaseAmount != null) {
            XmlUtils.addChildElement(data, Tags.CREDIT_PURCHASE_AMOUNT, Formatter.formatAmount(creditPurchaseAmount, false));
        }
        
        if (creditReturnAmount != null) {
            XmlUtils.addChildElement(data, Tags.CREDIT_RETURN_AMOUNT, Formatter.formatAmount(creditReturnAmount, false));
        }
        
        if (debitPurchaseAmount != null) {
            XmlUtils.addChildElement(data, Tags.DEBIT_PURCHASE_AMOUNT, Formatter.formatAmount(debitPurchaseAmount, false));
        }
        
        if (debitReturnAmount != null) {
            XmlUtils.addChildElement(data, Tags.DEBIT_RETURN_AMOUNT, Formatter.formatAmount(debitReturnAmount, false));
        }
        
        // The data element is attached only once it is complete, and it is the only child the root
        // ever gets.
        root.addChild(data);
        return root;
    }

    public String getDataTag() {
        return dataTag;
    }

    public void setDataTag(String dataTag) {
        this.dataTag = dataTag;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public String getOperatorID() {
        return operatorID;
    }

    public void setOperatorID(String operatorID) {
        this.operatorID = operatorID;
    }

    public String getPosPackageID() {
        return posPackageID;
    }

    public void setPosPackageID(String posPackageID) {
        this.posPackageID = posPackageID;
    }

    public String getTranType() {
        return tranType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getSecureDevice() {
        return secureDevice;
    }

    public void setSecureDevice(String secureDevice) {
        this.secureDevice = secureDevice;
    }

    public String getCollectData() {
        return collectData;
    }

    public void setCollectData(String collectData) {
        this.collectData = collectData;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public String getLaneID() {
        return laneID;
    }

    public void setLaneID(String laneID) {
        this.laneID = laneID;
    }

    public String getDuplicate() {
        return duplicate;
    }

    public void setDuplicate(String duplicate) {
        this.duplicate = duplicate;
    }

    public String getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Integer getBatchItemCount() {
        return batchItemCount;
    }

    public void setBatchItemCount(Integer batchItemCount) {
        this.batchItemCount = batchItemCount;
    }

    public Long getNetBatchTotal() {
        return netBatchTotal;
    }

    public void setNetBatchTotal(Long netBatchTotal) {
        this.netBatchTotal = netBatchTotal;
    }

    public Long getCreditPurchaseCount() {
        return creditPurchaseCount;
    }

    public void setCreditPurchaseCount(Long creditPurchaseCount) {
        this.creditPurchaseCount = creditPurchaseCount;
    }

    public Long getCreditPurchaseAmount() {
        return creditPurchaseAmount;
    }

    public void setCreditPurchaseAmount(Long creditPurchaseAmount) {
        this.creditPurchaseAmount = creditPurchaseAmount;
    }

    public Long getCreditReturnCount() {
        return creditReturnCount;
    }

    public void setCreditReturnCount(Long creditReturnCount) {
        this.creditReturnCount = creditReturnCount;
    }

    public Long getCreditReturnAmount() {
        return creditReturnAmount;
    }

    public void setCreditReturnAmount(Long creditReturnAmount) {
        this.creditReturnAmount = creditReturnAmount;
    }

    public Long getDebitPurchaseCount() {
        return debitPurchaseCount;
    }

    public void setDebitPurchaseCount(Long debitPurchaseCount) {
        this.debitPurchaseCount = debitPurchaseCount;
    }

    public Long getDebitPurchaseAmount() {
        return debitPurchaseAmount;
    }

    public void setDebitPurchaseAmount(Long debitPurchaseAmount) {
        this.debitPurchaseAmount = debitPurchaseAmount;
    }

    public Long getDebitReturnCount() {
        return debitReturnCount;
    }

    public void setDebitReturnCount(Long debitReturnCount) {
        this.debitReturnCount = debitReturnCount;
    }

    public Long getDebitReturnAmount() {
        return debitReturnAmount;
    }

    public void setDebitReturnAmount(Long debitReturnAmount) {
        this.debitReturnAmount = debitReturnAmount;
    }

    public String getRecordNo() {
        return recordNo;
    }

    public void setRecordNo(String recordNo) {
        this.recordNo = recordNo;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getUserTrace() {
        return userTrace;
    }

    public void setUserTrace(String userTrace) {
        this.userTrace = userTrace;
    }

    public String getAcqRefData() {
        return acqRefData;
    }

    public void setAcqRefData(String acqRefData) {
        this.acqRefData = acqRefData;
    }

    public String getProcessData() {
        return processData;
    }

    public void setProcessData(String processData) {
        this.processData = processData;
    }

    public boolean isPartialAuth() {
        return partialAuth;
    }

    public void setPartialAuth(boolean partialAuth) {
        this.partialAuth = partialAuth;
    }

    public boolean isOkAmount() {
        return okAmount;
    }

    public void setOkAmount(boolean okAmount) {
        this.okAmount = okAmount;
    }

    /**
     * Builds and serializes a new tree on every call, so the text always matches the current
     * fields; the output includes every set field, acctNo among them.
     */
    @Override
    public String toString() {
        return XmlUtils.toString(writeElement());
    }
    
}
