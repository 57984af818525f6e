/*
 * Collects device facts: a persisted install id, screen sizes in raw pixels and scaled units,
 * system bar heights, device class, model, install time, GPU texture limit and SIM readiness.
 * Screen dimensions are read fresh from the default display on each call. Density and the status
 * and navigation bar heights are cached in static fields after their first lookup, so later
 * orientation changes do not refresh them, while actionBarHeight is recomputed on every call.
 * getTotalSystemBarHeight sums the fields after the getters it calls have filled them.
 */
package com.allalin.twixlreader.shared.kits;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.core.TWXLogger;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class TWXDeviceKit {

    /**
     * 0 means not yet read.
     */
    private static float density = 0;
    /**
     * -1 marks a height not yet computed. The status bar height stays -1 if the system resource is
     * not found.
     */
    private static int actionBarHeight = -1;
    private static int statusBarHeight = -1;
    private static int navigationBarHeight = -1;

    private TWXDeviceKit() {
    }

    /**
     * On the first call, stores the MD5 hex of ANDROID_ID plus the package name under "uuid" in
     * default preferences, together with an install_date in seconds. Later calls return the stored
     * value, and clearing app data regenerates the same id while ANDROID_ID is unchanged.
     */
    public static String getUUID(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String prev_uuid = prefs.getString("uuid", "");
        if (prev_uuid.equals("")) {
            SharedPreferences.Editor editor = prefs.edit();
            String macaddress = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID) + c.getPackageName();
            prev_uuid = md5(macaddress);
            editor.putString("uuid", prev_uuid);
            editor.putLong("install_date", System.currentTimeMillis() / 1000L);
            // commit writes synchronously, so the id is persisted before it is returned.
            editor.commit();
        }
        return prev_uuid;
    }

    /**
     * Each digest byte becomes two upper-case hex digits that are then lowercased. For example
     * 0x0A becomes "0a", giving 32 characters for 16 bytes. Returns null if MD5 is unavailable.
     */
    private static String md5(String s) {
        String hashValue;
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest(s.getBytes())) {
                builder.append(String.format("%02X", b));
            }
            hashValue = builder.toString().toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            TWXLogger.error(e);
            hashValue = null;
        }
        return hashValue;
    }

    public static float getDensity(Context context) {
        if (density == 0) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return density;
    }

    /**
     * The shorter screen side divided by density. For example, 1080x1920 at density 3 gives 360 in
     * either orientation.
     */
    public static int getScreenWidthPortraitAsScaledPixels(Context context) {
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        return (int) (Math.min(screenWidth, screenHeight) / TWXDeviceKit.getDensity(context));
    }

    /**
     * The longer side divided by density; 1920 / 3 = 640 in the same example.
     */
    public static int getScreenHeightPortraitAsScaledPixels(Context context) {
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        return (int) (Math.max(screenWidth, screenHeight) / TWXDeviceKit.getDensity(context));
    }

    /**
     * Raw physical pixels of the shorter side, independent of the current orientation.
     */
    public static int getScreenWidthPortrait(Context context) {
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        return Math.min(screenWidth, screenHeight);
    }

    public static int getScreenHeightPortrait(Context context) {
        int screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        return Math.max(screenWidth, screenHeight);
    }

    /**
     * The logging calls are also what fill the three static fields, so they must run before the
     * sum. With 56 + 24 + 48 the result is 128.
     */
    public static int getTotalSystemBarHeight(Activity activity) {
        TWXLogger.info("Action Bar Height: " + TWXDeviceKit.getActionBarHeight(activity) + " sp");
        TWXLogger.info("Status Bar Height: " + TWXDeviceKit.getStatusBarHeight(activity) + " sp");
        TWXLogger.info("Navigation Bar Height: " + TWXDeviceKit.getNavigationBarHeight(activity) + " sp");

        return actionBarHeight + statusBarHeight + navigationBarHeight;
    }

    public static int getAvailableScreenWidth(Context context) {
        int screenWidth = TWXPixelKit.deviceToScaledPixel(getScreenWidth(context), context);
        // The height already excludes the status and action bars before it is compared with the
        // width to decide orientation.
        int screenHeight = TWXPixelKit.deviceToScaledPixel(getScreenHeight(context), context) - getStatusBarHeight(context) - getActionBarHeight(context);

        // On phones in landscape the navigation bar's size is taken from the width. Tablets keep
        // the width unchanged.
        if (screenHeight <= screenWidth && !isTablet(context)) {
            // Landscape orientation screen width is min(height, width) - NavBarWidth
            screenWidth = screenWidth - getNavigationBarHeight(context);
        }

        return screenWidth;
    }

    public static int getAvailableScreenHeight(Context context) {
        int screenWidth = TWXPixelKit.deviceToScaledPixel(getScreenWidth(context), context);
        int screenHeight = TWXPixelKit.deviceToScaledPixel(getScreenHeight(context), context) - getStatusBarHeight(context) - getActionBarHeight(context);

        // Tablets always lose the navigation bar height; phones only when in portrait. Example in
        // scaled units: 360x640 minus status 24 and action 56 gives 560 > 360, and minus
        // navigation 48 gives 512.
        if (isTablet(context) || screenHeight > screenWidth) {
            // Potrait screenHeight width is max(height, width) - statusBarHeight - ActionBarHeight - NavBarHeight
            screenHeight = screenHeight - getNavigationBarHeight(context);
        }

        return screenHeight;
    }

    public static int getStatusBarHeight(Context context) {
        // System dimensions are looked up by name in the "android" package and converted to scaled
        // pixels only once.
        if (statusBarHeight == -1) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                statusBarHeight = TWXPixelKit.deviceToScaledPixel(context.getResources().getDimensionPixelSize(resourceId), context);
        }
        return statusBarHeight;
    }

    public static int getNavigationBarHeight(Context c) {
        if (navigationBarHeight == -1) {
            // Setting 0 first means that a device without a navigation bar caches 0 and never
            // repeats the lookup.
            navigationBarHeight = 0;

            int id = c.getResources().getIdentifier("config_showNavigationBar", "bool", "android");

            Resources resources = c.getResources();

            if (id > 0 && resources.getBoolean(id)) {
                // The orientation at the first call decides which dimension is read, and that
                // value stays cached afterwards.
                int orientation = resources.getConfiguration().orientation;
                int resourceId;
                boolean isTablet = isTablet(c);
                if (isTablet) {
                    resourceId = resources.getIdentifier(
                            orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
                } else {// for phones, use width in landscape to get the height
                    resourceId = resources.getIdentifier(
                            orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
                }
                if (resourceId > 0) {
                    // Convert the pixel size to density-independent pixels
                    navigationBarHeight = (int) (resources.getDimensionPixelSize(resourceId) / resources.getDisplayMetrics().density);
                }
            }
        }
        return navigationBarHeight;
    }

    public static int getActionBarHeight(Context context) {
        // 64 is the fallback when the dimension lookup throws. The field is overwritten on every
        // call rather than cached.
        actionBarHeight = 64;
        try {
            actionBarHeight = (int) context.getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
            actionBarHeight = TWXPixelKit.deviceToScaledPixel(actionBarHeight, context);
        } catch (Exception e) {
            TWXLogger.error(e);
        }

        return actionBarHeight;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    /**
     * Thresholds are in raw portrait pixels. Tablets at least 800x1280 are "android10", otherwise
     * "android7". Phones at least 1080x1920 are "phone_l" and at least 720x1280 are "phone_m", so
     * 720x1440 gives "phone_m"; anything smaller is "phone_s".
     */
    public static String twxDeviceType(Context context) {
        int screenWidth = getScreenWidthPortrait(context);
        int screenHeight = getScreenHeightPortrait(context);

        boolean isTablet = isTablet(context);

        if (isTablet) {
            if (screenWidth >= 800 && screenHeight >= 1280) {
                return "android10";
            } else {
                return "android7";
            }
        } else {
            if (screenWidth >= 1080 && screenHeight >= 1920) {
                return "phone_l";
            } else if (screenWidth >= 720 && screenHeight >= 1280) {
                return "phone_m";
            } else {
                return "phone_s";
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {
        Display display = getDisplay(context);
        int h;
        // On API 17 and later, getRealMetrics reports the full display including system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getRealMetrics(dm);
            h = dm.heightPixels;
        } else {
            // Before API 17, use the hidden getRawHeight method
            try {
                // The raw height is read by reflection. If that fails, getSize is used instead,
                // which can exclude system decorations.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                h = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                Point size = new Point();
                display = getDisplay(context);
                display.getSize(size);
                h = size.y;
            }
        }

        return h;
    }

    public static int getScreenHeightAsScaledPixels(Context context) {
        int screenHeight = getScreenHeight(context);
        return TWXPixelKit.deviceToScaledPixel(screenHeight, context);
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
        Display display = getDisplay(context);
        int w;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getRealMetrics(dm);
            w = dm.widthPixels;
        } else {
            // Before API 17, use the hidden getRawWidth method
            try {
                // Same fallback chain as getScreenHeight, but for the width.
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                w = (Integer) mGetRawW.invoke(display);
            } catch (Exception e) {
                Point size = new Point();
                display = getDisplay(context);
                display.getSize(size);
                w = size.x;
            }
        }

        return w;
    }

    public static int getScreenWidthAsScaledPixels(Context context) {
        int screenWidth = getScreenWidth(context);
        return TWXPixelKit.deviceToScaledPixel(screenWidth, context);
    }

    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    public static String twxInstallDate(Context context) {
        String installDate = "";
        try {
            // Returns firstInstallTime in milliseconds as a decimal string, or "" if the lookup
            // fails. Note that this is not in the seconds used for the stored install_date.
            installDate = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (Exception e) {
            TWXLogger.error("Failed to get install date", e);
        }
        return installDate;
    }

    public static String twxDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getMaxTextureSize() {
        // Uses the largest EGL_MAX_PBUFFER_WIDTH across all EGL configs as the texture size limit.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] totalConfigurations = new int[1];
        // The first call passes no array and only fills in the count; the second call fills an
        // array of that size.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        int[] textureSize = new int[1];
        int maximumTextureSize = 0;
        int i = 0;

        while (i < totalConfigurations[0]) {
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);

            if (maximumTextureSize < textureSize[0])
                maximumTextureSize = textureSize[0];

            i++;
        }
        // The display is terminated after querying, releasing what eglInitialize set up.
        egl.eglTerminate(display);

        // The result is never below 2048. For example, configs reporting 4096 give 4096, and no
        // configs or smaller values give 2048.
        return Math.max(maximumTextureSize, 2048);
    }

    /**
     * Check if the device has SIM and SIM state - cellular phone is stil enabled even without Simcard inserted
     *
     * @return true if telephony is enabled
     */
    public static boolean isTelephonyEnabled(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager gives false. Any SIM state other than ready, such as absent
        // or locked, also gives false.
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
