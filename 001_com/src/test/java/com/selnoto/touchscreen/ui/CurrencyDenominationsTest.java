package com.selnoto.touchscreen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.io.StringReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CurrencyDenominationsTest {

    /**
     * The cash count dialogs list the denominations of the class-path file cashIn&lt;CUR&gt;.json,
     * which has no "@class" tags, in the file's order, with amounts in cents.
     */
    @Test
    void cashCountFileReadsIntoDenominationsInCents() throws Exception {
        String json = "{\"name\":\"USD\",\"denominations\":[{\"amount\":10000,\"icon\":\"100.png\"},"
                + "{\"amount\":25,\"icon\":\"quarter.png\"}]}";
        Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(json));

        CurrencyDenominations usd = new CurrencyDenominations();
        usd.read(new MappingFactoryAdapter(null, null, null), map);

        assertEquals("USD", usd.getName());
        assertEquals(2, usd.getDenominations().size());
        assertEquals(10000L, usd.getDenominations().get(0).getAmount());
        assertEquals("100.png", usd.getDenominations().get(0).getIcon());
        assertEquals(25L, usd.getDenominations().get(1).getAmount());
    }
}
