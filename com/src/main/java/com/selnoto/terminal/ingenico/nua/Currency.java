/*
 * Holds an amount as a whole number, plus a decimal shift and a numeric currency code. It converts
 * itself to and from a flat map through the mapping factory, and read and write use the same three
 * keys, so a written map reads back into equal fields.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Currency extends MappableAdapter {

    protected long value;
    protected int decimal_shift;
    protected int currency;

    /**
     * New instances start with a shift of 2 and currency 840. Read overwrites both, so these
     * defaults matter only for objects built in code.
     */
    public Currency() {
        decimal_shift = 2;
        currency = 840;
    }
    
    /**
     * Each field is taken from its key through the factory getters, and how an absent key is
     * treated is left to those getters.
     */
    public void read(MappingFactory mappingFactory, Map content) throws Exception {
        setValue(mappingFactory.getLong(content, "value"));
        setDecimal_shift(mappingFactory.getInteger(content, "decimal_shift"));
        setCurrency(mappingFactory.getInteger(content, "currency"));
    }

    public Map write(MappingFactory mappingFactory, boolean storeToDevice) {
        Map content = new HashMap();
        mappingFactory.put(content, "value", getValue());
        mappingFactory.put(content, "decimal_shift", getDecimal_shift());
        mappingFactory.put(content, "currency", getCurrency());
        return content;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public int getDecimal_shift() {
        return decimal_shift;
    }

    public void setDecimal_shift(int decimal_shift) {
        this.decimal_shift = decimal_shift;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }
}
