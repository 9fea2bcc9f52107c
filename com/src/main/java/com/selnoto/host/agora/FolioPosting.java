package com.selnoto.host.agora;

import com.codename1.processing.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Body of a folio posting request, sent as JSON built from getMap.
 */
public class FolioPosting implements Request {
    protected String propertyId, roomNumber, folioNumber, postingId, transactionId, receiptNumber, venueId, transactionDateTime, totalPostingAmount;
    protected Boolean posVoid;
    protected List<Tender> tenders;
    
    /**
     * Keys are camelCase. Amounts and the date-time are carried as strings and passed through
     * unchanged, so the caller must format them as the receiver expects.
     */
    public Map getMap() {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
        Map map = new HashMap();
        mappingFactory.put(map, "propertyId", getPropertyId());
        mappingFactory.put(map, "roomNumber", getRoomNumber());
        mappingFactory.put(map, "folioNumber", getFolioNumber());
        mappingFactory.put(map, "postingId", getPostingId());
        mappingFactory.put(map, "transactionId", getTransactionId());
        mappingFactory.put(map, "receiptNumber", getReceiptNumber());
        mappingFactory.put(map, "venueId", getVenueId());
        mappingFactory.put(map, "transactionDateTime", getTransactionDateTime());
        mappingFactory.put(map, "totalPostingAmount", getTotalPostingAmount());
        mappingFactory.put(map, "posVoid", getPosVoid());
        // When tenders is null or empty, the "tenders" key is left out entirely rather than sent
        // as an empty array.
        if (tenders != null && !tenders.isEmpty()) {
            List<Map> list = new ArrayList<Map>();
            // The list is put into the map before it is filled. It is the same reference, so the
            // entries added below still appear, in the list's order.
            map.put("tenders", list);
            for(Tender tender : tenders) {
                list.add(tender.getMap());
            }
        }
        return map;
    }

    public String json() {
        // Result.fromContent renders the whole map, nested tender maps included, as JSON text.
        return Result.fromContent(getMap()).toString();
    }

    /**
     * @return the propertyId
     */
    public String getPropertyId() {
        return propertyId;
    }

    /**
     * @param propertyId the propertyId to set
     */
    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    /**
     * @return the roomNumber
     */
    public String getRoomNumber() {
        return roomNumber;
    }

    /**
     * @param roomNumber the roomNumber to set
     */
    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    /**
     * @return the folioNumber
     */
    public String getFolioNumber() {
        return folioNumber;
    }

    /**
     * @param folioNumber the folioNumber to set
     */
    public void setFolioNumber(String folioNumber) {
        this.folioNumber = folioNumber;
    }

    /**
     * @return the postingId
     */
    public String getPostingId() {
        return postingId;
    }

    /**
     * @param postingId the postingId to set
     */
    public void setPostingId(String postingId) {
        this.postingId = postingId;
    }

    /**
     * @return the transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * @param transactionId the transactionId to set
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * @return the receiptNumber
     */
    public String getReceiptNumber() {
        return receiptNumber;
    }

    /**
     * @param receiptNumber the receiptNumber to set
     */
    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    /**
     * @return the venueId
     */
    public String getVenueId() {
        return venueId;
    }

    /**
     * @param venueId the venueId to set
     */
    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    /**
     * @return the transactionDateTime
     */
    public String getTransactionDateTime() {
        return transactionDateTime;
    }

    /**
     * @param transactionDateTime the transactionDateTime to set
     */
    public void setTransactionDateTime(String transactionDateTime) {
        this.transactionDateTime = transactionDateTime;
    }

    /**
     * @return the totalPostingAmount
     */
    public String getTotalPostingAmount() {
        return totalPostingAmount;
    }

    /**
     * @param totalPostingAmount the totalPostingAmount to set
     */
    public void setTotalPostingAmount(String totalPostingAmount) {
        this.totalPostingAmount = totalPostingAmount;
    }

    /**
     * @return the posVoid
     */
    public Boolean getPosVoid() {
        return posVoid;
    }

    /**
     * @param posVoid the posVoid to set
     */
    public void setPosVoid(Boolean posVoid) {
        this.posVoid = posVoid;
    }

    /**
     * @return the tenders
     */
    public List<Tender> getTenders() {
        return tenders;
    }

    /**
     * @param tenders the tenders to set
     */
    public void setTenders(List<Tender> tenders) {
        // Stores the caller's list itself, so later changes to that list show up in the next
        // getMap.
        this.tenders = tenders;
    }
}
