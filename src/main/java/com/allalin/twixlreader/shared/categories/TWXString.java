/*
 * String helpers: a SHA-1 hex digest, null-or-empty normalisation to "", repeated trimming of a
 * substring from both ends, UTF-8 form encoding, and appending one encoded query parameter to a
 * URL, which builds on urlencode.
 */
package com.allalin.twixlreader.shared.categories;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

public final class TWXString {

    private TWXString() { }

    //region Public Methods
    public static String sha1(String value) throws Exception {
        MessageDigest mda = MessageDigest.getInstance("SHA1");
        // getBytes uses the platform default charset, so non-ASCII input hashes according to that
        // charset.
        mda.update(value.getBytes());
        byte[] data = mda.digest();

        if (data == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        // Each byte is split into its high and low nibble, so it always yields two hex digits with
        // the leading zero kept. For example 0x0a gives "0a" and -1 gives "ff", because the mask
        // removes sign extension after the shift, for 40 characters in all.
        for (byte b : data) {
            result.append(Integer.toHexString((b >> 4) & 0xf));
            result.append(Integer.toHexString(b & 0xf));
        }

        return result.toString();
    }

    public static String safeEmptyString(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        return value;
    }

    public static String trimStringByString(String string, String trimString) {
        // nothing to trim by; also avoids looping forever on an empty trim string
        if (trimString != null && trimString.isEmpty()) {
            return string;
        }

        int startIndex = 0;
        int endIndex = string.length();

        // The prefix is stripped repeatedly, then the suffix is stripped from what is left. For
        // example "--a--" trimmed by "-" gives start 2 and end 3, returning "a". A string made
        // only of repeats, such as "abab" by "ab", ends empty, because "" neither starts nor ends
        // with the trim string.
        while (string.substring(startIndex, endIndex).startsWith(trimString)) {
            startIndex += trimString.length();
        }

        while (string.substring(startIndex, endIndex).endsWith(trimString)) {
            endIndex -= trimString.length();
        }

        return string.substring(startIndex, endIndex);
    }

    public static String urlencode(String string) {
        String result = "";

        try {
            // Form encoding turns spaces into "+" rather than "%20". If the encoding fails, the
            // empty result is returned.
            result = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String addQueryParameter(String url, String key, Object value) {
        String parameter;
        // The separator depends on whether a query already exists. For example "/a?x=1" with key
        // "k" and value "v w" gives "/a?x=1&k=v+w". The value is encoded through its toString.
        if (url.contains("?")) {
            parameter = url + "&";
        } else {
            parameter = url + "?";
        }

        parameter += urlencode(key);
        parameter += "=";
        parameter += urlencode(value.toString());

        return parameter;
    }
    //endregion

}
