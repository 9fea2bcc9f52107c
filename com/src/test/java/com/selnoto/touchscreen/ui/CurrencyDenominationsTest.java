package com.selnoto.touchscreen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.io.InputStreamReader;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CurrencyDenominationsTest {

    /**
     * The cash count dialogs list the denominations of the class-path file cashInDefault.json, read
     * through the mapping factory as Utilities.getCurrencyDenominations does; its entries carry no
     * "@class" tag, and amounts are in cents.
     */
    @Test
    void cashCountFileReadsIntoDenominationsInCents() throws Exception {
        Map map = ObjectMapperProvider.getJSONParser().parseJSON(
                new InputStreamReader(getClass().getResourceAsStream("/cashInDefault.json"), "UTF-8"));

        MappingFactoryAdapter factory = new MappingFactoryAdapter(null, null, null);
        CurrencyDenominations usd = (CurrencyDenominations) factory.create(CurrencyDenominations.class, map);

        assertEquals("USD", usd.getName());
        assertEquals(10000L, usd.getDenominations().get(0).getAmount());
        assertEquals("100.png", usd.getDenominations().get(0).getIcon());
        for (CurrencyDenominations.Denomination denomination : usd.getDenominations()) {
            assertTrue(denomination.getAmount() > 0 && denomination.getIcon() != null);
        }
    }
}
