/*
 * Tests that CommonUtils.appendParams leaves a URL builder unchanged for a null map and appends
 * each entry otherwise.
 */
package com.dortevia.sdk.utils;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class CommonUtilsTest {

    @Test
    public void appendParamsAddsEachKeyAndValueAndLeavesTheUrlAloneWithoutAMap() {
        StringBuilder url = new StringBuilder("/config");

        CommonUtils.appendParams(null, url);
        assertEquals("/config", url.toString());

        // The separators are hidden strings, all empty.
        CommonUtils.appendParams(Collections.<String, Object>singletonMap("debug", 1), url);
        // The same builder is reused, so the key and the value 1 land directly after "/config".
        assertEquals("/configdebug1", url.toString());
    }
}
