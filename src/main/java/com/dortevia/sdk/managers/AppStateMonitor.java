/*
 * Counts the activities that are started but not yet stopped, using the Application's lifecycle
 * callbacks once register(Context) hooks this object in, and calls every registered
 * ForegroundListener when that count rises from zero to one.
 */
package com.dortevia.sdk.managers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the app's activities and tells its listeners each time the app comes to the foreground.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onForeground();
    }

    private final List<ForegroundListener> listeners = new ArrayList<>();
    private int startedActivities = 0;

    public void register(ForegroundListener listener) {
        listeners.add(listener);
    }

    /**
     * Does nothing when the application context is not an Application, so no callbacks and no
     * foreground events follow.
     */
    public void register(Context context) {
        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Only the step up from zero fires. When one activity opens another, the new one starts
        // before the old one stops, so the count goes 1, 2, 1 and no event is sent.
        if (startedActivities == 1) {
            for (ForegroundListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count at zero when a stop arrives without a matching start.
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
