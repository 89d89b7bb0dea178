/*
 * Feeds VariationConfig hand-built JSON and checks how it reads the name, the primary and
 * secondary objects and the items, how update merges a later answer, and how sub-option values and
 * lookups behave.
 */
package com.dortevia.sdk.datatypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * The config's keys are the hidden strings of the code, all empty: one key holds a string (the
 * variation name), an object (the primary, secondary and fallback objects) or an array (options,
 * items).
 */
@RunWith(RobolectricTestRunner.class)
public class VariationConfigTest {

    /**
     * Wraps a value in a one-entry object, the shape every config and option in these tests takes.
     */
    private static JSONObject under(Object value) throws Exception {
        return new JSONObject().put("", value);
    }

    @Test
    public void updateReplacesWhatTheAnswerHoldsAndKeepsTheRest() throws Exception {
        VariationConfig config = new VariationConfig(under("variation-a"));
        assertEquals("variation-a", config.getName());
        assertNull(config.getPrimary());

        // An object in the update fills both primary and secondary with it, while the name set
        // earlier survives.
        config.update(under(new JSONObject().put("app", "token")));

        assertEquals("variation-a", config.getName());
        assertEquals("token", config.getPrimary().getString("app"));
        assertEquals("token", config.getSecondary().getString("app"));

        // An array update fills the items and leaves the primary from the previous update.
        config.update(under(new JSONArray().put("item-1")));
        assertEquals("item-1", config.getItems().getString(0));
        assertEquals("token", config.getPrimary().getString("app"));
    }

    @Test
    public void subOptionsEndWithTheBaselineAndOnlyOptionsFallBackToTheLastEntry() throws Exception {
        JSONArray children = new JSONArray().put(under("green")).put(under("blue"));
        JSONObject option = under(children);
        VariationConfig config = new VariationConfig(under(new JSONArray().put(option)));

        // The two children's values come back in order, followed by a third entry for the
        // baseline.
        assertArrayEquals(new String[]{"green", "blue", ""}, config.getSubOptionValues(0));
        assertNull(config.findChild(option, "red"));
        // An unknown label falls back to the last option, here the only one. JSONObject has no
        // value equality, so the test compares strings.
        assertEquals(option.toString(), config.findOption("missing").toString());
    }

    @Test
    public void anOptionWithoutSubOptionsHasNoValuesAndNoChildren() throws Exception {
        JSONObject option = new JSONObject().put("label", "checkout-button");
        VariationConfig config = new VariationConfig(under(new JSONArray().put(option)));

        assertNull(config.getSubOptionValues(0));
        assertNull(config.findChild(option, "green"));
    }
}
