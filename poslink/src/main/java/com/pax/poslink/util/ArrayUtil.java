/*
 * Static helpers for byte arrays, byte lists, maps and lists; each works only on its arguments and
 * keeps no state.
 */
package com.pax.poslink.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArrayUtil {
    /**
     * An empty array counts as clean, since the loop finds no nonzero byte.
     */
    public static boolean isArrayClean(byte[] arrayByte) {
        for (int i = 0; i < arrayByte.length; ++i)
            if (arrayByte[i] != 0)
                return false;
        return true;
    }

    /**
     * Compares with equals, so a boxed byte matches by value, not by identity.
     */
    public static int countOccurrences(Byte[] arrayByte, Byte b) {
        int count = 0;
        for (int i = 0; i < arrayByte.length; ++i)
            if (arrayByte[i].equals(b))
                count++;
        return count;
    }

    public static byte[] byteListToArray(List<Byte> byteList) {
        byte[] ret = new byte[byteList.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = byteList.get(i).byteValue();
        return ret;
    }

    /**
     * Appends every element of array in index order.
     */
    public static void addByteArray(List<Byte> byteList, byte[] array) {
        addByteArray(byteList, array, 0, array.length);
    }

    public static void addByteArray(List<Byte> byteList, byte[] array, int pos, int len) {
        for (int i = pos; i < len; i++)
            byteList.add(Byte.valueOf(array[i]));
    }

    /**
     * Returns every key whose value equals the given one, in the map's iteration order; no match
     * gives an empty list.
     */
    public static <K, V> List<K> getKeyListFromValue(Map<K, V> map, V value) {
        List<K> keys = new ArrayList<K>();
        for (Map.Entry<K, V> e : map.entrySet()) {
            if (e.getValue().equals(value)) {
                keys.add(e.getKey());
            }
        }
        return keys;
    }

    /**
     * Copies orig into a set, keeps only the members also found in subList, and compares sizes.
     * For orig [1, 2, 3], subList [2, 3] leaves {2, 3}, size 2, so the result is true; subList [2,
     * 4] leaves {2}, so it is false.
     */
    public static <T> boolean listContainsSubList(List<T> orig, List<T> subList) {
        Set<T> result = new HashSet<T>(orig);
        result.retainAll(subList);

        if (result.size() == subList.size())
            return true;
        return false;
    }


}
