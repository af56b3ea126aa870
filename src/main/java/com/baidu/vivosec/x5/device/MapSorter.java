/*
 * Returns a copy of a string-to-integer map ordered by ascending value. Entries are sorted through
 * the nested comparator and copied into an insertion-ordered map.
 */
package com.baidu.vivosec.x5.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapSorter {
    /**
     * Returns null for a null or empty map and after any reported error. For example, {a=3, b=1,
     * c=2} becomes b, c, a.
     */
    public static Map<String, Integer> sortByValue(Map<String, Integer> unsortMap) {
        if (unsortMap == null || unsortMap.isEmpty()) {
            return null;
        }
        try {
            Map<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
            List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(unsortMap.entrySet());
            // The sort is stable, so entries with equal values keep the source map's iteration
            // order.
            Collections.sort(list, new ValueComparator());
            Iterator<Map.Entry<String, Integer>> iter = list.iterator();
            while (iter != null && iter.hasNext()) {
                Map.Entry<String, Integer> entry = iter.next();
                if (entry != null) {
                    sortedMap.put(entry.getKey(), entry.getValue());
                }
            }
            return sortedMap;
        }
        catch (Throwable t) {
            ErrorReporter.reportError(t);
            return null;
        }
    }

    static class ValueComparator implements Comparator<Map.Entry<String, Integer>> {
        @Override
        public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
            return compareEntries(o1, o2);
        }

        public int compareEntries(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
            // Unboxing a null value throws here, which sortByValue reports before returning null.
            return o1.getValue() - o2.getValue();
        }
    }
}
