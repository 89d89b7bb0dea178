/*
 * Wraps one Volley RequestQueue, running over OkHttpStack, and a base URL picked by
 * setEnvironment. requestConfig builds a GET URL from the base, the config path, the device info
 * from DorteviaManager's config store and the caller's options. It turns the JSON answer into a
 * VariationConfig and caches the raw answer in DataCache. postEvents and postAttributes send a
 * JSON body and hand the raw answer back. Volley delivers each answer or error to the listeners on
 * the main thread.
 */
package com.dortevia.sdk.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.datatypes.VariationConfig;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.CommonUtils;
import com.dortevia.sdk.utils.OkHttpStack;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the SDK's backend over HTTP: fetches the config and posts events and attributes.
 */
public class NetworkClient {

    /**
     * DEFAULT and PRODUCTION both land in the default branch of setEnvironment and so share the
     * production URL.
     */
    public enum Environment {
        DEFAULT, LOCAL, STAGING, PRODUCTION
    }

    public interface ConfigCallback {
        void onSuccess(VariationConfig config);

        void onFailure(Exception e);
    }

    public interface NetworkCallback {
        void onSuccess(JSONObject response);

        void onError(Exception e);
    }

    // The backend stand-in of stubs/ listens here.
    static final String LOCAL_URL = "http://localhost:8765";
    // The hosts of the real backend are not known to this code.
    static final String STAGING_URL = "https://staging.invalid";
    static final String PRODUCTION_URL = "https://production.invalid";

    /**
     * Paths are appended straight to the base URL, which is why the base URLs end without a slash.
     */
    static final String CONFIG_PATH = "/config";
    static final String EVENTS_PATH = "/events";
    static final String ATTRIBUTES_PATH = "/attributes";

    private final RequestQueue requestQueue;
    /**
     * Read when each request is built, so a change of environment affects only later requests.
     */
    private String baseUrl = PRODUCTION_URL;

    public NetworkClient(Context context) {
        requestQueue = Volley.newRequestQueue(context, new OkHttpStack());
    }

    /**
     * A null environment makes the switch throw NullPointerException.
     */
    public void setEnvironment(Environment environment) {
        switch (environment) {
            case LOCAL:
                baseUrl = LOCAL_URL;
                break;
            case STAGING:
                baseUrl = STAGING_URL;
                break;
            default:
                baseUrl = PRODUCTION_URL;
        }
    }

    /**
     * The address of the environment's socket server.
     */
    public String getSocketUrl() {
        return baseUrl;
    }

    /**
     * Fetches the config, with the device's info and the given options as parameters, and keeps
     * it in the DataCache.
     */
    public void requestConfig(Map<String, Object> options, final ConfigCallback callback) {
        StringBuilder url = new StringBuilder(baseUrl + CONFIG_PATH);
        DorteviaManager.getInstance().getConfigStore().appendInfo(url);
        CommonUtils.appendParams(options, url);

        // The cast picks the constructor that takes a JSONObject body; null gives the GET no body.
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, url.toString(), (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        VariationConfig config;
                        // Parsing comes first: a malformed answer reaches onFailure and never
                        // replaces the cached config.
                        try {
                            config = new VariationConfig(response);
                        } catch (JSONException e) {
                            callback.onFailure(e);
                            return;
                        }
                        // Cached before onSuccess, so a callback that reads DataCache already sees
                        // the new config.
                        DataCache.getInstance().saveConfig(response);
                        callback.onSuccess(config);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley reports connection failures and non-2xx statuses here as a
                        // VolleyError.
                        callback.onFailure(error);
                    }
                }));
    }

    public void postEvents(JSONObject events, NetworkCallback callback) {
        post(EVENTS_PATH, events, callback);
    }

    public void postAttributes(JSONObject attributes, NetworkCallback callback) {
        post(ATTRIBUTES_PATH, attributes, callback);
    }

    /**
     * The answer is passed on as received, with no parsing or caching.
     */
    private void post(String path, JSONObject body, final NetworkCallback callback) {
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, baseUrl + path, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error);
                    }
                }));
    }
}
