package com.allalin.twixlreader.views.detail.article.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXPage;

import java.util.ArrayList;

public class TWXUtil {

    /**
     * Get the array with the correct pages.
     * This method compensates for the lack of the correctly named array when only one orientation is available.
     *
     * @param twxArticle   The article from which to extract the correct array.
     * @param wantPortrait Whether to return the portrait or the landscape array.
     * @return A list of all pages available in the correct orientation.
     */
    public static ArrayList<TWXPage> getCorrectPages(TWXArticle twxArticle, boolean wantPortrait) {
        // Falls back to the other orientation only when the wanted list is null. An empty list is
        // returned as is, and the result is null when both lists are null.
        ArrayList<TWXPage> pages;

        if (wantPortrait) {
            pages = twxArticle.getPortraitPages() == null ? twxArticle.getLandscapePages() : twxArticle.getPortraitPages();
        } else {
            pages = twxArticle.getLandscapePages() == null ? twxArticle.getPortraitPages() : twxArticle.getLandscapePages();
        }

        return pages;
    }

    /**
     * Transforms the given hexadecimal color string into an integer.
     *
     * @param color   The hex value if the color in a string (e.g."#12abf9"). HTML colors with opacity values are accepted (e.g."#40AED3E6").
     * @param opacity The given opacity for the color.
     * @return The integer value of the color with the given opacity.
     */
    public static int getColorFromStringWithOpacity(String color, double opacity) {
        // The opacity (0 to 1) replaces any alpha in the string. For example, "#40AED3E6" with 0.5
        // gives alpha (int) 127.5 = 127. An unparseable color yields 0, which is fully
        // transparent.
        int RGBint;
        try {
            RGBint = TWXColorKit.parseColor(color);
            int r = Color.red(RGBint);
            int g = Color.green(RGBint);
            int b = Color.blue(RGBint);

            RGBint = Color.argb((int) (255.0 * opacity), r, g, b);
        } catch (Exception e) {
            RGBint = Color.argb(0, 0, 0, 0);
        }
        return RGBint;
    }

    /**
     * Checks if the given tap point lies inside the given interactive area.
     *
     * @param tapX   x in page coordinate space.
     * @param tapY   y in page coordinate space.
     * @param interactivex x in page coordinate space.
     * @param interactivey y in page coordinate space.
     * @param areaHeight  height in page coordinates.
     * @param areaWidth   width in page coordinates.
     * @return Whether or not the point lies inside the area.
     */
    public static boolean tapAreaCheck(double tapX, double tapY, double interactivex, double interactivey, double areaHeight, double areaWidth) {
        // Both edges are exclusive. A tap exactly on the border, or any tap into an area of zero
        // width or height, counts as outside. Note that height comes before width in the
        // parameters.
        boolean horizontal = tapX > interactivex && tapX < interactivex + areaWidth;
        boolean vertical = tapY > interactivey && tapY < interactivey + areaHeight;

        return horizontal && vertical;
    }

    public static void lockRotation(TWXDetailPageArticle twxDetailPageArticle) {
        Display display = ((WindowManager) twxDetailPageArticle.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int displayRotation = display.getRotation();

        int defaultRotation = ((WindowManager) twxDetailPageArticle.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        // When the rotation is 0 or 180 and the page is portrait, 0 is treated as 270 and anything
        // else as 90. When it is 90 or 270 and the page is landscape, 90 becomes 0 and anything
        // else becomes 180.
        if (((defaultRotation == Surface.ROTATION_0 || defaultRotation == Surface.ROTATION_180)) && twxDetailPageArticle.isPortrait) {
            if (displayRotation == Surface.ROTATION_0) {
                displayRotation = Surface.ROTATION_270;
            } else {
                displayRotation = Surface.ROTATION_90;
            }
        }
        if (((defaultRotation == Surface.ROTATION_90 || defaultRotation == Surface.ROTATION_270)) && !twxDetailPageArticle.isPortrait) {
            if (displayRotation == Surface.ROTATION_90) {
                displayRotation = Surface.ROTATION_0;
            } else {
                displayRotation = Surface.ROTATION_180;
            }
        }


        // Final mapping: 0 to landscape, 270 to portrait, 90 to reverse portrait, 180 to reverse
        // landscape. Any other value leaves the requested orientation untouched.
        if (displayRotation == Surface.ROTATION_0) {
            twxDetailPageArticle.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (Surface.ROTATION_270 == displayRotation) {
            twxDetailPageArticle.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (Surface.ROTATION_90 == displayRotation) {
            twxDetailPageArticle.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if (Surface.ROTATION_180 == displayRotation) {
            twxDetailPageArticle.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    public static void resetSensorToOrientation(TWXDetailPageArticle twxDetailPageArticle) {

        // Re-enables sensor rotation within the publication's allowed orientation. Any value other
        // than "portrait" or "landscape" allows all four rotations.
        switch (twxDetailPageArticle.publicationsettings.getBothOrientations()) {
            case "portrait":
                twxDetailPageArticle.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case "landscape":
                twxDetailPageArticle.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                twxDetailPageArticle.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
        }
        // Recomputes orientation and size only after the new request has been set.
        twxDetailPageArticle.setOrientationAndWidthHeight(twxDetailPageArticle.getActivity());
    }

    /**
     * Checks for internet connection of device
     *
     * @param context The context used to reach the connectivity service.
     * @return boolean value
     */
    public static boolean hasNetworkConnection(Context context) {
        // Only WIFI and MOBILE network types count. Other types are ignored even when connected,
        // and type names are compared ignoring case.
        boolean HaveConnectedWifi = false;
        boolean HaveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    HaveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    HaveConnectedMobile = true;
        }
        return HaveConnectedWifi || HaveConnectedMobile;
    }

}
