/*
 * Feeds activity lifecycle events into the analytics client so that sessions and screen times are
 * measured. register installs one tracker on the application and marks the session started.
 * onActivityStarted stores a start time per activity class name, and onActivityStopped turns it
 * into a duration through reportDuration. A pause arms the shared idleTimer, and the next resume
 * cancels it, so the session ends only when no activity resumes within 800 ms.
 */
package com.dortevia.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.dortevia.sdk.managers.OverlayBannerManager;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.StringCipher;
import com.dortevia.sdk.utils.promises.DelayedTask;
import com.dortevia.sdk.utils.promises.DelayedTaskCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /*
     * Started on onPause; if no activity resumes before it runs out (800 ms),
     * the session is ended.
     */
    private DelayedTask<Object> idleTimer = new DelayedTask<>();
	/**
	 * Keyed by simple class name, so two live instances of one activity class share one entry;
	 * entries are removed once reported.
	 */
	private Map<String, Long> activityStartTimes = new HashMap<>();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static  void register(Context ctx) {
        // When the application context is not an Application, nothing is registered and the
        // session is not marked started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (ctx.getApplicationContext() instanceof Application) {
                Application application = (Application) ctx.getApplicationContext();
                ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
                application.registerActivityLifecycleCallbacks(tracker);
                DorteviaManager.getInstance().setSessionStarted(true);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.logDebug(StringCipher.decrypt("")+activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.logDebug(StringCipher.decrypt(""));
        String activityName = activity.getClass().getSimpleName();
        DorteviaManager.getInstance().getAnalyticsClient().recordTimedEvent(StringCipher.decrypt(""), activityName, null);
	    // A second start under the same name overwrites the earlier time, so only the latest start
	    // is measured.
	    activityStartTimes.put(activityName, System.currentTimeMillis());
		DorteviaManager.getInstance().setActivity(activity);

		// Rip the "container" out of the current activity.
	    ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
		// getRootView climbs from the content frame to the top of the view hierarchy, so overlay
		// banners are attached above the activity's own layout.
		ViewGroup rootView = (ViewGroup) contentView.getRootView();
	    OverlayBannerManager.getInstance().setContainer(rootView);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.logDebug(StringCipher.decrypt("")+activity.getClass().getSimpleName());
        // Cancelling here is what keeps navigation alive: pausing A and resuming B within 800 ms
        // never ends the session.
        idleTimer.cancel();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.logDebug(StringCipher.decrypt(""));
        // Each pause creates a new task, so a resume cancels only the timer from the latest pause.
        idleTimer = new DelayedTask<>();
        idleTimer.setCallback(new DelayedTaskCallback<Object>() {
            @Override
            public void onFinished() {
                // The event is recorded before the flush so it is sent before the session is
                // ended.
                DorteviaManager.getInstance().getAnalyticsClient().recordEvent(StringCipher.decrypt(""));
                DorteviaManager.getInstance().getAnalyticsClient().flushEvents(); //report event
                DorteviaManager.getInstance().getAnalyticsClient().getSession().end();
                Logger.logDebug(StringCipher.decrypt(""));
                super.onFinished();
            }
        });
	    DorteviaManager.getInstance().dismissDialogs();
        idleTimer.start(800);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.logDebug(StringCipher.decrypt(""));
        String activityName = activity.getClass().getSimpleName();
        DorteviaManager.getInstance().getAnalyticsClient().recordTimedEvent(StringCipher.decrypt(""), activityName, null);
	    reportDuration(activityName);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.logDebug(StringCipher.decrypt("")+activity.getClass().getSimpleName());
        // Only the activity last set in onActivityStarted counts, so destroying a background
        // activity leaves the timer running.
        if (activity.equals(DorteviaManager.getInstance().getActivity())) {
            idleTimer.cancel();
            DorteviaManager.getInstance().getAnalyticsClient().recordEvent(StringCipher.decrypt(""));
        }
    }

	/**
	 * Computes elapsed time since the matching start; removing the entry means each start is
	 * reported at most once. Example: 125000 ms gives toMinutes 2 and 125 − 120 = 5 seconds for
	 * the log.
	 */
	private void reportDuration(String activityName) {
		if (activityStartTimes.containsKey(activityName)) {
			Long start = activityStartTimes.get(activityName);
			Long duration = System.currentTimeMillis() - start;
			activityStartTimes.remove(activityName);
			Logger.logDebug(StringCipher.decrypt("") + String.format(StringCipher.decrypt(""),
					TimeUnit.MILLISECONDS.toMinutes(duration),
					TimeUnit.MILLISECONDS.toSeconds(duration) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))));
			DorteviaManager.getInstance().getAnalyticsClient().recordTimedEvent(StringCipher.decrypt(""), duration, null);
		} else {
			// A stop with no recorded start, such as after an overwrite and removal, is only
			// logged and records no duration.
			Logger.logDebug(StringCipher.decrypt(""));
		}
	}
}
