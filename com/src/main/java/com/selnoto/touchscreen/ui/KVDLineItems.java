/*
 * Carries the kitchen display's line-item view: the line items themselves, a summary list and
 * three counters, and converts all of it to and from a map through the MappingFactory. The
 * constructor builds the live snapshot. It sums pending quantities from the given items, pulls the
 * total count and average time from the KVD manager's kitchen display, and gets the summary list
 * from KVDRest. read and write then move the same fields through keys that match the field names,
 * handing nested items to each KVDLineItem's and KVDSummaryItem's own read and write.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.rest.internal.ui.KVDRest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KVDLineItems extends MappableAdapter {

    /**
     * Read from the kitchen display, not counted from lineItems, so it can differ from the size or
     * quantity sum of the list.
     */
    protected int totalItemCount;
    protected int pendingItemCount;
    protected long averageTimePerItem;

    protected List<KVDLineItem> lineItems;
    protected List<KVDSummaryItem> summaryItems;

    public KVDLineItems(Store store, KVDManager.KVDAnnouncerStatus kvdAnnouncerStatus, List<KVDLineItem> lineItems, boolean allDaySummary) {
        KVDManager kvdManager = Manager.getKVDManager();
        // Each item contributes its quantity less its voided count, e.g. items of 3 with 1 voided
        // and 2 with 0 voided give 2 + 2 = 4 pending.
        for(KVDLineItem kvdLineItem : lineItems) {
            pendingItemCount += kvdLineItem.getQuantity() - kvdLineItem.getVoided();
        }
        totalItemCount = kvdManager.getKitchenDisplay().getTotalItemCount();
        this.lineItems = lineItems;
        // Summary rows are fetched from KVDRest for this store and announcer status, with
        // allDaySummary passed through unchanged.
        this.summaryItems = KVDRest.getKVDSummaryItems(store, kvdAnnouncerStatus, allDaySummary);
        averageTimePerItem = kvdManager.getKitchenDisplay().getAverageTimePerItem();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setTotalItemCount(factory.getInteger(map, "totalItemCount"));
        setPendingItemCount(factory.getInteger(map, "pendingItemCount"));
        setAverageTimePerItem(factory.getLong(map, "averageTimePerItem"));
        // A missing key leaves the current list untouched; a present one replaces it with newly
        // built items, each filled by its own read.
        if(map.get("lineItems") != null) {
            lineItems = new ArrayList();
            for(Map m : (List<Map>)map.get("lineItems")) {
                KVDLineItem kvdLineItem = new KVDLineItem();
                kvdLineItem.read(factory, m);
                lineItems.add(kvdLineItem);
            }
        }
        if(map.get("summaryItems") != null) {
            summaryItems = new ArrayList();
            for(Map m : (List<Map>)map.get("summaryItems")) {
                KVDSummaryItem kvdSummaryItem = new KVDSummaryItem();
                kvdSummaryItem.read(factory, m);
                summaryItems.add(kvdSummaryItem);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "totalItemCount", getTotalItemCount());
        factory.put(map, "pendingItemCount", getPendingItemCount());
        factory.put(map, "averageTimePerItem", getAverageTimePerItem());
        // Null or empty lists are omitted rather than written as empty, so a reader sees no
        // lineItems key and, in read above, keeps whatever list it already had.
        if(getLineItems() != null && !getLineItems().isEmpty()){
            List l = new ArrayList();
            map.put("lineItems", l);
            for(KVDLineItem kvdLineItem : getLineItems()) {
                l.add(kvdLineItem.write(factory, forStorage));
            }
        }
        if(getSummaryItems() != null && !getSummaryItems().isEmpty()){
            List l = new ArrayList();
            map.put("summaryItems", l);
            for(KVDSummaryItem kvdSummaryItem : getSummaryItems()) {
                l.add(kvdSummaryItem.write(factory, forStorage));
            }
        }
        return map;
    }

    public int getTotalItemCount() {
        return totalItemCount;
    }

    public void setTotalItemCount(int totalItemCount) {
        this.totalItemCount = totalItemCount;
    }

    public int getPendingItemCount() {
        return pendingItemCount;
    }

    public void setPendingItemCount(int pendingItemCount) {
        this.pendingItemCount = pendingItemCount;
    }

    public long getAverageTimePerItem() {
        return averageTimePerItem;
    }

    public void setAverageTimePerItem(long averageTimePerItem) {
        this.averageTimePerItem = averageTimePerItem;
    }

    public List<KVDLineItem> getLineItems() {
        return lineItems;
    }

    public void setLineItems(List<KVDLineItem> lineItems) {
        this.lineItems = lineItems;
    }

    public List<KVDSummaryItem> getSummaryItems() {
        return summaryItems;
    }

    public void setSummaryItems(List<KVDSummaryItem> summaryItems) {
        this.summaryItems = summaryItems;
    }
}
