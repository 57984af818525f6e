/*
 * Turns a mailto link into a map of lowercase header names to decoded values, from which the
 * getters read. Only parse creates instances, and it always stores the merged "to" entry last, so
 * getTo reflects both the path address and any "to" header.
 */
package com.allalin.twixlreader.shared.categories;

import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed mailto: link (mailto:to@example.com?cc=..&subject=..&body=..)
 */
public final class TWXMailTo {

    private static final String MAILTO_SCHEME = "mailto:";

    private final Map<String, String> headers = new HashMap<String, String>();

    private TWXMailTo() { }

    /**
     * Parses a mailto: link. The address and the header values are %-decoded;
     * the addresses of the path and of a "to" header are joined with ", ".
     */
    public static TWXMailTo parse(String url) {
        TWXMailTo mailTo = new TWXMailTo();

        String rest = url;
        // The scheme is matched case-insensitively ("MAILTO:" works too); text without it is
        // parsed as if it were the part after the scheme.
        if (rest.regionMatches(true, 0, MAILTO_SCHEME, 0, MAILTO_SCHEME.length())) {
            rest = rest.substring(MAILTO_SCHEME.length());
        }

        String address = rest;
        int queryStart = rest.indexOf('?');
        if (queryStart >= 0) {
            address = rest.substring(0, queryStart);
            for (String pair : rest.substring(queryStart + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                // Lowercasing with Locale.ROOT makes "Subject" and "SUBJECT" the same key; a
                // repeated name overwrites the earlier value, and a pair without '=' stores null.
                String name = Uri.decode(equals >= 0 ? pair.substring(0, equals) : pair).toLowerCase(Locale.ROOT);
                String value = equals >= 0 ? Uri.decode(pair.substring(equals + 1)) : null;
                mailTo.headers.put(name, value);
            }
        }

        address = Uri.decode(address);
        String to = mailTo.headers.get("to");
        if (!address.isEmpty() && to != null && !to.isEmpty()) {
            address = address + ", " + to;
        } else if (address.isEmpty()) {
            address = to;
        }
        mailTo.headers.put("to", address);

        return mailTo;
    }

    public String getTo() {
        return headers.get("to");
    }

    public String getCc() {
        return headers.get("cc");
    }

    public String getSubject() {
        return headers.get("subject");
    }

    public String getBody() {
        return headers.get("body");
    }
}
