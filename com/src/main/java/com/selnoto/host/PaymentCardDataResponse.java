package com.selnoto.host;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * <b>PaymentCardDataResponse</b> is an {@link Mappable} representation of a 
 * response returned by a {@link PaymentHandler}
 */
public class PaymentCardDataResponse extends MappableAdapter {
    protected boolean processed;
    protected String code;
    protected String message;
    protected String approval;
    protected String refNumber;
    protected String cardConf;
    protected String nonCriticalErrorMessage;
    protected Long approvedAmount;
    protected Long balance;
    protected Map result;
    
    public PaymentCardDataResponse() {
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setProcessed(factory.getBoolean(map, "processed"));
        setCode(factory.getString(map, "code"));
        setMessage(factory.getString(map, "message"));
        setApproval(factory.getString(map, "approval"));
        setRefNumber(factory.getString(map, "refNumber"));
        setCardConf(factory.getString(map, "cardConf"));
        setNonCriticalErrorMessage(factory.getString(map, "nonCriticalErrorMessage"));
        setApprovedAmount(factory.getLong(map, "approvedAmount"));
        setBalance(factory.getLong(map, "balance"));
        if(map.get("result") != null) {
            setResult(new HashMap(((Map)map.get("result"))));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "processed", isProcessed());
        factory.put(map, "code", getCode());
        factory.put(map, "message", getMessage());
        factory.put(map, "approval", getApproval());
        factory.put(map, "refNumber", getRefNumber());
        factory.put(map, "cardConf", getCardConf());
        factory.put(map, "nonCriticalErrorMessage", getNonCriticalErrorMessage());
        factory.put(map, "approvedAmount", getApprovedAmount());
        factory.put(map, "balance", getBalance());
        if(result != null && !result.isEmpty()) {
            map.put("result", new HashMap(getResult()));
        }
        return map;
    }
    
    /**
     * @return the processed
     */
    public boolean isProcessed() {
        return processed;
    }

    /**
     * @param processed the processed to set
     */
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the approval
     */
    public String getApproval() {
        return approval;
    }

    /**
     * @param approval the approval to set
     */
    public void setApproval(String approval) {
        this.approval = approval;
    }
    
    /**
     * @return the refNumber
     */
    public String getRefNumber() {
        return refNumber;
    }

    /**
     * @param refNumber the refNumber to set
     */
    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    /**
     * @return the cardConf
     */
    public String getCardConf() {
        return cardConf;
    }

    /**
     * @param cardConf the cardConf to set
     */
    public void setCardConf(String cardConf) {
        this.cardConf = cardConf;
    }

    /**
     * @return the nonCriticalErrorMessage
     */
    public String getNonCriticalErrorMessage() {
        return nonCriticalErrorMessage;
    }

    /**
     * @param nonCriticalErrorMessage the nonCriticalErrorMessage to set
     */
    public void setNonCriticalErrorMessage(String nonCriticalErrorMessage) {
        this.nonCriticalErrorMessage = nonCriticalErrorMessage;
    }

    /**
     * @return the approvedAmount
     */
    public Long getApprovedAmount() {
        return approvedAmount;
    }
    
    /**
     * @param approvedAmount the approvedAmount to set
     */
    public void setApprovedAmount(Long approvedAmount) {
        this.approvedAmount = approvedAmount;
    }
    
    /**
     * @return the balance
     */
    public Long getBalance() {
        return balance;
    }

    /**
     * @param balance the balance to set
     */
    public void setBalance(Long balance) {
        this.balance = balance;
    }
    
    /**
     * @return the result
     */
    public Map getResult() {
        return result;
    }
    
    /**
     * @param result the result to set
     */
    public void setResult(Map result) {
        this.result = result;
    }
}
