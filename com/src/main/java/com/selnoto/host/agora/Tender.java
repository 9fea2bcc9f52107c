package com.selnoto.host.agora;

import java.util.HashMap;
import java.util.Map;

/**
 * One tender of a folio posting: the amount charged to a folio and how the host books it. Sent
 * inside FolioPosting's "tenders" list, with the same camelCase keys.
 */
public class Tender {
    protected String folioId, currencyCode, amount, revenueCategoryCode, accountType, accountId;

    /**
     * Amounts are carried as strings and passed through unchanged. Unset values are left out.
     */
    public Map getMap() {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter();
        Map map = new HashMap();
        mappingFactory.put(map, "folioId", getFolioId());
        mappingFactory.put(map, "currencyCode", getCurrencyCode());
        mappingFactory.put(map, "amount", getAmount());
        mappingFactory.put(map, "revenueCategoryCode", getRevenueCategoryCode());
        mappingFactory.put(map, "accountType", getAccountType());
        mappingFactory.put(map, "accountId", getAccountId());
        return map;
    }

    public String getFolioId() {
        return folioId;
    }

    public void setFolioId(String folioId) {
        this.folioId = folioId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRevenueCategoryCode() {
        return revenueCategoryCode;
    }

    public void setRevenueCategoryCode(String revenueCategoryCode) {
        this.revenueCategoryCode = revenueCategoryCode;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
