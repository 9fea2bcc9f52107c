package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrderDiscount;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.ColorUtils;

import java.util.Map;

/**
 * Display line of one order discount. Colours are hex strings, left null when the line needs no
 * colour of its own.
 */
public class Discount extends MappableAdapter {
    protected String remoteId;
    protected String name;
    protected long charge;
    protected String fontColor;
    protected String backgroundColor;

    public Discount() {
    }

    /**
     * The charge is the discount amount negated, since it lowers the order total. Like a changed
     * selection, a discount that is new or changed against the backup order gets the
     * CHANGED_ITEM_BACKGROUND_COLOR background (same built-in default); with no backup order set,
     * no colour is applied.
     */
    public Discount(Store store, OrderBackupManager orderBackupManager, CustomerOrderDiscount discount) {
        remoteId = discount.getRemoteId();
        name = discount.getName();
        charge = -discount.getAmount();
        if (orderBackupManager != null && orderBackupManager.isOrderSet() && orderBackupManager.isUpdated(discount)) {
            backgroundColor = store.getParam("CHANGED_ITEM_BACKGROUND_COLOR") == null ? ColorUtils.getHexName(16777164) : store.getParam("CHANGED_ITEM_BACKGROUND_COLOR");
        }
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setRemoteId(factory.getString(map, "remoteId"));
        setName(factory.getString(map, "name"));
        setCharge(factory.getLong(map, "charge"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "name", getName());
        factory.put(map, "charge", getCharge());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        return map;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCharge() {
        return charge;
    }

    public void setCharge(long charge) {
        this.charge = charge;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
