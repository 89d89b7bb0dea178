/*
 * Checks the OverlayBannerManager singleton against the root view of a fresh Robolectric activity.
 * A banner view planted with the manager's id is removed when the banner is hidden, and showing
 * and updating the banner outside debug mode adds no view.
 */
package com.dortevia.sdk.managers;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayBannerManagerTest {

    /**
     * The id the manager gives its banner view, so a view planted with it is taken for the banner.
     */
    private static final int BANNER_ID = 399293493;

    private final OverlayBannerManager banner = OverlayBannerManager.getInstance();
    private ViewGroup root;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DorteviaManager.getInstance().setActivity(activity);
        root = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
    }

    @After
    public void tearDown() {
        // Hides the singleton banner so its state does not carry into the next test.
        banner.setVisible(false);
    }

    private void addBanner() {
        FrameLayout view = new FrameLayout(root.getContext());
        view.setId(BANNER_ID);
        root.addView(view);
    }

    @Test
    public void setContainerOfAHiddenBannerRemovesItFromTheCurrentActivity() {
        addBanner();

        banner.setContainer(root);
        // Idling runs anything setContainer posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(root.findViewById(BANNER_ID));
    }

    @Test
    public void theBannerShowsOnlyInDebugMode() {
        banner.setVisible(true);
        banner.setContainer(root);
        banner.updateText("checkout-button", "green");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(root.findViewById(BANNER_ID));
    }
}
