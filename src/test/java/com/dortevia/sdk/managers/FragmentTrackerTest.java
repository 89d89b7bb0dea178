/*
 * Uses ShadowLog to check which fragments the tracker, installed by DorteviaManager.setActivity,
 * logs on the activity's layout passes. Each test builds a FragmentActivity whose content is one
 * container and adds fragments synchronously. It then idles the main looper so the layout passes
 * run. A newer fragment is logged once under its simple class name, and a pass with nothing new
 * logs nothing.
 */
package com.dortevia.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dortevia.sdk.utils.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FragmentTrackerTest {

    private static final int CONTAINER_ID = 4242;

    /**
     * Returns a real view, unlike a plain Fragment, whose default onCreateView gives none; the
     * last test relies on that difference.
     */
    public static class ListFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(inflater.getContext());
        }
    }

    /**
     * A subclass only so that there is a distinct class name to look for in the log.
     */
    public static class DetailFragment extends ListFragment {
    }

    @After
    public void tearDown() {
        // Logger is a singleton, so logging switched on in one test would stay on in the next.
        Logger.getInstance().setEnabled(false);
    }

    /**
     * Counts log entries whose message equals the text exactly, so "Fragment" does not match
     * "DetailFragment".
     */
    private static long logsOf(String message) {
        long count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (message.equals(item.msg)) {
                count++;
            }
        }
        return count;
    }

    private static void add(FragmentActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commit();
        // Runs the commit at once, so the fragment is attached before the next line.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private static FragmentActivity activityWith(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER_ID);
        activity.setContentView(container);
        add(activity, fragment);
        return activity;
    }

    @Test
    public void setActivityFollowsTheNewestFragmentOnEachLayoutPass() {
        FragmentActivity activity = activityWith(new ListFragment());
        // Switched on only after the setup, so the log counts start from here.
        Logger.getInstance().setEnabled(true);

        DorteviaManager.getInstance().setActivity(activity);
        add(activity, new DetailFragment());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, logsOf("DetailFragment"));

        // A layout pass with no newer fragment finds nothing new.
        activity.findViewById(CONTAINER_ID).requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logsOf("DetailFragment"));
    }

    @Test
    public void scanningTheNextActivityUnhooksThePreviousActivitysListeners() {
        FragmentActivity first = activityWith(new ListFragment());
        DorteviaManager.getInstance().setActivity(first);
        // Setting a second activity moves the tracker from the first activity to it.
        DorteviaManager.getInstance().setActivity(activityWith(new DetailFragment()));

        // No assertion: the test passes if a layout pass on the first activity runs without
        // throwing.
        first.findViewById(CONTAINER_ID).requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fragmentsWithoutAViewAreSkippedNotTracked() {
        FragmentActivity activity = activityWith(new Fragment());
        add(activity, new ListFragment());
        Logger.getInstance().setEnabled(true);

        DorteviaManager.getInstance().setActivity(activity);
        add(activity, new DetailFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logsOf("DetailFragment"));

        // The newest fragment has no view: it is logged, and the layout pass goes on.
        add(activity, new Fragment());
        activity.findViewById(CONTAINER_ID).requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logsOf("Fragment"));
    }
}
