/*
 * A process-wide singleton that turns the fetched config, pending attributes and pending events
 * into JSON strings and back, under three keys of one preferences file. Saves go through put,
 * which removes the key when handed null. Loads read the string, parse it and hand either the
 * result or the JSONException to a callback, synchronously on the calling thread. Every access
 * opens the file through DorteviaManager's context, so that context must be set before any call.
 * NetworkClient writes the config here after each successful fetch.
 */
package com.dortevia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevia.sdk.datatypes.VariationConfig;
import com.dortevia.sdk.managers.DorteviaManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last fetched config, the pending attributes and the pending events in the app's
 * SharedPreferences, so that they outlive a restart.
 */
public class DataCache {

    /**
     * Opened with MODE_PRIVATE, so only this app can read the file.
     */
    private static final String PREFERENCES_NAME = "dortevia_cache";
    private static final String CONFIG_KEY = "config";
    private static final String ATTRIBUTES_KEY = "attributes";
    private static final String EVENTS_KEY = "events";

    public interface DatatypeCallback {
        void onDataLoaded(VariationConfig config, Exception error);
    }

    public interface JsonObjectCallback {
        void onResult(JSONObject object, Exception error);
    }

    public interface JsonArrayCallback {
        void onResult(JSONArray array, Exception error);
    }

    /**
     * Created at class load; it keeps no fields of its own, so all state lives in the preferences
     * file.
     */
    private static final DataCache instance = new DataCache();

    private DataCache() {
    }

    public static DataCache getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return DorteviaManager.getInstance().getContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removing the key on null makes a later load find no entry and report null. apply() changes
     * the in-memory value at once and writes to disk in the background, so a load right after sees
     * the new value.
     */
    private void put(String key, String value) {
        if (value == null) {
            preferences().edit().remove(key).apply();
        } else {
            preferences().edit().putString(key, value).apply();
        }
    }

    /**
     * Stores the config last fetched from the backend.
     */
    public void saveConfig(JSONObject config) {
        put(CONFIG_KEY, config == null ? null : config.toString());
    }

    /**
     * Reports (null, null) when nothing is stored; a stored string that fails to parse, in
     * JSONObject or in VariationConfig's constructor, arrives as (null, error).
     */
    public void loadConfig(DatatypeCallback callback) {
        String stored = preferences().getString(CONFIG_KEY, null);
        try {
            callback.onDataLoaded(stored == null ? null : new VariationConfig(new JSONObject(stored)), null);
        } catch (JSONException e) {
            callback.onDataLoaded(null, e);
        }
    }

    public void clearConfig() {
        put(CONFIG_KEY, null);
    }

    /**
     * Stores the pending attributes.
     */
    public void saveAttributes(JSONObject attributes) {
        put(ATTRIBUTES_KEY, attributes == null ? null : attributes.toString());
    }

    public void loadAttributes(JsonObjectCallback callback) {
        String stored = preferences().getString(ATTRIBUTES_KEY, null);
        try {
            callback.onResult(stored == null ? null : new JSONObject(stored), null);
        } catch (JSONException e) {
            callback.onResult(null, e);
        }
    }

    /**
     * Drops the pending attributes.
     */
    public void clearAttributes() {
        put(ATTRIBUTES_KEY, null);
    }

    /**
     * Stores the pending events.
     */
    public void saveEvents(List<JSONObject> events) {
        // An empty list is stored as "[]", not removed, so loadEvents then returns an empty array
        // rather than null.
        put(EVENTS_KEY, new JSONArray(events).toString());
    }

    public void loadEvents(JsonArrayCallback callback) {
        String stored = preferences().getString(EVENTS_KEY, null);
        try {
            callback.onResult(stored == null ? null : new JSONArray(stored), null);
        } catch (JSONException e) {
            callback.onResult(null, e);
        }
    }
}
