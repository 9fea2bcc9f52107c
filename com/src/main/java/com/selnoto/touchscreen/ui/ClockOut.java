/*
 * Carries the figures recorded at clock-out: a date, cash and non-cash tips, a tip-out and
 * delivery charges. Each is written under a key of the same name after the superclass's keys, and
 * read back the same way. The amounts are Long objects, so they are null on a new object.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class ClockOut extends MappableAdapter {
    protected Date date;
    protected Long cashTips;
    protected Long nonCashTips;
    protected Long tipOut;
    protected Long deliveryCharges;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setDate(factory.getDate(map, "date"));
        setCashTips(factory.getLong(map, "cashTips"));
        setNonCashTips(factory.getLong(map, "nonCashTips"));
        setTipOut(factory.getLong(map, "tipOut"));
        setDeliveryCharges(factory.getLong(map, "deliveryCharges"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        // These keys must match the ones in read exactly. Renaming one side alone means the value
        // written here is no longer found when it is read back.
        Map map = super.write(factory, forStorage);
        factory.put(map, "date", getDate());
        factory.put(map, "cashTips", getCashTips());
        factory.put(map, "nonCashTips", getNonCashTips());
        factory.put(map, "tipOut", getTipOut());
        factory.put(map, "deliveryCharges", getDeliveryCharges());
        return map;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getCashTips() {
        return cashTips;
    }

    public void setCashTips(Long cashTips) {
        this.cashTips = cashTips;
    }

    public Long getNonCashTips() {
        return nonCashTips;
    }

    public void setNonCashTips(Long nonCashTips) {
        this.nonCashTips = nonCashTips;
    }

    public Long getTipOut() {
        return tipOut;
    }

    public void setTipOut(Long tipOut) {
        this.tipOut = tipOut;
    }

    public Long getDeliveryCharges() {
        return deliveryCharges;
    }

    public void setDeliveryCharges(Long deliveryCharges) {
        this.deliveryCharges = deliveryCharges;
    }
}
