package com.pax.poslink.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Replaces null String fields of a request object with "", so the packers can concatenate every
 * field without printing "null".
 */
public final class KillNullUtil {

    private KillNullUtil() {
    }

    /**
     * Only the String fields declared by the object's own class are touched; static and final
     * fields are left alone. A null object is ignored.
     */
    public static void killNull(Object object) throws IllegalAccessException {
        if (object == null) {
            return;
        }
        for (Field field : object.getClass().getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (field.getType() != String.class || Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            field.setAccessible(true);
            if (field.get(object) == null) {
                field.set(object, "");
            }
        }
    }
}
