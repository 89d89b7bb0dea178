/*
 * Registers a counting listener and the monitor itself on the Robolectric application. It then
 * starts and stops activities to check that only the first start after every activity has stopped
 * counts as coming to the foreground.
 */
package com.dortevia.sdk.managers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStateMonitorTest {

    private int foregrounds = 0;

    @Test
    public void itTellsItsListenerEachTimeTheAppComesToTheForeground() {
        AppStateMonitor monitor = new AppStateMonitor();
        monitor.register(new AppStateMonitor.ForegroundListener() {
            @Override
            public void onForeground() {
                foregrounds++;
            }
        });
        monitor.register(RuntimeEnvironment.getApplication());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, foregrounds);

        // A second activity while the first is started: still in the foreground.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second activity started before the first stopped, so the count went 1, 2, 1 and
        // stayed above zero.
        first.pause().stop();
        assertEquals(1, foregrounds);

        second.pause().stop();
        // Both earlier activities are stopped, so this start raises the count from zero and fires
        // again.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(2, foregrounds);
    }
}
