/*
 * Builds a touchscreen-side view of one preparation option from a com.selnoto.Preparation: its id,
 * a display name, two hex colour strings and up to three charges. It also copies those seven
 * values to and from a key/value Map through a MappingFactory. Both public data constructors first
 * run the private constructor for the fields they share, then fill the charges from different
 * sources. One asks the preparation to price itself for an item, section and menu; the other asks
 * up to three Selection objects. read and write use the same seven keys.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Announcer;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Formatter;

import java.util.Map;

public class Preparation extends MappableAdapter {

    protected long id;
    protected String name;
    /**
     * Charges are boxed Long so an absent value can be held as null; the Selection-based
     * constructor leaves chargeCash or chargeCredit null when the matching Selection is null.
     */
    protected Long charge;
    protected Long chargeCash;
    protected Long chargeCredit;
    /**
     * Each colour is either a hex string built from the preparation's own colour or the raw text
     * of a store parameter used when the preparation has none.
     */
    protected String fontColor;
    protected String backgroundColor;
    
    public Preparation() {
    }

    /**
     * Sets only the fields that both public constructors share and leaves the charges unset, so it
     * is reached only through this(...). Only the Announcer's nullness matters: when one is given
     * the name comes from getAnnouncerName, otherwise from getName.
     */
    private Preparation(com.selnoto.Preparation preparation, Announcer announcer) {
        this.id = preparation.getId();
        this.name = announcer == null ? preparation.getName() : preparation.getAnnouncerName();
        // Integer.toHexString(255) yields "ff", which lpad is asked to widen to six characters
        // with '0'. Without a preparation colour, the PREPARATION_FONT_COLOR store parameter is
        // used as it stands.
        this.fontColor = preparation.hasFontColor() ? Formatter.lpad(Integer.toHexString(preparation.getFontColor()), '0', 6) : Manager.getStore().getParam("PREPARATION_FONT_COLOR");
        this.backgroundColor = preparation.hasBackgroundColor() ? Formatter.lpad(Integer.toHexString(preparation.getBackgroundColor()), '0', 6) : Manager.getStore().getParam("PREPARATION_BUTTON_COLOR");
    }

    /**
     * Prices the preparation for a given item, section and menu; the cash charge is copied from
     * the general charge, while the credit charge is requested separately with the same three
     * arguments.
     */
    public Preparation(com.selnoto.Item item, com.selnoto.Section section, com.selnoto.Menu menu, com.selnoto.Preparation preparation, Announcer announcer) {
        this(preparation, announcer);
        charge = preparation.getCharge(item, section, menu);
        chargeCash = charge;
        chargeCredit = preparation.getChargeCredit(item, section, menu);
    }

    /**
     * selection is dereferenced without a check, so it must not be null; selectionCash and
     * selectionCredit may be null, which leaves the matching charge null.
     */
    public Preparation(com.selnoto.Selection selection, com.selnoto.Selection selectionCash, com.selnoto.Selection selectionCredit, com.selnoto.Preparation preparation, Announcer announcer) {
        this(preparation, announcer);
        charge = selection.getCharge(preparation);
        chargeCash = selectionCash == null ? null : selectionCash.getChargeCash(preparation);
        chargeCredit = selectionCredit == null ? null : selectionCredit.getChargeCredit(preparation);
    }
    
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setName(factory.getString(map, "name"));
        setCharge(factory.getLong(map, "charge"));
        setChargeCash(factory.getLong(map, "chargeCash"));
        setChargeCredit(factory.getLong(map, "chargeCredit"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "id", getId());
        factory.put(map, "name", getName());
        factory.put(map, "charge", getCharge());
        factory.put(map, "chargeCash", getChargeCash());
        factory.put(map, "chargeCredit", getChargeCredit());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        return map;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the charge
     */
    public Long getCharge() {
        return charge;
    }

    /**
     * @param charge the charge to set
     */
    public void setCharge(Long charge) {
        this.charge = charge;
    }

    /**
     * @return the chargeCash
     */
    public Long getChargeCash() {
        return chargeCash;
    }

    /**
     * @param chargeCash the chargeCash to set
     */
    public void setChargeCash(Long chargeCash) {
        this.chargeCash = chargeCash;
    }

    /**
     * @return the chargeCredit
     */
    public Long getChargeCredit() {
        return chargeCredit;
    }

    /**
     * @param chargeCredit the chargeCredit to set
     */
    public void setChargeCredit(Long chargeCredit) {
        this.chargeCredit = chargeCredit;
    }

    /**
     * @return the fontColor
     */
    public String getFontColor() {
        return fontColor;
    }

    /**
     * @param fontColor the fontColor to set
     */
    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    /**
     * @return the backgroundColor
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

}
