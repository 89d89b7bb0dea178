package com.dortevia.sdk;

import java.util.Map;

public interface DorteviaCodeExperimentListener {
    /**
     * Notifies a single experiment (which may have multiple variations)
     *
     * @param experimentInfo the baseline/variation of your important code
     */
    void experimentVariation(String experiment, Map<String, Object> experimentInfo);

    /**
     * Lets you know when an experiment has updated.
     */
    void experimentUpdated();

    /**
     * Called with the values of the baseline variation.
     */
    public void baselineVariation(Map<String, Object> vals);
}
