package com.dortevia.sdk.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a JSON object whose values may be 'JSONObject.NULL', which isn't actually null.
 * This subclass provides a safe hasValue() method to check if a key has both a
 * value and a non-null value.
 *
 */
public class SafeJsonObject extends JSONObject {
    /**
     * Takes a regular JSONObject and wraps it as a SafeJsonObject, useful to apply a hasValue check
     * or have a getObject call.
     * @param obj the object to copy
     * @throws JSONException if the copy can't be parsed
     */
    public SafeJsonObject (final JSONObject obj) throws JSONException {
        super(obj.toString());
    }

    /**
     * Check if a key exists on this jsonobject and if it points to a non-null value or not.
     * @param name the key to check
     * @return true if the key has a non-null value
     */
    public boolean hasValue(final String name) {
        return this.has(name) && !this.isNull(name);
    }
    
    /**
     * Returns the nested JSONObject under the given key, wrapped as a SafeJsonObject too.
     * @param name the key of the nested object
     * @return the wrapped nested object
     * @throws JSONException if there is no JSONObject under the key
     */
    public SafeJsonObject getObject(final String name) throws JSONException {
        return new SafeJsonObject(this.getJSONObject(name));
    }
}
