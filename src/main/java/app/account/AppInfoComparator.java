/*
 * Orders app entries held as maps with system, name and packageName keys. Non-system apps come
 * first because Boolean false sorts before true. Ties are broken by the collator's locale-aware
 * name order, then by package name, so entries with equal display names still sort in a fixed
 * order. A missing key throws.
 */
package app.account;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

public final class AppInfoComparator implements Comparator {
    public final Collator collator;

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        Map map = (Map) obj;
        Map map2 = (Map) obj2;
        int compareTo = ((Boolean) map.get("system")).compareTo((Boolean) map2.get("system"));
        if (compareTo != 0) {
            return compareTo;
        }
        int compare = this.collator.compare((String) map.get("name"), (String) map2.get("name"));
        return compare == 0 ? ((String) map.get("packageName")).compareTo((String) map2.get("packageName")) : compare;
    }

    public AppInfoComparator(Collator collator) {
        this.collator = collator;
    }
}
