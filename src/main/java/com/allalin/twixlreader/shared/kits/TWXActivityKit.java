/*
 * Static helpers that give an AppCompatActivity its action bar look, menu buttons and menu
 * handling. The bar is coloured either from a stored project or from the reader-wide
 * TWXReaderSettings defaults. The defaults are used when projectId is null or the project lookup
 * finds nothing. Each helper that takes a projectId opens the default Realm, reads the project and
 * closes the Realm before returning. The install methods add items whose ids are the k...MenuId
 * constants, and onOptionsItemSelected dispatches on those same ids. The title styling wraps the
 * title the bar already has, so the title must be set before the bar is coloured.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXCustomTypefaceSpan;

import io.realm.Realm;

/**
 * Final with a private constructor, so it only serves as a holder of static helpers and is never
 * instantiated.
 */
public final class TWXActivityKit {

    /**
     * Item ids given to MenuItems by the install methods below; onOptionsItemSelected compares the
     * selected item's id against these values.
     */
    public static int kSettingsMenuId   = 0;
    public static int kShareMenuId      = 1;
    public static int kTocMenuId        = 2;
    public static int kReloadMenuId     = 3;
    public static int kDebugMenuId      = 4;
    public static int kOfflineMenuId    = 5;
    public static int kHamburgerMenuId  = 6;

    /**
     * Request codes for activity results; they start at 7, after the menu ids 0 to 6, so no
     * request code equals a menu id.
     */
    public static int kPaywallRequestCode = 7;
    public static int kEntitlementsRequestCode = 8;
    public static int kSettingsRequestCode = 9;
    public static int kNavigationStackCode = 10;
    public static int kMenuRequestCode = 11;

    private TWXActivityKit() {}

    /**
     * overridePendingTransition only affects the transition that is pending, so this must run
     * right after startActivity or finish to give that change a fade.
     */
    public static void configureTransitions(AppCompatActivity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void hideNavigationTools(AppCompatActivity activity) {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
    }

    public static void showNavigationTools(AppCompatActivity activity) {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().show();
        }
    }

    /**
     * With SHOW_IMPLICIT and HIDE_IMPLICIT_ONLY, toggleSoftInput shows the keyboard when it is
     * hidden and hides it only if it was shown implicitly. Any exception is logged and swallowed,
     * so a caller never sees a failure.
     */
    public static void showKeyboard(AppCompatActivity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

    /**
     * The window token comes from the currently focused view; when nothing has focus the resulting
     * exception is caught and logged, and the call then does nothing.
     */
    public static void hideKeyboard(AppCompatActivity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

    /**
     * Shows emptyView only for exactly zero items; any other count hides it with INVISIBLE, which
     * keeps its layout space, unlike GONE. A null emptyView is ignored in both cases.
     */
    public static void showEmptyViewIfNeeded(int numberOfItems, View emptyView) {
        if (numberOfItems == 0) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Applies project styling to the bar, back arrow, menu icons and requested orientation,
     * falling back to setDefaultBarColors when projectId is null or no project matches. The menu
     * must already hold its items, because only existing icons are tinted.
     */
    public static void configureWithProjectId(final AppCompatActivity activity, ActionBar actionBar, Menu menu, String projectId, boolean backButton) {
        if (actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled(backButton);
        }

        if (projectId == null) {
            setDefaultBarColors(activity, actionBar, backButton);
        } else {
            // The Realm opened here is closed at the end of this branch whether or not the project
            // exists, so every project field must be read before that close.
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);

            if (project != null) {
                // Colour strings from the project are turned into ARGB ints by TWXColorKit; the
                // bar uses background and foreground, while menu icons use the app tint colour
                // rather than the nav bar tint colour.
                int project_nav_bar_background_color = TWXColorKit.parseColor(project.getNavBarBackgroundColor());
                int project_nav_bar_foreground_color = TWXColorKit.parseColor(project.getNavBarForegroundColor());
                int project_nav_bar_tint_color = TWXColorKit.parseColor(project.getAppTintColor());

                // The back arrow drawable is tinted with the foreground colour using SRC_ATOP,
                // which keeps its shape and replaces its colour; this runs only when a back button
                // was requested.
                if (actionBar != null  && backButton) {
                    Drawable icon = ContextCompat.getDrawable(activity, R.drawable.abc_ic_ab_back_material);
                    icon.setColorFilter(project_nav_bar_foreground_color, PorterDuff.Mode.SRC_ATOP);
                    actionBar.setHomeAsUpIndicator(icon);
                }

                // Stays null when the project has no title font, which makes setBarForegroundColor
                // skip the typeface span and keep the default font.
                Typeface project_nav_bar_font_family = null;
                if (project.getTitleFont() != null) {
                    project_nav_bar_font_family = project.getTitleFont().getTypeface(activity);
                }
                float project_nav_bar_font_size = project.getTitleFontSize();

                setBarBackgroundColor(activity, actionBar, project_nav_bar_background_color);
                setBarForegroundColor(activity, actionBar, project_nav_bar_foreground_color, project_nav_bar_font_family, project_nav_bar_font_size);

                // Items without an icon are skipped, so text-only or action-view items are left
                // untinted.
                if(menu != null) {
                    for (int i = 0; i < menu.size(); ++i) {
                        MenuItem menuItem = menu.getItem(i);
                        if (menuItem != null && menuItem.getIcon() != null) {
                            TWXDrawableKit.setTintColor(menuItem.getIcon(), project_nav_bar_tint_color);
                        }
                    }
                }

                // Only the values portrait and landscape, in any letter case, change orientation;
                // for example Landscape gives SCREEN_ORIENTATION_SENSOR_LANDSCAPE, while any other
                // value keeps the orientation the activity already requested.
                if (project.getSupportedOrientations().equalsIgnoreCase("portrait")) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else if (project.getSupportedOrientations().equalsIgnoreCase("landscape")) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                setDefaultBarColors(activity, actionBar, backButton);
            }

            TWXContentRepository.closeRealm(realm);
        }
    }

    /**
     * Setting the title replaces any styled title, so the bar colours must be applied again after
     * this call for the spans to return.
     */
    public static void setBarTitle(AppCompatActivity activity, ActionBar actionBar, CharSequence title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public static void setBarTitle(AppCompatActivity activity, ActionBar actionBar, @StringRes int res) {
        if (actionBar != null) {
            actionBar.setTitle(res);
        }
    }

    /**
     * Uses the reader-wide colours, no custom font and a relative size of 1.0f, which leaves the
     * title at its normal size.
     */
    private static void setDefaultBarColors(AppCompatActivity activity, ActionBar actionBar, boolean backButton) {
        setBarBackgroundColor(activity, actionBar, TWXReaderSettings.navBarBackgroundColor(activity));
        setBarForegroundColor(activity, actionBar, TWXReaderSettings.navBarForegroundColor(activity), null, 1.0f);

        if (actionBar != null && backButton) {
            Drawable arrow = activity.getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
            arrow.setColorFilter(TWXReaderSettings.navBarForegroundColor(activity), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(arrow);
        }
    }

    /**
     * Colours the bar without a custom font; fontSize is a multiplier of the normal title size,
     * not an absolute size.
     */
    public static void setBarColors(AppCompatActivity activity, ActionBar actionBar, int backgroundColor, int foregroundColor, float fontSize) {
        setBarBackgroundColor(activity, actionBar, backgroundColor);
        setBarForegroundColor(activity, actionBar, foregroundColor, null, fontSize);
    }

    /**
     * Copies the current title into a SpannableString and covers its whole length with colour,
     * optional typeface and relative size spans; for example fontSize 1.5f draws the title at one
     * and a half times its normal size. An empty title is left as it is, so calling this before
     * the title is set has no effect.
     */
    public static void setBarForegroundColor(AppCompatActivity activity, ActionBar actionBar, int foregroundColor, Typeface font, float fontSize) {
        if (actionBar != null) {
            Spannable spannable = new SpannableString(actionBar.getTitle().toString());
            if (!TextUtils.isEmpty(spannable)) {
                spannable.setSpan(new ForegroundColorSpan(foregroundColor), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                if (font != null) {
                    spannable.setSpan(new TWXCustomTypefaceSpan("", font), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                spannable.setSpan(new RelativeSizeSpan(fontSize), 0, spannable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(spannable);
            }
        }
    }

    /**
     * Sets the bar background when a bar exists, and on API 21 and above always colours the status
     * bar black, whatever backgroundColor is. Translucent status has to be cleared and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added for setStatusBarColor to take effect. The window
     * part runs even when actionBar is null.
     */
    public static void setBarBackgroundColor(AppCompatActivity activity, ActionBar actionBar, int backgroundColor) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /**** BARBUTTONS *******************************************************************************/
    public static void installSettingsButton(AppCompatActivity activity, Menu menu, String projectId) {
        // Every install method starts from the reader-wide tint colour and replaces it with the
        // project's nav bar tint colour only when projectId is given and the project is found.
        int tintColor = TWXReaderSettings.navBarTintColor(activity);

        if(projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
            if (project != null) {
                tintColor = TWXColorKit.parseColor(project.getNavBarTintColor());
            }
            TWXContentRepository.closeRealm(realm);
        }

        // Order 0 puts this item before items added with orders 1 and 2; the icon is tinted after
        // setIcon so the tint lands on the drawable the item actually shows.
        MenuItem settingsItem = menu.add(0, TWXActivityKit.kSettingsMenuId, 0, "Settings");
        settingsItem.setIcon(R.mipmap.ic_settings);
        TWXDrawableKit.setTintColor(settingsItem.getIcon(), tintColor);
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    public static void installOfflineButton(AppCompatActivity activity, Menu menu, String projectId, boolean toggle) {
        int tintColor = TWXReaderSettings.navBarTintColor(activity);

        if(projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
            if (project != null) {
                tintColor = TWXColorKit.parseColor(project.getNavBarTintColor());
            }
            TWXContentRepository.closeRealm(realm);
        }

        MenuItem offlineItem = menu.add(0, TWXActivityKit.kOfflineMenuId, 0, "Offline");

        // toggle picks the icon: true shows the downloaded icon, false the download icon; the item
        // id is the same either way.
        if(toggle) {
            offlineItem.setIcon(R.mipmap.ic_action_downloaded);
        } else {
            offlineItem.setIcon(R.mipmap.ic_action_download);
        }

        TWXDrawableKit.setTintColor(offlineItem.getIcon(), tintColor);
        offlineItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public static void installReloadButton(AppCompatActivity activity, Menu menu, String projectId) {
        int tintColor = TWXReaderSettings.navBarTintColor(activity);

        if(projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
            if (project != null) {
                tintColor = TWXColorKit.parseColor(project.getNavBarTintColor());
            }
            TWXContentRepository.closeRealm(realm);
        }

        MenuItem reloadItem = menu.add(0, TWXActivityKit.kReloadMenuId, 0, "Reload");
        reloadItem.setIcon(R.mipmap.ic_refresh);
        TWXDrawableKit.setTintColor(reloadItem.getIcon(), tintColor);
        reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    public static void installShareButton(AppCompatActivity activity, Menu menu, String projectId) {
        int tintColor = TWXReaderSettings.navBarTintColor(activity);

        if(projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
            if (project != null) {
                tintColor = TWXColorKit.parseColor(project.getNavBarTintColor());
            }
            TWXContentRepository.closeRealm(realm);
        }

        // Order 1 places Share after order-0 items such as Settings, Offline and Reload, and it is
        // always shown in the bar.
        MenuItem shareItem = menu.add(0, TWXActivityKit.kShareMenuId, 1, "Share");
        shareItem.setIcon(R.mipmap.ic_share);
        TWXDrawableKit.setTintColor(shareItem.getIcon(), tintColor);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public static void installDebugButton(AppCompatActivity activity, Menu menu, String projectId, boolean toggle) {
        int tintColor = TWXReaderSettings.navBarTintColor(activity);

        if(projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
            if (project != null) {
                tintColor = TWXColorKit.parseColor(project.getNavBarTintColor());
            }
            TWXContentRepository.closeRealm(realm);
        }

        MenuItem debugItem = menu.add(0, TWXActivityKit.kDebugMenuId, 1, "Debug");

        // toggle true shows the debug icon, false the no-debug icon.
        if(toggle) {
            debugItem.setIcon(R.mipmap.ic_action_debug);
        } else {
            debugItem.setIcon(R.mipmap.ic_action_no_debug);
        }

        TWXDrawableKit.setTintColor(debugItem.getIcon(), tintColor);
        debugItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    public static void installMenuButton(AppCompatActivity activity, Menu menu, String projectId) {
        int tintColor = TWXReaderSettings.navBarTintColor(activity);

        if (projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
            if (project != null) {
                tintColor = TWXColorKit.parseColor(project.getNavBarTintColor());
            }
            TWXContentRepository.closeRealm(realm);
        }

        // Order 2 puts the hamburger after the items with order 0 and 1, and it is always shown in
        // the bar.
        MenuItem hamburgerItem = menu.add(0, TWXActivityKit.kHamburgerMenuId, 2, "Hamburger Menu");
        hamburgerItem.setIcon(R.mipmap.ic_action_menu);
        TWXDrawableKit.setTintColor(hamburgerItem.getIcon(), tintColor);
        hamburgerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Overload that takes the tint colour directly, so no project lookup or Realm access happens;
     * it uses order 1 and shows only if room, unlike the projectId version.
     */
    public static void installMenuButton(AppCompatActivity activity, Menu menu, int tintColor) {
        MenuItem hamburgerItem = menu.add(0, TWXActivityKit.kHamburgerMenuId, 1, "Hamburger Menu");
        hamburgerItem.setIcon(R.mipmap.ic_action_menu);
        TWXDrawableKit.setTintColor(hamburgerItem.getIcon(), tintColor);
        hamburgerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    public static void installTocButton(AppCompatActivity activity, Menu menu, String projectId) {
        int tintColor = TWXReaderSettings.navBarTintColor(activity);

        if(projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
            if (project != null) {
                tintColor = TWXColorKit.parseColor(project.getNavBarTintColor());
            }
            TWXContentRepository.closeRealm(realm);
        }

        // Shares order 1 with Share and Debug; the menu then keeps those items in the sequence
        // they were added.
        MenuItem tocItem = menu.add(0, TWXActivityKit.kTocMenuId, 1, "Table of Contents");
        tocItem.setIcon(R.mipmap.ic_toc);
        TWXDrawableKit.setTintColor(tocItem.getIcon(), tintColor);
        tocItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public static void installLoadingButton(AppCompatActivity activity, Menu menu, String projectId) {
        int tintColor = TWXReaderSettings.navBarTintColor(activity);

        if(projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);
            if (project != null) {
                tintColor = TWXColorKit.parseColor(project.getNavBarTintColor());
            }
            TWXContentRepository.closeRealm(realm);
        }

        // Takes kTocMenuId as its id, so a selection of this item reaches the TOC branch of
        // onOptionsItemSelected.
        MenuItem loadingItem = menu.add(0, TWXActivityKit.kTocMenuId, 0, "Loading");

        ProgressBar progressBar = new ProgressBar(activity);
        // The spinner is sized 30 by 30 through TWXPixelKit.scaledPixel, and SRC_IN recolours its
        // indeterminate drawable with the tint colour.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(TWXPixelKit.scaledPixel(30, activity), TWXPixelKit.scaledPixel(30, activity));
        progressBar.setLayoutParams(layoutParams);
        progressBar.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // The action view replaces the icon, so this item shows the spinner instead of a drawable.
        loadingItem.setActionView(progressBar);
        loadingItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Returns true when the item was handled here, false otherwise, so the caller can fall back to
     * the default menu handling. TOC and reload are delegated by method name to the activity
     * through TWXClassKit.callMethod.
     */
    public static boolean onOptionsItemSelected(final AppCompatActivity activity, MenuItem item, String projectId, String detailId) {
        boolean selected = true;

        TWXLogger.info("Menu selected: " + item.getItemId());

        if (item.getItemId() == kSettingsMenuId) {
            // When a project with this id exists its stored id is passed on; an empty or unknown
            // projectId is passed to the navigator as given, and the navigator's result becomes
            // the return value.
            if (!TextUtils.isEmpty(projectId)) {
                Realm realm = Realm.getDefaultInstance();
                TWXProject project = TWXContentRepository.projectById(projectId, activity, realm);

                if (project != null) {
                    projectId = project.getId();
                }

                TWXContentRepository.closeRealm(realm);
            }

            selected = TWXNavigator.navigateToSettingsForProject(projectId, activity);
        } else if (item.getItemId() == kShareMenuId) {
            // The content item is looked up by detailId; when none exists nothing happens, yet the
            // method still returns true.
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem contentItem = TWXContentRepository.contentItemById(detailId, activity, realm);

            if (contentItem != null) {
                // The table of contents is hidden before the share screen is opened.
                TWXClassKit.callMethod(activity, "onDetailPageHideTOC");
                TWXNavigator.navigateToShare(contentItem.getId(), activity, contentItem.getCoverImageUrl());
            }

            TWXContentRepository.closeRealm(realm);
        } else if (item.getItemId() == kTocMenuId) {
            TWXClassKit.callMethod(activity, "onDetailPageToggleTOC");
        } else if (item.getItemId() == kReloadMenuId) {
            TWXClassKit.callMethod(activity, "forceFullReloadWithHUD");
        } else if (item.getItemId() == android.R.id.home) {
            activity.onBackPressed();
            selected = false;
        } else {
            selected = false;
        }

        return selected;
    }
}
