/*
 * Compares entries by value only, using a Collator for the locale that is current at construction;
 * entries with the same name compare equal whatever their codes.
 */
package app.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

/**
 * Orders country entries by their display name in the current locale.
 */
public final class CountryEntryComparator implements Comparator<Map.Entry<String, String>> {
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
        return collator.compare(a.getValue(), b.getValue());
    }
}
