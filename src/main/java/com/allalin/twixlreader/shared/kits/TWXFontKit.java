/*
 * Supplies default font style constants and sizes, scales relative sizes against a 14-point base,
 * and loads typefaces from font files, caching each one by path in a static map so a file is
 * decoded once per process.
 */
package com.allalin.twixlreader.shared.kits;

import android.graphics.Typeface;

import com.allalin.twixlreader.shared.core.TWXLogger;

import java.util.HashMap;

public final class TWXFontKit {
    private static HashMap<String,Typeface> fonts = new HashMap<String, Typeface>();

    private TWXFontKit () { }

    public static int baseFontTypeFace () {
        return Typeface.NORMAL;
    }

    public static int boldBaseFontTypeFace () {
        return Typeface.BOLD;
    }

    public static float kDefaultFontSize = 14f;

    public static float kDefaultTitleFontSize = 17f;

    /**
     * Computed once at class initialization as 17/14, about 1.214; later changes to the two size
     * fields do not update it.
     */
    public static float kDefaultTitleScale = kDefaultTitleFontSize / kDefaultFontSize;

    /**
     * Treats size as a multiple of the default size, so 1.2 gives 1.2 × 14 = 16.8.
     */
    public static float scaledFontSize (float size) {
        return size * kDefaultFontSize;
    }

    public static float scaledFontSize (double size) {
        return scaledFontSize((float)size);
    }

    public static Typeface getFontFromPath(String path) {
        try {
            if (fonts.get(path) != null) return fonts.get(path);
            // Only existing files are decoded; a missing file or a failed decode returns null and
            // caches nothing, so a later call tries again.
            if (TWXFileKit.fileExists(path)) {
                Typeface font = Typeface.createFromFile(path);
                fonts.put(path, font);
                return fonts.get(path);
            }
        } catch (Exception e) {
            TWXLogger.error("Failed to get font from path: " + path);
        }
        return null;
    }
}
