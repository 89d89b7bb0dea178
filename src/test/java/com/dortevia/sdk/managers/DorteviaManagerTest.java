/*
 * Exercises the DorteviaManager singleton under Robolectric: start with the test application,
 * fetchVariation with bad arguments and with no config yet, and the debug menu. The singleton
 * carries state from test to test, so tearDown clears the queued variations that a test leaves
 * behind.
 */
package com.dortevia.sdk.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.dortevia.sdk.DorteviaCodeExperimentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DorteviaManagerTest {

    private final DorteviaManager manager = DorteviaManager.getInstance();

    /** Records what fetchVariation answers. */
    static class RecordingListener implements DorteviaCodeExperimentListener {
        final List<Map<String, Object>> baselines = new ArrayList<>();
        final List<String> variations = new ArrayList<>();

        @Override
        public void experimentVariation(String experiment, Map<String, Object> experimentInfo) {
            variations.add(experiment);
        }

        @Override
        public void experimentUpdated() {
        }

        @Override
        public void baselineVariation(Map<String, Object> vals) {
            baselines.add(vals);
        }
    }

    @After
    public void tearDown() {
        // Without this, the listener queued by the third test could be answered during a later
        // one.
        manager.clearPendingVariations();
    }

    @Test
    public void startStopsAtItsPermissionCheckAndCreatesNothing() {
        // Afterwards the analytics client, network client, app token and context must all still be
        // null.
        manager.start(RuntimeEnvironment.getApplication(), "app-token", null);

        assertNull(manager.getAnalyticsClient());
        assertNull(manager.getNetworkClient());
        assertNull(manager.getAppToken());
        assertNull(manager.getContext());
    }

    @Test
    public void fetchVariationRejectsAMissingNameOrListener() {
        RecordingListener listener = new RecordingListener();

        // A null name answers the listener's baselineVariation once with null. A null listener
        // leaves nothing to call, so only one baseline is recorded.
        manager.fetchVariation(null, false, listener);
        manager.fetchVariation("checkout-button", false, null);

        assertEquals(1, listener.baselines.size());
        assertNull(listener.baselines.get(0));
        assertTrue(listener.variations.isEmpty());
    }

    @Test
    public void fetchVariationQueuesUntilAConfigArrivesOrAnswersTheBaselineWhenAskedForTheDefault() {
        RecordingListener queued = new RecordingListener();
        RecordingListener byDefault = new RecordingListener();

        // No config has arrived, so with false the listener is held and hears nothing yet, while
        // true answers at once with one baseline and no variation.
        manager.fetchVariation("checkout-button", false, queued);
        manager.fetchVariation("checkout-button", true, byDefault);

        assertTrue(queued.baselines.isEmpty());
        assertTrue(queued.variations.isEmpty());
        assertEquals(1, byDefault.baselines.size());
        assertTrue(byDefault.variations.isEmpty());
    }

    @Test
    public void showDebugMenuShowsItsTwoItemsAndDismissDialogsClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.setActivity(activity);

        manager.showDebugMenu();
        // The menu is shown through the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        assertEquals(2, menu.getListView().getAdapter().getCount());

        manager.dismissDialogs();
        // Checked without idling, since dismissDialogs closes the dialog synchronously.
        assertFalse(menu.isShowing());
    }
}
