/*
 * Counts the app's started activities to detect the switch to background and back, and calls the
 * TWXTasks hooks at those moments. performStartupTasks must run before any of this happens, since
 * it registers the callback object that holds the count.
 */
package com.allalin.twixlreader.shared.kits;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.allalin.twixlreader.shared.core.TWXTasks;

/*!
 * @discussion Runs TWXTasks' background tasks when the app's last visible activity stops, and its foreground tasks
 * when an activity of the app starts again after that.
 */
public final class TWXLifecycleKit implements Application.ActivityLifecycleCallbacks {

    /**
     * Compared by identity so repeated startup calls do not register a second callback object,
     * which would run each task twice.
     */
    private static Application registeredApplication;

    private int startedActivities;
    private boolean inBackground;

    private TWXLifecycleKit() {
    }

    /**
     * Synchronized so two threads cannot both see a new Application and register twice.
     */
    public static synchronized void performStartupTasks(Context context) {
        Application application = (Application) context.getApplicationContext();
        if (application != registeredApplication) {
            registeredApplication = application;
            application.registerActivityLifecycleCallbacks(new TWXLifecycleKit());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The check reads the count before the increment; inBackground starts false, so the first
        // launch runs no foreground tasks, only a return after a background switch does.
        if (startedActivities++ == 0 && inBackground) {
            inBackground = false;
            TWXTasks.performEnterForegroundTasks(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // On rotation the old activity stops while changing configurations, so the count reaches 0
        // without marking the background, and the new activity's start runs no foreground tasks.
        if (--startedActivities == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
            TWXTasks.performEnterBackgroundTasks(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
