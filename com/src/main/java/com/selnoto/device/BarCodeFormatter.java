/*
 * Splits a scanned bar code into a product id, a price and a weight, using a format string of the
 * same length in which runs of 'N', '$' and '#' mark where each field sits. Only the two-argument
 * constructor parses; the others leave the parsed fields null. read and write copy all six fields
 * to and from a map through a MappingFactory, so a parsed result can be stored and restored
 * without parsing again. getProductId falls back to the whole bar code when no product id was
 * found.
 */
package com.selnoto.device;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class BarCodeFormatter extends MappableAdapter {
    protected String format = null;
    protected String barCode = null;
    protected Long price = null;
    protected Long weight = null;
    protected String productId = null;
    protected String prefix = null;
    
    public BarCodeFormatter() {
    }

    public BarCodeFormatter(String barCode) {
        this.barCode = barCode;
    }

    public BarCodeFormatter(String barCode, String format) {
        this.barCode = barCode;
        this.format = format;
        
        // Format positions are used as indexes into the bar code, so parsing runs only when both
        // strings are non-null and the same length; otherwise only barCode and format are set.
        if(barCode != null && format != null && barCode.length() == format.length()) {
            int productIdStart = -1;
            int productIdEnd = -1;
            int priceStart = -1;
            int priceEnd = -1;
            int weightStart = -1;
            int weightEnd = -1;
            int prefixEnd = -1;

            // Only the first run of each marker counts. Example: format "20NNNNN$$$$$" with bar
            // code "201234500199" gives product id "12345" from [2,7) and price 199 from [7,12).
            productIdStart = format.indexOf('N');
            productIdEnd = productIdStart == -1 ? -1 : getEnd(format, productIdStart, 'N');
            priceStart = format.indexOf('$');
            priceEnd = priceStart == -1 ? -1 : getEnd(format, priceStart, '$');
            weightStart = format.indexOf('#');
            weightEnd = weightStart == -1 ? -1 : getEnd(format, weightStart, '#');
            // The prefix ends at the earlier of the product id and price starts, or the weight
            // start when there is no price. In the example, min(2, 7) = 2 gives prefix "20". With
            // no 'N' the result is -1, so no prefix is taken.
            prefixEnd = Math.min(productIdStart, priceStart == -1 ? weightStart : priceStart);
            if(prefixEnd > 0) {
                prefix = format.substring(0, prefixEnd);
            }
            // When a prefix exists, the bar code must start with it, or every field stays null.
            if(prefix == null || barCode.startsWith(prefix)) {
                if(productIdStart != -1 && productIdEnd != -1) {
                    productId = barCode.substring(productIdStart, productIdEnd);
                }
                if(priceStart != -1 && priceEnd != -1) {
                    // Long.parseLong throws NumberFormatException on non-digits, and the
                    // constructor does not catch it.
                    price = Long.parseLong(barCode.substring(priceStart, priceEnd));
                }
                if(weightStart != -1 && weightEnd != -1) {
                    weight = Long.parseLong(barCode.substring(weightStart, weightEnd));
                }
            }
        }
    }

    /**
     * Returns the index just past the run of c that begins at start, or the format length if the
     * run reaches the end.
     */
    private int getEnd(String format, int start, char c) {
        int end = start;
        while(end < format.length() && format.charAt(end) == c) {
            end++;
        }
        return end;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        format = factory.getString(map, "format");
        barCode = factory.getString(map, "barCode");
        price = factory.getLong(map, "price");
        weight = factory.getLong(map, "weight");
        productId = factory.getString(map, "productId");
        prefix = factory.getString(map, "prefix");
    }

    @Override
    public Map write(MappingFactory factory, boolean forStorage) {
        Map map = super.write(factory, forStorage);
        factory.put(map, "format", getFormat());
        factory.put(map, "barCode", getBarCode());
        factory.put(map, "price", getPrice());
        factory.put(map, "weight", getWeight());
        factory.put(map, "productId", getProductId());
        // prefix has no getter, so the field is written directly.
        factory.put(map, "prefix", prefix);
        return map;
    }

    public String getFormat() {
        return format;
    }

    public String getBarCode() {
        return barCode;
    }

    public Long getPrice() {
        return price;
    }

    public Long getWeight() {
        return weight;
    }

    public String getProductId() {
        // Falls back to the whole bar code when the format yielded no product id or was never
        // applied.
        return productId == null ? barCode : productId;
    }

}
