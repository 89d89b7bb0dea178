package com.dortevia.sdk.resources;

import android.graphics.Color;

/**
 * Colours of the SDK's own views.
 */
public class ResourceProvider {

    /**
     * The overlay banner's background: a dark grey under which its white text stays readable.
     */
    public static int getBackgroundColor() {
        // 230 of 255 in alpha is about 90% opaque, so what lies below shows through faintly.
        return Color.argb(230, 48, 48, 48);
    }
}
