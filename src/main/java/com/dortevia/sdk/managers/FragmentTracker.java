/*
 * Follows which fragment is on top in the activity's support fragment manager, one history stack
 * per root fragment. scanFragments resets all state, then gives each current fragment its own
 * stack and pushes it through pushFragment. pushFragment attaches a global layout listener to the
 * fragment's view. On each layout pass that listener reads the current activity's fragments, picks
 * the last non-null one and pushes it onto the same stack whenever it differs from the top. The
 * listeners list and the trackedViews list are shared so a later scan can detach every listener it
 * attached.
 */
package com.dortevia.sdk.managers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dortevia.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class FragmentTracker {

    /**
     * Holds the listeners created by pushFragment. removeLayoutListeners detaches each of them
     * from a given observer, so this list must hold every listener that may still be attached.
     */
    private ArrayList<ViewTreeObserver.OnGlobalLayoutListener> listeners = new ArrayList<>();
    /**
     * One stack per root fragment, keyed by its simple class name; the top of a stack is the last
     * distinct fragment seen for that key.
     */
    private Map<String, Stack<Fragment>> fragmentStacks = new HashMap<>();
    private ArrayList<View> trackedViews = new ArrayList<>();

    private FragmentTracker() { }

    private static final FragmentTracker instance = new FragmentTracker();

    public static FragmentTracker getInstance() {
        return instance;
    }

    @SuppressLint("NewApi")
    public void scanFragments(final FragmentActivity activity) {

        // Old listeners are detached from each tracked view before the lists are cleared, because
        // once cleared they could no longer be found.
        fragmentStacks.clear();
        for (View view : trackedViews) {
            this.removeLayoutListeners(view.getViewTreeObserver());
        }
        trackedViews.clear();
        listeners.clear();

        try {
            if (activity.getSupportFragmentManager().getFragments() != null
                    && activity.getSupportFragmentManager().getFragments().size() > 0) {
                for (int i = 0; i < activity.getSupportFragmentManager().getFragments().size(); i++) {
                    final Fragment fragment = activity.getSupportFragmentManager().getFragments().get(i);

                    // Two fragments of the same class share one key, so the later put replaces the
                    // stack with a new empty one, and the listeners of both then use it.
                    fragmentStacks.put(fragment.getClass().getSimpleName(), new Stack<Fragment>());

                    pushFragment(fragment, fragment.getClass().getSimpleName());
                }

            }
        } catch (Exception e) {
            Logger.logError(StringCipher.decrypt(""), e);
        }
    }

    private void pushFragment(final Fragment fragment, final String key) {
        String name = fragment.getClass().getSimpleName();

        // Pushes only when the stack is empty, the top has another class, or the top has a tag
        // that the new fragment lacks or does not match. An untagged top of the same class counts
        // as the same fragment, so it is not pushed twice.
        if (fragmentStacks.get(key).isEmpty()
                || !fragmentStacks.get(key).peek().getClass().getSimpleName().equals(name)
                || (fragmentStacks.get(key).peek().getTag() != null && (fragment.getTag() == null || !fragmentStacks.get(key).peek().getTag().equals(fragment.getTag())))
                ) {

            fragmentStacks.get(key).add(fragment);

            // On every layout pass, track the most recent fragment of the activity
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    List<Fragment> fragments = ((FragmentActivity) DorteviaManager.getInstance().getActivity()).getSupportFragmentManager().getFragments();

                    // Takes the last fragment in the manager's list. If that slot is null, it
                    // scans backward for the nearest non-null one and gives up when none exists.
                    Fragment newFragment = fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
                    if (newFragment == null) {
                        int index = fragments.size() - 1;
                        while (index >= 0) {
                            Fragment tempFragment = fragments.get(index);

                            if (tempFragment != null) {
                                newFragment = tempFragment;
                                break;
                            }

                            index--;
                        }
                    }

                    if (newFragment == null) {
                        return;
                    }


                    String newFragmentName = newFragment.getClass().getSimpleName();

                    boolean found = true;
                    if (!fragmentStacks.get(key).peek().getClass().getSimpleName().equals(newFragmentName) || (fragmentStacks.get(key).peek().getTag() != null && (newFragment.getTag() == null || !fragmentStacks.get(key).peek().getTag().equals(newFragment.getTag())))) {
                        found = false;
                    }


                    // found only drives the log message; pushFragment repeats the same test before
                    // it pushes.
                    if (!found) {
                        Logger.logDebug(StringCipher.decrypt("") + newFragmentName);
                    }

                    pushFragment(newFragment, key);
                }
            };

            // A fragment without a view gets no listener, but it stays pushed on the stack.
            if (fragment.getView() == null) {
                return;
            }
            listeners.add(listener);

            // Detaching every known listener first leaves only the new one on this view's
            // observer, so layout passes do not fire stale listeners on it.
            this.removeLayoutListeners(fragment.getView().getViewTreeObserver());
            fragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(listener);
            trackedViews.add(fragment.getView());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void removeLayoutListeners(ViewTreeObserver obs) {
        for (ViewTreeObserver.OnGlobalLayoutListener listener : listeners) {
            // Below API 16 the observer only offers the older removal method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeGlobalOnLayoutListener(listener);
            } else {
                obs.removeOnGlobalLayoutListener(listener);
            }
        }
    }
}
