/*
 * Holds one store's loyalty totals for a batch: visits, points earned and redeemed, redemption
 * amount, and gross and net customer sales, all long values starting at zero. Each setter changes
 * its field and marks the record updated only when the new value differs, so writing back an
 * unchanged value does not dirty it.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;

public class StoreLoyaltyHistory extends SerializableAdapter {

    /**
     * The store is fixed at construction; no setter replaces it.
     */
    protected Store store = null;
    protected long batchId = 0;
    protected long customerVisits = 0;
    protected long pointsEarned = 0;
    protected long pointsRedeemed = 0;
    protected long redemptionAmount = 0;
    protected long customerGrossSales = 0;
    protected long customerNetSales = 0;
   
    /**
     * Creates a record for a batch; the inherited id keeps its default.
     */
    public StoreLoyaltyHistory(Store store, long batchId) {
        this.store = store;
        this.batchId = batchId;
    }

    /**
     * Creates a record with a known id; batchId stays 0 until setBatchId changes it.
     */
    public StoreLoyaltyHistory(long id, Store store) {
        this.store = store;
        this.id = id;
    }

    public long getBatchId() {
        return batchId;
    }

    /**
     * Calling setBatchId(5) twice sets updated on the first call only.
     */
    public void setBatchId(long batchId) {
        if (this.batchId != batchId) {
            this.batchId = batchId;
            updated = true;
        }
    }

    public long getCustomerVisits() {
        return customerVisits;
    }

    public void setCustomerVisits(long customerVisits) {
        if (this.customerVisits != customerVisits) {
            this.customerVisits = customerVisits;
            updated = true;
        }
    }

    public long getPointsEarned() {
        return pointsEarned;
    }

    public void setPointsEarned(long pointsEarned) {
        if (this.pointsEarned != pointsEarned) {
            this.pointsEarned = pointsEarned;
            updated = true;
        }
    }

    public long getPointsRedeemed() {
        return pointsRedeemed;
    }

    public void setPointsRedeemed(long pointsRedeemed) {
        if (this.pointsRedeemed != pointsRedeemed) {
            this.pointsRedeemed = pointsRedeemed;
            updated = true;
        }
    }

    public long getRedemptionAmount() {
        return redemptionAmount;
    }

    public void setRedemptionAmount(long redemptionAmount) {
        if (this.redemptionAmount != redemptionAmount) {
            this.redemptionAmount = redemptionAmount;
            updated = true;
        }
    }

    public long getCustomerGrossSales() {
        return customerGrossSales;
    }

    public void setCustomerGrossSales(long customerGrossSales) {
        if (this.customerGrossSales != customerGrossSales) {
            this.customerGrossSales = customerGrossSales;
            updated = true;
        }
    }

    public long getCustomerNetSales() {
        return customerNetSales;
    }

    public void setCustomerNetSales(long customerNetSales) {
        if (this.customerNetSales != customerNetSales) {
            this.customerNetSales = customerNetSales;
            updated = true;
        }
    }
}
