/*
 * Carries a tax's settings (type code, percentage, rounding method and three flags) and maps them
 * to and from a MappingFactory map on top of the inherited fields. read feeds every value through
 * the setters, and setType marks updated unconditionally, so reading always leaves the object
 * updated. equals compares the name and five of the settings, and clone makes a fresh TaxAdapter
 * rather than calling Object.clone.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.ordyximpl.XmlAccessType;
import com.selnoto.ordyximpl.XmlAccessorType;
import com.selnoto.util.RoundingUtils;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.NONE)
public class TaxAdapter extends SerializableAdapter implements Cloneable {
    /**
     * Type codes stored in type; TAX_CUSTOM is the default for a new instance.
     */
    public static final int TAX_CUSTOM = -1;
    public static final int TAX_RESORT = 1;
    public static final int TAX_CITY = 2;
    public static final int TAX_COUNTY = 3;
    public static final int TAX_STATE = 4;
    public static final int TAX_PROVINCE = 5;
    public static final int TAX_COUNTRY = 6;

    /**
     * TaxAdjustmentSelection divides charge times percentage by 10000.0, so a charge of 1000 at
     * 777 gives 77.7.
     */
    protected int percentage = 0;
    protected int type = TAX_CUSTOM;
    /**
     * New taxes round up unless read or setRoundingMethod changes this.
     */
    protected int roundingMethod = RoundingUtils.ROUNDING_METHOD_CEIL;
    protected boolean beforeLoyalty = false;
    protected boolean taxGratuity = false;
    protected boolean autoExemptTaxGratuity = false;
    
        
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        
        setType(factory.getInteger(map, "type"));
        setPercentage(factory.getInteger(map, "percentage"));
        setRoundingMethod(factory.getInteger(map, "roundingMethod"));
        setBeforeLoyalty(factory.getBoolean(map, "beforeLoyalty"));
        setTaxGratuity(factory.getBoolean(map, "taxGratuity"));
        setAutoExemptTaxGratuity(factory.getBoolean(map, "autoExemptTaxGratuity"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        
        // Writes the same six keys read expects, so these settings round-trip.
        factory.put(map, "type", getType());
        factory.put(map, "percentage", getPercentage());
        factory.put(map, "roundingMethod", getRoundingMethod());
        factory.put(map, "beforeLoyalty", isBeforeLoyalty());
        factory.put(map, "taxGratuity", isTaxGratuity());
        factory.put(map, "autoExemptTaxGratuity", isAutoExemptTaxGratuity());
        
        return map;
    }

    /**
     * Unlike setTaxGratuity and setAutoExemptTaxGratuity, this setter and the next three mark the
     * object updated even when the value is unchanged.
     */
    @JsonProperty
    public void setType(int type) {
        this.type = type;
        updated = true;
    }

    /**
     * Sets tax percentage rate
     * 
     * @param percentage 7.77% = 777, 25.5% = 2550
     */
    @JsonProperty
    public void setPercentage(int percentage) {
        this.percentage = percentage;
        updated = true;
    }

    @JsonProperty
    public void setRoundingMethod(int roundingMethod) {
        this.roundingMethod = roundingMethod;
        updated = true;
    }

    @JsonProperty
    public void setBeforeLoyalty(boolean beforeLoyalty) {
        this.beforeLoyalty = beforeLoyalty;
        updated = true;
    }

    @JsonProperty
    public void setTaxGratuity(boolean taxGratuity) {
        // Marks updated only on an actual change.
        if (this.taxGratuity != taxGratuity) {
            this.taxGratuity = taxGratuity;
            updated = true;
        }
    }

    @JsonProperty
    public void setAutoExemptTaxGratuity(boolean autoExemptTaxGratuity) {
        if (this.autoExemptTaxGratuity != autoExemptTaxGratuity) {
            this.autoExemptTaxGratuity = autoExemptTaxGratuity;
            updated = true;
        }
    }
    
    @JsonProperty
    public int getType() {
        return type;
    }

    /**
     * Gets tax percentage rate
     * 
     * @return rate 7.77% = 777, 25.5% = 2550
     */
    @JsonProperty
    public int getPercentage() {
        return percentage;
    }

    @JsonProperty
    public int getRoundingMethod() {
        return roundingMethod;
    }

    @JsonProperty
    public boolean isBeforeLoyalty() {
        return beforeLoyalty;
    }

    @JsonProperty
    public boolean isTaxGratuity() {
        return taxGratuity;
    }

    @JsonProperty
    public boolean isAutoExemptTaxGratuity() {
        return autoExemptTaxGratuity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        boolean equal = false;
        if (obj instanceof SerializableAdapter) {
            // Only a SerializableAdapter can be equal; any other type is not equal.
            boolean nameEqual = name == null ? ((SerializableAdapter)obj).getName() == null : name.equals(((SerializableAdapter)obj).getName());
            
            // Type and description are left out, so a city tax and a state tax with the same name
            // and settings are equal. A Tax also passes the instanceof check.
            if (obj instanceof TaxAdapter && nameEqual &&
                    ((TaxAdapter)obj).getPercentage() == percentage && 
                    ((TaxAdapter)obj).getRoundingMethod() == roundingMethod &&
                    ((TaxAdapter)obj).isBeforeLoyalty() == beforeLoyalty &&
                    ((TaxAdapter)obj).isTaxGratuity() == taxGratuity &&
                    ((TaxAdapter)obj).isAutoExemptTaxGratuity() == autoExemptTaxGratuity
            ) {
                equal = true;
            }
        }
        return equal;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        // Always returns a plain TaxAdapter, so a subclass must override clone to keep its type,
        // as Tax does. The updated flag is not copied.
        TaxAdapter obj = new TaxAdapter();
        
        obj.name = name;
        obj.description = description;
        obj.percentage = percentage;
        obj.type = type;
        obj.roundingMethod = roundingMethod;
        obj.beforeLoyalty = beforeLoyalty;
        obj.taxGratuity = taxGratuity;
        obj.autoExemptTaxGratuity = autoExemptTaxGratuity;
        return obj;
    }
}
