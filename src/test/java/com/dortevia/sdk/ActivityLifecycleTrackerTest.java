/*
 * Drives ActivityLifecycleTracker's pause timer by advancing the Robolectric main looper's clock:
 * a pause arms a timer that runs out 800 ms later unless a resume comes first.
 */
package com.dortevia.sdk;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dortevia.sdk.managers.DorteviaManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTrackerTest {

    private final ActivityLifecycleTracker tracker = new ActivityLifecycleTracker();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DorteviaManager.getInstance().setActivity(activity);
    }

    @Test
    public void anActivityResumedWithin800msCancelsTheIdleTimer() {
        tracker.onActivityPaused(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Resuming at 500 ms, before the 800 ms mark, has to cancel the timer; the test then
        // passes only if idling 2 more seconds throws nothing.
        tracker.onActivityResumed(activity);

        // Had the timer run, it would have reached the analytics client, which start() did not create.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theIdleTimerEndsTheSessionAfter800ms() {
        tracker.onActivityPaused(activity);
        // 799 ms leaves the timer one millisecond short, so the following 1 ms step is the one
        // that fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));

        // It runs out now and reaches for the analytics client, which start() did not create.
        assertThrows(NullPointerException.class,
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)));
    }

    @Test
    public void anActivityDestroyedBeforeAnyStartedIsIgnored() {
        // With the manager's activity cleared and no start seen, the destroy callback must return
        // without throwing; the test makes no assertion.
        DorteviaManager.getInstance().setActivity(null);
        tracker.onActivityDestroyed(activity);
    }
}
