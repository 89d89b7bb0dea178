/*
 * Shows a debug-only banner with a title and a message at the top of a host container, and removes
 * it again. The banner is built lazily on the UI thread of the current activity and is found again
 * by a fixed view ID, so show, refreshText and hide all work on the same view. The visible flag
 * records the last show or hide request, and setContainer replays that request when the container
 * changes. updateText stores new text, refreshes the views and then shows the banner.
 */
package com.dortevia.sdk.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevia.sdk.resources.ResourceProvider;
import com.dortevia.sdk.resources.RoundedCornerDrawable;
import com.dortevia.sdk.utils.UiUtils;

public class OverlayBannerManager {

    private String title;
    private String message;

    /**
     * Records the last requested state. show and hide set it right after posting their UI work, so
     * it can run ahead of the actual view tree.
     */
    private boolean visible = false;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private OverlayBannerManager() {
    }

    private static final OverlayBannerManager instance = new OverlayBannerManager();

    public static OverlayBannerManager getInstance() {
        return instance;
    }

    private ViewGroup container = null;

    /**
     * Must be called before show, hide, updateText or refreshText, because their posted runnables
     * dereference container.
     */
    public void setContainer(ViewGroup container) {
        this.container = container;

        if (visible) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Does nothing outside debug mode. It compares with ==, so new String objects with equal text
     * still trigger a refresh, and show runs on every call made in debug mode.
     */
    public void updateText(String message, String title) {

        if (!DorteviaManager.getInstance().isDebugMode()) {
            return;
        }

        if (!(message == this.message && title == this.title)) {
            this.title = title;
            this.message = message;
            refreshText();
        }

        show();

    }

    /**
     * Updates the two text views only when the banner frame exists; otherwise the stored texts are
     * used later when show builds the banner.
     */
    private void refreshText() {

        DorteviaManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (container.findViewById(399293493) != null) {
                    ((TextView) container.findViewById(399293491)).setText(title);
                    ((TextView) container.findViewById(399293492)).setText(message);
                }
            }
        });
    }

    @SuppressLint("NewApi")
    public void show() {
        if (!DorteviaManager.getInstance().isDebugMode()) {
            return;
        }

        DorteviaManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The frame's ID shows whether the banner is already in the container, so repeated
                // calls never add a second banner.
                if (container.findViewById(399293493) == null) {
                    FrameLayout frameLayout = new FrameLayout(DorteviaManager.getInstance().getContext());
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    // The top margin equals the status bar height, which keeps the banner below
                    // the status bar.
                    lp.setMargins(0, getStatusBarHeight(DorteviaManager.getInstance().getContext()), 0, 0);

                    // setBackground exists from API 16 on, and older devices take the same
                    // drawable through setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        frameLayout.setBackground(new RoundedCornerDrawable(ResourceProvider.getBackgroundColor(), 2.0F));
                    } else {
                        frameLayout.setBackgroundDrawable(new RoundedCornerDrawable(ResourceProvider.getBackgroundColor(), 2.0F));
                    }
                    frameLayout.setId(399293493);

                    LinearLayout ll = new LinearLayout(DorteviaManager.getInstance().getContext());
                    ll.setOrientation(LinearLayout.VERTICAL);

                    ll.addView(UiUtils.styleTextView(new TextView(DorteviaManager.getInstance().getContext()), StringCipher.decrypt("") + title, 399293491, -8));
                    ll.addView(UiUtils.styleTextView(new TextView(DorteviaManager.getInstance().getContext()), StringCipher.decrypt("") + message, 399293492, 0));

                    FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                    // A long press on the text block opens the debug menu; returning true consumes
                    // the event.
                    ll.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            DorteviaManager.getInstance().showDebugMenu();
                            return true;
                        }
                    });

                    frameLayout.addView(ll, linearParams);

                    container.addView(frameLayout, lp);

                } else {
                    if (!((TextView) container.findViewById(399293491)).getText().toString().equals(title) || !((TextView) container.findViewById(399293492)).getText().toString().equals(message)) {
                        refreshText();
                    }
                }

            }
        });
        // Set before the posted runnable runs, so visible reflects the request rather than the
        // current view state.
        visible = true;

    }

    /**
     * Unlike show, hide is not limited to debug mode.
     */
    public void hide() {
        DorteviaManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (container.findViewById(399293493) != null) {
                    container.removeView(container.findViewById(399293493));
                }
            }
        });
        visible = false;
    }

    public int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when no resource matches, which leaves the height at 0 and
        // places the banner at the top of the container.
        int resourceId = context.getResources().getIdentifier(StringCipher.decrypt(""), StringCipher.decrypt(""), StringCipher.decrypt(""));
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }
}
