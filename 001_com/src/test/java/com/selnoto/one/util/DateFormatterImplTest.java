package com.selnoto.one.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactoryAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DateFormatterImplTest {

    /** The adapter finds DateFormatterImpl through NativeLookup, as the app does. */
    private final MappingFactoryAdapter factory = new MappingFactoryAdapter() {
        @Override
        public <T> T get(Class<T> clazz, long id, String property) {
            return null;
        }

        @Override
        public <T> T get(Class<T> clazz, String id, String property) {
            return null;
        }

        @Override
        public Mappable getMainMappable() {
            return null;
        }
    };

    @Test
    void storeServerDatesReadAndWriteBack() throws Exception {
        Map map = new HashMap();
        map.put("dateUpdated", "2025-01-02T03:04:05.678+0100");
        map.put("currentTime", "2025-01-02T02:04:05.678Z");
        Date date = factory.getDate(map, "dateUpdated");
        assertEquals(1735783445678L, date.getTime());
        assertEquals(date, factory.getDate(map, "currentTime"));

        factory.put(map, "written", date);
        String written = (String) map.get("written");
        assertTrue(written.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"), written);
        assertEquals(date, factory.getDate(map, "written"));
    }
}
