/*
 * Joins map entries into a query string, in the map's own iteration order.
 */
package com.allalin.twixlreader.shared.categories;

import java.util.Map;

public final class TWXMap {

    private TWXMap() { }

    /** Encodes the map as k1=v1&k2=v2 (URL-encoded, UTF-8); entries with a null value are left out. */
    public static String encodeAsQueryString(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Example: {a=1, b=null} gives "a=1"; a skipped entry adds nothing.
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            // The '&' is written only before a second or later kept entry, so there is never a
            // leading, trailing or doubled separator.
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(TWXString.urlencode(entry.getKey()));
            builder.append("=");
            builder.append(TWXString.urlencode(entry.getValue()));
        }
        return builder.toString();
    }
}
