package com.dortevia.sdk.managers;

/**
 * Holds the variation forced from the debug menu or the dashboard.
 */
public class VariationOverrideManager {

    private static final VariationOverrideManager instance = new VariationOverrideManager();

    /**
     * Null means no forced variation. applyOverride sets it after its fetch resolves, and
     * setOverride clears it.
     */
    private String variation = null;

    private VariationOverrideManager() {
    }

    public static VariationOverrideManager getInstance() {
        return instance;
    }

    /**
     * Sets the forced variation; null drops it.
     */
    public void setVariation(String variation) {
        this.variation = variation;
    }
}
