/*
 * Helpers for extended-data text: getSegment cuts one field out of a separator-delimited string,
 * checkLength tests an array's size, and setAnnotatedField writes a string into the field of an
 * object whose ExtDataName annotation carries the given key. setAnnotatedField searches the
 * object's class and all its superclasses, which lets a key match a field declared on a parent
 * class.
 */
package com.pax.poslink.internal;

import com.pax.poslink.internal.model.ExtDataName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ExtDataHelper {

    /**
     * Gets index-th string segment in single as splitted by separator.
     */
    public static String getSegment(String single, String separator, int index) {
        // st counts segments already skipped. Example: for "a,b,c" with "," and index 1, the first
        // pass drops "a," and the second pass returns "b". Index 2 leaves "c" with no separator
        // and returns it, and index 5 returns "".
        int st = 0;
        while (true) {
            int end = single.indexOf(separator);
            if (end < 0) {
                // Once no separator remains, the rest is the last segment. It is kept only if its
                // position equals index, so an index past the end yields "".
                single = index == st ? single : "";
                break;
            }
            if (st == index) {
                single = single.substring(0, end);
                break;
            }
            single = single.substring(end + separator.length());
            ++st;
        }
        // The chosen segment is then cut at its first "[03]", which drops that marker and
        // everything after it.
        int end = single.indexOf("[03]");
        if (end >= 0) {
            single = single.substring(0, end);
        }
        return single;
    }

    /**
     * Returns 0 when the array has more than four elements and -1 otherwise; a null array throws
     * NullPointerException.
     */
    public static int checkLength(String[] extData) {
        int ret = -1;
        if (extData.length > 4) ret = 0;
        return ret;
    }

    /**
     * Puts the value to the field annotated with the given key after deserialized.
     *
     * @return true if successfully put false if not.
     */
    public static boolean setAnnotatedField(final String key, final String value, final Object target) {
        Class<?> clazz = target.getClass();
        List<Field> fieldList = new ArrayList<>();
        // Subclass fields are gathered before superclass fields, and the loop stops before Object.
        // Because the first matching field wins, a key that appears at several levels sets the
        // most-derived field.
        while (null != clazz && !"java.lang.Object".equals(clazz.getName())) {
            fieldList.addAll(new ArrayList<>(Arrays.asList(clazz.getDeclaredFields())));
            clazz = clazz.getSuperclass(); //得到父类,然后赋给自己         
        }
        Field[] fields = new Field[fieldList.size()];
        fieldList.toArray(fields);
        for (Field field : fields) {
            ExtDataName extDataName = field.getAnnotation(ExtDataName.class);
            if (extDataName != null && key.equals(extDataName.value())) {
                try {
                    // No setAccessible call precedes this. An inaccessible field raises
                    // IllegalAccessException, which is printed while the search goes on, and false
                    // comes back if no later field matches.
                    field.set(target, value);
                    return true;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}
